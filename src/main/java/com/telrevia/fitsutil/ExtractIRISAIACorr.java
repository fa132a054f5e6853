package com.telrevia.fitsutil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

import org.eso.fits.FitsException;
import org.eso.fits.FitsFile;
import org.eso.fits.FitsHeader;
import org.eso.fits.FitsKeyword;

/**
 * Reads the iris_prep history of the level-2 SJI files of an observation folder, where the AIA
 * pointing correlation is recorded ("Pointing corr. w/AIA correl (solar x,y): x y", or "Pointing
 * corr. w/AIA requested but not applied").
 */
public class ExtractIRISAIACorr
{
	/**
	 * Maps the SJI of each SJI FITS file of the folder, the wave after "SJI_" in its name (e.g. "1400"
	 * for iris_l2_..._SJI_1400_t000.fits), to its HISTORY and COMMENT lines, in header order.
	 * A folder that does not exist gives an empty map.
	 */
	public static TreeMap<String, List<String>> tryDir(String path) throws IOException, FitsException
	{
		TreeMap<String, List<String>> result = new TreeMap<String, List<String>>();
		File[] files = new File(path).listFiles();
		if (files == null)
			return result;
		for (File f : files)
		{
			if (!f.getName().contains("SJI") || !f.getName().endsWith(".fits"))
				continue;
			List<String> lines = new ArrayList<String>();
			FitsFile ff = new FitsFile(f);
			for (int i = 0; i < ff.getNoHDUnits(); i++)
			{
				FitsHeader hdr = ff.getHDUnit(i).getHeader();
				ListIterator itr = hdr.getKeywords();
				while (itr.hasNext())
				{
					FitsKeyword kw = (FitsKeyword) itr.next();
					if (kw.getName().equals("HISTORY") || kw.getName().equals("COMMENT"))
						lines.add(kw.getComment());
				}
			}
			ff.closeFile();
			String sji = f.getName().substring(f.getName().indexOf("SJI") + 3).replaceFirst("^_", "").split("[_.]")[0];
			result.put(sji, lines);
		}
		return result;
	}
}
