/*
 * Builds a source table tree under a fixed path and runs CloneBasicFrames36.main with "1", "0",
 * "1". It then checks the cloned general tables and the staggered and non-staggered OBS trees
 * written under the destination. A second run with "1", "75", "76" checks that an obs folder is
 * skipped. Only the highest folder the test newly made is removed at the end.
 */
package timing.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.iris.OBSDocument;
import fetching.TableFiles;
import java.io.File;
import org.junit.jupiter.api.Test;

class CloneBasicFrames36Test
{
	static final String SRC = "/Volumes/System/Users/someuser/iris_default_tables/11Mar2015/01/";
	static final String DEST = "/Volumes/System/Users/someuser/iris_default_tables/7Apr2015_ClonedUntimed/01/";

	@Test
	void clonesLinelistIntoStaggeredAndNonStaggeredTrees() throws Exception
	{
		File made = TableFiles.newTop("/Volumes/System/Users/someuser/iris_default_tables");
		try
		{
			TableFiles.general(new File(SRC, "other"));
			File obsDir = new File(SRC, "obs3620000000");
			for (int i = 1; i <= 5; i++)
			{
				String id = "362000000" + i;
				// Each OBS runs the FRM that shares its id once and then FRM 301 twice. That FRM
				// has one row with filter wheel 61.
				TableFiles.obs(obsDir, id, new String[] {id, "1"}, new String[] {"301", "2"});
				TableFiles.frm(obsDir, id, new String[] {"0", "201", "202", "203", "61"});
			}

			String out = Jobs.output(() -> CloneBasicFrames36.main(new String[] {"1", "0", "1"}));

			// doneOther.txt marks the general folder as finished, and the output is shown if it is
			// missing.
			assertTrue(new File(DEST, "other/doneOther.txt").exists(), out);
			assertTrue(new File(DEST, "other/FRM-301.xml").exists());
			// SJI AEC 1 needs no FUV flip clone, only the NUV one at +40000
			assertTrue(new File(DEST, "other/FRM-40301.xml").exists());
			assertTrue(!new File(DEST, "other/FRM-20301.xml").exists());
			assertTrue(new File(DEST, "other/CRS-101.xml").exists() && new File(DEST, "other/FDB-203.xml").exists());

			OBSDocument.OBS stag = OBSDocument.Factory.parse(new File(DEST, "obs3620000000/OBS-3620000001.xml")).getOBS();
			// In the staggered copy the first row's tag becomes 1, where TableFiles wrote 0.
			assertEquals("1", stag.getDataArray(0).getTag());
			// The non-staggered copy sits 5000000 higher: OBS 3620000001 becomes 3625000001, and
			// its first row points at an FRM cloned under that same new id. FRM 301 keeps its id.
			OBSDocument.OBS nonstag = OBSDocument.Factory.parse(new File(DEST, "obs3625000000/OBS-3625000001.xml")).getOBS();
			assertEquals("3625000001", nonstag.getDataArray(0).getFID());
			assertEquals("301", nonstag.getDataArray(1).getFID());
			assertTrue(new File(DEST, "obs3625000000/FRM-3625000001.xml").exists());
			assertTrue(new File(DEST, "obs3625000000/done.txt").exists());

			// an obsdir whose FUV rebin wheel is 750000 is left out
			new File(SRC, "obs3620750000").mkdirs();
			// The empty folder is enough to be found and rejected. The message joins SRC and the
			// folder name.
			out = Jobs.output(() -> CloneBasicFrames36.main(new String[] {"1", "75", "76"}));
			assertTrue(out.contains("skipping " + SRC + "obs3620750000 because it is redundant or unneeded summing"), out);
		} finally
		{
			TableFiles.removeMade(made, "/Volumes/System/Users/someuser/iris_default_tables");
		}
	}
}
