/*
 * Runs ParseFiles over a temporary directory of flare XML files and checks the merged meta event:
 * its log, the XML file it writes, and its rows in voevents_general, its references and its edges.
 * The first test uploads one member through HERUploader beforehand, so that member is named by
 * -ivorn and gets an edge. The second test checks that a set importance and a reference URL with a
 * query survive the merge. Each temporary tree is walked in reverse order, so files are deleted
 * before the directories holding them.
 */
package com.telrevia.metaevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.HERUploader;
import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.heliokb.HerWeb;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

class ParseFilesTest
{
  /**
   * Prefix of every member ivorn, and also the pattern that cleanup deletes by.
   */
  static final String IV = "ivo://helio-informatics.org/FL_Meta_";

  @Test
  void mergesTheEventsOfADirectoryAndHERIntoAMetaEvent() throws Exception
  {
    Path dir = Files.createTempDirectory("meta");
    File events = dir.resolve("events").toFile();
    events.mkdir();
    Files.writeString(new File(events, "a.xml").toPath(), HerWeb.flare(IV + "a",
        "2011-02-14T00:00:00", "2011-02-14T03:00:00", "2011-02-16T00:00:00", "M1.0"));
    Files.writeString(new File(events, "b.xml").toPath(), HerWeb.flare(IV + "b",
        "2011-02-15T01:44:00", "2011-02-15T23:59:00", "2011-02-16T00:00:00", "X2.2"));
    // a file that is no VOEvent is reported and skipped
    Files.writeString(new File(events, "notes.xml").toPath(), "not xml\n");
    // Member c is written only here, so it reaches the merge through HER and -ivorn, not through
    // the events directory.
    Path her = Files.createDirectories(dir.resolve("her"));
    Files.writeString(her.resolve("c.xml"), HerWeb.flare(IV + "c", "2011-02-13T22:00:00", "2011-02-14T01:00:00",
        "2011-02-16T00:00:00", "C1.0"));
    File out = dir.resolve("meta.xml").toFile();
    File input = dir.resolve("input.txt").toFile();
    // The option file asks for the least start and the greatest end. c's 22:00 start is the least,
    // and b's 23:59 second time is the greatest.
    Files.writeString(input.toPath(), "-starttime_mode\nleast\n-endtime_mode\ngreatest\n-outfile\n" + out + "\n");
    try (LocalWeb web = HerWeb.start())
    {
      // Uploads c first, so ParseFiles can find it in the database when given -ivorn.
      web.runJob(HERUploader.class.getName(), her.toString(), "-archivist", "tester", "-destdir", dir.resolve("done").toString());
      String log = web.runJob("com.telrevia.metaevent.ParseFiles", "-type", "FL", "-dir", events.getPath(), "-ivorn",
          IV + "c", "-input", input.getPath());
      assertTrue(log.contains("Start Time: 2011-02-13T22:00:00\n  End Time: 2011-02-15T23:59:00\n Mean Wave: 171.0"), log);
      assertTrue(log.contains("Could not parse XML: Content is not allowed in prolog"));
      // the three events' same publication is listed once
      String xml = Files.readString(out.toPath());
      // a, b and c name the same publication, yet the file ends with a single Reference after the
      // Citations.
      assertTrue(xml.endsWith("\t</Citations>\n\n\t<Reference name=\"Publication\" type=\"html\" uri=\"https://www.example.org/flare.html\"/>\n\n</voe:VOEvent>"), xml);
      try (Connection c = Jobs.db())
      {
        ResultSet rs = c.createStatement().executeQuery("select kb_archivid, event_starttime, event_endtime, xml_source, "
            + "(select string_agg(reference_url, ' ' order by reference_url) from voevents_references r "
            + "where r.event_id = g.event_id and reference_type = 'has_member'), "
            + "(select count(*) from voevents_edges e where e.id2 = g.event_id) "
            + "from voevents_general g where kb_archivid like 'ivo://helio-informatics.org/FLMET_%'");
        assertTrue(rs.next(), log);
        // The merged ivorn is FLMET_SSWLatestEvents followed by 8 and 6 digits and then the merged
        // start time.
        assertTrue(rs.getString(1).matches("ivo://helio-informatics.org/FLMET_SSWLatestEvents\\d{8}_\\d{6}_20110213T220000"));
        assertTrue(xml.contains(" ivorn=\"" + rs.getString(1) + "\" "), xml);
        assertEquals("2011-02-13 22:00:00", rs.getString(2));
        assertEquals("2011-02-15 23:59:00", rs.getString(3));
        // The stored xml_source is the written file plus one trailing newline.
        assertEquals(xml + "\n", rs.getString(4));
        // The has_member references are sorted, so a, b and c appear in order.
        assertEquals(IV + "a " + IV + "b " + IV + "c", rs.getString(5));
        // an edge to the member that is in HER
        assertEquals(1, rs.getInt(6));
      }
    } finally
    {
      HerWeb.deleteEvents(IV + "%");
      HerWeb.deleteEvents("ivo://helio-informatics.org/FLMET_%");
      try (var files = Files.walk(dir))
      {
        files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
  }

  @Test
  void keepsTheSetImportanceAndAReferenceWithAQuery() throws Exception
  {
    Path dir = Files.createTempDirectory("meta");
    File events = dir.resolve("events").toFile();
    events.mkdir();
    // The reference URL gains a query whose ampersand is escaped as &amp;. The output check
    // expects it still escaped.
    Files.writeString(new File(events, "a.xml").toPath(), HerWeb.flare(IV + "q", "2011-02-14T00:00:00", "2011-02-14T03:00:00",
        "2011-02-16T00:00:00", "M1.0").replace("flare.html\"", "flare.html?day=14&amp;band=xrs\""));
    File out = dir.resolve("meta.xml").toFile();
    File input = dir.resolve("input.txt").toFile();
    // No -endtime_mode and no -ivorn are given here, so only the events directory is merged.
    Files.writeString(input.toPath(), "-starttime_mode\nleast\n-importance\n0.3\n-outfile\n" + out + "\n");
    try (LocalWeb web = HerWeb.start())
    {
      String log = web.runJob("com.telrevia.metaevent.ParseFiles", "-type", "FL", "-dir", events.getPath(), "-input", input.getPath());
      assertTrue(Files.readString(out.toPath()).contains(" uri=\"https://www.example.org/flare.html?day=14&amp;band=xrs\"/>"), log);
      try (Connection c = Jobs.db())
      {
        ResultSet rs = c.createStatement().executeQuery("select event_importance from voevents_general where kb_archivid like 'ivo://helio-informatics.org/FLMET_%'");
        assertTrue(rs.next(), log);
        // The stored importance is the 0.3 from the option file.
        assertEquals(0.3, rs.getDouble(1), 1e-6);
      }
    } finally
    {
      HerWeb.deleteEvents("ivo://helio-informatics.org/FLMET_%");
      try (var files = Files.walk(dir))
      {
        files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
  }
}
