/*
 * Registers field gradient units with G/Mm as the base; one G/Mm is 0.001 G/km.
 */
package com.telrevia.heliokb.util.units;

public class MagneticFieldGradient extends BasicPhysicalUnit {
	public MagneticFieldGradient() {
		register("G/Mm", Conversion.IDENTITY );
		register("G/km", new RatioConversion(0.001) );
	}
}
