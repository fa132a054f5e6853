package com.telrevia.heliokb.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the VOEvent mapping file: lines "versionName,attribute,path" (blank lines and lines
 * starting with # are skipped), giving the XML path of each attribute in each VOEvent version.
 */
public class VOEventMappingReader {

	private HashMap<String, String> paths = new HashMap<String, String>();

	public VOEventMappingReader(BufferedReader br) throws IOException {
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] cols = line.split(",", 3);
			if (cols.length == 3)
				paths.put(cols[0].trim() + "." + cols[1].trim().toLowerCase(), cols[2].trim());
		}
	}

	/**
	 * The path of key (any case) in the given version, or null if the mapping has none.
	 */
	public String attrToPath(String versionName, String key) {
		return paths.get(versionName + "." + key.toLowerCase());
	}
}
