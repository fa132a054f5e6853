/*
 * Checks framelists in a folder in two stages. First, each framerow's FUV, NUV and SJI FDB ids are
 * fetched, and the TR values must strictly rise. Only when every FDB was found does the timing
 * model run on the whole framelist with default TimingOptions. The gaps between the model's
 * consecutive minimum TRs are then compared with the gaps between the saved TRs. Any pair that the
 * saved times make too short is reported.
 */
package rules;

import com.telrevia.iris.FDBDocument;
import com.telrevia.iris.FRAMELISTDocument;

import fetching.ClientFetch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timing.CalculateTimesUsage;
import timing.FRMTimeUsageModel;
import timing.TimingOptions;

import util.SeqFilter;

/**
 * Rules for framelists: FDBs that can be fetched, rising frame times, and frame times the
 * timing model says the instrument can keep (from a blank history).
 */
public class FRMChecks
{
	public static List<RuleMessage> testForLoadgen(String dir)
	{
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		File[] files = new File(dir).listFiles(new SeqFilter("FRM"));
		if (files == null)
		{
			msgs.add(new RuleMessage("FRM", dir, "no such table folder"));
			return msgs;
		}
		for (File f : files)
			msgs.addAll(checkFile(f));
		return msgs;
	}

	/** Silently does nothing for a folder that does not exist. */
	public static void testAllDir(String dir, String resultFile)
	{
		File[] files = new File(dir).listFiles(new SeqFilter("FRM"));
		if (files == null) return;
		List<String> ids = new ArrayList<String>();
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		for (File f : files)
		{
			ids.add(RuleUtils.idFromFile(f, "FRM"));
			msgs.addAll(checkFile(f));
		}
		// Framelist results are written without OK lines for tables that have no finding.
		RuleUtils.writeResults(resultFile, "FRM", ids, msgs, false);
	}

	public static List<RuleMessage> checkFile(File f)
	{
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		String id = RuleUtils.idFromFile(f, "FRM");
		FRAMELISTDocument.FRAMELIST frm;
		try
		{
			frm = FRAMELISTDocument.Factory.parse(f).getFRAMELIST();
		}
		catch (Exception e)
		{
			msgs.add(new RuleMessage("FRM", id, "does not parse: " + e.getMessage()));
			return msgs;
		}
		FRAMELISTDocument.FRAMELIST.Data[] rows = frm.getDataArray();
		if (rows.length == 0)
		{
			msgs.add(new RuleMessage("FRM", id, "no framerows"));
			return msgs;
		}
		boolean fdbsOk = true;
		for (int i = 0; i < rows.length; i++)
		{
			for (String fdbId : new String[] {rows[i].getFUV(), rows[i].getNUV(), rows[i].getSJI()})
			{
				// A missing id or "0" means the row reads no such CCD, so nothing is fetched.
				if (fdbId == null || fdbId.equals("0")) continue;
				FDBDocument.FDB fdb = ClientFetch.getFDB(fdbId);
				if (fdb == null)
				{
					msgs.add(new RuleMessage("FRM", id, "row " + i + ": FDB " + fdbId + " not found"));
					fdbsOk = false;
				}
			}
			// The check is strict, so equal TRs on neighbouring rows are reported too. A missing
			// FDB does not stop this check.
			if (i > 0 && rows[i].getTr().intValue() <= rows[i-1].getTr().intValue())
				msgs.add(new RuleMessage("FRM", id, "row " + i + ": TR " + rows[i].getTr() + " does not follow TR " + rows[i-1].getTr()));
		}
		// The timing model needs every FDB, so a missing one ends the check here, leaving only the
		// fetch and TR messages.
		if (!fdbsOk) return msgs;

		FRMTimeUsageModel timing = new CalculateTimesUsage().calcForSingleFRM(frm, new TimingOptions());
		if (timing.error != null)
		{
			// With a timing error the gap comparison is skipped.
			msgs.add(new RuleMessage("FRM", id, "timing: " + timing.error));
			return msgs;
		}
		for (int i = 0; i < rows.length - 1; i++)
		{
			// For example, model minima 0 and 1500 give calc 1500, and saved TRs 100 and 1200 give
			// saved 1100. The pair is then reported as needing 1500 ms with only 1100 available.
			// Only differences are compared, so an offset shared by the saved TRs does not matter.
			int calc = timing.minTRS.get(i+1) - timing.minTRS.get(i);
			int saved = rows[i+1].getTr().intValue() - rows[i].getTr().intValue();
			if (calc > saved)
				msgs.add(new RuleMessage("FRM", id, "rows " + i + "-" + (i+1) + " need " + calc + " ms, have " + saved));
		}
		return msgs;
	}
}
