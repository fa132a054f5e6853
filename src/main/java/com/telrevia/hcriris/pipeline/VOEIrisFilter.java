package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the IRIS VOEvent files of a level2 www folder, VOEvent_IRIS_*.xml, the _sdo.xml ones
 * included.
 */
public class VOEIrisFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		if(name.startsWith("VOEvent_IRIS_") && name.endsWith(".xml"))
			return true;
		return false;
	}

}
