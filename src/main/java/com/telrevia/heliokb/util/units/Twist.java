/*
 * Registers twist with 1/Mm as the base; one per Mm is 0.001 per km.
 */
package com.telrevia.heliokb.util.units;

public class Twist extends BasicPhysicalUnit {
	public Twist() {
		register("1/Mm", Conversion.IDENTITY );
		register("1/km", new RatioConversion(0.001) );
	}
}
