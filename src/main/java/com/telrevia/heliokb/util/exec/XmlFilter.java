/*
 * Accepts any name ending in lowercase ".xml", whatever the directory.
 */
package com.telrevia.heliokb.util.exec;

import java.io.File;
import java.io.FilenameFilter;

public class XmlFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".xml");
	}

}
