/*
 * Accepts a name only when it starts with iris_l2_, holds _SJI_ anywhere and ends in .fits; the
 * directory is ignored.
 */
package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * IRIS level 2 slit-jaw files, iris_l2_..._SJI_&lt;wave&gt;_t000.fits.
 */
public class SJIL2Filter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.startsWith("iris_l2_") && name.contains("_SJI_") && name.endsWith(".fits");
	}

}
