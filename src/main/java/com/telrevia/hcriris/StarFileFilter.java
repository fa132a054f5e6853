package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Star tracker files of an FDT run: names holding "star", in any case.
 */
public class StarFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().contains("star");
	}

}
