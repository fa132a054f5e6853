package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the cutout lists the ssw service writes per wave: ssw_cutout_*.list.
 */
public class CutoutListFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		if(name.startsWith("ssw_cutout_") && name.endsWith(".list")) {
			return true;
		} else {
			return false;
		}
	}

}
