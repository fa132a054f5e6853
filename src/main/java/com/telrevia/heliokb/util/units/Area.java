/*
 * Registers area units with cm^2 as the base; each ratio is how many of that unit make one cm^2,
 * e.g. 1e-4 m2.
 */
package com.telrevia.heliokb.util.units;

public class Area extends BasicPhysicalUnit {
	public Area() {
		register("cm2", Conversion.IDENTITY );
		register("cm^2", Conversion.IDENTITY );
		register("m2", new RatioConversion(1.0e-4) );
		register("km2", new RatioConversion(1.0e-10) );
		register("Mm2", new RatioConversion(1.0e-16) );
	}
}
