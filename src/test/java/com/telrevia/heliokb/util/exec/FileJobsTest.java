/*
 * Runs two jobs that work on fixed absolute folders, creating those folders first and removing
 * them afterwards with removeUp. CopySSWLEForTempUpload gets source and destination versions of
 * SSW Latest Events files and must copy only those whose content changed apart from the Date line.
 * FixSWPCOverwrite must copy an event's xml file and act only on the event whose file exists. The
 * copies can land after the job returns, so the tests poll for the expected files with waitFor
 * before checking.
 */
package com.telrevia.heliokb.util.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.heliokb.HerWeb;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** CopySSWLEForTempUpload and FixSWPCOverwrite, which copy VOEvent files between fixed folders. */
class FileJobsTest
{
  static void waitFor(File f) throws Exception
  {
    // Polls every 100 ms for at most 50 rounds, about 5 s, and returns quietly on timeout, leaving
    // the following assertion to fail.
    for (int i = 0; i < 50 && !f.exists(); i++)
      Thread.sleep(100);
  }

  /** Removes the folder and, upward, the parents that are left empty, up to the root folder given. */
  static void removeUp(File dir, String top)
  {
    File[] files = dir.listFiles();
    if (files != null)
      for (File f : files)
        f.delete();
    // File drops a trailing slash, so the root itself never matches: with top /archive/ the
    // folder's path is /archive, which lacks the slash, so it stays.
    for (File d = dir; d != null && d.getPath().startsWith(top); d = d.getParentFile())
      if (!d.delete())
        break;
  }

  @Test
  void copySSWLECopiesOnlyRealChanges() throws Exception
  {
    File src = new File(CopySSWLEForTempUpload.SRCDIR);
    File dest = new File(CopySSWLEForTempUpload.DESTDIR);
    try
    {
      src.mkdirs();
      dest.mkdirs();
      // All versions share this body, and only the Date, the GOES class or the file name sets the
      // cases apart.
      String v1 = "<voe:VOEvent>\n<Date>2011-04-20T10:00:00</Date>\n<Param name=\"FL_GOESCls\" value=\"M1\"/>\n";
      // a new version that differs only in its Date line is not copied again
      Files.writeString(new File(src, "les_gev_20110420_1234_v1.xml").toPath(), v1);
      Files.writeString(new File(src, "les_gev_20110420_1234_v2.xml").toPath(), v1.replace("10:00", "11:00"));
      Files.writeString(new File(dest, "les_gev_20110420_1234_v1.xml").toPath(), v1);
      // a changed event and a new event are
      Files.writeString(new File(src, "les_gev_20110421_0000_v2.xml").toPath(), v1.replace("M1", "X1"));
      Files.writeString(new File(dest, "les_gev_20110421_0000_v1.xml").toPath(), v1);
      Files.writeString(new File(src, "les_gev_20110422_0000_v1.xml").toPath(), v1);
      String out = Jobs.output(() -> CopySSWLEForTempUpload.main(new String[0]));
      assertTrue(out.contains("declining to rsync this one"), out);
      waitFor(new File(dest, "les_gev_20110421_0000_v2.xml"));
      waitFor(new File(dest, "les_gev_20110422_0000_v1.xml"));
      // Waits a little longer so that a copy that should not happen has time to show up before the
      // count.
      Thread.sleep(300);
      // Two files seeded in dest plus the two expected copies; a copy of the Date-only version
      // would make five.
      assertEquals(4, dest.list().length, String.join(",", dest.list()));
      assertTrue(!new File(dest, "les_gev_20110420_1234_v2.xml").exists());
    } finally
    {
      removeUp(src, "/archive/");
      removeUp(dest, "/sanhome/");
    }
  }

  @Test
  void fixSWPCOverwriteCopiesXmlAndFlagsEvent() throws Exception
  {
    String ivorn = "ivo://helio-informatics.org/FL_SWPC_20040409_164600_test";
    File srcDir = new File("/sanhome/data_ops/HEK/SolarSoft_to_HEK/hpkb/xml_files/goes_v2/");
    File destDir = new File("/sanhome/jsmith/SWPCFix/");
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      srcDir.mkdirs();
      destDir.mkdirs();
      // Only the first ivorn has a matching xml file; the _nofile row is the same in every other
      // respect.
      Files.writeString(new File(srcDir, "FL_SWPC_20040409_164600_test.xml").toPath(), "<voe:VOEvent/>\n");
      s.executeUpdate("insert into voevents_general (kb_archivid, frm_name, kb_archivist, event_testflag) values "
          + "('" + ivorn + "', 'SSW Latest Events', 'doe_jane', false), "
          + "('" + ivorn + "_nofile', 'SSW Latest Events', 'doe_jane', false)");
      Jobs.output(() -> FixSWPCOverwrite.main(new String[0]));
      waitFor(new File(destDir, "FL_SWPC_20040409_164600_test.xml"));
      assertTrue(new File(destDir, "FL_SWPC_20040409_164600_test.xml").exists());
      ResultSet rs = s.executeQuery("select kb_archivid, kb_archivist, event_testflag from voevents_general "
          + "where kb_archivid like '" + ivorn + "%' order by 1");
      String res = "";
      while (rs.next())
        res += rs.getString(2) + ":" + rs.getBoolean(3) + " ";
      // the flagged event is cleared with the jsmith test events; without its xml file an event is left alone
      assertEquals("doe_jane:false ", res);
    } finally
    {
      HerWeb.deleteEvents("ivo://helio-informatics.org/FL_SWPC_20040409_164600_test%");
      // Both folders sit under /sanhome/, which removeUp keeps.
      removeUp(srcDir, "/sanhome/");
      removeUp(destDir, "/sanhome/");
    }
  }
}
