/*
 * Registers current helicity in G^2/m, accepting both spellings with no conversion.
 */
package com.telrevia.heliokb.util.units;

public class CurrentHelicity extends BasicPhysicalUnit {
	public CurrentHelicity() {
		register("G2/m", Conversion.IDENTITY );
		register("G^2/m", Conversion.IDENTITY );
	}
}
