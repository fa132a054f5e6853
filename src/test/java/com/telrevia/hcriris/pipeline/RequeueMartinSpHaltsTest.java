/*
 * Checks that the requeue job reads the deconvolution logs of a test pool and writes a shell
 * script for halted runs. For each log with an execution halt it writes three mv lines, moving
 * that obs from finished, really_finished and no_nuv_sji back to requested. The log that reads
 * "done" adds nothing.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import java.io.File;
import org.junit.jupiter.api.Test;

class RequeueMartinSpHaltsTest
{
  @Test
  void requeuesOnlyRunsWhoseLogHalted() throws Exception
  {
    String pool = "/sanhome/data_ops/obspool_dcv_testruns/", o = "20230701_100000_3620108077";
    try (TestTree t = new TestTree())
    {
      t.dir("/sanhome/usera");
      t.track("/sanhome/usera/RequeueHaltsObspool");
      t.file(pool + "logs/iris_deconvolve_l2_" + o + ".log", "% Execution halted at: IRIS_DECONVOLVE_L2 120\n");
      t.file(pool + "logs/iris_deconvolve_l2_20230702_100000_3620108077.log", "done\n");
      Jobs.output(() -> RequeueMartinSpHalts.main(new String[0]));
      // The pool path already ends in a slash, so each expected path holds a double slash,
      // matching what the job writes.
      assertEquals("mv " + pool + "/finished/" + o + " " + pool + "/requested/\n"
          + "mv " + pool + "/really_finished/" + o + " " + pool + "/requested/\n"
          + "mv " + pool + "/no_nuv_sji/" + o + " " + pool + "/requested/\n",
          TestTree.read(new File("/sanhome/usera/RequeueHaltsObspool")));
    }
  }
}
