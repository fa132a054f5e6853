package com.telrevia.cleanup;

import java.io.File;
import java.io.FilenameFilter;

public class SOTPlanFilenameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		// SOT plan files sit beside the timelines' naming, e.g. SOT-200703051200.pln.
		if (name.startsWith("SOT-") && name.endsWith(".pln")) return true;
		return false;
	}

}
