/*
 * Checks CRS tables in a folder. Each file that matches the CRS name pattern is parsed, and its
 * header summing is tested against the allowed values. Its windows are then run through
 * ReadoutCalc to count the merged row bands. Each finding becomes a RuleMessage keyed by the table
 * id cut from the file name. testForLoadgen returns the findings, and testAllDir writes them to a
 * result file through RuleUtils.
 */
package rules;

import com.telrevia.iris.CRSDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.ReadoutData;

import util.SeqFilter;

/**
 * Rules for CCD readout specs: the summing the camera can do (spectral 1, 2, 4 or 8, spatial 1,
 * 2 or 4), windows on the CCD, and at most 8 row bands in a readout.
 */
public class CRSChecks
{
	/**
	 * Upper bound on merged row bands, so 9 or more bands after merging gets a message.
	 */
	public static final int MAX_REGIONS = 8;

	/**
	 * Returns the findings for every CRS file in dir. A folder that cannot be listed, where
	 * listFiles gives null, yields one message that uses the folder path as its id.
	 */
	public static List<RuleMessage> testForLoadgen(String dir)
	{
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		File[] files = new File(dir).listFiles(new SeqFilter("CRS"));
		if (files == null)
		{
			msgs.add(new RuleMessage("CRS", dir, "no such table folder"));
			return msgs;
		}
		for (File f : files)
			msgs.addAll(checkFile(f));
		return msgs;
	}

	/** Silently does nothing for a folder that does not exist. */
	public static void testAllDir(String dir, boolean printAll, String resultFile)
	{
		File[] files = new File(dir).listFiles(new SeqFilter("CRS"));
		if (files == null) return;
		List<String> ids = new ArrayList<String>();
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		for (File f : files)
		{
			ids.add(RuleUtils.idFromFile(f, "CRS"));
			msgs.addAll(checkFile(f));
		}
		RuleUtils.writeResults(resultFile, "CRS", ids, msgs, printAll);
	}

	public static List<RuleMessage> checkFile(File f)
	{
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		String id = RuleUtils.idFromFile(f, "CRS");
		CRSDocument.CRS crs;
		try
		{
			crs = CRSDocument.Factory.parse(f).getCRS();
		}
		catch (Exception e)
		{
			// This is the only message for such a table, because the summing and window checks
			// need the parsed header.
			msgs.add(new RuleMessage("CRS", id, "does not parse: " + e.getMessage()));
			return msgs;
		}
		int spec = crs.getHeader().getSpectral().intValue();
		int spat = crs.getHeader().getSpatial().intValue();
		if (spec != 1 && spec != 2 && spec != 4 && spec != 8)
			msgs.add(new RuleMessage("CRS", id, "spectral summing " + spec + " is not 1, 2, 4 or 8"));
		if (spat != 1 && spat != 2 && spat != 4)
			msgs.add(new RuleMessage("CRS", id, "spatial summing " + spat + " is not 1, 2 or 4"));
		// An empty window list is reported, but the readout step still runs and then finds zero
		// bands, which does not exceed the limit.
		if (crs.getDataArray().length == 0)
			msgs.add(new RuleMessage("CRS", id, "no windows"));
		try
		{
			// Unmirrored, because mirroring only reflects rows and would not change the band
			// count. The exception for a window off the CCD or ending before it starts becomes a
			// message with that exception's text.
			ReadoutData readout = ReadoutCalc.processSingleCRS(crs, false);
			if (readout.regions.size() > MAX_REGIONS)
				msgs.add(new RuleMessage("CRS", id, readout.regions.size() + " row bands, more than " + MAX_REGIONS));
		}
		catch (Exception e)
		{
			msgs.add(new RuleMessage("CRS", id, e.getMessage()));
		}
		return msgs;
	}
}
