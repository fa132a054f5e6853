/*
 * Finds cutout jobs whose output on disk looks missing or incomplete, and writes shell scripts and
 * console hints for redoing or accepting them. The constructor opens the database and loads which
 * jobids are already known good or bad, from tables, the temp-hold queue folder and a saved list
 * of good log paths. main then runs doDbCheck over the retries table and scanCutoutLogs over
 * per-day log folders. Both pass jobids to checkFolder and add redo commands to shared sets, which
 * scanCutoutLogs writes out at the end, so the database pass must run first.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;
import com.telrevia.heliokb.util.migrate.SSWRequestStruct;
import com.telrevia.solarb.HCRConsts;
import com.telrevia.test.DeleteExpiredEvents;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class FetchCutoutVOEShouldMatch
{
	public static final String INSTR = "AIA";
	/**
	 * Days back used by the first retries query and by the log-folder scan; main may replace it
	 * with its single argument.
	 */
	public static int DAYS_TOCHECK = 10;
	/**
	 * Wider window for the second, full pass over the retries table.
	 */
	public static int DAYS_TOCHECK_ALLJOBS = 20; 
	public static final boolean SKIP_THOSE_ALREADY_FOUND_GOOD_BAD=true;
	
	
	public static void main(String[] args)
	{
		try
		{
			if(args.length==1)
				try
				{
					// A non-numeric argument is ignored, leaving the default of 10.
					DAYS_TOCHECK=Integer.parseInt(args[0]);
				}
				catch(Exception e){}
			// The constructor must run first, since it opens the connection and fills the known
			// good and bad sets that checkFolder consults.
			FetchCutoutVOEShouldMatch fetcher=new FetchCutoutVOEShouldMatch();
			fetcher.doDbCheck();
			// Runs second because it writes the mv and cp scripts from sets that doDbCheck has
			// also added to.
			fetcher.scanCutoutLogs();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	//query ssw_cutout_retries to see if any need intervention currently
	private void doDbCheck() throws SQLException, IOException
	{

		HCRConsts.initDateFormats();
		Statement hcr=conn.createStatement();
		Date eightHrsAgo=new Date();
		eightHrsAgo.setTime(eightHrsAgo.getTime()-(8*60*60*1000));
		String jobcut="ssw_service_";
		
		
		Date daysToCheckAgo=new Date();
		// The long literals keep the product from overflowing int: 30 days is 2,592,000,000 ms,
		// above the int maximum of 2,147,483,647.
		daysToCheckAgo.setTime(daysToCheckAgo.getTime()-(DAYS_TOCHECK*24*3600L*1000L));
		
		// The cutoff is a jobid-shaped string, so the string comparison in the query selects later
		// jobs only while the formatted stamp sorts in time order.
		jobcut=jobcut+HCRConsts.sswJobidFormat.format(daysToCheckAgo);
		
		String query = "select * from ssw_cutout_retries where "+
				"jobid > '"+jobcut+"' "+
				"order by jobid desc;";
				
		System.out.println(query);
		ResultSet rs=hcr.executeQuery(query);
		int numFromQuery=0;
		int numFromQueryGoodOnDisk=0;
		// Rows whose folders pass checkFolder are only counted; the rest are printed with their
		// request and any matching logs.
		while(rs.next())
		{
			String jobid=rs.getString("jobid");
			boolean isMissing=checkFolder(jobid);
			if(!isMissing)
			{
				numFromQueryGoodOnDisk++;
				continue;
			}
			System.out.println("check on "+rs.getString("jobid")+" - "+rs.getString("orig_contents")+"  "+
					"which has been tried  "+rs.getInt("numtries")+" times");
			System.out.println("select * from ssw_cutout_retries where jobid = '"+rs.getString("jobid")+"'");
			try
			{
				// A request that cannot be parsed only prints a message, so one bad row does not
				// stop the loop.
				SSWRequestStruct tempStruct=GenUtil.parseRequestContentsString(rs.getString("orig_contents"),rs.getString("jobid"));
				System.out.println("pretty print for understanding (quickcheck):\n"+tempStruct.unescapedFullContents());
			}
			catch(Exception e)
			{
				System.out.println("couldn't find request contentts for "+jobid);
			}
			printLogFiles(jobid);
			numFromQuery++;
		}
		System.out.println(numFromQuery+" total from DB query to check\n");
		System.out.println(numFromQueryGoodOnDisk+" total found from query but looked good on disk");
			
		
		//now a full check of all retry jobids from DAYS_TOCHECK_ALLJOBS days ago on
		
		
		Date fullCheck=new Date();
		fullCheck.setTime(fullCheck.getTime()-(DAYS_TOCHECK_ALLJOBS*24*3600L*1000L));
		jobcut="ssw_service_";
		jobcut=jobcut+HCRConsts.sswJobidFormat.format(fullCheck);
		
		Date whileBackIgnoreHCR=new Date();
		// The cast makes the multiplication long: 86,400,000 ms per day times 145 gives
		// 12,528,000,000, too large for int.
		whileBackIgnoreHCR.setTime(whileBackIgnoreHCR.getTime()-(145*(long)(24*3600*1000)));
		String jobcutIgnoreHCR="ssw_service_";
		jobcutIgnoreHCR=jobcutIgnoreHCR+HCRConsts.sswJobidFormat.format(whileBackIgnoreHCR);
		query = "select * from ssw_cutout_retries where "+
				"jobid > '"+jobcut+"' "+
				"order by jobid desc;";

		rs=hcr.executeQuery(query);
		int totFound=0;
		int totBad=0;
		while(rs.next())
		{
			String jobid=rs.getString("jobid");
			String contents=rs.getString("orig_contents");
			// A row is dropped only when both hold: its contents mention HCR=0 in any case, and
			// its jobid sorts before the 145-day cutoff.
			if(contents.toUpperCase().contains("HCR=0") && jobcutIgnoreHCR.compareTo(jobid)>0)
				continue;  //ignore older HCR requests if so far in the past
			boolean isMissing=checkFolder(jobid);
			if(isMissing) //is missing
			{
				totBad++;
				System.out.println(contents);
				SSWRequestStruct tempStruct=GenUtil.parseRequestContentsString(contents,jobid);
				
				
				try
				{
					System.out.println("pretty print for understanding (full-check-adds-redos):\n"+tempStruct.unescapedFullContents());
				}
				catch(Exception e)
				{
					System.out.println("couldn't find request contentts for "+jobid);
				}
								
				// Sets collapse duplicates when the same jobid turns up in both database passes
				// and in the log scan, and keep the commands sorted.
				redoFalseFinished.add("mv /archive/ssw/ssw_service/queue/finished/"+jobid+" /sanhome/cutoutuser/StagingRedoSSWLE/");
				copyFromBackupDir.add("cp /sanhome/cutoutuser/failed_ssw_service_with_HMI/"+jobid+" /sanhome/cutoutuser/StagingRedoSSWLE/");
				
				printLogFiles(jobid);
				totalNumberIssues++;
			}
			totFound++;
		}

		System.out.println("total retry DB scan of "+totFound+" found "+totBad+" that are missing");
		
		// checkFolder fills this list when a job has too few FITS files; it is printed again at
		// the end of scanCutoutLogs.
		if(insertsForDbMaybe.size()>0)
		{
			System.out.println("run some/all below if their file count is close enough to mark done:");
			for(String insert:insertsForDbMaybe)
			{
				System.out.println(insert);
			}
		}
		hcr.close();
	}


	private void printLogFiles(String jobid)
	{
		// Log paths come from logMap; a null or empty result prints nothing.
		TreeSet<String> logfiles=logMap.getLogsForJobid(jobid);
		if(logfiles!=null && logfiles.size()>0)
		{
			System.out.println("\nlogfiles to check:");
			for(String l:logfiles)
				System.out.println(l);
			System.out.println("***");
		}
	}


	/**
	 * Lists DESTDIR, prepares an expiry update keyed on parentUrl, runs the expired-event deletion
	 * and prints the ingest command for DESTDIR.
	 */
	private void tryReingest() throws Exception
	{
		File[] dirFiles=new File(DESTDIR).listFiles();
		PreparedStatement ps=conn.prepareStatement("update voevents set expires = '2016-01-01' "+
				"where \"parentUrl\" = ?");
		for(File f:dirFiles)
		{
		}
		
		DeleteExpiredEvents.main(new String[0]);
		
	
		System.out.println("java -jar /sanhome/cutoutuser/coverage_ingest.jar "+DESTDIR);
	}
	
	/**
	 * Target folder of the rsync commands that fillDir writes into SCRIPT.
	 */
	String DESTDIR="/home/cutoutuser/CutoutUtilityRedos/";
	String SCRIPT="/home/cutoutuser/FetchCutoutScript";
	
	private Connection conn;
	private Statement hcr;
	
	/**
	 * Shared across doDbCheck and scanOneFile; scanCutoutLogs writes these mv and cp commands to
	 * their scripts.
	 */
	private TreeSet<String> redoFalseFinished=new TreeSet<String>();
	private TreeSet<String> copyFromBackupDir=new TreeSet<String>();
	/**
	 * Log paths with no planning line, printed as grep hints for the calling URL.
	 */
	private List<String> printgreps=new ArrayList<String>();
	private List<String> insertsForDbMaybe=new ArrayList<String>();
	/**
	 * Raw log lines holding a cutout call, kept when the job in that log could not be identified.
	 */
	private TreeSet<String> allCallingLines=new TreeSet<String>();
	
	/**
	 * Filled from the good-tracking table and the partial-good table; checkFolder reports these
	 * jobids as not missing and adds newly confirmed ones to the tracking table.
	 */
	private TreeSet<String> alreadyGoodJobids;
	private TreeSet<String> alreadyBadJobids;
	private TreeSet<String> alreadyGoodLogs;  //should be keyed on location => "/path/file.log"
	private int numSkippedLoggedGoodDb=0;  //total number of logs skipped cause they're stored good in db
	
	
	/**
	 * One absolute log path per line; read by the constructor and rewritten in full by
	 * cacheAlreadyGoodLogs.
	 */
	public static final String GOOD_LOGS_LISTFILE="/home/cutoutuser/GoodLocalCutoutLogs.txt";
	

	/**
	 * Jobids accepted despite a short FITS count; loaded as good, and checkFolder prints insert
	 * statements for it.
	 */
	public static final String TABLE_JOBIDS_GOOD_PARTIAL = "ssw_cutout_partial_goodenough";
	public static final String TABLE_JOBIDS_BAD = "ssw_cutout_ignorebad";
	
	private MapSSWCutoutLogfiles logMap;
	public static final boolean SKIP_NON_CANDIDATES=true;
	public static final String MIN_JOBID = "ssw_service_170701_000000";  //jobids before this are skipped
	public FetchCutoutVOEShouldMatch() throws SQLException, UnknownHostException
	{
		conn=HCRConsts.connectHCR();
		hcr=conn.createStatement();
		logMap=new MapSSWCutoutLogfiles();
		String host =InetAddress.getLocalHost().getHostName();
		// On matching hosts the temp-hold path is switched; TEMPHOLD_DIR is static, so the change
		// also applies to other instances.
		if(host.equals("yale") || host.contains("alta") || host.contains("thor"))
		{
			TEMPHOLD_DIR="/archive/ssw/ssw_service/queue/temp_hold/";
		}
		alreadyGoodJobids=new TreeSet<String>();
		alreadyBadJobids = new TreeSet<String>();
		
		String query = "select jobid from  good_cutouts_track_table";
		ResultSet rs=hcr.executeQuery(query);
		while(rs.next())
		{
			alreadyGoodJobids.add(rs.getString(1));
		}
		rs.close();
		rs=hcr.executeQuery("select jobid from "+TABLE_JOBIDS_GOOD_PARTIAL);
		while(rs.next())
		{
			alreadyGoodJobids.add(rs.getString(1));
		}
		rs.close();

		rs=hcr.executeQuery("select jobid from "+TABLE_JOBIDS_BAD);  //ignore if in bad jobids table
		while(rs.next())
		{
			alreadyBadJobids.add(rs.getString(1));
		}
		rs.close();

		File tempholds=new File(TEMPHOLD_DIR);
		if(tempholds.exists())
		{
			// Each entry name in the temp-hold folder is taken as a jobid and treated as known
			// bad.
			for(String s:tempholds.list())
			{
				alreadyBadJobids.add(s);
			}
		}

		alreadyGoodLogs=new TreeSet<String>();
		// A missing or unreadable list only prints a stack trace and leaves the good-log set
		// empty, so every log is scanned again.
		try
		{
			BufferedReader read=new BufferedReader(new FileReader(GOOD_LOGS_LISTFILE));
			String line=null;
			while((line = read.readLine())!=null)
			{
				alreadyGoodLogs.add(line);
			}
			read.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	



	/**
	 * Writes an rsync command per uncited AIA prediction VOEvent whose job is in the candidate
	 * list, then makes SCRIPT executable without running it.
	 */
	public void fillDir() throws SQLException, InterruptedException, IOException
	{
		
		
		/**
		 * get triton movie jobid list
		 */
		TreeSet<String> goodCandidates=new TreeSet<String>();
		BufferedReader read=new BufferedReader(new FileReader("/sanhome/cutoutuser/TritonMovieDataList.txt"));
		for(String line=null; (line = read.readLine())!=null;)
		{
			goodCandidates.add(line.trim());
		}
		read.close();
		
		
		/**
		 * for all VOEvent's listed as SHOULD MATCH - write commands to fetch their xml files locally
		 */
		String q = "select \"eventId\" from voevents where "+
				"role = 'prediction' and "+
				"instrument = '"+INSTR+"' except "+
				"(select \"citedVOEventId\" from citations) "+
				"order by \"eventId\" desc;";
		System.out.println(q);
		PreparedStatement ps=conn.prepareStatement("select goal from voevents where \"eventId\" = ?");
		ResultSet rsOne=hcr.executeQuery(q);
		BufferedWriter bw=new BufferedWriter(new FileWriter(SCRIPT));
		while(rsOne.next())
		{
			//get jobid/goal for this eventId
			ps.setString(1, rsOne.getString(1));
			ResultSet rsTwo=ps.executeQuery();
			if(rsTwo.next())
			{
				// The goal column holds the jobid followed by "(SSW)"; removing that marker leaves
				// the folder name.
				String jobid=rsTwo.getString(1).replace("(SSW)", "");
				
				if(SKIP_NON_CANDIDATES)
				{
					if(jobid.contains("ssw_service") && goodCandidates.contains(jobid))
					{
						// String order stands in for time order, e.g. any jobid below
						// ssw_service_170701_000000 is skipped.
						if(jobid.compareTo(MIN_JOBID)<0)
						{
							continue;  //skip earlier than this cutoff jobid
						}
						
						//fetch from disk a matching directory's worth of xml VOEvents
						
						String path = "/ariel/triton2/ssw/ssw_client/data/"+jobid+"/www/";
						String cmd = "rsync -av "+path+"VOE*xml "+DESTDIR;
						bw.write(cmd+"\n");
					}
				}
				else
				{
					String path = "/ariel/triton2/ssw/ssw_client/data/"+jobid+"/www/";
					String cmd = "rsync -av "+path+"VOE*xml "+DESTDIR;
					bw.write(cmd+"\n");
				}
			}
			rsTwo.close();
		}
		rsOne.close();
		bw.close();
		// exec starts chmod without waiting for it to finish.
		Runtime.getRuntime().exec("chmod 755 "+SCRIPT);
		return;
	}
	
	private int totalNumberIssues=0;
	
	public void scanCutoutLogs() throws IOException, SQLException
	{
		/**
		 * scan local cutout logfiles of the last DAYS_TOCHECK days
		 */
		HCRConsts.initDateFormats();
		
		String curlResubmitScript = "/sanhome/cutoutuser/ResubmitMissedCutoutScript";
		String rootMvFinishedScript = "/sanhome/cutoutuser/MoveNotFinishedCutoutScript";
		String userCpStagingScript = "/sanhome/cutoutuser/CopyStagingCutoutScript";
		
		Date now=new Date();
		// The bound is inclusive, so the default of 10 scans 11 day folders, today included.
		for(int i=0;i<=DAYS_TOCHECK;i++)
		{
			Date toScan=new Date();
			toScan.setTime(now.getTime()-(i*(long)(24*3600*1000)));
			String logdir = "/Users/cutoutuser/DesktopCron/LocalCutout/";
			String host =InetAddress.getLocalHost().getHostName();
			if(host.equals("yale") || host.contains("alta") || host.contains("thor"))
			{
				logdir = "/home/cutoutuser/LocalCutout/";
			}
			// Each day has its own subfolder named by dayFormatSummary under the host's log root.
			logdir=logdir+HCRConsts.dayFormatSummary.format(toScan);
			
			scanLogdir(logdir);
		}
		
		
	
	
		//add commands needed to MV to redo from all the finished bucket entries we find...
		System.out.println("redo cmds if these are in finished (they may not be - could invest more effort later)");
		
		System.out.println("skipping total of "+this.numSkippedLoggedGoodDb+" because logged as good in database already");
		
		
		// Saved before the scripts are written, so logs judged good in this run are skipped in the
		// next.
		cacheAlreadyGoodLogs(); //save to file now
		
		System.out.println("skipped a total of "+this.numSkippedGoodList+" because in the good list already");
		
		BufferedWriter bw=new BufferedWriter(new FileWriter(rootMvFinishedScript));
		for(String s:redoFalseFinished)
		{
			System.out.println(s);
			bw.write(s+"\n");
		}
		bw.close();
		System.out.println("as root: "+rootMvFinishedScript);
		Runtime.getRuntime().exec("chmod 755 "+rootMvFinishedScript);
		
		
		//just print where to copy it if desired
		System.out.println("optional copy-from-backup commands if not in finished");
		bw=new BufferedWriter(new FileWriter(userCpStagingScript));
		for(String s:copyFromBackupDir)
		{
			System.out.println(s);
			bw.write(s+"\n");
		}
		bw.close();
		System.out.println("as cutoutuser: "+userCpStagingScript);
		Runtime.getRuntime().exec("chmod 755 "+userCpStagingScript);
		
		
		System.out.println("all logs to look for urls to paste in browser: ");
		for(String s:printgreps)
			System.out.println(s);
		
		//print and dedupe command lines that come from the calling lines scattered in all the logs
		System.out.println("all requests to paste in browser (MAYBE - dups filtered but you may have already done some...)");
		TreeSet<String> trimmedCallingLines=new TreeSet<String>();
		// Keeps only the text after the flag, e.g. "... calling cutout service with: X" becomes
		// "X"; lines without it are printed but dropped, and the set removes repeats.
		for(String s:allCallingLines)
		{
			System.out.println(s);
	        String flag="calling cutout service with: ";
			if(s.indexOf(flag)<0)
				continue;
			String trim=s.substring(s.indexOf(flag));
			trim=trim.replace(flag, "");
			trimmedCallingLines.add(trim);
		}
		
		
		
		if(trimmedCallingLines.size()>0)
		{
			System.out.println("now for distinct from those");
			BufferedWriter scriptWrite=new BufferedWriter(new FileWriter(curlResubmitScript));
			for(String s:trimmedCallingLines)
			{
				System.out.println(s);
				// Each single quote becomes close-quote, escaped quote, reopen, so a'b is written
				// as 'a'\''b' and curl receives the URL intact; the sleep spaces out requests.
				String curlCmd="curl '"+s.replace("'", "'\\''")+"'";
				scriptWrite.write(curlCmd+"\n");
				scriptWrite.write("sleep 5\n");
			}
			scriptWrite.close();
			Runtime.getRuntime().exec("chmod 755 "+curlResubmitScript);
			System.out.println("\nScript to run from laptop\n");
			System.out.println(curlResubmitScript+"\n");
		}
		
		
		// Counts missing jobs found by the full database pass and by the log scan.
		if(totalNumberIssues==0)
			System.out.println("***No issues from log scanning***");
		else
			System.out.println("***total of "+totalNumberIssues+" from checking all logs");
		
		
		if(insertsForDbMaybe.size()>0)
		{
			System.out.println("run some/all below if their file count is close enough to mark done:");
			for(String insert:insertsForDbMaybe)
			{
				System.out.println(insert);
			}
		}
	}




	private void cacheAlreadyGoodLogs() throws IOException
	{
		BufferedWriter bw=new BufferedWriter(new FileWriter(GOOD_LOGS_LISTFILE));
		
		for(String path:alreadyGoodLogs)
		{
			bw.write(path+"\n");
		}
		bw.close();
	}




	private int numSkippedGoodList=0;  //total of all skipped by the "good list of full good logs" list so far....
	/**
	 * Missing or non-folder paths are ignored; a failure on one file prints its trace and the loop
	 * moves to the next.
	 */
	private void scanLogdir(String dirPath) throws IOException, SQLException
	{
		File dir=new File(dirPath);
		if(dir.exists() && dir.isDirectory())
		{
			File[] logs = dir.listFiles();
			for(File l:logs)
			{
				try
				{
					// Logs already judged complete in an earlier run are skipped by absolute path.
					if(alreadyGoodLogs.contains(l.getAbsolutePath()))
					{
						numSkippedGoodList++;
						continue;
					}
					scanOneFile(l);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}




	private void scanOneFile(File l) throws IOException, SQLException
	{
		BufferedReader read=new BufferedReader(new FileReader(l));
		String line=null;
		String goalLineFull=null;
		String postResponseJobid=null;
		String callingLine="";
		// The whole file is read first; when a pattern repeats, the last matching line wins.
		while((line = read.readLine())!=null)
		{
			if(line.contains("ssw_service") && line.contains("(SSW)"))
				goalLineFull=line.trim();

			if(line.contains("ssw_service") && line.contains("post_response"))
			{
				// Takes the text from "ssw_service" up to "<html>", e.g. "post_response
				// ssw_service_X<html>..." gives "ssw_service_X".
				int index1=line.indexOf("ssw_service");
				String pieceOne=line.substring(index1);
				if(pieceOne.contains("<html>"))
					postResponseJobid=pieceOne.substring(0, pieceOne.indexOf("<html>"));
				else
				{
					System.out.println("trying a non-post-html response:");
					postResponseJobid=pieceOne;
				}
			}
			if(line.contains("calling cutout service"))
				callingLine=line;
				
		}											
		
		read.close();
		
		
		if(goalLineFull==null)
		{
			System.out.println("Cutout Log w/o planning voe? : "+l.getAbsolutePath());
			printgreps.add("more "+l.getAbsolutePath()+" | grep \"calling cutout service\"");
			// Falls back to the response jobid, which stays null when the log has no post_response
			// line either.
			goalLineFull=postResponseJobid;
			System.out.println("trying this from the response line instead: "+goalLineFull);
		}
		else
		{
			// The prediction lookup runs only for jobids not already known good, known bad or in
			// temp hold.
			boolean checkPredictionDb=true;
			//run query to see if this jobid is in our planning table for validation
			String jobidQuick = goalLineFull.replace("(SSW)","");	
			if(alreadyGoodJobids.contains(jobidQuick))
			{
				numSkippedLoggedGoodDb++;
				checkPredictionDb=false;//skip this one cause we know about it already as good
			}
			
			
			if(alreadyBadJobids.contains(jobidQuick))
			{
				System.out.println("skipping "+jobidQuick+" because known bad data time/request");
				checkPredictionDb=false;
			}
			File tempHold = new File(TEMPHOLD_DIR+jobidQuick);
			if(tempHold.exists())
			{
				System.out.println(jobidQuick+" in tempHold, ignoring...");
				checkPredictionDb=false;
			}
			
			
			if(checkPredictionDb)
			{
				PreparedStatement goalQuery=conn.prepareStatement("select * from voevents where role = 'prediction' and goal = ?");
				goalQuery.setString(1, goalLineFull);
				ResultSet rs=goalQuery.executeQuery();
				String msg="Goal "+goalLineFull+" from "+l.getAbsolutePath();
				if(rs.next())
					msg+=" is in DB";
				else
					msg += " NOT in DB";
				System.out.println(msg);
				goalQuery.close();
			}
		}

			
		try
		{
			// When no jobid was found, goalLineFull is null and the replace in checkFolder throws
			// NullPointerException; the catch below keeps the calling line so the request can be
			// resubmitted.
			boolean isMissing=checkFolder(goalLineFull);
			if(isMissing)
			{
				String jobid = goalLineFull.replace("(SSW)","");
				
				String contents=GenUtil.getRequestContents(jobid);
				System.out.println("Contents: "+contents);
				redoFalseFinished.add("mv /archive/ssw/ssw_service/queue/finished/"+jobid+" /sanhome/cutoutuser/StagingRedoSSWLE/");
				copyFromBackupDir.add("cp /sanhome/cutoutuser/failed_ssw_service_with_HMI/"+jobid+" /sanhome/cutoutuser/StagingRedoSSWLE/");
				totalNumberIssues++;
				printLogFiles(jobid);
			}
			else
			{
				//then add entry to good logfile
				alreadyGoodLogs.add(l.getAbsolutePath());
			}
		}
		catch(NullPointerException npe)
		{
			if(callingLine.length()>5)
				allCallingLines.add(callingLine);
		}	

	}
	
	/**
	 * Default temp-hold path; the constructor may replace it depending on the host name.
	 */
	public static String TEMPHOLD_DIR="/Users/cutoutuser/LocalSSWQueue/queue/temp_hold/";
	/**
	 * returns true if the cutout output for this jobid looks missing or incomplete
	 */
	private boolean checkFolder(String goalLineFull) throws IOException
	{
		// Returns false for jobs known good, known bad or held; otherwise true on the first failed
		// check of the data folder, the www folder, its index.html, the FITS count and the
		// top-level index.html.
		String folder=goalLineFull.replace("(SSW)","");
	
		String jobid = folder;
		if(alreadyGoodJobids.contains(jobid))
		{
			return false;
		}
		
		if(alreadyBadJobids.contains(jobid))
		{
			System.out.println("skipping "+jobid+" because known bad in database already");
			return false;
		}
		
		Date lastWriteDate = new Date();
		lastWriteDate.setTime(0);
		File tempHold = new File(TEMPHOLD_DIR+jobid);
		if(tempHold.exists())
		{
			//bad - signal in temp hold
			System.out.println(jobid+" in tempHold, ignoring...");
			return false;
		}
		

		folder="/ariel/triton2/ssw/ssw_client/data/"+folder;
		String www_folder=folder+File.separator+"www";
		File dirFits=new File(folder);
		if(!dirFits.exists())
		{
			System.out.println("*** no fits dir: "+folder+"\n");
			return true;
		}
		String[] contents=dirFits.list();
		int fitsCount=0;
		int indexCount=0;
		int indexCountWWW=0;
		// Default expected frame count, replaced only by a positive value derived from the
		// request.
		int fitsThresh=10;
		int fitsThreshFromRequest=-1;
		try { 
			SSWRequestStruct request=GenUtil.parseRequestContents(jobid, new ArrayList<>());
			String val=request.allValsRaw.get("MAX_FRAMES");
			if(val!=null)
				val=val.replaceAll("\n", "");
			try
			{
				fitsThreshFromRequest=Integer.parseInt(val);
			}
			catch(Exception e)
			{
				System.out.println("could not parse frames from MAX_FRAMES value of:  "+val);
				System.out.println("will try to math it");
			}
			// Expected frames are request duration over cadence: one hour at 12 s gives 3,600,000
			// / 12,000 = 300; waves 1600 and 1700 use 24 s and 4500 uses 3600 s.
			long msRequest = request.datesAsDates.end.getTime()-request.datesAsDates.start.getTime();
			long cadence=12*1000;
			if(request.allValsRaw.get("WAVES").equals("1600") || request.allValsRaw.get("WAVES").equals("1700"))
				cadence = cadence*2;
			if(request.allValsRaw.get("WAVES").equals("4500"))
				cadence = cadence*300;
			
			int framesCadence = (int)(msRequest/cadence);
			if(framesCadence<fitsThreshFromRequest)
				System.out.println("set fitsThresh to "+framesCadence+" from cadence/wave check");
			//take min of record VS wave/cadence enforcement
			fitsThreshFromRequest =Math.min(framesCadence, fitsThreshFromRequest);
			if(fitsThreshFromRequest==-1)
				fitsThreshFromRequest = framesCadence;

		}catch(Exception e){}
		
		if(fitsThreshFromRequest>0)
			fitsThresh=fitsThreshFromRequest;
		
		for(String s:contents)
		{
			if(s.endsWith(".fits") || s.endsWith(".fts"))
				fitsCount++;
			if(s.equals("index.html"))
				indexCount++;
		}
		File wwwFolder=new File(www_folder);
		contents=wwwFolder.list();
		if(!wwwFolder.exists())
		{
			System.out.println("*** no www dir: "+folder+"\n");
			return true;
		}
		for(String s:contents)
		{
			if(s.equals("index.html"))
				indexCountWWW++;
		}
		if(indexCountWWW==0)
		{
			System.out.println("*** no index.html in "+www_folder+"\n");
			return true;
		}
			
		// Allows 5% short: a threshold of 200 needs at least 190 FITS files, and a threshold of 10
		// needs 10, since 9 is below 9.5.
		if(fitsCount < (fitsThresh * .95))
		{
			System.out.println("*** not enough fits (saw "+fitsCount+"; expected "+fitsThresh+") in "+folder
					+" ; perhaps AEC filter?"
					+"\n");
			String url="https://sdowww.example/sdomedia/ssw/ssw_client/data/"+jobid+"/www/";
			System.out.println(url);
			
			
			//if it seems we filtered a lot of data - simply mark in table that we can see when a jobid is good and accept it as
			//"too hard to retry..."
			String updateMaybe = "insert into "+TABLE_JOBIDS_GOOD_PARTIAL+" VALUES ('"+jobid+"');";
			insertsForDbMaybe.add(updateMaybe);
			String print = "\n"+updateMaybe+"\n";
			System.out.println(print);
			SSWRequestStruct request=GenUtil.parseRequestContents(jobid, new ArrayList<>());
			if(request==null)
			{
				System.out.println("cannot find jobid contents for "+jobid);
			}
			else
			{
				System.out.println("pretty print for understanding:\n"+request.unescapedFullContents());
			}
			return true;
		}
		if(indexCount==0)
		{
			System.out.println("*** no index.html in "+folder+"\n");
			return true;
		}
		System.out.println(folder+" looks fine");
		// The newest modification time in www, starting from epoch 0, is stored as the job's
		// completion time.
		File[] forTimestamps = wwwFolder.listFiles();
		for(File f:forTimestamps)
		{
			lastWriteDate.setTime(Math.max(lastWriteDate.getTime(), f.lastModified()));
		}
		String update= "insert into good_cutouts_track_table VALUES (?, '"+
				HCRConsts.timeFormatDB.format(lastWriteDate)+"')";
		//record as confirmed good so we can see which jobids are being accepted
		try(PreparedStatement insertGood=conn.prepareStatement(update))
		{
			insertGood.setString(1, jobid);
			insertGood.executeUpdate();
		}
		catch(SQLException e)
		{
			// A duplicate key means the jobid was already recorded; only other errors are printed,
			// and the job still counts as good.
			if(!e.getMessage().contains("duplicate key value"))
			{
				e.printStackTrace(); 
			}
		}
		return false;
	}

}
