package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the javascript movie pages of a www folder: names ending in j.html.
 */
public class JSHtmlFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		if (name.endsWith("j.html"))
			return true;
		return false;
	}

}
