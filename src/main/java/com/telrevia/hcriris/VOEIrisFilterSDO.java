package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Only the SDO versions of an observation's IRIS VOEvents, &lt;voe&gt;_sdo.xml.
 */
public class VOEIrisFilterSDO implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith("_sdo.xml");
	}

}
