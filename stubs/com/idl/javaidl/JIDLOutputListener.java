package com.idl.javaidl;

/**
 * Stand-in for IDL's Java bridge: receives the output lines of a bridge's IDL session.
 */
public interface JIDLOutputListener
{
	void IDLoutput(JIDLObjectI idlObject, String output);
}
