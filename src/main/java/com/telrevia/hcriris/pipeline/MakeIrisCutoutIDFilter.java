package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the makejobids pool logs of one obs: .log names containing the obsshort.
 */
public class MakeIrisCutoutIDFilter implements FilenameFilter {

	private String obsshort;

	public MakeIrisCutoutIDFilter(String obsshort) {
		this.obsshort = obsshort;
	}

	@Override
	public boolean accept(File dir, String name) {
		if(name.contains(obsshort) && name.endsWith(".log")) {
			return true;
		} else {
			return false;
		}
	}

}
