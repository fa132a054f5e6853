package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names containing the pattern (plain text, case-sensitive).
 */
public class FilenameContainsFilter implements FilenameFilter {

	private String pattern;

	public FilenameContainsFilter(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.contains(pattern);
	}

}
