package com.telrevia.cleanup;

import java.io.File;
import java.io.FilenameFilter;

public class SSWClientListFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		// the cutout file lists the ssw service writes, one per wave, e.g. ssw_cutout_171.list
		if (name.startsWith("ssw_cutout_") && name.endsWith(".list")) return true;
		return false;
	}

}
