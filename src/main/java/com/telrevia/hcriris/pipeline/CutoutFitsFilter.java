package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts every fits/fts file of a cutouts directory, whatever its level.
 */
public class CutoutFitsFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		if(name.endsWith(".fits") || name.endsWith(".fts")) {
			return true;
		} else {
			return false;
		}
	}

}
