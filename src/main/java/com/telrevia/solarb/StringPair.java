package com.telrevia.solarb;

/**
 * A param's name and value.
 */
public class StringPair {
	public String name;
	public String value;

	public StringPair(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
