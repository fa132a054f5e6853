/*
 * Matches an Event_PeakTime that is exactly the fixed pattern of separators with no digits, and
 * blanks that field.
 */
package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;

import java.io.IOException;

public class PeakTime implements Hack {

	@Override
	public boolean condition(VOEventsParser vp) throws InvalidXmlException,
			IOException {
		return ("-  -  T  :  :  Z".equals(vp.getValue("Event_PeakTime")));
	}

	@Override
	public void hack(VOEventsParser vp) throws InvalidXmlException, IOException 
	{
		// clear the placeholder peak time
        vp.setValue("Event_PeakTime", "");
	}

}
