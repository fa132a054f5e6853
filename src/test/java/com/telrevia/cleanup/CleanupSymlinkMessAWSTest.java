/*
 * Feeds CleanupSymlinkMessAWS a listing of mp4 paths and checks that it prints each distinct
 * obsshort once, in order, followed by their count.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class CleanupSymlinkMessAWSTest
{
  @Test
  void printsDistinctObsshorts() throws Exception
  {
    try (Made m = new Made())
    {
      // segments with "delete" are not obsshorts
      m.file("/Users/jdoe/workspace/IRIS_RPTSVNDoc/wwwaiaLinksRedo.txt",
          "./2024/03/01/20240301_101010_3620258102/wwwaia/a.mp4\n./2024/03/01/20240301_101010_3620258102/wwwaia/b.mp4\n"
              + "./2024/03/02/20240302_101010_3620258102/to_delete/c.mp4\n");
      String out = Jobs.output(() -> CleanupSymlinkMessAWS.main(new String[0]));
      // The a.mp4 and b.mp4 lines share one obsshort, so two names and a count of 2 are printed.
      assertEquals("20240301_101010_3620258102\n20240302_101010_3620258102\n2\n", out);
    }
  }
}
