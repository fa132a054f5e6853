package com.telrevia.solarb;

/**
 * A region of crd:SpatialRegion; getXmlString gives the lines that go inside that tag.
 */
public interface SpatialRegion {
	public String getXmlString();
}
