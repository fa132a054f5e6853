package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
import com.telrevia.harp.JSOCJSONQuery;
import com.telrevia.heliokb.util.WebFileReader;
import com.telrevia.iris.OBSDocument;
import com.telrevia.solarb.HCRConsts;

import fetching.ClientFetch;
import fetching.SeqFetch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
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
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timing.CalculateTimesUsage;
import timing.OBSTimeUsageModel;
import timing.TimingOptions;
import timing.transform.FUVSJICount;
import timing.transform.FindSJILeftFUV;

public class IrisSkipStats {


	public static final String TESTFILE = "/irisa/moc/hk_archive-in/trend/reports/events/vc2/2013/09/20130915_1802_inst_events_48_hour.log";
	public static DateFormat eventFileFormat = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS");
	public static DateFormat eventFileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmm"); 
	public static final String eventFileDirBase = "/irisa/moc/hk_archive-in/trend/reports/events/vc2/";
	public static DateFormat eventFileDirFormat = new SimpleDateFormat("yyyy'/'MM'/'"); 
	public static final String eventFileNameSuffix = "_inst_events_48_hour.log";
	public static DateFormat hcrFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final int HOURS_JUMP_EVENTFILE = 40;
	public static final String LUCIA_LOGDIR = "/irisa/data/dailylogs/";
	public static final int BATCH_SIZE = 20;


	public static void main(String[] args) {
		try {

			printCropIdZeros();
			
		} catch(Exception e) {e.printStackTrace();}



	}

	private static void countNumBadFUVSJIFrames() throws SQLException
	{
		ClientFetch.setupStdUser("/Users/jdoe/IrisTables");
		Connection c = HCRConsts.connectHCR();
		Statement hcr = c.createStatement();
		TreeSet<Long> obsids = new TreeSet<Long>();


		ResultSet rs = hcr.executeQuery("select distinct iris_obsid from voevents where iris_obsid > 4200000000");
		while(rs.next())
			obsids.add(rs.getLong(1)); 
		rs.close();
		System.out.println("analyzing " + obsids.size() + " distinct obs");

		int totFrames = 0; int totBadFrames = 0; int totFuvSJITaken = 0;
		
		PreparedStatement ps = c.prepareStatement("select iris_totframes, iris_repeats from voevents where iris_obsid = ? ");
		for(long val : obsids)

		{
			int thisCount = 0, thisTotFrames = 0, thisRepeats = 0, thisBadFrames = 0, thisActualFuv = 0;
			ps.setLong(1, val);
			rs = ps.executeQuery();
			FUVSJICount statsPerRepeat = FindSJILeftFUV.getNumPerObsRepeat(ClientFetch.getOBS(""+val));
			while(rs.next())
			{
				thisCount++;
				thisTotFrames += rs.getInt(1);
				thisRepeats += rs.getInt(2);
			}
			rs.close();

			thisBadFrames = statsPerRepeat.badNotTakenPerObsRepeat * thisRepeats;
			thisActualFuv = statsPerRepeat.actualTakenPerObsRepeat * thisRepeats;
			
			totBadFrames += thisBadFrames; totFrames +=  thisTotFrames; totFuvSJITaken += thisActualFuv;
			
			if(thisCount > 0)
				System.out.println("OBS " + val + ":  "+thisCount+" OBS in timeline, "+thisRepeats+" OBS-repeats, "+thisTotFrames + " total take-pics, " 
						+ thisBadFrames + " frames with no-sji in FUV FW position, " + thisActualFuv + " real FUV SJI");
		}

		System.out.println("\n\nv38 totals");
		System.out.println(totFrames + " total take-pics");
		System.out.println(totBadFrames + " total with no-sji in FUV FW position");
		System.out.println(totFuvSJITaken + " total FUV SJI actually read out");
	}
	
	
	private static void printTableUsage() throws SQLException
	{
		String[] texts = {"raster type", "SJI choices", "exposure time", "all-summing", "FUV spectral rebin", "SJI cadence", "Staggered Read", "Compression", "linelist"};

		String verStr = "3800000000";
		verStr = "3600000000";
		String genQuery = " obswheel10 = "+verStr+" and  (purpose ilike '%Flare%' or \"obsTitle\" ilike '%Flare%' or target ilike '%FL%')";
		
		Connection c = HCRConsts.connectHCR();
		Statement hcr = c.createStatement();
		
		System.out.println("TABLE USAGE FOR VERSION " + verStr);
		for(int i = 2; i <= 9; i++)
		{
			String wheel = "obswheel" + i;
			TreeSet<Integer> distinctVals = new TreeSet<Integer>();
			//get distinct vals
			String distinctQ = "select distinct("+wheel + ") from voevents where " + genQuery;
			ResultSet rs = hcr.executeQuery(distinctQ);
			while(rs.next())
				distinctVals.add(rs.getInt(1));
			rs.close();
			System.out.println("\n\nReport for OBSWHEEL " + i + " (" + texts[i-1] + ")");
			
			PreparedStatement ps = c.prepareStatement("select iris_totframes, iris_repeats from voevents where "+wheel+" = ? and " + genQuery);
			int totCount = 0, totFrames = 0, totRepeats = 0;
			
			for(int val : distinctVals)

			{
				int thisCount = 0, thisFrames = 0, thisRepeats = 0;
				ps.setInt(1, val);
				rs = ps.executeQuery();
				while(rs.next())
				{
					thisCount++;
					thisFrames += rs.getInt(1);
					thisRepeats += rs.getInt(2);
				}
				rs.close();

				if(thisCount > 0)
				{
					System.out.println(val + ":  "+thisCount+" OBS in timeline, "+thisRepeats+" OBS-repeats, "+thisFrames + " total take-pics");
					totCount += thisCount; totRepeats += thisRepeats; totFrames +=  thisFrames;
				}
			}
			
			System.out.println("totals for all in v"+verStr+": " + totCount + " OBS in timeline, "+totRepeats+" OBS-repeats, "+totFrames + " total take-pics");
			

			

		}

		System.out.println("\n\n\nREPORT BY INDIVIDUAL OBSID");
		TreeSet<Long> obsids = new TreeSet<Long>();
		ResultSet rs = hcr.executeQuery("select distinct iris_obsid from voevents where obswheel10 = " + verStr);
		while(rs.next())
			obsids.add(rs.getLong(1)); 
		rs.close();

		PreparedStatement ps = c.prepareStatement("select iris_totframes, iris_repeats from voevents where iris_obsid = ? ");
		for(long val : obsids)

		{
			int thisCount = 0, thisFrames = 0, thisRepeats = 0;
			ps.setLong(1, val);
			rs = ps.executeQuery();
			while(rs.next())
			{
				thisCount++;
				thisFrames += rs.getInt(1);
				thisRepeats += rs.getInt(2);
			}
			rs.close();

			if(thisCount > 0)
				System.out.println("OBS " + val + ":  "+thisCount+" OBS in timeline, "+thisRepeats+" OBS-repeats, "+thisFrames + " total take-pics");
		}
	}

	private static void redoJSOCStaggered(boolean recentOnly)
	{
	}

	public static void extractSkipsEventLog(String file) throws IOException
	{
		BufferedReader read = new BufferedReader(new FileReader(file));
		while(true)
		{
			String line = read.readLine();
			if(line == null) break;

			if(line.contains("behind"))
			{
				String[] parts = GenUtil.whitespaceSplit(line);
				String date = parts[parts.length-2] + " " + parts[parts.length-1];
				System.out.println(line);
			}
		}
		read.close();
	}

	public void scanLuciaFile(String file) throws IOException
	{
		BufferedReader read = new BufferedReader(new FileReader(file));
		while(true)
		{
			String line = read.readLine();
			if(line == null)
				break;
		}
		read.close();
	}

	public static int updateRepeatsStatsHelper() throws Exception
	{
		String query = "select iris_obsid, descriptions, \"startTime\", \"stopTime\", \"eventKey\" from voevents where iris_totframes is NULL and iris_processed = true and descriptions is not null and descriptions != '' and ((iris_obsid > 3400000000 and iris_obsid < 4200000000) or (iris_obsid >= 4204700126 and iris_obsid <= 4204700143 )) order by \"startTime\" desc limit 20";
		
		System.out.println(query);

		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();

		ResultSet rs = hcr.executeQuery(query);
		List<String> updates = new ArrayList<String>(); 
		while(rs.next())
		{
			String desc = rs.getString(2);
			int repeats = parseRepeats(desc);
			System.out.println(repeats + " repeats");

			long obsid = rs.getLong(1);
			int skipsE = 0, skipsL = 0;

			int totframes = doObsMeta(repeats, obsid).totFramerows;
			System.out.println("got totframes of " + totframes);
			updates.add("update voevents set iris_repeats = "+repeats+", iris_totframes = " + totframes +" where \"eventKey\" = " + rs.getInt(5));

			try {
				skipsE = getNumSkipsEventFile(rs.getString(3), rs.getString(4));
				updates.add("update voevents set iris_skipframes_eventfile = "+skipsE+" where \"eventKey\" = " + rs.getInt(5));
			}
			catch(Exception e) {e.printStackTrace();}
			try {
				skipsL = getNumSkipsLuciaFile(rs.getString(3), rs.getString(4), 0);
				updates.add("update voevents set iris_skipframes_autoparam = "+skipsL+" where \"eventKey\" = " + rs.getInt(5));
			}
			catch(Exception e) {e.printStackTrace();}
		}
		rs.close();
		for(String u : updates)
		{
			System.out.println(u);
			hcr.executeUpdate(u);
		}

		hcr.close();
		conn.close();
		return updates.size();
	}

	public static void updateRepeatsStats() throws Exception
	{
		int count = 0;
		do{
			count = updateRepeatsStatsHelper();
		} while(count > 0);
	}

	public static void redoAutoParam(boolean justRecent) throws Exception
	{
		String query = "select iris_obsid, descriptions, \"startTime\", \"stopTime\", \"eventKey\" from voevents where iris_processed = true and descriptions is not null and descriptions != '' and iris_obsid > 3400000000 and iris_obsid < 4200000000 ";
		if(justRecent)
		{
			Date weekAgo = new Date();
			weekAgo.setTime(weekAgo.getTime() - 7L*24*3600*1000);
			query += " and date > '" + hcrFormat.format(weekAgo) + "' ";
		}

		query += " order by \"startTime\" desc";
		System.out.println(query);

		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();

		ResultSet rs = hcr.executeQuery(query);
		List<String> updates = new ArrayList<String>(); 
		while(rs.next())
		{
			rs.getString(2);

			int skipsL = 0;
			try {

				//take the largest count from the daily logs two days either side of the start
				skipsL = -1;
				for(long d = -2; d <= 2; d++)
				{
					int newSkipsL = getNumSkipsLuciaFile(rs.getString(3), rs.getString(4), d);
					skipsL = Math.max(skipsL, newSkipsL);
				}
				if(skipsL > -1)
					updates.add("update voevents set iris_skipframes_autoparam = "+skipsL+" where \"eventKey\" = " + rs.getInt(5));
			}
			catch(Exception e) {e.printStackTrace();}

		}
		rs.close();
		for(String u : updates)
		{
			System.out.println(u);

			hcr.executeUpdate(u);
		}
		hcr.close();
		conn.close();


	}


	private static ObsImagePair doObsMeta(int repeats, long obsid) 
	{
		try {
			String url = "https://www.solarobs.example/iris_science/irissciapp/irisplantoolserver?type=obsmeta&obsids=" + obsid;
			BufferedReader read = WebFileReader.getFileReader(url);

			String line = read.readLine();
			read.close();
			String[] metaArr = line.split("\\*\\*");

			return doObsMetaImagestats(metaArr, repeats);
		} catch(Exception e) {e.printStackTrace();}

		return new ObsImagePair();
	}



	public static ObsImagePair doObsMetaImagestats(String[] metaArr, int repeats) {
		long obsId = Long.parseLong(metaArr[0]);
		String durMs = metaArr[OBSDUR_IND];

		int perObsRptStep = 0;

		// step count per OBS repeat; a few OBS ranges use fixed values
		if(obsId >= 4204700126L && obsId <= 4204700134L)
		{
			perObsRptStep = 10;
		}
		else if(obsId >= 4204700135L && obsId <= 4204700143L)
		{
			perObsRptStep = 211;
		}
		else if(obsId >= 4204700235L && obsId <= 4204700243L)
		{
			perObsRptStep = 211;
		}
		else
			perObsRptStep = Math.round(1.0f * Long.parseLong(durMs)/1000/Float.parseFloat(metaArr[STEP_AVG]));

		ObsImagePair retval = new ObsImagePair();

		int perObsRptSji = 0;

		if(obsId >= 4204700126L && obsId <= 4204700134L)
		{
			perObsRptSji = 10;
			if(obsId == 4204700126L || obsId == 4204700128L || obsId == 4204700131L || obsId == 4204700133L)
				perObsRptSji = 1;
		}
		else if(obsId >= 4204700135L && obsId <= 4204700143L)
		{
			perObsRptSji = 211;
			if(obsId == 4204700135L || obsId == 4204700137L || obsId == 4204700140L || obsId == 4204700142L)
				perObsRptSji = 21;
		}
		else if(obsId >= 4204700235L && obsId <= 4204700243L)
		{
			perObsRptSji = 211;
			if(obsId == 4204700235L || obsId == 4204700237L || obsId == 4204700240L || obsId == 4204700242L)
				perObsRptSji = 21;
		}
		else
		{
			// sum the SJI images over each cadence column that is in use
			for(int sjiIdx : SJI_CAD)
			{
				float sjiCad = Float.parseFloat(metaArr[sjiIdx]);
				if(sjiCad > 0)
					perObsRptSji += Math.round(1.0f * Long.parseLong(durMs)/1000 / sjiCad);
			}
		}

		System.out.println("for OBS " + obsId + " got " + perObsRptStep + " and " + perObsRptSji);

		retval.totFramerows = perObsRptStep * repeats;
		retval.framerowsPerRpt = perObsRptStep;

		retval.imagesPerRpt = 2*perObsRptStep + perObsRptSji;
		retval.totImages = retval.imagesPerRpt * repeats;

		return retval;
	}



	private static int getNumSkipsEventFile(String startTimeDb, String endTimeDb) throws Exception
	{

		Date endDate = hcrFormat.parse(endTimeDb);
		Date startDate = hcrFormat.parse(startTimeDb);


		// look in the month directory of a time six hours past the end
		Date buffEndDate = new Date(); buffEndDate.setTime(endDate.getTime() + 6 *3600L*1000);


		String eventDir = eventFileDirBase + File.separator + eventFileDirFormat.format(buffEndDate);


		// use the first 48-hour log named after the end time
		String[] filenames =  (new File(eventDir)).list();

		TreeSet<String> fortyEights = new TreeSet<String>();
		for(String s : filenames)
		{
			if(s.endsWith(eventFileNameSuffix))
				fortyEights.add(s);
		}
		String goalName = eventFileNameFormat.format(endDate) + eventFileNameSuffix;
		String realFile = fortyEights.higher(goalName);

		System.out.println("for event going " + startTimeDb + " - " + endTimeDb + " going to read " + realFile);

		BufferedReader read = new BufferedReader(new FileReader(eventDir+File.separator+realFile));
		int tot = 0;
		try {
		while(true)
		{
			String line = read.readLine();
			if(line == null) break;

			if(line.contains("behind"))
			{
				String[] parts = GenUtil.whitespaceSplit(line);
				String date = parts[parts.length-2] + " " + parts[parts.length-1];

				Date timeOfSkip = eventFileFormat.parse(date);

				if(timeOfSkip.before(endDate) && timeOfSkip.after(startDate))
					tot++;
			}
		}
		} finally { read.close(); }

		return tot;

	}


	public static DateFormat luciaFilenameFormat = new SimpleDateFormat("'parcheck_'yyyyMMdd");
	public static DateFormat luciaFileFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
	public static final int DATE_MATCH_CUTOFF = 30000;
	public static final String SKIPFLAG_L = "Counters skipped";
	private static final int STEP_AVG = 22;

	public static void printCropIdZeros() throws IOException
	{
		
		
		TreeSet<String> luciaNames = new TreeSet<String>();
		
		String min = "parcheck_20140101.txt";
		String max = "parcheck_20150101.txt";
		String dir = "/Users/jdoe/LocalParcheck/";
				
		for(String n : (new File(dir)).list())
			luciaNames.add(n);
		
		for(String n : luciaNames)
		{
			if(n.compareTo(min) < 0) continue;
			if(n.compareTo(max) >= 0)break;
			
			File f = new File(dir+n);
			
			String obsLine = "";
			String lineJustBefore = null;
			BufferedReader read = new BufferedReader(new FileReader(f));
			while(true)
			{
				String line = read.readLine();
				if(line == null) break;
			
				if(line.startsWith("OBS"))
					obsLine=line;
				else if(line.contains("cropid:     0") && lineJustBefore != null)
				{
					System.out.println(obsLine);
					System.out.println(lineJustBefore);
					System.out.println(line);
				}
				
				try{
					String[] parts = GenUtil.whitespaceSplit(line);
					long thistime = Long.parseLong(parts[0]);				
					lineJustBefore=line;					
				} catch(Exception e) {lineJustBefore= null;}
				

			}
			read.close();
		
		}
	}
	
	private static int getNumSkipsLuciaFile(String startTimeDb, String endTimeDb, long daysPlusMinus) throws Exception
	{


		Date start = hcrFormat.parse(startTimeDb);
		Date end = hcrFormat.parse(endTimeDb);
		Date fnstart = hcrFormat.parse(startTimeDb);
		fnstart.setTime(fnstart.getTime() + 24L * 3600 * 1000 *daysPlusMinus);


		String filename = LUCIA_LOGDIR + luciaFilenameFormat.format(fnstart) + ".txt";

		File f = new File(filename);
		if(!f.exists()) {
			return -1;
		}

		int skipsFound = 0;
		boolean onRightObs = false;
		boolean foundObsAtAll = false;
		BufferedReader read = new BufferedReader(new FileReader(f));
		try {
		while(true)
		{
			String line = read.readLine();
			if(line == null) break;

			if(line.startsWith("OBS"))
			{
				//OBS period of 3847000120: start: 2014-03-02T15:48:46.56Z, end: 2014-03-02T15:55:28.56Z, tdrstime: 2014-03-02T18:04:57.85Z, rastertyp
				String startF = "start: ";
				int startindex = line.indexOf(startF) + startF.length();
				String subtemp = line.substring(startindex);
				int endIndex = subtemp.indexOf(",");
				String dateStr = subtemp.substring(0, endIndex);
				Date lStart = luciaFileFormat.parse(dateStr);

				long diff = Math.abs(lStart.getTime() - start.getTime());

				if(diff < DATE_MATCH_CUTOFF)
				{
					onRightObs = true;
					foundObsAtAll = true;
				}
				else
					onRightObs = false;
			}
			else if(onRightObs && line.startsWith(SKIPFLAG_L))
			{
				int endIndex = line.indexOf("steps");
				int startIndex = SKIPFLAG_L.length();
				try {
					String numcounters = line.substring(startIndex, endIndex).trim();
					int numcounts = Integer.parseInt(numcounters);

					//anything more than a few is suspicious
					if(numcounts >= 0 && numcounts <= 3)
						skipsFound++;
				} catch(Exception e){System.err.println("don't understand skip line: " + line);}


			}

		}
		} finally { read.close(); }

		if(!foundObsAtAll) return -1;

		if(skipsFound > 0)
			System.out.println("found " + skipsFound + " nadia skip for OBS going " + startTimeDb + " - " + endTimeDb);
		return skipsFound;

	}

	private static final int[] SJI_CAD = {26,28,30,32};
	private static final int OBSDUR_IND = 2;

	public static int parseRepeats(String desc)
	{
		try{
			final String flag1 = "repeats";
			int endNum = desc.indexOf(flag1) - 1;
			int startNum = endNum - 1;
			while(startNum >= 0)
			{
				char c = desc.charAt(startNum);
				if(c >= '0' && c <= '9') 
					startNum--;
				else
					break;
			}		
			String numStr = desc.substring(startNum+1, endNum);

			return Integer.parseInt(numStr);
		} catch(Exception e) {}

		return 0;
	}

	public static void trollAllSkips() throws IOException
	{
		String[] paths = {
				"/irisa/moc/hk_archive-in/trend/reports/events/vc2/2013/11/",
				"/irisa/moc/hk_archive-in/trend/reports/events/vc2/2013/12/",
				"/irisa/moc/hk_archive-in/trend/reports/events/vc2/2014/01/",
				"/irisa/moc/hk_archive-in/trend/reports/events/vc2/2014/02/",
				"/irisa/moc/hk_archive-in/trend/reports/events/vc2/2014/03/",
		};

		List<String> all = new ArrayList<String>();

		for(String p : paths)
		{
			String[] filenames =  (new File(p)).list();
			if(filenames == null)
			{
				System.err.println("nothing at all for " + p);
				continue;
			}
			TreeSet<String> fortyEights = new TreeSet<String>();
			for(String s : filenames)
			{
				if(s.endsWith(eventFileNameSuffix))
					fortyEights.add(s);
			}

			for(String s : fortyEights)
			{				
				BufferedReader read = new BufferedReader(new FileReader(p+s));
				while(true)
				{
					String line = read.readLine();
					if(line == null) break;

					if(line.contains("behind") && !line.contains("4182010156"))
					{
						if(!all.contains(line))
							all.add(line);
					}

				}
				read.close();
			}
		}

		for(String s : all)
		{
			System.out.println(s);
			//tkPicTic=3057840975 frameCnt= 4516 Elapsed ticks = 135198582 curTick=3198154329.424229 can tuck in backpix  9  possible Stg events = 17. nextDowntime=170


			String f1 = "tkPicTic=", f2 = "curTick=";
			try{
				int istart = s.indexOf(f1) + f1.length();
				String temp1 = s.substring(istart);

				int iend = temp1.indexOf(" ");
				String tick1 = temp1.substring(0, iend);
				long t1 = Long.parseLong(tick1);


				istart = temp1.indexOf(f2) + f2.length();
				String temp2 = temp1.substring(istart);

				iend = temp2.indexOf(".");
				long t2 = Long.parseLong(temp2.substring(0, iend));

				long td = Math.abs(t1-t2);

				System.out.println(td*7.8 + "   -  " + td);
			}catch(Exception e) {e.printStackTrace();continue;}
		}
	}

	public static void findStagAndNot() throws SQLException, JSONException, IOException
	{
		String q = "select iris_obsid, obswheel1, obswheel2, obswheel3, obswheel4, obswheel5, obswheel6, obswheel7, obswheel8, obswheel9, iris_totframes, iris_skipframes_eventfile, iris_skipframes_autoparam from voevents where iris_obsid > 3800000000 and iris_obsid < 4000000000  and obswheel1 > 50 and \"startTime\" > '2013-12-19' order by obswheel2";

		Statement hcr = HCRConsts.connectHCR().createStatement();

		TreeSet<Long> obsidsStaggered = new TreeSet<Long>();
		TreeSet<Long> obsidsNon = new TreeSet<Long>();

		ResultSet rs = hcr.executeQuery(q);
		while(rs.next())
		{
			obsidsStaggered.add(rs.getLong("iris_obsid"));
		}
		rs.close();



		q = "select iris_obsid, obswheel1, obswheel2, obswheel3, obswheel4, obswheel5, obswheel6, obswheel7, obswheel8, obswheel9, iris_totframes, iris_skipframes_eventfile, iris_skipframes_autoparam from voevents where iris_obsid > 3600000000 and iris_obsid < 3800000000  and obswheel7 = 0 and \"startTime\" > '2013-12-19' order by obswheel2";
		rs = hcr.executeQuery(q);
		while(rs.next())
		{
			obsidsStaggered.add(rs.getLong("iris_obsid"));
		}
		rs.close();




		q = "select iris_obsid, obswheel1, obswheel2, obswheel3, obswheel4, obswheel5, obswheel6, obswheel7, obswheel8, obswheel9, iris_totframes, iris_skipframes_eventfile, iris_skipframes_autoparam from voevents where iris_obsid > 3800000000 and iris_obsid < 4000000000  and obswheel1 <= 50 and \"startTime\" > '2013-12-19' order by obswheel2";

		rs = hcr.executeQuery(q);
		while(rs.next())
		{
			obsidsNon.add(rs.getLong("iris_obsid"));
		}
		rs.close();


		q = "select iris_obsid, obswheel1, obswheel2, obswheel3, obswheel4, obswheel5, obswheel6, obswheel7, obswheel8, obswheel9, iris_totframes, iris_skipframes_eventfile, iris_skipframes_autoparam from voevents where iris_obsid > 3600000000 and iris_obsid < 3800000000  and obswheel7 = 5000000 and \"startTime\" > '2013-12-19' order by obswheel2";
		rs = hcr.executeQuery(q);
		while(rs.next())
		{
			obsidsNon.add(rs.getLong("iris_obsid"));
		}
		rs.close();

		for(long l1 : obsidsNon)
		{
			long staggered = l1+50;
			if(obsidsStaggered.contains(staggered))
			{
				System.out.println("\n\n\nexample of pair: " + l1 + " - " + staggered);
				try{
					getCfgDelayAvg(l1);
				} catch(Exception e) {}
				try{
					getCfgDelayAvg(staggered);
				} catch(Exception e) {}
			}
		}
		hcr.getConnection().close();
	}

	public static void doDbUpdateStaggered(boolean skipJsoc) throws SQLException, ParseException
	{
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();

		HCRConsts.initDateFormats();

		HashMap<Long, Double> knownJsocTimeMap = new HashMap<Long, Double>();
		String getKnown = "select * from voevents where iris_processed = true and iris_jsoc_sr is not null";
		ResultSet rs1 = hcr.executeQuery(getKnown);
		while(rs1.next())
			knownJsocTimeMap.put(rs1.getLong("iris_obsid"), rs1.getDouble("iris_jsoc_sr"));
		rs1.close();


		String selectBase = "select * from voevents where iris_processed = true and \"startTime\" > '2013-12-19' and ( (iris_obsid > 3800000000 and iris_obsid < 4000000000 and obswheel1 > 50) OR (obswheel10 = 3600000000 and obswheel7 = 0) OR iris_obsid = 4200000017 OR iris_obsid = 4200000018 )";

		String needJsoc = selectBase+ " and iris_jsoc_sr is null and ( now() - date) < '148:00:00';";

		System.out.println(needJsoc);

		HashMap<Long, List<Integer>> obsidsKeysNeeding = new HashMap<Long, List<Integer>>();

		//JSOC first, then the predicted start-readout

		List<ObsStructForJsocQuery> structs = new ArrayList<ObsStructForJsocQuery>();
		if(!skipJsoc)
		{

			ResultSet rs = hcr.executeQuery(needJsoc);
			while(rs.next())
			{
				Long obsid = rs.getLong("iris_obsid");
				int key = rs.getInt("eventKey");

				if(!obsidsKeysNeeding.containsKey(obsid))
					obsidsKeysNeeding.put(obsid, new ArrayList<Integer>());
				obsidsKeysNeeding.get(obsid).add(key);


				ObsStructForJsocQuery thisObs = new ObsStructForJsocQuery();
				thisObs.eventKey = key; thisObs.obsid = obsid;
				thisObs.startTime = HCRConsts.timeFormatDB.parse(rs.getString("startTime"));
				thisObs.endTime = HCRConsts.timeFormatDB.parse(rs.getString("stopTime"));

				if(rs.getString("parentUrl").contains("level2_nrt"))
					thisObs.nrt = true;

					structs.add(thisObs);


			}
			rs.close();
		}

		PreparedStatement ps = conn.prepareStatement("update voevents set iris_jsoc_sr = ? where \"eventKey\" = ?");

		for(ObsStructForJsocQuery struct: structs)
		{
			try {
				double val = getCfgDelayParticular(struct.obsid, struct.startTime, struct.endTime, struct.nrt);
				if(Double.isNaN(val))
				{
					System.out.println("got NAN; skipping update");
					continue;
				}
				ps.setInt(2, struct.eventKey);
				ps.setDouble(1, val);
				ps.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String needPrediction = selectBase+ " and iris_expected_sr is null ";
		obsidsKeysNeeding = new HashMap<Long, List<Integer>>();

		rs1 = hcr.executeQuery(needPrediction);
		while(rs1.next())
		{
			Long obsid = rs1.getLong("iris_obsid");
			int key = rs1.getInt("eventKey");

			if(!obsidsKeysNeeding.containsKey(obsid))
				obsidsKeysNeeding.put(obsid, new ArrayList<Integer>());
			obsidsKeysNeeding.get(obsid).add(key);
		}
		rs1.close();

		CalculateTimesUsage ctu = new CalculateTimesUsage();
		ClientFetch.resetStdUserPrefs();

		ps.close();
		ps = conn.prepareStatement("update voevents set iris_expected_sr = ? where \"eventKey\" = ?");
		for(Long obsid : obsidsKeysNeeding.keySet())
		{
			List<Integer> keys = obsidsKeysNeeding.get(obsid);

			String msg = "for obsid " + obsid + " would update: ";
			for(int k : keys) msg += k + ", ";
			System.out.println(msg);
			try
			{
				TimingOptions obsOptions = new TimingOptions();
				OBSDocument obsdoc = OBSDocument.Factory.newInstance();
				obsdoc.setOBS(SeqFetch.getOBS(""+obsid));
				obsOptions.safetyMargin = 150;
				obsOptions.obsLevel = true;

				OBSTimeUsageModel timeData = ctu.calcTimeUseOBS(obsdoc, false, null, false, obsOptions);

				double val = timeData.avgNSReadout + 20;

				String debug = "for obsid " + obsid + " got predicted start-readout " + val;
				System.out.println(debug);
				
				if(Double.isNaN(val))
				{
					System.out.println("skipping NaN update");
					continue;
				}

				ps.setDouble(1, val);
				for(int k : keys)
				{
					ps.setInt(2, k);
					ps.executeUpdate();
				}
			} catch(Exception e) {e.printStackTrace();}
		}
		ps.close();
		hcr.close();
		conn.close();
	}


	public static double getCfgDelayParticular(long obsid, Date startTime, Date endTime, boolean nrt) throws JSONException, IOException
	{
		String baseQ = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=iris.lev1";
		if(nrt)
			baseQ = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=iris.lev1_nrt";
		
		baseQ += "[" + HCRConsts.jsocIrisAIAFormat.format(startTime) +"-" + HCRConsts.jsocIrisAIAFormat.format(endTime)+"][]" + "[? isqoltid = "+obsid+" ?]&op=rs_list&key=IIMGCFD3,IIMGCFD4";

		System.out.println(baseQ);

		return crunchJsocStats(baseQ, obsid);

	}

	public static double getCfgDelayAvg(long obsid) throws JSONException, IOException
	{

		String baseQ = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=iris.lev1[][5600000-16000000][? isqoltid = "+obsid+" ?]&op=rs_list&key=IIMGCFD3,IIMGCFD4";

		System.out.println(baseQ);

		return crunchJsocStats(baseQ, obsid);

	}

	private static double crunchJsocStats(String baseQ, long obsid) throws JSONException, IOException
	{
		JSONObject jso = new JSONObject(JSOCJSONQuery.getResults(baseQ));

		JSONArray arr = jso.getJSONArray("keywords");
		ArrayList<Integer> cfd3 = new ArrayList<Integer>();
		ArrayList<Integer> cfd4 = new ArrayList<Integer>();
		for(int i = 0; i < arr.length(); i++)
		{
			JSONObject temp = arr.getJSONObject(i);
			String keywordName = temp.getString("name");
			JSONArray temp2 = temp.getJSONArray("values");
			for(int j = 0; j < temp2.length(); j++)
			{
				String values = temp2.getString(j);
				int val = Integer.parseInt(values);

				if(keywordName.equals("IIMGCFD3"))
					cfd3.add(val);
				else if(keywordName.equals("IIMGCFD4"))
					cfd4.add(val);
			}
		}

		//average of the positive IIMGCFD4 - IIMGCFD3 differences, in ms
		int max = Math.min(cfd3.size(), cfd4.size());
		if(cfd3.size() != cfd4.size())
		{
			System.out.println("warning obs " + obsid + " - unequal # results");
		}

		int numAvg = 0;
		double msDiffTot = 0;
		for(int i = 0; i < max; i++)
		{
			if(cfd4.get(i) > cfd3.get(i))
			{
				msDiffTot += CalculateTimesUsage.TICK_MS * ((int) cfd4.get(i) - (int) cfd3.get(i));
				numAvg++;
			}
		}
		double msDiffAvg = msDiffTot/numAvg;
		System.out.println("OBS" + obsid + ": " + numAvg + " frames: " +  msDiffAvg);

		return msDiffAvg;

	}
}
