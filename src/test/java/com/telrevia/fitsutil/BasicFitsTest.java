/*
 * Checks that BasicFits looks up level 1 files through a JSOC listing served locally, prints their
 * header keywords, compares each file's header, and reports listed files that do not exist.
 */
package com.telrevia.fitsutil;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.LocalWeb;
import fetching.TableFiles;
import java.io.File;
import org.junit.jupiter.api.Test;

class BasicFitsTest
{
	@Test
	void comparesHeadersOfTheListedLevel1Files() throws Exception
	{
		File made = TableFiles.newTop("/SUM99");
		try (LocalWeb web = new LocalWeb("jsoc2.stanford.edu"))
		{
			// With the last argument true, the keywords sit in an image extension rather than in
			// the primary header.
			File a = FitsFiles.write(new File("/SUM99/D1/S00000/image_lev1.fits"), new String[][] {{"INSTRUME", "FUV"}, {"IMG_PATH", "FUV"}}, new String[0], true);
			File b = FitsFiles.write(new File("/SUM99/D2/S00000/image_lev1.fits"), new String[][] {{"INSTRUME", "SJI"}, {"IMG_PATH", "SJI_1400"}}, new String[0], true);
			// the third listed file is not in SUMS
			web.put("jsoc2.stanford.edu", "/cgi-bin/ajax/jsoc_info", "{\"keywords\":[],\"segments\":[{\"name\":\"image_lev1\",\"values\":[\""
					+ a + "\",\"" + b + "\",\"/SUM99/D3/S00000/image_lev1.fits\"]}],\"count\":3}");

			String out = web.runJob(BasicFits.class.getName());

			assertTrue(out.contains("iris.lev1[][153545221-153545232]"), out);
			assertTrue(out.contains("IMG_PATH - SJI_1400"), out);
			// Each header is compared with its own file's, since both names in the line are the
			// same path.
			assertTrue(out.contains("header compared between " + a + " and " + a), out);
			assertTrue(out.contains("header compared between " + b + " and " + b), out);
			assertTrue(out.contains("no such file /SUM99/D3/S00000/image_lev1.fits"), out);
		} finally
		{
			TableFiles.removeMade(made, "/SUM99");
		}
	}
}
