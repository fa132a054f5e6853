/*
 * Checks FDB tables in a folder. Each file is parsed, and its CCD type must be one of four names.
 * Every data row must name a CRS that ClientFetch returns for that type. Its exposure must lie
 * inside both the global limits in Constants and the row's own maximum. Findings become
 * RuleMessages keyed by the id from the file name, and they are either returned or written to a
 * result file.
 */
package rules;

import com.telrevia.iris.CRSDocument;
import com.telrevia.iris.FDBDocument;

import fetching.ClientFetch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.Constants;
import util.SeqFilter;

/**
 * Rules for frame definition blocks: a known CCD type, a CRS that can be fetched, and exposures
 * within the allowed range and within the FDB's maximum.
 */
public class FDBChecks
{
	/**
	 * A folder that cannot be listed gives one message whose id is the folder path.
	 */
	public static List<RuleMessage> testForLoadgen(String dir)
	{
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		File[] files = new File(dir).listFiles(new SeqFilter("FDB"));
		if (files == null)
		{
			msgs.add(new RuleMessage("FDB", dir, "no such table folder"));
			return msgs;
		}
		for (File f : files)
			msgs.addAll(checkFile(f));
		return msgs;
	}

	/** Silently does nothing for a folder that does not exist. */
	public static void testAllDir(String dir, boolean printAll, String resultFile)
	{
		File[] files = new File(dir).listFiles(new SeqFilter("FDB"));
		if (files == null) return;
		List<String> ids = new ArrayList<String>();
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		for (File f : files)
		{
			ids.add(RuleUtils.idFromFile(f, "FDB"));
			msgs.addAll(checkFile(f));
		}
		RuleUtils.writeResults(resultFile, "FDB", ids, msgs, printAll);
	}

	/** An FDB with no lookup table, or table 0, sends its pixels uncompressed. */
	public static boolean isUncompressed(FDBDocument.FDB fdb)
	{
		// Only the first data row is read, so the FDB must have one, and its lookup table decides
		// for all rows. For example, " 0 " trims to "0" and counts as uncompressed.
		String lut = fdb.getDataArray(0).getLookupTableId();
		return lut == null || lut.trim().equals("0");
	}

	public static List<RuleMessage> checkFile(File f)
	{
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		String id = RuleUtils.idFromFile(f, "FDB");
		FDBDocument.FDB fdb;
		try
		{
			fdb = FDBDocument.Factory.parse(f).getFDB();
		}
		catch (Exception e)
		{
			msgs.add(new RuleMessage("FDB", id, "does not parse: " + e.getMessage()));
			return msgs;
		}
		String type = fdb.getInfo().getType();
		if (!type.equals("fu1") && !type.equals("fu2") && !type.equals("nuv") && !type.equals("sji"))
			msgs.add(new RuleMessage("FDB", id, "unknown CCD type " + type));
		// With no rows there is nothing to fetch or compare, so the per-row checks are skipped.
		if (fdb.getDataArray().length == 0)
		{
			msgs.add(new RuleMessage("FDB", id, "no data rows"));
			return msgs;
		}
		for (FDBDocument.FDB.Data row : fdb.getDataArray())
		{
			// The CCD type is passed so the CRS is fetched for the matching readout. A null result
			// is reported, but the exposure checks on this row still run.
			CRSDocument.CRS crs = ClientFetch.getCRS(row.getCrsId(), type);
			if (crs == null)
				msgs.add(new RuleMessage("FDB", id, "CRS " + row.getCrsId() + " not found"));
			int exp = row.getExpDuration().intValue();
			// Whole milliseconds are compared against an inclusive range. With the limits in
			// Constants, 60000 passes and 60001 is flagged.
			if (exp < Constants.fdbexpdurationmin || exp > Constants.fdbexpdurationmax)
				msgs.add(new RuleMessage("FDB", id, "exposure " + exp + " ms outside " + Constants.fdbexpdurationmin + "-" + Constants.fdbexpdurationmax));
			// This is separate from the global range, so one row can get both exposure messages.
			if (exp > row.getMaxExposure().intValue())
				msgs.add(new RuleMessage("FDB", id, "exposure " + exp + " ms above its maximum " + row.getMaxExposure()));
		}
		return msgs;
	}
}
