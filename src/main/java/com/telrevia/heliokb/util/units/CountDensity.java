/*
 * Count density, with "cm^-3" as its only and standard unit.
 */
package com.telrevia.heliokb.util.units;

public class CountDensity extends BasicPhysicalUnit {
	public CountDensity() {
		register("cm^-3", Conversion.IDENTITY );
	}
}
