/*
 * Copies processed IRIS observation directories from local disk to S3 by running the aws s3 sync
 * command, then rewrites the event's stored URLs and marks it done in the database. main chooses
 * one of three modes: "kickstuck" resets stuck sync flags and exits; a supported host runs the
 * running-job check and then mainRunLoop; any other host only prints sample sync commands.
 * mainRunLoop draws candidates from getEventsNeedingAWS and then getMosaicsNeedingAWS, sets
 * aws_sync_started, runs the per-directory sync methods, calls doUrlChange, and sets
 * aws_sync_done. The log file fields are shared state: mainRunLoop opens them for each
 * observation, and note and syncHelper write to them.
 */
package com.telrevia.hcriris;

import com.telrevia.GenUtil;
import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The instance holds one database connection and Statement for its whole run, plus the current log
 * file, which is reopened for each observation.
 */
public class IRISAWSSync {
	/**
	 * Local paths have their "/irisa/data/" prefix replaced by one of these roots to form the S3
	 * destination.
	 */
	public static final String S3_ROOT_TELREVIA = "s3://iris.aws.example/data/";
	public static final String S3_ROOT_LMCENTRAL = "s3://datatest.example/data/";
	
	public static final String AWS_CRED_TELREVIA = "/home/syncuser/user_aws/iris_s3bucket_updater_env.csh";
	public static final String AWS_CRED_LMCENTRAL = "/home/syncuser/user_aws/lmcentral_s3bucket_updater_env.csh";
	public static final String MUSE_CRED_LMCENTRAL = "/home/syncuser/user_aws/muse_s3bucket_updater_env.csh";
	
	/**
	 * When set by the "lmcentral" argument, only events carrying the lmcentral marker in their URL
	 * or loc are synced, and non-mosaic ones go to S3_ROOT_LMCENTRAL.
	 */
	private boolean DO_SOME_LMCENTRAL = false;
	/**
	 * Not final: isSupportedHost replaces this prefix and SYNC_PREFIX_DELETE with host-specific
	 * commands before any sync runs.
	 */
	public static String SYNC_PREFIX = "/home/syncuser/.local/bin/aws s3 sync --no-progress ";
	/**
	 * With --delete, S3 objects missing locally are removed; only the www and wwwaia syncs use
	 * this prefix.
	 */
	public static String SYNC_PREFIX_DELETE = "/home/syncuser/.local/bin/aws s3 sync --no-progress --delete ";
	/**
	 * Only printed in diagnostic mode, never executed.
	 */
	public static final String SYNC_PREFIX_DIAGNOSTIC = "/home/syncuser/.local/bin/aws s3 sync ";
	
	/**
	 * Matched as a substring against each ps output line to count running copies of this program.
	 */
	public static String THIS_CMDFLAG = "java -cp /home/syncuser/IrisCron/coverage_ingest.jar com.telrevia.hcriris.IRISAWSSync";

	/**
	 * The run exits only when more than this many matching processes are found, so a count of
	 * exactly 3 still proceeds.
	 */
	public static final int NUMJOBS = 3;
	
	public static boolean PER_OBS_LOG = false;
	
	
	/**
	 * Prefixed to every note line so output from concurrent runs can be told apart.
	 */
	private String thisVerTag;
	/**
	 * Appended to each log file name, so each run writes its own log inside an observation's
	 * folder.
	 */
	private String thisLogDateTag;
	
	
	public static void main(String[] args) {
		HCRConsts.initDateFormats();
		try {
			IRISAWSSync syncer = new IRISAWSSync();
			// kickstuck exits before the host check, so it works on any host.
			if (args.length==1 && args[0].equalsIgnoreCase("kickstuck")) {
				syncer.retryStuckOnes();
				System.exit(0);
			}
			if (args.length==1 && args[0].equalsIgnoreCase("lmcentral")) {
				syncer.setLmCentral(true);
			}
			
			// checkJobsWithTimeout must come first, because it can end the JVM before any event is
			// marked started.
			if (syncer.isSupportedHost()) {				
				syncer.checkJobsWithTimeout();				
				syncer.mainRunLoop();

			} else {
				// Diagnostic mode must be set before querying, because it removes the row limits
				// and so makes the printed count the full backlog.
				syncer.setDiagnosticOnly(true);
				TreeMap<Integer, String> idsPathsMovies = syncer.getEventsNeedingAWS();
				System.out.println("total of "+idsPathsMovies.size()+ " awaiting AWS-IRIS sync");
				syncer.makeDiagnosticCommands();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void setLmCentral(boolean b) {
		this.DO_SOME_LMCENTRAL = b;
		
	}


	/**
	 * Clears aws_sync_started for observations whose cached gs_ URLs still point at data_telrevia, so
	 * they are picked up again. The name is the 11th slash-separated segment, kept only if it
	 * contains an underscore; a URL with fewer segments throws.
	 */
	private void pokeAnnotatedOnes() throws SQLException {
		TreeSet<String> obsshorts = new TreeSet<String>();
		String[] cols =new String[] {"gs_imageurl", "gs_movieurl", "gs_thumburl"};
		for (String c : cols) {
			String query = "select " + c + " from voevents_general where obs_instrument ilike 'IRIS%' and "+c+" ilike '%data_telrevia%'";
			ResultSet rs = hcr.executeQuery(query);
			System.out.println(query);
			while(rs.next()) {
				String url = rs.getString(1);
				// Splitting a full URL puts "http:" and an empty string at indexes 0 and 1, so
				// index 10 is the tenth path component after the host.
				String[] parts = url.split("/");
				String o = parts[10];
				if(o.contains("_")) {
					obsshorts.add(o);
				}
			}
			rs.close();
		}
		// The TreeSet removes duplicates that appear across the three columns, so each name is
		// reset only once.
		String updateS = "update voevents set aws_sync_started = false where iris_obsshort = ?";
		PreparedStatement ps = this.conn.prepareStatement(updateS);
		for (String o : obsshorts) {
			ps.setString(1, o);
			System.out.println(ps);
			ps.executeUpdate();

		}
		
	}


	private void setEnvVariablesForAWS(String filename) {
		try {
			BufferedReader read = new BufferedReader(new FileReader(filename));
			while(true) {
				String line = read.readLine();
				if(line == null) {
					return;
				}
				if(line.startsWith("setenv")){
					String[] parts = GenUtil.whitespaceSplit(line);
					int length = parts.length;
					
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	/**
	 * First resets events left started but not done. Then it lists and resets every processed
	 * event older than two hours whose params point at data_telrevia, so the next run syncs them
	 * again.
	 */
	private void retryStuckOnes() throws SQLException {
		System.out.println("\n\nstarting retry stuck at " + new Date() + " - below are ones to be retried");
		String query = "select iris_obsshort, \"receiptTime\" from voevents where aws_sync_started = true and aws_sync_done = false;";
		ResultSet rs = hcr.executeQuery(query);
		System.out.println(query);
		while(rs.next()) {
			System.out.println(rs.getString(1) + "   -   " + rs.getString(2));
		}
		rs.close();
		// The stuck rows are printed first and only then reset, so the log shows what was retried.
		hcr.executeUpdate("update voevents set aws_sync_started = false where aws_sync_started = true and aws_sync_done = false");
		
		query = "select iris_obsshort from voevents where \"eventKey\" in (select \"eventKey\"  from params where \"paramValue\" ilike '%data_telrevia%') ";
		query += "and \"receiptTime\" > '2020-03-01' and now() - \"receiptTime\"  > '02:00:00'";
		rs = hcr.executeQuery(query);
		System.out.println(query);
		while(rs.next()) {
			System.out.println(rs.getString(1));
		}
		
		System.out.println("done at " + new Date());
		rs.close();
		// Unlike the printed listing, this update also requires iris_processed. Clearing both
		// flags makes the row match getEventsNeedingAWS again, because that query tests
		// aws_sync_started = false.
		hcr.executeUpdate("update voevents set aws_sync_started = false, aws_sync_done = false where  "
				+ "iris_processed and \"receiptTime\" > '2020-03-01' and now() - \"receiptTime\"  > '02:00:00' and \"eventKey\" in "
				+ "(select \"eventKey\"  from params where \"paramValue\" ilike '%data_telrevia%') ");
	}


	/**
	 * Starts a 30-second watchdog before running ps, so a hung ps ends the program instead of
	 * blocking. psCheckDone is set only after the output has been counted.
	 */
	private void checkJobsWithTimeout()throws IOException, InterruptedException {
	
		
		String user = "syncuser";
		String cmdFlag = THIS_CMDFLAG;
		JobTimeoutThread jtt = new JobTimeoutThread();
		jtt.start();
		
		String poll = "ps -fu"+user;
		String pList = HCRConsts.runCmdGetOutput(poll);
		// Each output line is one process; lines whose command contains THIS_CMDFLAG are counted.
		String[] pieces = pList.split("\\n");
		int numJobs = 0;
		
		for (String p : pieces) {
			if (p.contains(cmdFlag ) ) {
				System.out.println(p);
				numJobs++;
			}
		}
		System.out.println("got "+numJobs+ " from checkJobCount");
		
		// Must be set before the watchdog wakes up, or the watchdog calls System.exit even though
		// the check finished.
		psCheckDone = true;

		if(numJobs > NUMJOBS) {
			System.out.println("too many AWS syncs running, skipping");
			System.exit(0);
		}
		
	}
	
	/**
	 * volatile because the main thread writes it and JobTimeoutThread reads it.
	 */
	private volatile boolean psCheckDone = false;
	
	private boolean diagnosticOnly;
	private Connection conn;
	/**
	 * Shared by most queries. Each ResultSet is read fully and closed before the next query,
	 * because running a new query on a JDBC Statement closes its open ResultSet.
	 */
	private java.sql.Statement hcr;
	/**
	 * Null until mainRunLoop opens the first log and closed after each observation. note ignores
	 * write failures, so at those times notes go only to stdout.
	 */
	private BufferedWriter logwrite;
	/**
	 * syncHelper appends the aws command's stdout to this same file.
	 */
	private String logFile;
	private Random rand;

	/**
	 * Replaces the URL prefix, so log folders mirror the observation tree under this root.
	 */
	public static final String AWS_LOG_ROOT = "/irisa/data/aws_sync_logs/";
	public static final boolean ALWAYS_DRY_RUN = false;
	
	/**
	 * Not a daemon thread, so the JVM stays alive until its 30-second sleep ends, even if the main
	 * work finishes sooner.
	 */
	private class JobTimeoutThread extends Thread {
		
		public static final long MS_WAIT = 30000;
		
		@Override 
		public void run() {
			try {
				Thread.sleep(MS_WAIT);
				if(!psCheckDone) {
					System.out.println(THIS_CMDFLAG + " did not return after "+MS_WAIT + " ms, so exiting");
					System.exit(0);
				} else {
					System.out.println("ps check thread passed at "+new java.util.Date());
				}
			} catch (InterruptedException e) {
			}
		}
		
		
	}
	
	/**
	 * Opens the connection shared by all instance methods. The timestamp sets both the note prefix
	 * and the log-file suffix.
	 */
	public IRISAWSSync()throws SQLException {
		this.rand = new Random();
		this.conn = HCRConsts.connectHCR();
		hcr = this.conn.createStatement();
		java.util.Date creation = new java.util.Date();
		thisVerTag = "AWS instance started at " + creation;
		thisLogDateTag = "_started_"+HCRConsts.irisObsdirFormat.format(creation);
	}

	private static void scanLinksFile() throws IOException {
		BufferedReader read = new BufferedReader(new FileReader("/Users/syncuser/workspace/IRIS_RPTSVNDoc/MediaSnowballLinks.txt"));
		while(true) {
			String line = read.readLine();
			if(line==null) {
				break;
			}
			if(line.endsWith("context_thumb.gif") || line.endsWith("context_full.gif") ) {
				
			} else {
				System.out.println(line);
			}
		}
		
	}

	/**
	 * Besides answering, on a matching host this rewrites both sync prefixes to another aws binary
	 * path with an exclude pattern. Any exception from the hostname lookup counts as unsupported.
	 */
	public boolean isSupportedHost() {
		try {
			String host = HCRConsts.getHostname();
			if(host.contains("alta") || host.contains("senja")) {
				SYNC_PREFIX = "/usr/local/bin/aws s3 sync --no-progress --exclude \"*flanis.swf\"  ";
				SYNC_PREFIX_DELETE = "/usr/local/bin/aws s3 sync --no-progress --delete --exclude \"*flanis.swf\"  ";
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	private void setDiagnosticOnly(boolean b) {
		this.diagnosticOnly = b;
		
	}

	/**
	 * Maps eventKey to loc for full-disk mosaics that are not yet started. The limit of 100
	 * applies before the lmcentral filter, so fewer than 100 can come back.
	 */
	public TreeMap<Integer, String> getMosaicsNeedingAWS() throws SQLException {
		TreeMap<Integer, String> results = new TreeMap<Integer, String>();
		String findQMosaic = "select * from voevents where instrument = 'IRIS' and role = 'utility' and iris_processed = true and aws_sync_started = false "
				+ "and iris_baddata = false and iris_datalinked = true and purpose = 'Full Disk Mosaic' ";


		if(!diagnosticOnly) {
			findQMosaic+=" limit 100";
		}
		ResultSet rs = hcr.executeQuery(findQMosaic );
		while(rs.next()) {
			results.put(rs.getInt("eventKey"), rs.getString("loc"));
		}		
		rs.close();
		
		// Keys are collected first and removed afterward, because removing from the map while
		// iterating its keySet would throw ConcurrentModificationException.
		List<Integer> keysToRemove = new ArrayList<Integer>();

		for (Integer key : results.keySet()) {
			String loc = results.get(key);
			// Exactly one of these two tests can match each key: lmcentral mode keeps only locs
			// with the marker, and normal mode keeps only locs without it.
			if(DO_SOME_LMCENTRAL && !loc.contains("/202112")) {
				keysToRemove.add(key);
			}
			if(!DO_SOME_LMCENTRAL && loc.contains("/202112")) {
				keysToRemove.add(key);
			}
			
		}
		
		for(Integer key : keysToRemove) {
			results.remove(key);
		}
		return results;
		
	}
	
	/**
	 * Merges two queries into one eventKey-to-parentUrl map: near-real-time rows, which need
	 * iris_nrt_compressed, and final rows, which need iris_datalinked and no bad data. Both need a
	 * parentUrl listed in cleaned_parent_urls_bcd.
	 */
	public TreeMap<Integer, String> getEventsNeedingAWS() throws SQLException {
		TreeMap<Integer, String> results = new TreeMap<Integer, String>();
		String findQNRT = "select * from voevents where instrument = 'IRIS' and role = 'utility' and iris_processed = true and aws_sync_started = false "
				+ " and \"parentUrl\" ilike '%level2_nrt%' and  \"parentUrl\" in (select gif_done from cleaned_parent_urls_bcd)"
				+ " and iris_nrt_compressed = true";

		String findQFinal = "select * from voevents where instrument = 'IRIS' and role = 'utility' and iris_processed = true and aws_sync_started = false "
							+ "and iris_baddata = false and iris_datalinked = true  and \"parentUrl\" in (select gif_done from cleaned_parent_urls_bcd)";
		
		findQNRT += " and purpose != 'Full Disk Mosaic' ";
		findQFinal += " and purpose != 'Full Disk Mosaic' ";


		// Outside diagnostic mode, NRT rows are capped at 100 in no set order, and final rows at
		// the 40 with the latest startTime.
		if(!diagnosticOnly) {
			findQNRT+=" limit 100";
			findQFinal+=" order by \"startTime\" desc limit 40";
		}
		ResultSet rs = hcr.executeQuery(findQNRT);
		while(rs.next()) {
			results.put(rs.getInt("eventKey"), rs.getString("parentUrl"));
		}
		
		rs.close();
		
		rs = hcr.executeQuery(findQFinal);
		while(rs.next()) {
			results.put(rs.getInt("eventKey"), rs.getString("parentUrl"));
		}
		return results;
	}
	
	
	/**
	 * Prints at most three sets of commands. Nothing is marked started here, so the same event can
	 * be picked more than once.
	 */
	public void makeDiagnosticCommands() throws SQLException, IOException {
		System.out.println("starting at "+new Date());
		int numCmdsMax = 3;
		int numCmdsPrinted = 0;		

		
		
		do {
			TreeMap<Integer, String> candidates = getEventsNeedingAWS();
			
			if (candidates.isEmpty()) {
				break;
			}
			// The iterator is advanced oneToUse+1 times. For example, with 5 candidates and
			// oneToUse = 2, keyToDo ends on the third-smallest key.
			int oneToUse = this.rand.nextInt(candidates.size());
			System.out.println("selecting index "+oneToUse + " from "+ candidates.size() + " choices (non-mosaic OBS)");

			Iterator<Integer> selector = candidates.keySet().iterator();
			int keyToDo = 0;
			for(int i = 0; i<=oneToUse; i++) {
				keyToDo = selector.next();
			}
			String pUrl = candidates.get(keyToDo);

			// In printOnly mode the sync methods print commands instead of running them. Their
			// note calls still work because note ignores the null log writer.
			this.syncWWW(pUrl, keyToDo, true, false);
			
			if(!pUrl.contains("level2_nrt")) {
				this.syncWWWAIA(pUrl, keyToDo, true, false);
				this.syncCompressed(pUrl, keyToDo, true, false);
			}
		}
		while(++numCmdsPrinted < numCmdsMax);
		
	}
	
	public void mainRunLoop() throws SQLException, IOException{

	
		System.out.println("starting at "+new Date());
		
		

		// Keys passed over in lmcentral mode keep aws_sync_started false, so they are excluded
		// here; otherwise they would be drawn again forever.
		TreeSet<Integer> skippedKeys = new TreeSet<Integer>();
		while(true) {
			java.util.Date oneObsStart = new java.util.Date();
			note("(re)starting main loop at "+oneObsStart);
			TreeMap<Integer, String> candidates = getEventsNeedingAWS();
			// removeAll on the keySet view removes those entries from the map itself.
			candidates.keySet().removeAll(skippedKeys);
			
			if (candidates.isEmpty()) {
				note("no OBS to AWS-sync, exiting");
				break;
			}
			// Picks uniformly among the remaining candidates; see makeDiagnosticCommands for how
			// the index maps to a key.
			int oneToUse = this.rand.nextInt(candidates.size());
			System.out.println("selecting index "+oneToUse + " from "+ candidates.size() + " choices (non-mosaic OBS)");

			Iterator<Integer> selector = candidates.keySet().iterator();
			int keyToDo = 0;
			for(int i = 0; i<=oneToUse; i++) {
				keyToDo = selector.next();
			}
			String pUrl = candidates.get(keyToDo);
			
			boolean sendToLmCentral = false;
			boolean skipThisForLmCentralTest = false;
			
			// In lmcentral mode a URL with the marker goes to the lmcentral root; any other URL is
			// skipped and remembered.
			if(this.DO_SOME_LMCENTRAL) {
				if(pUrl.contains("/2021/12/")) {
					sendToLmCentral = true;
				} else {
					skipThisForLmCentralTest = true;
				}
			}
			
			if(skipThisForLmCentralTest) {
				System.out.println("LM Central test skipping "+pUrl);
				skippedKeys.add(keyToDo);
				
			} else {

				// Marks the event before syncing so other running copies, whose queries need
				// aws_sync_started = false, pass it by. If the run dies before aws_sync_done is
				// set, the row stays stuck until kickstuck resets it.
				hcr.executeUpdate("update voevents set aws_sync_started = true, aws_sync_done = false where \"eventKey\" = "+keyToDo);
				
				// The four replacements cover single- and double-slash URLs for level2 and
				// level2_nrt. For example, a URL ending "level2/A/B/www/x.html" becomes
				// AWS_LOG_ROOT + "A/B/" after the cut at "www/".
				String folderRoot = pUrl.replace("http://www.solar.example/solarsoft//irisa/data/level2/", AWS_LOG_ROOT);
				folderRoot = folderRoot.replace("http://www.solar.example/solarsoft//irisa/data/level2_nrt/", AWS_LOG_ROOT);
				folderRoot = folderRoot.replace("http://www.solar.example/solarsoft/irisa/data/level2/", AWS_LOG_ROOT);
				folderRoot = folderRoot.replace("http://www.solar.example/solarsoft/irisa/data/level2_nrt/", AWS_LOG_ROOT);
				folderRoot = folderRoot.substring(0, folderRoot.indexOf("www/"));
				
				java.util.Date check1 = new java.util.Date();
				long delta1 = check1.getTime() - oneObsStart.getTime();
				note("took "+delta1+ " millis to get obs from DB");

				
				
				try {
					// Parent folders must exist before FileWriter opens the log, because
					// FileWriter does not create directories.
					Runtime.getRuntime().exec("mkdir -p " + folderRoot).waitFor();
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				logFile = folderRoot+"aws"+this.thisLogDateTag+".log";
				System.out.println("logging to "+logFile);
				
				
				// Opened in append mode, so a repeat of the same observation adds to its log. The
				// writer is buffered, so notes can reach the file after sync output that was
				// written directly in the meantime.
				logwrite = new BufferedWriter(new FileWriter(logFile, true));
				java.util.Date check2 = new java.util.Date();
				
				
				long delta2 = check2.getTime() - check1.getTime();
				note("took "+delta2+ " millis to make log folder and open");
				
				
				// Only final (non-NRT) observations get a wwwaia sync. It is skipped while a
				// movie-pool entry in finished has no copied-back counterpart, or while any entry
				// is in current.
				if(!pUrl.contains("level2_nrt")) {
					boolean skipObspool = false;
					String[] finishedContents = (new File("/sanhome/data_ops/obspool_aiap6_cubemovies/finished/").list());
					if (finishedContents!=null) {
						for (String c : finishedContents) {
							// Directory entry names are matched as substrings of the whole URL.
							if (pUrl.contains(c)) {
								note("skipping WWWAIA for " + pUrl +" because " + c + " in moviepool finished");
								skipObspool = true;
							}
						}
					}
					
					if (skipObspool) {
						//check if already copied back from the finished directory
						String[] copiedContents = (new File(GshuttleRsyncMaker.FINISHED_BACK_XSAN_DIR).list());
						if (copiedContents!=null) {
							for (String c : copiedContents) {
								if (pUrl.contains(c)) {
									note("cancelling skipping WWWAIA for " + pUrl +" because " + c + " in moviepool copied_movies_xsan");
									skipObspool = false;
								}
							}
						}
					}
					
					
					// This check comes after the cancellation step, so an entry in current skips
					// the wwwaia sync even if it was copied back.
					String[] currentContents = (new File("/sanhome/data_ops/obspool_aiap6_cubemovies/current/").list());
					if (currentContents!=null) {
						for (String c : currentContents) {
							if (pUrl.contains(c)) {
								note("skipping WWWAIA for " + pUrl +" because " + c + " in moviepool current");
								skipObspool = true;
							}
						}
					}
					if(!skipObspool) {
						this.syncWWWAIA(pUrl, keyToDo, false, sendToLmCentral);
					}					
				}
				
				// The www sync runs for every observation, NRT or final.
				this.syncWWW(pUrl, keyToDo, false, sendToLmCentral);
				
				if(pUrl.contains("level2_nrt")) {
					this.syncCompressedNRT(pUrl, keyToDo, false, sendToLmCentral);
				}
				
				if(!pUrl.contains("level2_nrt")) {
					this.syncCompressed(pUrl, keyToDo, false, sendToLmCentral);
					this.syncLevel3SST(pUrl, keyToDo, false, sendToLmCentral);
				}
				
				
				
			
				
				try {
					// Rewrites stored data_telrevia URLs to data for real, with no dry run. A
					// failure is only logged, and the event is still marked done.
					doUrlChange(keyToDo, false, false);
				} catch( Exception e) {
					e.printStackTrace();
					note("Exception on URL changes: "+e.getMessage());
				}
				

				// syncHelper catches its own errors, so this is reached even when an aws command
				// failed.
				hcr.executeUpdate("update voevents set aws_sync_done = true where \"eventKey\" = "+keyToDo);		
				
				java.util.Date check3 = new java.util.Date();
				long delta3 = check3.getTime() - check2.getTime();
				note("took "+delta3+ " millis to do all syncs");
				
				// Closed after each observation. The note at the top of the next pass fails
				// silently on the closed writer, so that note reaches only stdout.
				this.logwrite.close();
							
				
				
			}
			

		}
		// Mosaics are handled only after no non-mosaic candidates remain. Each picked mosaic is
		// marked started, so the next query skips it and the loop ends when none are left.
		while(true) {
			TreeMap<Integer, String> candidates = getMosaicsNeedingAWS();

			if (candidates.isEmpty()) {
				break;
			}
			int oneToUse = this.rand.nextInt(candidates.size());
			System.out.println("selecting index "+oneToUse + " from "+ candidates.size() + " choices (mosaics)");

			Iterator<Integer> selector = candidates.keySet().iterator();
			int keyToDo = 0;
			for(int i = 0; i<=oneToUse; i++) {
				keyToDo = selector.next();
			}
			String locUrl = candidates.get(keyToDo);
			hcr.executeUpdate("update voevents set aws_sync_started = true, aws_sync_done = false where \"eventKey\" = "+keyToDo);
			
			// For example, a loc of ".../irisa/data/X/fits/" gives a log folder of AWS_LOG_ROOT +
			// "X/".
			String folderRoot = locUrl.replace("http://www.solar.example/solarsoft/irisa/data/", AWS_LOG_ROOT);
			folderRoot = folderRoot.replace("/fits", "");
			
			try {
				Runtime.getRuntime().exec("mkdir -p " + folderRoot).waitFor();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			logFile = folderRoot+"aws"+thisLogDateTag+".log";
			System.out.println("logging to "+logFile);
			
			logwrite = new BufferedWriter(new FileWriter(logFile, true));
			
			this.syncMosaic(locUrl, keyToDo);
			
			try {
				doUrlChange(keyToDo, false, false);
			} catch( Exception e) {
				e.printStackTrace();
				note("Exception on URL changes: "+e.getMessage());
			}

			hcr.executeUpdate("update voevents set aws_sync_done = true where \"eventKey\" = "+keyToDo);		
			
			this.logwrite.close();

			
		}
		
	}

	/**
	 * Runs only when the event's iris_obsshort appears in iris_with_published_sst. The directory
	 * /irisa/data/level3_published/<obsshort>/ maps to <root>level3_published/<obsshort>/ without
	 * --delete.
	 */
	private void syncLevel3SST(String pUrl, int keyToDo, boolean printOnly, boolean sendToLmCentral) throws SQLException {
		note("starting SST sync of "+pUrl + " at "+new java.util.Date());
		String q = "select iris_obsshort from voevents where \"eventKey\" = "+keyToDo + " and iris_obsshort in "
				+ "(select iris_obsshort from iris_with_published_sst)";
		String obsshort = null;
		ResultSet rs = hcr.executeQuery(q);
		if(rs.next()) {
			obsshort = rs.getString(1);
		}
		rs.close();
		
		if(obsshort == null) {
			note(pUrl + " does not have entry in iris_with_published_sst so skipping");
			return;
		}
		String compDir = "/irisa/data/level3_published/"+obsshort + File.separator;
		String s3Root = this.S3_ROOT_TELREVIA;
		if(sendToLmCentral) {
			s3Root = this.S3_ROOT_LMCENTRAL;
		}
		String s3Path = compDir.replace("/irisa/data/", s3Root);
		
		
		if(!printOnly) {
			String fullCmd = IRISAWSSync.SYNC_PREFIX + compDir + " "+ s3Path;
			syncHelper(fullCmd);
		} else {
			System.out.println(IRISAWSSync.SYNC_PREFIX_DIAGNOSTIC + compDir + " "+ s3Path);
		}
		
		
		note("finished SST sync of "+pUrl + " at "+new java.util.Date());

	}

	//not currently used
	private void syncUncompLevel2(String parentUrl, int keyToDo, boolean printOnly, boolean sendToLmCentral) {
		note("starting uncomp wobble data sync of "+parentUrl + " at "+new java.util.Date());
		String filePart = parentUrl.substring(parentUrl.indexOf("/irisa"));
		String uncompPath = filePart.substring(0, filePart.indexOf("www/"));
		
		String s3Root = this.S3_ROOT_TELREVIA;
		if(sendToLmCentral) {
			s3Root = this.S3_ROOT_LMCENTRAL;
		}
		
		String s3Path = uncompPath.replace("/irisa/data/", s3Root);
		
		
		if(!printOnly) {
			String fullCmd = IRISAWSSync.SYNC_PREFIX + uncompPath + " "+ s3Path;
			syncHelper(fullCmd);
		} else {
			System.out.println(IRISAWSSync.SYNC_PREFIX_DIAGNOSTIC + uncompPath + " "+ s3Path);
		}
		
		note("finished uncomp wobble data sync of "+parentUrl + " at "+new java.util.Date());
		
	}

	/**
	 * Mosaics always go to the TELREVIA root; lmcentral selection happens in getMosaicsNeedingAWS.
	 */
	private void syncMosaic(String locUrl, int keyToDo) throws SQLException {
		note("starting mosaic sync of "+locUrl + " at "+new java.util.Date());

		String mosaicFileBase = locUrl.substring(locUrl.indexOf("/irisa"));
		
		// The jpg and png folders are the fits folder's siblings, found by swapping the path
		// component.
		String jpgFolder = mosaicFileBase.replace("/fits", "/jpg");
		
		
		String s3jpg = jpgFolder.replace("/irisa/data/", this.S3_ROOT_TELREVIA);
		
		String jpgCmd = IRISAWSSync.SYNC_PREFIX + jpgFolder + " "+ s3jpg;
		syncHelper(jpgCmd);

		String pngFolder = mosaicFileBase.replace("/fits", "/png");
		
		String s3png = pngFolder.replace("/irisa/data/", this.S3_ROOT_TELREVIA);
		
		String pngCmd = IRISAWSSync.SYNC_PREFIX + pngFolder + " "+ s3png;
		syncHelper(pngCmd);

		// If several rows match, the last one read wins. If none match, compBase stays empty, and
		// substring(-1) on the next line throws StringIndexOutOfBoundsException, which ends
		// mainRunLoop.
		String q = "select comp_data_url from groups_new where event_key = "+keyToDo + " and comp_data_url is not null";
		ResultSet rs = hcr.executeQuery(q);
		String compBase =  "";
		while(rs.next()) {
			compBase  = rs.getString(1);
		}
		rs.close();
		String compRoot = compBase.substring(compBase.indexOf("/irisa"));
		compRoot = compRoot.replace("data_telrevia", "data");
		// Keeps the directory with its trailing slash, after data_telrevia was switched to data.
		// Example: "/irisa/data_telrevia/level2/M/f.tar" becomes "/irisa/data/level2/M/".
		compRoot = compRoot.substring(0, compRoot.lastIndexOf("/")+1);
		String s3Comp = compRoot.replace("/irisa/data/", this.S3_ROOT_TELREVIA);
		
		String compCmd = IRISAWSSync.SYNC_PREFIX + compRoot + " " + s3Comp;
		syncHelper(compCmd);
		
	}

	private void syncWWWAIA(String parentUrl, int evKey, boolean printOnly, boolean sendToLmCentral) {
		note("starting WWWAIA sync of "+parentUrl + " at "+new java.util.Date());
		String filePart = parentUrl.substring(parentUrl.indexOf("/irisa"));
		
		String wwwAiaPath = filePart.substring(0, filePart.indexOf("/www/"))+"/wwwaia/";
		File dir = new File(wwwAiaPath);
		if(!dir.exists()) {
			note("no WWWAIA yet for "+parentUrl + " so skipping");
			return;
		}
		
		String s3Root = this.S3_ROOT_TELREVIA;
		if(sendToLmCentral) {
			s3Root = this.S3_ROOT_LMCENTRAL;
		}
		
		String s3Path = wwwAiaPath.replace("/irisa/data/", s3Root);
		
		
		if(!printOnly) {
			String fullCmd = IRISAWSSync.SYNC_PREFIX_DELETE + wwwAiaPath + " "+ s3Path;
			syncHelper(fullCmd);
		} else {
			System.out.println(IRISAWSSync.SYNC_PREFIX_DIAGNOSTIC + wwwAiaPath + " "+ s3Path);
		}
		
		note("finished WWWAIA sync of "+parentUrl + " at "+new java.util.Date());
		
	}

	public void syncWWW(String parentUrl, int evKey, boolean printOnly, boolean sendToLmCentral) {
		note("starting WWW sync of "+parentUrl  + " at "+new java.util.Date());
		// indexOf finds "/irisa" even after a double slash, so both URL forms give a path starting
		// at "/irisa".
		String filePart = parentUrl.substring(parentUrl.indexOf("/irisa"));
		String wwwPath = filePart.substring(0, filePart.indexOf("/www/"))+"/www/";
		
		String s3Root = this.S3_ROOT_TELREVIA;
		if(sendToLmCentral) {
			s3Root = this.S3_ROOT_LMCENTRAL;
		}
		
		// For example, "/irisa/data/level2/A/B/www/" becomes the chosen root followed by
		// "level2/A/B/www/".
		String s3Path = wwwPath.replace("/irisa/data/", s3Root);
		
		
		if(!printOnly) {
			String fullCmd = IRISAWSSync.SYNC_PREFIX_DELETE + wwwPath + " "+ s3Path;
			syncHelper(fullCmd);
		} else {
			System.out.println(IRISAWSSync.SYNC_PREFIX_DIAGNOSTIC + wwwPath + " "+ s3Path);
		}
		
		note("finished WWW sync of "+parentUrl  + " at "+new java.util.Date());
		
	}


	/**
	 * Splits the command on whitespace into ProcessBuilder arguments and appends stdout to the
	 * current log file. Stderr is read to its end before waitFor, so the child cannot block on a
	 * full stderr pipe. Stderr is printed only on a nonzero exit, and all exceptions are caught
	 * here, so callers cannot see a failure.
	 */
	public void syncHelper(String fullCmd) {
		note(fullCmd);

		
		try {
		

			ProcessBuilder pb = new ProcessBuilder();
			List<String> pieces = new ArrayList<String>();
			for (String p : GenUtil.whitespaceSplit(fullCmd)) {
				pieces.add(p);
			}
			pb.command(pieces);
			
			//redir the output from the long-running aws sync command directly to the current log file
			//to keep things slightly more orderly
			pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(this.logFile)));
		
			
			Process p = pb.start();
			List<String> errLines = new ArrayList<String>();
			InputStreamReader isr = new InputStreamReader(p.getErrorStream());
			BufferedReader br = new BufferedReader(isr);
			while (true) {
				String line = br.readLine();
				if (line==null) {
					break;
				}
				errLines.add(line);

			}
			br.close();
			isr.close();
			p.waitFor();
			note("got exit value of "+p.exitValue());
			
			if(p.exitValue()!=0) {
				
				System.out.println("error stream:");
				for (String line : errLines) {
					System.out.println(line);
				}
				System.out.println("end error stream:");
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void syncCompressedNRT(String parentUrl, int evKey, boolean printOnly, boolean sendToLmCentral) {
		note("starting compressed NRT data sync of "+parentUrl + " at "+new java.util.Date());
		String filePart = parentUrl.substring(parentUrl.indexOf("/irisa"));
		// The cut keeps the trailing slash. For example, "/irisa/data/level2_nrt/A/www/x" becomes
		// "/irisa/data/level2_nrt_compressed/A/".
		String compPath = filePart.substring(0, filePart.indexOf("www/"));
		compPath = compPath.replace("level2_nrt", "level2_nrt_compressed");
		
		String s3Root = this.S3_ROOT_TELREVIA;
		if(sendToLmCentral) {
			s3Root = this.S3_ROOT_LMCENTRAL;
		}
		
		String s3Path = compPath.replace("/irisa/data/", s3Root);
		
		
		if(!printOnly) {
			String fullCmd = IRISAWSSync.SYNC_PREFIX + compPath + " "+ s3Path;
			syncHelper(fullCmd);
		} else {
			System.out.println(IRISAWSSync.SYNC_PREFIX_DIAGNOSTIC + compPath + " "+ s3Path);
		}
		
		note("finished compressed NRT data sync of "+parentUrl + " at "+new java.util.Date());
		
		
	}


	public void syncCompressed(String parentUrl, int evKey, boolean printOnly, boolean sendToLmCentral) {
		note("starting compressed data sync of "+parentUrl + " at "+new java.util.Date());
		String filePart = parentUrl.substring(parentUrl.indexOf("/irisa"));
		String compPath = filePart.substring(0, filePart.indexOf("www/"));
		// Every occurrence of level2 is replaced, for example "/irisa/data/level2/A/" becomes
		// "/irisa/data/level2_compressed/A/". Callers pass only non-NRT URLs here.
		compPath = compPath.replace("level2", "level2_compressed");
		
		String s3Root = this.S3_ROOT_TELREVIA;
		if(sendToLmCentral) {
			s3Root = this.S3_ROOT_LMCENTRAL;
		}
		String s3Path = compPath.replace("/irisa/data/", s3Root);
		
		//run the aws copy to the destination dir using sync, which only copies changed files
		if(!printOnly) {
			String fullCmd = IRISAWSSync.SYNC_PREFIX + compPath + " "+ s3Path;
			syncHelper(fullCmd);
		} else {
			System.out.println(IRISAWSSync.SYNC_PREFIX_DIAGNOSTIC + compPath + " "+ s3Path);
		}
		
		note("finished compressed data sync of "+parentUrl + " at "+new java.util.Date());
	}
	
	/**
	 * Holds the result of one runAwsSync call.
	 */
	private class AWSReturn {
		/**
		 * exit status of AWS Commmand line call
		 */
		public int exitStatus;
		
		/**
		 * contents of stdout
		 */
		public List<String> outputLines;
		
		/**
		 * contents of stderr
		 */
		public List<String> errLines;
	}
	
	/**
	 * Runtime.exec splits cmd on whitespace. The exit status is recorded after waitFor, and then
	 * the full stdout and stderr are read into lists.
	 */
	public AWSReturn runAwsSync(String cmd) throws IOException, InterruptedException {
		AWSReturn retval = new AWSReturn();
		retval.outputLines = new ArrayList<String>();
		retval.errLines = new ArrayList<String>();
		Process p = Runtime.getRuntime().exec(cmd);
		p.waitFor();
		retval.exitStatus = p.exitValue();

		//read back the stdout stream
		InputStream is = p.getInputStream();
		BufferedReader read = new BufferedReader(new InputStreamReader(is));
		while(true) {
			String line = read.readLine();
			if(line == null) {
				break;
			}
			retval.outputLines.add(line);
		}
		
		read.close();
		
		BufferedReader errRead = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		while(true) {
			String line = errRead.readLine();
			if(line == null) {
				break;
			}
			retval.errLines.add(line);
		}
		
		errRead.close();
		
		
		p.getErrorStream().close();
		p.getInputStream().close();
		p.getOutputStream().close();

		
		return retval;
				
	}

	/**
	 * Writes to stdout first. Any failure writing to the log, including a null or closed writer,
	 * is ignored.
	 */
	private void note(String string) {
		string = this.thisVerTag + ": "+string;
		System.out.println(string);
		try {
			logwrite.write(string + "\n");
		} catch (Exception some) {}
		
	}

	/**
	 * Rewrites one event's stored URLs from data_telrevia to data, or back when forceTELREVIAUrls is
	 * set. Both single- and double-slash forms are matched. Uses its own connection and closes it
	 * at the end.
	 */
	public static void doUrlChange(int evKey, boolean forceTELREVIAUrls, boolean forceDryRun) throws SQLException{
		// Both forms are searched because stored URLs can contain "solarsoft//irisa" as well as
		// "solarsoft/irisa".
		String[] finds = new String[]{"solarsoft/irisa/data_telrevia/level2", "solarsoft//irisa/data_telrevia/level2"};
		String replace = "solarsoft/irisa/data/level2";
		
		if(forceTELREVIAUrls ) {
			finds = new String[] {"solarsoft/irisa/data/level2"};
			replace = "solarsoft/irisa/data_telrevia/level2";
		}
		
		List<String> updates = new ArrayList<String>();
		
		// Uses its own connection rather than the instance's, so it can be called statically and
		// closes everything in the finally block.
		Connection conn = HCRConsts.connectHCR();
		java.sql.Statement hcr = null;
		try {
		hcr = conn.createStatement();
		String[] voevents_cols = new String[] {"url_sot_cubes", "url_sdo_cubes", "url_sotsp_cubes","url_xrt_cubes" ,
			"martinsot_compurl","martinaia_compurl","martinsp_compurl","martinxrt_compurl", "movies_tarurl"};
		ResultSet rs = hcr.executeQuery("select * from voevents where \"eventKey\" = "+evKey);
		if(rs.next()) {
			for(String c : voevents_cols) {
				
				String val = rs.getString(c);
				for (String find : finds) {
					if(val != null && val.contains(find)) {
						// Single quotes are doubled because the new value is inlined into an SQL
						// string literal.
						updates.add("update voevents set \""+c+"\" = '"+ val.replace(find, replace).replace("'", "''") +"' where \"eventKey\" = "+evKey );
					}
				}
			}
			
			
		}
		rs.close();
		
		
		String[] groups_new_cols = new String[] {"url_context", "url_context_thumb", "url_gifanim", "url_javascript", "url_micon", "url_mparent", "url_mpeg",
				"url_mthumb", "url_thumb", "url_flash", "url_mp4", "url_mp4_mgiihk", "url_thumb_mgiihk", "url_thumb_mgiihk_animated"};
		
		// Only the first groups_new row for the event is examined, and the update is keyed by that
		// row's group_id.
		rs = hcr.executeQuery("select * from groups_new where event_key = "+evKey );
		if(rs.next()) {
			for(String c : groups_new_cols) {
				
				String val = rs.getString(c);
				for (String find : finds) {
					if(val != null && val.contains(find)) {
						updates.add("update groups_new set "+c+" = '"+ val.replace(find, replace).replace("'", "''") +"' where group_id = "+rs.getInt("group_id") );
					}
				}
			}
		}
		rs.close();
		
		
		// Every groupless_params and params row for the event is checked, each updated by its own
		// id.
		rs = hcr.executeQuery("select * from groupless_params where event_key = "+evKey );
		while(rs.next()) {			
			String val = rs.getString("value");
			for (String find : finds) {
				if(val != null &&  val.contains(find)) {
					updates.add("update groupless_params set value = '"+ val.replace(find, replace).replace("'", "''") +"' where param_id = "+rs.getInt("param_id"));
				}
			}
		}
		rs.close();
	
		rs = hcr.executeQuery("select * from params where \"eventKey\" = "+evKey);
		
		while(rs.next()) {
			String val = rs.getString("paramValue");
			for (String find : finds) {
				if(val != null && val.contains(find)) {
					updates.add("update params set \"paramValue\" = '"+ val.replace(find, replace).replace("'", "''") +"' where \"paramId\" = "+rs.getInt("paramId"));
	
				}
			}
		}
		rs.close();
		
		// Annotation references are followed only in the data_telrevia-to-data direction. The event's
		// ivorn identifies the annotation event, whose references are then rewritten.
		if(!forceTELREVIAUrls) {
			String ivorn = null;
			int herEvId = -1;
			// The event's eventId column is used as the ivorn to match against
			// voevents_references.
			rs = hcr.executeQuery("select \"eventId\" from voevents where \"eventKey\" = "+evKey);
			if(rs.next()) {
				ivorn  =rs.getString(1);
			}
			rs.close();
			
			if(ivorn != null) {
				System.out.println("checking on annotated refs for "+ivorn);
				//get the annotation event ID from the ivorn
				rs = hcr.executeQuery("select * from  voevents_references where reference_type = 'ivorn' and reference_url = '"+ivorn.replace("'", "''")+"'");
				
				if(rs.next()) {
					herEvId = rs.getInt("event_id");
				}
				rs.close();
			}
			
			
			// herEvId stays -1 when no reference row matched, which skips the annotation step.
			if(herEvId>0) {
				System.out.println("checking annotated refs for event id "+herEvId);

				rs = hcr.executeQuery("select * from voevents_references where event_id = "+herEvId );
				boolean foundAnyEdits = false;
				while(rs.next()) {
					String url = rs.getString("reference_url");
					for (String f : finds) {
						System.out.println("checking anno ref url "+url + " for flag "+f);
						if(url.contains(f) ) {
							String newUrl = url.replace(f, replace);
							
							updates.add("update voevents_references set reference_url = '"+ newUrl.replace("'", "''") +"' where reference_id = "+rs.getInt("reference_id"));
							foundAnyEdits = true;
						}
					} 
				}
				rs.close();
				
				if(foundAnyEdits) {
					//clear the cached gs_ URLs so they are looked up again
					updates.add("update voevents_general set gs_imageurl = NULL, gs_movieurl = NULL, gs_thumburl = NULL where event_id = "+herEvId);
	
				}
				
				
			}
		}

		
		
		// In a dry run the collected statements are only printed.
		if(forceDryRun) {
			System.out.println("bunch of updates (DRY RUN) from AWS-TELREVIA url swaps");
		} else {
			System.out.println("RUNNING updates from AWS-TELREVIA url swaps - total of "+updates.size());
		}
		for (String u : updates) {
			if(forceDryRun) {
				System.out.println(u);
			} else {
				// Each update runs on its own, so one failing statement is logged and the rest
				// still run.
				try {
					hcr.executeUpdate(u);
				} catch(SQLException sqle) {
					System.err.println("error on db update: "+u);
					sqle.printStackTrace();
					continue;
				}
			}
		}
		} finally {
			if(hcr != null) {
				hcr.close();
			}
			conn.close();
		}
	}
}
