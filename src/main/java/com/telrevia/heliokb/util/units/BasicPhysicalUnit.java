/*
 * Keeps, for one physical quantity, a table from lowercased unit names to Conversion objects and
 * converts between two names by going through the standard unit. Subclass constructors fill the
 * table. isNoop lets a caller skip convert for units marked with setAsIgnore.
 */
package com.telrevia.heliokb.util.units;

import java.util.HashMap;
import java.util.HashSet;

public class BasicPhysicalUnit implements PhysicalUnit {
	
	private HashMap<String,Conversion> rels = new HashMap<String, Conversion>();
	private HashSet<String> ignoreConverts = new HashSet<String>();
	/**
	 * Null until a unit is registered with Conversion.IDENTITY.
	 */
	private String standardUnit = null;
	
	/**
	 * Makes fmt an alias sharing ofmt's Conversion, so ofmt must be registered first.
	 */
	public void register(String fmt, String ofmt) throws InvalidUnitException {
		
		fmt = fmt.toLowerCase();
		ofmt = ofmt.toLowerCase();
		
		if(rels.containsKey(ofmt)) {
			rels.put(fmt, rels.get(ofmt));
		} else {
			throw new InvalidUnitException("Unknown unit: " + ofmt);
		}
	}

	@Override
	public void register(String fmt, Conversion c) {
		
		fmt = fmt.toLowerCase();
		rels.put(fmt,c);
		
		// Compared by reference, so only IDENTITY itself sets the standard, and the last such
		// registration wins.
		if(c == Conversion.IDENTITY) {			
			standardUnit = fmt;
		}
	}

	@Override
	public double convert(String in_fmt, String out_fmt, Double val) throws InvalidUnitException {
		
		in_fmt = in_fmt.toLowerCase();
		out_fmt = out_fmt.toLowerCase();
		
		Conversion toBasic = rels.get(in_fmt), fromBasic = rels.get(out_fmt);
		if(toBasic == null) {
			throw new InvalidUnitException("Unknown unit: " + in_fmt);
		}
		if(fromBasic == null) {
			throw new InvalidUnitException("Unknown unit: " + out_fmt);			
		}
		// Example: MagneticField, "tesla" to "gauss", 2.0: toBasic gives 2.0 / 0.0001 = 20000.0,
		// and IDENTITY returns it unchanged.
		return fromBasic.fromBasic(toBasic.toBasic(val));
		
	}

	@Override
	public String getStandard() {
		return standardUnit;
	}

	@Override
	public boolean isNoop(String attrUnits)
	{
		if (attrUnits == null)
			return false;
		// Unlike convert, this lookup is not lowercased, so it matches only the exact spelling
		// passed to setAsIgnore.
		return ignoreConverts.contains(attrUnits);		
	}

	@Override
	public void setAsIgnore(String attrUnits)
	{
		ignoreConverts.add(attrUnits);		
	}
}
