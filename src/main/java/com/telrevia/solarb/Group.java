package com.telrevia.solarb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One named parameter group of a VOEvent: its name, the tag path it was read at (stored in
 * groups.nesting) and its params by name, in the order they were added.
 */
public class Group {
	public String name;
	public String nesting;
	public Map<String, String> params = new LinkedHashMap<String, String>();

	public Group(String name) {
		this(name, null);
	}

	public Group(String name, String path) {
		this.name = name;
		this.nesting = path;
	}

	public void addParam(StringPair pair) {
		params.put(pair.name, pair.value);
	}
}
