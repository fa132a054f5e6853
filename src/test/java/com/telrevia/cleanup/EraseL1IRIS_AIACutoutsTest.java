/*
 * Checks EraseL1IRIS_AIACutouts: from the iris_aia_cutouts rows it writes a shell script to
 * DESTSCRIPT that echoes each qualifying jobid folder and removes level-1 fts files in it, then
 * prints the script path last.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.sql.Connection;
import org.junit.jupiter.api.Test;

class EraseL1IRIS_AIACutoutsTest
{
  @Test
  void scriptsLevel1RemovalForDoneJobs() throws Exception
  {
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      m.later(EraseL1IRIS_AIACutouts.DESTSCRIPT);
      m.dir("/sanhome/hcruser");
      // not yet done at level 2, and a jobid before the cutoff: both left out
      c.createStatement().execute("insert into iris_aia_cutouts (sdo_ssw_jobid, irisaia_cutout_level2_doneat) values "
          + "('ssw_service_250101_101010_1', '2025-01-02'), ('ssw_service_250102_101010_2', null), ('ssw_service_240101_101010_3', '2024-01-02')");
      try
      {
        String out = Jobs.output(() -> EraseL1IRIS_AIACutouts.main(new String[0]));
        // The script path must be the last text printed, ending in a newline.
        assertTrue(out.contains("uid=") && out.endsWith(EraseL1IRIS_AIACutouts.DESTSCRIPT + "\n"), out);
        List<String> lines = Files.readAllLines(new File(EraseL1IRIS_AIACutouts.DESTSCRIPT).toPath());
        // Ten lines for the one qualifying jobid: the first echoes its folder and the last removes
        // its *1700_.fts files, so the other removal lines sit between them.
        assertEquals(10, lines.size());
        assertEquals("echo \"on folder: /ariel/triton2/ssw/ssw_client/data/ssw_service_250101_101010_1/\"", lines.get(0));
        assertEquals("rm -fv /ariel/triton2/ssw/ssw_client/data/ssw_service_250101_101010_1/*1700_.fts", lines.get(9));
      } finally
      {
        c.createStatement().execute("delete from iris_aia_cutouts where sdo_ssw_jobid in ('ssw_service_250101_101010_1', 'ssw_service_250102_101010_2', 'ssw_service_240101_101010_3')");
      }
    }
  }
}
