/*
 * Velocity. "km/s" and "km/sec" are both registered with IDENTITY, so the later one, "km/sec",
 * becomes the standard.
 */
package com.telrevia.heliokb.util.units;

public class Velocity extends BasicPhysicalUnit {
	public Velocity() {
		register("km/s",  Conversion.IDENTITY );
		register("m/s", new RatioConversion(1000.0) );
		register("km/sec",  Conversion.IDENTITY );
		register("m/sec", new RatioConversion(1000.0) );
		// The three arcsec spellings share one ratio and convert the same way as the other ratio
		// units.
		register("arcsec/sec", new RatioConversion(0.0013774104683195593) );
		register("arcsec/s", new RatioConversion(0.0013774104683195593) );
		register("arcsec/seconds", new RatioConversion(0.0013774104683195593) );
	}
}
