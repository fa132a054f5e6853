/*
 * Checks that PrepBackupRasterBackwards, given observation folders under its backup directory,
 * prints an rsync of each observation's www/raster folder into its backup folder, followed by rm
 * -rf commands for those raster folders.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class PrepBackupRasterBackwardsTest
{
  @Test
  void printsRsyncsThenRemovals() throws Exception
  {
    String b = PrepBackupRasterBackwards.BACKUPDIR;
    try (Made m = new Made())
    {
      m.dir(b + "20230520_223213_4204700139");
      String out = Jobs.output(() -> PrepBackupRasterBackwards.main(new String[0]));
      // this one observation is read from the near-real-time tree
      assertEquals("rsync -av /irisa/data/level2_nrt/2023/05/20/20230520_223213_4204700139/www/raster " + b + "20230520_223213_4204700139/\n\n\n\n"
          + "rm -rf /irisa/data/level2_nrt/2023/05/20/20230520_223213_4204700139/www/raster \n", out);
      // A second folder gets its removal from the level2 tree rather than level2_nrt, so the
      // source tree is chosen per observation.
      m.dir(b + "20240101_101010_3620258102");
      out = Jobs.output(() -> PrepBackupRasterBackwards.main(new String[0]));
      assertEquals(true, out.contains("rm -rf /irisa/data/level2/2024/01/01/20240101_101010_3620258102/www/raster \n"), out);
    }
  }
}
