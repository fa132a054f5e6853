/*
 * Selects human-flagged events that were run before a fixed cutoff and use helioprojective
 * coordinates but have no coordinate unit and no FRM_URL. Hack fills those two fields with arcsec
 * and "n/a".
 */
package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;
import com.telrevia.heliokb.util.FlexibleBoolParser;
import com.telrevia.heliokb.util.FlexibleDateParser;

import java.io.IOException;
import java.util.Date;

public class OldPanoramaNoCoordUnit implements Hack {

	@Override
	public boolean condition(VOEventsParser vp) throws InvalidXmlException, IOException {
		Date dt = FlexibleDateParser.parse(vp.getValue("FRM_DateRun"));
		Date lastDt = FlexibleDateParser.parse("2009-03-27");
		boolean humanFlag = FlexibleBoolParser.parseBoolean(vp.getValue("FRM_HumanFlag"));
		
		// A null run date is reported as invalid XML instead of being treated as a non-match.
		if (dt == null)
			throw new InvalidXmlException("Could not extract FRM DateRun from XML");
		
		// All five tests must hold. Because the time test uses strict less-than, a run at exactly
		// the cutoff instant does not match.
		return (dt.getTime() < lastDt.getTime() &&
				humanFlag &&
				vp.getValue("Event_CoordUnit").equals("") &&
				vp.getValue("Event_CoordSys").equals("UTC-HPC-TOPO") &&
				vp.getValue("FRM_URL").equals("")
				);
	}

	@Override
	public void hack(VOEventsParser vp) throws InvalidXmlException, IOException {
		vp.setValue("Event_CoordUnit", "arcsec");
		vp.setValue("FRM_URL", "n/a");
	}
}
