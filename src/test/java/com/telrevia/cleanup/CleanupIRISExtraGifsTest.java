/*
 * Checks that the IRIS gif cleanup job writes a script that echoes and then runs rm -rfv on the
 * www folder of each IRIS-linked SSW job whose jobid also appears in an AIA row's parentUrl. Rows
 * for both sides are inserted and then removed by their eventId prefix.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import org.junit.jupiter.api.Test;

class CleanupIRISExtraGifsTest
{
  @Test
  void scriptsRemovalOfWwwOfJobsInRecentAIAUrls() throws Exception
  {
    // This is the fixed path the job writes to; it is registered with later so that close removes
    // it.
    String script = "/sanhome/jdoe/DeleteCutoutObsoleteMovieScript";
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      m.later(script);
      m.dir("/sanhome/jdoe");
      // This AIA row's parentUrl contains ssw_service_240801_1, the jobid of the first IRIS row.
      c.createStatement().execute("insert into voevents (\"eventId\", instrument, date, \"parentUrl\") values "
          + "('gif-aia', 'AIA', '2024-08-01', 'https://www.lmsal.example/solarsoft/ssw_client/data/ssw_service_240801_1/www/')");
      // the second job has no AIA event; the third has no jobid
      c.createStatement().execute("insert into voevents (\"eventId\", iris_processed, iris_martinaia_mpfourlinked, martinaia_logdate, sdo_ssw_jobid, iris_obsshort) values "
          + "('gif-1', true, 1, '2024-08-02', 'ssw_service_240801_1', '20240801_101010_3620258102'),"
          + "('gif-2', true, 2, '2024-08-02', 'ssw_service_240805_2', '20240805_101010_3620258102'),"
          + "('gif-3', true, 1, '2024-08-02', null, '20240806_101010_3620258102')");
      try
      {
        String out = Jobs.output(() -> CleanupIRISExtraGifs.main(new String[0]));
        // A row without a jobid is reported by its iris_obsshort.
        assertTrue(out.contains("null jobid for 20240806_101010_3620258102"), out);
        assertTrue(out.contains("updated " + script), out);
        // The www folder is expected under the local data root, without a trailing slash, and each
        // rm comes after an echo of itself.
        String rm = "rm -rfv /ariel/triton2/ssw/ssw_client/data/ssw_service_240801_1/www";
        assertEquals("echo \"" + rm + "\"\n" + rm + "\n", Files.readString(new File(script).toPath()));
      } finally
      {
        c.createStatement().execute("delete from voevents where \"eventId\" like 'gif-%'");
      }
    }
  }
}
