package com.telrevia.hcriris;

import java.io.IOException;
import java.util.HashMap;
import java.util.ListIterator;

import org.eso.fits.FitsException;
import org.eso.fits.FitsFile;
import org.eso.fits.FitsHeader;
import org.eso.fits.FitsKeyword;

/**
 * The keywords of one header unit of a FITS file, by name, with their values as text.
 */
public class FitsKW {

	public static HashMap<String, String> getKeywordMap(String fitsPath, int hdu) throws IOException, FitsException {
		FitsFile file = new FitsFile(fitsPath);
		try {
			FitsHeader hdr = file.getHDUnit(hdu).getHeader();
			HashMap<String, String> result = new HashMap<String, String>();
			ListIterator itr = hdr.getKeywords();
			while (itr.hasNext()) {
				FitsKeyword kw = (FitsKeyword) itr.next();
				result.put(kw.getName(), kw.getString());
			}
			return result;
		} finally {
			file.closeFile();
		}
	}
}
