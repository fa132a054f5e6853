package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names starting with "redophilmovie" and ending in ".log". Matching is case-sensitive
 * and the directory is ignored.
 */
public class RastLogFilterPhil implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		if (name.startsWith("redophilmovie") && name.endsWith(".log"))
			return true;
		return false;
	}

}
