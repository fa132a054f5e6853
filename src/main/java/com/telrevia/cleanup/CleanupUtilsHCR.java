package com.telrevia.cleanup;

import com.telrevia.GenUtil;

/** Helpers for rewriting HCR VOEvent files. */
public class CleanupUtilsHCR {

	/**
	 * Start and end time from a one-line TimeInterval, e.g.
	 * "<crd:TimeInterval>2007-03-05T12:00:00Z   2007-03-05T13:00:00Z</crd:TimeInterval>".
	 */
	public static String[] splitVOEventTimes(String line) {
		String inner = line.substring(line.indexOf("<crd:TimeInterval>") + "<crd:TimeInterval>".length(),
				line.indexOf("</crd:TimeInterval>"));
		return GenUtil.whitespaceSplit(inner.trim());
	}

}
