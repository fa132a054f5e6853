/*
 * Accepts only files whose lastModified is strictly later than the given millisecond threshold,
 * for use as a listFiles filter.
 */
package com.telrevia.heliokb.util.exec;

import java.io.File;
import java.io.FileFilter;

public class LastModFilter implements FileFilter {
	
	private long thresh;
	
	public LastModFilter(long thresh) {
		this.thresh = thresh;
	}
	
	@Override
	public boolean accept(File pathname) {
		return pathname.lastModified() > thresh;
	}
}
