/*
 * Holds one attribute's name and type. Two attributes are equal only when both name and type
 * match.
 */
package com.telrevia.heliokb.util;

/**
 * One attribute of the VOEvent spec: its name and type.
 */
public class Attribute {

	private String name;
	private String type;

	public Attribute(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Attribute))
			return false;
		Attribute a = (Attribute) o;
		return name.equals(a.name) && type.equals(a.type);
	}

	@Override
	public int hashCode() {
		// Hashes the name alone, which agrees with equals because equal attributes share a name;
		// attributes that differ only in type share a hash.
		return name.hashCode();
	}
}
