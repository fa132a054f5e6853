package com.telrevia.heliokb.util;

/**
 * Turns flat coordinate lists (c1,c2,c1,c2,...) into text and back.
 * Formats: 0 = PostGIS polygon (POLYGON((c1 c2,...)), ring closed), 2 = chain code
 * ("c1,c2,c1,c2,..." as in a VOEvent's Bound_ChainCode), 4 = PostGIS polyline (LINESTRING(c1 c2,...)).
 */
public class Polygonifier {

	private static final int POSTGIS_POLYGON = 0;
	private static final int CHAINCODE = 2;
	private static final int POSTGIS_POLYLINE = 4;

	public static String polygonify(int fmt, double[] coords) {
		StringBuilder sb = new StringBuilder();
		if (fmt == CHAINCODE) {
			for (int i = 0; i < coords.length; i++) {
				if (i > 0)
					sb.append(',');
				sb.append(coords[i]);
			}
			return sb.toString();
		}
		if (fmt != POSTGIS_POLYGON && fmt != POSTGIS_POLYLINE)
			return null;
		sb.append(fmt == POSTGIS_POLYGON ? "POLYGON((" : "LINESTRING(");
		for (int i = 0; i + 1 < coords.length; i += 2) {
			if (i > 0)
				sb.append(',');
			sb.append(coords[i]).append(' ').append(coords[i + 1]);
		}
		// a polygon ring ends on its first point
		if (fmt == POSTGIS_POLYGON && coords.length >= 2
				&& (coords[0] != coords[coords.length - 2] || coords[1] != coords[coords.length - 1]))
			sb.append(',').append(coords[0]).append(' ').append(coords[1]);
		sb.append(fmt == POSTGIS_POLYGON ? "))" : ")");
		return sb.toString();
	}

	/**
	 * Returns the numbers of the text in order, or null for null or empty text. The PostGIS
	 * wrappers of formats 0 and 4 are dropped before reading.
	 */
	public static double[] unpolygonify(int fmt, String text) {
		if (text == null)
			return null;
		String s = text.trim().replaceAll("^[A-Za-z]*\\(*", "").replaceAll("\\)*$", "").trim();
		if (s.length() == 0)
			return null;
		String[] parts = s.split("[, ]+");
		double[] coords = new double[parts.length];
		for (int i = 0; i < parts.length; i++)
			coords[i] = Double.parseDouble(parts[i]);
		return coords;
	}
}
