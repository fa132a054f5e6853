/*
 * Tests an uploader of event XML. The first test runs the upload job twice against a local web
 * service. The second run adds a newer copy, an older copy, a new event and a broken file. It then
 * checks the job output, which files moved to the destination folder and which stayed, the error
 * copy of the broken one, and the stored rows per event and revision. The second test gives a
 * broken string directly to an uploader instance and waits for its two saved copies in the error
 * folder. Both tests remove what they create.
 */
package com.telrevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.heliokb.HerWeb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class HERUploaderTest
{
  /**
   * This prefix is shared by every event id in the first test. The query selects events by it, the
   * row check strips it, and the cleanup deletes events that match it.
   */
  static final String IV = "ivo://helio-informatics.org/FL_UploaderTest_";

  @Test
  void importsNewRevisesNewerSkipsOlderAndReportsBrokenFiles() throws Exception
  {
    Path dir = Files.createTempDirectory("heruploader");
    Path done = dir.resolve("done");
    try (LocalWeb web = HerWeb.start())
    {
      // first upload: one event
      Files.writeString(dir.resolve("a.xml"), HerWeb.flare(IV + "A", "2011-04-21T05:00:00", "2011-04-21T05:30:00",
          "2011-04-21T06:00:00", "C2.0"));
      // The assertion that follows expects the uploaded file to be in the destination folder after
      // this run.
      web.runJob(HERUploader.class.getName(), dir.toString(), "-archivist", "uploader", "-destdir", done.toString());
      assertTrue(Files.exists(done.resolve("a.xml")));

      // second upload: a newer copy (revised), an older copy (skipped), a new event, a broken file
      Files.writeString(dir.resolve("b_newer.xml"), HerWeb.flare(IV + "A", "2011-04-21T05:00:00",
          "2011-04-21T05:30:00", "2099-01-01T00:00:00", "C3.0"));
      // This copy has the same id and times as the first upload, while the previous file used a
      // later third time. The job must therefore say a newer version already exists and leave this
      // file in place.
      Files.writeString(dir.resolve("c_older.xml"), HerWeb.flare(IV + "A", "2011-04-21T05:00:00",
          "2011-04-21T05:30:00", "2011-04-21T06:00:00", "C2.0"));
      Files.writeString(dir.resolve("d_new.xml"), HerWeb.flare(IV + "D", "2011-04-22T05:00:00", "2011-04-22T05:30:00",
          "2011-04-22T06:00:00", "X1.0"));
      // This XML is unclosed, so the job must report that it could not parse it.
      Files.writeString(dir.resolve("e_broken.xml"), "<VOEvent ivorn='ivo://broken'><Who>");
      String out = web.runJob(HERUploader.class.getName(), dir.toString(), "-archivist", "uploader", "-destdir",
          done.toString());
      assertTrue(out.contains("revision case for " + dir.resolve("b_newer.xml")), out);
      assertTrue(out.contains("newer version of " + dir.resolve("c_older.xml") + " is in HEK"), out);
      assertTrue(out.contains("Could not parse XML"), out);
      // Handled files move to the destination folder, and the skipped and unparsable ones stay in
      // the input folder.
      assertTrue(Files.exists(done.resolve("b_newer.xml")) && Files.exists(done.resolve("d_new.xml")));
      assertTrue(Files.exists(dir.resolve("c_older.xml")) && Files.exists(dir.resolve("e_broken.xml")));
      // The error copy sits under a relative folder, so it lands in the working directory, and the
      // finally block removes it.
      assertTrue(new File("FailedUploads/e_brokenError.txt").exists(), out);

      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        ResultSet rs = s.executeQuery("select kb_archivid, revision, active, kb_archivist, fl_goescls from voevents_general "
            + "join voevents_fl using (event_id) where kb_archivid like '" + IV + "%' order by kb_archivid, revision");
        String rows = "";
        while (rs.next())
          rows += rs.getString(1).substring(IV.length()) + rs.getInt(2) + rs.getBoolean(3) + rs.getString(4)
              + rs.getString(5) + ";";
        // Rows are ordered by id, then revision. Event A's first revision is inactive with the old
        // class, and its second is active with the new class. Event D is active at revision 1. The
        // older copy and the broken file add no row.
        assertEquals("A1falseuploaderC2.0;A2trueuploaderC3.0;D1trueuploaderX1.0;", rows);
      }
    } finally
    {
      HerWeb.deleteEvents(IV + "%");
      // The temp tree is walked and deleted in reverse order, so files go before the folders that
      // hold them.
      try (var files = Files.walk(dir))
      {
        files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
      new File("FailedUploads/e_brokenError.txt").delete();
      new File("FailedUploads").delete();
    }
  }

  @Test
  void aBrokenStringIsKeptInFailedUploadsWithItsError() throws Exception
  {
    String xml = "<VOEvent ivorn='ivo://broken'><Who>";
    HERUploader upload = new HERUploader();
    upload.addXMLStringForUpload(xml);
    upload.setKillWhenDone();
    upload.go();
    upload.waitForEmpty();
    File dir = new File(HERUploader.ERROR_DIR);
    try
    {
      File[] saved = {};
      // Polls up to 50 times, 100 ms apart, because the files may appear after waitForEmpty
      // returns. Only non-empty files whose names start with "string" count.
      for (int i = 0; i < 50 && saved.length < 2; i++, Thread.sleep(100))
        saved = dir.listFiles((d, n) -> n.startsWith("string") && new File(d, n).length() > 0);
      assertEquals(2, saved.length);
      for (File f : saved)
        assertTrue(Files.readString(f.toPath()).startsWith(f.getName().endsWith(".xml") ? xml : "string"), f.getName());
    } finally
    {
      // Deletes this test's files first, so that deleting the folder can succeed when nothing else
      // is left in it.
      for (File f : dir.listFiles((d, n) -> n.startsWith("string")))
        f.delete();
      dir.delete();
    }
  }
}
