/*
 * Checks the IDL text printed for comparing pointing: two read calls for each test obs, and the
 * exact read and print lines for one SJI 1400 file.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class PrepLevel2TestSetTest
{
  @Test
  void printsPointingCompareForEachTestObs() throws Exception
  {
    String out = Jobs.output(() -> PrepLevel2TestSet.main(new String[0]));
    // Splitting on the call name gives one more piece than there are calls, hence the minus one.
    assertEquals(2 * PrepLevel2TestSet.TEST_OBS.length, out.split("read_iris_l2").length - 1);
    assertTrue(out.contains("read_iris_l2, '/irisa/data/compare_pointing_pre234//2020/06/07/20200607_232018_3620258076//"
        + "iris_l2_20200607_232018_3620258076_SJI_1400_t000.fits', indexpre_234, datapre_234\nprint, indexpre_234.iprpver\n"), out);
  }
}
