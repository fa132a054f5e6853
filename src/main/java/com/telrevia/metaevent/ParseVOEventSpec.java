package com.telrevia.metaevent;

import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.WebFileReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the VOEvent spec (Constants.getSpecFileURL) into allmap: one list per spec column, keyed by
 * the column's header ("Parameter", "VOTranslation", "R/O", "VOParamType", an event type such as
 * "AR", ...), with one entry per parameter row. In the event type columns (between "Dimensions" and
 * "Source") the spec's 9 becomes "r" (required) and 5 becomes "o" (optional).
 */
public class ParseVOEventSpec {

	public Map<String, ArrayList<String>> allmap = new HashMap<String, ArrayList<String>>();

	public void processSpec() {
		try (BufferedReader br = WebFileReader.getFileReader(Constants.getSpecFileURL())) {
			String[] header = null;
			int eventListStart = 0;
			int eventListEnd = -1;
			String ln;
			while ((ln = br.readLine()) != null) {
				String[] cols = ln.split(",", -1);
				if (header == null) {
					if (!cols[0].equals("Parameter"))
						continue;
					header = cols;
					for (int i = 0; i < header.length; i++) {
						allmap.put(header[i], new ArrayList<String>());
						if (header[i].equals("Dimensions"))
							eventListStart = i + 1;
						else if (header[i].equals("Source"))
							eventListEnd = i - 1;
					}
					continue;
				}
				if (cols[0].length() == 0 || cols[0].equals("Full_Name"))
					continue;
				for (int i = 0; i < header.length; i++) {
					String val = i < cols.length ? cols[i].trim() : "";
					if (i >= eventListStart && i <= eventListEnd) {
						if (val.equals("9"))
							val = "r";
						else if (val.equals("5"))
							val = "o";
					}
					allmap.get(header[i]).add(val);
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
