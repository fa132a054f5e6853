/*
 * Registers magnetic flux with maxwells as the base; one Mx is 1e-8 Wb.
 */
package com.telrevia.heliokb.util.units;

public class MagneticFlux extends BasicPhysicalUnit {
	public MagneticFlux() {
		register("Mx", Conversion.IDENTITY );
		register("Wb", new RatioConversion(1.0e-8) );
	}
}
