/*
 * Checks that FindSAAOnTimelineBoundary reports a timeline file whose first SAA line is an exit,
 * meaning it begins inside a passage, and skips one that begins with an entry as well as the html
 * rendering.
 */
package com.telrevia.hcriris.timutil;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import fetching.TableFiles;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class FindSAAOnTimelineBoundaryTest
{
	@Test
	void reportsTimFilesStartingInsideAnSAAPassage() throws Exception
	{
		// The folder returned here is what removeMade takes in the finally block.
		File made = TableFiles.newTop(FindSAAOnTimelineBoundary.BASEDIR);
		try
		{
			File day = new File(FindSAAOnTimelineBoundary.BASEDIR + "2014/03/02");
			day.mkdirs();
			// V01 opens with SAAO, an exit before any entry; V02 opens with SAAI and ends with
			// SAAO.
			Files.writeString(new File(day, "iris_tim_20140302.V01").toPath(), "2014/03/02 01:00:00 SAAO\n2014/03/02 02:00:00 SAAI\n");
			Files.writeString(new File(day, "iris_tim_20140302.V02").toPath(), "2014/03/02 02:00:00 SAAI\n2014/03/02 02:20:00 SAAO\n");
			// the html rendering of a tim file is no tim file
			Files.writeString(new File(day, "iris_tim_20140302.V01.html").toPath(), "<p>SAAO</p>\n");

			String out = Jobs.output(() -> FindSAAOnTimelineBoundary.main(new String[0]));

			// The report names the file by its full path under the day folder.
			assertTrue(out.contains("found SAA boundary in " + day + "/iris_tim_20140302.V01\n"), out);
			assertFalse(out.contains("found SAA boundary in " + day + "/iris_tim_20140302.V02"), out);
			assertFalse(out.contains(".html"), out);
		} finally
		{
			TableFiles.removeMade(made, FindSAAOnTimelineBoundary.BASEDIR);
		}
	}
}
