/*
 * Builds level 2, log and prep files for two observations, adds voevents rows, runs ScanIRISLogs
 * and checks its per-observation timing lines and the per-host throughput line.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.solarb.HCRConsts;
import java.io.File;
import java.sql.Connection;
import org.junit.jupiter.api.Test;

class ScanIRISLogsTest
{
  @Test
  void printsLevel2ThroughputPerHost() throws Exception
  {
    String obs = "20250301_101010_4204700139", few = "20250302_101010_4204700139";
    HCRConsts.initDateFormats();
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      for (String o : new String[] {obs, few})
      {
        // substring(6, 8) is the day in the obsshort, so 20250301_... lands under 2025/03/01.
        String l2 = "/irisa/data/level2/2025/03/" + o.substring(6, 8) + "/" + o + "/";
        m.file(l2 + "l12l2_pipeline.info", "l12l2_pipeline_version: 1.3\niris_prep_version: 2.77\nUT Time: 01-Mar-25  12:00:00\nHost Name: node7 (x86)\n");
        // the second observation has too few files to be counted
        File log = m.file(l2 + "iris_l12l2_" + o + ".log", "Version: 1.3\nrecieved files: " + (o.equals(obs) ? 3000 : 10) + "\nexpected files: 3000\n");
        // The times run 12:00 in the info file, 12:30 on the prep file, 13:00 on the level 2
        // folder and 14:00 on the log.
        log.setLastModified(HCRConsts.timeFormatDB.parse("2025-03-01 14:00:00").getTime());
        m.dir(l2 + "4204700139").setLastModified(HCRConsts.timeFormatDB.parse("2025-03-01 13:00:00").getTime());
        m.file("/irisa/data/prep/2025/03/" + o.substring(6, 8) + "/" + o + "/obsfits.genx", "")
            .setLastModified(HCRConsts.timeFormatDB.parse("2025-03-01 12:30:00").getTime());
      }
      // The third row has no files made for it.
      c.createStatement().execute("insert into voevents (\"eventId\", iris_obsshort, iris_datalinked, iris_prep_version) values "
          + "('scan-1', '" + obs + "', true, '2.77'), ('scan-2', '" + few + "', true, '2.77'), ('scan-3', '20250303_101010_3620258102', true, '2.77')");
      try
      {
        String out = Jobs.output(() -> ScanIRISLogs.main(new String[0]));
        assertTrue(out.contains("for obsshort " + obs + "\n"), out);
        assertFalse(out.contains("for obsshort " + few), out);
        // The steps are 12:00 to 12:30, 12:30 to 13:00 and 13:00 to 14:00, 120 minutes in all.
        // 3000 files over 120 minutes gives 25.0 per minute, and the host is printed without its
        // (x86) suffix.
        assertTrue(out.contains("total minutes: 120\nsteps: 30  30  60\n"), out);
        assertTrue(out.contains("***\nhost: node7 and num files = 3000 and files per realtime minute = 25.0\n"), out);
      } finally
      {
        c.createStatement().execute("delete from voevents where \"eventId\" like 'scan-%'");
      }
    }
  }
}
