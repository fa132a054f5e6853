/*
 * Scans every distinct non-null cutout job id in the database, newest first by string order, and
 * checks each job's client data directory on disk. A job counts as bad when its directory is
 * missing or when the earliest cutout times in its list files spread over more than an hour. An
 * exception on one job is printed and the scan moves on, so bad ids are printed as found and again
 * together at the end.
 */
package com.telrevia.cleanup;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**Script to run to find ssw jobids that probably weren't given good time ranges.*/
public class FindSSWServiceExpandedTime {
	public static final String FLAG = "No SDO data for this time range(!) - expanding time range";
	public static final String LOGDIR = "/archive/ssw/ssw_service/queue_iris/logs_data_ops/";

	/**Tries to find all jobs for which a bad time range was used. */
	public static void main(String[] args) throws SQLException{
		// Runs before any checking, since dirLooksBad parses with HCRConsts.sotspPageFormat.
		HCRConsts.initDateFormats();
		Statement stmt = HCRConsts.connectHCR().createStatement();
		List<String> jobids = new ArrayList<String>();
		ResultSet rs = stmt.executeQuery("select distinct sdo_ssw_jobid from iris_aia_cutouts order by sdo_ssw_jobid desc");
		while (rs.next()){
			String j = rs.getString(1);
			if (j != null)
				jobids.add(j);
		}
		rs.close();
		List<String> allBads = new ArrayList<String>();
		int count = 0;
		for (String j : jobids){
			try {
				if (dirLooksBad(j)){
					System.out.println("bad: " + j);
					allBads.add(j);
				}
				count++;
				if (count % 100 == 0)
					System.out.println("finished " + count);
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		System.out.println("all bad dirs:");
		for (String j : allBads)
			System.out.println(j);
	}
	
	/**
	 * 3,600,000 ms is one hour; only a spread strictly greater than this marks a job bad.
	 */
	public static long TIME_THRESH = 3600000;
	
	/*Returns true if the given directory is missing or shows signs of a bad time range*/
	public static boolean dirLooksBad(String jobid){
		File dir = new File("/ariel/triton2/ssw/ssw_client/data/" + jobid);
		if (! dir.exists()){
			System.out.println("nonexistent");
			return true;
		}
		System.out.println("checking " + dir.getAbsolutePath());
		File[] files = dir.listFiles(new SSWClientListFilter());
		// The extreme start values let the first parsed time set both the minimum and the maximum.
		long firstFirstTime = Long.MAX_VALUE, lastFirstTime = 0;
		int numGot = 0;
		for (File listF : files){ //find the lists with lowest and highest oldest timestamp
			try (BufferedReader read = new BufferedReader(new FileReader(listF))) {
				String line = read.readLine();
				// Keeps just the 15 characters after the first "ssw_cutout_" on the list's first
				// line.
				String timeBit = line.substring(line.indexOf("ssw_cutout_"));
				timeBit = timeBit.replace("ssw_cutout_", "");
				timeBit = timeBit.substring(0, 15);
				Date start = HCRConsts.sotspPageFormat.parse(timeBit);
				long curTime = start.getTime();
				firstFirstTime = Math.min(firstFirstTime, curTime);
				lastFirstTime = Math.max(lastFirstTime, curTime);
				numGot++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Example: first-line times of 10:00 and 11:30 give a diff of 5,400,000 ms, which is over
		// the threshold.
		long diff = lastFirstTime - firstFirstTime;
		System.out.println("diff of " + diff + " ms");
		// This check only prints; it does not change the result.
		if (numGot < 9)
			System.out.println("fewer than 9 lists");
		if (diff > TIME_THRESH){
			System.out.println("marking bad");
			return true;
		}
		return false;
	}
}
