/*
 * Runs the CRS, FDB, FRM and OBS rule checks against table directories on disk and writes results
 * to per-type text files or the console. main optionally reads a config file, then, for line-list
 * indices 2 and 4, resets the static paths and base obsid and calls goBart. goBart first checks
 * the shared lower dir once, then walks the numbered obsdirs one at a time. The static fields are
 * shared state that goBart reads, so they must be set before each call.
 */
package rules;

import fetching.ClientFetch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OfflineChecker
{
	// filesystem location for obsdirs
	public static String ROOTDIR = "/data1/iris/default_tables/output/11Mar2015/00/";
	
	public static String LOWERDIR = "/data1/iris/default_tables/output/11Mar2015/00/other";
	
	public static String LOGDIR = "/sanhome/obsuser/BartCheckResults033115/00/";
	
	public static final boolean IGNORE_FRM_PZT = true;
	public static final boolean IGNORE_OBS_PZT = true;
	
	/**
	 * Obsid of the first obsdir: dir k is named "obs" + (baseObsID + obsIncrement * k).
	 */
	public static long baseObsID = 3400000000L;
	// obsid spacing between consecutive obsdirs
	public long obsIncrement = 10000;
	/**
	 * Indexed by the loop counter in main to pick each line list's subdirectory name.
	 */
	static String[] linelists = {"00","01","02","03","04"};
	
	public static void main(String[] args)
	{
		OfflineChecker harness = new OfflineChecker();
		
		if (args.length == 1)
		{
			try
			{
				harness.readConfigFile(args[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.exit(-1);
			}
		}
		// Visits indices 2 and 4 only. This loop overwrites ROOTDIR, LOWERDIR, LOGDIR and
		// baseObsID, so obsincrement is the only config value that still takes effect. For i = 2
		// the base is 3600000000 + 40000000 = 3640000000.
		for (int i=2; i<=4; i++)
		{
			if (i==3) continue;
			
			LOWERDIR = "/data1/iris/default_tables/output/11Mar2015/" + linelists[i] + "/other";
			LOGDIR = "/sanhome/obsuser/BartCheckResults033115/" + linelists[i];
			ROOTDIR = "/data1/iris/default_tables/output/11Mar2015/" + linelists[i] + "/";
			baseObsID = 3600000000L+ (20000000 * i);
			harness.goBart();
		}
	}
	
	/**
	 * goBart visits dir indices 0 to 1998.
	 */
	public static final long numObsDirs = 1999;
	
	// runs all loadgen checks against a single flat dir
	private static void goFlatDir(String lowerDir)
	{
		// All four ClientFetch sources point at the same flat directory.
		ClientFetch.setupOfflineBart(lowerDir, lowerDir, lowerDir, lowerDir);
		List<RuleMessage> allMsgs = new ArrayList<RuleMessage>();
		allMsgs.addAll(CRSChecks.testForLoadgen(lowerDir));
		allMsgs.addAll(FDBChecks.testForLoadgen(lowerDir));
		allMsgs.addAll(FRMChecks.testForLoadgen(lowerDir));
		allMsgs.addAll(OBSChecks.testForLoadgen(lowerDir));
		RuleUtils.showMessagesConsole(allMsgs);
		
	}
	
	/**
	 * Each line must be "key---value" with a key matched case-insensitively. Unknown keys are
	 * ignored. A bad number makes parseLong throw, which main reports before exiting with -1.
	 */
	private void readConfigFile(String fileName) throws IOException
	{
		BufferedReader read = new BufferedReader(new FileReader(fileName));
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			
			String[] parts = line.split("---");
			// Lines without exactly two parts are skipped. For example, "a---b---c" gives three
			// parts, and "key---" gives one because split drops trailing empty strings.
			if (parts.length != 2) continue;
			
			if (parts[0].equalsIgnoreCase("obsdirbase"))
			{
				ROOTDIR = parts[1];
			}
			else if (parts[0].equalsIgnoreCase("lowerdir"))
			{
				LOWERDIR = parts[1];
			}
			else if (parts[0].equalsIgnoreCase("logdir"))
			{
				LOGDIR = parts[1];
			}
			else if (parts[0].equalsIgnoreCase("baseobsid"))
			{
				baseObsID = Long.parseLong(parts[1]);
			}
			else if (parts[0].equalsIgnoreCase("obsincrement"))
			{
				obsIncrement = Long.parseLong(parts[1]);
			}
		}
		read.close();
	}
	
	/**
	 * Uses fixed mirror paths. Each table type reads its own subdirectory and writes its own
	 * results file.
	 */
	public void goServer()
	{
		String rootdir = "/sanhome/obsuser/IrisMirror0729/";
		
		String crs = rootdir + "CRS/";
		String fdb = rootdir + "FDB/";
		String frm = rootdir + "FRM/";
		String obs = rootdir + "OBS/";
		
		String logdir = "/Users/obsuser/ServerCheckResults/";
		
		String crsResults = logdir + "crs.txt";
		String fdbResults = logdir + "fdb.txt";
		String frmResults = logdir + "frm.txt";
		String obsResults = logdir + "obs.txt";
		
		ClientFetch.setupOfflineBart(crs, fdb, frm, obs);
		
		CRSChecks.testAllDir(crs, false, crsResults);
		FDBChecks.testAllDir(fdb, false, fdbResults);
		FRMChecks.testAllDir(frm, frmResults);
		OBSChecks.testAllDir(obs, obsResults);
		
	}
	
	public void goBart()
	{
		File root = new File(ROOTDIR);
		if (!root.exists() || !root.isDirectory())
		{
			System.err.println("basedir " + ROOTDIR + " is not right, aborting");
			return;
		}
		
		File logDir = new File(LOGDIR);
		if (!logDir.exists())
		{
			try
			{
				// mkdirs returns false when it cannot create the path, which aborts the whole run.
				if (!logDir.mkdirs())
				{
					System.err.println("can't make logdir - check permissions");
					return;
				}
			}
			catch (Exception e)
			{
				System.err.println("can't make logdir - check permissions");
				return;
			}
		}
				
		ClientFetch.setupOfflineBart(LOWERDIR, LOWERDIR, LOWERDIR, LOWERDIR);
		
		String crsResults = LOGDIR + File.separator + "crs.txt";
		String fdbResults = LOGDIR + File.separator + "fdb.txt";
		String frmResults = LOGDIR + File.separator + "generalFrm.txt";

		CRSChecks.testAllDir(LOWERDIR, false, crsResults);
		FDBChecks.testAllDir(LOWERDIR, false, fdbResults);
		FRMChecks.testAllDir(LOWERDIR, frmResults);
		
		// check each obsdir in turn, wiping the previous dir's frames first
		for (long dirIndex=0; dirIndex<numObsDirs; dirIndex ++)
		{
			// With base 3640000000 and increment 10000, dirIndex 1 gives minObs 3640010000. The
			// previous dir's frames, 3640000000 to 3640009999, are wiped before obs3640010000 is
			// loaded.
			long minObs = baseObsID + (obsIncrement * dirIndex);
			long prevMinObs = minObs - obsIncrement;
			ClientFetch.wipeFrmsInclusive(prevMinObs, minObs-1);
			frmResults = LOGDIR + File.separator + "frm" + minObs + ".txt";
			String obsResults = LOGDIR + File.separator + "obs" + minObs + ".txt";
			String curObsDir = ROOTDIR + File.separator + "obs" + minObs;
			// Switches only the OBS source. Other lookups still come from LOWERDIR.
			ClientFetch.changeObsDirsOnly(curObsDir);
			
			FRMChecks.testAllDir(curObsDir, frmResults);
			OBSChecks.testAllDir(curObsDir, obsResults);
			
		}
	}

	/**
	 * Expects CRS, FDB, FRM and OBS subdirectories under basepath. useServer chooses setupStdUser
	 * over setupOfflineBart. The combined messages are printed and also returned.
	 */
	public static List<RuleMessage> goLoadFile(String basepath, boolean useServer)
	{
		String crsdir = basepath + File.separator + "CRS";
		String fdbdir = basepath + File.separator + "FDB";
		String frmdir = basepath + File.separator + "FRM";
		String obsdir = basepath + File.separator + "OBS";
		
		if (useServer)
		{
			ClientFetch.setupStdUser(crsdir, fdbdir, frmdir, obsdir);
		}
		else
		{
			ClientFetch.setupOfflineBart(crsdir, fdbdir, frmdir, obsdir);
		}
		List<RuleMessage> allMsgs = new ArrayList<RuleMessage>();
		allMsgs.addAll(CRSChecks.testForLoadgen(crsdir));
		allMsgs.addAll(FDBChecks.testForLoadgen(fdbdir));
		allMsgs.addAll(FRMChecks.testForLoadgen(frmdir));
		allMsgs.addAll(OBSChecks.testForLoadgen(obsdir));
		RuleUtils.showMessagesConsole(allMsgs);
		
		return allMsgs;
		
	}
	
	
}
