/*
 * Runs FixIrisAnnotatedEvent twice against one annotation kept in voevents_general and served as
 * HER XML. The first run has a null obs_channelid, so the job reports the missing SJI type and
 * writes nothing. The second run has channel C II and two groups_new rows for the HCR event, so
 * the job writes a rewritten XML file under REPLACE_DIR and prints an upload command. The finally
 * block deletes the rows and the output file.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

/**
 * FixIrisAnnotatedEvent on its HER export (served by LocalWeb): the annotation's references are
 * pointed at the HCR group of its SJI channel.
 */
class FixIrisAnnotatedEventTest
{
  static final String HER = "ivo://helio-informatics.org/FL_IRIS_C_II_JaneDoe_20250516_205640";
  static final String HCR = "ivo://sot.telrevia.com/VOEvent#VOEvent_IRIS_20250507_170813_4204700238_2025-05-07T17:08:132025-05-07T17:08:13.xml";

  @Test
  void pointsTheAnnotationAtTheHCRGroupOfItsChannel() throws Exception
  {
    File out = new File(FixIrisAnnotatedEvent.REPLACE_DIR + "FL_IRIS_C_II_JaneDoe_20250516_205640.xml");
    new File(FixIrisAnnotatedEvent.REPLACE_DIR).mkdirs();
    try (Connection c = Jobs.db(); Statement s = c.createStatement(); LocalWeb web = new LocalWeb("www.telrevia.com"))
    {
      // Clears any row left by an earlier failed run so the insert below does not add a second row
      // for the same archive id.
      s.execute("delete from voevents_general where kb_archivid = '" + HER + "'");
      s.execute("insert into voevents_general (kb_archivid, obs_channelid) values ('" + HER + "', null)");
      web.put("www.telrevia.com", "/hek/her", "<voe:VOEvent ivorn=\"" + HER + "\">\n<Who>\n<Date>2025-05-16T20:56:40</Date>\n</Who>\n"
          + "<Reference name=\"Coverage Entry\" type=\"ivorn\" uri=\"ivo://old\"/>\n"
          + "<Reference name=\"Event Image\" type=\"image\" uri=\"old.png\"/>\n"
          + "<Reference name=\"Movie\" type=\"movie\" uri=\"old.mp4\"/>\n<Note>kept</Note>\n</voe:VOEvent>\n");

      // an annotation with no SJI channel is reported and left alone
      String log = web.runJob(FixIrisAnnotatedEvent.class.getName());
      assertTrue(log.contains("error getting SJI type for " + HER), log);
      assertFalse(out.exists());

      s.execute("update voevents_general set obs_channelid = 'C II' where kb_archivid = '" + HER + "'");
      // Group 1330 is the one expected for channel C II: its absolute mp4 and png URLs must end up
      // in the Movie and Event Image references, and group 1400's values must not.
      s.execute("insert into groups_new (event_ivorn, group_name, url_mp4, url_thumb) values "
          + "('" + HCR + "', '1400', 'si.mp4', 'si.png'), ('" + HCR + "', '1330', 'https://data.example/c2.mp4', 'https://data.example/c2.png')");
      log = web.runJob(FixIrisAnnotatedEvent.class.getName());
      assertTrue(log.contains("java com.telrevia.VOEventUploader . "), log);
      String xml = Files.readString(out.toPath());
      assertTrue(xml.contains("<Reference name=\"Coverage Entry\" type=\"ivorn\" uri=\"" + HCR + "\"/>\n"), xml);
      assertTrue(xml.contains("<Reference name=\"Event Image\" type=\"image\" uri=\"https://data.example/c2.png\"/>\n"), xml);
      assertTrue(xml.contains("<Reference name=\"Movie\" type=\"movie\" uri=\"https://data.example/c2.mp4\"/>\n"), xml);
      // The Who date of the source must be dropped, while the Note element is copied through
      // unchanged.
      assertFalse(xml.contains("2025-05-16T20:56:40"), xml);
      assertTrue(xml.contains("<Note>kept</Note>"), xml);
      assertEquals(9, xml.split("\n").length);
    } finally
    {
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        s.execute("delete from voevents_general where kb_archivid = '" + HER + "'");
        s.execute("delete from groups_new where event_ivorn = '" + HCR + "'");
      }
      TestFiles.remove(out.getPath());
    }
  }
}
