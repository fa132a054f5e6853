/*
 * Checks that the title job reads each voevents row's request file, found by the row's goal under
 * the first request folder, and stores that URL's DESCRIPTION as obsTitle after decoding and
 * scrubbing it. Of the two rows inserted, only one has a request file.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.GenUtil;
import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

class AddObstitleSSWCutoutHCRTest
{
  @Test
  void setsTitleFromScrubbedRequestDescription() throws Exception
  {
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      String job = "ssw_service_250601_101010_12345";
      // The DESCRIPTION decodes to text with a semicolon and single quotes. The expected title
      // drops both, giving "Flare in AR 13664 big".
      m.file(GenUtil.REQUEST_DIRS[0] + job,
          "https://www.lmsal.example/cgi-ssw/ssw_service_track?DESCRIPTION=Flare%20in%20AR%2013664%3B%20%27big%27&WAVES=171,193\n");
      // the second job's request is gone, so its title stays empty
      c.createStatement().execute("insert into voevents (\"eventId\", role, instrument, goal) values "
          + "('e-obstitle-1', 'utility', 'SDO/AIA', '" + job + "'), ('e-obstitle-2', 'utility', 'HMI', 'ssw_service_250602_101010_1')");
      try
      {
        // Both rows are counted as checked, but only the one with a request is run.
        String out = Jobs.output(() -> AddObstitleSSWCutoutHCR.main(new String[0]));
        assertTrue(out.contains("had to scrub to Flare in AR 13664 big"), out);
        assertTrue(out.contains("checked 2 for descriptions and found 1 to run"), out);
        ResultSet rs = c.createStatement().executeQuery("select \"eventId\", \"obsTitle\" from voevents where \"eventId\" like 'e-obstitle-%' order by 1");
        // Rows come back ordered by eventId, so the first is e-obstitle-1 and the second has no
        // title.
        rs.next();
        assertEquals("Flare in AR 13664 big", rs.getString(2));
        rs.next();
        assertNull(rs.getString(2));
      } finally
      {
        // Rows are removed by their shared eventId prefix even when an assertion fails.
        c.createStatement().execute("delete from voevents where \"eventId\" like 'e-obstitle-%'");
      }
    }
  }
}
