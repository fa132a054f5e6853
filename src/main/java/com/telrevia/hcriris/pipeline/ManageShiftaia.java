/*
 * Finds out whether AIA pointing correction was applied to level-2 observations, records the
 * result in the correction-tracking table, and starts follow-up work such as rewriting VOE
 * coordinates and resetting cubes. The constructor opens one database connection. Prepared
 * statements use that connection, and ad-hoc SQL strings go through the shared Statement hcr. Most
 * paths map an obsshort to its level-2 directory and read per-SJI correction comments with
 * ExtractIRISAIACorr.tryDir. They then sort each observation by the success and failure flag
 * substrings. Obsshorts chosen for cube reset collect in obsshortsReset, which runResets passes to
 * CubeCounter.killBadCubes.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
import com.telrevia.fitsutil.ExtractIRISAIACorr;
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eso.fits.FitsException;

/**
 * Instances hold one connection and one Statement for a whole run. Running a query or update on a
 * JDBC Statement closes that Statement's open ResultSet. So any method here that loops over an hcr
 * result must gather its work first and only then issue more hcr calls.
 */
public class ManageShiftaia {

	public static final String TESTDIR = "/Users/obsuser/20170328_100943_3600263443";
	/**
	 * Backs every PreparedStatement in this class; hcr is created from it as well.
	 */
	private Connection conn;
	private Statement hcr;
	
	/**
	 * Matched as a substring against extracted correction comments. It only counts when no success
	 * line was seen for the same observation.
	 */
	public static final String FAIL_FLAG = "Pointing corr. w/AIA requested but not applied";
	/**
	 * After this prefix, a success line carries an x and a y shift. Lines that also contain
	 * "Middle" are counted as success but their shifts are not used.
	 */
	public static final String SUCCESS_FLAG = "Pointing corr. w/AIA correl (solar x,y):";

	/**
	 * Filled by doSomeVOEUpdatesAndCubeResets and doSomeFullReprocCubeResets, and handed to
	 * CubeCounter by runResets. It is never cleared, so every obsshort added during a run gets
	 * reset.
	 */
	private List<String> obsshortsReset = new ArrayList<String>();
	
	/**
	 * The current time, formatted with the observation-directory format, and ".txt" are appended
	 * to form one stats file per run.
	 */
	public static final String DAILY_STATS_PREFIX = "/sanhome/obsuser/ShiftaiaLogs/AIACorrStats_";
	
	/**
	 * A mode runs only when there is exactly one argument matching a keyword, ignoring case. Any
	 * other single argument, or two or more arguments, does nothing. Checked exceptions are
	 * printed and the process ends normally.
	 */
	public static void main(String[] args) {
		try {
			ManageShiftaia shifter = new ManageShiftaia();
		
			if(args.length == 1 && args[0].equalsIgnoreCase("compreset")) {		
				shifter.doCompressionResetsForFailedBatch();
			}		
			if(args.length == 1 && args[0].equalsIgnoreCase("shiftvoe")) {		
				// The finally block makes sure cubes are killed for every obsshort already added
				// to obsshortsReset, even when a later step throws. If the VOE step throws, the
				// full-reprocess step is skipped.
				try {
				shifter.doSomeVOEUpdatesAndCubeResets();
				shifter.doSomeFullReprocCubeResets();
				} finally {
				shifter.runResets();
				}
			}
			// Marks correction outcomes first. Cube-date backfilling then works on tracking rows
			// that have no reset time.
			if(args.length == 1 && args[0].equalsIgnoreCase("fullreproc")) {		
				shifter.checkForFullReprocessUpdates();
				shifter.checkForAlreadyResetCubes();
			}			
			if(args.length == 1 && args[0].equalsIgnoreCase("aiacorr_reproc")) {		
				shifter.checkForReprocessUpdates3h();
			}			
			// Running with no arguments writes the stats for the test window to the daily file and
			// also prints them.
			if(args.length == 0) {
				shifter.printStatsTestPeriod(true);		
			}			

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FitsException e) {
			e.printStackTrace();
		}		
	}

    /**
     * Draws obsshorts at random from the directory names in the finished_l2 pool until 270 are
     * chosen for cube remaking or the pool runs out. An observation whose AIA cube log date is
     * later than its level-2 run date goes straight to the done list. Otherwise it is chosen when
     * any SJI shows a correlation success, and it goes to done when it appears in the earlier
     * correlation-error file. The results are a reset list file and an executable mv script; the
     * script is not run.
     */
    private void checkForReprocessUpdates3h() throws SQLException, IOException, FitsException {

        String obspoolBase = "/sanhome/data_ops/obspool_recorrelate_shiftaia/";
        String srcDir = obspoolBase + "finished_l2/";
        String destDir = obspoolBase + "finished_newcube/";


        List<String> obsshortsRemakeAIACube = new ArrayList<String>();
        List<String> toMoveDone = new ArrayList<String>();

        List<String> candidates = new ArrayList<String>();
        // File.list returns null when srcDir is not a readable directory, so the pool directory
        // must exist.
        String[] candArr = new File(srcDir).list();
        for(String c : candArr)
            candidates.add(c);

        // Obsshorts listed in an earlier correction-error file. Membership only decides whether a
        // candidate without correlation is moved to done.
        TreeSet<String> obsshortsOrigCorrError = ObspoolMaker.getObsshortsInNoAIACorrFile("/sanhome/obsuser/MissingCorrProcessed062122.txt");

        int batchSize = 270;
        Random r = new Random();

        PreparedStatement ps = conn.prepareStatement("select iris_l12l2_rundate, martinaia_logdate from voevents where iris_obsshort = ?");
        // Only chosen obsshorts count toward batchSize, so skipped and done candidates do not
        // shorten the batch. Removing at a random index samples without repeats, so the chosen set
        // differs from run to run.
        while(!candidates.isEmpty() && obsshortsRemakeAIACube.size() < batchSize) {

            String curObsshort = candidates.remove(r.nextInt(candidates.size()));
            ps.setString(1, curObsshort);
            ResultSet rs = ps.executeQuery();
            if(!rs.next()) {
                System.out.println("no voevents row for " + curObsshort + ", skipping");
                rs.close();
                continue;
            }
            String l2Time = rs.getString(1);
            String AIACubeTime = rs.getString(2);
            // The two timestamps are compared as strings. This matches time order only while both
            // columns use the same fixed-width, most-significant-first format. A null in either
            // column falls through to the directory check.
            if(l2Time != null && AIACubeTime != null && AIACubeTime.compareTo(l2Time) > 0) {
                System.out.println("passing on cube reset for " + curObsshort + " becase AIA cubes newer than l2 log");
                toMoveDone.add(curObsshort);
                continue;
            }
            String path = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", curObsshort);
            // Passing false means no tracking-table write. The return value is true as soon as any
            // SJI comment has the success prefix.
            boolean shouldReproc = analyzeL2DirFullReproc(path, curObsshort, false);
            if(shouldReproc) {
                System.out.println("would add " + curObsshort + " to redo list");
                obsshortsRemakeAIACube.add(curObsshort);
            }
            else {
                System.out.println("passing on cube reset for " + curObsshort + " because correlation did not run");
                if(obsshortsOrigCorrError.contains(curObsshort)) {
                    System.out.println("found " + curObsshort + " in the orig-corr-error file, so moving it to done");
                    toMoveDone.add(curObsshort);
                }
            }
        }
        
        // The reset list file is rewritten from scratch each run, one obsshort per line.
        BufferedWriter bw = new BufferedWriter(new FileWriter("/Users/obsuser/workspace/IRIS_RPTSVNDoc/ResetList100523.txt"));
        for(String obs : obsshortsRemakeAIACube)
            bw.write(obs + "\n");
        bw.close();
        
        System.out.println("run CubeCounter on OBSSHORTS_RESET_TEXFILE");

        System.out.println("all move done ones: ");
        String mvScriptFile = "/sanhome/data_ops/MoveFinishedRecubeScript";
        bw = new BufferedWriter(new FileWriter(mvScriptFile));

        for(String s : toMoveDone) {
            // Each line moves one pool entry from srcDir into destDir. A script is generated so
            // the moves can be run separately.
            String cmd = "mv " + srcDir + s + "  " + destDir;
            bw.write(cmd + "\n");
        }
        bw.close();

        // Runtime.exec returns without waiting, so the chmod may still be running when the path is
        // printed.
        Runtime.getRuntime().exec("chmod 755 " + mvScriptFile);

        System.out.println(mvScriptFile);

    }
    

	/**
	 * Reads obsshorts from a list file and keeps only those lexically above minObsshort that have
	 * a datalinked voevents row. The prep version and level-2 run date are gathered and printed,
	 * to the console only.
	 */
	private void printStatsFileList() throws SQLException, IOException, FitsException {
		PreparedStatement ps = conn.prepareStatement("select iris_obsshort, iris_prep_version, iris_l12l2_rundate from voevents where iris_datalinked = true " + 
				"and iris_obsshort = ?");
		TreeMap<String, String> obsshortsToPrepVer = new TreeMap<String, String>();
		TreeMap<String, String> obsToRuntimes = new TreeMap<String, String>();

		BufferedReader read = new BufferedReader(new FileReader("/sanhome/obsuser/RoundupError3HList.txt"));
		String minObsshort = "20180918_215152_3620110077";
		while(true) {
			String line = read.readLine();
			if(line == null) break;
			// Comparison is by string order. A line equal to minObsshort is skipped as well.
			if(line.compareTo(minObsshort) <= 0) continue;
			ps.setString(1, line);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				obsshortsToPrepVer.put(rs.getString(1), rs.getString(2));
				obsToRuntimes.put(rs.getString(1), rs.getString(3));
			}
			rs.close();
		}
		read.close();
		printStatsHelper(obsshortsToPrepVer, obsToRuntimes, null);       		
	}
	
	/**
	 * Gathers every datalinked voevents row with an obsshort strictly between the two bounds and
	 * prints correction stats. When toFile is true, the stats also go to a file named from
	 * DAILY_STATS_PREFIX.
	 */
	private void printStatsTestPeriod(boolean toFile) throws SQLException, IOException, FitsException {

		// The bounds lack the trailing id. An obsshort that starts with the start string is still
		// included, because a longer string with an equal prefix sorts after it. For the same
		// reason, one that starts with the end string is excluded.
		String startObsshort = "20130713_000000";
		String endObsshort = "20250815_000000";

		String q = "select iris_obsshort, iris_prep_version, iris_l12l2_rundate from voevents where iris_datalinked = true " + 
					"and iris_obsshort > '" + startObsshort + "' and iris_obsshort < '" + endObsshort + "'"; 
		
		TreeMap<String, String> obsshortsToPrepVer = new TreeMap<String, String>();
		TreeMap<String, String> obsToRuntimes = new TreeMap<String, String>();

		BufferedWriter bw = null;		
		if(toFile) {
			Date now = new Date();
			// If a file with the same formatted time already exists, FileWriter overwrites it.
			String filenameLog = DAILY_STATS_PREFIX + HCRConsts.irisObsdirFormat.format(now) + ".txt";
			bw = new BufferedWriter(new FileWriter(filenameLog));
		}
		
		ResultSet rs = hcr.executeQuery(q);
		while(rs.next()) {
			obsshortsToPrepVer.put(rs.getString(1), rs.getString(2));
			obsToRuntimes.put(rs.getString(1), rs.getString(3));
		}
		rs.close();
		printStatsHelper(obsshortsToPrepVer, obsToRuntimes, bw);    
		// bw is only non-null when toFile is set, which is why the close is guarded.
		if(toFile)
			bw.close();
	}
	
	/**
	 * Treats each entry name in a pool folder as an obsshort and prints stats for the datalinked
	 * ones. It then lists every such obsshort that appears in an older stats file.
	 */
	private void printStatsObspoolFolder(String filePath) throws SQLException, IOException, FitsException {
		File folder = new File(filePath);
        String[] obsshorts = folder.list();
		PreparedStatement ps = conn.prepareStatement("select iris_obsshort, iris_prep_version, iris_l12l2_rundate from voevents where iris_datalinked = true " + 
				"and iris_obsshort = ?");
		TreeMap<String, String> obsshortsToPrepVer = new TreeMap<String, String>();
		TreeMap<String, String> obsToRuntimes = new TreeMap<String, String>();
		for(String obsshort : obsshorts) {
			ps.setString(1, obsshort);
			ResultSet rs = ps.executeQuery();
			// If several rows share an obsshort, the last one read wins in both maps.
			while(rs.next()) {
				obsshortsToPrepVer.put(rs.getString(1), rs.getString(2));
				obsToRuntimes.put(rs.getString(1), rs.getString(3));
			}
			rs.close();
		}
		printStatsHelper(obsshortsToPrepVer, obsToRuntimes, null);	
		scanComparisonFile(obsshortsToPrepVer, "/Users/obsuser/workspace/IRIS_RPTSVNDoc/ShiftaiaStats061522_JustFirst.txt");
	}
	
	/**
	 * Prints stats for every observation whose tracking row has both shiftaia and aiacorr_applied
	 * true.
	 */
	private void printStatsAllShiftaiad() throws IOException, FitsException, SQLException {
        String q = "select iris_obsshort, iris_prep_version, iris_l12l2_rundate from voevents " + 
				"where iris_obsshort in (select iris_obsshort from iris_aiacorr_track where shiftaia and aiacorr_applied)";
		TreeMap<String, String> obsshortsToPrepVer = new TreeMap<String, String>();
		TreeMap<String, String> obsToRuntimes = new TreeMap<String, String>();
		ResultSet rs = hcr.executeQuery(q);
		while(rs.next()) {
			obsshortsToPrepVer.put(rs.getString(1), rs.getString(2));
			obsToRuntimes.put(rs.getString(1), rs.getString(3));
		}
		rs.close();
		printStatsHelper(obsshortsToPrepVer, obsToRuntimes, null);
	}
	
	/**
	 * For each obsshort, reopens the comparison file and scans all of it, so the cost is obsshorts
	 * times file lines. Any obsshort that starts at least one line goes into the printed reset
	 * list, whatever that line says.
	 */
	private void scanComparisonFile(TreeMap<String, String> obsshortsToPrepVer, String origStatsFile) throws IOException {
		
		System.out.println("\n\n***Starting compare to " + origStatsFile + "***\n\n");
		TreeSet<String> resetList = new TreeSet<String>();
		
		for(String obsshort : obsshortsToPrepVer.keySet()) {
			BufferedReader read = new BufferedReader(new FileReader(origStatsFile));
			boolean foundAny = false;
			while(true) {
				String line = read.readLine();
				if(line == null) break;
				if(line.startsWith(obsshort)) {
					// any time we find, just reset it
					System.out.println(line);
					foundAny = true;
					resetList.add(obsshort);
				}
			}
			read.close();
			if(!foundAny)
				System.out.println("no trace of " + obsshort + " in the compare file");
		}
		
		System.out.println("\n\n***Reset List:***\n\n");
		for(String o : resetList) {
			System.out.println(o);
		}
				
	}

	/**
	 * Walks obsshorts in sorted key order and reads each level-2 directory's correction comments
	 * per SJI. It prints lines as "obs --- prep --- runtime --- sji --- line" and mirrors them to
	 * bw when it is non-null. A missing run time prints as "null".
	 */
	private void printStatsHelper(TreeMap<String, String> obsshortsToPrepVer, TreeMap<String, String> obsToRuntimes, BufferedWriter bw) throws IOException, FitsException {
		for(String obs : obsshortsToPrepVer.keySet()) {
			String prep = obsshortsToPrepVer.get(obs);
			String path = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obs);
			TreeMap<String, List<String>> sjiMap = ExtractIRISAIACorr.tryDir(path);
			for(String sji : sjiMap.keySet()) {
				for(String line : sjiMap.get(sji)) {
					// Success lines are tested first, so a line holding both flags is printed
					// once. Success lines that mention "Middle image" are left out, while failure
					// lines are always shown.
					if(line.contains(SUCCESS_FLAG) && !line.contains("Middle image")) {
						String message = obs + " --- " + prep + " --- " + obsToRuntimes.get(obs) + " --- " + sji + " --- " + line;
						System.out.println(message);
						if(bw != null) {
							bw.write(message + "\n");							
						}
					}
					else if(line.contains(FAIL_FLAG)) {
						String message = obs + " --- " + prep + " --- " + obsToRuntimes.get(obs) + " --- " + sji + " --- " + line;
						System.out.println(message);
						if(bw != null) {
							bw.write(message + "\n");							
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Static stats for a single observation; it needs no database or instance. The literals repeat
	 * SUCCESS_FLAG and FAIL_FLAG, so a change to those constants must be made here too.
	 */
	public static void singlePrintStats(String obsshort) throws IOException, FitsException {
		String path = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort);
		TreeMap<String, List<String>> sjiMap = ExtractIRISAIACorr.tryDir(path);
		for(String sji : sjiMap.keySet()) {
			for(String line : sjiMap.get(sji)) {
				if(line.contains("Pointing corr. w/AIA correl (solar x,y):") && !line.contains("Middle image")) {
					String message = obsshort + " --- " + sji + " --- " + line;
					System.out.println(message);
				}
				else if(line.contains("Pointing corr. w/AIA requested but not applied")) {
					String message = obsshort + " --- " + sji + " --- " + line;
					System.out.println(message);
				}
			}
		}		
	}
	
	/**
	 * For tracking rows in a fixed obsshort window that have no cube reset time, compares the AIA
	 * log date with the level-2 run date. Where the AIA date is later as a string, the row is
	 * marked reset and that AIA date becomes the reset time.
	 */
	private void checkForAlreadyResetCubes() throws SQLException {
		
		String query = "select iris_obsshort from iris_aiacorr_track where cube_reset_time is null and iris_obsshort > '20171101' and iris_obsshort < '20180101' order by iris_obsshort";
		List<String> updates = new ArrayList<String>();
		PreparedStatement ps = conn.prepareStatement("select * from voevents where iris_obsshort = ?");
		// The updates are held back until this hcr result is fully read and closed. Running them
		// on hcr inside the loop would close the result.
		ResultSet rs = hcr.executeQuery(query);
		while(rs.next()) {
			String obsshort = rs.getString(1);
			ps.setString(1, obsshort);
			ResultSet rs2 = ps.executeQuery();
			if(rs2.next()) {
				String aiadate = rs2.getString("martinaia_logdate");
				String l2date = rs2.getString("iris_l12l2_rundate");
				if(aiadate != null && l2date != null && aiadate.compareTo(l2date) > 0) {
					updates.add("update iris_aiacorr_track set cube_reset = true, cube_reset_time = '" + aiadate + "' where iris_obsshort = '" + obsshort + "'");
				}
			}
			rs2.close();
		}
		rs.close();
		
		for(String u : updates) {
			System.out.println(u);
			// A failing update is printed and the remaining updates still run.
			try {
				hcr.executeUpdate(u);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Must run after the batch methods have filled obsshortsReset. On an empty list it simply
	 * passes an empty list.
	 */
	private void runResets() throws IOException, SQLException {
		CubeCounter cc = new CubeCounter();
		cc.killBadCubes(obsshortsReset);	
	}
	
	/**
	 * Removed only from the candidate set of checkForFullReprocessUpdates.
	 */
	public static final String[] OBSSHORTS_IGNORE = {
			"20130820_015900_4203300011",
			"20140219_121300_4203300064",
			"20130829_005500_4203300028",
			"20130830_020700_4203300039",
			"20140219_153500_4203300069",
			"20130815_183054_4203300006",
			"20130830_004400_4203300037",
			"20140510_092200_4203300077",
			"20140907_112459_3820259253",
			"20130815_163954_4203300004"
	};
	
	/**
	 * Candidates are tracking rows with shiftaia and aiacorr_applied both null that also have a
	 * voevents prep version in a text range, minus OBSSHORTS_IGNORE. Each candidate's outcome is
	 * recorded, then its old coordinates from the tracking row and new coordinates and prep
	 * version from voevents are copied into the tracking table.
	 */
	private void checkForFullReprocessUpdates() throws SQLException {
		
		String possInAiacorrQ = "select * from iris_aiacorr_track where shiftaia is null and aiacorr_applied is null";
		ResultSet rs = hcr.executeQuery(possInAiacorrQ);
		TreeSet<String> possObsshortsAiacorr = new TreeSet<String>();
		while(rs.next())
			possObsshortsAiacorr.add(rs.getString("iris_obsshort"));
		rs.close();
		
		// The versions are compared as text. "2.5" is therefore inside the range ("5" > "3"),
		// while "2.100" falls below "2.34" ("1" < "3") and is left out.
		String prepVersionQ = "select iris_obsshort from voevents where iris_prep_version is not null " + 
						"and iris_prep_version >= '2.34' and iris_prep_version < '2.99' ";
		TreeSet<String> obsshortsToRun = new TreeSet<String>();
		rs = hcr.executeQuery(prepVersionQ);
		while(rs.next()) {
			String obs = rs.getString(1);
			if(obs == null)
				continue;
			if(possObsshortsAiacorr.contains(obs))
				obsshortsToRun.add(obs);
		}
		rs.close();
		for(String o : OBSSHORTS_IGNORE)
			obsshortsToRun.remove(o);

		System.out.println("would consider:");
		for(String o : obsshortsToRun) {
			System.out.println(o);
			String path = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", o);
			try {
				// Sets shiftaia false and aiacorr_applied to the outcome. Nothing is written when
				// neither flag line appears, and the boolean result is not used.
				analyzeL2DirFullReproc(path, o, true);
				try {
					// If either row is missing, next() returns false and the following get throws.
					// The inner catch prints that and moves on to the next obsshort.
					rs = hcr.executeQuery("select * from voevents where iris_obsshort = '" + o + "'");
					rs.next();
					double xCenNew = rs.getDouble("xCen");
					double yCenNew = rs.getDouble("yCen");
					String iris_prep_new = rs.getString("iris_prep_version");
					rs.close();
					rs = hcr.executeQuery("select * from iris_aiacorr_track where iris_obsshort = '" + o + "'");
					rs.next();
					double xCenOld = rs.getDouble("xcen_old");
					double yCenOld = rs.getDouble("ycen_old");
					rs.close();
					System.out.println("old/new coords: " + xCenOld + ", " + yCenOld + "  ---  " + xCenNew + ", " + yCenNew);
					String update = "update iris_aiacorr_track set xcen_new = " + xCenNew + 
												" , ycen_new = " + yCenNew + ", new_iris_prep = '" + iris_prep_new + "' where iris_obsshort = '" + o + "'";
					System.out.println(update);
					hcr.executeUpdate(update);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (FitsException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Used as the SQL limit on each compression-reset batch.
	 */
	public static final int BATCHSIZE_COMPRESET = 6;
	/**
	 * Used both as the SQL limit and as the loop cap in the two cube-reset batches.
	 */
	public static final int BATCHSIZE_VOE = 6;
	
	/**
	 * Takes up to six rows where correction was not applied and compression has not been reset. It
	 * clears both voevents pipeline flags and sets compression_reset, so the same rows are not
	 * picked again.
	 */
	private void doCompressionResetsForFailedBatch() throws SQLException {
		
		List<String> obsshorts = new ArrayList<String>();
		ResultSet rs = hcr.executeQuery("select iris_obsshort from iris_aiacorr_track where aiacorr_applied = false and (compression_reset = false or compression_reset is null) " + 
				"limit " + BATCHSIZE_COMPRESET);
		while(rs.next())
			obsshorts.add(rs.getString(1));
		
		rs.close();
		// The obsshorts are read into a list and the result is closed first, because each update
		// runs on hcr.
		for(String o : obsshorts) {
			hcr.executeUpdate("update voevents set iris_compressionstarted = false, iris_datalinked = false where iris_obsshort = '" + o + "'");			
			hcr.executeUpdate("update iris_aiacorr_track set compression_reset = true where iris_obsshort = '" + o + "'");
			System.out.println("did compression reset for " + o);
		}
	}
	
	/**
	 * Scans every directory in the finished shiftaia pool whose tracking row has no shiftaia value
	 * yet and records its outcome. Directories showing neither flag stay unmarked and are scanned
	 * again on the next call.
	 */
	private void markSuccessFailShiftaia() throws SQLException {		
		File finishedDir = new File("/sanhome/data_ops/obspool_shiftaia/finished/");
		String[] candidates = finishedDir.list();
		TreeSet<String> alreadyScanned = new TreeSet<String>();
		ResultSet rs = hcr.executeQuery("select iris_obsshort from iris_aiacorr_track where shiftaia is not null");
		while(rs.next())
			alreadyScanned.add(rs.getString(1));
		rs.close();
		for(String c : candidates) {
			if(!alreadyScanned.contains(c)) {
				String path = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", c);
				try {
					analyzeL2DirShiftaia(path, c, true, null, null);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (FitsException e) {
					e.printStackTrace();
				}				
			}
		}			
	}
	
	
	/**
	 * Selects up to six unreset tracking rows with shiftaia false, newest obsshort first, that are
	 * not in the ignore-cube table. It marks each one cube_reset with a single shared timestamp
	 * and queues it for runResets. No files are changed.
	 */
	private void doSomeFullReprocCubeResets() throws SQLException, IOException {
		
		// AND binds tighter than OR, so this reads as applied = true OR (applied = false AND
		// obsshort past the bound).
		String q = "select iris_obsshort from iris_aiacorr_track where shiftaia = false and (aiacorr_applied = true OR " + 
					"aiacorr_applied = false and iris_obsshort > '20150210' ) ";
		q += "and (cube_reset = false or cube_reset is null) and iris_obsshort not in (select iris_obsshort from iris_aia_ignorecube_quality) ";
		q += " order by iris_obsshort desc";
		q += " limit " + BATCHSIZE_VOE;
		
		System.out.println(q);
		ResultSet rs = hcr.executeQuery(q);
		List<String> obsshorts = new ArrayList<String>();
		List<String> updates = new ArrayList<String>();
		Date resetTime = new Date();
		String resetTimeStr = HCRConsts.timeFormatDB.format(resetTime);
		int numDone = 0;
		while(rs.next()) {
			String obsshort = rs.getString(1);
			obsshorts.add(obsshort);
			String path = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort);
			System.out.println("updating " + path);
			updates.add("update iris_aiacorr_track set cube_reset = true, cube_reset_time = '" + resetTimeStr + "' where iris_obsshort = '" + obsshort + "'");
			numDone++;
			if(numDone >= BATCHSIZE_VOE)
				break;
		}
		
		// The obsshorts are queued before the updates run. If an update throws, runResets still
		// kills those cubes through main's finally.
		obsshortsReset.addAll(obsshorts);
		for(String u : updates)
			hcr.executeUpdate(u);
		
	}
	
	/**
	 * For up to six shiftaia-corrected, unreset rows, oldest first, adds the AIA shifts to the
	 * coordinates in the observation's single non-SDO VOE file. A timestamped copy is made first.
	 * Each rewritten observation is marked voe_updated and cube_reset and queued for runResets.
	 * The finally block queues and updates everything already rewritten, even when a later
	 * observation throws.
	 */
	private void doSomeVOEUpdatesAndCubeResets() throws SQLException, IOException, FitsException {
		
		String q = "select iris_obsshort from iris_aiacorr_track where shiftaia = true and aiacorr_applied and (cube_reset = false or cube_reset is null) and iris_obsshort not in (select iris_obsshort from iris_aia_ignorecube_quality) ";
		q += " and iris_obsshort in (select iris_obsshort from voevents where  ( ps_raster_date is not null and ps_raster_date > '2020-03-11') OR ps_raster_date is null) ";
		q += " order by iris_obsshort";
		q += " limit " + BATCHSIZE_VOE;
		System.out.println(q);
		new CubeCounter();
		ResultSet rs = hcr.executeQuery(q);
		List<String> obsshorts = new ArrayList<String>();
		List<String> updates = new ArrayList<String>();
		Date resetTime = new Date();
		String resetTimeStr = HCRConsts.timeFormatDB.format(resetTime);
		int numDone = 0;
	    try {
	    while(rs.next()) {
	    	String obsshort = rs.getString(1);
	    	String path = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort);
			System.out.println("updating " + path);
			// Any result other than exactly one matching file skips the observation.
			String[] voeNames = new File(path + "/www/").list(new VOEIrisNoSdoFilter());
			if(voeNames.length != 1) {
				System.out.println("weird obs: " + path + " with multiple nonsdo VOE, skipping");
				continue;
			}
			String voe = path + "/www/" + voeNames[0];
			// waitFor makes sure the copy is complete before the original is overwritten. If
			// interrupted, the thread's interrupt flag is restored and the batch aborts through
			// the finally block.
			String backup = voe + ".shiftaia_backup_" + HCRConsts.irisObsdirFormat.format(new Date());
			String backupCmd = "cp " + voe + "  " + backup;
			System.out.println(backupCmd);
			Process backupProc = Runtime.getRuntime().exec(backupCmd);
			try {
				backupProc.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("interrupted while copying " + voe);
			}
			TreeMap<String, Double> xShiftsBySji = new TreeMap<String, Double>();
			TreeMap<String, Double> yShiftsBySji = new TreeMap<String, Double>();
			// Fills the maps with the non-Middle x and y shifts keyed by SJI name. No database
			// write happens here.
			analyzeL2DirShiftaia(path, obsshort, false, xShiftsBySji, yShiftsBySji);
			if(xShiftsBySji == null || yShiftsBySji == null) {
				System.err.println("shifts not understood, bailing on " + obsshort);
				continue;
			}
			// the VOE-level center uses the 1330 shift when present, otherwise 1400
			Double xShiftForVOE = xShiftsBySji.get("1400");
			if(xShiftsBySji.containsKey("1330"))
				xShiftForVOE = xShiftsBySji.get("1330");
			Double yShiftForVOE = yShiftsBySji.get("1400");
			if(yShiftsBySji.containsKey("1330"))
				yShiftForVOE = yShiftsBySji.get("1330");
			// This skips the observation when neither the 1330 nor the 1400 shift was found.
			if(xShiftForVOE == null || yShiftForVOE == null) {
				System.err.println("shifts not understood, bailing on " + obsshort);
				continue;
			}
			
			String contents = "";
			String curGroup = "";
			boolean missingShift = false;
			// Gives up to five decimals with no trailing zeros or grouping. For example, 123.4 +
			// 1.23456789 = 124.63456789 formats as "124.63457", and 100.0 formats as "100".
			NumberFormat nf = new DecimalFormat("####.#####");
			BufferedReader read = new BufferedReader(new FileReader(voe));
			while(true) {
				String line = read.readLine();
				if(line == null) break;
				String writeLine = line;
				
				// A line such as <Group name="1400"> sets curGroup to "1400". Each following XCEN
				// and YCEN param is shifted with that SJI's value, so group names must match the
				// keys from tryDir.
				if(line.contains("<Group name")) {
					curGroup = line.trim().replace("<Group name=\"", "").replace("\">", "");
					System.out.println("changed cur group to " + curGroup);
				}
				if(line.contains("XCEN")) {
					String xcenFlagA = "<Param name=\"XCEN\" value=\"";
					String xcenFlagB = "\" />";
					// Strips the exact param prefix and suffix after trimming. Any other layout
					// leaves text that parseDouble rejects with NumberFormatException, which ends
					// the batch through the finally block.
					String valStr = line.trim().replace(xcenFlagA, "").replace(xcenFlagB, "");
					// Breaking here leaves contents partial, but the file is not written, so the
					// VOE stays as it was.
					if(!xShiftsBySji.containsKey(curGroup)) {
						System.err.println("missing shift for group " + curGroup);
						missingShift = true;
						break;
					}
					double shift = xShiftsBySji.get(curGroup);
					double origVal = Double.parseDouble(valStr);
					double newVal = origVal + shift;
					// replace swaps every occurrence of the value text in the line and keeps its
					// indentation. For example, "12.5" with a shift of -0.3 becomes "12.2".
					String replaceStr = line.replace(valStr, nf.format(newVal));
					System.out.println("would replace " + line + " with " + replaceStr);				
					writeLine = replaceStr;
				}
				if(line.contains("YCEN") ) {
					String ycenFlagA = "<Param name=\"YCEN\" value=\"";
					String ycenFlagB = "\" />";
					String valStr = line.trim().replace(ycenFlagA, "").replace(ycenFlagB, "");
					if(!yShiftsBySji.containsKey(curGroup)) {
						System.err.println("missing shift for group " + curGroup);
						missingShift = true;
						break;
					}
					double shift = yShiftsBySji.get(curGroup);
					double origVal = Double.parseDouble(valStr);
					double newVal = origVal + shift;
					String replaceStr = line.replace(valStr, nf.format(newVal));
					System.out.println("would replace " + line + " with " + replaceStr);		
					writeLine = replaceStr;
				}			
				// The namespaced VOE-level center always uses the chosen 1330-or-1400 shift,
				// whatever group is current.
				if(line.contains("telrevia:xCen")) {
					String xcenFlagA = "<telrevia:xCen>";
					String xcenFlagB = "</telrevia:xCen>";
					String valStr = line.trim().replace(xcenFlagA, "").replace(xcenFlagB, "");
					double origVal = Double.parseDouble(valStr);
					double newVal = origVal + xShiftForVOE;
					String replaceStr = line.replace(valStr, nf.format(newVal));
					System.out.println("would replace " + line + " with " + replaceStr);		
					writeLine = replaceStr;
				}
				if(line.contains("telrevia:yCen")) {
					String ycenFlagA = "<telrevia:yCen>";
					String ycenFlagB = "</telrevia:yCen>";
					String valStr = line.trim().replace(ycenFlagA, "").replace(ycenFlagB, "");
					String replaceStr;
					double origVal = Double.parseDouble(valStr);
					double newVal = origVal + yShiftForVOE;
					replaceStr = line.replace(valStr, nf.format(newVal));
					System.out.println("would replace " + line + " with " + replaceStr);	
					writeLine = replaceStr;
				}	
				// The whole file is rebuilt in memory, so the original is overwritten only after a
				// complete read with every shift found.
				contents += writeLine + "\n";
			}
			read.close();
			if(missingShift) {
				System.err.println("shifts not understood, bailing on " + obsshort);
				continue;
			}
			// FileWriter truncates the VOE. The backup made above is the only copy of the previous
			// content.
			BufferedWriter write = new BufferedWriter(new FileWriter(voe));
			write.write(contents);
			write.close();
			obsshorts.add(obsshort);
			updates.add("update iris_aiacorr_track set voe_updated = true where iris_obsshort = '" + obsshort + "'");			
			updates.add("update iris_aiacorr_track set cube_reset = true, cube_reset_time = '" + resetTimeStr + "' where iris_obsshort = '" + obsshort + "'");
			numDone++;
			if(numDone >= BATCHSIZE_VOE)
				break;
	    }
	    } finally {
	    // These run even after an exception, so rows whose VOE was already rewritten still get
	    // flagged and have their cubes reset.
	    obsshortsReset.addAll(obsshorts);

	    for(String u : updates) {
	    	hcr.executeUpdate(u);
	    }
	    }
	}

    /**
     * Prints per-SJI shifts for every test observation directory under the experiment tree,
     * without touching the database. Each directory name is used as the obsshort.
     */
    private void diagnoseTestSet() throws SQLException {
		// diagnose test set
		List<String> paths = new ArrayList<String>();
		recurseFillPaths(paths, new File("/irisa/data/level2_experiment_202004_iris_shift_aia/"));
		System.out.println("checking test obs: ");		
		for(String p : paths) {
			try {
				File f = new File(p);
				analyzeL2DirShiftaia(p, f.getName(), false, null, null);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (FitsException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts success when any SJI comment has the success prefix, including Middle lines, and
	 * failure only when a failure line appears and no success does. Shifts from non-Middle lines
	 * are parsed only to be printed. When markDbBooleans is set, the outcome is written with
	 * shiftaia forced false. The return value is the success flag alone.
	 */
	private boolean analyzeL2DirFullReproc(String path, String obsshort, boolean markDbBooleans) throws SQLException, IOException, FitsException {
		TreeMap<String, List<String>> sjiMap = ExtractIRISAIACorr.tryDir(path);
		boolean worked = false;
		boolean failed = false;
		PreparedStatement ps = conn.prepareStatement("update iris_aiacorr_track set shiftaia = false, aiacorr_applied = ? where iris_obsshort = ?"); 
		ps.setString(2, obsshort);
		for(String sji : sjiMap.keySet()) {
			List<String> comments = sjiMap.get(sji);
			for(String c : comments) {
				if(c.contains("Pointing corr. w/AIA correl (solar x,y):")) {
					worked = true;
					if(!c.contains("Middle")) {
						String shiftpart = c.replace("Pointing corr. w/AIA correl (solar x,y):", "");
						String[] parts = GenUtil.whitespaceSplit(shiftpart);
						// Only a split that gives exactly two tokens is read, as x then y. Any
						// other count leaves the shift unparsed.
						if(parts.length == 2) {
							System.out.println("got X-shift for " + sji + " of " + Double.parseDouble(parts[0]));
							System.out.println("got Y-shift for " + sji + " of " + Double.parseDouble(parts[1]));
						}
					}
				}
				if(c.contains("Pointing corr. w/AIA requested but not applied")) {
					failed = true;
				}
			}
		}
		if(markDbBooleans) {
			if(worked) {
				System.out.println("claiming success for " + path);
				ps.setBoolean(1, true);
				ps.executeUpdate();
			}
			else if(failed) {
				System.out.println("claiming failure for " + path);
				ps.setBoolean(1, false);
				ps.executeUpdate();
			}
		}
		else {
			if(worked) 
				System.out.println("claiming success for " + path);
			else if(failed) 
				System.out.println("claiming failure for " + path);			
		}
		return worked;
	}
	
	/**
	 * Same classification as analyzeL2DirFullReproc, but writes shiftaia true on either outcome.
	 * Non-Middle shifts go into the given maps, which may be null. A later non-Middle line for the
	 * same SJI overwrites the earlier value.
	 */
	private void analyzeL2DirShiftaia(String path, String obsshort, boolean markDbBooleans,
							TreeMap<String, Double> xShiftsBySji, TreeMap<String, Double> yShiftsBySji) throws IOException, FitsException, SQLException {
		TreeMap<String, List<String>> sjiMap = ExtractIRISAIACorr.tryDir(path);
		boolean worked = false;
		boolean failed = false;
		PreparedStatement ps = conn.prepareStatement("update iris_aiacorr_track set shiftaia = ?, aiacorr_applied = ? where iris_obsshort = ?"); 
		ps.setString(3, obsshort);
		for(String sji : sjiMap.keySet()) {
			List<String> comments = sjiMap.get(sji);
			for(String c : comments) {
				if(c.contains("Pointing corr. w/AIA correl (solar x,y):")) {
					worked = true;
					if(!c.contains("Middle")) {
						String shiftpart = c.replace("Pointing corr. w/AIA correl (solar x,y):", "");
						String[] parts = GenUtil.whitespaceSplit(shiftpart);
						if(parts.length == 2) {
							System.out.println("got X-shift for " + sji + " of " + Double.parseDouble(parts[0]));
							if(xShiftsBySji != null)
								xShiftsBySji.put(sji, Double.parseDouble(parts[0]));
							System.out.println("got Y-shift for " + sji + " of " + Double.parseDouble(parts[1]));
							if(yShiftsBySji != null)
								yShiftsBySji.put(sji, Double.parseDouble(parts[1]));
						}
					}
				}
				if(c.contains("Pointing corr. w/AIA requested but not applied")) {
					failed = true;
				}
			}
		}
		if(markDbBooleans) {
			if(worked) {
				System.out.println("claiming success for " + path);
				ps.setBoolean(1, true);
				ps.setBoolean(2, true);
				ps.executeUpdate();
			}
			else if(failed) {
				System.out.println("claiming failure for " + path);
				ps.setBoolean(1, true);
				ps.setBoolean(2, false);
				ps.executeUpdate();
			}
		}
	}
	
	/**
	 * Depth-first search. A directory whose name matches a test observation is added and not
	 * searched further. listFiles returns null for a non-directory, so f must be a directory, and
	 * only subdirectories are recursed into.
	 */
	private void recurseFillPaths(List<String> paths, File f) {
		for(String to : PrepLevel2TestSet.TEST_OBS) {
			if(f.getName().equals(to)) {
				paths.add(f.getAbsolutePath());
				return;
			}
		}
		File[] subdirs = f.listFiles();
		for(File s : subdirs) {
			if(s.isDirectory()) {
				recurseFillPaths(paths, s);
			}
		}
		
	}
	
	/**
	 * Date formats are initialized before the connection opens. Every formatter use later in the
	 * class depends on this having run.
	 */
	public ManageShiftaia() throws SQLException {
		HCRConsts.initDateFormats();
		conn = HCRConsts.connectHCR();
		hcr = conn.createStatement();
	}
	
	/**
	 * Copies the current center and prep version of each non-NRT IRIS voevent into its tracking
	 * row, along with the cited event id found through the event key. Rows that already have
	 * xcen_old are skipped. The statement is an update, so obsshorts without a tracking row are
	 * left unchanged.
	 */
	public void doInitialPopulation() throws SQLException {
		TreeSet<String> obsshortsSkip = new TreeSet<String>();
		ResultSet rs = hcr.executeQuery("select iris_obsshort from iris_aiacorr_track where xcen_old is not null");
		while(rs.next())
			obsshortsSkip.add(rs.getString(1));
		rs.close();
		PreparedStatement populate = conn.prepareStatement(
				"update iris_aiacorr_track set xcen_old = ? , ycen_old = ?, cited_voevent_id = ?, orig_iris_prep = ? where iris_obsshort = ?"); 
		PreparedStatement getPlanned = conn.prepareStatement(
				"select * from citations where \"eventKey\" = ? ");
		rs = hcr.executeQuery("select * from voevents where instrument = 'IRIS' and iris_obsshort is not null " + 
				"and \"parentUrl\" not ilike '%level2_nrt%'");
		while(rs.next()) {
			String obsshort = rs.getString("iris_obsshort");
			if(obsshortsSkip.contains(obsshort))
				continue;
			populate.setDouble(1, rs.getDouble("xCen"));
			populate.setDouble(2, rs.getDouble("yCen"));
			populate.setString(4, rs.getString("iris_prep_version"));
			populate.setString(5, obsshort);
			boolean gotPlanned = false;
			getPlanned.setInt(1, rs.getInt("eventKey"));
			ResultSet planned = getPlanned.executeQuery();
			if(planned.next()) {
				populate.setString(3, planned.getString("citedVOEventId"));
				gotPlanned = true;
			}
			planned.close();
			// Parameter 3 is set only when a citation exists, and the update runs only then. A
			// value left over from an earlier row is therefore never written.
			if(!gotPlanned) {
				System.out.println("warning - no planned event for " + obsshort);
			}
			else {
				populate.executeUpdate();
				System.out.println("finished population for " + obsshort);				
			}
		}
	}
}
