/*
 * Covers the overlap graph in three parts: GeometryDriver on a host with no group config,
 * EdgeTable's HCR-HCR and HER-HCR correlation passes, and EdgeTable.getSTS building space-time
 * boxes from voevents rows. The correlation test inserts four HCR observations and three HER
 * events with known boxes and times, then runs both passes. It checks the overlap fractions, the
 * HER type lists written back to voevents, and that a second pass adds no edges. Both overlap
 * tables are wiped in finally. The rotation test reads rows through the rs helper, which hands
 * each Spacetime to a lambda.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import org.junit.jupiter.api.Test;

class GeometryDriverTest
{
  @Test
  void stopsOnAHostWithoutGroupConfig() throws Exception
  {
    // this machine's name selects no group config: the chain ends before any step
    String out = TestFiles.run(Map.of(), "com.telrevia.hcriris.GeometryDriver");
    // The whole trimmed output must be this one message and nothing else.
    assertEquals("not set up to find group config on this machine", out.trim());
  }

  @Test
  void edgesJoinEventsOverlappingInTimeAndOnTheSun() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      try
      {
      // et_iris and et_sot overlap for 30 of et_iris's 120 minutes, giving 0.25, and for all 30 of
      // et_sot's, giving 1.0. They share the box from x 50 to 100, which is half of each. et_later
      // starts after et_iris ends and et_away lies far off on the disk, so neither should get an
      // edge.
      ResultSet rs = s.executeQuery("insert into voevents (\"eventId\", instrument, \"startTime\", \"stopTime\", hpc_geom) values "
          + "('et_iris', 'IRIS', '2024-01-02 03:00:00', '2024-01-02 05:00:00', st_geomfromtext('POLYGON((0 0,100 0,100 100,0 100,0 0))')), "
          + "('et_sot', 'SOT', '2024-01-02 04:00:00', '2024-01-02 04:30:00', st_geomfromtext('POLYGON((50 0,150 0,150 100,50 100,50 0))')), "
          + "('et_later', 'XRT', '2024-01-02 06:00:00', '2024-01-02 07:00:00', st_geomfromtext('POLYGON((0 0,100 0,100 100,0 100,0 0))')), "
          + "('et_away', 'EIS', '2024-01-02 03:00:00', '2024-01-02 05:00:00', st_geomfromtext('POLYGON((500 500,600 500,600 600,500 600,500 500))')) "
          + "returning \"eventKey\"");
      rs.next();
      int iris = rs.getInt(1);
      rs.next();
      int sot = rs.getInt(1);
      // fl1 overlaps et_iris in both time and space, ar1 covers it fully, and the inactive CH
      // event must not appear in any type list.
      rs = s.executeQuery("insert into voevents_general (kb_archivid, event_type, active, event_starttime, event_endtime, hpc_geom, hpc_coord) values "
          + "('ivo://her/fl1', 'FL', true, '2024-01-02 04:50:00', '2024-01-02 05:10:00', st_geomfromtext('POLYGON((80 80,120 80,120 120,80 120,80 80))'), st_geomfromtext('POINT(90 90)')), "
          + "('ivo://her/ar1', 'AR', true, '2024-01-01 00:00:00', '2024-01-03 00:00:00', st_geomfromtext('POLYGON((-100 -100,300 -100,300 300,-100 300,-100 -100))'), st_geomfromtext('POINT(60 60)')), "
          + "('ivo://her/old', 'CH', false, '2024-01-01 00:00:00', '2024-01-03 00:00:00', st_geomfromtext('POLYGON((-100 -100,300 -100,300 300,-100 300,-100 -100))'), st_geomfromtext('POINT(100 100)')) "
          + "returning event_id");
      rs.next();
      int fl = rs.getInt(1);
      rs.next();
      int ar = rs.getInt(1);

      EdgeTable et = new EdgeTable();
      et.doAllHCRHCRCorrelations();
      et.doHERHCRCorrelations();

      // Exactly one edge must leave et_iris, and it goes to et_sot.
      rs = s.executeQuery("select eventkey_2, t_overlap_1, t_overlap_2, sp_overlap_1, sp_overlap_2, score_alpha from overlap_obs where eventkey_1 = " + iris);
      rs.next();
      assertEquals(sot, rs.getInt(1));
      assertEquals(0.25, rs.getDouble(2), 1e-9);
      assertEquals(1.0, rs.getDouble(3), 1e-9);
      assertEquals(0.5, rs.getDouble(4), 1e-9);
      assertEquals(0.5, rs.getDouble(5), 1e-9);
      assertEquals(0.5, rs.getDouble(6), 1e-9);
      assertTrue(!rs.next());
      // The reverse edge from et_sot to et_iris is stored as its own row.
      rs = s.executeQuery("select count(*) from overlap_obs where eventkey_1 = " + sot + " and eventkey_2 = " + iris);
      rs.next();
      assertEquals(1, rs.getInt(1));

      rs = s.executeQuery("select her_events_geom_basic, her_events_geom_onecenter, her_events_geom_bothcenter, hcr_crosschecked from voevents where \"eventKey\" = " + iris);
      rs.next();
      // The centers of AR and FL both fall inside et_iris's box. et_iris's own center (50, 50)
      // lies inside AR's box but not inside FL's, and only AR is expected under bothcenter.
      assertEquals("AR,FL", rs.getString(1));
      assertEquals("AR,FL", rs.getString(2));
      assertEquals("AR", rs.getString(3));
      assertTrue(rs.getBoolean(4));
      // FL: 10 of its 20 min and 400 of its 1600 sq arcsec lie over the IRIS box
      rs = s.executeQuery("select score_alpha from overlap_her_obs where id_her = " + fl + " and eventkey_hcr = " + iris);
      rs.next();
      assertEquals(0.5 * 0.25, rs.getDouble(1), 1e-9);
      rs = s.executeQuery("select sum_overlap_scores from voevents_general where event_id = " + ar);
      rs.next();
      assertTrue(rs.getDouble(1) > 0);

      // a second run finds nothing left to do and keeps the edges
      et.doAllHCRHCRCorrelations();
      rs = s.executeQuery("select count(*) from overlap_obs where eventkey_1 in (" + iris + ", " + sot + ")");
      rs.next();
      // This still counts 2, one row in each direction, so the rerun neither duplicated nor
      // dropped edges.
      assertEquals(2, rs.getInt(1));
      } finally
      {
      s.execute("delete from overlap_obs");
      s.execute("delete from overlap_her_obs");
      s.execute("delete from voevents where \"eventId\" like 'et_%'");
      s.execute("delete from voevents_general where kb_archivid like 'ivo://her/%'");
      }
    }
  }

  @Test
  void rotationTrackingEventsGetTheirBoxRotatedToTheStop() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // These are pbzeror rows for both days the event spans, each with r 975, the radius used for
      // the rotation.
      s.execute("insert into pbzeror values ('2024-01-02 00:00:00', 0, 0, 975), ('2024-01-03 00:00:00', 0, 0, 975)");
      // sts_iris has a 120 x 60 field rolled by 90 degrees, a 10 x 60 raster field and rotation
      // tracking. sts_nofov has a zero field and no raster size, and getSTS must return null for
      // it.
      s.execute("insert into voevents (\"eventId\", instrument, \"startTime\", \"stopTime\", \"xCen\", \"yCen\", \"xFov\", \"yFov\", roll_angle, "
          + "raster_fovx, raster_fovy, rotation_tracking) values ('sts_iris', 'IRIS', '2024-01-02 03:00:00', '2024-01-02 09:00:00', 0, 0, 120, 60, 90, 10, 60, true), "
          + "('sts_nofov', 'SOT', '2024-01-02 03:00:00', '2024-01-02 09:00:00', 0, 0, 0, 0, 0, null, null, false)");
      rs(s, "sts_iris", sts -> {
        assertEquals(4, sts.boundbox.vertexNumber());
        // rolled by 90 degrees, the 120 x 60 box stands 60 wide and 120 high
        double maxX = 0;
        for (int i = 0; i < 4; i++)
          maxX = Math.max(maxX, sts.boundbox.vertex(i).getX());
        assertEquals(30, maxX, 1e-6);
        assertEquals(4, sts.boundboxInner.vertexNumber());
        // six hours of rotation at the disk centre move it about 3.3 degrees west: ~57 arcsec
        double shift = sts.srtBoundbox.vertex(0).getX() - sts.boundbox.vertex(0).getX();
        assertTrue(shift > 50 && shift < 65, "" + shift);
      });
      rs(s, "sts_nofov", sts -> assertEquals(null, sts));
      s.execute("delete from voevents where \"eventId\" like 'sts_%'");
      s.execute("delete from pbzeror where date in ('2024-01-02 00:00:00', '2024-01-03 00:00:00')");
    }
  }

  interface Check
  {
    void check(Spacetime sts);
  }

  /**
   * The id must match a row, because the result of next() is not tested before getSTS reads the
   * columns.
   */
  private static void rs(Statement s, String id, Check check) throws Exception
  {
    ResultSet rs = s.executeQuery("select * from voevents where \"eventId\" = '" + id + "'");
    rs.next();
    check.check(EdgeTable.getSTS(rs));
    rs.close();
  }
}
