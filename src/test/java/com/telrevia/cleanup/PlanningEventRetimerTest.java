/*
 * Exercises PlanningEventRetimer in two modes. With no arguments it reads an SOT timeline, its pln
 * metadata and old plan VOEvent XML. It then writes SOTSP plans under OUTPUT_PATH timed by the
 * timeline's START SP and SP STOP pairs, adds plans for runs that had none, and leaves out
 * unmatched old plans. With prep it works on existing SOTSP output and voevents rows: it deletes
 * output files, sets expires on citing utility events, and writes a reingest script.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import org.junit.jupiter.api.Test;

class PlanningEventRetimerTest
{
  /**
   * The old-plan folder for the single timeline day.
   */
  static final String META = PlanningEventRetimer.OLD_PLANXML_BASE + "2007/03/05/";
  static final String OUT = PlanningEventRetimer.OUTPUT_PATH + "SOTSP/";

  /**
   * Builds a minimal old plan: ivorn from start, a Who date, instrument SOT, slotNumber set to
   * prog, and a TimeInterval holding start and end three spaces apart.
   */
  private static String plan(String start, String end, String prog)
  {
    // The Date line is the fourth line, index 3, which the retimed file is checked on.
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<voe:VOEvent ivorn=\"ivo://sot.telrevia.com/VOEvent_SOT_" + start + "\" role=\"prediction\" version=\"1.1\" "
        + "xmlns:voe=\"http://www.ivoa.net/xml/VOEvent/v1.1\" xmlns:telrevia=\"http://www.telrevia.example\" xmlns:crd=\"urn:crd\">\n"
        + "    <Who>\n        <Date>2007-03-01T10:00:00.000Z</Date>\n    </Who>\n"
        + "    <What>\n        <telrevia:Instrument>SOT</telrevia:Instrument>\n        <telrevia:slotNumber>" + prog + "</telrevia:slotNumber>\n    </What>\n"
        + "    <WhereWhen>\n        <ObservationLocation>\n            <crd:AstroCoords>\n                <crd:Time>\n"
        + "                    <crd:TimeInterval>" + start + "   " + end + "</crd:TimeInterval>    <!-- start and end time of each observation -->\n"
        + "                </crd:Time>\n            </crd:AstroCoords>\n        </ObservationLocation>\n    </WhereWhen>\n</voe:VOEvent>\n";
  }

  @Test
  void retimesPlansFromTimelineAndAddsMissingOnes() throws Exception
  {
    try (Made m = new Made())
    {
      // The SOTSP output tree is handed to m.later and OUTPUT_PATH is made before the run.
      m.later(PlanningEventRetimer.OUTPUT_PATH + "SOTSP");
      m.dir(PlanningEventRetimer.OUTPUT_PATH);
      // Two START/STOP pairs: table 18 runs from 12:00 to 13:00 and table 22 from 14:00 to 15:00,
      // with PNT and COMMENT lines before them.
      m.file(PlanningEventRetimer.TIMELINE_DIR + "SOT-200703050000.tim", "#PLANNER = jdoe\n"
          + "ABS: 2007/03/05.11:00:00  PNT (100,200)\n"
          + "ABS: 2007/03/05.11:30:00  COMMENT 1, 0, 0, 0, HOP 79 on NOAA 944\n"
          + "ABS: 2007/03/05.12:00:00  START SP Table 18, 1f 3.2s, Synoptic Very Fast Map 3 mins.\n"
          + "ABS: 2007/03/05.13:00:00  SP STOP\n"
          + "ABS: 2007/03/05.14:00:00  START SP Table 22, 4f 1.6s, AR 10944 raster\n"
          + "ABS: 2007/03/05.15:00:00  SP STOP\n"
          // never stopped: left out as an orphan
          + "ABS: 2007/03/05.16:00:00  START SP Table 23, 1f 1.6s, Orphan map\n");
      // The PLANNER line supplies the ChiefPlanner expected in the added plan.
      m.file(META + "SOT-200703050000.pln", "OPERATIONS START: 2007/03/05.00:00:00\nTOHBANS: A. Tohban\nPLANNER: J. Planner\nOBSERVER: O. Observer\n");
      // Slot 5 at 08:00 has no timeline run, and no output file is expected for it.
      m.file(META + "VOEvent-2007-03-05T08:00:00Z-SOT-Pln.xml", plan("2007-03-05T08:00:00Z", "2007-03-05T09:00:00Z", "5"));
      // Slot 22 matches table 22. Its old end of 14:30 against the timeline stop of 15:00 gives
      // the 1800 s delta checked below.
      m.file(META + "VOEvent-2007-03-05T14:00:00Z-SOT-Pln.xml", plan("2007-03-05T14:00:00Z", "2007-03-05T14:30:00Z", "22"));
      String out = Jobs.output(() -> PlanningEventRetimer.main(new String[0]));
      assertTrue(out.contains("time delta of 1800 sec between 2007-03-05T15:00:00Z and 2007-03-05T14:30:00Z"), out);
      // Table 18 at 12:00 has no old plan, so it is the one event counted here and is written as a
      // new -Plan.xml file.
      assertTrue(out.contains("1 events w/o plan xml"), out);
      assertTrue(out.contains("orphaned from no stop in the planfile: \nSP prog 23 at 2007-03-05T16:00:00Z"), out);

      // Retimed files keep the -Pln suffix; added ones, read below, end in -Plan.
      List<String> retimed = Files.readAllLines(new File(OUT + "2007/03/05/VOEvent-2007-03-05T14:00:00Z-SOTSP-Pln.xml").toPath());
      // The retimed interval keeps the old start of 14:00 and takes the timeline stop of 15:00 as
      // its end.
      assertTrue(retimed.contains("                    <crd:TimeInterval>2007-03-05T14:00:00Z   2007-03-05T15:00:00Z</crd:TimeInterval>    <!-- start and end time of each observation -->"), retimed.toString());
      assertTrue(retimed.contains("        <telrevia:Instrument>SOTSP</telrevia:Instrument>"), retimed.toString());
      // The Who date moves from 10:00 to 10:01 in the retimed copy.
      assertTrue(retimed.get(3).startsWith("        <Date>2007-03-01T10:01:00.000Z</Date>"), retimed.get(3));

      // The doubled slash after SOTSP still names the same file.
      String added = Files.readString(new File(OUT + "/2007/03/05/VOEvent-2007-03-05T12:00:00Z-SOTSP-Plan.xml").toPath());
      assertTrue(added.contains("<telrevia:ChiefPlanner>J. Planner</telrevia:ChiefPlanner>"), added);
      assertTrue(added.contains("Synoptic"), added);
      assertFalse(new File(OUT + "2007/03/05/VOEvent-2007-03-05T08:00:00Z-SOTSP-Pln.xml").exists());
    }
  }

  @Test
  void prepExpiresCitingEventsAndScriptsReingest() throws Exception
  {
    String id = "ivo://sot.telrevia.com/VOEvent_SOTSP_2021-03-05T12:00:00Z";
    String script = "/sanhome/opsuser/ClearPlanningEventScript";
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      m.later(script);
      // old matches id's start time and is deleted; other has no matching voevents row and is
      // expected to stay.
      File old = m.file(OUT + "2021/03/05/VOEvent-2021-03-05T12:00:00Z-SOTSP-Plan.xml", "<voe/>\n");
      File other = m.file(OUT + "2021/03/05/VOEvent-2021-03-05T15:00:00Z-SOTSP-Plan.xml", "<voe/>\n");
      // the second plan has no folder of files
      c.createStatement().execute("insert into voevents (\"eventId\", role, instrument, date, \"startTime\", \"stopTime\") values "
          + "('" + id + "', 'prediction', 'SOTSP', '2015-01-01', '2021-03-05 12:00', '2021-03-05 13:00'),"
          + "('ivo://sot.telrevia.com/VOEvent_SOTSP_2021-04-01T00:00:00Z', 'prediction', 'SOTSP', '2015-01-01', '2021-04-01 00:00', '2021-04-01 01:00'),"
          + "('plan-util-1', 'utility', 'SOTSP', '2021-03-06', null, null)");
      // plan-util-1 cites id; the expires value checked below lands on the citing utility row.
      c.createStatement().execute("insert into citations (\"citingVOEventId\", \"citedVOEventId\") values ('plan-util-1', '" + id + "')");
      try
      {
        String out = Jobs.output(() -> PlanningEventRetimer.main(new String[] {"prep"}));
        // The folder for the second plan's start is empty; this is printed and the run goes on.
        assertTrue(out.contains("no VOES in folder " + OUT + "2021/04/01"), out);
        assertFalse(old.exists());
        assertTrue(other.exists());
        ResultSet rs = c.createStatement().executeQuery("select expires from voevents where \"eventId\" = 'plan-util-1'");
        rs.next();
        assertEquals("2020-01-01 00:00:00", rs.getString(1));
        List<String> lines = Files.readAllLines(new File(script).toPath());
        assertEquals("java com.telrevia.hcriris.CheckMatchedPlanningEvents", lines.get(1));
        // The script reingests a month folder of OUTPUT_PATH and a monthly sotsp_voe folder, each
        // through coverage_ingest.jar.
        assertTrue(lines.contains("java -jar /sanhome/opsuser/coverage_ingest.jar " + OUT + "2021/06/"), lines.toString());
        assertTrue(lines.contains("java -jar /sanhome/opsuser/coverage_ingest.jar /mars/venus/sswdb/hinode/sotsp_voe_202101"), lines.toString());
      } finally
      {
        c.createStatement().execute("delete from citations where \"citingVOEventId\" = 'plan-util-1'");
        c.createStatement().execute("delete from voevents where \"eventId\" like 'ivo://sot.telrevia.com/VOEvent_SOTSP_2021-%' or \"eventId\" = 'plan-util-1'");
      }
    }
  }
}
