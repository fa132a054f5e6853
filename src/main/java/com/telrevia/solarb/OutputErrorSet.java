package com.telrevia.solarb;

import java.util.ArrayList;
import java.util.List;

/**
 * Output lines, error lines and the timeout flag of one command run by HCRConsts.
 */
public class OutputErrorSet
{
	public boolean cmdTimedOut = false;
	public List<String> outputList = new ArrayList<String>();
	public List<String> errList = new ArrayList<String>();
}
