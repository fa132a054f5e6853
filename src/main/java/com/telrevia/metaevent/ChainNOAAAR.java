/*
 * Checks NOAA active-region numbers 10000 through 11149 for breaks in their event chains. For each
 * number it reads the active NOAA SWPC Observer events in start-time order and reports every event
 * that starts more than five minutes after the previous event's end. The gap count and the
 * end-time strings build up across checkChain calls on one instance, which keeps one statement
 * open, and printStats prints them at the end.
 */
package com.telrevia.metaevent;

import com.telrevia.heliokb.util.Constants;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeSet;

public class ChainNOAAAR {

	
	public static void main(String[] args) throws SQLException, IOException {
		ChainNOAAAR chainer = new ChainNOAAAR();		
		for (int noaa=10000; noaa < 11150; noaa++) {
			try {
				chainer.checkChain(noaa, false);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		chainer.printStats();
	}

	/**
	 * Prints each recorded end-time string once, in sorted order, and then the total number of
	 * gaps.
	 */
	private void printStats() {
		for (String date: datesForPatcher) {
			System.out.println("main, '" + date + "', 2");
		}
		System.out.println("found total of " + numGaps + " missing chain links");
	}
	
	private Statement her;
	private int numGaps = 0;
	private DateFormat timeFormatDB;
	/**
	 * Because this is a TreeSet, an end time recorded by several gaps is printed only once.
	 */
	TreeSet<String> datesForPatcher = new TreeSet<String>();
	
	public ChainNOAAAR() throws SQLException, IOException {
		timeFormatDB = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
		timeFormatDB.setTimeZone(TimeZone.getTimeZone("UTC"));
		her = Constants.initializeDBConnection().createStatement();
	}
	
	
	
	// get start times and end times for ar_noaanum, from sql
	public void checkChain(int noaanum, boolean makeEdges) throws ParseException, SQLException {
		System.out.println("on NOAA NUM " + noaanum);
		int numThisNOAA = 0;
		
		String query = "select event_starttime, event_endtime, event_id from voevents_general where active = 't' and frm_name = 'NOAA SWPC Observer' and ar_noaanum = "
				+ noaanum + " order by event_starttime"; 
	
		ResultSet rs = her.executeQuery(query);
		Date curStart = null;
		Date curEnd = null;
		Date lastEnd = null;
		String lastEndString = null;
		int lastEventId = -1;
		// check that present end time is immediately followed by next start
		while (rs.next()) {
			numThisNOAA++;
			curStart = timeFormatDB.parse(rs.getString(1));
			curEnd = timeFormatDB.parse(rs.getString(2));
			if (lastEnd != null) {
				// check that dates are at most 5 minutes (300000 msec) apart
				Date checkTime = new Date(); checkTime.setTime(lastEnd.getTime() + 5 * 60 * 1000);
				if (checkTime.before(curStart)) {
					System.out.println("endtime of event " + rs.getInt(3) +
							" is not adjacent to starttime of event " + lastEventId);
					System.out.println(lastEnd + "  ---  " + curStart);
					numGaps++;
					// Stores the end time as the raw database string rather than the parsed Date.
					datesForPatcher.add(lastEndString);
				}
			}
			// Updating these values after the check means the first row only sets the baseline.
			lastEventId = rs.getInt(3);
			lastEnd = curEnd;
			lastEndString = rs.getString(2);
			
		}
		rs.close();
		System.out.println("found total of " + numThisNOAA);
		if (numThisNOAA == 0) {
			System.err.println("NO ENTRIES FOR " + noaanum);
		}
	}
	
	
}
