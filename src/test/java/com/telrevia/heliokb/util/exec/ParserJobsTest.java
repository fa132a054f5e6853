/*
 * One local web from HerWeb serves all the tests. It is started before them and closed after them,
 * at which point every event with the IV prefix is also deleted. flare builds a flare VOEvent for
 * an ivorn under that prefix. Each test turns it into database rows, a file in the working
 * directory or files in a temporary folder, runs one job through web.runJob with optional
 * arguments, and checks the printed output and what the job left in HER or on disk. deleteTree
 * removes the temporary folders afterwards.
 */
package com.telrevia.heliokb.util.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.heliokb.HerWeb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs that read VOEvents with the HER parsers: PollXmlVersion, XMLParserTester, ImportQueue, UploadErrorSorter. */
class ParserJobsTest
{
  static LocalWeb web;
  /**
   * Common ivorn prefix: each test appends its own name, and cleanup deletes by IV + %.
   */
  static final String IV = "ivo://helio-informatics.org/FL_ParserJobs_";

  @BeforeAll
  static void start() throws Exception
  {
    web = HerWeb.start();
  }

  @AfterAll
  static void stop() throws Exception
  {
    web.close();
    HerWeb.deleteEvents(IV + "%");
  }

  static String flare(String name) throws Exception
  {
    // Fixed times and the class M1.3 keep the documents alike apart from the ivorn.
    return HerWeb.flare(IV + name, "2011-04-20T20:10:00", "2011-04-20T20:40:00", "2011-04-20T21:17:54", "M1.3");
  }

  static void deleteTree(Path dir) throws Exception
  {
    try (var files = Files.walk(dir))
    {
      // Reverse order lists children before their folders, so each folder is empty when its turn
      // comes.
      files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }

  @Test
  void pollXmlVersionPrintsEndTimes() throws Exception
  {
    try (Connection c = Jobs.db())
    {
      PreparedStatement ps = c.prepareStatement("insert into voevents_general (event_id, kb_archivid, xml_source) values (?, ?, ?)");
      ps.setInt(1, 1100000);
      ps.setString(2, IV + "poll1");
      ps.setString(3, flare("poll1"));
      ps.executeUpdate();
      ps.setInt(1, 1101000);
      ps.setString(2, IV + "poll2");
      // A truncated document, so the job fails to read this event and reports an exception for its
      // id.
      ps.setString(3, "<VOEvent><Who>");
      ps.executeUpdate();
      String out = web.runJob(PollXmlVersion.class.getName());
      assertTrue(out.contains("got id hit for 1100000\n2011-04-20T20:40:00\ngot id hit for 1101000"), out);
      // 1102000 has no row, and the job reports that instead of failing.
      assertTrue(out.contains("no entry for 1102000\n"), out);
      assertTrue(out.contains("exception on event id 1101000"), out);
    } finally
    {
      HerWeb.deleteEvents(IV + "poll%");
    }
  }

  @Test
  void xmlParserTesterPrintsTwoValues() throws Exception
  {
    File f = new File("TestAR.xml");
    try
    {
      // The extra parameter is spliced in just before FL_GOESCls, so it lands among the document's
      // other Param elements.
      Files.writeString(f.toPath(), flare("ar").replace("<Param name=\"FL_GOESCls\"",
          "<Param name=\"AREA_ATDISKCENTER\" value=\"1234.5\"/><Param name=\"FL_GOESCls\""));
      String out = web.runJob(XMLParserTester.class.getName());
      // Parameters print tab-indented as name: value, and the ivorn shows up as KB_ArchivID.
      assertTrue(out.contains("\tAREA_ATDISKCENTER: 1234.5\n\tKB_ArchivID: " + IV + "ar\n"), out);
      // a document that is not a VOEvent is refused
      Files.writeString(f.toPath(), "<Event ivorn=\"ivo://x\"/>");
      out = web.runJob(XMLParserTester.class.getName());
      assertTrue(out.contains("Not a VOEvent 1.1 document"), out);
    } finally
    {
      f.delete();
    }
  }

  @Test
  void importQueueImportsListedFiles() throws Exception
  {
    Path dir = Files.createTempDirectory("importqueue");
    try
    {
      Files.writeString(dir.resolve("7001.xml"), flare("queue"));
      // Removing the closing tag makes this file unparseable, and the run must survive it.
      Files.writeString(dir.resolve("7002.xml"), flare("queue2").replace("</voe:VOEvent>", ""));
      // The queue file lists absolute paths, one per line.
      Files.writeString(dir.resolve("queue.txt"), dir.resolve("7001.xml") + "\n" + dir.resolve("7002.xml") + "\n");
      String out = web.runJob(ImportQueue.class.getName(), dir.resolve("queue.txt").toString(), "1");
      assertTrue(out.contains("There are 2 files on the queue"), out);
      assertTrue(out.contains("Done processing: " + dir.resolve("7001.xml")), out);
      assertTrue(out.contains("InvalidXmlException: Could not parse XML"), out);
      try (Connection c = Jobs.db())
      {
        ResultSet rs = c.createStatement().executeQuery("select event_id, kb_archivist from voevents_general where "
            + "kb_archivid like '" + IV + "queue%'");
        assertTrue(rs.next());
        // The event id matches the number in the file name 7001.xml.
        assertEquals(7001, rs.getInt(1));
        assertEquals("mbrown", rs.getString(2));
        // There is no second row: the broken 7002 file was not imported.
        assertFalse(rs.next());
      }
    } finally
    {
      HerWeb.deleteEvents(IV + "queue%");
      deleteTree(dir);
    }
  }

  @Test
  void uploadErrorSorterPurgesBoringAndObsoleteFailures() throws Exception
  {
    Path dir = Files.createTempDirectory("FailedRevisions");
    try (Connection c = Jobs.db())
    {
      // already in HER with a later archive date than the failed file
      c.createStatement().executeUpdate("insert into voevents_general (kb_archivid, kb_archivdate, active) values ('"
          + IV + "obsolete', now(), true)");
      Files.writeString(dir.resolve("FL_SWPC_1.xml"), flare("swpc"));
      // This already-exists failure is expected to be purged too, though no log line is checked
      // for it.
      Files.writeString(dir.resolve("FL_SWPC_1.error.txt"), "Cannot import because ivorn FL_SWPC_1 already exists.  Did you mean to supersede?\n");
      Files.writeString(dir.resolve("FL_obsolete.xml"), flare("obsolete"));
      // HER holds this ivorn with an archive date of now(), later than the failed upload, so the
      // pair is wiped as obsolete.
      Files.writeString(dir.resolve("FL_obsolete.error.txt"), "SQL error while importing general attributes: x: y\n");
      // The kept failure is an unparseable document with a frm_name error.
      Files.writeString(dir.resolve("FL_keep.xml"), flare("keep").replace("</voe:VOEvent>", ""));
      Files.writeString(dir.resolve("FL_keep.error.txt"), "Required attribute frm_name not specified\n");
      // The folder is passed with a trailing slash, and the log prints paths as that folder
      // followed by the file name.
      String out = web.runJob(UploadErrorSorter.class.getName(), "sdowwwcron", dir + "/");
      assertTrue(out.contains("will wipe " + dir + "/FL_obsolete.xml"), out);
      // Remaining errors are tallied per message, here one.
      assertTrue(out.contains("Required attribute frm_name not specified :::: 1"), out);
      String[] left = dir.toFile().list();
      java.util.Arrays.sort(left);
      // Only the failure that is neither routine nor obsolete survives, both its xml and its error
      // text.
      assertEquals("FL_keep.error.txt FL_keep.xml", String.join(" ", left));
    } finally
    {
      HerWeb.deleteEvents(IV + "obsolete");
      deleteTree(dir);
      // Also removes a FailedUploads folder in the working directory if one is there and empty.
      new File("FailedUploads").delete();
    }
  }
}
