/*
 * Tests XRTRerunGenerator.main in two modes. With no arguments, it reads XRT prediction events,
 * splits them into plans cited by another event and plans that are not, writes a day script into
 * REDO_TEMP_DIR for each day of unmatched plans, and prints the batch commands. With 'rerun', it
 * prints batch commands only for job logs that halted. Files come from Made, and database rows are
 * deleted in finally.
 */
package com.telrevia.solarb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.Made;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class XRTRerunGeneratorTest
{
  @Test
  void writesOneRerunScriptPerDayOfUnmatchedPlans() throws Exception
  {
    try (Made files = new Made(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      File redo = files.dir(XRTRerunGenerator.REDO_TEMP_DIR);
      // Only these two day scripts are expected: plans a and b share a day, and plan c is matched.
      files.later(new File(redo, "go_xrt_day_20230802_0000.pro").getPath());
      files.later(new File(redo, "go_xrt_day_20231005_0000.pro").getPath());
      // The plan dated a year before the others is not among the three counted as unmatched and
      // gets no script.
      s.executeUpdate("insert into voevents (\"eventId\", instrument, role, \"startTime\") values "
          + "('ivo://test/xrt_plan_a', 'XRT', 'prediction', '2023-08-02 10:00:00'),"
          + "('ivo://test/xrt_plan_b', 'XRT', 'prediction', '2023-08-02 14:00:00'),"
          + "('ivo://test/xrt_plan_c', 'XRT', 'prediction', '2023-09-10 01:00:00'),"
          + "('ivo://test/xrt_plan_d', 'XRT', 'prediction', '2023-10-05 03:00:00'),"
          + "('ivo://test/xrt_plan_e', 'XRT', 'prediction', '2022-10-05 03:00:00')");
      // A citation from an observation marks plan c as matched.
      s.executeUpdate("insert into citations (\"citedVOEventId\", \"citingVOEventId\") values ('ivo://test/xrt_plan_c', 'ivo://test/xrt_obs_c')");
      try
      {
        String out = Jobs.output(() -> XRTRerunGenerator.main(new String[0]));
        assertTrue(out.contains("Planned Event ivo://test/xrt_plan_c has a match from ivo://test/xrt_obs_c"), out);
        assertTrue(out.contains("found total of 1 matched and 3 un-matched XRT planning events"));
        assertTrue(out.contains("ssw_batch go_xrt_day_20230802_0000.pro go_xrt_day_20230802_0000.pro.log"));
        // Filtering by prefix counts only the day scripts.
        assertEquals(2, redo.list((d, n) -> n.startsWith("go_xrt_day_")).length);
        // Each script calls the day routine over one day, from midnight to the next midnight, then
        // ends.
        assertEquals("vomoviesx_timep,'2023/08/02 00:00:00', '2023/08/03 00:00:00'\nend\n",
            Files.readString(new File(redo, "go_xrt_day_20230802_0000.pro").toPath()));
        assertTrue(new File(redo, "go_xrt_day_20231005_0000.pro").exists());
      } finally
      {
        s.executeUpdate("delete from voevents where \"eventId\" like 'ivo://test/xrt_plan_%'");
        s.executeUpdate("delete from citations where \"citedVOEventId\" like 'ivo://test/xrt_plan_%'");
      }
    }
  }

  @Test
  void rerunListsOnlyHaltedLogs() throws Exception
  {
    // The fixed log folder that rerun mode scans.
    String logs = "/archive/ssw/site/logs/xrt_jobs/";
    try (Made files = new Made())
    {
      // Only this log ends with the halt line; the next one compiled without halting, and
      // notes.txt has the halt line but is not a .pro.log file.
      files.file(logs + "go_xrt_day_20230802_0000.pro.log", "% Compiled module: VOMOVIESX_TIMEP.\n% Execution halted at: $MAIN$\n");
      files.file(logs + "go_xrt_day_20230803_0000.pro.log", "% Compiled module: VOMOVIESX_TIMEP.\n");
      files.file(logs + "notes.txt", "% Execution halted at: $MAIN$\n");
      String out = Jobs.output(() -> XRTRerunGenerator.main(new String[] {"rerun"}));
      // The whole output is the one batch command.
      assertEquals("ssw_batch go_xrt_day_20230802_0000.pro go_xrt_day_20230802_0000.pro.log", out.trim());
      assertFalse(out.contains("20230803"));
    }
  }
}
