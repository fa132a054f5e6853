/*
 * Measures how long level-2 processing took for selected observations and groups the results by
 * processing host. main builds one instance and calls computeMultipleRuntimes, which queries the
 * HCR database for distinct observation short names and passes each usable one to
 * computeIRISRuntime. That method derives step durations from pipeline timestamps and file
 * modification times, prints them, and appends one summary line per observation to
 * hostsToMessages. The summaries are printed only after every row has been handled.
 * parseObspoolLogsForFinishedL2 is a separate path: it finds older logs in DIR that lack FLAG and
 * matches them against log names gathered by getArendLogs.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;
import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;
import com.telrevia.hcriris.pipeline.PipelineObs;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class ScanIRISLogs
{
	
	
	public static final String DIR = "/sanhome/data_ops/obspool_277_doubleflatback/logs/";
	public static final String FLAG = "memory used";

	public static void main(String[] args)
	{
		try
		{
			ScanIRISLogs siil = new ScanIRISLogs();
			siil.computeMultipleRuntimes();
		}
		catch (IOException e)
		{e.printStackTrace();}
		catch (ParseException e)
		{e.printStackTrace();}
		catch (SQLException e)
		{e.printStackTrace();}
		
		
	}
	
	
	private void computeMultipleRuntimes() throws SQLException, IOException, ParseException
	{	
		try (Connection conn = HCRConsts.connectHCR();
			Statement stmt = conn.createStatement())
		{
			String sql = "select distinct iris_obsshort from voevents where iris_datalinked = true and iris_prep_version = '2.77'";
			try (ResultSet rs = stmt.executeQuery(sql))
			{
				while(rs.next())
				{
					String obsshort = rs.getString(1);
					// Null names and names shorter than 5 characters are skipped, so
					// computeIRISRuntime never receives them.
					if(obsshort == null || obsshort.length() < 5)
						continue;
					computeIRISRuntime(obsshort);
				}
			}
		}
		
		// The map is only complete once the loop above has finished, so the per-host blocks, each
		// headed by "***", print after all runtimes.
		for(String h : this.hostsToMessages.keySet())
		{
			System.out.println("***");
			for(String v : this.hostsToMessages.get(h))
			{System.out.println(v);}
		}
	}
	

	/**
	 * @throws IOException 
	 */
	public void parseObspoolLogsForFinishedL2() throws IOException
	{
		Date now = new Date();
		TreeSet<String> arends = getArendLogs();
		for(String arend: arends)
		{System.out.println("seen on arend: "+arend);}
		// The age test passes when lastModified plus 3,600,000 ms is at or before now.
		for(File log : new File(DIR).listFiles())
		{			
			//logs older than an hour
			if(log.lastModified() + (1000 * 60 * 60) <= now.getTime())
			{
				String cmd = "tail -n 30 " + log.getAbsolutePath();
				boolean foundL2Done = false;
			    try
				{
					BufferedReader br = new BufferedReader(new FileReader(log));
				    // Reading stops at the first line containing FLAG; logs without it are
				    // reported below.
				    for (String line = br.readLine(); line != null; line = br.readLine())
				    {
				        if (line.contains(FLAG))
				        {
				        	foundL2Done = true;
				        	break;
				        }
				    }
				    br.close();
				    
				    if(!foundL2Done)
				    {
				    	//check for arend
				    	System.out.println(cmd);
				    	boolean isArend = false;
				    	for(String arend : arends)
				    	{
				    		// cmd embeds the log's absolute path, so a match means the collected
				    		// log name occurs somewhere in that path.
				    		if(cmd.contains(arend))
				    		{
				    			System.out.println("Arend: "+cmd);
				    		}
				    	}				    			    				    
				    }
				}
			    catch (IOException ioe)
			    {ioe.printStackTrace();}  	
			}
		}
	}
	
	
	public TreeSet<String> getArendLogs() throws IOException
	{
		String dir="/sanhome/jdoe/ProcessStats/";
		File[] allStats = new File(dir).listFiles();
		TreeSet<String> arendLogs = new TreeSet<String>();
		
		// The TreeSet drops duplicate names and keeps them sorted.
		for(File f : allStats)
		{
			//only stats files named after this timestamp
			if(f.getName().compareTo("arend_stats_20231023_1850") > 0)
			{
				// The name check is a lexicographic string comparison, so
				// "arend_stats_20231024_0000" is included. Only lines that mention
				// "iris_l12l2_reproc" and end in ".log" contribute, and each adds its last
				// whitespace-separated token.
				BufferedReader br = new BufferedReader(new FileReader(f));
			    for (String line = br.readLine(); line != null; line = br.readLine())
			    {
			        if (line.contains("iris_l12l2_reproc") && line.endsWith(".log"))
			        {
			        	String [] parts = GenUtil.whitespaceSplit(line);
			        	arendLogs.add(parts[parts.length-1]);
			        }
			    }
			    br.close();
			}
		}			
		
		return arendLogs;
	}
	
	
	/**
	 * Keyed by host name; a TreeMap prints hosts in sorted order, and each list keeps the order in
	 * which observations were processed.
	 */
	private Map<String,List<String>> hostsToMessages = new TreeMap<String,List<String>>();
	
	public void computeIRISRuntime(String obsshort) throws IOException, ParseException
	{
		//only observations with this obsid
		if(!obsshort.contains("_42047"))
			return;
		
		// The method returns early for names without the "_42047" suffix and for observations with
		// fewer than 1000 log files.
		String l2Path = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort);
		PipelineObs po = new PipelineObs(new File(l2Path));
		
		if(po.mLogFilesFound < 1000)
		{
			return;
		}
		
		Date allDone = po.l2LogTimestamp;
		Date started = po.dbTimestampL2Started;
		
		// The obsid is the last underscore-separated token, for example "X_42047" gives "42047".
		// It is appended to l2Path with no separator. If the folder is missing, lastModified
		// returns 0, and the date becomes the epoch.
		String[] obsParts = obsshort.split("_");
		String obsid = obsParts[obsParts.length-1];
		File obsFolder = new File(l2Path+obsid);
		Date step2ADone = new Date();
		step2ADone.setTime(obsFolder.lastModified());
		
		String prepPath = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/prep/", obsshort);
		File obsfits = new File(prepPath + "obsfits.genx");
		Date firstPassDone = new Date();
		firstPassDone.setTime(obsfits.lastModified());
		
		System.out.println("for obsshort "+obsshort);
		System.out.println(started);
		System.out.println(firstPassDone);
		System.out.println(step2ADone);
		System.out.println(allDone);
		// Integer division truncates each step to whole minutes; a difference of 150,000 ms gives
		// 2.
		long min1 = (firstPassDone.getTime() - started.getTime())/(1000*60);
		long min2A = (step2ADone.getTime() - firstPassDone.getTime())/(1000*60);
		long min2B = (allDone.getTime() - step2ADone.getTime())/(1000*60);
		long minAll = (allDone.getTime() - started.getTime())/(1000*60);
		System.out.println("total minutes: "+minAll);
		System.out.println("steps: "+min1+"  "+min2A+"  "+min2B);
		// A rate of 1200 files over 60 minutes gives 20.0; if minAll is 0, the double division
		// yields Infinity.
		double filesPerMin = (po.mLogFilesFound * 1.0)/minAll;
		String msg = "host: "+ po.hostName+" and num files = "+po.mLogFilesFound+" and files per realtime minute = "+filesPerMin;
		
		if(!this.hostsToMessages.containsKey(po.hostName))
			this.hostsToMessages.put(po.hostName, new ArrayList<String>());
		this.hostsToMessages.get(po.hostName).add(msg);
	}
}
