package com.telrevia.harp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time formats of JSOC record times, all in UTC: T_REC of HMI and SHARP series
 * (2010.05.01_00:00:00_TAI), times written in queries and T_OBS without fraction
 * (2022-10-16T08:50:00Z), and the Z times of AIA slotted series. setup must run before use.
 */
public class SHARPConsts {

	public static DateFormat tRecFormat;
	public static DateFormat tObsFormat;
	public static DateFormat zuluFormat;

	public static void setup() {
		tRecFormat = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss'_TAI'");
		tObsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		zuluFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		tRecFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		tObsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		zuluFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Parses a JSOC T_OBS such as 2022-10-16T08:50:03.12Z: the fraction of a second, of any
	 * length, is kept to the millisecond.
	 */
	public static Date parseJSOCTObs(String tObs) throws ParseException {
		String s = tObs.trim();
		int dot = s.indexOf('.');
		if (dot < 0) {
			return tObsFormat.parse(s);
		}
		String frac = s.substring(dot + 1).replace("Z", "");
		Date d = tObsFormat.parse(s.substring(0, dot) + "Z");
		String ms = (frac + "000").substring(0, 3);
		d.setTime(d.getTime() + Integer.parseInt(ms));
		return d;
	}
}
