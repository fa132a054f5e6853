/*
 * Converts by dividing a fixed coefficient by the value, the same in both directions.
 */
package com.telrevia.heliokb.util.units;

public class InverseRatioConversion implements Conversion {

	public Double fromBasicCoeff = null;
	
	public InverseRatioConversion(Double _fromBasicCoeff) {
		
		if(_fromBasicCoeff == null) {
			throw new RuntimeException("Invalid null coefficient");
		}
		
		fromBasicCoeff = _fromBasicCoeff;
		
	}
	
	@Override
	public Double fromBasic(Double in) {
		return fromBasicCoeff / in;
	}

	@Override
	public Double toBasic(Double in) {
		// The map is its own inverse: with coefficient 2.0, 4.0 becomes 0.5 and goes back to 4.0.
		// An input of 0.0 gives Infinity or NaN.
		return fromBasicCoeff / in;
	}

}
