/*
 * Converts by a fixed ratio: fromBasic multiplies by it and toBasic divides by it.
 */
package com.telrevia.heliokb.util.units;

public class RatioConversion implements Conversion {

	public Double fromBasicRatio = null;
	
	/**
	 * The ratio counts how many of this unit make one standard unit. For example, 1000 turns 2.0
	 * km/s into 2000.0 m/s.
	 */
	public RatioConversion(Double _fromBasicRatio) {
		
		if(_fromBasicRatio == null) {
			throw new RuntimeException("Invalid null ratio");
		}
		
		fromBasicRatio = _fromBasicRatio;
		
	}
	
	@Override
	public Double fromBasic(Double in) {
		return in * fromBasicRatio;
	}

	@Override
	public Double toBasic(Double in) {
		return in / fromBasicRatio;
	}

}
