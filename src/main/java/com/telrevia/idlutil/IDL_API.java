package com.telrevia.idlutil;

import com.idl.javaidl.JIDLObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out IDL bridges by name. A name names one IDL session: asking again for the same name
 * gives the same bridge, with the variables and restored procedures it already holds.
 */
public class IDL_API
{
	private static Map<String, JIDLObject> bridges = new HashMap<String, JIDLObject>();

	public static synchronized JIDLObject getNamedBridge(String name)
	{
		JIDLObject bridge = bridges.get(name);
		if (bridge == null)
		{
			bridge = new JIDLObject(name);
			bridges.put(name, bridge);
		}
		return bridge;
	}
}
