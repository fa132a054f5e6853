/*
 * Tests OfflineChecker.main end to end. It writes tables under the fixed input root, runs the
 * checker and reads the text reports it leaves under the fixed log folder. TableFiles.newTop
 * records the highest folder each run creates, and only that is removed afterwards, so folders
 * that already existed stay. The abort test needs the input root to be absent. That holds because
 * the other test removes what it made in its finally block.
 */
package rules;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import fetching.TableFiles;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class OfflineCheckerTest
{
	static final String ROOT = "/data1/iris/default_tables/output/11Mar2015/02/";
	static final String LOG = "/sanhome/obsuser/BartCheckResults033115/02/";

	@Test
	void checksLinelistTablesAndWritesResults() throws Exception
	{
		File madeRoot = TableFiles.newTop(ROOT);
		File madeLog = TableFiles.newTop(LOG);
		try
		{
			File other = new File(ROOT, "other");
			TableFiles.general(other);
			// CRS 104 has spectral summing 3, which the checker must report. Together with CRS
			// 101-103 from general() that gives four CRS tables and one rule message.
			TableFiles.crs(other, "104", 3, 1, new int[] {1, 50, 1, 100});
			// The second row of FRM 302 comes only 100 ms after the first, too soon for the 2 s
			// FUV and NUV exposures. FRM 301 from general() keeps its rows 3 s apart and must not
			// be reported.
			TableFiles.frm(other, "302", new String[] {"0", "201", "202", "203", "31"}, new String[] {"100", "201", "202", "203", "9999"});
			// The OBS folder holds a single table that runs FRM 301 twice, so its report should
			// count one table and no messages.
			TableFiles.obs(new File(ROOT, "obs3640000000"), "3640000001", new String[] {"301", "2"});

			// The text returned by Jobs.output is not used here; the assertions read the report
			// files instead.
			Jobs.output(() -> OfflineChecker.main(new String[0]));

			String crs = Files.readString(new File(LOG, "crs.txt").toPath());
			assertTrue(crs.contains("CRS 104: spectral summing 3 is not 1, 2, 4 or 8"), crs);
			assertTrue(crs.contains("4 CRS tables checked, 1 rule messages"), crs);
			String frm = Files.readString(new File(LOG, "generalFrm.txt").toPath());
			assertTrue(frm.contains("FRM 302: rows 0-1 need"), frm);
			assertTrue(!frm.contains("FRM 301"), frm);
			String obs = Files.readString(new File(LOG, "obs3640000000.txt").toPath());
			assertTrue(obs.contains("1 OBS tables checked, 0 rule messages"), obs);
		} finally
		{
			// newTop returns null for a folder that existed before the test, and then removeMade
			// leaves it alone.
			TableFiles.removeMade(madeRoot, ROOT);
			TableFiles.removeMade(madeLog, LOG);
		}
	}

	@Test
	void missingTableTreeAborts() throws Exception
	{
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try
		{
			OfflineChecker.main(new String[0]);
		} finally
		{
			System.setErr(old);
		}
		assertTrue(err.toString().contains("basedir " + ROOT + " is not right, aborting"), err.toString());
	}
}
