/*
 * Registers current density units with mA/m^2 as the base; one mA/m^2 is 0.001 A/m2.
 */
package com.telrevia.heliokb.util.units;

public class CurrentDensity extends BasicPhysicalUnit {
	public CurrentDensity() {
		register("mA/m2", Conversion.IDENTITY );
		register("mA/m^2", Conversion.IDENTITY );
		register("A/m2", new RatioConversion(0.001) );
	}
}
