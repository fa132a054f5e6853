package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

public class VOEventCrawler
{
  private static boolean justPrintQuick;
  private boolean printKills =false;
  private boolean dontDbCheck;
  public static String START_PREP_CHECK = "2014-04-01";
  public static String END_PREP_CHECK = "2014-11-01";
  public static String LASTL1_FINAL = "20150802_235959";
  public static SimpleDateFormat obsnameFormat = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
  private Connection conn;

  public DateFormat startFormat=new SimpleDateFormat("yyyyMMdd_HHmmss");

  public static final String[] NRT_PATHS_TO_CHECK=
  {
    "/irisa/data/level2_nrt/"
  };

  /** uses the db to find the processed IRIS observations in the iris_prep check range
   * that are not up to date and thus need re-processing
   */
  private void oldIrisPrepCondition(boolean subsample) throws SQLException, ParseException, IOException
  {
    clearL2AndCovRedos();
    // Both date bounds are exclusive.
    String q = "select \"parentUrl\" from voevents where instrument = 'IRIS' and iris_processed = true and \"startTime\" < '" + END_PREP_CHECK+"' and \"startTime\" > '"+START_PREP_CHECK+"' ;";
    System.out.println("reproc mode - going from this DB query:\n" + q);
    TreeSet<String> dirs = new TreeSet<String>();
    ResultSet rs = conn.createStatement().executeQuery(q);
    while (rs.next())
    {
      String path = pUrlToBasePathIRIS(rs.getString(1));
      if (path == null)
      {
        System.out.println("no dir for " + rs.getString(1));
        continue;
      } else {
        dirs.add(path);
      }
    }

    System.out.println("found total of " + dirs.size());
    if (subsample)
    {
      System.out.println("subsampling mode - throwing out 90% of dirs for tractability");
      TreeSet<String> toSkip = new TreeSet<String>();
      Random r = new Random();
      for (String d : dirs)
      {
        // Each dir is kept with probability about 0.1; the Random is unseeded, so the kept set
        // differs per run.
        if (r.nextDouble() < 0.9)
        {
          toSkip.add(d);
        }
      }
      dirs.removeAll(toSkip);
    }

    if (!dontDbCheck)
    {
      Date start = HCRConsts.irisObsdirFormat.parse(START_PREP_CHECK);
      Date end = HCRConsts.irisObsdirFormat.parse(END_PREP_CHECK);
      TreeSet<String> goodDb = getAllGoodDb(start, end);
      // Dirs the db already shows as up to date are not rechecked.
      dirs.removeAll(goodDb);
    }
    
    if(justPrintQuick)
    {
      printDaysToRedo(dirs);
    } else {
      checkDirPaths(dirs,false); 
    }

  }

  /** prints the day directories holding the given observation dirs
   * @param dirs
   */
  private void printDaysToRedo( TreeSet<String> dirs)
  {
    TreeSet<String> days=new TreeSet<String>();
    for(String d : dirs)
    {
      // Removing the trailing slash lets lastIndexOf find the parent day dir; a path with no '/'
      // makes substring throw.
      if (d.endsWith("/"))
      {
        d = d.substring(0,d.length()-1);
      }
      String toAdd=d.substring(0,d.lastIndexOf("/"));
      days.add(toAdd);
    }
    System.out.println("days to do for reproc based on iris_prep versions: \n");
    for(String day : days)
    {
      System.out.println(day);
    }
  }

  /** recheck observations whose pointing is more than 2000 from disk center
   * 
   */
  private void badPointingRedoCondition() throws SQLException, ParseException, IOException
  {
    clearL2AndCovRedos();
    // Squared distance avoids a square root: 2000 * 2000 = 4000000.
    String q = "select \"parentUrl\" from voevents where instrument = 'IRIS' and iris_processed = true and (\"xCen\" * \"xCen\" + \"yCen\" * \"yCen\" > 4000000) order by \"startTime\"";
    ResultSet rs = conn.createStatement().executeQuery(q);
    TreeSet<String> forcePointing = new TreeSet<String>();
    while (rs.next())
    {
      forcePointing.add(pUrlToBasePathIRIS(rs.getString(1)));
    }
    rs.close();

    checkDirPaths(forcePointing,false);
  }

  /** collects the observation dirs in the time range (or the previous failures only),
   * adds the not yet datalinked NRT events, drops the ones the db shows as good
   * and checks the rest.
   * 
   * tryPlanQuery - also add the planned dirs that have no matching obs dir, instead of
   *                dropping the good ones from the db
   */
  private void findGeneralRedoConditions(String startTime, String endTime, boolean onlyCheckPreviousFailures,
          boolean tryPlanQuery) throws SQLException, ParseException, IOException, InterruptedException
  {
    clearL2AndCovRedos();

    if (startTime == null)
    {
      startTime = "20130601_000000";
    }
    Date curDate = startFormat.parse(startTime);

    Date endDate = new Date();
    if (endTime == null)
    {  // without an end time stop three days back
      // 3 * 24 * 3600l * 1000l = 259,200,000 ms; the l suffixes keep the product in long
      // arithmetic.
      endDate.setTime(endDate.getTime() - 3 * 24 * 3600l * 1000l);
    }
    try
    {
      // When endTime is null this parse throws, the empty catch swallows it, and endDate keeps the
      // three-days-back value without the LASTL1_FINAL cap.
      endDate = startFormat.parse(endTime);

      Date other = obsnameFormat.parse(LASTL1_FINAL);
      if (other.before(endDate))
      {
        endDate = other;
      }
    } catch (Exception e)
    {
    }


    TreeSet<String> dirsCheck = new TreeSet<String>();


    if (onlyCheckPreviousFailures)
    {
      // Plan dirs are never added when only previous failures are rechecked.
      tryPlanQuery = false;

      // A failure is a dir with no L2 log path or with error log contents.
      String query = "select obsdir_fullpath from iris_data_track where l2_log_path is null or l2_errorlog_contents is not null";
      Statement hcr = conn.createStatement();
      ResultSet rs = hcr.executeQuery(query);
      while (rs.next())
      {
        dirsCheck.add(rs.getString(1));
      }
      rs.close();
      hcr.close();

    } else {
      dirsCheck.addAll(findAllObsdirPaths(curDate, endDate, "/irisa/data/level2/"));
    }

    // find the cutoff (latest datalinked or last L1 time) and add all NRT events
    // between the start time and that cutoff that are not datalinked yet

    Connection c = HCRConsts.connectHCR();
    Statement hcr = c.createStatement();
    String startTimeMaxNrt = "2018-12-10";
    String q1 = "select max(\"startTime\") from voevents where instrument = 'IRIS' and iris_datalinked = true";
    ResultSet rs = hcr.executeQuery(q1);
    if (rs.next())
    {
      startTimeMaxNrt = rs.getString(1);
    }
    rs.close();
    String maxFromL1 = HCRConsts.timeFormatDB.format(obsnameFormat.parse(LASTL1_FINAL));
    // The later of the last datalinked start and the last L1 final time becomes the upper NRT
    // bound.
    if (maxFromL1.compareTo(startTimeMaxNrt) > 0)
    {
      startTimeMaxNrt = maxFromL1;
    }

    String startTimeMinNrt = HCRConsts.timeFormatDB.format(startFormat.parse(startTime));


    String q = "select \"parentUrl\" from voevents  where instrument = 'IRIS' and iris_datalinked = false and "
            + " \"startTime\" < '" + startTimeMaxNrt + "' and  \"startTime\" > '" + startTimeMinNrt + "' and role = 'utility'"
            + " order by \"startTime\" desc";
    System.out.println(q);
    rs = hcr.executeQuery(q);
    while (rs.next())
    {
      String url = rs.getString(1);
      if (!url.contains("/www/"))
      {
        System.err.println("bad parentUrl: " + url);
        continue;
      }
      // The part of the url before "/www/" becomes the obs dir path, mapped from the NRT and
      // prelim trees onto level2.
      String path = url.substring(0, url.indexOf("/www/")) + File.separator;
      // map the preview url onto the level2 obs dir path
      path = path.replace("http://www.telrevia.com/solarsoft/", "");
      path = path.replace("level2_nrt", "level2").replace("level2_prelim03", "level2").replace("level2_prelim04", "level2");
      if (path.endsWith("/"))
      {
        path = path.substring(0, path.length() - 1);
      }
      // A leading slash and no trailing slash make these paths match the other dirsCheck entries.
      if (!path.startsWith("/"))
      {
        path = "/" + path;
      }
      dirsCheck.add(path);
    }
    rs.close();
 
    // Normalizing both sets lets removeAll match the same dir written with or without slashes.
    removeEndingSlash(dirsCheck);
    filterExtraSlashes(dirsCheck);
    curDate = startFormat.parse(startTime);
    Date finalCutoff = new Date();
    if (endTime != null)
    {
      finalCutoff = endDate;
    } else
    {
      // 5l * 24 * 3600l * 1000l = 432,000,000 ms, five days back.
      finalCutoff.setTime(finalCutoff.getTime() - 5l * 24 * 3600l * 1000l);
    }



    if (tryPlanQuery)
    {
      dirsCheck.addAll(findUnmatchedPlanDirs(curDate, finalCutoff, dirsCheck, "/irisa/data/level2/"));
    }
    else if (!dontDbCheck)
    {
      TreeSet<String> goodDb = getAllGoodDb(curDate, finalCutoff);
      removeEndingSlash(goodDb);
      dirsCheck.removeAll(goodDb);
    }

    hcr.close();
    c.close();
    
    checkDirPaths(dirsCheck,false);
    
    
    c = HCRConsts.connectHCR();
    hcr = c.createStatement();
    // These rows are only printed and do not change what is checked.
    String findMissingPlannerDataQuery = " select * from voevents where \"startTime\" > '2013-08-16' and "
            + "iris_processed is true and (\"sciObjectives\" is null or \"sciObjectives\" = '')";
    rs = hcr.executeQuery(findMissingPlannerDataQuery);
    while (rs.next())
    {
      System.out.println("found one missing planner annotation?");
      System.out.println(rs.getString("startTime") + "  " + rs.getString("parentUrl"));
    }
    rs.close();
    hcr.close();
    c.close();
  }

  /** finds the obs dirs in the time range (plus two days either side) that the db shows
   * as processed with a new enough iris_prep version and good raster movies
   */
  private TreeSet<String> getAllGoodDb(Date curDate, Date finalCutoff) throws SQLException
  {
    TreeSet<Integer> ekeysRasterMovieFreeland = new TreeSet<Integer>();
    Date startDbDate = new Date();
    // The db window is widened by 172,800,000 ms, two days, on each side of the range.
    startDbDate.setTime(curDate.getTime() - 2 * 24 * 3600l * 1000l);
    Date endDbDate = new Date();
    endDbDate.setTime(finalCutoff.getTime() + 2 * 24 * 3600l * 1000l);
    String startDb = "'" + HCRConsts.timeFormatDB.format(startDbDate) + "'";
    String endDb = "'" + HCRConsts.timeFormatDB.format(endDbDate) + "'";
    String q = "select event_key from groups_new where group_name = 'Raster' and start_time > " + startDb
            + " and start_time < " + endDb
            + " and url_mp4 is not null and event_key in (select \"eventKey\" from voevents where iris_prep_version is not null) ";
    System.out.println(q);
    // Uses the field hcr, not the local statements of the callers, so that field must already hold
    // an open statement.
    ResultSet rs = hcr.executeQuery(q);
    while (rs.next())
    {
      ekeysRasterMovieFreeland.add(rs.getInt(1));
    }
    rs.close();
    String q3 = "select \"eventKey\" from params where \"paramName\" = 'URL_MP4_Mg_II_k_2796' and \"paramValue\" ilike '%PS_raster%mp4';";
    long t1 = System.currentTimeMillis();
    TreeSet<Integer> ekeysRasterMovieIRM = new TreeSet<Integer>();
    System.out.println(q3);
    rs = hcr.executeQuery(q3);
    while (rs.next())
    {
      ekeysRasterMovieIRM.add(rs.getInt(1));
    }
    rs.close();
    long t2 = System.currentTimeMillis();
    System.out.println("took " + (t2 - t1) + " millis to do inefficient PS raster query");
    System.out.println("got total of " + ekeysRasterMovieIRM.size() + " with PS raster");
    String q4 = "select \"eventKey\" from voevents where iris_datalinked = true and ps_raster_date is not null  and ps_raster_date < '2020-03-11'";
    rs = hcr.executeQuery(q4);
    while (rs.next())
    {
      // Removing keys here makes those observations count as lacking a current PS raster movie.
      ekeysRasterMovieIRM.remove(rs.getInt(1));
    }
    rs.close();
    long t3 = System.currentTimeMillis();
    System.out.println("got total of " + ekeysRasterMovieIRM.size() + " with PS raster after filtering out old Phil versions");
    System.out.println("took " + (t3 - t2) + " millis to do filter out old PS raster versions");
    String q5 = "select \"eventKey\" from voevents where iris_datalinked = true and ps_raster_date is not null  and ps_raster_date < iris_l12l2_rundate and \"startTime\" > '2020-06-07'";
    rs = hcr.executeQuery(q5);
    while (rs.next())
    {
      ekeysRasterMovieIRM.remove(rs.getInt(1));
    }
    String q6 = "select \"eventKey\" from voevents where iris_datalinked = true and ps_raster_date is not null  and ps_raster_date < '2025-07-02' and obswheel10 = 3400000000";
    rs = hcr.executeQuery(q6);
    while (rs.next())
    {
      ekeysRasterMovieIRM.remove(rs.getInt(1));
    }
    String q7 = "select \"eventKey\" from voevents where iris_datalinked = true and freeland_raster_date is not null  and freeland_raster_date < '2025-07-18 06:00:00' and obswheel10 = 3400000000";
    rs = hcr.executeQuery(q7);
    while (rs.next())
    {
      ekeysRasterMovieIRM.remove(rs.getInt(1));
    }
    System.out.println("got total of " + ekeysRasterMovieIRM.size()
            + " with PS raster after filtering out older-than-level2 Phil movies for June 2020 onwards");
    long t4 = System.currentTimeMillis();
    System.out.println("took " + (t4 - t3) + " millis to do filter out old PS raster versions");
    System.out.println("got " + ekeysRasterMovieFreeland.size() + " with good Sam raster movies in time range;");
    // calibration type observations count as having good Sam raster movies
    String qDesc = "select \"eventKey\" from voevents where iris_processed = true and \"startTime\" > " + startDb
            + " and \"startTime\"  < " + endDb
            + " and (\"sciObjectives\" ilike '%calib%' or  \"sciObjectives\" ilike '%throughput%' or \"sciObjectives\" ilike '%sensitiv%')";
    rs = hcr.executeQuery(qDesc);
    while (rs.next())
    {
      ekeysRasterMovieFreeland.add(rs.getInt(1));
    }
    rs.close();
    System.out.println("up to " + ekeysRasterMovieFreeland.size() + " for Sam-raster with calib/throughput/sensitivity in description");
    String q2 = "select \"eventKey\", \"parentUrl\", iris_prep_version, purpose from voevents where \"startTime\" > " + startDb
            + " and \"startTime\"  < " + endDb + " and iris_processed = true";
    TreeSet<String> result = new TreeSet<String>();
    rs = hcr.executeQuery(q2);
    while (rs.next())
    {
      String purp = rs.getString("purpose");
      // Full Disk Mosaic observations never enter the result, so they are always rechecked.
      if (purp != null && purp.equals("Full Disk Mosaic"))
      {
        continue;
      }
      String thisIP = rs.getString("iris_prep_version");
      if (thisIP == null)
      {
        thisIP = "1.11";
      }
      // Versions are compared as strings, character by character; a null version is treated as
      // "1.11".
      if (thisIP.compareTo(getNeededIrisPrepVersion(rs.getString("parentUrl"))) >= 0)
      {
        String fullPath = pUrlToBasePathIRIS(rs.getString("parentUrl"));
        // A dir counts as good only if skipRasterRedo is set or both movie sets hold its key;
        // otherwise it is good only through noRasterMovieObs or the bad-raster name lists below.
        if (!skipRasterRedo && (!ekeysRasterMovieFreeland.contains(rs.getInt(1))
                || !ekeysRasterMovieIRM.contains(rs.getInt(1))))
        {
          if (noRasterMovieObs.contains(rs.getLong(3)))
          {
            result.add(fullPath);
            continue;
          }
          // Assumes fullPath ends with exactly one separator; dropping it lets the last segment be
          // taken as the folder name.
          String noSlash = fullPath.substring(0, fullPath.length() - 1);
          String foldershort = noSlash.substring(noSlash.lastIndexOf("/") + 1);
          if (badRasterDirsSam.contains(foldershort) && ekeysRasterMovieIRM.contains(rs.getInt(1)))
          {
            result.add(fullPath);
          }
          if (badRasterDirsPhil.contains(foldershort))
          {
            result.add(fullPath);
          }
        } else
        {
          result.add(fullPath);
        }
      }
    }
    System.out.println("going to skip total of " + result.size() + " from db-all-good check");
    rs.close();
    return result;
  }

  public void checkOldNrtPaths() throws ParseException, IOException, SQLException
  {
    TreeSet<String> dirsCheck = new TreeSet<String>();
    String startTime = "20130701_000000";
    for (String nrtBase : NRT_PATHS_TO_CHECK)
    {
      Date endDate = startFormat.parse("20140101_000000");
      Date curDate = startFormat.parse(startTime);
      TreeSet<String> nrtPaths = findAllObsdirPaths(curDate, endDate, nrtBase);
      for (String s : nrtPaths)
      {
        // Each NRT dir is checked under its level2 path.
        dirsCheck.add(s.replace(nrtBase, "/irisa/data/level2/"));
      }
    }
    checkDirPaths(dirsCheck, false);
  }

  /**
   * Start dates of running jobs, split into hourly cron runs and exact reprocessing runs.
   */
  private class RunningJobDates
  {

    public List<Date> cronHourly = new ArrayList<Date>();
    public List<Date> reprocExact = new ArrayList<Date>();

    public void addAll(RunningJobDates other)
    {
      cronHourly.addAll(other.cronHourly);
      reprocExact.addAll(other.reprocExact);
    }
  }
  private TreeSet<Long> noRasterMovieObs=new TreeSet<Long>();
  private List<String> badRasterDirsSam;
  private List<String> badRasterDirsPhil;
  private Statement hcr;
  private boolean skipRasterRedo=false;
  private void removeRunningJobs(TreeSet<String> dirsCheck) throws IOException
  {
    TreeMap<Date, String> curDirsDateDirs = new TreeMap<Date, String>();
    for (String dir : dirsCheck)
    {
      try
      {
        String name = dir.substring(dir.lastIndexOf("/") + 1);
        //2015-07-21_033143_3620115107
        String[] parts = name.split("_");
        // The date key comes from the first two underscore parts; two dirs with the same date and
        // time share one key, so the later one replaces the earlier.
        Date d = HCRConsts.irisObsdirFormat.parse(parts[0] + "_" + parts[1]);
        curDirsDateDirs.put(d, dir);
      } catch (Exception e)
      {
        System.err.println("error parsing curDirCheck " + dir);
      }
    }
    RunningJobDates jobDates = getRunningJobDates();

    // skip a dir if a running reprocessing job is at or up to five minutes before it, or if a
    // running cron job was started within an hour or less before it
    long THRESH_CUR_RUNNING_NEW = 1000 * 60 * 60 + 1000; // a second extra to catch the hourly run
    // 5 * 1000 * 60 + 1000 = 301,000 ms, five minutes plus a second.
    long THRESH_CUR_RUNNING_REPROC = 5 * 1000 * 60 + 1000;

    for (Date d : curDirsDateDirs.keySet())
    {
      boolean foundJob = false;
      for (Date d2 : jobDates.cronHourly)
      {
        // A cron job covers dirs at or after its start and less than 3,601,000 ms later.
        if ((d.equals(d2) || d.after(d2)) && (d.getTime() - d2.getTime()) < THRESH_CUR_RUNNING_NEW)
        {
          foundJob = true;
          break;
        }
      }
      if (!foundJob)
      {
        for (Date d3 : jobDates.reprocExact)
        {
          // A reprocessing job covers its exact date, or dirs less than 301,000 ms after it.
          if (d.equals(d3) || (d.after(d3) && (d.getTime() - d3.getTime()) < THRESH_CUR_RUNNING_REPROC))
          {
            foundJob = true;
            break;
          }
        }
      }
      if (foundJob)
      {
        String toSkip = curDirsDateDirs.get(d);
        System.out.println("skipping " + toSkip + " because found a current job");
        // Removal is from dirsCheck while iterating curDirsDateDirs, so the loop is not disturbed.
        dirsCheck.remove(toSkip);
      }
    }

    // then parse the job listing files to see if there are individual jobs running...
    String dir = "/sanhome/data_ops/lsof_redotrack/";
    File fdir = new File(dir);
    File[] toCheck = fdir.listFiles();
    TreeMap<String, String> filtered = new TreeMap<String, String>();
    long nowTime = new Date().getTime();
    for (File f : toCheck)
    {
      if (f.getName().endsWith("List.txt"))
      {
        // 10l * 60l * 1000l = 600,000 ms; an old list file is only reported and is still read.
        if (f.lastModified() < nowTime - 10l * 60l * 1000l)
        {
          System.out.println("***OLD LIST FILE: " + f.getAbsolutePath());
          if (f.length() == 0l)
          {
            System.out.println(f.getAbsolutePath() + " is old but empty, sometimes the job listing does not update file if no jobs");
          }

        }
        BufferedReader r = new BufferedReader(new FileReader(f));
        TreeSet<String> killPidCmdsThisHost = new TreeSet<String>();
        while (true)
        {
          String line = r.readLine();

          if (line == null)
          {
            r.close();
            if (printKills)
            {
              for (String k : killPidCmdsThisHost)
              {
                System.out.println(k);
              }
            }
            break;
          }
          try
          {
            // Lines that look like someone viewing a log are not counted as jobs.
            if (line.contains("tail ") || line.contains("more ") || line.contains("less "))
            {
              System.out.println("skipping " + line + " because looks like a more/less/tail on host " + f.getName());
              continue;
            }
            String part = line;
            // redol2_ is tested first, so a line naming several job kinds is taken as an L2 job.
            if (line.contains("redol2_"))
            {
              part = line.substring(line.indexOf("redol2_"));
            } else if (line.contains("redophil"))
            {
              part = line.substring(line.indexOf("redophil"));
            } else if (line.contains("redoraster"))
            {
              part = line.substring(line.indexOf("redoraster"));
            } else if (line.contains("redocov_"))
            {
              part = line.substring(line.indexOf("redocov_"));
            } else
            {
              continue;
            }
            // some sort of time threshold to make sure it's not actually a long-running job...
            int threshHrs = 1;
            // L2 jobs get 6 hours before their log is reported as possibly stale, the others 1
            // hour.
            if (line.contains("redol2_"))
            {
              threshHrs = 6;
            }
            String[] allParts = GenUtil.whitespaceSplit(line);


            // The last token is taken as the log path and the second as the process id.
            String p = allParts[allParts.length-1];
            String pid = allParts[1];
            // This if governs the whole try/catch below, with the comment in between, so only a
            // last token starting with '/' is checked as a log file.
            if(p.startsWith("/"))
              // report the logfile as possibly stale if untouched for 6 hours for L2, 1 hour for the others
            try
            {
              File logFile = new File(p);
              if(logFile.exists())
              {
                  long curTime = new Date().getTime();
                  long fileTime = logFile.lastModified();
                  if( (curTime - fileTime) > (threshHrs * 3600l * 1000l))
                  {
                    System.out.println("**possibly stale logfile " + p + " on host " + f.getName() + " with process id " + pid);
                    System.out.println("tail -n 50 " + p);
                  }                  
              }
              else
              {
                System.out.println("cannot find file for piece "+p);
              }
              
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
            
            // Only the first token of a piece with "(" is kept as the job name.
            if (part.contains("("))
            {
              String[] pieces = GenUtil.whitespaceSplit(part);
              part = pieces[0];
            }
            part = part.replace("nrt_", "");
            // What remains after removing the job prefixes and suffixes should be the obs dir
            // name.
            String obsDirPiece = part.replace("redol2_", "").replace("redophilmovie_", "").replace("redocov_", "").replace("redorastermoviesam_",
                    "").replace("redorastermovies_", "").replace(".pro", "").replace(".log", "");
            // Any dir whose path contains the piece is screened out, so a short piece can match
            // several dirs.
            for (String s : dirsCheck)
            {
              if (s.contains(obsDirPiece))
              {
                filtered.put(s, f.getName());
              }
            }

            for (Date d : curDirsDateDirs.keySet())
            {
              try
              {
                // Pieces without a parsable date before the last "_" throw and are skipped by the
                // empty catch.
                String datePartObsDirPiece = obsDirPiece.substring(0, obsDirPiece.lastIndexOf("_"));
                Date obsDirDate = HCRConsts.irisObsdirFormat.parse(datePartObsDirPiece);
                // Unlike the checks above, this window applies on both sides of the dir time.
                if (Math.abs(obsDirDate.getTime() - d.getTime()) < THRESH_CUR_RUNNING_REPROC)
                {
                  filtered.put(curDirsDateDirs.get(d), f.getName());

                }
              } catch (Exception e)
              {
                // piece does not start with a parsable obs dir date
              }
            }
          } catch (Exception e2)
          { // skip lines that cannot be parsed
          }
        }

      }
    }
    for (String f : filtered.keySet())
    {
      System.out.println("screening out " + f + " from the redo-logs written - " + filtered.get(f));
    }
    // Removing after the loops keeps dirsCheck unchanged while it is iterated above.
    dirsCheck.removeAll(filtered.keySet());
  }

}
