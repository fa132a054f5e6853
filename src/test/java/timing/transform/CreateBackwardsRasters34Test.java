/*
 * Writes OBS and FRM tables into one source obs folder, runs CreateBackwardsRasters34.main with
 * "1", "0", "2" and checks the copies under the destination. Obsids are shifted down by 200000000,
 * so 3620010001 becomes 3420010001, in the header, in the folder name and in rows that named the
 * table's own FRM. PZT positions and steps are negated in OBS rows, and PZT offsets are negated in
 * FRM rows.
 */
package timing.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.iris.FRAMELISTDocument;
import com.telrevia.iris.OBSDocument;
import fetching.TableFiles;
import java.io.File;
import org.junit.jupiter.api.Test;

class CreateBackwardsRasters34Test
{
	static final String SRC = "/data1/iris_default_tables/7Apr2015/01/";
	static final String DEST = "/data1/iris_default_tables/16Aug2022/01/";

	@Test
	void writesNegatedRastersUnderShiftedIds() throws Exception
	{
		File made = TableFiles.newTop("/data1/iris_default_tables");
		try
		{
			TableFiles.general(new File(SRC, "other"));
			File obsDir = new File(SRC, "obs3620010000");
			for (int i = 1; i <= 5; i++)
			{
				String id = "362001000" + i;
				TableFiles.obs(obsDir, id, new String[] {id, "1"}, new String[] {"301", "2"});
				TableFiles.frm(obsDir, id, new String[] {"0", "201", "202", "203", "61"});
			}
			// exposure wheel at its eighth step, past the exposure table
			TableFiles.obs(obsDir, "3620016001", new String[] {"301", "1"});

			String out = Jobs.output(() -> CreateBackwardsRasters34.main(new String[] {"1", "0", "2"}));

			// The folder range asked for also covers obs3620000000, which is never written, so it
			// is reported as skipped.
			assertTrue(out.contains("skipping nonexistent source dir " + SRC + "obs3620000000"), out);
			OBSDocument.OBS obs = OBSDocument.Factory.parse(new File(DEST, "obs3420010000/OBS-3420010001.xml")).getOBS();
			assertEquals("3420010001", obs.getHeader().getId());
			assertEquals("3420010001", obs.getDataArray(0).getFID());
			assertEquals("301", obs.getDataArray(1).getFID());
			// OBS rows written with PZT B/C 100/-50 and steps 2/-1 come out as -100/50 and -2/1.
			// FID 301 is not shifted.
			assertEquals(-100, obs.getDataArray(1).getPZTB().intValue());
			assertEquals(50, obs.getDataArray(1).getPZTC().intValue());
			assertEquals(-2, obs.getDataArray(1).getPZTBStep().intValue());
			assertEquals(1, obs.getDataArray(1).getPZTCStep().intValue());
			FRAMELISTDocument.FRAMELIST frm = FRAMELISTDocument.Factory.parse(new File(DEST, "obs3420010000/FRM-3420010001.xml")).getFRAMELIST();
			// The framelist offsets 10/-20 written by TableFiles become -10/20.
			assertEquals(-10, frm.getDataArray(0).getPZTBOff().intValue());
			assertEquals(20, frm.getDataArray(0).getPZTCOff().intValue());
			// OBS 3620016001 is still copied under the shifted id; only its existence is checked.
			assertTrue(new File(DEST, "obs3420010000/OBS-3420016001.xml").exists());
			assertTrue(new File(DEST, "obs3420010000/done.txt").exists());
		} finally
		{
			TableFiles.removeMade(made, "/data1/iris_default_tables");
		}
	}
}
