package com.telrevia.heliokb.util;

import java.util.Date;

/**
 * Solar ephemeris values for a date; GetRSun is the Sun's apparent radius in arcseconds, from the
 * Earth-Sun distance of the low-precision solar coordinates (Astronomical Almanac).
 */
public class PB0R {

	/** Apparent solar radius in arcseconds at 1 AU. */
	private static final double RSUN_1AU_ARCSEC = 959.63;

	public static double GetRSun(Date dt) {
		// days since J2000.0 (2000-01-01 12:00 UTC)
		double n = (dt.getTime() - 946728000000L) / 86400000.0;
		double g = Math.toRadians(357.528 + 0.9856003 * n);
		double distAU = 1.00014 - 0.01671 * Math.cos(g) - 0.00014 * Math.cos(2 * g);
		return RSUN_1AU_ARCSEC / distAU;
	}
}
