/*
 * Matches events by the generic-user IVORN. Hack sets the lower-case event_coordunit to arcsec and
 * copies the instrument name into obs_observatory when it equals one fixed value.
 */
package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;

import java.io.IOException;

public class OldExported implements Hack {

    @Override
    public boolean condition(VOEventsParser vp) {

        try {

            return "ivo://generic_user".equals(vp.getValue("AuthorIVORN"));

        } catch (Exception e) {  // not handling too carefully
            // A failed lookup means no match.
            return false;
        }

    }

    @Override
    public void hack(VOEventsParser vp) throws InvalidXmlException, IOException {
        vp.setValue("event_coordunit", "arcsec");

        if (vp.getValue("obs_instrument").equals("TRACE"))
        	vp.setValue("obs_observatory", "TRACE");
        
    }

}
