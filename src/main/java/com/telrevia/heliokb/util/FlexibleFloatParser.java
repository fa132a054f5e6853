package com.telrevia.heliokb.util;

/**
 * Reads a number from text as written by IDL, Python or Java: surrounding blanks are dropped and
 * "nan", "inf" and "-inf" are accepted in any case. Empty text is NaN.
 */
public class FlexibleFloatParser {

	public static double parseFloat(String val) {
		if (val == null)
			return Double.NaN;
		String s = val.trim();
		if (s.length() == 0 || s.equalsIgnoreCase("nan"))
			return Double.NaN;
		if (s.equalsIgnoreCase("inf") || s.equalsIgnoreCase("+inf") || s.equalsIgnoreCase("infinity"))
			return Double.POSITIVE_INFINITY;
		if (s.equalsIgnoreCase("-inf") || s.equalsIgnoreCase("-infinity"))
			return Double.NEGATIVE_INFINITY;
		return Double.parseDouble(s);
	}
}
