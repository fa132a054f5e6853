/*
 * Finds stalled cutout requests in a file-based queue and puts back at most BATCHSIZE of them per
 * run, with a random historical redo as fallback. main exits early if the requested directory
 * holds anything or 16 or more service processes run, then setupDB loads per-job retry counts from
 * ssw_cutout_retries into the two job-id collections that goCutoutRedo consults. goCutoutRedo
 * filters queue files by age, HMI waves, running log threads and recent data-directory writes,
 * then either inserts a first retry row or increments the count while moving the file into the
 * requested directory. Later retries rewrite request contents through purgeBlosContDups,
 * fixTooBigFOV and fixMissingUnitCadence.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;
import com.telrevia.heliokb.util.migrate.SSWCutoutDates;
import com.telrevia.heliokb.util.migrate.SSWRequestStruct;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds one database statement and the retry state loaded once per run; setupDB must run before
 * goCutoutRedo or doSSWLERedo, which both use hcr.
 */
public class RetryDeadCutoutNoHMI {

	
    /**
     * goCutoutRedo stops once this many jobs reach the end of its loop body; files skipped with
     * continue do not count.
     */
    public static final int BATCHSIZE = 1;
    
    /**
     * Floor for the hour lag in goCutoutRedo, e.g. 6 queued files give 6/24 = 0.25 h, raised to
     * 0.5 h.
     */
    public static final double MIN_HR_LAG = 0.50;
    public static final int MAXTHREADS = 8;
    public static final int MINTHREADS = 0;
    /**
     * Command string passed to HCRConsts.checkJobNumber to count running processes owned by
     * queueuser.
     */
    public static final String THIS_CMDFLAG = "/ssw/site/idl/http/ssw_service_config/go_ssw_service_doq";
    /**
     * Thirty minutes; both the newest allowed queue-file time and the newest allowed
     * data-directory write are taken this far before now.
     */
    public static final int DIR_LAG_MINUTES = 30; 
    public static final double MIN_HR_LAG_HMI = 0.50;
    /**
     * A request with HMI waves whose start is older than this many days is not held back by the
     * recency rule.
     */
    public static final int HMI_DAYS = 37;
    /**
     * 90 days in hours (2160); queue files last modified before this are ignored.
     */
    public static final int MAX_HR_LAG = 90*24;
    /**
     * setupDB puts jobs with numtries at or above this into jobidsDoneMaxAttempts, so goCutoutRedo
     * skips them.
     */
    public static final int MAX_RETRIES = 6;
    /**
     * From this retry count on, the repeat branch rewrites the request contents before requeueing.
     */
    public static final int MAX_RETRIES_WITH_HMI = 2;
    /**
     * Not final because the constructor points it at a local directory on test hosts, which
     * changes it for the whole process.
     */
    public static String CURRENT_QUEUE = "/archive/ssw/ssw_service/queue/current/";
    public static String BACKUP_CURRENT_ORIG = "/sanhome/opsuser/failed_ssw_service_with_HMI/";
    /**
     * Both the place retried requests are written to and the directory whose non-empty state makes
     * main exit.
     */
    public static String DEST_RETRY = "/archive/ssw/ssw_service/queue/requested/"; 
    /**
     * Fixed text used to match log-file names in the lsof output; it is not read from the local
     * host.
     */
    public static final String HOSTNAME = "alta"; 
    
    
    /**
     * Created in setupDB; its connection also serves the prepared insert and update statements.
     */
    private Statement hcr;
    /**
     * Jobs already retried MAX_RETRIES times; never requeued again.
     */
    private TreeSet<String>jobidsDoneMaxAttempts = new TreeSet<String>();
    /**
     * Job id to numtries for jobs with fewer than MAX_RETRIES tries; absence means the job is
     * treated as a first-time retry.
     */
    private TreeMap<String,Integer>jobidsDoneBefore = new TreeMap<String,Integer>();
    /**
     * When true, commands and SQL are printed instead of run; set by the constructor on test hosts
     * or by a suspicious job id.
     */
    private boolean justPrint =false;
    private boolean skipKT  = false;
    /**
     * Set only in tooManyJobs; when true main runs a second historical redo.
     */
    private boolean doTwoHistorical;
    
    
    public static final String[] KNOWN_TRANSIENT_ERRORS = {"Execution halted at: SSW_GET_GOESDATA  131"};
    
    
 /**
  * Order matters: the pending and job-count checks run before any database work, setupDB fills the
  * retry state, and only then are queue jobs considered.
  */
 public static void main(String[] args)
    {
    	try{
    		System.out.println("starting at " + new Date());
        	RetryDeadCutoutNoHMI doer = new RetryDeadCutoutNoHMI();
        	// requestPending also returns true when the directory cannot be read, so an unreadable
        	// directory stops the run.
        	if (doer.requestPending()) {
        		System.out.println("trying to not step on a new request in the queue, exiting, done at " + new Date());
        		System.exit(0);
        	}
        	if (doer.tooManyJobs()) {
        		System.out.println("too many cutout threads, exiting, done at " + new Date());
        		System.exit(0);
        	}
        	
        	// Called after the early exits, so a run that exits opens no database connection.
        	doer.setupDB();
        	
        	
        	// A first argument equal to skipkt in any case turns on the requester filter in
        	// goCutoutRedo.
        	if (args != null) {
        		if (args.length > 0) {
        			if (args[0].equalsIgnoreCase("skipkt")) {
        				doer.setSkipKT(true);
        			}
        		}
        	}
        	
        	
        	doer.spawnRsyncs();
        	
        	boolean didOne = doer.goCutoutRedo();
        
        	// The historical redo runs only when no queue job was requeued; passing false accepts
        	// the first randomly chosen staging file.
        	if (!didOne) {
        		doer.doSSWLERedo(false);

        	}
             	
        	if (doer.doTwoHistorical) {
        		doer.doSSWLERedo(false);
        		
        	} 
        	
        	// These commands are not waited on; the chgrp calls go through sh because Runtime.exec
        	// does not expand the * glob itself.
        	Runtime.getRuntime().exec("chown -R queueuser /mars/ssw/ssw_service/queue_eds/requested/");
        	Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "chgrp staff /mars/ssw/ssw_service/queue_eds/requested/*"});
        	Runtime.getRuntime().exec("chown -R queueuser /mars/ssw/ssw_service/queue/requested/");
        	Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "chgrp staff /mars/ssw/ssw_service/queue/requested/*"});
        	
    		System.out.println("done at " + new Date());
    	
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    

    /**
     * Prints every entry of DEST_RETRY and reports whether any exist; if listFiles returns null
     * for a missing directory, the length access throws and the catch returns true.
     */
    private boolean requestPending() {
    	try {
    		File dir = new File(DEST_RETRY);
    		File[] pendingReq = dir.listFiles();
    		File[] files = pendingReq;
    		int length = pendingReq.length;

    		for(int i = 0; i < length; ++i) {
    			File f = files[i];
    			System.out.println(f.getAbsolutePath());
    		}

    		return pendingReq.length > 0;
    	} catch (Exception e) {
    		e.printStackTrace();
    		System.out.println("error reading " + DEST_RETRY);
    		return true;
    	}
    }
    
    
    /**
     * Runs on hosts whose name contains either substring; the rsync processes are started without
     * waiting for them.
     */
    private void spawnRsyncs() throws UnknownHostException, IOException {
    	if (InetAddress.getLocalHost().getHostName().contains("yale") || InetAddress.getLocalHost().getHostName().contains("alta")) {
    		String rsync1 = "rsync -av /archive/ssw/ssw_service/queue/current/ /home/opsuser/IrisCron/CutoutsAll/";
    		String rsync2 = "rsync -av /archive/ssw/ssw_service/queue/current/ /home/opsuser/IrisCron/CutoutsAll/";
    		Runtime.getRuntime().exec(rsync2);
    		Runtime.getRuntime().exec(rsync1);
    	}
    }
    
    /**
     * Splits every retry row by numtries: 6 or more goes to jobidsDoneMaxAttempts, e.g. 3 goes
     * into jobidsDoneBefore as 3.
     */
    private void setupDB() throws SQLException {
    	hcr = HCRConsts.connectHCR().createStatement();
    	ResultSet rs = hcr.executeQuery("select * from ssw_cutout_retries");
    	while (rs.next()) {
    		String j = rs.getString("jobid");
    		if (rs.getInt("numtries")>=MAX_RETRIES) {
    			jobidsDoneMaxAttempts.add(j);
    		} else {
    			jobidsDoneBefore.put(j, rs.getInt("numtries"));
    		}
    	}
    	rs.close();
    }
    
    
    /**
     * Reports too many jobs at 16 or more running processes; the threshold is this literal.
     */
    private boolean tooManyJobs() throws IOException, InterruptedException {
    	int numJobs = HCRConsts.checkJobNumber(THIS_CMDFLAG, "queueuser");
    	if (numJobs >= 16) {
        	return true;
    	} else {
    		if (numJobs < MINTHREADS) {
        		doTwoHistorical = true;
    		}
    		return false;
    	}
    	
    }
    
    public void setSkipKT(boolean b) {
    	this.skipKT = b;
    }
    

    /**
     * Collects movie URLs and cleanup job ids into one list, then draws up to 100 random files
     * from the staging directory; with checkValidList a file counts only if its name is a
     * substring of a collected string. The chosen file's finished copy is deleted, the file is
     * touched and moved into the requested queue.
     */
    private void doSSWLERedo(boolean checkValidList) throws SQLException, IOException, InterruptedException {

    	
    	//get list of valid SSWLE for SDO/AIA
    	 String q = " select reference_url from voevents_references where reference_name = 'SDO/AIA Movies' and date > '2017-08-31';";
    	 ResultSet rs = hcr.executeQuery(q);
    	 List<String> allValidUrls = new ArrayList<String>();
    	 while (rs.next()) {
    		 allValidUrls.add(rs.getString(1));
    	 }
    	 rs.close();
    	 
    	 // Job ids go into the same list as URLs so the substring test accepts a file named after
    	 // either.
    	 rs = hcr.executeQuery("select current_jobid from sswle_cleanup_table where good_already = false and bad_wrong_movieparams = false and  ( good_after_fix = false or good_after_fix is null)");
    	 
    	 while (rs.next()) {
    		 allValidUrls.add(rs.getString(1));
    	 }
    	
    	
    	Random r = new Random();
    	
    	File pendingDir = new File("/sanhome/opsuser/StagingRedoSSWLE/");
        
    	File[] toDoes = pendingDir.listFiles();
    	File toTry = null;
    	
    	// A missing staging directory makes listFiles return null; both that and an empty
    	// directory end the method without doing anything.
    	if (toDoes == null || toDoes.length <=0) {
    		return;
    	}

    	
    	int maxTry = 100;
    	
    	boolean useThis=false;
    	// Draws with replacement, so the same file can be tried more than once among the 100
    	// draws.
    	for (int i=0; i< maxTry; i++) {
    		int index = r.nextInt(toDoes.length);
    		toTry = toDoes[index];
    		
    		
    		if (checkValidList) {
    			for (String u : allValidUrls) {
    				if (u.contains(toTry.getName())) {
    					useThis = true;
    				}
    			}
    		} else {
                useThis =true;    			
    		}
    		
    		if (useThis) {
    			System.out.println("took " + i + " random stabs to get a good redo candidate");
    			break;
    		}
    	}
    	
    	if (useThis) {
    		System.out.println("found a historical redo: " + toTry.getAbsolutePath());
            
    		String cmd1 = "rm /archive/ssw/ssw_service/queue/finished/" + toTry.getName(); 
    		String cmd2 = "touch " + toTry.getAbsolutePath();
    		String cmd3 = "mv " + toTry.getAbsolutePath() + " " + "/archive/ssw/ssw_service/queue/requested";
    		
    		// waitFor on each command keeps the order: the old finished copy is gone and the file
    		// touched before it lands in the requested queue.
    		Runtime.getRuntime().exec(cmd1).waitFor();
    		Runtime.getRuntime().exec(cmd2).waitFor();
    		Runtime.getRuntime().exec(cmd3).waitFor();
    		
    		
    	} else {
    		
    		System.out.println("tried 100 random stabs and no good historical redo candidate found");
            
    		return;
    	}
    	
    }
	

	public RetryDeadCutoutNoHMI() throws SQLException, UnknownHostException
    {
    	// Runs before anything else so the HCRConsts date formats used in goCutoutRedo are
    	// prepared.
    	HCRConsts.initDateFormats();
    	
    	
    	// Matching any of the three substrings switches the whole run to print-only mode with a
    	// local queue path.
    	String hostname = InetAddress.getLocalHost().getHostName();
    	
    	// local test machines only print what they would do
    	if (hostname.contains("xema") || hostname.contains("xancus") || hostname.contains("vpn")) {
    		justPrint = true;
    		CURRENT_QUEUE = "/Users/opsuser/LocalSSWQueue/queue/current/";
    	}
    	
    }
    

    /**
     * Returns true only when a job was actually requeued; print-only mode never sets it. Each
     * candidate must pass, in order, the max-retries, age-window, requester, recency-with-HMI,
     * running-log and data-directory checks before being requeued.
     */
    public boolean goCutoutRedo() throws SQLException, IOException, InterruptedException, ParseException {
    	boolean didOne = false;
           
        
        // If the queue directory is missing, listFiles returns null and files.length throws out of
        // this method.
        File[] files = new File(CURRENT_QUEUE).listFiles(new QueueFileFilter());
        
        
       
        // The lag grows with queue length at one hour per 24 files, e.g. 48 files give 2.0 h.
        double hrLag = files.length/24.;
        hrLag = Math.max(hrLag, MIN_HR_LAG);
        
        System.out.println("set min hr lag to " + hrLag);
        
        // This is milliseconds: 0.5 h becomes 1,800,000.
        long msLag = (long) (hrLag * 1000 * 60 * 60);
        
        Date now = new Date();
        // Files modified after this point are recent and are held back unless they carry old HMI
        // data.
        long maxTime = now.getTime() - msLag;
        // 3600L keeps the product in long: 2160 * 3,600,000 = 7,776,000,000 ms, beyond the int
        // range.
        long minTime = now.getTime() - MAX_HR_LAG*3600L*1000;
       
        // 30*60*1000 = 1,800,000 ms still fits in int arithmetic.
        long maxTimeHmi = now.getTime() -1*DIR_LAG_MINUTES*60*1000;
        
        long maxTimeDirWrite = now.getTime() -1*DIR_LAG_MINUTES*60*1000;
        
        // HMI_DAYS (37 days) in ms. HMI data starting before this counts as old.
        long cacheTimeHmi = now.getTime() - HMI_DAYS*24L*60*60*1000;
        

        
        // get which jobs are running in the log threads
        TreeSet<Date>runningLogDates = new TreeSet<>();
        // Any failure here, such as a missing file or unparseable date, abandons the rest of this
        // block; dates already collected stay in runningLogDates and the queue scan still runs.
        try {

        	String filename = "/tmp/QueueuserLSOF.txt";
            BufferedReader read = new BufferedReader (new FileReader(filename));
            
            List<String> output = new ArrayList<String>();
            
            TreeSet<String> logFiles = new TreeSet<>();
            
            while(true) {
        		String line = read.readLine();
        		if (line==null) {
                    read.close();
        			break;
        		}
        		
        		output.add(line.trim());
        	}
        	
        	// Matches this host's service log names but excludes the _eds variant.
        	String flag = "go_ssw_service_doq.log_" + HOSTNAME;
        	
        	for (String s : output) {
        		if (s.contains(flag) && !s.contains("log_" + HOSTNAME + "_eds")) {
        			String[] parts = GenUtil.whitespaceSplit(s);
        			// The last whitespace-separated field of an lsof line is taken as the open log
        			// file path.
        			logFiles.add(parts[parts.length-1]);
        			// job start time comes from the log file name
        			 
        			String datePart = s.substring(s.indexOf(flag));
        			datePart = datePart.replace(flag, "");
        			
        			// The text after the flag, with 20 prepended, must parse with
        			// samCutoutLogdateFormat.
        			Date jobTime = HCRConsts.samCutoutLogdateFormat.parse("20" +datePart);
        			
        			runningLogDates.add(jobTime);
        		}
        		
        	}
        	
        	
        	for (Date jobTime : runningLogDates) {
        		System.out.println("got running job time: " + jobTime);
        	}
            System.out.println("all apparently live in the threads: ");
            // Only prints the last Processing JobID line of each log; nothing here affects which
            // jobs are requeued.
            for (String file : logFiles) {
            	try {
            			String lastJobid = null;
            			BufferedReader logReader = new BufferedReader (new FileReader(file));
            			while(true) {
            				String logLine = logReader.readLine();
            				if (logLine==null) {
            					logReader.close();
            					if (lastJobid!=null) {
            						System.out.println(lastJobid);
            					}
            					break;
            				}
            				if (logLine.contains("Processing JobID")) {
            					lastJobid = logLine;
            				}
            			}
            		} catch (Exception e) {
            			System.out.println("error " + e.getMessage() + " on logfile " + file);
            		}
            	}
        
        } catch (Exception e) {
        	System.out.println("error " + e.getMessage() + " on reading the lsof");
        	System.out.println("should continue, possibly double-doing a queued up job");
        }
        
        System.out.println("got total of " + files.length + " to look at");
        
        int numDone = 0;
        int fileIndex = 0;
        
        // Ends once BATCHSIZE jobs were handled or every file was examined.
        while (numDone < BATCHSIZE && fileIndex < files.length) {
        	File toCheck = files[fileIndex];
        	fileIndex++;
        	
        	String jobid  = toCheck.getName();
        	System.out.println("first glance at " + jobid);
        	
        	
        	
        	if (jobidsDoneMaxAttempts.contains(jobid)) {
        		System.out.println(toCheck.getAbsolutePath()+ " has been tried too many times, skipping");
        		continue;
        	}
        	
        	
        	// Keeps only files last modified between 90 days and 30 minutes ago; one touched 10
        	// minutes ago is skipped.
        	if (toCheck.lastModified() > maxTimeHmi || toCheck.lastModified() < minTime) {
        		continue;
        	}
        	
        	
        	
        	boolean skipRecentNoHmi = false;
        	
        	
        	
        	// Filled only when the recency check reads the file; the repeat branch prints it, so
        	// it stays empty for older files.
        	String curFullContents = "";
        	
        	// Only the first line is checked; an empty file yields null and the contains call then
        	// throws out of the method.
        	if (skipKT) {
        		
        		
        		 BufferedReader read = new BufferedReader (new FileReader(toCheck));
        		 String line = read.readLine();
        		 read.close();
        		 
        		 if (line.contains("examplerequester")) {
        			System.out.println("skipping " + jobid + " due to current no-RHESSI mode");
        			continue;
        		 }
        		
        	}
        	
        	
        	
        	    	
        	// Example with 48 queued files: hrLag is 2 h, so a file modified 45 minutes ago passes
        	// the 30-minute check and lands here. With the 0.5 h floor this window is empty
        	// because maxTime equals maxTimeHmi.
        	if (toCheck.lastModified() > maxTime) {
        		skipRecentNoHmi = true;
        		System.out.println("seeing if " + jobid + " has blos/cont; if so doing it earlier");
        		try {
        			
        			
        			BufferedReader read = new BufferedReader (new FileReader(toCheck));
        			
        			String line = read.readLine();
        			curFullContents = line;
        			
        			read.close();
        			
        			
        			// Any parse failure or a missing WAVES value throws into the catch below,
        			// leaving skipRecentNoHmi true so the job is skipped.
        			SSWRequestStruct req = GenUtil.parseRequestContentsString(line, jobid);
        			
        			
        			String wavePart = req.allValsRaw.get("WAVES");
        			
        			System.out.println(wavePart);
        			
        			if (wavePart.contains("blos") || wavePart.contains("cont")) {
        				SSWCutoutDates sswDates = req.datesAsDates;
        				System.out.println(sswDates.start);
        				// A blos or cont request starting over 37 days ago is taken now instead of
        				// waiting out the lag.
        				if (sswDates.start.getTime() < cacheTimeHmi) {
        					skipRecentNoHmi = false;
        				}
        			}
        			
        			
        			
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		if (skipRecentNoHmi) {
        			System.out.println("passing " + jobid + " b/c no HMI and fairly new");
        		} else {
        			System.out.println("will do " + jobid + " now - has old HMI and probably died from that");
        		}
        	}
        	
        	
        	if (skipRecentNoHmi) { continue;	}
        	
        	
        	// skip the job if a running log thread started within 10 minutes after its jobid time
        	try {
        		// Jobids look like ssw_service_<yyMMdd_HHmmss>_<suffix>.
        		String datePart = jobid.replace("ssw_service_", "");
        		// Cuts at the last underscore, e.g. ssw_service_170901_120000_abc becomes
        		// 170901_120000.
        		datePart = datePart.substring(0, datePart.lastIndexOf("_"));
        		
        		Date jobDate = HCRConsts.sswJobidFormat.parse(datePart);
        		Date jobDateTenMinLater = new Date();
        		jobDateTenMinLater.setTime(jobDate.getTime() + 10*60*1000);
        		
        		// higher gives the earliest running log date strictly after the job's time; a job
        		// at 12:00:00 with a log started 12:04 is skipped, one started 12:15 is not.
        		Date logDateNext = runningLogDates.higher(jobDate);
        		if (logDateNext != null) {
        			if (logDateNext.before(jobDateTenMinLater)) { 
        				System.out.println(jobid + " has a running log date probably handling it (" + logDateNext + "); so skipping");
        				continue;
        			}
        		}
        		
        	} catch (Exception e) {
        		System.out.println("exception " + e.getMessage() + " on jobid " + jobid);
        		System.out.println("when trying to compare against current log times - passing this one for now");
        		// An unparseable job id is skipped rather than risked.
        		continue;
        	}
        		
                // Only the top-level entries' modification times are compared; an empty directory
                // leaves maxTouchedTime at 0 and the job proceeds.
                File dataDir = new File("/triton/ssw/ssw_client/data/" + jobid);
                if (dataDir.exists() && dataDir.isDirectory()) {
                	long maxTouchedTime = 0;
                	for (File f : dataDir.listFiles()) {
                		maxTouchedTime = Math.max(f.lastModified(), maxTouchedTime);
                	}
        			if (maxTouchedTime > maxTimeDirWrite) {
        				System.out.println("bailing on " + jobid + " because the data dir has recent writes");
        				continue;
        			}
                }
            
        	
        	
        	// Jobs with no retry row take the first-time path; jobs at the limit were already
        	// skipped above, so the else branch only sees counts below MAX_RETRIES.
        	if (!jobidsDoneBefore.keySet().contains(jobid)) {
        		
        		System.out.println("looking at " + toCheck.getAbsolutePath() + " after date check for first time");
        		
        		
        		String origContents = "";
        		
        		

        		// Lines are concatenated without separators, so a multi-line file becomes one
        		// string.
        		BufferedReader read = new BufferedReader (new FileReader(toCheck));
        		
        		while(true) {
        			String piece = read.readLine();
        			if (piece == null) {
        				read.close();
        				break;
        			}
        			origContents += piece;
        		}
        		
        		if (origContents.contains(";")  || origContents.contains("'")) {
        			System.out.println("unexpected character in origContents for " + toCheck.getAbsolutePath() + " so skipping");
        			
        		}
        		

                int timesTriedBefore =0;
        		String newContents = origContents;
        		if (jobidsDoneBefore.get(jobid) != null) {
        			timesTriedBefore =  jobidsDoneBefore.get(jobid);
        		}
        		
        		
        		
        		if (timesTriedBefore >= MAX_RETRIES_WITH_HMI) {
        			System.out.println(jobid + " hasn't gone through after " +  timesTriedBefore + " so now trying remove cont/blos and dups");
        			newContents = this.purgeBlosContDups(origContents, jobid);
        		} else {
        			System.out.println("checking for single frame blos/cont");
        		}
        		
        		
        		// Switching to print-only keeps a very short job id from producing an rm -rf close
        		// to the data root; the field stays set for the rest of the run.
        		if (jobid==null || jobid.length() < 8) {
        			System.out.println("emergency justPrint because of fishy jobid:");
        			justPrint=true;
        		}
        		// The backup move and directory wipe are started without waiting; the retry file
        		// is written from the contents already in memory, so it does not depend on them
        		// finishing.
        		String cmdBackup = "mv " + toCheck.getAbsolutePath() + " " + BACKUP_CURRENT_ORIG;
           	 	String cmdWipeAll = "rm -rf /triton/ssw/ssw_client/data/" + jobid + "/";
           	 	
           	 	// This text is only printed in print-only mode; the real insert below binds the
           	 	// same values as parameters and starts numtries at 1.
           	 	String dbInsert = "insert into ssw_cutout_retries VALUES ('" + jobid + "', 1, '" + origContents + "');";
           	 	
           	 	
           	 	String retryFile = DEST_RETRY + jobid;
           	 	
           	 	
           	 	if (justPrint) {
           	 		System.out.println("test mode - would do for first-time retries");
           	 		System.out.println("echo " + newContents + " to " + retryFile);
           	 		System.out.println(cmdBackup);
           	 		System.out.println(cmdWipeAll);
           	 		System.out.println(dbInsert);
           	 		
           	 	} else {
           	 		Runtime.getRuntime().exec(cmdBackup);
               	 	Runtime.getRuntime().exec(cmdWipeAll);
               	 	PreparedStatement insert = hcr.getConnection().prepareStatement("insert into ssw_cutout_retries VALUES (?, 1, ?)");
               	 	insert.setString(1, jobid);
               	 	insert.setString(2, origContents);
               	 	insert.executeUpdate();
               	 	insert.close();
               	 	
               	 	// The retry request is a new file in DEST_RETRY named after the job id, ending
               	 	// in a newline.
               	 	BufferedWriter bw = new BufferedWriter(new FileWriter(retryFile));
               	 	bw.write(newContents + "\n");
               	 	bw.close();
               	 	
               	 	
               	 	System.out.println("**redid " + jobid + " for the first time");
               	 	System.out.println("**is now:\n");
               	 	System.out.println(newContents);
               	 	
               	 	didOne = true;
           	 		
           	 	}
        		
        	} else {
        		// For repeated jobs the count goes up by one per run, e.g. stored 2 becomes 3;
        		// once it reaches 6 a later setupDB moves the job to the max-attempts set.
        		String cmdTouch = "touch " + toCheck.getAbsolutePath();
       		 	String cmdMv = "mv  " + toCheck.getAbsolutePath() + " " + DEST_RETRY;
       		 	

            	String newContents = null;
            	

            	if (jobidsDoneBefore.get(jobid) != null) {
            		int timesTriedBefore = jobidsDoneBefore.get(jobid);
            		// From two tries on, the three rewrites run in this order and the file is
            		// overwritten in place only if the result differs, before the touch and move.
            		if (timesTriedBefore >= MAX_RETRIES_WITH_HMI) {
            			
            			System.out.println(jobid + " hasn't gone through after " +  timesTriedBefore + " so now trying remove cont/blos and any duplicate waves");
            			String origContents = "";

        		
        				BufferedReader read = new BufferedReader (new FileReader(toCheck));
        		
        				while(true) {
        					String piece = read.readLine();
        					if (piece == null) {
        						read.close();
        						break;
        					}
        					origContents += piece;
        				}
            			newContents= this.purgeBlosContDups(origContents, jobid);
            			newContents = this.fixTooBigFOV(newContents, jobid);
            			newContents = this.fixMissingUnitCadence(newContents, jobid);
               		 	
            			
            			
            			if (!newContents.equals(origContents)) {
               			 	BufferedWriter write = new BufferedWriter(new FileWriter(toCheck));
               			 	write.write(newContents + "\n");
               			 	write.close();
               		 	}
            			
            		}
            	}
            	
   		
           	 	String dbUpdate = "update ssw_cutout_retries set numtries = " + (jobidsDoneBefore.get(toCheck.getName())+1) + " where jobid = '" + toCheck.getName() + "'";
           	 	
           	 	if (justPrint) {
           	 		System.out.println("test mode - would do for ones-tried-before");
           	 		System.out.println(cmdTouch);
           	 		System.out.println(cmdMv);
           	 		System.out.println(dbUpdate);
           	 		
           	 	} else {
           	 		// The touch is awaited so the move, which keeps modification times, carries a
           	 		// fresh time into the requested queue.
           	 		Runtime.getRuntime().exec(cmdTouch).waitFor();
               	 	Runtime.getRuntime().exec(cmdMv);
               	 	PreparedStatement update = hcr.getConnection().prepareStatement("update ssw_cutout_retries set numtries = ? where jobid = ?");
               	 	update.setInt(1, jobidsDoneBefore.get(toCheck.getName())+1);
               	 	update.setString(2, toCheck.getName());
               	 	update.executeUpdate();
               	 	update.close();
               	 	
               	 	System.out.println("**actually redid for at least 2nd time: " + cmdMv);
               	 	System.out.println("**was:\n");
               	 	System.out.println(curFullContents);
                   	didOne = true;
           	 	}
        	}
        	

        	// Counted in print-only mode as well, so a test run also stops after BATCHSIZE jobs.
        	numDone++;
        	
        }
        
		return didOne;
        
    }
    
    
    /**
     * Appends s to a CADENCE value that parses as a plain integer, e.g. 60 becomes 60s; 60s fails
     * parseInt and the input is returned unchanged, as it is when CADENCE is absent.
     */
    private String fixMissingUnitCadence(String origContents, String jobid) {
		SSWRequestStruct req = GenUtil.parseRequestContentsString(origContents, jobid);  
		
		if (req.allValsRaw.containsKey("CADENCE")) {
			String cadValStr = req.allValsRaw.get("CADENCE");
			try {
				Integer.parseInt(cadValStr);
				req.allValsRaw.put("CADENCE", cadValStr+"s"); //let's go with seconds
				
				return req.getFullContents();
				
				
			} catch (Exception e) {
				return origContents;
			}	
		}
		return origContents;
		
	}



	/**
	 * Clips the X and Y extents of the field to plus or minus 1225, recentring to the clipped
	 * interval. Example: xcen 1000, fovx 600 gives 700..1300, clipped to 700..1225, so fovx 525
	 * and xcen 962.5. Any missing or non-numeric value makes parseDouble throw, and the input is
	 * returned.
	 */
	public String fixTooBigFOV(String origContents, String jobid) { //only replaces TooBig
		
		double maxCoord = 1225.0;
		String retVal = origContents;
		try {
			SSWRequestStruct req = GenUtil.parseRequestContentsString(origContents, jobid);  

			double origXCen = Double.parseDouble(req.allValsRaw.get("xcen"));
			double origYCen = Double.parseDouble(req.allValsRaw.get("ycen"));
			double origXFov = Double.parseDouble(req.allValsRaw.get("fovx"));
			double origYFov = Double.parseDouble(req.allValsRaw.get("fovy"));
			
			
			
			double minX = origXCen - 0.5*origXFov;
			double maxX = origXCen + 0.5*origXFov;
			
			double newXCen = origXCen;
			double newXFov = origXFov;
			
			
			if (minX < -1.*maxCoord || maxX > maxCoord) {
				
				minX = Math.max(minX, -1*maxCoord);
				maxX = Math.min(maxX, maxCoord);
				newXFov = (maxX - minX);
				
				newXCen = 0.5*(minX + maxX);
			}
			
			
			double minY = origYCen - 0.5*origYFov;
			double maxY = origYCen + 0.5*origYFov;
			
			double newYCen = origYCen;
			double newYFov = origYFov;
			
			if (minY < -1.*maxCoord || maxY > maxCoord) {
				
				minY = Math.max(minY, -1*maxCoord);
				maxY = Math.min(maxY, maxCoord);
				newYFov = (maxY - minY);
				newYCen = 0.5*(minY + maxY);
			}
			
			
			System.out.println("replacing following FOV values as fix:");
			System.out.println("XCEN " + origXCen  +  " ---> " + newXCen);
			System.out.println("XFOV " + origXFov  +  " ---> " + newXFov);
			System.out.println("YCEN " + origYCen  +  " ---> " + newYCen);
			System.out.println("YFOV " + origYFov  +  " ---> " + newYFov);
			
			System.out.println("jobid " + jobid + " : " + req.getFullContents());
			System.out.println("will become: ");
			
			// Values are written back as Java double text, e.g. 1000 becomes 1000.0, even when
			// nothing was clipped.
			req.allValsRaw.put("xcen", newXCen + "");
			req.allValsRaw.put("ycen", newYCen + "");
			req.allValsRaw.put("fovx", newXFov + "");
			req.allValsRaw.put("fovy", newYFov + "");
			
			
			System.out.println(req.getFullContents());
			
			return req.getFullContents();
			
		} catch (Exception e) {
			System.out.println("error on FOV for jobid " + jobid + " and contents\n" + origContents);
			e.printStackTrace();
			return origContents;
		}
	}



	/**
	 * Takes the WAVES value up to the next ampersand, removes duplicates, drops blos and cont
	 * unless a one-frame request is being widened to two, strips AIA prefixes, and turns on AEC
	 * when 1700 or 4500 appears. Contents without WAVES= come back unchanged.
	 */
	public String purgeBlosContDups(String origContents, String jobid) {
    		String flag = "WAVES=";
    		boolean addAEC = false;
    		boolean doingFrame1to2 = false;
    		
    		SSWRequestStruct req = GenUtil.parseRequestContentsString(origContents, jobid);
    		
    		try {
    			// A missing or non-numeric MAX_FRAMES is only logged and leaves doingFrame1to2
    			// false.
    			int frames = Integer.parseInt(req.allValsRaw.get("MAX_FRAMES"));
    			// The HMI check looks at the whole request, not only the WAVES value.
    			if (frames==1 && (origContents.contains("blos") || origContents.contains("cont"))) {
    				System.out.println("saw 1 frame and a HMI wave, doing 1->2 frames");
    				doingFrame1to2 = true;
    			}
    		} catch (Exception e) {
    			System.out.println("exception checking frame number for " + jobid  + " - " + origContents);
    		}
    		
    		
    		int flagIndex = origContents.indexOf(flag);
    		if (flagIndex < 0) {
    			return origContents;
    		}
    		int ampIndex = origContents.indexOf("&", flagIndex + flag.length());
    		
    		
    		String origPiece = origContents.substring(flagIndex);
    		if (ampIndex > 0) {
    			origPiece = origContents.substring(flagIndex, ampIndex);
    		}
    		origPiece = origPiece.replace(flag, "");
    		
    		
    		
    		System.out.println("got origPiece: " + origPiece);
    		
    		
    		//now check for dup
    		TreeSet<String> wavepartsSet = new TreeSet<String>();
    		// The TreeSet both removes duplicates and sorts as strings, e.g. 171,94,171 becomes
    		// 171,94 since 1 sorts before 9.
    		for (String w : origPiece.split(",")) {
    			wavepartsSet.add(w);
    		}
    		
    		String newPiece = "";
    		for (String w : wavepartsSet) {
    			
    			if (w.contains("4500")) {
    				addAEC = true;
    			}
    			if (w.contains("1700")) {
    				addAEC = true;
    			}
    			
    			
    			// Example: waves 171,blos with MAX_FRAMES=2 leave 171; with MAX_FRAMES=1 blos is
    			// kept and frames go to 2.
    			if (!doingFrame1to2 && (w.toLowerCase().contains("blos") || w.toLowerCase().contains("cont"))) {
    				continue;
    			}
    			//also kill "AIA:" and "AIA"
    			w = w.replace("AIA:", "").replace("AIA", "");
    			newPiece += "," + w;
    			
    		}
    		
    		// Removes the leading comma; if every wave was dropped the piece is empty and nothing
    		// changes.
    		newPiece = newPiece.replaceFirst(",", ""); //kill first char
    		System.out.println("got newPiece: " + newPiece);
    		
    		
    		String retval = origContents.replace(origPiece, newPiece);
    		
    		if (addAEC) {
    			System.out.println("saw 1700/4500 so adding AEC");
    			retval = retval.replace("AEC=0", "AEC=1");
    			retval = retval.replace("aec=0", "aec=1");
    			// The lower-case test catches an existing aec=1 in either case before appending
    			// one.
    			if (!retval.toLowerCase().contains("aec=1")) {
    				retval += "&AEC=1";
    			}
    		}
    		
    		if (doingFrame1to2) {
    			retval = retval.replace("MAX_FRAMES=1", "MAX_FRAMES=2");
    		}
    		
			return retval;
    		
    	}

	


	/**
	 * Reloads the retry state and statement through setupDB, then only prints copy commands for up
	 * to 500 cleanup rows, newest ivorn first; nothing is copied by this method.
	 */
	public void queueUpFailedNoXsan() throws SQLException {
    		setupDB();
    		
    		String q = "select * from sswle_cleanup_table where bad_not_xsan = true and good_after_fix is null order by ivorn desc limit 500";
    		ResultSet rs = hcr.executeQuery(q);
    		System.out.println("as opsuser");
    		while (rs.next()) {
    			String jobid = rs.getString("current_jobid");
    			String cpCmd = "cp /archive/ssw/ssw_service/queue/finished/" + jobid + "  /sanhome/opsuser/StagingRedoSSWLE/";
    			System.out.println(cpCmd);
    		}
    		
    		rs.close();
    		
    		
    	}
    

	
}
