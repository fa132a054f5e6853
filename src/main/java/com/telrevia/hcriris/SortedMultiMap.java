package com.telrevia.hcriris;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Keys in sorted order (a null key is kept as "null"), each with every value put under it. toString gives one line per key with
 * its count of values.
 */
public class SortedMultiMap {
	private TreeMap<String, List<String>> map = new TreeMap<String, List<String>>();

	public void put(String key, String value) {
		key = String.valueOf(key);
		List<String> vals = map.get(key);
		if (vals == null) {
			vals = new ArrayList<String>();
			map.put(key, vals);
		}
		vals.add(value);
	}

	@Override
	public String toString() {
		String out = "";
		for (String key : map.keySet()) {
			out += key + ": " + map.get(key).size() + "\n";
		}
		return out;
	}
}
