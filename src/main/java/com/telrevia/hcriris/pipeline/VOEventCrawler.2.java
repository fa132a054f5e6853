package com.telrevia.hcriris.pipeline;
import com.telrevia.solarb.HCRConsts;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class VOEventCrawler {
	public static String L2_REDO_DIR = "/sanhome/pipeuser/irislev2redos/";
	private static String COV_REDO_DIR = "/sanhome/pipeuser/iriscovredos/";
	private static String RASTMOV_REDO_DIR = "/sanhome/pipeuser/irisRastMovRedos/";

	private Connection conn;

	private TreeSet<Long> goodCalibObsids = new TreeSet<Long>();
	private TreeSet<Long> rasterlessCals = new TreeSet<Long>();
	private TreeSet<Long> noRasterMovieObs = new TreeSet<Long>();

	private TreeSet<Long> onlyPhilRasterProbably = new TreeSet<Long>();

	private List<String> badTimeStarts;
	private List<String> badTimeEnds;

	private List<String> badRasterDirsSam;
	
	private List<String> badRasterDirsPhil;

	private TreeSet<Long> noAiacorrCals;
	
	private TreeSet<Long> noSjiCals;
	
	private TreeSet<String> knownAPCIssue;

	
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance should not be used from several
	 * threads at once.
	 */
	public DateFormat startFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	private void fillBadTimes() throws SQLException, ParseException {
		knownAPCIssue = new TreeSet<String>();
		knownAPCIssue.add("/irisa/data/level2/2017/10/09/20171009_073932_3645500435");

		// badTimeStarts and badTimeEnds are parallel lists paired by index, so every start needs
		// its matching end added in the same step. List order does not matter, because each window
		// is queried on its own.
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
		
		
		// This is a set, so a plan caught by several overlapping windows is inserted only once.
		Set<String> badPlanIvorns = new TreeSet<String>();

		Statement hcr = conn.createStatement();

		for (int i = 0; i < badTimeStarts.size(); i ++) {
			String startTimeQ = HCRConsts.timeFormatDB.format(HCRConsts.irisObsdirFormat.parse(badTimeStarts.get(i)));
			String endTimeQ = HCRConsts.timeFormatDB.format(HCRConsts.irisObsdirFormat.parse(badTimeEnds.get(i)));

			// Only plans lying strictly inside a window match, so a plan that starts or stops
			// exactly on a bound, or overlaps it, is kept. Plans already in irisplans_without_data
			// are left out, so a rerun does not insert them again.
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
			// This string only echoes the insert for the log. The row itself goes in through the
			// bound parameter below.
			String u = "insert into  irisplans_without_data VALUES ('" + s + "')";
			System.out.println(u);
			insertPlan.setString(1, s);
			insertPlan.executeUpdate();
		}
		insertPlan.close();


		badRasterDirsSam = new ArrayList<String>();

		ResultSet rs = hcr.executeQuery("select * from permanent_raster_fails_alpha");
		
		while (rs.next()) {
			badRasterDirsSam.add(rs.getString(1));
		}
		rs.close();		
		
		badRasterDirsPhil = new ArrayList<String>();

		rs = hcr.executeQuery("select * from permanent_raster_fails_beta");
		
		while (rs.next()) {
			badRasterDirsPhil.add(rs.getString(1));
		}
		rs.close();

		hcr.close();
	}

	private void fillCalibObsids() throws SQLException {
		Statement hcr = conn.createStatement();
		goodCalibObsids = new TreeSet<Long>();
		List<Long> candidates = new ArrayList<Long>();

		// Both bounds are strict, so obsids equal to exactly 4200000000 or 3400000000 are not
		// candidates.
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

		// These removals and additions come after the database fill so that they override what the
		// query returned.
		goodCalibObsids.remove(4204000003L);
		goodCalibObsids.remove(4204000005L);
		goodCalibObsids.remove(4200000015L);
		goodCalibObsids.add(4203600010L);
		goodCalibObsids.add(4200000019L);
		goodCalibObsids.add(4204700123L);

		// This loop starts at 1, so 4203400000 itself is left out and the range is 4203400001 to
		// 4203400499. The next two loops start at 0 and cover 4203300000 to 4203300499 and
		// 4205500000 to 4205500499.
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

		// rasterlessCals is not recreated here, unlike the sets around it, so repeated calls add
		// to the same set.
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

		// Inclusive range of six ids, 4201900026 to 4201900031.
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

		// Every id without SJI is also treated as having no AIA correction.
		noAiacorrCals.addAll(noSjiCals);
		
				
		noRasterMovieObs = new TreeSet<Long>();

		noRasterMovieObs.addAll(rasterlessCals);


		onlyPhilRasterProbably = new TreeSet<Long>();

		for (String s : RasterFailFinder.PERMAFAIL_FLAGS_SAM_ALLOBS) {
			String q = "select * from permanent_raster_fails_alpha where error_message = '" + s + "'";
			rs = hcr.executeQuery(q);

			while (rs.next()) {
				String obsshort = rs.getString("iris_obsshort");
				String[] parts = obsshort.split("_");

				try {
					// An obsshort such as 20171009_073932_3645500435 splits on "_" into three
					// parts, and the third, 3645500435, is the obsid. A row with fewer parts or a
					// non-numeric third part is skipped.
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


	public static Date pUrlToDate(String parentUrl) {
		// The URL must contain "www/" followed by at least 13 characters. Otherwise substring
		// throws before the try is reached. Every "www/" in the remainder is removed, not only the
		// first.
		String part = parentUrl.substring(parentUrl.indexOf("www/")).replace("www/", "");

		part = part.substring(0, 13);

		try {
			return HCRConsts.samCmdFormat.parse(part);
		} catch (Exception e) {
			// A timestamp that fails to parse falls back to the current time, not an error.
			return new Date(); 
		}
	}

	public static String obsShortFromUrl(String pUrl) {
		String path = pUrlToBasePathIRIS(pUrl);

		if (path == null)
			return null;

		return obsShortFromPath(path);
	}

	public static String obsShortFromPath(String path) {
		String[] parts = path.split(File.separator);

		for (String p : parts) {
			int underScoreCount = 0;

			// Matches a component with "_" at index 8 and the next one at index 15, as in
			// 20171009_073932_3645500435. The first such component is returned.
			if (p.indexOf("_") == 8 && p.indexOf("_", 10) == 15) {
				return p;
			}

		}
		return null;
	}


	/**
	 * Returns the text from the first "/irisa" up to the first "www" after it, or null if either
	 * is absent. For example, .../irisa/data/level2/2017/10/09/20171009_073932_3645500435/www/...
	 * gives /irisa/data/level2/2017/10/09/20171009_073932_3645500435/.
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
	
		public void deleteBaddataCompressed() throws SQLException {
			String q = "select * from voevents where instrument = 'IRIS' and iris_baddata = true order by \"startTime\"";

			ResultSet rs = conn.createStatement().executeQuery(q);

			List<String> rms = new ArrayList<String>();
			while (rs.next()) {
				String pUrl = rs.getString("parentUrl");
				// Only commands are built and printed here, and nothing is deleted. Every
				// occurrence of level2/ in the path is redirected to level2_compressed/.
				String path = VOEventCrawler.pUrlToBasePathIRIS(pUrl).replace("level2/", "level2_compressed/");
				rms.add("rm -rf " + path);
			}

			rs.close();

			for (String s : rms) {
				System.out.println(s);
			}

		}

	public void doCopyLogInfoVO() throws ParseException, IOException, SQLException {
		Date now = new Date();
		Date curDate = startFormat.parse("20130701_120000");
		Map<String, CopyStruct> found = new TreeMap<String, CopyStruct>();
		// These assignments replace the values set above, so the scan runs daily from
		// 20150401_120000 and stops before 20150511_000000.
		curDate = startFormat.parse("20150401_120000");
		now = startFormat.parse("20150511_000000");

		while (curDate.before(now)) {
			// The map is keyed, so an entry from a later day replaces one with the same key from
			// an earlier day.
			found.putAll(getCopyStuff("/irisa/data/level2/", curDate));
			// 86400000 ms is 24 hours, so the scan advances one day per pass.
			curDate.setTime(curDate.getTime() + 86400000L);
		}

		for (CopyStruct cs : found.values()) {
			boolean usingFlatDir = false;

			String destPath = "/neptune/iris/data/level2_compressed_archive030215/" + File.separator + cs.yymmdd
					+ File.separator + cs.localName + File.separator;

			File test = new File(destPath);

			// If the per-observation directory is missing, all copies go into one shared flat
			// directory.
			if (!test.exists()) {
				destPath = "/neptune/iris/data/level2_compressed_archive030215/ExtrasWithoutCompressed/";
				usingFlatDir = true;
			}



			if (cs.info != null) {
				String cp1 = "cp " + cs.info.getAbsolutePath() + " " + destPath;

				if (usingFlatDir) {
					// In the flat directory the info copy is named with localName in front, so
					// info files from different observations do not overwrite each other. The log
					// and VOE copies keep their own names.
					cp1 += File.separator + cs.localName + "_l12l2_pipeline.info";
				}

				System.out.println(cp1);
				// exec starts the copy and returns without waiting, so copies can still be running
				// when the loop moves on.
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


	private void checkMissingLogs() throws ParseException, IOException {
		Date now = new Date();
		List<File> found = new ArrayList<File>();

		Date curDate = startFormat.parse("20140205_120000");
		// Walks one day at a time from 20140205_120000 up to the current time.
		while (curDate.before(now)) {
			found.addAll(getMartinLogs("/irisa/data/level2/", curDate));
			curDate.setTime(curDate.getTime() + 86400000L);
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

				// print is never reset, so every line from the first "missing files:" marker to
				// the end of the file is printed.
				if (line.startsWith("missing files:")) {
					print = true;
					System.out.println("Report for " + f.getAbsolutePath());
				}

				if (print)
					System.out.println(line);
			}
		}

	}


	public void clearL2AndCovRedos() {

		// listFiles returns null for a missing or unreadable directory, so each redo directory has
		// to exist. A failed delete, such as a non-empty subdirectory, returns false and is
		// ignored.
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
}
