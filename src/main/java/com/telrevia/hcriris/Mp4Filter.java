package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names ending in .mp4.
 */
public class Mp4Filter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".mp4");
	}

}
