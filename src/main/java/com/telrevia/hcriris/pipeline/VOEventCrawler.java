/*
 * Scans level2 observation directories and works out what pipeline output each one is missing. For
 * each gap it writes IDL .pro redo files plus shell scripts that run them, and prints the matching
 * commands. main turns flags into static and instance switches, then hands off to one collector. A
 * collector gathers paths from a time range, a database query, a listing file or an obspool
 * folder, and nearly every collector passes its TreeSet of paths to checkDirPaths. checkDirPaths
 * normalises the paths and drops running jobs, bad-time dirs and close duplicates. It sorts each
 * dir into L2, coverage, raster movie or DCV work and calls the matching make*Redos method, each
 * of which fills a template and calls commonRedoMaker. The constructor loads the bad time ranges,
 * permanent raster failure lists and calibration obsid sets that every check reads. Other methods
 * ingest VOEvents, clean up NRT output and find unlinked compressed data; several of them update
 * the voevents table directly.
 */
package com.telrevia.hcriris.pipeline;
import com.telrevia.GenUtil;
import com.telrevia.hcriris.FOVStruct;
import com.telrevia.hcriris.FitsFilter;
import com.telrevia.hcriris.MakePointingImages;
import com.telrevia.search.SearchConfig;
import com.telrevia.solarb.HCRConsts;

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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Command-line entry point and helpers that collect observation directories for
 * reprocessing, redo and compression checks.
 */
public class VOEventCrawler {
  /**
   * Shared connection opened in the constructor. Most queries go through it or through hcr, and
   * checkDirPaths reaches it again through hcr.getConnection() for its UPDATE and INSERT
   * statements.
   */
  private Connection conn;
  /**
   * Long-lived statement on conn. JDBC closes a statement's open ResultSet when the same statement
   * runs another query, so a result read from hcr must be finished before the next hcr query is
   * issued.
   */
  private Statement hcr;
  /**
   * Set by the skipraster argument. When true, getAllGoodDb treats every processed obs with a new
   * enough prep version as good, without looking at raster-movie event keys.
   */
  private boolean skipRasterRedo = false;
  
  /**
   * Filled by checkDirPaths with each requested directory that does not exist on disk.
   * doObspoolAnalyzeDir later lists the parent day folder of each one to suggest renames from
   * near-time siblings.
   */
  private List<String> recheckCloseDuplicates = new ArrayList<String>();
  
  /**
   * With SKIPCALS true, checkDirPaths skips any obsid below 3400000000 or above 4200000000 unless
   * it is in goodCalibObsids. TRYALLCALS true overrides this and keeps all of them. The docals
   * argument flips both flags.
   */
  private static boolean SKIPCALS = true;
  private static boolean TRYALLCALS = false;
  /**
   * When true, getRunningJobDates(uname, host) does not run ssh and uses only cached process
   * listings. It is set by the nossh argument, by USER data_ops, or by a matching local host name.
   */
  private static boolean SKIPSSH = false;
  
  /**
   * Fraction of expected files the L2 log may report missing before a disagreement between the APC
   * count and the log count forces an L2 redo. At 0.005 that means more than 5 missing out of 1000
   * expected. goFromDeconvolution raises it to 0.98, so the test almost never fires there.
   */
  private double mLogMisingThreshold = 0.005;
  
  private static String BASEDIR = "/sanhome/data_ops/";
  /**
   * Bookmark file path, built in the static block. Its first line, in obs-dir time format, can
   * move the start of the no-argument new run forward.
   */
  private static String DONEBOOKMARKNEW;
  /**
   * Set by a fourth argument justprint in reproc mode, so oldIrisPrepCondition only prints day
   * folders and writes no redo files.
   */
  private static boolean justPrintQuick;
  /**
   * When true, makeL2FinalBaseContents writes output under a separate parent and leaves out the
   * coverage and raster steps.
   */
  private static boolean TEMP_TEST = false;
  /**
   * When true, tryCheckPSMovComplete reports PS raster movies last modified before its fixed
   * threshold as incomplete, which queues an irm_raster remake.
   */
  public static boolean FLAG_PHIL_OLDRASTER = true;
  
  /**
   * Set only by doCropidZeroDays. It enables the branch of checkDirPaths that redoes old L2 output
   * containing cropid zero and records the path in cropid_zero_iris.
   */
  private boolean checkingCropidZero = false;
  /**
   * Plain mv commands for absent dirs that have a close-time sibling. They are printed after the
   * obspool analysis and never run here.
   */
  private List<String> optionalTimeshiftRenames = new ArrayList<String>();
  /**
   * Short names of the checked dirs that reached the APC stage, minus those for which no APC count
   * was found. doObspoolAnalyzeDir turns the list into a move script.
   */
  private List<String> noAPCIssues = new ArrayList<String>();
  private List<String> badDCVObsshorts = new ArrayList<String>();
  /**
   * Set by goFromDeconvolution. After checking, each dir that needed nothing gets a marker file
   * touched in the DCV checked_all_good folder, and getDCVObshortsToCheck excludes those names on
   * the next run.
   */
  private boolean dcvMarkGoodMode = false;
  /**
   * When true, removeRunningJobs prints the kill commands collected for each job listing file.
   */
  private boolean printKills = false;
  
  /**
   * Makes commonRedoMaker also print obspool touch and mv commands for each redo it writes.
   */
  public static boolean DO_OBSPOOL_METHOD_FORREDOS = false;
  /**
   * Set together with the flag above when an obspool directory argument is given.
   */
  public static boolean MAKE_DIRLIST_OBSPOOL = false;
  
  /**
   * Opens the HCR connection and loads the bad times, bad raster dirs and calibration obsid sets
   * every check reads.
   */
  public VOEventCrawler() throws SQLException, ParseException {
    HCRConsts.initDateFormats();
    conn = HCRConsts.connectHCR();
    hcr = conn.createStatement();
    groupFind = new FindMissingGroups();
    // fillBadTimes and fillCalibObsids both query through conn, so they must run after it is
    // created. fillBadTimes also inserts plan ivorns into irisplans_without_data, so just
    // constructing the crawler writes to the database.
    fillBadTimes();
    fillCalibObsids();
  }
  
  /**
   * Flags anywhere in args switch modes and are removed from the list. The remaining positional
   * args pick a single run mode; each mode collects directory paths and usually ends in
   * checkDirPaths.
   */
  public static void main(String[] args) throws Exception {
    System.out.println("***Documentation in 'IRIS Pipeline Documentation'; https://pipeline-docs.example/iris_science/doc?cmd=vcur&proj_num=IS0575***\n\n");

    VOEventCrawler crawl = new VOEventCrawler();
    System.out.println(new Date());
    
    boolean specialUsePlan = false;
    
    List<String> argsFiltered = new ArrayList<String>();
    
    
    // skipraster, force and docals match anywhere inside an argument, while nossh and obspool must
    // match exactly. The exact obspool test comes first, so the bare word only enables
    // obspool-style commands and obspoolNAME is tried as a folder.
    for(String s : args) {
      if(s.toLowerCase().contains("skipraster")) {
        crawl.setSkipRaster(true);
        
      } else if(s.toLowerCase().contains("force")) {
        crawl.disableDbGoodCheck();
        
      } else if(s.toLowerCase().contains("docals")) {
        SKIPCALS = false;
        TRYALLCALS = true;
        
      } else if(s.toLowerCase().equals("nossh")) {
        SKIPSSH = true;
        
      } else if(s.toLowerCase().equals("obspool")) {
        DO_OBSPOOL_METHOD_FORREDOS = true;
      
      } else if(s.toLowerCase().startsWith("obspool")) {
        // obspoolNAME is resolved under /sanhome/data_ops. If it is an existing directory, the
        // analysis runs and the JVM exits at once, ignoring every other argument. A name that is
        // not a directory is dropped without a message.
        File obspoolDir = new File("/sanhome/data_ops/" + s);
        if(obspoolDir.exists() && obspoolDir.isDirectory()) {
          MAKE_DIRLIST_OBSPOOL = true;
          DO_OBSPOOL_METHOD_FORREDOS = true;
          crawl.doObspoolAnalyzeDir(obspoolDir);
          System.exit(0);
        }
        
      } else {
        argsFiltered.add(s);
      }
    }
    
    String[] argsOrig = args;
    // From here on args holds only non-flag words, so "reproc a b" and "reproc force a b" reach
    // the same positional checks.
    args = argsFiltered.toArray(new String[0]);
    
    // For reproc, the start and end strings go straight into SQL bounds on startTime. A fourth
    // word, justprint, switches to printing days only.
    if(args.length >= 3 && args[0].equals("reproc")) {
      crawl.setReprocMode(true);
      START_PREP_CHECK = args[1];
      END_PREP_CHECK = args[2];
      if(args.length == 4 && args[3].equalsIgnoreCase("justprint")) {
        justPrintQuick = true;
      }
      crawl.oldIrisPrepCondition(false);
      
    } else if(args.length >= 2 && args[0].equals("new")) {
      GENSTART = args[1];
      
      if(args.length >= 3) {
        GENEND = args[2];
        
        try {
          // An end time more than a week old (7*24*60*60*1000 = 604800000 ms, inside int range)
          // marks the run as reprocessing, which only adds log-tail commands to the final report.
          // An end time that does not parse leaves the flag off.
          Date thresh = new Date();
          thresh.setTime(thresh.getTime() - 7*24*60*60*1000);
          Date endTimeDate = HCRConsts.irisObsdirFormat.parse(GENEND);
          if(endTimeDate.before(thresh)) {
            crawl.setReprocMode(true);
          }
        } catch(Exception e) {
          System.err.println("error parsing " + GENEND);
          e.printStackTrace();
        }
        
      } else {
        Date pipelineEnd = new Date();
        // The default end is now minus 3 days and 2 hours: 259200000 + 7200000 = 266400000 ms,
        // still inside int range.
        pipelineEnd.setTime(pipelineEnd.getTime() - 3*24*60*60*1000 - 2*60*60*1000);
        GENEND = HCRConsts.irisObsdirFormat.format(pipelineEnd);
      
        System.out.println("set normal cron end for new-case to " + pipelineEnd);
      }
      
      System.out.println("running without plan query, with db-good-check");
      // specialUsePlan is false here, so findGeneralRedoConditions drops dirs the database shows
      // as good instead of adding unmatched plans.
      crawl.findGeneralRedoConditions(GENSTART, GENEND, false, specialUsePlan);
      
    } else if(args.length == 2 && args[0].equals("uc")) {
      crawl.checkForUnlinkedCompressed(args[1]);
      
    } else if(args.length == 1 && args[0].equals("cropid")) {
      crawl.doCropidZeroDays(true);
      
    } else if(args.length == 1 && args[0].equals("oldphil")) {
      crawl.doOldPhilRasters();
      
    } else if(args.length == 1 && args[0].equalsIgnoreCase("testset")) {
      crawl.redoSpecificObsshortList();
      
    } else if(args.length >= 1 && args[0].equals("new")) {
      
      // Reached only by "new" with no start argument, because "new" with a start matched the
      // earlier branch. The start defaults to 20 days back: 20*24*60*60*1000 = 1728000000 ms,
      // still below the int maximum of 2147483647, so the product does not wrap.
      Date d = new Date();
      d.setTime(d.getTime() - 20*24*60*60*1000);
      GENSTART = HCRConsts.irisObsdirFormat.format(d);
      
      try {
        // The bookmark's first line replaces the start only when it is later than the 20-day
        // default. A missing file, an empty file or a bad date falls through to the catch and
        // keeps the default.
        BufferedReader read = new BufferedReader(new FileReader(DONEBOOKMARKNEW));
        String line = read.readLine().trim();
        Date bookmarkDate = HCRConsts.irisObsdirFormat.parse(line);
        System.out.println("got date from good bookmark: " + bookmarkDate);
        if(bookmarkDate.after(d)) {
          GENSTART = line;
        }
        read.close();
      } catch(Exception e) {
        System.out.println("couldn't get done date from " + DONEBOOKMARKNEW);
      }
      
      Date pipelineEnd = new Date();
      pipelineEnd.setTime(pipelineEnd.getTime() - 3*24*60*60*1000 - 2*60*60*1000);
      GENEND = HCRConsts.irisObsdirFormat.format(pipelineEnd);
    
      System.out.println("set normal cron end for new-case to " + pipelineEnd + "-" + GENEND);
      
      // The cron path skips the iris_prep version test and adds planned observations that have no
      // matching directory.
      crawl.disableIrisPrepOldCheck();
      crawl.findGeneralRedoConditions(GENSTART, GENEND, false, true);
    
    } else if(args.length >= 1 && args[0].equals("nrt")) {
      // The NRT run writes its unified script to a separate file. The path must be set before
      // checkNRT, because checkDirPaths opens the writer from it.
      AUTO_ALL_SCRIPT = "/sanhome/data_ops/AutoIRISRedoScriptNRT";
      crawl.checkNRT();
      
    } else if(args.length >= 1 && args[0].equals("mp4")) {
      crawl.makeBigMp4Script();
      
    } else if(args.length == 1 && args[0].equals("unmatched")) {
      crawl.checkJustUnmatchedPlans();

    } else if(args.length == 1 && args[0].equals("shiftaia_voe_regen")) {
      crawl.doShiftaiaVOERegen();
      
    } else if(args.length == 1 && args[0].equals("dcv")) {
      crawl.goFromDeconvolution();
      
    } else {
      // Any unrecognised command runs this fixed query. dbConditionFullQuery does not clear the
      // redo folders first, so redo files from earlier runs stay beside the new ones.
      crawl.dbConditionFullQuery("select iris_obsshort from voevents where \"startTime\" < '2016-01-01' and ps_raster_date is not null" +
          " and ps_raster_date < '2020-03-11'");
    }
  }

  /**
   * Checks obs dirs whose DCV obspool work is finished, errored or current. The raised threshold
   * and the marking mode turn the check into a sweep that records dirs needing nothing.
   */
  private void goFromDeconvolution() throws ParseException, IOException, SQLException {
    dcvMarkGoodMode = true;
    mLogMisingThreshold = 0.98;
    printKills = true;
    
    List<String> obsshorts = getDCVObshortsToCheck();
    System.out.println("got total of " + obsshorts.size() + " to check from DCV obspool finished");

    
    TreeSet<String> dirsCheck = new TreeSet<String>();
    for(String o : obsshorts) {
      String fullpath = GshuttleRsyncMaker.fullPathForObsshort(BASE_FINAL, o);
      dirsCheck.add(fullpath);
    }        
    checkDirPaths(dirsCheck, false);
  }

  /**
   * Collects names from three obspool subfolders and drops the ones already marked all good. Each
   * folder must exist, because File.list returns null for a missing one. The result is a List, so
   * a name present in two folders appears twice, and remove takes out only its first copy.
   */
  private List<String> getDCVObshortsToCheck() {
    File dcvCoverageDone = new File("/sanhome/data_ops/obspool_dcv_coverage/finished/");
    
    ArrayList<String> obsshorts = new ArrayList<String>();
    for(String o : dcvCoverageDone.list()) {
      obsshorts.add(o);
    }
    
    dcvCoverageDone = new File("/sanhome/data_ops/obspool_dcv_coverage/error/");
    for(String o : dcvCoverageDone.list()) {
      obsshorts.add(o);
    }
    
    dcvCoverageDone = new File("/sanhome/data_ops/obspool_dcv_coverage/current/");
    for(String o : dcvCoverageDone.list()) {
      obsshorts.add(o);
    }
    
    File dcvCoverageAllChecked = new File("/sanhome/data_ops/obspool_dcv_coverage/checked_all_good/");
    String[] obsshortsChecked = dcvCoverageAllChecked.list();
    for(String o : obsshortsChecked) {
      obsshorts.remove(o);
    }
    
    return obsshorts;
  }

  /**
   * Rechecks the obsshorts supplied by the old-raster generator, each mapped under BASE_FINAL into
   * a full path.
   */
  private void doOldPhilRasters() throws SQLException, ParseException, IOException {
    List<String> obsshorts = GenerateVOCForPhilOldRasters.getObsshorts();
    
    TreeSet<String> dirsCheck = new TreeSet<String>();
    for(String o : obsshorts) {
      String fullpath = GshuttleRsyncMaker.fullPathForObsshort(BASE_FINAL, o);
      dirsCheck.add(fullpath);
    }        
    checkDirPaths(dirsCheck, false);
  }

  /**
   * Clears old redo files and loads the roundup set read by getNeededIrisPrepVersion. It then
   * checks every obsshort in the obspool except those in requested/ or current/, which are already
   * queued or running. Afterwards, absent dirs are matched against close-time siblings, and dirs
   * with no APC question get a move script.
   */
  private void doObspoolAnalyzeDir(File obspoolDir) throws ParseException, IOException, SQLException {
    
    clearL2AndCovRedos();
    setupSpecialIrisPrepCondition();
    
    TreeSet<String> dirsCheck = new TreeSet<String>();
    TreeSet<String> obspoolContents = ObspoolMaker.getInObspoolAlready(obspoolDir.getAbsolutePath());
    
    String requestedDir = obspoolDir.getAbsolutePath() + "/requested";
    // Both the requested and current subfolders must exist, because File.list returns null for a
    // missing folder.
    for(String o : new File(requestedDir).list()) {
      obspoolContents.remove(o);
    }
    
    String currentDir = obspoolDir.getAbsolutePath() + "/current";
    for(String o : new File(currentDir).list()) {
      obspoolContents.remove(o);
    }
    
    for(String o : obspoolContents) {
      dirsCheck.add(GshuttleRsyncMaker.fullPathForObsshort(BASE_FINAL, o));
    }
    
    removeEndingSlash(dirsCheck);
    filterExtraSlashes(dirsCheck);
    checkDirPaths(dirsCheck, false);
    
    // if there were questionable time duplicate dirs in obspool file
    for(String dir : recheckCloseDuplicates) {
      // The parent is the day folder. Listing it finds siblings with the same obsid and a start
      // inside isCloseDuplicate's window. The absent dir is not on disk, so it never matches
      // itself.
      File dirF = new File(dir);
      File parent = dirF.getParentFile();
      for(File f : parent.listFiles()) {
        if(isCloseDuplicate(dir, f.getAbsolutePath())) {
         // don't do this inside the loop or will hit files you already renamed
          
          optionalTimeshiftRenames.add("mv " + dirF.getName() + " " + f.getName());
        }
      }
    }
    if(!optionalTimeshiftRenames.isEmpty()) {
      System.out.println("rename timeshifts:\n\n");
      for(String cmd : optionalTimeshiftRenames) {
        System.out.println(cmd);
      }
    }
    
    if(!noAPCIssues.isEmpty()) {
      // The move script is rewritten on every run that has entries. It moves the finished obspool
      // entries for these obsshorts into finished_l2, and it is only made executable here, not
      // run.
      String obspoolBase = "/sanhome/data_ops/obspool_recorrelate_shiftaia/";
      String srcDir = obspoolBase + "finished/";
      String destDir = obspoolBase + "finished_l2/";
      
      String moveScript = "/sanhome/irisuser/MoveFinishedRecorrelateShiftaia";
      BufferedWriter bw = new BufferedWriter(new FileWriter(moveScript));
      System.out.println("\n\nAll to move for no APC questions: (NOTE make sure they don't have another redo condition)");
      
      for(String obsshort : noAPCIssues) {
        System.out.println(obsshort);
        
        String mvCmd = "mv " + srcDir + obsshort + " " + destDir;
        bw.write(mvCmd + "\n");
      }
      bw.close();
      
      // Runtime.exec with a single string splits it on whitespace and does not wait, so the chmod
      // may finish after the message is printed.
      Runtime.getRuntime().exec("chmod 755 " + moveScript);
      System.out.println("as data_ops: ");
      System.out.println(moveScript);

    }
    
  }

  /**
   * Obsshorts already in the roundup obspool. getNeededIrisPrepVersion asks for version 2.65 for
   * these when none of its newer cutoffs applies.
   */
  private void setupSpecialIrisPrepCondition() {
    specialCovShortPrepCondition = ObspoolMaker.getInObspoolAlready("/sanhome/data_ops/obspool_recorrelate_roundup/");
  }

  /**
   * Queues coverage redos using the keep-PS-raster variant for obs with AIA correction applied and
   * the cube reset but no new x centre. It bypasses checkDirPaths, so no running-job or bad-time
   * filter applies and the unified script is not written.
   */
  private void doShiftaiaVOERegen() throws SQLException, IOException {
    String q = "select iris_obsshort from iris_aiacorr_track " + 
              " where aiacorr_applied and cube_reset and xcen_new is null";
    
    ResultSet rs = hcr.executeQuery(q); 
    TreeSet<String> needCov = new TreeSet<String>();
    while(rs.next()) {
      String obsshort = rs.getString(1);
      needCov.add(GshuttleRsyncMaker.fullPathForObsshort(BASE_FINAL, obsshort));
    }
    rs.close();
    
    makeCovRedos(needCov, false, true);
  }

  /**
   * Redoes obs dirs affected by cropid zero, read from the cropid_zero_iris table or, without
   * database access, from a text listing. The flag must be set before checkDirPaths runs, because
   * it gates the cropid branch there.
   */
  private void doCropidZeroDays(boolean readDb) throws IOException, SQLException {
    checkingCropidZero = true;
    
    String cropid_zero_table = "cropid_zero_iris";
    
    TreeSet<String> dirsCheck = new TreeSet<String>();
    if(readDb) {
      // The first column is taken as the full obs dir path, the same form checkDirPaths inserts
      // into this table.
      ResultSet rs = hcr.executeQuery("select * from " + cropid_zero_table);
      while(rs.next()) {
        dirsCheck.add(rs.getString(1));
      }
      rs.close();
      
    } else {
      // this is for when you have no conn/db access
      BufferedReader indexRead = new BufferedReader(new FileReader(BASEDIR + "AllParcheckZero.txt"));
  
      String line = null;
      String flag = "parcheck_";
      
      while((line = indexRead.readLine()) != null) {
        if(line.contains(flag)) {
          try {
            // The eight characters after parcheck_ must be digits of a day; parseInt only checks
            // that they are numeric. Digits d1..d8 become the day path d1d2d3d4/d5d6/d7d8 under
            // BASE_FINAL, and every entry of that day folder is checked. A bad line prints a stack
            // trace and is skipped.
            String piece = line.substring(line.indexOf(flag)).replace(flag, "");
            String datePart = piece.substring(0, 8);
            int dateInt = Integer.parseInt(datePart);
            System.out.println("parsed int " + dateInt);
            String dayPath = datePart.substring(0, 4) + File.separator + datePart.substring(4, 6) + File.separator + datePart.substring(6);
            String dir = BASE_FINAL + dayPath;
            File f1 = new File(dir);
            if(f1.exists()) {
              for(String o : f1.list()) {
                dirsCheck.add(dir + File.separator + o);
              }
            }
          } catch(Exception e) {
            e.printStackTrace();
          }
        }
      }
    }

    // Parse and SQL errors from the check are printed and swallowed; IO errors propagate to the
    // caller.
    try {
      checkDirPaths(dirsCheck, false);
    } catch (ParseException e) {
      e.printStackTrace();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only adds log-tail commands for L2 redos to the final report.
   */
  private boolean isReprocMode = false;
  /**
   * Set by the force argument. It skips the getAllGoodDb filter, so every collected dir is
   * inspected on disk.
   */
  private boolean dontDbCheck;
  
  private void setReprocMode(boolean b) {
    isReprocMode = b;
  }
  
  private void disableIrisPrepOldCheck() {
    this.checkOldIrisPrep = false;
  }
  
  /**
   * When false, checkDirPaths skips the iris_prep version comparison for every dir.
   */
  private boolean checkOldIrisPrep = true;
  
  private void disableDbGoodCheck() {
    this.dontDbCheck = true;
  }

  private void setSkipRaster(boolean b) {
    skipRasterRedo = b;
  }

  /**
   * dbQ is appended raw after an "and", so it must be a complete SQL boolean condition.
   */
  private void dbConditionMainTableShortVersion(String dbQ) throws SQLException, ParseException, IOException {
    
    clearL2AndCovRedos();
    String q = "select iris_obsshort from voevents where instrument = 'IRIS' and iris_processed = true " + 
    "and " + dbQ;
    
    dbConditionFullQuery(q);
  }

  /**
   * The query's first column must be the obsshort. Values of 8 characters or fewer, and nulls, are
   * reported and skipped. The redo folders are not cleared here.
   */
  private void dbConditionFullQuery(String q) throws SQLException, ParseException, IOException {
    TreeSet<String> dirs = new TreeSet<String>();
    ResultSet rs = conn.createStatement().executeQuery(q);
    while(rs.next()) {
      String obsshort = rs.getString(1);
      String path = null;
      if(obsshort != null && obsshort.length() > 8) {
        path = GshuttleRsyncMaker.fullPathForObsshort(BASE_FINAL, obsshort);
      }
      if(path == null) {
        System.out.println("no dir for " + obsshort);
      } else {
        dirs.add(path);
      }
    }
    checkDirPaths(dirs, false);
  }
  
  /**
   * dirsCheck is still empty when passed, so findUnmatchedPlanDirs has no dirs to match against.
   * ceilingEntry and floorEntry return null, matchEntry returns false, and every qualifying plan
   * in the window becomes a candidate path.
   */
  private void checkJustUnmatchedPlans() throws ParseException, SQLException, IOException {
    clearL2AndCovRedos();
    
    Date dbStart = HCRConsts.irisObsdirFormat.parse("20130701_120000");
    Date dbEnd = HCRConsts.irisObsdirFormat.parse("20150101_120000");
    TreeSet<String> dirsCheck = new TreeSet<String>();

    dirsCheck.addAll(findUnmatchedPlanDirs(dbStart, dbEnd, dirsCheck, BASE_FINAL));
    checkDirPaths(dirsCheck, false);
  }
  
  /**
   * Folder name under CURDIRNAME used in the printed rsync commands that stash logs of redos
   * already tried.
   */
  public static  String LOGSTASH_CUR = "CrashCompare1";
  /**
   * When true, every coverage candidate is also queued for a full L2 redo before the redo files
   * are written.
   */
  public static boolean REDO_L2_IFNEED_COVERAGE = false;
  
  public static final boolean KEEP_PHIL = false;
  
  public static final String BADRASTER_TABLE_FREELAND = "permanent_raster_fails_usera";
  public static final String BADRASTER_COL = "iris_obsshort";
  public static final String BADRASTER_TABLE_PHIL = "permanent_raster_fails_userb";

  /**
   * Default window for the new command. A far-future GENEND leaves LASTL1_FINAL as the only
   * effective cap in findGeneralRedoConditions.
   */
  public static String GENSTART = "20150821_120000";
  public static String GENEND = "20480101_000000";
  
  // reproc 
  public static String START_PREP_CHECK = "2014-04-01";
  /**
   * Reproc window bounds, set from the command line and placed directly into the SQL startTime
   * comparison.
   */
  public static String END_PREP_CHECK = "2014-11-01";
  /**
   * Last final level1 time. findGeneralRedoConditions caps its end at this value and uses it as a
   * lower bound for the NRT cutoff.
   */
  public static String LASTL1_FINAL = "20150802_235959";
  /**
   * Start of the NRT scan in checkNRT, parsed with obsnameFormat.
   */
  public static String LASTL1_NRT = "20150802_235959";

  /**
   * Root of the final level2 obs dirs. checkDirPaths derives the prep tree by replacing level2
   * with prep in each path.
   */
  public static final String BASE_FINAL = "/irisa/data/level2/";
  public static final String BASE_COMPRESSED = "/irisa/data/level2_compressed/";
  public static final String BASE_COMPARCH = "/neptune/iris/data/level2_compressed_archive030215/";
  public static final String DEST_NOTFOUND = BASE_COMPARCH + "ExtrasWithoutCompressed/";
  
  public static final String BASE_NRT = "/irisa/data/level2_nrt/";
  
  /**
   * Written only when USER is data_ops. It collects every printed redo command so one script can
   * run them all.
   */
  public static String AUTO_ALL_SCRIPT = "/sanhome/data_ops/AutoIRISRedoScript";
  
  private static String COVERAGE_SCRIPT_BASE;
  private static String RASTER_MOVIE_SCRIPT_BASE;
  private static String PHIL_RASTER_MOVIE_SCRIPT_BASE;
  
  private static String FINAL_SCRIPT;
  private static String NRT_SCRIPT;
  private static String MP4_SCRIPT;
  
  private static String REDODELSCRIPT;
  
  private static String REMOVE_PHIL_WRONGDIR_SCRIPT;

  public static String L2_REDO_DIR = "/sanhome/irisuser/irislev2redos/";
  private static String COV_REDO_DIR = "/sanhome/irisuser/iriscovredos/";
  private static String RASTMOV_REDO_DIR = "/sanhome/irisuser/irisRastMovRedos/";
  private static String NRT_REDO_DIR = "/sanhome/irisuser/irislev2nrtredos/";
  private static String DCV_REDO_DIR = "/sanhome/irisuser/irisDCVredos/";
  private static String MP4_REDO_DIR = "/sanhome/irisuser/irismp4redos/";
  
  static {
    // Static initialisers run in textual order, so this block sees BASEDIR and the redo folder
    // fields declared above it. Moved before those fields, it would build paths starting with
    // "null".
    DONEBOOKMARKNEW = BASEDIR + "IrisRedoDoneBookmarkNew";
    COVERAGE_SCRIPT_BASE = COV_REDO_DIR + "CoverageScript";
    RASTER_MOVIE_SCRIPT_BASE = RASTMOV_REDO_DIR + "RastMovScript";
    PHIL_RASTER_MOVIE_SCRIPT_BASE = RASTMOV_REDO_DIR + "PhilRastMovScript";
    FINAL_SCRIPT = L2_REDO_DIR + "L2Script";
    NRT_SCRIPT = NRT_REDO_DIR + "NRTScript";
    MP4_SCRIPT = BASEDIR + "IrisMp4RedoScript";
    REDODELSCRIPT = BASEDIR + "IrisRedoDeleteScript";
    REMOVE_PHIL_WRONGDIR_SCRIPT = BASEDIR + "RemovePhilWrongDirScript";
  }
  
  /**
   * Redo logs are looked up here as name.log. A log touched recently means that redo is treated as
   * still running.
   */
  public static String CURDIRNAME = "/irisa/data/level122_pipeline/manual_redos/";
  
  public static final boolean WRITE_DB = false;    //Write findings to database
  
  public static final boolean SLEEP_COVERAGE = false;

  public static final boolean EXPLAIN = true;
  
  public static final boolean RECOMPRESS_WWW_FAILS = false;
  
  public static final boolean PRINT_ERRORLOGS = true; 
  
  public static final boolean SKIP_KNOWN_COVFAILS = false;
  
  /**
   * When true, checkDirPaths writes rm commands for leftover redo files of dirs that needed
   * neither L2 nor coverage.
   */
  public static boolean PRINT_DELETES = false;
  /**
   * When true, final runs also require the prep tree to hold obsfits.genx and non-empty correction
   * folders.
   */
  public static boolean CHECK_PREPDIRS = true;
  
  /**
   * The day pattern ends in a slash, so callers append the obs dir name directly without adding a
   * separator.
   */
  public static DateFormat dirFormat = new SimpleDateFormat ("yyyy'/'MM'/'dd'/'");
  public static DateFormat dirFormatUTC = new SimpleDateFormat ("yyyy'/'MM'/'dd'/'");
  public static DateFormat dirFormatHourUTC = new SimpleDateFormat ("yyyy'/'MM'/'dd'/H'HH'00'");
  /**
   * Parses the date_time part of an obs dir name; used for the LASTL1 values and for redo file
   * dates.
   */
  public static SimpleDateFormat obsnameFormat = new SimpleDateFormat ("yyyyMMdd'_'HHmmss");
  /**
   * Formats the STARTTIME and ENDTIME placeholders in the redo file contents.
   */
  public static SimpleDateFormat cmdFormat = new SimpleDateFormat ("yyyy'/'MM'/'dd' 'HH:mm:ss");
  
  /**
   * commonRedoMaker skips any redo file name found in this set.
   */
  private TreeSet<String> alreadyTriedCovLogs = new TreeSet<String>();
  
  /**
   * Keys are date_time_obsid obsshorts. getNeededIrisPrepVersion consults the set only when it is
   * non-empty.
   */
  private TreeSet<String> specialCovShortPrepCondition = new TreeSet<String>();
  
  private static final String TEST_LIST = "/sanhome/irisuser/FUVBackTesting/ObsshortList.txt";
  
  /** checks the obs dirs of the obsshorts listed in TEST_LIST, one a line */
  private void redoSpecificObsshortList() throws IOException, ParseException, SQLException {
    clearL2AndCovRedos();
    TreeSet<String> dirsCheck = new TreeSet<String>();
    BufferedReader read = new BufferedReader(new FileReader(TEST_LIST));
    String line = null;
    while((line = read.readLine()) != null) {
      // Blank lines are skipped, and each name is trimmed before being mapped under BASE_FINAL.
      if(line.trim().length() > 0) {
        dirsCheck.add(GshuttleRsyncMaker.fullPathForObsshort(BASE_FINAL, line.trim()));
      }
    }
    read.close();
    checkDirPaths(dirsCheck, false);
  }
  
  /** checks the NRT obs dirs from the last final level1 time (LASTL1_NRT) to now */
  private void checkNRT() throws ParseException, IOException, SQLException {
    // isNrtMode makes getNeededIrisPrepVersion ask for 1.50 for every dir. Passing nrt=true below
    // skips the DCV and prep-tree checks and raises the found/expected ratio floor to 0.95.
    isNrtMode = true;
    TreeSet<String> dirsCheck = new TreeSet<String>();
    for(String nrtBase : NRT_PATHS_TO_CHECK) {
      dirsCheck.addAll(findAllObsdirPaths(obsnameFormat.parse(LASTL1_NRT), new Date(), nrtBase));
    }
    checkDirPaths(dirsCheck, true);
  }
  
  /** the bad time ranges as start, end, start, end... */
  public List<Date> getBadTimes() throws ParseException {
    List<Date> retval = new ArrayList<Date>();
    // badTimeStarts and badTimeEnds are parallel lists read at the same index, so every start must
    // have its end added right after it.
    for(int i = 0; i < badTimeStarts.size(); i++) {
      retval.add(HCRConsts.irisObsdirFormat.parse(badTimeStarts.get(i)));
      retval.add(HCRConsts.irisObsdirFormat.parse(badTimeEnds.get(i)));
    }
    return retval;
  }
  
  // prints rm commands under dirPurge for the files in dirKeep accepted by ProFilter
  private void wipePros(String dirKeep, String dirPurge) {
    File d = new File(dirKeep);
    String[] pros = d.list(new ProFilter());
    for(String p : pros) {
      System.out.println("rm " + dirPurge + File.separator + p);
    }
  }

	/**
	 * Calibration obsids outside the normal range that checkDirPaths still inspects while SKIPCALS
	 * is on.
	 */
	private TreeSet<Long> goodCalibObsids = new TreeSet<Long>();
	/**
	 * Calibrations without raster output. For these the first-raster-file test and the wavecorr
	 * requirement are skipped, and through noRasterMovieObs so are the raster movie checks.
	 */
	private TreeSet<Long> rasterlessCals = new TreeSet<Long>();
	private TreeSet<Long> noRasterMovieObs = new TreeSet<Long>();

	/**
	 * Obsids parsed from permanent raster failure rows. In a final run, dual-movie redos for these
	 * obs also get a separate PS raster redo.
	 */
	private TreeSet<Long> onlyPhilRasterProbably = new TreeSet<Long>();

	/**
	 * Starts and ends of excluded time ranges in yyyyMMdd_HHmmss form. checkDirPaths compares them
	 * as strings with dir names; this sorts the same as time because the fields run from most to
	 * least significant.
	 */
	private List<String> badTimeStarts;
	private List<String> badTimeEnds;

	/**
	 * First column of each permanent raster failure table. checkDirPaths matches entries against
	 * the dir path with endsWith.
	 */
	private List<String> badRasterDirsSam;
	
	private List<String> badRasterDirsPhil;

	/**
	 * Calibration obsids exempt from the aiacorr prep folder requirement; the set also holds every
	 * obsid in noSjiCals.
	 */
	private TreeSet<Long> noAiacorrCals;
	
	/**
	 * Calibrations without SJI data; a missing VOE alone does not queue coverage for them.
	 */
	private TreeSet<Long> noSjiCals;
	
	/**
	 * Full paths without a trailing slash, the form checkDirPaths uses after normalising. Dirs
	 * listed here are excluded from count-mismatch L2 redos.
	 */
	private TreeSet<String> knownAPCIssue;

	
	public DateFormat startFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/**
	 * Fills the bad time ranges and the APC exceptions. It then records planned observations that
	 * fall inside a bad range as having no data, and loads the two permanent raster failure lists.
	 */
	private void fillBadTimes() throws SQLException, ParseException {
		knownAPCIssue = new TreeSet<String>();
		knownAPCIssue.add("/irisa/data/level2/2017/10/09/20171009_073932_3645500435");

		// Each add to badTimeStarts must be followed by the matching badTimeEnds add, because the
		// two lists are paired only by index.
		badTimeStarts = new ArrayList<String>();
		badTimeEnds = new ArrayList<String>();
		
		badTimeStarts.add("20130807_152000");
		badTimeEnds.add("20130807_171500");

		badTimeStarts.add("20130807_230000");
		badTimeEnds.add("20130808_050000");

		badTimeStarts.add("20130808_133000");
		badTimeEnds.add("20130808_173000");

		badTimeStarts.add("20130808_210000");
		badTimeEnds.add("20130808_235500");


		badTimeStarts.add("20131006_040000");
		badTimeEnds.add("20131006_233000");

		badTimeStarts.add("20131031_040000");
		badTimeEnds.add("20131104_230000");
		
		badTimeStarts.add("20140119_003000");
		badTimeEnds.add("20140119_010000");

		badTimeStarts.add("20140226_173800");
		badTimeEnds.add("20140226_234500");
		
				
		badTimeStarts.add("20140624_103000");
		badTimeEnds.add("20140625_020000");

		badTimeStarts.add("20150115_140000");
		badTimeEnds.add("20150115_210000");

		badTimeStarts.add("20150623_060000");
		badTimeEnds.add("20150624_000000");

		badTimeStarts.add("20150709_074500");
		badTimeEnds.add("20150709_080000");

		badTimeStarts.add("20160827_044000");
		badTimeEnds.add("20160827_053000");



		badTimeStarts.add("20150830_000000");
		badTimeEnds.add("20150830_010000");


		badTimeStarts.add("20150830_120000");
		badTimeEnds.add("20150830_160000");



		badTimeStarts.add("20151023_030000");
		badTimeEnds.add("20151024_040000");


		badTimeStarts.add("20161204_120000");
		badTimeEnds.add("20161204_130000");

		badTimeStarts.add("20161212_132000");
		badTimeEnds.add("20161212_154000");

		badTimeStarts.add("20161213_040000");
		badTimeEnds.add("20161213_075500");

		badTimeStarts.add("20161230_220000");
		badTimeEnds.add("20161230_230000");

		badTimeStarts.add("20170122_093800");
		badTimeEnds.add("20170122_111000");

		badTimeStarts.add("20170217_211000");
		badTimeEnds.add("20170218_012100");

		badTimeStarts.add("20170303_023800");
		badTimeEnds.add("20170303_044500");

		badTimeStarts.add("20170823_040000");
		badTimeEnds.add("20170823_225000");		
		
		
		badTimeStarts.add("20171020_070000");
		badTimeEnds.add("20171020_080000");		
		
		
		badTimeStarts.add("20171212_040000");
		badTimeEnds.add("20171212_190000");		
		
		badTimeStarts.add("20171230_211500");
		badTimeEnds.add("20171231_001500");		
		
		
		badTimeStarts.add("20180101_213000");
		badTimeEnds.add("20180101_230000");		
		
		badTimeStarts.add("20180115_020000");
		badTimeEnds.add("20180115_030000");		

		badTimeStarts.add("20180215_011500");
		badTimeEnds.add("20180215_072000");	
		
		badTimeStarts.add("20180811_000000");
		badTimeEnds.add("20180811_030000");		
		
		badTimeStarts.add("20181027_070000");
		badTimeEnds.add("20181027_220000");
		
		badTimeStarts.add("20181027_230000");
		badTimeEnds.add("20181214_060000");
		
		badTimeStarts.add("20181228_090000");
		badTimeEnds.add("20181229_000000");
		
		badTimeStarts.add("20190107_050000");
		badTimeEnds.add("20190107_060000");

		
		badTimeStarts.add("20190110_200000");
		badTimeEnds.add("20190112_000000");
		
		badTimeStarts.add("20190129_040000");
		badTimeEnds.add("20190131_040000");
		
		badTimeStarts.add("20190317_053000");
		badTimeEnds.add("20190317_063000");
		
		badTimeStarts.add("20190405_220000");
		badTimeEnds.add("20190406_003000");
		
		badTimeStarts.add("20190521_040000");
		badTimeEnds.add("20190521_200000");
		
		
		badTimeStarts.add("20190911_093000");
		badTimeEnds.add("20190911_163000");
		
		badTimeStarts.add("20191013_103000");
		badTimeEnds.add("20191013_153000");
		
		badTimeStarts.add("20191216_233000");
		badTimeEnds.add("20191217_013000");
		
		badTimeStarts.add("20191220_040000");
		badTimeEnds.add("20191220_053000");

		badTimeStarts.add("20200131_040000");
		badTimeEnds.add("20200131_203000");
		
		badTimeStarts.add("20200610_084500");
		badTimeEnds.add("20200610_200000");
		
		badTimeStarts.add("20200630_040000");
		badTimeEnds.add("20200630_180000");
		
		badTimeStarts.add("20201105_200000");
		badTimeEnds.add("20201105_230000");
		
		badTimeStarts.add("20210620_040000");
		badTimeEnds.add("20210620_043000");
		
		badTimeStarts.add("20210718_130000");
		badTimeEnds.add("20210718_220000");
		
		badTimeStarts.add("20210906_230000");
		badTimeEnds.add("20210907_000000");
		
		badTimeStarts.add("20211214_190000");
		badTimeEnds.add("20211214_200000");
		
		badTimeStarts.add("20211219_090000");
		badTimeEnds.add("20211219_170000");
		
		badTimeStarts.add("20220429_090000");
		badTimeEnds.add("20220429_122600");
		
		badTimeStarts.add("20220525_223000");
		badTimeEnds.add("20220527_020000");
		
		
		badTimeStarts.add("20221021_180000");
		badTimeEnds.add("20221021_200000");
		
		badTimeStarts.add("20221105_004000");
		badTimeEnds.add("20221105_023000");
		
		
		badTimeStarts.add("20221105_053000");
		badTimeEnds.add("20221105_073000");
		
		
		badTimeStarts.add("20221105_100000");
		badTimeEnds.add("20221105_130000");
		
		
		badTimeStarts.add("20221105_180000");
		badTimeEnds.add("20221105_210000");
		
		
		badTimeStarts.add("20230102_140000");
		badTimeEnds.add("20230102_220000");
		

		badTimeStarts.add("20230124_024000");
		badTimeEnds.add("20230124_061500");
		

		badTimeStarts.add("20230706_110000");
		badTimeEnds.add("20230706_200000");
		
		
		badTimeStarts.add("20230706_220000");
		badTimeEnds.add("20230707_040000");
		
		
		
		badTimeStarts.add("20230917_110000");
		badTimeEnds.add("20230919_040000");
		
		badTimeStarts.add("20231013_043000");
		badTimeEnds.add("20231013_070000");
		
		badTimeStarts.add("20231030_060000");
		badTimeEnds.add("20231030_070000");
		
		badTimeStarts.add("20231223_120000");
		badTimeEnds.add("20231225_220000");
		
		badTimeStarts.add("20231226_040000");
		badTimeEnds.add("20231226_230000");
		
		badTimeStarts.add("20240131_174000");
		badTimeEnds.add("20240131_194500");
		

		badTimeStarts.add("20240201_070000");
		badTimeEnds.add("20240201_090000");
		
		
		badTimeStarts.add("20240204_120000");
		badTimeEnds.add("20240204_190000");
		
		badTimeStarts.add("20240316_040000");
		badTimeEnds.add("20240316_220000");
		
		
		badTimeStarts.add("20240321_130000");
		badTimeEnds.add("20240321_140000");
		
		badTimeStarts.add("20240322_052000");
		badTimeEnds.add("20240322_170000");
		
		badTimeStarts.add("20240322_203000");
		badTimeEnds.add("20240322_214000");
		
		
		badTimeStarts.add("20240519_110000");
		badTimeEnds.add("20240519_160000");
		
		
		badTimeStarts.add("20240522_000000");
		badTimeEnds.add("20240522_190000");
		

		badTimeStarts.add("20241025_040000");
		badTimeEnds.add("20241025_170000");
		
		badTimeStarts.add("20241104_230000");
		badTimeEnds.add("20241105_000000");
		
		
		//2025
		badTimeStarts.add("20250206_170000");
		badTimeEnds.add("20250207_050000");
		

		badTimeStarts.add("20250329_100000");
		badTimeEnds.add("20250331_200000");
		
		
		badTimeStarts.add("20250608_100000");
		badTimeEnds.add("20250608_133000");
		
		
		badTimeStarts.add("20251217_053000");
		badTimeEnds.add("20251217_063000");
		
		
		badTimeStarts.add("20251228_140000");
		badTimeEnds.add("20251228_143000");
		
		
		// Plans lying wholly inside any range are gathered in a set, so a plan caught by two
		// overlapping ranges is inserted only once. The query excludes plans already in
		// irisplans_without_data, so a rerun inserts only new ones; findUnmatchedPlanDirs later
		// ignores all of them.
		Set<String> badPlanIvorns = new TreeSet<String>();

		// This local statement shadows the field and is closed at the end of the method; the field
		// stays open for later use.
		Statement hcr = conn.createStatement();

		for (int i = 0; i < badTimeStarts.size(); i ++) {
			String startTimeQ = HCRConsts.timeFormatDB.format(HCRConsts.irisObsdirFormat.parse(badTimeStarts.get(i)));
			String endTimeQ = HCRConsts.timeFormatDB.format(HCRConsts.irisObsdirFormat.parse(badTimeEnds.get(i)));

			String badPlanQ = "select * from voevents where instrument = 'IRIS' and role = 'prediction'  " + 
					" and \"eventId\" not in (select ivorn from irisplans_without_data)"
					+ " and \"startTime\" > '" + startTimeQ + "' and \"stopTime\" < '" + endTimeQ + "'";

			ResultSet newBadPlans = hcr.executeQuery(badPlanQ);

			while (newBadPlans.next()) {
				badPlanIvorns.add(newBadPlans.getString("eventId"));
			}
			newBadPlans.close();
		}


		PreparedStatement insertPlan = conn.prepareStatement("insert into  irisplans_without_data VALUES (?)");
		for (String s : badPlanIvorns) {
			// This string is only printed; the insert itself binds the ivorn as a parameter.
			String u = "insert into  irisplans_without_data VALUES ('" + s + "')";
			System.out.println(u);
			insertPlan.setString(1, s);
			insertPlan.executeUpdate();
		}
		insertPlan.close();


		badRasterDirsSam = new ArrayList<String>();

		// Only the first column of each table is kept; checkDirPaths later matches it as a suffix
		// of obs dir paths.
		ResultSet rs = hcr.executeQuery("select * from permanent_raster_fails_freeland");
		
		while (rs.next()) {
			badRasterDirsSam.add(rs.getString(1));
		}
		rs.close();		
		
		badRasterDirsPhil = new ArrayList<String>();

		rs = hcr.executeQuery("select * from permanent_raster_fails_phil");
		
		while (rs.next()) {
			badRasterDirsPhil.add(rs.getString(1));
		}
		rs.close();

		hcr.close();
	}

	/**
	 * Builds the calibration obsid sets read by checkDirPaths and getNeededIrisPrepVersion. These
	 * cover accepted calibrations, rasterless ones, those without aiacorr or SJI, and obsids whose
	 * raster failures suggest only the PS raster will work.
	 */
	private void fillCalibObsids() throws SQLException {
		Statement hcr = conn.createStatement();
		goodCalibObsids = new TreeSet<Long>();
		List<Long> candidates = new ArrayList<Long>();

		// Candidates are obsids above 4200000000 or below 3400000000, the same bounds
		// checkDirPaths uses to tell normal observations from calibrations.
		String q1 = "select distinct iris_obsid from voevents where (iris_obsid > 4200000000 or iris_obsid < 3400000000)";
		ResultSet rs = hcr.executeQuery(q1);

		while (rs.next()) {
			candidates.add(rs.getLong(1));
		}
		rs.close();

		for (Long obsid : candidates) {
			String q2 = "select count(*) from voevents where iris_obsid = " + obsid;
			rs = hcr.executeQuery(q2);
			rs.next();
			int count = rs.getInt(1);
			rs.close();

			if (count >= 1)
				goodCalibObsids.add(obsid);
		}

		// These adjustments run after the query, so the manual removals override database results
		// and the manual additions apply even without a voevents row.
		goodCalibObsids.remove(4204000003L);
		goodCalibObsids.remove(4204000005L);
		goodCalibObsids.remove(4200000015L);
		goodCalibObsids.add(4203600010L);
		goodCalibObsids.add(4200000019L);
		goodCalibObsids.add(4204700123L);

		// Three blocks are added arithmetically: 4203400001 through 4203400499 (this loop starts
		// at 1), then 4203300000 through 4203300499, then 4205500000 through 4205500499.
		for (int i = 1; i < 500; i ++) {
			long seanId = 4203400000L + i;
			goodCalibObsids.add(seanId);
		}

		for (int i = 0; i < 500; i ++) {
			long huiId = 4203300000L + i;
			goodCalibObsids.add(huiId);
		}

		for (int i = 0; i < 500; i ++) {
			long chadId = 4205500000L + i;
			goodCalibObsids.add(chadId);
		}

		rasterlessCals.add(3800L);
		rasterlessCals.add(4202100004L);
		rasterlessCals.add(4202100002L);
		rasterlessCals.add(4200000021L);

		rasterlessCals.add(4201900004L);
		rasterlessCals.add(4201900006L);
		rasterlessCals.add(4201900014L);
		rasterlessCals.add(4201900013L);
		rasterlessCals.add(4201900012L);
		rasterlessCals.add(4201900011L);
		rasterlessCals.add(4200000015L);
		rasterlessCals.add(4201900009L);
		rasterlessCals.add(4204700090L);

		rasterlessCals.add(4204000008L);
		rasterlessCals.add(4201900028L);
		rasterlessCals.add(4201900030L);
		rasterlessCals.add(4201900010L);
		rasterlessCals.add(4201900007L);
		rasterlessCals.add(4201900008L);


		noAiacorrCals = new TreeSet<Long>();

		// Inclusive bounds, so six obsids are added, from the one ending 026 through the one
		// ending 031.
		for (long l = 4201900026L; l <= 4201900031L; l ++) {
			noAiacorrCals.add(l);
		}

		noAiacorrCals.add(4200000015L);
		noAiacorrCals.add(4201900018L);
		noAiacorrCals.add(4204700083L);
		noAiacorrCals.add(4201900011L);

		noAiacorrCals.add(4201900010L);

		
		noSjiCals = new TreeSet<Long>();

		noSjiCals.add(4200000044L);
		noSjiCals.add(4200000043L);
		noSjiCals.add(4202000003L);

		// Obs without SJI are also exempt from aiacorr, since checkDirPaths skips that folder for
		// every obsid in noAiacorrCals.
		noAiacorrCals.addAll(noSjiCals);
		
				
		noRasterMovieObs = new TreeSet<Long>();

		// Raster movie checks are skipped for exactly the rasterless calibrations; no other obsid
		// is placed in this set here.
		noRasterMovieObs.addAll(rasterlessCals);


		onlyPhilRasterProbably = new TreeSet<Long>();

		for (String s : RasterFailFinder.PERMAFAIL_FLAGS_SAM_ALLOBS) {
			// Each flag is placed inside single quotes in the SQL text.
			String q = "select * from permanent_raster_fails_freeland where error_message = '" + s + "'";
			rs = hcr.executeQuery(q);

			while (rs.next()) {
				String obsshort = rs.getString("iris_obsshort");
				// The third underscore-separated field of an obsshort is taken as the obsid. Names
				// with fewer fields, or a non-numeric third field, are skipped by the catch.
				String[] parts = obsshort.split("_");

				try {
					Long obsid = Long.parseLong(parts[2]);
					onlyPhilRasterProbably.add(obsid);
				} catch (Exception e) {
					continue;
				}
			}
			rs.close();
		}

		hcr.close();

	}


	/**
	 * The text after www/ must start with 13 characters readable by samCmdFormat; a failing parse
	 * returns the current time. A url without www/ makes substring throw before the try is
	 * reached.
	 */
	public static Date pUrlToDate(String parentUrl) {
		String part = parentUrl.substring(parentUrl.indexOf("www/")).replace("www/", "");

		part = part.substring(0, 13);

		try {
			return HCRConsts.samCmdFormat.parse(part);
		} catch (Exception e) {
			return new Date(); 
		}
	}

	public static String obsShortFromUrl(String pUrl) {
		String path = pUrlToBasePathIRIS(pUrl);

		if (path == null)
			return null;

		return obsShortFromPath(path);
	}

	/**
	 * Returns the first path component with an underscore at index 8 and the next underscore at
	 * index 15, i.e. the shape of 8 characters, underscore, 6 characters, underscore, obsid.
	 * File.separator is used as a regex, which works for a slash.
	 */
	public static String obsShortFromPath(String path) {
		String[] parts = path.split(File.separator);

		for (String p : parts) {
			int underScoreCount = 0;

			if (p.indexOf("_") == 8 && p.indexOf("_", 10) == 15) {
				return p;
			}

		}
		return null;
	}


	/**
	 * Keeps the text from /irisa up to, but not including, the first www after it. The result
	 * therefore ends with a slash: .../obsname/ for .../obsname/www/file. Returns null if either
	 * marker is missing.
	 */
	public static String pUrlToBasePathIRIS(String parentUrl) {

		int irisaIdx = parentUrl.indexOf("/irisa");


		if (irisaIdx < 0)
			return null;

		String temp = parentUrl.substring(irisaIdx);

		int wwwIdx = temp.indexOf("www");

		if (wwwIdx < 0)
			return null;



		return temp.substring(0, wwwIdx);
	}
	
		/**
		 * Only prints rm -rf commands for the compressed counterpart of every bad-data obs;
		 * nothing is deleted here.
		 */
		public void deleteBaddataCompressed() throws SQLException {
			String q = "select * from voevents where instrument = 'IRIS' and iris_baddata = true order by \"startTime\"";

			ResultSet rs = conn.createStatement().executeQuery(q);

			List<String> rms = new ArrayList<String>();
			while (rs.next()) {
				String pUrl = rs.getString("parentUrl");
				String path = VOEventCrawler.pUrlToBasePathIRIS(pUrl).replace("level2/", "level2_compressed/");
				rms.add("rm -rf " + path);
			}

			rs.close();

			for (String s : rms) {
				System.out.println(s);
			}

		}

	/**
	 * Copies the pipeline info, L2 log and VOE of each obs in a fixed window into the compressed
	 * archive, one day at a time. The start and end assigned first are replaced straight away by
	 * the fixed pair below.
	 */
	public void doCopyLogInfoVO() throws ParseException, IOException, SQLException {
		Date now = new Date();
		Date curDate = startFormat.parse("20130701_120000");
		// Keyed by obs dir name, so a later day's entry with the same name replaces an earlier
		// one.
		Map<String, CopyStruct> found = new TreeMap<String, CopyStruct>();
		curDate = startFormat.parse("20150401_120000");
		now = startFormat.parse("20150511_000000");

		while (curDate.before(now)) {
			found.putAll(getCopyStuff("/irisa/data/level2/", curDate));
			// MILLIS_DAY is 24 hours, so the scan advances one day per pass.
			curDate.setTime(curDate.getTime() + MILLIS_DAY);
		}

		for (CopyStruct cs : found.values()) {
			boolean usingFlatDir = false;

			String destPath = "/neptune/iris/data/level2_compressed_archive030215/" + File.separator + cs.yymmdd
					+ File.separator + cs.localName + File.separator;

			File test = new File(destPath);

			// Obs without a matching archive folder go to one flat folder. Only the info file is
			// renamed there, so info files from different obs do not collide.
			if (!test.exists()) {
				destPath = "/neptune/iris/data/level2_compressed_archive030215/ExtrasWithoutCompressed/";
				usingFlatDir = true;
			}



			if (cs.info != null) {
				String cp1 = "cp " + cs.info.getAbsolutePath() + " " + destPath;

				if (usingFlatDir) {
					cp1 += File.separator + cs.localName + "_l12l2_pipeline.info";
				}

				System.out.println(cp1);
				// exec with one string splits it on spaces and does not wait, so copies run
				// alongside the loop.
				Runtime.getRuntime().exec(cp1);
			} else {
				System.err.println("no pipeline info for " + cs.localName);
			}

			if (cs.martinLog != null) {
				String cp2 = "cp " + cs.martinLog.getAbsolutePath() + " " + destPath;

				System.out.println(cp2);
				Runtime.getRuntime().exec(cp2);
			} else {
				System.err.println("no l2log for " + cs.localName);
			}	



			if (cs.voe != null) {
				String cp3 = "cp " + cs.voe.getAbsolutePath() + " " + destPath;

				System.out.println(cp3);


				Runtime.getRuntime().exec(cp3);
			} else {
				System.err.println("no VOE for " + cs.localName);
			}		
		}


	}


	/**
	 * For every L2 log from a fixed start to now, prints the text from the first line starting
	 * with "missing files:" to the end of the file.
	 */
	private void checkMissingLogs() throws ParseException, IOException {
		Date now = new Date();
		List<File> found = new ArrayList<File>();

		Date curDate = startFormat.parse("20140205_120000");
		while (curDate.before(now)) {
			found.addAll(getMartinLogs("/irisa/data/level2/", curDate));
			curDate.setTime(curDate.getTime() + MILLIS_DAY);
		}

		for (File f : found) {
			BufferedReader read = new BufferedReader(new FileReader(f));
			boolean print = false;

			while (true) {
				String line = read.readLine();

				if (line == null) {
					read.close();
					if (print)
						System.out.println("\n\n");
					break;
				}

				if (line.startsWith("missing files:")) {
					print = true;
					System.out.println("Report for " + f.getAbsolutePath());
				}

				if (print)
					System.out.println(line);
			}
		}

	}


	/**
	 * Deletes the plain files in the L2, coverage and raster movie redo folders, so the "cp *pro"
	 * commands printed later copy only this run's redo files. Each folder must exist, because
	 * File.listFiles returns null otherwise. A subfolder with contents stays, since File.delete
	 * fails on it.
	 */
	public void clearL2AndCovRedos() {

		File[] toDelete = new File(L2_REDO_DIR).listFiles();

		for (File f : toDelete) {
			f.delete();
		}

		toDelete = new File(COV_REDO_DIR).listFiles();

		for (File f : toDelete) {
			f.delete();
		}

		toDelete = new File(RASTMOV_REDO_DIR).listFiles();

		for (File f : toDelete) {
			f.delete();
		}

	}

  /**
   * Bases of the NRT obs dirs scanned by checkNRT and checkOldNrtPaths.
   */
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
    // Start and end are inserted as quoted strings, so they must be in a form the database
    // compares as dates.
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
    // Each dir is dropped with probability 0.9, so about 100 of 1000 survive, and a rerun keeps a
    // different sample.
    if (subsample)
    {
      System.out.println("subsampling mode - throwing out 90% of dirs for tractability");
      TreeSet<String> toSkip = new TreeSet<String>();
      Random r = new Random();
      for (String d : dirs)
      {
        if (r.nextDouble() < 0.9)
        {
          toSkip.add(d);
        }
      }
      dirs.removeAll(toSkip);
    }

    // Both this set and the one getAllGoodDb returns come from pUrlToBasePathIRIS and end with a
    // slash, so removeAll matches them directly.
    if (!dontDbCheck)
    {
      Date start = HCRConsts.irisObsdirFormat.parse(START_PREP_CHECK);
      Date end = HCRConsts.irisObsdirFormat.parse(END_PREP_CHECK);
      TreeSet<String> goodDb = getAllGoodDb(start, end);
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
    // For "/a/b/c/name/" the trailing slash is removed and the day folder "/a/b/c" is kept; the
    // set prints each day only once.
    TreeSet<String> days=new TreeSet<String>();
    for(String d : dirs)
    {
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
    // Summing squares avoids a square root: 4000000 is 2000 squared, so the test passes when the
    // centre lies farther than 2000 from the origin.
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
    // startFormat reads yyyyMMdd_HHmmss, the form of GENSTART and the bookmark line.
    Date curDate = startFormat.parse(startTime);

    Date endDate = new Date();
    if (endTime == null)
    {  // without an end time stop three days back
      endDate.setTime(endDate.getTime() - 3 * 24 * 3600l * 1000l);
    }
    // The end becomes the parsed endTime, capped at LASTL1_FINAL. When endTime is null or does not
    // parse, the exception is ignored and endDate keeps its earlier value.
    try
    {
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


    // Previous failures come from iris_data_track rows with no L2 log or with error log contents,
    // and the plan query is turned off for them.
    if (onlyCheckPreviousFailures)
    {
      tryPlanQuery = false;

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
      // findAllObsdirPaths advances curDate in place past endDate, which is why curDate is parsed
      // again below before it is used.
      dirsCheck.addAll(findAllObsdirPaths(curDate, endDate, "/irisa/data/level2/"));
    }

    // find the cutoff (latest datalinked or last L1 time) and add all NRT events
    // between the start time and that cutoff that are not datalinked yet

    Connection c = HCRConsts.connectHCR();
    // A second connection serves this part of the method and is closed before checkDirPaths runs.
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
    // The later of the newest datalinked start and LASTL1_FINAL becomes the upper bound; the test
    // compares the formatted strings.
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
      // Only urls containing /www/ can be mapped to an obs dir; other urls are printed and
      // skipped.
      if (!url.contains("/www/"))
      {
        System.err.println("bad parentUrl: " + url);
        continue;
      }
      String path = url.substring(0, url.indexOf("/www/")) + File.separator;
      // map the preview url onto the level2 obs dir path
      path = path.replace("http://www.telrevia.com/solarsoft/", "");
      // NRT and prelim roots map to the same final level2 path, so an NRT event points at the dir
      // its final processing should fill.
      path = path.replace("level2_nrt", "level2").replace("level2_prelim03", "level2").replace("level2_prelim04", "level2");
      if (path.endsWith("/"))
      {
        path = path.substring(0, path.length() - 1);
      }
      if (!path.startsWith("/"))
      {
        path = "/" + path;
      }
      dirsCheck.add(path);
    }
    rs.close();
 
    removeEndingSlash(dirsCheck);
    filterExtraSlashes(dirsCheck);
    curDate = startFormat.parse(startTime);
    // Without an endTime, the plan and database windows end five days back: 5 * 24 * 3600 * 1000 =
    // 432000000 ms, computed in long.
    Date finalCutoff = new Date();
    if (endTime != null)
    {
      finalCutoff = endDate;
    } else
    {
      finalCutoff.setTime(finalCutoff.getTime() - 5l * 24 * 3600l * 1000l);
    }



    // With the plan query, dirs are only added. Without it, dirs the database shows as fully good
    // are dropped, unless force was given.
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
    
    // The connections are closed before this call, which can run long, and a fresh pair is opened
    // afterwards for the planner report.
    checkDirPaths(dirsCheck,false);
    
    
    c = HCRConsts.connectHCR();
    hcr = c.createStatement();
    // Only reports processed obs whose sciObjectives are empty; nothing is changed in the
    // database.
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
    // The window is widened by two days at each end: 2 * 24 * 3600 * 1000 = 172800000 ms.
    startDbDate.setTime(curDate.getTime() - 2 * 24 * 3600l * 1000l);
    Date endDbDate = new Date();
    endDbDate.setTime(finalCutoff.getTime() + 2 * 24 * 3600l * 1000l);
    String startDb = "'" + HCRConsts.timeFormatDB.format(startDbDate) + "'";
    String endDb = "'" + HCRConsts.timeFormatDB.format(endDbDate) + "'";
    // First set: event keys of Raster groups that have an mp4 url and whose voevent has a prep
    // version.
    String q = "select event_key from groups_new where group_name = 'Raster' and start_time > " + startDb
            + " and start_time < " + endDb
            + " and url_mp4 is not null and event_key in (select \"eventKey\" from voevents where iris_prep_version is not null) ";
    System.out.println(q);
    ResultSet rs = hcr.executeQuery(q);
    while (rs.next())
    {
      ekeysRasterMovieFreeland.add(rs.getInt(1));
    }
    rs.close();
    // Second set: events whose Mg II k 2796 movie url names a PS_raster mp4. This query has no
    // time bound, which the printed timing reflects.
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
    // The removals below narrow the second set to movies that are not older than fixed cutoffs: an
    // overall cutoff, the L2 run date for recent obs, and cutoffs for one obswheel10 value.
    String q4 = "select \"eventKey\" from voevents where iris_datalinked = true and ps_raster_date is not null  and ps_raster_date < '2020-03-11'";
    rs = hcr.executeQuery(q4);
    while (rs.next())
    {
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
    // Each processed obs in the window is judged here; an obs whose purpose is Full Disk Mosaic is
    // never counted as good.
    String q2 = "select \"eventKey\", \"parentUrl\", iris_prep_version, purpose, iris_obsid from voevents where \"startTime\" > " + startDb
            + " and \"startTime\"  < " + endDb + " and iris_processed = true";
    TreeSet<String> result = new TreeSet<String>();
    rs = hcr.executeQuery(q2);
    while (rs.next())
    {
      String purp = rs.getString("purpose");
      if (purp != null && purp.equals("Full Disk Mosaic"))
      {
        continue;
      }
      String thisIP = rs.getString("iris_prep_version");
      if (thisIP == null)
      {
        // A missing prep version counts as "1.11".
        thisIP = "1.11";
      }
      // Versions compare as strings, which matches numeric order for the d.dd forms used here; for
      // example, "2.93" and "2.87" differ first at the third character.
      if (thisIP.compareTo(getNeededIrisPrepVersion(rs.getString("parentUrl"))) >= 0)
      {
        String fullPath = pUrlToBasePathIRIS(rs.getString("parentUrl"));
        // An obs is good if raster checks are skipped or both movie sets hold its key. Otherwise
        // it is still good if it never gets raster movies, or if its raster failure is listed
        // permanently and the other movie exists.
        if (!skipRasterRedo && (!ekeysRasterMovieFreeland.contains(rs.getInt(1))
                || !ekeysRasterMovieIRM.contains(rs.getInt(1))))
        {
          if (noRasterMovieObs.contains(rs.getLong("iris_obsid")))
          {
            result.add(fullPath);
            continue;
          }
          // fullPath ends with a slash, so dropping the last character leaves the obs name as the
          // final path component.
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

  /**
   * Takes NRT obs dirs in a fixed early window and checks the final level2 dirs that have the same
   * relative path.
   */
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
        dirsCheck.add(s.replace(nrtBase, "/irisa/data/level2/"));
      }
    }
    checkDirPaths(dirsCheck, false);
  }

  /**
   * Start times of running jobs. checkDirPaths treats an hourly cron run as covering about an hour
   * from its start, and a reprocessing job as covering only a few minutes.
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
  /**
   * Removes from dirsCheck every dir a running job is probably handling. It first compares dir
   * start times with job start dates, then matches dir names against redo jobs named in the job
   * listing files.
   */
  private void removeRunningJobs(TreeSet<String> dirsCheck) throws IOException
  {
    TreeMap<Date, String> curDirsDateDirs = new TreeMap<Date, String>();
    for (String dir : dirsCheck)
    {
      try
      {
        // Names of the form date_time_obsid are keyed by their start time. Two dirs with the same
        // start share one key, so only the one iterated last is tested. Names that do not parse
        // stay in the set.
        String name = dir.substring(dir.lastIndexOf("/") + 1);
        //2015-07-21_033143_3620115107
        String[] parts = name.split("_");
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
    // Worked numbers: the hourly window is 3601000 ms. A dir starting 59 min 30 s after a cron job
    // (3570000 ms) is skipped, while one starting exactly an hour and one second later is kept.
    // The reproc window is 301000 ms and also matches a dir starting at the same instant. Dirs
    // starting before a job are never matched by time.
    long THRESH_CUR_RUNNING_REPROC = 5 * 1000 * 60 + 1000;

    for (Date d : curDirsDateDirs.keySet())
    {
      boolean foundJob = false;
      for (Date d2 : jobDates.cronHourly)
      {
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
        // Listings older than ten minutes are flagged but still read.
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
            // Lines running tail, more or less are viewers of a log, not jobs.
            if (line.contains("tail ") || line.contains("more ") || line.contains("less "))
            {
              System.out.println("skipping " + line + " because looks like a more/less/tail on host " + f.getName());
              continue;
            }
            String part = line;
            // The redo token is the text from the first known prefix onward; lines with no known
            // prefix are ignored.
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
            if (line.contains("redol2_"))
            {
              threshHrs = 6;
            }
            String[] allParts = GenUtil.whitespaceSplit(line);


            // The last whitespace-separated field is treated as a log path and the second field as
            // the process id. The try just below runs only when that last field starts with a
            // slash.
            String p = allParts[allParts.length-1];
            String pid = allParts[1];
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
            
            // A token followed by a parenthesis keeps only its first word.
            if (part.contains("("))
            {
              String[] pieces = GenUtil.whitespaceSplit(part);
              part = pieces[0];
            }
            part = part.replace("nrt_", "");
            // Stripping the prefixes and the .pro or .log suffix leaves date_time_obsid, which is
            // matched as a substring of each candidate dir.
            String obsDirPiece = part.replace("redol2_", "").replace("redophilmovie_", "").replace("redocov_", "").replace("redorastermoviesam_",
                    "").replace("redorastermovies_", "").replace(".pro", "").replace(".log", "");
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
                // The text before the piece's last underscore is parsed as a start time. Any dir
                // starting within the reproc window of it is screened too, even with a different
                // obsid.
                String datePartObsDirPiece = obsDirPiece.substring(0, obsDirPiece.lastIndexOf("_"));
                Date obsDirDate = HCRConsts.irisObsdirFormat.parse(datePartObsDirPiece);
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
    // Dirs matched by a listing are removed only after every listing file has been read.
    dirsCheck.removeAll(filtered.keySet());
  }

	private TreeSet<String> findUnmatchedPlanDirs(Date curDate, Date finalCutoff, TreeSet<String> dirsCheck, String BASE_USE) throws SQLException, ParseException {
		// Selects plans that no event cites and that are not known to lack data, starting inside
		// the window, in start order.
		String planQ = new StringBuilder() 
				.append("select \"startTime\", \"eventId\", \"obsId\" from voevents") 
				.append(" where instrument = 'IRIS' and role = 'prediction' and \"eventId\"") 
				.append(" not in (select \"citedVOEventId\" from citations) ")
				.append(" and \"eventId\" not in (select ivorn from irisplans_without_data)")
				.append(" and \"startTime\" > '").append(HCRConsts.timeFormatDB.format(curDate)).append("'") 
				.append(" and \"startTime\" < '").append(HCRConsts.timeFormatDB.format(finalCutoff)).append("'") 
				.append(" order by \"startTime\";").toString();

		System.out.println(planQ);
		TreeSet<String> answer = new TreeSet<String>();

		Statement hcr = conn.createStatement();
		TreeMap<Date, String> curDirsDateObs = new TreeMap<Date,String>();

		// Each dir's start time maps to its obsid; dirs sharing a start keep only the obsid seen
		// last.
		for(String dir : dirsCheck){
			try{
				String name = dir.substring(dir.lastIndexOf("/") + 1);
				String [] parts = name.split("_");
				String obsIdStr = parts[2];
				Date d = HCRConsts.irisObsdirFormat.parse(parts[0] + "_" + parts[1]);
				curDirsDateObs.put(d,obsIdStr);
			}
			catch (Exception e) {
				System.err.println("error parsing curDirCheck " + dir);
			}
		}

		ResultSet rs =  hcr.executeQuery(planQ);							
		while(rs.next()){
			Date startTimeDb = HCRConsts.timeFormatDB.parse(rs.getString(1));
			String obsIdStrDb = rs.getString(3);
			// The candidate path is BASE_USE plus the day path and date_time_obsid built from the
			// plan's start and obsid.
			String dirFromDb = BASE_USE + dirFormatUTC.format(startTimeDb) + HCRConsts.irisObsdirFormat.format(startTimeDb) + "_" + obsIdStrDb;
			System.out.println("considering from unmatched planning in HCR: " + dirFromDb);

			boolean addThis = true;
			// Only the nearest dir at or after the plan's start, and the nearest at or before it,
			// are tried. Example: a plan at 12:00:00 and a dir with the same obsid at 12:03:00
			// differ by 180000 ms, under 300000, so the plan counts as matched.
			Map.Entry<Date, String> toCheck = curDirsDateObs.ceilingEntry(startTimeDb);
			if (matchEntry(toCheck, startTimeDb, obsIdStrDb)) {
				System.out.println("found match at " + HCRConsts.irisObsdirFormat.format(toCheck.getKey()) + "_" + toCheck.getValue());
				addThis = false;
			}

			toCheck = curDirsDateObs.floorEntry(startTimeDb);
			if (matchEntry(toCheck, startTimeDb, obsIdStrDb)) {
				System.out.println("found match at " + HCRConsts.irisObsdirFormat.format(toCheck.getKey()) + "_" + toCheck.getValue());
				addThis = false;
			} 

			if (addThis){
				System.out.println("no matches found, adding " + dirFromDb);
				answer.add(dirFromDb);
			}
		}		
		rs.close();
		hcr.close();
		return answer;
	}


	private RunningJobDates getRunningJobDates() throws UnknownHostException{ 
		RunningJobDates retVal = new RunningJobDates();
		// USER data_ops, or a local host name containing a fixed text, turns off ssh. A missing
		// USER throws inside the try and is ignored.
		try{ if (System.getenv("USER").equals("data_ops")) SKIPSSH=true; } catch (Exception e) {}
		if (InetAddress.getLocalHost().getHostName().contains("xema")) SKIPSSH = true;

		// Each host adds its cached or live process lines; the pipeline cron logs then add hourly
		// start times.
		retVal.addAll(getRunningJobDates("data_ops", "yale"));
		retVal.addAll(getRunningJobDates("data_ops", "kona"));
		retVal.addAll(getRunningJobDates("data_ops", "senja"));
		retVal.addAll(getRunningJobDates("data_ops", "thor"));
		retVal.addAll(getRunningJobDates("data_ops", "karmeliet"));
		retVal.addAll(getRunningJobDates("data_ops", "alta"));
		retVal.addAll(getRunningJobDates("data_ops", "vail"));	
		retVal.addAll(getRunningJobDates("data_ops", "arend"));

		retVal.addAll(getRunningJobDatesPipelineCronLogs());

		return retVal;
	}

	/**
	 * Logs in l12l2 subfolders that lack execute permission are taken as running jobs. For a name
	 * ending .pro.log, the last 21 characters minus that 8-character suffix leave 13 characters
	 * for samCmdFormat, the same width pUrlToDate reads. basedir must exist, because listFiles
	 * returns null otherwise.
	 */
	private RunningJobDates getRunningJobDatesPipelineCronLogs() {
		String basedir = "/irisa/data/level122_pipeline/";
		RunningJobDates retval = new RunningJobDates();
		File [] dirs = new File(basedir).listFiles();
		for(File f : dirs) {
			if (f.isDirectory() && f.getName().startsWith("l12l2")){
				File [] logs = f.listFiles( new LogFilter());
				for (File l: logs) {
					// logs without execute permission count as running jobs
					if (!l.canExecute()) {
						System.out.println("got non-exec file: "  + l.getAbsolutePath());
						try {
							String fullname = l.getAbsolutePath();
							String timebit = fullname.substring(fullname.length() - 21).replace(".pro.log", "");
							retval.cronHourly.add(HCRConsts.samCmdFormat.parse(timebit));
						}
						catch (Exception e) {
							System.err.println("error parsing time from " + l.getAbsolutePath());
						}
					}
				}
			}
		} 
		return retval;
	}

	/**
	 * Reads a process listing for one host: from a cache file at most 15 minutes old or, failing
	 * that and unless SKIPSSH is set, from ssh ps. It then extracts the start dates of obspool
	 * reprocessing jobs and pipeline template jobs.
	 */
	private RunningJobDates getRunningJobDates(String uname, String host) {
		RunningJobDates retVal = new RunningJobDates();
		// The cron cache file name uses the host name with its first letter upper-cased.
		String hostUpper = host.substring(0,1).toUpperCase() + host.substring(1);
		long timeThreshTakeFile = 15 * 60 * 1000; //15 minutes
		String [] localFiles = {BASEDIR + host + "Ps.txt",  "/sanhome/data_ops/lsof_redotrack/" + hostUpper + "CronList.txt"};
		System.out.println("trying local file first");
		String cmd = "ssh " + host + " ps -fu" + uname;
		if (host == null) cmd = " ps -fu" + uname;		

		boolean gotFromFile = false;
		System.out.println(cmd + " > " + localFiles[0]);
		List<String> jobLines = new ArrayList<String>();
		for (String s : localFiles) {	
			try{ 		
				System.out.println("trying to read from " + s);

				File cached = new File(s);
				Date threshDate = new Date();
				threshDate.setTime(threshDate.getTime() - timeThreshTakeFile);

				if (!cached.exists())
					System.out.println("can't find it");
				// The first cache file that exists and was written within 900000 ms wins, and the
				// loop stops there.
				if ( cached.exists() && cached.lastModified() > threshDate.getTime() ) {
					BufferedReader read = new BufferedReader (new FileReader(s));
					while (true) {
						String line = read.readLine();
						if (line == null)
							break;
						jobLines.add(line);
					}
					read.close();
					gotFromFile = true;
					break;
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		String [] irisFlags = new String[] {"go_go_iris_l12l2_direct_template_",  "go_go_iris_l12l2_template_direct_hcr_",
				"go_go_iris_l12l2_template_reproc_coverage_", "go_go_iris_l12l2_template_coverage_only_", "go_go_iris_l12l2_template_reproc_summed_coverage_", "go_iris_time2rast2www_"};

		// Errors from the ssh command are ignored, leaving an empty job list for that host.
		if (!gotFromFile && !SKIPSSH) {
			try{
				System.out.println(cmd);
				jobLines = HCRConsts.runCmdGetOutputList(cmd);
			}
			catch (Exception e) {
			}
		}

		//my observable pool reprocessing jobs
		String [] irisObspoolFlags = new String[] {
				"iris_l12l2_reproc_coverage_force_withraster_",
				"iris_l12l2_reproc_coverage_force_keepphilraster_",
				"iris_l12l2_reproc_coverage_force_keepcovandphil_"
		};

		for(String j :  jobLines) {
			if (j.contains("tail ") || j.contains("more ") || j.contains("less ")){
				System.out.println("skipping " + j + " because looks like a more/less/tail on host " + host);
				continue;
			}  

			for (String p : GenUtil.whitespaceSplit(j) ) {
				for (String poolFlag: irisObspoolFlags) {
					// A token containing an obspool flag and ending in .pro yields its date part.
					// After the flag, with .pro removed, the text up to the last underscore is
					// date_time, so the obsid is dropped before parsing.
					if (p.contains(poolFlag) && p.endsWith(".pro") ) {
						System.out.println("found reproc job: " + p);
						String temp = p.substring(p.indexOf(poolFlag));
						temp = temp.replace(poolFlag, "").replace(".pro", "");
						try{
							String date_obsdir_fmt = temp.substring(0,temp.lastIndexOf("_"));
							retVal.reprocExact.add(HCRConsts.irisObsdirFormat.parse(date_obsdir_fmt));
						}
						catch (Exception e) {
							System.err.println("barf on processing " + j);
							e.printStackTrace();
						}
					}

				}
			}
		}

		for(String j :  jobLines) {
			if (j.contains("tail ") || j.contains("more ") || j.contains("less ")){
				System.out.println("skipping " + j + " because looks like a more/less/tail on host " + host);
				continue;
			}

			for (String p : GenUtil.whitespaceSplit(j) ) {
				for (String irisFlag : irisFlags) {
					// Every token containing any template flag is parsed, so one token can add
					// several dates when it matches several flags.
					if (p == null || !p.contains(irisFlag))
						continue;
					int threshHrs = 6;

					if (p.startsWith("/")) {						
						//allow this - if nohup logfile is old and dead process, check the write time of the file
						try{
							File f = new File(p);
							if (f.exists()) {
								long curTime = (new Date()).getTime();
								long fileTime = f.lastModified();
								// 6 hours is 21600000 ms, inside int range, so the int product
								// does not wrap. The stale report only prints.
								if (curTime - fileTime > threshHrs * 3600 * 1000)
									System.out.println("**possibly stale logfile " + p + " on host " + host);
							}
							else
								System.out.println("cannot find file for piece " + p);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}

					boolean isReproc = p.contains("reproc");
					int ind1 = p.lastIndexOf(irisFlag);
					p.indexOf(".pro", ind1);
					// Removing .pro, .log, hcr_, force_, the flag and reproc_ leaves the job's
					// date text for samCmdFormat.
					String temp = p.substring(ind1).replace(".pro", "").replace(".log", "");
					if (temp.startsWith("hcr_"))
						temp = temp.replace("hcr_", "");
					temp = temp.replace("force_", "");
					String dateStr = temp.replace(irisFlag, "");
					dateStr = dateStr.replace("reproc_", "");

					System.out.println("parsed bit " + dateStr);

					Date reprocBoundDate = new Date(); reprocBoundDate.setTime(reprocBoundDate.getTime() - 240L * 60L * 60L * 1000L);
					String reprocBoundary = HCRConsts.samCmdFormat.format(reprocBoundDate);
					// A job dated within the last 240 hours (864000000 ms) counts as an hourly
					// cron run even if its token says reproc. The test compares strings in
					// samCmdFormat.
					if(dateStr.compareTo(reprocBoundary) > 0){
						isReproc = false;
					}
					Date toAdd = null;

					try{
						toAdd = HCRConsts.samCmdFormat.parse(dateStr);
						if (isReproc)
							retVal.reprocExact.add(toAdd);
						else
							retVal.cronHourly.add(toAdd);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return retVal;


	}


	/**
	 * Matches only a dir with the same obsid text whose start lies less than 300000 ms, five
	 * minutes, from the plan's start. A null entry or a null obsid never matches.
	 */
	private boolean matchEntry(Map.Entry<Date, String> entry, Date startTimeDb, String obsIdStrDb) {
		if (entry == null)
			return false;
		if (entry.getValue() == null)
			return false;

		if (!entry.getValue().equals(obsIdStrDb))
			return false;
		// use 5 minute overlaps
		final long TIME_THRESH = 5 * 60 * 1000;
		
		long diffAbs = Math.abs(entry.getKey().getTime() - startTimeDb.getTime());
		if (diffAbs < TIME_THRESH)
			return true;
		return false;
	}

	/**
	 * Lists every entry of each day folder from curDate to endDate inclusive. The caller's curDate
	 * object is advanced in place and ends up past endDate.
	 */
	private TreeSet<String> findAllObsdirPaths(Date curDate, Date endDate, String base) {
		TreeSet<String> dirsCheck = new TreeSet<String>();
		for (;!curDate.after(endDate); curDate.setTime(curDate.getTime()+MILLIS_DAY)) {
			String dayDir = base + dirFormatUTC.format(curDate);
			File f = new File(dayDir);
			if (f.exists()){
				for (String o : f.list()) 
					dirsCheck.add(dayDir + File.separator + o);
			}
		}
		System.out.println("found " + dirsCheck.size() + " l2 dirs up through " + curDate);
		return dirsCheck;
	}

	/**
	 * Prints dirs whose reprocessing left no L2 log but which have a compressed copy, then dirs
	 * whose compressed copy is missing or older than the log. The SQL updates are collected but
	 * never executed.
	 */
	private void checkAgainstCompressed(List<String> dirsCheck) throws SQLException {
		List<String> sqlone = new ArrayList<String>();
		List<String> sqltwo = new ArrayList<String>();
		List<String> missing = new ArrayList<String>();
		List<String> old = new ArrayList<String>();
		System.out.println("reprocess crashed but old compressed exists for ");
		for (String dir: dirsCheck){
			File [] mLogs = new File(dir).listFiles(new MartinLogFilter());
			if (mLogs == null || mLogs.length ==0) {
				String compressFile = dir.replace("/irisa/data/level2/", "/irisa/data/level2_compressed/") + File.separator + "compress.log"; 
				File compLog = new File(compressFile);
				if(compLog.exists()) {
					System.out.println(dir);
				}

				continue;
			}
			else {
				File mLog = mLogs[0];
				String compressFile = dir.replace("/irisa/data/level2/", "/irisa/data/level2_compressed/") + File.separator + "compress.log"; 
				File compLog = new File(compressFile);
				boolean redoCmd = false;
				if (!compLog.exists()) {
					missing.add(dir);
					sqlone.add("update voevents set iris_datalinked = false, iris_compressionstarted = false where \"parentUrl\" ilike '%" + dir.replaceAll("//", "/") + "%';");					continue;
				}
				if (compLog.lastModified() < mLog.lastModified()) {
					old.add(dir);
					sqltwo.add("update voevents set iris_datalinked = false, iris_compressionstarted = false where \"parentUrl\" ilike '%" + dir.replaceAll("//", "/") + "%';");
				}
			}
		}
		System.out.println("total missing compressed entries: " + missing.size());
		for (String dir : missing)
			System.out.println(dir);
		System.out.println("total out of date compressed entries: " + old.size());
		for (String dir: old)
			System.out.println(dir);

	}


	/**
	 * Two dirs are close duplicates when their obsids match and their starts differ by less than 5
	 * minutes (300000 ms), or 1 minute for one listed obsid. Example: the same obsid at 10:00:00
	 * and 10:04:59 differ by 299000 ms and match. Names that do not parse print an error and give
	 * false.
	 */
	public boolean isCloseDuplicate(String dir1, String dir2) {
		try {
			String sub1 = dir1.substring(dir1.lastIndexOf("/") + 1);
			String[] parts1 = sub1.split("_");

			String sub2 = dir2.substring(dir2.lastIndexOf("/") + 1);
			String[] parts2 = sub2.split("_");

			if (!parts2[2].equals(parts1[2]))
				return false;
			int thresh = 5 * 60 * 1000;
			if (parts1[2].equals("3640511704"))
				thresh = 1 * 60 * 1000;
			Date t1 = HCRConsts.irisObsdirFormat.parse(parts1[0] + "_" + parts1[1]);
			Date t2 = HCRConsts.irisObsdirFormat.parse(parts2[0] + "_" + parts2[1]);

			if (Math.abs(t1.getTime() - t2.getTime()) < thresh)
				return true;

			return false;

		}
		catch (Exception e) {
			System.err.println("barf on close duplicates for " + dir1 + " or " + dir2);
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Repeated slashes are collapsed until none remain, so three in a row also end as one. Paths
	 * that become equal merge in the set.
	 */
	private void filterExtraSlashes(TreeSet<String> obsDirs){
		TreeSet<String> dirsCheckClean = new TreeSet<String>();
		for (String s : obsDirs) {
			String b = s;
			while (b.contains("//")) {
				b = b.replaceAll("//", "/");
			}
			dirsCheckClean.add(b);
		}
		if (obsDirs.size() != dirsCheckClean.size())
			System.out.println("went from " + obsDirs.size() + " to " + dirsCheckClean.size() + " on path //->/ cleanup");
		obsDirs.clear();
		obsDirs.addAll(dirsCheckClean);

	}

	// replaces paths ending in a slash with the same path without it
	private void removeEndingSlash(TreeSet<String> obsDirs) {
		// Changes are collected first and applied after the loop, because changing a TreeSet while
		// iterating over it throws ConcurrentModificationException. Only one trailing slash is
		// removed from each path.
		TreeSet<String> adds = new TreeSet<String>();
		TreeSet<String> removes = new TreeSet<String>();
		for(String s : obsDirs) {			
			if (s.endsWith("/")) {
				adds.add(s.substring(0, s.length() - 1));
				removes.add(s);
			}
		}
		obsDirs.addAll(adds);
		obsDirs.removeAll(removes);
	}

	/**
	 * Used in the prep-tree check to tell whether an obs has SJI 1400; without it, aiacorr is not
	 * required.
	 */
	private FindMissingGroups groupFind;

	/**
	 * rm commands for PS raster movies found in the wrong folder. A non-empty list makes the
	 * irm_raster redo step run even when no dirs need it.
	 */
	private List<String> eraseWrongObsshortPhilMovies = new ArrayList<String>();
	/**
	 * Opened by checkDirPaths only for the data_ops user and null otherwise. Every redo maker
	 * appends to it when present, and checkDirPaths closes it at its end.
	 */
	private BufferedWriter unifedAutoScriptWriter;

	/**
	 * Per-dir redo details from makeRedoFilename: the .pro file name, the obsid, the start time,
	 * and the obs dir name used as the obspool entry.
	 */
	private class RedoStruct {
		public String redoFn;
		public long obsid;
		public Date obsDate;
		public String obspoolName;
	}

	/**
	 * Decides for each obs dir what is missing, then writes redo files and scripts. Steps in
	 * order: normalise paths, drop running jobs and bad-time dirs, find close duplicates, classify
	 * each dir, then emit redos, helper scripts and the ingest of VOEs judged current.
	 */
	private void checkDirPaths(TreeSet<String> obsDirs, boolean nrt) throws ParseException, IOException, SQLException {

		String user = System.getenv("USER").toLowerCase();
		if (user.equals("data_ops")) {
			unifedAutoScriptWriter = new BufferedWriter(new FileWriter(AUTO_ALL_SCRIPT));
			unifedAutoScriptWriter.write("#!/bin/tcsh\n\n");
		}

		// Paths are normalised before removeRunningJobs, which matches dirs by name and by start
		// time.
		removeEndingSlash(obsDirs);
		List<String> logRemoves = new ArrayList<String>();

		filterExtraSlashes(obsDirs);

		// remove stuff that is running at the moment
		removeRunningJobs(obsDirs);
		List<String> allDuneOrKarms = new ArrayList<String>();
		
		boolean onlyDoCounts = false;
		TreeSet<String> needL2 = new TreeSet<String>();
		TreeSet<String> needCov = new TreeSet<String>();

		TreeSet<String> needDCVMade = new TreeSet<String>();
		TreeSet<String> needDCVLinked = new TreeSet<String>();
		TreeSet<String> markDCVAllGood = new TreeSet<String>();
		
		TreeSet<String> needPhilRasterPoke = new TreeSet<String>();
		ArrayList<String> needRasterMovBoth = new ArrayList<String>();
		ArrayList<String> needRasterMovJustPhil = new ArrayList<String>();
		ArrayList<String> needRasterMovJustSam = new ArrayList<String>();

		TreeSet<String> needL2FromCount = new TreeSet<String>();
		TreeSet<String> needCovFromCount = new TreeSet<String>();

		ArrayList<String> foundOnRoad = new ArrayList<String>();
		ArrayList<String> needAnything = new ArrayList<String>();
		ArrayList<File> voeCheckIngest = new ArrayList<File>();

		ArrayList<String> pulls = new ArrayList<String>();
		
		// Starts with every dir and later loses the L2 and coverage candidates; it is used only
		// for the delete script.
		ArrayList<String> allGoods = new ArrayList<String>();
		allGoods.addAll(obsDirs);
		
		ArrayList<String> removePhilWrongDir=new ArrayList<String>();

		ArrayList<String> toRemove = new ArrayList<String>();
		for (String d : obsDirs) {
			String subPart = d.substring(d.lastIndexOf("/") + 1);
			for (int i = 0; i < badTimeStarts.size(); i++) {
				// Names compare as strings with the range bounds. A name whose date_time equals a
				// start is longer than it, so it compares greater and counts as inside; a name
				// matching an end compares greater and falls outside. Each match sets iris_baddata
				// on the voevents rows and prints an rm command, which is not run.
				if (subPart.compareTo(badTimeStarts.get(i)) > 0 && subPart.compareTo(badTimeEnds.get(i)) < 0) {
					toRemove.add(d);
					System.out.println("rm -rf " + d);
					String dbUpdate = "update voevents set iris_baddata = true where \"parentUrl\" ilike ?";
					PreparedStatement updateStmt = hcr.getConnection().prepareStatement(dbUpdate);
					updateStmt.setString(1, "%" + d + "%");
					updateStmt.executeUpdate();
					updateStmt.close();
				}
			}
		}
		obsDirs.removeAll(toRemove);
		System.out.println("done bad time check - if rm commands above that's what they are from");

		TreeSet<String> closeDuplicates = new TreeSet<String>();
		// Pairs are compared both ways across all dirs, so n dirs cost n*n tests; both members of
		// a matching pair are marked.
		for (String s1 : obsDirs) {
			for (String s2 : obsDirs) {
				if (s1.equals(s2)) {
					continue;
				}
				if (isCloseDuplicate(s1, s2)) {
					closeDuplicates.add(s1);
					closeDuplicates.add(s2);
				}
			}
		}
		System.out.println("done close duplicate check");

		for (String d : obsDirs) {
			System.out.println("on " + d);
			boolean thisDirAllGood = true;
			String noSlash = d;
			if (noSlash.endsWith("/")) {
				noSlash = noSlash.substring(0, noSlash.length() - 1);
			}
			String foldershort = noSlash.substring(noSlash.lastIndexOf("/") + 1);
			long obsLong = 1;
			File wwwFile = null;
			// The obsid is the text after the last underscore. 3400000000 to 4200000000 inclusive
			// is the normal range; other obsids are handled as calibrations, and an obsid that
			// does not parse skips the dir.
			String obsid = d.substring(d.lastIndexOf("_") + 1).replaceAll("/", "");

			boolean badObsid = false;

			try {

				obsLong = Long.parseLong(obsid);

				if (obsLong < 3400000000L || obsLong > 4200000000L) {
					if (SKIPCALS && !goodCalibObsids.contains(obsLong))
						badObsid = true;
					if (TRYALLCALS)
						badObsid = false;
				}
			} catch (Exception e) {

				System.err.println("bad path name: " + d);
				badObsid = true;

			}

			if (badObsid)
				continue;

			File f = new File(d);
			if (!f.exists()) {
				// A missing dir is queued for L2 unless a close-time sibling exists, in which case
				// it is skipped and the sibling is checked instead.
				if (!closeDuplicates.contains(d)) {
					System.out.println("make l2 for absent path: " + d + "\n");
					recheckCloseDuplicates.add(d);
					needL2.add(d);
					thisDirAllGood = false;
					continue;
				} else {
					System.out.println("skipping absent path " + d + " because there is another close");
					continue;
				}
			}

			PipelineObs po = new PipelineObs(f);

			// A missing prep version is only reported; the dir is still checked further.
			if (po.pVersion == null) {
				System.err.println("no iris prep version for " + f.getAbsolutePath());
			} else if (checkOldIrisPrep
					&& po.pVersion.compareTo(getNeededIrisPrepVersion(obsLong, po.startTimeDirName, foldershort)) < 0) {
				System.out.println("redo old iris_prep " + po.pVersion + " for " + d + " (needed "
						+ getNeededIrisPrepVersion(obsLong, po.startTimeDirName, foldershort) + ")");
				needL2.add(d);
				thisDirAllGood = false;
				continue;
			}

			File sji2796 = null;
			File sji2832 = null;

			// listFiles returns null when the path is not a readable directory; this is handled as
			// needing L2.
			File[] list = f.listFiles();
			if (list == null) {
				System.out.println("needL2, nothing at all in " + d);
				needL2.add(d);
				thisDirAllGood = false;
				continue;
			}
			for (File ff : list) {
				if (ff.getName().endsWith("SJI_2796_t000.fits"))
					sji2796 = ff;
				if (ff.getName().endsWith("SJI_2832_t000.fits"))
					sji2832 = ff;
			}

			boolean foundWWW = false;
			boolean foundErr = false;
			boolean foundMLog = false;
			boolean foundVOE = false;
			File mLog = null;
			File voe = null;
			Date temp = new Date();
			long curTime = temp.getTime();
			// Tracks the smallest age of any entry in the dir; an age under an hour is taken as a
			// job possibly still writing.
			long minModTimeDelta = Long.MAX_VALUE;
			long deltaThresh = 1000 * 60 * 60; // writes under an hour old count as a job possibly in progress
			for (File ff : list) {
				minModTimeDelta = Math.min(curTime - ff.lastModified(), minModTimeDelta);
				String abs = ff.getAbsolutePath();
				if (abs.contains("errlog") || abs.contains("errorlog")) {
					Date errDate = new Date();
					errDate.setTime(ff.lastModified());
					System.out.println("redo L2 because:\n" + abs + " at time " + errDate);
					foundErr = true;
					try {
						BufferedReader read = new BufferedReader(new FileReader(abs));
						while (true) {
							String line = read.readLine();
							if (line == null) {
								break;
							}
							System.out.println(line);
						}
						read.close();

					} catch (Exception e) {
						System.out.println("error on errlog " + abs);
					}

				}
				// The last listed entry whose path contains .log is taken as the L2 log.
				if (abs.contains(".log")) {
					foundMLog = true;
					mLog = new File(abs);
				}
				// The www folder is recognised from the path text, excluding the hinode and AIA
				// variants. The newest VOE in it, by modification time, is kept.
				if (abs.contains("www") && !abs.contains("wwwhinode") && !abs.contains("wwwaia")) {
					foundWWW = true;
					wwwFile = ff;
					File[] voeIris = ff.listFiles(new VOEIrisFilter());

					if (voeIris != null && voeIris.length > 0) {
						foundVOE = true;
						voe = voeIris[0];
						for (int fff = 1; fff < voeIris.length; fff++) {
							if (voeIris[fff].lastModified() > voe.lastModified()) {
								voe = voeIris[fff];
							}
						}

					}
				}
			}

			// A log sitting next to an error log is stale, so a command to remove it is queued.
			if (foundMLog && foundErr) {
				logRemoves.add("rm -f " + mLog.getAbsolutePath());
				System.out.println("Tobin expected/found/missing: " + po.mLogFilesExpected + " " + po.mLogFilesFound
						+ " " + po.mLogFilesMissing);
			}

			if (foundMLog && po.mLogFilesUnused > 0) {
				System.out.println("Tobin log says " + po.mLogFilesUnused + " files unused");
			}

			// On one specific host the log may be missing even though the job ran. Such dirs pass,
			// are listed for manual checking, and skip all further checks unless an error log
			// exists.
			if (!foundMLog && po.hostName != null && po.hostName.equals("dune")) {
				foundMLog = true;
				System.out.println("Passing: " + d + " - no Tobin-log but on a machine with unreliable lsof (dune, karmeliet), check running jobs.  To clear:\n rm -rf " + d + File.separator + "l12l2_pipeline.info");
			
				allDuneOrKarms.add(d);
				if (!foundErr)
					continue;
			}
			
			// Recent writes count as a log being present, so the dir is not queued while a job may
			// still be running.
			if(!foundMLog && minModTimeDelta < deltaThresh) {
				foundMLog = true;
				System.out.println("Option to pass: " + d + " - no Tobin-log but recent writes, maybe in progress?");
			}

			// A normal obs must contain the first raster FITS file; if it is absent, L2 is queued.
			if (!allDuneOrKarms.contains(d) && !rasterlessCals.contains(obsLong)) {
				String expected = "raster_t000_r00000.fits";
				boolean foundFirst = false;
				for (File ff : list) {
					if (ff.getName().endsWith(expected)) {
						foundFirst = true;
						break;
					}
				}
				if (!foundFirst) {
					System.out.println(
							"missing " + expected + ", redo if this isn't a wacky calibration obs: " + d);
					needL2.add(d);
					thisDirAllGood = false;
					continue;
				}
			}


			// two cases - never tried to make L2 or made and failed
			if (!foundMLog)
				System.out.println("Redo L2 b/c no Tobin-log: " + d);
			// With a log and no error log, the checks run in order and the first match decides:
			// missing versions, old cropid zero output, file counts, missing www or VOE, then DCV
			// and VOE freshness.
			if (foundMLog && !foundErr) {

				if (po.mVersion == null || po.pVersion == null) {
					System.out.println("would redo L2 for missing version: " + d);
					needL2.add(d);
					thisDirAllGood = false;
				} else if (checkingCropidZero && po.mVersion.compareTo("L12-2017-08-04") <= 0 && po.hasAnyCropidZero) {
					System.out.println("would redo L2 for cropid 0 stuff: " + d);
					needL2.add(d);
					thisDirAllGood = false;

					try {
						// This string is only printed. The insert binds the path as a parameter,
						// and a duplicate-key error is accepted without a trace.
						String u = "insert into cropid_zero_iris VALUES ('" + d + "')";
						System.out.println(u);
						PreparedStatement insertStmt = hcr.getConnection()
								.prepareStatement("insert into cropid_zero_iris VALUES (?)");
						insertStmt.setString(1, d);
						insertStmt.executeUpdate();
						insertStmt.close();
					} catch (Exception e) {
						if (!e.getMessage().contains("duplicate key value violates"))
							e.printStackTrace();

					}

				} else if (po.mLogFilesFound >= 0 && po.luciaFoundFiles >= 0 && po.luciaMissingFiles >= 0
						&&
						// it claims to have found significantly more files than I think it should
						po.luciaFoundFiles - 1 > po.mLogFilesFound &&
						// and it is at least possible it gave the correct answer, as in not more than
						// 100 greater
						po.mLogFilesExpected + 100 > po.luciaFoundFiles &&
						// and it's missed more than some small fraction of files
						1.0 * po.mLogFilesMissing / po.mLogFilesExpected > mLogMisingThreshold) {
					// Worked example: expected 1000, log found 900 with 100 missing, APC found
					// 950. Then 949 > 900, 1100 > 950, and 100/1000 = 0.1 > 0.005, so the dir is
					// redone unless it is listed as a known APC issue.
					System.out.println("Redoing " + d
							+ " because L2 code missing significantly more files than L0 checker - ");
					System.out.println("Tobin expected/found/missing: " + po.mLogFilesExpected + " "
							+ po.mLogFilesFound + " " + po.mLogFilesMissing);
					System.out.println("Greta found/missing: " + po.luciaFoundFiles + " " + po.luciaMissingFiles);
					if (knownAPCIssue.contains(d))
						System.out.println(
								"*** Actually excluding from redo list - think it is a known APC fail.  If you're sure it should be redone, erase the .log and go again ***");
					else {
						needL2.add(d);
						needL2FromCount.add(d);
						thisDirAllGood = false;
					}
					// Pull commands cover four back-to-back 4-hour windows from the obs start, 16
					// hours in all, and are written to irispull.txt. They are added even for a
					// known APC issue. The step 4 * 3600 * 1000 = 14400000 fits in an int.
					DateFormat jsocF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					jsocF.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date time = parseDateObsdir(d);
					for (int i = 0; i < 4; i++) {
						String pullcmd = "dsinp='iris.lev1[" + jsocF.format(time) + "Z/4h]' pathout=/irisa/data/level1 -o -c skip=1 prefix=iris\n";
						pulls.add(pullcmd);
						time.setTime(time.getTime() + 4 * 3600 * 1000);

					}
					
				} else if (!foundWWW || (!foundVOE && !noSjiCals.contains(obsLong))) {
					// A missing www folder, or a missing VOE for an obs that has SJI, queues
					// coverage.
					System.out.println("need cov because no www or VOE: " + d);
					needCov.add(d);
					thisDirAllGood = false;
				} else {
					List<File> dcvFits = new ArrayList<File>();
					boolean shouldHaveDcv = false;
					// DCV output is expected only for final, non-calibration obs that have an SJI
					// 2796 or 2832 first file and a zero from decompObsWheel(4, obsid).
					if (!nrt && obsLong > 3400000000L && obsLong < 4200000000L && (sji2796 != null || sji2832 != null)
							&& (SearchConfig.decompObsWheel(4, obsLong) == 0)) {
						shouldHaveDcv = true;
					}
					if (shouldHaveDcv) {
						String obsshort = f.getName();
						DCVStatus checkOneDCVObs = DeconvolveChecker.checkOneDCVObs(f, obsshort);
						if (checkOneDCVObs.needsDCVFits) {
							needDCVMade.add(d);
							thisDirAllGood = false;
						} else if (checkOneDCVObs.needsSymlinks) {
							needDCVLinked.add(d);
							thisDirAllGood = false;
						}
						if (checkOneDCVObs.l2_DCV_2796 != null) {
							dcvFits.add(checkOneDCVObs.l2_DCV_2796);
						}
						if (checkOneDCVObs.l2_DCV_2832 != null) {
							dcvFits.add(checkOneDCVObs.l2_DCV_2832);
						}
						if (dcvFits.size() > 0) {
							for (File fff : dcvFits) {
							}
						}
					}
					
					
					// VOE freshness considers the L2 log date and any DCV files found above.
					if (voeOutdated(mLog, voe, dcvFits)) {
						Date time = parseDateObsdir(d);
						Date thresh = HCRConsts.irisObsdirFormat.parse("20190601_000000");
						String obsshort = po.obsdirShort;
						// An outdated VOE before a fixed cutoff gets only a raster/ movie redo,
						// provided the obs is not rasterless and not on the permanent failure
						// list; every other outdated VOE gets coverage.
						if (time.before(thresh) && !rasterlessCals.contains(obsLong) && !badRasterDirsSam.contains(obsshort)) {
							System.out.println("try just raster movie since in FUV BG range");
							needRasterMovJustSam.add(d);
						} else {
							needCov.add(d);
						}
						thisDirAllGood = false;

						System.out.println("VOE older than FITS, redoing coverage for " + d);
					} else {
						voeCheckIngest.add(voe);
					}

				}

			} else {
				// Reached when there is no log or an error log exists, so L2 is redone.
				needL2.add(d);
				thisDirAllGood = false;
			}

			// Every dir that gets this far starts out as free of APC questions.
			noAPCIssues.add(foldershort);

			if (po.luciaFoundFiles <= 0) {
				Date now = new Date();
				now.setTime(now.getTime() - 1000 * 60 * 60 * 24 * 3);
				// Dir names compare as strings against a date_time three days back (259200000 ms).
				// Only dirs older than that, and either after a fixed day or missing more than 5
				// files, are reported and lose their entry.
				if (foldershort.compareTo(startFormat.format(now)) < 0 && (foldershort.compareTo("20140609") > 0 || po.mLogFilesMissing > 5)) {
					System.err.println("cannot find APC for " + d + "; Tobin-log found/expected "
							+ po.mLogFilesFound + " / " + po.mLogFilesExpected + " ; missing " + po.mLogFilesMissing);
					noAPCIssues.remove(foldershort);
				}

				// Worked: found 700 of 1000 gives 0.7, below 0.80, so a recent dir is redone. With
				// zero expected files the ratio is NaN or infinite, and neither is below the
				// floor.
				double martinRatio = 1.0 * po.mLogFilesFound / po.mLogFilesExpected;
				double martinRatioThreshRedoAnyways = .80;
				// if it is NRT
				if (nrt) {
					martinRatioThreshRedoAnyways = 0.95;
				}
				if (martinRatio < martinRatioThreshRedoAnyways && foldershort.compareTo("20230126_120000") > 0) {
					System.out.println("no APC count but Tobin count of " + po.mLogFilesFound + " / "
							+ po.mLogFilesExpected + " so redoing");
					needL2.add(d);
					thisDirAllGood = false;
				}

			}
			// Only reports; the dir is not queued here.
			if (po.luciaResultsOdd) {
				System.out.println(
						"got odd results from APC, possibly a Jets-in-CH that breaks it; Tobin log found " + po.mLogFilesFound + " of " + po.mLogFilesExpected);
				System.out.println("APC found " + po.luciaFoundFiles + " and missing " + po.luciaMissingFiles);
				int mLogMissing = po.mLogFilesExpected - po.mLogFilesFound;
				if (mLogMissing > 5) {
					System.out.println(
							"***MISSING " + mLogMissing + " files, so consider a force redo if needed (erase mLog file)");
				}

			}

			// check if there are any empty directories associated with a prep dir - if
			// so, force the l2 redo
			if (!needL2.contains(d)) {
				if (CHECK_PREPDIRS && !nrt) {

					// The prep tree mirrors level2, with level2 replaced by prep wherever it
					// occurs in the path.
					String prepDir = d.replace("level2", "prep") + File.separator;
					String obsfits = prepDir + "obsfits.genx";
					File obsFitsF = new File(obsfits);
					if (!obsFitsF.exists() || obsFitsF.length() == 0) {
						// Obs with more than 40000 files are passed even when obsfits.genx is
						// missing or empty.
						if (po.mLogFilesFound > 40000) { // huge numbers of files - we get false missing obsfits.genx
															// if more than like 40000 files

							System.out.println("missing/zerolength " + obsfits
									+ " but passing on rerun as that happens with long obs - this one has " + po.mLogFilesFound + " files");
						} else {
							System.out.println("redo " + d + " for missing/zerolength " + obsfits);
							needL2.add(d);
							thisDirAllGood = false;
						}
					} else {
						// Each correction folder must be non-empty, with exceptions: aiacorr is
						// not required for obs without SJI 1400, after a fixed day, or in
						// noAiacorrCals, and wavecorr is not required for rasterless calibrations.
						String[] subFolders = { "aiacorr", "wavecorr", "fid" };
						for (String s : subFolders) {
							if (!groupFind.hasSJI("1400", obsLong) && s.equals("aiacorr")) {
								continue; // don't require there be aiacorr without SJI1400
							}
							if ((po.obsdirShort.compareTo("20200726") > 0 || noAiacorrCals.contains(obsLong)) && s.equals("aiacorr")) {
								continue; // don't require there be aia correction if there isn't a list of them
							}
							if (rasterlessCals.contains(obsLong) && s.equals("wavecorr")) {
								// for rasterless calibration, won't have wave corr and shouldn't expect it.
								continue;
							}

							File dir = new File(prepDir + s);
							File[] parts = dir.listFiles();
							if (parts == null || parts.length == 0) {
								System.out.println(
										"redo " + d + " for missing/empty " + dir.getAbsolutePath());
								needL2.add(d);
								thisDirAllGood = false;
							}
						}
					}

				}
				// A prep failure makes the existing log obsolete, so its removal is queued as
				// well.
				if (needL2.contains(d) && foundMLog) {
					logRemoves.add("rm -f " + mLog.getAbsolutePath());
				}
			}
			if (needL2.contains(d)) {
				thisDirAllGood = false;
				if (po.hostName != null) {
					System.out.println(d + " last tried on " + po.hostName);
				}
			}

			// Raster movies are checked only for dirs not already queued for L2 or coverage and
			// expected to have movies.
			if (!needL2.contains(d) && !needCov.contains(d) && !noRasterMovieObs.contains(obsLong)) {
				// raster
				boolean needRasterSam = false;
				boolean skipSamBadList = false;
				boolean skipPhilBadList = false;
				boolean needRasterRemakePhil = false;
				boolean needRasterPokePhil = false;

				for (String s : badRasterDirsSam) {
					if (d.endsWith(s)) {
						skipSamBadList = true;
					}
				}

				// For the raster/ movie, the folder must exist, hold at least 10 entries and
				// contain an iris_rast_*.mp4.
				if (!skipSamBadList) {
					File rasterDir = new File(wwwFile.getAbsolutePath() + File.separator + "raster");
					if (!rasterDir.exists()) {
						needRasterSam = true;
						System.out.println("redoing Rowan-raster for " + d + " because folder "
								+ rasterDir.getAbsolutePath() + " DNE");
					} else {
						String[] rasterC = rasterDir.list();
						if (rasterC == null || rasterC.length < 10) {
							needRasterSam = true;
							System.out.println("redoing raster for " + d + " because folder "
									+ rasterDir.getAbsolutePath() + "  mostly empty");
						} else {
							File[] rasterContentsFile = rasterDir.listFiles();
							File actualMp4 = null;
							for (File samF : rasterContentsFile) {
								if (samF.getName().startsWith("iris_rast_") && samF.getName().endsWith(".mp4")) {
									actualMp4 = samF;
									break;
								}
							}
							if (actualMp4 == null) {
								needRasterSam = true;
								System.out.println("redoing Rowan-raster for " + d
										+ " because no mp4 in " + rasterDir.getAbsolutePath());
							} else {

								// Movies written inside a fixed window are redone only for
								// sit-and-stare obs, recognised by a RASTER_FOVX of 0 in the obs
								// metadata. A failed lookup leaves the movie alone.
								Date startThresh = HCRConsts.irisObsdirFormat.parse("20230329_000000");
								Date endThresh = HCRConsts.irisObsdirFormat.parse("20230601_000000");
								if (actualMp4.lastModified() > startThresh.getTime()
										&& actualMp4.lastModified() < endThresh.getTime()) {
									// check if it is sit and stare and flag only then
									String obsidUrl = "https://www.solarobs.example/iris_science/irissciapp/irisplantoolserver?type=obsmeta&obsids="
											+ obsLong;
									try {
										FOVStruct fov = MakePointingImages.getFovFromMetadata(obsidUrl);
										// only do sit and stares - sit and stare indicated by RASTER_FOVX of 0
										if (fov.rasterfovx == 0) {
											needRasterSam = true;
											System.out.println("redoing raster for " + d
													+ " because is sit and stare and in timerange of read_iris_l2 flipping bug");
										}

									} catch (Exception e) {
										System.out.println("exception in metadata query");
									}
								}

								Date threshDateRandolfFix = HCRConsts.irisObsdirFormat.parse("20250718_060000");
								// Obsids between 3400000000 and 3600000000 whose movie is older
								// than a fixed cutoff are redone.
								if (obsLong > 3400000000L && obsLong < 3600000000L
										&& actualMp4.lastModified() < threshDateRandolfFix.getTime()) {
									System.out.println("flagging " + d
											+ " for Rowan-movie-redo for v34 and old code version");
									needRasterSam = true;
								}

							}
						}
					}
					// Otherwise the newest VOE must reference the raster/ movie in a
					// URL_JAVASCRIPT line; obs with 50000 or more files are exempt.
					if (!needRasterSam && voe != null && voe.exists()) {
						boolean foundRasterSamInVOE = false;
						BufferedReader voeRead = new BufferedReader(new FileReader(voe));
						while (true) {
							String line = voeRead.readLine();
							if (line == null) {
								break;
							}
							if (line.contains("URL_JAVASCRIPT")
									&& line.contains("/www/raster/iris_rast_")) {
								foundRasterSamInVOE = true;
							}
						}
						voeRead.close();

						// for large observations, leave out the error for a missing raster URL
						if (!foundRasterSamInVOE) {
							if (po.mLogFilesFound < 50000) {
								needRasterSam = true;
								System.out.println("redoing raster for " + d
										+ " because can't find Rowan-raster URL in VOE");

								System.out.println(
										"also doing a redocov (optional to clear slate, appears to help)");
								needCov.add(d);
								thisDirAllGood = false;

							} else {
								System.out.println("can't find Rowan-raster URL in VOE for " + d
										+ " but letting it go since very large obs, known issue");
							}
						}
					}
				}
				for (String s : badRasterDirsPhil) {
					if (d.endsWith(s)) {
						skipPhilBadList = true;
					}
				}
				// For the irm_raster movie, entries whose names lack the obs name get an rm
				// command in the wrong-folder script.
				if (!skipPhilBadList) {
					File rasterDirIrm = new File(wwwFile.getAbsolutePath() + File.separator + "irm_raster");
					if (!rasterDirIrm.exists()) {
						needRasterRemakePhil = true;
						System.out.println("redoing raster for " + d + " because folder " + rasterDirIrm.getAbsolutePath()
								+ " DNE");
					} else {
						File[] rasterC = rasterDirIrm.listFiles();
						boolean foundMp4 = false;
						boolean foundAnimated = false;
						boolean foundThumb = false;
						boolean foundBigThumb = false;
						boolean mp4Outdated = false;
						for (File rasterF : rasterC) {
							String s = rasterF.getName();
							if(rasterF.isDirectory()) {
								System.out.println("weird found directory "+f.getAbsolutePath()+" when looking for Ivo-movie things");
								continue;
							}
							long size = rasterF.length();
							
							if(!rasterF.getName().contains(foldershort)) {
								System.out.println("got bad Ivo mapping "+s) ;
								String absPath = rasterDirIrm.getAbsolutePath() +File.separator+s;
								removePhilWrongDir.add("rm -f "+absPath);
							}
							
							
							if (s.contains("PS_raster") && (s.endsWith(".mp4") || s.endsWith(".mov"))) {

								String absPath = rasterDirIrm.getAbsolutePath() + File.separator + s;
								
								
								if(!s.contains(foldershort)) {
									System.out.println("got bad Ivo mapping "+s) ;
									continue;
								}

								try {
									// foundMp4 holds the result of the last PS movie examined, in
									// listing order. For obs after a fixed day, a movie older than
									// the L2 log is marked outdated.
									foundMp4 = tryCheckPSMovComplete(new File(absPath));
									// flag the PS raster for a rerun if it is older than the L2 log
									if (foundMp4 && foldershort.compareTo("20250807") > 0) {
										Date philRasterTime = new Date();
										philRasterTime.setTime(new File(absPath).lastModified());
										if (po.l2LogTimestamp.after(philRasterTime)) {
											mp4Outdated = true;

										}
									}
								} catch (Exception e) {
									System.err.println("choke on read PS movie for " + absPath);

								}
							}
							if (s.contains("PS_raster") && s.endsWith("_animated.gif") && size > 0) {
								foundAnimated = true;
							}
							if (s.contains("PS_raster") && s.endsWith("MgIIk2796_thumbnail.png") && size > 0) {
								foundThumb = true;
							}
							if (s.contains("PS_raster") && s.endsWith("MgIIk2796_thumbnail_big.png") && size > 0) {
								foundBigThumb = true;
							}

						}
						if (!foundMp4) {
							needRasterRemakePhil = true;
							System.out.println("redoing raster for " + d + " because folder "
									+ rasterDirIrm.getAbsolutePath() + "  mostly empty or only MC-raster");
						}
						
						
						if (mp4Outdated) {
							needRasterRemakePhil = true;
							System.out.println("redoing ivo-raster for " + d
									+ " because it is older than the tobin-log or too old for v34 obs");
						}

						// The animated gif and both thumbnails must all exist with non-zero size.
						if (!foundBigThumb || !foundThumb || !foundAnimated) {
							needRasterRemakePhil = true;
							System.out.println("redoing ivo-raster for " + d
									+ " because missing some of the auxiliary gifs");
						}

						
					}

					if (!needRasterRemakePhil && voe != null && voe.exists()) {
						BufferedReader voeRead = new BufferedReader(new FileReader(voe));
						boolean foundRasterPhilInVOE = false;
						while (true) {
							String line = voeRead.readLine();
							if (line == null) {
								break;
							}
							if (line.contains("URL_MP4_Mg_II_k_2796")
									&& line.contains("/www/irm_raster/PS_raster")) {
								// A good VOE line names the obs twice, so removing the first
								// occurrence must leave another. The name holds only digits and
								// underscores, so replaceFirst treats it literally. A single
								// mention queues only a VOE update, not a remake.
								boolean sawRightObsshortTwice = false;
								if (line.contains(foldershort)) {
									String part = line.replaceFirst(foldershort, "");
									if (part.contains(foldershort)) {
										sawRightObsshortTwice = true;
									} else {
										System.out.println("only saw " + foldershort + " once in " + line
												+ " so making ivo movie run again");
									}
								}
								if (!line.contains(foldershort)) {
									System.out.println("BUT bad URL in event?");
									System.out.println(line);
								}
								if (sawRightObsshortTwice) {
									foundRasterPhilInVOE = true;
								}
							}
						}
						needRasterPokePhil = !foundRasterPhilInVOE;
						if (needRasterPokePhil) {
							System.out.println("redoing raster for " + d
									+ " because can't find Ivo-raster URL in VOE");
						}

						voeRead.close();
					}
				}

				// Both movies missing go to the dual list; only the raster/ movie to the
				// raster-only list; a PS remake to its own list; a missing VOE reference alone to
				// the poke list. Each dir lands in at most one of these lists.
				if (needRasterSam && needRasterRemakePhil) {

					needRasterMovBoth.add(d);
					thisDirAllGood = false;
				} else if (needRasterSam && !needRasterRemakePhil) {
					needRasterMovJustSam.add(d);
					thisDirAllGood = false;

				} else if (needRasterRemakePhil) {
					needRasterMovJustPhil.add(d);
					thisDirAllGood = false;
				} else if (needRasterPokePhil) {
					needPhilRasterPoke.add(d);
					thisDirAllGood = false;
				}

			}

			// Only dirs that needed nothing at all are marked, by dir name.
			if (thisDirAllGood) {
				markDCVAllGood.add(f.getName());
			}

		}
		
		if(dcvMarkGoodMode) {
			for(String o: markDCVAllGood) {
				System.out.println("would mark dcv-good:  "+o);
				try {
					String cmd = "touch /sanhome/data_ops/obspool_dcv_coverage/checked_all_good/"+o;
					// The touch runs through exec and is not waited for.
					Runtime.getRuntime().exec(cmd);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}

		if (REDO_L2_IFNEED_COVERAGE) {
			needL2.addAll(needCov);
		}

		// onlyDoCounts is fixed at false, so the count-only branch below is reached only if that
		// local is changed.
		if (!onlyDoCounts) {

			for (String d : needL2) {
				if (closeDuplicates.contains(d)) {
					System.out.println("\n***CHECK CLOSE DUP of " + d + " before redo\n");
				}
			}

			for (String d : needCov) {
				if (closeDuplicates.contains(d)) {
					System.out.println("\n***CHECK CLOSE DUP of " + d + " before redo\n");
				}
			}

			for (String d : needRasterMovBoth) {
				if (closeDuplicates.contains(d)) {
					System.out.println("\n***CHECK CLOSE DUP of " + d + " before redo\n");
				}
			}

			for (String d : needRasterMovJustPhil) {
				if (closeDuplicates.contains(d)) {
					System.out.println("\n***CHECK CLOSE DUP of " + d + " before redo\n");
				}
			}

			// NRT runs emit L2, coverage, dual and PS raster redos, but no raster/-only, poke or
			// DCV work.
			if (nrt) {
				makeNRTRedos(needL2);
				makeCovRedos(needCov, true, false);

				if (needRasterMovBoth.size() > 0)
					makeDualRasterMovieRedos(needRasterMovBoth, nrt, false);

				needRasterMovJustPhil.removeAll(needRasterMovBoth);
				if (needRasterMovJustPhil.size() > 0 || eraseWrongObsshortPhilMovies.size() > 0)
					makeRasterMovieJustPhilRedos(needRasterMovJustPhil, nrt);
			} else {

				makeL2Redos(needL2,allDuneOrKarms);

				makeCovRedos(needCov, nrt, false);
				// allGoods loses only the L2 and coverage candidates; raster and DCV candidates
				// stay in it.
				allGoods.removeAll(needL2);
				allGoods.removeAll(needCov);
				if (needRasterMovBoth.size() > 0) {
					makeDualRasterMovieRedos(needRasterMovBoth, nrt, false);
				} else {
					System.out.println("dual raster movies look good");
				}
				System.out.println("\n\n\n");

				if (needRasterMovJustSam.size() > 0) {
					makeDualRasterMovieRedos(needRasterMovJustSam, nrt, true);
				} else {
					System.out.println("rowan raster movies look good");
				}
				System.out.println("\n\n\n");

				// don't redo a directory in both lists
				needRasterMovJustPhil.removeAll(needRasterMovBoth);

				for (String fullDir : needRasterMovBoth) {
					// Obsids are matched as digit substrings of the path; such dirs get a PS
					// raster redo in addition to the dual one.
					for (Long l : onlyPhilRasterProbably) {
						String testStr = "" + l;
						if (fullDir.contains(testStr)) {
							System.out.println("putting " + fullDir
									+ " in Ivo also because probably gonna crash");
							needRasterMovJustPhil.add(fullDir);
						}
					}
				}

				boolean allPhilGood = true;

				if (needRasterMovJustPhil.size() > 0 || eraseWrongObsshortPhilMovies.size() > 0) {
					makeRasterMovieJustPhilRedos(needRasterMovJustPhil, nrt);
					allPhilGood = false;
				}

				if (needPhilRasterPoke.size() > 0) {
					makeRasterMoviePhilPokes(needPhilRasterPoke, nrt);
					allPhilGood = false;
				}

				if (allPhilGood) {
					System.out.println("ivo rasters look good");
				}

				// Redos are written for missing DCV FITS files; dirs needing DCV symlinks are only
				// listed.
				if (needDCVMade.size() > 0) {
					System.out.println("just informational for now - directories needing DCV fits\n");
					for (String d : needDCVMade) {
						System.out.println(d);
					}
					makeDCVRedos(needDCVMade, nrt);
				}

				if (needDCVLinked.size() > 0) {
					System.out.println("just informational for now - directories needing DCV symlinks\n");
					for (String d : needDCVLinked) {
						System.out.println(d);
					}
				}
			}

		} else {
			if (!nrt) {
				makeL2Redos(needL2FromCount, null);
				makeCovRedos(needCovFromCount, false, false);
			} else { // ran with nrt and count switch
				System.err.println("ran wtih onlyDoCounts and also NRT switch - that sounds wrong");
			}
		}

		if (PRINT_DELETES) {

			System.out.println("\n\n\nDeleting completed\n\n\n");
			BufferedWriter write = new BufferedWriter(new FileWriter(REDODELSCRIPT));
			// For each dir that needed neither L2 nor coverage, removes any leftover redo file of
			// both kinds from the manual redo folder.
			for (String fulldir : allGoods) {
				// write rm for both the l2 and the cov redo files
				RedoStruct l2 = makeRedoFilename("redol2_", fulldir);
				RedoStruct cov = makeRedoFilename("redocov_", fulldir);
				if(l2!=null)write.write("\nrm " + CURDIRNAME + l2.redoFn);
				if(cov!=null)write.write("\nrm " + CURDIRNAME + "coverage/" + cov.redoFn);

			}
			write.close();
			Runtime.getRuntime().exec("chmod 755 " + REDODELSCRIPT);

		}

		if (pulls.size() > 0) {
			// The file is overwritten on every run that has pull commands.
			String filename = L2_REDO_DIR + "/irispull.txt";

			BufferedWriter write = new BufferedWriter(new FileWriter(filename));
			for (String p : pulls) {
				write.write(p);
			}
			write.close();
		}

		System.out.println("\n\nremove spurious .log files (with .errorlog as well, or bad prep)\n\n");
		for (String s : logRemoves)
			System.out.println(s);
		System.out.println("\n\n");
		
		if(allDuneOrKarms.size()>0) {
			System.out.println("all Dunes check for sign of life");
			for(String s: allDuneOrKarms) {
				System.out.println("ls -l "+s);
			}
		}

		// The tail commands assume reprocessing logs are named after the obs in the obspool logs
		// folder.
		if (isReprocMode) {
			System.out.println("\n\nREPROC logs to check:");
			for (String n : needL2) {
				String logbit = n;
				if (n.contains("/")) {
					logbit = n.substring(n.lastIndexOf("/") + 1);
				}

				System.out.println("tail -n 50 /sanhome/data_ops/obspool_285/logs/*" + logbit + ".log");
			}
		}
		
		try {
			// Only VOEs judged current are ingested; outdated ones wait for their coverage redo.
			checkAndIngestVOE(voeCheckIngest);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println("to edit bookmark:");
		System.out.println("emacs -nw "+DONEBOOKMARKNEW);

		// The unified script is closed last, after every redo maker has appended to it, and is
		// then made executable.
		if (unifedAutoScriptWriter != null) {
			unifedAutoScriptWriter.close();
			Runtime.getRuntime().exec("chmod 755 " + AUTO_ALL_SCRIPT);
		}
		
		if(removePhilWrongDir.size()>0) {
			BufferedWriter writeRemoveBadPhil = new BufferedWriter(new FileWriter(REMOVE_PHIL_WRONGDIR_SCRIPT));
			for(String rp: removePhilWrongDir) {
				writeRemoveBadPhil.write(rp+"\n");
			}
			writeRemoveBadPhil.close();
			
			Runtime.getRuntime().exec("chmod 755 " + REMOVE_PHIL_WRONGDIR_SCRIPT);
			System.out.println(REMOVE_PHIL_WRONGDIR_SCRIPT);
		}
		

	}

	/**
	 * Returns whether a PS raster movie looks complete. With the old-raster flag on, a movie
	 * modified before a fixed cutoff counts as incomplete. The exception is a movie sitting in the
	 * wrong obs folder: it is queued for erasure and reported as found, so no remake starts.
	 */
	private boolean tryCheckPSMovComplete(File file) throws IOException, ParseException {
		if(FLAG_PHIL_OLDRASTER) {
			// movies last modified before this date are flagged as old
			String time = "20200311_000000";
			Date thresh = HCRConsts.irisObsdirFormat.parse(time);
			if(thresh.getTime() > file.lastModified()) {
				Date forOutput = new Date();
				forOutput.setTime(file.lastModified());
				System.out.println("flagging Phil movie because old: " + file.getAbsolutePath());
				String fullpath = file.getAbsolutePath();
				if(fullpath.startsWith("/irisa/data/level2/")) {
					// For a path /irisa/data/level2/yyyy/MM/dd/name/www/irm_raster/file, splitting
					// on slash gives an empty first part, so index 7 is the obs name.
					String[] parts = fullpath.split("/");
					String obsshort = parts[7];
					System.out.println("checking if Phil movie contains the right obsshort: " + obsshort);
					if(!file.getName().contains(obsshort)) {
						System.out.println("looks like wrong movie/folder, putting in erase list");
						eraseWrongObsshortPhilMovies.add("rm -f " + file.getAbsolutePath());
						return true;
					}
				}
				return false;
			}
		}

		// The whole file is read as text lines to find the last one, which must contain one of
		// three marker strings. An empty file leaves lastLine null and counts as incomplete.
		BufferedReader read = new BufferedReader(new FileReader(file));
		String lastLine = null;

		String flagA = "more information at: https://www.iris.telrevia.com";
		String flagB = "OBS_DESC";
		String flagC = "info: https://www.iris.telrevia.com";
		while(true) {
			String line = read.readLine();
			if(line == null) {
				break;
			} else
				lastLine = line;
		}

		read.close();

		if(lastLine == null || (!lastLine.contains(flagA) && !lastLine.contains(flagB) && !lastLine.contains(flagC))) {
			System.out.println("missing both old/new version flags " + flagA + ", " + flagB + ", " + flagC + " in last-line PS raster contents:\n" + lastLine + "\n from " + file.getAbsolutePath());
			return false;
		}
		return true;
	}


	/**
	 * helper fn: pass in a path containing the obs dir followed by /www/, get back appropriate prep version
	 * @param pUrl
	 * @return
	 */
	private String getNeededIrisPrepVersion(String pUrl) {
		// Any parse failure returns 1.79, the lowest version asked for outside NRT mode.
		try {
			// get base dir
			String pre = pUrl.substring(0,pUrl.indexOf("/www/"));
			// get dir name
			String dir = pre.substring(pre.lastIndexOf("/")+1);
			// dir name looks like "20171019_023402_3860004711"
			int hinge = dir.lastIndexOf("_");
			// Splits the dir name at its last underscore into the start time part and the obsid.
			long obsLong = Long.parseLong(dir.substring(hinge+1));
			String startTimeDirName = dir.substring(0,hinge);
			return getNeededIrisPrepVersion(obsLong, startTimeDirName, dir);
		} catch(Exception e) {
			System.err.println("error getting I_P version for " + pUrl);
			return "1.79";
		}
	}


	/**
	 * this is pretty generic.. it only knows the prep version by start time and obs id.
	 *
	 * @param obsLong
	 * @param startTimeDirName
	 * @param dir
	 * @return
	 */
	private String getNeededIrisPrepVersion(long obsLong, String startTimeDirName, String dir) {
		// Conditions are tested in order and the first hit wins, so a later, narrower window is
		// reached only when no earlier condition matched. Names compare as strings in
		// yyyyMMdd_HHmmss order.
		if(isNrtMode)
			return "1.50";

		if(startTimeDirName.compareTo("20250823_000000") > 0)
			return "3.01";
		else if(startTimeDirName.compareTo("20250714_000000") > 0)
			return "3.00";
		else if(startTimeDirName.compareTo("20250629_000000") > 0)
			return "2.98";
		else if(startTimeDirName.compareTo("20250601_000000") > 0)
			return "2.96";
		else if(startTimeDirName.compareTo("20250504_000000") > 0)
			return "2.95";
		else if(startTimeDirName.compareTo("20250308_000000") > 0)
			return "2.94";
		else if(startTimeDirName.compareTo("20240101_000000") > 0)
			return "2.93";
		else if(startTimeDirName.compareTo("20250115_000000") > 0)
			return "2.91";
		else if(startTimeDirName.compareTo("20241023_000000") > 0)
			return "2.90";
		else if(startTimeDirName.compareTo("20240827_000000") > 0 && startTimeDirName.compareTo("20241023_000000") < 0)
			return "2.89";
		else if(startTimeDirName.compareTo("20240730_000000") > 0 && startTimeDirName.compareTo("20240827_000000") < 0)
			return "2.88";
		else if(startTimeDirName.compareTo("20190601_000000") < 0 && !rasterlessCals.contains(obsLong))
			return "2.87";
		else if(startTimeDirName.compareTo("20240504_000000") > 0)
			return "2.85";
		else if(startTimeDirName.compareTo("20240310_000000") > 0)
			return "2.84";
		else if(startTimeDirName.compareTo("20221015_000000") > 0)
			return "2.83";
		else if(startTimeDirName.compareTo("20240203_000000") > 0 && startTimeDirName.compareTo("20240214_000000") < 0)
			return "2.81";
		else if(startTimeDirName.compareTo("20230901_000000") > 0)
			return "2.80";
		else if(startTimeDirName.compareTo("20230827_000000") > 0)
			return "2.77";
		else if(startTimeDirName.compareTo("20230730_000000") > 0)
			return "2.76";
		else if(startTimeDirName.compareTo("20230702_000000") > 0)
			return "2.75";
		else if(startTimeDirName.compareTo("20230603_000000") > 0 && startTimeDirName.compareTo("20230702_000000") < 0)
			return "2.73";
		else if(startTimeDirName.compareTo("20230505_000000") > 0)
			return "2.72";
		else if(startTimeDirName.compareTo("20221026_000000") > 0 && startTimeDirName.compareTo("20230505_000000") < 0)
			return "2.71";
		else if(startTimeDirName.compareTo("20220101_000000") > 0 && startTimeDirName.compareTo("20221026_000000") < 0)
			return "2.70";
		else if(startTimeDirName.compareTo("20200709_000000") > 0)
			return "2.67";

		// The roundup obspool set is consulted only after every newer cutoff above has failed.
		if(!specialCovShortPrepCondition.isEmpty()){
			String obsshort = startTimeDirName + "_" + obsLong;
			if(specialCovShortPrepCondition.contains(obsshort))
				return "2.65";
		}

		if(startTimeDirName.compareTo("20200610_000000") > 0)
			return "2.37";
		else if(startTimeDirName.compareTo("20200607_000000") > 0)
			return "2.35";
		else if(startTimeDirName.compareTo("20170101_000000") > 0)
			return "2.34";
		else if(startTimeDirName.compareTo("20151020_000000") > 0)
			return "2.32";
		else if(startTimeDirName.compareTo("20150210_000000") > 0) {
			// obs ids in certain hundreds of the mod-2000 range lack 1330
			boolean has1330 = true;

			// modulo of a negative can be negative value..
			long modval = obsLong % 2000L;
			// round down to nearest hundred
			modval = (modval/100L)*100L;
			// Worked: obsid 3620115107 % 2000 = 1107, rounded down to 1100, which is in neither
			// list, so the answer is 2.32. An obsid with remainder 1450 rounds to 1400 and gets
			// 1.79. Obsids at or above 4200000000 always take 2.32 here.
			if(obsLong < 4200000000L) {
				if(modval == 400 || modval == 600 || modval == 800 || modval == 1400 || modval == 1600) {
					has1330 = false;
				}
				if(modval == 700 || modval == 1700 || modval ==  1800 ||  modval ==  1900) {
					has1330 = false;
				}
			}
			if(has1330)
				return "2.32";
			else
				return "1.79";
		}

		return "1.79";
	}


	/**
	 * try to infer from the log and matching voe file
	 * @param mLog
	 * @param voe
	 * @param dcvFits
	 * @return true if seem to need new attached voe
	 * @throws ParseException
	 * @throws IOException
	 * @throws SQLException
	 */
	private static boolean voeOutdated(File mLog, File voe, List<File> dcvFits) throws ParseException, IOException, SQLException {
		// With no log there is nothing to compare, so the result is false; a log without a VOE
		// asks for a new one.
		if(mLog == null || !mLog.exists())
			return false;
		// if no previous voe, sure, make it?
		if(voe == null || !voe.exists())
			return true;
		// A VOE lacking a date or an id, or whose date does not parse, counts as outdated.
		PipelineObs bs = VOEventCrawler.makeStructOldVoeOnly(voe);
		if(bs == null || bs.fileDateInDbFormat == null)
			return true;
		else {
			// log date looks like
			// Date: 2022-01-10T15:24:30.000
			// compare with db format of date in voe xml
			// 2022.01.10_15:24:25
			String flag = "Date: ";
			String mDate = null;
			DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				BufferedReader read = new BufferedReader(new FileReader(mLog));
				// The last line starting with the flag supplies the log date; a log with no such
				// line gives false.
				while(true) {
					String line = read.readLine();
					if(line == null) {
						break;
					}
					else if(line.startsWith(flag))
						mDate = line.replace(flag, "");
				}
				read.close();
			} catch(Exception e) {
				System.err.println("exception in mlog date parse for " + mLog.getAbsolutePath());
				e.printStackTrace();
			}

			if(mDate == null) {
				return false;
			}

			Date mDateDate = mDateFormat.parse(mDate);
			Date voeDate = HCRConsts.timeFormatDB.parse(bs.fileDateInDbFormat);

			// The VOE is outdated if any DCV file was modified after the VOE's own date, or if a
			// DCV file's group is absent from the VOE.
			if(dcvFits != null && dcvFits.size() > 0) {
				// if any DCV file was modified after the VOE, we want to regenerate.
				for(File dcv : dcvFits) {
					if(dcv.lastModified() > voeDate.getTime()) {
						System.out.println("flagging VOE outdated because before timestamp of " + dcv.getAbsolutePath());
						return true;
					}
				}

				boolean voeHas2796DCV = false;
				boolean voeHas2832DCV = false;

				BufferedReader read = new BufferedReader(new FileReader(voe));
				while(true) {
					String line = read.readLine();
					if(line == null) {
						break;
					}
					else {
						if(line.contains("Group name=\"2796_deconvolved\""))
							voeHas2796DCV = true;
						if(line.contains("Group name=\"2832_deconvolved\""))
							voeHas2832DCV = true;
					}
				}
				read.close();

				for(File dcv : dcvFits) {
					if(dcv.getName().contains("2796_t000_deconvolved") && !voeHas2796DCV) {
						System.out.println("flagging VOE outdated because missing 2796 DCV group");
						return true;
					}

					if(dcv.getName().contains("2832_t000_deconvolved") && !voeHas2832DCV) {
						System.out.println("flagging VOE outdated because missing 2832 DCV group");
						return true;
					}
				}
			}

			// Otherwise the VOE is outdated when its date is before the log date.
			return voeDate.before(mDateDate);
		}
	}



	/**
	 * abstracted out commonalities of redo file construction
	 *
	 * @param prefix
	 * @param fulldirpath
	 * @return
	 * @throws ParseException
	 */
	public RedoStruct makeRedoFilename(String prefix, String fulldirpath) throws ParseException {

		RedoStruct rs = new RedoStruct();

		if(fulldirpath.endsWith("/"))
			fulldirpath = fulldirpath.substring(0, fulldirpath.length()-1);

		String[] parts = fulldirpath.split("/");
		// get last component
		String fullname = parts[parts.length-1];

		rs.obspoolName = fullname;

		String justDate = null;
		try {
			// Worked: "/a/b/D_T_123/" gives the name D_T_123, date part D_T, obsid 123 and file
			// name prefix + D_T_123.pro. A name without an underscore returns null. A non-numeric
			// obsid throws NumberFormatException, and a date part obsnameFormat cannot read throws
			// ParseException.
			justDate = fullname.substring(0,fullname.lastIndexOf("_"));
		} catch(Exception e){
			System.err.println("bad fullname?: " + fullname);
			return null;
		}
		String obsid = fullname.substring(fullname.lastIndexOf("_")+1);

		rs.obsid = Long.parseLong(obsid);

		rs.redoFn = prefix + fullname + ".pro";

		rs.obsDate = obsnameFormat.parse(justDate);

		return rs;
	}

	private boolean isNrtMode = false;

	/**
	 * writes the redo files and prints/writes the commands to run them.
	 *
	 * @param needs
	 * @param obsshorts can be null
	 * @param scriptwrite can be null
	 * @param REDO_DIR
	 * @param baseContents
	 * @param prefix
	 */
	public void commonRedoMaker(TreeSet<String> needs, TreeSet<String> obsshorts, BufferedWriter scriptwrite, String REDO_DIR, String baseContents, String prefix, Map<String,String> estForFiles, List<String> checkForExisting, int sleepSec) throws IOException{
		long lastObsLong = -1;
		boolean thisIsRaster = false;

		List<String> existingLogs = new ArrayList<String>();
		List<String> skipRecentLogs = new ArrayList<String>();

		// Dirs in checkForExisting are only checked for existing or recent logs; no redo file is
		// written for them.
		if(checkForExisting != null) {
			for(String s : checkForExisting) {
				try {
					RedoStruct tempRs = makeRedoFilename(prefix, s);
					if(tempRs == null)
						continue;
					String fileNameShort = tempRs.redoFn;
					String fileNameLog = (fileNameShort.replace(".pro", ".log"));

					File alreadyTried = new File(CURDIRNAME + File.separator + fileNameLog);
					if(alreadyTried.exists()) {
						existingLogs.add(fileNameLog);

						// skip logs touched within the last hour
						Date now = new Date();
						long logfileTime = alreadyTried.lastModified();
						if(now.getTime() - logfileTime < 3600*1000) {
							System.out.println("\n\nfound recently touched logfile " + alreadyTried.getAbsolutePath() + " so skipping");
							skipRecentLogs.add(fileNameLog);
						}
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		List<String> touchObspoolCmds = new ArrayList<String>();
		List<String> mvObspoolCmds = new ArrayList<String>();
		ArrayList<String> obsshortsAL = null;
		ArrayList<String> needsAL = new ArrayList<String>();
		needsAL.addAll(needs);
		if(obsshorts != null) {
			obsshortsAL = new  ArrayList<String>();
			obsshortsAL.addAll(obsshorts);
		} 

		for(int i=0; i<needsAL.size(); i++) {
			String dir = needsAL.get(i);
			try {
				RedoStruct tempRs = makeRedoFilename(prefix, dir);
				String fileNameShort = tempRs.redoFn;

				if(alreadyTriedCovLogs.contains(fileNameShort))
					continue;

				// fall back to one minute before the obs date if no planned start is found
				Date start = getStartFromPlannedEvent(tempRs.obsDate, tempRs.obsid);
				if(start == null) {
					start = new Date();
					start.setTime(tempRs.obsDate.getTime() - 60*1000);
				}

				Date end = new Date();
				// Worked: an obs at 12:00:10 gives an end of 12:01:10. The start is the matching
				// plan start minus 30 s or, with no match, 11:59:10.
				end.setTime(tempRs.obsDate.getTime() + 60*1000);

				String fileContents = baseContents.replace("STARTTIME",cmdFormat.format(start)).replace("ENDTIME", cmdFormat.format(end));

				// obsshorts is read by position, so its iteration order must match needs. With
				// full paths and names both held in TreeSets this holds, because both sort by the
				// same date prefix.
				if(obsshortsAL != null)
					fileContents = fileContents.replace("OBSSHORT",obsshortsAL.get(i));

				String fileNameLog = (fileNameShort.replace(".pro", ".log"));

				File alreadyTried = new File(CURDIRNAME + File.separator + fileNameLog);
				if(alreadyTried.exists()) {
					existingLogs.add(fileNameLog);

					// skip logs touched within the last hour
					long logfileTime = alreadyTried.lastModified();
					Date now = new Date();
					// A log touched under an hour ago (3600000 ms) marks a redo as still running:
					// the .pro is rewritten but its command is left blank.
					if(now.getTime() - logfileTime < 3600*1000) {
						System.out.println("\n\nfound recently touched logfile " + alreadyTried.getAbsolutePath() + " so skipping");
						skipRecentLogs.add(fileNameLog);
					}
				}

				String fileName = REDO_DIR + fileNameShort;
				BufferedWriter write = new BufferedWriter(new FileWriter(fileName));
				write.write(fileContents);
				write.close();

				boolean alreadySlept = false;

				if(!thisIsRaster)
					System.out.println("");

				if(estForFiles != null && estForFiles.containsKey(dir))
					System.out.println(estForFiles.get(dir));

				// ssw_batch gets the .pro file and the log name that the next run checks for.
				String basicCmd = "ssw_batch " + fileNameShort + " " + fileNameLog;
				if(skipRecentLogs.contains(fileNameLog))
					basicCmd = "";

				if(DO_OBSPOOL_METHOD_FORREDOS){
					touchObspoolCmds.add("touch " + tempRs.obspoolName);
					mvObspoolCmds.add("mv error/" + tempRs.obspoolName + " requested/");
					mvObspoolCmds.add("mv finished/" + tempRs.obspoolName + " requested/");
					mvObspoolCmds.add("mv current/" + tempRs.obspoolName + " requested/");
				}

				// Coverage redos first remove the coverage in-progress marker in the obs dir.
				if(REDO_DIR.equals(COV_REDO_DIR))  {
					System.out.println("rm " + dir + "/iris_coverage.inprogress");
					if(scriptwrite != null)
						scriptwrite.write("rm " + dir + "/iris_coverage.inprogress\n");
					if(unifedAutoScriptWriter != null)
						unifedAutoScriptWriter.write("rm " + dir + "/iris_coverage.inprogress\n");
				}

				// PS raster remakes first remove the mutex lock file in the movie build area;
				// pokes and recently run redos skip this.
				if(REDO_DIR.contentEquals(RASTMOV_REDO_DIR) && basicCmd.contains("phil") && !basicCmd.contains("poke")){
					// put remove commands for the movie lock files
					if(skipRecentLogs.contains(fileNameLog))
						basicCmd = "";
					else {
						String obsshort = fileNameShort.replace("redophilmovie_", "");
						obsshort = obsshort.replace(".pro", "");
						String lockfile = "/sanhome/data_ops/iris_raster_movies_build/irm_" + obsshort + "/" + obsshort + "_mutex_lockfile.txt"; 
						String rmCmd = "rm " + lockfile;
						System.out.println(rmCmd);
						if(scriptwrite != null)
							scriptwrite.write(rmCmd + "\n");	
						if(unifedAutoScriptWriter != null)
							unifedAutoScriptWriter.write(rmCmd + "\n");	
					}
				}

				// Raster commands are printed only for batches under 25, but they still go into
				// the scripts.
				if(basicCmd.contains("redoraster") || basicCmd.contains("redophil")) {
					thisIsRaster = true;

					if(needs.size() < 25)
						System.out.println(basicCmd);
				} else
					System.out.println(basicCmd);

				if(scriptwrite != null)
					scriptwrite.write(basicCmd + "\n");	
				if(unifedAutoScriptWriter != null)
					unifedAutoScriptWriter.write(basicCmd + "\n");	

				lastObsLong = tempRs.obsid;
			} catch (Exception e) {
				System.err.println("barf making redo coverage for " + dir);
				e.printStackTrace();
			}
		}

		if(DO_OBSPOOL_METHOD_FORREDOS) {
			System.out.println("\n\nobspool touch versions:  (run these commands in the 'requested' folder)\n");
			for(String s : touchObspoolCmds) {
				System.out.println(s);
			}
		}

		// Log summaries are printed only for non-raster batches, and commands to erase old logs
		// only for an opsadmin user.
		if(!thisIsRaster) {
			if(DO_OBSPOOL_METHOD_FORREDOS) {
				System.out.println("alternate if already in an obspool: (run these from the obspool base, the folder above 'error', 'requested', 'current' etc \n");
				for(String s : mvObspoolCmds) {
					System.out.println(s);
				}
			}

			System.out.println("\n\nones already tried: ");
			for(String s : existingLogs) {
				System.out.println("rsync -av " + CURDIRNAME + s + "  " + CURDIRNAME + LOGSTASH_CUR + File.separator);
			}

			System.out.println("\n\n or just inspect them: ");
			for(String s : existingLogs) {
				System.out.println("tail -n 50 " + CURDIRNAME + s);
			}

			for(String s : existingLogs) {
				try {
					System.out.println(HCRConsts.runCmdGetOutput("ls -l " + CURDIRNAME + s));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// only let the admin user erase directly!
			String user = System.getenv("USER");
			if(user != null && user.toLowerCase().contains("opsadmin")) {
				System.out.println("\n\n or just erase them, let auto redoers try again: ");
				for(String s : existingLogs) {
					String cmd = "rm -f " + CURDIRNAME + s;
					System.out.println(cmd);
				}
			}
		}

		// The script writer passed in is closed here, so each writer serves exactly one call.
		if(scriptwrite != null)
			scriptwrite.close();
	}

	private void makeRasterMoviePhilPokes(TreeSet<String> needPhilRasterPoke,
			boolean nrts) throws IOException {
		// The redo body only updates the PS raster VOE entry. The script is written to the
		// irisRastMovRedos folder under BASEDIR.
		String baseContents = "iris_raster_movies3,'OBSSHORT',/online,/update_VOE_entry_only \n";
		baseContents += "end\n";

		TreeSet<String> obsshorts = new TreeSet<String>();
		for (String dir : needPhilRasterPoke) {
			String[] parts = dir.split("/");

			// the last path component longer than four characters is the obsshort
			for (int i = parts.length - 1; i >= 0; i--) {
				if (parts[i].length() > 4) {
					obsshorts.add(parts[i]);
					break;
				}
			}
		}
		TreeSet<String> dummyForCRM = new TreeSet<String>();
		dummyForCRM.addAll(needPhilRasterPoke);

		System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
		System.out.println("cp " + RASTMOV_REDO_DIR + "* .");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

		System.out.println("\n./PhilPokeScript  &");

		System.out
				.println("\n\nor, separate job method");

		System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
		System.out.println("cp " + RASTMOV_REDO_DIR + "*pro .");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

		if (unifedAutoScriptWriter != null) {
			unifedAutoScriptWriter.write("\n\ncd " + CURDIRNAME
					+ "/coverage/ \n");
			unifedAutoScriptWriter
					.write("cp " + RASTMOV_REDO_DIR + "*pro . \n");
		}

		String scriptPath = BASEDIR + "/irisRastMovRedos/PhilPokeScript";
		BufferedWriter scriptWrite = new BufferedWriter(new FileWriter(
				scriptPath));
		// needs holds full paths and obsshorts the matching names; both TreeSets sort by the same
		// date prefix, so their positions line up.
		commonRedoMaker(dummyForCRM, obsshorts, scriptWrite, RASTMOV_REDO_DIR,
				baseContents, "pokephilmovie_", null, null, 15);
		Runtime.getRuntime().exec("chmod 755 " + scriptPath);

		System.out.println("\n\n");
	}

	private void makeRasterMovieJustPhilRedos(
			ArrayList<String> needRasterMovJustPhil, boolean nrts)
			throws IOException {
		System.out.println("\nTotal of " + needRasterMovJustPhil.size()
				+ " to do Phil rasters; as data_ops on "
				+ "host1.example/host2.example/host3.example/host4.example/host5.example/host6.example/host7.example:\n");

		if (eraseWrongObsshortPhilMovies.size() > 0) {
			System.out
					.println("\n\nErase erroneous Phil movies/obsshorts:\n");
			for (String s : eraseWrongObsshortPhilMovies) {
				System.out.println(s);
			}
		}

		String baseContents = "set_logenv,'iris_dustbust','1'\n";
		baseContents += "set_logenv,'iris_colorize','iris' ; use Alex Carter iris_lct "
				+ "wave->rgb\n";

		baseContents += "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; "
				+ "\"backwards\" index,data use Alex Carter scaling function\n";

		baseContents += getCompileSpiel();

		baseContents += "iris_raster_movies3,'OBSSHORT',staging_dir='/sanhome/data_ops/iris_raster_movies_build/',/online \n";
		baseContents += "end\n";

		ArrayList<String> obsshorts = new ArrayList<String>();
		for (String dir : needRasterMovJustPhil) {
			String[] parts = dir.split("/");

			// the last path component longer than four characters is the obsshort
			for (int i = parts.length - 1; i >= 0; i--) {
				if (parts[i].length() > 4) {
					obsshorts.add(parts[i]);
					break;
				}
			}
		}
		TreeSet<String> dummyForCRM = new TreeSet<String>();
		dummyForCRM.addAll(needRasterMovJustPhil);
		System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
		System.out.println("cp " + RASTMOV_REDO_DIR + "* .");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

		// Worked: 45 dirs give min(20, 45/10+1) = 5 scripts of ceil(45/5) = 9 each. No dirs still
		// gives one empty script, as happens when only wrong-folder erasures are pending.
		int maxScripts = 20;
		int numScripts = Math.min(maxScripts,
				(needRasterMovJustPhil.size() / 10) + 1);
		BufferedWriter[] scriptwriters = new BufferedWriter[numScripts];
		int numPerScript = (int) (Math.ceil(needRasterMovJustPhil.size() * 1.0 / numScripts));

		for (int i = 0; i < numScripts; i++) {
			System.out.println("\n./PhilRastMovScript" + i + " &");
		}

		for (int i = 0; i < numScripts; i++) {
			scriptwriters[i] = new BufferedWriter(new FileWriter(
					PHIL_RASTER_MOVIE_SCRIPT_BASE + i));
		}

		System.out
				.println("\n\nor, separate job method");

		System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
		System.out.println("cp " + RASTMOV_REDO_DIR + "*pro .");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

		if (unifedAutoScriptWriter != null) {
			unifedAutoScriptWriter.write("\n\ncd " + CURDIRNAME
					+ "/coverage/ \n");
			unifedAutoScriptWriter
					.write("cp " + RASTMOV_REDO_DIR + "*pro . \n");
		}

		for (int i = 0; i < numScripts; i++) {

			TreeSet<String> subsetRasterMovPhil = new TreeSet<String>();

			for (int k = i * numPerScript; k < (i + 1) * numPerScript
					&& k < obsshorts.size(); k++) {
				subsetRasterMovPhil.add(obsshorts.get(k));
			}

			dummyForCRM.clear();
			dummyForCRM.addAll(subsetRasterMovPhil);

			// The obs name serves as both the need and the OBSSHORT; makeRedoFilename takes it
			// whole as the last path component.
			commonRedoMaker(dummyForCRM, subsetRasterMovPhil,
					scriptwriters[i], RASTMOV_REDO_DIR, baseContents,
					"redophilmovie_", null, null, 5);
			Runtime.getRuntime().exec(
					"chmod 755 " + PHIL_RASTER_MOVIE_SCRIPT_BASE + i);
		}

		System.out.println("\n\n");

	}

	public void makeDualRasterMovieRedos(ArrayList<String> needRasterMov,
			boolean nrt, boolean justSam) throws IOException {
		String baseContents = "set_logenv,'iris_dustbust','1'\n";
		baseContents += "set_logenv,'iris_colorize','iris' ; use Alex Carter iris_lct "
				+ "wave->rgb\n";

		baseContents += "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; "
				+ "\"backwards\" index,data use Alex Carter scaling function\n";

		baseContents += getCompileSpiel();

		String keepPhilFlag = "";
		// The raster/-only variant keeps the existing PS raster and only updates its VOE entry.
		if (justSam) {
			keepPhilFlag = ",/keep_irm";
		}
		baseContents += "   iris_time2rast2www,'STARTTIME','ENDTIME'"
				+ keepPhilFlag + " \n";
		if (justSam) {
			baseContents += "iris_raster_movies3,'OBSSHORT',/online,/update_VOE_entry_only \n";
		}
		baseContents += "end\n";

		int maxScripts = 10;
		if (needRasterMov.size() > 80) {
			maxScripts = 20;
		}
		// Worked: 85 dirs raise the cap to 20, and 85/10+1 gives 9 scripts of ceil(85/9) = 10, the
		// last one holding 5. Scripts are created even when empty, which truncates older ones.
		int numScripts = Math.min(maxScripts, (needRasterMov.size() / 10) + 1);
		BufferedWriter[] scriptwriters = new BufferedWriter[numScripts];
		int numPerScript = (int) (Math.ceil(needRasterMov.size() * 1.0 / numScripts));

		for (int i = 0; i < numScripts; i++) {
			scriptwriters[i] = new BufferedWriter(new FileWriter(
					RASTER_MOVIE_SCRIPT_BASE + i));
		}

		if (!needRasterMov.isEmpty()) {
			System.out.println("\nTotal of " + needRasterMov.size()
					+ " to do both rasters; as data_ops on  "
					+ "host2.example/host3.example/host4.example/host5.example/host6.example:\n");

			System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
			System.out.println("cp " + RASTMOV_REDO_DIR + "* .");
			System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

			for (int i = 0; i < numScripts; i++) {
				System.out.println("\n./RastMovScript" + i + " &");
			}

			System.out
					.println("\n\nor, separate job method: PRO's only if a big RastMovScript already going\n");

			System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
			System.out.println("cp " + RASTMOV_REDO_DIR + "*pro .");
			System.out.println("source $SSW/gen/setup/setup.ssw /quiet\n\n");

			if (unifedAutoScriptWriter != null) {
				unifedAutoScriptWriter.write("\n\ncd " + CURDIRNAME
						+ "/coverage/ \n");
				unifedAutoScriptWriter.write("cp " + RASTMOV_REDO_DIR
						+ "*pro . \n");
			}

			System.out.println();
			if (needRasterMov.size() > 0) {
				for (int i = 0; i < numScripts; i++) {

					TreeSet<String> subsetRasterMov = new TreeSet<String>();
					TreeSet<String> obsshortsSet = new TreeSet<String>();
					for (int k = i * numPerScript; k < (i + 1) * numPerScript
							&& k < needRasterMov.size(); k++) {
						subsetRasterMov.add(needRasterMov.get(k));
					}

					String proNameBase = "redorastermovies_";

					if (justSam) {
						proNameBase = "redorastermoviesam_";
						for (String n : subsetRasterMov) {
							// File.separator is used as a regex, which works for a slash.
							String[] parts = n.split(File.separator);
							String obsshort = parts[parts.length - 1];
							obsshortsSet.add(obsshort);
						}

						commonRedoMaker(subsetRasterMov, obsshortsSet,
								scriptwriters[i], RASTMOV_REDO_DIR,
								baseContents, proNameBase, null, null, 5);
					} else {
						commonRedoMaker(subsetRasterMov, null, scriptwriters[i],
								RASTMOV_REDO_DIR, baseContents, proNameBase,
								null, null, 5);
					}
					Runtime.getRuntime().exec(
							"chmod 755 " + RASTER_MOVIE_SCRIPT_BASE + i);
				}
			}
		} else {
			System.out.println("Coverage looks good");
		}
	}

	public void makeCovRedos(TreeSet<String> needCov, boolean nrt,
			boolean tryKeepPhil) throws IOException {

		String baseContents = "set_logenv,'iris_dustbust','1'\n";
		baseContents += "set_logenv,'iris_colorize','iris' ; use Alex Carter iris_lct "
				+ "wave->rgb\n";

		baseContents += "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; "
				+ "\"backwards\" index,data use Alex Carter scaling function\n";
		
		baseContents+=getCompileSpiel();
		
		// NRT redos pass /NRT. The keep variant calls the keeppsr routine without irm cleanup and
		// keeps irm in the raster step.
		if (nrt) {
			baseContents += "iris_hcr_time2coverage,'STARTTIME','ENDTIME',prelim="
					+ "prelim, /NRT\n";
		} else if (tryKeepPhil) {
			baseContents += "iris_hcr_time2coverage_keeppsr,'STARTTIME','ENDTIME',"
					+ "prelim=prelim";
			baseContents += ", /no_irmclean\n";
		} else {
			baseContents += "iris_hcr_time2coverage,'STARTTIME','ENDTIME',prelim="
					+ "prelim\n";
		}
		baseContents += "iris_logs2xml,xml\n";

		if (tryKeepPhil && !nrt) {
			baseContents += "   iris_time2rast2www,'STARTTIME','ENDTIME', /keep_irm  \n";
		} else {
			baseContents += "   iris_time2rast2www,'STARTTIME','ENDTIME' \n";
		}
		baseContents += "end\n";

		if (!needCov.isEmpty()) {

			System.out.println("\n\n\n" + needCov.size()
					+ " total to do; as data_ops on "
					+ "host1.example/host2.example/host3.example/host4.example/host5.example/host6.example/host7.example:\n");
			System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
			System.out.println("cp " + COV_REDO_DIR + "* .");

			System.out.println("source $SSW/gen/setup/setup.ssw /quiet");
			if (unifedAutoScriptWriter != null) {
				unifedAutoScriptWriter.write("\n\ncd " + CURDIRNAME
						+ "/coverage/ \n");
				unifedAutoScriptWriter.write("cp " + COV_REDO_DIR + "* . \n");
			}

			// Worked: 23 dirs give 23/10+1 = 3 scripts of ceil(23/3) = 8, filled with 8, 8 and 7.
			int maxScripts = 10;
			int numScripts = Math
					.min(maxScripts, (needCov.size() / 10) + 1);
			BufferedWriter[] scriptwriters = new BufferedWriter[numScripts];
			int numPerScript = (int) (Math.ceil(needCov.size() * 1.0 / numScripts));

			ArrayList<String> needCovForSubsetting = new ArrayList<String>();
			needCovForSubsetting.addAll(needCov);

			if (needCov.isEmpty()) {
				numScripts = 0;
			}
			for (int i = 0; i < numScripts; i++) {
				System.out.println("\n./CoverageScript" + i + " &");
			}
			System.out
					.println("\n\nOR (old way)\n\n");

			System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
			System.out.println("cp " + COV_REDO_DIR + "*pro .");
			System.out.println("source $SSW/gen/setup/setup.ssw /quiet");
			for (int i = 0; i < numScripts; i++) {
				scriptwriters[i] = new BufferedWriter(new FileWriter(
						COVERAGE_SCRIPT_BASE + i));

				TreeSet<String> subsetCov = new TreeSet<String>();

				for (int k = i * numPerScript; k < (i + 1) * numPerScript
						&& k < needCovForSubsetting.size(); k++) {
					subsetCov.add(needCovForSubsetting.get(k));
				}

				commonRedoMaker(subsetCov, null, scriptwriters[i],
						COV_REDO_DIR, baseContents, "redocov_", null, null, 5);

				Runtime.getRuntime().exec(
						"chmod 755 " + COVERAGE_SCRIPT_BASE + i);
			}
			return;
		} else {
			System.out.println("Coverage looks good");
		}
	}

	private void makeBigMp4Script() throws SQLException, IOException {
		File[] toDelete = new File(MP4_REDO_DIR).listFiles();
		for (File f : toDelete) {
			f.delete();
		}

		// Selects datalinked obs whose mp4 link flag is -1 or 0.
		String q = "select * from voevents where iris_datalinked = true and ( "
				+ "iris_mpfourlinked = -1 or iris_mpfourlinked = 0 ) order by \"startTime\" desc";

		List<String> pUrls = new ArrayList<String>();

		ResultSet rs = conn.createStatement().executeQuery(q);

		while (rs.next()) {
			pUrls.add(rs.getString("parentUrl"));
			System.out.println(rs.getString("parentUrl"));
		}
		rs.close();

		TreeSet<String> dirList = new TreeSet<String>();

		for (String p : pUrls) {
			if (!p.contains("www/")) {
				continue;
			}
			// The url text up to www/ keeps a trailing slash. makeRedoFilename strips it and uses
			// only the last component, so the url prefix is enough.
			dirList.add(p.substring(0, p.indexOf("www/")));
		}

		String baseContents = "set_logenv,'iris_dustbust','1'\n";
		baseContents += "set_logenv,'iris_colorize','iris' ; use Alex Carter iris_lct "
				+ "wave->rgb\n";

		baseContents += "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; "
				+ "\"backwards\" index,data use Alex Carter scaling function\n";

		baseContents += "iris_hcr_time2coverage,'STARTTIME','ENDTIME',prelim="
				+ "prelim\n";
		baseContents += "iris_logs2xml,xml\n";

		baseContents += "   iris_time2rast2www,'STARTTIME','ENDTIME' ; inhibited for now\n";

		baseContents += "end\n";

		if (!dirList.isEmpty()) {
			System.out.println("on any linux server : ");
			System.out
					.println("\n\ncd /irisa/data/level122_pipeline/mp4_mission_redos/");
			System.out.println("cp " + MP4_SCRIPT + " . ");
			System.out.println("rsync -av " + MP4_REDO_DIR + " .");
			System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

			BufferedWriter scriptwrite = new BufferedWriter(new FileWriter(
					MP4_SCRIPT));
			commonRedoMaker(dirList, null, scriptwrite, MP4_REDO_DIR,
					baseContents, "redomp4_", null, null, 5);

			Runtime.getRuntime().exec("chmod 755 " + MP4_SCRIPT);

			// commonRedoMaker has already closed the writer; closing a BufferedWriter a second
			// time has no effect.
			scriptwrite.close();

		} else {
			System.out.println("Coverage looks good");
		}
	}

	/**
	 * Reads a listing file, one entry per line, and builds L2 redos for the
	 * entries.
	 */
	private void doRedosFromListing(String listingPath)
			throws IOException, SQLException {

		// Lines are used exactly as read, without trimming or skipping blanks.
		BufferedReader read = new BufferedReader(new FileReader(listingPath));
		TreeSet<String> list = new TreeSet<String>();
		while (true) {
			String line = read.readLine();
			if (line == null) {
				break;
			}
			list.add(line);
		}
		read.close();
		makeL2Redos(list, null);
		
	}

	/**
	 * Returns the obs start time taken from the dir name, ignoring the obsid after the last
	 * underscore.
	 */
	private Date parseDateObsdir(String obsdir) throws ParseException {
		if (obsdir.endsWith("/")) {
			obsdir = obsdir.substring(0, obsdir.length() - 1);
		}

		String[] parts = obsdir.split("/");
		String fullname = parts[parts.length - 1];
		String justDate = fullname.substring(0, fullname.lastIndexOf("_"));
		String justTime = fullname.substring(fullname.lastIndexOf("_") + 1);

		return HCRConsts.irisObsdirFormat.parse(justDate);
	}

	/**
	 * NRT L2 redo body; commonRedoMaker fills in the STARTTIME and ENDTIME placeholders.
	 */
	private String makeNRTBaseContents() {
		String arg= "iris_set_gse,/vc2\n";
		arg+= "recompile,'isnumeric' ; ? why do I need to do this...?\n";
 
		arg+= "set_logenv,'IRIS_DATA','/irisa/data'\n" + getCompileSpiel();
		arg+= "set_logenv,'iris_dustbust','1'\n";
				arg+= "set_logenv,'iris_colorize','iris' ; use Alex Carter iris_lct " + "wave->rgb \n";

				arg+= "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; "
						+ "\"backwards\" index,data use Alex Carter scaling function \n";

				arg+= "iris_level1to2_driver2,'STARTTIME','ENDTIME',/noshell,/uncomp_delete,"
						+ "ds='iris.lev1_nrt' , /timeline, /use_shared, /l12l2_direct, maxdeviation=800, $\n";
				arg+= "    /shift_wave, /shift_fid, /NRT_PIPELINE,REPROC={L1P5_VERSION:1.49,"
						+ "L2_VERSION:'L12-2015-06-24',L12L2_PIPELINE_VERSION:1.98},/FORCE_REPROC \n";

				arg+= "iris_hcr_time2coverage,'STARTTIME','ENDTIME',prelim=" + "prelim, /NRT\n";
				arg+= "end\n";
				return arg;
	}

	public static final String[] ROUTINES_COMPILE = { "IRISSIM_XML2STRUCT__DEFINE", "IRISSIM_CONSTANTS__DEFINE", "iris_level1to2_driver2", "iris_hcr_time2coverage", "iris_logs2xml", 
													  "ssw_coverage_ingest", "IRIS_LEVEL1TO2", "IRIS_DATA__DEFINE", "IRIS_AUX__DEFINE", "IRIS_CAL__DEFINE", "iris_time2rast2www",
													  "irissim_instrument__define" };
	public static final String[] FUNCTIONS_COMPILE = { "IRISL12_MOSTCOMMONVALUE" };

	
    /**
     * Returns an empty string, so every place the redo bodies insert it adds nothing.
     */
    public static String getCompileSpiel()
	{
		return "";
	}
	
	
    /**
     * fuvBackReprocMode drops the coverage and xml steps and keeps irm in the raster step.
     * TEMP_TEST writes under a separate parent and includes none of those steps.
     */
    public String makeL2FinalBaseContents( boolean fuvBackReprocMode )
	{
		String baseContents = "iris_set_gse,/vc2\n\nset_plot,'z'\n";
		baseContents += "set_logenv,'IRIS_DATA','/irisa/data'\n";
		baseContents += "which,'irisl12_getkeywords'\nset_logenv,'iris_jsoc_time2fsn_ds','iris.lev1' ; override historical level0\n";
		baseContents += getCompileSpiel();
		
		String driverStr = "iris_level1to2_driver2,'STARTTIME','ENDTIME',/noshell,/uncomp_delete,ds='iris.lev1', /l12l2_direct, /timeline, /use_shared, maxdeviation=800, $\n   /shift_wave,/shift_fid,/update_roll,/PIPELINE,REPROC={L1P5_VERSION:1.49,L2_VERSION:'L12-2015-06-24',L12L2_PIPELINE_VERSION:1.98}, /FORCE_REPROC\n";
		if( TEMP_TEST )
			driverStr = "iris_level1to2_driver2,'STARTTIME','ENDTIME',outparent='/irisa/temp_interp_data',/noshell,/uncomp_delete,ds='iris.lev1', /l12l2_direct, /timeline, /use_shared, maxdeviation=800, $\n   /shift_wave,/shift_fid,/update_roll,/PIPELINE,REPROC={L1P5_VERSION:1.49,L2_VERSION:'L12-2015-06-24',L12L2_PIPELINE_VERSION:1.98}, /FORCE_REPROC\n";
		baseContents += driverStr;
		if( !TEMP_TEST )
		{
			String keepPhilFlag = "";
			if( fuvBackReprocMode )
				keepPhilFlag = ",/keep_irm";
					baseContents += "; 30-jan-2015 - add $iris_colorize & iris_scale, inhibit mp4 (now done via iris_hcr_time2coverage via ffmpeg)\n";
					baseContents += "set_logenv,'iris_dustbust','1'\n";
					baseContents += "set_logenv,'iris_colorize','iris' ; use Sam Keller iris_lct wave->rgb \n";
					baseContents += "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; \"backwards\" index,data use Sam Keller scaling function\n";
					if( !fuvBackReprocMode )
						baseContents += "iris_hcr_time2coverage,'STARTTIME','ENDTIME',prelim=prelim\niris_logs2xml,xml\n";
		
					baseContents += "   iris_time2rast2www,'STARTTIME','ENDTIME'"+keepPhilFlag+"\n";
				}
        baseContents += "end\n";
		return baseContents;
	}
    
    private void makeL2Redos( TreeSet<String> needL2, List<String> extraDunes ) throws IOException, SQLException
    {
		Map<String, String> estForFiles = new HashMap<>();
		System.out.println( "\nLevel2 to redo:\n" );
		
		// Worked: 400 total frames give 2.5 * 400 = 1000.0, printed as 1000.0_images before the
		// redo command. Obs without a positive count under level2 are looked up again under
		// level2_nrt.
		PreparedStatement ps = conn.prepareStatement( "select iris_totframes from voevents where \"parentUrl\" ilike ? and iris_obsid = ?" );
		for( String l : needL2 )
		{
			// The text after the last underscore, without slashes, is the obsid bound as a long.
			String endObsid = l.substring( l.lastIndexOf("_"));
			endObsid = endObsid.replace( "/", "" ).replace( "_", "" );
			ps.setString( 1, "%"+l+"%" );
			ps.setLong( 2, Long.parseLong( endObsid ) );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				if( rs.getInt(1) > 0 )
				{
					double numImages = 2.5 * rs.getInt(1);
					estForFiles.put( l, numImages+"_images" );
				}
			}
			if( !estForFiles.containsKey( l ) )
			{ //look for the same obs under level2_nrt
				String nrt = l.replace( "level2", "level2_nrt" );
				ps.setString( 1, "%"+nrt+"%" );
				rs = ps.executeQuery();
				while( rs.next() )
				{
					if( rs.getInt(1) > 0 )
					{
						double numImages = 2.5 * rs.getInt(1);
						estForFiles.put( l, numImages+"_images" );
					}
				}
				rs.close();
			}
		}
		ps.close();
		if( !needL2.isEmpty() )
		{
			System.out.println( "\n\n\n"+needL2.size()+" total to do; as data_ops on node1.example/node2.example/node3.example/node4.example/node5.example/node6.example/node7.example:\n" );
            System.out.println( "cd "+CURDIRNAME+"/" );
            System.out.println( "cp " + L2_REDO_DIR +"/*pro ." );
            System.out.println( "source $SSW/gen/setup/setup.ssw /quiet" ); 
            if( unifedAutoScriptWriter != null )
            {
            	unifedAutoScriptWriter.write( "cd "+CURDIRNAME+"/ \n" );
            	unifedAutoScriptWriter.write( "cp " + L2_REDO_DIR +"/*pro . \n" );
            }
			BufferedWriter write = new BufferedWriter( new FileWriter( FINAL_SCRIPT ) );
			System.out.println( "need L2 contents:" );
			boolean inFUVReprocRange = false;
			for( String n: needL2 )
			{
				String[] parts = n.split( "/" );
				String obsshort = parts[parts.length - 1];
				// A single obs before the fixed cutoff makes the whole batch use the leaner body.
				if( obsshort.compareTo( "20190601_000000" ) < 0 )
					inFUVReprocRange = true;
			  
			}
			if( inFUVReprocRange )
			{
				System.out.println( "trying leaner redos skipping coverage for 2025 FUV background project" );
			}
            // extraDunes lists dirs passed on the special host; their logs are only checked for
            // existence and recency.
            commonRedoMaker( needL2, null, write, L2_REDO_DIR, makeL2FinalBaseContents( inFUVReprocRange) , "redol2_", estForFiles, extraDunes, 10 );
        }
	  else
			System.out.println( "Level2 looks good" );
	}
    
  private void makeDCVRedos(TreeSet<String> needDCVMade, boolean nrt) throws IOException
    {
      String baseContents = "iris_deconvolve_l2, 'OBSSHORT'";
      if(nrt)
        baseContents = "iris_deconvolve_l2_nrt, 'OBSSHORT'";
      baseContents = baseContents + "\nend\n";
      TreeSet<String> obsshorts = new TreeSet<>();
      if(!needDCVMade.isEmpty()) {
        System.out.println("\n\n\n" + needDCVMade.size() + " total to do; as data_ops on node1.example/node2.example/node3.example/node4.example/node5.example/node6.example/node7.example:\n");
        System.out.println("cd /irisa/data/level122_pipeline/manual_redos/deconvolve/");
        System.out.println("cp " + DCV_REDO_DIR + "/*pro .");
        System.out.println("source $SSW/gen/setup/setup.ssw /quiet");
        for( String fullPath: needDCVMade )
        {
          File dir = new File(fullPath);
          obsshorts.add(dir.getName());
        }
      }
      // Called even with an empty set, in which case nothing is written; no script writer is used.
      commonRedoMaker( needDCVMade, obsshorts, null, DCV_REDO_DIR, baseContents, "redo_dcv_", null, null, 10 );
    }

    private void makeNRTRedos( TreeSet<String> needNRT ) throws IOException
    {
		if( !needNRT.isEmpty() )
		{
			System.out.println( "\n\n\n"+needNRT.size()+" total to do; as data_ops on node1.example/node2.example/node3.example/node4.example/node5.example/node6.example/node7.example:\n" );
            System.out.println( "cd /irisa/data/level122_pipeline_nrt/manual_redos/" );
            System.out.println( "cp " + NRT_REDO_DIR +"/*pro ." );
            System.out.println( "source $SSW/gen/setup/setup.ssw /quiet" );
			
			if( unifedAutoScriptWriter != null )
			{
				unifedAutoScriptWriter.write( "cd /irisa/data/level122_pipeline_nrt/manual_redos/\n" );
				unifedAutoScriptWriter.write( "cp " + NRT_REDO_DIR +"/*pro . \n" );
			
				unifedAutoScriptWriter.write( "source $SSW/gen/setup/setup.ssw /quiet \n" );
			}
        }
	  else
			System.out.println( "Level2NRT looks good" );
		// The NRT script is recreated on every call and is left empty when nothing is needed.
		BufferedWriter write = new BufferedWriter( new FileWriter( NRT_SCRIPT ) );
		commonRedoMaker( needNRT, null, write, NRT_REDO_DIR, makeNRTBaseContents(), "redol2_nrt_", null, null, 10 );
	}
	

	/**
	 * Worked: an obs at 12:00:10 sets the query bound to 12:00:40. The latest plan before that, at
	 * 12:00:00 with the same obsNum, gives a start of 11:59:30. A different obsid gives null, and
	 * a non-numeric obsNum closes the query and returns null.
	 */
	private Date getStartFromPlannedEvent( Date d, long obsLong )
	{
		try
		{
			Date qDate = new Date();
			qDate.setTime( d.getTime() + 30000 );
			String q = "select * from voevents where instrument = 'IRIS' and role = 'prediction' and \"startTime\" < '" + HCRConsts.timeFormatDB.format( qDate ) + "' order by \"startTime\" desc limit 1";
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery( q );
			if( rs.next() )
			{
				String planDbStart = rs.getString( "startTime" );
				long dbObsid = 0;
				try
				{
					dbObsid = Long.parseLong( rs.getString( "obsNum" ) );
					if( dbObsid == obsLong )
					{
						Date retVal = HCRConsts.timeFormatDB.parse( planDbStart );
						retVal.setTime( retVal.getTime() - 30000 );
						rs.close();
						st.close();
						return retVal;
					}
				} catch( Exception e )
				{
					rs.close();
					st.close();
					return null;
				}
			}
			rs.close();
			st.close();
		} catch( SQLException e )
		{
			System.err.println( "error getting planned start for " + d + ", " + obsLong );
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * 86400000 ms, one day.
	 */
	private static final long	MILLIS_DAY					= 1000l * 60l * 60l * 24l;

	/**
	 * 432000000 ms, five days.
	 */
	public static final long	VOEVENT_NEW_THRESHOLD		= 1000l * 60l * 60l * 24l * 5l;

	
	/**
	 * Reads a VOE until both a Date element and an id attribute are found, converts the date to
	 * database format, and looks up the stored date and parent url for that id. Returns null when
	 * either is missing or the date does not parse. It opens and closes its own connection on each
	 * call.
	 */
	public static PipelineObs makeStructOldVoeOnly( File vof ) throws IOException, SQLException, ParseException
    {
		BufferedReader read = new BufferedReader( new FileReader( vof ) );
		String line;
		String flag1 = "<Date>";
		String flag2 = "</Date>";
		String idFlag = "id=\"";
		
		String ourDate = null;
		String ourIvorn = null;
		int idStart;
		do
		{
			line = read.readLine();
			if( line != null )
			{
				line = line.trim();
				// The date is the trimmed line with the tags removed, so the Date element must sit
				// alone on its line.
				if( line.contains( flag1 ) && line.contains( flag2 ) )
					ourDate = line.replace( flag1, "" ).replace( flag2, "" );
				if( line.contains( idFlag ) )
				{
					// Later id lines overwrite earlier ones until the date has also been seen; the
					// ivorn is the text after id=" up to the next quote.
					idStart = line.indexOf( idFlag ) + idFlag.length();
					String part = line.substring( idStart );
					ourIvorn = part.substring( 0, part.indexOf( "\"" ) );
				}
			}
		}while( line != null && (ourDate == null || ourIvorn == null) );
		read.close();
		if( ourDate == null || ourIvorn == null )
		{
			return null;
		}
		PipelineObs bs = new PipelineObs();
		bs.voeDiskTimestamp = new Date();
		bs.voeDiskTimestamp.setTime( vof.lastModified() );
		try
		{
			bs.fileDateInDbFormat = HCRConsts.timeFormatDB.format( HCRConsts.timeFormatVOeventUtilAndMartinLog.parse( ourDate ) );
		}catch( ParseException pe )
		{
			return null;
		}
		bs.ivorn = ourIvorn;
		bs.voevent = vof;
		Connection temp = HCRConsts.connectHCR();
		PreparedStatement getDate = temp.prepareStatement( "select date, \"parentUrl\" from voevents where \"eventId\" = ?" );
		getDate.setString( 1, bs.ivorn );
		ResultSet rs = getDate.executeQuery();
		// dbDate stays null when the id is not in voevents, which callers read as never ingested.
		if( rs.next() )
		{
			bs.dbDate = rs.getString( 1 );
			bs.dbParentUrl = rs.getString( 2 );
		}
		rs.close();
		getDate.close();
		
		temp.close();
		return bs;
	}
	
	/**
	 * Drop folder for ingest; checkAndIngestVOE empties it of VOE files after each ingest.
	 */
	private static String	DESTDIR	= "/Users/pipeuser/IrisEventsRelease/Regular/";
	
	/**
	 * Scans the NRT www folders of the last 7 days, keeping only those changed within 5 days, plus
	 * final folders from startTime onward, then ingests what it finds. The startTime object is
	 * advanced in place by the loop.
	 */
	public void doCronModeIngestNew( Date startTime, Date endTime, boolean recentlyMadeOnly )throws IOException, SQLException, ParseException, InterruptedException
    {
        List<File> found = new ArrayList<File>();
        Date nrtDate = new Date();
        // 1000L*60L*60L*24L*7L = 604800000 ms, computed in long.
        nrtDate.setTime(nrtDate.getTime()-1000L*60L*60L*24L*7L);
        Date now = new Date();
        System.out.println(now);
        while(! nrtDate.after(now)) {
          found.addAll(getVoevents("/irisa/data/level2_nrt/", nrtDate, true));
          nrtDate.setTime(nrtDate.getTime()+MILLIS_DAY);
        }
		Date curDate = startTime;
		if( curDate == null )
			curDate = startFormat.parse( "20130714_120000" );
		if(endTime == null) {
		endTime = new Date();
		}
		int count = 0;
		while( curDate.before( endTime ) )
		{
			found.addAll(getVoevents("/irisa/data/level2/", curDate, recentlyMadeOnly));
			curDate.setTime( curDate.getTime() + MILLIS_DAY );
			if( ++count % 30 == 0 )
				System.out.println( "have finished " + count + " days" );
          }
		System.out.println("found "+found.size()+" total in the l2 directory");
		checkAndIngestVOE(found);
	}

	private void checkAndIngestVOE(List<File> found) throws IOException, SQLException, ParseException, InterruptedException 
    {
		int numAlreadyIn = 0;
		int numIngested = 0;
		int countPrint = 0;
		System.out.println("\n\nNow running ingest scan...");
		for( File f : found )
		{
			try
			{
				if( countPrint % 50 == 0 )
					System.out.println( "on file number " + countPrint + ":" + f.getAbsolutePath() + " at " + new Date() );
				countPrint++;
				PipelineObs bs = makeStructOldVoeOnly( f );
				if( bs == null )
					continue;
				
				// VOEs never ingested, or newer than the database's date (compared as strings),
				// are copied into DESTDIR, and the code waits for each copy to finish.
				if( bs.dbDate == null )
				{
					System.out.println( "found one that has never been ingested in any form: " + bs.ivorn );
					String cmd = "cp " + f.getAbsolutePath() + " " + DESTDIR;
					System.out.println( cmd );
					Runtime.getRuntime().exec( new String[]{ "cp", f.getAbsolutePath(), DESTDIR } ).waitFor();
					numIngested++;
				} else if( bs.dbDate.compareTo( bs.fileDateInDbFormat ) < 0 )
				{
					System.out.println( "found one newer not ingested yet: " + bs.ivorn );
					Runtime.getRuntime().exec( new String[]{ "cp", f.getAbsolutePath(), DESTDIR } ).waitFor();
					
					numIngested++;
				} else
				{
					numAlreadyIn++;
				}
				String folderpath = f.getAbsolutePath().substring(0, f.getAbsolutePath().indexOf("www"));
                File fitsDir = new File(folderpath);
                fitsDir.listFiles(new FitsFilter());
                new Random();
                } catch (Exception e) {
					System.err.println( "some error on " + f.getAbsolutePath() );
					e.printStackTrace();
				}
            
        }
		System.out.println( "Going to ingest " + numIngested + " and pass on " + numAlreadyIn );
		try
		{
			// Ingest runs once for everything copied. Afterwards every VOE file in DESTDIR is
			// deleted, including files placed there before this call.
			com.telrevia.test.VOEventToKB.main( new String[]{ DESTDIR } );
		} catch( Exception e )
		{
			e.printStackTrace();
		}
		
		File f = new File( DESTDIR );
		File[] ingested = f.listFiles( new VOEIrisFilter() );
		if( ingested != null )
		{
			for( File file : ingested )
			{
				file.delete();
			}
		}
	}




	/**
	 * For one day, takes the first info file, the first L2 log and the first VOE found in each obs
	 * dir.
	 */
	private static Map<String, CopyStruct> getCopyStuff( String base2, Date time )
	{
		HashMap<String, CopyStruct> retval = new HashMap<String, CopyStruct>();
		String path1 = base2 + dirFormat.format( time );
		File f1 = new File( path1 );
		if( !f1.exists() )
			return retval;
		String[] obsdirNames = f1.list();
		if( obsdirNames == null )
			return retval;
		
		for( String obsdirName : obsdirNames )
		{
			CopyStruct cs = new CopyStruct();
			cs.yymmdd = dirFormat.format( time );
			cs.localName = obsdirName;

			File obsdir = new File( path1 + File.separator + obsdirName );
			File[] infos = obsdir.listFiles( new PipelineInfoFilter() );
			if( infos != null && infos.length > 0 )
			{
				cs.info = infos[0];
			} 
			File[] logs = obsdir.listFiles( new MartinLogFilter() );
			if( logs != null && logs.length > 0 )
			{
				cs.martinLog = logs[0];
			}
			
			String www = path1 + File.separator + obsdirName + "/www/";
			File wwwf = new File( www );
			File[] voes = wwwf.listFiles( new VOEIrisFilter() );
			if( voes != null && voes.length > 0 )
			{
				cs.voe = voes[0];
			}
			retval.put( obsdirName, cs );
		}

		return retval;
	}
	
	/**
	 * For datalinked obs from a fixed start, collects the same items from the obs dir named by
	 * parentUrl, and creates the archive folder for each one as a side effect.
	 */
	private static Map<String, CopyStruct> getCopyStuffDBbackfill() throws SQLException, ParseException
	{
		Connection closeme = HCRConsts.connectHCR();
		Statement hcr = closeme.createStatement();
		HashMap<String, CopyStruct> retval = new HashMap<String, CopyStruct>();
		String query = "select *  from voevents where iris_datalinked = true and iris_prep_version != '1.42' and \"startTime\" > '2015-03-29' order by date desc;";
		ResultSet rs = hcr.executeQuery( query );
		while( rs.next() )
		{
			CopyStruct cs = new CopyStruct();
			String fullPath = pUrlToBasePathIRIS( rs.getString( "parentUrl" ) );
			File obsdir = new File( fullPath );
			cs.localName = obsdir.getName();
			
			String destPath = fullPath.replace( "level2", "level2_compressed_archive030414" );
			File dest = new File( destPath );
			dest.mkdirs();
			
			fullPath.replace( "level2", "level2_compressed" );
			
			File[] infos = obsdir.listFiles( new PipelineInfoFilter() );
			if( infos != null && infos.length > 0 )
			{
				cs.info = infos[0];
			} 
			File[] logs = obsdir.listFiles( new MartinLogFilter() );
			if( logs != null && logs.length > 0 )
			{
				cs.martinLog = logs[0];
			}
			
			String www = fullPath + "/www/";
			File wwwf = new File( www );
			File[] voes = wwwf.listFiles( new VOEIrisFilter() );
			if( voes != null && voes.length > 0 )
			{
				cs.voe = voes[0];
			}
			cs.yymmdd = HCRConsts.pathFormatDay.format( HCRConsts.timeFormatDB.parse( rs.getString( "startTime" ) ) );
			retval.put( cs.localName, cs );
		}
		hcr.close();
		closeme.close();

		return retval;
	}
	

	/**
	 * Returns every L2 log in each obs dir of one day.
	 */
	private static List<File> getMartinLogs( String base2, Date time )
	{
		List<File> retval = new ArrayList<File>();
		String path1 = base2 + dirFormat.format( time );
		File f1 = new File( path1 );
		if( !f1.exists() )
			return retval;
		
		File[] obsdirs = f1. listFiles();
		if( obsdirs == null )
			return retval;
		
		for( File obsdir : obsdirs )
		{
			File[] logs = obsdir.listFiles( new MartinLogFilter() );
			if( logs != null )
			{
				for( File l : logs )
					retval.add( l );
			}
		}

		return retval;
	}

	/**
	 * Returns the VOE files of every obs dir of one day, optionally only those with recent
	 * changes.
	 */
	private static List<File> getVoevents(String base2, Date time,
			boolean recentOnly) {
		List<File> retval = new ArrayList<File>();
		String path1 = base2 + dirFormat.format(time);

		File f1 = new File(path1);
		if (!f1.exists()) {
			return retval;
		}
		String[] obsdirs = f1.list();
		if (obsdirs == null) {
			return retval;
		}

		for (String obsdir : obsdirs) {
			// dirFormat ends with a slash, so the obs name is appended directly.
			String www = path1 + obsdir + "/www/";
			File wwwf = new File(www);
			if (recentOnly) {
				boolean foundAnyRecentMod = false;
				List<File> recentChecks = new ArrayList<File>();
				recentChecks.add(wwwf);
				recentChecks.add(new File(www + "raster/"));
				recentChecks.add(new File(www + "irm_raster/"));
				// check main www/ dir and rasters folders
				long maxOldTimeInMS = 1000 * 60 * 60 * 24 * 5; // 5 days

				// An obs counts as recent when its www, raster or irm_raster folder changed in the
				// last five days (432000000 ms, inside int range); otherwise it is skipped.
				for (File check : recentChecks) {
					if (!check.exists()) {
						continue;
					}
					if (System.currentTimeMillis() - check.lastModified() < maxOldTimeInMS) {
						foundAnyRecentMod = true;
						Date localTime = new Date();
						localTime.setTime(check.lastModified());
						System.out.println("found recent change in "
								+ check.getAbsolutePath() + " at " + localTime);
					}
				}
				if (!foundAnyRecentMod) {
					continue;
				}
			}
			File[] voes = wwwf.listFiles(new VOEIrisFilter());
			if (voes != null) {
				for (File vof : voes) {
					retval.add(vof);
				}
			} else {
				System.out.println("no voe in NRT path " + www);
			}

		}

		return retval;
	}

	/**
	 * Copies the first VOE of every final obs since a fixed start into DESTDIR for browsing; the
	 * copies run without waiting.
	 */
	private void copyVoEvents() throws IOException, ParseException {

		// iterate all files, look for one VOEvent per obs, copy to work dir for
		// manual browsing
		List<String> found = new ArrayList<String>();
		int passedOver = 0;
		Date curDate = startFormat.parse("20130714_120000");
		Date now = new Date();
		
		while (curDate.before(now)) {
			String path1 = "/irisa/data/level2/" + dirFormat.format(curDate);

			File f1 = new File(path1);
			if (!f1.exists()) {
				curDate.setTime(curDate.getTime() + MILLIS_DAY);
				continue;
			}

			System.out.println(path1);

			String[] obsdirs = f1.list();
			if (obsdirs == null) {
				curDate.setTime(curDate.getTime() + MILLIS_DAY);
				continue;
			}

			for (String obsdir : obsdirs) {
				String www = path1 + obsdir + "/www/";
				File wwwf = new File(www);
				String[] voes = wwwf.list(new VOEIrisFilter());
				if (voes != null && voes.length > 0) {
					found.add(voes[0]);

					System.out.println(wwwf.getAbsolutePath());

					File voef = new File(www + voes[0]);
					Date date = new Date();
					date.setTime(voef.lastModified());
					System.out.println(date);

					String cmd = "cp " + voef.getAbsolutePath() + "  "
							+ DESTDIR;
					System.out.println(cmd);
					Runtime.getRuntime().exec(cmd);

				}
			}
			curDate.setTime(curDate.getTime() + MILLIS_DAY);
		}
		System.out.println("found " + found.size() + " total");

	}

	/**
	 * NRT and compressed NRT roots that are scanned for empty obs dirs.
	 */
	public static final String[] NRT_PATHS_TO_CHECK_FOREMPTY = {
			"/irisa/data/level2_nrt/", "/irisa/data/level2_nrt_compressed/" };

	/**
	 * rm commands for the obs dirs under NRT_PATHS_TO_CHECK_FOREMPTY that hold nothing
	 */
	public List<String> nrtCleanup2015() throws ParseException {
		List<String> retval = new ArrayList<String>();
		for (String base : NRT_PATHS_TO_CHECK_FOREMPTY) {
			Date curDate = startFormat.parse("20130714_120000");
			Date now = new Date();
			while (curDate.before(now)) {
				File f1 = new File(base + dirFormat.format(curDate));
				if (f1.exists()) {
					// list returns null for plain files, so only existing, empty directories are
					// listed for removal.
					for (File o : f1.listFiles()) {
						String[] contents = o.list();
						if (contents != null && contents.length == 0) {
							retval.add("rm -rf " + o.getAbsolutePath());
						}
					}
				}
				curDate.setTime(curDate.getTime() + MILLIS_DAY);
			}
		}
		return retval;
	}

	public static final String DELSCRIPT = "/sanhome/opsuser/CleanupIRISNRTScript";
	public static final String DELSCRIPT2 = "/sanhome/opsuser/CleanupIRISNRTScript2";

	/**
	 * NRT dirs without a VOE are slated for deletion when their own run crashed, or when the final
	 * level2 run of the same obs has a log and no error log. The method writes the script and
	 * makes it executable; nothing is removed here.
	 */
	public void cleanBrokenNRTPaths() throws IOException, SQLException,
			ParseException {

		BufferedWriter write = new BufferedWriter(new FileWriter(DELSCRIPT2));
		write.write("#!/bin/tcsh\n");

		List<String> toDel = new ArrayList<String>();
		for (String base : NRT_PATHS_TO_CHECK) {
			List<String> dirsCheck = new ArrayList<String>();
			Date curDate = startFormat.parse("20130714_120000");
			Date now = new Date();
			while (curDate.before(now)) {
				String dayDir = base + dirFormat.format(curDate);

				File f1 = new File(dayDir);
				if (f1.exists()) {
					String[] obsdirs = f1.list();
					for (String o : obsdirs) {
						File www = new File(dayDir + File.separator + o
								+ File.separator + "www/");
						if (!www.exists()
								|| www.listFiles(new VOEIrisFilter()).length <= 0) {
							dirsCheck.add(dayDir + File.separator + o);
						}
					}
				}

				curDate.setTime(curDate.getTime() + MILLIS_DAY);
			}
			System.out.println("found " + dirsCheck.size()
					+ " dirs w/o VOE up through " + curDate);

			for (String d : dirsCheck) {
				PipelineObs po = new PipelineObs(new File(d));
				if (po.errLogContents != null && po.errLogContents.length() > 0) {
					toDel.add(d);
					System.out.println("slating NRT " + d
							+ " for deletion because of crash ");
				} else {
					String l2Final = d.replace(base, "/irisa/data/level2/");
					PipelineObs l2Obs = new PipelineObs(new File(l2Final));
					if (l2Obs != null && l2Obs.errLogContents == null) {
						if(l2Obs.mLogPath!=null){
							System.out.println("slating NRT " + d
									+ " for deletion because final run " + l2Final + " has martin version " + l2Obs.mVersion );
							toDel.add(d);
						}
					}
				}
			}
		}
		for (String d : toDel) {
			write.write("rm -rf " + d + " \n");
		}
		write.close();
		Runtime.getRuntime().exec("chmod 755 " + DELSCRIPT2);

	}

	/**
	 * Looks for NRT pipeline output superseded by a newer DB entry and writes
	 * a script deleting those paths (and their compressed copies).
	 * 
	 * @throws IOException
	 * @throws SQLException
	 * @throws ParseException
	 */
	public void doCronModeEraseOldNRT() throws IOException,
			SQLException, ParseException {

		List<String> delCmds = new ArrayList<String>();

		for (String base : NRT_PATHS_TO_CHECK) {

			List<File> found = new ArrayList<File>();
			Date curDate = startFormat.parse("20130714_120000");
			Date now = new Date();
			while (curDate.before(now)) {
				found.addAll(getVoevents(base, curDate, false));
				curDate.setTime(curDate.getTime() + MILLIS_DAY);
			}

			for (File f : found) {

				PipelineObs bs = makeStructOldVoeOnly(f);
				if (bs == null) {
					System.err.println("parse/choke error on "
							+ f.getAbsolutePath() + " - ignoring");
					continue;
				}
				// A VOE whose database row has a later date than the file, compared as strings,
				// marks its NRT dir and the compressed copy for deletion.
				if (bs.dbDate != null
						&& bs.dbDate.compareTo(bs.fileDateInDbFormat) > 0) {
					System.out.println("would delete path for "
							+ f.getAbsolutePath());
					System.out.println("supeceded by " + bs.dbParentUrl);
					if (!bs.dbParentUrl
							.startsWith("http://www.solar-archive.example/solarsoft//irisa/data/level2/")
							&& !bs.dbParentUrl
									.startsWith("http://www.solar-archive.example/solarsoft/irisa/data/level2/")) {
						System.out
								.println("\nUNEXPECTED SUPERCEDE URL PARENT\n");
					}
					System.out.println(bs.dbDate + " - "
							+ bs.fileDateInDbFormat);
					String delCmd = "rm -rf "
							+ f.getAbsolutePath().substring(
									0,
									f.getAbsolutePath().indexOf("www/"));
					delCmds.add(delCmd);

					if (delCmd.contains("level2_nrt")) {
						// delete compressed path here too
						String nrtCompCmd = delCmd.replace("level2_nrt",
								"level2_nrt_compressed");
						delCmds.add(nrtCompCmd);
					}
				} else {
					System.out
							.println("keeping file " + f.getAbsolutePath());
				}
			}
		}

		// Empty NRT dirs are added to the same script, and each command is echoed before it runs.
		List<String> emptyDir = this.nrtCleanup2015();

		BufferedWriter write = new BufferedWriter(new FileWriter(DELSCRIPT));
		write.write("#!/bin/tcsh\n");
		for (String delCmd : emptyDir) {
			write.write("echo \"" + delCmd + "\"\n");
			write.write(delCmd + "\n");
		}
		for (String delCmd : delCmds) {
			write.write("echo \"" + delCmd + "\"\n");
			write.write(delCmd + "\n");
		}
		write.close();
		Runtime.getRuntime().exec("chmod 755 " + DELSCRIPT);

		System.out.println("updated " + DELSCRIPT);
	}
	


	/**
	 * writes a script removing all unlinked FITS compressed data - incl .gz
	 * and .tar files - and all basically empty paths
	 * 
	 * @param startPath
	 *            - the root to search from
	 * @throws SQLException
	 * @throws IOException
	 */
	public void checkForUnlinkedCompressed(String startPath)
			throws SQLException, IOException {

		System.out
				.println("in check unlinked compressed starting from absolute path: "
						+ startPath);
		System.out.println("be careful if any compression in process now");

		TreeSet<String> allTarAndGz = new TreeSet<String>();

		List<String> endings = new ArrayList<String>();
		endings.add(".gz");
		endings.add(".tar");
		recFindWithEndings(new File(startPath), allTarAndGz, endings);

		Date threshold = new Date();
		threshold.setTime(threshold.getTime() - 1000 * 60 * 60 * 24 * 5);

		// Names are the last url component of every compressed url in groups_new and in four
		// voevents columns; a file whose name is not among them is unlinked.
		TreeSet<String> allUrlEnds = new TreeSet<String>();

		Connection closeme = HCRConsts.connectHCR();
		Statement tempS = closeme.createStatement();
		ResultSet rs = tempS
				.executeQuery("select distinct comp_data_url from groups_new");
		while (rs.next()) {
			String temp = rs.getString(1);
			if (temp != null && temp.contains("/")) {
				int index = temp.lastIndexOf("/") + 1;
				allUrlEnds.add(temp.substring(index));
			}
		}
		rs.close();

		String[] cols = { "martinaia_compurl", "martinsot_compurl",
				"martinsp_compurl", "movies_tarurl" };
		for (String c : cols) {
			rs = tempS
					.executeQuery("select distinct " + c + " from voevents");
			while (rs.next()) {
				String temp = rs.getString(1);
				if (temp != null && temp.contains("/")) {
					int index = temp.lastIndexOf("/") + 1;
					allUrlEnds.add(temp.substring(index));
				}
			}
			rs.close();
		}
		tempS.close();
		closeme.close();

		int countToDelete = 0;

		String destFile = BASEDIR + "ClearUnlinkedIRISCompressedScript";

		BufferedWriter write = new BufferedWriter(new FileWriter(destFile));
		for (String absPath : allTarAndGz) {
			String locName = absPath.substring(absPath.lastIndexOf("/") + 1);

			// SST cubes and non-standard SJI cubes are never touched.
			if (locName.contains("SST")){
				System.out.println("skipping SST cube "+absPath);
				continue;	
			}
			if (locName.contains("SJI_5000") || locName.contains("SJI_1600") ) {
				System.out.println("skipping non-std SJI cube "+absPath);
				continue;
			}
			
			if (!allUrlEnds.contains(locName)) {
				File f = new File(absPath);
				// Only unlinked files older than five days (432000000 ms) get an rm; younger ones
				// are only reported. The database reset below runs for both.
				if (f.lastModified() < threshold.getTime()) {
					System.out
							.println("marking one to purge because " + absPath
									+ " not in DB");
					write.write("rm -rf " + absPath + "\n");
					countToDelete++;
				} else {
					System.out.println("**skipping deletion of " + absPath
							+ " because less than five days old");
				}

				// stop all issues with "martinaia_compstarted, movie_tarstarted, etc."
				resetAllUpdateCompressed(absPath); 
			}

		}

		System.out.println("found " + countToDelete
				+ " total fits files unlinked");

		// The executable bit is set before the empty-path lines are added; the file is closed at
		// the end.
		if (countToDelete > 0 || absPathsWithoutAnyRealFilesOrSubfolders.size() > 0) {
			Runtime.getRuntime().exec("chmod 755 " + destFile);
			System.out.println(destFile);
		}
		
		System.out.println("\n\n\n***All Basically Empty Paths***\n\n\n");

		// delete all empty paths found
		for(String path : absPathsWithoutAnyRealFilesOrSubfolders){
			write.write("rm -rf " + path + "\n");
			System.out.println(path);
		}
		
		write.close();

	}


	/**
	 * kind of brute-force? removes all compression info
	 * @param absPath
	 * @throws SQLException
	 */
    private void resetAllUpdateCompressed(String absPath) throws SQLException {

    	// Resets every processing and compression flag and url on rows whose parentUrl contains
    	// the obs name. Paths without an obs name are ignored, and any database error is
    	// swallowed.
    	String obsShort = obsShortFromPath(absPath);
    	if(obsShort!=null){
    		
    		String brute = "update voevents set "+
    				 "iris_processed = false"
    				+", iris_datalinked = false"
    				+", iris_compressionstarted = false"
    					+", martinaia_compstarted = false"
    					+", martinaia_compurl = null"
    					+", martinaia_compsize_mb = 0"
    					+", martinaia_logdate = null" // use with extra caution?
    					+", movies_tarstarted = false"
	+", movies_tarurl = null"
	+", movies_tarsize_mb = 0" 
				+ ",  martinsot_compstarted = false"
				+", martinsot_compurl = null"
				+", martinsot_compsize_mb = 0"
				+", martinsot_logdate = null" // use with extra caution?
				+" where \"parentUrl\" ilike"
				+" '%"+obsShort+"%'";
	
	System.out.println(brute);
try{
    		hcr.executeQuery(brute);
}catch(Exception e){}
    }
	}

	/**
	 * Finds compress.log files under the compressed tree whose obs dir has a newer L2 log, then
	 * resets their compression and datalink flags in voevents.
	 */
	public void checkForOutdatedCompressed() throws SQLException {

		TreeSet<String> allCompressLogs = new TreeSet<String>();
		List<String> endings = new ArrayList<String>();
		endings.add("compress.log");
		recFindWithEndings(new File("/irisa/data/level2_compressed/"),
				allCompressLogs, endings);

		TreeSet<String> updates = new TreeSet<String>();
		for (String compPath : allCompressLogs) {
			long t1 = new File(compPath).lastModified();
			File origObsdir = new File(compPath.replace("compress.log", "")
					.replace("level2_compressed", "level2"));

			File[] mLog = origObsdir.listFiles(new MartinLogFilter());

			// Only obs dirs with exactly one L2 log are compared; dirs with zero or several logs
			// are only reported.
			if (mLog != null && mLog.length == 1) {
				long t2 = mLog[0].lastModified();
				if (t1 < t2) {
					System.out.println("found old compressed:  " + compPath);

					String pUrlFrag = compPath.replace(
							"/irisa/data/level2_compressed/", "").replace(
							"compress.log", "");
					String update = "update voevents set iris_compressionstarted = false, "
							+ "iris_datalinked = false where \"parentUrl\" ilike '%"
							+ pUrlFrag + "%';";
					updates.add(update);

				}
			} else {
				System.err.println("can't find Martin log for " + compPath);
			}
		}

		Connection closeme = HCRConsts.connectHCR();
		Statement recomp = closeme.createStatement();
		for (String u : updates) {
			System.out.println(u);
			recomp.executeUpdate(u);
		}
		recomp.close();
		closeme.close();

	}

	// Used for holding paths with no files - useful for deleting empty paths after removing all .gz files
	private TreeSet<String> absPathsWithoutAnyRealFilesOrSubfolders = new TreeSet<String>();

	/**
	 * Walks dir recursively, adding files that end in any of the endings to allFound and printing
	 * progress every 100 finds.
	 */
	private void recFindWithEndings(File dir, TreeSet<String> allFound,
			List<String> endings) {
		// Counts matching files and subfolders. A folder with neither, or one that cannot be
		// listed, is recorded as an empty path.
		int countRealFilesPlusFolders = 0;
		File[] fs = dir.listFiles();

		if(fs==null){
			absPathsWithoutAnyRealFilesOrSubfolders.add(dir.getAbsolutePath());
		} else {
			for (File d : fs) {
				if (!d.isDirectory()) {
					for (String ending : endings) {
						if (d.getAbsolutePath().endsWith(ending)) {
							countRealFilesPlusFolders++;
							allFound.add(d.getAbsolutePath());
							if (allFound.size() % 100 == 0) {
								System.out.println("found " + allFound.size());
							}
						}
					}
	
				} else {
					countRealFilesPlusFolders++;
					recFindWithEndings(d, allFound, endings);
				}
	
			}
			
			if(countRealFilesPlusFolders==0){
				absPathsWithoutAnyRealFilesOrSubfolders.add(dir.getAbsolutePath());
			}
		}
	}

}
