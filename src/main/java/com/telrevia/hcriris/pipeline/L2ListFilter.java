/*
 * Picks the L2 cutout lists out of a directory listing by name alone; the directory argument is
 * never consulted and matching is case-sensitive.
 */
package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

public class L2ListFilter implements FilenameFilter {

	public L2ListFilter() {
	}

	@Override
	public boolean accept(File dir, String name) {
		// Only names like ssw_cutout_<anything>_L2.list2 pass.
		if(name.startsWith("ssw_cutout_") && name.endsWith("_L2.list2")) {
			return true;
		} else {
			return false;
		}
	}
	
}
