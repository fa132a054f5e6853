package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;

import java.io.IOException;

/**
 * A repair for a known kind of faulty VOEvent: condition tells whether the parsed event is of
 * that kind, hack repairs its values in the parser.
 */
public interface Hack {
	public boolean condition(VOEventsParser vp) throws InvalidXmlException, IOException;

	public void hack(VOEventsParser vp) throws InvalidXmlException, IOException;
}
