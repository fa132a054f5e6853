package com.telrevia.solarb;

/**
 * A Box region given by two corners, written back as crd:Region Box and two crd:Value2 lines,
 * the form VOEvent reads.
 */
public class BoxRegion implements SpatialRegion {
	public double x1, y1, z1;
	public double x2, y2, z2;

	public String getXmlString() {
		String t = "";
		t += "                    <crd:Region>Box</crd:Region>\n";
		t += "                    <crd:Value2>" + x1 + " " + y1 + "</crd:Value2>\n";
		t += "                    <crd:Value2>" + x2 + " " + y2 + "</crd:Value2>\n";
		return t;
	}
}
