package com.telrevia.heliokb.util;

/**
 * Reads a flag as written in VOEvents and the database: "true", "t", "yes", "y" and "1" (any
 * case, blanks ignored) are true, anything else is false.
 */
public class FlexibleBoolParser {

	public static boolean parseBoolean(String val) {
		if (val == null)
			return false;
		String s = val.trim().toLowerCase();
		return s.equals("true") || s.equals("t") || s.equals("yes") || s.equals("y") || s.equals("1");
	}
}
