/*
 * Registers volume units with cm^3 as the base; one cm^3 is 1e-6 m3 and 1e-15 km3.
 */
package com.telrevia.heliokb.util.units;

public class Volume extends BasicPhysicalUnit {
	public Volume() {
		register("cm3", Conversion.IDENTITY );
		register("cm^3", Conversion.IDENTITY );
		register("m3", new RatioConversion(1.0e-6) );
		register("km3", new RatioConversion(1.0e-15) );
	}
}
