/*
 * Builds a rerun list from tracking rows with shiftaia false, aiacorr_applied true and obsshort
 * before '20190111'. It keeps observations longer than 90 minutes, or whose start or stop falls in
 * a flagged part of a 3-hour cycle, and writes them one per line to DESTFILE. It then prints the
 * rest, and separately those absent from voevents.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MakeList3HRounupError {

	public static final String DESTFILE = "/sanhome/jdoe/RoundupError3HList.txt";

	public static void main(String[] args) throws SQLException, ParseException, IOException {
		
		HCRConsts.initDateFormats();
		
		String baseQ = "select iris_obsshort from iris_aiacorr_track where shiftaia = false and aiacorr_applied and iris_obsshort < '20190111' order by iris_obsshort;";

		
		List<String> allObsshorts = new ArrayList<String>();
		Statement hcr = HCRConsts.connectHCR().createStatement();
		ResultSet rs = hcr.executeQuery(baseQ);

		while(rs.next())
			allObsshorts.add(rs.getString(1));
		
		rs.close();
		
		PreparedStatement getTimes = HCRConsts.connectHCR().prepareStatement(
				"select \"startTime\", \"stopTime\" from voevents where iris_obsshort = ?");
		List<String> inRerunTimes = new ArrayList<String>();
		List<String> notInDbList = new ArrayList<String>();
		
		int count1 = 0;
		int count2 = 0;
		
		for(String o : allObsshorts){
			getTimes.setString(1, o);
			rs = getTimes.executeQuery();
			
			// Only the first voevents row for the obsshort is used.
			if(rs.next()){
				String startDbStr = rs.getString(1);
				String stopDbStr =  rs.getString(2);
				Date start = HCRConsts.timeFormatDB.parse(rs.getString(1));
				Date stop = HCRConsts.timeFormatDB.parse(rs.getString(2));

				// 90 minutes is 5,400,000 ms; a longer observation is included whatever its slot.
				if(stop.getTime() - start.getTime() > 1000 * 60 * 90l){
					inRerunTimes.add(o);
					count1 ++;
					continue;
				}
				
				//iff <not> in bad slot skip
				if(!(inBadRoundupSlot(start, startDbStr) || inBadRoundupSlot(stop, stopDbStr)))
					continue;
				
				inRerunTimes.add(o);
				count2 ++;
				
			}
			else{
				notInDbList.add(o);
			}
			
		}
		
		System.out.println("included " + count1 + " from length of OBS in time");
		System.out.println("included " + count2 + " from slot/time check");
		System.out.println("total included = " + inRerunTimes.size());

		BufferedWriter bw = new BufferedWriter(new FileWriter(DESTFILE));
		for(String ir : inRerunTimes)
			bw.write(ir + "\n");
		
		bw.close();
		
		// Observations missing from voevents were never added to the rerun list, so they appear in
		// both printed lists.
		allObsshorts.removeAll(inRerunTimes);
		System.out.println("\n\nall of those not considering rerun:\n\n");
		
		for(String o : allObsshorts)
			System.out.println(o);
		
		System.out.println("\n\nall of those NOT IN DB:\n\n");

		for(String o : notInDbList)
			System.out.println(o);
		
	}

	/**
	 * Flags the last 90 minutes of each 3-hour block in UTC. An hour with remainder 2 mod 3 is
	 * flagged whole, and an hour with remainder 1 from minute 30 on. Example: 05:10 (5 mod 3 = 2)
	 * and 04:45 are flagged, while 04:15 and 03:50 are not.
	 */
	public static boolean inBadRoundupSlot(Date d, String orig) {
		
		boolean inBadSlot = false;
		
		System.out.println("is date " + d + " from DB string " + orig + " in bad roundup slot?");
		
		Calendar compare = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		compare.setTime(d);
		int h = compare.get(Calendar.HOUR_OF_DAY);
		if(h % 3 == 2) inBadSlot = true;
		if(h % 3 == 1 && compare.get(Calendar.MINUTE) >= 30) inBadSlot = true;
		
		System.out.println(inBadSlot);
		
		return inBadSlot;
	}

}
