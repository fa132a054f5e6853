package com.idl.javaidl;

/**
 * Stand-in for IDL's Java bridge (javaidlb.jar), which needs an IDL installation: the interface
 * of a bridge object, as handed to output listeners.
 */
public interface JIDLObjectI
{
	void executeString(String cmd);

	Object getIDLVariable(String name);

	void setIDLVariable(String name, Object value);
}
