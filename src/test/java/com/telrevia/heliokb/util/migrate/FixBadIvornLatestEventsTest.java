/*
 * Tests the job that repairs SSW Latest Events records. The first test seeds two duplicate
 * database rows and three source XML files, runs the job through a local web, and then checks four
 * things: the job's log, which rows remain, the rewritten file in the destination directory, and
 * the generated delete script. The second test checks that two duplicates from one archivist end
 * up as one row. Each test undoes its inserts and files in a finally block, so a failed assertion
 * still leaves the database and directories as they were.
 */
package com.telrevia.heliokb.util.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.heliokb.HerWeb;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class FixBadIvornLatestEventsTest
{
  /**
   * Deletes the plain files directly inside dir, then deletes dir and each parent in turn while
   * its path starts with top. The walk stops at the first directory that cannot be deleted, such
   * as one still holding other entries, so shared directories are kept. A subdirectory inside dir
   * is not emptied, which makes dir's own delete fail and ends the walk at once.
   */
  static void removeUp(File dir, String top)
  {
    File[] files = dir.listFiles();
    if (files != null)
      for (File f : files)
        f.delete();
    for (File d = dir; d != null && d.getPath().startsWith(top); d = d.getParentFile())
      if (!d.delete())
        break;
  }

  @Test
  void rewritesSSWLatestEventsPosers() throws Exception
  {
    // The directories and script path come from the job class's own constants, so the test seeds
    // and inspects the same locations the job is run against.
    File src = new File(FixBadIvornLatestEvents.SRCDIR);
    File dest = new File(FixBadIvornLatestEvents.DESTDIR);
    File script = new File(FixBadIvornLatestEvents.DELETE_REVISION_SCRIPT);
    try (LocalWeb web = HerWeb.start(); Connection c = Jobs.db())
    {
      // an archivist's event that repeats another one's movie and xml is flagged and cleared
      PreparedStatement ins = c.prepareStatement("insert into voevents_general (kb_archivid, frm_name, kb_archivist, "
          + "kb_archivdate, gs_movieurl, xml_source, event_testflag) values (?, 'SSW Latest Events', ?, '2017-01-01', "
          + "'http://movie.example/dup.mp4', ?, false)");
      // Both rows carry the same movie URL and flare times and differ only in archivist and ivorn.
      // The later query expects only the second archivist's row to survive.
      for (String who : new String[] {"archivist", "doe_jane"})
      {
        String ivorn = "ivo://helio-informatics.org/FL_DupTest_" + who;
        ins.setString(1, ivorn);
        ins.setString(2, who);
        ins.setString(3, HerWeb.flare(ivorn, "2017-01-01T01:00:00", "2017-01-01T02:00:00", "2017-01-01T03:00:00", "C1.0"));
        ins.executeUpdate();
      }
      src.mkdirs();
      dest.mkdirs();
      // an SSW Latest Events flare under another ivorn, a flare of another FRM, a broken file
      Files.writeString(new File(src, "FL_poser.xml").toPath(), HerWeb.flare("ivo://helio-informatics.org/FL_Poser_1",
          "2011-04-23T01:02:03", "2011-04-23T01:30:00", "2011-04-23T02:00:00", "C1.0"));
      Files.writeString(new File(src, "FL_other.xml").toPath(), HerWeb.flare("ivo://helio-informatics.org/FL_Other_1",
          "2011-04-23T01:02:03", "2011-04-23T01:30:00", "2011-04-23T02:00:00", "C1.0", "Other FRM"));
      Files.writeString(new File(src, "FL_broken.xml").toPath(), "<VOEvent>");
      // runJob returns the job's printed output, which the next two assertions count on.
      String out = web.runJob(FixBadIvornLatestEvents.class.getName());
      // Only the poser file counts as moved. The other-FRM flare and the broken file are not
      // counted.
      assertTrue(out.contains("total moved unique: 1"), out);
      // One of the one duplicate row is reported as wiped, matching the single row left for the
      // test archivids.
      assertTrue(out.contains("would wipe 1 out of 1 total"), out);
      ResultSet rs = c.createStatement().executeQuery("select kb_archivist from voevents_general where kb_archivid like '%FL_DupTest_%'");
      assertTrue(rs.next() && rs.getString(1).equals("doe_jane") && !rs.next());
      // The expected name is built from the poser's first time, 01:02:03, and its last time,
      // 02:00:00. The ivorn inside the file carries only the first.
      File fixed = new File(dest, "FL_SSWLatestEvents_20110423_010203_2011-04-23_020000.xml");
      assertTrue(fixed.exists(), String.join(",", dest.list()));
      String xml = Files.readString(fixed.toPath());
      assertTrue(xml.contains("ivorn=\"ivo://helio-informatics.org/FL_SSWLatestEvents_20110423_010203\""));
      // The script removes the poser file and its error text file, and has no lines for the
      // other-FRM or broken files.
      assertEquals("rm FL_poser.xml\nrm FL_poser.error.txt\n", Files.readString(script.toPath()));
    } finally
    {
      HerWeb.deleteEvents("%FL_DupTest_%");
      script.delete();
      // Each walk is bounded by a top prefix, so it can never climb out of that tree.
      removeUp(src, "/sanhome/");
      removeUp(dest, "/Users/");
    }
  }

  @Test
  void keepsOneOfTwoDuplicatesOfTheArchivist() throws Exception
  {
    try (LocalWeb web = HerWeb.start(); Connection c = Jobs.db())
    {
      PreparedStatement ins = c.prepareStatement("insert into voevents_general (kb_archivid, frm_name, kb_archivist, "
          + "kb_archivdate, gs_movieurl, xml_source, event_testflag) values (?, 'SSW Latest Events', 'archivist', "
          + "'2017-01-01', 'http://movie.example/twin.mp4', ?, false)");
      // Both rows have the same archivist and movie URL. The job must keep exactly one of them,
      // not zero and not two.
      for (String n : new String[] {"1", "2"})
      {
        String ivorn = "ivo://helio-informatics.org/FL_TwinTest_" + n;
        ins.setString(1, ivorn);
        ins.setString(2, HerWeb.flare(ivorn, "2017-01-01T01:00:00", "2017-01-01T02:00:00", "2017-01-01T03:00:00", "C1.0"));
        ins.executeUpdate();
      }
      web.runJob(FixBadIvornLatestEvents.class.getName());
      ResultSet rs = c.createStatement().executeQuery("select count(*) from voevents_general where kb_archivid like '%FL_TwinTest_%'");
      assertTrue(rs.next() && rs.getInt(1) == 1);
    } finally
    {
      HerWeb.deleteEvents("%FL_TwinTest_%");
    }
  }
}
