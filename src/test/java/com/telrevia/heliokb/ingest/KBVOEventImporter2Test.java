/*
 * Runs KBVOEventImporter2 on a VOEvent file at a fixed path, with the spec, mapping and coordinate
 * services served by HerWeb. It checks the stored flare rows, that a second import of the same
 * ivorn is refused, and that a coronal hole outline keeps only its corners. cleanup runs after
 * each test and removes the imported events, the file and its folders when empty.
 */
package com.telrevia.heliokb.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.heliokb.HerWeb;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KBVOEventImporter2Test
{
  static final String IVORN = "ivo://helio-informatics.org/FL_SSWLatestEvents_20110420_211754_666";
  /**
   * Both tests write the importer's input at this absolute path, and cleanup deletes it.
   */
  static final File FILE = new File("/Users/admin_user/ReviseSSWLEFixJobid/FL_SSWLatestEvents_20110420_211754_666.xml");

  @AfterEach
  void cleanup() throws Exception
  {
    HerWeb.deleteEvents(IVORN);
    Files.deleteIfExists(FILE.toPath());
    // delete on a folder succeeds only when it is empty, so these calls leave any other content in
    // place.
    FILE.getParentFile().delete();
    new File("/Users/admin_user").delete();
  }

  @Test
  void importsTheFileOnceAndRefusesItAgain() throws Exception
  {
    FILE.getParentFile().mkdirs();
    Files.writeString(FILE.toPath(), HerWeb.flare(IVORN, "2011-04-20T20:10:00", "2011-04-20T20:40:00",
        "2011-04-20T21:17:54", "M1.3"));
    try (LocalWeb web = HerWeb.start())
    {
      String out = web.runJob(KBVOEventImporter2.class.getName());
      assertTrue(out.contains("Import of file took"), out);
      try (Connection c = Jobs.db())
      {
        // One row per ivorn, joining the general and flare tables; the last column pulls the
        // event's reference URL.
        ResultSet rs = c.createStatement().executeQuery("select g.kb_archivist, g.revision, g.active, g.obs_meanwavel, "
            + "g.obs_wavelunit, st_astext(g.hpc_coord), st_astext(g.hpc_bbox), g.event_importance, f.fl_goescls, "
            + "(select reference_url from voevents_references r where r.event_id = g.event_id) "
            + "from voevents_general g join voevents_fl f using (event_id) where kb_archivid = '" + IVORN + "'");
        assertTrue(rs.next(), out);
        assertEquals("admin_user", rs.getString(1));
        assertEquals(1, rs.getInt(2));
        assertTrue(rs.getBoolean(3));
        // 171 Angstrom stored in the spec's unit, cm
        assertEquals(1.71e-6, rs.getDouble(4), 1e-12);
        assertEquals("cm", rs.getString(5));
        assertEquals("POINT(200.5 -220)", rs.getString(6));
        // Box around the point (200.5, -220): 20 either side in x, 180.5 to 220.5, and 15 either
        // side in y, -235 to -205.
        assertEquals("POLYGON((180.5 -235,220.5 -235,220.5 -205,180.5 -205,180.5 -235))", rs.getString(7));
        assertEquals(0.8, rs.getDouble(8), 1e-9);
        assertEquals("M1.3", rs.getString(9));
        assertEquals("https://www.example.org/flare.html", rs.getString(10));
      }
      // the same ivorn again is not a new event
      out = web.runJob(KBVOEventImporter2.class.getName());
      // The second run finds the same ivorn stored and refuses it.
      assertTrue(out.contains("already exists.  Did you mean to supersede?"), out);
    }
  }

  @Test
  void pfssCoronalHoleKeepsEveryCornerOfItsOutline() throws Exception
  {
    // The CH prefix keeps this event apart from the flare ivorn that cleanup removes.
    String ch = IVORN.replace("FL_", "CH_");
    FILE.getParentFile().mkdirs();
    // a square with one point midway along its first side
    Files.writeString(FILE.toPath(), HerWeb.flare(ch, "2011-04-20T20:10:00", "2011-04-20T20:40:00", "2011-04-20T21:17:54",
        "M1.3", "TELREVIA forecaster + SSW PFSS package").replace("FL: Flare", "CH: CoronalHole")
        .replace("name=\"FL_GOESCls\" value=\"M1.3\"", "name=\"Bound_ChainCode\" value=\"0,0,10,0,20,0,20,20,0,20\""));
    try (LocalWeb web = HerWeb.start(); Connection c = Jobs.db())
    {
      String out = web.runJob(KBVOEventImporter2.class.getName());
      ResultSet rs = c.createStatement().executeQuery("select st_astext(hpc_boundcc), bound_ccnsteps from voevents_ch "
          + "join voevents_general using (event_id) where kb_archivid = '" + ch + "'");
      assertTrue(rs.next(), out);
      // The chain code lists (0,0), (10,0), (20,0), (20,20), (0,20); the midway (10,0) is dropped
      // and the ring closes back at (0,0).
      assertEquals("POLYGON((0 0,20 0,20 20,0 20,0 0))", rs.getString(1));
      // Four steps, one for each corner kept.
      assertEquals(4, rs.getInt(2));
    } finally
    {
      try (Connection c = Jobs.db())
      {
        // voevents_ch rows go first: deleteEvents leaves that table alone, and this subquery needs
        // the voevents_general row that deleteEvents removes.
        c.createStatement().executeUpdate("delete from voevents_ch where event_id in (select event_id from voevents_general "
            + "where kb_archivid = '" + ch + "')");
      }
      HerWeb.deleteEvents(ch);
    }
  }
}
