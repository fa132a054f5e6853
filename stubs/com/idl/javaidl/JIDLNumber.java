package com.idl.javaidl;

/**
 * Stand-in for IDL's Java bridge: an IDL scalar number handed to Java.
 */
public interface JIDLNumber
{
	int intValue();

	double doubleValue();
}
