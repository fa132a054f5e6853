package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * The Hinode level1hao folders known to crash, kept in the list of erases not worth redoing.
 */
public class SortHinodeErases {

	public static final String ERASE_LIST = "/Users/exampleuser/workspace/IRIS_RPTSVNDoc/ForEraseNotWorthRedoing.txt";

	/**
	 * Every level1hao path named in ERASE_LIST, with a trailing ";" dropped.
	 */
	public static Set<String> getKnownBadLines() throws IOException {
		Set<String> retval = new TreeSet<String>();
		BufferedReader read = new BufferedReader(new FileReader(ERASE_LIST));
		while (true) {
			String line = read.readLine();
			if (line == null) {
				break;
			}
			for (String p : GenUtil.whitespaceSplit(line)) {
				if (p.contains("/level1hao/")) {
					retval.add(p.replace(";", ""));
				}
			}
		}
		read.close();
		return retval;
	}

}
