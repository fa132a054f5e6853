/*
 * Registers mass units with grams as the base; one gram is 0.001 kg.
 */
package com.telrevia.heliokb.util.units;

public class Mass extends BasicPhysicalUnit {
	public Mass() {
		register("g", Conversion.IDENTITY );
		register("kg", new RatioConversion(0.001) );
	}
}
