/*
 * Adds SDO information to the VOEvent XML files in each observation's www folder and re-imports
 * the changed folders. main runs two database queries. Rows that have an SSW job id but no SDO VOE
 * go to writeJobid, which copies the single plain VOE to an _sdo.xml copy that carries a
 * sdo_ssw_jobid Param. Rows that have a compressed cube URL but no SDO cube URL go to
 * writeURLParent_SDO_Cubes, which rewrites the listed file in place to add URLParent_SDO_Cubes.
 * Both add the folder to a shared set, and main imports that set through VOEventToKB only after
 * both loops, so each folder is imported once.
 */
package com.telrevia.hcriris;

import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;
import com.telrevia.hcriris.pipeline.VOEIrisFilter;
import com.telrevia.solarb.HCRConsts;
import com.telrevia.test.VOEventToKB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AddJobidToVOE {
	

	
	public static void main(String args[]) {
		try {
			HCRConsts.initDateFormats();
			int daysBack = 80;
			// Any other argument count keeps the default of 80; a non-integer single argument
			// prints usage and also keeps 80.
			if (args.length == 1) {
				try {
					daysBack = Integer.parseInt(args[0]);
					System.out.println("parsed alternate daysBack "+daysBack);
				} catch (Exception e) {
					System.out.println("use one integer arg for number of days back");
				}
			}
			System.out.println("starting at  : "+new Date());
			HashSet<String> importFolders = new HashSet<String>();
			
			Statement s = HCRConsts.connectHCR().createStatement();
			Date recentThresh = new Date();
			// For 80 days the offset is 80*24*3600 = 6,912,000 seconds, times 1000L =
			// 6,912,000,000 ms before now.
			recentThresh.setTime(recentThresh.getTime() - daysBack * 24*3600*1000L);
			Date receiptTimeThresh = new Date();
			receiptTimeThresh.setTime(recentThresh.getTime() - 6*3600*1000L);			
			String philRasterClause = "";
			// Keeps rows with a job id but no SDO VOE that stopped or were received after the
			// threshold, newest start first. Mixed-case column names are double-quoted so SQL
			// keeps their case.
			String query = "select * from voevents where sdo_ssw_jobid is not null and has_sdo_voe = false "
					+ "and (\"stopTime\" > '"+HCRConsts.timeFormatDB.format(recentThresh)+"' or "
							+ "\"receiptTime\" > '"+HCRConsts.timeFormatDB.format(recentThresh)+"' ) "
								+ " "+philRasterClause+" order by \"startTime\" desc";
			System.out.println("finding events with query:\n"+query);
			ResultSet rs = s.executeQuery(query);
			while (rs.next()) {
				String jobid = rs.getString("sdo_ssw_jobid");
				String obsshort = rs.getString("iris_obsshort");
				// The query excludes null job ids, so compareTo cannot see null. An exception for
				// one row is printed and the loop moves on to the next row.
				try {
					// only jobids newer than this service id are handled
					if (jobid.compareTo("ssw_service_170515") > 0)
						writeJobid(obsshort, jobid, importFolders);
					else
						System.out.println("skipping jobid "+jobid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rs.close();
			
			// Only the 120 rows with the latest start times are handled per run.
			rs = s.executeQuery("select * from voevents where martinaia_compurl is not null and url_sdo_cubes is null order by \"startTime\" desc limit 120");
			while (rs.next()) {
				String compUrl = rs.getString("martinaia_compurl");
				String obsshort = rs.getString("iris_obsshort");
				try {
						writeURLParent_SDO_Cubes(obsshort, compUrl, importFolders);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rs.close();
			
			
			// The set drops duplicate folders, so an observation matched by both queries is
			// imported once.
			System.out.println("now importing "+importFolders.size()+" paths");
			for (String imp : importFolders) {
				VOEventToKB.main(new String [] {imp});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void writeURLParent_SDO_Cubes(String obsshort, String compCubeUrl, Set<String> importFolders) throws IOException, InterruptedException {
		HCRConsts.initDateFormats();
		System.out.println("trying for obsshort "+obsshort+" and compUrl "+compCubeUrl);
		String wwwFolder = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort) + "/www";
		// listFiles returns null when the folder does not exist, so the loop below throws, and
		// main's per-row catch reports it.
		File [] voe = new File (wwwFolder).listFiles(new VOEIrisFilterSDO());
		
		boolean skipFlag = false;
		for (File f : voe) {			
			if (f.getName().endsWith("_sdo.xml")) {				
				BufferedReader read = new BufferedReader(new FileReader (f));
				while (true) {
					String line = read.readLine();
					if (line == null)
						break;
					if (line.contains("URLParent_SDO_Cubes"))
						skipFlag = true;
				}
				read.close();
				// A cube URL already present only refreshes the Date lines. justTapDateObsshort
				// then imports the folder itself, which is why the folder is not added to
				// importFolders on this path.
				if (skipFlag) {
					System.out.println("found sdo xml with cubes url already, bailing");
					justTapDateObsshort(obsshort);
					return;
				}
				
			}
		}
		
		importFolders.add(wwwFolder);		
		// Only a single listed file is edited. With zero or several files nothing is written, but
		// the folder is still queued for import.
		if (voe.length == 1) {
			File src = voe[0];
			System.out.println("run on "+src.getAbsolutePath());
			String backup = src.getAbsolutePath()+"_backup."+HCRConsts.sotPUrlPartFormat.format(new Date());
			// waitFor makes sure the copy is finished before FileWriter below truncates the same
			// file.
			Runtime.getRuntime().exec("cp "+src.getAbsolutePath()+" "+backup).waitFor();
			
			BufferedReader read = new BufferedReader(new FileReader(src));
			
			System.out.println("starting with "+compCubeUrl);
			// Worked example: a/level2_compressed/b/iris_l2_c.tar becomes
			// a/level2/b/iris_l2_c.tar, is cut before the first iris_l2 to a/level2/b/, and ends
			// as a/level2/b/aia/. A URL without iris_l2 makes substring throw.
			String uncompUrl = compCubeUrl.replace("level2_compressed", "level2");
			uncompUrl = uncompUrl.substring(0, uncompUrl.indexOf("iris_l2"));
			uncompUrl += "aia/";
			// The whole file is buffered because the source is also the destination, and opening
			// the FileWriter empties it.
			ArrayList<String> newContents = new ArrayList<String>();
			while (true) {
				String line = read.readLine();
				if (line == null)
					break;
				String writeLine = line;
				if (line.contains("<Date>") && line.contains("</Date>")) {
					writeLine = "        <Date>"+HCRConsts.timeFormatVOeventUtilAndMartinLog.format(new Date())+"</Date>";
				}
				
				// The new Param goes right after the jobid Param line. A file without that line
				// gets no cube URL, only the new Date.
				if (line.contains("name=\"sdo_ssw_jobid\"")) {
					writeLine = line + "\n        <Param name=\"URLParent_SDO_Cubes\" value=\""+uncompUrl+"\" />";
				}
				
				
				newContents.add(writeLine);
			}
			read.close();
			BufferedWriter write = new BufferedWriter(new FileWriter(src));
			for (String n : newContents)
				write.write(n+"\n");
			write.close();
		}
		
	}

	
	/**
	 * An _sdo.xml whose jobid line contains this jobid ends the call. One with a different jobid
	 * is renamed aside with a timestamp suffix. A new _sdo.xml is then written only when exactly
	 * one listed file was not renamed.
	 */
	public static void writeJobid(String obsshort, String jobid, Set<String> importFolders) throws IOException {
		HCRConsts.initDateFormats();
		System.out.println("trying for obsshort "+obsshort+" and jobid "+jobid);
		String wwwFolder = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort) + "/www";
		// The listing is taken once, before any renames done in the loop.
		File [] voe = new File (wwwFolder).listFiles(new VOEIrisFilter());
		boolean skipFlag = false;
		String mvCmd = null;
		Set<File> renamed = new HashSet<File>();
		// voe was listed before any rename, so a renamed _sdo.xml is dropped from voe before
		// voe.length is checked below.
		for (File f : voe) {
			if (f.getName().endsWith("_sdo.xml")) {
				BufferedReader r = new BufferedReader(new FileReader(f));
				while (true) {
					String line = r.readLine();
					if (line == null)
						break;
					if (line.contains("sdo_ssw_jobid")) {
						// This is a substring test, so any jobid line that contains the given id
						// counts as already done.
						if (line.contains(jobid))
							skipFlag = true;
						else {
							System.out.println("found a different jobid in existing SDO VOE:\n"+line+"\nso rewriting");
							// The moved-aside name adds an irisObsdirFormat timestamp, so it no
							// longer ends in _sdo.xml.
							String movedPath = f.getAbsolutePath()+"."+HCRConsts.irisObsdirFormat.format(new Date());
							mvCmd = "mv "+f.getAbsolutePath()+" "+movedPath;
							// A file whose rename fails is not added to renamed, so it stays in
							// voe and counts against the single-file check.
							if (f.renameTo(new File(movedPath)))
								renamed.add(f);
						}
					}
				}
				r.close();
				if (skipFlag) {
					System.out.println("found sdo xml already, bailing");
					return;
				}
				
			}
		}
		if (mvCmd != null)
			System.out.println("would move:\n"+mvCmd);
		if (!renamed.isEmpty()) {
			ArrayList<File> kept = new ArrayList<File>();
			for (File v : voe)
				if (!renamed.contains(v))
					kept.add(v);
			voe = kept.toArray(new File[0]);
		}
		
		importFolders.add(wwwFolder);		
		// Nothing is written with zero or with two or more remaining files. The folder was queued
		// for import above either way.
		if (voe.length == 1) {
			File src = voe[0];
			System.out.println("run on "+src.getAbsolutePath());
			// Every ".xml" in the absolute path is replaced, e.g. www/voe_x.xml becomes
			// www/voe_x_sdo.xml. FileWriter overwrites any existing file of that name.
			String destFile = src.getAbsolutePath().replace(".xml", "_sdo.xml");
			BufferedReader read = new BufferedReader(new FileReader(src));
			
			BufferedWriter write = new BufferedWriter(new FileWriter(destFile));
			while (true) {
				String line = read.readLine();
				if (line == null)
					break;
				String writeLine = line;
				if (line.contains("<Date>") && line.contains("</Date>")) {
					writeLine = "        <Date>"+HCRConsts.timeFormatVOeventUtilAndMartinLog.format(new Date())+"</Date>";
				}
				
				// The jobid Param is inserted after the URLParent line. Without that line the copy
				// differs only in its Date.
				if (line.contains("name=\"URLParent\"")) {
					writeLine = line + "\n        <Param name=\"sdo_ssw_jobid\" value=\""+jobid+"\" />";
				}
				
				write.write(writeLine+"\n");
			}
			read.close();
			write.close();
		} else {
			System.out.println("found more than one VOE:");
			for (File v : voe)
				System.out.println(v);
		}
	}
	
	public static void removeSSWJobidLink(String obsshort) throws IOException {
		String folder = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort) + "/www/";
		File [] voes = new File(folder).listFiles();
		for (File f : voes) {
			// The match is on "contains", so timestamped backups such as name_sdo.xml_backup.stamp
			// are deleted too.
			if (f.getName().contains("sdo.xml")) {
				f.delete();
			}
		}
		justTapDateObsshort(obsshort);
	}
	
	/**
	 * Resolves the observation folder and refreshes the Date lines in its www subfolder, which
	 * also imports it.
	 */
	public static void justTapDateObsshort(String obsshort) throws IOException {
		String folder = null;
		
		folder = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort);
		System.out.println(folder);
		
		justTapDate(folder+"/www/");
	}
	
	public static void justTapDate(String wwwFolder) throws IOException {
		HCRConsts.initDateFormats();
		File [] voe = new File (wwwFolder).listFiles(new VOEIrisFilter());
		
		
		// only touch the plain VOE when no SDO version exists
		boolean doTheNonSdo = true;
		for (File f : voe) {
			if (f.getName().endsWith("_sdo.xml")) {
				doTheNonSdo = false;
			}
		}
		for (File f : voe) {
			if (f.getName().endsWith("_sdo.xml") || doTheNonSdo ) {
				// The whole file is collected first because the FileWriter below truncates f
				// before writing.
				String contents = "";
				BufferedReader read = new BufferedReader(new FileReader(f));
				while (true) {
					String line = read.readLine();
					if (line == null)
						break;
					String writeLine = line;
					if (line.contains("<Date>") && line.contains("</Date>")) {
							writeLine = "        <Date>"+HCRConsts.timeFormatVOeventUtilAndMartinLog.format(new Date())+"</Date>";						
					} 
					
					contents += writeLine+"\n";
				}
				read.close();
				BufferedWriter write = new BufferedWriter(new FileWriter(f));
				write.write(contents);			
				write.close();
			}
		}	
		try {
			// Import failures are printed and not thrown, so callers continue after a failed
			// import.
			VOEventToKB.main(new String [] {wwwFolder});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
