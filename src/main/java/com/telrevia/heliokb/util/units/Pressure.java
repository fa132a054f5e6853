/*
 * Pressure, with "nPa" as its only and standard unit.
 */
package com.telrevia.heliokb.util.units;

public class Pressure extends BasicPhysicalUnit {
	public Pressure() {
		register("nPa", Conversion.IDENTITY );
	}
}
