package com.idl.javaidl;

/**
 * Stand-in for IDL's Java bridge: an IDL byte scalar, also IDL's boolean answer (0 false, else true).
 */
public class JIDLByte implements JIDLNumber
{
	private byte value;

	public JIDLByte(byte value)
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
