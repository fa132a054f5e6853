package com.telrevia.hcriris.pipeline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * inspects all the results of counting rows left by HEK match jobs
 * to find jobs that are somehow bogus since this is an indicator something's wrong
 */
public class CheckHEKDBRowCounts {

	public static final String SRCDIR = "/Users/exampleuser/DesktopCron/HEKDB_Folder/";
	public static void main(String[] args) throws IOException {
		// listFiles gives null when SRCDIR is missing or unreadable, and the loop below then
		// throws.
		File [] allFiles = new File(SRCDIR).listFiles();
		TreeMap<Integer,List<String>> mapFiles = new TreeMap<Integer,List<String>>();
		for(File f : allFiles) {
			if(f.getName().startsWith("Activity")) {
				BufferedReader read = new BufferedReader(new FileReader(f));
				while(true) {
					String line = read.readLine();
					if(line == null) {
						break;
					}
					if(line.contains("rows")){
						// A line such as "(1234 rows)" becomes "1234". Any other line that merely
						// contains "rows" fails the parse below.
						String numPart = line.replace("(","").replace("rows)","").trim();
						try {
							int numLines = Integer.parseInt(numPart);
							if(!mapFiles.containsKey(numLines)) {
								mapFiles.put(numLines, new ArrayList<String>());
							}
							mapFiles.get(numLines).add(f.getAbsolutePath());
						} catch(Exception e) {
							System.err.println("barf on parsing " + f.getAbsolutePath());
						}
					}
				}
				read.close();
			}
		}
		int numFilesToPrint = 50;
		int numPrinted = 0;
		int threshKeepGoing = 60;
		// Highest row counts come first, since unusually large counts are the suspicious ones.
		for(int rowCount : mapFiles.descendingKeySet()) {
			List<String> filesWithRowCount = mapFiles.get(rowCount);
			for(String s : filesWithRowCount) {
				System.out.println(rowCount + ": " + s);
				numPrinted++;
			}
			// The check runs only after a whole group is printed, so every file sharing a count
			// appears together and the total can exceed 50.
			if(numPrinted >= numFilesToPrint && rowCount < threshKeepGoing) { //stop once enough are printed and the row count has dropped below the threshold
				break;
			}
		}
		System.out.println("extra print, done at " + new Date());
		
	}

}
