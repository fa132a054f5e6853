/*
 * Checks that ReportsInRsyncer writes a shell script that sorts report files into per-month
 * folders and prints the script's path, and that it writes nothing when the script's folder is
 * missing.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReportsInRsyncerTest
{
  @Test
  void writesSortScriptForEachMonth() throws Exception
  {
    try (Made m = new Made())
    {
      m.later(ReportsInRsyncer.SCRIPT);
      File home = new File(ReportsInRsyncer.SCRIPT).getParentFile();
      // The missing-folder case is checked only on machines where that folder does not already
      // exist.
      if (!home.exists())
      {
        // no home folder: the error is printed and no script is written
        String out = Jobs.output(() -> ReportsInRsyncer.main(new String[0]));
        assertEquals("", out);
        assertFalse(new File(ReportsInRsyncer.SCRIPT).exists());
      }
      m.dir(home.getPath());
      String out = Jobs.output(() -> ReportsInRsyncer.main(new String[0]));
      assertEquals(ReportsInRsyncer.SCRIPT + "\n", out);
      List<String> lines = Files.readAllLines(new File(ReportsInRsyncer.SCRIPT).toPath());
      // The first and last lines name January 2025 and December 2026, and 144 lines over those 24
      // months comes to six lines per month.
      assertEquals(144, lines.size());
      assertEquals("mkdir -p /iris/iris_hk_data/reports-in/limits/2025/01/", lines.get(0));
      // The cfgmon names that are found are piped to rsync --files-from=-, which copies them into
      // that month's configMonitor folder.
      assertTrue(lines.get(143).contains("-name \"IRIS_cfgmon_202612*\" ) | rsync -av --files-from=- /iris/iris_hk_data/reports-in/   /iris/iris_hk_data/reports-in/configMonitor/2026/12/"), lines.get(143));
    }
  }
}
