package com.telrevia.solarb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Column = value conditions on a voevents listing. getString gives them as SQL to append after a
 * WHERE clause, each starting with " AND ", with the column quoted for "pgsql" and bare for "mysql".
 */
public class Filters {
	public Map<String, String> values = new LinkedHashMap<String, String>();

	public String getString(String database) {
		String s = "";
		for (String col : values.keySet()) {
			String val = values.get(col).replaceAll("'", "''");
			if (database.equalsIgnoreCase("pgsql"))
				s += " AND \"" + col + "\" = '" + val + "'";
			else
				s += " AND " + col + " = '" + val + "'";
		}
		return s;
	}
}
