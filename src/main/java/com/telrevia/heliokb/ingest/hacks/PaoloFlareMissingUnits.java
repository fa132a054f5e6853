/*
 * A rule that never fires: condition always returns false and hack leaves the event unchanged.
 */
package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;

import java.io.IOException;

public class PaoloFlareMissingUnits implements Hack {

	@Override
	public boolean condition(VOEventsParser vp) throws InvalidXmlException,
			IOException {
		return false;
	}

	@Override
	public void hack(VOEventsParser vp) throws InvalidXmlException, IOException {

	}

}
