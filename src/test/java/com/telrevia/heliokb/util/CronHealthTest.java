/*
 * Checks that CronHealth writes a timestamped stuck-query report into CronHealth.SANHOME_DIR only
 * when that directory exists, then removes the report and the folders the test itself created.
 */
package com.telrevia.heliokb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;

import java.io.File;

import org.junit.jupiter.api.Test;

class CronHealthTest
{
  @Test
  void writesTheStuckQueryReport() throws Exception
  {
    File dir = new File(CronHealth.SANHOME_DIR);
    // Records whether the parent was absent before the test, so that the finally block removes the
    // parent and grandparent only when this test made them.
    boolean made = !dir.getParentFile().exists();
    try
    {
      // no report directory: nothing is written
      Jobs.output(() -> CronHealth.main(new String[0]));
      assertTrue(!dir.exists());
      dir.mkdirs();
      Jobs.output(() -> CronHealth.main(new String[0]));
      String[] reports = dir.list();
      assertEquals(1, reports.length);
      // The name carries an 8-digit date part and a 6-digit time part.
      assertTrue(reports[0].matches("stuck_heliodb_\\d{8}_\\d{6}\\.txt"), reports[0]);
    } finally
    {
      for (File f : dir.listFiles())
        f.delete();
      dir.delete();
      if (made)
      {
        dir.getParentFile().delete();
        dir.getParentFile().getParentFile().delete();
      }
    }
  }
}
