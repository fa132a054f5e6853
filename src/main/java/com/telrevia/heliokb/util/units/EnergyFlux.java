package com.telrevia.heliokb.util.units;

public class EnergyFlux extends BasicPhysicalUnit {
	public EnergyFlux() {
		register("erg/cm/cm/s", Conversion.IDENTITY );
		register("n/a", Conversion.NOT_APPLICABLE );
		register("DN/sec/pixel", Conversion.DONT_CONVERT );
		// Matched case-sensitively. Other casings reach convert, which returns the value unchanged
		// but labels it with the standard unit.
		setAsIgnore("DN/sec/pixel");
		
		// no meaningful conversion for these count units; values map to 0
		register("L-band counts/sec/subcollimator", Conversion.NOT_APPLICABLE );
		register("GRS PC-11 counts/sec/subcollimator", Conversion.NOT_APPLICABLE );
		
	}
}
