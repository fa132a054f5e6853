/*
 * Registers energy per length with erg/cm as its only unit, unconverted.
 */
package com.telrevia.heliokb.util.units;

public class EnergyDensityLength extends BasicPhysicalUnit {
	public EnergyDensityLength() {
		register("erg/cm", Conversion.IDENTITY );
	}
}
