package com.telrevia.hcriris;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names ending in the given text (was MakePointingImages' private EndsFilter).
 */
public class EndFilter implements FilenameFilter
{
	private String endFlag;
	
	public EndFilter(String s)
	{
		endFlag = s;
	}
	@Override
	public boolean accept(File dir, String name)
	{			
		return name.endsWith(endFlag);
	}
}
