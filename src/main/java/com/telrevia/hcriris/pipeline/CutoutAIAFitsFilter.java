package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the AIA fits/fts files of a cutouts directory (names containing _AIA_), L1 and L2.
 */
public class CutoutAIAFitsFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		if(name.contains("_AIA_") && (name.endsWith(".fits") || name.endsWith(".fts"))) {
			return true;
		} else {
			return false;
		}
	}

}
