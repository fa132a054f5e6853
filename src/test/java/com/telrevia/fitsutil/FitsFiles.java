package com.telrevia.fitsutil;

import java.io.File;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

/**
 * Test helper: writes small real FITS files with nom-tam-fits.
 */
public class FitsFiles
{
	/**
	 * A 4x4 image whose primary header holds the keyword pairs {name, value} (numbers written as
	 * numbers) and HISTORY lines; with extension, a second image HDU carries the keywords instead.
	 */
	public static File write(File f, String[][] keywords, String[] history, boolean extension) throws Exception
	{
		f.getParentFile().mkdirs();
		Fits fits = new Fits();
		BasicHDU<?> primary = Fits.makeHDU(new short[4][4]);
		fits.addHDU(primary);
		BasicHDU<?> target = primary;
		if (extension)
		{
			target = Fits.makeHDU(new short[4][4]);
			fits.addHDU(target);
		}
		for (String[] kv : keywords)
		{
			if (kv[1].matches("-?[0-9]+"))
				target.getHeader().addValue(kv[0], Integer.parseInt(kv[1]), "");
			else if (kv[1].matches("-?[0-9]*\\.[0-9]+"))
				target.getHeader().addValue(kv[0], Double.parseDouble(kv[1]), "");
			else
				target.getHeader().addValue(kv[0], kv[1], "");
		}
		for (String h : history)
			target.getHeader().insertHistory(h);
		fits.write(f);
		fits.close();
		return f;
	}
}
