/*
 * Checks EraseOutdatedSamRasters: for voevents rows with one obswheel10 value it looks up each
 * obsshort's level2 www/raster folder and deletes the folder when it holds an old file, printing
 * the path as it goes.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import org.junit.jupiter.api.Test;

class EraseOutdatedSamRastersTest
{
  @Test
  void erasesRasterFoldersHoldingOldFiles() throws Exception
  {
    String l2 = "/irisa/data/level2/2025/07/";
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      File old = m.file(l2 + "10/20250710_101010_3400000000/www/raster/r0.png", "");
      old.setLastModified(1752000000000L); // 2025-07-08
      m.file(l2 + "10/20250710_101010_3400000000/www/raster/r1.png", "");
      // only new files here; the third observation has no raster folder
      m.file(l2 + "20/20250720_101010_3400000000/www/raster/r0.png", "");
      // sam-3 has no folder on disk and sam-4 has a null obsshort; the run is expected to get past
      // both.
      c.createStatement().execute("insert into voevents (\"eventId\", obswheel10, iris_obsshort) values "
          + "('sam-1', 3400000000, '20250710_101010_3400000000'), ('sam-2', 3400000000, '20250720_101010_3400000000'),"
          + "('sam-3', 3400000000, '20250721_101010_3400000000'), ('sam-4', 3400000000, null)");
      try
      {
        String out = Jobs.output(() -> EraseOutdatedSamRasters.main(new String[0]));
        // The printed path is built with doubled slashes, unlike the File paths checked below.
        assertTrue(out.contains("would erase: /irisa/data/level2//2025/07/10/20250710_101010_3400000000//www/raster/"), out);
        // r1 is new but shares the folder with the old r0, so the whole raster folder goes, while
        // the folder holding only new files is kept.
        assertFalse(new File(l2 + "10/20250710_101010_3400000000/www/raster").exists());
        assertTrue(new File(l2 + "20/20250720_101010_3400000000/www/raster/r0.png").exists());
      } finally
      {
        c.createStatement().execute("delete from voevents where \"eventId\" like 'sam-%'");
      }
    }
  }
}
