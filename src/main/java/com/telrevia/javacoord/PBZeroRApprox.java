/*
 * Finds the p, bzero and r values for a given time from the pbzeror table. It uses a row that
 * matches the time exactly, or otherwise interpolates linearly between the nearest earlier and
 * later rows. Each call gets its connection from HCRConstsCopy.connectHCR, and logging depends on
 * HCRConstsCopy.LOG_SRT.
 */
package com.telrevia.javacoord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Logger;

public class PBZeroRApprox {
	static Logger logger = Logger.getLogger("PointingTool");
	
	
	public static TreeMap<Date, PBZeroRContainer> cacheMap = new TreeMap<Date, PBZeroRContainer>();
	public static void preCacheTimes(Date start, Date end) {
	}
		
	/**
	 * Returns {p, bzero, r}, or null unless rows exist on both sides of the time. Each call opens
	 * its own connection and closes it.
	 */
	public static double[] getPB0(Date time, String extraLog) throws SQLException, ParseException {
		if (HCRConstsCopy.LOG_SRT) {
			logger.info("in getPB0 for " + time + " " + extraLog);
		}
		// One UTC pattern serves both to write the query's date literal and to parse the date
		// strings the rows return.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));	
	
		Connection c = HCRConstsCopy.connectHCR();
		try {
		
		Statement hcr = c.createStatement();
		System.out.println(c.getClientInfo());

		double msBefore = 0;
		double msAfter = 0;
		double pBefore = 0;
		double pAfter = 0;
		double b0Before = 0;
		double b0After = 0;
		double rBefore = 0;
		double rAfter = 0;

		String datestr = "'" + df.format(time) + "'";
		String q0 = "select * from pbzeror where date = " + datestr;
		ResultSet rs = hcr.executeQuery(q0);
		// If duplicate rows share the time, only the first one returned is used.
		if (rs.next()) { // exact match found in DB - but careful for dups
			double[] answer = new double[] { rs.getDouble("p"), rs.getDouble("bzero"), rs.getDouble("r") };
			rs.close();
			c.close();
			return answer;
	
		} else {

			boolean abortNoData = false;
			rs.close();
			// Because an exact match was already ruled out, "<=" and ">=" here find strictly
			// earlier and strictly later rows. That makes both distances positive, so the weight
			// denominator is never zero.
			String q1 = "select * from pbzeror where date <= " + datestr + " order by date desc limit 1";
			rs = hcr.executeQuery(q1);
			if (rs.next()) {
				Date prev = df.parse(rs.getString("date"));
				msBefore = time.getTime() - prev.getTime();
				pBefore = rs.getDouble("p");
				b0Before = rs.getDouble("bzero");
				rBefore = rs.getDouble("r");
			} else {
				abortNoData = true;
			}
			rs.close();
			String q2 = "select * from pbzeror where date >= " + datestr + " order by date  limit 1";
			rs = hcr.executeQuery(q2);
			if (rs.next()) {
				Date next = df.parse(rs.getString("date"));
				msAfter = next.getTime() - time.getTime();
				pAfter = rs.getDouble("p");
				b0After = rs.getDouble("bzero");
				rAfter = rs.getDouble("r");
			} else {
				abortNoData = true;
			}
			// A time before the first row or after the last row has no neighbour on one side.
			if (abortNoData) {
				System.err.println("Can't do interpolation for input time " + datestr);
				c.close();
				return null;
			}
			// linear interpolation between the nearest earlier and later rows
			double weightBefore = 1.0 * msAfter / (msBefore + msAfter);
			double weightAfter = 1.0 * msBefore / (msBefore + msAfter);
			double[] answer = new double[3];
			answer[0] = weightBefore * pBefore + weightAfter * pAfter;
			answer[1] = weightBefore * b0Before + weightAfter * b0After;
			answer[2] = weightBefore * rBefore + weightAfter * rAfter;
			c.close();

			if (HCRConstsCopy.LOG_SRT) {
				logger.info("PB0 returning " + +answer[0] + " " + answer[1] + " " + answer[2] + " " + extraLog);
			}
			
			return answer;
		}
		} finally {
			// The early returns have already closed the connection; under JDBC, closing a
			// connection that is already closed does nothing.
			c.close();
		}
	}
}
