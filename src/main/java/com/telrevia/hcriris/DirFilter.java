/*
 * Keeps only folders; plain files and paths that do not exist are rejected.
 */
package com.telrevia.hcriris;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts folders only.
 */
public class DirFilter implements FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory();
	}

}
