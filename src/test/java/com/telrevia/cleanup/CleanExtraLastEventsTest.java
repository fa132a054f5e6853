/*
 * Checks that the last_events cleanup job reads an archive page served by LocalWeb, compares its
 * links with the folders under a fixed backup root, and writes an rm script for same-day folders
 * the page does not link. The job runs in its own JVM so that the archive host name resolves to
 * the local server.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.LocalWeb;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class CleanExtraLastEventsTest
{
  @Test
  void scriptsRemovalOfUnlinkedSameDayDirs() throws Exception
  {
    String root = "/ariel/triton2/ssw_backup/ssw/last_events-2025/";
    try (Made m = new Made(); LocalWeb web = new LocalWeb("www.solar-archive.example"))
    {
      // The script is registered for removal, and its folder is made next so the job can write
      // there.
      m.later(CleanExtraLastEvents.DESTSCRIPT);
      m.dir("/sanhome/jdoe");
      web.put("www.solar-archive.example", "/solarsoft/latest_events_archive.html",
          "<ul>\n<li><a href=\"/solarsoft/last_events_20250626_1200/index.html\">26 Jun 2025 noon</a></li>\n"
              + "<li><a href=\"/solarsoft/last_events_20171101_1200/index.html\">1 Nov 2017 noon</a></li>\n</ul>\n");
      // Of these five folders, the 2017 one is skipped and the mod one is left out, which leaves
      // four. Only 20250626_1200 is linked, so 20250626_0000 of the same day is the one expected
      // in the script.
      for (String d : new String[] {"last_events_20250626_1200", "last_events_20250626_0000", "last_events_20250627_0000",
          "last_events_20171101_0000", "last_events_20250626_1200mod"})
        m.dir(root + d);
      String out = web.runJob("com.telrevia.cleanup.CleanExtraLastEvents");
      // the 2017 dir is before the thresholds, the "mod" variant is never considered
      assertTrue(out.contains("skipping last_events_20171101_0000 because too early for thresholds"), out);
      assertTrue(out.contains("considering 4"), out);
      assertTrue(out.contains("total of 1 to keep in this set"), out);
      // The root already ends in a slash, so the expected line has a double slash.
      assertEquals("rm -rfv " + root + "/last_events_20250626_0000\n", Files.readString(new File(CleanExtraLastEvents.DESTSCRIPT).toPath()));
    }
  }
}
