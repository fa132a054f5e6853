/*
 * Writes database and system health reports to timestamped text files and prunes old ones; only
 * the long-running-query report is run from main. main first sets the shared UTC timestamp suffix,
 * the Runtime and the host name, then writes the report, deletes local reports older than seven
 * days, and on some hosts deletes small shared reports. Every report writer builds its file name
 * from the shared suffix. It writes locally and then mirrors the file to the shared directory when
 * the host name contains "helio", and writes straight to the shared directory otherwise. run and
 * dateSuffix are assigned only in main, so the other methods rely on main having set them first.
 */
package com.telrevia.heliokb.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Cron that records long-running database queries into timestamped report files.
 */
public class CronHealth {

    public static final String LOCAL_DIR = "/var/root/FileDescriptorMonitoring/";
    public static final String SANHOME_DIR = "/sanhome/monitor/StuckQueries/";
    
    public static final String HELIODB_CMD = "psql -U hkb -d heliokb -h heliodb3.example -p 5432";
    public static final String EDSDB_CMD = "psql -U aia -d edsdb -h heliodb3.example -p 4432";
    
    /**
     * Of the form yyyyMMdd_HHmmss.txt and shared by every report in a run, so all files from one
     * run carry the same stamp, which clear later parses back out of the name.
     */
    public static String dateSuffix;
    public static Runtime run;
    /**
     * This default stays in place if the lookup in main throws, so the host-name checks then test
     * this value.
     */
    public static String hostname = "heliodb2.example";

    public static void main(String[] args){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // Formatted in UTC so file names do not depend on the server's zone and match the UTC
        // parser in clear.
        dateSuffix = sdf.format(new Date()) +".txt";
        run = Runtime.getRuntime();
        
        try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
        try {
			stuckQueries("heliodb", HELIODB_CMD);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        Date oneWeekAgo = new Date();
        // 7 * 86,400,000 = 604,800,000 ms before now.
        oneWeekAgo.setTime(oneWeekAgo.getTime() - 7* DAY_MILLIS);
        clear(oneWeekAgo);
        
        // The shared-directory cleanup runs only on hosts whose names contain one of these
        // substrings.
        if(hostname.contains("faze2") || hostname.contains("xema")){
        	clearNonStuck();
        }
        
    }   
    
    private static void clearNonStuck() {
		File[] reports = new File(SANHOME_DIR).listFiles();
		for(File r:reports){
			// reports of exactly this size contain no stuck queries
			if(r.length()==302l)
			{
				r.delete();
			}
		}
	}
    
	public static void doLSOF() throws IOException, InterruptedException{
    	
    	String outfile = "LSOF_"+dateSuffix;
    	
    	CommandFileRedirect.echoCommandToFile("lsof", LOCAL_DIR+outfile);
    	
    	mirrorToSanhome(outfile);
    	
    }
    
    public static void doHERStatusPage() throws IOException, InterruptedException{
    	String outfile = "HERStatus_"+dateSuffix;
    	
    	String inputCmd = "curl https://www.telrevia.com/hek/her?cmd=status";
    	if(hostname.contains("helio")){
    	
    		CommandFileRedirect.echoCommandToFile(inputCmd, LOCAL_DIR+outfile);
    	
    		mirrorToSanhome(outfile);
    	}else{
    		CommandFileRedirect.echoCommandToFile(inputCmd,SANHOME_DIR+outfile);
    	}
    	
    }
    
    public static void takeStats(String dbName, String dbLogin) throws IOException, InterruptedException{
    	
    	String outfile = dbName+"_"+dateSuffix;
    	String commandRaw = dbLogin+" -c";
    	// Splitting on single spaces turns each word of the login string into its own argument;
    	// HELIODB_CMD plus "-c" gives 10 words, and the SQL is added as an 11th element so its
    	// spaces are not split.
    	String[] cmdSplit = commandRaw.split(" ");
    	String[] inputCmd = new String[cmdSplit.length+1];
    	inputCmd[inputCmd.length-1] = "select * from pg_stat_activity;";
    	
    	for(int i = 0; i < (cmdSplit.length);i++){
    		inputCmd[i] = cmdSplit[i];
    	}
    	
    	if(hostname.contains("helio")){
    		CommandFileRedirect.echoCommandToFile(inputCmd, LOCAL_DIR+outfile);
    	
    		mirrorToSanhome(outfile);
    	}else{
    		CommandFileRedirect.echoCommandToFile(inputCmd,SANHOME_DIR+outfile);
        	
    	}
    	
    }
    public static void stuckQueries(String dbName, String dbLogin) throws InterruptedException, IOException{
    	
    	String outfile = "stuck_"+dbName+"_"+dateSuffix;
    	
    	String commandRaw = dbLogin+" -c";
    	String[] cmdSplit = commandRaw.split(" ");
    	String[] inputCmd = new String[cmdSplit.length+1];
    	// Selects sessions that are not idle and whose current query started more than two minutes
    	// ago.
    	inputCmd[inputCmd.length-1] = "select * from pg_stat_activity where (now() - query_start) > '00:02:00' and state != 'idle';";
    	
    	for(int i = 0; i < (cmdSplit.length);i++){
    		inputCmd[i] = cmdSplit[i];
    	}
    	
    	if(hostname.contains("helio")){
    		CommandFileRedirect.echoCommandToFile(inputCmd, LOCAL_DIR+outfile);
    	
    		mirrorToSanhome(outfile);
    	}else{
    		CommandFileRedirect.echoCommandToFile(inputCmd,SANHOME_DIR+outfile);
        	
    	}
        
        
    }
    /**Copies a local report to the shared directory and makes it world-writable.*/
    
    public static void mirrorToSanhome(String endFilePath) throws InterruptedException, IOException{
    	String path = LOCAL_DIR+endFilePath;
    	String dest = SANHOME_DIR+endFilePath;
    	
    	// waitFor makes the copy finish before chmod runs on the destination.
    	Process p1 = run.exec("cp "+path + " " + dest);
		p1.waitFor();
		
		Process p2 = run.exec("chmod 666 "+dest);
		p2.waitFor();
		
    }
    
    public static void clear(Date oneWeekAgo) {
    	// forFile reads df, which is assigned only here, so forFile works only after clear has
    	// run.
    	df = new SimpleDateFormat("yyyyMMdd_HHmmss");
    	df.setTimeZone(TimeZone.getTimeZone("UTC"));
		try{
			File dir = new File(LOCAL_DIR);
			File[] allFiles = dir.listFiles();
			
			for(File f:allFiles){
				String name = f.getAbsolutePath();
				
				// Strips the directory so only the bare file name is parsed.
				name = name.replace(LOCAL_DIR, "");
				
				// A name that does not reduce to a bare timestamp makes the parse throw; the catch
				// below then ends the sweep, leaving the remaining files unchecked.
				Date d = forFile(name); 
				if(d.before(oneWeekAgo)){
					f.delete();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Each string is removed wherever it occurs, so "stuck_heliodb_" + stamp + ".txt" reduces to
	 * the stamp; "stuck_heliodb_" is listed before "heliodb_", since removing "heliodb_" first
	 * would leave "stuck_" behind.
	 */
	public static final String[] PREFIXES = {"stuck_heliodb_","LSOF_","edsdb_","heliodb_","sotkb_",".txt","HERStatus_"};
	private static DateFormat df;
	private static Date forFile(String f) throws ParseException{
		for(String s:PREFIXES){
			f = f.replace(s, "");
		}
		return df.parse(f);
	}
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    public static long DAY_MILLIS = 1000l *60l * 60l * 24l;
    
    
}
