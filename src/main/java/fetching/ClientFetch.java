package fetching;

import com.telrevia.iris.CRSDocument;
import com.telrevia.iris.FDBDocument;
import com.telrevia.iris.FRAMELISTDocument;
import com.telrevia.iris.OBSDocument;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import util.SeqFilter;

/**
 * Fetches IRIS tables by id from table folders on disk, one file a table (CRS-<id>.xml,
 * FDB-<id>.xml, FRM-<id>.xml, OBS-<id>.xml), and keeps what it read. An offline BART setup reads
 * the default-table output: the general tables of a linelist sit in its "other" folder, and each
 * obsdir holds its OBS tables with their special FRMs, which changeObsDirsOnly points at. A
 * standard user keeps the tables in one folder of a kind each (CRS, FDB, FRM and OBS under one
 * base). A table that cannot be found or read gives null, with the reason printed.
 */
public class ClientFetch
{
	public static String crsDir;
	public static String fdbDir;
	public static String frmDir;
	public static String obsDir;

	private static String stdUserBase;

	private static Map<String, CRSDocument.CRS> crsCache = new HashMap<String, CRSDocument.CRS>();
	private static Map<String, FDBDocument.FDB> fdbCache = new HashMap<String, FDBDocument.FDB>();
	private static Map<String, FRAMELISTDocument.FRAMELIST> frmCache = new HashMap<String, FRAMELISTDocument.FRAMELIST>();
	private static Map<String, OBSDocument.OBS> obsCache = new HashMap<String, OBSDocument.OBS>();

	public static void setupOfflineBart(String crs, String fdb, String frm, String obs)
	{
		setDirs(crs, fdb, frm, obs);
	}

	public static void setupStdUser(String crs, String fdb, String frm, String obs)
	{
		setDirs(crs, fdb, frm, obs);
	}

	/** The user's tables under base/CRS, base/FDB, base/FRM and base/OBS. */
	public static void setupStdUser(String base)
	{
		stdUserBase = base;
		resetStdUserPrefs();
	}

	/** Back to the standard user's folders, with nothing cached. */
	public static void resetStdUserPrefs()
	{
		if (stdUserBase == null)
		{
			clearCaches();
			return;
		}
		setDirs(stdUserBase + File.separator + "CRS", stdUserBase + File.separator + "FDB",
				stdUserBase + File.separator + "FRM", stdUserBase + File.separator + "OBS");
	}

	private static void setDirs(String crs, String fdb, String frm, String obs)
	{
		crsDir = crs;
		fdbDir = fdb;
		frmDir = frm;
		obsDir = obs;
		clearCaches();
	}

	private static void clearCaches()
	{
		crsCache.clear();
		fdbCache.clear();
		frmCache.clear();
		obsCache.clear();
	}

	/**
	 * Points OBS lookups, and the first place FRM lookups try, at another obsdir. Cached OBS
	 * tables are dropped; FRMs stay cached until wiped.
	 */
	public static void changeObsDirsOnly(String dir)
	{
		obsDir = dir;
		obsCache.clear();
	}

	/** Drops the cached FRMs whose numeric id lies in [minId, maxId]. */
	public static void wipeFrmsInclusive(long minId, long maxId)
	{
		Iterator<String> it = frmCache.keySet().iterator();
		while (it.hasNext())
		{
			long id = Long.parseLong(it.next());
			if (id >= minId && id <= maxId)
				it.remove();
		}
	}

	public static void clearAllFrms()
	{
		frmCache.clear();
	}

	/** CRS ids are unique over the CCDs, so the type (fu1, fu2, nuv, sji) does not pick the file. */
	public static CRSDocument.CRS getCRS(String crsId, String type)
	{
		String key = normalId(crsId);
		CRSDocument.CRS crs = crsCache.get(key);
		if (crs != null)
			return crs;
		try
		{
			File f = findTable(crsDir, "CRS", key);
			if (f == null)
				return null;
			crs = CRSDocument.Factory.parse(f).getCRS();
			crsCache.put(key, crs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return crs;
	}

	public static FDBDocument.FDB getFDB(String id)
	{
		String key = normalId(id);
		FDBDocument.FDB fdb = fdbCache.get(key);
		if (fdb != null)
			return fdb;
		try
		{
			File f = findTable(fdbDir, "FDB", key);
			if (f == null)
				return null;
			fdb = FDBDocument.Factory.parse(f).getFDB();
			fdbCache.put(key, fdb);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return fdb;
	}

	/** Looks in the current obsdir first, where the special FRMs are, then in the FRM folder. */
	public static FRAMELISTDocument.FRAMELIST getFRM(String id)
	{
		String key = normalId(id);
		FRAMELISTDocument.FRAMELIST frm = frmCache.get(key);
		if (frm != null)
			return frm;
		try
		{
			File f = findTable(obsDir, "FRM", key);
			if (f == null)
				f = findTable(frmDir, "FRM", key);
			if (f == null)
				return null;
			frm = FRAMELISTDocument.Factory.parse(f).getFRAMELIST();
			frmCache.put(key, frm);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return frm;
	}

	public static OBSDocument.OBS getOBS(String id)
	{
		String key = normalId(id);
		OBSDocument.OBS obs = obsCache.get(key);
		if (obs != null)
			return obs;
		try
		{
			File f = findTable(obsDir, "OBS", key);
			if (f == null)
				return null;
			obs = OBSDocument.Factory.parse(f).getOBS();
			obsCache.put(key, obs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return obs;
	}

	/** Ids are numbers, written with or without leading zeros: 0000001234 and 1234 are one table. */
	private static String normalId(String id)
	{
		return "" + Long.parseLong(id.trim());
	}

	private static File findTable(String dir, String kind, String key)
	{
		if (dir == null)
			return null;
		File f = new File(dir, kind + "-" + key + ".xml");
		if (f.isFile())
			return f;
		File[] all = new File(dir).listFiles(new SeqFilter(kind));
		if (all == null)
			return null;
		for (File t : all)
		{
			String idPart = t.getName().substring(kind.length() + 1, t.getName().length() - 4);
			try
			{
				if (normalId(idPart).equals(key))
					return t;
			}
			catch (NumberFormatException e)
			{
				// not a numbered table
			}
		}
		return null;
	}
}
