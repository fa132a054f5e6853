/*
 * Passes only finished job pages: the name needs both the ssw_service_ prefix and the .html
 * ending.
 */
package com.telrevia.cleanup;

import java.io.File;
import java.io.FilenameFilter;

public class SamFinishedFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		// finished job pages, e.g. ssw_service_170110_120000_1234.html
		if (name.startsWith("ssw_service_") && name.endsWith(".html")) return true;
		return false;
	}

}
