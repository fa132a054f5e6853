package com.telrevia.heliokb.util.units;

/**
 * Thrown for a unit a physical quantity does not know.
 */
public class InvalidUnitException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidUnitException(String message) {
		super(message);
	}
}
