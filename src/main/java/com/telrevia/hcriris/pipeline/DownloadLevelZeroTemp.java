/*
 * Defines a source URL constant and an empty main that does nothing.
 */
package com.telrevia.hcriris.pipeline;

public class DownloadLevelZeroTemp {
	
	public static final String SOURCE_URL = "https://jsoc1.stanford.edu/iris/";
	
	
	
	public static void main(String[] args) {
		
	}
	

}
