/*
 * Checks that SumIRISSJIMovieSize adds up the sizes in its ls-style listing and prints the total
 * in megabytes.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class SumIRISSJIMovieSizeTest
{
  @Test
  void sumsSizesSkippingDeconv() throws Exception
  {
    try (Made m = new Made())
    {
      // the deconvolved movie is not counted
      m.file(SumIRISSJIMovieSize.SRCFILE,
          "-rw-r--r-- 1 iris iris 2097152 Mar 3 10:00 /irisa/data/level2/2024/03/03/a/www/sji_1400.mp4\n"
              + "-rw-r--r-- 1 iris iris 1572864 Mar 3 10:00 /irisa/data/level2/2024/03/03/a/www/sji_2796.mp4\n"
              + "-rw-r--r-- 1 iris iris 9437184 Mar 3 10:00 /irisa/data/level2/2024/03/03/a/www/sji_1400_deconv.mp4\n");
      String out = Jobs.output(() -> SumIRISSJIMovieSize.main(new String[0]));
      // 2097152 + 1572864 = 3670016 bytes prints as 3, so any fraction of a megabyte is dropped.
      assertEquals("total MB: 3\n", out);
    }
  }
}
