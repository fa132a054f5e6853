/*
 * Checks that TritonRsyncHelper reads jobids from a listing file and prints an rsync from the
 * triton data folder to the ariel copy for each newer job.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class TritonRsyncHelperTest
{
  @Test
  void printsRsyncForNewerJobsOnly() throws Exception
  {
    try (Made m = new Made())
    {
      // an older jobid and a line that is no jobid are left out
      m.file("/Users/jdoe/TritonSswClientData102824.txt",
          "ssw_service_241101_101010_12345\nssw_service_240901_101010_11111\ntotal 12\n");
      String out = Jobs.output(() -> TritonRsyncHelper.main(new String[0]));
      // Only the 241101 job makes it through.
      assertEquals("rsync -av /triton/ssw/ssw_client/data/ssw_service_241101_101010_12345 /ariel/triton2/ssw/ssw_client/data/\n", out);
    }
  }
}
