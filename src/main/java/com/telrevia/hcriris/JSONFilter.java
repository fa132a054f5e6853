package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names ending in .json.
 */
public class JSONFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".json");
	}

}
