/*
 * Registers energy per volume in erg/cm^3, accepting both spellings unconverted.
 */
package com.telrevia.heliokb.util.units;

public class EnergyDensityVolume extends BasicPhysicalUnit {
	public EnergyDensityVolume() {
		register("erg/cm3", Conversion.IDENTITY );
		register("erg/cm^3", Conversion.IDENTITY );
	}
}
