package com.telrevia.javacoord;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Moves a point on the disk (x, y in arcsec from disk centre, solar north up) from one time to
 * another by solar differential rotation, like IDL's rot_xy: the point goes to heliographic
 * latitude/longitude with the start time's b0 and radius from PBZeroRApprox, its longitude is
 * advanced by the synodic rate of Snodgrass and Ulrich (1990), and it comes back with the end
 * time's b0 and radius. The disk is taken as seen from infinitely far away.
 */
public class RotXYApprox {
	static Logger logger = Logger.getLogger("PointingTool");

	/**
	 * Degrees per day, synodic, at latitude lat (radians).
	 */
	public static double synodicRate(double lat) {
		double sin2 = Math.sin(lat) * Math.sin(lat);
		return 14.713 - 2.396 * sin2 - 1.787 * sin2 * sin2 - 0.9856;
	}

	/**
	 * A point off the disk, or a time without pbzeror rows on both sides, comes back unmoved.
	 */
	public static RotateAnswer rotate(double x, double y, Date start, Date end, String extraLog) throws SQLException, ParseException {
		RotateAnswer ra = new RotateAnswer();
		ra.xy = new double[] { x, y };

		double[] pbStart = PBZeroRApprox.getPB0(start, extraLog);
		double[] pbEnd = PBZeroRApprox.getPB0(end, extraLog);
		if (pbStart == null || pbEnd == null) {
			System.err.println("No p, b0, r for " + start + " or " + end + ", point not rotated " + extraLog);
			return ra;
		}

		double px = x / pbStart[2];
		double py = y / pbStart[2];
		double rho2 = px * px + py * py;
		if (rho2 >= 1) {
			System.err.println("Point " + x + ", " + y + " is off the disk, not rotated " + extraLog);
			return ra;
		}
		double pz = Math.sqrt(1 - rho2);

		double b0 = Math.toRadians(pbStart[1]);
		double lat = Math.asin(py * Math.cos(b0) + pz * Math.sin(b0));
		double lon = Math.atan2(px, pz * Math.cos(b0) - py * Math.sin(b0));

		double days = (end.getTime() - start.getTime()) / 86400000.0;
		lon = lon + Math.toRadians(synodicRate(lat) * days);

		double b1 = Math.toRadians(pbEnd[1]);
		ra.xy[0] = pbEnd[2] * Math.cos(lat) * Math.sin(lon);
		ra.xy[1] = pbEnd[2] * (Math.sin(lat) * Math.cos(b1) - Math.cos(lat) * Math.cos(lon) * Math.sin(b1));

		if (HCRConstsCopy.LOG_SRT) {
			logger.info("rotated " + x + ", " + y + " to " + ra.xy[0] + ", " + ra.xy[1] + " " + extraLog);
		}
		return ra;
	}
}
