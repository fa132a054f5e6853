package com.telrevia.cleanup;

import java.util.Date;

/** Class that contains data pulled from the SWPC flare files that is of interest. */
public class GOESFlareStruct {
	public Date start, stop, peak; 
	public int hgsX, hgsY;
	/**
	 * When true, hgsX and hgsY are ignored by toString and equals.
	 */
	public boolean noPos; //true when there is no flare position
	public String goesClass, swpcId;
	public int noaaNum;
	public String ivorn, source;
	
	/**For testing; a readable summary of the times, position, class and NOAA number. */
	public String toString(){
		// start, peak and stop must be non-null.
		String s = start.toString() + "  " + peak.toString() + "  " + stop.toString();
		String posStr = "no pos";
		if (! noPos)
			posStr = "(" + hgsX + ", " + hgsY + ")";
		s += "  " + posStr + "  " + goesClass + "  " + noaaNum;
		return s;
	}
	
	/**For testing; checks based on all fields except ivorn, source and swpcId. */
	public boolean equals(GOESFlareStruct other){
		// Stays false when only one side has a position.
		boolean posMatch = false;
		if (noPos && other.noPos) //both have no pos: match
			posMatch = true;
		if (!noPos && !other.noPos) //both have a pos, and it matches
			posMatch = (hgsX == other.hgsX && hgsY == other.hgsY);
		if (!posMatch)
			return false;
		//check other fields for matches
		if (!start.equals(other.start))
			return false;
		if (!stop.equals(other.stop))
			return false;
		if (!peak.equals(other.peak))
			return false;
		if (! goesClass.equals(other.goesClass))
			return false;
		if (noaaNum != other.noaaNum)
			return false;
		
		return true;
	}
}
