package com.idl.javaidl;

/**
 * Stand-in for IDL's Java bridge: an IDL array, holding the Java array (String[], float[],
 * double[] ...) it was made from.
 */
public class JIDLArray
{
	private Object array;

	public JIDLArray(Object array)
	{
		this.array = array;
	}

	public Object arrayValue()
	{
		return array;
	}

	public Object getValue()
	{
		return array;
	}
}
