package com.telrevia.solarb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The voevents columns to sort a listing by, in order, each true for descending.
 * sqlSortString gives them for an ORDER BY.
 */
public class SortOrder {
	public Map<String, Boolean> columns = new LinkedHashMap<String, Boolean>();

	public int size() {
		return columns.size();
	}

	public String sqlSortString() {
		String s = "";
		for (String col : columns.keySet()) {
			if (s.length() > 0)
				s += ", ";
			s += "\"" + col + "\"" + (columns.get(col) ? " DESC" : " ASC");
		}
		return s;
	}
}
