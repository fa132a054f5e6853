/*
 * Checks that DeconvolveChecker sorts finished markers in the deconvolution pool by what is on
 * disk. An obs whose NUV SJI has a deconvolved file newer than itself goes to really_finished,
 * gets a symlink line and is listed for coverage. An obs with only an FUV SJI goes to no_nuv_sji.
 * An obs with no level-2 folder is left in place. Each outcome is read back from a script or list
 * file the checker writes under /sanhome/opsuser.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import org.junit.jupiter.api.Test;

class DeconvolveCheckerTest
{
  @Test
  void marksObsGoodOnlyWhenEveryNuvSjiHasACurrentDcvFile() throws Exception
  {
    // Three obs with the same obsid that differ only in date, one for each outcome.
    String pool = DeconvolveChecker.POOLPARENT, cov = "/sanhome/data_ops/obspool_dcv_coverage/";
    String good = "20230601_100000_3620108077", noNuv = "20230602_100000_3620108077", noL2 = "20230603_100000_3620108077";
    // Level-2 and deconvolved folders for the good obs; for example, the noL2 obs maps to
    // /irisa/data/level2/2023/06/03/<obsshort>.
    String l2 = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", good);
    String dcv = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2_deconvolved/", good);
    try (TestTree t = new TestTree())
    {
      t.dir("/sanhome/opsuser");
      // The four output files the checker writes.
      for (String s : new String[] {"MoveDcvMarkers", "SymlinkDcvProducts", "ObsshortsForDcvCoverage.txt", "CleanDCVMarkers"})
        t.track("/sanhome/opsuser/" + s);
      // Each obs starts with a marker in the pool's finished folder.
      for (String o : new String[] {good, noNuv, noL2})
        t.file(pool + "finished/" + o, "");
      // noNuv also has markers in the coverage pool's error and checked_all_good folders; only the
      // error one gets a move line.
      t.file(cov + "error/" + noNuv, "");
      t.file(cov + "checked_all_good/" + noNuv, "");
      t.dir(cov + "current");
      // Backdates the level-2 SJI so the deconvolved file written next is newer and counts as
      // current.
      t.file(l2 + "iris_l2_" + good + "_SJI_2796_t000.fits", "").setLastModified(1683000000000L);
      t.file(dcv + "iris_l2_" + good + "_SJI_2796_t000_deconvolved.fits", "");
      // noNuv has only a 1400 SJI, which is not an NUV channel, so it ends in no_nuv_sji.
      t.file(GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", noNuv) + "x_SJI_1400_t000.fits", "");
      // the level2 folder of noL2 is missing: its marker is passed over
      String out = Jobs.output(() -> DeconvolveChecker.main(new String[0]));
      assertTrue(out.contains("could not find /irisa/data/level2/2023/06/03/" + noL2 + " so passing over"), out);
      String moves = TestTree.read(new File("/sanhome/opsuser/MoveDcvMarkers"));
      assertTrue(moves.contains("mv " + pool + "finished/" + good + " " + pool + "really_finished/\n"), moves);
      assertTrue(moves.contains("mv " + pool + "finished/" + noNuv + " " + pool + "no_nuv_sji/\n"), moves);
      assertFalse(moves.contains(noL2), moves);
      // The link is made inside the level-2 folder, points at the deconvolved file and uses
      // absolute paths for both.
      assertEquals("ln -s " + new File(dcv).getAbsolutePath() + "/iris_l2_" + good + "_SJI_2796_t000_deconvolved.fits "
          + new File(l2).getAbsolutePath() + "/iris_l2_" + good + "_SJI_2796_t000_deconvolved.fits\n",
          TestTree.read(new File("/sanhome/opsuser/SymlinkDcvProducts")));
      assertEquals(good + "\n", TestTree.read(new File(DeconvolveChecker.OBSLIST_COVERAGE)));
      // The coverage error marker of noNuv is moved to the coverage pool's finished folder.
      assertEquals("mv " + cov + "error/" + noNuv + " " + cov + "finished/\n",
          TestTree.read(new File("/sanhome/opsuser/CleanDCVMarkers")));
    }
  }
}
