package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * return the non-L2 fits/fts files in the cutouts directory
 *
 */
public class CutoutFitsL1OnlyFilter implements FilenameFilter {

	public CutoutFitsL1OnlyFilter() {
	}

	@Override
	public boolean accept(File dir, String name) {
		// Checked first, and case-sensitively: any name containing "L2" is rejected even when it
		// ends in .fits.
		if(name.contains("L2")) {
			return false;
		}
		if(name.endsWith(".fits") || name.endsWith(".fts")) {
			return true;
		} else {
			return false;
		}
		
	}
	
}
