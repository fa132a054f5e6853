package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The SDO VOEvent of an observation's www folder, written by AddJobidToVOE as &lt;voe&gt;_sdo.xml.
 */
public class SdoVoeFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith("_sdo.xml");
	}

}
