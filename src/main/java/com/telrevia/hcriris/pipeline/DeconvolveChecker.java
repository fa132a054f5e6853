/*
 * Checks whether deconvolution output is complete for observations whose markers are in the pool's
 * finished/ directory, and writes shell scripts for an operator to run instead of changing files
 * itself. scanFinished hands each marker to checkOneDCVObs, which compares the level2 NUV slit-jaw
 * files with their deconvolved copies and returns a DCVStatus. scanFinished then turns that status
 * into marker moves, symlink commands and a rewritten coverage list. main sets up the shared date
 * formats before scanning, because checkOneDCVObs parses its cutoff with one of them, and then
 * runs clearCoverageErrors; makeUrlListing and makeErrorRetries are separate utilities.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class DeconvolveChecker {
	
	/**
	 * Root of the marker pool; subdirectory names such as finished/ and really_finished/ are
	 * joined to it by plain concatenation, so the trailing slash is required.
	 */
	public static final String POOLPARENT = "/sanhome/data_ops/obspool_dcv_testruns/";
	
	public static final String OBSLIST_COVERAGE = "/sanhome/opsuser/ObsshortsForDcvCoverage.txt";
	
	public static void main(String[] args) throws IOException{
		DeconvolveChecker dc = new DeconvolveChecker();
		HCRConsts.initDateFormats();
		dc.scanFinished(true);
		dc.clearCoverageErrors();
	}
	
	/**
	 * Writes a script that moves each marker in error/ or current/ whose exact file name also
	 * exists in checked_all_good/ into finished/; the Java code only prints what it matched and
	 * never moves anything itself.
	 */
	private void clearCoverageErrors() throws IOException{
		
		String undoErrorDir = "/sanhome/data_ops/obspool_dcv_coverage/orig_error_042423/";
		String undoCurrentDir = "/sanhome/data_ops/obspool_dcv_coverage/orig_current_042423/";
		String errorDir = "/sanhome/data_ops/obspool_dcv_coverage/error/";
		String currentDir = "/sanhome/data_ops/obspool_dcv_coverage/current/";
		String finishedDir = "/sanhome/data_ops/obspool_dcv_coverage/finished/";
		String manualCheckFinishedDir = "/sanhome/data_ops/obspool_dcv_coverage/checked_all_good/";
		
		String scriptFile = "/sanhome/opsuser/CleanDCVMarkers";
		
		List<String> cmds = new ArrayList<String>();
				
		File errors = new File(errorDir);
		// File.list() returns null when the directory is missing or unreadable, and the loop then
		// throws NullPointerException.
		for(String marker: errors.list()) {
			File correspondingMarker = new File(manualCheckFinishedDir + marker);
			if(correspondingMarker.exists()) {
				System.out.println("found corresponding for error marker " + marker);
				cmds.add("mv " + errorDir + marker + " " + finishedDir);
			}else {
				System.out.println("no corresponding error marker found for " + marker);
			}
		}
		
		File currents = new File(currentDir);
		for(String marker: currents.list()) {
			File correspondingMarker = new File(manualCheckFinishedDir + marker);
			if(correspondingMarker.exists()) {
				System.out.println("found corresponding for current marker " + marker);
				cmds.add("mv " + currentDir + marker + " " + finishedDir);				
			}else {
				System.out.println("no corresponding current marker found for " + marker);
			}
		}
		
		// FileWriter truncates the script on every run; if nothing matched, the script is left
		// empty.
		BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile));
		for(String c: cmds) {
			bw.write(c + "\n");
		}
		bw.close();
		
		// Runtime.exec returns without waiting, so the chmod may still be running when the method
		// returns.
		Runtime.getRuntime().exec("chmod 755 " + scriptFile);
		System.out.println("as data_ops:");
		System.out.println(scriptFile);
		
		
	}
	
	/**
	 * Prints one URL per deconvolved file under topdir; the URL is made by replacing the local
	 * data prefix in the absolute path, so a path without that prefix prints unchanged, and the
	 * TreeSet sorts the output and drops duplicates.
	 */
	public void makeUrlListing(String topdir) {
		File dir = new File(topdir);
		List<File> allFiles = new ArrayList<File>();
		recurseFillDCV(dir, allFiles);
		TreeSet<String> urls = new TreeSet<String>();
		for(File f: allFiles) {
			String absPath = f.getAbsolutePath();
			String url = absPath.replace("/irisa/data/", "https://www.solar-archive.example/solarsoft/irisa/data/");
			urls.add(url);
		}		
		for(String u: urls) {
			System.out.println(u);
		}
	}
	
	/**
	 * Depth-first walk that keeps every regular file whose name ends in deconvolved.fits;
	 * listFiles() returns null for an unreadable directory, which would throw here.
	 */
	private void recurseFillDCV(File dir, List<File> allFiles) {
		for(File c: dir.listFiles()) {
			if(c.isDirectory()) {
				recurseFillDCV(c, allFiles);
			}else {
				if(c.getName().endsWith("deconvolved.fits")) {
					allFiles.add(c);
				}
			}
		}
	}
	
	//writes retry batch files for errored obsids whose logs lack the common PSF grid error
	public void makeErrorRetries() throws IOException{
		long t1 = System.currentTimeMillis();
		File errorDir = new File("/sanhome/data_ops/obspool_dcv_testruns/error/");
		File allLogDir = new File("/sanhome/data_ops/obspool_dcv_testruns/logs/");
		String[] obsids = errorDir.list();
		File[] allLogFiles = allLogDir.listFiles();
		long t2 = System.currentTimeMillis();
		System.out.println("got listing of " + allLogFiles.length + " in " + (t2-t1) + " millis");
		List<String> cmds = new ArrayList<String>();
		
		// Log names are matched by substring, so one obsid can match several logs, including logs
		// of a longer obsid that contains it; each matching log without the flag writes the same
		// .pro file again and adds a duplicate command.
		for(String obsid: obsids) {
			for(File log: allLogFiles) {
				if(log.getName().contains(obsid)) {
					System.out.println("would check " + log.getAbsolutePath() + " for " + obsid);
					String flag = "grid of PSFs not regular";
					BufferedReader br = new BufferedReader(new FileReader(log));
					boolean foundCommonFlag = false;
					// The whole log is read even after the flag is found; one matching line is
					// enough to skip the obsid.
					while(true) {
						String line = br.readLine();
						if(line == null) break;
						if(line.contains(flag)) {foundCommonFlag = true;}
					}
					br.close();
					
					if(foundCommonFlag) {
						System.out.println("skipping " + obsid + " for common error in log");
					}else {
						System.out.println("would make redo for " + obsid);
						// Two-line batch procedure: one call with the obsid in single quotes, then
						// end.
						String contents = "iris_deconvolve_l2,'" + obsid + "' \nend\n";
						String batchPro = "iris_retry_dcv_" + obsid + ".pro";
						File tempFile = new File("/sanhome/opsuser/dcv_retries/" + batchPro);
						BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile));
						bw.write(contents);
						bw.close();
						cmds.add("ssw_batch " + batchPro + " " + batchPro + ".log");
						
					}
				}
			}
		}
		
		// Nothing is executed: the operator gets, in order, the directory change, the copy of the
		// .pro files, the environment setup, then one batch command per retry.
		System.out.println("\n\n\ngot " + cmds.size() + " to run ");
		System.out.println("cd /sanhome/data_ops/obspool_dcv_testruns/individual_runs/");
		System.out.println("cp /sanhome/opsuser/dcv_retries/*pro .");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet\n\n");
		for(String c: cmds) {
			System.out.println(c);
		}
		
	}
	
	/**
	 * Moves marker from finished to really_finished and appends item to coveragePoolList IF:
        DCV exists for each level 2 SJI file available
	 * @param makeSymlinks
	 * @throws IOException
	 */
	public void scanFinished(boolean makeSymlinks) throws IOException {
		
		TreeSet<String> obsshortsForCoveragePool = new TreeSet<String>(); //obsshorts that have all good deconvolve products
		
		String moveScript = "/sanhome/opsuser/MoveDcvMarkers";
		String symlinkScript = "/sanhome/opsuser/SymlinkDcvProducts";
		
		// The move script is opened and truncated before the scan, so it lists only this run's
		// moves.
		BufferedWriter bw = new BufferedWriter(new FileWriter(moveScript));
		
		File finishedDir = new File(POOLPARENT + "finished/");
		
		String[] contents = finishedDir.list();
		
		List<String> symlinkCmds = new ArrayList<String>();
		
		// Outcomes per marker: a missing level2 dir sets noSJIToDo with no command, so the marker
		// stays; no NUV files sets noSJIToDo plus a move to no_nuv_sji/; missing or stale
		// deconvolved files set needsDCVFits, so the marker stays in finished/.
		for(String obsshort: contents) {
			List<File> filesToDeconvolve = new ArrayList<File>();
			File l2Dir = new File(GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort));
			DCVStatus status = checkOneDCVObs(l2Dir, obsshort);
			// Only a marker with neither flag set is moved to really_finished/ and gets its
			// symlink commands collected.
			if(!status.needsDCVFits && !status.noSJIToDo) {
				System.out.println("would mark as good: " + status.l2_DCV_Dir.getAbsolutePath());
				//move marker to really finished
				bw.write("mv " + POOLPARENT + "finished/" + obsshort + " " + POOLPARENT + "really_finished/\n");
				if(status.needsSymlinks) {
					//make symlinks for DCV products to overwrite files in level2 dir
					symlinkCmds.addAll(status.curSymlinkCmds);
				}
				obsshortsForCoveragePool.add(obsshort);
			}
			
			// The stored command already ends in a newline, so the script gets a blank line after
			// it.
			if(status.mvObspoolMarkerCmd != null) {
				//move obspool marker to whatever group it should go in
				bw.write(status.mvObspoolMarkerCmd + "\n");
			}
		}
		
		bw.close();
		Runtime.getRuntime().exec("chmod 755 " + moveScript);
		System.out.println("as data_ops:\n" + moveScript);
		
		// With makeSymlinks false, the collected commands are dropped and no symlink script is
		// written.
		if(makeSymlinks) {
			System.out.println("symlinks to make: " + symlinkCmds.size() + " total");
			bw = new BufferedWriter(new FileWriter(symlinkScript));
			for(String s: symlinkCmds) {
				bw.write(s + "\n");
			}
			bw.close();
			Runtime.getRuntime().exec("chmod 755 " + symlinkScript);
			System.out.println("as data_ops:\n" + symlinkScript);
		}
		
		//add to coverage pool
		bw = new BufferedWriter(new FileWriter(OBSLIST_COVERAGE));
		for(String o: obsshortsForCoveragePool) {
			bw.write(o + "\n");
		}
		bw.close();
	}
	
	
	/**
	 * Scan one OBS directory. Result will tell what, if anything needs doing
	 * @param l2Dir
	 * @param obsshort
	 * @return
	 */
	public static DCVStatus checkOneDCVObs(File l2Dir, String obsshort) {
		// A failed cutoff parse hands back the defaults, with every flag false.
		DCVStatus status = new DCVStatus();
		
		// Placeholder only; it is replaced when the parse succeeds.
		Date threshDate = new Date();
		try {
			// A deconvolved file modified before this cutoff counts as stale, whatever its level2
			// source's age.
			threshDate = HCRConsts.irisObsdirFormat.parse("20230411_220000");
		} catch (Exception e1) {
			e1.printStackTrace();
			return status;
		}
		
		status.l2_DCV_Dir = new File(GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2_deconvolved/", obsshort));
		
		// A missing level2 dir has no SJI to do: its marker is passed over, not marked good.
		if(!l2Dir.exists()) {
			System.out.println("could not find " + l2Dir + " so passing over");
			status.noSJIToDo = true;
			return status;
		}
				
		File[] l2Contents = l2Dir.listFiles();
		File l2_2796 = null;
		File l2_2832 = null;
		File l2_DCV_2796 = null;
		File l2_DCV_2832 = null;
		
		// If more than one name ends with a suffix, the one listed last wins; listFiles() order is
		// not specified.
		for(File poss: l2Contents) {
			if(poss.getName().endsWith("SJI_2796_t000.fits")) {
				l2_2796 = poss;
			}
			
			if(poss.getName().endsWith("SJI_2832_t000.fits")) {
				l2_2832 = poss;
			}
		}
		
		if(l2_2796 == null && l2_2832 == null) {
			//no NUV sji files in level2, move marker to the no_nuv_sji pile
			System.out.println("no NUV SJI in " + l2Dir.getAbsolutePath() + ", will move to don't retry pile");
			status.noSJIToDo = true;
			status.mvObspoolMarkerCmd = "mv " + POOLPARENT + "finished/" + obsshort + " " + POOLPARENT + "no_nuv_sji/" + "\n";
			return status;
		}
		
		// NUV files exist but the deconvolved directory does not, so the observation needs
		// deconvolving and its marker stays in finished/.
		if(!status.l2_DCV_Dir.exists()) {
			System.out.println("could not find " + status.l2_DCV_Dir + " so passing over");
			status.needsDCVFits = true;
			return status;
		}
		
		File[] l4Contents = status.l2_DCV_Dir.listFiles();
		for(File poss: l4Contents) {
			if(poss.getName().endsWith("SJI_2796_t000_deconvolved.fits")) {
				l2_DCV_2796 = poss;
			}
			
			if(poss.getName().endsWith("SJI_2832_t000_deconvolved.fits")) {
				l2_DCV_2832 = poss;
			}
		}
		
		
		//check if each level 2 nuv can could maybe need a redo
		boolean bad = false;

		// Checks run in order: file missing, then older than the cutoff, then older than its
		// level2 source (for example, a level2 file modified 10 s after its deconvolved copy).
		// Only a file that passes all three is recorded and checked for a symlink.
		if(l2_2796 != null) {			
		
			if(l2_DCV_2796 == null) {
				System.out.println(status.l2_DCV_Dir.getAbsolutePath() + " missing 2796 file");
				bad = true;
			}else if(l2_DCV_2796.lastModified() < threshDate.getTime()) {
				System.out.println(l2_DCV_2796.getAbsolutePath() + " is older than code cutoff time " + threshDate);
				bad = true;
			}else if(l2_2796.lastModified() > l2_DCV_2796.lastModified()) {
					System.out.println(l2_DCV_2796.getAbsolutePath() + " is older than " + l2_2796.getAbsolutePath());
					bad = true;
			}else {					
				status.l2_DCV_2796 = l2_DCV_2796;
				boolean thisLinkNeeded = true;
				
				//check if link already exists				
				File linkFile = new File(l2_DCV_2796.getAbsolutePath().replace("/level2_deconvolved/", "/level2/"));
				Path symlinkMaybe = Paths.get(linkFile.getAbsolutePath());
				
				try {
	                // readSymbolicLink throws when the path is missing or is not a link; the catch
	                // then leaves the link marked as needed. A link whose stored target is a
	                // different string, including a relative target, is also still marked as
	                // needed.
	                Path target = Files.readSymbolicLink(symlinkMaybe);
	                if(target.toString().equals(l2_DCV_2796.getAbsolutePath())) {
	                	//link exists
	                	thisLinkNeeded = false;
	                }
	                
				}catch(Exception e) {
					//no link there, that's fine
				}
				
				String symlinkCmd = "ln -s " + l2_DCV_2796.getAbsolutePath() + " " + linkFile.getAbsolutePath();
				
				if(thisLinkNeeded) {
					status.curSymlinkCmds.add(symlinkCmd);
				}
				
			}			
		}
		
		// Same three checks and link handling as the 2796 block, applied to the 2832 band.
		if(l2_2832 != null) {
			
			if(l2_DCV_2832 == null) {
				System.out.println(status.l2_DCV_Dir.getAbsolutePath() + " missing 2832 file");
				bad = true;
			}else if(l2_DCV_2832.lastModified() < threshDate.getTime()) {
				System.out.println(l2_DCV_2832.getAbsolutePath() + " is older than code cutoff time " + threshDate);
				bad = true;
			}else if(l2_2832.lastModified() > l2_DCV_2832.lastModified()) {
					System.out.println(l2_DCV_2832.getAbsolutePath() + " is older than " + l2_2832.getAbsolutePath());
					bad = true;
			}else {
				status.l2_DCV_2832 = l2_DCV_2832;
				
				boolean thisLinkNeeded = true;			
				
				//check if link already exists				
				File linkFile = new File(l2_DCV_2832.getAbsolutePath().replace("/level2_deconvolved/", "/level2/"));
				Path symlinkMaybe = Paths.get(linkFile.getAbsolutePath());
				
				try {
	                Path target = Files.readSymbolicLink(symlinkMaybe);
	                if(target.toString().equals(l2_DCV_2832.getAbsolutePath())) {
	                	//link exists
	                	thisLinkNeeded = false;
	                }
	                
				}catch(Exception e) {
					//no link there, that's fine
				}			
				
				
				// Builds the same link path as linkFile, inline.
				String symlinkCmd = "ln -s " + l2_DCV_2832.getAbsolutePath() + " " + l2_DCV_2832.getAbsolutePath().replace("/level2_deconvolved/", "/level2/");
				
				if(thisLinkNeeded) {
					
					status.curSymlinkCmds.add(symlinkCmd);
				}
				
			}
		}
		
		
		// A failure in either band flags the whole observation; symlink commands for the band that
		// passed are still kept in the status, but scanFinished only uses them when the
		// observation is good.
		if(bad) {	
			status.needsDCVFits = true;
		}
		
		if(status.curSymlinkCmds.size() > 0) {
			status.needsSymlinks = true;
		}
		
		
		return status;		
	}
	
	
	

}
