/*
 * Checks that IrisSkipStats prints the OBS line, the numbered line and the crop-id-0 line, but
 * only when that crop line comes right after a numbered line.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class IrisSkipStatsTest
{
  @Test
  void printsTheObsAroundCropidZeroLines() throws Exception
  {
    String dir = "/Users/jdoe/LocalParcheck/";
    try (TestTree t = new TestTree())
    {
      String crop = "ROI image row mismatch. cropid:     0";
      t.file(dir + "parcheck_20140315.txt", "OBS 3620106129 start: 2014-03-15T10:00:00Z\n"
          + "123456789 image 5\n" + crop + "\n"
          // no numbered line just before: not printed
          + "text line\n" + crop + " again\n");
      // A second file with the same crop line; its block does not appear in the expected output.
      t.file(dir + "parcheck_20150315.txt", "OBS 1\n123 x\n" + crop + "\n");
      String out = Jobs.output(() -> IrisSkipStats.main(new String[0]));
      // The whole output is just the first file's first block.
      assertEquals("OBS 3620106129 start: 2014-03-15T10:00:00Z\n123456789 image 5\n" + crop + "\n", out);
    }
  }
}
