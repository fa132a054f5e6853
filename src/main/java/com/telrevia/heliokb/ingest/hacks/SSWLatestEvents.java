/*
 * Matches events from the "SSW Latest Events" method that also have one fixed contact. Hack sets
 * event_coordunit to arcsec and, for generic-user authors, sets obs_observatory to a fixed value.
 */
package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSWLatestEvents implements Hack {
    private static Logger log = LogManager.getLogger(SSWLatestEvents.class);

    @Override
    public boolean condition(VOEventsParser vp) {

        try {

            return "SSW Latest Events".equals(vp.getValue("FRM_Name")) &&
                    "Alex B. Sample".equals(vp.getValue("FRM_Contact"));

        } catch (Exception e) {  // not handling too carefully
            // The failed lookup is logged with its stack trace and treated as no match.
            log.error("Error while conducting SSW hack on event", e);
            return false;
        }

    }

    @Override
    public void hack(VOEventsParser vp) throws InvalidXmlException, IOException {
        if ("ivo://generic_user".equals(vp.getValue("AuthorIVORN"))) {
        	System.out.println("Setting observatory");
            vp.setValue("obs_observatory", "SoHO");
            
        }
        vp.setValue("event_coordunit", "arcsec");
        
    }

}
