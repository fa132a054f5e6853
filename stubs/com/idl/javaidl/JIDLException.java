package com.idl.javaidl;

/**
 * Stand-in for IDL's Java bridge: an error raised by the IDL session (unchecked, as in the bridge).
 */
public class JIDLException extends RuntimeException
{
	public JIDLException(String message)
	{
		super(message);
	}
}
