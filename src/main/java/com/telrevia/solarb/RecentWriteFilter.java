/*
 * Accepts files modified within the last seven days (604,800,000 ms); missing files report time 0
 * and are rejected.
 */
package com.telrevia.solarb;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class RecentWriteFilter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		long thresh = 1000 * 60 * 60 * 24 * 7; //7 days;
		long curTime = new Date().getTime();
		long fileTime = pathname.lastModified();
		if(fileTime + thresh > curTime) return true;
		return false;
	}

}
