/*
 * Tests PortSaorep34.main, which copies each obs metadata file from SRCDIR to DESTDIR with its
 * obsids shifted from 362 to 342 and skips other files. The first run has no destination folder,
 * so each file fails with an error on stderr. The second run, after the folder is made, must write
 * exactly one file.
 */
package timing.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fetching.TableFiles;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class PortSaorep34Test
{
	@Test
	void portsMetadataFilesToShiftedObsIds() throws Exception
	{
		File made = TableFiles.newTop("/data1/iris_default_tables");
		PrintStream old = System.err;
		try
		{
			File src = new File(PortSaorep34.SRCDIR);
			src.mkdirs();
			// 3620050000 becomes 3420050000 in the file name and in both columns where it appears.
			// 3620050001 becomes 3420050001, and the words stay.
			Files.writeString(new File(src, "obs3620050000_metadata.txt").toPath(), "3620050000,raster,3620050000\n3620050001,sit\n");
			Files.writeString(new File(src, "notes.txt").toPath(), "not a metadata file\n");

			// the destination folder must exist already: each file fails on its own
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			System.setErr(new PrintStream(err, true));
			PortSaorep34.main(new String[0]);
			System.setErr(old);
			// System.err is restored in finally as well, so a failing run cannot leave it
			// redirected.
			assertTrue(err.toString().contains("FileNotFoundException"), err.toString());

			new File(PortSaorep34.DESTDIR).mkdirs();
			PortSaorep34.main(new String[0]);
			File[] out = new File(PortSaorep34.DESTDIR).listFiles();
			// notes.txt does not match the metadata file name, so nothing is written for it.
			assertEquals(1, out.length);
			assertEquals("3420050000,raster,3420050000\n3420050001,sit\n", Files.readString(new File(PortSaorep34.DESTDIR, "obs3420050000_metadata.txt").toPath()));
		} finally
		{
			System.setErr(old);
			TableFiles.removeMade(made, "/data1/iris_default_tables");
		}
	}
}
