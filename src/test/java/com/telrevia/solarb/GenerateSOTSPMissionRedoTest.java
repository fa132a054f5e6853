/*
 * Builds a fake archive of level1hao scans and level1d outputs with Made, adds one voevents row,
 * then runs GenerateSOTSPMissionRedo.main. It checks which monthly redo scripts main writes and
 * what it prints. Four months cover the cases: output complete and in the database, output
 * missing, output present but not in the database, and output missing for a scan named in the
 * erase list. A script from an earlier month is placed in the redo folder beforehand, and main
 * must remove it.
 */
package com.telrevia.solarb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.Made;
import com.telrevia.hcriris.pipeline.SortHinodeErases;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class GenerateSOTSPMissionRedoTest
{
  /**
   * Root of the input scans, each stored under a year/month/day/SP3D/stamp folder.
   */
  static final String HAO = "/archive1/hinode/sot/level1hao/";
  /**
   * Root of the level1d output; each scan's output sits at the same relative path here as under
   * HAO.
   */
  static final String L1D = "/archive1/hinode/sot/level1d/";

  @Test
  void writesMonthScriptsForMissingOrStaleLevel1d() throws Exception
  {
    try (Made files = new Made(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      File redo = files.dir(GenerateSOTSPMissionRedo.REDO_TEMP_DIR);
      // A script for a month that has no scans, which main must delete.
      File old = files.file(redo + "/go_sotsp_mission_l1_200001.pro", "old\n");
      // 2015/03: level1d complete and newer, scan in HCR: nothing to do
      String ok = "2015/03/17/SP3D/20150317_093000";
      // The input's modified time is set to a fixed past instant, so the level1d files written
      // just now are newer.
      files.file(HAO + ok + "/SP3D20150317_093000.0C.fits", "x").setLastModified(1426500000000L);
      for (String f : new String[] {"sotsp_a.fits", "sotsp_b.fits", "sotsp_c.fits", "sotsp_d.fits", "index.html"})
        files.file(L1D + ok + "/" + f, "x");
      // The parentUrl ends in the scan's relative path, which is what ties this row to the
      // complete scan.
      s.executeUpdate("insert into voevents (\"eventKey\", \"eventId\", instrument, role, \"startTime\", \"stopTime\", date, \"parentUrl\") values "
          + "(970001, 'ivo://test/sotsp_1', 'SOTSP', 'utility', '2015-03-17 09:30:00', '2015-03-17 10:30:00', now(), 'https://sot.example/level1d/" + ok + "')");
      // 2016/05: level1d missing: rerun the month
      files.file(HAO + "2016/05/02/SP3D/20160502_101500/SP3D20160502_101500.0C.fits", "x");
      // 2018/07: level1d there but the scan is not in HCR: rerun and re-VOE
      String noVoe = "2018/07/20/SP3D/20180720_080000";
      // The same setup as the complete month, but with no voevents row for this scan.
      files.file(HAO + noVoe + "/SP3D20180720_080000.0C.fits", "x").setLastModified(1532000000000L);
      for (String f : new String[] {"sotsp_a.fits", "sotsp_b.fits", "sotsp_c.fits", "sotsp_d.fits", "index.html"})
        files.file(L1D + noVoe + "/" + f, "x");
      // 2017/02: level1d missing but listed as a known crash: skipped
      String bad = HAO + "2017/02/08/SP3D/20170208_120000";
      files.file(bad + "/SP3D20170208_120000.0C.fits", "x");
      // The erase list names this scan folder, so main is expected to report it as a known crash
      // and write no script for it.
      files.file(SortHinodeErases.ERASE_LIST, "rm -rf " + bad + ";\n");
      // Only the two rerun months get scripts; may16 is read back below.
      File may16 = files.later(new File(redo, "go_sotsp_mission_l1_201605.pro").getPath());
      files.later(new File(redo, "go_sotsp_mission_l1_201807.pro").getPath());
      try
      {
        String out = Jobs.output(() -> GenerateSOTSPMissionRedo.main(new String[0]));
        assertFalse(old.exists());
        // Exactly the two expected scripts remain, and the old one is gone.
        assertEquals(2, redo.list().length, String.join(",", redo.list()));
        // The day in both dates is matched by \d\d, so the test does not fix which day of the
        // month main picks.
        assertTrue(Files.readString(may16.toPath()).matches("sotsp_level1dsummary_month,'2016/05/\\d\\d 12:00:00','2016/05/\\d\\d 12:00:00'\nend\n"), Files.readString(may16.toPath()));
        assertTrue(out.contains("ssw_batch go_sotsp_mission_l1_201605.pro go_sotsp_mission_l1_201605.pro.log"), out);
        assertTrue(out.contains("DB query not finding 20180720_080000\nwould re-VOE for " + L1D + noVoe));
        assertTrue(out.contains("mkdir /archive/sswdb/hinode/sotsp_voe_201807"));
        assertTrue(out.contains("ssw_batch go_sotsp_mission_l1_201807.pro"));
        assertTrue(out.contains("missing l1d equiv to " + bad + " but check if it's a weird format first?\nbut skipping as it is a known crash"));
      } finally
      {
        s.executeUpdate("delete from voevents where \"eventKey\" = 970001");
      }
    }
  }
}
