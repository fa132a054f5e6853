/*
 * Runs RemapSearchVals end to end: mapping files written under RemapSearchVals.MAPFOLDER turn raw
 * FRM, instrument, channel and observatory values into the search_ columns of voevents_general,
 * and values with no mapping are mailed. The test seeds three events and runs the job on a
 * LocalWeb posing as the cron host, with stub commands first on PATH and MAIL aimed at a temporary
 * file. It then checks the single mail and the mapped columns. Made sets up the mapping files and
 * folders, and the finally block removes the seeded events and the mailbox file.
 */
package com.telrevia.heliokb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.Made;
import com.telrevia.heliokb.HerWeb;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class RemapSearchValsTest
{
  @Test
  void fillsSearchColumnsFromTheMappings() throws Exception
  {
    File mbox = File.createTempFile("mbox", "");
    try (Made m = new Made(); Connection c = Jobs.db(); Statement s = c.createStatement();
        LocalWeb web = new LocalWeb("cronhost.example"))
    {
      // Each mapping line takes the form raw value---search value.
      m.file(RemapSearchVals.MAPFOLDER + "GeneralMapping.txt",
          "# general mapping\nSSW Latest Events---SSWLE\nSDO---SDO\nAIA---AIA\n");
      m.file(RemapSearchVals.MAPFOLDER + "obs_channelid_mapping.txt", "AIA 171---171\n");
      m.dir("/Users/hekuser/DesktopCron/");
      m.later("/Users/hekuser/DesktopCron/RemapSearchErrors.txt");
      s.executeUpdate("insert into voevents_general (event_id, kb_archivid, frm_name, obs_instrument, obs_channelid, "
          + "obs_observatory, hpc_coord) values (11631000, 'ivo://test/Remap_1', 'SSW Latest Events', 'AIA', "
          + "'AIA 171', 'SDO', 'POINT(3 4)'), (11631001, 'ivo://test/Remap_2', 'Unknown FRM', 'AIA', 'AIA 171', "
          + "'SDO', 'POINT(6 8)'), (11631002, 'ivo://test/NullChan_1', 'Unknown FRM', 'AIA', null, 'SDO', 'POINT(0 0)')");
      // on the cron host (as root, in a UTS namespace of its own) the unmapped values are mailed
      web.hostName = "cronhost.example";
      // stubs/bin is put ahead of the normal PATH, so commands the job starts are looked up there
      // first.
      web.env.put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
      web.env.put("MAIL", mbox.getPath());
      web.runJob(RemapSearchVals.class.getName());
      String mail = Files.readString(mbox.toPath());
      // The mailbox must hold exactly one message: it starts with a From line and has a single To
      // header.
      assertTrue(mail.startsWith("From ") && mail.indexOf("\nTo: ") == mail.lastIndexOf("\nTo: "), mail);
      assertTrue(mail.contains("\nTo: hek-admin@mail.example\nSubject: RemapSearchVals Error\n"), mail);
      assertTrue(mail.contains("unmappable for frm_name: Unknown FRM"), mail);
      // an event without a channel id is reported, not the end of the run
      assertTrue(mail.contains("unmappable for obs_channelid: null"), mail);
      ResultSet rs = s.executeQuery("select search_frm_name, search_instrument, search_channelid, search_observatory, "
          + "hpc_radius, sum_overlap_scores from voevents_general where kb_archivid like 'ivo://test/Remap_%' order by 1");
      String res = "";
      while (rs.next())
        res += rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|"
            + rs.getDouble(5) + "|" + rs.getDouble(6) + " ";
      // SSW Latest Events AIA rows get the fixed channel list; the unknown FRM name stays unmapped
      assertEquals("SSWLE|AIA|131,171,193,211,304|SDO|5.0|0.0 null|AIA|171|SDO|10.0|0.0 ", res);
    } finally
    {
      HerWeb.deleteEvents("ivo://test/Remap_%");
      // The NullChan event has its own prefix, so it needs its own delete.
      HerWeb.deleteEvents("ivo://test/NullChan_1");
      mbox.delete();
    }
  }
}
