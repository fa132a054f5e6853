/*
 * Copies the newest version of each recently changed event XML file from an archive directory into
 * a holding directory, unless it matches the newest copy already there. Files are grouped by a
 * 17-character tag starting at gev_, and the greatest name in each group, in string order, counts
 * as the newest. For a tag already present at the destination, the diff output is read line by
 * line, and a copy is made only if some line is more than a diff marker or an ignored date tag.
 * Copies run through rsync one at a time, and older destination versions are afterwards only
 * listed.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.heliokb.util.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TreeMap;
import java.util.TreeSet;

public class CopySSWLEForTempUpload {
	
	public final static String DESTDIR = "/sanhome/jdoe/FailedRevisions/";
	public final static String SRCDIR = "/archive/ssw/les_latest_events_voe/";
	
	/**
	 * This sets the cutoff for source files; the destination cutoff is twice as long, 20 days, so
	 * an earlier copy is still found for comparison.
	 */
	public final static int NUMDAYS = 10;
	
	public static void main(String[] args) throws IOException {
		try {
			copySophisticated();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	//copies the latest version of each recent SSW flare file unless it only differs from the destination copy in ignorable lines
	private static void copySophisticated() throws IOException, InterruptedException {
		System.out.println("doing the method with diffs to avoid endless revisions without real content change");
		TreeMap<String,TreeSet<String>> flareMapSrc = new TreeMap<String,TreeSet<String>>();
		TreeMap<String,TreeSet<String>> flareMapDest = new TreeMap<String,TreeSet<String>>();
		Date now = new Date();
		// listFiles returns null if the directory cannot be read, and the loops below would then
		// throw a NullPointerException.
		File[] srcFiles = new File(SRCDIR).listFiles(new LastModFilter(now.getTime() - 86400000L*(long)NUMDAYS));
		File[] destFiles = new File(DESTDIR).listFiles(new LastModFilter(now.getTime() - 86400000L*(long)NUMDAYS*2L));
		for(File f : srcFiles) {
			String name = f.getName();
			if(name.contains("_gev_") && name.contains(".xml")) {
				try {
					// The tag runs 17 characters from gev_. A name too short for that throws
					// StringIndexOutOfBoundsException, which is caught, so only that file is
					// skipped.
					String uniqTag = name.substring(name.indexOf("gev_"),name.indexOf("gev_") + 17);
					if(!flareMapSrc.containsKey(uniqTag))
						flareMapSrc.put(uniqTag,new TreeSet<String>());
					flareMapSrc.get(uniqTag).add(name);
				}catch (Exception e) {
					e.printStackTrace();
					System.out.println("error parsing filename " + f.getAbsolutePath());
				}
			}
		}
		for(File f : destFiles) {
			String name = f.getName();
			if(name.contains("_gev_") && name.contains(".xml")) {
				try {
					String uniqTag = name.substring(name.indexOf("gev_"),name.indexOf("gev_") + 17);
					if(!flareMapDest.containsKey(uniqTag))
						flareMapDest.put(uniqTag,new TreeSet<String>());
					flareMapDest.get(uniqTag).add(name);
				}catch (Exception e) {
					e.printStackTrace();
					System.out.println("error parsing filename " + f.getAbsolutePath());
				}
			}
		}
		
		for(String u : flareMapSrc.keySet()) {
			String lastVersionSrc = flareMapSrc.get(u).last();
			boolean doThis = false;
			String lastVersionDest="";
			if(!flareMapDest.containsKey(u))
				doThis=true;
			else {
				lastVersionDest=flareMapDest.get(u).last();
				String diffCmd = "diff " + SRCDIR + lastVersionSrc + " " + DESTDIR + lastVersionDest;
				System.out.println(diffCmd);
				String allDiff = Constants.runCmdGetOutput(diffCmd);
				// The regex escapes a newline, so this splits the diff output into lines; empty
				// output yields one empty part, which never counts as a change.
				String[] parts = allDiff.split("\\\n");
				boolean anyPartsReallyDiff = false;
				String[] tagsIgnore = {"telrevia:FRM_DateRun","Date"};
				//diff separator lines, change markers and run-date tags don't count as content changes
				for(String p : parts) {
					boolean thisOneReallyDiff = true;
					if(p.length()==0)
						thisOneReallyDiff=false;
					if(p.equals("---")) {
						System.out.println("passing on line " + p + " because looks like a character mark from diff ");
						thisOneReallyDiff = false;
					}
					// A line such as 12c12 splits on c into two numbers and is treated as a change
					// header; a content line containing a c fails to parse and still counts.
					if(p.contains("c")) {
						String[] parts2 = p.split("c");
						if(parts2.length==2) {
							try {
								int line1 = Integer.parseInt(parts2[0]);
								int line2 = Integer.parseInt(parts2[1]);
								System.out.println("passing on line " + p + " because looks like a character mark from diff - " + line1 + "-" + line2);
								thisOneReallyDiff = false;
							}catch(Exception e) {}
						}
					}
					// Range and add/delete headers, such as "12,13c12,13", "5a6" or "7d6", are not content either.
					if(p.matches("\\d+(,\\d+)?[acd]\\d+(,\\d+)?")) {
						System.out.println("passing on line " + p + " because looks like a character mark from diff ");
						thisOneReallyDiff = false;
					}
					for(String t : tagsIgnore) {
						String openTag = "<" + t + ">";
						String closeTag = "</" + t + ">";
						// A line is ignorable only when it holds both the open and the close tag,
						// as in > <Date>...</Date>; a tag split over lines still counts as a
						// change.
						if(p.contains(openTag) && p.contains(closeTag)) {
							System.out.println("passing on line " + p + " because it's a non-care tag " + t);
							thisOneReallyDiff=false;
						}
					}
					if(thisOneReallyDiff) {
						anyPartsReallyDiff=true;
					}
				}
				if(anyPartsReallyDiff) 
					doThis=true;
			}
			if(doThis) {
				String rsyncCommand = "rsync -av " + SRCDIR + lastVersionSrc + " " + DESTDIR;
				System.out.println(rsyncCommand);
				// rsync is run to completion, its combined output read and discarded.
				Process proc = new ProcessBuilder(rsyncCommand.split("\\s+")).redirectErrorStream(true).start();
				// Closing stdin and draining the merged output keep rsync from waiting on its
				// pipes; waitFor then makes each copy finish before the next starts.
				proc.getOutputStream().close();
				InputStream procIn = proc.getInputStream();
				try {
					byte[] buf = new byte[8192];
					while(procIn.read(buf) != -1) {}
				}finally {
					procIn.close();
				}
				proc.waitFor();
			}else
				System.out.println("found equivalence between " + SRCDIR + lastVersionSrc + " and " + DESTDIR + lastVersionDest + 
						" so declining to rsync this one");
		}
		//report which older versions would be erased
		for(String u : flareMapDest.keySet()) {
			// Only prints; no file is deleted. The newest name per tag is always kept, and older
			// ones are reported as removable once they are more than a day old.
			Date dayOld = new Date();
			dayOld.setTime(dayOld.getTime()-86400000L);
			TreeSet<String> fns = flareMapDest.get(u);
			System.out.println("running on set of fns " + fns);
			for(String fn : fns) {
				if(fn.equals(fns.last())) {
					System.out.println("would skip " + fn + " because latest version");
					continue;
				}
				File candidateErase = new File(DESTDIR + fn);
				if(candidateErase.lastModified() < dayOld.getTime()) {
					System.out.println("would remove " + candidateErase.getAbsolutePath());
				}else
					System.out.println("would keep " + candidateErase.getAbsolutePath() + " as within one day");
			}
		}
	}
	
	
	
	/**
	 * Copies the newest version of every recent tag with no diff check. Runtime.exec starts each
	 * rsync without waiting or reading its output, so copies may overlap and the method returns
	 * before they finish.
	 */
	private static void copySimple() throws IOException {
		TreeMap<String,TreeSet<String>> flareMap = new TreeMap<String,TreeSet<String>>();
		Date now = new Date();
		File[] files = new File(SRCDIR).listFiles(new LastModFilter(now.getTime() - 86400000L*(long)NUMDAYS));
		for(File f : files) {
			String name = f.getName();
			if(name.contains("_gev_") && name.contains(".xml")) {
				String uniqTag = name.substring(name.indexOf("gev_"),name.indexOf("gev_") + 17);
				if(!flareMap.containsKey(uniqTag))
					flareMap.put(uniqTag,new TreeSet<String>());
				flareMap.get(uniqTag).add(name);
			}
		}
		for(String u : flareMap.keySet()) {
			String lastVersion = flareMap.get(u).last();
			String rsyncCommand = "rsync -av " + SRCDIR + lastVersion + " " + DESTDIR;
			System.out.println(rsyncCommand);
			Runtime.getRuntime().exec(rsyncCommand);
		}
	}
}
