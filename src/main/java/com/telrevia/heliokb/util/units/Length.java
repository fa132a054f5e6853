/*
 * Registers length units with centimetres as the base; each ratio counts that unit in one cm, e.g.
 * 1 cm is 1e7 nm or 1e8 Angstrom.
 */
package com.telrevia.heliokb.util.units;

public class Length extends BasicPhysicalUnit {
	public Length() {
		register("cm", Conversion.IDENTITY );
		register("m", new RatioConversion(0.01) );
		register("km", new RatioConversion(1.0e-5) );
		register("Mm", new RatioConversion(1.0e-8) );
		register("nm", new RatioConversion(1.0e7) );
		register("Angstrom", new RatioConversion(1.0e8) );
	}
}
