package com.telrevia.heliokb.util;

/**
 * Turns a coordinate pair into point text; POSTGIS gives POINT(c1 c2).
 */
public class Pointifier {
	public static final int POSTGIS = 0;

	public static String pointify(int fmt, double[] coords) {
		if (fmt != POSTGIS)
			return null;
		return "POINT(" + coords[0] + " " + coords[1] + ")";
	}
}
