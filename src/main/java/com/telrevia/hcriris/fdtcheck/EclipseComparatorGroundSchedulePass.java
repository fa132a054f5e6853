package com.telrevia.hcriris.fdtcheck;

import java.util.Comparator;

public class EclipseComparatorGroundSchedulePass implements Comparator<GroundSchedPass> {

	@Override
	public int compare(GroundSchedPass o1, GroundSchedPass o2) {
		// Sorts by eclipseFraction, largest first.
		if (o1.eclipseFraction > o2.eclipseFraction)
			// most eclipsey first
			return -1;
		if (o1.eclipseFraction < o2.eclipseFraction)
			return 1;
		// otherwise fall back to the passes' natural order
		return o1.compareTo(o2);
	}

}
