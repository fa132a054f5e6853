package org.eso.fits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

/**
 * Replacement for ESO jfits' org.eso.fits.FitsFile over gov.nasa.gsfc.heasarc:nom-tam-fits.
 * Opening the file reads every HDU header (data are read on demand by nom-tam-fits); a file
 * that is not FITS, or holds no HDU, throws FitsException.
 */
public class FitsFile
{
	private Fits fits;
	private List<FitsHDUnit> units = new ArrayList<FitsHDUnit>();

	public FitsFile(String name) throws FitsException, IOException
	{
		this(new File(name));
	}

	public FitsFile(File file) throws FitsException, IOException
	{
		if (!file.isFile())
			throw new IOException("no such file " + file);
		try
		{
			fits = new Fits(file);
			for (BasicHDU<?> hdu : fits.read())
				units.add(new FitsHDUnit(hdu));
		}
		catch (nom.tam.fits.FitsException e)
		{
			closeFile();
			throw new FitsException(file + ": " + e.getMessage(), e);
		}
		if (units.isEmpty())
		{
			closeFile();
			throw new FitsException(file + ": no FITS header unit");
		}
	}

	public int getNoHDUnits()
	{
		return units.size();
	}

	/** The n-th header/data unit, 0 being the primary; null past the last one. */
	public FitsHDUnit getHDUnit(int n)
	{
		if (n < 0 || n >= units.size())
			return null;
		return units.get(n);
	}

	public void closeFile()
	{
		try
		{
			if (fits != null)
				fits.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
