package com.idl.javaidl;

/**
 * Stand-in for IDL's Java bridge: an IDL string scalar.
 */
public class JIDLString
{
	private String value;

	public JIDLString(String value)
	{
		this.value = value;
	}

	public String stringValue()
	{
		return value;
	}

	public String toString()
	{
		return value;
	}
}
