/*
 * Runs the rsync-script writer in-process and reads the script it writes to
 * JP2K_Rsyncer.SCRIPT_FILE, checking that its length follows the number of days asked for.
 */
package com.telrevia.bgimg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import fetching.TableFiles;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

class JP2K_RsyncerTest
{
	@Test
	void writesOneRsyncLinePerDayBack() throws Exception
	{
		File script = new File(JP2K_Rsyncer.SCRIPT_FILE);
		File made = TableFiles.newTop(script.getPath());
		script.getParentFile().mkdirs();
		try
		{
			Jobs.output(() -> JP2K_Rsyncer.main(new String[] {"3"}));
			List<String> lines = Files.readAllLines(script.toPath());
			// The line count is days plus two: 3 days gives 5 lines here, and 10 days gives 12
			// below.
			assertEquals(5, lines.size());
			assertEquals("#!/bin/tcsh", lines.get(0));
			assertTrue(lines.get(2).matches("rsync -av /ariel/triton2/viz2/media/hv_jp2kwrite/v0.8/jp2/AIA/\\d{4}/\\d\\d/\\d\\d  obsuser@mirror.example:/home/jsoc/aia/images/\\d{4}/\\d\\d/"), lines.get(2));

			// a look-back that is no number keeps the default of 10 days
			JP2K_Rsyncer.DAYS_BACK = 10;
			// DAYS_BACK is static and may still hold 3 from the first run, hence the reset above;
			// the word "ten" must then leave it at 10.
			Jobs.output(() -> JP2K_Rsyncer.main(new String[] {"ten"}));
			assertEquals(12, Files.readAllLines(script.toPath()).size());
		} finally
		{
			// Reset again so that later tests in the same JVM see the default.
			JP2K_Rsyncer.DAYS_BACK = 10;
			// When newTop returns null, only the script file is deleted.
			if (made != null) TableFiles.removeMade(made, script.getPath());
			else script.delete();
		}
	}
}
