package com.telrevia.cleanup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeSet;

/**
 * box cleanup utilities, not part of core bundle.
 *
 */
public class BoxCleanupUtils {

	
	/**
	 * look at the list of bad file names in BoxBadFiles112922.txt
	 * 
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		parseBadFilesList("/Users/jdoe/workspace/IRIS_RPTSVNDoc/BoxBadFiles112922.txt");
	
	
	}
	
	/**
	 * This method reads a list of file names. It collects a unique list of the
	 * prefix names of the lines if they exist.
	 * 
	 * It then prints out, for each three-part prefix, the rm command to remove
	 * the user's files in that top level subdirectory, since the subdirectories
	 * are unique to a request id.
	 * 
	 * 
	 * @param name file holding the list
	 * @throws IOException
	 */
	private static void parseBadFilesList(String name)
			throws IOException {

		TreeSet<String> prefixes = new TreeSet<String>();
		
		BufferedReader br = new BufferedReader(new FileReader(name));
		
		// The prefix is the text before this marker. Lines without the marker are ignored, and the
		// TreeSet drops repeated prefixes.
		String against = " (doej@";
		while (true) {
			String line = br.readLine();
			
			if (line == null) {
				break;
			}
			
			if (line.contains(against)) {
				String prefix = line.substring(0, line.indexOf(against));
				prefixes.add(prefix);
			}
			
		}
		
		br.close();
		
		// Sorted set, so a directory shared by many bad files gets a single rm command.
		TreeSet<String> rmCmds = new TreeSet<String>();
		
		for (String pre : prefixes) {
			System.out.println(pre);
			String[] parts = pre.split("/");
			// Only prefixes with exactly three slash-separated parts produce a command, and the
			// middle part names the directory. For example, "top/req123/file" gives directory
			// "req123".
			if (parts.length == 3) {
				
				String rmCmd = "rm -v " + parts[1] +
						File.separator + "*doej*"; 
						
				rmCmds.add(rmCmd);
			}
			
		}
		
		for (String r : rmCmds) {
			System.out.println(r);
		}
	}

}
