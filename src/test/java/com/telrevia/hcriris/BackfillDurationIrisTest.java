/*
 * Holds two tests. The first runs BackfillDurationIris over a processed and an unprocessed IRIS
 * utility event and expects only the processed one to get a groups_new start time and a cadence
 * list with its minimum and maximum. The second runs LinkToTimeline and expects an observation
 * that cites a prediction to copy that prediction's timeline URLs, while an uncited observation
 * stays null. Each test learns the generated keys from an insert with returning eventKey, uses
 * them to link child rows, and deletes what it added.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class BackfillDurationIrisTest
{
  @Test
  void fillsGroupTimesAndCadencesOfProcessedObservations() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // The test reads the returned keys in the order of the values list: first bdi_done, then
      // bdi_todo.
      ResultSet rs = s.executeQuery("insert into voevents (\"eventId\", instrument, role, iris_processed, \"startTime\", \"stopTime\") values "
          + "('bdi_done', 'IRIS', 'utility', true, '2024-01-02 03:00:00', '2024-01-02 04:00:00'), "
          + "('bdi_todo', 'IRIS', 'utility', false, '2024-01-02 03:00:00', '2024-01-02 04:00:00') returning \"eventKey\"");
      rs.next();
      int done = rs.getInt(1);
      rs.next();
      int todo = rs.getInt(1);
      s.execute("insert into groups_new (event_key, group_name) values (" + done + ", 'Raster'), (" + todo + ", 'Raster')");
      s.execute("insert into params (\"eventKey\", \"paramName\", \"paramValue\") values (" + done + ", 'CADPL_AV', '9.5'), ("
          + done + ", 'CADPL_AV', '3.2'), (" + done + ", 'CADPL_AV', 'n/a'), (" + todo + ", 'CADPL_AV', '4')");

      String out = Jobs.output(() -> BackfillDurationIris.main(new String[0]));
      assertTrue(out.contains("set cadences of 1 IRIS events"), out);

      rs = s.executeQuery("select cadences, \"minCadence\", \"maxCadence\" from voevents where \"eventKey\" = " + done);
      rs.next();
      assertEquals("9.5,3.2", rs.getString(1));
      assertEquals(3.2, rs.getDouble(2));
      assertEquals(9.5, rs.getDouble(3));
      rs = s.executeQuery("select event_key, start_time from groups_new where event_key in (" + done + ", " + todo + ") order by event_key");
      rs.next();
      assertEquals("2024-01-02 03:00:00", rs.getString(2));
      rs.next();
      // The unprocessed event's group keeps a null start time.
      assertEquals(null, rs.getString(2));
      rs = s.executeQuery("select cadences from voevents where \"eventKey\" = " + todo);
      rs.next();
      assertEquals(null, rs.getString(1));

      s.execute("delete from params where \"eventKey\" in (" + done + ", " + todo + ")");
      s.execute("delete from groups_new where event_key in (" + done + ", " + todo + ")");
      s.execute("delete from voevents where \"eventKey\" in (" + done + ", " + todo + ")");
    }
  }

  @Test
  void linksObservationsToTheirPlansTimeline() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      ResultSet rs = s.executeQuery("insert into voevents (\"eventId\", instrument, role, timeline_tim_url, timeline_gif_url) values "
          + "('ltt_plan', 'IRIS', 'prediction', 'https://iris.example/tl/iris_tim_20240102.tim', 'https://iris.example/tl/iris_tim_20240102.gif'), "
          + "('ltt_obs', 'IRIS', 'utility', null, null), ('ltt_uncited', 'IRIS', 'utility', null, null) returning \"eventKey\"");
      // The plan's key is skipped; the citation names the plan by eventId, so only the
      // observation's key is needed.
      rs.next();
      rs.next();
      int obs = rs.getInt(1);
      rs.next();
      int uncited = rs.getInt(1);
      s.execute("insert into citations (\"eventKey\", \"citedVOEventId\", \"citingVOEventId\") values (" + obs + ", 'ltt_plan', 'ltt_obs')");

      new LinkToTimeline().run();

      rs = s.executeQuery("select \"eventKey\", timeline_tim_url, timeline_gif_url from voevents where \"eventKey\" in (" + obs + ", " + uncited + ") order by 1");
      rs.next();
      assertEquals("https://iris.example/tl/iris_tim_20240102.tim", rs.getString(2));
      assertEquals("https://iris.example/tl/iris_tim_20240102.gif", rs.getString(3));
      rs.next();
      // No citation reaches the uncited observation, so its timeline URL stays null.
      assertEquals(null, rs.getString(2));

      s.execute("delete from citations where \"eventKey\" = " + obs);
      s.execute("delete from voevents where \"eventId\" like 'ltt_%'");
    }
  }
}
