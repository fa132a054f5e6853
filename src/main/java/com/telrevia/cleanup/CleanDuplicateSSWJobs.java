/*
 * Runs two independent steps. First it finds request files in a directory whose first lines are
 * identical, keeps the one whose file name sorts highest, prints the others, and deletes them only
 * when asked. It then lists what remains. Second it queries the cleanup table and prints a copy
 * command for each unfixed jobid so those jobs can be requeued.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;
import com.telrevia.heliokb.util.migrate.SSWRequestStruct;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Scan the queue or similar directory of SSW field-format requests and 
 * remove duplicates, keeping only the request with the highest jobid.
 *
 */
public class CleanDuplicateSSWJobs {

	
	/**
	 * @param args directory and "true" to really delete
	 */
	public static void main(String[] args) {
		// Deletion is off by default. Exactly two arguments are needed to change the directory,
		// and only a second argument of "true" (in any case) turns deletion on.
		boolean reallyDel = false;
		
		String dir = "/Users/jdoe/LocalSSWQueue/SSWLEAll";
		
		if (args.length == 2) {
			dir = args[0];
			
			if (args[1].equalsIgnoreCase("true")) {
				reallyDel = true;
			}
		}
		
		go(dir, reallyDel);
		
		try {
			printRequeueCommandsSSWLE();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Prints the current jobids after ssw_service_250522 that are marked
	 * bad_not_xsan and were not fixed, with a copy command for each so
	 * the job contents can be requeued.
	 * 
	 * @throws SQLException
	 */
	private static void printRequeueCommandsSSWLE() throws SQLException {
		Statement hcr = HCRConsts.connectHCR().createStatement();
		
		System.out.println("checking all with bad XSAN after bookmark:");

		// Both conditions compare text: bad_not_xsan against 'true', and current_jobid ordered as
		// a string.
		String query = "select * from sswle_cleanup_table " + 
				" where bad_not_xsan = 'true' and current_jobid > 'ssw_service_250522'";
		
		System.out.println(query);
		
		ResultSet rs = hcr.executeQuery(query);
		
		List<String> copyCommands = new ArrayList<String>();
		
		while (rs.next()) {
			String jobid = rs.getString("current_jobid");
			System.out.println("on jobid " + jobid);
			// JDBC getBoolean returns false for SQL NULL, so rows with no good_after_fix value
			// also get a copy command.
			Boolean fixed = rs.getBoolean("good_after_fix");
			if (!fixed) {
				System.out.println("found false");
				copyCommands.add("cp /Users/jdoe/LocalSSWQueue/queue/finished/" + 
						jobid + " /sanhome/jdoe/StagingRedoSSWLE/");
			}
			
			if (fixed) {
				System.out.println("found fixed=true");
			}
		}
		
		rs.close();
		
		// The header and commands are printed only when at least one row was unfixed.
		if (copyCommands.size() > 0) {
			System.out.println("on xfer.example:  ");
			
			for (String c : copyCommands) {
				System.out.println(c);
			}
		}
		
	}

	public static void go(String directory, boolean reallyDelete) {
		
		// Maps a file's first line to the file name currently kept for that content.
		Map<String, String> contentsToJobid = new HashMap<String, String>();
		
		File dir = new File(directory);
		String[] candidates = dir.list(new SSWRequestFilter());
		
		System.out.println("checking total of " + candidates.length + " job requests for duplicates");
		
		List<String> duplicatesPrune = new ArrayList<String>();
		
		for (String c : candidates) {
			String absPath = directory + File.separator + c;
			
			try {
				BufferedReader read = new BufferedReader(new FileReader(absPath));
				// Only the first line is compared, so files that differ only in later lines count
				// as duplicates. An empty file reads as null and is skipped.
				String contents = read.readLine();
				
				read.close();
				
				if (contents != null) {
					
					if (contentsToJobid.containsKey(contents)) {
						String otherJobid = contentsToJobid.get(contents);
						
						System.out.println("exact match between " + c + " - " + otherJobid);
						
						
						// File names compare as strings. For example, "ssw_service_250600" against
						// "ssw_service_250522" is equal up to "ssw_service_250", then '6' > '5',
						// so the first file is kept and the second is pruned.
						if (c.compareTo(otherJobid) > 0) {
							// this request has the later jobid, keep it and prune the other
							contentsToJobid.put(contents, c);
							
							duplicatesPrune.add(otherJobid);
						}
						else {
							// The current name sorts no higher than the kept one, so it is pruned
							// and the map keeps its entry.
							duplicatesPrune.add(c);
						}
						
					}
					else {
						contentsToJobid.put(contents, c);
					}
				}
				
			} catch (IOException ioe) {
				// A file that cannot be read never enters the map, so it is never pruned.
				System.err.println("choke on " + absPath);
				
				continue;
			}
			
		}
		
		System.out.println("found total of " + duplicatesPrune.size());
		System.out.println("all duplicate ones:");
		
		for (String d : duplicatesPrune) {
			System.out.println(d);
			
			// Without reallyDelete, the duplicates are only printed.
			if (reallyDelete) {
				File riddance = new File(directory + File.separator + d);
				riddance.delete();
			}
		}

		System.out.println("found total of " + duplicatesPrune.size());
		
		// let's check:
		
		String[] remainingCandidates = dir.list(new SSWRequestFilter());
		// The directory is listed again after deletion, so a dry run still shows the duplicates
		// here.
		for (String rc : remainingCandidates) {
			String absPath = directory + File.separator + rc;
			try {
				BufferedReader read = new BufferedReader(new FileReader(absPath));
				String contents = read.readLine();
				
				read.close();
				
				if (contents != null) {
					// The file name is passed along with the contents so that each survivor can be
					// printed unescaped.
					SSWRequestStruct req = GenUtil.parseRequestContentsString(contents, rc);
					System.out.println(rc + " :    " + req.unescapedFullContents());
					
				}
				
				
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
			
		}
		
	}
	
	
	
}
