/*
 * Picks out events whose peak time is a fixed dummy pattern, whose AuthorIVORN is a reserved
 * template text and whose FRM_URL is empty. For these events, hack sets the unit to arcsec, puts
 * "n/a" in the URL, blanks the peak time and fills an empty probability from Event_Probability2.
 */
package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;

import java.io.IOException;

public class ExportedTRACE implements Hack {

    @Override
    public boolean condition(VOEventsParser vp) {

        try {

            return "-  -  T  :  :  Z".equals(vp.getValue("Event_PeakTime")) &&
                    "Reserved for KB archivist: URL to suppl. info.".equals(vp.getValue("AuthorIVORN")) &&
                    "".equals(vp.getValue("FRM_URL"));

        } catch (Exception e) {  // not handling too carefully
            // Any failure while reading a field, such as a missing value, counts as no match
            // instead of stopping ingestion.
            return false;
        }

    }

    @Override
    public void hack(VOEventsParser vp) throws InvalidXmlException, IOException {
        vp.setValue("Event_CoordUnit", "arcsec");
        vp.setValue("FRM_URL", "n/a");
        vp.setValue("Event_PeakTime", "");

        // fill an empty Event_Probability from Event_Probability2
        if ("".equals(vp.getValue("Event_Probability")) && !"".equals(vp.getValue("Event_Probability2")))
            vp.setValue("Event_Probability", vp.getValue("Event_Probability2"));

    }

}
