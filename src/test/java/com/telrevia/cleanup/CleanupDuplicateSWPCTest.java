/*
 * Checks that the SWPC duplicate job compares VOEvent files in pairs, treats two as duplicates
 * when they differ only in ivorn and Date, and writes an rm line for the older one into
 * DELETE_SCRIPT. Three pairs are built from one template, and only the first pair is expected in
 * the script.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class CleanupDuplicateSWPCTest
{
  @Test
  void scriptsRemovalOfOlderFunctionalDuplicate() throws Exception
  {
    String dir = CleanupDuplicateSWPC.READ_DIR + "/";
    // The template is filled with a Date and a What value, and each file puts its own ivorn line
    // ahead of it.
    String body = "  <Who>\n    <Date>%s</Date>\n  </Who>\n  <What>%s</What>\n</voe:VOEvent>\n";
    try (Made m = new Made())
    {
      m.later(CleanupDuplicateSWPC.DELETE_SCRIPT);
      m.dir("/sanhome/jdoe");
      // same flare, new ivorn and date: a duplicate
      File a = m.file(dir + "FL_SWPC_a_20240101_1200.xml", "<voe:VOEvent ivorn=\"ivo://a\">\n" + String.format(body, "2024-01-01T12:05:00", "M1.2"));
      File b = m.file(dir + "FL_SWPC_b_20240101_1200.xml", "<voe:VOEvent ivorn=\"ivo://b\">\n" + String.format(body, "2024-01-01T12:09:00", "M1.2"));
      // The modification times are 100 seconds apart, so a is the older file. It is the one
      // expected in the rm line, whose path uses DELETE_DIR in place of the read folder.
      a.setLastModified(1700000000000L);
      b.setLastModified(1700000100000L);
      // another flare class: not a duplicate
      m.file(dir + "FL_SWPC_a_20240102_0800.xml", "<voe:VOEvent ivorn=\"ivo://c\">\n" + String.format(body, "2024-01-02T08:05:00", "C3.0"));
      m.file(dir + "FL_SWPC_b_20240102_0800.xml", "<voe:VOEvent ivorn=\"ivo://d\">\n" + String.format(body, "2024-01-02T08:05:00", "C4.0"));
      // a dated line against an undated one with other content: not a duplicate
      m.file(dir + "FL_SWPC_a_20240103_0900.xml", "<voe:VOEvent ivorn=\"ivo://e\">\n" + String.format(body, "2024-01-03T09:05:00", "X1.0"));
      // The Date line is swapped for a Description line, and the only placeholder left is filled
      // with X1.0.
      m.file(dir + "FL_SWPC_b_20240103_0900.xml", "<voe:VOEvent ivorn=\"ivo://f\">\n" + body.replace("<Date>%s</Date>", "<Description>retracted</Description>").replace("%s", "X1.0"));
      String out = Jobs.output(() -> CleanupDuplicateSWPC.main(new String[0]));
      // The non-duplicate pairs are reported as NO MATCH together with the folder path.
      assertTrue(out.contains("NO MATCH: " + dir), out);
      assertEquals("rm " + CleanupDuplicateSWPC.DELETE_DIR + "FL_SWPC_a_20240101_1200.xml\n",
          Files.readString(new File(CleanupDuplicateSWPC.DELETE_SCRIPT).toPath()));
    }
  }
}
