/*
 * Reads a timeline text file in two passes, computes SRT pointings through an IDL bridge, and
 * checks them against the slew event messages and a Java solar-rotation approximation, building a
 * text report (cronOut) and an error log (cronErrors). The first pass reports wobble-table
 * register values and records, for each OBS start, a CRS vertical offset fetched from a metadata
 * server. The second pass tracks the current WM values, roll and message coordinates, and gathers
 * non-guard PZT pointings into an ObsPointing until a done-OBS line hands them to
 * javaRotateAndCompare. Slews with no PZT within 12 minutes are then reported, and queued SQL
 * updates may be run. In cron mode the next unseen file in a directory is scanned, the seen list
 * is rewritten and the report is mailed.
 */
package com.telrevia.hcriris.timutil;

import com.idl.javaidl.JIDLArray;
import com.idl.javaidl.JIDLObject;
import com.idl.javaidl.JIDLString;
import com.telrevia.GenUtil;
import com.telrevia.hcriris.FOVStruct;
import com.telrevia.hcriris.MakePointingImages;
import com.telrevia.heliokb.util.WebFileReader;
import com.telrevia.idlutil.IDL_API;
import com.telrevia.javacoord.HCRConstsCopy;
import com.telrevia.javacoord.RotXYApprox;
import com.telrevia.javacoord.RotateAnswer;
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * read a timeline, step through SRT fields, and report if they are wrong
 *
 */
public class ScanTimelineSRT
{

  public static final boolean WRITE_VOE = false;
  /**
   * A line containing any of these strings ends the current OBS: in the second pass it triggers
   * the rotation comparison and starts a fresh ObsPointing.
   */
  public static final String[] DONEOBSFLAGS = {"After OBS. Put filter wheel", "After OBS. Put FW, PZT A and B in safe/home position", "safety PZT guard position after OBS"};
  /**
   * Marks slew commands; the WM1 and WM2 values that follow become the current pair used for later
   * PZT lines.
   */
  public static final String SLEWFLAG = "CMD I_SLEW";
  public static final String PZT_FLAG = "PZT_SRT";
  /**
   * Slew event message whose text after the flag is two numbers joined by an underscore, read as
   * the user-entered X and Y.
   */
  public static final String SLEWMSGFLAG = "CMD I_EVENT_MESSAGE MSG=\"SLEW_";
  /**
   * Marks an OBS start; the text after it up to the next comma is parsed as the OBSID.
   */
  public static final String STARTOBSFLAG = "CMD I_SQ_START TABLE_ID=";
  public static final String ROLLFLAG = "CMD I_EVENT_MESSAGE MSG=\"ROLL_";
  /**
   * Restored into the IDL session in the constructor, before any pointing command is run through
   * the bridge.
   */
  public static final String IDL_SAV = "/sanhome/obsuser/irispoint.sav";
  /**
   * Filled in the constructor with -350 to 600 in steps of 50, which gives 20 values; a PZT line
   * whose three values all equal one of these is treated as a guard position and skipped.
   */
  private List<Integer> PZT_BIAS_POSS = new ArrayList<>();

  public static final boolean VERBOSE = false;

  /**
   * Timeline scanned by main when no argument overrides it; setNewTimelineMode replaces the
   * seen-file and directory paths below.
   */
  public static String SCANFILE = "/sanhome/obsuser/GenTransfer/DPOForChecks/IRIS_science_timeline_20211202.V00.txt";
  public static String FILES_SEEN_FILE = "/sanhome/obsuser/TimelinesSrtScanned.txt"; //for cronmode
  public static String SCANDIR = "/sanhome/obsuser/GenTransfer/DPOForChecks/";

  /**
   * Largest allowed difference in X or Y before an entry goes into cronErrors; it applies to the
   * first pointing against its message and to IDL against Java results.
   */
  private static final double PTG_WARN_THRESH = 5;
  /**
   * Wobble values below this are reported, and zero gets its own message.
   */
  public static final int EXPECTED_MIN_OWT = 201;

  private JIDLObject bridge;
  private boolean newTimelineTestEmailList = false;

  public static void main( String[] args )
  {
    // Timeline times are parsed and formatted with the default zone, so setting UTC here keeps
    // report and SQL times in UTC.
    java.util.TimeZone.setDefault( TimeZone.getTimeZone( "UTC" ) );
    System.out.println( System.getenv( "LD_LIBRARY_PATH" ) );
    System.out.println( System.getProperty( "java.library.path" ) );
    HCRConstsCopy.LOG_SRT = false;
    ScanTimelineSRT tool = new ScanTimelineSRT();
    // One argument starting with "cron" or "newtimeline" runs a cron scan and exits; any other
    // single argument replaces SCANFILE.
    if ( args != null && args.length == 1 )
    {

      if ( args[0].startsWith( "cron" ) )
      {

        try
        {
          tool.goLinuxServerCronmode();
        }
        catch ( IOException e )
        {
          e.printStackTrace();
        }
        System.exit( 0 );
      }
      else if ( args[0].startsWith( "newtimeline" ) )
      {
        // Must run before goLinuxServerCronmode, because it changes the seen file, the directory
        // and the mail list that method reads.
        tool.setNewTimelineMode();
        try
        {
          tool.goLinuxServerCronmode();
        }
        catch ( IOException e )
        {
          e.printStackTrace();
        }
        System.exit( 0 );

      }
      else
      {
        SCANFILE = args[0];
      }
    }
    try
    {
      // Loads server offsets before the scan so pointings after the cutoff time use them.
      tool.readDefaultGTOffsets();

      tool.analyzeTimeline( SCANFILE, true ); //SRT version
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  private void setNewTimelineMode()
  {

    FILES_SEEN_FILE = "/sanhome/obsuser/NewTimelineSRTTesting/TestTimelinesSrtScanned.txt";
    SCANDIR = "/sanhome/obsuser/NewTimelineSRTTesting/timelines/";
    newTimelineTestEmailList = true;
  }

  /**
   * Rounds to at most two decimals; used both in report lines and in the values written into
   * generated SQL.
   */
  NumberFormat nf = new DecimalFormat( "###.##" );

  /**
   * SQL update strings queued by javaRotateAndCompare; recreated at the start of each second pass,
   * so it holds only the current file's fixes.
   */
  private ArrayList<String> voeFix;
  private boolean cronmode = false;
  private boolean checkAllMode = false;
  /**
   * One statement shared by all queries and updates; it stays null if createStatement throws.
   */
  private Statement hcr;

  public ScanTimelineSRT()
  {
    HCRConsts.initDateFormats();
    String idlName = "idlName";
    // The bridge keeps IDL session state, so variables such as aa and bb set by one executeString
    // are read back by later calls.
    bridge = IDL_API.getNamedBridge( "timelinepointer" );
    bridge.setIDLVariable( idlName, new JIDLString( IDL_SAV ) );
    bridge.executeString( "RESTORE, idlName" );
    // Gives 20 guard centres: -350, -300, ... 600.
    for ( int pzt = -350; pzt <= 600; pzt += 50 )
    {
      PZT_BIAS_POSS.add( pzt );
    }

    Connection c = HCRConsts.connectHCR();
    try
    {
      hcr = c.createStatement();
    }
    catch ( Exception e )
    {

      e.printStackTrace();
    }
  }

  private String cronOut = ""; //report text
  private String cronErrors = "";
  /**
   * Offsets used for pointings before a fixed cutoff time; gtXOff and gtYOff start equal to them
   * and may be replaced by readDefaultGTOffsets.
   */
  private int gtXOffDefault = 103;
  private int gtYOffDefault = -82;
  private int gtXOff = 103;
  private int gtYOff = -82;

  public static final String OWT_CMD_FLAG = "CMD I_SQ_SET_REG REG_ID=OWT_ID";

  /**
   * Scans at most one new timeline per run and mails the report, using cronErrors to decide the
   * subject and the extra recipients.
   */
  public void goLinuxServerCronmode() throws IOException
  {
    cronmode = true;
    List<String> seenFiles = new ArrayList<String>();
    // The seen file must exist; otherwise the FileNotFoundException propagates to main.
    BufferedReader read = new BufferedReader( new FileReader( FILES_SEEN_FILE ) );
    while ( true )
    {
      String line = read.readLine();
      if ( line == null )
      {
        break;
      }
      else
      {
        seenFiles.add( line );
      }
    }
    read.close();

    // In new-timeline mode a second listing with a different filter replaces the first.
    File[] inDir = new File( SCANDIR ).listFiles( new TimelineFilter() );
    if ( newTimelineTestEmailList )
    {
      inDir = new File( SCANDIR ).listFiles( new RegoFilter() );
    }
    boolean scannedOne = false;
    File toDo = null;
    // Only the first unseen file in listing order is scanned; listFiles gives no guaranteed order,
    // and other unseen files wait for later runs.
    for ( File f : inDir )
    {
      if ( !seenFiles.contains( f.getName() ) )
      {
        scannedOne = true;
        toDo = f;
        break;
      }
    }
    if ( scannedOne )
    {
      readDefaultGTOffsets();
      analyzeTimeline( toDo.getAbsolutePath(), true ); //SRT version
      seenFiles.add( toDo.getName() );
      // The whole list is rewritten with the new name appended, so the file is not scanned again.
      BufferedWriter write = new BufferedWriter( new FileWriter( FILES_SEEN_FILE ) );
      for ( String s : seenFiles )
      {
        write.write( s + "\n" );
      }
      write.close();
      //back up the files-seen list
      String rsyncCmd = "rsync -av " + FILES_SEEN_FILE + " /sanhome/obsuser/";
      // The copy is started without waiting for it to finish.
      Runtime.getRuntime().exec( rsyncCmd );

      File tempMailFile = new File( "/home/obsuser/srtEmail.txt" );
      write = new BufferedWriter( new FileWriter( tempMailFile ) );
      String subject = "ScanSRTReport";
      write.write( cronOut + "\n\n\n" );

      // The second reviewer is left out in new-timeline mode.
      ArrayList<String> rptAddr = new ArrayList<String>();
      String extraWarn = null;
      rptAddr.add( "primary.reviewer@mail.example" ); //second reviewer is added unless doing new timeline test mode
      if ( newTimelineTestEmailList )
      {
        subject = "ScanSRTReport_NewTimelineTest";
      }
      else
      {
        rptAddr.add( "second.reviewer@mail.example" );
      }
      // Any error text makes the subject a warning; outside new-timeline mode it also adds an
      // alert recipient and sends a separate short heads-up mail.
      if ( cronErrors.length() > 0 )
      {
        write.write( cronErrors );

        subject = "ScanSRT_WARN_NewTimelineTest";
        if ( !newTimelineTestEmailList )
        {
          extraWarn = "oncall.backup@mail.example";//short heads-up email only
          rptAddr.add( "alerts@team.example" );
          subject = "ScanSRT_WARN";
        }
      }
      write.close();

      GenUtil.sendmail( subject, tempMailFile, rptAddr );
      if ( extraWarn != null )
      {
        List<String> extraEmails = new ArrayList<String>();
        extraEmails.add( extraWarn );
        File extraWarnMailFile = new File( "/home/obsuser/srtJustWarn.txt" );
        write = new BufferedWriter( new FileWriter( extraWarnMailFile ) );
        write.write( "Heads up on SRT check irregularity\n" );
        write.close();
        GenUtil.sendmail( subject, extraWarnMailFile, extraEmails );

      }
    }
    else
    {
      //do nothing, as nothing to do.
    }
  }

  /**
   * Reads the first line of the server's default values, splits it on "**" and, when it has more
   * than five fields, takes fields 2 and 3 as the X and Y offsets. For example,
   * "a**b**110**-80**c**d" gives 110 and -80. Any failure, including a null first line or a
   * non-numeric field, is printed and the previous offsets are kept.
   */
  private void readDefaultGTOffsets()
  {
    try
    {
      String defaultVal = "https://planserver.example/iris_science/irissciapp/irisplantoolserver?type=defaultvalues";
      BufferedReader br = WebFileReader.getFileReader( defaultVal );

      String line = br.readLine();
      String[] parts = line.split( "\\*\\*" );
      if ( parts.length > 5 )
      {
        gtXOff = Integer.parseInt( parts[2] );
        gtYOff = Integer.parseInt( parts[3] );
      }
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Parses the first 17 characters, after a leading "// " is removed, with the timeline format;
   * returns null for a short or unparseable line.
   */
  public static Date dateFromTimLine( String line )
  {
    if ( line.startsWith( "// " ) )
    {
      line = line.substring( 3 );
    }
    try
    {
      return HCRConsts.timLineFormat.parse( line.substring( 0, 17 ) );
    }
    catch ( Exception e )
    {
      return null;
    }
  }

  /**
   *single OBS info for bias check
   */
  private class ObsPointing
  {

    /**
     * Parallel lists with one entry per pointing added by addIdlPointing: times, PZT values, IDL
     * pointings (pointX and pointY), message coordinates and OBSIDs. rotX and rotY are filled
     * afterwards by javaRotateAndCompare.
     */
    ArrayList<Date> times = new ArrayList<Date>();
    ArrayList<Double> pointX = new ArrayList<Double>(); //_PZT
    ArrayList<Double> pointY = new ArrayList<Double>();
    ArrayList<Double> rotX = new ArrayList<Double>(); //_rotated
    ArrayList<Double> rotY = new ArrayList<Double>();
    ArrayList<Integer> pztA = new ArrayList<Integer>();
    ArrayList<Integer> pztB = new ArrayList<Integer>();
    ArrayList<Integer> pztC = new ArrayList<Integer>();
    ArrayList<Double> msgX = new ArrayList<Double>();
    ArrayList<Double> msgY = new ArrayList<Double>();
    ArrayList<Long> obsIds = new ArrayList<Long>(); //parallel to times and msgX/Y

  }

  /**
   * see if any SRT values in the DB are wobbly
   */
  public void doAllTimelinesNewColumns() throws IOException, SQLException
  {
    cronmode = false;
    checkAllMode = true;
    String getAllTimelinesQ = "select distinct timeline_tim_url from voevents where instrument = 'IRIS' "
            + "and role = 'prediction' and \"startTime\" > '2013-08-11'  and \"startTime\" < '2017-04-16'";
    TreeSet<String> allTimelinePaths = new TreeSet<String>();
    ResultSet rs = hcr.executeQuery( getAllTimelinesQ );
    while ( rs.next() )
    {
      String url = rs.getString( 1 );
      if ( url == null )
      {
        continue;
      }

      // Both the http and https forms map to the same local root; the TreeSet removes duplicates
      // and sorts the paths.
      String filepath = url.replace( "http://iris.example/health-safety/", "/irisa/ops/" );
      filepath = filepath.replace( "https://iris.example/health-safety/", "/irisa/ops/" );
      allTimelinePaths.add( filepath );
    }
    rs.close();

    for ( String p : allTimelinePaths )
    {
      analyzeTimeline( p, true );
    }

  }


  /**
   * Returns the integer between "REG_VALUE1=" and the next comma, for example 205 from
   * "REG_VALUE1=205,"; returns 0 when the flag or comma is missing, and a non-numeric value throws
   * NumberFormatException.
   */
  private int parseOrbId( String line )
  {
    String flag = "REG_VALUE1=";
    int flagIndex = line.indexOf( flag );
    if ( flagIndex < 0 )
    {
      return 0;
    }
    String rest = line.substring( flagIndex + flag.length() );
    int commaIndex = rest.indexOf( "," );
    if ( commaIndex < 0 )
    {
      return 0;
    }
    String numPart = rest.substring( 0, commaIndex );
    return Integer.parseInt( numPart );
  }

  /**
   * scan timeline
   * @param path timeline file
   * @param rotateJavaCompare compare IDL pointing with the Java rotation at the end of each OBS
   */
  public void analyzeTimeline( String path, boolean rotateJavaCompare ) throws IOException
  {
    // Reads the file twice: the first pass collects every OBS's CRS offset, so the second pass can
    // choose the nearest one even when the OBS start comes after the PZT line.
    System.out.println( "checking " + path );
    cronOut = cronOut + "**SCANNING " + path + "**\n\n";

    BufferedReader read = new BufferedReader( new FileReader( path ) );
    ObsPointing op = new ObsPointing();
    // -1 means no slew has been seen yet; PZT lines before the first slew are skipped.
    int[] curWms = new int[]
    {
      -1, -1
    };
    int[] pzt = new int[]
    {
      -9999, -9999, -9999
    };
    double[] msgxy = new double[]
    {
      0, 0
    };
    double roll = 0;
    double crsVOff = 0;
    long curObsid = 0;

    TreeSet<Date> allSlews = new TreeSet<Date>();
    TreeSet<Date> allPzts = new TreeSet<Date>();
    TreeMap<Date, Double> crsVOffs = new TreeMap<Date, Double>();

    //first pass: wobble table checks and CRS vertical offsets at each OBS start
    try
    {
    while ( true )
    {
      String line = read.readLine();
      if ( line == null )
      {
        break;
      }

      // For example, 150 reports an old table, 0 reports a possible wobble calibration, and 205
      // adds only the "got ORB" line.
      if ( line.contains( OWT_CMD_FLAG ) )
      {
        long wobble = parseOrbId( line );
        cronOut = cronOut + "got ORB " + wobble + " from line " + line + "\n";
        if ( wobble < EXPECTED_MIN_OWT )
        {
          if ( wobble == 0 )
          {
            cronOut += "running a wobble cal as it is turned off?\n";
          }
          else
          {
            cronOut += "saw old-ish wobble table, was this used with a roll?\n";
          }
        }
      }

      // Each OBS start costs one metadata request; the offset is keyed by the OBS start time.
      if ( line.contains( "CMD I_SQ_START TABLE_ID=" ) )
      {
        ObsCrsRetStr temp = extractCrsOffset( line );
        crsVOff = temp.crsOffset;
        curObsid = temp.obsId;
        Date curtime = dateFromTimLine( line );
        crsVOffs.put( curtime, crsVOff );
      }
    }
    }
    finally
    {
      read.close();
    }

    //second pass: slews, rolls and PZT pointings
    read = new BufferedReader( new FileReader( path ) );

    // Slew-time maps below are keyed by the same parsed time, so later lookups by a slew time find
    // all four values.
    voeFix = new ArrayList<String>();

    TreeMap<Date, Integer> slewTimesToWm1 = new TreeMap<Date, Integer>();
    TreeMap<Date, Integer> slewTimesToWm2 = new TreeMap<Date, Integer>();
    TreeMap<Date, Double> slewTimesToRollAngles = new TreeMap<Date, Double>();
    TreeMap<Date, Double[]> slewTimesToMsgxy = new TreeMap<Date, Double[]>();
    try
    {
    while ( true )
    {
      String line = read.readLine();
      if ( line == null )
      {
        break;
      }

      // The latest message stays in effect for the following slews, PZT pointings and done lines
      // until the next message.
      if ( line.contains( "CMD I_EVENT_MESSAGE MSG=\"SLEW_" ) )
      {
        msgxy = extractMessageSlew( line );
      }

      if ( line.contains( "CMD I_SQ_START TABLE_ID=" ) )
      {
        ObsCrsRetStr temp = extractCrsOffset( line );
        crsVOff = temp.crsOffset;
        curObsid = temp.obsId;
      }
      boolean isDoneLine = false;
      for ( String doneflag : DONEOBSFLAGS )
      {
        if ( line.contains( doneflag ) )
        {
          isDoneLine = true;
          break;
        }
      }

      if ( isDoneLine )
      {
        if ( rotateJavaCompare )
        {

          // Only an OBS with at least two pointings is compared; when comparison is on, op is
          // replaced either way, so pointings never carry across a done line.
          if ( op != null && op.times.size() > 1 )
          {
            try
            {
              javaRotateAndCompare( op, msgxy, roll );

            }
            catch ( SQLException e )
            {
              e.printStackTrace();
            }
            catch ( ParseException e )
            {
              e.printStackTrace();
            }
          }

          op = new ObsPointing();
        }
      }
      if ( line.contains( SLEWFLAG ) )
      {
        // The roll and message coordinates current at the slew are stored with it for the
        // 12-minute check.
        curWms = extractSlewWm( line );
        allSlews.add( dateFromTimLine( line ) );
        slewTimesToWm1.put( dateFromTimLine( line ), curWms[0] );
        slewTimesToWm2.put( dateFromTimLine( line ), curWms[1] );
        slewTimesToRollAngles.put( dateFromTimLine( line ), roll );
        Double[] boxedMsgxy = new Double[2];
        boxedMsgxy[0] = msgxy[0];
        boxedMsgxy[1] = msgxy[1];
        slewTimesToMsgxy.put( dateFromTimLine( line ), boxedMsgxy );
      }

      if ( line.contains( "CMD I_EVENT_MESSAGE MSG=\"ROLL_" ) )
      {
        // The roll holds until the next ROLL message and is applied to every later pointing.
        roll = extractRoll( line );
        System.out.println( "got roll " + roll + " from line " + line );
      }
      if ( line.contains( PZT_FLAG ) )
      {
        // Skipped until a slew has set both WM values.
        if ( curWms[0] < 0 || curWms[1] < 0 )
        {
          continue;
        }
        pzt = extractPzt( line );
        boolean guardPos = false;
        // For example, (100, 100, 100) is a guard position, while (100, 100, 150) is not.
        for ( int center : PZT_BIAS_POSS )
        {
          if ( pzt[0] == center && pzt[1] == center && pzt[2] == center )
          {
            guardPos = true;
            break;
          }
        }
        if ( !guardPos )
        {

          Date curtime = dateFromTimLine( line );
          // For the first pointing of an OBS, the CRS offset of the OBS start nearest in time is
          // used, and a tie goes to the later one. With starts at 10:00 and 10:30 and a PZT at
          // 10:20, the distances are 20 and 10 minutes, so the 10:30 offset is used. Later
          // pointings reuse crsVOff as left here or by a newer OBS start line.
          if ( op.times.isEmpty() )
          {
            System.out.println( "checking CRSVOffs vs line\n" + line );
            Map.Entry<Date, Double> nextCrsVOff = crsVOffs.ceilingEntry( curtime );
            Map.Entry<Date, Double> prevCrsVOff = crsVOffs.floorEntry( curtime );
            Map.Entry<Date, Double> toUse = nextCrsVOff;
            if ( toUse == null )
            {
              toUse = prevCrsVOff;
              System.out.println( "using CRS V OFF before due to null after" );
            }
            else if ( prevCrsVOff != null )
            {
              long absAfter = Math.abs( nextCrsVOff.getKey().getTime() - curtime.getTime() );
              long absBefore = Math.abs( prevCrsVOff.getKey().getTime() - curtime.getTime() );
              if ( absBefore < absAfter )
              {
                toUse = prevCrsVOff;
                System.out.println( "using CRS V OFF before due to it being closer" );
              }
            }

            if ( toUse != null )
            {
              crsVOff = toUse.getValue();
            }
          }
          addIdlPointing( curtime, op, curWms, pzt, msgxy, roll, crsVOff, curObsid );
          allPzts.add( dateFromTimLine( line ) );
        }
      }
    }
    }
    finally
    {
      read.close();
    }

    //check for slews with no PZT settings following within 12 minutes
    for ( Date slewCmdTime : allSlews )
    {
      Date end = new Date();
      end.setTime( slewCmdTime.getTime() + 60l * 1000 * 12 );
      Set<Date> pztSlice = allPzts.headSet( end ).tailSet( slewCmdTime );

      if ( pztSlice.isEmpty() )
      {
        cronOut = cronOut + "Warning if not a queue or roll:  slew without following PZT at " + (HCRConsts.timeFormatDB.format( slewCmdTime ) + " UTC\n");
        // Unboxing is safe for these keys because every slew time was put into all four maps.
        int wm1 = slewTimesToWm1.get( slewCmdTime );
        int wm2 = slewTimesToWm2.get( slewCmdTime );
        Double[] curMsgxy = slewTimesToMsgxy.get( slewCmdTime );
        cronOut += "\n" + getIdlPointingJustSlew( slewCmdTime, wm1, wm2, curMsgxy, slewTimesToRollAngles.get( slewCmdTime ) ) + "\n";
      }
    }

    // Fixes are listed only for files under the check directory or in checkAllMode; only cron mode
    // runs them against the database.
    if ( voeFix.size() > 0 && (path.startsWith( "/sanhome/obsuser/GenTransfer/DPOForChecks/" ) || checkAllMode) )
    {
      System.out.println( "\n\nfix bad planning splits on rotation:\n" );
      for ( String fix : voeFix )
      {
        cronOut = cronOut + fix + "\n";
      }

      if ( cronmode )
      {
        try
        {
          for ( String fix : voeFix )
          {
            // The first failing update stops the remaining ones; its message and stack trace go
            // into cronErrors, which makes the cron mail a warning.
            hcr.executeUpdate( fix );
          }
        }
        catch ( Exception e )
        {

          cronErrors = cronErrors + e.getMessage();
          cronErrors = cronErrors + Arrays.toString( e.getStackTrace() );
        }
      }
      else if ( checkAllMode )
      {
        try
        {
          for ( String s : voeFix )
          {
          }
        }
        catch ( Exception e )
        {

          //move along
          e.printStackTrace();
        }
      }

    }
    System.out.println( cronOut );
    System.err.println( cronErrors );

    // In checkAllMode the report is cleared between files; in other modes it accumulates for the
    // mail.
    if ( checkAllMode )
    {
      cronOut = "";
      cronErrors = "";
    }
  }

  private void writePlanningVOEventShell( double[] msgxy, long curObsid, double roll, ObsPointing op )
  {
  }

  private class ObsCrsRetStr
  {

    double crsOffset = 0;
    long obsId = 0;
  }

  /**
   * Returns the OBSID and the midpoint of the CRS vertical range from that OBS's metadata; for
   * example, crsMaxV 60 and crsMinV -40 give an offset of 10.
   */
  private ObsCrsRetStr extractCrsOffset( String line ) throws IOException
  {
    ObsCrsRetStr retval = new ObsCrsRetStr();

    String piece = line.substring( line.indexOf( STARTOBSFLAG ) ).replace( STARTOBSFLAG, "" );
    String obsid = piece.substring( 0, piece.indexOf( "," ) );
    retval.obsId = Long.parseLong( obsid );
    String metadataUrl = "https://planserver.example/iris_science/irissciapp/irisplantoolserver?type=obsmeta&obsids=" + obsid;
    FOVStruct fov = MakePointingImages.getFovFromMetadata( metadataUrl );
    retval.crsOffset = 0.5 * (fov.crsMaxV + fov.crsMinV);
    return retval;
  }

  /**
   * Takes the text after the ROLL flag up to the next quote, so MSG="ROLL_45" gives 45.0; a parse
   * failure is printed and gives 0, which addIdlPointing treats as no roll.
   */
  private double extractRoll( String line )
  {
    String part = line.substring( line.indexOf( ROLLFLAG ) );
    part = part.replace( ROLLFLAG, "" );
    if ( part.contains( "\"" ) )
    {
      part = part.substring( 0, part.indexOf( "\"" ) );
    }

    try
    {
      return Double.parseDouble( part );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Removes the flag and all quotes, then splits on underscores, so MSG="SLEW_-250.5_300" gives
   * {-250.5, 300}; parts after the second one are ignored.
   */
  private double[] extractMessageSlew( String line )
  {
    String subline = line.substring( line.indexOf( SLEWMSGFLAG ) );
    subline = subline.replace( SLEWMSGFLAG, "" );
    subline = subline.replace( "\"", "" );
    String[] parts = subline.split( "_" );
    double[] ans = new double[2];
    ans[0] = Double.parseDouble( parts[0] );
    ans[1] = Double.parseDouble( parts[1] );
    return ans;
  }

  /**
   * Computes only the wedge pointing for a slew that had no following PZT, using the same offset
   * cutoff as addIdlPointing, and returns the comparison line for the report.
   */
  private String getIdlPointingJustSlew( Date curtime, int wm1, int wm2,
          Double[] curMsgxy, double roll )
  {
    int thisXOff = gtXOffDefault;
    int thisYOff = gtYOffDefault;
    try
    {
      Date compDate = HCRConsts.timeFormatDB.parse( "2019-04-23 04:00:00" );
      if ( curtime.after( compDate ) )
      {
        System.out.println( "using server gt X, Y offsets" );
        thisXOff = gtXOff;
        thisYOff = gtYOff;
      }
      else
      {
        System.out.println( "using hardcoded gt X, Y offsets" );
      }
    }
    catch ( ParseException e )
    {
      e.printStackTrace();
    }
    // The IDL result is transposed and read back as a float array whose first two values are the
    // solar X and Y.
    String wmcCmd = "bb = transpose(iris_wedge2solar_tl(" + wm1 + "," + wm2 + ", xoff=" + thisXOff + ", yoff=" + thisYOff + ", roll_angle=" + roll + "))";
    bridge.executeString( wmcCmd );
    JIDLArray arr = (JIDLArray) bridge.getIDLVariable( "bb" );
    float[] hpcWedge = (float[]) arr.arrayValue();

    String message = "for slew at time " + curtime + " and roll " + roll
            + ", have event message (" + curMsgxy[0] + ", " + curMsgxy[1]
            + ") and got IDL result (" + hpcWedge[0] + ", " + hpcWedge[1] + ")";
    System.out.println( message );
    return message;
  }

  /**
   * Adds one pointing to op: the wedge pointing from IDL, plus the PZT offset rotated by the roll,
   * plus the CRS vertical offset rotated by the roll. Only the first pointing of an OBS is checked
   * against its event message.
   */
  private void addIdlPointing( Date curtime, ObsPointing op, int[] wms, int[] pzt, double[] msgxy,
          double roll, double crsVOff, long obsId )
  {
    op.times.add( curtime );
    op.obsIds.add( obsId );
    op.pztA.add( pzt[0] );
    op.pztB.add( pzt[1] );
    op.pztC.add( pzt[2] );
    int thisXOff = gtXOffDefault;
    int thisYOff = gtYOffDefault;
    try
    {
      Date compDate = HCRConsts.timeFormatDB.parse( "2019-04-23 04:00:00" );
      if ( curtime.after( compDate ) )
      {
        System.out.println( "using server gt X, Y offsets" );
        thisXOff = gtXOff;
        thisYOff = gtYOff;
      }
      else
      {
        System.out.println( "using hardcoded gt X, Y offsets" );
      }
    }
    catch ( ParseException e )
    {
      e.printStackTrace();
    }
    String pztCmd = "aa = iris_pzt2xy(" + pzt[0] + "," + pzt[1] + "," + pzt[2] + ")";
    String wmcCmd = "bb = transpose(iris_wedge2solar_tl(" + wms[0] + "," + wms[1] + ", xoff=" + thisXOff + ", yoff=" + thisYOff + ", roll_angle=" + roll + "))";

    // Both IDL variables must be set before either is read back; aa comes back as a double array
    // and bb as a float array.
    bridge.executeString( pztCmd );
    bridge.executeString( wmcCmd );

    JIDLArray arr = (JIDLArray) bridge.getIDLVariable( "bb" );
    float[] hpcWedge = (float[]) arr.arrayValue();

    arr = (JIDLArray) bridge.getIDLVariable( "aa" );
    double[] hpcPzt = (double[]) arr.arrayValue();

    double x0 = hpcPzt[0];
    double y0 = hpcPzt[1];
    //rotate the PZT offset by the roll angle
    if ( roll != 0 )
    {
      // Converts to polar form: atan gives an angle in -pi/2..pi/2, so pi is added for negative x
      // to reach the correct quadrant, and the angle is then reduced by the roll in radians. For
      // example, (10, 0) with roll 90 becomes about (0, -10).
      double pztR = Math.sqrt( x0 * x0 + y0 * y0 );
      double theta0 = Math.atan( y0 / x0 );
      if ( x0 < 0 )
      {
        theta0 += Math.PI;
      }
      double theta = theta0 - roll * Math.PI / 180.0;
      double x1 = pztR * Math.cos( theta );
      double y1 = pztR * Math.sin( theta );
      x0 = x1;
      y0 = y1;
    }

    //CRS vertical offset, rotated by the roll angle
    double thetaOff = roll * Math.PI / 180.0;
    // The offset vector (0, -crsVOff) is rotated by the roll: with crsVOff 10, roll 0 gives (0,
    // -10), and roll 90 gives about (-10, 0).
    double yOff = -1.0 * crsVOff * Math.cos( thetaOff );
    double xOff = -1.0 * crsVOff * Math.sin( thetaOff );

    double idlX = hpcWedge[0] + x0 + xOff;
    double idlY = hpcWedge[1] + y0 + yOff;

    op.pointX.add( idlX );
    op.pointY.add( idlY );
    op.msgX.add( msgxy[0] );
    op.msgY.add( msgxy[1] );

    // Size 1 means this is the first pointing of the OBS, the only one compared directly with the
    // user-entered message.
    if ( op.pointX.size() == 1 && (Math.abs( idlX - msgxy[0] ) > PTG_WARN_THRESH || Math.abs( idlY - msgxy[1] ) > PTG_WARN_THRESH) )
    {
      cronErrors = cronErrors + "got wonky comparison for time " + HCRConsts.timeFormatDB.format( curtime )
              + " , but check if this is just SRT moving end of a long OBS or a stellar calibration\n";
      cronErrors = cronErrors + "user entered: " + msgxy[0] + ", " + msgxy[1] + " at roll " + roll + " for OBS with vertical offset " + crsVOff + " -  idl gives " + idlX + ", " + idlY + "\n";
    }
  }

  /**
   * Removes the PZTA=, PZTB= and PZTC= labels and the commas, then splits on whitespace, so
   * "PZTA=100, PZTB=-50, PZTC=20" gives {100, -50, 20}. Returns null when there are not exactly
   * three fields; values above 2200 in magnitude are logged to cronErrors but still returned.
   */
  private int[] extractPzt( String line )
  {
    String subline = line.substring( line.indexOf( "PZTA=" ) );
    subline = subline.replace( "PZTA=", "" ).replace( "PZTB=", "" ).replace( "PZTC=", "" ).replaceAll( ",", "" );

    String[] parts = GenUtil.whitespaceSplit( subline );
    if ( parts.length != 3 )
    {
      System.err.println( "choke on parsing " + line + " - " + subline );
      return null;
    }
    int[] retval = new int[3];
    for ( int i = 0; i < 3; i++ )
    {
      retval[i] = Integer.parseInt( parts[i] );
      if ( Math.abs( retval[i] ) > 2200 )
      {
        String errMsg = "BAD PZT value of " + retval[i] + " in line\n" + line;
        System.err.println( errMsg );
        cronErrors = cronErrors + errMsg + "\n\n";
      }
    }
    return retval;
  }

  /**
   * Same parsing as extractPzt for the two WM values, so "CMD I_SLEW WM1=12, WM2=34" gives {12,
   * 34}; returns null unless there are exactly two fields.
   */
  private int[] extractSlewWm( String line )
  {
    String part = line.substring( line.indexOf( SLEWFLAG ) );
    part = part.replace( SLEWFLAG, "" );
    part = part.replace( "WM1=", "" ).replace( "WM2=", "" ).replaceAll( ",", "" );
    int[] retval = new int[2];

    String[] parts = GenUtil.whitespaceSplit( part );
    if ( parts.length != 2 )
    {
      System.err.println( "choke on parsing " + line + " - " + part );
      return null;
    }
    for ( int i = 0; i < 2; i++ )
    {
      retval[i] = Integer.parseInt( parts[i] );
    }
    return retval;
  }

  /**
   * Copies idl_xcen and idl_ycen into xCen and yCen for prediction events that appear as child
   * plans in iris_plansplits when either axis differs by more than 2. Updates are gathered first
   * and run after the result set closes, because executing on the same Statement would close an
   * open ResultSet.
   */
  private void writeAllSRTFixesChildSplits() throws SQLException
  {
    String q = "select * from voevents where instrument = 'IRIS' and role = 'prediction' "
            + "and idl_xcen is not null and \"eventId\"  in (select child_plan_ivorn from iris_plansplits)";
    ResultSet rs = hcr.executeQuery( q );
    List<String> updates = new ArrayList<String>();
    while ( rs.next() )
    {

      double xOrig = rs.getDouble( "xCen" );
      double xFixed = rs.getDouble( "idl_xcen" );
      double yOrig = rs.getDouble( "yCen" );
      double yFixed = rs.getDouble( "idl_ycen" );
      double xDelt = Math.abs( xOrig - xFixed );
      double yDelt = Math.abs( yFixed - yOrig );

      if ( xDelt > 2 || yDelt > 2 )
      {
        String update = "update voevents set \"xCen\" = " + xFixed + ", \"yCen\" = " + yFixed
                + " where \"eventKey\" = " + rs.getInt( "eventKey" );
        System.out.println( update );
        updates.add( update );
      }
    }
    rs.close();

    for ( String u : updates )
    {
      hcr.executeUpdate( u );
    }
  }

  /**
   * rotate the first pointing of an OBS to each later PZT time and compare with the IDL results
   */
  private void javaRotateAndCompare( ObsPointing op, double[] msgxy, double roll ) throws SQLException, ParseException
  {
    // The first pointing is the reference: it is rotated forward to each later pointing time, and
    // the first rotated entry is the start itself.
    Date start = op.times.get( 0 );
    double xStart = op.pointX.get( 0 );
    double yStart = op.pointY.get( 0 );
    op.rotX.add( xStart );
    op.rotY.add( yStart );
    boolean pztSame = false;
    //if the pzt setting is all the same we aren't using the rotator.
    TreeSet<Integer> pztAset = new TreeSet<Integer>();
    TreeSet<Integer> pztBset = new TreeSet<Integer>();
    TreeSet<Integer> pztCset = new TreeSet<Integer>();
    pztAset.addAll( op.pztA );
    pztBset.addAll( op.pztB );
    pztCset.addAll( op.pztC );
    // A single distinct value in each PZT channel means the rotator is not in use, so every
    // rotated entry stays at the start pointing.
    if ( pztAset.size() == 1 && pztBset.size() == 1 && pztCset.size() == 1 )
    {
      pztSame = true;
      cronOut = cronOut + "not rotation tracking I think\n";
    }

    for ( int i = 1; i < op.times.size(); i++ )
    {
      Date destTime = op.times.get( i );
      if ( pztSame )
      {
        op.rotX.add( xStart );
        op.rotY.add( yStart );
      }
      else
      {
        // Approximates solar rotation of the start coordinates from the start time to this
        // pointing's time.
        RotateAnswer ra = RotXYApprox.rotate( xStart, yStart, start, destTime, "" );
        op.rotX.add( ra.xy[0] );
        op.rotY.add( ra.xy[1] );
      }
    }

    cronOut =  cronOut + "\n\nUser entered: " + op.msgX.get( 0 ) + ", " + op.msgY.get( 0 ) + " at roll " + roll + " for OBS " + op.obsIds.get( 0 );
    cronOut =  cronOut + "\nAnswers starting at " + HCRConsts.timeFormatDB.format( start ) + "  " + nf.format( xStart ) + " " + nf.format( yStart ) + "\n";
    double idlX = op.pointX.get( 0 );
    double idlY = op.pointY.get( 0 );
    double delt1 = idlX - op.msgX.get( 0 );
    double delt2 = idlY - op.msgY.get( 0 );
    //first compare idl to message deltas
    if ( Math.abs( delt1 ) > 1 || Math.abs( delt2 ) > 1 )
    {
      cronOut =  cronOut + "INITIAL POINTING ISSUE delta of (" + nf.format( delt1 ) + ", " + nf.format( delt2 ) + ") from event message to computed IDL coords\n";
      cronErrors = cronErrors + "CHECK INITIAL AT " + HCRConsts.timeFormatDB.format( start ) + "\n";
    }
    // Only in checkAllMode, and only for differences over 10, the reference columns of events
    // starting within one minute of the first pointing are corrected at once.
    if ( checkAllMode && (Math.abs( delt1 ) > 10 || Math.abs( delt2 ) > 10) )
    {
      Date destTime = op.times.get( 0 );
      Date justBefore = new Date();
      justBefore.setTime( destTime.getTime() - 60 * 1000 );
      Date justAfter = new Date();
      justAfter.setTime( destTime.getTime() + 60 * 1000 );

      String update = "update voevents set idl_xcen = " + nf.format( idlX ) + " , idl_ycen  = " + nf.format( idlY ) + " where instrument ='IRIS' "
              + "and role = 'prediction' and \"startTime\" > '" + HCRConsts.timeFormatDB.format( justBefore ) + "' "
              + "and  \"startTime\" < '" + HCRConsts.timeFormatDB.format( justAfter ) + "';";
      System.out.println( "INITIAL EVENT CORRECTION" );
      System.out.println( update );
      hcr.executeUpdate( update );
    }

    for ( int i = 1; i < op.times.size(); i++ )
    {
      idlX = op.pointX.get( i );
      idlY = op.pointY.get( i );
      Date destTime = op.times.get( i );

      cronOut =  cronOut + HCRConsts.timeFormatDB.format( destTime ) + "\n";
      // Only even indices 2, 4, ... queue an update, for events starting strictly within one
      // minute either side; normally it sets xCen and yCen and clears the cached pointings, while
      // checkAllMode replaces it with a reference-column update.
      if ( i % 2 == 0 )
      {
        cronOut =  cronOut + "\nUser entered: " + op.msgX.get( i ) + ", " + op.msgY.get( i ) + " for OBSID " + op.obsIds.get( i ) + "\n";

        Date justBefore = new Date();
        justBefore.setTime( destTime.getTime() - 60 * 1000 );
        Date justAfter = new Date();
        justAfter.setTime( destTime.getTime() + 60 * 1000 );

        String update = "update voevents set \"xCen\" = " + nf.format( idlX ) + " , \"yCen\" = " + nf.format( idlY ) + ", "
                + "pointing_cont = null, pointing_1600 = null where instrument ='IRIS' "
                + "and role = 'prediction' and \"startTime\" > '" + HCRConsts.timeFormatDB.format( justBefore ) + "' "
                + "and  \"startTime\" < '" + HCRConsts.timeFormatDB.format( justAfter ) + "';";

        if ( checkAllMode )
        {
          //only correct the reference value
          update = "update voevents set idl_xcen = " + nf.format( idlX ) + " , idl_ycen  = " + nf.format( idlY ) + " where instrument ='IRIS' "
                  + "and role = 'prediction' and \"startTime\" > '" + HCRConsts.timeFormatDB.format( justBefore ) + "' "
                  + "and  \"startTime\" < '" + HCRConsts.timeFormatDB.format( justAfter ) + "';";
        }

        voeFix.add( update );
        System.out.println( update );
      }

      double javaX = op.rotX.get( i );
      double javaY = op.rotY.get( i );

      String messageBit = "X (idl : java : delta): " + nf.format( idlX ) + "  " + nf.format( javaX ) + "   " + nf.format( idlX - javaX ) + "\n"
              + "Y (idl : java : delta): " + nf.format( idlY ) + "  " + nf.format( javaY ) + "   " + nf.format( idlY - javaY ) + "\n";
      cronOut =  cronOut + messageBit;

      // IDL and Java results more than PTG_WARN_THRESH apart in either axis add the comparison
      // lines to cronErrors.
      if ( Math.abs( idlY - javaY ) > PTG_WARN_THRESH || Math.abs( idlX - javaX ) > PTG_WARN_THRESH )
      {
        cronErrors = cronErrors + "got wonky pointing rotation at " + destTime + "\n";
        cronErrors = cronErrors + messageBit;
      }

    }

      cronOut =  cronOut + "\n\n\n\n";
  }
}
