package com.telrevia.cleanup;

import java.io.File;
import java.io.FilenameFilter;

public class SSWRequestFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		// request files are named by their jobid alone, e.g. ssw_service_250601_101010_12345;
		// pages and logs beside them carry a suffix.
		if (name.startsWith("ssw_service_") && !name.contains(".")) return true;
		return false;
	}

}
