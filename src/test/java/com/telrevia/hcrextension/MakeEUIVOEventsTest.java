/*
 * Checks that MakeEUIVOEvents turns each complete CSV row into one VOEvent XML file, that the file
 * reads back through VOEvent with the row's values, and that the VOEventToKB job run against
 * HerWeb.start() stores it with the expected coordinates. A second test shows that a row with an
 * empty box value still produces an event that gets ingested.
 */
package com.telrevia.hcrextension;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.Made;
import com.telrevia.LocalWeb;
import com.telrevia.heliokb.HerWeb;
import com.telrevia.solarb.VOEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class MakeEUIVOEventsTest
{
  /**
   * The identifier is built from the row's start time, the same text as the XML file name.
   */
  static final String IVORN = "ivo://sot.telrevia.com/VOEvent#VOEvent_ObsEUI2022-03-17T03:18:00.000";

  @Test
  void writesOneVOEventPerFullRowThatHCRIngests() throws Exception
  {
    try (Made files = new Made(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      File dest = files.dir(MakeEUIVOEvents.DESTDIR);
      // Columns 8 and 9 are hgc_lon and hgc_lat, and b1 to b8 are the four longitude/latitude
      // corners of the box.
      files.file(MakeEUIVOEvents.SRC_FILE,
          "id,date_obs_st,date_obs_end,nmatches,x,hgc_lon_max,mean_exptime,hgc_lon,hgc_lat,b1,b2,b3,b4,b5,b6,b7,b8\n"
          + "1,2022-03-17T03:18:00.000,2022-03-17T04:18:00.000,12,0,210.5,2.0,205.2,-20.1,200.0,-25.0,210.0,-25.0,210.0,-15.0,200.0,-15.0\n"
          // a short row is skipped
          + "2,2022-03-18T03:18:00.000,2022-03-18T04:18:00.000,5,0,215.5,3.0\n");
      File out = files.later(new File(dest, "VOEvent_ObsEUI2022-03-17T03:18:00.000.xml").getPath());
      Jobs.output(() -> MakeEUIVOEvents.main(new String[0]));
      // Only one file is written: neither the header line nor the seven-field row yields an event.
      assertEquals(1, dest.list().length);
      // the file reads back as the event it was made from
      VOEvent voe = new VOEvent(out.getPath());
      assertEquals(IVORN, voe.eventId);
      assertEquals(VOEvent.UTILITY_EVENT, voe.eventType);
      assertEquals("HRI_EUV", voe.instrument);
      assertEquals("UTC-HGC-TOPO", voe.coordinateSystem);
      assertEquals(205.2f, voe.hgcLonCen);
      assertEquals("2022-03-17T04:18:00.000", voe.stopTime);
      // The chain code is b1 to b8 in column order.
      assertArrayEquals(new double[] {200, -25, 210, -25, 210, -15, 200, -15}, voe.hgcChainCode);

      // HCR ingests it; its Stonyhurst place comes from the Carrington longitude of tim2carr (123.5)
      try (LocalWeb web = HerWeb.start())
      {
        String log = web.runJob("com.telrevia.test.VOEventToKB", dest.getPath());
        assertTrue(log.contains("***finished ingest of file with IVORN " + IVORN), log);
        ResultSet rs = s.executeQuery("select st_x(hgs_coord::geometry), st_y(hgs_coord::geometry), st_astext(hgs_boundcc),"
            + " st_astext(hgc_boundcc) from voevents where \"eventId\" = '" + IVORN + "'");
        assertTrue(rs.next());
        // 205.2 minus the Carrington longitude of 123.5 gives 81.7, and the latitude of -20.1
        // passes through unchanged.
        assertEquals(81.7, rs.getDouble(1), 1e-4);
        assertEquals(-20.1, rs.getDouble(2), 1e-4);
        // The box longitudes 200 and 210 shift the same way, to 76.5 and 86.5, and the ring closes
        // on its first corner.
        assertEquals("POLYGON((76.5 -25,86.5 -25,86.5 -15,76.5 -15,76.5 -25))", rs.getString(3));
        // The Carrington box is stored with 200 and 210 written as -160 and -150, which is 360
        // less.
        assertEquals("POLYGON((-160 -25,-150 -25,-150 -15,-160 -15,-160 -25))", rs.getString(4));
      } finally
      {
        // Removes the XML row, the event row and the test contact row, in finally so they are
        // removed even if a check fails.
        s.executeUpdate("delete from voevents_xml where \"eventId\" = '" + IVORN + "'");
        s.executeUpdate("delete from voevents where \"eventId\" = '" + IVORN + "'");
        s.executeUpdate("delete from contacts where \"contactName\" = 'Dr. Alex Sample'");
      }
    }
  }

  @Test
  void hcrIngestsAnEventWithoutItsBox() throws Exception
  {
    String ivorn = "ivo://sot.telrevia.com/VOEvent#VOEvent_ObsEUI2022-03-19T03:18:00.000";
    try (Made files = new Made(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      File dest = files.dir(MakeEUIVOEvents.DESTDIR);
      // one box value is empty, so the event has no boundary chain code
      files.file(MakeEUIVOEvents.SRC_FILE, "3,2022-03-19T03:18:00.000,2022-03-19T04:18:00.000,12,0,210.5,2.0,205.2,-20.1,,-25.0,210.0,-25.0,210.0,-15.0,200.0,-15.0\n");
      files.later(new File(dest, "VOEvent_ObsEUI2022-03-19T03:18:00.000.xml").getPath());
      Jobs.output(() -> MakeEUIVOEvents.main(new String[0]));
      try (LocalWeb web = HerWeb.start())
      {
        String log = web.runJob("com.telrevia.test.VOEventToKB", dest.getPath());
        assertTrue(log.contains("***finished ingest of file with IVORN " + ivorn), log);
        ResultSet rs = s.executeQuery("select st_x(hgs_coord::geometry) from voevents where \"eventId\" = '" + ivorn + "'");
        assertTrue(rs.next());
        // The centre longitude still comes out at 81.7, since it rests on hgc_lon and not on the
        // box.
        assertEquals(81.7, rs.getDouble(1), 1e-4);
      } finally
      {
        s.executeUpdate("delete from voevents_xml where \"eventId\" = '" + ivorn + "'");
        s.executeUpdate("delete from voevents where \"eventId\" = '" + ivorn + "'");
        s.executeUpdate("delete from contacts where \"contactName\" = 'Dr. Alex Sample'");
      }
    }
  }
}
