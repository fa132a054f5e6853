/*
 * Seeds five entries for region 10500 and checks the gap report that ChainNOAAAR prints, captured
 * through Jobs.output.
 */
package com.telrevia.metaevent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class ChainNOAAARTest
{
  @Test
  void printsGapsBetweenObserverEntries() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Only the active NOAA SWPC Observer rows can chain. 910004 is inactive and 910005 comes
      // from another FRM. The 4-minute gap after 910001 is not reported, but the 6-hour gap before
      // 910003 is.
      s.executeUpdate("insert into voevents_general (event_id, active, frm_name, ar_noaanum, event_starttime, event_endtime) values "
          + "(910001, true, 'NOAA SWPC Observer', 10500, '2009-01-01 00:00:00', '2009-01-02 00:00:00'),"
          + "(910002, true, 'NOAA SWPC Observer', 10500, '2009-01-02 00:04:00', '2009-01-03 00:00:00'),"
          + "(910003, true, 'NOAA SWPC Observer', 10500, '2009-01-03 06:00:00', '2009-01-04 00:00:00'),"
          + "(910004, false, 'NOAA SWPC Observer', 10500, '2009-01-05 00:00:00', '2009-01-06 00:00:00'),"
          + "(910005, true, 'Other Observer', 10500, '2009-01-08 00:00:00', '2009-01-09 00:00:00')");
      try
      {
        String out = Jobs.output(() -> ChainNOAAAR.main(new String[0]));
        assertTrue(out.contains("endtime of event 910003 is not adjacent to starttime of event 910002"), out);
        assertTrue(out.contains("main, '2009-01-03 00:00:00', 2"));
        // Exactly one gap is counted, so the 4-minute step and the excluded rows add none.
        assertTrue(out.contains("found total of 1 missing chain links"));
        // region numbers without entries are only reported
        assertTrue(out.contains("on NOAA NUM 11149\nfound total of 0"));
      } finally
      {
        // The id range covers every inserted row, so cleanup runs even when an assertion fails.
        s.executeUpdate("delete from voevents_general where event_id between 910001 and 910005");
      }
    }
  }
}
