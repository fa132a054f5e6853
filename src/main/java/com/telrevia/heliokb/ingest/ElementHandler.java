package com.telrevia.heliokb.ingest;

import java.io.IOException;

/**
 * Works out the value of one attribute from the parsed event.
 */
public interface ElementHandler {
	public String getVal() throws IOException, InvalidXmlException;
}
