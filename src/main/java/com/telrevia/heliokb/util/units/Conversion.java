/*
 * Maps a value between some unit and its quantity's standard unit, in both directions.
 */
package com.telrevia.heliokb.util.units;

public interface Conversion {
	public Double toBasic(Double in);
	public Double fromBasic(Double in);
	/**
	 * register tests for this exact object to pick the standard unit.
	 */
	public static Conversion IDENTITY = new Conversion() {
		
		@Override
		public Double toBasic(Double in) {
			return in;
		}
		
		@Override
		public Double fromBasic(Double in) {
			return in;
		}
	};
	/**
	 * Turns any input into 0.0 in both directions.
	 */
	public static Conversion NOT_APPLICABLE = new Conversion() {
		
		@Override
		public Double toBasic(Double in) {
			return 0.0;
		}
		
		@Override
		public Double fromBasic(Double in) {
			return 0.0;
		}
	};
	/**
	 * Behaves like IDENTITY, but as a distinct object registering it never changes the standard
	 * unit.
	 */
	public static Conversion DONT_CONVERT = new Conversion() {
		
		@Override
		public Double toBasic(Double in) {
			return in;
		}
		
		@Override
		public Double fromBasic(Double in) {
			return in;
		}
	};
}
