package com.idl.javaidl;

/**
 * Stand-in for IDL's Java bridge: an IDL short-sized integer scalar.
 */
public class JIDLShort implements JIDLNumber
{
	private short value;

	public JIDLShort(short value)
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

	public boolean booleanValue()
	{
		return value != 0;
	}

	public String toString()
	{
		return "" + value;
	}
}
