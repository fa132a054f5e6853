/*
 * Fills iris_aia_cutouts with four mimas jobids and writes .list2 files under
 * /mimas/ssw/ssw_client/data/<jobid>/ whose lines point at other volumes. After the job runs, each
 * line should point at /mimas, with the old file kept under a _vesta suffix. Lists naming triton
 * must stay as written, and the printed totals are compared.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class ConvertSSWCutoutListFileTest
{
  @Test
  void rewritesListsToTheDatabaseVolume() throws Exception
  {
    String test = "ssw_service_171213_165303_22365";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Clears the whole table, so only these four rows are seen by the job.
      s.executeUpdate("delete from iris_aia_cutouts");
      s.executeUpdate("insert into iris_aia_cutouts (sdo_ssw_jobid, volume) values ('" + test + "', 'mimas'),"
          + " ('ssw_service_180101_000000_0', 'mimas'), ('ssw_service_180101_000000_1', 'mimas'), ('ssw_service_180101_000000_2', 'mimas')");
      String data = "/mimas/ssw/ssw_client/data/";
      File list = t.file(data + test + "/ssw_cutout_20171213_AIA_171_L2.list2",
          "/vesta/ssw/ssw_client/data/" + test + "/ssw_cutout_20171213_000000_AIA_171_L2.fits\n"
              + "/vesta/ssw/ssw_client/data/" + test + "/ssw_cutout_20171213_000012_AIA_171_L2.fits");
      // After the run this list holds only the rewritten fits line; the stray line is gone.
      File other = t.file(data + "ssw_service_180101_000000_0/ssw_cutout_20180101_AIA_94_L2.list2",
          "/eros/ssw/ssw_client/data/ssw_service_180101_000000_0/ssw_cutout_20180101_000000_AIA_94_L2.fits\nstray line");
      // lists pointing at triton are left alone
      File triton = t.file(data + "ssw_service_180101_000000_1/ssw_cutout_20180101_AIA_171_L2.list2",
          "/triton/ssw/x_L2.fits");
      // a list naming triton after a line on another volume is left alone too
      File mixed = t.file(data + "ssw_service_180101_000000_1/ssw_cutout_20180101_AIA_94_L2.list2",
          "/eros/ssw/y_L2.fits\n/triton/ssw/x_L2.fits");
      // the second mimas row has no folder: reported and skipped
      String out = Jobs.output(() -> ConvertSSWCutoutListFile.main(new String[0]));
      assertEquals("/mimas/ssw/ssw_client/data/" + test + "/ssw_cutout_20171213_000000_AIA_171_L2.fits\n"
          + "/mimas/ssw/ssw_client/data/" + test + "/ssw_cutout_20171213_000012_AIA_171_L2.fits", TestTree.read(list));
      // The original list stays beside the new one, with the old volume's name as a suffix.
      assertTrue(new File(list.getPath() + "_vesta").exists());
      assertEquals("/triton/ssw/x_L2.fits", TestTree.read(triton));
      assertEquals("/eros/ssw/y_L2.fits\n/triton/ssw/x_L2.fits", TestTree.read(mixed));
      assertEquals("/mimas/ssw/ssw_client/data/ssw_service_180101_000000_0/ssw_cutout_20180101_000000_AIA_94_L2.fits",
          TestTree.read(other));
      // The totals depend on the rows and lists made here; adding either changes these numbers.
      assertTrue(out.contains("checked 4\nskipped 1 for being oberon/triton\ndid or would have done 1"), out);
    }
  }
}
