/*
 * Registers flux emergence rate with Mx/s as the base; one Mx/s is 1e-8 Wb/s.
 */
package com.telrevia.heliokb.util.units;

public class MagneticFluxEmergenceRate extends BasicPhysicalUnit {
	public MagneticFluxEmergenceRate() {
		register("Mx/s", Conversion.IDENTITY );
		register("Wb/s", new RatioConversion(1.0e-8) );
	}
}
