/*
 * Checks that the Box cleanup job prints the path from each line of a fixed bad-files list that
 * names the expected owner, then one rm line per request folder for paths with more than two
 * parts.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class BoxCleanupUtilsTest
{
  @Test
  void printsPrefixesAndOneRmPerRequestDir() throws Exception
  {
    try (Made m = new Made())
    {
      // a two-part prefix gets no rm, a line without the owner is ignored
      m.file("/Users/jdoe/workspace/IRIS_RPTSVNDoc/BoxBadFiles112922.txt",
          "IRIS/req123/a.fits (doej@mail.example)\nIRIS/req123/b.fits (doej@mail.example)\n"
              + "IRIS/top.txt (doej@mail.example)\nIRIS/req9/c.fits (other@mail.example)\n");
      String out = Jobs.output(() -> BoxCleanupUtils.main(new String[0]));
      // Three paths are printed, and req123 gets a single rm although it appears twice; req9's
      // line names another owner and is dropped.
      assertEquals("IRIS/req123/a.fits\nIRIS/req123/b.fits\nIRIS/top.txt\nrm -v req123/*doej*\n", out);
    }
  }
}
