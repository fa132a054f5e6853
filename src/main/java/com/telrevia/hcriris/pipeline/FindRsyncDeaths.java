/*
 * Reads the rsync daemon log line by line, keeping for each bracketed process number the latest
 * line that opened an rsync session, and prints each timeout line beside that opening line.
 */
package com.telrevia.hcriris.pipeline;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;

/**
 * Scans an rsync daemon log for timeouts and prints each timeout line together
 * with the line that opened the same rsync process.
 */
public class FindRsyncDeaths {
	
	public static final String LOGFILE = "/sanhome/jdoe/rsync/rsyncd.log.20240502";
	
	private TreeMap<Integer, String> openRsyncLines;

	public static void main(String[] args) {
		FindRsyncDeaths finder = new FindRsyncDeaths();
		try {
			finder.go();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public void go() throws IOException {
// Reset on every go() call, so process numbers from an earlier run cannot pair with this log.
this.openRsyncLines = new TreeMap<Integer, String>();
		
		BufferedReader br = new BufferedReader(new FileReader(LOGFILE));
		
		while(true) {
			String line = br.readLine();
			if (line == null) break;
			
			if (line.contains("rsync on ")) {
				int pid = this.getProcessNum(line);
				// A reused process number overwrites its earlier opening line, so a timeout pairs
				// with the most recent opening.
				this.openRsyncLines.put(pid, line);
			}
			
			if (line.contains("timeout")) {
				int pid = this.getProcessNum(line);
				// Null when no opening line for this number came earlier, and then "null" is
				// printed.
				String startLine = this.openRsyncLines.get(pid);
				System.out.println("pair of open/error lines:");
				System.out.println(startLine + "\n" + line);		
			}
		}
		
		br.close();
	}
	
	public int getProcessNum(String rsyncLine) {
		//example line: 2024/04/06 21:05:56 [792237] rsync on SJI_2796_Mg_II_k_3p-slit_jp2/20140411/ from user@203.0.113.5 (203.0.113.5)
		int startIdx = rsyncLine.indexOf("[");
		int endIdx = rsyncLine.indexOf("]");
		if (startIdx > endIdx) System.err.println("bad line: " + rsyncLine);
		String pid = rsyncLine.substring(startIdx + 1, endIdx);
		try {
			// For "[792237]" this returns 792237; non-numeric text between the brackets gives -1,
			// which all such lines share as one key.
			return Integer.parseInt(pid);
		} catch (NumberFormatException pe) {
			return -1;
		}
	}

}
