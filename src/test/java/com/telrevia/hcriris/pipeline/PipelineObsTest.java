/*
 * Builds level-2 obs folders holding a log and a pipeline info file. It checks how the obs reader
 * turns the day's parcheck file into file counts, and what it reads from the info file. The second
 * test covers an obs in the first hour of a day, where the previous day's parcheck also exists.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import com.telrevia.solarb.HCRConsts;
import java.io.File;
import org.junit.jupiter.api.Test;

class PipelineObsTest
{
  @Test
  void countsTheObsFilesFromTheDailyParcheck() throws Exception
  {
    String obsdir = "/irisa/data/level2/2019/04/06/20190406_010046_3620108077/";
    try (TestTree t = new TestTree())
    {
      // The log's "recieved" spelling is kept exactly as written.
      t.file(obsdir + "iris_l2_20190406_010046_3620108077.log",
          "Version: L12-2019-01-01\nrecieved files: 100\nexpected files: 100\n");
      t.file(obsdir + "l12l2_pipeline.info",
          "l12l2_pipeline_version: 1.98\niris_prep_version: 1.83\nUT Time: 06-Apr-19  02:00:00\nHost Name: kona x\n");
      // no parcheck for the day yet: the count stays unknown
      assertEquals("-1\n", Jobs.output(() -> PipelineObs.main(new String[0])));
      // The frame range 1,000 to 1,099 covers 100 frames. TOTAL 2 is the number missing, so 100
      // minus 2 gives the 98 printed next.
      t.file("/irisa/data/dailylogs/parcheck_20190406.txt",
          "OBS 3620108077 start: 2019-04-06T01:00:46.000Z, FSN: 1,000 - 1,099\nTOTAL: 2\nskipped\nFinished OBS\n");
      assertEquals("98\n", Jobs.output(() -> PipelineObs.main(new String[0])));
      // Host Name gives its first word, kona, and pVersion comes from the iris_prep_version line,
      // 1.83.
      PipelineObs po = new PipelineObs(new File(obsdir));
      assertEquals("kona", po.hostName);
      assertEquals("1.83", po.pVersion);
      assertEquals(0, po.mLogFilesMissing);
    }
  }

  @Test
  void anObsInTheFirstHourKeepsItsCountsThroughThePreviousDaysParcheck() throws Exception
  {
    // The shared date formats are set up before the reader parses parcheck times.
    HCRConsts.initDateFormats();
    String obsdir = "/irisa/data/level2/2019/04/06/20190406_001046_3620108077/";
    try (TestTree t = new TestTree())
    {
      t.file(obsdir + "iris_l2_20190406_001046_3620108077.log", "Version: L12-2019-01-01\nrecieved files: 100\nexpected files: 100\n");
      // The obs starts at 00:10:46, inside the first hour of the day.
      t.file("/irisa/data/dailylogs/parcheck_20190406.txt",
          "OBS 3620108077 start: 2019-04-06T00:10:46.000Z, FSN: 1,000 - 1,099\nTOTAL: 2\nFinished OBS\n");
      // the day before holds other obs only
      t.file("/irisa/data/dailylogs/parcheck_20190405.txt", "OBS 3620108077 start: 2019-04-05T22:00:00.000Z, FSN: 1 - 10\nFinished OBS\n");
      PipelineObs po = new PipelineObs(new File(obsdir));
      // The counts come from the same day's entry: 2 missing, and 100 minus 2 equals 98 found. The
      // previous day's entry for 1 to 10 does not change them.
      assertEquals(2, po.luciaMissingFiles);
      assertEquals(98, po.luciaFoundFiles);
    }
  }
}
