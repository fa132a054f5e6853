package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The AWS sync logs IRISAWSSync writes for an observation, aws&lt;date tag&gt;.log.
 */
public class AWSSyncLogFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.startsWith("aws") && name.endsWith(".log");
	}

}
