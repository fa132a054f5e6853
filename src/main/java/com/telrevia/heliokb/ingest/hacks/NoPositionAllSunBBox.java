/*
 * Finds heliographic boxes with C1 and C2 at 0 and S1 and S2 at 180. For these, hack narrows S1
 * and S2 to 179.8 and rebuilds the coordinate map.
 */
package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;

import java.io.IOException;

public class NoPositionAllSunBBox implements Hack {

	@Override
	public boolean condition(VOEventsParser vp) throws InvalidXmlException,
			IOException {

		 double eps = 1e-5;
		 // check for all sun
        if (vp.getValue("Event_Coordsys").equals("UTC-HGS-TOPO"))
        {
            // Each bound must lie strictly within eps of its target, so S1 = 179.9999 gives a3 =
            // 1e-4 and no match. A non-numeric bound throws NumberFormatException out of
            // condition.
            double  a1 = Math.abs(Double.parseDouble(vp.getValue("BoundBox_C1"))); 
            double	a2 = Math.abs(Double.parseDouble(vp.getValue("BoundBox_C2"))); 
            double	a3 = Math.abs(Double.parseDouble(vp.getValue("BoundBox_S1")) - 180); 
            double	a4 = Math.abs(Double.parseDouble(vp.getValue("BoundBox_S2")) - 180); 
            return (a1 < eps &&
                    a2 < eps &&
                    a3 < eps &&
                    a4 < eps );
        }
    	return false;
	}

	@Override
	public void hack(VOEventsParser vp) throws InvalidXmlException, IOException {
		
		vp.setAttrValue("BoundBox_S1", "179.8");
		vp.setAttrValue("BoundBox_S2", "179.8");
		
		// This runs after both attribute writes so that the rebuilt map sees the narrowed bounds.
		vp.generateCoordMap();
	}

}
