/*
 * Handler that always returns the string it was built with, or an empty string when built without
 * one.
 */
package com.telrevia.heliokb.ingest;

import java.io.IOException;

public class FixedValueElementHandler implements ElementHandler {
	private final String value;
	public FixedValueElementHandler(){
		value="";
	}
	public FixedValueElementHandler(String s){
		value = s;
	}
	public String getVal() throws IOException,InvalidXmlException {
		return value;
	}

}
