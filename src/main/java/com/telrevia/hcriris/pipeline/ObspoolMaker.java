/*
 * Builds lists of job or observation names for a folder-based job pool and prints or writes the
 * shell and IDL steps that feed and repair that pool. Each job is an empty marker file that moves
 * between requested, current, error and finished subfolders, with a logs folder beside them. With
 * no arguments, main queries the HCR database for AIA/HMI cutout job ids, writes them to
 * SRCFILE_FOR_POOL and prints setup steps; getNamesToRunOn then reads that file back, drops names
 * the pool already holds, touches markers in TEMPLOC and spreads IDL calls over NUMTHREADS batch
 * scripts. The argument "retry" builds per-job retry scripts instead, and any other first argument
 * names a pool base to scan for duplicate markers. Most other methods write an alternative
 * candidate list to the same SRCFILE_FOR_POOL, so whichever ran last decides what getNamesToRunOn
 * picks up.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class ObspoolMaker
{

	public static final String VOL_FOR_L1 = "mars";
	public static final int MAX_L1_BATCH = 3;
	
	public static final int NUM_CUTOUT_THREADS = 6;
	
	public static final int JOB_OFFSET = 10;
	
	/**
	 * With this false, the getNamesToRunOn call in main reads names from SRCFILE_FOR_POOL, and the
	 * queries in dbQ are never run.
	 */
	public static final boolean USE_DB_QUERY = false;
	
	/**
	 * Only switches branches: none of the equals, startsWith or contains tests on it in main,
	 * printStuff or getNamesToRunOn matches the current value, so the warnings, the pending-cutout
	 * scan and the clear-vela script are all skipped. The IDL procedure name written into scripts
	 * and retry files is a separate literal, so changing this constant does not change the calls
	 * generated.
	 */
	public static final String METHOD_NAME = "ssw_client_js2mp4";
	
	/**
	 * Used for the redo mv lines in getNamesToRunOn; it already ends in a slash and "/finished/"
	 * is appended, giving a doubled slash that path lookup treats as one.
	 */
	public static final String OBSPOOL_BASE = "/sanhome/usera/userb_jobs/mp4pool/";
	/**
	 * getNamesToRunOn takes the first column of each row as a job name when USE_DB_QUERY is true.
	 * The upper bound compares job ids as strings, character by character, not as numbers.
	 */
	public static final String MAIN_DB_QUERY =
			"select distinct current_jobid from sswle_cleanup_table where "
					+ "current_jobid not in (select gif_done from cleaned_sdo_cutout_movies) "
					+ "and current_jobid < 'ssw_service_251220'";
	
	/**
	 * Holds one name per line. Every list-making method opens it with a plain FileWriter, which
	 * truncates it at once, so a failure after opening leaves it empty or partial.
	 */
	public static final String SRCFILE_FOR_POOL = "/sanhome/usera/HCRCutoutCleanupList.txt";

	public static final String XRT_LIST = "/sanhome/usera/XRTRedoList.txt";
	
	/**
	 * Printed to both stdout and stderr so it shows even when one stream is redirected; shown only
	 * when METHOD_NAME equals the forced reprocessing name.
	 */
	public static final String WARN_SELF =
			"\n\n***Consider running  java com.telrevia.hcriris.Rename60SecondFiles before any reprocessing.***"
					+ "\n\n****Also (date-adjusted) java com.telrevia.hcriris.pipeline.ManageShiftaia  - printStatsTestPeriod() for correlation tracking ***"
					+ "\n\n****Also consider holding off end of reprocessing (for aia slotted series/aiacorr bug)****";
	
	
	/**
	 * getNamesToRunOn rewrites this with the accepted names. The path is built from HOME at class
	 * load, so if HOME is unset it starts with the text "null".
	 */
	public static final String JOBFILE = System.getenv("HOME") + "/IrisJobsPoolReproc.txt";
	public static final int NUM_JOBS_PER_POOL = 5;
	/**
	 * Used only as the wait_submit value in the IDL command that printStuff prints.
	 */
	public static final int WAITTIME = 1;
	
	
	/**
	 * Local folder of marker files; printStuff creates it and getNamesToRunOn empties and refills
	 * it. The trailing slash matters because names are appended straight onto it.
	 */
	public static final String TEMPLOC = System.getenv("HOME") + "/JobsPoolTemp/";

	/**
	 * Written locally with "_i" inserted before ".pro" for each script index, so NUMTHREADS = 5
	 * gives suffixes _0 through _4. The printed cp lines copy each file to the matching
	 * SINGLESCRIPT_BASE_RUN name.
	 */
	public static final String SINGLESCRIPT_BASE_WRITE = "/sanhome/" + System.getenv("USER")
			+ "/rpt_run_non_obspool.pro";
	
	public static final String SINGLESCRIPT_BASE_RUN = "/sanhome/data_ops/hinode_batch_rpt/"
			+ "rpt_run_non_obspool.pro";

	/**
	 * Number of batch scripts that getNamesToRunOn writes and fills round-robin.
	 */
	public static final int NUMTHREADS = 5;
	
	
	
	/**
	 * Appends rather than replaces, so every call, including each one made by printStuff, adds
	 * another copy of MAIN_DB_QUERY. In main only one call happens before getNamesToRunOn, so that
	 * method sees a single query.
	 */
	public static void setupDBQs ()
	{
		dbQ.add(MAIN_DB_QUERY);
	}
	
	
	
	/**
	 * Shared mutable static list read by getNamesToRunOn. Local variables named dbQ in two methods
	 * shadow it and hold plain query strings instead.
	 */
	public static List<String> dbQ = new ArrayList();
	
	/**
	 * Output path of the mv script built by cleanPoolDuplicates.
	 */
	public static final String CLEANPOOLSCRIPT = "/sanhome/usera/CleanupPoolScript";
	
	
	public static final String CANDIDATES = "/Users/usera/workspace/jxtainfra/CleanupData/TritonMovieDataList.txt";

	public static void main(String[] args)
	{
		// Sets up the HCRConsts date formats before any branch runs.
		HCRConsts.initDateFormats();
		try
		{
			// The retry branch runs only for exactly one argument equal to "retry". Any other
			// argument list, including "retry" followed by more arguments, goes to the duplicate
			// scan with args[0] as the pool base.
			if (args.length == 1 && args[0].equals("retry")) 
			{
				makeErrorIndividualRetries();
			}
			else if (args.length > 0)
			{
				String base = args[0];
				cleanPoolDuplicates(base);
			}
			else
			{
				if (METHOD_NAME.equals("iris_l12l2_reproc_coverage_force_withraster"))
				{
					System.out.println(WARN_SELF);
					System.err.println(WARN_SELF);
				}
				
				// Must come first, because getNamesToRunOn reads back the list written here.
				// printStuff runs on both sides of getNamesToRunOn, so the setup steps print twice
				// and setupDBQs is called twice.
				hcrCutoutMakeMP4PoolCandidates();
				
				printStuff();
				getNamesToRunOn(USE_DB_QUERY);	
				printStuff();
			}

		}
		catch (Exception e)
		{
			// Any exception is printed and main returns normally, so the process exits with status
			// zero even after a failure.
			e.printStackTrace();
		}
	}


	/**
	 * Parses both times with irisObsdirFormat and adds half the millisecond difference to the
	 * earlier one; integer division drops an odd millisecond. For inputs two hours apart, the
	 * printed midpoint is one hour after time1. If time2 is earlier, the difference is negative
	 * and the result still lies between the two.
	 */
	private static void computeMidpointTime(String time1, String time2) throws ParseException
	{
		Date early = HCRConsts.irisObsdirFormat.parse(time1);
		Date later = HCRConsts.irisObsdirFormat.parse(time2);
		long diff = later.getTime() - early.getTime();
		Date mid = new Date();
		mid.setTime(early.getTime() + diff/2);
		
		
		System.out.println("midpoint of " + time1 + " and " + time2 +
				" is " + HCRConsts.irisObsdirFormat.format(mid));
		
	}


	/**
	 * Keeps log lines that start with "flagging" and mention the 2D spcubes archive path, and
	 * writes the second token from GenUtil.whitespaceSplit to SRCFILE_FOR_POOL. A matching line
	 * with only one token throws and stops the method.
	 */
	private static void makePhilSPReprocList () throws IOException
	{
		String origFile = "/Users/usera/SOTSP_PhilCube_062522.txt";
		BufferedReader read = new BufferedReader(new FileReader(origFile));
		BufferedWriter bw = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			if (line.startsWith("flagging") && line.contains("/archive1/hinode/sot/spcubes/2D"))
			{
				String[] parts = GenUtil.whitespaceSplit(line);
				bw.write(parts[1] + "\n");
			}
		}
		bw.close();
		read.close();
	}
	
	/**
	 * Prints how to produce the input file, then turns the pasted errorlog paths into ids.
	 * ".errorlog" is removed, text from "sotsp_l2_" onward is kept and that prefix dropped, so
	 * "./a/sotsp_l2_X.errorlog" yields "X". The TreeSet sorts the ids and removes repeats before
	 * they overwrite SRCFILE_FOR_POOL.
	 */
	private static void makeListFromMartinspErrorlogs() throws IOException
	{
		System.out.println("make file via: ");
		System.out.println("cd /irisa/data/aux_products/level2");
		System.out.println("find . -name \"sotsp*errorlog\"");
		
		String file = "/Users/usera/MartinspErrorLogs.txt";
		System.out.println("paste contents in " + file);
		
		BufferedReader read = new BufferedReader(new FileReader(file));
		TreeSet<String> irisObsshortsToRun = new TreeSet();
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			try
			{
				String trim = line.replace(".errorlog", "");
				
				// A line without "sotsp_l2_" gives indexOf -1, and substring(-1) throws; the empty
				// catch skips that line.
				String sub = trim.substring(trim.indexOf("sotsp_l2_"));
				irisObsshortsToRun.add(sub.replace("sotsp_l2_", ""));
			}
			catch (Exception e)
			{
			}
			
		}
		
		read.close();
		
		System.out.println("got " + irisObsshortsToRun.size() + " candidates");
		BufferedWriter bw = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		for (String j: irisObsshortsToRun)
		{
			bw.write(j + "\n");
		}
		bw.close();
		
	}

	/**
	 * Ignores lines up to and including "START". Each later line is split on "/" and needs more
	 * than five pieces, and piece 4 is taken: "/a/b/c/X/e" splits to "", "a", "b", "c", "X", "e"
	 * and yields "X". The result is sorted and free of repeats.
	 */
	public static TreeSet<String> getObsshortsInNoAIACorrFile (String srcFile) throws IOException
	{
		BufferedReader read = new BufferedReader(new FileReader(srcFile));
		boolean seenStart = false;
		TreeSet<String> obsshorts = new TreeSet();
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			if (line.equals("START"))
			{
				seenStart = true;
			}
			else if (seenStart)
			{
				String[] parts = line.split("/");
				if (parts.length > 5)
				{
					String obsshort = parts[4];
					obsshorts.add(obsshort);
				}
			}

		}
		read.close();
		
		return obsshorts;
	}
	
	/**
	 * Filters observation ids read from a fixed file. An id is skipped if it is too new, listed in
	 * iris_aia_ignorecube_quality, or absent from processed voevents rows. The rest go to
	 * SRCFILE_FOR_POOL, and a grep command over each one's aiacorr logs is printed for manual
	 * checking.
	 */
	private static void processNoAIACorrList() throws IOException, SQLException
	{
		String srcFile = "/Users/usera/workspace/IRIS_RPTSVNDoc/MissingCorrProcessed071222.txt";
		 TreeSet<String> obsshortsCandidates = getObsshortsInNoAIACorrFile(srcFile);
		 
		 String maxObsshortToDo = "20200805_000000";
		 
		 
		 Statement hcr = HCRConsts.connectHCR().createStatement();
		 
		 TreeSet<String> obsshortsIgnoreQuality = new TreeSet();
		 ResultSet rs = hcr.executeQuery("select * from iris_aia_ignorecube_quality");
		 while (rs.next())
		 {
			 obsshortsIgnoreQuality.add(rs.getString(1));
		 }
		 rs.close();
		 
		 
		 TreeSet<String> obsshortsInHCR = new TreeSet();
		 rs = hcr.executeQuery("select distinct iris_obsshort from voevents where iris_processed");
		 while (rs.next())
		 {
			 String o = rs.getString(1);
			 // Null obsshorts are dropped, since a TreeSet with natural ordering throws on null.
			 if (o != null)
			 {
				 obsshortsInHCR.add(o);
			 }
		 }
		 rs.close();
		 
		 
		 TreeSet<String> toDo = new TreeSet();
		 List<String> checkAiacorrCommands = new ArrayList();
		 for (String obsshort: obsshortsCandidates)
		 {
			 // A plain string comparison. It follows time order because ids begin with a
			 // fixed-width yyyymmdd_hhmmss stamp, so any id that sorts after the limit string
			 // counts as newer.
			 if (obsshort.compareTo(maxObsshortToDo) > 0)
			 {
				 System.out.println("skipping " + obsshort + " because too new");
				 continue;
			 }
			 if (obsshortsIgnoreQuality.contains(obsshort))
			 {
				 System.out.println("skipping " + obsshort + " because in bad-quality list");
				 continue;
			 }
			 if (! obsshortsInHCR.contains(obsshort))
			 {
				 System.out.println("skipping " + obsshort + " because not in HCR (probably timeshift?)");
				 continue;
			 }
			 
			 System.out.println("would do " + obsshort);
			 toDo.add(obsshort);
			 
			 String pathAiacorr = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/prep/",
			 		obsshort) + "aiacorr/iris_aia*log";
			 
			 checkAiacorrCommands.add("more " + pathAiacorr + " | grep 'Could not read'");
			 
			 
		 }
		 
		 BufferedWriter bw = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		 for (String obsshort: toDo)
		 {
			 bw.write(obsshort + "\n");
		 }
		 bw.close();
		 
		 System.out.println("\n\n");
		 for (String cmd: checkAiacorrCommands)
		 {
			 System.out.println(cmd);
		 }
		 
		 
	}


	/**
	 * Works in three stages over the HCR database. First it finds parent URLs of SOTSP utility
	 * events that overlap an IRIS event and are absent from sp_used_in_iris_cube (via EXCEPT).
	 * Then it finds every eventKey sharing each URL, and finally the processed IRIS observations
	 * overlapping each key. TreeSets at each stage drop repeats, and the final ids overwrite
	 * SRCFILE_FOR_POOL.
	 */
	private static void findIRISObsOverlappingWithUnusedSOTSP() throws SQLException, IOException
	{
		String query = "select  \"parentUrl\" from voevents where instrument = 'SOTSP' and role = 'utility' and philsp_compurl is not null and \"eventKey\" in ( select eventkey_1 from overlap_obs where instrument_2 = 'IRIS') except (select parent_url from  "
				+ "sp_used_in_iris_cube );";
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		
		ResultSet rs = hcr.executeQuery(query);
		TreeSet<Integer> sotspKeysToMatch = new TreeSet();
		TreeSet<String> sotspParentUrls = new TreeSet();
		TreeSet<String> irisObsshortsToRun = new TreeSet();
		while (rs.next())
		{
			System.out.println("sp unused: " + rs.getString(1));
			sotspParentUrls.add(rs.getString(1));
			
		}
		rs.close();
		
		// The same prepared statement is reused: only the bound URL changes per pass, and each
		// result set is closed before the next query.
		PreparedStatement ps = conn.prepareStatement("select \"eventKey\" from voevents where \"parentUrl\" = ? ");
		for (String pUrl: sotspParentUrls)
		{
			
			ps.setString(1, pUrl);
			rs = ps.executeQuery();
			
			while (rs.next())
			{
				sotspKeysToMatch.add(rs.getInt(1));
			}
			rs.close();
			
		}
		
		// ps is rebound to a second statement, and progress is printed after each key.
		ps = conn.prepareStatement("select iris_obsshort from voevents where iris_processed and  "
				+ "\"eventKey\" in "
				+ "(select eventkey_1 from overlap_obs where instrument_2 = 'SOTSP' and eventkey_2 = ?)");
		
		for (Integer sotspKey: sotspKeysToMatch)
		{
			ps.setInt(1, sotspKey);
			
			rs = ps.executeQuery();
			while (rs.next())
			{
				String obsshort = rs.getString(1);
				if (obsshort != null)
				{
					irisObsshortsToRun.add(obsshort);
				}
				
			}
			rs.close();
			System.out.println("now have " + irisObsshortsToRun.size() + " assembled");
		}
		
		System.out.println("got " + irisObsshortsToRun.size() + " candidates");
		BufferedWriter bw = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		for (String j: irisObsshortsToRun)
		{
			bw.write(j + "\n");
		}
		bw.close();
		
	}
	
	
	/**
	 * Writes the sorted, distinct obsshorts of 1330-group events in a fixed start-time window
	 * whose prep version sorts below the threshold. The output file is opened before the query
	 * runs, so a failing query leaves SRCFILE_FOR_POOL empty. When one obsshort has several rows,
	 * the later key replaces the earlier one in the map, which does not change the written list.
	 */
	private static void make1330RedoList2015() throws SQLException, IOException
	{
		BufferedWriter write = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		TreeMap<String, Integer> obsshortsToEvKeys = new TreeMap();
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		ResultSet rs = hcr.executeQuery(
				"select iris_obsshort, \"eventKey\" "
				+" from voevents where iris_obsshort is not null and iris_prep_version < '2.34' and "
				+"	\"eventKey\" in (select event_key from groups_new where group_name = '1330' ) "
				+" and \"startTime\" > '2015-02-10' and \"startTime\" < '2015-10-20'"
				);
		while (rs.next())
		{
			obsshortsToEvKeys.put(rs.getString(1),  rs.getInt(2));
		}
		rs.close();
		

		for (String s: obsshortsToEvKeys.keySet())
		{
				write.write(s + "\n");
			
		}
		write.close();
	}

	/**
	 * Works in two steps. It selects events by obswheel2 value, prep version and time window, then
	 * looks up each one's NMATCHES parameter in the '1400' group and keeps the obsshort only when
	 * that value parses to 20 or more.
	 */
	private static void make1400AiaCorrList() throws SQLException, IOException
	{
		BufferedWriter write = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		TreeMap<String, Integer> obsshortsToEvKeys = new TreeMap();
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		ResultSet rs = hcr.executeQuery(
				"select iris_obsshort, \"eventKey\" "
				+" from voevents where iris_obsshort is not null and iris_prep_version < '2.30' and "
				+ " (obswheel2 = 400 or obswheel2 = 600 or  obswheel2 = 800 or obswheel2 = 1400 or obswheel2 = 1600)"
				+" and \"startTime\" > '2015-02-10' and \"startTime\" < '2015-10-20'"
				);
		while (rs.next())
		{
			obsshortsToEvKeys.put(rs.getString(1),  rs.getInt(2));
		}
		rs.close();
		
		PreparedStatement ps = conn.prepareStatement(
				"select * from params where \"eventKey\" = ? and \"groupId\" in (select \"groupId\" from groups " +
				" where \"groupName\" = '1400') and \"paramName\" = 'NMATCHES'");
		for (String s: obsshortsToEvKeys.keySet())
		{
			ps.setInt(1, obsshortsToEvKeys.get(s));
			rs = ps.executeQuery();
			// Only the first params row counts. A value of "35" is printed and written, while "12"
			// is printed but not written. A non-numeric value throws inside the try and is
			// silently skipped, and with no row nothing is printed.
			if (rs.next())
			{
				try
				{
					int numFrames = Integer.parseInt(rs.getString("paramValue"));
					System.out.println("obs " + s + " has " + numFrames + " 1400 images");
					if (numFrames >= 20)
					{
						write.write(s + "\n");
					}
				}
				catch (Exception e) { }
				
			}
		}
		write.close();
	}
	

	/**
	 * Applies the same two-step filter as make1400AiaCorrList, but with the 1330 wavelengths,
	 * group '1330' and events before the start of that window.
	 */
	private static void make1330AiaCorrList() throws SQLException, IOException
	{
		BufferedWriter write = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		TreeMap<String, Integer> obsshortsToEvKeys = new TreeMap();
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		ResultSet rs = hcr.executeQuery(
				"select iris_obsshort, \"eventKey\" "
				+" from voevents where iris_obsshort is not null and iris_prep_version < '2.30' and "
				+ " (obswheel2 = 300 or obswheel2 = 500 or  obswheel2 = 900 or obswheel2 = 1300 or obswheel2 = 1500)"
				+" and \"startTime\" < '2015-02-10';"
				);
		while (rs.next())
		{
			obsshortsToEvKeys.put(rs.getString(1),  rs.getInt(2));
		}
		rs.close();
		
		
		PreparedStatement ps = conn.prepareStatement(
				"select * from params where \"eventKey\" = ? and \"groupId\" in (select \"groupId\" from groups " +
				" where \"groupName\" = '1330') and \"paramName\" = 'NMATCHES'");
		for (String s: obsshortsToEvKeys.keySet())
		{
			ps.setInt(1, obsshortsToEvKeys.get(s));
			rs = ps.executeQuery();
			if (rs.next())
			{
				try
				{
					int numFrames = Integer.parseInt(rs.getString("paramValue"));
					System.out.println("obs " + s + " has " + numFrames + " 1330 images");
					if (numFrames >= 20)
					{
						write.write(s + "\n");
					}
				}
				catch (Exception e) { }
				
			}
		}
		write.close();
	}


	/**
	 * Takes characters 1 to 15 of each kept line as an observation id and parses it with
	 * irisObsdirFormat. Only ids dated before now are written, one per line.
	 */
	private static void processPhilSPList() throws IOException
	{
		HCRConsts.initDateFormats();
		BufferedReader read = new BufferedReader(new FileReader("/sanhome/userc/SP_products_test_dir/missing_sp_cubes_list_20200407.txt"));
		BufferedWriter write = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			// Skips header and note lines carrying these markers.
			if (line.contains("sp_missing") || line.contains("in Marc")) continue;
			// A line shorter than 16 characters throws in substring, and an unparsable id throws
			// in parse; either way the empty catch drops the line.
			try
			{
				String id = line.substring(1, 16);
				System.out.println(id);
				
				Date d = HCRConsts.irisObsdirFormat.parse(id);
				if (d.before(new Date()))
				{
					write.write(id + "\n");
				}
			}
			catch (Exception e) {}
		}
		read.close();
		write.close();
	}
	
	
	/**
	 * Runs requeueAllObspoolHalts on one fixed pool parent.
	 */
	public static void requeueAllSOTSPErrors () throws IOException
	{
		requeueAllObspoolHalts ("/sanhome/data_ops/obspool_martinsp/");
	}
	
	/**
	 * Reads every file under poolparent/logs in full. A log with any line containing "Execution
	 * halted at" yields three mv commands that send its marker from finished, really_finished or
	 * no_nuv_sji back to requested. The commands go to a fixed script, which is made executable
	 * and printed for a manual run; nothing is moved here.
	 */
	public static void requeueAllObspoolHalts (String poolparent) throws IOException
	{
		File logdir = new File(poolparent + "/logs");
		File[] logs = logdir.listFiles();
		List<String> mvCmds = new ArrayList();
		int counter = 0;
		// listFiles returns null when the logs folder is missing or not a directory, and iterating
		// over null throws NullPointerException.
		for (File l: logs)
		{
			counter++;
			
			
			if (counter % 100 == 0)
			{
				System.out.println("have scanned " + counter + " logs");
			}
			BufferedReader br = new BufferedReader(new FileReader(l));
			boolean foundError = false;
			while (true)
			{
				String line = br.readLine();
				if (line == null) break;
				if (line.contains("Execution halted at"))
				{
					foundError = true;
				}
			}
			
			br.close();
			if (foundError)
			{
				
				// The marker is the log name without ".log" and without either prefix, so
				// "iris_sotsp_all_X.log" gives "X". replaceAll takes a regex, but that prefix has
				// no special characters, so it acts like replace.
				String marker = l.getName().replace(".log", "");
				marker = marker.replace("iris_sotsp_all_", "");
				marker = marker.replaceAll("iris_deconvolve_l2_", "");
				// The marker sits in only one of these folders, so when the script runs, the other
				// two mv lines report a missing file.
				mvCmds.add("mv " + poolparent + "/finished/" + marker + " " +
						poolparent  + "/requested/");
				
				mvCmds.add("mv " + poolparent + "/really_finished/" + marker + " " +
						poolparent  + "/requested/");
				
				mvCmds.add("mv " + poolparent + "/no_nuv_sji/" + marker + " " +
						poolparent  + "/requested/");
				
			}
		}
		
		String scriptFile = "/sanhome/usera/RequeueHaltsObspool";
		BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile));
		for (String m: mvCmds)
		{
			System.out.println(m);
			bw.write(m + "\n");
		}
		bw.close();
		
		Runtime.getRuntime().exec("chmod 755 " + scriptFile);
		System.out.println("as data_ops:   " + scriptFile);
		
	}
	
	/**
	 * Handles each log in a fixed folder that was modified within the last numDays days. It
	 * derives a scan id from the file name and resets philsp_compstarted to false on SOTSP rows
	 * whose parentUrl contains that id. The updates run immediately, and the final count reports
	 * how many were issued.
	 */
	private static void justResetRecentPhilCompression() throws SQLException
	{
		File logdir = new File("/sanhome/data_ops/obspool_philsp/logs");
		File[] logs = logdir.listFiles();
		
		int numDays = 35;
		
		Date thresh = new Date();
		// The 1000L makes the product long. 35 * 24 * 3600 = 3,024,000 fits an int, but times 1000
		// it becomes 3,024,000,000 ms, beyond the int maximum of 2,147,483,647.
		thresh.setTime(thresh.getTime() - numDays * 24 * 3600 * 1000L);
		int numReset = 0;
		PreparedStatement hcrReset = HCRConsts.connectHCR().prepareStatement(
				"update voevents set philsp_compstarted = false where instrument = 'SOTSP' "
				+ "and \"parentUrl\" ilike ?");
		for (File l: logs)
		{
			if (l.lastModified() > thresh.getTime())
			{
				System.out.println("found one to reset: " + l.getName());
				numReset++;
				String scanId = l.getName().replace("sp_make_cube_obspool_", "");
				scanId = scanId.replace(".log", "");
				// A display copy only; the executed update binds the same pattern as a parameter.
				// Because ILIKE has % on both sides, one scan id may reset several rows.
				String resetUpdate = "update voevents set philsp_compstarted = false where instrument = 'SOTSP' "
						+ "and \"parentUrl\" ilike '%" + scanId + "%'";
				System.out.println(resetUpdate);
				hcrReset.setString(1, "%" + scanId + "%");
				hcrReset.executeUpdate();
			}
		}
		System.out.println("would reset " + numReset);
		hcrReset.close();
		
		
	}

	/**
	 * Flags each log that shows a segmentation fault or a halt message. For each flagged log it
	 * prints an rm line for the downloaded file and an mv line to requeue its marker, and collects
	 * an SQL update; nothing is executed.
	 */
	private static void findBadSOTSPZips () throws IOException
	{
		File logdir = new File("/sanhome/data_ops/obspool_martinsp/logs");
		File[] logs = logdir.listFiles();
		
		String dlFlag = "downloading file: ";
		
		List<String> rmCmds = new ArrayList();
		List<String> mvCmds = new ArrayList();
		List<String> updates = new ArrayList();
		for (File l: logs)
		{
			BufferedReader br = new BufferedReader(new FileReader(l));
			boolean foundError = false;
			String curDownload = "";
			while (true)
			{
				String line = br.readLine();
				if (line == null) break;
				// curDownload keeps the last download line in the whole log, even one after the
				// failure. It stays empty if there is none, which gives a bare "rm -f".
				if (line.contains(dlFlag))
				{
					curDownload = line.substring(line.indexOf(dlFlag));
					curDownload = curDownload.replace(dlFlag, "");
					curDownload = curDownload.trim();
				}
				
				if (line.contains("Segmentation fault (core dumped)"))
				{
					foundError = true;
				}
				else if (line.contains("cution halted at: "))
				{
					foundError = true;
				}

				
			}
			
			br.close();
			if (foundError)
			{
				System.out.println("found error download: " + curDownload + " in file " + l.getAbsolutePath());
				// Swaps the web data prefix for the /archive1/hinode/ root to turn the URL into a
				// local path. A URL with any other prefix passes through unchanged.
				rmCmds.add("rm -f " + curDownload.replace("http://sot.telrevia.com/data/", "/archive1/hinode/"));
				
				updates.add("update voevents set philsp_compstarted = false where philsp_compurl = '"
						+curDownload +"';");
				
				String marker = l.getName().replace(".log", "");
				marker = marker.replace("iris_sotsp_all_", "");
				// These are relative paths, so the mv lines must be run from inside the pool
				// folder.
				mvCmds.add("mv finished/" + marker + " requested/");
			}
		}
		
		// the collected updates are neither printed nor applied
		for (String s: updates)
		{
		}
		
		for (String r: rmCmds)
		{
			System.out.println(r);
		}
		
		if (rmCmds.isEmpty())
		{
			System.out.println("Found no crashy SOTSP products from log folder /sanhome/data_ops/obspool_martinsp/logs");
		}
		
		for (String m: mvCmds)
		{
			System.out.println(m);
		}
	}
	
	
	
	/**
	 * Collects job ids from PreviousSSWMovieUrl references dated before a cutoff 15 days ago,
	 * drops any that appear as entry names in the exclude folders, and overwrites
	 * SRCFILE_FOR_POOL. The local dbQ string shadows the static dbQ list.
	 */
	private static void replacedSSWLEMakeMp4PoolCandidates() throws SQLException, IOException
	{
		Date cutoffDate = new Date();
		// 15 * 24 * 3600 * 1000L is 1,296,000,000 ms, which is 15 days; the L keeps the arithmetic
		// in long.
		cutoffDate.setTime(cutoffDate.getTime() - 15 * 24 * 3600 * 1000L);
		
		String[] otherFoldersExclude =
		{ 
			"/sanhome/usera/JobidsToClean/",
			"/Users/usera/LocalSSWQueue/userdAll/"
			
		};
		
		String dbQ = "select * from voevents_references where reference_name = 'PreviousSSWMovieUrl' and date <"
				+ "'" + HCRConsts.timeFormatDB.format(cutoffDate) + "'";
		
		TreeSet<String> jobids = new TreeSet();
		Statement hcr = HCRConsts.connectHCR().createStatement();
		ResultSet rs = hcr.executeQuery(dbQ);
		while (rs.next())
		{
			if (rs.getString("reference_url") != null)
			{
				String job = HCRConsts.jobidForSSWUrl( rs.getString("reference_url"));
				if (job != null)
				{
					jobids.add(job);
				}
			}
		}
		rs.close();
		
		
		System.out.println("total of " + jobids.size() + " candidates from PreviousSSWMovieUrl cutouts");
		
		for (String d: otherFoldersExclude)
		{
			// File.list returns null for a missing folder, which is skipped; the count is printed
			// after each folder.
			String[] jobs = (new File(d)).list();
			
			if (jobs != null)
			{
				for (String j: jobs)
				{
					jobids.remove(j);
				}
			}
			System.out.println(jobids.size() + " after removing from " + d);
		}
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		
		for (String j: jobids)
		{
			bw.write(j + "\n");
		}
		
		bw.close();
	}
	
	/**
	 * Turns the parentUrl of every AIA utility event into a job id via HCRConsts.jobidForSSWUrl.
	 * Only ids containing "ssw_service" are kept, sorted and deduplicated, and written to
	 * SRCFILE_FOR_POOL.
	 */
	public static void writeOutAIACutouts() throws SQLException, IOException
	{
		Statement hcr = HCRConsts.connectHCR().createStatement();
		String dbQ = "select \"parentUrl\" from voevents where instrument ilike 'AIA%' "
				+ " and role = 'utility' ";
		BufferedWriter bw = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		ResultSet rs = hcr.executeQuery(dbQ);
		TreeSet<String> allJobs = new TreeSet();
		while (rs.next())
		{
			String pUrl = rs.getString("parentUrl");
			if (pUrl == null) continue;
			String jobid = HCRConsts.jobidForSSWUrl(pUrl);
			if (jobid != null && jobid.contains("ssw_service"))
			{
				allJobs.add(jobid);
			}
		}
		
		for (String jobid: allJobs)
		{
			bw.write(jobid + "\n");
		}
		
		bw.close();
	}
	/**
	 * For each line longer than 10 characters in a fixed list, writes an mv command moving that
	 * marker from the justcubes pool's finished folder back to requested, then makes the script
	 * executable.
	 */
	private static void mvCmdsRedos () throws IOException
	{
		
		
		String srcFile = "/Users/usera/workspace/IRIS_RPTSVNDoc/3-12-ObsshortsMissingMPO.txt";
		
		String script = "/sanhome/usera/ResetCubeCrashScript";
		
		String pool = "/sanhome/data_ops/obspool_aiap6_justcubes/";
		
		BufferedReader read = new BufferedReader(new FileReader(srcFile));
		BufferedWriter write = new BufferedWriter(new FileWriter(script));
		
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			
			// Length is checked before trim, so surrounding spaces count toward the 10 characters.
			if (line.length() > 10)
			{
				String cmd = "mv " + pool + "finished/" + line.trim() + " " + pool + "requested/";
				write.write(cmd + "\n");
			}
			
		}
		read.close();
		write.close();
		
		Runtime.getRuntime().exec("chmod 755 " + script);
	}
	
	/**
	 * Reads a saved folder listing and picks lines that mention data_ops and lack "->", taking the
	 * last token when it starts with "ssw_service". Names already in a local finished queue are
	 * dropped, and the rest become chown commands, each echoed first, in a script meant for root.
	 */
	private static void fixPermissionSteal () throws IOException
	{
		String listFile = "/sanhome/usera/OberonDataLsL_030918.txt";
		TreeSet<String> jobidsBackToFreeland = new TreeSet();
		
		BufferedReader read = new BufferedReader(new FileReader(listFile));
		while (true)
		{
			String line = read.readLine();
			if (line == null)
			{
				break;
			}
			if (line.contains("data_ops") && ! line.contains("->"))
			{
				String[] parts = GenUtil.whitespaceSplit(line);
				String job = parts[parts.length - 1];
				if (job.startsWith("ssw_service"))
				{
					jobidsBackToFreeland.add(job);
				}
			}
		}
		read.close();
		System.out.println("would do " + jobidsBackToFreeland.size());
		
		File finishedDir = new File("/Users/usera/LocalSSWQueue/queue_iris/finished");
		String[] irisNames = finishedDir.list();
		// list returns null if that folder is missing, and the loop then throws.
		for (String in: irisNames)
		{
			jobidsBackToFreeland.remove(in);
		}
		System.out.println("would do " + jobidsBackToFreeland.size());
		
		String script = "/sanhome/usera/RestoreOwnScript";
		BufferedWriter write = new BufferedWriter(new FileWriter(script));
		for (String j: jobidsBackToFreeland)
		{
			String cmd = "chown -R userb /oberon/ssw/ssw_client/data/" + j;
			write.write("echo \"" + cmd + "\"\n");
			write.write(cmd + "\n");
		}
		
		write.close();
		Runtime.getRuntime().exec("chmod 755 " + script);
		System.out.println("now can run " + script + " as root");
		
	}
	
	
	/**
	 * For each line naming a justcubes log, extracts the observation id after the prefix and looks
	 * up its sdo_ssw_jobid. It prints the sorted ids first and then the sorted job ids.
	 */
	private static void genListFreelandToDataOps(String listFile) throws IOException, SQLException
	{
		BufferedReader read = new BufferedReader(new FileReader(listFile));
		TreeSet<String> jobs = new TreeSet();
		TreeSet<String> obs = new TreeSet();
		PreparedStatement s = HCRConsts.connectHCR().prepareStatement(
				"select sdo_ssw_jobid from voevents where iris_obsshort = ?");
		
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			
			String flag1 = "iris_cutout2aia_justcubes_";
			if (line.contains(flag1))
			{
				String obsshort = line.substring(line.indexOf(flag1)).replace(flag1,"");
				// replaceAll treats ".log" as a regex whose dot matches any character. "X.log"
				// gives "X", but any character followed by "log" is removed as well.
				obsshort = obsshort.replaceAll(".log", "");
				obs.add(obsshort);
				System.out.println(obsshort);
				
				
				s.setString(1, obsshort);
				ResultSet rs = s.executeQuery();
				// Only the first matching row's job id is kept.
				if (rs.next())
				{
					jobs.add(rs.getString(1));
				}
				
				rs.close();
			}
		}
		
		s.close();
		
		
		
		System.out.println("***all obsshorts redo memcrash:");
		for (String o: obs)
		{
			System.out.println(o);
		}
		
		for (String j: jobs)
		{
			System.out.println(j);
		}
	}
	
	/**
	 * For each line starting with "ssw_service", the script changes ownership of its data folder.
	 * It then creates a request marker in a fixed pool and hands that marker to data_ops and group
	 * games, in that order for each job.
	 */
	private static void prepListFreelandToDataOps(String file) throws IOException
	{
		List<String> cmds = new ArrayList();
		BufferedReader read = new BufferedReader(new FileReader(file));
		
		String runScript = "/sanhome/usera/ChownDataOpsScript";
		BufferedWriter write = new BufferedWriter(new FileWriter(runScript));
		
		String poolReq = "/sanhome/data_ops/obspool_1p522_2016/requested/";
		
		while (true)
		{
			String jobid = read.readLine();
			if (jobid == null) break;
			if (! jobid.startsWith("ssw_service")) continue;
			
			cmds.add("chown -Rv data_ops /oberon/ssw/ssw_client/data/" + jobid);
			
			String reqFile = poolReq + jobid;
			cmds.add("touch " + reqFile);
			cmds.add("chown data_ops " + reqFile);
			cmds.add("chgrp games " + reqFile);
		}
		
		read.close();
		
		for (String c: cmds)
		{
			write.write(c + "\n");
			
		}
		
		write.close();
		
		Runtime.getRuntime().exec("chmod 755 " + runScript);
		System.out.println("now can run " + runScript + " as root");
	}
	
	/**
	 * Trims each line and keeps those longer than 10 characters before passing them to the list
	 * overload.
	 */
	private static void prepForMovieRedoVela(String file) throws IOException
	{
		List<String> obsshorts = new ArrayList();
		
		BufferedReader read = new BufferedReader(new FileReader(file));
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			line = line.trim();
			if (line.length() > 10)
			{
				obsshorts.add(line);
			}
		}
		read.close();
		
		prepForMovieRedoVela(obsshorts);
	}
	
	
	/**
	 * Per observation, deletes its markers in the cubemovies pool and in the back directory,
	 * removes wwwaia folders at two paths built by GshuttleRsyncMaker.fullPathForObsshort, then
	 * adds two ingest commands on the level2 www path. The removals are written first, so the
	 * script runs them before the ingest commands.
	 */
	private static void prepForMovieRedoVela(List<String> obsshorts) throws IOException
	{
		String script = "/sanhome/" + System.getenv("USER") + "/DataOpsPrepWWWAIA_ForceRedo";
		List<String> cmds = new ArrayList();
		for (String obsshort: obsshorts)
		{
			cmds.add("rm /sanhome/data_ops/obspool_aiap6_cubemovies/finished/" + obsshort);
			cmds.add("rm /sanhome/data_ops/obspool_aiap6_cubemovies/current/" + obsshort);
			cmds.add("rm /sanhome/data_ops/obspool_aiap6_cubemovies/error/" + obsshort);
			cmds.add("rm " + GshuttleRsyncMaker.FINISHED_BACK_XSAN_DIR + obsshort);
			
			String oberonWwwaia = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/aux_products/level2/", obsshort) 
					+ "/wwwaia/";
			
			String irisWww = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort) 
					+ "/www/";
			
			cmds.add("rm -rf " + oberonWwwaia);
			
			String gshWwwaia = GshuttleRsyncMaker.fullPathForObsshort("/gshuttle1/ssw/irisa/data/level2/", obsshort) 
					+ "/wwwaia/";
			cmds.add("rm -rf " + gshWwwaia);
			cmds.add("java -cp /sanhome/usera/coverage_ingest.jar com.telrevia.hcriris.TapSdoVOE  "
					+ irisWww);

			cmds.add("java -jar /sanhome/usera/coverage_ingest.jar " + irisWww);
		}
		
		BufferedWriter write = new BufferedWriter(new FileWriter(script));
		for (String c: cmds)
		{
			write.write(c + "\n");
		}
		write.close();
		Runtime.getRuntime().exec("chmod 755 " + script);
		System.out.println("now can run " + script + " as data_ops");
	}

	
	
	/**
	 * Builds retry batch files for every name in the pool's error and current folders. Each log
	 * whose name contains the name gives one .pro file calling ssw_client_js2mp4 on it, plus one
	 * ssw_batch command. The commands are only printed, along with the steps to copy the files and
	 * run them.
	 */
	public static void makeErrorIndividualRetries () throws IOException
	{
		long t1 = System.currentTimeMillis();
		File errorDir = new File("/sanhome/usera/userb_jobs/mp4pool/error/");
		File currentDir = new File("/sanhome/usera/userb_jobs/mp4pool/current/");
		
		File allLogDir = new File("/sanhome/usera/userb_jobs/mp4pool/logs/");

		
		String[] obsidsErr = errorDir.list();
		String[] obsidsCur = currentDir.list();
		
		File[] allLogFiles = allLogDir.listFiles();
		
		
		File retryDir = new File("/sanhome/usera/obspool_error_retries/");
		// Deletes old retry files first, so only this run's files get copied; listFiles returning
		// null here would throw.
		for (File oldRetry: retryDir.listFiles())
		{
			oldRetry.delete();
		}
		
		long t2 = System.currentTimeMillis();
		System.out.println("got listing of " + allLogFiles.length + " in " + (t2 - t1) + " millis");
		List<String> cmds = new ArrayList();
		List<String> allObsIds = new ArrayList(); 
		for (String s: obsidsErr)
		{
			allObsIds.add(s);
		}
		
		
		for (String s: obsidsCur)
		{
			allObsIds.add(s);
		}
		
		for (String obsid: allObsIds)
		{
			{
				for (File log: allLogFiles)
				{
					// This is a substring match. A name matching two logs, such as "A" with
					// "x_A_1.log" and "x_A_2.log", rewrites the same .pro file and adds the same
					// command twice, and "A" also matches logs of longer names containing it.
					// Every name loops over all logs, so cost grows with names times logs.
					if (log.getName().contains(obsid))
					{
						System.out.println("would check " + log.getAbsolutePath() + " for " + obsid);
						
						System.out.println("would make redo for " + obsid);

						
						String contents = "ssw_client_js2mp4,'" + obsid + "' " + "\nend\n";
						
						
						String batchPro = "error_retry_ssw_client_js2mp4_" + obsid + ".pro";
						File tempFile = new File("/sanhome/usera/obspool_error_retries/" + batchPro);
						BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile));
						bw.write(contents);
						bw.close();
						
						cmds.add("ssw_batch " + batchPro + " " + batchPro + ".log");
					}
				}
			}
		}
		
		System.out.println("\n\n\ngot " + cmds.size() +  " to run ");
		
		
		String indivRuns = "/sanhome/usera/userb_jobs/mp4pool/individual_runs/";
		System.out.println("mkdir " + indivRuns);
		System.out.println("cd " + indivRuns);
		System.out.println("cp /sanhome/usera/obspool_error_retries/*  .");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet\n\n");
		for (String c: cmds)
		{
			System.out.println(c);
		}
	}
	
	
	/**
	 * Resets the observations in readyCubeList for a full rerun. The script removes markers from
	 * both pools and the back directory, requests each observation in the justcubes pool, and
	 * deletes its aia and wwwaia aux folders. The updates clearing martinaia_compurl run here
	 * rather than when the script runs, and the same list is then read again by
	 * prepForMovieRedoVela to write a second script.
	 */
	private static void prepListForJustCubesVelaCombo (String readyCubeList) throws IOException,
						SQLException
	{
		String script = "/sanhome/" + System.getenv("USER") + "/DataOpsPrepAIACubePoolScript";
		BufferedWriter write = new BufferedWriter(new FileWriter(script));
		BufferedReader read = new BufferedReader(new FileReader(readyCubeList));
		List<String> cmds = new ArrayList();
		List<String> updates = new ArrayList();
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			String  obsshort = line.trim();
			// Names of 10 or more characters pass here, but the second reading in
			// prepForMovieRedoVela needs more than 10. A 10-character line therefore gets this
			// script and the update, but not the movie redo script.
			if (obsshort.length() < 10) continue;
			
			cmds.add("rm /sanhome/data_ops/obspool_aiap6_justcubes/finished/" + obsshort);
			cmds.add("rm /sanhome/data_ops/obspool_aiap6_justcubes/current/" + obsshort);
			cmds.add("rm /sanhome/data_ops/obspool_aiap6_cubemovies/finished/" + obsshort);
			cmds.add("rm /sanhome/data_ops/obspool_aiap6_cubemovies/current/" + obsshort);
			cmds.add("rm /sanhome/data_ops/obspool_aiap6_cubemovies/error/" + obsshort);
			cmds.add("rm " + GshuttleRsyncMaker.FINISHED_BACK_XSAN_DIR + obsshort);
			cmds.add("touch /sanhome/data_ops/obspool_aiap6_justcubes/requested/" + obsshort);
			
			String oberonWwwaia = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/aux_products/level2/", obsshort) 
					+ "/wwwaia/";
			cmds.add("rm -rf " + oberonWwwaia);
			
			String oberonAia = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/aux_products/level2/", obsshort) 
					+ "/aia/";
			cmds.add("rm -rf " + oberonAia);
			
			updates.add(obsshort);
			

		}
		
		read.close();
		
		
		
		for (String c: cmds)
		{
			write.write(c + "\n");
		}
		
		write.close();

		Runtime.getRuntime().exec("chmod 755 " + script);
		System.out.println("run " + script + " as data_ops");
		
		PreparedStatement hcr = HCRConsts.connectHCR().prepareStatement(
				"update voevents set martinaia_compurl = null where iris_obsshort = ?");
		for (String u: updates)
		{
			hcr.setString(1, u);
			hcr.executeUpdate();
		}
		System.out.println("ran " + updates.size() + " db updates");
		prepForMovieRedoVela(readyCubeList);
		
		
		
	}
	
	/**
	 * For every name in a fixed finished folder, sets iris_compressionstarted and iris_datalinked
	 * to true on voevents whose parentUrl contains it. The updates run immediately; the printed
	 * SQL only mirrors the bound pattern.
	 */
	private static void setNotRecompress () throws SQLException
	{
		File sourceDir = new File("/irisa/data/obspool_shiftwave_production/finished");
		String[] names = sourceDir.list();
		// list returns null for a missing folder, and names.length then throws.
		System.out.println("got " + names.length);
		
		
		PreparedStatement hcr = HCRConsts.connectHCR().prepareStatement(
				"update voevents set iris_compressionstarted = true, iris_datalinked = true where \"parentUrl\" ilike ?");
		for (String n: names)
		{
			String u = "update voevents set iris_compressionstarted = true, iris_datalinked = true where \"parentUrl\" ilike '%"
				+ n + "%'";
			hcr.setString(1, "%" + n + "%");
			hcr.executeUpdate();
			
			System.out.println(u);
		}
	}
	
	/**
	 * Prints the manual setup steps: clear and recreate the remote marker folder, rsync TEMPLOC
	 * into it, rsync that into the pool's requested folder, then start the pool from SSWIDL. It
	 * also calls setupDBQs and creates TEMPLOC.
	 */
	private static void printStuff()
	{
		setupDBQs();
		

		File tryMake = new File (TEMPLOC);
		tryMake.mkdirs();
		
		if (METHOD_NAME.equals("iris_l12l2_reproc_coverage_force_withraster"))
		{
			System.out.println(WARN_SELF);
			System.err.println(WARN_SELF);
		}
		if (METHOD_NAME.contains("iris_l12l2"))
		{
			System.out.println("If starting IRIS reprocessing, consider changing the time range in CronIrisMovieChecker");
		}
		System.out.println("\n\nOBSPOOL\n\nSETUP STEPS (populate request list via rsync - the within-idl method was super slow)\n\n");
		// The trailing slash on TEMPLOC makes rsync copy the folder's contents rather than the
		// folder itself.
		String rsyncCommandThor = "rsync -av " + TEMPLOC + "  " + System.getenv("USER") + "@compute1.example:"
				+ "/sanhome/" + System.getenv("USER") + "/JobsPoolTemp/";
		
		String rsyncCommandDirect = "rsync -av " + TEMPLOC + "  " + "/sanhome/" + System.getenv("USER")
				+ "/JobsPoolTemp/";
		
		
		System.out.println("\nClear old setups on your local machine - do as your username\n");
		System.out.println("rm -rf /sanhome/" + System.getenv("USER") + "/JobsPoolTemp/");
		System.out.println("mkdir /sanhome/" + System.getenv("USER") + "/JobsPoolTemp/");
		
		System.out.println("\n\nCopy created job markers to temp directory:");
		System.out.println(rsyncCommandThor);
		System.out.println("\nOR\n");
		System.out.println(rsyncCommandDirect);
		
		
		
		System.out.println("\n\nas data_ops on a compute server\n\n");
		System.out.println("mkdir /sanhome/usera/userb_jobs/mp4pool/" + "\n");
		System.out.println("mkdir /sanhome/usera/userb_jobs/mp4pool/" + "requested" + "\n\n");
		
		System.out.println("on a server as user to run SSW jobs: (likely compute1.example, compute2.example, compute3.example etc, and as data_ops)");
		
		
		System.out.println("\n\nrsync -av  /sanhome/" + System.getenv("USER") + "/JobsPoolTemp/ "
				+ "/sanhome/usera/userb_jobs/mp4pool/" 
				+ "requested/");
		
		
		System.out.println("cd /sanhome/usera/userb_jobs/mp4pool/");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");
		System.out.println("sswidl");
		
		System.out.println("\n\nIn SSWIDL, can be done just this if you've set up before.  :\n\n");
		
		
		System.out.println("jobname = 'ssw_client_js2mp4'");
		System.out.println("poolparent = '/sanhome/usera/userb_jobs/mp4pool/'");
		// njobs is a literal 5, not NUM_JOBS_PER_POOL; only the wait value comes from a constant.
		System.out.println("ssw_make_jobs_pool,jobname,poolparent,njobs=5, wait_submit="
				+ WAITTIME + ",/do_next");
		
		System.out.println("\nexit");
		
		
		if (METHOD_NAME.equals("iris_l12l2_reproc_coverage_force_withraster"))
		{
			System.out.println(WARN_SELF);
			System.err.println(WARN_SELF);
		}
		
	}
	
	
	/**
	 * Prints the id from each line naming an iris_hinode_all_ log, with the prefix and ".log"
	 * removed; nothing is written.
	 */
	public static void prepFromCrashList () throws IOException
	{
		String crashFile = "/Users/usera/workspace/IRIS_RPTSVNDoc/HinodeCrashReport0625.txt";
		BufferedReader read = new BufferedReader(new FileReader(crashFile));
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			String flag = "iris_hinode_all_";
			if (line.contains(flag))
			{
				String piece = line.substring(line.indexOf(flag));
				piece = piece.replace(flag, "");
				piece = piece.replace(".log", "");
				System.out.println(piece);
			}
		}
		read.close();
	}
	
	/**
	 * Turns candidate names into pool work, taking them from the dbQ queries or from
	 * SRCFILE_FOR_POOL. A name already in any pool subfolder is skipped and gets a redo mv line;
	 * for the cutout method, a name with a pending cutout request is also skipped. Accepted names
	 * go to JOBFILE, get a marker touched in TEMPLOC and are spread over NUMTHREADS IDL scripts,
	 * while the redo lines go to a re-request script.
	 */
	public static void getNamesToRunOn (boolean useDbQuery) throws SQLException, IOException
	{
		// JOBFILE is truncated here, before any filtering, and is closed only near the end.
		BufferedWriter bw = new BufferedWriter(new FileWriter(JOBFILE));
		
		TreeSet<String> ignoreInPool = getInObspoolAlready(
				"/sanhome/usera/userb_jobs/mp4pool/");

		
		// Deletes old markers so TEMPLOC holds only this run's names; delete fails silently on a
		// non-empty subfolder.
		File temp = new File(TEMPLOC);
		File[] toClear = temp.listFiles();
		if (toClear != null)
		{
			for (File tc: toClear)
			{
				tc.delete();
			}
		}
		
		BufferedWriter[] proWrite = new BufferedWriter[NUMTHREADS];
		
		List<String> scripts = new ArrayList();
		
		List<String> dataInsert = new ArrayList();
		
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		
		List<String> obsFolders = new ArrayList();
		
		List<String> obsFoldersForVelaClear = new ArrayList();
		
		List<String> optRedoMoveCmds = new ArrayList();
		
		TreeMap<String, String> obsshortsWithPendingCutouts = new TreeMap<String,String>();
		
		if (METHOD_NAME.startsWith("iris_time2ssw_cutout"))
		{
			String[] locsRead = {"/archive/ssw/ssw_service/queue_iris/current/",
					"/sanhome/data_ops/StageResubmitL1Cutouts/"};
			for (String f: locsRead)
			{
				File dir = new File(f);
				for (File c: dir.listFiles())
				{
					String obsshort = RedoSSWJobID.getObsshort(c.getAbsolutePath());
					
					// Keys that are null or shorter than 15 characters from
					// RedoSSWJobID.getObsshort are not recorded.
					if (obsshort != null && obsshort.length() > 14)
					{
						obsshortsWithPendingCutouts.put(obsshort, c.getAbsolutePath());
					}
				}
			}
			
		}
		
		if (useDbQuery)
		{
			for (String query: dbQ)
			{
				System.out.println("\n\n" + query);
				ResultSet rs = hcr.executeQuery(query);
				while (rs.next())
				{
					String job = rs.getString(1);
					
					if (job == null) continue;
					// In the query path, a pool hit produces mv lines from both finished and error
					// and also joins the clear list; the file path below writes only a finished
					// move.
					if (ignoreInPool.contains(job))
					{
						System.out.println("skipping " + job + " since current pool already has it "
								+ "somewhere, but writing optional redo moves");
						
						optRedoMoveCmds.add("mv " + OBSPOOL_BASE 
								+ "/finished/" + job + " " + OBSPOOL_BASE + "/requested/");
						
						optRedoMoveCmds.add("mv " + OBSPOOL_BASE 
								+ "/error/" + job + " " + OBSPOOL_BASE + "/requested/");
						
						obsFoldersForVelaClear.add(job);
						
						continue;
					}
					if (obsshortsWithPendingCutouts.containsKey(job))
					{
						System.out.println("skipping " + job + " because a cutout request already somewhere in the system: "
								+ obsshortsWithPendingCutouts.get(job));
						continue;
					}
					
					System.out.println(job);
					obsFolders.add(job);
					obsFoldersForVelaClear.add(job);
				}
				rs.close();
			}
		}
		else
		{
			BufferedReader read = new BufferedReader(new FileReader(SRCFILE_FOR_POOL));
			while (true)
			{
				String line = read.readLine();
				if (line == null) break;
				// Blank lines are not filtered: a trimmed empty name is accepted unless the pool
				// set contains it, and a repeated name is kept each time it appears.
				String obsFolder = line.trim();
				if (ignoreInPool.contains(obsFolder))
				{
					System.out.println("skipping " + obsFolder + " since current pool already has it "
							+ "somewhere, but writing optional redo moves");
					
					optRedoMoveCmds.add("mv " + OBSPOOL_BASE 
							+ "/finished/" + obsFolder + " " + OBSPOOL_BASE + "/requested/");
					
					continue;
				}
				if (obsshortsWithPendingCutouts.containsKey(obsFolder))
				{
					System.out.println("skipping " + obsFolder + " because a cutout request already somewhere in the system: "
							+ obsshortsWithPendingCutouts.get(obsFolder));
					continue;
				}
				
				System.out.println(obsFolder);
				obsFolders.add(obsFolder);
			}
			read.close();
		}
		
		// The connection is not needed after this point; the remaining steps only write files and
		// start processes.
		hcr.close();
		conn.close();
		for (String obsFolder: obsFolders)
		{
			bw.write(obsFolder + "\n");
			
			String touchCmd = "touch " + TEMPLOC + obsFolder;
			
			// Runtime.exec starts touch without waiting for it or checking its exit code, so
			// markers may still be appearing when the method returns.
			Runtime.getRuntime().exec(touchCmd);
			
		}
		
		

		try
		{
			
			for (int i = 0; i < NUMTHREADS; i++)
			{
				String path = SINGLESCRIPT_BASE_WRITE.replace(".pro", "_" + i + ".pro");
				proWrite[i] = new BufferedWriter(new FileWriter(path));
				
				
				String copyToPath = SINGLESCRIPT_BASE_RUN.replace(".pro", "_" + i + ".pro");
			
				
				System.out.println("cp  " + path + " " + copyToPath);
				scripts.add(copyToPath);
				
				
			}
			
			
			int count = 0;
			for (String obsFolder: obsFolders)
			{
				String inProCmd = "ssw_client_js2mp4,'" + obsFolder + "'";
				
				// Round-robin: with 7 names and 5 scripts, scripts 0 and 1 get two calls each and
				// scripts 2 to 4 get one each.
				int index = count % NUMTHREADS;
				proWrite[index].write(inProCmd + "\n");
				
				
				count++;
				
			}
			
			for (int i = 0; i < NUMTHREADS; i++)
			{
				// Every script ends with "end", even one that got no calls.
				proWrite[i].write("end\n");
				
				proWrite[i].close();
			}
			
		}
		catch (Exception e) 
		{
			
			// A failure while writing the batch scripts is reported and the method carries on, so
			// JOBFILE and the re-request script are still written.
			e.printStackTrace();
			
			System.err.println("error in creating non-obspool .pro files, attempting to continue");
		}
		
		bw.close();
		System.out.println("found " + obsFolders.size() + " to run on\n\n");
		
		System.out.println("OPTIONAL RERUNS SCRIPT");
		String reRequestScript = "/sanhome/" + System.getenv("USER") + "/ReRequestObspool";
		bw = new BufferedWriter(new FileWriter(reRequestScript));
		for (String mv: optRedoMoveCmds)
		{
			bw.write(mv + "\n");
		}
		bw.close();
		Runtime.getRuntime().exec("chmod 755 " + reRequestScript);
		System.out.println("can run " + reRequestScript + " as data_ops");
		
		// Only for the justcubes method does the collected clear list become a script of rm lines
		// against the back directory.
		if (METHOD_NAME.equals("iris_cutout2aia_justcubes"))
		{
			System.out.println("OPTIONAL CLEAR-VELA-MOVIEPOOL SCRIPT");
			String clearVelaScript = "/sanhome/" + System.getenv("USER") + "/ClearVelaMoviepool";
			bw = new BufferedWriter(new FileWriter(clearVelaScript));
			for (String o: obsFoldersForVelaClear)
			{
				bw.write("rm " + GshuttleRsyncMaker.FINISHED_BACK_XSAN_DIR + "/" + o + "\n");
			}
			bw.close();
			Runtime.getRuntime().exec("chmod 755 " + clearVelaScript);
			System.out.println("can run " + clearVelaScript + " as data_ops");
		}
		
	}
	
	/**
	 * Scans requested, current, error and finished in that order; a name already seen in an
	 * earlier folder counts as a duplicate. Each duplicate sighting adds three mv lines moving the
	 * name from current, error and finished into requested. A name in requested and finished
	 * yields three lines, two of which fail when run, and a name in three folders yields six.
	 */
	public static void cleanPoolDuplicates(String obspoolBase) throws IOException
	{
		TreeSet<String> uniques = new TreeSet();
		List<String> cmds = new ArrayList();
		
		String[] suffix = { "requested", "current", "error", "finished" };
		for (String suff: suffix)
		{
			
			File curPoolFolder = new File(obspoolBase + File.separator + suff);
			if (curPoolFolder.exists() && curPoolFolder.isDirectory())
			{
				String[] names = curPoolFolder.list();
				// A null from list after the directory check only logs the folder and moves on.
				if (names == null) 
				{
					System.out.println("looking in " + curPoolFolder.getAbsolutePath());
					continue;
				}
				
				System.out.println("looking in " + curPoolFolder.getAbsolutePath() + ": " + names.length);
				
				for (String n: names)
				{
					if (uniques.contains(n))
					{
						System.out.println("already in obspool: " + n);
						cmds.add("mv " + obspoolBase + File.separator + "current"
								+ File.separator + n + " " + obspoolBase + File.separator 
								+ "requested/");
								
						cmds.add("mv " + obspoolBase + File.separator + "error"
								+ File.separator + n + " " + obspoolBase + File.separator 
								+ "requested/");
						
						cmds.add("mv " + obspoolBase + File.separator + "finished"
								+ File.separator + n + " " + obspoolBase + File.separator 
								+ "requested/");
					}
					uniques.add(n);
					
				}
			}
		}
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(CLEANPOOLSCRIPT));
		for (String c: cmds)
		{
			System.out.println(c);
			bw.write(c + "\n");
		}
		bw.close();
		Runtime.getRuntime().exec("chmod 755 " + CLEANPOOLSCRIPT);
		System.out.println(CLEANPOOLSCRIPT);
	}
	
	/**
	 * Counts entries in current and requested; a missing folder adds nothing to the sum.
	 */
	public static int getCurrentRequestedSum (String obspoolBase)
	{
		int result = 0;
		
		String[] suffix = { "current", "requested" };
		for (String suff: suffix)
		{
			
			File curPoolFolder = new File(obspoolBase + File.separator + suff);
			if (curPoolFolder.exists() && curPoolFolder.isDirectory())
			{
				String[] names = curPoolFolder.list();
				result += names.length;
				
			}
		}
		
		return result;

	}
	
	
	/**
	 * Returns the union of names in current, requested, error and finished. It prints names found
	 * in more than one folder and, for each error entry, more and tail commands over the matching
	 * log glob.
	 */
	public static TreeSet<String> getInObspoolAlready(String obspoolBase)
	{
		TreeSet<String> result = new TreeSet();
		
		String[] suffix = { "current", "requested", "error", "finished"};
		for (String suff: suffix)
		{
			
			File curPoolFolder = new File(obspoolBase + File.separator + suff);
			if (curPoolFolder.exists() && curPoolFolder.isDirectory())
			{
				String[] names = curPoolFolder.list();
				if (names == null) 
				{
					System.out.println("looking in " + curPoolFolder.getAbsolutePath());
					continue;
				}
				
				System.out.println("looking in " + curPoolFolder.getAbsolutePath() + ": " + names.length);
				
				for (String n: names)
				{
					if (result.contains(n))
					{
						System.out.println("already in obspool: " + n);
						
					}
					result.add(n);
					
					if (suff.equalsIgnoreCase("error"))
					{
						System.out.println("errors in "
								+ curPoolFolder.getAbsolutePath());
						
						String logStr = obspoolBase + "/logs/*" + n + "*";
						System.out.println("more " + logStr);
						System.out.println("tail -n 200 " + logStr);
					}
				}
			}
		}
		
		return result;

	}
	
	
	/**
	 * For each entry in a fixed folder of cleaned job ids, writes an rm line for that marker in a
	 * requested folder under /Users rather than under OBSPOOL_BASE, then makes the script
	 * executable.
	 */
	public static void cleanupAlreadyCleanedMP4Pool() throws IOException
	{
		String DELSCRIPT = "/sanhome/usera/RemoveAlreadyCleanedScript";
		
		File allDoneAlready = new File("/sanhome/usera/JobidsToClean/");
		// list returns null if the folder is missing, and the loop then throws.
		String[] names = allDoneAlready.list();
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(DELSCRIPT));
		
		for (String n: names)
		{
			bw.write("rm /Users/usera/userb_jobs/mp4pool/requested/" +
					n + "\n");
		}
		bw.close();
		Runtime.getRuntime().exec("chmod 755 " + DELSCRIPT);
		System.out.println(DELSCRIPT);
	}
	
	
	/**
	 * Main candidate source: turns the distinct parentUrls of AIA or HMI utility events dated
	 * before a fixed cutoff into job ids. It then removes, in turn, ids already in
	 * cleaned_sdo_cutout_movies, ids behind Cruiser Annotation events, and names found in the
	 * exclude folders, printing the count after each step. The rest overwrite SRCFILE_FOR_POOL in
	 * sorted order.
	 */
	public static void hcrCutoutMakeMP4PoolCandidates() throws SQLException, IOException
	{
		System.out.println("**MAKE SURE YOU ADJUSTED DATE ON THIS RUN**");
		System.out.println("**DO THIS AFTER CLEANING IRIS CUTOUT MOVIES**");
		
		
		String[] otherFoldersExclude =
		{ 
			"/sanhome/usera/JobidsToClean/",
			"/Users/usera/LocalSSWQueue/userdAll/"
			
		};
		
		// ilike with % on both sides matches any instrument name containing AIA or HMI, in any
		// letter case.
		String dbQ = "select distinct \"parentUrl\" from voevents where "
				+ "(instrument ilike '%AIA%' or instrument ilike '%HMI%') "
				+ "and role = 'utility' "
				+ "and date < '2025-12-20'";
		
		TreeSet<String> jobids = new TreeSet();
		Statement hcr = HCRConsts.connectHCR().createStatement();
		ResultSet rs = hcr.executeQuery(dbQ);
		while (rs.next())
		{
			if (rs.getString(1) != null)
			{
				String job = HCRConsts.jobidForSSWUrl( rs.getString(1));
				if (job != null)
				{
					jobids.add(job);
				}
			}
		}
		rs.close();
		
		System.out.println("total of " + jobids.size() + " candidates from HCR AIA cutouts ");
		
		
		String alreadyDoneQ = "select * from cleaned_sdo_cutout_movies ";
		rs = hcr.executeQuery(alreadyDoneQ);
		while (rs.next())
		{
			// Only the first column of each row is treated as a job id.
			jobids.remove( rs.getString(1));
		}
		rs.close();
		
		
		System.out.println("total of " + jobids.size() + " candidates from HCR AIA cutouts after removing already-done");
		
		
		String cruiserQ = "select distinct \"parentUrl\" from voevents where \"obsTitle\" = 'Cruiser Annotation'";
		rs = hcr.executeQuery(cruiserQ);
		while (rs.next())
		{
			if (rs.getString(1) != null)
			{
				String job = HCRConsts.jobidForSSWUrl( rs.getString(1));
				if (job != null)
				{
					jobids.remove(job);
				}
			}
		}
		
		System.out.println("total of " + jobids.size() + " candidates from HCR AIA cutouts after removing cruiser");
		
		
		for (String d: otherFoldersExclude)
		{
			String[] jobs = (new File(d)).list();
			
			if (jobs != null)
			{
				for (String j: jobs)
				{
					jobids.remove(j);
				}
			}
			System.out.println(jobids.size() + " after removing from " + d);
		}
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		
		for (String j: jobids)
		{
			bw.write(j + "\n");
		}
		bw.close();
		
	}
	
	/**
	 * Keeps the trimmed lines of CANDIDATES that name an entry in a local job folder, preserving
	 * file order and repeats. A missing folder makes list return null, and the loop then throws.
	 */
	public static void rhessiMakeCandidates() throws IOException
	{
		String[] jobidsAll = (new File("/Users/usera/LocalSSWQueue/userdAll")).list();
		TreeSet<String> kts = new TreeSet();
		
		for (String j: jobidsAll)
		{
			kts.add(j);
		}
		
		BufferedReader read = new BufferedReader(new FileReader(CANDIDATES));
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			String j = line.trim();
			if (kts.contains(j))
			{
				bw.write(j + "\n");
			}
		}
		
		read.close();
		bw.close();
		
	}
	
	/**
	 * Pulls observation ids out of every line that mentions "xrt" and writes them in file order. A
	 * List keeps repeats, so a line containing the same id twice gives two entries.
	 */
	public static void xrtMakeRedoCandidates() throws IOException
	{
		BufferedReader read = new BufferedReader(new FileReader(XRT_LIST));
		List<String> obsshorts = new ArrayList();
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			if (! line.contains("xrt")) continue;
			String[] parts = line.split("/");
			for (String p: parts)
			{
				// path parts shaped like yyyymmdd_hhmmss_nnnnnnnnnn are obsshorts
				if (p.length() == 26 && p.charAt(8) == '_' && p.charAt(15) == '_')
				{
					obsshorts.add(p);
				}
			}
		}
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL));
		for (String o: obsshorts)
		{
			bw.write(o + "\n");
		}
		read.close();
		bw.close();
	}
}
