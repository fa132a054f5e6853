package com.telrevia.hcriris.pipeline;
import com.telrevia.hcriris.FOVStruct;
import com.telrevia.hcriris.MakePointingImages;
import com.telrevia.search.SearchConfig;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

public class VOEventCrawler {
	private static String DONEBOOKMARKNEW;

	public static boolean REDO_L2_IFNEED_COVERAGE = false;
	public static String AUTO_ALL_SCRIPT = "/sanhome/data_ops/AutoIRISRedoScript";

	private static String REDODELSCRIPT;
	private static String REMOVE_PHIL_WRONGDIR_SCRIPT;

	public static String L2_REDO_DIR = "/sanhome/jdoe/irislev2redos/";
	public static String CURDIRNAME = "/irisa/data/level122_pipeline/manual_redos/";
	public static boolean PRINT_DELETES = false;

	public static boolean CHECK_PREPDIRS = true; // if that is true, remake any empty prep directories

	private boolean checkingCropidZero = false;
	private List<String> noAPCIssues = new ArrayList<String>();

	private boolean dcvMarkGoodMode = false;

	private boolean isReprocMode = false;
	private boolean checkOldIrisPrep = true;

	private TreeSet<Long> goodCalibObsids = new TreeSet<Long>();
	private TreeSet<Long> rasterlessCals = new TreeSet<Long>();

	private TreeSet<Long> noRasterMovieObs = new TreeSet<Long>();
	private TreeSet<Long> onlyPhilRasterProbably = new TreeSet<Long>();

	private List<String> badTimeStarts; // list of bad time starts
	private List<String> badTimeEnds; // list of bad time ends

	private List<String> badRasterDirsSam;
	private List<String> badRasterDirsPhil;

	private FindMissingGroups groupFind;
	private TreeSet<Long> noAiacorrCals;
	private TreeSet<Long> noSjiCals;
	private Statement hcr;
	private TreeSet<String> knownAPCIssue;

	private List<String> recheckCloseDuplicates = new ArrayList<String>();

	private static boolean SKIPCALS = true;

	private static boolean TRYALLCALS = false;

	private double mLogMisingThreshold = 0.005; // fraction of expected files (per the L2 log) that must be missing
												// in order to redo L2
												
	private List<String> eraseWrongObsshortPhilMovies = new ArrayList<String>();
	private BufferedWriter unifedAutoScriptWriter;

	/**
	 * Holds the values for one redo file, its name and the observation it refers to.
	 */
	private class RedoStruct {
		public String redoFn;
		public long obsid;
		public Date obsDate;
		public String obspoolName;
	}

	public DateFormat startFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/**
	 * Sorts each observation directory into redo lists (L2, coverage, raster movies, DCV) and
	 * writes the matching scripts; nrt switches to the NRT redo writers and skips the DCV and
	 * prep-dir checks.
	 */
	private void checkDirPaths(TreeSet<String> obsDirs, boolean nrt) throws ParseException, IOException, SQLException {

		// Only the data_ops account writes the unified script; FileWriter truncates any earlier
		// AUTO_ALL_SCRIPT.
		String user = System.getenv("USER").toLowerCase();
		if (user.equals("data_ops")) {
			unifedAutoScriptWriter = new BufferedWriter(new FileWriter(AUTO_ALL_SCRIPT));
			unifedAutoScriptWriter.write("#!/bin/tcsh\n\n");
		}

		// Paths are normalized before running jobs are removed and before any substring on the
		// last "/".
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
		
		ArrayList<String> allGoods = new ArrayList<String>();
		allGoods.addAll(obsDirs);
		
		ArrayList<String> removePhilWrongDir=new ArrayList<String>();

		ArrayList<String> toRemove = new ArrayList<String>();
		for (String d : obsDirs) {
			String subPart = d.substring(d.lastIndexOf("/") + 1);
			for (int i = 0; i < badTimeStarts.size(); i++) {
				// Directory names start with yyyyMMdd_HHmmss, so plain string comparison orders
				// them by time; both bounds are exclusive, and badTimeStarts and badTimeEnds are
				// paired by index, so they must be the same length.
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
		// Removal happens after the loop because taking entries out of the TreeSet while iterating
		// it would throw ConcurrentModificationException.
		obsDirs.removeAll(toRemove);
		System.out.println("done bad time check - if rm commands above that's what they are from");

		// Both members of every close pair are recorded, and the later redo listings warn about
		// them.
		TreeSet<String> closeDuplicates = new TreeSet<String>();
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
			// The obsid is the text after the last underscore, e.g.
			// ".../20140101_000000_3620106129" gives 3620106129; non-numeric text throws, is
			// caught below and the directory is skipped.
			String obsid = d.substring(d.lastIndexOf("_") + 1).replaceAll("/", "");

			boolean badObsid = false;

			try {

				obsLong = Long.parseLong(obsid);

				// Obsids outside 3400000000..4200000000 (exclusive) are treated as calibrations;
				// they are skipped when SKIPCALS is set unless listed in goodCalibObsids, and
				// TRYALLCALS overrides both.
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
				// An absent directory with a close duplicate is skipped, since the other directory
				// may be the same observation; without one it gets a full L2 redo.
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

			// A missing iris_prep version is only logged here; the version check further down
			// queues the redo.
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

			// listFiles returns null when the path is not a readable directory, which is treated
			// as an empty result needing L2.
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
			long minModTimeDelta = Long.MAX_VALUE;
			// 3,600,000 ms.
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
				if (abs.contains(".log")) {
					foundMLog = true;
					mLog = new File(abs);
				}
				if (abs.contains("www") && !abs.contains("wwwhinode") && !abs.contains("wwwaia")) {
					foundWWW = true;
					wwwFile = ff;
					File[] voeIris = ff.listFiles(new VOEIrisFilter());

					if (voeIris != null && voeIris.length > 0) {
						foundVOE = true;
						voe = voeIris[0];
						// Several VOE files may exist; the most recently modified one is kept.
						for (int fff = 1; fff < voeIris.length; fff++) {
							if (voeIris[fff].lastModified() > voe.lastModified()) {
								voe = voeIris[fff];
							}
						}

					}
				}
			}

			// A .log next to an error log is queued for deletion so the next run will not count
			// the directory as completed.
			if (foundMLog && foundErr) {
				logRemoves.add("rm -f " + mLog.getAbsolutePath());
				System.out.println("Tobin expected/found/missing: " + po.mLogFilesExpected + " " + po.mLogFilesFound
						+ " " + po.mLogFilesMissing);
			}

			if (foundMLog && po.mLogFilesUnused > 0) {
				System.out.println("Tobin log says " + po.mLogFilesUnused + " files unused");
			}

			// On the host "dune" a missing log is not treated as failure; the directory is only
			// listed for a manual check and skipped unless an error log was also found.
			if (!foundMLog && po.hostName != null && po.hostName.equals("dune")) {
				foundMLog = true;
				System.out.println("Passing: " + d + " - no Tobin-log but on a machine with unreliable lsof (dune, karmeliet), check running jobs.  To clear:\n rm -rf " + d + File.separator + "l12l2_pipeline.info");
			
				allDuneOrKarms.add(d);
				if (!foundErr)
					continue;
			}
			
			if(!foundMLog && minModTimeDelta < deltaThresh) {
				foundMLog = true;
				System.out.println("Option to pass: " + d + " - no Tobin-log but recent writes, maybe in progress?");
			}

			// Directories passed on the "dune" rule and rasterless calibrations are exempt from
			// needing the first raster file.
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
			// Branch order matters: missing versions, then the cropid check, then count
			// mismatches, then www/VOE presence, and only a directory passing all of these gets
			// DCV and VOE age checks. No log or an error log falls to the final else and gets L2.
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
						String u = "insert into cropid_zero_iris VALUES ('" + d + "')";
						System.out.println(u);
						PreparedStatement insertStmt = hcr.getConnection()
								.prepareStatement("insert into cropid_zero_iris VALUES (?)");
						insertStmt.setString(1, d);
						insertStmt.executeUpdate();
						insertStmt.close();
					} catch (Exception e) {
						// A duplicate key means the directory was already recorded by an earlier
						// run, so that error is ignored.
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
					System.out.println("Redoing " + d
							+ " because L2 code missing significantly more files than L0 checker - ");
					System.out.println("Tobin expected/found/missing: " + po.mLogFilesExpected + " "
							+ po.mLogFilesFound + " " + po.mLogFilesMissing);
					System.out.println("Greta found/missing: " + po.luciaFoundFiles + " " + po.luciaMissingFiles);
					// Directories in knownAPCIssue only get logged; the pulls are still queued.
					if (knownAPCIssue.contains(d))
						System.out.println(
								"*** Actually excluding from redo list - think it is a known APC fail.  If you're sure it should be redone, erase the .log and go again ***");
					else {
						needL2.add(d);
						needL2FromCount.add(d);
						thisDirAllGood = false;
					}
					DateFormat jsocF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					jsocF.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date time = parseDateObsdir(d);
					// Queues four consecutive 4-hour level-1 pulls starting at the obs directory
					// time, formatted in UTC, covering 16 hours; `time` is advanced in place.
					for (int i = 0; i < 4; i++) {
						String pullcmd = "dsinp='iris.lev1[" + jsocF.format(time) + "Z/4h]' pathout=/irisa/data/level1 -o -c skip=1 prefix=iris\n";
						pulls.add(pullcmd);
						time.setTime(time.getTime() + 4 * 3600 * 1000);

					}
					
				} else if (!foundWWW || (!foundVOE && !noSjiCals.contains(obsLong))) {
					System.out.println("need cov because no www or VOE: " + d);
					needCov.add(d);
					thisDirAllGood = false;
				} else {
					List<File> dcvFits = new ArrayList<File>();
					boolean shouldHaveDcv = false;
					if (!nrt && obsLong > 3400000000L && obsLong < 4200000000L && (sji2796 != null || sji2832 != null)
							&& (SearchConfig.decompObsWheel(4, obsLong) == 0)) {
						shouldHaveDcv = true;
					}
					if (shouldHaveDcv) {
						String obsshort = f.getName();
						// DCV is only expected for non-NRT science obsids with a 2796 or 2832 SJI
						// file and a zero wheel value.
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
					
					
					if (voeOutdated(mLog, voe, dcvFits)) {
						Date time = parseDateObsdir(d);
						Date thresh = HCRConsts.irisObsdirFormat.parse("20190601_000000");
						String obsshort = po.obsdirShort;
						// Obs directories before 20190601 not listed as bad for the www/raster
						// movie get only a raster movie redo instead of a coverage redo.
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
				needL2.add(d);
				thisDirAllGood = false;
			}

			// Added for every directory reaching this point and removed again below when the APC
			// count is missing on an old enough directory.
			noAPCIssues.add(foldershort);

			if (po.luciaFoundFiles <= 0) {
				Date now = new Date();
				now.setTime(now.getTime() - 1000 * 60 * 60 * 24 * 3);
				if (d.compareTo(startFormat.format(now)) < 0 && (foldershort.compareTo("20140609") > 0 || po.mLogFilesMissing > 5)) {
					System.err.println("cannot find APC for " + d + "; Tobin-log found/expected "
							+ po.mLogFilesFound + " / " + po.mLogFilesExpected + " ; missing " + po.mLogFilesMissing);
					noAPCIssues.remove(foldershort);
				}

				// Example: 850 found of 1000 expected gives 0.85, which passes the 0.80 limit but
				// fails the NRT limit of 0.95. With zero expected the ratio is NaN or infinite,
				// and the comparison below is then false, so no redo.
				double martinRatio = 1.0 * po.mLogFilesFound / po.mLogFilesExpected;
				double martinRatioThreshRedoAnyways = .80;
				// if it is NRT
				if (nrt) {
					martinRatioThreshRedoAnyways = 0.95;
				}
				// Only directories named after 20230126_120000 are redone on a low log ratio.
				if (martinRatio < martinRatioThreshRedoAnyways && foldershort.compareTo("20230126_120000") > 0) {
					System.out.println("no APC count but Tobin count of " + po.mLogFilesFound + " / "
							+ po.mLogFilesExpected + " so redoing");
					needL2.add(d);
					thisDirAllGood = false;
				}

			}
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

					// Every "level2" in the path becomes "prep", e.g.
					// "/x/level2/20200101_000000_3620106129" gives
					// "/x/prep/20200101_000000_3620106129/".
					String prepDir = d.replace("level2", "prep") + File.separator;
					String obsfits = prepDir + "obsfits.genx";
					File obsFitsF = new File(obsfits);
					if (!obsFitsF.exists() || obsFitsF.length() == 0) {
						// Above 40000 files a missing or empty obsfits.genx is logged but not
						// redone.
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
						String[] subFolders = { "aiacorr", "wavecorr", "fid" };
						for (String s : subFolders) {
							// aiacorr is not required without SJI 1400, after 20200726, or for
							// obsids in noAiacorrCals; wavecorr is not required for rasterless
							// calibrations.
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

			// Raster movie checks only run when no L2 or coverage redo is already queued, and
			// never for obsids in noRasterMovieObs.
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

				if (!skipSamBadList) {
					File rasterDir = new File(wwwFile.getAbsolutePath() + File.separator + "raster");
					if (!rasterDir.exists()) {
						needRasterSam = true;
						System.out.println("redoing Rowan-raster for " + d + " because folder "
								+ rasterDir.getAbsolutePath() + " DNE");
					} else {
						String[] rasterC = rasterDir.list();
						// Fewer than 10 entries counts as mostly empty.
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

								Date startThresh = HCRConsts.irisObsdirFormat.parse("20230329_000000");
								Date endThresh = HCRConsts.irisObsdirFormat.parse("20230601_000000");
								// Only mp4 files written between 20230329 and 20230601 are
								// checked, and only sit-and-stare obs (RASTER_FOVX of 0) are
								// flagged; a failed metadata query leaves the movie as it is.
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
								// Obsids strictly between 3400000000 and 3600000000 with an mp4
								// older than the threshold get a movie redo.
								if (obsLong > 3400000000L && obsLong < 3600000000L
										&& actualMp4.lastModified() < threshDateRandolfFix.getTime()) {
									System.out.println("flagging " + d
											+ " for Rowan-movie-redo for v34 and old code version");
									needRasterSam = true;
								}

							}
						}
					}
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
							// From 50000 files up, a missing raster URL in the VOE is tolerated.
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
							
							// Any irm_raster file whose name lacks the folder short name is queued
							// for an rm in REMOVE_PHIL_WRONGDIR_SCRIPT.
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
									foundMp4 = tryCheckPSMovComplete(new File(absPath));
									// flag the PS raster for a rerun if it is older than the L2 log
									if (foundMp4 && foldershort.compareTo("2025807") > 0) {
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

						// All three auxiliary images must exist and be non-empty, or the
						// irm_raster movie is remade.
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
								// A valid URL must contain the folder short name at least twice;
								// replaceFirst treats it as a regex, which matches literally only
								// while folder names contain no regex metacharacters.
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

				// Only one list gets each directory: a remake of both movies outranks a single
				// remake, and any remake outranks a VOE poke.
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

			if (thisDirAllGood) {
				markDCVAllGood.add(f.getName());
			}

		}
		
		if(dcvMarkGoodMode) {
			for(String o: markDCVAllGood) {
				System.out.println("would mark dcv-good:  "+o);
				try {
					String cmd = "touch /sanhome/data_ops/obspool_dcv_coverage/checked_all_good/"+o;
					Runtime.getRuntime().exec(cmd);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}

		// With REDO_L2_IFNEED_COVERAGE set, every coverage redo is raised to a full L2 redo.
		if (REDO_L2_IFNEED_COVERAGE) {
			needL2.addAll(needCov);
		}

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

			if (nrt) {
				makeNRTRedos(needL2);
				makeCovRedos(needCov, true, false);

				if (needRasterMovBoth.size() > 0)
					makeDualRasterMovieRedos(needRasterMovBoth, nrt, false);

				// A directory already in the dual list is not also redone as irm_raster-only.
				needRasterMovJustPhil.removeAll(needRasterMovBoth);
				if (needRasterMovJustPhil.size() > 0 || eraseWrongObsshortPhilMovies.size() > 0)
					makeRasterMovieJustPhilRedos(needRasterMovJustPhil, nrt);
			} else {

				makeL2Redos(needL2,allDuneOrKarms);

				makeCovRedos(needCov, nrt, false);
				// allGoods ends up holding directories with no L2 or coverage redo; PRINT_DELETES
				// writes rm lines for their old redo files.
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

				// This runs after the overlap removal above, so these directories are intended to
				// end up in both the dual list and the irm_raster-only list.
				for (String fullDir : needRasterMovBoth) {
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
			for (String fulldir : allGoods) {
				// write rm for both the l2 and the cov redo files
				RedoStruct l2 = makeRedoFilename("redol2_", fulldir);
				RedoStruct cov = makeRedoFilename("redocov_", fulldir);
				// A null RedoStruct means no redo filename could be made for that directory, so no
				// rm line is written for it.
				if(l2!=null)write.write("\nrm " + CURDIRNAME + l2.redoFn);
				if(cov!=null)write.write("\nrm " + CURDIRNAME + "coverage/" + cov.redoFn);

			}
			write.close();
			Runtime.getRuntime().exec("chmod 755 " + REDODELSCRIPT);

		}

		if (pulls.size() > 0) {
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
		
		// VOE ingest checks run only after every redo script has been written.
		try {
			checkAndIngestVOE(voeCheckIngest);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println("to edit bookmark:");
		System.out.println("emacs -nw "+DONEBOOKMARKNEW);

		// Closing first flushes the buffered script before chmod makes it executable.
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


}
