/*
 * Turns one attribute's text value into a number in its quantity's standard unit. It finds the
 * quantity class from the dimension code, creates it, and then either keeps the value or converts
 * it.
 */
package com.telrevia.heliokb.util.units;

import com.telrevia.heliokb.ingest.InvalidXmlException;

public class Normalize {
	
	/**
	 * One shared, static lookup built when the class loads.
	 */
	public static DimsToUnitMap dum = new DimsToUnitMap();

	public static UnitValuePair normalize(String attrName, String attrDims, String attrValue, String attrUnits) throws InvalidXmlException {
		
		// A missing or empty value means there is nothing to normalize, so null is returned.
		if(attrValue == null || attrValue.equals(""))
			return null;
		
		Double attrValueDbl;
		try {
			attrValueDbl = Double.parseDouble(attrValue);
		} catch (NumberFormatException e) {
			throw new InvalidXmlException("Value of " + attrName + " is not numeric: " + attrValue);
		}
		
		// The lookup is case-sensitive: "B" maps to MagneticField and "b" finds nothing.
		Class physicalUnitClass =  dum.get(attrDims);
		
		if(physicalUnitClass == null) {
			throw new InvalidXmlException("Could not find physical value corresponding to dimensions: " + attrDims);
		}
		
		Object physicalUnitObj;
		
		try
		{
			// A new unit table is built on every call.
			physicalUnitObj = physicalUnitClass.newInstance();
		}
		catch (InstantiationException e)
		{
			throw new InvalidXmlException("Unknown InstantiationException error while converting units: " + e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new InvalidXmlException("Unknown IllegalAccessException error while converting units: " + e.getMessage());
		}
		
		if(physicalUnitObj instanceof PhysicalUnit) {
			
			PhysicalUnit unit = (PhysicalUnit) physicalUnitObj;
			
			if(unit == null) {
				throw new InvalidXmlException("Can't get unit/type pairing for attribute " + attrName);
			}
			
			// if no units provided - assuming we're being given the 'standard' units for this quantity
			if(attrUnits == null || attrUnits.equals("")) {
				attrUnits = unit.getStandard();
			}
			
			// Example: dimensions "Ellt" with unit "DN/sec/pixel" matches EnergyFlux's ignore set.
			// The raw value and the raw unit are returned.
			if(unit.isNoop( attrUnits ))
			{
				System.out.println("passing on conversion on " + attrUnits);
				return new UnitValuePair(attrValueDbl, attrUnits);
			}
			else
			{
				try
				{
					// The returned unit name is the lowercased standard name, such as "gauss", not
					// the spelling given.
					return new UnitValuePair(unit.convert(attrUnits, unit.getStandard(), attrValueDbl), unit.getStandard());
				}
				catch (InvalidUnitException e)
				{
					throw new InvalidXmlException("Could not recognize unit: " + attrUnits + "for dimensions " + attrDims + " for field " + attrName);
				}
			}
		} else {
			throw new InvalidXmlException("Physical unit conversion screwed up really badly. Please report this bug.");
		}
	}
}
