/*
 * Finds flares from one observer and instrument, run before a fixed cutoff, whose end lies less
 * than a day before their start. For these, adding one day to the end gives a duration under six
 * hours and a different day of year. Hack adds that day and writes the result back.
 */
package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;
import com.telrevia.heliokb.util.FlexibleDateParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StartAfterEndTRACEFlare implements Hack {
	/**
	 * Six hours and one day, both in milliseconds.
	 */
	static long MAXDURATION = 1000l*3600*6;
	static long OFFSET = 1000l*3600*24;

	@Override
	public boolean condition(VOEventsParser vp) throws InvalidXmlException,
			IOException 
	{
		Date start = FlexibleDateParser.parse(vp.getValue("Event_StartTime"));
		Date end = FlexibleDateParser.parse(vp.getValue("Event_EndTime"));
		Date runDate = FlexibleDateParser.parse(vp.getValue("FRM_DateRun"));
		Date fixDate = FlexibleDateParser.parse("2009-08-01");
		
		Calendar startCdr = Calendar.getInstance();
		Calendar endCdr = Calendar.getInstance();
		startCdr.setTime(start);
		endCdr.setTime(new Date(end.getTime() + OFFSET));
		
		// For example, with a start of 23:50 and an end of 00:10 on the same date, end plus one
		// day minus start is 20 minutes and falls on the next day of year, so the event matches.
		return (vp.getValue("FRM_Name").equals("TRACE observer") &&
				vp.getValue("OBS_Instrument").equals("TRACE") &&
				
				(runDate.getTime() < fixDate.getTime()) &&
				(start.getTime() > end.getTime())  &&
				(end.getTime() + OFFSET - start.getTime() < MAXDURATION) &&
				(
				 
				 (startCdr.get(Calendar.DAY_OF_YEAR)
				  != endCdr.get(Calendar.DAY_OF_YEAR))
			    )
			);

	}

	@Override
	public void hack(VOEventsParser vp) throws InvalidXmlException, IOException {
		Date end = FlexibleDateParser.parse(vp.getValue("Event_EndTime"));
		
		// move the end time forward by one day
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		vp.setValue("Event_EndTime", sdf.format(new Date(end.getTime() + OFFSET)));
	}

}
