/*
 * Sorts and purges failed event uploads kept on disk as pairs: an event file "X.xml" and its error
 * file "X.error.txt", which the methods pair by swapping one suffix for the other. The
 * command-line entry either summarises the error files in a directory or, in cron mode, deletes
 * pairs whose first error line matches known harmless messages, restricted per file-name prefix,
 * and then summarises what is left. When the directory name contains "Revisions", it switches the
 * shared static lists to their revision variants. It also adds a date-bounded purge and an
 * obsolescence check through HERUploader. Directory paths are joined to file names by plain
 * concatenation, so they must end with a separator.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.EventStatus;
import com.telrevia.GenUtil;
import com.telrevia.HERUploader;
import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.KBVOEventImporter2;
import com.telrevia.heliokb.util.FlexibleDateParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

public class UploadErrorSorter {
	public final static String BASEDIR1 = "/sanhome/heruser/FailedUploads/";
	public final static String BASEDIR2 = "/sanhome/heruser/FailedRevisions/";
	public final static String RETRYDIR = "/Users/heruser/UploadRetries/";
	public final static String BASEDIRSDOWWW = "/logs/her/FailedUploads/";
	public final static String BASEDIRSANHOME = "/sanhome/heruser/FailedUploads/";
	
	public final static String BADFLAG = "Required attribute";
	
	// file-name prefixes whose failed uploads are purged when they carry a boring error
	public final static String [] BORING_IVORN_SEGS_UPLOAD = { 
										"AR_NOAASWPCObserver",
										"Reserved",
										"FL_SECstandard",
										"FL_SWPC",
										"CE_CACTus",
										"AR_SolarMonitorActiveRegionTracker"
										};
	
	public final static String[] BORING_ERROR_MESSAGES_UPLOAD = {
										"violates check constraint \"enforce_start_before_end\"", 
										"Event exists in DB under different IVORN",
										"already exists.  Did you mean to supersede?",
										"ERROR: duplicate key value violates unique constraint \"voevents_general_unique_key\""
										};

	public final static String[] REALLY_BORING_ERROR_MESSAGES = {
				"Event exists in DB under different IVORN",
				"SQL error while deactivating previous events: ERROR: duplicate key value violates unique constraint"
	};

	public final static String[] BORING_IVORN_SEGS_REVISE = {
							"FL_SECstandard",
							"CE_CACTus",
							"FL_SWPC"};

	public final static String[] BORING_ERROR_MESSAGES_REVISE = {
			"violates check constraint \"enforce_start_before_end\"", 
			"Event exists in DB under different IVORN",
			"already exists.  Did you mean to supersede?",
			"duplicate key value violates unique constraint \"voevents_general_unique_key",
			"SQL error while deactivating previous events: ERROR: duplicate key value violates unique constraint"
			};

	public final static String[] BORING_STEAL_MESSAGE = {
		"jdoe_user not allowed to revise it"		
	};
	
	public final static String BORING_STEAL_DATESTR = "2020-05-01 00:00:00";
	/**
	 * Cutoff in epoch milliseconds, parsed from BORING_STEAL_DATESTR in the constructor; in
	 * date-bounded purges, only error files last modified at or before it are considered.
	 */
	private long BORING_STEAL_DATE;
	
	
	/**
	 * Not final because main swaps these to the revision lists when the purge directory is a
	 * revisions directory; they default to the upload lists.
	 */
	public static String [] BORING_IVORN_SEGS = BORING_IVORN_SEGS_UPLOAD;
	public static String[] BORING_ERROR_MESSAGES = BORING_ERROR_MESSAGES_UPLOAD;
	public final static String ERROR_FLAG =  "Event exists in DB under different IVORN";
	
	public UploadErrorSorter() {
		Date temp = FlexibleDateParser.parse(BORING_STEAL_DATESTR);
		BORING_STEAL_DATE = temp.getTime();
	}
	
	/**
	 * With no arguments, lists the errors in a directory chosen by the local host name and exits.
	 * With "sdowwwcron" as first argument, purges harmless failures from the default directory or
	 * the one given as second argument, then lists what remains. Any other first argument does
	 * nothing.
	 */
	public static void main(String[] args) {
		UploadErrorSorter sorter = new UploadErrorSorter();
		if (args.length == 0) {
			try {
				String host = InetAddress.getLocalHost().getHostName();
				if (host.equals("devhost.example")) {
					sorter.listErrors("/Users/heruser/FailedUploads/",null);
				} else {
					sorter.listErrors(BASEDIRSANHOME,null);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.exit(0);
		}
		if (args[0].equalsIgnoreCase("sdowwwcron")) {
			boolean doDateCondition = false;
			String dirToPurge = BASEDIRSDOWWW;
			if (args.length == 2) {
				dirToPurge = args[1];
			}
			// Revisions directories use the revise lists and additionally get the date-bounded
			// purge of the steal message followed by the obsolete check.
			if (dirToPurge.contains("Revisions")) {
				// special behavior to revise failed revisions
				BORING_IVORN_SEGS = UploadErrorSorter.BORING_IVORN_SEGS_REVISE;
				BORING_ERROR_MESSAGES = UploadErrorSorter.BORING_ERROR_MESSAGES_REVISE;
				doDateCondition = true;
			}
			try {
				// Each prefix pass only touches event files whose names start with that prefix;
				// the empty-prefix pass after it applies the shorter list of really harmless
				// messages to every event file regardless of prefix.
				for(String ivornPart : BORING_IVORN_SEGS) {
					sorter.purgeThoseFailedUniqueness(dirToPurge, ivornPart, false,BORING_ERROR_MESSAGES,false);
				}
				sorter.purgeThoseFailedUniqueness(dirToPurge, "", false,REALLY_BORING_ERROR_MESSAGES ,false);
				if(doDateCondition) {
					sorter.purgeThoseFailedUniqueness(dirToPurge, "", false,BORING_STEAL_MESSAGE,true);
					sorter.doObsoleteCheck(dirToPurge);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Kept in its own try so the summary still prints when a purge pass threw.
			try {
				sorter.listErrors(dirToPurge,null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For each event file, asks HERUploader whether it is obsoleted and deletes the error file and
	 * the event file when the answer is OBSOLETE. Exceptions are caught per file, so one bad file
	 * does not stop the scan.
	 */
	private void doObsoleteCheck(String dirname) throws IOException, ParserConfigurationException,
		InvalidXmlException, SQLException, ParseException {
		HERUploader upload = new HERUploader();
		File dir = new File(dirname);
		FRMXmlFilter filter2 = new FRMXmlFilter("");		
		String[] contents2 = dir.list(filter2);
		int count = 0;
		for (String s : contents2) {
			try {
				String fullPath = dirname + s;
				String errorPath = fullPath.replace(".xml", ".error.txt");
				EventStatus stat = upload.checkForObsoletedByHEK(fullPath);
				if (stat == EventStatus.OBSOLETE) {
					System.out.println("will wipe " + fullPath + "  - " + errorPath + " for obsoleted by HEK");
					File f = new File(errorPath);
					f.delete();
					f = new File(fullPath);
					f.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Deletes error and event files with the given prefix, but only those last modified at least
	 * timeLag milliseconds before now, via the two-argument doDelete.
	 */
	private void purgeOld(String dirname, String frm_part) {
		long timeLag = 120960000L; // milliseconds
		System.out.println(dirname);
		FRMErrorFilter filter = new FRMErrorFilter(frm_part);
		File dir = new File(dirname);
		File[] contents = dir.listFiles(filter);
		doDelete(contents, timeLag);
		FRMXmlFilter filter2 = new FRMXmlFilter(frm_part);		
		File[] contents2 = dir.listFiles(filter2);
		doDelete(contents2,timeLag);
	}
	
	/**
	 * Same as purgeOld but with no age test: every matching error file and event file is deleted.
	 */
	private void purgeAll(String dirname, String frm_part) {
		System.out.println(dirname);
		FRMErrorFilter filter = new FRMErrorFilter(frm_part);
		File dir = new File(dirname);
		File[] contents = dir.listFiles(filter);
		doDelete(contents);
		FRMXmlFilter filter2 = new FRMXmlFilter(frm_part);		
		File[] contents2 = dir.listFiles(filter2);
		doDelete(contents2);
	}

	private void doDelete(File[] contents) {
		GenUtil.printTimestamp("Size of list: " + contents.length);
		int count = 0;
		for (File f : contents) {
			count++;
			if (count % 5000 == 0) {
				GenUtil.printTimestamp("deleted " + count);
			}
			f.delete();
		}
		
	}
	

	
	/**
	 * Compares each file's modification time with now minus the lag; a file exactly at the cutoff
	 * is deleted. The progress counter counts only deleted files, printing every 5000.
	 */
	private void doDelete(File[] contents, long timeLagMillis) {
		long cutoffTime = System.currentTimeMillis() - timeLagMillis;
		GenUtil.printTimestamp("Size of list: " + contents.length);
		int count = 0;
		for (File f : contents) {
			if (f.lastModified() <= cutoffTime) {
				count++;
				if (count % 5000 == 0) {
					GenUtil.printTimestamp("deleted " + count);
				}
				f.delete();
			}
		}
		
	}

	/**
	 * Deletes each event file with the given prefix, together with its error file, when the first
	 * line of the error file contains any of errorsToDo. With countOnly set, nothing is deleted
	 * and the loop does not stop after a match, so a file matching several messages is counted
	 * several times. A missing or unreadable error file throws inside the try, is printed, and the
	 * scan moves on.
	 */
	private void purgeThoseFailedUniqueness(String dirname, 
			String frm_part, 
			boolean countOnly,
			String [] errorsToDo, 
			boolean enforceBeforeDate) throws IOException {
		File dir = new File(dirname);
		FRMXmlFilter filter2 = new FRMXmlFilter(frm_part);		
		String[] contents2 = dir.list(filter2);
		int count = 0;
		int boringCount = 0;
		for (String s : contents2) {
			String fullPath = dirname + s;
			if (count % 100 == 0) {
				System.out.println(count);
				System.out.println(fullPath);
			}
			// String.replace swaps every ".xml" in the path, e.g. "FL_SWPC_7.xml" becomes
			// "FL_SWPC_7.error.txt".
			String errorPath = fullPath.replace(".xml", ".error.txt");
			// The date test needs the error file itself, so pairs without one are skipped; only
			// error files modified no later than BORING_STEAL_DATE go on to the message check.
			if (enforceBeforeDate) {
				File testF = new File(errorPath);
				if (!testF.exists()) {
					continue;
				}
				long date = testF.lastModified();
				if (date > BORING_STEAL_DATE)
					continue;
			}
			BufferedReader errRead = null;
			try {
				errRead = new BufferedReader(
						new FileReader(errorPath));
				String line = errRead.readLine();
				if (line != null) {
					boolean bypassDead = false;
					for (String boringFlag : errorsToDo) {
						// for FL_SWPC files the error line must mention FL_SWPC as well
						if (line.contains(boringFlag)
							&& ((frm_part.equals("FL_SWPC") && line.contains("FL_SWPC")) || 
								!frm_part.equals("FL_SWPC"))) {
							System.out.println("found boring message, would purge");
							System.out.println(fullPath);
							System.out.println(errorPath);
							File f1 = new File(fullPath);
							File f2 = new File(errorPath);
							if (!countOnly) {
								f1.delete();
								f2.delete();
								bypassDead = true; // skip further errors in this error file. no further attempts to delete
							}
							boringCount++;
						}
						if (bypassDead ) break;
					}
					// Advances only for error files that have a first line, so empty files and
					// files that fail to open do not move the progress print.
					count++;
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (errRead != null) {
					errRead.close();
				}
			}
		}
		System.out.println("of " + contents2.length + " events " + boringCount + " have boring messages");
	}

	/**
	 * Tallies directory entries by their first seven characters and prints each prefix with its
	 * count; a name shorter than seven characters makes substring throw.
	 */
	private void listAllPrefixes(String dirname) {
		int length = 7;
		File dir = new File(dirname);
		String [] allNames = dir.list();
		HashMap<String,Integer> distinct = new HashMap<String,Integer>();
		int count = 0;
		for (String name : allNames) {
			count++;
			String prefix = name.substring(0, length);
			if (distinct.containsKey(prefix)) {
				distinct.put(prefix, distinct.get(prefix) + 1);
			} else {
				distinct.put(prefix, 1);
			}
		}
		for (String dist : distinct.keySet()) {
			System.out.println(dist + ": " + distinct.get(dist));
		}
	}

	/**
	 * For each error file with the prefix whose trimmed first line contains error_flag, moves the
	 * matching event file to destdir through a shell mv command. It then either moves the error
	 * file there too or removes it with rm.
	 */
	public void moveParticularError(String dirname,
			String destdir, 
			String frm_part, String error_flag, boolean keepError) throws IOException {
		
		System.out.println(dirname);
		FRMErrorFilter filter = new FRMErrorFilter(frm_part);
		File dir = new File(dirname);
		File[] contents = dir.listFiles(filter);
		HashMap<String,Integer> resultMap = new HashMap<String,Integer>();
		String first = "";
		String last = "";
		long firstL = Long.MAX_VALUE;
		long lastL = Long.MIN_VALUE;
		for (File f : contents) {
			BufferedReader r = new BufferedReader(new FileReader(f));
			String error = r.readLine();
			String origError = error;
			r.close();
			error = trimError(error);
			if (error.contains(error_flag)) {
				String fullPath = f.getAbsolutePath();
				String xmlFullPath = f.getAbsolutePath().replace(".error.txt", ".xml");
				String mvCmd = "mv " + xmlFullPath + " " + destdir;
				GenUtil.runCmd(mvCmd);
				if (keepError) {
					String mvCmd2 = "mv " + fullPath + " " + destdir;
					GenUtil.runCmd(mvCmd2);
				} else {
					String delCmd = "rm  " + fullPath;
					GenUtil.runCmd(delCmd);
				}
			}
		}
	}
	
	/**
	 * Counts error files with the prefix by trimmed error text and prints each distinct error with
	 * its count. It then prints the oldest and newest error file by modification time. A null
	 * prefix is treated as empty, which matches every error file.
	 */
	public void listErrors(String dirname, String frm_part) throws IOException {
		System.out.println(dirname);
		File dir = new File(dirname);
		if (frm_part == null) {
			frm_part = "";
		}
		FRMErrorFilter filter = new FRMErrorFilter(frm_part);

		File[] contents = dir.listFiles(filter);
		System.out.println("done with the list");
		Map<String,Integer> resultMap = new HashMap<String,Integer>();
		String first = "";
		String last = "";
		long firstL = Long.MAX_VALUE;
		long lastL = Long.MIN_VALUE;
		int count = 0;
		for (File f : contents) {
			count++;
			if (count % 10000 == 0) {
				System.out.println(GenUtil.getNowUTC().getTime() + " - " + count);
			}
			BufferedReader r = new BufferedReader(new FileReader(f));
			String error = r.readLine();
			// An empty error file has nothing to count and is reported on stderr instead.
			if (error == null) {
				System.err.println("can't digest error in " + f.getAbsolutePath());
				r.close();
				continue;
			}
			// With an empty prefix every line contains it, so any first line ending in ".xml" is
			// taken as the file-name header.
			if(error.contains(frm_part) && error.endsWith(".xml")) {
				// first line names the file, the error follows
				error = r.readLine();
			}
			r.close();
			error = trimError(error);
			// Error texts shorter than 22 characters are echoed as a cp command for their error
			// file.
			if (error.length() < 22) {
				System.out.println("cp " + f.getAbsolutePath() + " .");
			}
			if (resultMap.containsKey(error)) {
				resultMap.put(error, resultMap.get(error) + 1);
			} else {
				resultMap.put(error, 1);
			}
			// If no files match, first and last stay empty and the printed dates come from
			// Long.MAX_VALUE and Long.MIN_VALUE.
			if (f.lastModified() < firstL) {
				firstL = f.lastModified();
				first = f.getCanonicalPath();
			}
			if (f.lastModified() > lastL) {
				last = f.getCanonicalPath();
				lastL = f.lastModified();
			}
		}
		for (String error : resultMap.keySet()) {
			System.out.println(error + " :::: " + resultMap.get(error));
		}
		System.out.println("Earliest: " + first + "  - " + new Date(firstL));
		System.out.println("Latest: " + last + " - " + new Date(lastL));
	}
	
	/**
	 * Cuts off the text after the last colon when the line has two or more colons, so errors
	 * differing only in that tail share one key. For example, "a: b: c" has colons at 1 and 4, so
	 * it becomes "a: b". Lines with zero or one colon are kept whole, and null becomes "".
	 */
	private String trimError(String error) {
		if (error == null) {
			return "";
		}
		int index1 = error.indexOf(":");
		int index2 = error.lastIndexOf(":");
		if (index1 != index2) {
			error = error.substring(0,index2);
		}
		return error;
	}

	/**
	 * Accepts names that start with the prefix, matched case-sensitively, and end in "error.txt"
	 * in any case, so both "x.error.txt" and "x-ERROR.TXT" pass.
	 */
	private class FRMErrorFilter implements FilenameFilter {
		private String frm_start;
		public FRMErrorFilter(String frm_start) {
			this.frm_start = frm_start;
		}
		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith(frm_start) && 
				name.toLowerCase().endsWith("error.txt");
		}
	}

	/**
	 * Unlike FRMErrorFilter, the prefix is compared case-insensitively while the ".xml" suffix is
	 * case-sensitive; an empty prefix accepts every ".xml" name.
	 */
	private class FRMXmlFilter implements FilenameFilter {
		private String frm_start;
		public FRMXmlFilter(String frm_start) {
			this.frm_start = frm_start;

		}
		@Override
		public boolean accept(File dir, String name) {
			if (name.toLowerCase().startsWith(frm_start.toLowerCase()) 
					&& name.endsWith(".xml")) {
				return true;
			}
			return false;
		}
	}
		
	/**
	 * Prints each event file with the prefix that has no line containing "Why expires"; reading a
	 * file stops at the first such line.
	 */
	private void checkForNonExpired(String dirname, String prefix) throws IOException {
		System.out.println(dirname);
		FRMXmlFilter filter = new FRMXmlFilter(prefix);
		File dir = new File(dirname);
		File[] contents = dir.listFiles(filter);
		HashMap<String,Integer> resultMap = new HashMap<String,Integer>();
		for (File f : contents) {
			boolean noExpires = true;
			BufferedReader r = new BufferedReader(new FileReader(f));
			while (true) {
				String line = r.readLine();
				if (line == null) {
					break;
				}
				if (line.contains("Why expires")) {
					noExpires = false;
					break;
				}
			}
			r.close();
			if (noExpires) {
				System.out.println("event sans expires: " + f.getCanonicalPath());
			}
		}
	}
	
	/**
	 * Re-imports every event file as the user named by the USER environment variable. Files that
	 * now import, or fail only because the event already exists, get rm commands for themselves
	 * and their error file. The commands are only printed, with names relative to dirname, so they
	 * must be run from inside that directory; nothing is deleted here.
	 */
	private void diagnoseIntermittmentFailues(String dirname) throws IOException {
		List<String> rmCmds = new ArrayList<String>();
		File dir = new File(dirname);
		FRMXmlFilter filter2 = new FRMXmlFilter("");		
		String[] contents2 = dir.list(filter2);
		int count = 0;
		KBVOEventImporter2 kbvoei = new KBVOEventImporter2();
		for (String s : contents2) {
			count++;
			String fullPath = dirname + s;
			if (count % 100 == 0) {
				System.out.println(count);
				System.out.println(fullPath);
			}
			String localErrorPath = s.replace(".xml", ".error.txt");
			boolean	deleteBecauseWentThrough = false;
			boolean deleteBecauseNowDup = false;
			try {
				kbvoei.importFile(new File(fullPath),
						System.getenv("USER"));
				deleteBecauseWentThrough = true;
			} catch (Exception e) {
				if (e.getMessage().contains("Event exists in DB under different IVORN")) {
					deleteBecauseNowDup = true;
				} else if (e.getMessage().contains("already exists.  Did you mean to supersede?")) {
					deleteBecauseNowDup = true;
				} else {
					e.printStackTrace();
				}
			} 
			if (deleteBecauseWentThrough || deleteBecauseNowDup) {
				rmCmds.add("rm \"" + s + "\"");
				rmCmds.add("rm \"" + localErrorPath + "\"");
			}
		}
		System.out.println("\n\n\nPurgeCommands\n\n\n");
		for (String s : rmCmds) {
			System.out.println(s);
		}
	}
}
