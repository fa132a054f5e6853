package fetching;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: writes small IRIS tables (CRS, FDB, FRM, OBS) as the files ClientFetch reads.
 */
public class TableFiles
{
	static final String NS = " xmlns=\"http://iris.telrevia.com\"";

	public static void crs(File dir, String id, int spec, int spat, int[]... windows) throws IOException
	{
		StringBuilder sb = new StringBuilder("<CRS" + NS + "><Header><Id>" + id + "</Id><Spectral>" + spec + "</Spectral><Spatial>" + spat + "</Spatial></Header>");
		for (int[] w : windows)
			sb.append("<Data><StartRow>" + w[0] + "</StartRow><EndRow>" + w[1] + "</EndRow><StartCol>" + w[2] + "</StartCol><EndCol>" + w[3] + "</EndCol></Data>");
		write(dir, "CRS-" + id + ".xml", sb.append("</CRS>").toString());
	}

	public static void fdb(File dir, String id, String type, String crsId, int exp, int maxExp) throws IOException
	{
		write(dir, "FDB-" + id + ".xml", "<FDB" + NS + "><Header><Id>" + id + "</Id></Header><Info><Type>" + type + "</Type></Info><Data><CrsId>" + crsId
				+ "</CrsId><ExpDuration>" + exp + "</ExpDuration><MaxExposure>" + maxExp + "</MaxExposure><LookupTableId>0</LookupTableId></Data></FDB>");
	}

	/** Rows of {tr, fuv, nuv, sji, fw}; flush and inhibit-skip 0, SJI AEC 1, PZT offsets 10/-20. */
	public static void frm(File dir, String id, String[]... rows) throws IOException
	{
		StringBuilder sb = new StringBuilder("<FRAMELIST" + NS + "><Header><Id>" + id + "</Id></Header>");
		for (String[] r : rows)
			sb.append("<Data><Tr>" + r[0] + "</Tr><FUV>" + r[1] + "</FUV><NUV>" + r[2] + "</NUV><SJI>" + r[3] + "</SJI><SJIAEC>1</SJIAEC><FW>" + r[4]
					+ "</FW><Focus>0</Focus><Flush>0</Flush><InhibitSkip>0</InhibitSkip><PZTBOff>10</PZTBOff><PZTCOff>-20</PZTCOff></Data>");
		write(dir, "FRM-" + id + ".xml", sb.append("</FRAMELIST>").toString());
	}

	/** Rows of {fid, repeat}; tag 0, no flush, PZT B/C 100/-50 with steps 2/-1. */
	public static void obs(File dir, String id, String[]... rows) throws IOException
	{
		StringBuilder sb = new StringBuilder("<OBS" + NS + "><Header><Id>" + id + "</Id></Header>");
		for (String[] r : rows)
			sb.append("<Data><FID>" + r[0] + "</FID><Tag>0</Tag><Repeat>" + r[1]
					+ "</Repeat><Flush>0</Flush><InhibitSkip>0</InhibitSkip><PZTB>100</PZTB><PZTC>-50</PZTC><PZTBStep>2</PZTBStep><PZTCStep>-1</PZTCStep></Data>");
		write(dir, "OBS-" + id + ".xml", sb.append("</OBS>").toString());
	}

	/**
	 * A linelist's general tables: FUV/NUV/SJI CRS 101-103, FDB 201-203 (2 s FUV and NUV, 1 s SJI)
	 * and FRM 301, two framerows 3 s apart.
	 */
	public static void general(File dir) throws IOException
	{
		crs(dir, "101", 1, 1, new int[] {100, 300, 10, 1000});
		crs(dir, "102", 1, 1, new int[] {400, 600, 100, 900});
		crs(dir, "103", 1, 1, new int[] {700, 900, 1100, 2000});
		fdb(dir, "201", "fu1", "101", 2000, 2000);
		fdb(dir, "202", "nuv", "102", 2000, 2000);
		fdb(dir, "203", "sji", "103", 1000, 1000);
		frm(dir, "301", new String[] {"0", "201", "202", "203", "31"}, new String[] {"3000", "201", "202", "203", "9999"});
	}

	static void write(File dir, String name, String xml) throws IOException
	{
		dir.mkdirs();
		Files.writeString(new File(dir, name).toPath(), xml);
	}

	public static void delete(File f)
	{
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				delete(k);
		f.delete();
	}

	/** The highest folder of path that does not exist yet (what a test made and must remove), or null. */
	public static File newTop(String path)
	{
		File top = null;
		for (File f = new File(path); f != null && !f.exists(); f = f.getParentFile())
			top = f;
		return top;
	}

	/**
	 * Removes what a test made under path, then each parent folder up to top (as newTop gave it)
	 * that is left empty, so folders that other runs use at the same time stay.
	 */
	public static void removeMade(File top, String path)
	{
		if (top == null)
			return;
		File f = new File(path);
		delete(f);
		for (File p = f.getParentFile(); p != null; p = p.getParentFile())
		{
			if (!p.getPath().startsWith(top.getPath()))
				break;
			String[] kids = p.list();
			if (kids == null || kids.length > 0 || !p.delete())
				break;
		}
	}
}
