/*
 * Accepts any name ending in "L2.fits" or "L2.fts", case-sensitively, whatever the directory.
 */
package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

public class L2GeneralFitsFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {

		if( !(name.endsWith("L2.fits") || name.endsWith("L2.fts") ))
			return false;

		return true;
	}

}
