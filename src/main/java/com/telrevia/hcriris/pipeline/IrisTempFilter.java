package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the IRIS temperature files, yyyyMMdd_iris_temp.txt, from firstFilename on (names
 * compare as dates).
 */
public class IrisTempFilter implements FilenameFilter {

	private String firstFilename;

	public IrisTempFilter(String firstFilename) {
		this.firstFilename = firstFilename;
	}

	@Override
	public boolean accept(File dir, String name) {
		if(name.endsWith("_iris_temp.txt") && name.compareTo(firstFilename) >= 0)
			return true;
		return false;
	}

}
