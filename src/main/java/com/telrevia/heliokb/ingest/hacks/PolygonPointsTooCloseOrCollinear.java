/*
 * Simplifies the Bound_ChainCode polygon of two event kinds. Hack unpacks it into x,y pairs, drops
 * points that are within EPSILON of the previous point, then drops near-collinear vertices. It
 * writes the rest back with Bound_CCNsteps set to the point count and prints progress to standard
 * output.
 */
package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;
import com.telrevia.heliokb.ingest.VOEventsParserDOM;
import com.telrevia.heliokb.util.Polygonifier;

import java.io.IOException;

public class PolygonPointsTooCloseOrCollinear implements Hack {
    static double EPSILON = 5.729577951308232e-05;
    /**
     * Largest slope difference at which a vertex still counts as collinear and is dropped.
     */
    static double SLOPE_EPSILON = 1e-5;
    
	@Override
	public boolean condition(VOEventsParser vp) throws InvalidXmlException,
			IOException 
	{
	    // Because && binds tighter than ||, this reads as (CH and the forecaster method) or (SS
	    // and EGSO_SFC).
	    return (vp.getValue("Event_Type").equals("CH") &&
	            vp.getValue("FRM_Name").equals("TELREVIA forecaster + SSW PFSS package") ||
              (vp.getValue("Event_Type").equals("SS") &&
               vp.getValue("FRM_Name").equals("EGSO_SFC"))
            );
	}

	@Override
	public void hack(VOEventsParser vp) throws InvalidXmlException, IOException 
	{
		String polygon = vp.getValue("Bound_ChainCode");
		double[] coords = Polygonifier.unpolygonify(2, polygon);
        if (coords==null)
        	return;
        double coordsOut[] = new double[coords.length];
        double coordsOut2[] = new double[coords.length];
        final double firstPoint[] = new double[2];
        int j=0;
        int k=0;
        
        // eliminate duplicate points
        if (!((Math.abs(coords[0] - coords[coords.length-2]) < EPSILON )
            && ((Math.abs(coords[1] - coords[coords.length-1])) < EPSILON )))
        {
            coordsOut[0] = coords[0];
            coordsOut[1] = coords[1];
            j=2;
        }
         
        for (int i=2;i<coords.length;i+=2)
            if (!(((Math.abs(coords[i] - coords[i-2])) < EPSILON) &&
                ((Math.abs(coords[i+1] - coords[i-1])) < EPSILON)))
            {
                coordsOut[j] = coords[i];
                coordsOut[j+1] = coords[i+1];
                j+=2;
            }
        
        // check whether the first point is collinear with its neighbours
	    firstPoint[0] = coordsOut[0];
	    firstPoint[1] = coordsOut[1];
	    
	    // slopef1 runs from the last point to the first and slopef2 from the first to the second.
	    // If the two slopes match, the first point lies on a straight edge and is not kept.
	    double slopef1 = (coordsOut[1]-coordsOut[j-1])/(coordsOut[0]-coordsOut[j-2]);
        double slopef2 = (coordsOut[3]-coordsOut[1])/(coordsOut[2]-coordsOut[0]);
        if (Math.abs(slopef1 - slopef2) < SLOPE_EPSILON)
        {
            k = 0; // start afresh
            System.out.println("rejected slopes with difference of " + Math.abs(slopef1 - slopef2));
        }
        else
        {
            coordsOut2[0] = firstPoint[0];
            coordsOut2[1] = firstPoint[1];
            k=2;
        }
                
         
	    // slope1 runs from the last kept point to the candidate, and slope2 runs from the
	    // candidate to the next point. The modulo wraps the final step back to point 0. For
	    // example, with (0,0), (1,1), (2,2) both slopes are 1, so (1,1) is dropped.
	    for (int i=6;i<=j+2;i+=2)
	    {
	        double slope1 = (coordsOut[i-3]-firstPoint[1])/(coordsOut[i-4]-firstPoint[0]);
	        double slope2 = (coordsOut[(i-1)%j]-coordsOut[i-3])/(coordsOut[(i-2)%j]-coordsOut[i-4]);
	        if (Math.abs(slope1 - slope2) > SLOPE_EPSILON)
	        {
                coordsOut2[k] = coordsOut[i-4];
                coordsOut2[k+1] = coordsOut[i-3];
                firstPoint[0] = coordsOut2[k];
                firstPoint[1] = coordsOut2[k+1];
	           	k+=2;
	        }
	        else
	            System.out.println("rejected slopes with difference of " + Math.abs(slope1 - slope2));    
	    }
	    
	    System.out.println("Began with " + (coords.length) / 2 + " points");
	    System.out.println((j)/2 + " left after removing too close " );
	    System.out.println((k)/2 + " left after removing near-collinear");
	 
            
        // Only the first k entries of coordsOut2 are valid, so they are copied into an array of
        // exactly that length.
        double[] coordsToPoly = new double[k];
        for (int i=0;i<k;i++)
        {
            coordsToPoly[i] = coordsOut2[i];
            System.out.println(coordsToPoly[i]);
        }
       
        ((VOEventsParserDOM) vp).setAttrValue("Bound_ChainCode", Polygonifier.polygonify(2, coordsToPoly));
        vp.setValue("Bound_CCNsteps", new Integer(k/2).toString());
	}

}
