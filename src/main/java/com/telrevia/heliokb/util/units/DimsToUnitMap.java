/*
 * Looks up the PhysicalUnit subclass for a dimension code such as "Lt" or "BLL".
 */
package com.telrevia.heliokb.util.units;

import java.util.HashMap;

/**
 * Keys are case-sensitive, so "L" and "l" select different classes. Normalize creates each class
 * by reflection, so each needs an accessible no-argument constructor.
 */
public class DimsToUnitMap extends HashMap<String,Class>{

	public DimsToUnitMap() {
		put("L",Length.class);
		
		put("LL",Area.class);
		
		put("LLL",Volume.class);
		
		put("Lt",Velocity.class);
		
		put("Ltt",Acceleration.class);
		
		put("M", Mass.class);
		
		put("Ellt", EnergyFlux.class);
		
		put("B", MagneticField.class);
		
		put("BLL", MagneticFlux.class);
		
		put("BLLt", MagneticFluxEmergenceRate.class);

		put("Bl",MagneticFieldGradient.class);

		put("BBl",CurrentHelicity.class);
		
		put("I",Current.class);

		put("l",Twist.class);
		
		put("Ill",CurrentDensity.class);
		
		put("Elll", EnergyDensityVolume.class);
		
		put("El", EnergyDensityLength.class);
		
		put("E", Energy.class);
		
		put("Mltt", Pressure.class);
		
		put("lll", CountDensity.class);
	}

}
