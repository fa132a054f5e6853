package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.util.ArrayList;

/**
 * data container struct for records relating to DCV status
 *
 */
public class DCVStatus {

	/**
	 * Flags default to false and Files to null. curSymlinkCmds starts empty, never null, so
	 * callers can append to it directly.
	 */
	public boolean needsDCVFits = false;
	public boolean needsSymlinks = false;
	public boolean noSJIToDo = false; //for these, we don't need to do any symlinking on SJI files
	//source files for fits/symlinks
	public File l2_DCV_Dir = null;
	public File l2_DCV_2796 = null;
	public File l2_DCV_2832 = null;
	//command to run to move the obspool marker
	public String mvObspoolMarkerCmd = null;
	//symlink commands to execute
	public ArrayList<String> curSymlinkCmds = new ArrayList<String>();
	
	
}
