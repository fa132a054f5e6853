/*
 * Repairs IRIS planning events in the voevents table through a Statement that is opened when the
 * object is built. go sorts the prediction events that are not yet recorded as children in
 * iris_plansplits by start time and walks through them: an event with both sciObjectives and
 * target becomes the current source, and each later event that isMatch accepts receives the
 * source's annotation through applyFix, which also records the pair in iris_plansplits. After
 * that, go rewrites a name in the planners, observers and contacts columns. fixRepeatedAnnotations
 * finds titles flagged with a run of dashes and replaces their leading text with the leading text
 * of the last unflagged title, in four columns. main runs only fixRepeatedAnnotations.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/** ports sciObjectives, target and noaaNum from an annotated IRIS planning event to later split planning events
 * with the same obsId and compatible pointing, and repairs repeated annotations in obsTitle and related columns */
public class FixSplitPlanningEvents {

	/**
	 * Largest absolute yCen difference isMatch allows between the source event and a candidate.
	 */
	private static final double PTG_THRESH = 25.0;
	/**
	 * The field initializer runs before the constructor body, so the connection exists before
	 * initDateFormats is called; each result set is closed before the next execute, because
	 * executing again on a Statement closes its open ResultSet.
	 */
	private Statement hcr = HCRConsts.connectHCR().createStatement();


	/**
	 * A snapshot of one voevents row; because it orders on the startTime string, two rows with
	 * equal start times count as the same element and the TreeSet keeps only the first.
	 */
	private class PlanStruct implements Comparable<PlanStruct> {
		public String ivorn;
		public String starttime;
		public String sciObj;
		public String target;
		public String noaanum;
		public String date;
		public int ekey;

		public long obsId;
		public double xCen;
		public double yCen;


		/**
		 * getDouble and getLong return 0 when the column is SQL NULL, so a missing pointing or
		 * obsId reads as zero.
		 */
		public PlanStruct(ResultSet rs) throws SQLException {
			ivorn = rs.getString("eventId");
			starttime = rs.getString("startTime");
			sciObj = rs.getString("sciObjectives");
			target = rs.getString("target");
			noaanum = rs.getString("noaanum");
			date = rs.getString("date");
			xCen = rs.getDouble("xCen");
			yCen = rs.getDouble("yCen");
			obsId = rs.getLong("obsId");
		}
		@Override
		public int compareTo(PlanStruct other) {
			return starttime.compareTo(other.starttime);
		}


		@Override
		public String toString() {
			return ivorn + "___" + starttime + "___" + obsId + "___(" +xCen + ", " + yCen + ")";
		}



	}


	public static void main(String[] args) {
		HCRConsts.initDateFormats();

		try{
			FixSplitPlanningEvents fixer = new FixSplitPlanningEvents();
			fixer.fixRepeatedAnnotations();
		}catch (Exception e) {
			e.printStackTrace();
		}	
	}


	/**
	 * Rows are read in start-time order, so a flagged title is fixed with the prefix of the
	 * closest earlier unflagged title that contains "/65"; flagged rows that come before any such
	 * title are left unchanged.
	 */
	public void fixRepeatedAnnotations() throws SQLException {
		String flagChar = "-";
		int repeatNum = 5;
		String actualFlag = "";

		// repeatNum 5 gives the flag "-----".
		for(int i = 0 ; i < repeatNum; i++) {
			actualFlag += flagChar;
		}

		String[] colNamesActualReplace = new String[] {"obsTitle","descriptions","purpose", "sciObjectives"};
		String subFlag = "/65";
		String startTimeThresh = "'2013-10-20'";	
		String replaceStr = null;
		String startQuery = "select * from voevents where instrument = 'IRIS' and role = 'prediction' and \"startTime\" > " + startTimeThresh + " order by \"startTime\" limit 100"; 

		List<String> updates = new ArrayList<String>();

		ResultSet rs = hcr.executeQuery(startQuery);
		while(rs.next()) {
			System.out.println(rs.getString("startTime") + "  :  " + rs.getString("obsTitle"));
			String obsTitle = rs.getString("obsTitle");
			if(obsTitle == null) {
				continue;
			}
			if(obsTitle.contains(actualFlag)) {
				if(replaceStr != null) {
					if(obsTitle.contains(subFlag)) {
						// The prefix ends two characters before "/65": for "ABC X /65" indexOf is
						// 6 and substring(0, 4) gives "ABC ". When "/65" sits at index 0 or 1 the
						// end index is negative and substring throws.
						String findStr = obsTitle.substring(0, obsTitle.indexOf(subFlag)-2);
						System.out.println("for event starting at " + rs.getString("startTime") + " would replace " + findStr + " with " + replaceStr);
						
						for(String col:colNamesActualReplace) {
							String origVal = rs.getString(col);
							if(origVal == null) {
								continue;
							}
							// String.replace changes every occurrence of findStr in the column,
							// not only the leading one.
							String newVal = origVal.replace(findStr, replaceStr);
							// quotes are doubled so the values stay inside the SQL string literals
							updates.add("update voevents set \"" + col + "\" = '" + newVal.replace("'", "''") +  "' where \"eventKey\" = " + rs.getInt("eventKey") + " and \"" + col + "\" = '" + origVal.replace("'", "''") + "'");							
						}						
					}
				}			
				continue;
			}
			if(obsTitle.contains( subFlag)) {
				replaceStr = obsTitle.substring(0, obsTitle.indexOf(subFlag)-2);
			}
		}
		rs.close();
		// The updates run only after the scan has ended and rs has been closed, because the same
		// Statement executes them; the WHERE clause also requires the old value, so a column that
		// changed in the meantime is skipped.
		for(String u: updates) {
			System.out.println(u);
			hcr.executeUpdate(u);
		}

		// Printed for manual use only; this statement is never executed here.
		String update = "update voevents set expires = '2023-01-01' where role = 'utility' and instrument = 'IRIS' and \"startTime\" > " + startTimeThresh + " and \"obsTitle\" ilike '%" + actualFlag + "%' ;" ;
		System.out.println("\n\nManual query for fixing any utility events - follow with 'checkmatch' and 'vocnew/vocnrt':\n");
		System.out.println(update);
	}



	public FixSplitPlanningEvents()  throws SQLException {
		HCRConsts.initDateFormats();
	}



	public void go() throws SQLException, ParseException {					  	  


		// Events already recorded as a child in iris_plansplits are left out, so a rerun does not
		// fix the same plan twice.
		String query = "select * from voevents where instrument = 'IRIS' and role = 'prediction' and \"startTime\" > '2016-12-14' and \"eventId\" not in (select child_plan_ivorn from iris_plansplits)";
		ResultSet rs = hcr.executeQuery(query);
		TreeSet<PlanStruct> plans = new TreeSet<PlanStruct>();
		while(rs.next()) {
			PlanStruct ps = new PlanStruct(rs);
			plans.add(ps);		
		}
		rs.close();
		PlanStruct goodFixFrom = null;

		for(PlanStruct plan : plans) {
			// An event that has both fields becomes the new source even when it would also match
			// the previous one.
			if(plan.sciObj != null && plan.sciObj.length() > 0 && plan.target != null && plan.target.length() > 0   ) {
				goodFixFrom = plan;
				continue;
			}else if(isMatch(goodFixFrom, plan)){				
				applyFix(goodFixFrom, plan);								
				continue;	
			}else {
				// 1000*60*30 = 1,800,000 ms, so a failed match is reported only for plans whose
				// date lies within the last 30 minutes.
				Date cutoff = new Date();
				cutoff.setTime(cutoff.getTime() - 1000*60*30);
				Date planMadeDate = HCRConsts.timeFormatDB.parse(plan.date);
				if(planMadeDate.after(cutoff)) {
					System.err.println("attempt to port split planning annotation failed - coulnd't match " + plan + "\n with " + goodFixFrom );
				}				
				continue;
			}
		}

		Date threeWeeksAgo = new Date();

		// 1000L*60*60*24*21 = 1,814,400,000 ms, which is 21 days.
		threeWeeksAgo.setTime(threeWeeksAgo.getTime() - 1000l*60*60*24*21);
		String threeWeeksAgoStr = "'" + HCRConsts.timeFormatDB.format(threeWeeksAgo) + "'";

		System.out.println("doing username edits");
		// The name is rewritten in the planners and observers columns only for rows dated within
		// the last 21 days; the contacts update has no date limit.
		hcr.executeUpdate("update voevents set planners =  'A. B. Example' where planners = 'Alex Example' and date > " + threeWeeksAgoStr);
		hcr.executeUpdate("update voevents set observers =  'A. B. Example' where observers = 'Alex Example' and date > " + threeWeeksAgoStr);
		hcr.executeUpdate("update contacts set \"contactName\" = 'A. B. Example' where \"contactName\" = 'Alex Example'");
		System.out.println("finished username edits");		
	}

	/**
	 * Opens its own connection on each call; the pair is recorded in iris_plansplits before the
	 * annotation is copied.
	 */
	private void applyFix(PlanStruct goodFixFrom, PlanStruct plan) throws SQLException {
		Connection c = HCRConsts.connectHCR();
		PreparedStatement updater = c.prepareStatement("update voevents set \"sciObjectives\" = ? , target = ?, \"noaaNum\" = ? where \"eventId\" = ?");
		PreparedStatement tableMarker = c.prepareStatement("insert into iris_plansplits VALUES (?, ?)");

		tableMarker.setString(1, goodFixFrom.ivorn);
		tableMarker.setString(2, plan.ivorn);
		tableMarker.executeUpdate();

		updater.setString(1, goodFixFrom.sciObj);
		updater.setString(2, goodFixFrom.target);
		updater.setString(3, goodFixFrom.noaanum);
		updater.setString(4, plan.ivorn);
		updater.executeUpdate();

		List<String> matchers = new ArrayList<String>();
		String findMatchQ = "select \"citingVOEventId\" from citations where \"citedVOEventId\" = ?" ;
		PreparedStatement matchQuery = c.prepareStatement(findMatchQ);
		matchQuery.setString(1, plan.ivorn);
		ResultSet rs = matchQuery.executeQuery();
		while(rs.next()) {
			matchers.add(rs.getString(1));
		}
		rs.close();
		matchQuery.close();

		// a single citing event gets the same annotation
		if(matchers.size() == 1) {
			// Parameters 1 to 3 keep the source's values, so only the target id changes; when
			// there are zero or several citing events, none of them is updated.
			updater.setString(4, matchers.get(0));	
			System.out.println("doing planning event : " + updater.toString());
			updater.executeUpdate();
		}

		updater.close();
		c.close();
	}



	/**
	 * Requires a source with the same obsId, an xCen between 5 below the source's value and 12
	 * times the hours elapsed above it, and a yCen within PTG_THRESH. Example: the source starts
	 * at 10:00 at x 100 and the plan starts at 12:00, so x may range from 95 to 124.
	 */
	private boolean isMatch(PlanStruct goodFixFrom, PlanStruct plan) throws ParseException {

		if(goodFixFrom == null) {
			return false;
		}		
		if(goodFixFrom.obsId != plan.obsId) {
			return false;
		}
		long msDiff = (HCRConsts.timeFormatDB.parse(plan.starttime).getTime() - HCRConsts.timeFormatDB.parse(goodFixFrom.starttime).getTime());
		double hoursDiff = (double)msDiff/3600.0/1000.0;

		double xThresh = 12.0 * hoursDiff;
		double xDiff = plan.xCen - goodFixFrom.xCen;
		if(xDiff < -5) {
			return false;
		}
		if(xDiff > xThresh) {
			return false;
		}
		if(Math.abs(goodFixFrom.yCen - plan.yCen) > PTG_THRESH) {
			return false;
		}
		return true;
	}
}
