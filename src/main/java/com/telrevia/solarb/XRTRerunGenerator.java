/*
 * Produces IDL batch files and shell steps for rerunning XRT processing. Given the single argument
 * rerun, it scans job logs for halted runs and prints a command to repeat each one. Otherwise it
 * collects the start days of prediction events in a fixed range that no citation cites, writes one
 * .pro file per day and prints the commands to copy and run them. The HCRConsts date formats are
 * initialised first because both paths use them.
 */
package com.telrevia.solarb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.TreeMap;
import java.util.TreeSet;

public class XRTRerunGenerator {
	
	/**
	 * Built from the USER environment variable when the class loads; FileWriter does not create
	 * directories, so this one must already exist.
	 */
	public static final String REDO_TEMP_DIR = "/sanhome/"+System.getenv("USER")+"/XRTRedos/";
	
	public static void main(String[] args) throws ParseException, IOException, SQLException{
		HCRConsts.initDateFormats();
		if(args.length == 1 && args[0].equals("rerun")){
			findCrashesForRerun();
		}else{
			findUnmatched();
		}
		
	}
	/**
	 * Each day string becomes a file go_xrt_day_<day>_0000.pro holding a command over the 24 hours
	 * from that day's start; the TreeMap orders the files by name.
	 */
	public static void makeFullDayRerunSet(TreeSet<String> datesRun) throws IOException, ParseException{
		TreeMap<String, String> dayCmds = new TreeMap<String, String>();
		for(String dateStr: datesRun){
			
			Date startTime = HCRConsts.timDateFormat.parse(dateStr);
			Date endTime = new Date();
			endTime.setTime(startTime.getTime()+(1000L*60*60*24));
			
			String fn = "go_xrt_day_"+dateStr+"_0000.pro";
			String cmd = "vomoviesx_timep,'"+HCRConsts.xrtRerunCmdFormat.format(startTime)+"', '"+HCRConsts.xrtRerunCmdFormat.format(endTime)+"'";
			dayCmds.put(fn, cmd);
		
		}

		System.out.println("as data_ops anywhere:\n");
		System.out.println("cp /sanhome/"+System.getenv("USER")+"/XRTRedos/go_xrt*.pro /archive/ssw/site/logs/xrt_jobs/");
		System.out.println("setenv IDL_DIR /usr/local/exelis/idl");
		System.out.println("cd /archive/ssw/site/logs/xrt_jobs/\n\n");
		
		
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet\n\n");
		
		// Each printed ssw_batch line logs to the .pro name plus .log, which XRTRerunFilter
		// matches, so findCrashesForRerun can later find these runs.
		for(String fn: dayCmds.keySet()){
			BufferedWriter bw = new BufferedWriter(new FileWriter(REDO_TEMP_DIR+fn));
			bw.write(dayCmds.get(fn)+"\n");
			bw.write("end\n");
			bw.close();
			
			String runCmd = "ssw_batch " +fn+" "+fn+".log";
			System.out.println(runCmd);
		}
	}
	
	public static void findUnmatched() throws SQLException, ParseException, IOException{
		Connection conn = HCRConsts.connectHCR();
		try {
		Statement hcr = conn.createStatement();
		
		// date range of planning events to check
		String startTimeDate = "2023-07-01";
		String endTimeDate = "2024-01-25";
		
		TreeSet<String> fullDayReruns = new TreeSet<String>();
		
		


		PreparedStatement ps = conn.prepareStatement("select * from citations where \"citedVOEventId\" = ?");
		
		int numMatched = 0;
		int numUnmatched = 0;
		// Both date bounds are strict, and a prediction counts as matched when any citation names
		// its eventId.
		String xrtPlanQuery = "select \"startTime\", \"eventId\" from voevents where instrument = 'XRT' and role = 'prediction' and \"startTime\" > '"+startTimeDate+"' and \"startTime\" < '"+endTimeDate+"'";
		ResultSet rs = hcr.executeQuery(xrtPlanQuery);
		while(rs.next()){
			String planId = rs.getString(2);
			ps.setString(1,rs.getString(2));
			ResultSet rs2 = ps.executeQuery();
			if(rs2.next()){
				System.out.println("Planned Event "+planId+" has a match from "+rs2.getString("citingVOEventId"));
				numMatched++;
			} else{
				System.out.println("Planned Event "+planId+" no match, starting at "+rs.getString(1));
				// Reformatting with timDateFormat turns the start time into the day string that
				// makeFullDayRerunSet parses back; several misses on the same day collapse into
				// one entry in the TreeSet.
				Date startTimneDate = HCRConsts.timeFormatDB.parse(rs.getString(1));
				String dayRerunTime = HCRConsts.timDateFormat.format(startTimneDate);
				fullDayReruns.add(dayRerunTime);
				numUnmatched++;
			}
			rs2.close();

		}
		rs.close();
		System.out.println("found total of "+numMatched+" matched and "+numUnmatched+" un-matched XRT planning events");
		makeFullDayRerunSet(fullDayReruns);
		} finally {
			conn.close();
		}
	}

	
	public static void findCrashesForRerun() throws IOException{
		String dirScan ="/archive/ssw/site/logs/xrt_jobs/";
		File[] logs = new File(dirScan).listFiles(new XRTRerunFilter());
		TreeSet<String> rerunCommands = new TreeSet<String>();
		for(File l: logs){
			BufferedReader br = new BufferedReader(new FileReader(l));
			while(true){
				String line = br.readLine();
				if(line == null) break;
				// Only the first halt marker in a log counts; go_xrt_a.pro.log yields "ssw_batch
				// go_xrt_a.pro go_xrt_a.pro.log", and the TreeSet removes duplicates and sorts the
				// output.
				if(line.contains("% Execution halted at:")){
					String logname = l.getName();
					String cmd = "ssw_batch " +logname.replace(".log", "")+" "+logname;
					rerunCommands.add(cmd);
					break;
				}
			}
			br.close();
			
		}
		
		for(String cmd: rerunCommands){
			System.out.println(cmd);
		}
	}

}
