/*
 * Checks that CompareJobidsCleaned compares the jobids in a requested-movies list with
 * cleaned_sdo_cutout_movies and prints how many are already cleaned and how many remain.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import org.junit.jupiter.api.Test;

class CompareJobidsCleanedTest
{
  @Test
  void countsListedJobidsAlreadyCleaned() throws Exception
  {
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      // the jobid with a trailing space does not match
      m.file("/sanhome/hcruser/Mp4PoolRequested061724.txt",
          "ssw_service_240101_1\nssw_service_240102_2\nssw_service_240103_3 \n");
      // Two of the three listed jobids are in the table, but the third is listed with a trailing
      // space. That gives 1 done and 2 still to do.
      c.createStatement().execute("insert into cleaned_sdo_cutout_movies values ('ssw_service_240101_1'), ('ssw_service_240103_3')");
      try
      {
        String out = Jobs.output(() -> CompareJobidsCleaned.main(new String[0]));
        assertTrue(out.contains("got counts of 1 already done and 2 that should be done"), out);
      } finally
      {
        // The insert gave no column names; the delete finds those rows through gif_done.
        c.createStatement().execute("delete from cleaned_sdo_cutout_movies where gif_done like 'ssw_service_24010%'");
      }
    }
  }
}
