package com.telrevia.cleanup;

import java.io.File;
import java.io.FilenameFilter;

public class QueueFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		// queued requests are named by their jobid alone
		if (name.startsWith("ssw_service_") && !name.contains(".")) return true;
		return false;
	}

}
