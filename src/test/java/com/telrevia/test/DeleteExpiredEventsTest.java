/*
 * Checks that DeleteExpiredEvents.main removes an event whose expires time has passed, along with
 * its rows in groups, params, citations, voevents_xml, overlap_obs and cleaned_parent_urls. Events
 * whose expiry is in the future or null must be kept with their rows. The expired event is linked
 * to each table the way that table refers to it: by eventKey, by eventId text, by key in
 * overlap_obs, and by parentUrl. The finally block deletes whatever is left by key range.
 */
package com.telrevia.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class DeleteExpiredEventsTest
{
  /**
   * Runs a one-value query such as count(*) and returns the first column of its first row; the
   * query must return at least one row.
   */
  static int count(Statement s, String q) throws Exception
  {
    ResultSet rs = s.executeQuery(q);
    rs.next();
    return rs.getInt(1);
  }

  @Test
  void deletesExpiredEventsWithTheirRows() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.executeUpdate("insert into voevents (\"eventKey\", \"eventId\", instrument, \"parentUrl\", expires) values "
          + "(980001, 'ivo://test/expired', 'XRT', 'https://xrt.example/a', '2016-01-01 00:00:00'),"
          + "(980002, 'ivo://test/later', 'XRT', 'https://xrt.example/b', now() + interval '30 days'),"
          + "(980003, 'ivo://test/forever', 'XRT', 'https://xrt.example/c', null)");
      s.executeUpdate("insert into groups (\"groupId\", \"eventKey\", \"groupName\") values (980101, 980001, 'g'), (980102, 980002, 'g')");
      s.executeUpdate("insert into params (\"eventKey\", \"groupId\", \"paramName\", \"paramValue\") values (980001, 980101, 'WAVE', 'Al_poly'), (980002, 980102, 'WAVE', 'Be_thin')");
      // The citation belongs to a kept event, 980003, but cites the expired one by id, and it is
      // still expected to be removed.
      s.executeUpdate("insert into citations (\"eventKey\", \"citedVOEventId\", \"citingVOEventId\") values (980003, 'ivo://test/expired', 'ivo://test/forever')");
      s.executeUpdate("insert into voevents_xml (\"eventId\", xml) values ('ivo://test/expired', '<VOEvent/>')");
      // 980001 is eventkey_1 in one row; the other row links the two kept events and must stay.
      s.executeUpdate("insert into overlap_obs (eventkey_1, eventkey_2) values (980001, 980003), (980003, 980002)");
      // The link here is the expired event's parentUrl, stored in bw_gif_done.
      s.executeUpdate("insert into cleaned_parent_urls (bw_gif_done) values ('https://xrt.example/a')");
      try
      {
        String out = Jobs.output(() -> DeleteExpiredEvents.main(new String[0]));
        assertTrue(out.contains("wiped ivo://test/expired"), out);
        assertEquals(0, count(s, "select count(*) from voevents where \"eventKey\" = 980001"));
        assertEquals(0, count(s, "select count(*) from params where \"eventKey\" = 980001"));
        assertEquals(0, count(s, "select count(*) from groups where \"eventKey\" = 980001"));
        assertEquals(0, count(s, "select count(*) from citations where \"citedVOEventId\" = 'ivo://test/expired'"));
        assertEquals(0, count(s, "select count(*) from voevents_xml where \"eventId\" = 'ivo://test/expired'"));
        assertEquals(0, count(s, "select count(*) from overlap_obs where eventkey_1 = 980001"));
        assertEquals(0, count(s, "select count(*) from cleaned_parent_urls where bw_gif_done = 'https://xrt.example/a'"));
        // an expiry still to come, or none, keeps the event and its rows
        assertEquals(2, count(s, "select count(*) from voevents where \"eventKey\" in (980002, 980003)"));
        assertEquals(1, count(s, "select count(*) from params where \"eventKey\" = 980002"));
        assertEquals(1, count(s, "select count(*) from overlap_obs where eventkey_1 = 980003"));
      } finally
      {
        s.executeUpdate("delete from voevents where \"eventKey\" between 980001 and 980003");
        s.executeUpdate("delete from groups where \"groupId\" between 980101 and 980102");
        s.executeUpdate("delete from params where \"groupId\" between 980101 and 980102");
        s.executeUpdate("delete from overlap_obs where eventkey_1 between 980001 and 980003");
      }
    }
  }
}
