/*
 * Runs EIS_OBS_Maker end to end against a local web serving the icon tree, with IDL answers preset
 * through a named bridge. It checks the single merged event the maker ingests, its per-window
 * parameters, and that the windowless raster is recorded. The nested WithIdlAnswers class is
 * started through runJob, so the preset variables exist in that process before the maker's main
 * runs. Cleanup in finally deletes rows from the child tables by eventKey before deleting the
 * voevents row, because the key subquery needs that row.
 */
package com.telrevia.idlutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.idl.javaidl.JIDLArray;
import com.idl.javaidl.JIDLByte;
import com.idl.javaidl.JIDLInteger;
import com.idl.javaidl.JIDLObject;
import com.idl.javaidl.JIDLShort;
import com.idl.javaidl.JIDLString;
import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class EIS_OBS_MakerTest
{
	/**
	 * These three constants tie together the IDL answers, the served image paths and the expected
	 * database rows. IVORN carries the merged start and end and the suffix TL4242.
	 */
	static final int TL_ID = 4242;
	static final String FILE = "eis_l0_20231201_101500";
	static final String IVORN = "ivo://sot.telrevia.com/VOEvent#VOEvent_EIS_20231201_101500-20231201_111500_TL4242";

	@Test
	void ingestsOneEventPerRunOfAdjacentRastersAndRecordsRasterWithoutWindows() throws Exception
	{
		try (LocalWeb web = new LocalWeb("sdc.uio.no", "solarb.mssl.ucl.ac.uk"); Connection c = Jobs.db(); Statement s = c.createStatement())
		{
			// every other timeline id is known to have no TL_ID, so the scan asks IDL for this one only
			s.executeUpdate("insert into eis_no_tlid select g from generate_series(1, 90999) g where g <> " + TL_ID);
			// Oslo has intensity and velocity images of both windows
			String icons = "/vol/icons/eis/level0/2023/12/01/" + FILE + "/" + FILE;
			byte[] jpg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0};
			// Images exist for windows 0 and 1 in intensity and velocity only. URL_LINEWIDTH is
			// queried later but has no image, so it is missing from the expected list.
			for (String img : new String[] {"_0_0_int.jpg", "_1_0_int.jpg", "_0_0_vel.jpg", "_1_0_vel.jpg"})
				web.put("sdc.uio.no", icons + img, jpg);

			String out = web.runJob(WithIdlAnswers.class.getName());

			// Rasters 0 and 1 are merged into one group. Raster 2 starts hours later and is left
			// out.
			assertTrue(out.contains("grouped 2 starting at index 0"), out);
			assertTrue(out.contains("finished ingest of file with IVORN " + IVORN), out);
			ResultSet rs = s.executeQuery("select \"eventKey\", \"obsNum\", \"startTime\", \"stopTime\", \"xCen\", \"yCen\", role, wavelengths from voevents where \"eventId\" = '" + IVORN + "'");
			assertTrue(rs.next(), out);
			int key = rs.getInt(1);
			assertEquals("4242", rs.getString(2));
			// the second raster's end closes the merged event; measured pointing plus the AIA offsets
			assertEquals("2023-12-01 10:15:00 2023-12-01 11:15:00", rs.getString(3) + " " + rs.getString(4));
			// The expected centre is XCEN -300 plus off 2.5, and YCEN 200 plus off -1.5.
			assertEquals(-297.5, rs.getDouble(5), 1e-6);
			assertEquals(198.5, rs.getDouble(6), 1e-6);
			assertEquals("utility", rs.getString(7));
			// The centres 19512 and 20204 appear as 195.12 and 202.04 in the line names.
			assertEquals("Fe XII 195.12, Fe XIII 202.04", rs.getString(8));
			rs = s.executeQuery("select g.\"groupName\", p.\"paramName\", p.\"paramValue\" from params p join groups g on g.\"groupId\" = p.\"groupId\" "
					+ "where p.\"eventKey\" = " + key + " and p.\"paramName\" in ('URL_MICON', 'URL_VELOCITY', 'URL_LINEWIDTH', 'RASNRPT') order by 1, 2");
			List<String> params = new ArrayList<>();
			// The host and icon prefix are stripped, so only each image's suffix is compared.
			while (rs.next())
				params.add(rs.getString(1) + " " + rs.getString(2) + "=" + rs.getString(3).replace("http://sdc.uio.no" + icons, ""));
			// Each window group gets RASNRPT=2, one per merged raster, plus its own intensity and
			// velocity image.
			assertEquals(List.of("Fe XII 195.12 RASNRPT=2", "Fe XII 195.12 URL_MICON=_0_0_int.jpg", "Fe XII 195.12 URL_VELOCITY=_0_0_vel.jpg",
					"Fe XIII 202.04 RASNRPT=2", "Fe XIII 202.04 URL_MICON=_1_0_int.jpg", "Fe XIII 202.04 URL_VELOCITY=_1_0_vel.jpg"), params, out);

			// the third raster had no windows: no event, and the id is recorded so later runs skip it
			assertTrue(out.contains("no windows defined for obs"), out);
			rs = s.executeQuery("select count(*) from eis_no_windows where tl_id = " + TL_ID);
			rs.next();
			assertEquals(1, rs.getInt(1));
		} finally
		{
			try (Connection c = Jobs.db(); Statement s = c.createStatement())
			{
				// Removes the whole seeded id range, so the next run's insert starts from an empty
				// range.
				s.executeUpdate("delete from eis_no_tlid where tl_id between 1 and 90999");
				s.executeUpdate("delete from eis_no_windows where tl_id = " + TL_ID);
				// The subquery is evaluated again in each delete. It must run before the voevents
				// row is deleted, or it would match nothing.
				String key = "(select \"eventKey\" from voevents where \"eventId\" = '" + IVORN + "')";
				for (String t : new String[] {"params", "groups", "descriptions", "refs", "citations"})
					s.executeUpdate("delete from " + t + " where \"eventKey\" in " + key);
				s.executeUpdate("delete from voevents where \"eventId\" = '" + IVORN + "'");
				s.executeUpdate("delete from voevents_xml where \"eventId\" = '" + IVORN + "'");
			}
			new File("/tmp/EISVOE.xml").delete();
		}
	}

	/**
	 * EIS_OBS_Maker as its user runs it, in an IDL session where eis_obs_structure gives three
	 * rasters of one timeline: the answers IDL would compute are set on the stand-in bridge first.
	 * The first two rasters follow each other within two minutes; the third, hours later, has no
	 * windows.
	 */
	public static class WithIdlAnswers
	{
		/**
		 * Sets check, nrasters, off and the field names before any raster, then calls
		 * EIS_OBS_Maker.main in the same process, so the bridge named testeiscat already holds
		 * every answer.
		 */
		public static void main(String[] args)
		{
			JIDLObject idl = IDL_API.getNamedBridge("testeiscat");
			idl.setIDLVariable("check", new JIDLByte((byte) 1));
			idl.setIDLVariable("nrasters", new JIDLInteger(3));
			idl.setIDLVariable("off", new JIDLArray(new double[] {2.5, -1.5}));
			idl.setIDLVariable("names", new JIDLArray(new String[] {"TL_ID", "RAST_ID", "DATE_OBS", "DATE_END", "XCEN", "YCEN",
					"XCEN_PLAN", "YCEN_PLAN", "OFFSET_INDEX", "SCI_OBJ", "HOP_ID", "OBSTITLE", "LINK", "OBS_DEC", "STUD_ACR",
					"FILENAME", "WAVEMIN", "WAVEMAX", "WAVELNTH", "FOVX", "FOVY"}));
			raster(idl, 0, "2023-12-01T10:15:00.000", "2023-12-01T10:45:00.000", "19500 20190", "19525 20215", "19512 20204");
			raster(idl, 1, "2023-12-01T10:47:00.000", "2023-12-01T11:15:00.000", "19500 20190", "19525 20215", "19512 20204");
			// Empty wavelength strings make this the raster without windows. It starts more than
			// two hours after raster 1 ends, so it is not merged.
			raster(idl, 2, "2023-12-01T14:00:00.000", "2023-12-01T14:30:00.000", "", "", "");
			EIS_OBS_Maker.main(args);
		}

		/**
		 * Sets every field listed in names on element i of x, as "x(i).NAME". Only the times and
		 * wavelength strings differ between calls, and all rasters share TL_ID and FILE.
		 */
		static void raster(JIDLObject idl, int i, String start, String end, String min, String max, String cent)
		{
			String x = "x(" + i + ").";
			idl.setIDLVariable(x + "TL_ID", new JIDLInteger(TL_ID));
			idl.setIDLVariable(x + "RAST_ID", new JIDLShort((short) 61));
			idl.setIDLVariable(x + "DATE_OBS", new JIDLString(start));
			idl.setIDLVariable(x + "DATE_END", new JIDLString(end));
			idl.setIDLVariable(x + "XCEN", new JIDLInteger(-300));
			idl.setIDLVariable(x + "YCEN", new JIDLInteger(200));
			idl.setIDLVariable(x + "XCEN_PLAN", new JIDLInteger(-310));
			idl.setIDLVariable(x + "YCEN_PLAN", new JIDLInteger(195));
			idl.setIDLVariable(x + "OFFSET_INDEX", new JIDLInteger(0));
			idl.setIDLVariable(x + "SCI_OBJ", new JIDLString("AR"));
			idl.setIDLVariable(x + "HOP_ID", new JIDLString("0"));
			idl.setIDLVariable(x + "OBSTITLE", new JIDLString("AR 13500 context raster"));
			idl.setIDLVariable(x + "LINK", new JIDLString("http://sdc.uio.no/vol/fits/eis/level0/2023/12/01/" + FILE + ".fits.html"));
			idl.setIDLVariable(x + "OBS_DEC", new JIDLString("Active region loops"));
			idl.setIDLVariable(x + "STUD_ACR", new JIDLString("Atlas_60"));
			idl.setIDLVariable(x + "FILENAME", new JIDLString(FILE));
			idl.setIDLVariable(x + "WAVEMIN", new JIDLString(min));
			idl.setIDLVariable(x + "WAVEMAX", new JIDLString(max));
			idl.setIDLVariable(x + "WAVELNTH", new JIDLString(cent));
			idl.setIDLVariable(x + "FOVX", new JIDLInteger(120));
			idl.setIDLVariable(x + "FOVY", new JIDLInteger(512));
		}
	}
}
