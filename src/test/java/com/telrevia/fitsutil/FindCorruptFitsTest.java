/*
 * Checks that FindCorruptFits searches an AIA level 1.5 hour folder and its subfolders, prints the
 * HISTORY lines of the files it opens, and prints an rm command for any file it cannot read as
 * FITS.
 */
package com.telrevia.fitsutil;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import fetching.TableFiles;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class FindCorruptFitsTest
{
	static final String DIR = "/cache/sdo/AIA/lev1p5/2023/04/13/H1100";

	@Test
	void printsHistoryAndRemoveCommandsForUnreadableFiles() throws Exception
	{
		File made = TableFiles.newTop(DIR);
		try
		{
			FitsFiles.write(new File(DIR, "AIA20230413_110000_0171.fits"), new String[][] {{"WAVELNTH", "171"}}, new String[] {"aia_prep v1.2 applied"}, false);
			// This file sits in a subfolder, so seeing its HISTORY shows that the search goes down
			// into subfolders.
			FitsFiles.write(new File(DIR, "sub/AIA20230413_110500_0193.fits"), new String[][] {}, new String[] {"registered to disk center"}, false);
			File bad = new File(DIR, "AIA20230413_110012_0211.fits");
			// This is plain text with no FITS header, so it cannot be opened.
			Files.writeString(bad.toPath(), "truncated transfer\n");

			String out = Jobs.output(() -> FindCorruptFits.main(new String[0]));

			assertTrue(out.contains("aia_prep v1.2 applied"), out);
			assertTrue(out.contains("registered to disk center"), out);
			assertTrue(out.contains("opened " + DIR + "/AIA20230413_110000_0171.fits"), out);
			assertTrue(out.contains("rm " + bad.getPath()), out);
			// The unreadable file gets only its rm line.
			assertFalse(out.contains("opened " + bad.getPath()), out);
		} finally
		{
			TableFiles.removeMade(made, DIR);
		}
	}
}
