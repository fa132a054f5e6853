package com.telrevia.hcriris.pipeline;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

public class VOEventCrawler {
	public static boolean FLAG_PHIL_OLDRASTER = true;

	/**
	 * obspool is a tool used for manually requesting coverage and raster rebuilds.
	 * run these commands from the *base* of the obspool origination directory!
	 */
	public static boolean DO_OBSPOOL_METHOD_FORREDOS = false;

	public static String LOGSTASH_CUR = "CrashCompare1";

	private static String COV_REDO_DIR = "/sanhome/opsadmin/iriscovredos/";
	private static String RASTMOV_REDO_DIR = "/sanhome/opsadmin/irisRastMovRedos/";
	public static String CURDIRNAME = "/irisa/data/level122_pipeline/manual_redos/";

	public static SimpleDateFormat obsnameFormat = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
	public static SimpleDateFormat cmdFormat = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH:mm:ss");

	/**
	 * want to track the log files we've created so users can check if we've
	 * already called for a redo on a specific folder.
	 */
	private TreeSet<String> alreadyTriedCovLogs = new TreeSet<String>();

	/**
	 * Entries here switch matching observations to version 2.65, keyed by start-time_obsid.
	 */
	private TreeSet<String> specialCovShortPrepCondition = new TreeSet<String>();

	/**
	 * Returns true when the movie counts as complete. An old movie counts as complete only when
	 * its name lacks the folder's obsshort, and then an rm command for it is queued first.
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
					String[] parts = fullpath.split("/");
					// split yields an empty first element, so index 7 is the fourth directory
					// below /irisa/data/level2/.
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

		// Only the last line is checked, and any one of the three markers is enough. An empty file
		// leaves lastLine null and returns false.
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
		try {
			// get base dir
			String pre = pUrl.substring(0,pUrl.indexOf("/www/"));
			// get dir name
			String dir = pre.substring(pre.lastIndexOf("/")+1);
			// dir name looks like "20171019_023402_3860004711"
			int hinge = dir.lastIndexOf("_");
			// For "20171019_023402_3860004711" this splits into obsLong 3860004711 and start name
			// "20171019_023402".
			long obsLong = Long.parseLong(dir.substring(hinge+1));
			String startTimeDirName = dir.substring(0,hinge);
			return getNeededIrisPrepVersion(obsLong, startTimeDirName, dir);
		} catch(Exception e) {
			// Any malformed path, such as one with no "/www/" or a non-numeric id, falls back to
			// the lowest version instead of throwing.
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
		// NRT mode returns before any date rule is checked.
		if(isNrtMode)
			return "1.50";

		// Branches are tried top to bottom and the first match wins, so a newer cutoff has to sit
		// above the older ones. Plain string comparison orders correctly only because names use
		// the fixed-width, zero-padded yyyyMMdd_HHmmss form.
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

		// Only reached when no dated branch above matched. Keys use the start-time_obsid form, for
		// example "20171019_023402_3860004711".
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
			// Ids at or above 4200000000 skip the hundreds test and always count as having 1330.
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
		// With no log there is nothing to compare against, so the voe is kept. With no voe, one is
		// always wanted.
		if(mLog == null || !mLog.exists())
			return false;
		// if no previous voe, sure, make it?
		if(voe == null || !voe.exists())
			return true;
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

			// A log with no "Date: " line never marks the voe outdated. If a line is found but
			// does not parse, the ParseException propagates.
			if(mDate == null) {
				return false;
			}

			Date mDateDate = mDateFormat.parse(mDate);
			Date voeDate = HCRConsts.timeFormatDB.parse(bs.fileDateInDbFormat);

			// Any DCV file newer than the voe date forces a rebuild before the group checks run.
			if(dcvFits != null && dcvFits.size() > 0) {
				// if any DCV file was modified after the VOE, we want to regenerate.
				for(File dcv : dcvFits) {
					if(dcv.lastModified() > voeDate.getTime()) {
						System.out.println("flagging VOE outdated because before timestamp of " + dcv.getAbsolutePath());
						return true;
					}
				}

				// Each band is checked separately. A voe with only the 2796 group is still flagged
				// if a 2832 DCV file exists.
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

			// The voe is outdated only if its date is strictly earlier than the log date. Equal
			// times return false.
			return voeDate.before(mDateDate);
		}
	}



	private class RedoStruct {
		public String redoFn;
		public long obsid;
		public Date obsDate;
		public String obspoolName;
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

		// The trailing slash is stripped so the last split element is the directory name.
		if(fulldirpath.endsWith("/"))
			fulldirpath = fulldirpath.substring(0, fulldirpath.length()-1);

		String[] parts = fulldirpath.split("/");
		// get last component
		String fullname = parts[parts.length-1];

		rs.obspoolName = fullname;

		String justDate = null;
		try {
			// A name with no "_" makes substring throw, and the method returns null.
			justDate = fullname.substring(0,fullname.lastIndexOf("_"));
		} catch(Exception e){
			System.err.println("bad fullname?: " + fullname);
			return null;
		}
		String obsid = fullname.substring(fullname.lastIndexOf("_")+1);

		// A non-numeric id throws NumberFormatException here, and it is not caught.
		rs.obsid = Long.parseLong(obsid);

		// Example: prefix "redophilmovie_" with ".../20171019_023402_3860004711/" gives
		// "redophilmovie_20171019_023402_3860004711.pro".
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

		// Pre-scan so logs for directories outside needs are also listed and checked for recent
		// use.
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
						// One hour is 3,600,000 ms. A log touched more recently is still listed
						// but gets no new command.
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
		// obsshorts is matched to needs by index in sorted order. It must have at least as many
		// entries as needs, sorted the same way.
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

				// This set is compared against .pro names, not .log names.
				if(alreadyTriedCovLogs.contains(fileNameShort))
					continue;

				// fall back to one minute before the obs date if no planned start is found
				Date start = getStartFromPlannedEvent(tempRs.obsDate, tempRs.obsid);
				// The window runs from the planned start, or obsDate minus 60 s, to obsDate plus
				// 60 s.
				if(start == null) {
					start = new Date();
					start.setTime(tempRs.obsDate.getTime() - 60*1000);
				}

				Date end = new Date();
				end.setTime(tempRs.obsDate.getTime() + 60*1000);

				String fileContents = baseContents.replace("STARTTIME",cmdFormat.format(start)).replace("ENDTIME", cmdFormat.format(end));

				if(obsshortsAL != null)
					fileContents = fileContents.replace("OBSSHORT",obsshortsAL.get(i));

				String fileNameLog = (fileNameShort.replace(".pro", ".log"));

				File alreadyTried = new File(CURDIRNAME + File.separator + fileNameLog);
				if(alreadyTried.exists()) {
					existingLogs.add(fileNameLog);

					// skip logs touched within the last hour
					long logfileTime = alreadyTried.lastModified();
					Date now = new Date();
					if(now.getTime() - logfileTime < 3600*1000) {
						System.out.println("\n\nfound recently touched logfile " + alreadyTried.getAbsolutePath() + " so skipping");
						skipRecentLogs.add(fileNameLog);
					}
				}

				String fileName = REDO_DIR + fileNameShort;
				// The .pro file is written even when a recent log blanks the command.
				BufferedWriter write = new BufferedWriter(new FileWriter(fileName));
				write.write(fileContents);
				write.close();

				boolean alreadySlept = false;

				if(!thisIsRaster)
					System.out.println("");

				if(estForFiles != null && estForFiles.containsKey(dir))
					System.out.println(estForFiles.get(dir));

				String basicCmd = "ssw_batch " + fileNameShort + " " + fileNameLog;
				// A blanked command is still written to the scripts as an empty line.
				if(skipRecentLogs.contains(fileNameLog))
					basicCmd = "";

				if(DO_OBSPOOL_METHOD_FORREDOS){
					touchObspoolCmds.add("touch " + tempRs.obspoolName);
					mvObspoolCmds.add("mv error/" + tempRs.obspoolName + " requested/");
					mvObspoolCmds.add("mv finished/" + tempRs.obspoolName + " requested/");
					mvObspoolCmds.add("mv current/" + tempRs.obspoolName + " requested/");
				}

				// This is an exact string match, so REDO_DIR must include the trailing slash.
				if(REDO_DIR.equals(COV_REDO_DIR))  {
					System.out.println("rm " + dir + "/iris_coverage.inprogress");
					if(scriptwrite != null)
						scriptwrite.write("rm " + dir + "/iris_coverage.inprogress\n");
					if(unifedAutoScriptWriter != null)
						unifedAutoScriptWriter.write("rm " + dir + "/iris_coverage.inprogress\n");
				}

				if(REDO_DIR.contentEquals(RASTMOV_REDO_DIR) && basicCmd.contains("phil") && !basicCmd.contains("poke")){
					// put remove commands for the movie lock files
					if(skipRecentLogs.contains(fileNameLog))
						basicCmd = "";
					else {
						// Example: "redophilmovie_20171019_023402_3860004711.pro" yields the lock
						// file
						// irm_20171019_023402_3860004711/20171019_023402_3860004711_mutex_lockfile.txt.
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

				// Raster commands are echoed only for fewer than 25 needs, but they are always
				// written to the scripts. Once thisIsRaster is set, it stays set and suppresses
				// the summary below.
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

		if(!thisIsRaster) {
			if(DO_OBSPOOL_METHOD_FORREDOS) {
				System.out.println("alternate if already in an obspool: (run these from the obspool base, the folder above 'error', 'requested', 'current' etc \n");
				for(String s : mvObspoolCmds) {
					System.out.println(s);
				}
			}

			System.out.println("\n\nones already tried: ");
			for(String s : existingLogs) {
				// A log found in both the pre-scan and the main loop is listed twice.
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
			// USER must contain "opsadmin" in any case. Other users never see the rm commands.
			if(user != null && user.toLowerCase().contains("opsadmin")) {
				System.out.println("\n\n or just erase them, let auto redoers try again: ");
				for(String s : existingLogs) {
					String cmd = "rm -f " + CURDIRNAME + s;
					System.out.println(cmd);
				}
			}
		}

		// The caller's scriptwrite is closed here. unifedAutoScriptWriter is left open.
		if(scriptwrite != null)
			scriptwrite.close();
	}
	
	/**
	 * Ids in this set are kept out of the 2.87 branch for pre-20190601 observations.
	 */
	private TreeSet<Long> rasterlessCals = new TreeSet<Long>();

	/**
	 * This list holds "rm -f" commands queued by tryCheckPSMovComplete.
	 */
	private List<String> eraseWrongObsshortPhilMovies = new ArrayList<String>();

	private BufferedWriter unifedAutoScriptWriter;
}
