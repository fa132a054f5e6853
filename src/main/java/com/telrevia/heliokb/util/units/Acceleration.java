/*
 * Registers acceleration units with km/s^2 as the base; one km/s^2 is 1000 m/s^2, hence that
 * ratio.
 */
package com.telrevia.heliokb.util.units;

public class Acceleration extends BasicPhysicalUnit {
	public Acceleration() {
		register("km/s/s", Conversion.IDENTITY );
		register("km/s^2", Conversion.IDENTITY );
		register("m/s/s", new RatioConversion(1000.0) );
		register("m/s^2", new RatioConversion(1000.0) );
	}
}
