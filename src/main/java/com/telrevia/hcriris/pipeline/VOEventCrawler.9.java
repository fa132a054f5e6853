package com.telrevia.hcriris.pipeline;
import com.telrevia.solarb.HCRConsts;
import java.io.BufferedWriter;
import java.io.File;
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
 * Crawls the IRIS pipeline output directories for voevent files and
 * maintains the related paths and HCR DB entries.
 */
public class VOEventCrawler {
	private static String BASEDIR = "/sanhome/data_ops/";
	/**
	 * The quoted slashes give paths like "2013/07/14/", ending in "/", so names are appended
	 * directly.
	 */
	public static DateFormat dirFormat = new SimpleDateFormat(
			"yyyy'/'MM'/'dd'/'");
	private Statement hcr;

	private static String DESTDIR = "/Users/opsuser/IrisEventsRelease/Regular/";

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

				for (File check : recentChecks) {
					if (!check.exists()) {
						continue;
					}
					// An obs dir is kept if any of www/, raster/ or irm_raster/ changed within
					// five days. Missing folders are skipped, and if none is recent the obs is
					// left out entirely.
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

	public DateFormat startFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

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
				// Each loop starts at 12:00 and steps 86,400,000 ms. A one-hour clock shift moves
				// that to 11:00 or 13:00, which is still the same calendar day, so no day dir is
				// skipped or repeated.
				curDate.setTime(curDate.getTime() + 86400 * 1000);
				continue;
			}

			System.out.println(path1);

			String[] obsdirs = f1.list();
			if (obsdirs == null) {
				curDate.setTime(curDate.getTime() + 86400 * 1000);
				continue;
			}

			for (String obsdir : obsdirs) {
				String www = path1 + obsdir + "/www/";
				File wwwf = new File(www);
				String[] voes = wwwf.list(new VOEIrisFilter());
				if (voes != null && voes.length > 0) {
					// Only the first VOEvent listed per obs is copied. The listing order is not
					// defined.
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
			curDate.setTime(curDate.getTime() + 86400 * 1000);
		}
		System.out.println("found " + found.size() + " total");

	}

	public static final String[] NRT_PATHS_TO_CHECK = { "/irisa/data/level2_nrt/" };

	public static final String[] NRT_PATHS_TO_CHECK_FOREMPTY = {
			"/irisa/data/level2_nrt/", "/irisa/data/level2_nrt_compressed/" };

	public static final String DELSCRIPT = "/sanhome/opsuser/CleanupIRISNRTScript";
	public static final String DELSCRIPT2 = "/sanhome/opsuser/CleanupIRISNRTScript2";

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

				curDate.setTime(curDate.getTime() + 86400 * 1000);
			}
			System.out.println("found " + dirsCheck.size()
					+ " dirs w/o VOE up through " + curDate);

			for (String d : dirsCheck) {
				PipelineObs po = new PipelineObs(new File(d));
				// A non-empty error log marks a crashed NRT run, and the run is slated for
				// deletion without checking level2.
				if (po.errLogContents != null && po.errLogContents.length() > 0) {
					toDel.add(d);
					System.out.println("slating NRT " + d
							+ " for deletion because of crash ");
				} else {
					// Swaps the NRT root for the level2 root to find the final run of the same
					// obs. The NRT run is only dropped when that final run has no error log and
					// has a Martin log.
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
				curDate.setTime(curDate.getTime() + 86400 * 1000);
			}

			for (File f : found) {

				PipelineObs bs = makeStructOldVoeOnly(f);
				if (bs == null) {
					System.err.println("parse/choke error on "
							+ f.getAbsolutePath() + " - ignoring");
					continue;
				}
				// A path is dropped only when the DB entry is newer than the file. A null dbDate
				// always keeps the file.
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
					// Cuts the path just before "www/", so the whole obs dir goes, e.g.
					// ".../level2_nrt/2014/01/02/obsX/www/a.xml" becomes "rm -rf
					// .../level2_nrt/2014/01/02/obsX/".
					String delCmd = "rm -rf "
							+ f.getAbsolutePath().substring(
									0,
									f.getAbsolutePath().indexOf("www/"));
					delCmds.add(delCmd);

					// The compressed twin has the same layout under level2_nrt_compressed, so the
					// same command with the root swapped removes it.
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

		// Empty-dir commands are written before the superseded-path commands. The script is only
		// written and made executable here, not run.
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

		TreeSet<String> allUrlEnds = new TreeSet<String>();

		Connection closeme = HCRConsts.connectHCR();
		Statement tempS = closeme.createStatement();
		ResultSet rs = tempS
				.executeQuery("select distinct comp_data_url from groups_new");
		while (rs.next()) {
			String temp = rs.getString(1);
			// Only the file name after the last "/" is kept. A disk file counts as linked if any
			// DB URL ends in the same name, whatever its directory.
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

			// SST cubes and SJI_5000/SJI_1600 cubes are never scheduled for deletion, even when
			// unlinked.
			if (locName.contains("SST")){
				System.out.println("skipping SST cube "+absPath);
				continue;	
			}
			if (locName.contains("SJI_5000") || locName.contains("SJI_1600") ) {
				System.out.println("skipping non-std SJI cube "+absPath);
				continue;
			}
			
			// Every unlinked file has its DB compression flags reset, even when it is too young to
			// delete.
			if (!allUrlEnds.contains(locName)) {
				File f = new File(absPath);
				// Files changed in the last five days are kept, since a compression still running
				// would not yet be in the DB.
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

		// The file is written either way; it is only made executable when it holds at least one
		// delete.
		if (countToDelete > 0 || absPathsWithoutAnyRealFilesOrSubfolders.size() > 0) {
			Runtime.getRuntime().exec("chmod 755 " + destFile);
			System.out.println(destFile);
		}
		
		System.out.println("\n\n\n***All Basically Empty Paths***\n\n\n");

		// delete all empty paths found
		for(String path : absPathsWithoutAnyRealFilesOrSubfolders){
			// Empty paths are appended after the file deletes, so they come last in the script.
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

    	// When no obs name can be derived from the path, no DB rows are touched.
    	String obsShort = obsShortFromPath(absPath);
    	if(obsShort!=null){
    		
    		// Resets every voevents row whose parentUrl contains obsShort, case-insensitively. A
    		// short fragment can match several observations.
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
    		// Any exception here is discarded, so the caller continues whether or not the rows
    		// changed.
    		hcr.executeQuery(brute);
}catch(Exception e){}
    }
	}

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

			// Only a dir with exactly one Martin log is compared. None or several is reported and
			// skipped.
			if (mLog != null && mLog.length == 1) {
				long t2 = mLog[0].lastModified();
				// Compressed output older than the Martin log was made from an earlier run, so its
				// flags are reset to force recompression.
				if (t1 < t2) {
					System.out.println("found old compressed:  " + compPath);

					// e.g. ".../level2_compressed/2014/01/02/obsX/compress.log" gives
					// "2014/01/02/obsX/".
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

		Statement recomp = HCRConsts.connectHCR().createStatement();
		for (String u : updates) {
			System.out.println(u);
			recomp.executeUpdate(u);
		}

	}

	// Used for holding paths with no files - useful for deleting empty paths after removing all .gz files
	private TreeSet<String> absPathsWithoutAnyRealFilesOrSubfolders = new TreeSet<String>();

	/**
	 * The empty-path set grows across calls and is never cleared, so earlier scans stay in it.
	 */
	private void recFindWithEndings(File dir, TreeSet<String> allFound,
			List<String> endings) {
		// Counts matching files and subdirectories only. A dir holding just other file types is
		// recorded as basically empty.
		int countRealFilesPlusFolders = 0;
		File[] fs = dir.listFiles();

		if(fs==null){
			// A null listing (not a dir, or unreadable) is also recorded as empty, including the
			// start path itself.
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
