package com.telrevia.cleanup;

import com.telrevia.heliokb.util.WebFileReader;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 *
 * Cleanup of the last events directories.
 * 
 * Writes a script removing directories between MINDAY and MAXDAY
 * that are not linked from the publicly accessible archive list
 * but fall on a day that has a linked entry.
 *
 */
public class CleanExtraLastEvents {

	public static final String DESTSCRIPT = "/sanhome/jdoe/CleanupLastEventsScript";
	/**
	 * MINDAY and MAXDAY are 8-digit yyyyMMdd strings compared as text against directory names.
	 */
	public static final String MINDAY = "20171112";
	public static final String MAXDAY = "20251130";
	
	/**
	 * Returns the last path segment before "/index.html" on each matching line. For example,
	 * ".../last_events_20240914_1200/index.html" gives "last_events_20240914_1200". Only the first
	 * occurrence on a line is taken.
	 */
	public List<String> getLinkedFromArchivePage() throws IOException {
		List<String> results = new ArrayList<String>();
		
		BufferedReader read = WebFileReader.getFileReader("https://www.solar-archive.example/solarsoft/latest_events_archive.html");
		try {
		
		while (true) {
			String line = read.readLine();
			if (line == null) {
				break;
			}
					
			// webpage looks like this:
			// <li><a href="/solarsoft/last_events_20240914_1200/index.html">14 Sep 2024 noon</a></li>
			
			// two variations:
			// href="/solarsoft/last_events_20240909_1200mod/index.html"
			// and
			// href="/solarsoft/last_events_20240921_1200_met/index.html"
			
			if (line.contains("/index.html")) {
				int endInd = line.indexOf("/index.html");
				String part = line.substring(0, endInd);
				
				if (part.contains("/")) {
					String lastE = part.substring(part.lastIndexOf("/") + 1);
					results.add(lastE);
				}
				
			}
		}
		
		}
		finally {
			read.close();
		}
		
		return results;
	}
	
	public static void main(String[] argv) throws ParseException, IOException {
		HCRConsts.initDateFormats();
		
		CleanExtraLastEvents clean = new CleanExtraLastEvents();
		
		clean.goNotOnWebpage("/ariel/triton2/ssw_backup/ssw/last_events-2025/");
		
	}
	
	private class LastEventsFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			
			// 25 characters is exactly "last_events_" (12) plus "yyyyMMdd_HHmm" (13). The "mod"
			// and "_met" variants, and any name with a dot, never pass.
			if (name.startsWith("last_events_") &&  name.length() == 25 && !name.contains(".")) {
				return true;
			}
			
			return false;
		}
		
	}
	
	/**
	 * For each dir like "last_events_yyyyMMdd_HHmm" within the thresholds,
	 * keep it if it is linked from the webpage; otherwise mark it for removal
	 * when its day prefix, e.g. "last_events_20250626", matches the day
	 * prefix of a linked entry.
	 * 
	 * @param rootPath directory holding all records
	 * @throws IOException 
	 */
	private void goNotOnWebpage(String rootPath) throws IOException {

		List<String> keepers = this.getLinkedFromArchivePage();
		List<String> keepersDayFormat = new ArrayList<String>();
		
		TreeSet<String> rmCmds = new TreeSet<String>();
		for (String k : keepers) {
			try {
				// Cuts at the last underscore, so "last_events_20240914_1200" becomes
				// "last_events_20240914". For a "_met" entry only the "_met" is cut, so it matches
				// no directory's day. An entry with no underscore throws and is skipped.
				String bit = k.substring(0, k.lastIndexOf("_"));
				keepersDayFormat.add(bit);
			}
			catch (Exception ex) {
			}
		}
		
		System.out.println("all keepers: ");
		for (String k : keepers) {
			System.out.println(k);
		}
		
		TreeSet<String> linkedKeepers = new TreeSet<String>();
		
		File parent = new File(rootPath);
		
		String[] allLEDirs = parent.list(new LastEventsFilter());
		
		System.out.println("considering " + allLEDirs.length);
		
		for (String s : allLEDirs) {
			// The key here is "yyyyMMdd_HHmm", not just the day. "20171112_0000" is greater than
			// MINDAY, so that day is included. "20251130_1200" is greater than MAXDAY, so MAXDAY's
			// own directories are skipped here.
			String key = s.replace("last_events_", "");
			
			if (key.compareTo(MINDAY) < 0) {
				System.out.println("skipping " + s + " because too early for thresholds");
				continue;
			}
			
			if (key.compareTo(MAXDAY) > 0) {
				System.out.println("skipping " + s + " because too recent for thresholds");
				continue;
			}
			
			// A directory is kept only when its exact name is linked.
			if (keepers.contains(s)) {
				System.out.println("would keep linked " + s);
				linkedKeepers.add("would keep linked " + s);
			}
			else {
				
				// check if this is on the same day as a keeper
				
				try {
					String bit = s.substring(0, s.lastIndexOf("_"));
					
					// An unlinked directory is removed only when some linked entry falls on the
					// same day. Days with no linked entry are left untouched.
					if (keepersDayFormat.contains(bit)) {
						String absPathRm = rootPath + File.separator + s;
						System.out.println("would erase " + absPathRm);
						rmCmds.add("rm -rfv " + absPathRm);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
				
		}
		
		
		System.out.println("would erase " + rmCmds.size());
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(DESTSCRIPT));
		
		for (String r : rmCmds) {
			bw.write(r + "\n");
		}
		
		bw.close();
		
		// Nothing is removed by this class. The script must be run separately.
		Runtime.getRuntime().exec("chmod 755 " + DESTSCRIPT);
		System.out.println("ready to run " + DESTSCRIPT);
		
		for (String s : linkedKeepers) {
			System.out.println(s);
		}
			
		System.out.println("total of " + linkedKeepers.size() + " to keep in this set");
		
		
		System.err.println("ready to run " + DESTSCRIPT);
	}
	
	
	
	/**
	 * Group the records by day and, for each day, keep only the one
	 * closest to 12:00; the others are written to the removal script.
	 * 
	 * @param rootPath of all records
	 * 
	 * @throws ParseException if parse issue on anything
	 */
	private void go(String rootPath) throws ParseException, IOException {		
		// requested time of 12:00PM on the specific day, we will have
		// prior to this or after this (or nothing)

		Map<String, TreeMap<Date, String>> dayMap = new TreeMap<String, TreeMap<Date, String>>();
		
		File parent = new File(rootPath);
		
		String[] allLEDirs = parent.list(new LastEventsFilter());
		
		for (String s : allLEDirs) {
			System.out.println(s);
			String datePath = s.replace("last_events_", "");
			// The first 8 characters are the yyyyMMdd day that groups the records. Unlike
			// goNotOnWebpage, MAXDAY's own day is included here.
			String key = datePath.substring(0, 8);
			
			if (key.compareTo(MINDAY) < 0) {
				continue;
			}
			
			if (key.compareTo(MAXDAY) > 0) {
				continue;
			}
			
			try {
				// A name that fails to parse is reported and placed in no day group, so it is
				// never written to the removal script.
				Date time = HCRConsts.samCmdFormat.parse(datePath);
				if (!dayMap.containsKey(key)){
					dayMap.put(key, new TreeMap<Date, String>());
				}
				dayMap.get(key).put(time, s);
			}
			catch (Exception parseIssue) {
				System.err.println("parse exception on: " + datePath);
			}

		}
		

		BufferedWriter bw = new BufferedWriter(new FileWriter(DESTSCRIPT));
		
		// now go and check each and cleanup:
		for (String key : dayMap.keySet()) {
			// The target is noon of that day, for example "20250626" becomes "20250626_1200". It
			// is built in the same form as the directory names.
			String dummyParse = key + "_1200";
			Date goalTime = HCRConsts.samCmdFormat.parse(dummyParse);
			
			TreeMap<Date, String> poss = dayMap.get(key);
			
			if (poss.isEmpty()) {
				continue;
			}
			
			Map.Entry<Date, String> first = poss.firstEntry();
			String bestName = first.getValue();
			// Scanning starts from the earliest time, and only a strictly smaller distance
			// replaces the best. On a tie, such as 11:00 and 13:00, the earlier record is kept.
			long bestScore = Math.abs(first.getKey().getTime() - goalTime.getTime());
			
			for (Date keyDate : poss.keySet()) {
				long curScore = Math.abs(keyDate.getTime() - goalTime.getTime());
				if (curScore < bestScore) {
					bestScore = curScore;
					bestName = poss.get(keyDate);
				}
			}
			
			System.out.println("would keep: " + bestName);
			
			// now loop the others and remove:
			for (String v : poss.values()) {
				// Every other record on that day goes to the script, leaving exactly one per day.
				if (!bestName.equals(v)) {
					System.out.println("would erase " + v);
					bw.write("rm -rfv " + rootPath + File.separator + v + "\n");
				}
			}
		}
		
		bw.close();
		
		Runtime.getRuntime().exec("chmod 755 " + DESTSCRIPT);
		System.out.println("ready to run " + DESTSCRIPT);
		System.err.println("ready to run " + DESTSCRIPT);
	}
	
	
}
