/*
 * Checks FindSSWServiceExpandedTime: for each jobid in iris_aia_cutouts it reads the .list files
 * in its data folder and takes a time from the cutout fts name in each. Jobs whose folder is
 * missing, or whose list times spread too far apart, are flagged.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import org.junit.jupiter.api.Test;

class FindSSWServiceExpandedTimeTest
{
  @Test
  void flagsMissingDirsAndSpreadListTimes() throws Exception
  {
    String data = "/ariel/triton2/ssw/ssw_client/data/";
    String good = "ssw_service_250601_101010_1", spread = "ssw_service_250602_101010_2", gone = "ssw_service_250603_101010_3";
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      m.file(data + good + "/ssw_cutout_171.list", "/ariel/x/ssw_cutout_20250601_100000_AIA_171_.fts\n");
      // good's two times are 30 minutes apart, printed as 1800000 ms, and good is not flagged.
      m.file(data + good + "/ssw_cutout_193.list", "/ariel/x/ssw_cutout_20250601_103000_AIA_193_.fts\n");
      // a list without a cutout file name is reported and skipped
      m.file(data + good + "/ssw_cutout_211.list", "empty\n");
      // spread's times are two hours apart, so it joins the bad dirs; gone has no folder at all.
      m.file(data + spread + "/ssw_cutout_171.list", "/ariel/x/ssw_cutout_20250601_100000_AIA_171_.fts\n");
      m.file(data + spread + "/ssw_cutout_1600.list", "/ariel/x/ssw_cutout_20250601_120000_AIA_1600_.fts\n");
      c.createStatement().execute("insert into iris_aia_cutouts (sdo_ssw_jobid) values ('" + good + "'), ('" + spread + "'), ('" + gone + "')");
      try
      {
        String out = Jobs.output(() -> FindSSWServiceExpandedTime.main(new String[0]));
        assertTrue(out.contains("diff of 1800000 ms"), out);
        // gone is expected before spread in the bad dirs list.
        assertTrue(out.contains("all bad dirs:\n" + gone + "\n" + spread + "\n"), out);
        assertFalse(out.contains("bad: " + good), out);
      } finally
      {
        c.createStatement().execute("delete from iris_aia_cutouts where sdo_ssw_jobid in ('" + good + "', '" + spread + "', '" + gone + "')");
      }
    }
  }
}
