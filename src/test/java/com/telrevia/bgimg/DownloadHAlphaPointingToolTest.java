/*
 * Checks in one run that the pointing-tool job refreshes its context images from four sources. Web
 * listings for two H-alpha sources and a magnetogram source are served by LocalWeb, and the SUVI
 * pictures are written straight into a local folder. The job runs in its own JVM through runJob,
 * so the hosts file sends those host names to the local server. The test then reads the files in
 * the mostrecent folder and the kanz_cdelt table. Folders under the job's fixed paths are undone,
 * with the table rows, in the finally block.
 */
package com.telrevia.bgimg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.fitsutil.FitsFiles;
import com.telrevia.solarb.HCRConsts;
import fetching.TableFiles;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class DownloadHAlphaPointingToolTest
{
	static final String TOOLDIR = "/Users/obsuser/ptg_tool_images/";

	/**
	 * Encodes a blank RGB image of the given size as JPEG, so the job gets real image data it can
	 * read and resize.
	 */
	static byte[] jpg(int w, int h) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Writes a FITS file holding only the two pixel-scale keywords into tmp, then returns its
	 * bytes gzipped, as the .fts.gz files the job fetches. tmp is overwritten on each call, which
	 * is harmless because put stores the returned bytes at once.
	 */
	static byte[] gzFits(File tmp, String cdelt1, String cdelt2) throws Exception
	{
		FitsFiles.write(tmp, new String[][] {{"CDELT1", cdelt1}, {"CDELT2", cdelt2}}, new String[0], false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(Files.readAllBytes(tmp.toPath()));
		gz.close();
		return out.toByteArray();
	}

	@Test
	void refreshesContextImagesFromEachSource() throws Exception
	{
		// The values newTop returns are handed back to removeMade, for the same paths, in the
		// finally block.
		File madeTool = TableFiles.newTop(TOOLDIR);
		File madeSuvi = TableFiles.newTop("/mimas/ssw/last_events/");
		new File(TOOLDIR, "mostrecent").mkdirs();
		new File("/mimas/ssw/last_events/").mkdirs();
		new File(TOOLDIR, "KanzFitsTemp").mkdirs();
		try (LocalWeb web = new LocalWeb("gong2.nso.edu", "cesar.kso.ac.at", "nispdata.nso.edu"); Connection c = Jobs.db())
		{
			// The date formats must be set up before any HCRConsts formatter below is used.
			HCRConsts.initDateFormats();
			Date now = new Date();
			// The first eight characters of the IRIS folder format serve as the day stamp in every
			// expected file name; yymmdd drops its first two digits.
			String day = HCRConsts.irisObsdirFormat.format(now).substring(0, 8);

			// GONG: one of the three sites has magnetograms today, the others answer 404
			String gongDir = "/oQR/zqa/" + HCRConsts.blosGongFolderFormat.format(now).replaceFirst("/", "/bbzqa");
			String yymmdd = day.substring(2);
			// Two magnetograms are listed but only the 10:04 one is served, and it is expected
			// under the 2k_GONGmag_ name with time 100400.
			web.put("gong2.nso.edu", gongDir + "index.html", "<a href=\"bbzqa" + yymmdd + "t0904Bdim-860.jpg\">x</a>\n<a href=\"bbzqa" + yymmdd + "t1004Bdim-860.jpg\">x</a>\n");
			web.put("gong2.nso.edu", gongDir + "bbzqa" + yymmdd + "t1004Bdim-860.jpg", "gong 10:04");

			// Kanzelhoehe: two images; the older one's FITS has unequal pixel scales
			String kanzDir = "/halpha3s/JPEG/normal/" + HCRConsts.halphaKanzFolderFormat.format(now);
			String k1 = "kanz_halph_fr_" + day + "_101500.jpg";
			String k2 = "kanz_halph_fr_" + day + "_100000.jpg";
			web.put("cesar.kso.ac.at", kanzDir + "index.html", "<a href=\"" + k1 + "\">" + k1 + "</a>\n<a href=\"" + k2 + "\">" + k2 + "</a>\n<a href=\"short.jpg\">kanz</a>\n");
			// Both images are 2108 pixels high; the test later expects the 101500 one to be 2048
			// high.
			web.put("cesar.kso.ac.at", kanzDir + k1, jpg(2048, 2108));
			web.put("cesar.kso.ac.at", kanzDir + k2, jpg(2048, 2108));
			String fitsDir = kanzDir.replace("JPEG", "FITS");
			File tmp = new File(web.root, "tmp.fits");
			// The newer image's FITS has equal scales of 1.01 and is the only one expected in
			// kanz_cdelt. The older one's 1.01 against 1.02 should make the job print "got
			// different values from" and store no row for it.
			web.put("cesar.kso.ac.at", fitsDir + k1.replace(".jpg", ".fts.gz"), gzFits(tmp, "1.01", "1.01"));
			web.put("cesar.kso.ac.at", fitsDir + k2.replace(".jpg", ".fts.gz"), gzFits(tmp, "1.01", "1.02"));

			// SUVI pictures already on disk
			Files.writeString(new File("/mimas/ssw/last_events/OR_SUVI-L1b-He303_G16_s2026351101520_e2026351101530_2048.png").toPath(), "png");

			// NSO: a Ch and a Th image; the Th is less than ten minutes older, so it wins
			String nsoDir = "/ftp/HA/hag/" + HCRConsts.halphaNsoFolderFormat.format(now);
			web.put("nispdata.nso.edu", nsoDir + "index.html", "<a href=\"" + day + "101000Ch.jpg\">\n<a href=\"" + day + "100500Th.jpg\">\n");
			web.put("nispdata.nso.edu", nsoDir + day + "100500Th.jpg", "nso th");

			// stdout and stderr come back together and serve as the failure message of the first
			// and fourth assertions below.
			String out = web.runJob(DownloadHAlphaPointingTool.class.getName());

			File dest = new File(TOOLDIR, "mostrecent");
			assertEquals("gong 10:04", Files.readString(new File(dest, "2k_GONGmag_" + day + "_100400.jpg").toPath()), out);
			BufferedImage cropped = ImageIO.read(new File(dest, "2k_Khalp_" + day + "_101500.jpg"));
			assertEquals(2048, cropped.getHeight());
			assertTrue(new File(dest, "2k_Khalp_" + day + "_100000.jpg").exists());
			assertTrue(out.contains("got different values from"), out);
			// Exactly one row is expected: k1's URL, the 2k_Khalp_ name with a .fts extension, and
			// the shared scale.
			ResultSet rs = c.createStatement().executeQuery("select url, fits_name, cdelt from kanz_cdelt");
			assertTrue(rs.next());
			assertTrue(rs.getString(1).endsWith(k1));
			assertEquals("2k_Khalp_" + day + "_101500.fts", rs.getString(2));
			assertEquals(1.01, rs.getDouble(3), 1e-9);
			assertTrue(!rs.next());
			// The SUVI name is rebuilt from its start-time field: year and day of year become a
			// calendar date, and the wavelength 303 is padded to four digits.
			assertEquals("png", Files.readString(new File(dest, "2k_0303_20261217_101520.png").toPath()));
			// Only the Th file is served, and it is expected under the 2k_halp_ name with its
			// 100500 time.
			assertEquals("nso th", Files.readString(new File(dest, "2k_halp_" + day + "_100500.jpg").toPath()));
		} finally
		{
			try (Connection c = Jobs.db())
			{
				// The whole table is cleared, not just one row, because the check above needs it
				// to hold exactly one row after the job runs.
				c.createStatement().executeUpdate("delete from kanz_cdelt");
			}
			TableFiles.removeMade(madeTool, TOOLDIR);
			TableFiles.removeMade(madeSuvi, "/mimas/ssw/last_events/");
		}
	}
}
