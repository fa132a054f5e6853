package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names ending in .fits or .fts.
 */
public class FitsFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".fits") || name.endsWith(".fts");
	}

}
