/*
 * Contract for one quantity's unit table: register names, convert between them, and report the
 * standard and the units to skip.
 */
package com.telrevia.heliokb.util.units;

public interface PhysicalUnit {
	public void register(String fmt, Conversion c);
	public void setAsIgnore(String attrUnits);
	public double convert(String in_fmt, String out_fmt, Double val) throws InvalidUnitException;
	public String getStandard();
	public boolean isNoop(String attrUnits);
}
