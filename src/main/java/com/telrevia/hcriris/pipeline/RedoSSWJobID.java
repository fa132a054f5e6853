/*
 * Maintains the links between cutout jobs in an SSW request queue and IRIS observations stored in
 * the HCR database, and repairs the queue when runs die. The jobs include re-staging jobs from a
 * crashed log, moving staged requests into the requested queue, and scanning run logs and cutout
 * FITS headers for near-real-time data. main chooses one path from its arguments. The constructor
 * opens a Statement kept in hcr for several helpers, while other methods open their own
 * connections. The cron path, go, loads voevents into in-memory sets, walks job names newest
 * first, links through doLink using the updater that go itself prepares, and gathers jobs to erase
 * in killList. Many helpers only print shell commands or write executable scripts, while some run
 * commands directly through Runtime.exec.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
import com.telrevia.cleanup.SSWRequestFilter;
import com.telrevia.hcriris.IrisDBUpdater;
import com.telrevia.heliokb.util.migrate.SSWRequestStruct;
import com.telrevia.solarb.HCRConsts;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eso.fits.FitsFile;
import org.eso.fits.FitsHDUnit;
import org.eso.fits.FitsHeader;
import org.eso.fits.FitsKeyword;

/***
 * Various means to move / reset SSW Jobids for IRIS+AIA cutouts
 */
public class RedoSSWJobID {

    /**
     * Not final: go reassigns it on two particular hosts before listing it. trimDownStagingDir
     * also reads it when it is called afterwards in the same process.
     */
    public static String SRCDIR = "/Users/opsuser/LocalSSWQueue/iris_aia_pipeline/";
    /**
     * Queue directory of jobs waiting or running. lookAtLiveLogFiles compares its entries with the
     * jobs still pending in recent logs, and reStageFromCrashedLogfile moves crashed jobs out of
     * the same path.
     */
    public static final String CURRENT_DIR = "/archive/ssw/ssw_service/queue_iris/current/";
    /**
     * Finished-queue directory. bulkResetJobIds builds mv commands from it and
     * recheckAllStillInFinished checks linked jobids against its listing.
     */
    public static final String XSAN_FINISHED_DIR = "/archive/ssw/ssw_service/queue_iris/finished/";
    /**
     * Shared output path for both trimDownStagingDir variants, so whichever of them runs last
     * overwrites the script of the other.
     */
    public static final String CLEANUP_SCRIPT = "/sanhome/opsuser/UnstageDuplicateJobidScript";
    /**
     * Parsed with HCRConsts.irisObsdirFormat in lookAtAllLogFiles, so it must match that format or
     * the method throws ParseException before scanning anything. Only logs modified after this
     * instant are read.
     */
    public static final String TIME_THRESH_CUTOUTLOG_INSPECT = "20260125_000000";

    /**
     * Set only through setDoFullSet from the "cron full" arguments. When true, go lists every
     * entry of SRCDIR instead of only those the sixty-day filter accepts.
     */
    private boolean doFullSet = false;

    /**
     * go tests this after each candidate, so a run ends only once toLink goes past 160. A
     * candidate handled by the time-shift search can call doLink several times, so the final count
     * may overshoot by more than one.
     */
    public static final int MAX_BATCH = 160;
    /**
     * Holding area for requests waiting to be resubmitted. dataOpsMoveFromStagingDir drains it
     * into REQUEST_DIR. lookAtLiveLogFiles prints commands that refill it, and
     * reStageFromCrashedLogfile moves jobs into the same path written as a literal.
     */
    public static final String L1_STAGING_DIR = "/sanhome/data_ops/StageResubmitL1Cutouts/";
    /**
     * Destination of queued requests. Moving a file here is what enqueues the job.
     */
    public static final String REQUEST_DIR = "/archive/ssw/ssw_service/queue_iris/requested/";

    /**
     * Throws when the database cannot be reached, and main builds this object before looking at
     * its arguments, so every mode, including the log-only ones, needs a working HCR connection.
     */
    public RedoSSWJobID() throws SQLException
    {
        // The Statement is kept for the whole run and reused by bulkResetJobIds,
        // checkAllIRISCutoutsEver, the rolled-SDO helpers and doRewriteRolledRequests. A new query
        // on it closes the previous ResultSet.
        this.hcr = HCRConsts.connectHCR().createStatement();
    }

    /**
     * main method, either runs the cron linking pass, re-stages from a crashed log,
     * enqueues staged jobs, or looks at the log files
     * 
     * @param args
     * @throws SQLException
     */
    public static void main(String[] args) throws SQLException
    {
        // Date formats must be set up before any parse. lookAtAllLogFiles,
        // scanAllTimeDiffsForPossNRT and closeInspect call this again themselves.
        HCRConsts.initDateFormats();
        // Built outside the try, so an SQLException from the constructor leaves main instead of
        // being printed below.
        RedoSSWJobID redoer=new RedoSSWJobID();
        try
        {
            // "cron" runs the linking pass. An optional second argument "full" widens it to the
            // complete SRCDIR listing.
            if (args.length > 0 && args[0].equalsIgnoreCase("cron") )
            {
                if (args.length > 1 && args[1].equalsIgnoreCase("full"))
                {
                    redoer.setDoFullSet(true);
                }
                redoer.go();
            }
            else if (args.length == 2 && args[0].equalsIgnoreCase("parse"))
            {
                // Needs exactly two arguments. The second one is the path of the log to check for
                // a crash.
                redoer.reStageFromCrashedLogfile(args[1]);
            }
            else if (args.length >= 2 && args[0].equalsIgnoreCase("enqueue"))
            {
                try
                {
                    // A non-numeric count throws NumberFormatException, which the catch below
                    // prints, and nothing is moved.
                    int number=Integer.parseInt(args[1]);
                    boolean isNonSymlinkLoc=false;
                    // Either of the two location names as a third argument turns on recreating the
                    // emptied data directory after each move. Any other word leaves it off.
                    if (args.length == 3 && args[2].equals("triton"))
                    {
                        isNonSymlinkLoc=true;
                    }
                    if (args.length == 3 && args[2].equals("ariel"))
                    {
                        isNonSymlinkLoc=true;
                    }
                    // The count is clamped inside to the number of staged requests.
                    redoer.dataOpsMoveFromStagingDir(  number,isNonSymlinkLoc);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (args.length == 1 && args[0].equalsIgnoreCase("parselive") )
            {
                // Reads only logs modified in the last 125 minutes and compares the jobs they
                // leave pending with CURRENT_DIR.
                redoer.lookAtLiveLogFiles();
            }
            else if (args.length == 1 && args[0].equalsIgnoreCase("checkseries") )
            {
                // Checks every finished cutout against its observation times and the QUALITY
                // header.
                redoer.scanAllTimeDiffsForPossNRT();
            }
            else
            {
                // Any other argument pattern, including none, falls through to the historical log
                // scan.
                redoer.lookAtAllLogFiles();
            }
        }
        catch (Exception e)
        {
            // Failures in any mode are printed, and main then returns normally.
            e.printStackTrace();
        }
    }
    
    /***
     * later bulk re-run may need to do re-run of jobs which revert 
     * to obsolete / bad run
     * @throws SQLException 
     */
    private void bulkResetJobIds() throws SQLException
    {
        // Selects linked observations in three fixed obsid ranges that have no wwwaiadone value,
        // leaving out observations listed in the ignorecube and unsolvedcrash tables. Column 5 is
        // the jobid used below.
        String query="select iris_obsshort, date, \"receiptTime\", iris_prep_version, sdo_ssw_jobid, "
                + "martinaia_logdate, martinaia_compsize_mb from voevents "
                + "where "
                + "iris_datalinked = true and "
                + " ( iris_obsid < 4200000000 or ( iris_obsid >= 4204700126 and iris_obsid <= 4204700143 ) or "
                + " ( iris_obsid >= 4204700235 and iris_obsid <= 4204700243 ))   and "
                + "  martinaia_wwwaiadone is null and iris_obsshort not  in ( select * from iris_aia_ignorecube_quality) "
                + "and iris_obsshort not in (select * from iris_aia_unsolvedcrash ) "
                + "order by iris_obsshort ; ";
        // Uses the shared Statement opened by the constructor.
        ResultSet rs = hcr.executeQuery(query);
        
        List<String> allCommands=new ArrayList<String>();
        while (rs.next())
        {
            
            String jobid = rs.getString(5);
            // Rows without a jobid have no finished directory to move, so they are skipped.
            if (jobid != null)
            {
                // The command is only printed. Nothing is moved by this method.
                String redoCmd = "mv  " + XSAN_FINISHED_DIR + jobid + " " + L1_STAGING_DIR;
                System.out.println(redoCmd);
            }

        }
        rs.close();
    }

    private void setDoFullSet(boolean b)
    {
        this.doFullSet=b;
        
    }

    /**
     * look for ALL IRIS cutout jobs that do NOT have a link in HCR
     * @throws SQLException
     * @throws IOException 
     */
    private void checkAllIRISCutoutsEver() throws SQLException, IOException
    {
        
        // File.list returns null when this directory cannot be read, and the for-each loop below
        // then throws NullPointerException.
        String sourceDir="/mars/ssw/ssw_service/queue_iris/finished/";
        String [] allFinished=new File(sourceDir).list();
        Set<String> allFinishedSet=new TreeSet<String>();
        // Entries with ".html" in their names are left out, so only job entries are compared with
        // the database.
        for (String name : allFinished)
        {
            if (!name.contains(".html"))
            {
                allFinishedSet.add(name);
            }
        }
        // Removing every jobid present in iris_aia_cutouts leaves the finished entries that no
        // cutout row refers to. Null jobids are skipped because they would match no entry.
        ResultSet rs=this.hcr.executeQuery("select * from iris_aia_cutouts");
        while (rs.next())
        {
            String jobid=rs.getString("sdo_ssw_jobid");
            if (jobid != null)
            {
                allFinishedSet.remove(jobid);
            }
            
        }
        rs.close();
        TreeSet<String> setToClear=new TreeSet<String>();
        System.out.println("found total of "+allFinishedSet.size()+" after taking out the linked in HCR");
        // Each trimmed line of this text list is a job name. Only names that are both listed there
        // and unlinked are reported below.
        BufferedReader read=new BufferedReader(new FileReader("/sanhome/opsuser/TritonMovieDataList.txt"));
        while (true)
        {
            String line=read.readLine();
            if (line == null)
            {break;}
            String c = line.trim();
            // The TreeSet keeps the printed list sorted and free of duplicate lines.
            if (allFinishedSet.contains(c))
            {
                setToClear.add(c);
            }
        }
        read.close();
        // Only prints the candidates and erases nothing.
        System.out.println("found total of "+setToClear.size()+" to erase?");
        for (String c : setToClear)
        {
            System.out.println(c);
        }
    }

    
    /***
     * compares the finished queue dir to the jobids linked in voevents
     * to see which cutout jobs vanished
     * @throws SQLException
     */
    private void recheckAllStillInFinished() throws SQLException
    {
        // Distinct, so a jobid linked to several observations is checked once.
        String q="select distinct sdo_ssw_jobid from voevents where sdo_ssw_jobid is not null";
        // Referenced through this even though the field is static, so the plain static directory
        // is what gets listed.
        String [] allFinished=new File(this.XSAN_FINISHED_DIR).list();
        Set<String> allFinishedSet=new TreeSet<String>();
        for (String name : allFinished)
        {
            allFinishedSet.add(name);
        }
        List<String> fixCmdsA=new ArrayList<String>();
        List<String> fixCmdsB=new ArrayList<String>();
        String fixFromDir="/Users/opsuser/LocalSSWQueue/queue_iris/finished/";
        // A new connection and Statement just for this method. The local variable hides the hcr
        // field.
        Statement hcr=HCRConsts.connectHCR().createStatement();
        ResultSet rs = hcr.executeQuery(q);
        int numGone=0;
        while (rs.next())
        {
            String j=rs.getString(1);
            // Each linked jobid whose directory is gone from the finished queue gets a two-hop
            // repair: first copy from a local finished queue to a home directory, then from there
            // back into the finished directory.
            if (!allFinishedSet.contains(j))
            {
                System.out.println("found one missing: "+j);
                numGone++;
                // All first-hop commands are printed before all second-hop commands, so running
                // the output in order has every copy in place before it is pushed on.
                fixCmdsA.add("rsync -av "+fixFromDir+j+" "+"/sanhome/opsuser/");
                fixCmdsB.add("rsync -av /sanhome/opsuser/"+j+" "+this.XSAN_FINISHED_DIR);
            }

        }
        // Counts only the missing jobids. The method prints commands and runs none of them.
        System.out.println("total to do: "+numGone);
        for (String c : fixCmdsA)
        {
            System.out.println(c);
        }
        for (String c : fixCmdsB)
        {
            System.out.println(c);
        }
    }

    /***
     * For obs in the SDO roll period that were not rolled, prints copy commands
     * for the VOE files of the 180615 / 180619 jobids, then the jobids themselves.
     * @throws SQLException 
     */
    private void printBad153DegCutouts() throws SQLException {
        // Observations whose start time lies in a fixed window. Both bounds are exclusive string
        // comparisons against the database value.
        String q="select iris_obsshort, sdo_ssw_jobid from voevents where sdo_ssw_jobid is not null and \"startTime\" > '2018-03-25' "
                + "and \"startTime\" < '2018-04-06'";
        ResultSet rs = hcr.executeQuery(q);
        
        List<String> cpVOECmds=new ArrayList<String>();
        List<String> jobidsForBadList=new ArrayList<String>();
        while (rs.next())
        {
            // Only observations inside the narrower rolled window of wasSDORolledNot180 are kept.
            if (wasSDORolledNot180(rs.getString(1)))
            {
                String jobid=rs.getString(2);
                // Of those, only jobs whose names carry either of two fixed markers are collected.
                // The query guarantees a non-null jobid here.
                if (jobid.contains("ssw_service_180615") || jobid.contains("ssw_service_180619")) 
                {
                    jobidsForBadList.add(jobid);
                    // Copies every VOE xml file from the job's www folder into a backup folder.
                    // The glob needs a shell, so the line is printed rather than passed to exec.
                    cpVOECmds.add("cp /ariel/triton2/ssw/ssw_client/data/"+jobid+"/www/VOE*xml "
                            + "/sanhome/opsuser/BackupAIACubesMar2018/VOECutouts153Deg/");
                }
            }
        }
        rs.close();
        for (String cp : cpVOECmds)
        {
            System.out.println(cp);
        } 
        // The blank lines separate the copy commands from the plain jobid list below it, so each
        // block can be copied on its own.
        System.out.println("\n\n\n");
        for (String j : jobidsForBadList)
        {
            System.out.println(j);
        }
        
       
    }


    /**
     * Writes a script moving the requests of obs from 180328-180404 that were
     * not rolled from the requested dir to the error dir.
     * @throws SQLException 
     * @throws IOException 
     */
    private void cleanupBadRolledRequests() throws IOException, SQLException {
        // Bounds are compared as strings against obsshort, so any obsshort that begins with a
        // value between them sorts inside the range.
        String q="select iris_obsshort, sdo_ssw_jobid from voevents where sdo_ssw_jobid is not null "
                + "and iris_obsshort > '20180328' and iris_obsshort < '20180405'";
        String fname="/sanhome/opsuser/CleanWrongCutoutScript";
        // The script is overwritten on every call.
        BufferedWriter bw=new BufferedWriter(new FileWriter(fname));
        ResultSet rs = hcr.executeQuery(q);
        while (rs.next())
        {
            String obs=rs.getString(1);
            // Of the rows in range, only those that wasSDORolledNot180 accepts have their request
            // moved.
            if (wasSDORolledNot180(obs))
            {
                // Moves the request file from the requested directory of the pool to its error
                // directory.
                String rmCmd="mv "+"/sanhome/data_ops/obspool_1p522/requested/"+rs.getString(2)
                +" "+"/sanhome/data_ops/obspool_1p522/error/";
                bw.write(rmCmd+"\n");
            }
        }
        rs.close();
        bw.close();
        // Only makes the script executable. Running it is left to an operator.
        Runtime.getRuntime().exec("chmod 755 "+fname);
        
        
    }


    /**
     * go over all linked requests and report those whose MAX_FRAMES is not 1000000
     * @throws IOException 
     */
    private void doubleCheckAllFrames() throws IOException, SQLException 
    {
        // Opens a new connection whose Statement is not the shared one.
        String q="select iris_obsshort, sdo_ssw_jobid from voevents where sdo_ssw_jobid is not null";
        ResultSet rs = HCRConsts.connectHCR().createStatement().executeQuery(q);
        int checked=0;
        while (rs.next())
        {
            // The request is found by jobid alone. A null result means it could not be read, and
            // that row is reported and skipped.
            SSWRequestStruct map1 = GenUtil.parseRequestContents(rs.getString(2));
            checked++;
            // Reaching this branch still counts toward checked, so the total includes unreadable
            // requests.
            if (map1 == null)
            {
                System.err.println("can't read request for "+rs.getString(2));
            }
            else
            {
                String frames=map1.allValsRaw.get("MAX_FRAMES");
                // A missing MAX_FRAMES key counts as bad, just like any value other than the
                // literal "1000000".
                if (frames == null || !frames.equals("1000000"))
                {
                    System.out.println("bad frames for "+rs.getString(1)+" : "+frames);
                }
            }
            // Progress is printed every 1000 rows, and the final total is printed after the loop.
            if (checked % 1000 == 0) System.out.println("checked  "+checked);
        }
        rs.close();
        System.out.println("checked  "+checked);
    }


    /**
     * Look at ALL cutout log files in /archive/ssw/ssw_service/queue_iris/logs_data_ops/
     * modified since TIME_THRESH_CUTOUTLOG_INSPECT to examine what's queued, complete,
     * and which jobs hit NRT data. Mostly just here for reference
     * @throws IOException 
     * @throws SQLException 
     * @throws ParseException 
     */
    private void lookAtAllLogFiles() throws IOException, SQLException, ParseException 
    {
        HCRConsts.initDateFormats();
        // Only logs modified after this instant are opened below.
        Date timeThreshDate=HCRConsts.irisObsdirFormat.parse(TIME_THRESH_CUTOUTLOG_INSPECT);
        String logDir="/archive/ssw/ssw_service/queue_iris/logs_data_ops/";
        
        File [] logs=new File(logDir).listFiles();
        Date now = new Date();
        // Lines that show a job switched to an _nrt series or widened its time range. These are
        // treated as signs the cutout may hold near-real-time data.
        String [] nrtLines=new String [] {"| Endtime later than slotted/default( aia.lev1_euv_12s) series end; using _nrt |",
                "| Endtime later than slotted/default( aia.lev1_uv_24s) series end; using _nrt |",
                "No SDO data for this time range(!) - expanding time range +/- 1 day, reduced cadence"};
        // Compared with File.lastModified, which is also milliseconds since the epoch.
        long timeThresh = timeThreshDate.getTime();
        
        int totalStillToGo=0;
        int totalDone=0;
        
        TreeSet<String> allInLog = new TreeSet<String>();
        TreeMap<String,String> thoseWithNRT = new TreeMap<String,String>();
        TreeMap<String,List<String>> allLogfileMap = new TreeMap<String,List<String>>();
        for (File f:logs)
        {
            // Only names containing ".log" are read here, unlike the live scan, which reads every
            // recent file.
            if (f.getName().contains(".log")  && f.lastModified() > timeThresh )
            {
                System.out.println("scanning "+f);
                BufferedReader read=new BufferedReader(new FileReader(f));
                // Per-file state: readingToDoList is true between the "Jobs to process this run:"
                // line and either "Using cp instead of move..." or the first "Processing JobID"
                // line.
                boolean readingToDoList=false;
                int numShouldDo=0;
                int numDoneNow=0;
                String currentJobRunning="";
                while (true)
                {
                    String line = read.readLine();
                    if (line == null) break;
                    // The flag is set before it is tested below, so ssw_service tokens on the
                    // header line itself are counted too.
                    if (line.contains("Jobs to process this run:"))
                    {
                        readingToDoList=true;
                    }
                    // Both end markers are checked before counting, so the line that ends the list
                    // is never counted as queued.
                    if (line.contains("Using cp instead of move..."))
                    {
                        readingToDoList=false;
                    }
                    if (line.contains("Processing JobID"))
                    {
                        readingToDoList=false;
                    }
                    // Every whitespace-separated token containing ssw_service counts as one queued
                    // job, so one line can add several.
                    if (readingToDoList && line.contains("ssw_service"))
                    {
                        for (String p : GenUtil.whitespaceSplit(line))
                        {
                            if (p.contains("ssw_service"))
                            {
                                numShouldDo++;
                            }
                        }
                    }
                    // Each such line marks a job as started and becomes the job that later NRT
                    // lines are blamed on.
                    if (line.contains("Processing JobID"))
                    {
                        readingToDoList=false;
                        for (String p : GenUtil.whitespaceSplit(line))
                        {
                            if (p.contains("ssw_service"))
                            {
                                numDoneNow++;
                                currentJobRunning=p;
                                // A job can show up in several logs, so each job maps to the list
                                // of every log path that started it.
                                if (!allLogfileMap.containsKey(currentJobRunning))
                                {
                                    allLogfileMap.put(currentJobRunning, new ArrayList<String>());
                                }
                                allLogfileMap.get(currentJobRunning).add(f.getAbsolutePath());
                            }
                        }
                    }
                    // make sure we're not in the movie yet
                    if (line.contains("Spawning movie service"))
                    {
                        // After this line, NRT messages belong to the movie step, so they are
                        // printed but attributed to no job.
                        currentJobRunning=null;
                    }
                    for (String ff : nrtLines)
                    {
                        if (line.contains(ff))
                        {
                            // When one job matches several NRT lines, or appears in several logs,
                            // the later match replaces the log path stored for it.
                            if (currentJobRunning != null)
                            {
                                System.out.println("got an NRT line "+line+" after "+currentJobRunning);
                                thoseWithNRT.put(currentJobRunning, f.getAbsolutePath());
                            }
                            else
                            {
                                System.out.println("got an NRT line "+line+" but in the movie step, ignoring");
                            }
                        }
                    }
                    
                    
                }
                read.close();
                // The last started job is taken as still running, so it leaves the done count. For
                // example, 5 queued and 3 started gives 2 done and 3 still to go.
                numDoneNow--;
                System.out.println("queued up "+numShouldDo+" and have done "+numDoneNow);
                
                // The totals are summed across logs but never printed in this method.
                totalStillToGo+=(numShouldDo-numDoneNow);
                totalDone+=numDoneNow;
            }
        }
        
        System.out.println("TOTALS maybe with NRT: "+thoseWithNRT.size() );
        TreeMap<String,String> obsshortsRedo = new TreeMap<String,String>();
        TreeMap<String,Date> obsshortsEndTimes = new TreeMap<String,Date>();
        TreeMap<String,Date> obsshortsStartTimes = new TreeMap<String,Date>();
        // A single prepared query, reused for every NRT job.
        PreparedStatement getObs=HCRConsts.connectHCR().prepareStatement("select iris_obsshort, \"startTime\", \"stopTime\" from voevents where sdo_ssw_jobid = ?");
        for (String j : thoseWithNRT.keySet())
        {
            System.out.println(j);
            try
            {
                getObs.setString(1, j);
                ResultSet rs = getObs.executeQuery();
                // Only the first matching observation is used. A job with no voevents row, or with
                // a null obsshort, drops out of every list below.
                if (rs.next())
                {
                    if (rs.getString(1) != null)
                    {
                        // Keyed by obsshort, so two jobs linked to the same observation leave only
                        // the last one processed.
                        obsshortsRedo.put(rs.getString(1), j);
                        obsshortsStartTimes.put(rs.getString(1), HCRConsts.timeFormatDB.parse(rs.getString(2)));
                        obsshortsEndTimes.put(rs.getString(1), HCRConsts.timeFormatDB.parse(rs.getString(3)));
                    }
                }
                rs.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        // Each flagged pair is checked against its observation's start and stop times, and its
        // newest L2 file is checked for the NRT quality bit.
        for (String o : obsshortsRedo.keySet())
        {
            String jobid = obsshortsRedo.get(o);
            Date obsEndDate = obsshortsEndTimes.get(o);
            Date obsStartDate = obsshortsStartTimes.get(o);
            // closeInspect also fills obsResetQuality and jobidsResetQuality, which this method
            // does not print.
            closeInspect(jobid,o,obsStartDate, obsEndDate);
        }
        System.out.println("File to edit: SDOJobidsKillBadIRISCalibObs.txt");
        System.out.println("emacs /Users/opsuser/workspace/IRIS_RPTSVNDoc/SDOJobidsKillBadIRISCalibObs.txt");
        System.out.println("obsshorts to re-cube - do these before reset jobids?");
        for (String o : obsshortsRedo.keySet())
        {
            System.out.println(o);
        }
        // For each observation, prints the log that reported NRT and then every log that started
        // the same job.
        for (String o : obsshortsRedo.keySet())
        {
            String job = obsshortsRedo.get(o);
            System.out.println(o+" from "+job+" which was in "+thoseWithNRT.get(job));
            System.out.println("others:");
            for (String file : allLogfileMap.get(job))
            {
                System.out.println(file);
            }
        }
        // A bare jobid list, ready to paste into the reset file named above.
        System.out.println("if want to just reset all jobids put these in ");
        for (String o : obsshortsRedo.keySet())
        {
            String job = obsshortsRedo.get(o);
            System.out.println(job);
        }
        System.out.println("emacs /Users/opsuser/workspace/IRIS_RPTSVNDoc/SDOJobidsKillBadIRISCalibObs.txt");
    }
    
    /**
     * check log files in /archive/ssw/ssw_service/queue_iris/logs_data_ops/
     * to examine what's queued, complete, etc since timestamp of action on 
     * cron
     * @throws IOException 
     */
    private void lookAtLiveLogFiles() throws IOException 
    {
        // The same log directory that lookAtAllLogFiles scans.
        String logDir="/archive/ssw/ssw_service/queue_iris/logs_data_ops/";
        
        File [] logs=new File(logDir).listFiles();
        // The threshold below is now minus 7,500,000 ms, which is 125 minutes. Only files touched
        // since then count as live.
        Date now = new Date();
        // only last 125 min
        long timeThresh = now.getTime()-7500000L;
        
        // Summed over the logs that have not reached their completion line.
        int totalStillToGo=0;
        int totalDone=0;
        TreeSet<String> inCurrentDir=new TreeSet<String>();
        TreeSet<String> pendingFromLogs=new TreeSet<String>();
        List<File> toDelete = new ArrayList<File>();
        
        for (File f:logs)
        {
            // Every file is considered, whatever its name, as long as it was modified recently.
            if (f.lastModified() > timeThresh)
            {
                System.out.println("scanning "+f);
                BufferedReader read=new BufferedReader(new FileReader(f));
                boolean readingToDoList=false;
                // The first pass only decides whether the run has finished and whether the log is
                // empty of work. A file is read twice because a BufferedReader cannot be rewound.
                boolean foundDoneFlagWipeAll=false;
                while (true)
                {
                    String line = read.readLine();
                    if (line == null) break;
                    // The run-summary line ends a run. A finished log contributes no pending jobs
                    // and no counts.
                    if (line.contains("go_ssw_service") && line.contains("took") 
                            && line.endsWith("minutes to run") )
                    {
                        foundDoneFlagWipeAll=true;
                    }
                    // Logs reporting an empty queue are collected and deleted after the scan.
                    if (line.contains("No pending jobs in Q"))
                    {
                        toDelete.add(f);
                    }
                }
                read.close();
                // Reopened for the second pass, which is needed only when the completion line was
                // not found.
                read=new BufferedReader(new FileReader(f));
                // Only runs still in progress are counted.
                if (!foundDoneFlagWipeAll)
                {
                    int numShouldDo=0;
                    int numDoneNow=0;
                    String currentJobRunning="";
                    while (true)
                    {
                        String line = read.readLine();
                        if (line == null) break;
                        if (line.contains("Jobs to process this run:"))
                        {
                            readingToDoList=true;
                        }
                        if (line.contains("Using cp instead of move..."))
                        {
                            readingToDoList=false;
                        }
                        if (line.contains("Processing JobID"))
                        {
                            readingToDoList=false;
                        }
                        // Queued jobs enter pendingFromLogs, and each "Processing JobID" line
                        // takes its job back out.
                        if (readingToDoList && line.contains("ssw_service"))
                        {
                            for (String p : GenUtil.whitespaceSplit(line))
                            {
                                if (p.contains("ssw_service"))
                                {
                                    numShouldDo++;
                                    System.out.println("adding jobid from line "+line);
                                    pendingFromLogs.add(p);
                                }
                            }
                        }
                        // currentJobRunning ends up as the last job that started in this log.
                        if (line.contains("Processing JobID"))
                        {
                            readingToDoList=false;
                            for (String p : GenUtil.whitespaceSplit(line))
                            {
                                if (p.contains("ssw_service"))
                                {
                                    numDoneNow++;
                                    // Removing a started job keeps pendingFromLogs to jobs that
                                    // have not begun yet.
                                    pendingFromLogs.remove(p);
                                    currentJobRunning=p;
                                }
                            }
                        }
                    }
                    read.close();
                    // As in the historical scan, the last started job is counted as still running,
                    // not as done.
                    numDoneNow--;
                    // The running job is added back as pending, because it still has an entry in
                    // CURRENT_DIR.
                    pendingFromLogs.add(currentJobRunning);
                    System.out.println("queued up "+numShouldDo+" and have done "+numDoneNow);
                    
                    totalStillToGo+=(numShouldDo-numDoneNow);
                    totalDone+=numDoneNow;
                }
            }
        }
        
        // Both totals come only from logs without a completion line.
        System.out.println("Level 1 cutouts:  TOTALS DONE in active threads: "+totalDone+
                "\nand in progress: "+totalStillToGo);
        System.out.println("cd /archive/ssw/ssw_service/queue_iris/logs_data_ops/");
        // The prompt says "would erase", but delete() runs here, and its boolean result is not
        // checked.
        for (File del:toDelete)
        {
            System.out.println("would erase: "+del);
            del.delete();
        }
        File curDir=new File(this.CURRENT_DIR);
        // Every entry of the current queue, used for the comparison with the jobs pending in the
        // logs.
        for (String name : curDir.list())
        {
            inCurrentDir.add(name);
        }
        
        // In the current queue but pending in no live log. For example, a current directory
        // holding {a, b} and pending {b, c} gives {a} here and {c} in the next set.
        TreeSet<String> inCurDirNotLogs = new TreeSet<String>();
        inCurDirNotLogs.addAll(inCurrentDir);
        inCurDirNotLogs.removeAll(pendingFromLogs);
        
        // Jobs a live log still expects that are no longer in the current queue. These are only
        // printed.
        TreeSet<String> inLogsNotCurDir = new TreeSet<String>();
        inLogsNotCurDir.addAll(pendingFromLogs);
        inLogsNotCurDir.removeAll(inCurrentDir);
        
        // Printed only when not empty, so a clean run shows no header.
        if (!inLogsNotCurDir.isEmpty())
        {
            System.out.println("\n\ninLogsNotCurDir:");
            for (String s:inLogsNotCurDir)
            {
                System.out.println(s);
            }
        }

        
        // Jobs left in the current queue with no live run holding them are the ones to re-stage.
        if (!inCurDirNotLogs.isEmpty())
        {
            System.out.println("\n\ninCurDirNotLogs:");
            List<String> requeues = new ArrayList<String>();
            for (String s:inCurDirNotLogs)
            {
                System.out.println(s);
                // The mv commands are printed for copy and paste and are never run here.
                String cmd="mv "+this.CURRENT_DIR+"/"+s+" "+this.L1_STAGING_DIR;
                requeues.add(cmd);
            }
            System.out.println("\nto retry, re-stage these by copy/paste following commands\n");
            for (String r : requeues)
            {
                System.out.println(r);
            }
        }
    }
    /***
     * prints removal commands for the list2 files of the jobids in the first reset list,
     * and deletes the iris_aia_cutouts rows of the jobids in both reset lists
     * @throws IOException
     * @throws SQLException 
     */
    private void removeL2DoneRecs() throws IOException, SQLException 
    {
        // Lines of the first file are bare jobids, and each one also gets a printed rm command for
        // its list2 files.
        String file1="/Users/opsuser/workspace/IRIS_RPTSVNDoc/ResetL2Lists1.txt";
        BufferedReader read=new BufferedReader(new FileReader(file1));
        TreeSet<String> jobsStrikeCutoutTable = new TreeSet<String>();
        while (true)
        {
            String line = read.readLine();
            if (line == null) break;
            // Lines without ssw_service are ignored, so blank lines and comments in the list are
            // harmless.
            if (line.contains("ssw_service"))
            {
                System.out.println("rm -f /ariel/triton2/ssw/ssw_client/data/"+line.trim()+"/*list2");
                jobsStrikeCutoutTable.add(line.trim());
                
            }
        }
        read.close();
        // Lines of the second file are log names. Removing the prefix and the ".log" text leaves
        // the jobid.
        String file2="/Users/opsuser/workspace/IRIS_RPTSVNDoc/ResetL2Lists2.txt";
        read=new BufferedReader(new FileReader(file2));
        while (true)
        {
            String line = read.readLine();
            if (line == null) break;
            if (line.contains("ssw_service"))
            {
                // replace removes every occurrence of the prefix, not only the leading one.
                String piece=line.trim().replace("./ssw_service_l1p522_","");
                // replaceAll reads ".log" as a regular expression, so any character followed by
                // "log" is removed, not only the literal suffix.
                String job=piece.replaceAll(".log", "");
                jobsStrikeCutoutTable.add(job);
            }
        }
        read.close();
       
        
        // Unlike the printed rm commands, these deletes run against the database at once, one row
        // set per jobid in sorted order.
        PreparedStatement deleter=HCRConsts.connectHCR().prepareStatement("delete from iris_aia_cutouts where sdo_ssw_jobid = ?");
        for (String j : jobsStrikeCutoutTable)
        {
            // The literal SQL text is only printed as a record. The prepared statement below does
            // the actual delete.
            String update="delete from iris_aia_cutouts where sdo_ssw_jobid = '"+j+"';";
            System.out.println(update);
            deleter.setString(1, j);
            deleter.executeUpdate();
        }
    }

    /**
     * 
     * @param number - number of jobs to queue up
     * @param isNonSymlink - recreate the empty data dir on triton after clearing it
     * @throws IOException
     */
    public void dataOpsMoveFromStagingDir(int number,boolean isNonSymlink) throws IOException 
    {
        File candidates=new File(this.L1_STAGING_DIR);
        
        // The filter decides which staged entries count as requests. listFiles returns null when
        // the directory is missing, and the next line would then throw.
        File [] jobs=candidates.listFiles(new SSWRequestFilter());
        // Clamps the request, so asking for 10 jobs with 4 staged moves 4.
        if (number > jobs.length) number = jobs.length;
        Date cutoffHMI=new Date();
        cutoffHMI.setTime(cutoffHMI.getTime()-(30L*24L*3600L*1000L));

        // make sure that it's not already running somewhere to be careful
        if (number == 1)
        {
            // The running-jobs guard applies only to single-job calls made on one particular host.
            // A failure inside it is printed, and the move goes ahead.
            try
            {
                String host=HCRConsts.getHostname();
                if (host.contains("kona"))
                {
                    System.out.println("starting at "+new Date());
                    System.out.println("cron check of lsof file to see if should run");
                    // At six or more distinct open log files the call exits without moving
                    // anything.
                    int maxNum=6;
                    // Each line of this listing is split on whitespace, and its last field is
                    // taken as an open file path.
                    BufferedReader read=new BufferedReader(new FileReader("/sanhome/data_ops/lsof_redotrack/KonaIRISAIAList.txt"));
                    TreeSet<String> distinctJobs=new TreeSet<String>();
                    while (true)
                    {
                        String line=read.readLine();
                        if (line == null) 
                        {
                            break;
                        }
                        String [] parts=GenUtil.whitespaceSplit(line.trim());
                        // Lines with three fields or fewer cannot hold a path, so they are
                        // skipped.
                        if (parts == null || parts.length <=3) continue;
                        String possFile=parts[parts.length-1];
                        // Distinct paths are counted, so the same log opened by several processes
                        // counts once.
                        if (possFile.contains("go_ssw_service_doq_iris.log"))
                        {
                            distinctJobs.add(possFile);
                        }
                    }
                    read.close();
                    System.out.println("got poss files already running:");
                    for (String f:distinctJobs)
                    {
                        System.out.println(f);
                    }
                    if (distinctJobs.size() >= maxNum)
                    {
                        System.out.println("found too many running, exiting");
                        return;
                    }
                
                }
            }
            catch (Exception e)
            {
                System.out.println("got exception "+e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Takes the first number entries in the order listFiles returned them, which is not
        // guaranteed to be sorted.
        for (int i=0 ; i < number;i++)
        {
            try
            {

                 // Only the first line of the request is read, and it is parsed as a check. A
                 // failure is printed, and the move below still happens.
                 BufferedReader read = new BufferedReader(new FileReader(jobs[i].getAbsolutePath()));
                 String line=read.readLine();
                 read.close();

                 GenUtil.parseRequestContentsString(line, jobs[i].getName());
                 
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Moving the request into the requested directory is what enqueues it.
            String cmd="mv "+jobs[i].getAbsolutePath()+" "+REQUEST_DIR;
            
            
            
            System.out.println("running: "+cmd);
            // Not waited for, so the move may still be running when the clean-up commands start.
            Runtime.getRuntime().exec(cmd);
            String j=jobs[i].getName();
            System.out.println("trying to clear symlink/empty dirs for "+j);
            try
            {
                // Clears any earlier data directory or symlink for this job on each volume.
                // waitFor keeps these steps in order.
                Runtime.getRuntime().exec("rm -rf "+this.MOVIEBASE_OBERON+j).waitFor(); 
                Runtime.getRuntime().exec("rm -rf "+this.MOVIEBASE_MIMAS+j).waitFor(); 
                Runtime.getRuntime().exec("rm -rf "+this.MOVIEBASE_VESTA+j).waitFor(); 
                Runtime.getRuntime().exec("rm -rf "+this.MOVIEBASE_EROS+j).waitFor(); 
                // A plain rm on the primary base path removes a leftover symlink or file that the
                // earlier step did not.
                Runtime.getRuntime().exec("rm "+this.MOVIEBASE_OBERON+j).waitFor();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Only on non-symlink locations is an empty directory recreated, so the new job has a
            // place to write.
            if (isNonSymlink)
            {
                System.out.println("restoring empty dir on triton for "+j);
                // Not waited for. The command runs after the primary-volume path has been cleared.
                Runtime.getRuntime().exec("mkdir "+this.MOVIEBASE_OBERON+j);
            }
        }
        
       
    }
    
    private void reStageFromCrashedLogfile(String logpath) throws IOException
    {
        // Set by a crash line in the log, or by the log going untouched for more than six hours.
        boolean foundCrash = false;
        boolean readingToDoList=false;
        File timeTest = new File(logpath);
        long nowTime = new Date().getTime();
        // 21,600,000 ms is six hours. A missing file skips this test, and the FileReader below
        // then throws FileNotFoundException.
        if (timeTest.exists() && nowTime - timeTest.lastModified() > 21600000L)
        {
            System.out.println("file older than 6 hrs, so marking as dead");
            foundCrash=true;
        }
        // Remains null when no job ever started, so there is nothing extra to re-stage.
        String lastJobStarted=null;
        BufferedReader read= new BufferedReader(new FileReader(logpath));
        TreeSet<String> jobsToMove=new TreeSet<String>();
        while (true)
        {
            String line = read.readLine();
            if (line == null) break;
            // Either marker anywhere in the log counts as a crash, whatever position it has.
            if (line.contains("Execution halted at"))
            {
                foundCrash=true;
            }
            if (line.contains("Killed"))
            {
                foundCrash=true;
            }
            // Same to-do list markers as the log scans. Jobs listed inside it are candidates to
            // move.
            if (line.contains("Jobs to process this run:"))
            {
                readingToDoList=true;
            }
            if (line.contains("Using cp instead of move..."))
            {
                readingToDoList=false;
            }
            
            // Every ssw_service token on a listed line is added, so one line can name several
            // jobs.
            if (readingToDoList && line.contains("ssw_service"))
            {
                for (String p : GenUtil.whitespaceSplit(line))
                {
                    if (p.contains("ssw_service"))
                    {
                        jobsToMove.add(p);
                    }
                }
            }
            
             // A job that started is no longer waiting and is taken out. The most recent one is
             // remembered, because it may have died mid-run.
             if (line.contains("Processing JobID"))
            {
                readingToDoList=false;
                for (String p : GenUtil.whitespaceSplit(line))
                {
                    if (p.contains("ssw_service"))
                    {
                        // started
                        System.out.println("taking out "+p+" because in log as started");
                        // Removal happens in the order the lines appear, so a job listed and
                        // started earlier never survives to the move.
                        jobsToMove.remove(p);
                        lastJobStarted=p;
                    }
                }
            }
        }
        read.close();
        // Without crash evidence nothing moves, even when listed jobs never started.
        if (foundCrash)
        {
            System.out.println("adding job "+lastJobStarted+" b/c it probably started and didn't finish");
            // For example, with {a, b, c} listed, a and b started, and a Killed line, b and c are
            // moved back to staging.
            if (lastJobStarted != null)
            {
                jobsToMove.add(lastJobStarted);
            }
            // Each move goes from the current queue to the staging directory.
            for (String j : jobsToMove)
            {
                String cmd="mv /archive/ssw/ssw_service/queue_iris/current/"+j+" "+"/sanhome/data_ops/StageResubmitL1Cutouts/";
                System.out.println("running: "+cmd);
                // Not waited for. Each mv runs as its own process.
                Runtime.getRuntime().exec(cmd);
            }
        }
        else
        {
            // Covers a run that is still alive or that ended cleanly.
            System.out.println("did not find a crash/death line, so not moving any");
        }
        
        
    }


    /**
     * writes a script to rmdir / rm the data dirs on all volumes for every 
     * job in the staging dir, since those jobs are restarting
     * @throws IOException 
     */
    private void makeWipeBadDataDirsFromStaging() throws IOException
    {
        // list returns null when the staging directory is missing, and the loop would then throw.
        String [] jobids=new File(this.L1_STAGING_DIR).list();
        List<String> cmds=new ArrayList<String>();
        for (String j:jobids)
        {
            // Only job entries get commands. Other files in staging are ignored.
            if (j.startsWith("ssw_service"))
            {
                // The same four volumes are checked for every job.
                String [] volumes=new String [] {"/triton/ssw/ssw_client/data/","/mars/ssw_just_ssw_client/ssw_client/data/","/kale/ssw/ssw_client/data/","/vesta/ssw/ssw_client/data/"};
                for (String v : volumes)
                {
                    // rmdir removes only an empty directory and rm only a symlink or file, so data
                    // directories that still hold files survive the script.
                    cmds.add("rmdir "+v+j);
                    cmds.add("rm "+v+j);
                }
            }
        }
        // The script is only written and made executable here. Its path is printed so an operator
        // can run it.
        String script="/sanhome/opsuser/clearServiceScript";
        BufferedWriter bw = new BufferedWriter(new FileWriter(script));
        for (String c : cmds)
        {
            bw.write(c+"\n");
        }
        bw.close();
        // Sets the script mode so it can be run directly.
        Runtime.getRuntime().exec("chmod 755 "+script);
        System.out.println(script);
    }
    
    private void trimDownStagingDirXemaFinished() throws IOException
    {
        // Compares staged requests against the local pipeline copy by name only.
        File [] reqs=new File(this.L1_STAGING_DIR).listFiles();
        List<String> copyToXemaFinished=new ArrayList<String>();
        List<String> rms=new ArrayList<String>();
        for (File r : reqs)
        {
            // A staged request that has a file of the same name in the local pipeline directory is
            // taken as a duplicate.
            String doneFile = "/Users/opsuser/LocalSSWQueue/iris_aia_pipeline/"+r.getName();
            File doneCheck = new File(doneFile);
            // Duplicates are only scripted into a move to a holding directory, not deleted.
            if (doneCheck.exists())
            {
                System.out.println("duplicate request in "+doneCheck.getAbsolutePath());
                rms.add("mv "+r.getAbsolutePath()+"  /sanhome/data_ops/ProbDuplicateJobids/");
            }
            
        }
        System.out.println("\n\nGot "+rms.size()+" probably duplicate");
        // Overwrites CLEANUP_SCRIPT with only this pass's moves.
        BufferedWriter scriptWrite=new BufferedWriter(new FileWriter(CLEANUP_SCRIPT));
        for (String r:rms)
        {
            scriptWrite.write(r+"\n");
        }
        scriptWrite.close();
        // The script is made executable but not run.
        Runtime.getRuntime().exec("chmod 755 "+CLEANUP_SCRIPT);
    }


    private void checkStagingDir() {
        // list returns null when the staging directory is missing, and the loop would then throw.
        String [] reqs=new File(this.L1_STAGING_DIR).list();
        for (String r : reqs)
        {
            // Only job entries are looked up.
            if (r.startsWith("ssw_service"))
            {
                String path = "/oberon/ssw/ssw_service/data/"+r;
                File dir=new File(path);
                // An absent data directory means the job can start with nothing to clean.
                if (!dir.exists())
                {
                    System.out.println("no "+path+" at all, good to go");
                }
                else
                {
                    // Only a non-empty directory is reported. An existing empty directory prints
                    // nothing.
                    String [] contents=dir.list();
                    if (contents.length > 0) System.out.println(path+" has "+contents.length+" things");
                }
            }
            
        }

    }


    private void trimDownStagingDir() throws IOException, SQLException
    {
        // A separate connection and Statement for this method. The local variable hides the hcr
        // field.
        Statement hcr=HCRConsts.connectHCR().createStatement();
        File [] reqs=new File(this.L1_STAGING_DIR).listFiles();
        TreeSet<String> allXemaJobIds=new TreeSet<String>();
        File [] dirsCheckA=new File(SRCDIR).listFiles();
        File[] dirsCheckB = new File(this.CURRENT_DIR).listFiles();
        Set<String> coveredObsshorts=new TreeSet<String>();
        // Observations whose jobs finished level 1 after a fixed cutoff count as already covered.
        ResultSet rs=hcr.executeQuery("select iris_obsshort from voevents where sdo_ssw_jobid in (select "
                + "sdo_ssw_jobid  from iris_aia_cutouts where irisaia_cutout_level1_doneat is not null "
                + "and irisaia_cutout_level1_doneat  > '2018-06-13')");
        while (rs.next())
        {
            coveredObsshorts.add(rs.getString(1));
        }
        System.out.println("got "+coveredObsshorts.size()+" from db");
        List<String> copyToXemaFinished=new ArrayList<String>();
        // Observations with a request in the current queue are also covered, since those jobs are
        // already under way.
        for (File f : dirsCheckB)
        {
            String o = this.getObsshort(f.getAbsolutePath());
            if (o != null)
            {
                coveredObsshorts.add(o);
            }
        }
        System.out.println("got "+coveredObsshorts.size()+" from db plus "+this.CURRENT_DIR);
        // SRCDIR requests are added only for names that sort after a fixed jobid in plain string
        // order.
        for (File f : dirsCheckA)
        {
            // getObsshort opens every entry with FileReader, so a subdirectory here would throw
            // and end the method.
            if (f.getName().compareTo("ssw_service_170516") > 0)
            {
                String o = this.getObsshort(f.getAbsolutePath());
                if (o != null)
                {
                    coveredObsshorts.add(o);
                }
            }
        }
        System.out.println("got "+coveredObsshorts.size()+" after adding "+SRCDIR);
        List<String> rms=new ArrayList<String>();
        // A staged request is a duplicate when its observation is already covered by any of the
        // three sources above.
        for (File f : reqs)
        {
            String obsshort=this.getObsshort(f.getAbsolutePath());
            // Requests whose observation tag cannot be parsed are never scripted.
            if (obsshort != null && coveredObsshorts.contains(obsshort))
            {
                System.out.println("duplicate "+obsshort+" in "+f.getAbsolutePath());
                rms.add("mv "+f.getAbsolutePath()+"  /sanhome/data_ops/ProbDuplicateJobids/");
            }
        }
        System.out.println("\n\n");
        for (String xema : copyToXemaFinished)
        {
            System.out.println(xema);
        }
        System.out.println("\n\nGot "+rms.size()+" probably duplicate");
        // Overwrites CLEANUP_SCRIPT, the same path the name-based trim uses.
        BufferedWriter scriptWrite=new BufferedWriter(new FileWriter(CLEANUP_SCRIPT));
        for (String r:rms)
        {
            scriptWrite.write(r+"\n");
        }
        scriptWrite.close();
        Runtime.getRuntime().exec("chmod 755 "+CLEANUP_SCRIPT);
        
    }

    /**
     * Parse request for obsshort tag - will need updating as new request forms used.
     * returns null if issue
     * @throws IOException
     */
    public static String getObsshort(String reqFile) throws IOException 
    {
        // Only the first line is read, so a request written over several lines parses as its first
        // line alone.
        BufferedReader r = new BufferedReader(new FileReader(reqFile));
        String contents = r.readLine();
        r.close();
        String obsshort = null;
        try
        {
            // Only requests carrying both markers are parsed. Anything else returns null.
            if (contents != null && contents.contains("DESCRIPTION=IRIS%20") && contents.contains("MAX_FRAMES=1000000"))
            {
                // For example, first line "...DESCRIPTION=IRIS%20A_B_C%20rest&OBSTITLE=..." leaves
                // "A_B_C%20rest&OBSTITLE=..." here, and the tag becomes "A_B_C".
                String piece = contents.substring(contents.indexOf("DESCRIPTION=IRIS%20"));
                piece=piece.replace("DESCRIPTION=IRIS%20","");
                // The first %20 after the tag ends it. When there is none, the OBSTITLE parameter
                // ends it instead.
                if (piece.contains("%20"))
                {
                    obsshort = piece.substring(0 , piece.indexOf("%20"));
                }
                else if (piece.contains("&OBSTITLE="))
                {
                    // With neither delimiter, obsshort stays null.
                    obsshort = piece.substring(0 , piece.indexOf("&OBSTITLE="));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Null also results when the substring calls fail, since that exception is printed and
        // swallowed.
        return obsshort;
    }

    public void makeSureDataOpsOwns() throws IOException 
    {        
        // The three queue directories whose jobs may have data directories.
        List<String> srcDirs=new ArrayList<String>();
        srcDirs.add(this.CURRENT_DIR);
        srcDirs.add(this.L1_STAGING_DIR);
        srcDirs.add(this.REQUEST_DIR);
        String chownScript="/sanhome/opsuser/ChownDataOps";
        BufferedWriter writeChown = new BufferedWriter(new FileWriter(chownScript));
                
        // Every job in any of the three directories gets a chown line for its data directory.
        for (String requestDir : srcDirs)
        {
            String [] reqs=new File(requestDir).list();
            for (String req : reqs)
            {
                // A job present in two directories gets two identical lines, and chown runs twice
                // on it.
                if (req.startsWith("ssw_service"))
                {
                    writeChown.write("chown -v data_ops /triton/ssw/ssw_client/data/"+req+"\n");
                }
            }
        }
        writeChown.close();
        // The script is written and made executable but not run.
        Runtime.getRuntime().exec("chmod 755 "+chownScript);
        
    }
    
    public void rewriteReduceMovieFrames() throws IOException 
    {        
        // The listing below throws NullPointerException when the current directory cannot be read.
        String curdir=this.CURRENT_DIR;
        String destdir="/sanhome/opsuser/StageResubmitL1Cutouts/";
        File[] toProcess=new File(curdir).listFiles();
        System.out.println("will try "+toProcess.length+" files");
        for (File f : toProcess)
        {
            if (f.getName().contains("ssw_service"))
            {

            }
        }
    }

    public void previewCurrentDir() throws SQLException 
    {
        String curdir=this.CURRENT_DIR;
        // The destination the printed move commands use for holding suspected duplicates.
        String holdDir="/archive/ssw/ssw_service/queue_iris/apparentlyDuplicate/";
        File[] candidates=new File(curdir).listFiles();
        // Prepared once and reused for each request in the current queue.
        PreparedStatement ps=HCRConsts.connectHCR().prepareStatement("select sdo_ssw_jobid from "
                + "voevents where iris_obsshort = ?");
        List<String> deletes = new ArrayList<String>();
        List<String> mvs = new ArrayList<String>();
        int counter=0;
        // Each file is handled inside its own try, so one unreadable request does not stop the
        // scan.
        for (File f : candidates)
        {
            try
            {
                // Progress is printed every 50 requests.
                if (counter % 50 == 0) {System.out.println("on number "+counter);}
                String o=this.getObsshort(f.getAbsolutePath());
                if (o != null)
                {
                    ps.setString(1,o);
                    ResultSet rs=ps.executeQuery();
                    // Only the first voevents row for the observation is compared.
                    if (rs.next())
                    {
                        String otherJobid = rs.getString(1);
                        // A duplicate needs a different jobid already linked that also sorts after
                        // a fixed jobid, so links to older jobs do not mark the queued request.
                        if (otherJobid != null && !otherJobid.equals(f.getName()) && otherJobid.compareTo("ssw_service_170513") > 0)
                        {
                            System.out.println("looks like duplicate in queue curent "+f.getName()+" when "+o+" already has "+otherJobid);
                            deletes.add("rm -f "+f.getAbsolutePath());
                            mvs.add("mv "+f.getAbsolutePath()+" "+holdDir);
                        }
                    }
                }

                // Not reached when an exception is thrown, so the progress count skips failed
                // files.
                counter++;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        for (String d:deletes)
        {
            System.out.println(d);
        }
        for (String m:mvs)
        {
            System.out.println(m);
        }

    }
    
    int toPurge = 0;
    /**
     * Number of successful doLink updates in this object. go compares it with MAX_BATCH.
     */
    int toLink = 0;
    /**
     * Written by go from killList. Each removal is echoed before it runs.
     */
    public static final String PURGESCRIPT = "/sanhome/data_ops/EraseBadIrisCutoutsScript";
    /**
     * Written by doScriptEraseDuplicates.
     */
    public static final String PURGESCRIPT_DUP = "/sanhome/data_ops/EraseDupIrisCutoutsScript";
    /**
     * Written by go from ingestCommands.
     */
    public static final String INGESTSCRIPT = "/sanhome/data_ops/PutIRISCutoutsInHCR";
    /**
     * go skips every job name that sorts before this one.
     */
    public static final String MINCARE = "ssw_service_160501";
    public static final String MIN_KALE_SYMLINK = "ssw_service_171103";
    /**
     * Jobs sorting after this name are spared from the purge script. It also decides which
     * replaced jobs may be backed up rather than killed.
     */
    public static final String MINGOOD = "ssw_service_170513";
    /**
     * An older candidate that still sorts after this name triggers a warning that it may replace
     * finished work.
     */
    public static final String MAXKILL = "ssw_service_180510";
    public static final String MININGEST = "ssw_service_180210";
    /**
     * Prepared only in go. doLink uses it, so calling doLink before go throws
     * NullPointerException.
     */
    private PreparedStatement updater;
    /**
     * Jobs to erase. Filled by go and, as a side effect, by isRequestGood. Only names not after
     * MINGOOD reach the purge script.
     */
    private TreeSet<String> killList = new TreeSet<String>();
    /**
     * Older candidates spared from erasing because their data directory has at least 30 L2 FITS
     * files.
     */
    private TreeSet<String> backupList = new TreeSet<String>();
    /**
     * Shared Statement opened by the constructor.
     */
    private Statement hcr;

    /**
     * Base path of each job's data directory. Every existence check, file count and purge command
     * uses it.
     */
    public static final String MOVIEBASE_OBERON = "/ariel/triton2/ssw/ssw_client/data/";
    public static final String MOVIEBASE_KALE = "/kale/ssw/ssw_client/data/";
    public static final String MOVIEBASE_MIMAS = "/mimas/ssw/ssw_client/data/";
    public static final String MOVIEBASE_VESTA = "/vesta/ssw/ssw_client/data/";
    public static final String MOVIEBASE_EROS = "/eros/ssw/ssw_client/data/";
    
    
    
   
    private void go() throws SQLException, IOException, ParseException 
    {
        try
        {
            // On either of two particular hosts the request source changes. When the hostname
            // lookup fails, the default stays.
            String host=HCRConsts.getHostname();
            if (host.contains("karmeliet") || host.contains("thor"))
            {
                SRCDIR="/data1/iris_queue/finished/";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        System.out.println("starting run at "+new Date());
        
        
        TreeSet<String> alreadyIn = new TreeSet<String>();
        TreeSet<String> allObsShorts = new TreeSet<String>();
        TreeMap<String,String> linkedObsShorts = new TreeMap<String,String>();
        // A new connection, separate from the constructor's. The updater prepared on it belongs to
        // this run.
        Connection conn=HCRConsts.connectHCR();
        Statement hcr=conn.createStatement();
        
        
        List<String> clearJobidObsshorts=new ArrayList<String>();
        
        // Linking also sets iris_processed to false, so the observation is picked up again with
        // the new job. The statement updates every row with that obsshort.
        updater=conn.prepareStatement("update voevents set iris_processed = false, sdo_ssw_jobid = ? where "
                + "iris_obsshort = ?");
        
        // Jobids linked anywhere. A candidate already among them is skipped.
        ResultSet rs=hcr.executeQuery("select distinct sdo_ssw_jobid from voevents where sdo_ssw_jobid is not null");
        while (rs.next())
        {
            alreadyIn.add(rs.getString(1));
        }
        rs.close();
        // Processed observations. An obsshort missing from this set sends its candidate into the
        // time-shift search.
        rs=hcr.executeQuery("select iris_obsshort from voevents where iris_processed = true and iris_obsshort is not null");
        while (rs.next())
        {
            allObsShorts.add(rs.getString(1));
            
        }
        rs.close();
        // Processed observations that already have a job, mapped to that jobid. The map is read
        // but not changed while the loop runs.
        rs=hcr.executeQuery("select iris_obsshort, sdo_ssw_jobid from voevents where iris_processed = true "
                + "and sdo_ssw_jobid is not null and iris_obsshort is not null");
        while (rs.next())
        {
            linkedObsShorts.put(rs.getString(1),rs.getString(2));
        }
        rs.close();
        
        System.out.println("start stats: "+alreadyIn.size()+" : "+allObsShorts.size()+" "+linkedObsShorts.size());
        
        File [] candidates;
        // Long literals are needed: 60 days is 5,184,000,000 ms, which is more than an int can
        // hold.
        if (!this.doFullSet)
        {
        	// looking back over 60 days
        	Date sixtyDays = new Date();
        	sixtyDays.setTime(sixtyDays.getTime()-(60L*24L*3600L*1000L));
        	candidates=new File(SRCDIR).listFiles(new LastModifiedFileFilter(sixtyDays));
        }
        else
        {
        	// complete file set
        	candidates=new File(SRCDIR).listFiles();
        }
        
        // Sorted names. The descending walk below visits the highest names first, so when
        // MAX_BATCH is hit the lower-sorting candidates are the ones left over.
        TreeSet<String> cSort=new TreeSet<String>();
        List<String> ingestCommands=new ArrayList<String>();
        for (File f : candidates)
        {
            cSort.add(f.getName());
        }
        // Fields ignored when deciding whether two requests are equivalent.
        List<String> equivalentFields = new ArrayList<String>();
        equivalentFields.add("QUEUE_NAME");
        System.out.println("going to examine "+cSort.size()+" items from "+SRCDIR);
        List<String> ingestIRISCommands=new ArrayList<String>();
        for (String c : cSort.descendingSet())
        {
            
            // The cheap name filters run first. They skip names sorting before MINCARE, names
            // ending in hmi, names with a dot, and names that are not jobs.
            if (c.compareTo(this.MINCARE) < 0) continue;
            
            if (c.endsWith("hmi")) continue;
            String obsshort;
            String ingest="";
            
            if (c.contains(".")) continue;
            if (!c.startsWith("ssw_service")) continue;
            // Requires the job's data directory under MOVIEBASE_OBERON, so jobs with no output are
            // never linked.
            if (!isRequestStillHere(c)) continue;
            // Jobs already linked to any observation are left alone.
            if (alreadyIn.contains(c)) continue;
            
            
            // Reads the request's first line. An IOException here leaves go, since the try starts
            // only after this point.
            BufferedReader r = new BufferedReader(new  FileReader(SRCDIR+File.separator+c));
            String contents= r.readLine();
            r.close();
            try
            {
                // The same tag parsing as getObsshort, written inline.
                if (contents != null && contents.contains("DESCRIPTION=IRIS%20") && contents.contains("MAX_FRAMES=1000000"))
                {
                    
                    
                    
                    System.out.println("checking on: "+c);
                    String piece = contents.substring(contents.indexOf("DESCRIPTION=IRIS%20"));
                    piece=piece.replace("DESCRIPTION=IRIS%20","");
                    obsshort=null;
                    if (piece.contains("%20"))
                    {
                        obsshort = piece.substring(0 , piece.indexOf("%20"));
                    }
                    else if (piece.contains("&OBSTITLE="))
                    {
                        obsshort = piece.substring(0 , piece.indexOf("&OBSTITLE="));
                    }
                    if (obsshort != null) 
                    {
                        // Three cases follow: the tag is not a processed observation, the
                        // observation is already linked, or it is processed but still unlinked.
                        if (!allObsShorts.contains(obsshort))
                        {
                            System.out.println(c+" has nonexistent obs tag "+obsshort);
                            // The date part is everything before the last underscore. For example
                            // "A_B_C" gives "A_B", which must parse with irisObsdirFormat.
                            String dateStr=obsshort.substring(0,obsshort.lastIndexOf("_"));
                            Date temp=HCRConsts.irisObsdirFormat.parse(dateStr);
                            // look +- 20 minutes
                            Date qDate=new Date();
                            // When a level2 directory exists for the tag, an ingest command is
                            // queued. The commands run after the loop.
                            File dir=new File(GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort));
                            if (dir.exists() && dir.isDirectory())
                            {
                            	String cmd = "java -jar /sanhome/opsuser/coverage_ingest.jar "+dir.getAbsolutePath()+"/www/";
                            	System.out.println("would run command "+cmd);
                            	ingestIRISCommands.add(cmd);
                            }

                            // Searches up to 1200 seconds either side of the tagged time. Two
                            // specific observations use narrower windows.
                            int secMove=20*60;
                            if (obsshort.endsWith("_3640511704"))
                            {
                                secMove=60;
                            }
                            if (obsshort.endsWith("_3420259149"))
                            {
                                secMove=120;
                            }
                            // One second per step, from -secMove to secMove-1. The default window
                            // tries 2400 shifted tags.
                            for (int i=secMove*-1 ; i < secMove ;i++)
                            {
                                // i*1000 fits in an int, since the largest shift is 1,200,000 ms.
                                qDate.setTime(temp.getTime()+(i*1000));
                                String possObsShort=obsshort.replace(dateStr, HCRConsts.irisObsdirFormat.format(qDate));
                                // A shifted tag that is a processed observation is a match.
                                // Several matches in one window each get linked.
                                if (allObsShorts.contains(possObsShort))
                                {
                                    // An unlinked match is linked to this candidate. A linked
                                    // match is a collision.
                                    if (!linkedObsShorts.containsKey(possObsShort))
                                    {
                                        System.out.println("\n** would replace "+obsshort+" with "+possObsShort+" for service "+c+"**\n");
                                        doLink(c,possObsShort);
                                    }
                                    else
                                    {
                                        System.out.println("*** COLLISION between timeshift and newer one ****");
                                        System.out.println("wanted to link "+possObsShort+" for service "+c+" but it has "+linkedObsShorts.get(possObsShort));
                                        // On a collision, an older candidate is marked for
                                        // erasing. The observation is always listed for an
                                        // optional unlink.
                                        if (c.compareTo(MINGOOD) < 0)
                                        {
                                            killList.add(c);
                                        }
                                        clearJobidObsshorts.add(possObsShort);
                                    }
                                }
                            }
                            
                        }
                        else if (linkedObsShorts.containsKey(obsshort))
                        {
                            // The observation already has a job, so the candidate either replaces
                            // it or is thrown away.
                            String linkedRequest=linkedObsShorts.get(obsshort);
                            
                            System.out.println(c+" is obsolete? "+obsshort +" already has " +linkedObsShorts.get(obsshort));
                            // Plain string order decides which job is older.
                            if (c.compareTo(linkedRequest) < 0)
                            {
                                if (c.compareTo(MAXKILL) > 0)
                                {
                                    System.out.println("possible stepping on already done one: "+c+" - "+linkedRequest);
                                }
                                
                                
                                // list returns null for a missing directory, so the null check
                                // below treats that like having too few L2 files.
                                File dir = new File(MOVIEBASE_OBERON+c);
                                String [] l2s=dir.list(new L2FitsFilter(null));
                                
                                // Kept as backup only with at least 30 L2 files and a name not
                                // before MINGOOD. Every other older candidate is killed.
                                if (l2s != null && l2s.length >= 30 && c.compareTo(MINGOOD) >= 0)
                                {
                                    System.out.println("sparing "+c+" for now as has L2 fits files - making rsync and kill list");
                                    backupList.add(c);
                                }
                                else
                                {
                                	System.out.println("will erase old, replaced cutout (either without any L2 fits files, or obsolete regime): "+c);
                                    killList.add(c);
                                }
                            }
                            else 
                            {
                                // the candidate is newer than the linked request
                                if (isRequestGood(c))
                                {
                                    // swap asks for the link to change and dontSwap vetoes it. The
                                    // overrides below reset both.
                                    boolean swap=false;
                                    boolean dontSwap=false;
                                    
                                    System.out.println("comparing requests:");
                                    System.out.println(c+":  "+GenUtil.getRequestContents(c));
                                    System.out.println("\n"+linkedRequest+":  "+GenUtil.getRequestContents(linkedRequest));
                                    
                                    // Both requests are parsed only to print readable forms.
                                    // Decisions use the comparisons below.
                                    SSWRequestStruct tempStruct = GenUtil.parseRequestContentsString(GenUtil.getRequestContents(c),c);
                                    System.out.println("pretty print for understanding for "+c+":\n"+tempStruct.unescapedFullContents());
                                    tempStruct = GenUtil.parseRequestContentsString(GenUtil.getRequestContents(linkedRequest),linkedRequest);
                                    System.out.println("pretty print for understanding for "+linkedRequest+":\n"+tempStruct.unescapedFullContents());
                                    
                                    // A linked job with no good output is always replaced. Then
                                    // both directories exist, so the list calls below return
                                    // arrays.
                                    if (!isRequestGood(linkedRequest))
                                    {
                                        System.out.println("swapping because cur linked is not valid");
                                        swap=true; 
                                    }
                                    else
                                    {
                                        File dirCand = new File(MOVIEBASE_OBERON+c);
                                        File dirLinked = new File(MOVIEBASE_OBERON+linkedRequest);
                                        // Equivalent requests, ignoring QUEUE_NAME, favour the
                                        // newer one.
                                        if (HCRConsts.sswRequestsEquivalent(c, linkedRequest, equivalentFields) )
                                        {
                                            System.out.println("yes they match");
                                            swap=true;
                                            
                                        }
                                        // For example, with 40 L2 files in the candidate and 50 in
                                        // the linked job, the veto is set even when the requests
                                        // are equivalent.
                                        int L2CountCand=dirCand.list(new L2FitsFilter(null)).length;
                                        int L2CountCurrent=dirLinked.list(new L2FitsFilter(null)).length;
                                        
                                        System.out.println(c +" has "+L2CountCand+" L2Fits; "+linkedRequest+" has "+L2CountCurrent);
                                        // Having fewer L2 files than the linked job vetoes the
                                        // swap.
                                        if (L2CountCand < L2CountCurrent)
                                        {
                                            System.out.println("NOT swapping because older has more L2Fits");
                                            dontSwap=true;
                                        }
                                        
                                        // L1 count is all cutout FITS minus L2, so each level is
                                        // compared separately.
                                        int L1CountCand=dirCand.list(new CutoutFitsFilter()).length-L2CountCand;
                                        int L1CountCurrent=dirLinked.list(new CutoutFitsFilter()).length-L2CountCurrent;
                                        System.out.println(c +" has "+L1CountCand+" L1/1.5 Fits; "+linkedRequest+" has "+L1CountCurrent);
                                        if (L1CountCand < L1CountCurrent)
                                        {
                                            System.out.println("NOT swapping because older has more L1.5Fits");
                                            dontSwap=true;
                                        }
                                        
                                        // Replaces a linked job from before a fixed name with a
                                        // candidate after it, whatever the file counts.
                                        if (linkedRequest.compareTo("ssw_service_170513") < 0 && c.compareTo("ssw_service_170513") > 0 )
                                        {
                                            System.out.println("OVERRIDE l2 fits counting - forcing swap becuase "+linkedRequest+" is from the old, flawed regime");
                                            dontSwap = false;
                                            swap=true;
                                        }
                                        // For rolled observations, a linked job before a second
                                        // fixed name is also replaced regardless of counts.
                                        if (this.wasSDORolled(obsshort) && linkedRequest.compareTo("ssw_service_180610") < 0)
                                        {
                                            System.out.println("OVERRIDE l2 fits counting - forcing swap for SDO rolled case as the L2 on the newer request almost done");
                                            swap=true;
                                            dontSwap=false;
                                            
                                        }
                                        // Runs last. A rolled-window candidate before that name
                                        // cancels the swap, which even a forced override cannot
                                        // bring back.
                                        if (this.wasSDORolled(obsshort) && c.compareTo("ssw_service_180610") < 0)
                                        {
                                            System.out.println("aborting swap because "+c+" is likely the pre-roll correction");
                                            swap=false;
                                        }
                                        
                                    }
                                    // The veto is applied only now, after all overrides have had
                                    // their turn.
                                    if (dontSwap)
                                    {
                                        swap=false;
                                    }
                                    // Whatever is decided, the old link is only replaced, and the
                                    // old job is not marked for erasing here.
                                    if (swap)
                                    {
                                        System.out.println("would swap in "+c+" for "+obsshort);

                                        doLink(c, obsshort);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // A processed observation with no job gets linked as soon as the
                            // candidate's output passes isRequestGood.
                            boolean good = isRequestGood(c); 
                            System.out.println("Request valid = "+good+" for "+c);
                            if (good)
                            {
                                doLink(c, obsshort);
                            }
                            else
                            {
                                ingestCommands.remove(ingest);
                            }
                        }
                        
                        
                        
                    }
                    else
                    {
                        // A tag with neither delimiter is reported and not linked.
                        System.out.println("looks funky: "+c+": "+contents);
                    }
                    
                }
            }
            catch (Exception e)
            {
                // Catching per candidate keeps one bad request from stopping the rest of the pass.
                System.err.println("some issue with comparing ssw requests");
                e.printStackTrace();
            }

            // Checked once per candidate, after all its links.
            if (toLink > MAX_BATCH)
            {
                System.out.println("hit max of "+MAX_BATCH+" to link in one run, finishing up");
                break;
            }
        }
        
        System.out.println("total IRIS obs to try reingesting: "+ingestIRISCommands.size());
        // Ingest commands run one at a time. waitFor keeps them from overlapping.
        for (String c : ingestIRISCommands)
        {
            try
            {
            	System.out.println("now running "+c);
            	// A failing command is printed, and the next one still runs.
            	Runtime.getRuntime().exec(c).waitFor();
            }
            catch (Exception ioe)
            {
            	ioe.printStackTrace();
            }
        }
        
        System.out.println("total to purge/link (may include many too new): "+killList.size()+", "+toLink);
        
        // The ingest script is rewritten on every run, even when it is empty.
        BufferedWriter ingestW = new BufferedWriter(new FileWriter(INGESTSCRIPT));
        for (String c : ingestCommands)
        {
            ingestW.write(c+"\n");
        }
        ingestW.close();
        Runtime.getRuntime().exec("chmod 755 "+INGESTSCRIPT);
        // The purge script is rewritten from scratch on every run.
        BufferedWriter bw = new BufferedWriter(new FileWriter(PURGESCRIPT));
        System.out.println("sparing all after "+this.MINGOOD+" as too new to erase just yet");
        // killList is sorted, so the script removes jobs in name order.
        for (String k : killList)
        {
            // Names after MINGOOD are only reported, never scripted.
            if (k.compareTo(this.MINGOOD) > 0)
            {
                System.out.println("sparing "+k+" as too new to erase just yet");
                continue;
            }
            // Each removal is echoed first, so the script's output shows what it is about to
            // delete.
            String cmd = "rm -rfv "+MOVIEBASE_OBERON+k;
            bw.write("echo \""+cmd+"\"\n");
            bw.write(cmd+"\n");
        }
        bw.close();
        Runtime.getRuntime().exec("chmod 755 "+PURGESCRIPT);
        // The unlink commands are only printed and need to be run separately.
        if (clearJobidObsshorts.size() > 0)
        {
            System.out.println("optional resets to try to sort out linking - as data_ops:");
        }
        for (String toClear : clearJobidObsshorts)
        {
            System.out.println("java com.telrevia.hcriris.TapSdoVOE  unlink "+toClear);
        }
    }

    private void doScriptEraseDuplicates() throws IOException, SQLException
    {
        String filename="/Users/opsuser/workspace/IRIS_RPTSVNDoc/DuplicateIRISAIACutoutsKill.txt";
        // Clears the jobid on every voevents row that has it. This happens right away, while the
        // file removals wait until the script is run.
        PreparedStatement ps=HCRConsts.connectHCR().prepareStatement("update voevents set sdo_ssw_jobid = null where sdo_ssw_jobid = ?");
        BufferedReader read=new BufferedReader(new FileReader(filename));
        BufferedWriter bw = new BufferedWriter(new FileWriter(PURGESCRIPT_DUP));
        // Lines are trimmed, and lines not starting with ssw_service are skipped.
        while (true)
        {
            String id=read.readLine();
            if (id == null) 
            {break;}
            id=id.trim();
            if (!id.startsWith("ssw_service")) continue;
            // The base path already ends with a separator, so the extra one only adds a harmless
            // double slash.
            String cmd = "rm -rfv "+MOVIEBASE_OBERON+File.separator+id;
            bw.write("echo \""+cmd+"\"\n");
            bw.write(cmd+"\n");
            cmd = "rm -rfv "+MOVIEBASE_KALE+File.separator+id;
            bw.write("echo \""+cmd+"\"\n");
            bw.write(cmd+"\n");
            // The same id is also cleared in the database, one update per line.
            ps.setString(1, id);
            try
            {
                // A failed update is printed, and the script still gets that id's remove commands.
                ps.executeUpdate();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        bw.close();
        read.close();
        Runtime.getRuntime().exec("chmod 755 "+PURGESCRIPT_DUP);
        
    }
    
    private void doLink(String c, String obsshort) throws SQLException 
    {
        // Parameter 1 is the jobid and 2 is the obsshort, matching the order of the updater's
        // placeholders.
        System.out.println("would link "+c+" to "+obsshort);
        updater.setString(1,c);
        updater.setString(2,obsshort);
        try
        {
            // toLink goes up on any update that does not throw, even one that matched zero rows.
            System.out.println("update results: "+updater.executeUpdate());
            toLink++;
        }
        catch (Exception e)
        {
            System.err.println("err on would link "+c+" to "+obsshort);
            e.printStackTrace();
        }
    }

    boolean isRequestStillHere(String jobid)
    {
        // True only for an existing directory. A file of that name does not count.
        String folder=MOVIEBASE_OBERON+File.separator+jobid;
        File dir = new File(folder);
        if (!dir.exists()) return false;
        if (!dir.isDirectory()) return false;
        return true;
    }
    
    boolean doesRequestStillHaveWWW(String jobid)
    {
        // True only when the job's www subdirectory exists as a directory.
        String folder=MOVIEBASE_OBERON+File.separator+jobid+File.separator+"www";
        File dir = new File(folder);
        if (!dir.exists()) return false;
        if (!dir.isDirectory()) return false;
        return true;
    }
    boolean isRequestGood(String jobid)
    {

        // A missing or non-directory path is not good, and has no side effect.
        String folder=MOVIEBASE_OBERON+File.separator+jobid;
        File dir = new File(folder);
        if (!dir.exists()) return false;
        if (!dir.isDirectory()) return false;
        boolean foundWWW=false;
        boolean foundIndex=false;
        
        // Only the top level of the job directory is scanned.
        File [] parts=dir.listFiles();
        int fitsCount=0;
        for (File f : parts)
        {
            // index.html at the top level makes the job good, whatever its FITS count.
            if (f.getName().equals("index.html"))
            {
                foundIndex=true;
            }
            // FITS files are counted by their .fits or .fts suffix.
            if (f.getName().endsWith(".fits") || f.getName().endsWith(".fts"))
            {
                fitsCount++;
            }
        }
        if (foundIndex) return true;
        // With no index, fewer than 30 FITS files also marks the job for erasing. For example, 12
        // files returns false and adds it to killList, while 30 or more returns false without
        // marking it.
        if (fitsCount < 30)
        {
            System.out.println("purge "+jobid+" because too few fits to bother with");
            killList.add(jobid);
        }
        return false;
    }

    /**
     * hard-coded string compares for now - leave a little buffer before and after the obsolete times
     * @param iris_obsshort
     * @return
     */
    public boolean wasSDORolled(String iris_obsshort) 
    {
        if (iris_obsshort == null) return false;
        // Needs exactly three underscore-separated parts. Anything else is treated as not rolled.
        String [] parts=iris_obsshort.split("_");
        if (parts.length != 3) return false; 
        // The first two parts rebuild the date and time, for example "A_B" from "A_B_C", and that
        // string is compared against fixed bounds.
        String datePart=parts[0]+"_"+parts[1];
        // Both windows have exclusive bounds checked by string order, so the format must match the
        // bounds for the order to mean time.
        if (datePart.compareTo("20180328_180000") > 0 && datePart.compareTo("20180425_200000") < 0)
        {
            return true;
        }
        // second window, March 2016
        if (datePart.compareTo("20160323_190000") > 0 && datePart.compareTo("20160324_210000") < 0)
        {
            // The second window is checked only when the first misses.
            return true;
        }
        
        return false;
    }

    /**
     * hard-coded string compares for now - leave a little buffer before and after the obsolete times
     * @param iris_obsshort
     * @return
     */
    public boolean wasSDORolledNot180(String iris_obsshort) 
    {
        // Like wasSDORolled, but with one narrower window whose bounds are both inclusive.
        if (iris_obsshort == null) return false;
        String [] parts=iris_obsshort.split("_");
        if (parts.length != 3) return false; 
        String datePart=parts[0]+"_"+parts[1];
        // Anything before the lower bound or after the upper bound is out. Everything between is
        // in.
        if (datePart.compareTo("20180328_180000") < 0) return false;
        if (datePart.compareTo("20180404_160000") > 0) return false;
        
        return true;
    }
	/**
	 * Index of the header unit that findNRTQuality reads from each cutout file.
	 */
	private static final int HDU_USE_AIACUTOUT = 1;
    
    public void rewriteIRISAIARequestForRolledSDO(String jobid) throws SQLException, IOException
    {
        String obsshort=null;
        // Uses a prepared statement on the shared connection. Only the first row's obsshort is
        // used, and with no row it stays null, which counts as not rolled.
        PreparedStatement getObsQuery=this.hcr.getConnection().prepareStatement("select * from voevents where sdo_ssw_jobid = ?");
        getObsQuery.setString(1, jobid);
        ResultSet getObs=getObsQuery.executeQuery();
        if (getObs.next())
        {
            obsshort=getObs.getString("iris_obsshort");
        }
        getObs.close();
        
        // parseDouble throws when any of the four keys is missing, and no file is written.
        SSWRequestStruct contents = GenUtil.parseRequestContents(jobid);
        
        double xCenOrig = Double.parseDouble(contents.allValsRaw.get("XCEN"));
        double yCenOrig = Double.parseDouble(contents.allValsRaw.get("YCEN"));
        double xFovOrig = Double.parseDouble(contents.allValsRaw.get("FOVX"));
        double yFovOrig = Double.parseDouble(contents.allValsRaw.get("FOVY"));
        // RICE is set to "1" on every rewritten request.
        contents.allValsRaw.put("RICE","1");
        if (this.wasSDORolledNot180(obsshort))
        {
            // need to do corners
            double xMinOrig=xCenOrig-(0.5*xFovOrig);
            // The original box corners. The unrotated extremes are kept beside the rotated
            // corners, so the new box covers both orientations.
            double xMaxOrig=xCenOrig+(0.5*xFovOrig);
            double yMinOrig=yCenOrig-(0.5*yFovOrig);
            double yMaxOrig=yCenOrig+(0.5*yFovOrig);
            List<Double> allX = new ArrayList<Double>();
            List<Double> allY = new ArrayList<Double>();
            
            allX.add(xMinOrig);
            allX.add(xMaxOrig);
            allY.add(yMinOrig);
            allY.add(yMaxOrig);
            // All four corners are rotated by the same fixed roll angle about the origin.
            double[] c1 = rotateRoll(xMinOrig,yMinOrig,153.7);
            double[] c2 = rotateRoll(xMaxOrig,yMinOrig,153.7);
            double[] c3 = rotateRoll(xMinOrig,yMaxOrig,153.7);
            double[] c4 = rotateRoll(xMaxOrig,yMaxOrig,153.7);
            allX.add(c1[0]);
            allX.add(c2[0]);
            allX.add(c3[0]);
            allX.add(c4[0]);
            allY.add(c1[1]);
            allY.add(c2[1]);
            allY.add(c3[1]);
            allY.add(c4[1]);
            
            // The seeds are always replaced, because the lists always hold the two unrotated
            // extremes.
            double maxX=-1000;
            double minX=1000;
            for (Double curx : allX)
            {
                maxX = Math.max(curx,maxX);
                minX = Math.min(curx,minX);
            }
            // cap at bound of cutout server - do not want to screw up this good request by asking for parts of the sun off SDO
            double limit = 1200.0;
            // Bounds are clamped to plus or minus 1200 before the box is made symmetric.
            maxX=Math.min(maxX,limit);
            minX=Math.max(minX,-1.0*limit);
            
            double maxY=-1000;
            double minY=1000;
            for (Double cury : allY)
            {
                maxY = Math.max(cury,maxY);
                minY = Math.min(cury,minY);
            }
            maxY=Math.min(maxY,limit);
            minY=Math.max(minY,-1.0*limit);
            
            

            // The box is centred at 0 and takes the larger extent on each axis. For example,
            // XCEN=300, FOVX=200 and YCEN=0, FOVY=0 give x from -268.9 to 300, so FOVX is 600.
            double totalX=Math.max(Math.abs(minX),Math.abs(maxX));
            double totalY=Math.max(Math.abs(minY),Math.abs(maxY));
            contents.allValsRaw.put("XCEN","0");
            contents.allValsRaw.put("FOVX",""+(2.0*totalX));
            contents.allValsRaw.put("YCEN","0");
            contents.allValsRaw.put("FOVY",""+(2.0*totalY));
            
        }
        else
        {
        	// Outside the rolled window the request is widened to a box centred at 0 that still
        	// covers the old one. For example, XCEN=-300 and FOVX=200 give 400, so FOVX is 800.
        	double xMax=Math.abs(xCenOrig)+(0.500*xFovOrig);
        	double yMax=Math.abs(yCenOrig)+(0.500*yFovOrig);
        	contents.allValsRaw.put("XCEN","0");
        	contents.allValsRaw.put("YCEN","0");
        	contents.allValsRaw.put("FOVX",""+(2.0*xMax));
        	contents.allValsRaw.put("FOVY",""+(2.0*yMax));
        }
        
        
        // The new name swaps the jobid's leading characters, as many as the prefix has, for the
        // prefix. A shorter jobid throws StringIndexOutOfBoundsException.
        String newPiece="ssw_service_180628_";
        int lenReplace=newPiece.length();
        // The rewritten request is written to a rewrite folder and is not enqueued.
        String newName=newPiece+jobid.substring(lenReplace);
        String filename="/sanhome/opsuser/rolledSdoRewrites/"+newName;
        BufferedWriter bw=new BufferedWriter(new FileWriter(filename));
        bw.write(contents.getFullContents());
        bw.close();
    }



    /** 
     * rotate a point by the given roll angle
     * for request to match pre-roll frame on new request
     * @param xOrig, yOrig, roll degrees
     * @return double xNew
     * @return double yNew
     */
    public double[] rotateRoll(double xOrig, double yOrig, double angleDeg)
    {
        // Degrees to radians.
        double rollAngle=Math.PI*angleDeg/180.0;
        double rad=Math.sqrt(xOrig*xOrig+yOrig*yOrig);
        // atan of y/x only gives angles between -π/2 and π/2, and at the origin it gives NaN,
        // which makes both results NaN.
        double origAngle=Math.atan(yOrig/xOrig);
        // for getting + angle, handle alternate quadrants, i.e. negative x value
        if (xOrig < 0)
        {
            // Adding π puts points with negative x into the correct left half.
            origAngle+=Math.PI;
        }
        // A positive angle rotates counter-clockwise. For example, (1, 0) turned by 90 degrees
        // gives about (0, 1).
        double newAngle=origAngle+rollAngle;
        // Rebuilt from the radius and the new angle, so the point's distance from the origin is
        // kept.
        double yNew=Math.sin(newAngle)*rad;
        double xNew=Math.cos(newAngle)*rad;
        System.out.println("rotation of ("+xOrig+", "+yOrig+") by angle of "+angleDeg+" deg gives ("+xNew+", "+yNew+")");
        return new double [] {xNew,yNew};
    }

    public void doRewriteRolledRequests() throws SQLException, IOException
    {
        // Bounds are compared as strings on obsshort and jobid, so rows are picked by their
        // leading text.
        String q="select iris_obsshort, sdo_ssw_jobid from voevents where iris_obsshort > '20180328_1600' "
                + " and iris_obsshort < '20180404_16000' and sdo_ssw_jobid is not null "
                + "and sdo_ssw_jobid < 'ssw_service_180501' ";
        ResultSet rs=this.hcr.executeQuery(q);
        List<String> jobids = new ArrayList<String>();
        while (rs.next())
        {
            jobids.add(rs.getString("sdo_ssw_jobid"));
            System.out.println("considering for rewrite: "+ rs.getString("iris_obsshort") +" --- "+rs.getString("sdo_ssw_jobid"));
        }
        rs.close();
        // Selected jobs are only printed.
        for (String j : jobids)
        {
            System.out.println("skipping / dryrun on "+j+", uncomment me if really need it");
        }
    }


    /**
     * parses the requested center of the cutout for the jobid
     */
    public void compareActualCenter(String jobid) throws IOException
    {
        // Finds the request by jobid. parseDouble throws when XCEN or YCEN is missing.
        SSWRequestStruct request = GenUtil.parseRequestContents(jobid);
        double xCenReq = Double.parseDouble(request.allValsRaw.get("XCEN"));
        double yCenReq = Double.parseDouble(request.allValsRaw.get("YCEN"));
        
    }
    
    public void scanAllTimeDiffsForPossNRT() throws SQLException, ParseException 
    {

        // The DB time format must be ready before the parses below.
        HCRConsts.initDateFormats();
        // Keyed by milliseconds between level-1 completion and observation end, so iteration runs
        // from the smallest gap to the largest. Jobs with the same gap share one list.
        TreeMap<Long,List<DateContainer>> data = new TreeMap<Long,List<DateContainer>>();
        TreeMap<String,DateContainer> tempMap = new TreeMap<String,DateContainer>();
        Statement hcr=HCRConsts.connectHCR().createStatement();
        // All finished cutouts, keyed by jobid. A repeated jobid keeps only its last row.
        ResultSet rs = hcr.executeQuery("select * from iris_aia_cutouts where irisaia_cutout_level1_doneat is not null "
                );
        while (rs.next())
        {
            DateContainer dc = new DateContainer();
            dc.level1doneat=HCRConsts.timeFormatDB.parse(rs.getString("irisaia_cutout_level1_doneat"));
            dc.jobid=rs.getString("sdo_ssw_jobid");
            tempMap.put(dc.jobid, dc);
        }
        rs.close();
        
        // Joined in memory with the cutouts. Only jobs present in both queries get a time gap.
        rs = hcr.executeQuery("select sdo_ssw_jobid, iris_obsshort, \"startTime\", \"stopTime\" from voevents where sdo_ssw_jobid is not null "
        		+ "and martinaia_logdate is not null and martinaia_logdate > '2019-01-27'");
        while (rs.next())
        {
        	// A voevents row with no finished cutout is skipped.
        	DateContainer dc = tempMap.get(rs.getString(1));
        	if (dc != null)
        	{
        		dc.obsshort=rs.getString(2);
                dc.startTimeObs=HCRConsts.timeFormatDB.parse(rs.getString(3));
                dc.endTimeObs=HCRConsts.timeFormatDB.parse(rs.getString(4));
                
                // check time diff
                long timeDiff=dc.level1doneat.getTime()-dc.endTimeObs.getTime();
                // A negative gap means level 1 finished before the observation ended.
                if (data.get(timeDiff) == null)
                {
                    data.put(timeDiff,new ArrayList<DateContainer>());
                }
                data.get(timeDiff).add(dc);
        	}
        }
        rs.close();
        
        ArrayList<String> jobidsCheckClosely = new ArrayList<String>();
        ArrayList<String> obsshortsCheckClosely = new ArrayList<String>();
        ArrayList<Date> obsStarttimeCheckClosely = new ArrayList<Date>();
        ArrayList<Date> obsEndtimeCheckClosely = new ArrayList<Date>();
        
        // Each job is gathered for inspection in ascending gap order.
        for (Long l : data.keySet())
        {
            // One day is 86,400,000 ms, so 43,200,000 gives 0.5.
            double numDays=(l*1.0)/(8.64e7);
            String msg=numDays+": ";
            for (DateContainer dc : data.get(l))
            {
            	msg=msg+dc.obsshort+"-"+dc.jobid+"  ";
            	jobidsCheckClosely.add(dc.jobid);
            	obsshortsCheckClosely.add(dc.obsshort);
            	obsEndtimeCheckClosely.add(dc.endTimeObs);
            	obsStarttimeCheckClosely.add(dc.startTimeObs);
            }
        }
        // The four lists share an index, so each job is inspected with its own observation times.
        for (int i=0 ; i < jobidsCheckClosely.size() ; i++)
        {
        	closeInspect(jobidsCheckClosely.get(i),obsshortsCheckClosely.get(i),obsStarttimeCheckClosely.get(i),obsEndtimeCheckClosely.get(i));
        }
        // Prints the observations, then the jobs, whose newest L2 file had the NRT bit.
        System.out.println("ALL NRT REDOS:");
        for (String o : obsResetQuality)
        {
        	System.out.println(o);
        }
        for (String j : jobidsResetQuality)
        {
        	System.out.println(j);
        }
    }

    /**
     * Filled by closeInspect across every call on this object, so results add up within one run.
     */
    private TreeSet<String> obsResetQuality = new TreeSet<String>();
    private TreeSet<String> jobidsResetQuality = new TreeSet<String>();
    
    private void closeInspect(String jobid, String obsshort, Date startTimeObs, Date endTimeObs) {
        
        // Each wave's L2 files are looked for directly in the job's data directory.
        File cutoutDir = new File(MOVIEBASE_OBERON+jobid);
        HCRConsts.initDateFormats();
        Date tooLateThresh = new Date();
        // 30 minutes is 1,800,000 ms. The first and last cutouts may fall that far outside the
        // observation before they are flagged.
        tooLateThresh.setTime(endTimeObs.getTime()+(30*60*1000));
        
        Date tooEarlyThresh = new Date();
        tooEarlyThresh.setTime(startTimeObs.getTime()-(30*60*1000));
        
        boolean allTimeGood=true;
        // A missing directory makes list return null, and the wave is skipped.
        for (String wave : IrisDBUpdater.AIA_NAME_NORMAL)
        {
            String [] allL2Fits=cutoutDir.list(new L2FitsFilter(wave));
            if (allL2Fits == null) continue;
            
            String latestStr=null;
            String earliestStr=null;
            // The earliest and latest files are found by plain name order. The time check below
            // relies on the names sorting by time.
            for (String fname : allL2Fits)
            {
                if (latestStr == null)
                {latestStr=fname;}
                if (fname.compareTo(latestStr) > 0)
                {
                    latestStr=fname;
                }
                if (earliestStr==null)
                {earliestStr=fname;}
                if (fname.compareTo(earliestStr) < 0)
                {
                    earliestStr=fname;
                }
            }
            if (latestStr != null)
            {
                try
                {
                    // The 15 characters after the cutout prefix are the timestamp parsed with
                    // irisObsdirFormat. Shorter names throw, and that wave is skipped.
                    String datePart=latestStr.replace("ssw_cutout_","");
                    datePart=datePart.substring(0,15);
                    
                    Date endTime = HCRConsts.irisObsdirFormat.parse(datePart);
                    datePart=earliestStr.replace("ssw_cutout_","");
                    datePart=datePart.substring(0,15);
                    
                    Date startTime = HCRConsts.irisObsdirFormat.parse(datePart);
                    
                    // The last cutout must reach the end of the observation.
                    if (endTime.before(endTimeObs))
                    {
                        System.out.println("last cutout "+latestStr+" is too early for "+obsshort+" in "+jobid);
                        allTimeGood=false;
                    }
                    
                    // For example, with an observation ending at 12:00, a last cutout at 12:40 is
                    // past the 12:30 limit and is flagged.
                    if (endTime.after(tooLateThresh))
                    {
                        System.out.println("last cutout "+latestStr+" is too late for end of obsshort "+obsshort+" in "+jobid
                        		+"; maybe a +- 1 day issue?");
                        allTimeGood=false;
                    }
                    // A first cutout after the observation start is flagged, though it may be a
                    // deliberate manual edit.
                    if (startTime.after(startTimeObs))
                    {
                        System.out.println("first cutout "+earliestStr+" is after start of OBS for "+obsshort+" in "+jobid
                        		+" but should check if a manual edit for calibration");
                        allTimeGood=false;
                    }
                    // A first cutout more than 30 minutes before the start is flagged.
                    if (startTime.before(tooEarlyThresh))
                    {
                        System.out.println("first cutout "+earliestStr+" is too early for "+obsshort+" in "+jobid
                        		+"; maybe a +- 1 day issue?");
                        allTimeGood=false;
                    }
                    // Only the latest file of each wave is checked for the quality bit.
                    File fitsRead=new File(cutoutDir+File.separator+latestStr);
                    FitsFile fits=new FitsFile(fitsRead);
                    try
                    {
                    if (findNRTQuality(fits,fitsRead.getAbsolutePath()))
                    {
                    	System.out.println("found NRT quality for "+jobid+"-"+obsshort);
                    	obsResetQuality.add(obsshort);
                    	jobidsResetQuality.add(jobid);
                    }
                    }
                    finally
                    {
                        // The file is closed even when reading the header throws.
                        fits.closeFile();
                    }
                }
                catch (Exception e)
                {
                   // A failure on one wave is printed, and the next wave is still checked.
                   e.printStackTrace();
                }
            }
        }
       
        // Timing problems are only printed. Flags come from the quality check alone.
        if (allTimeGood)
        {
            System.out.println("end-times of cutouts all looked right for "+obsshort+" - "+jobid);
        }

        
    }

    private boolean findNRTQuality(FitsFile file, String absPath) 
    {
    	// Reads the header of the unit at HDU_USE_AIACUTOUT.
    	FitsHDUnit hdu=file.getHDUnit(this.HDU_USE_AIACUTOUT);
        FitsHeader 	hdr = hdu.getHeader();
        int num = hdr.getNoKeywords();
        int type = hdr.getType();
    	int size = (int)hdr.getDataSize();
        // Every keyword is scanned. The method returns at the first QUALITY keyword with the bit
        // set.
        ListIterator itr = hdr.getKeywords();
            
        while(itr.hasNext())
        {
            FitsKeyword kw = (FitsKeyword)itr.next();
            if (kw.getName().equalsIgnoreCase("QUALITY"))
            {
            	int qualValue = kw.getInt();
            	// Masking turns the signed int into its unsigned value, so a header that sets bit
            	// 31 does not come through as negative.
            	long qualLong=qualValue & 0xFFFFFFFFL;
            	long bit31=(long)Math.pow(2, 31);
            	long bit30=(long)Math.pow(2, 30);
            	// Modulo 2^31 drops bit 31, and a remainder of at least 2^30 means bit 30 is set.
            	// For example, 1073741824 is true, while 2147483648 alone gives remainder 0, which
            	// is false.
            	if ((qualLong % bit31) >= bit30)
            	{
            		System.out.println("got NRT bit for QUALITY in "+absPath);
            		return true;
            	}
            }
        }
		// No QUALITY keyword, or none with bit 30 set, means the file is not flagged.
		return false;
	}

    /***
     * struct for possible NRT lines
     */
    private class DateContainer
    {
    
    	/**
    	 * Filled in two steps: jobid and level1doneat from iris_aia_cutouts, then obsshort and the
    	 * observation times from voevents.
    	 */
    	public Date startTimeObs;
    	public Date endTimeObs;
    	public Date level1doneat;
    	public String jobid;
    	public String obsshort;
    }
    
}
