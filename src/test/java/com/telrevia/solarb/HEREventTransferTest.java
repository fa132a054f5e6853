/*
 * Tests two jobs of HEREventTransfer against the database. main fills a solar object locator for
 * voevents_general rows from their start time and hgc_coord point. initMarkHER_NewOverlap clears
 * the her_overlap_checked flag on voevents rows. Each test inserts its rows and deletes them in
 * finally.
 */
package com.telrevia.solarb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class HEREventTransferTest
{
  @Test
  void fillsSolarObjectLocators() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.executeUpdate("insert into voevents_general (event_id, event_starttime, hgc_coord) values "
          + "(990001, '2014-10-24 21:07:00', st_geogfromtext('POINT(-12.7 23.9)')),"
          + "(990002, '2011-02-15 01:44:00', st_geogfromtext('POINT(5.2 -4.5)')),"
          // no start time: left without a locator
          + "(990003, null, st_geogfromtext('POINT(100 10)'))");
      try
      {
        String out = Jobs.output(() -> HEREventTransfer.main(new String[0]));
        assertTrue(out.contains("would write SOL : SOL2014-10-24T21:07:00L348C067 for event 990001"), out);
        // Ordered by event_id, so the rows are read in insert order.
        ResultSet rs = s.executeQuery("select event_id, solar_object_locator from voevents_general where event_id between 990001 and 990003 order by event_id");
        rs.next();
        assertEquals("SOL2014-10-24T21:07:00L348C067", rs.getString(2));
        rs.next();
        assertEquals("SOL2011-02-15T01:44:00L005C094", rs.getString(2));
        rs.next();
        assertNull(rs.getString(2));
      } finally
      {
        s.executeUpdate("delete from voevents_general where event_id between 990001 and 990003");
      }
    }
  }

  @Test
  void marksHcrEventsForANewHerOverlapCheck() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Key 3433690 falls inside the first window, (3433680, 3433700], and its flag starts as
      // true.
      s.executeUpdate("insert into voevents (\"eventKey\", \"eventId\", her_overlap_checked) values (3433690, 'het_mark', true)");
      try
      {
        HEREventTransfer t = new HEREventTransfer();
        t.setup();
        // the first window (3433680, 3433700] is marked before the first pause; the rest is not waited for
        Thread run = new Thread(() -> { try { t.initMarkHER_NewOverlap(); } catch (Exception e) { } });
        run.start();
        run.join(1000);
        run.interrupt();
        ResultSet rs = s.executeQuery("select her_overlap_checked from voevents where \"eventKey\" = 3433690");
        rs.next();
        // The flag must now be false.
        assertFalse(rs.getBoolean(1));
      } finally
      {
        s.executeUpdate("delete from voevents where \"eventKey\" = 3433690");
      }
    }
  }
}
