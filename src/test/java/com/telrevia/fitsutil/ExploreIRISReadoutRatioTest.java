/*
 * Checks that ExploreIRISReadoutRatio walks the 2017 level 1 tree, sums the TOTVALS of FUV and SJI
 * images and compares the sum with the pixel count expected at level 1.5.
 */
package com.telrevia.fitsutil;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import fetching.TableFiles;
import java.io.File;
import org.junit.jupiter.api.Test;

class ExploreIRISReadoutRatioTest
{
	static final String ROOT = "/irisa/data/level1/2017/";

	@Test
	void addsTotvalsAgainstLevel15Pixels() throws Exception
	{
		File made = TableFiles.newTop(ROOT);
		try
		{
			FitsFiles.write(new File(ROOT, "03/01/iris20170301_fuv.fits"), new String[][] {{"INSTRUME", "FUV"}, {"SUMSPTRL", "2"}, {"SUMSPAT", "2"}, {"TOTVALS", "1000000"}}, new String[0], true);
			FitsFiles.write(new File(ROOT, "03/01/iris20170301_sji.fits"), new String[][] {{"INSTRUME", "SJI"}, {"SUMSPTRL", "1"}, {"SUMSPAT", "1"}, {"TOTVALS", "2000000"}}, new String[0], true);
			// an instrument the ratio does not know adds to no total
			FitsFiles.write(new File(ROOT, "03/02/iris20170302_nuv.fits"), new String[][] {{"INSTRUME", "XRT"}, {"SUMSPTRL", "1"}, {"SUMSPAT", "1"}, {"TOTVALS", "5"}}, new String[0], true);

			String out = Jobs.output(() -> ExploreIRISReadoutRatio.main(new String[0]));

			// The XRT file is reported and left out of both the image count and the totals.
			assertTrue(out.contains("unrecognized image type XRT"), out);
			assertTrue(out.contains("Read 2 L1 images"), out);
			// The actual total is 1000000 + 2000000. The expected total is 1135456 for FUV, whose
			// divisor 4 matches SUMSPTRL 2 times SUMSPAT 2, plus 2270912 for SJI.
			assertTrue(out.contains("total actual vals: 3000000"), out);
			// 4144*1096/4 for the summed FUV plus 2072*1096 for the SJI
			assertTrue(out.contains("total 1p5 vals:    " + (4144 * 1096 / 4 + 2072 * 1096)), out);
		} finally
		{
			TableFiles.removeMade(made, ROOT);
		}
	}
}
