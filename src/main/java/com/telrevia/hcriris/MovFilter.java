package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Movie files: names ending in .mp4 or .mov.
 */
public class MovFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".mp4") || name.endsWith(".mov");
	}

}
