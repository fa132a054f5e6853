package com.telrevia.heliokb.ingest;

/**
 * Thrown when a VOEvent cannot be read or one of its values breaks the VOEvent spec.
 */
public class InvalidXmlException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidXmlException(String message) {
		super(message);
	}
}
