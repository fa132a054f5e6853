/*
 * Registers current units with amperes as the base; one ampere is 1000 mA.
 */
package com.telrevia.heliokb.util.units;

public class Current extends BasicPhysicalUnit {
	public Current() {
		register("A", Conversion.IDENTITY );
		register("mA", new RatioConversion(1000.0) );
	}
}
