package com.telrevia.hcriris.pipeline;

import java.io.File;

/**
 * data container struct for the files of one obs directory to copy to the compressed archive
 */
public class CopyStruct {

	public String yymmdd;
	public String localName;
	public File info = null;
	public File martinLog = null;
	public File voe = null;

}
