/*
 * Feeds the AIA correlation log scanner an input list where each log path is followed by that
 * log's error lines. It checks the count printed after each filter. It also checks the pointing
 * line read from an SJI FITS header for the one obs that survives.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class ScanAIACorrLogsTest
{
  @Test
  void inspectsOnlyLoggedObsWithAVoeventThatAreNotKnownIssues() throws Exception
  {
    String o1 = "20240102_101010_3620000001", o2 = "20240103_101010_3620000002", o3 = "20240104_101010_3620000003";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // the error lines below each log path are that log's; o2 has no voevent, o3 is a known issue
      t.file(ScanAIACorrLogs.INPUT_FILE, "./2024/01/03/" + o2 + "/aiacorr/iris_aia_corr.log\nerr three\n./2024/01/02/" + o1
          + "/aiacorr/iris_aia_corr.log\nerr one\nerr two\n./2024/01/04/" + o3 + "/aiacorr/iris_aia_corr.log\n");
      // Listing o3 here drops it at the known-issue step, after the voevent filter has already
      // removed o2.
      t.file(ScanAIACorrLogs.KNOWN_AIACORR_ISSUE_FILE, o3 + "\n");
      String corr = "/irisa/data/prep/2024/01/02/" + o1 + "/aiacorr/";
      // Of the two data rows, only the long one counts, which gives the final 1 in the printed
      // counts.
      t.file(corr + "iris_aia_corr_1400.dat", "row one of data longer than twenty\nshort\n");
      // The log's first line is the ignored message. Only the second counts, so two listed errors
      // become one current error.
      t.file(corr + "iris_aia_corr_1400.log", ScanAIACorrLogs.ERR_IGNORE + "\nNo SDO images close enough\n");
      String l2 = "/irisa/data/level2/2024/01/02/" + o1 + "/";
      t.dir(l2);
      // The header text ends up in the printed line after the obs id and the wavelength 1400.
      FitsInput.sji(new File(l2 + "iris_l2_" + o1 + "_SJI_1400_t000.fits"), "Pointing corr. w/AIA correl (solar x,y): 1.5 -2.25");
      s.executeUpdate("delete from voevents");
      s.executeUpdate("insert into voevents (iris_obsshort) values ('" + o1 + "'), ('" + o3 + "')");
      String out = Jobs.output(() -> ScanAIACorrLogs.main(new String[0]));
      // Three listed logs have errors. The voevent filter leaves o1 and o3, and the known-issue
      // list then leaves o1.
      assertTrue(out.contains("found total of 3 logs with err messages"), out);
      assertTrue(out.contains("found total of 2 logs after filters"), out);
      assertTrue(out.contains("found total of 1 logs after taking out known-permanent cases"), out);
      assertTrue(out.contains("found counts of (orig err - cur err - cur data): 2 --- 1 --- 1"), out);
      assertTrue(out.contains(o1 + " --- 1400 --- Pointing corr. w/AIA correl (solar x,y): 1.5 -2.25"), out);
    }
  }
}
