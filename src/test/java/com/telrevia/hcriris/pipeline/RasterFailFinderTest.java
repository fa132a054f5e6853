/*
 * Seeds a coverage folder with rerun logs from two script kinds, then checks what the finder
 * stores and prints. Permanent fails go into one table per kind. A row already logged is left as
 * is. A log dated six days back is ignored. A log that stopped at setup gets an ssw_batch rerun
 * command instead of a table row.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class RasterFailFinderTest
{
  @Test
  void logsPermanentFailsAndPrintsSetupReruns() throws Exception
  {
    String dir = "/irisa/data/level122_pipeline/redos_Feb18/coverage/";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.executeUpdate("delete from permanent_raster_fails_freeland");
      s.executeUpdate("delete from permanent_raster_fails_phil");
      // already logged: the duplicate insert is passed over
      s.executeUpdate("insert into permanent_raster_fails_freeland values ('20200101_010000_3600000004', 'old')");
      // The stored message is the error line itself, not the IDL version or halt lines around it.
      t.file(dir + "redorastermoviesam_20200101_000000_3600000001.log",
          "IDL Version 8.5\nTV: Value of image coordinates is out of allowed range\n% Execution halted at: $MAIN$\n");
      t.file(dir + "redorastermoviesam_20200101_010000_3600000004.log", "TV: Value of image coordinates is out of allowed range\n");
      t.file(dir + "redophilmovie_20200101_000000_3600000002.log", "% Illegal subscript range: SPECTRUM.\n");
      // A file-open error together with a run of only minutes is treated as a quick exit. It is
      // printed as a rerun rather than stored.
      t.file(dir + "redophilmovie_20200101_000000_3600000003.log", "Error opening file. File: $IDL_BATCH_RUN\n 3 minutes to run\n");
      // too old to look at
      t.file(dir + "redophilmovie_20190101_000000_3600000009.log", "% Illegal subscript range: SPECTRUM.\n")
          .setLastModified(System.currentTimeMillis() - 6L * 86400000L);
      String out = Jobs.output(() -> RasterFailFinder.main(new String[0]));
      // Ordered by obs id, the new ...0001 row comes before the existing ...0004 row.
      ResultSet rs = s.executeQuery("select iris_obsshort, error_message from permanent_raster_fails_freeland order by 1");
      rs.next();
      assertEquals("20200101_000000_3600000001", rs.getString(1));
      assertEquals("TV: Value of image coordinates is out of allowed range", rs.getString(2));
      rs.next();
      assertEquals("old", rs.getString(2));
      rs = s.executeQuery("select iris_obsshort from permanent_raster_fails_phil");
      rs.next();
      assertEquals("20200101_000000_3600000002", rs.getString(1));
      // Only ...0002 is stored for this kind. The setup failure ...0003 and the old ...0009 add no
      // rows.
      assertFalse(rs.next());
      assertTrue(out.contains("ssw_batch redophilmovie_20200101_000000_3600000003.pro redophilmovie_20200101_000000_3600000003.log"), out);
      assertTrue(out.contains("looks like quick exit"), out);
    }
  }
}
