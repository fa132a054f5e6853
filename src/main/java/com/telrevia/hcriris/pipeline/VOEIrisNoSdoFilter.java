package com.telrevia.hcriris.pipeline;

import java.io.File;

/**
 * Accepts the IRIS VOEvent files of a level2 www folder except the _sdo.xml ones.
 */
public class VOEIrisNoSdoFilter extends VOEIrisFilter {

	@Override
	public boolean accept(File dir, String name) {
		return super.accept(dir, name) && !name.endsWith("_sdo.xml");
	}

}
