/*
 * Seeds one pair from the DBCompareTwoEvents test list, the test ivorn and the ivorn without its
 * suffix. It runs the comparison job and checks which column differences it prints. It then checks
 * that BenchmarkThread ends its output with the two timing lines. The comparison rows, including
 * their voevents_ce detail rows, are deleted in finally.
 */
package com.telrevia.heliokb.util.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.heliokb.HerWeb;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** DBCompareTwoEvents and BenchmarkThread, which only read HER. */
class DBJobsTest
{
  @Test
  void dbCompareTwoEventsPrintsDifferingColumns() throws Exception
  {
    String test = DBCompareTwoEvents.JUSTIN_TEST_IVORNS[0];
    String orig = test.replace("_test1", "");
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // The pair differs in frm_name, hpc_coord and kb_archivist, while its CE detail rows hold
      // the same velocity.
      s.executeUpdate("insert into voevents_general (kb_archivid, event_type, revision, frm_name, hpc_coord, kb_archivist) "
          + "values ('" + orig + "', 'CE', 1, 'CACTus', 'POINT(1 2)', 'a'), ('" + test + "', 'CE', 1, 'CACTus2', "
          + "'POINT(1 3)', 'b')");
      s.executeUpdate("insert into voevents_ce (event_id, cme_radiallinvel) select event_id, 400 from voevents_general "
          + "where kb_archivid in ('" + orig + "', '" + test + "')");
      String out = Jobs.output(() -> DBCompareTwoEvents.main(new String[0]));
      assertTrue(out.contains("diff for table voevents_general and column frm_name:\n\nCACTus --- CACTus2"), out);
      assertTrue(out.contains("column hpc_coord:\n\nPOINT(1 2) --- POINT(1 3)"), out);
      assertTrue(out.contains("***would compare on table voevents_ce"), out);
      // kb_archivist differs but is not reported, and the equal cme_radiallinvel is not printed
      // either.
      assertTrue(!out.contains("kb_archivist") && !out.contains("cme_radiallinvel"), out);
      // the other pairs are not in the database: only their heading is printed
      assertEquals(6, out.split("would compare ivo").length - 1);
      // Only the seeded pair gets table headings, two in all.
      assertEquals(2, out.split("\\*\\*\\*would compare on table").length - 1);
    } finally
    {
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        // Detail rows go first, through a subquery on the ivorns, while the general rows still
        // exist to supply their event ids.
        s.executeUpdate("delete from voevents_ce where event_id in (select event_id from voevents_general where "
            + "kb_archivid in ('" + orig + "', '" + test + "'))");
      }
      HerWeb.deleteEvents(orig);
      HerWeb.deleteEvents(test);
    }
  }

  @Test
  void benchmarkThreadTimesTheSearches() throws Exception
  {
    String out = Jobs.output(() -> BenchmarkThread.main(new String[0]));
    // (?s) lets .* run across lines; the last two lines must be the overall and per-user averages.
    assertTrue(out.matches("(?s).*Overall System: [0-9.]+ ms / query\nOverall Per User: [0-9.]+ ms / query\n"), out);
  }
}
