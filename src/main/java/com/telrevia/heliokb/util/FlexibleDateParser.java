package com.telrevia.heliokb.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads the date forms found in VOEvents and in the database ("2011-02-15T01:44:00.000",
 * "2011-02-15T01:44:00Z", "2011-02-15 01:44:00", "2011/02/15 01:44", "2011-02-15", ...) as UTC.
 * Returns null for text none of the forms reads.
 */
public class FlexibleDateParser {

	private static final String[] FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm",
		"yyyy-MM-dd HH:mm:ss.SSS",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm",
		"yyyy/MM/dd'T'HH:mm:ss",
		"yyyy/MM/dd HH:mm:ss",
		"yyyy/MM/dd HH:mm",
		"yyyy-MM-dd",
		"yyyy/MM/dd",
	};

	public static Date parse(String dateStr) {
		if (dateStr == null)
			return null;
		String s = dateStr.trim();
		if (s.endsWith("Z") || s.endsWith("z"))
			s = s.substring(0, s.length() - 1);
		// fractions of a second are cut or padded to milliseconds: ".5" is 500 ms, ".123456" 123 ms
		int dot = s.lastIndexOf('.');
		if (dot > 0 && s.indexOf(':') > 0 && dot > s.lastIndexOf(':')) {
			String frac = s.substring(dot + 1);
			if (frac.matches("[0-9]+")) {
				frac = (frac + "00").substring(0, 3);
				s = s.substring(0, dot + 1) + frac;
			}
		}
		for (String f : FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(s, pos);
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		return null;
	}
}
