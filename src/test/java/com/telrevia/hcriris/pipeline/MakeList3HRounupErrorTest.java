/*
 * Checks that MakeList3HRounupError writes the obs longer than 90 min, or starting in a bad
 * roundup slot, to DESTFILE. It prints tracked obs that have no voevents row under NOT IN DB.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class MakeList3HRounupErrorTest
{
  @Test
  void listsLongObsAndBadRoundupSlots() throws Exception
  {
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.dir("/sanhome/jdoe");
      t.track(MakeList3HRounupError.DESTFILE);
      s.executeUpdate("delete from voevents");
      s.executeUpdate("delete from iris_aiacorr_track");
      // Tracking rows; obs 5's first flag is true, and it appears in neither list even though it
      // also has no voevents row.
      s.executeUpdate("insert into iris_aiacorr_track values ('20150101_000000_1', false, true), ('20150101_013500_2', false, true),"
          + " ('20150101_030000_3', false, true), ('20150101_040000_4', false, true), ('20150101_060000_5', true, true)");
      s.executeUpdate("insert into voevents (iris_obsshort, \"startTime\", \"stopTime\") values "
          + "('20150101_000000_1', '2015-01-01 00:00:00', '2015-01-01 02:00:00'),"   // longer than 90 min
          + "('20150101_013500_2', '2015-01-01 01:35:00', '2015-01-01 01:50:00'),"   // in the 01:30-02:59 slot
          + "('20150101_030000_3', '2015-01-01 03:00:00', '2015-01-01 03:20:00')");  // fine
      // 20150101_040000_4 has no voevent
      String out = Jobs.output(() -> MakeList3HRounupError.main(new String[0]));
      // Obs 1 for its two-hour length and obs 2 for its slot, in that order.
      assertEquals("20150101_000000_1\n20150101_013500_2\n", TestTree.read(new java.io.File(MakeList3HRounupError.DESTFILE)));
      // Obs 4 follows the NOT IN DB header after two empty lines.
      assertTrue(out.contains("NOT IN DB:\n\n\n20150101_040000_4"), out);
    }
  }
}
