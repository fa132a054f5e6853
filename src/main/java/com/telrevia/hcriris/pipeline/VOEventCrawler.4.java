package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class VOEventCrawler {

	private static String BASEDIR = "/sanhome/data_ops/";
	public static DateFormat dirFormatUTC = new SimpleDateFormat("yyyy'/'MM'/'dd'/'");

	private Connection conn = null;

	private static boolean SKIPSSH = false;


	/**
	 * Returns expected obsdir paths for predicted IRIS plans that start strictly between curDate
	 * and finalCutoff and have no matching directory in dirsCheck. Plans already cited or listed
	 * in irisplans_without_data are excluded by the query.
	 */
	private TreeSet<String> findUnmatchedPlanDirs(Date curDate, Date finalCutoff, TreeSet<String> dirsCheck, String BASE_USE) throws SQLException, ParseException {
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

		// Names are expected as date_time_obsId. Names that don't parse are logged and skipped.
		// Because the map is keyed by time, directories sharing one start time keep only the last
		// obsId put.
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
			String dirFromDb = BASE_USE + dirFormatUTC.format(startTimeDb) + HCRConsts.irisObsdirFormat.format(startTimeDb) + "_" + obsIdStrDb;
			System.out.println("considering from unmatched planning in HCR: " + dirFromDb);

			boolean addThis = true;
			// A plan counts as matched if the nearest directory at or after its start time, or at
			// or before it, has the same obsId and starts within 5 minutes. Checking both
			// neighbours catches directories stamped slightly before or after the plan.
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
		return answer;
	}


	/**
	 * Start dates of running jobs. Hourly cron jobs and exact reprocessing jobs are kept apart.
	 */
	private class RunningJobDates {
		public List<Date> cronHourly = new ArrayList<Date>();
		public List<Date> reprocExact = new ArrayList<Date>();
		public void addAll(RunningJobDates other) {
			cronHourly.addAll(other.cronHourly);
			reprocExact.addAll(other.reprocExact);
		}
	}

	/**
	 * Combines ps output from each listed host with the non-executable cron logs under the
	 * level122 pipeline directory.
	 */
	private RunningJobDates getRunningJobDates() throws UnknownHostException{ 
		RunningJobDates retVal = new RunningJobDates();
		// SKIPSSH is static, so once set it stays true for every later call. A missing USER
		// variable throws, and the catch ignores it.
		try{ if (System.getenv("USER").equals("data_ops")) SKIPSSH=true; } catch (Exception e) {}
		if (InetAddress.getLocalHost().getHostName().contains("xema")) SKIPSSH = true;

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

	private RunningJobDates getRunningJobDatesPipelineCronLogs() {
		String basedir = "/irisa/data/level122_pipeline/";
		RunningJobDates retval = new RunningJobDates();
		File [] dirs = new File(basedir).listFiles();
		for(File f : dirs) {
			// Only l12l2* subdirectories are scanned.
			if (f.isDirectory() && f.getName().startsWith("l12l2")){
				File [] logs = f.listFiles( new LogFilter());
				for (File l: logs) {
					// logs without execute permission count as running jobs
					if (!l.canExecute()) {
						System.out.println("got non-exec file: "  + l.getAbsolutePath());
						try {
							String fullname = l.getAbsolutePath();
							// The last 21 characters minus ".pro.log" (8 characters) leave a
							// 13-character timestamp for samCmdFormat.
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

	private RunningJobDates getRunningJobDates(String uname, String host) {
		RunningJobDates retVal = new RunningJobDates();
		String hostUpper = host.substring(0,1).toUpperCase() + host.substring(1);
		// 15 * 60 * 1000 = 900,000 ms. Cached listings older than this are ignored.
		long timeThreshTakeFile = 15 * 60 * 1000; //15 minutes
		String [] localFiles = {BASEDIR + host + "Ps.txt",  "/sanhome/data_ops/lsof_redotrack/" + hostUpper + "CronList.txt"};
		System.out.println("trying local file first");
		String cmd = "ssh " + host + " ps -fu" + uname;
		if (host == null) cmd = " ps -fu" + uname;		

		boolean gotFromFile = false;
		System.out.println(cmd + " > " + localFiles[0]);
		List<String> jobLines = new ArrayList<String>();;
		for (String s : localFiles) {	
			try{ 		
				System.out.println("trying to read from " + s);

				File cached = new File(s);
				Date threshDate = new Date();
				threshDate.setTime(threshDate.getTime() - timeThreshTakeFile);

				if (!cached.exists())
					System.out.println("can't find it");
				// The first listing that exists and is fresh wins. Later files are not read.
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

		// ssh runs only when no fresh cached listing was found. A failed command is ignored and
		// leaves jobLines empty.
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
			// Lines from tail, more or less only view a log whose name contains a job flag, so
			// they are not counted as running jobs.
			if (j.contains("tail ") || j.contains("more ") || j.contains("less ")){
				System.out.println("skipping " + j + " because looks like a more/less/tail on host " + host);
				continue;
			}  

			for (String p : GenUtil.whitespaceSplit(j) ) {
				for (String poolFlag: irisObspoolFlags) {
					if (p.contains(poolFlag) && p.endsWith(".pro") ) {
						System.out.println("found reproc job: " + p);
						// The text after the pool flag, minus ".pro", is date_obsId. Cutting at
						// the last underscore leaves the obsdir date.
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
					if (p == null || !p.contains(irisFlag))
						continue;
					// 6 * 3600 * 1000 = 21,600,000 ms. A stale log is only reported; its date is
					// still collected below.
					int threshHrs = 6;

					if (p.startsWith("/")) {						
						//allow this - if nohup logfile is old and dead process, check the write time of the file
						try{
							File f = new File(p);
							if (f.exists()) {
								long curTime = (new Date()).getTime();
								long fileTime = f.lastModified();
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
					String temp = p.substring(ind1).replace(".pro", "").replace(".log", "");
					if (temp.startsWith("hcr_"))
						temp = temp.replace("hcr_", "");
					temp = temp.replace("force_", "");
					String dateStr = temp.replace(irisFlag, "");
					dateStr = dateStr.replace("reproc_", "");

					System.out.println("parsed bit " + dateStr);

					// 240 hours is 10 days. This is a string comparison on samCmdFormat text.
					// Dates after the boundary go to cronHourly even when the name contains
					// "reproc".
					Date reprocBoundDate = new Date(); reprocBoundDate.setTime(reprocBoundDate.getTime() - 240L * 60L * 60L * 1000L);
					String reprocBoundary = HCRConsts.samCmdFormat.format(reprocBoundDate);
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
	 * A null entry or a null obsId never matches.
	 */
	private boolean matchEntry(Map.Entry<Date, String> floorEntry, Date startTimeDb, String obsIdStrDb) {
		if (floorEntry == null)
			return false;
		if (floorEntry.getValue() == null)
			return false;

		if (!floorEntry.getValue().equals(obsIdStrDb))
			return false;
		// use 5 minute overlaps
		final long TIME_THRESH = 5 * 60 * 1000;
		
		// The difference must be strictly less than 300,000 ms (5 minutes).
		long diffAbs = Math.abs(floorEntry.getKey().getTime() - startTimeDb.getTime());
		if (diffAbs < TIME_THRESH)
			return true;
		return false;
	}

	private TreeSet<String> findAllObsdirPaths(Date curDate, Date endDate, String base) {
		TreeSet<String> dirsCheck = new TreeSet<String>();
		// Advances the caller's curDate in place, one day at a time. endDate's day is included,
		// and curDate ends one day past endDate.
		for (;!curDate.after(endDate); curDate.setTime(curDate.getTime()+86400000L)) {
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

	private void checkAgainstCompressed(List<String> dirsCheck) throws SQLException {
		List<String> sqlone = new ArrayList<String>();
		List<String> sqltwo = new ArrayList<String>();
		List<String> missing = new ArrayList<String>();
		List<String> old = new ArrayList<String>();
		System.out.println("reprocess crashed but old compressed exists for ");
		for (String dir: dirsCheck){
			File [] mLogs = new File(dir).listFiles(new MartinLogFilter());
			// Directories with no log from MartinLogFilter are only printed when a compressed log
			// exists. They are never added to the missing or old lists.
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
				// Only the first matching log is compared. A compress.log older than it marks the
				// compressed copy out of date.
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
	 * Two obsdir names are close duplicates when their obsIds are equal and their start times
	 * differ by less than 5 minutes. For obsId 3640511704 the limit is 1 minute. Names that don't
	 * parse give false.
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
	private void filterExtraSlashes(TreeSet<String> obsDirs){
		TreeSet<String> dirsCheckClean = new TreeSet<String>();
		for (String s : obsDirs) {
			String b = s;
			// A single replaceAll turns "///" into "//", so it repeats until no double slash is
			// left. Paths that become equal collapse into one entry.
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


}
