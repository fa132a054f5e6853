package com.idl.javaidl;

/**
 * Stand-in for IDL's Java bridge: an IDL int-sized integer scalar.
 */
public class JIDLInteger implements JIDLNumber
{
	private int value;

	public JIDLInteger(int value)
	{
		this.value = value;
	}

	public int intValue()
	{
		return value;
	}

	public double doubleValue()
	{
		return value;
	}

	public String toString()
	{
		return "" + value;
	}
}
