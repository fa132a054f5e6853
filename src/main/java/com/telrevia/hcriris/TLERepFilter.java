package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The TLE report of an FDT run: a name holding both "tle" and "rep", in any case.
 */
public class TLERepFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		String lower = name.toLowerCase();
		return lower.contains("tle") && lower.contains("rep");
	}

}
