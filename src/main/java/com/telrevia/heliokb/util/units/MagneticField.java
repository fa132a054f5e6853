/*
 * Magnetic field, standard "gauss".
 */
package com.telrevia.heliokb.util.units;

public class MagneticField extends BasicPhysicalUnit {
	public MagneticField() {
		register("Gauss", Conversion.IDENTITY );
		register("gauss", Conversion.IDENTITY );
		register("tesla", new RatioConversion(1.0/10000) );
		register("Tesla", new RatioConversion(1.0/10000) );
		// fromBasic multiplies by 100000, so 1.0 gauss becomes 100000.0 nT.
		register("nT", new RatioConversion(100000.0) );
	}
}
