/*
 * Shared static helpers: a set of SimpleDateFormat fields, a PostgreSQL connection factory,
 * external-process runners, and helpers that map and compare SSW job URLs and archive paths. The
 * date-format fields stay null until initDateFormats runs, so it must be called before any of them
 * or parseHinodeTime is used. They are shared instances and SimpleDateFormat is not synchronized,
 * so concurrent callers need their own locking. connectHCR picks its database from DBInst.DB_INST,
 * and markRedoGeomEtc uses it. The command runners share readLinesInBackground, which drains a
 * child's stream on a daemon thread so a full pipe cannot stall the child.
 */
package com.telrevia.solarb;

import com.telrevia.DBInst;
import com.telrevia.DBInstance;
import com.telrevia.GenUtil;
import com.telrevia.heliokb.util.RemapSearchVals;
import com.telrevia.heliokb.util.migrate.SSWRequestStruct;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class HCRConsts
{
    /**
     * Prints one insert statement for the column name cruiser_json to stdout; nothing is sent to a
     * database.
     */
    public static void main(String args[])
    {
        doFieldDescriptionsSpiel("cruiser_json");
    }
	
	/**
	 * Builds an insert for field_descriptions in which the quoted column name fills the first,
	 * third, fourth and fifth values and 'voevents' the second, then prints it. For cruiser_json
	 * the output is insert into field_descriptions VALUES ('cruiser_json', 'voevents',
	 * 'cruiser_json', 'cruiser_json', 'cruiser_json');
	 */
	public static void doFieldDescriptionsSpiel(String colname)
	{
		// Only the first character is checked, so a name that already starts with a quote is used
		// exactly as given, whether or not it has a closing quote.
		if (!colname.startsWith("\'"))
			colname = "\'" + colname + "\'";//make sure the colname came in wrapped in single-quotes
	
		String q = "insert into field_descriptions VALUES (" + colname + ", "
				+ "\'voevents\', "
				+ colname + ", " 
				+ colname + ", "
				+ colname +");";
		System.out.println(q);
	}

    /**
     * Binds possNull to the one-based parameter index of ps. A non-null Date keeps its epoch
     * milliseconds and is written against the UTC calendar, while null is bound as SQL NULL with
     * no calendar.
     */
    public static void doTimestamp(int index, Date possNull, PreparedStatement ps) throws SQLException
    {
        //Postgres timestamps here are timezone-unaware and PreparedStatement 
        //tries to tz-adjust a given timestamp, so pass an explicit UTC calendar
        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (possNull != null)  
        {
            ps.setTimestamp(index, new Timestamp(possNull.getTime()), utcCal);
        }
        else
        {
            ps.setTimestamp(index, null);
        }
    }
    
    
    
    public static String HEAD_NODE_HOST = "headnode.example";
   
    /**
     * Every DateFormat field below is null until initDateFormats assigns it. Several are aliases
     * of others, so changing the zone of one also changes its alias.
     */
    public static DateFormat timeFormatVOEventPlan;
    public static DateFormat timeFormatDB;
    public static DateFormat timeFormatDB_PacificThreeDigit;
    public static DateFormat pathFormatDay;
    public static DateFormat pathFormatHour;
    public static DateFormat pathFormatMonth;
    public static DateFormat pathFormatHourForParse;
    public static DateFormat sotTimeFileFormat;
    public static DateFormat timeFormatVOeventUtilAndMartinLog;
    public static DateFormat irisObsdirFormat;
    public static DateFormat samCmdFormat;
    public static DateFormat timeFormatVOEventPlanThreeDigit;
    public static DateFormat osloHdcFormat;
    public static DateFormat eisObsStructFormat;
    public static DateFormat irisFdtContentsFormat;
    public static DateFormat timDateFormat;
    public static DateFormat sotspPageFormat;
    public static DateFormat timeFormatEventMapHtmlParser2;
    public static DateFormat timLineFormat;
    public static DateFormat dayFormatSummary;
    public static DateFormat sswJobidFormat;
    public static DateFormat daylessTimEndTimeFormat;
    public static DateFormat jsocIrisAIAFormat;
    public static DateFormat timeFormatDBLocalTZ;
    public static DateFormat fdtFilenameFormat;
    public static DateFormat eisLev0Format;
    public static DateFormat osloYMDFolderFormat;
    public static DateFormat msslYMDFolderFormat;
    public static DateFormat awsLogFormat;
    public static DateFormat xrtRerunCmdFormat;
    public static DateFormat linkMarginFolder;
    public static DateFormat linkMarginFile;
    public static DateFormat logDayFormatSixDigit;
    public static DateFormat irisplanDayLogFormat;
    public static DateFormat jp2kTemplateRedoFileFormat;
    public static DateFormat hourly_1k_RedoFormat;
    public static DateFormat hourly_1k_RedoFilenameFormat;
    public static DateFormat sotPlnFileOpStartFormat;
    public static DateFormat sgFilenameFormat;
    public static DateFormat sgSampleTimeFormat;
    public static DateFormat marginTstrFormat;
    public static DateFormat halphaNsoFolderFormat;
    public static DateFormat halphaNsoFilenameFormat;
    public static DateFormat halphaKanzFolderFormat;
    public static DateFormat blosGongFolderFormat;
    public static DateFormat blosGongFilenameFormat;
    public static DateFormat jsocIrisPassFormat;
    public static DateFormat h264UrlFormat;
    public static DateFormat irisEvtFileFormatReallyTAI;
    public static DateFormat samWWWIndexFormat;
    public static DateFormat samCutoutLogdateFormat;
    public static DateFormat passLineFormat;
    public static DateFormat gSchedFileFormat;
    public static DateFormat sotPUrlPartFormat;
    public static DateFormat sswCutoutReqFormat;
    public static DateFormat sswReqFullEscapedFormat;
    public static DateFormat martinSotlogSotimeFormat;
    public static DateFormat gregSotGapCallFormat;
    public static DateFormat apcGenFormatB;
    public static DateFormat apcGenFormatA;
    public static DateFormat sotspIdlJobFormat;
    public static DateFormat sotMonthCmdFormat;
    public static DateFormat timeFormatVOEventPlanSOT_A;
    public static DateFormat timeFormatVOEventPlanSOT_B;
    public static DateFormat timeFormatLsL_PacificWithYear;
    public static DateFormat web1LogLineFormat;
    public static DateFormat timeFormatLsL_PacificWithoutHM;
    public static DateFormat gstIrisFormat;
    public static DateFormat suviSamImageFormat;
    
    public final static String postgresUnamePwd = "<db_password>";
    /**
     * Web and archive roots for SSW client data. The URL and path mapping methods further down
     * spell these strings out as literals instead of reading these constants, so editing a
     * constant alone does not change their behaviour.
     */
    public static final String NEW_WEB_SSW_BASE = "http://sdowww.solar.example/sdomedia/ssw/media/ssw/ssw_client/data/";
    public static final String OLD_WEB_SSW_BASE = "http://sdowww.solar.example/sdomedia/ssw/ssw_client/data/";
    public static final String ARCHIVE_SSW_BASE = "/archive/sdo/media/ssw/ssw_client/data/";
    
    /**
     * Trims first so leading whitespace cannot yield an empty first token, then splits on runs of
     * whitespace. For "  a \t b " the result is [a, b]. An all-blank string gives an empty array,
     * because the single empty token from split is dropped by removeEmpties.
     */
    public static String[] whitespaceSplit(String str)
    {
        str = str.trim();
        String[] parts = str.split("\\s+");
        return removeEmpties(parts);
    }

    /**
     * Counts the non-empty elements first so the result array has no spare slots, then copies them
     * in their original order. Elements must be non-null, since each one's length is read.
     */
    public static String[] removeEmpties(String[] arr)
    {
        int nonEmpties = 0;
        for (String s : arr)
        {
            if (s.length() > 0)
                nonEmpties++;
        }
        String[] result = new String[nonEmpties];
        int index = 0;
        for (int i = 0; i < arr.length; ++i)
        {
            if (arr[i].length() > 0)
            {
                result[index] = arr[i];
                index++;
            }
        }
        return result;
    }
    /**
     * Returns the local host name, or the empty string when the lookup throws; the failure is not
     * reported.
     */
    public static String getHostname()
	{
        String host = "";
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception e)
		{
		}
		return host;
	}
    
    /**
     * Reports a laptop only when the ISLAPTOP environment variable equals yes in any letter case
     * and the local host name starts with vpn or devlaptop. A failed host lookup prints its stack
     * trace and yields false.
     */
    public static boolean determineLaptop()
    {
        // Checked separately first so the equalsIgnoreCase call below never runs on a missing
        // variable.
        if (System.getenv("ISLAPTOP") == null)
            return false;
        if (!System.getenv("ISLAPTOP").equalsIgnoreCase("yes"))
            return false;
        
        boolean isLaptop = false;
        try {
            String host = InetAddress.getLocalHost().getHostName();
            if (host.startsWith("vpn"))
                isLaptop = true;
            else if (host.startsWith("devlaptop"))
                isLaptop = true;
        } catch (Exception e) 
        {
             e.printStackTrace();
        }
        return isLaptop;
    }

    /**
     * Creates every format field and pins most of them to UTC, with sswJobidFormat, awsLogFormat
     * and samCutoutLogdateFormat on a fixed GMT-7 offset. timeFormatDBLocalTZ,
     * timeFormatDB_PacificThreeDigit, halphaKanzFolderFormat, web1LogLineFormat and both
     * timeFormatLsL formats get no zone, so they use the JVM default. Each call replaces all
     * instances, so code still holding an earlier reference keeps the old object.
     */
    public static void initDateFormats()
	{
		{
		    // Writes the date with slash, space and colon percent-encoded, so 2014-03-05 12:30:00
		    // UTC becomes 2014%2F03%2F05%2012%3A30%3A00.
		    sswReqFullEscapedFormat = new SimpleDateFormat("yyyy\'%2F\'MM\'%2F\'dd\'%20\'HH\'%3A\'mm\'%3A\'ss");//GMT and it knows it
		    h264UrlFormat = new SimpleDateFormat("yyyyMMdd\'T\'HHmmss");
		    sotPUrlPartFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
		    timeFormatVOEventPlan = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		    // The seconds are literal text, so formatting 12:30:17 gives 12:30:00Z here and
		    // 12:30:30Z with the _B form below. Parsing with either accepts only input whose
		    // seconds text matches that literal.
		    timeFormatVOEventPlanSOT_A = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:\'00Z\'");
		    timeFormatVOEventPlanSOT_B = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:\'30Z\'");
		    timeFormatVOEventPlanThreeDigit = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		    daylessTimEndTimeFormat = new SimpleDateFormat("HH:mm:ss");

		    timeFormatEventMapHtmlParser2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		    timeFormatDB = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
		    timeFormatDBLocalTZ = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
		    timeFormatDB_PacificThreeDigit = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");
		    pathFormatDay = new SimpleDateFormat("yyyy/MM/dd/");
		    pathFormatMonth = new SimpleDateFormat("yyyy/MM/");
		    // Formatting always writes the minutes as the literal 00, e.g. 2014/03/05/H1300/ for
		    // 13:47. The ForParse form below reads HHmm instead, so a folder named H1347 parses to
		    // 13:47.
		    pathFormatHour = new SimpleDateFormat("yyyy/MM/dd/'H'HH'00'/");
		    pathFormatHourForParse = new SimpleDateFormat("yyyy/MM/dd/'H'HHmm/");

		    sotTimeFileFormat = new SimpleDateFormat("\'SOT-\'yyyyMMdd");
		    sotspPageFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		    timeFormatVOeventUtilAndMartinLog = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");//Given UTC corresponds to 'Z'
		    irisObsdirFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		    // DDD is the day of the year, so 2014:064:12:00:00 is noon on 5 March 2014: January
		    // and February give 59 days, day 60 is 1 March, and day 64 is 5 March.
		    timLineFormat = new SimpleDateFormat("yyyy:DDD:HH:mm:ss");
		    timDateFormat = new SimpleDateFormat("yyyyMMdd");

		    irisFdtContentsFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SS");
		    samCmdFormat = new SimpleDateFormat("yyyyMMdd_HHmm");

		    osloHdcFormat = new SimpleDateFormat("yyyy-MM-dd'+'HHmm");
		    osloYMDFolderFormat = new SimpleDateFormat("yyyy\'/\'MM\'/\'dd\'/\'");
		    sswJobidFormat = new SimpleDateFormat("yyMMdd_HHmmss");//Actually a Pacific time
		    xrtRerunCmdFormat = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm:ss");
		    sswJobidFormat.setTimeZone(TimeZone.getTimeZone("GMT-7"));
		    // The zzz field is written as the zone name, GMT-07:00 for this fixed offset. When
		    // parsing, a zone named in the input takes precedence over the one set here.
		    awsLogFormat = new SimpleDateFormat("MMM dd HH:mm:ss zzz yyyy");
		    awsLogFormat.setTimeZone(TimeZone.getTimeZone("GMT-7"));//Like Pacific, but no daylight savings

		    sotspIdlJobFormat = new SimpleDateFormat("yyyy'/'MM'/'dd HH:mm:ss");
		    dayFormatSummary = new SimpleDateFormat("yyyy-MM-dd");

		    linkMarginFolder = new SimpleDateFormat("ddMMMyyyy");
		    linkMarginFile = new SimpleDateFormat("ddMMMyyyy_HH:mm:ss");
		    logDayFormatSixDigit = new SimpleDateFormat("ddMMyy");

		    jsocIrisAIAFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
		    jsocIrisPassFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		    samWWWIndexFormat = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");

		    sgFilenameFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		    sgSampleTimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");
		    marginTstrFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SS");//Actually a UTC TIME (but not marked as such in margin files...)
		    irisplanDayLogFormat = new SimpleDateFormat("yyyy-MM-dd");

		    jp2kTemplateRedoFileFormat = new SimpleDateFormat("dd-MMM-yy HH:mm");
		    hourly_1k_RedoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		    hourly_1k_RedoFilenameFormat = new SimpleDateFormat("yyyyMMdd_HH");
		    // Expects two spaces between the year and the hour, e.g. 05-Mar-14  12:30:00.250.
		    irisEvtFileFormatReallyTAI = new SimpleDateFormat("dd-MMM-yy  HH:mm:ss.SSS");

		    // Day-of-year layout without separators, e.g. 2014064123000 for 5 March 2014 12:30:00.
		    suviSamImageFormat = new SimpleDateFormat("yyyyDDDHHmmss");

		    apcGenFormatA = new SimpleDateFormat("yyyyMMdd");
		    apcGenFormatB = new SimpleDateFormat("dd-MMM-yyyy");

		    // The year and month appear twice, giving nested month and day folders such as
		    // 201403/20140305/. The GONG folder form below uses a two-digit year in the inner
		    // part, giving 201403/140305/.
		    halphaNsoFolderFormat = new SimpleDateFormat("yyyyMM\'/\'yyyyMMdd\'/\'");
		    blosGongFolderFormat = new SimpleDateFormat("yyyyMM\'/\'yyMMdd\'/\'");
		    // Gives names such as 140305t1230, with a lowercase t between date and time.
		    blosGongFilenameFormat = new SimpleDateFormat("yyMMdd\'t\'HHmm");
		    halphaNsoFilenameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		    halphaKanzFolderFormat = new SimpleDateFormat("yyyy\'/\'");
		    sotMonthCmdFormat = new SimpleDateFormat("yyyyMM");
		    sotPlnFileOpStartFormat = new SimpleDateFormat("yyyy\'/\'MM\'/\'dd.HH:mm:ss");//Remember! There's the dot there...
		    //08/Mar/2016:18:04:14 -0800]  
		    web1LogLineFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
		    // Builds a monthly log path such as 2014/gst_iris_03-2014.log: a year folder, then the
		    // month and year in the file name.
		    gstIrisFormat = new SimpleDateFormat("yyyy\'/gst_iris_\'MM\'-\'yyyy\'.log\'");
		    fdtFilenameFormat = new SimpleDateFormat("yyyyMMdd");
		    // Same pattern as timLineFormat but a separate instance, so the two can be
		    // reconfigured independently.
		    passLineFormat = new SimpleDateFormat("yyyy:DDD:HH:mm:ss");
		    passLineFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		    gSchedFileFormat = new SimpleDateFormat("yyyyMMdd");
		    gSchedFileFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		    samCutoutLogdateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss");
		    samCutoutLogdateFormat.setTimeZone(TimeZone.getTimeZone("GMT-7"));//Like Pacific, but no daylight savings
		    {
		        gstIrisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        sswReqFullEscapedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        logDayFormatSixDigit.setTimeZone(TimeZone.getTimeZone("UTC"));
		        samWWWIndexFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        daylessTimEndTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        irisEvtFileFormatReallyTAI.setTimeZone(TimeZone.getTimeZone("UTC"));
		        jp2kTemplateRedoFileFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        fdtFilenameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        apcGenFormatA.setTimeZone(TimeZone.getTimeZone("UTC"));
		        apcGenFormatB.setTimeZone(TimeZone.getTimeZone("UTC"));
		        irisplanDayLogFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        halphaNsoFolderFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        blosGongFolderFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        halphaNsoFilenameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        blosGongFilenameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        sotPUrlPartFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        sotPlnFileOpStartFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        timDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        marginTstrFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        sgSampleTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        sotMonthCmdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        sgFilenameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        linkMarginFolder.setTimeZone(TimeZone.getTimeZone("UTC"));
		        linkMarginFile.setTimeZone(TimeZone.getTimeZone("UTC"));
		        jsocIrisPassFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        jsocIrisAIAFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        pathFormatMonth.setTimeZone(TimeZone.getTimeZone("UTC"));
		        pathFormatHourForParse.setTimeZone(TimeZone.getTimeZone("UTC"));
		        timeFormatDB.setTimeZone(TimeZone.getTimeZone("UTC"));
		        timeFormatVOEventPlan.setTimeZone(TimeZone.getTimeZone("UTC"));
		        timeFormatVOEventPlanSOT_A.setTimeZone(TimeZone.getTimeZone("UTC"));
		        timeFormatVOEventPlanSOT_B.setTimeZone(TimeZone.getTimeZone("UTC"));
		        hourly_1k_RedoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        hourly_1k_RedoFilenameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


		        pathFormatDay.setTimeZone(TimeZone.getTimeZone("UTC"));
		        irisFdtContentsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        pathFormatHour.setTimeZone(TimeZone.getTimeZone("UTC"));
		        sotTimeFileFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        sotspIdlJobFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        timeFormatVOeventUtilAndMartinLog.setTimeZone(TimeZone.getTimeZone("UTC"));
		        irisObsdirFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        suviSamImageFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        samCmdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        timeFormatVOEventPlanThreeDigit.setTimeZone(TimeZone.getTimeZone("UTC"));
		        timLineFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        osloHdcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        osloYMDFolderFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        xrtRerunCmdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));//rerun times for XRT xml's
		        dayFormatSummary.setTimeZone(TimeZone.getTimeZone("UTC"));
		        sotspPageFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        timeFormatEventMapHtmlParser2.setTimeZone(TimeZone.getTimeZone("UTC"));
		        h264UrlFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		    }

		    //aliases sharing an already-configured format
		    eisObsStructFormat = timeFormatVOeventUtilAndMartinLog;
		    eisLev0Format = irisObsdirFormat;
		    msslYMDFolderFormat = osloYMDFolderFormat;

		    martinSotlogSotimeFormat = sgSampleTimeFormat;

		    gregSotGapCallFormat = timeFormatVOEventPlan;

		    sswCutoutReqFormat = timeFormatEventMapHtmlParser2;

		    timeFormatLsL_PacificWithYear = new SimpleDateFormat("yyyy MMM dd HH:mm");//1982 Oct 02 15:32
		    // The pattern has the year twice, so 2 October 1982 formats as 1982 Oct 02 1982. On
		    // parsing, the later year field is the one kept.
		    timeFormatLsL_PacificWithoutHM = new SimpleDateFormat("yyyy MMM dd yyyy");
		}
	}

	/**
	 * Tries four layouts in a fixed order and returns the first that parses: ISO with T and Z,
	 * database style with a space, a yyyy/MM/dd/ path, then SOT-yyyyMMdd. DateFormat.parse(String)
	 * accepts a matching prefix and ignores trailing text, so 2014/03/05/H1300/ parses as midnight
	 * of 5 March. If none fits, the current time is returned, so callers cannot tell a bad string
	 * from a real time of now.
	 */
	public static Date parseHinodeTime(String time)
	{
		Date val = null;
		try
		{
			// A string with fractional seconds such as 2014-03-05T12:00:00.123Z fails here at the
			// dot and fails the three later layouts too, so it falls through to the current time.
			// Before initDateFormats runs each format is null and every attempt throws, which
			// leads to the same fallback.
			val = timeFormatVOEventPlan.parse(time);
			return val;
		} catch (Exception e)
		{
		}
		try
		{
			val = timeFormatDB.parse(time);
			return val;
		} catch (Exception e1)
		{
		}
		try
		{
			val = pathFormatDay.parse(time);
			return val;
		} catch (Exception e2)
		{
		}
		try
		{
			val = sotTimeFileFormat.parse(time);
			return val;
		} catch (Exception e3)
		{
		}
		System.err.println("no time format found for " + time + ", returning now");
		return new Date();// cop-out, but stuff can go on, anyways

	}
	
	/**
	 * Returns a new PostgreSQL connection for the instance chosen by DBInst.DB_INST. If the driver
	 * is missing or the connection fails, it prints the stack trace and returns null, so callers
	 * must handle null. Being synchronized keeps concurrent callers from interleaving the
	 * read-modify-write of the socksNonProxyHosts system property.
	 */
	public static synchronized Connection connectHCR()
	{

		{
			String nonsocks = System.getProperty("socksNonProxyHosts");
			// These are the database hosts chosen below plus the loopback address.
			String sockStr = "172.20.2.153|172.20.2.242|172.20.2.239|172.20.2.141|127.0.0.1";
			if (nonsocks == null)
				nonsocks = "";
			// The whole list is appended once, joined to any existing value with |, so repeated
			// calls do not grow the property. A value already naming these hosts in another order
			// still gets the list appended.
			if (!nonsocks.contains(sockStr))
			{
				if (nonsocks.length() > 0)
					nonsocks += "|";
				nonsocks += sockStr;
				System.setProperty("socksNonProxyHosts", nonsocks);
			}
		}
		// Defaults for the local instance. The checks below override the URL, and for HELIODB2
		// also the user, so HELIODB3, HELIODB4 and KYOTO connect as hkb.
		String url = "jdbc:postgresql://127.0.0.1:5432/heliokb";
		String uname = "hkb";
		String pw = "<db_password>";
		{
			if (DBInst.DB_INST == DBInstance.HELIODB2)
			{
				url = "jdbc:postgresql://172.20.2.153:5432/sotkb";
				uname = "sotkb";
				pw = "<db_password>";
			}
			if (DBInst.DB_INST == DBInstance.HELIODB3)
			{
				url = "jdbc:postgresql://172.20.2.242:5432/heliokb"; 
				pw = "<db_password>";
			}
			if (DBInst.DB_INST == DBInstance.HELIODB4)
			{
				url = "jdbc:postgresql://172.20.2.141:5432/heliokb"; 
				pw = "<db_password>";
			}
			if (DBInst.DB_INST == DBInstance.KYOTO)
			{
				url = "jdbc:postgresql://172.20.2.239/heliokb";
			}

		}//End database selection logic
		// DBInst.dbURL receives the chosen URL, and its return value is what the driver connects
		// to.
		url = DBInst.dbURL(url);
		
		Connection c;
		try
		{
			// Loads the PostgreSQL driver class so DriverManager can find it before getConnection.
			Class.forName("org.postgresql.Driver");
			c = DriverManager.getConnection(url, uname, pw);

		} catch (SQLException e)
		{
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		return c;	
	}
	
    /**
     * Runtime.exec(String) splits cmd on whitespace with no shell, so pipes, quotes and globs are
     * passed literally. Only stdout is returned, as lines joined by "\n" with no trailing newline.
     * Stderr is read and dropped, and the exit status is not returned.
     */
    public static String runCmdGetOutput(String cmd, long millisMaxWait) throws IOException, InterruptedException
    {
    	Process p = Runtime.getRuntime().exec(cmd);
		// Stderr is drained and discarded on a daemon thread so a child that writes a lot to it
		// cannot block on a full pipe.
		readLinesInBackground(p.getErrorStream(), null);
		List<String> lines = new ArrayList<>();
		Thread out = readLinesInBackground(p.getInputStream(), lines);
		// On timeout the child is killed and the empty string is returned, dropping whatever
		// stdout was already read.
		if (!p.waitFor(millisMaxWait, TimeUnit.MILLISECONDS))
		{
			p.destroyForcibly();
			return "";
		}
		// Joining the reader makes sure every line has been added, and makes its writes to lines
		// visible here, before they are joined with newlines.
		out.join();
        String result = String.join("\n", lines);
        p.getErrorStream().close();
        p.getInputStream().close();
        p.getOutputStream().close();

        return result;		
    }

    /**
     * Same joining as the timed form but with no time limit: stdout is read on the calling thread
     * until it closes, then the exit is awaited. For output lines a and b the result is a\nb; no
     * output gives the empty string.
     */
    public static String runCmdGetOutput(String cmd) throws IOException, InterruptedException
    {
    	Process p = Runtime.getRuntime().exec(cmd);
		readLinesInBackground(p.getErrorStream(), null);
        InputStream is = p.getInputStream();
        BufferedReader read = new BufferedReader(new InputStreamReader(is));
        String line;
        String result = "";
        while ((line = read.readLine()) != null)
        {
        	if (result.length() > 0)
        		result += "\n";
        	result += line;
        }
        read.close();
		p.waitFor();
        p.getErrorStream().close();
        p.getInputStream().close();
        p.getOutputStream().close();

        return result;		
    }

    
    /**
     * Runs cmds as an argument array, so each element reaches the program unsplit. It runs in
     * workingPath with the parent's environment and returns both streams line by line once the
     * child exits.
     */
    public static OutputErrorSet runCmdGetOutputAndError(String[] cmds, File workingPath) throws InterruptedException, IOException
    {
        OutputErrorSet result = new OutputErrorSet();
    	Process p = Runtime.getRuntime().exec(cmds, null, workingPath);
		readStreamsOutputError(result, p);
		// Both streams are read to the end before this wait, so it covers only the time between
		// the child closing its output and exiting.
		p.waitFor();
		return result;
    }
    
    /**
     * Same as the array form, except that exec splits the single string on whitespace.
     */
    public static OutputErrorSet runCmdGetOutputAndError(String cmd, File workingPath) throws InterruptedException, IOException
    {
        OutputErrorSet result = new OutputErrorSet();
    	Process p = Runtime.getRuntime().exec(cmd, null, workingPath);
		readStreamsOutputError(result, p);
		p.waitFor();
		return result;
    }
    /**
     * Reads both streams on a daemon thread so the caller can time out. On timeout the child is
     * killed and the separate result object is returned with cmdTimedOut set, dropping any lines
     * read so far. Otherwise the set filled by the reader is returned, and its cmdTimedOut is not
     * touched here.
     */
    public static OutputErrorSet runCmdGetOutputAndError(String cmd, int timeoutSec) throws InterruptedException, IOException
    {
        OutputErrorSet result = new OutputErrorSet();
    	Process p = Runtime.getRuntime().exec(cmd);
    	OutputErrorSet read = new OutputErrorSet();
    	// An IOException in the reader ends it quietly, so the caller gets whatever had been added
    	// to read before the failure.
    	Thread reader = new Thread(() -> { try { readStreamsOutputError(read, p); } catch (IOException e) { } });
    	reader.setDaemon(true);
    	reader.start();
    	if (!p.waitFor(timeoutSec, TimeUnit.SECONDS))
    	{
    	    result.cmdTimedOut = true;
    	    p.destroyForcibly();
    	    return result;
    	}
    	// The child has exited, but its streams may still hold unread lines, so the reader is
    	// joined before read is returned.
    	reader.join();
		return read;
    }
    /**
     * Reads stdout while stderr is read alongside it, one list entry per line.
     */
    private static void readStreamsOutputError(OutputErrorSet result, Process p) throws IOException
    {
        // Stderr lines go to a private list on the helper thread and are copied into result only
        // after the join, so result.errList is never written by two threads at once.
        List<String> errLines = new ArrayList<>();
        Thread errThread = readLinesInBackground(p.getErrorStream(), errLines);
        InputStream is = p.getInputStream();
        BufferedReader read = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = read.readLine()) != null)
        {
        	result.outputList.add(line);
        }
        read.close();
        
        try
        {
            errThread.join();
        }
        catch (InterruptedException e)
        {
            // Converted because the method declares only IOException, so the caller sees an
            // interrupted wait for stderr as an I/O failure.
            throw new InterruptedIOException();
        }
        for (String errLine : errLines)
        {
            result.errList.add(errLine);
        }
        
        
        p.getErrorStream().close();
        p.getInputStream().close();
        p.getOutputStream().close();
    }
    /**
     * Starts a daemon thread that reads in line by line to the end, then closes it. Each line is
     * added to lines when lines is non-null and discarded otherwise. As a daemon it never keeps
     * the JVM alive, and an IOException simply ends the reading. Callers that pass a list must
     * join the returned thread before reading the list.
     */
    private static Thread readLinesInBackground(final InputStream in, final List<String> lines)
    {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in)))
            {
                String l;
                while ((l = r.readLine()) != null)
                    if (lines != null)
                        lines.add(l);
            }
            catch (IOException e)
            {
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }
    /**
     * Like runCmdGetOutput without a timeout, but keeps each stdout line as its own list element;
     * no output gives an empty list.
     */
    public static List<String> runCmdGetOutputList(String cmd) throws IOException, InterruptedException
    {
    	List<String> result = new ArrayList<>();
    	Process p = Runtime.getRuntime().exec(cmd);
		readLinesInBackground(p.getErrorStream(), null);
        InputStream is = p.getInputStream();
        BufferedReader read = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = read.readLine()) != null)
        {
        	result.add(line);
        }
        read.close();
		p.waitFor();
        p.getErrorStream().close();
        p.getInputStream().close();
        p.getOutputStream().close();

        return result;		
    	
    }
    
    /**
     * whereClause is a SQL condition on voevents that is pasted verbatim into every statement, so
     * it must be valid inside each subquery. Matching events lose their overlap_obs rows on either
     * side, get their check flags cleared and geometries nulled, and lose their overlap_her_obs
     * rows. Then every HER id that pointed at them has its total overlap score recomputed on the
     * same connection, which is closed in finally.
     */
    public static void markRedoGeomEtc(String whereClause) throws SQLException
    {
        Connection c = connectHCR();
        try
        {
        
        Statement s = c.createStatement();
        s.executeUpdate(
                        "delete from overlap_obs where eventkey_1 in (select \"eventKey\" from voevents where "
                        + whereClause + ")");
        s.executeUpdate(
                        "delete from overlap_obs where eventkey_2 in (select \"eventKey\" from voevents where "
                        + whereClause + ")");
        s.executeUpdate(
                        "update voevents set hcr_crosschecked = false, her_overlap_checked = false, her_events_geom_basic = null, her_events_geom_onecenter = null, her_events_geom_bothcenter = null, hpc_geom = null where "
                        + whereClause);
        // The affected HER ids must be read before the delete below, since afterwards the same
        // query finds no rows. An id linked to several matching events appears once per link and
        // is recomputed that many times.
        List<Integer> her_ids_affected = new ArrayList<>();
        ResultSet rs = s.executeQuery("select id_her from overlap_her_obs where  eventkey_hcr in "
                        + " (select \"eventKey\" from voevents where " + whereClause + ")");
        while (rs.next())
            her_ids_affected.add(rs.getInt(1));
        rs.close();
        System.out.println("found total of " + her_ids_affected.size() + " to re-compute total overlap score for");
        s.executeUpdate(
                        "delete from overlap_her_obs where eventkey_hcr in "
                        + " (select \"eventKey\" from voevents where " + whereClause + ")");
        for (int herKey : her_ids_affected)
            RemapSearchVals.updateHerTotOverlapScore(herKey, c);
        }
        finally
        {
            if (c != null)
                c.close();
        }
    }

	/**
	 * Counts the lines of jps -lV output that contain cmdFlag anywhere, so a flag that is a
	 * substring of another process's arguments is counted too.
	 */
	public static int checkJobNumberJava(String cmdFlag) throws IOException, InterruptedException
    {
        String poll = "jps -lV";
        System.out.println("running " +poll);
        String pList = runCmdGetOutput(poll);
        String pieces[] = pList.split("\\n");
        int count = 0;
        for (String p : pieces)
        {
            if (p.contains(cmdFlag))
                count++;
        }
        System.out.println("got " + count + " from checkJobCount");
        return count;
    }
	
	/**
	 * The user is appended to -fu with no space, e.g. user sdo gives ps -fusdo. Counts the lines
	 * of that listing that contain cmdFlag anywhere as a substring.
	 */
	public static int checkJobNumber(String cmdFlag, String user) throws IOException, InterruptedException
	{
	    String poll = "ps -fu"+user;
	    System.out.println("running " +poll);
	    String pList = runCmdGetOutput(poll);
	    
	    String pieces[] = pList.split("\\n");
	    int count = 0;
	    for (String p : pieces)
	    {
	        if (p.contains(cmdFlag))
	            count++;
	    }
	    System.out.println("got " + count + " from checkJobCount");
	    return count;
	}
	

    /**
     * Appends the job id to the fixed archive root between slashes, e.g. ssw_service_x gives the
     * archive root followed by /ssw_service_x/.
     */
    public static String ArchivePathForSSWJobid(String jobid)
    {
    	String archiveBase = "/archive/sdo/media/ssw/ssw_client/data/";
        return archiveBase + "/" + jobid + "/";
    }
    
    
    /**
     * Maps either web root to the archive root, then removes every www/ in the result. The older
     * web root followed by ssw_service_x/www/ becomes the archive root followed by ssw_service_x/.
     * Neither root is a prefix of the other, so the order of the two checks does not matter. Any
     * other URL prints an error line and gives null.
     */
    public static String ArchivePathForSSWURL(String url)
    {
    	String archiveBase = "/archive/sdo/media/ssw/ssw_client/data/";
    	if (url.startsWith("http://sdowww.solar.example/sdomedia/ssw/media/ssw/ssw_client/data/"))
    		return url.replace("http://sdowww.solar.example/sdomedia/ssw/media/ssw/ssw_client/data/", archiveBase).replace("www/", "");
    	if (url.startsWith("http://sdowww.solar.example/sdomedia/ssw/ssw_client/data/"))
    		return url.replace("http://sdowww.solar.example/sdomedia/ssw/ssw_client/data/", archiveBase).replace("www/", "");
    	System.err.println("Error: unknown SSW Movie URL format: " + url);
    	return null;
    }
    
    /**
     * Rebuilds a URL under the newer web root only and appends www/, so the archive root followed
     * by ssw_service_x/ becomes the newer root followed by ssw_service_x/www/. A path without the
     * archive root comes back unchanged apart from the added www/.
     */
    public static String SSWURLForArchivePath(String path)
    {
        return path.replace("/archive/sdo/media/ssw/ssw_client/data/", "http://sdowww.solar.example/sdomedia/ssw/media/ssw/ssw_client/data/") + "www/";
    }


    /**
     * Parses both jobs with GenUtil.parseRequestContents, passing ignores, and compares their raw
     * key-value maps. Keys whose values are equal on both sides are removed from each copy,
     * leaving in each map the keys that differ or exist only there. FOVX, FOVY, XCEN and YCEN are
     * then forgiven when both sides parse as numbers less than 1 apart. The result is true when
     * nothing is left; otherwise each side's leftovers are printed.
     */
    public static boolean sswRequestsEquivalent(String job1, String job2, List<String> ignores) throws IOException
    {        
        SSWRequestStruct map1 = GenUtil.parseRequestContents(job1, ignores);
        
        SSWRequestStruct map2 = GenUtil.parseRequestContents(job2, ignores);

        // TreeMap copies keep the printed leftovers sorted by key and let entries be removed while
        // the original maps are iterated.
        TreeMap<String, String> diffs1 = new TreeMap<String, String>();
        diffs1.putAll(map1.allValsRaw);
        TreeMap<String, String> diffs2 = new TreeMap<String, String>();
        diffs2.putAll(map2.allValsRaw);
        
        for (String k : map1.allValsRaw.keySet())
        {
            if (      diffs1.containsKey(k)
                    && diffs1.get(k).equals(map2.allValsRaw.get(k))
                    )
                diffs1.remove(k);

        }
        for (String k : map2.allValsRaw.keySet())
        {
            if (     diffs2.containsKey(k)
                    && diffs2.get(k).equals(map1.allValsRaw.get(k))
                    )
                diffs2.remove(k);
        }
        if (diffs1.isEmpty() && diffs2.isEmpty())
        {
        	System.out.println("got exact 100% match for " + job1 + " - " + job2);
            return true;
        }
        //tolerate small numeric differences in field of view and center
        passCloseDoubleVals(diffs1, diffs2, "FOVX");
        passCloseDoubleVals(diffs1, diffs2, "FOVY");
        passCloseDoubleVals(diffs1, diffs2, "XCEN");
        passCloseDoubleVals(diffs1, diffs2, "YCEN");
        
        if (diffs1.isEmpty() && diffs2.isEmpty())
        {
            System.out.println("got match for " + job1 + " - " + job2);
            return true;
        }
        
        System.out.println("unique to " + job1 + " : ");
        for (String k : diffs1.keySet())
        {
            System.out.println(k + " : " + diffs1.get(k));
        }
        System.out.println("unique to " + job2 + " : ");
        for (String k : diffs2.keySet())
        {
            System.out.println(k + " : " + diffs2.get(k));
        }

        
        return false;
    }
    
    /**
     * Acts only when key differs on both sides; a key present on one side only stays as a
     * difference. Values 600.0 and 600.4 differ by 0.4 and are both removed. Values 600 and 601
     * differ by exactly 1 and are kept, since the test is strictly less than 1.
     */
    private static void passCloseDoubleVals(TreeMap<String, String> diffs1, TreeMap<String, String> diffs2, String key)
    {
        if (    diffs1.containsKey(key) &&
                diffs2.containsKey(key)       
                )
        {
            try
            {
                double x1 = Double.parseDouble(diffs1.get(key));
                double x2 = Double.parseDouble(diffs2.get(key));
                if (Math.abs(x1 - x2) < 1)
                {
                    System.out.println(key + "'s are " + x1 + ", " + x2 + "; that's close enough");
                    diffs1.remove(key);
                    diffs2.remove(key);
                }
                else
                    System.out.println("keeping " + key + "'s " + x1 + ", " + x2);
            }
            catch (Exception e)
            {
                //Not a double; leave the difference in place
            }
        }
    }
    
    /**
     * Accepts a URL only when it starts with a known prefix over http or https, contains /www/,
     * and has ssw_service before the first /www/. It then returns the text from ssw_service up to
     * that /www/. A known prefix followed by ssw_service_x/www/ gives the job id ssw_service_x.
     * Every rejected URL is printed and gives null.
     */
    public static String jobidForSSWUrl(String pUrl)
    {
        String[] okPrefixes = new String[]{
                "http://sdowww.solar.example/sdomedia/ssw/ssw_client/data/",
                "http://www.solar.example/solarsoft//archive/sdo/media/ssw/ssw_client/data/",
                "http://www.solar.example/solarsoft/archive/sdo/media/ssw/ssw_client/data/",
                "http://www.solar.example/solarsoft//oberon/ssw/ssw_client/data/",
                "http://sdowww.solar.example/sdomedia/ssw/media/ssw/ssw_client/data/",
                "http://www.solar.example/solarsoft//kale/ssw/ssw_client/data/",
                "http://www.solar.example/solarsoft//triton/ssw/ssw_client/data/",
                "http://www.solar.example/solarsoft//archive/sdo/ssw_client/data/",
                "http://www.solar.example/solarsoft//archive/sdo/media/ssw/ssw_service/data/",
                "http://www.solar.example/solarsoft//archive/sdo/ssw_client/data/",
                "http://www.solar.example/solarsoft//vesta/ssw/ssw_client/data/"
        };
        List<String> okPrefixesWithHttps = new ArrayList<>();
        for (String pre : okPrefixes)
        {
            okPrefixesWithHttps.add(pre);
            okPrefixesWithHttps.add(pre.replace("http://", "https://"));
        }
        boolean funky = true;//unknown URL prefixes are treated as funky
        for (String pre : okPrefixesWithHttps)
            if (pUrl.startsWith(pre))
                funky = false;
        if (!pUrl.contains("www/"))
            funky = true;
        // indexOf gives -1 when /www/ is absent, so any URL that contains ssw_service but no /www/
        // is also rejected here.
        if (pUrl.indexOf("ssw_service") > pUrl.indexOf("/www/"))
            funky = true;
        if (funky || (pUrl.indexOf("ssw_service") < 0) || (pUrl.indexOf("/www/") < 0))
        {
            System.out.println("funky pUrl: " + pUrl);
            return null;
        }
        String jobid = pUrl.substring(pUrl.indexOf("ssw_service"), pUrl.indexOf("/www/"));
        return jobid;
    }
    
}
