/*
 * Runs JSOCJSONQuery against a local server that answers for both JSOC host names, and checks both
 * the default cache fill and the minicache mode. The fill mode is started in a child JVM with USER
 * set. The answer to the listing query decides what is downloaded and which hour folder each file
 * lands in.
 */
package com.telrevia.harp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.DBInst;
import com.telrevia.LocalWeb;
import fetching.TableFiles;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class JSOCJSONQueryTest
{
	static final String INFO = "/cgi-bin/ajax/jsoc_info";

	/** runJob's command, with USER set as the fill job needs it. */
	static String runAsUser(LocalWeb web, String user, String... args) throws Exception
	{
		File hostsFile = new File(web.root, "hosts");
		Files.writeString(hostsFile.toPath(), "127.0.0.1 localhost\n127.0.0.1 jsoc.stanford.edu\n127.0.0.1 jsoc2.stanford.edu\n");
		// The child uses this JVM's java binary and class path, and gets the database URL as a
		// system property.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hostsFile,
				"-D" + DBInst.DB_URL_PROPERTY + "=" + DBInst.dbURL(null), "-cp", System.getProperty("java.class.path"), JSOCJSONQuery.class.getName()));
		cmd.addAll(List.of(args));
		// Error output is merged into the returned text.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("USER", user);
		Process p = pb.start();
		// All output is read before waitFor, so the child never stalls on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	void fillsIrisNrtCacheFromJsocListing() throws Exception
	{
		File made = TableFiles.newTop("/sanhome/jdoe/iriscache");
		try (LocalWeb web = new LocalWeb("jsoc.stanford.edu", "jsoc2.stanford.edu"))
		{
			// There are two records, an FUV light frame and an SJI dark frame, each with a T_OBS
			// and a level 1 segment path that is fetched from the other host.
			web.put("jsoc2.stanford.edu", INFO, "{\"keywords\":[{\"name\":\"INSTRUME\",\"values\":[\"FUV\",\"SJI\"]},"
					+ "{\"name\":\"IMG_TYPE\",\"values\":[\"LIGHT\",\"DARK\"]},{\"name\":\"T_OBS\",\"values\":[\"2022-10-16T08:51:02.45Z\",\"2022-10-16T08:52:10.10Z\"]}],"
					+ "\"segments\":[{\"name\":\"image_lev1\",\"values\":[\"/SUM1/D10/S00000/image_lev1.fits\",\"/SUM1/D11/S00000/image_lev1.fits\"]}],\"count\":2}");
			web.put("jsoc.stanford.edu", "/SUM1/D10/S00000/image_lev1.fits", "fuv image");
			web.put("jsoc.stanford.edu", "/SUM1/D11/S00000/image_lev1.fits", "sji dark");

			String out = runAsUser(web, "jdoe");

			File hour = new File("/sanhome/jdoe/iriscache/level1_nrt/2022/10/16/H0800");
			// T_OBS 2022-10-16T08:51:02.45Z gives iris20221016_08510245_fuv.fits in hour folder
			// H0800, and the dark SJI frame gets the sjid suffix.
			assertEquals("fuv image", Files.readString(new File(hour, "iris20221016_08510245_fuv.fits").toPath()), out);
			assertEquals("sji dark", Files.readString(new File(hour, "iris20221016_08521010_sjid.fits").toPath()));
			// every 10-minute window up to 2022-10-19 was asked for
			assertTrue(out.contains("iris.lev1_nrt[2022-10-18T23:50:00Z/10m]"), out);
		} finally
		{
			TableFiles.removeMade(made, "/sanhome/jdoe/iriscache");
		}
	}

	@Test
	void listingWithoutInstrumentsEndsTheFill() throws Exception
	{
		File made = TableFiles.newTop("/sanhome/jdoe/iriscache");
		try (LocalWeb web = new LocalWeb("jsoc.stanford.edu", "jsoc2.stanford.edu"))
		{
			// This listing has T_OBS but no INSTRUME keyword.
			web.put("jsoc2.stanford.edu", INFO, "{\"keywords\":[{\"name\":\"T_OBS\",\"values\":[\"2022-10-16T08:51:02.45Z\"]}],\"segments\":[],\"count\":1}");
			String out = runAsUser(web, "jdoe");
			// Only one jsoc_info query is made, and the cache root is not created.
			assertEquals(1, out.lines().filter(l -> l.contains("jsoc_info")).count(), out);
			assertTrue(made == null || !made.exists());
		} finally
		{
			TableFiles.removeMade(made, "/sanhome/jdoe/iriscache");
		}
	}

	@Test
	void minicacheDownloadsNewestAIAImagePerWavelength() throws Exception
	{
		File made = TableFiles.newTop("/sanhome/jdoe/tempcache");
		try (LocalWeb web = new LocalWeb("jsoc.stanford.edu", "jsoc2.stanford.edu"))
		{
			// There are two 171 records, at 11:58:10.57 and 11:58:22.57, plus one 1600 record;
			// only the newer 171 should be fetched.
			web.put("jsoc2.stanford.edu", INFO, "{\"keywords\":[{\"name\":\"T_OBS\",\"values\":[\"2022-10-13T11:58:10.57Z\",\"2022-10-13T11:58:22.57Z\",\"2022-10-13T11:58:05.13Z\"]},"
					+ "{\"name\":\"WAVELNTH\",\"values\":[\"171\",\"171\",\"1600\"]}],"
					+ "\"segments\":[{\"name\":\"image_lev1p5\",\"values\":[\"/SUM2/a.fits\",\"/SUM2/b.fits\",\"/SUM2/c.fits\"]}],\"count\":3}");
			web.put("jsoc.stanford.edu", "/SUM2/a.fits", "older 171");
			web.put("jsoc.stanford.edu", "/SUM2/b.fits", "newer 171");
			web.put("jsoc.stanford.edu", "/SUM2/c.fits", "1600");

			String out = web.runJob(JSOCJSONQuery.class.getName(), "minicache");

			File hour = new File("/sanhome/jdoe/tempcache/sdo/AIA/lev1p5/2022/10/13/H1100");
			// File names keep whole seconds only and pad the wavelength to four digits, so
			// 11:58:22.57 at 171 gives AIA20221013_115822_0171.fits.
			assertEquals("newer 171", Files.readString(new File(hour, "AIA20221013_115822_0171.fits").toPath()), out);
			assertEquals("1600", Files.readString(new File(hour, "AIA20221013_115805_1600.fits").toPath()));
			// Only two files exist, because the older 171 image is not written.
			assertEquals(2, hour.list().length);
			// this server answers every query alike, so the HMI series' T_REC cannot be read
			assertTrue(out.contains("ParseException"), out);
		} finally
		{
			TableFiles.removeMade(made, "/sanhome/jdoe/tempcache");
		}
	}
}
