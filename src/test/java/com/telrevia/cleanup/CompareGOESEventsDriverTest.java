/*
 * Checks that CompareGOESEventsDriver reads one SWPC event report per day of its date range,
 * matches the report flares against flare rows in voevents_general and voevents_fl, and prints
 * match tallies. A day whose report file is absent is announced and skipped rather than ending the
 * run.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import org.junit.jupiter.api.Test;

class CompareGOESEventsDriverTest
{
  @Test
  void matchesHEKFlaresWithSWPCReports() throws Exception
  {
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      // The report has two XRA lines and one FLA line. "comparing sets of size 1 and 2" shows that
      // the two XRA lines form the second set, set against the one database flare.
      m.file("/Users/hcruser/workspace/SWPCEventReports/2024_events/20240315events.txt",
          ":Product: 20240315events.txt\n#Event    Begin    Max       End  Obs  Q  Type  Loc/Frq   Particulars       Reg#\n"
              + "#-------------------------------------------------------------------------------\n"
              + "5580 +     1423   1431      1440  G16  5   XRA  1-8A      M1.2    1.2E-02   3615\n"
              + "5580 +     1425   1428      1433  LMSA 5   FLA  S14W19    1N      ERU       3615\n"
              + "5590       2001   2010      2020  G16  5   XRA  1-8A      C2.0    3.0E-04\n");
      // This row mirrors the first XRA line: start 14:23, end 14:40, and peak 14:31 with class
      // M1.2 in voevents_fl. That gives the single exact match and leaves the C2.0 line only in
      // the second set.
      c.createStatement().execute("insert into voevents_general (event_id, frm_name, active, event_starttime, event_endtime, event_coordsys, "
          + "event_coord1, event_coord2, event_c1error, event_c2error, ar_noaanum) values "
          + "(900001, 'SWPC', true, '2024-03-15 14:23:00', '2024-03-15 14:40:00', 'UTC-HGS-TOPO', 19, -14, 2, 2, 13615)");
      c.createStatement().execute("insert into voevents_fl (event_id, event_peaktime, fl_goescls) values (900001, '2024-03-15 14:31:00', 'M1.2')");
      try
      {
        // the report of the 16th is missing: it is reported and skipped
        String out = Jobs.output(() -> CompareGOESEventsDriver.main(new String[] {"20240315", "20240317"}));
        assertTrue(out.contains("reading file: /Users/hcruser/workspace/SWPCEventReports/2024_events/20240316events.txt"), out);
        assertTrue(out.contains("comparing sets of size 1 and 2"), out);
        assertTrue(out.contains("Exact Matches: 1\n"), out);
        assertTrue(out.contains("Only in second set: 1\n"), out);
      } finally
      {
        c.createStatement().execute("delete from voevents_fl where event_id = 900001");
        c.createStatement().execute("delete from voevents_general where event_id = 900001");
      }
    }
  }
}
