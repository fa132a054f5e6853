/*
 * Accepts file names starting with go_xrt and ending in .log, the batch job logs.
 */
package com.telrevia.solarb;

import java.io.File;
import java.io.FilenameFilter;

public class XRTRerunFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		if(name.startsWith("go_xrt") && name.endsWith(".log")) return true;
		return false;
	}

}
