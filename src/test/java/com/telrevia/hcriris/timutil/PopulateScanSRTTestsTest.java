/*
 * Checks that PopulateScanSRTTests prints one rsync line to DEST for each iris_rego file under
 * SRCDIR, in subfolders and at the top, and none for other files.
 */
package com.telrevia.hcriris.timutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import fetching.TableFiles;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class PopulateScanSRTTestsTest
{
	@Test
	void printsCopyCommandForEachRegoTimeline() throws Exception
	{
		File made = TableFiles.newTop(PopulateScanSRTTests.SRCDIR);
		try
		{
			// One rego file in a nested month folder and one at the top, so two lines are
			// expected.
			File sub = new File(PopulateScanSRTTests.SRCDIR, "2021/12");
			sub.mkdirs();
			Files.writeString(new File(sub, "iris_rego_20211202.txt").toPath(), "timeline\n");
			Files.writeString(new File(PopulateScanSRTTests.SRCDIR, "iris_rego_20211203.txt").toPath(), "timeline\n");
			// anything not named iris_rego* stays behind
			Files.writeString(new File(sub, "notes.txt").toPath(), "x\n");

			String out = Jobs.output(() -> PopulateScanSRTTests.main(new String[0]));

			assertEquals(2, out.lines().count(), out);
			// Each line names the source file by its full path.
			assertTrue(out.contains("rsync -av " + sub + "/iris_rego_20211202.txt " + PopulateScanSRTTests.DEST), out);
		} finally
		{
			TableFiles.removeMade(made, PopulateScanSRTTests.SRCDIR);
		}
	}
}
