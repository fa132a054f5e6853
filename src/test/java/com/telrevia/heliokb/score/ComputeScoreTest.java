/*
 * Checks ComputeScore in two ways: GOES class strings mapped onto a 0 to 1 log scale, and
 * computeAll, which fills overlap_obs scores that are null and writes each HER event's total of
 * overlap scores into voevents_general. The database test seeds rows with a high event id and
 * negative event keys, runs the job with its printed output captured by Jobs.output, reads the
 * results back, and deletes its rows in a finally block even when an assertion fails.
 */
package com.telrevia.heliokb.score;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class ComputeScoreTest
{
  @Test
  void goesClassesScoreOnALogScale()
  {
    // Each letter class is 0.2 above the one before (C 0.4, M 0.6, X 0.8), and the magnitude adds
    // 0.2 times its base-10 log, so a magnitude of 1 adds nothing.
    assertEquals(0.4, ComputeScore.parseFlareGoescls("C1.0"), 1e-9);
    // Lower-case class letters and a magnitude without decimals are accepted.
    assertEquals(0.6, ComputeScore.parseFlareGoescls("m1"), 1e-9);
    assertEquals(0.8 + 0.2 * Math.log10(5), ComputeScore.parseFlareGoescls("X5.0"), 1e-9);
    // 0.8 + 0.2 * log10(28) would be about 1.09, so the expected 1.0 means the score is capped at
    // 1.
    assertEquals(1.0, ComputeScore.parseFlareGoescls("X28"), 1e-9);
    // Text that is not a GOES class scores 0 rather than throwing.
    assertEquals(0, ComputeScore.parseFlareGoescls("unknown"), 1e-9);
  }

  @Test
  void overlapsGetScoredAndHerEventsTheirTotals() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.executeUpdate("insert into voevents_general (event_id, kb_archivid) values (9900001, 'ivo://test/Score_1')");
      s.executeUpdate("insert into overlap_her_obs (id_her, eventkey_hcr, t_overlap_her, t_overlap_hcr, sp_overlap_her, "
          + "sp_overlap_hcr) values (9900001, -1, 0.5, 1.0, 0.2, 0.4), (9900001, -2, 1.0, 0.1, null, 0.5)");
      s.executeUpdate("insert into overlap_obs (eventkey_1, eventkey_2, t_overlap_1, t_overlap_2, sp_overlap_1, sp_overlap_2, "
          + "score_alpha) values (-1, -2, 0.25, 0.5, 1.0, 0.5, null), (-1, -3, 1, 1, 1, 1, 0.1)");
      Jobs.output(() -> new ComputeScore().computeAll());
      ResultSet rs = s.executeQuery("select sum_overlap_scores from voevents_general where event_id = 9900001");
      rs.next();
      assertEquals(0.4 + 0.5, rs.getDouble(1), 1e-9);
      // Ordering by eventkey_2 descending puts the -2 pair before the -3 pair, so the first value
      // is the score filled in for the row that had none and the second is the 0.1 it already had.
      rs = s.executeQuery("select string_agg(score_alpha::text, ' ' order by eventkey_2 desc) from overlap_obs where eventkey_1 = -1");
      rs.next();
      // an overlap that already has its score keeps it
      assertEquals("0.5 0.1", rs.getString(1));
    } finally
    {
      // Cleanup opens its own connection because the one from the try block is already closed
      // here.
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        s.executeUpdate("delete from overlap_her_obs where id_her = 9900001");
        s.executeUpdate("delete from overlap_obs where eventkey_1 = -1");
        s.executeUpdate("delete from voevents_general where event_id = 9900001");
      }
    }
  }
}
