package com.telrevia.hcriris.pipeline;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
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
import java.util.TreeSet;

/**
 * Command-line entry point and helpers that collect observation directories for
 * reprocessing, redo and compression checks.
 */
public class VOEventCrawler {
  private Connection conn;
  private Statement hcr;
  private boolean skipRasterRedo = false;
  
  private List<String> recheckCloseDuplicates = new ArrayList<String>();
  
  private static boolean SKIPCALS = true;
  private static boolean TRYALLCALS = false;
  private static boolean SKIPSSH = false;
  
  private double mLogMisingThreshold = 0.005;
  
  private static String BASEDIR = "/sanhome/data_ops/";
  private static String DONEBOOKMARKNEW;
  private static boolean justPrintQuick;
  private static boolean TEMP_TEST = false;
  public static boolean FLAG_PHIL_OLDRASTER = true;
  
  private boolean checkingCropidZero = false;
  private List<String> optionalTimeshiftRenames = new ArrayList<String>();
  private List<String> noAPCIssues = new ArrayList<String>();
  private List<String> badDCVObsshorts = new ArrayList<String>();
  private boolean dcvMarkGoodMode = false;
  private boolean printKills = false;
  
  public static boolean DO_OBSPOOL_METHOD_FORREDOS = false;
  public static boolean MAKE_DIRLIST_OBSPOOL = false;
  
  public static void main(String[] args) throws Exception {
    System.out.println("***Documentation in 'IRIS Pipeline Documentation'; https://pipeline-docs.example/iris_science/doc?cmd=vcur&proj_num=IS0575***\n\n");

    VOEventCrawler crawl = new VOEventCrawler();
    System.out.println(new Date());
    
    boolean specialUsePlan = false;
    
    List<String> argsFiltered = new ArrayList<String>();
    
    
    for(String s : args) {
      // Arguments are matched case-insensitively and the first matching branch wins, so
      // "skipraster", "force" and "docals" match anywhere inside an argument. An argument
      // containing both "force" and "docals" only disables the db check. Anything unmatched is
      // passed on, in order, as the positional arguments for the mode dispatch below.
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
        File obspoolDir = new File("/sanhome/data_ops/" + s);
        // A matching directory is analyzed and the process exits at once, so later arguments and
        // the mode dispatch never run. A name with no such directory is dropped, not passed on.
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
    args = argsFiltered.toArray(new String[0]);
    
    // "reproc" needs a start and an end. "justprint" is honoured only as the exact fourth
    // argument, with no extra arguments after it.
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
          Date thresh = new Date();
          // 7 days is 604,800,000 ms, which fits in int arithmetic. Products above about 24.8 days
          // overflow int before the subtraction, so larger spans need a long factor.
          thresh.setTime(thresh.getTime() - 7*24*60*60*1000);
          Date endTimeDate = HCRConsts.irisObsdirFormat.parse(GENEND);
          // An end time more than a week in the past switches to reproc mode. If the end time
          // fails to parse, the error is printed and the mode stays unchanged.
          if(endTimeDate.before(thresh)) {
            crawl.setReprocMode(true);
          }
        } catch(Exception e) {
          System.err.println("error parsing " + GENEND);
          e.printStackTrace();
        }
        
      } else {
        Date pipelineEnd = new Date();
        // The default end lags now by 3 days plus 2 hours: 259,200,000 + 7,200,000 = 266,400,000
        // ms.
        pipelineEnd.setTime(pipelineEnd.getTime() - 3*24*60*60*1000 - 2*60*60*1000);
        GENEND = HCRConsts.irisObsdirFormat.format(pipelineEnd);
      
        System.out.println("set normal cron end for new-case to " + pipelineEnd);
      }
      
      System.out.println("running without plan query, with db-good-check");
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
      
      Date d = new Date();
      // 20 days is 1,728,000,000 ms, still below the int limit of 2,147,483,647. A 25-day span
      // would overflow.
      d.setTime(d.getTime() - 20*24*60*60*1000);
      GENSTART = HCRConsts.irisObsdirFormat.format(d);
      
      try {
        // Any failure here leaves the 20-day default in place: an unreadable bookmark, an empty
        // file (readLine returns null, so trim throws) or an unparseable first line. The bookmark
        // only moves the start later, never earlier than 20 days back.
        BufferedReader read = new BufferedReader(new FileReader(DONEBOOKMARKNEW));
        String line = read.readLine().trim();
        Date throwaway = HCRConsts.irisObsdirFormat.parse(line);
        System.out.println("got date from good bookmark: " + throwaway);
        if(throwaway.after(d)) {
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
      
      // Unlike "new" with explicit times, the bare form skips the old prep check and passes true
      // as the last argument.
      crawl.disableIrisPrepOldCheck();
      crawl.findGeneralRedoConditions(GENSTART, GENEND, false, true);
    
    } else if(args.length >= 1 && args[0].equals("nrt")) {
      // The NRT script path has to be switched before checkNRT runs.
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
      // This is the fallback for no or unrecognized arguments: a fixed date-bounded query over
      // processed voevents.
      crawl.dbConditionFullQuery("select iris_obsshort from voevents where \"startTime\" < '2016-01-01' and ps_raster_date is not null" +
          " and ps_raster_date < '2020-03-11'");
    }
  }

  private void goFromDeconvolution() throws ParseException, IOException, SQLException {
    dcvMarkGoodMode = true;
    // The threshold is raised from its 0.005 default for this mode only. It is set together with
    // the other two flags before any directory is checked.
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
   * Result is finished + error + current, minus checked_all_good. All four directories must exist,
   * because File.list returns null otherwise and the loop throws. The result is a List, so a name
   * found in two source directories appears twice. remove drops only one copy, so such a name
   * survives even if it has been checked.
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

  private void doOldPhilRasters() throws SQLException, ParseException, IOException {
    List<String> obsshorts = GenerateVOCForPhilOldRasters.getObsshorts();
    
    TreeSet<String> dirsCheck = new TreeSet<String>();
    for(String o : obsshorts) {
      String fullpath = GshuttleRsyncMaker.fullPathForObsshort(BASE_FINAL, o);
      dirsCheck.add(fullpath);
    }        
    checkDirPaths(dirsCheck, false);
  }

  private void doObspoolAnalyzeDir(File obspoolDir) throws ParseException, IOException, SQLException {
    
    // Pending redos are cleared and the roundup set is loaded before any directory is checked.
    clearL2AndCovRedos();
    setupSpecialIrisPrepCondition();
    
    TreeSet<String> dirsCheck = new TreeSet<String>();
    // Only pool entries that are neither requested nor current are checked. Both subdirectories
    // must exist for list() to be iterated.
    TreeSet<String> obspoolContents = ObspoolMaker.getInObspoolAlready(obspoolDir.getAbsolutePath());
    
    String requestedDir = obspoolDir.getAbsolutePath() + "/requested";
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
    
    // Slashes are normalized before checking so the same directory isn't checked twice under two
    // spellings.
    removeEndingSlash(dirsCheck);
    filterExtraSlashes(dirsCheck);
    checkDirPaths(dirsCheck, false);
    
    // if there were questionable time duplicate dirs in obspool file
    for(String dir : recheckCloseDuplicates) {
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
      String obspoolBase = "/sanhome/data_ops/obspool_recorrelate_shiftaia/";
      String srcDir = obspoolBase + "finished/";
      String destDir = obspoolBase + "finished_l2/";
      
      String moveScript = "/sanhome/irisuser/MoveFinishedRecorrelateShiftaia";
      // FileWriter truncates the script, so each run replaces the previous move list. The moves
      // are only written and printed here, not executed.
      BufferedWriter bw = new BufferedWriter(new FileWriter(moveScript));
      System.out.println("\n\nAll to move for no APC questions: (NOTE make sure they don't have another redo condition)");
      
      for(String obsshort : noAPCIssues) {
        System.out.println(obsshort);
        
        String mvCmd = "mv " + srcDir + obsshort + " " + destDir;
        bw.write(mvCmd + "\n");
      }
      bw.close();
      
      // exec is not waited on, so the script may not yet be executable when the path prints.
      Runtime.getRuntime().exec("chmod 755 " + moveScript);
      System.out.println("as data_ops: ");
      System.out.println(moveScript);

    }
    
  }

  private void setupSpecialIrisPrepCondition() {
    specialCovShortPrepCondition = ObspoolMaker.getInObspoolAlready("/sanhome/data_ops/obspool_recorrelate_roundup/");
  }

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

  private void doCropidZeroDays(boolean readDb) throws IOException, SQLException {
    checkingCropidZero = true;
    
    String cropid_zero_table = "cropid_zero_iris";
    
    TreeSet<String> dirsCheck = new TreeSet<String>();
    if(readDb) {
      // Only the first column of each row is used, and it is taken as a full directory path.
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
      
      // For a line containing "parcheck_20140315...", datePart is "20140315" and dayPath is
      // "2014/03/15". Every entry under BASE_FINAL + "2014/03/15" is then queued. parseInt rejects
      // non-digit dates, and the catch skips that line. Days with no directory add nothing.
      while((line = indexRead.readLine()) != null) {
        if(line.contains(flag)) {
          try {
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

    // Parse and SQL failures are printed and swallowed here. IO failures still propagate to the
    // caller.
    try {
      checkDirPaths(dirsCheck, false);
    } catch (ParseException e) {
      e.printStackTrace();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  private boolean isReprocMode = false;
  private boolean dontDbCheck;
  
  private void setReprocMode(boolean b) {
    isReprocMode = b;
  }
  
  private void disableIrisPrepOldCheck() {
    this.checkOldIrisPrep = false;
  }
  
  private boolean checkOldIrisPrep = true;
  
  private void disableDbGoodCheck() {
    this.dontDbCheck = true;
  }

  private void setSkipRaster(boolean b) {
    skipRasterRedo = b;
  }

  private void dbConditionMainTableShortVersion(String dbQ) throws SQLException, ParseException, IOException {
    
    clearL2AndCovRedos();
    String q = "select iris_obsshort from voevents where instrument = 'IRIS' and iris_processed = true " + 
    "and " + dbQ;
    
    dbConditionFullQuery(q);
  }

  private void dbConditionFullQuery(String q) throws SQLException, ParseException, IOException {
    TreeSet<String> dirs = new TreeSet<String>();
    // This queries through conn, not the hcr statement. Rows with a null obsshort, or one of 8
    // characters or fewer, are reported and skipped.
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
  
  private void checkJustUnmatchedPlans() throws ParseException, SQLException, IOException {
    clearL2AndCovRedos();
    
    Date dbStart = HCRConsts.irisObsdirFormat.parse("20130701_120000");
    Date dbEnd = HCRConsts.irisObsdirFormat.parse("20150101_120000");
    TreeSet<String> dirsCheck = new TreeSet<String>();

    dirsCheck.addAll(findUnmatchedPlanDirs(dbStart, dbEnd, dirsCheck, BASE_FINAL));
    checkDirPaths(dirsCheck, false);
  }
  
  public static  String LOGSTASH_CUR = "CrashCompare1";
  public static boolean REDO_L2_IFNEED_COVERAGE = false;
  
  public static final boolean KEEP_PHIL = false;
  
  public static final String BADRASTER_TABLE_FREELAND = "permanent_raster_fails_usera";
  public static final String BADRASTER_COL = "iris_obsshort";
  public static final String BADRASTER_TABLE_PHIL = "permanent_raster_fails_userb";

  public static String GENSTART = "20150821_120000";
  public static String GENEND = "20480101_000000";
  
  // reproc 
  public static String START_PREP_CHECK = "2014-04-01";
  public static String END_PREP_CHECK = "2014-11-01";
  public static String LASTL1_FINAL = "20150802_235959";
  public static String LASTL1_NRT = "20150802_235959";

  public static final String BASE_FINAL = "/irisa/data/level2/";
  public static final String BASE_COMPRESSED = "/irisa/data/level2_compressed/";
  public static final String BASE_COMPARCH = "/neptune/iris/data/level2_compressed_archive030215/";
  public static final String DEST_NOTFOUND = BASE_COMPARCH + "ExtrasWithoutCompressed/";
  
  public static final String BASE_NRT = "/irisa/data/level2_nrt/";
  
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
  
  public static String CURDIRNAME = "/irisa/data/level122_pipeline/manual_redos/";
  
  public static final boolean WRITE_DB = false;    //Write findings to database
  
  public static final boolean SLEEP_COVERAGE = false;

  public static final boolean EXPLAIN = true;
  
  public static final boolean RECOMPRESS_WWW_FAILS = false;
  
  public static final boolean PRINT_ERRORLOGS = true; 
  
  public static final boolean SKIP_KNOWN_COVFAILS = false;
  
  public static boolean PRINT_DELETES = false;
  public static boolean CHECK_PREPDIRS = true;
  
  /**
   * SimpleDateFormat instances are not thread-safe, and these are shared statics.
   */
  public static DateFormat dirFormat = new SimpleDateFormat ("yyyy'/'MM'/'dd'/'");
  public static DateFormat dirFormatUTC = new SimpleDateFormat ("yyyy'/'MM'/'dd'/'");
  /**
   * For 2014-03-15 14:05, this gives "2014/03/15/H1400". obsnameFormat gives "20140315_140500",
   * and cmdFormat gives "2014/03/15 14:05:00".
   */
  public static DateFormat dirFormatHourUTC = new SimpleDateFormat ("yyyy'/'MM'/'dd'/H'HH'00'");
  public static SimpleDateFormat obsnameFormat = new SimpleDateFormat ("yyyyMMdd'_'HHmmss");
  public static SimpleDateFormat cmdFormat = new SimpleDateFormat ("yyyy'/'MM'/'dd' 'HH:mm:ss");
  
  private TreeSet<String> alreadyTriedCovLogs = new TreeSet<String>();
  
  private TreeSet<String> specialCovShortPrepCondition = new TreeSet<String>();
  
  private static final String TEST_LIST = "/sanhome/irisuser/FUVBackTesting/ObsshortList.txt";
  
  // prints rm commands under dirPurge for the files in dirKeep accepted by ProFilter
  private void wipePros(String dirKeep, String dirPurge) {
    File d = new File(dirKeep);
    // This only prints commands and deletes nothing. list returns null when dirKeep is not a
    // readable directory, and the loop then throws.
    String[] pros = d.list(new ProFilter());
    for(String p : pros) {
      System.out.println("rm " + dirPurge + File.separator + p);
    }
  }
  
}
