package com.telrevia.fitsutil;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.eso.fits.FitsKeyword;

/**
 * The keyword values of one FITS header, by name, taken from its keyword iterator.
 */
public class FitsEssentials {
	private Map<String,String> values = new HashMap<String,String>();

	public FitsEssentials(ListIterator keywords) {
		while( keywords.hasNext() ) {
			FitsKeyword kw = (FitsKeyword)keywords.next();
			values.put(kw.getName(), kw.getString());
		}
	}

	/** The value of the keyword, or null when the header has none. */
	public String getVal(String key) {
		return values.get(key);
	}
}
