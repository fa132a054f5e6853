package org.eso.fits;

import nom.tam.fits.BasicHDU;

/**
 * Replacement for ESO jfits' org.eso.fits.FitsHDUnit: one header/data unit of a FitsFile,
 * read by nom-tam-fits.
 */
public class FitsHDUnit
{
	private FitsHeader header;

	FitsHDUnit(BasicHDU<?> hdu)
	{
		header = new FitsHeader(hdu.getHeader());
	}

	public FitsHeader getHeader()
	{
		return header;
	}
}
