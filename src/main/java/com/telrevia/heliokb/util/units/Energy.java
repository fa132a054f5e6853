/*
 * Energy, with "ergs" as the standard. Both spellings lowercase to one key.
 */
package com.telrevia.heliokb.util.units;

public class Energy extends BasicPhysicalUnit {
	public Energy() {
		register("ergs",  Conversion.IDENTITY );
		register("Ergs",  Conversion.IDENTITY );
		register("keV", new InverseRatioConversion(1.602*Math.pow(10, -9)) );
	}
}
