/*
 * Tests the timing of OBS tables through CalculateTimesUsage, along with the framelist checks in
 * FRMChecks and the filter-wheel step count in TimeUtils. Before each test the tables are written
 * to a fresh temporary folder. ClientFetch.setupOfflineBart is given that folder for all four of
 * its paths, so every table lookup in these tests reads from it. After each test the whole folder
 * is deleted.
 */
package timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.iris.OBSDocument;
import fetching.ClientFetch;
import fetching.TableFiles;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import rules.FRMChecks;

class CalculateTimesUsageTest
{
	File dir;

	@BeforeEach
	void tables() throws Exception
	{
		dir = Files.createTempDirectory("tables").toFile();
		TableFiles.general(dir);
		TableFiles.frm(dir, "302", new String[] {"0", "201", "202", "203", "31"}, new String[] {"100", "201", "202", "203", "9999"});
		// OBS 1 runs FRM 301 three times. OBS 2 runs FRM 301 and then the tight FRM 302 once each.
		// OBS 3 names framelist 999, for which no file is written.
		TableFiles.obs(dir, "1", new String[] {"301", "3"});
		TableFiles.obs(dir, "2", new String[] {"301", "1"}, new String[] {"302", "1"});
		TableFiles.obs(dir, "3", new String[] {"999", "1"});
		ClientFetch.setupOfflineBart(dir.getPath(), dir.getPath(), dir.getPath(), dir.getPath());
	}

	@AfterEach
	void remove()
	{
		TableFiles.delete(dir);
	}

	OBSTimeUsageModel calc(String obsid) throws Exception
	{
		OBSDocument doc = OBSDocument.Factory.parse(new File(dir, "OBS-" + obsid + ".xml"));
		// calc parses the written OBS file and times it with default TimingOptions; each test
		// reads only the fields of the returned model.
		return new CalculateTimesUsage().calcTimeUseOBS(doc, true, null, false, new TimingOptions());
	}

	@Test
	void repeatsAddCadencesAfterTheFirstRepeat() throws Exception
	{
		OBSTimeUsageModel m = calc("1");
		assertEquals(null, m.error);
		int cadence = m.cadences.get(0);
		// the saved 3 s of the FRM plus the time from its last row to the next takepic
		assertTrue(cadence > 3000 && cadence < 6000, "cadence " + cadence);
		// Three repeats make lowestNextTR three times the first cadence. For example, a 4000 ms
		// cadence gives 12000.
		assertEquals(2 * cadence + m.cadences.get(0), m.lowestNextTR);
		assertEquals(m.lowestNextTR, m.overallCadence);
		// The last row of FRM 301 gives filter wheel 9999. That leaves the wheel at 31 from row 0,
		// in line with findFWSteps(61, 9999, 0) giving 0.
		assertEquals(31, m.finalHist.prevFW);
		assertEquals(0, m.skipMessages.size());
	}

	@Test
	void violationInsideAFramelistCannotBePaddedAway() throws Exception
	{
		OBSTimeUsageModel m = calc("2");
		assertEquals(null, m.error);
		// OBS row 1 runs FRM 302, whose rows are 100 ms apart. Its minimum TR comes out positive,
		// and a skip message names that row by its 0-based index.
		assertTrue(m.minTRS.get(1) > 0);
		assertTrue(m.skipMessages.get(0).startsWith("Problem with first appearance of obsrow (0-indexed) 1"), m.skipMessages.toString());
	}

	@Test
	void missingFramelistIsAnError() throws Exception
	{
		assertEquals("Cannot get framelist with id: 999", calc("3").error);
	}

	@Test
	void framelistCheckPassesOverAnOmittedIdAndReportsACrsThatIsNotThere() throws Exception
	{
		// row 0 leaves out its FUV id; row 1 reads SJI through an FDB whose CRS 109 does not exist
		TableFiles.fdb(dir, "204", "sji", "109", 1000, 1000);
		TableFiles.frm(dir, "303", new String[] {"0", "none", "202", "203", "31"}, new String[] {"3000", "0", "202", "204", "9999"});
		File f = new File(dir, "FRM-303.xml");
		// The replace drops the FUV element entirely, so row 0 carries no FUV id at all rather
		// than an unreadable one.
		Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("<FUV>none</FUV>", ""));
		String msgs = FRMChecks.checkFile(f).toString();
		// The first message must be the failed SJI lookup of row 1 through FDB 204. No message
		// about the missing FUV id of row 0 may come before it.
		assertTrue(msgs.startsWith("[FRM 303: timing: Error looking up the SJI data"), msgs);
	}

	@Test
	void filterWheelTurnsTheShortWayRound() throws Exception
	{
		// These are worked cases: 31 to 121 takes 3 steps, 1 to 151 takes 1, a target of 9999
		// takes 0, a start of -9999 with a last argument of 2 gives 2, and 31 to 45 throws.
		assertEquals(3, TimeUtils.findFWSteps(31, 121, 0));
		assertEquals(1, TimeUtils.findFWSteps(1, 151, 0));
		assertEquals(0, TimeUtils.findFWSteps(61, 9999, 0));
		assertEquals(2, TimeUtils.findFWSteps(-9999, 61, 2));
		assertThrows(Exception.class, () -> TimeUtils.findFWSteps(31, 45, 0));
	}
}
