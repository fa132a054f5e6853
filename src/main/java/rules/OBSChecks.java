/*
 * Checks OBS tables in a folder. Each obsrow must have a repeat of at least one and an FRM that
 * ClientFetch can return. When every FRM is found, the timing model runs on the whole parsed
 * document. Its error and each of its skip messages are added as findings, keyed by the id from
 * the file name.
 */
package rules;

import com.telrevia.iris.OBSDocument;

import fetching.ClientFetch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timing.CalculateTimesUsage;
import timing.OBSTimeUsageModel;
import timing.TimingOptions;

import util.SeqFilter;

/**
 * Rules for OBS tables: at least one repeat per obsrow, FRMs that can be fetched, and timing the
 * model can pad into a working OBS.
 */
public class OBSChecks
{
	public static List<RuleMessage> testForLoadgen(String dir)
	{
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		File[] files = new File(dir).listFiles(new SeqFilter("OBS"));
		if (files == null)
		{
			msgs.add(new RuleMessage("OBS", dir, "no such table folder"));
			return msgs;
		}
		for (File f : files)
			msgs.addAll(checkFile(f));
		return msgs;
	}

	/** Silently does nothing for a folder that does not exist. */
	public static void testAllDir(String dir, String resultFile)
	{
		File[] files = new File(dir).listFiles(new SeqFilter("OBS"));
		if (files == null) return;
		List<String> ids = new ArrayList<String>();
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		for (File f : files)
		{
			ids.add(RuleUtils.idFromFile(f, "OBS"));
			msgs.addAll(checkFile(f));
		}
		RuleUtils.writeResults(resultFile, "OBS", ids, msgs, false);
	}

	public static List<RuleMessage> checkFile(File f)
	{
		List<RuleMessage> msgs = new ArrayList<RuleMessage>();
		String id = RuleUtils.idFromFile(f, "OBS");
		OBSDocument obsdoc;
		try
		{
			// The whole document is kept, not only the OBS element, because the timing call takes
			// the document.
			obsdoc = OBSDocument.Factory.parse(f);
		}
		catch (Exception e)
		{
			msgs.add(new RuleMessage("OBS", id, "does not parse: " + e.getMessage()));
			return msgs;
		}
		OBSDocument.OBS.Data[] rows = obsdoc.getOBS().getDataArray();
		if (rows.length == 0)
		{
			msgs.add(new RuleMessage("OBS", id, "no obsrows"));
			return msgs;
		}
		boolean frmsOk = true;
		for (int i = 0; i < rows.length; i++)
		{
			// A missing repeat is reported the same way as zero or a negative value.
			if (rows[i].getRepeat() == null || rows[i].getRepeat().intValue() < 1)
				msgs.add(new RuleMessage("OBS", id, "obsrow " + i + ": repeat must be at least 1"));
			// Every row is fetched before returning, so one run lists all missing FRMs.
			if (ClientFetch.getFRM(rows[i].getFID()) == null)
			{
				msgs.add(new RuleMessage("OBS", id, "obsrow " + i + ": FRM " + rows[i].getFID() + " not found"));
				frmsOk = false;
			}
		}
		if (!frmsOk) return msgs;

		// Runs with default TimingOptions and the other arguments off or null. A timing error is
		// added, and the skip messages are still added after it.
		OBSTimeUsageModel timing = new CalculateTimesUsage().calcTimeUseOBS(obsdoc, false, null, false, new TimingOptions());
		if (timing.error != null)
			msgs.add(new RuleMessage("OBS", id, "timing: " + timing.error));
		for (String skip : timing.skipMessages)
			msgs.add(new RuleMessage("OBS", id, "timing: " + skip));
		return msgs;
	}
}
