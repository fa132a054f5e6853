/*
 * Checks EstimateCutoutSize: it reads du listings from DuFolder, sums the sizes by path prefix,
 * and prints byte totals and GB figures per area.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class EstimateCutoutSizeTest
{
  @Test
  void sumsDuListingsInGB() throws Exception
  {
    String du = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/";
    try (Made m = new Made())
    {
      m.file(du + "ArielDu052925.txt", "2.0G\t/ariel/hinode/sot\n1.0G\t/ariel/irisa/aia/cubes\n1.0G\t/ariel/irisa/wwwaia/x\n12X\t/ariel/aia/odd\n");
      m.file(du + "UncompressedIrisaLevel2_061125.txt", "1.0G\t/irisa/data/level2/2025/www\n3.0G\t/irisa/data/level2/2025/a.fits\n4.0G\ttotal\n");
      // the cutouts listing is missing: it is reported and counts as 0
      String out = Jobs.output(() -> EstimateCutoutSize.main(new String[0]));
      // 2.0G becomes 2 × 1024 × 1024 × 1024 = 2147483648 bytes, so G is counted in powers of 1024.
      assertTrue(out.contains("All Hinode = 2147483648\n"), out);
      assertTrue(out.contains("AIA cutouts for IRIS:\ntotal : 0\n"), out);
      // GB www irisa takes only the level2 www row, and the missing cutouts listing gives 0.0.
      assertTrue(out.contains("GB all irisa: 4.0\nGB AIA uncompressed cubes: 1.0\nGB wwwaia: 1.0\nGB www irisa: 1.0\nGB all cutouts: 0.0\n"), out);
    }
  }
}
