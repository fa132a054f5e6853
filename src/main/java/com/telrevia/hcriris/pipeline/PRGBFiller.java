/*
 * Walks hour by hour over a recent window and compares file counts in output directories against
 * the matching per-hour lev1p5 FITS input directories, then turns each short or stale hour into
 * backfill commands. main sets the timestamp flag from its arguments and runs doFromMissingDirs.
 * That method fills neededCmds and the rmCmds field, spreads the commands over numbered .pro
 * files, then calls printDuneInstructions to write the removal script and print the run steps.
 * checkJpeg2000 makes a similar pass over JPEG2000 output for each wavelength, writes filled-in
 * IDL templates and shell scripts, and then scans recent backfill logs for corrupt inputs.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * finds incomplete PRGB and JP2K output dirs and writes backfill scripts for them
 **/
public class PRGBFiller {
	/**
	 * The scan starts this many hours before the start of the current hour; 300 hours is 12.5
	 * days.
	 */
	public static int HOURSBACK_START = 300;
	/**
	 * The scan stops this many hours before now, so the newest hours are not judged.
	 */
	public static int HOURSBACK_END = 5;
	public static int HOURSBACK_START_JP2K = HOURSBACK_START;
	/**
	 * Compared as a string against each PRGB hour path. The layout is zero-padded and fixed, so
	 * string order matches time order.
	 */
	public static final String MIN_DIR_CARE = "/viz/prgb/2022/07/01/H1600";
	/**
	 * Null means there is no upper bound on the directories checked.
	 */
	public static final String MAX_DIR_CARE = null;
	/**
	 * AIA hour directories holding fewer FITS files than this are reported and skipped, with no
	 * redo.
	 */
	public static final int MIN_AIA_TO_REDO = 300;
	public static final boolean SKIP_BLOSLESS_DIRS = true;
	/**
	 * Turned on by the "checkdates" argument. When set, counts come from countWithDate and write
	 * times can also trigger redos.
	 */
	public static boolean CHECK_TIMESTAMPS_AIA = false;
	
	public static void main(String[] args) {
		try {
			// Only an exact "checkdates" matters; any other argument is ignored.
			for (String s : args) {
				if (s.equals("checkdates"))
					CHECK_TIMESTAMPS_AIA = true;
			}

			// A fresh instance, so neededCmds and rmCmds start empty for this run.
			new PRGBFiller().doFromMissingDirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The last two entries map to HMI directory names ("magnetogram", "continuum") instead of AIA
	 * wavelength folders.
	 */
	private String[] AIA_WAVES_JP2K = new String[]{"94", "131", "171", "193", "211", "304", "335", "1600", "1700", "4500", "cont", "blos"};
	public void checkJpeg2000() throws ParseException, IOException {
		
		// Stays null if reading or parsing the bookmark fails, and then the start is not clipped.
		Date dateFromFile = null;
		String scriptFileBase = "/sanhome/jdoe/RunJP2KBackfills";
		String scriptFileCopy = "/sanhome/jdoe/CopyJP2KBackfills";
		try {
			// The HCRConsts date formats must be initialized before irisObsdirFormat parses the
			// first line of the bookmark file.
			HCRConsts.initDateFormats();
			BufferedReader read = new BufferedReader(new FileReader("/sanhome/jdoe/JP2KAllDone.txt"));
			String dateLine = read.readLine();
			read.close();
			dateFromFile = HCRConsts.irisObsdirFormat.parse(dateLine);
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		int totalRedoCount = 0;

		// AIA hours live in directories ending in "H<hh>00", while JPEG2000 files sit in one
		// directory per day. The "yyyy_MM_dd__HH" file-name prefix picks out one hour's files
		// inside that day directory. Every format uses UTC so all the paths name the same hour.
		DateFormat dirFormatOutAIA = new SimpleDateFormat("yyyy/MM/dd/'H'HH'00'");
		DateFormat dirFormatOutJP2K = new SimpleDateFormat("yyyy/MM/dd/");
		DateFormat dirFormatIn = new SimpleDateFormat("yyyy/MM/dd/'H'HH");
		DateFormat fnFormatJP2K = new SimpleDateFormat("yyyy_MM_dd__HH");
		
		dirFormatOutAIA.setTimeZone(TimeZone.getTimeZone("UTC"));
		dirFormatOutJP2K.setTimeZone(TimeZone.getTimeZone("UTC"));
		dirFormatIn.setTimeZone(TimeZone.getTimeZone("UTC"));
		fnFormatJP2K.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		DateFormat cmdFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		cmdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Truncated to the start of the current hour. For example, 14:37 becomes 14:00, and the
		// scan then starts 300 hours earlier.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Date cur = c.getTime();
		rmCmds = new ArrayList<String>();
		List<String>   allFlagged = new ArrayList<String>();
		
		// The cast matters: 300*3600 is 1,080,000, and multiplying that by 1000 in int arithmetic
		// would overflow.
		cur.setTime(cur.getTime() - (HOURSBACK_START_JP2K*3600)*(long)1000);
		
		// start no earlier than the bookmark date from the file
		if (dateFromFile != null && dateFromFile.after(cur))
			cur.setTime(dateFromFile.getTime());
		
		Date end = new Date();
		end.setTime(end.getTime() - (HOURSBACK_END*3600)*(long)1000);
		
		String startDir = null;
		
		
		// Each wavelength maps to a sorted set of AIA hour paths. The paths are zero-padded, so
		// each hour appears at most once per wavelength, in time order.
		TreeMap<String, TreeSet<String>> onesToRedo = new TreeMap<String, TreeSet<String>>();
		for ( String w : AIA_WAVES_JP2K) {
			onesToRedo.put(w, new TreeSet<String>());
		}

		
		while (cur.before(end)) {
			
			String aiaDir = "/cache/sdo/AIA/lev1p5/" + dirFormatOutAIA.format(cur);
			if (startDir == null)
				startDir = aiaDir;
			

			String jp2kFnPrefix = fnFormatJP2K.format(cur);
			
			boolean printedOnce = false;
			for (String w : AIA_WAVES_JP2K) {
				String jp2kDirBase = "/viz2/media/hv_jp2kwrite/v0.8/jp2/AIA/" + dirFormatOutJP2K.format(cur);
				String jp2kDir = jp2kDirBase + File.separator + w;
				
				// An hour is flagged when the JPEG2000 count times this factor is below the AIA
				// count. With 300 AIA files, 96 images is flagged (297.6 < 300) but 97 is not
				// (300.7).
				double factorCompare = 3.1;
				boolean isHMI = false;
				if (w.equals("4500"))
					factorCompare = 1.0;
				if (w.equals("blos") || w.equals("cont")) {
					jp2kDirBase = "/viz2/media/hv_jp2kwrite/v0.8/jp2/AIA/".replace("AIA", "HMI") + dirFormatOutJP2K.format(cur);
					factorCompare = 1.0;
					if (w.equals("blos"))
						jp2kDir = jp2kDirBase + File.separator + "magnetogram";
					else
						jp2kDir = jp2kDirBase + File.separator + "continuum";
					isHMI = true;
				}
				
				int countJP2K = count(jp2kDir,  jp2kFnPrefix);
				String sdoWave = "" + w;
				while (sdoWave.length() < 4) {
					sdoWave = "0" + sdoWave;
				}
				String aiaPattern = w + ".fits";
				int countSDO = count(aiaDir,  aiaPattern);
				

				// Caps the expected AIA count per wavelength so that extra input files cannot
				// inflate the comparison: 300 by default, 150 for 1600 and 1700, and 1 for 4500.
				int maxSDO = 300;
				if (aiaPattern.equals("1600.fits") || aiaPattern.equals("1700.fits"))
					maxSDO = 150;
				if (aiaPattern.equals("4500.fits"))
					maxSDO = 1; 
				if (aiaPattern.equals("cont.fits") || aiaPattern.equals("cont.fits"))
					maxSDO = 80;
				if (maxSDO < countSDO) {
					System.out.println("changing count from " + countSDO + " to " + maxSDO + " in sanity check");
					countSDO = maxSDO;
				}
				
				if (!printedOnce) {
					System.out.println("comparing " + jp2kDirBase + " and " + aiaDir);
					printedOnce = true;
				}
				

				// With factor 1 and a cap of 1, wavelength 4500 is flagged only when no JPEG2000
				// file exists but at least one AIA file does.
				boolean flagThis = ((countJP2K  * factorCompare) < countSDO);
				if (isHMI) {//for HMI only flag if count diff > 3
					// For HMI the ratio test is replaced by an absolute gap. With 80 input files,
					// 76 outputs is flagged (79 < 80) but 77 is not.
					flagThis = ((countJP2K  + 3) < countSDO);
				}

				if (flagThis) {
					String msg = "flagging count  of " + countSDO + " for AIA and " + countJP2K + " for jp2k wave " + w + " and dirs " + jp2kDir + ", " + aiaDir;
					allFlagged.add(msg);
					System.out.println(msg);
					onesToRedo.get(w).add(aiaDir);
					
					totalRedoCount++;
				}
			}

			// Plain millisecond arithmetic, so each step moves exactly one hour through the UTC
			// directory names.
			cur.setTime(cur.getTime() + 3600*1000);
		}
	    
		
		
		

		List<String> allCpCommands = new ArrayList<String>();
		List<String> finalPrintCommands = new ArrayList<String>();
		boolean foundAny = false;
		// Wavelengths come out in string order (for example "131" before "1600" before "171").
		// jobCounter restarts for each wavelength, so output names stay unique by wavelength plus
		// counter.
		for (String w : onesToRedo.keySet()) {
			TreeSet<String> results = onesToRedo.get(w); 
		
		    
		    if (!results.isEmpty()) {
		    	foundAny = true;
		    	System.out.println("would redo for " + w + ":");
		    	int jobCounter = 0;
		    	for (String r : results) {
		    		++jobCounter;
		    		System.out.println(r);
		    		
		    		//now edit the template IDL file
		    		String templateFileOutput = "/sanhome/jdoe/JP2KBackfillTemplates/go_jp2k_fill_gaps_" + w + "_"  + jobCounter + ".pro";
		    		String templateFile = "/sanhome/jdoe/JP2KBackfillTemplates/go_jp2k_fill_gaps_" + w + ".pro.template";
		    		
		    		// Keeps the path after "lev1p5/", i.e. the date and hour part. A trailing
		    		// slash is appended before parsing.
		    		String timePart = r.substring(r.indexOf("lev1p5")).replace("lev1p5/", "");
		    		System.out.println(timePart);
				
		    		Date startTime = HCRConsts.pathFormatHourForParse.parse(timePart + "/");
		    		System.out.println(startTime);
		    		String sttim = "'" + HCRConsts.jp2kTemplateRedoFileFormat.format(startTime) + "'";
		    		//set up the timerange  0-60 minutes as the dir is for one hour
		    		Date endTime = new Date();
		    		// Each job covers exactly the one hour its directory holds.
		    		endTime.setTime(startTime.getTime() + (long)3600*(long)1000);
		    		String entim = "'" + HCRConsts.jp2kTemplateRedoFileFormat.format(endTime) + "'"; 
				    
				    System.out.println("for template file " + templateFile + " would do " + sttim + " - " + entim);
				    
				    // Copies the template line by line and puts the quoted start and end times in
				    // place of the STARTTIME and ENDTIME markers.
				    BufferedReader read = new BufferedReader(new FileReader(templateFile));
				    BufferedWriter write = new BufferedWriter(new FileWriter(templateFileOutput)); 
				    boolean foundStart = false;
				    boolean foundEnd = false;
				    while (true) {
				    	String line = read.readLine();
				    	// At end of input both files are closed. If either marker was missing, the
				    	// filled file stays on disk but no commands are queued for it.
				    	if (line == null) {
				    		read.close();
				    		write.close();
						    if (!foundStart || !foundEnd) {
								System.out.println("can't find right template time marker in " + templateFile);
								break;
							}
						    
						    // The copy command puts the filled .pro into the shared backfill
						    // directory. The run command names the same job file and a matching
						    // log.
						    String cpCommand = "cp " + templateFileOutput + " /janus/sanhome/data_ops/jp2kbackfills/";
						    String cmd = "/sanhome/asmith/soft/idl/idl_startup/ssw_batch_site_stowe  /janus/sanhome/data_ops/jp2kbackfills/go_jp2k_fill_gaps_" + w + "_"  + jobCounter + "  /janus/sanhome/data_ops/jp2kbackfills/go_jp2k_fill_gaps_" + w + "_"  + jobCounter + "_special.log time  &";
						    
						    if (!finalPrintCommands.contains(cpCommand))
						    	allCpCommands.add(cpCommand);
			    			if (!finalPrintCommands.contains(cmd))
			    				finalPrintCommands.add(cmd);
				    		break;
				    	}
				    	if (line.contains("STARTTIME")) {
				    		line = line.replace("STARTTIME",  sttim);
				    		foundStart = true;
				    	}
				    	if (line.contains("ENDTIME")) {
				    		line = line.replace("ENDTIME",  entim);
				    		foundEnd = true;
				    	}
				    	write.write(line + "\n");
				    	
				    }
			    	
		    	}
		    }
			
		}
		



		// The flagged messages are repeated only when at least one wavelength has a redo, so they
		// end up together at the bottom of the output.
		if (foundAny) {
			for (String af : allFlagged) {
				System.out.println(af);
			}
		}
		else {
			System.out.println("all JP2K look full");
		}



		if (finalPrintCommands.size() > 0) {
			System.out.println("total dir-wavelengths to redo:  " + totalRedoCount);
			System.out.println("GENERATED COMMANDS");
		    System.out.println("as asmith on batchhost.example:\n");
		    
		    for (String finalCmd : finalPrintCommands) {
		    	System.out.println(finalCmd);
		    }
		}
		System.out.println("to edit bookmark file:\nemacs -nw /sanhome/jdoe/JP2KAllDone.txt");
		
		if (finalPrintCommands.size() > 0) {
			// Script count is commands/3, clamped between 1 and 8. For example, 10 commands give 3
			// scripts, 40 give 13 and thus 8, and 2 give 0 and thus 1.
			int maxThreads = 8;
			int minJobsPerThread = 3;
			
	
			int numThreads = finalPrintCommands.size()/minJobsPerThread;
			numThreads = Math.min(numThreads,  maxThreads);
			numThreads = Math.max(numThreads,  1);
			
			BufferedWriter[] scriptWriters = new BufferedWriter[numThreads];
			for (int i = 0; i < numThreads; ++i) {
				scriptWriters[i] = new BufferedWriter(new FileWriter(scriptFileBase + (i+1)));
			}
			
			int counter = 0;
			// Commands are dealt round-robin, and the trailing " &" is stripped. Jobs inside one
			// script therefore run one after another, while the scripts themselves can run in
			// parallel.
			for (String finalCmd : finalPrintCommands) {
				scriptWriters[counter].write(finalCmd.replace(" &", " ") + "\n");
				++counter;
		    	if (counter >= numThreads)
		    		counter = 0;
			}
		    
		    System.out.println("as data_ops on batchhost.example:");
		    BufferedWriter cpScriptWrite = new BufferedWriter(new FileWriter(scriptFileCopy));
		    for (String cpCmd : allCpCommands) {
		    	cpScriptWrite.write(cpCmd + "\n");
		    }
		    cpScriptWrite.close();
		    // exec starts chmod without waiting for it to finish.
		    Runtime.getRuntime().exec("chmod 755 " + scriptFileCopy);
			
			
			
			System.out.println("cd /janus/sanhome/data_ops/jp2kbackfills/");
		    System.out.println(scriptFileCopy);
		    for (int i = 0; i < numThreads; ++i) {
		    	scriptWriters[i].close();
		    	String scriptFile = scriptFileBase + (i+1);
		    	System.out.println(scriptFile + " &" );
		    	Runtime.getRuntime().exec("chmod 755 " + scriptFile);
		    }
		    
		}
		
		// The log scan runs whether or not any hour was flagged.
		checkJP2KLogsCorruptImages();
		


	}
	
	
	/**
	 * Reads backfill logs modified within the last hour and matches each known FITS header error
	 * to the last cache .fits path printed before it. It then prints the resulting rm commands
	 * with their error lines and writes them to an executable script.
	 */
	private void checkJP2KLogsCorruptImages() throws IOException {
		String rmScript = "/sanhome/jdoe/ClearCorruptCacheScript";
		String logdir = "/home/asmith/logs/jp2k/backfills/";
		List<String> rmCmds = new ArrayList<String>();
		// Keyed by rm command, so an image that fails several times yields one entry, which keeps
		// the last error line seen for it.
		TreeMap<String,String> errLinesToRmCmds = new TreeMap<String,String>();
		
		Date curTime = new Date();
		Date threshDate = new Date();
		String[] errFlags = new String[]{"FITS_OPEN:  ERROR: Invalid header,", "FITS_OPEN:  ERROR: EOF encountered while reading header"};
		String genHaltFlag = "Execution halted at";
		
		threshDate.setTime(threshDate.getTime() - (long)3600*(long)1000);
		
		// listFiles returns null when the directory is missing or unreadable, which usually means
		// the wrong host.
		File[] logs = new File(logdir).listFiles();
		if (logs == null) {
			System.out.println("cannot read " + logdir + " - are you on right host?");
			return;
		}
		
		for (File log : logs) {
			if (log.lastModified() > threshDate.getTime()) {
				System.out.println("checking " + log.getAbsolutePath());
				BufferedReader read = new BufferedReader(new FileReader(log));
				
				boolean foundKnownErrFlag = false;
				String lastImageRead = "";
				while (true) {
					String line = read.readLine();
					if (line == null)
						break;
					
					// The error checks run before the path check on each line, so the recorded
					// image is the one read before the error line.
					for (String ef : errFlags) {
						if (line.contains(ef)) {
							foundKnownErrFlag = true;
							errLinesToRmCmds.put("rm " + lastImageRead, line);
						}
					}
					// foundKnownErrFlag is per log, so a halt after any known error in the same
					// file is not reported as a different error.
					if (line.contains(genHaltFlag)) {
						if (!foundKnownErrFlag)
							System.out.println("different type of error in " + log.getAbsolutePath());
					}
					//"/cache/sdo/AIA/lev1p5/2022/04/06/H1100/174501_4500.fits"
					if (line.startsWith("/cache/sdo/") && line.endsWith(".fits"))
						lastImageRead = line;
				}
				read.close();
			}
		}
		
		// When nothing matched, the method returns before writing any script.
		if (errLinesToRmCmds.isEmpty()) {
			System.out.println("no bad images found in backfill logs");
			return;
		}
		
		for (String rmCmd : errLinesToRmCmds.keySet()) {
			System.out.println(rmCmd + "  ---   " + errLinesToRmCmds.get(rmCmd));
		}
		
		System.out.println("if all look reasonable...as data_ops...");
		BufferedWriter bw = new BufferedWriter(new FileWriter(rmScript));
		for (String rmCmd : errLinesToRmCmds.keySet()) {
			bw.write(rmCmd + "\n");
		}
		bw.close();
		
		Runtime.getRuntime().exec("chmod 755 " + rmScript);
		System.out.println(rmScript);
		
	}
	

	  // parses the table tags from the given HTML
	  public static void doTableAnalysis(String html) {
	    // jSoup Library
	    Document doc = Jsoup.parse(html);
	    // select the table element from the document
	    Elements tables = doc.select("table");
	    // jsoup's select searches all descendants, so rows of a nested table also appear in the
	    // outer table's array.
	    for (Element table : tables) {
	      // select all tr elements inside the table body
	      Elements trs = table.select("tr");
	      // A jagged array with one row per tr. Only td cells are read, so a row holding just th
	      // cells becomes an empty array.
	      String trtd[][] = new String[trs.size()][];
	      for (int i = 0; i < trs.size(); i++) {
	        // select all td elements inside the tr tag
	        Elements tds = trs.get(i).select("td");
	        trtd[i] = new String[tds.size()];
	        for (int j = 0; j < tds.size(); j++) {
	          // Extract data using text() method
	          trtd[i][j] = tds.get(j).text();
	        }
	      }
	      System.out.println(Arrays.deepToString(trtd));
	    }
	  }
	
	
	/**
	 * Overwritten by doFromMissingDirs and read by printDuneInstructions, so the file numbers
	 * written and printed stay in step.
	 */
	public static int MAXTHREADS = 6;
	public static final String PRGB_BASE = "/viz/prgb/";
	public static final String AIA_BASE = "/cache/sdo/AIA/lev1p5/";
	public static final String JP2K_BASE = "/viz2/media/hv_jp2kwrite/v0.8/jp2/AIA/";
	/**
	 * Shell rm commands for partial PRGB outputs. Reset at the start of doFromMissingDirs and
	 * checkJpeg2000, and written out by printDuneInstructions.
	 */
	private ArrayList<String> rmCmds;
	/**
	 * For each hour in the window and within the MIN/MAX bounds, compares the three PRGB
	 * colour-combo counts with the total AIA FITS count. A combo that is short, or older than the
	 * newest AIA write, queues an IDL redo command and an rm of its partial outputs.
	 */
	public void doFromMissingDirs() throws IOException {
		DateFormat dirFormatOut= new SimpleDateFormat("yyyy/MM/dd/'H'HH'00'");
		DateFormat dirFormatIn = new SimpleDateFormat("yyyy/MM/dd/'H'HH");
		
		dirFormatOut.setTimeZone(TimeZone.getTimeZone("UTC"));
		dirFormatIn.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		
		DateFormat cmdFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		cmdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);

		
		Date cur = c.getTime();
		
		rmCmds = new ArrayList<String>();
		
		cur.setTime(cur.getTime() - (HOURSBACK_START*3600)*(long)1000);
		Date end = new Date();
		end.setTime(end.getTime() - (HOURSBACK_END*3600)*(long)1000);
		
		// 840 hours is 35 days. Hours older than this get commands without blos in the redos.
		Date blosThresh = new Date(); //No blos in commands BEFORE this time
		blosThresh.setTime(blosThresh.getTime() - (long)840*(long)3600*(long)1000);

		
		String startDir = null;
		
		TreeSet<String> allDirsSomeRun = new TreeSet<String>();
		
		while (cur.before(end) ) {
			
			String prgb = PRGB_BASE + dirFormatOut.format(cur);
			if (startDir == null)
				startDir = prgb;
			
			// For example, "/viz/prgb/2022/06/30/H2300" sorts below MIN_DIR_CARE, so that hour is
			// skipped.
			if (prgb.compareTo(MIN_DIR_CARE) >= 0 && (MAX_DIR_CARE == null || prgb.compareTo(MAX_DIR_CARE) <= 0)) {
			
				String aia = AIA_BASE + dirFormatOut.format(cur);
				System.out.println("comparing " + prgb + " and " + aia);
				
				// Each PRGB count matches one combo name. aCount counts every .fits in the AIA
				// hour, across all wavelengths together.
				int pCount304 = count(prgb, "304-211-171-blos");
				int pCount94 = count(prgb, "94-335-193-blos");
				int pCount211 = count(prgb, "211-193-171-blos");
				
				int aCount = count(aia, ".fits");
				
				boolean redo304Timestamp = false;
				boolean redo94Timestamp = false;
				boolean redo211Timestamp = false;
				boolean skipBlosWeHaveNone = false;
				
				// Timestamp mode takes the earliest PRGB write and the latest AIA write, so a
				// combo is redone when any AIA file landed after its first output. If
				// countWithDate returns null because a directory is missing, that count stays 0.
				if (CHECK_TIMESTAMPS_AIA) {
					CountTime cf304 = countWithDate(prgb, "304-211-171-blos", false);
					CountTime cf94 = countWithDate(prgb, "94-335-193-blos", false);
					CountTime cf211 = countWithDate(prgb, "211-193-171-blos", false);
					CountTime cf304NoBlos = countWithDate(prgb, "304-211-171_", false);
					CountTime cf94NoBlos = countWithDate(prgb, "94-335-193_", false);
					CountTime cf211NoBlos = countWithDate(prgb, "211-193-171_", false);
					
					CountTime cfAIA = countWithDate(aia, ".fits", true);
					
					CountTime cfAlos = countWithDate(aia, "blos.fits", true);
					// When the AIA hour has no blos file, the non-blos combo names (ending "_")
					// are counted and compared instead, and the redo commands leave out blos.
					if (cfAlos == null || cfAlos.count == 0) {
						skipBlosWeHaveNone = true;
						System.out.println("no blos in this AIA folder so checking the non-blos types");
					}
					
					aCount = 0;
					pCount211 = 0;
					pCount94 = 0;
					pCount304 = 0;
					if (cf304 != null)
						pCount304 = cf304.count;
					if (skipBlosWeHaveNone && cf304NoBlos != null)
						pCount304 = cf304NoBlos.count;
					if (cf94 != null)
						pCount94 = cf94.count;
					if (skipBlosWeHaveNone && cf94NoBlos != null)
						pCount94 = cf94NoBlos.count;
					if (cf211 != null)
						pCount211 = cf211.count;
					if (skipBlosWeHaveNone && cf211NoBlos != null)
						pCount211 = cf211NoBlos.count;
					if (cfAIA != null) {
						aCount = cfAIA.count;
						
						if (skipBlosWeHaveNone) {
							if (cf304NoBlos != null)
								redo304Timestamp = (cf304NoBlos.timestamp < cfAIA.timestamp);
							if (cf94NoBlos != null)
								redo94Timestamp = (cf94NoBlos.timestamp < cfAIA.timestamp);
							if (cf211NoBlos != null)
								redo211Timestamp = (cf211NoBlos.timestamp < cfAIA.timestamp);
						}
						else {
							if (cf304 != null)
								redo304Timestamp = (cf304.timestamp < cfAIA.timestamp);
							if (cf94 != null)
								redo94Timestamp = (cf94.timestamp < cfAIA.timestamp);
							if (cf211 != null)
								redo211Timestamp = (cf211.timestamp < cfAIA.timestamp);
						}
					}
				}
				
				
				String cmd;
				Date endCmd = new Date();
				// 3600000 ms is one hour. The command range runs from the hour's start to the next
				// hour, formatted like "14:00 05-Jul-2022" in UTC.
				endCmd.setTime(cur.getTime() + 3600000);
				String cmdBase = "rps_sdo_fitstoprgb, '" + cmdFormat.format(cur);
				boolean skipBlosEclipse = false;
				cmdBase += "', '" + cmdFormat.format(endCmd) + "', ";
				
				if  (aCount < MIN_AIA_TO_REDO) {
					System.out.println("only " + aCount + " in AIA dir, not complete enough to bother");
					
				}
				
				else { //check each band for the right count
					
					// && binds tighter than ||, so this reads (p*13 < a and p < 200) or p > 200.
					// For a = 390, p = 29 is bad (377 < 390), p = 30 passes, and p = 201 is bad
					// whatever a is.
					if ((pCount304 * 13) < aCount && pCount304 < 200 || pCount304 > 200) { 
						System.out.println("bad counts - " + pCount304 + " vs " + aCount);
						
						if (skipBlosWeHaveNone || cur.before(blosThresh) || skipBlosEclipse)
							cmd = cmdBase + "['304', '211', '171'], 3";
						else
							cmd = cmdBase + "['304', '211', '171', 'blos'], 3";
						neededCmds.add(cmd);
						allDirsSomeRun.add(prgb);
						
						// delete partial outputs
						String rm = "rm -f " + prgb + File.separator + "*304-211-171*";
						rmCmds.add(rm);
					}
					else if (redo304Timestamp){
						System.out.println("redo 304 dir " +  prgb+ " because AIA writes after PRGB done");
	
						if (skipBlosWeHaveNone || cur.before(blosThresh) || skipBlosEclipse)
							cmd = cmdBase + "['304', '211', '171'], 3";
						else
							cmd = cmdBase + "['304', '211', '171', 'blos'], 3";
						neededCmds.add(cmd);
						
						// delete partial outputs
						String rm = "rm -f " + prgb + File.separator + "*304-211-171*";
						rmCmds.add(rm);
					
						allDirsSomeRun.add(prgb);
						
						
						System.out.println("ls -atl " + prgb);
						System.out.println("ls -atrl " + aia);
					}
					else if (pCount304 < 196) { //allow a few missing
						System.out.println("low count but AIA missing too, p304 = " + pCount304);
					}
					
					// The same bad-count test as for 304, negated. The first branch handles
					// passing counts (timestamp redo or low-count note), and the else branch
					// handles bad counts.
					if  (!((pCount94 * 13) < aCount && pCount94 < 200 || pCount94 > 200)) {
						//skip band
						if (redo94Timestamp) {
							System.out.println("redo 94 dir " +  prgb+ " because AIA writes after PRGB done");
		
							if (skipBlosWeHaveNone || cur.before(blosThresh) || skipBlosEclipse)
								cmd = cmdBase + "['94', '335', '193'], 3";
							else
								cmd = cmdBase + "['94', '335', '193', 'blos'], 3";
							neededCmds.add(cmd);
							
							// delete partial outputs
							String rm = "rm -f " + prgb + File.separator + "*94-335-193*";
							rmCmds.add(rm);
						
							allDirsSomeRun.add(prgb);
							
							
							System.out.println("ls -atl " + prgb);
							System.out.println("ls -atrl " + aia);
						}
						else if (pCount94 < 196) { //allow a few missing
							System.out.println("low count but AIA missing too, p94 = " + pCount94);
						}
					}
					else {
						System.out.println("bad counts - " + pCount94 + " vs " + aCount);
						
						if (skipBlosWeHaveNone || cur.before(blosThresh) || skipBlosEclipse)
							cmd = cmdBase + "['94', '335', '193'], 3";
						else
							cmd = cmdBase + "['94', '335', '193', 'blos'], 3";
						neededCmds.add(cmd);
						allDirsSomeRun.add(prgb);
						
						// delete partial outputs
						String rm = "rm -f " + prgb + File.separator + "*94-335-193*";
						rmCmds.add(rm);
					}
					
	
					
					if ((pCount211 * 13) < aCount && pCount211 < 200 || pCount211 > 200) { 
						System.out.println("bad counts - " + pCount211 + " vs " + aCount);
						
						if (skipBlosWeHaveNone || cur.before(blosThresh) || skipBlosEclipse)
							cmd = cmdBase + "['211', '193', '171'], 3";
						else
							cmd = cmdBase + "['211', '193', '171', 'blos'], 3";
						neededCmds.add(cmd);
						allDirsSomeRun.add(prgb);
						
						
						
						// delete partial outputs
						String rm = "rm -f " + prgb + File.separator + "*211-193-171*";
						rmCmds.add(rm);
					}
					else if (redo211Timestamp){
						System.out.println("redo 211 dir " +  prgb+ " because AIA writes after PRGB done");
	
						if (skipBlosWeHaveNone || cur.before(blosThresh) || skipBlosEclipse)
							cmd = cmdBase + "['211', '193', '171'], 3";
						else
							cmd = cmdBase + "['211', '193', '171', 'blos'], 3";
						neededCmds.add(cmd);
						
						// delete partial outputs
						String rm = "rm -f " + prgb + File.separator + "*211-193-171*";
						rmCmds.add(rm);
					
						allDirsSomeRun.add(prgb);
						
						
						System.out.println("ls -atl " + prgb);
						System.out.println("ls -atrl " + aia);
					}
					else if (pCount211 < 196) { //allow a few missing
						System.out.println("low count but AIA missing too, p211 = " + pCount211);
					}
				}
			}

			cur.setTime(cur.getTime() + 3600*1000);
		}
		

	    System.out.println("\nrun started at " + startDir + "\n");
		if (!neededCmds.isEmpty()) {
			System.out.println("all PRGB dirs getting some redos:");
			for (String p : allDirsSomeRun) {
				System.out.println(p);
			}
			System.out.println("total of " + neededCmds.size() + " hour-combos to run");
			// About six commands per file. For example, 20 commands give 4 files and 59 give 10.
			// Any result above 10 is set to 4, so 60 commands give 11 and thus 4.
			MAXTHREADS = (neededCmds.size()/6) + 1;
			if (MAXTHREADS > 10)
				MAXTHREADS = 4;
			
			int cmdCount = 0;
			// File numbers start at 10, so slots 0–9 stay null and the close loop skips them.
			BufferedWriter[] writers = new BufferedWriter[MAXTHREADS + 10];
			for (int i = 10; i < MAXTHREADS+10; i++) {
				writers[i] = new BufferedWriter(new FileWriter("/sanhome/jdoe/prgb_redo_cron" + i + ".pro"));
			}

		    // Commands are dealt round-robin over the files.
		    while (cmdCount < neededCmds.size()) {
		    	int writerNum = cmdCount%MAXTHREADS;
	    		writers[writerNum+10].write(neededCmds.get(cmdCount) + "\n");
	    		cmdCount++;
		    }
		    for (BufferedWriter write : writers) {
		    	if (write != null) {
		    		// Each batch file is closed with "end".
		    		write.write("end\n");
		    		write.close();
		    	}
		    }
		
		    // Needs MAXTHREADS and rmCmds as set above, because it prints one copy/run pair per
		    // file and writes the rm script.
		    printDuneInstructions();
		    return;
		}
		
		System.out.println("all done, nothing to backfill");

    }
	
	
	/**
	 * Returns 0 when the directory does not exist or listing fails; otherwise returns the number
	 * of names accepted by FilenameContainsFilter.
	 */
	private int count(String dir, String pattern) {
		File d = new File(dir);
		if (d != null && d.exists()) {
			String[] countArr = d.list(new FilenameContainsFilter(pattern));
			if (countArr == null)
				return 0;
			
			return countArr.length;
		}
		return 0;
	}
	
	/**
	 * Returns null when the directory does not exist, and a count of 0 when listing fails. Latest
	 * mode starts at 0 and keeps the maximum; earliest mode starts at now and keeps the minimum.
	 * Files ending in cont.fits are counted but left out of the time.
	 */
	public CountTime countWithDate (String dir, String pattern, boolean countLatestTime) {
		//count of files with this pattern, plus latest or earliest disk write time
		File d = new File(dir);
		if (d != null && d.exists()) {
			File[] contentsRelevant = d.listFiles(new FilenameContainsFilter(pattern));
			
			CountTime retval = new CountTime();
			
			if (contentsRelevant == null) {
				retval.count = 0;
				return retval;
			}
			retval.count = contentsRelevant.length;
			
			if (countLatestTime) {
				retval.timestamp = 0;
				for (File f : contentsRelevant) {
					if (f.getName().endsWith("cont.fits"))
						continue;//cont files are left out of the time comparison
					retval.timestamp = Math.max(retval.timestamp, f.lastModified());
				}
			}
			else {
				// If every matched file is a cont file, the earliest time stays at the current
				// time.
				retval.timestamp = new Date().getTime();
				for (File f : contentsRelevant) {
					if (f.getName().endsWith("cont.fits"))
						continue;//cont files are left out of the time comparison
					retval.timestamp = Math.min(retval.timestamp, f.lastModified());
				}
			}
			
			if (retval.count > 0) {
				Date temp = new Date();
				temp.setTime(retval.timestamp);
				if (countLatestTime)
					System.out.println("latest write of this pattern: " + pattern + " to disk is " + temp);
				else
					System.out.println("earliest write of this pattern: " + pattern + " to disk is " + temp);
			}
			return retval;
		}
		
		return null;
	}
	
	public List<String> scriptFiles = new ArrayList<String>();
	/**
	 * Filled by doFromMissingDirs and not cleared there, so repeated calls on one instance add to
	 * the earlier commands.
	 */
	public List<String> neededCmds = new ArrayList<String>();
    
    /**
     * Prints the shell setup steps and writes rmCmds to an executable script. It then prints a
     * copy and ssw_batch line for each file numbered 10 to MAXTHREADS+9, matching the files
     * doFromMissingDirs wrote.
     */
    public void printDuneInstructions() throws IOException {
        System.out.println("on linux server:");
        System.out.println("sudo su root");
        System.out.println("su - data_ops\n\n");
        System.out.println("setenv SSW /archive/ssw");
        System.out.println("setenv SSW_INSTR \"iris aia eng sot xrt hessi eit secchi trace pfss sxig12 ontology sxt chianti\"");
        System.out.println("setenv IDL_DIR /usr/local/exelis/idl");
        System.out.println("source $SSW/gen/setup/setup.ssw");
        System.out.println("cd /sanhome/data_ops/work/idl/");
        
        BufferedWriter bw = new BufferedWriter(new FileWriter("/sanhome/jdoe/ClearPartialPRGBScript"));
        for (String rm : rmCmds) {
        	bw.write(rm + "\n");
        }
        bw.close();
        // exec starts chmod without waiting for it to finish.
        Runtime.getRuntime().exec("chmod 755 /sanhome/jdoe/ClearPartialPRGBScript");
        System.out.println("/sanhome/jdoe/ClearPartialPRGBScript");
        
        for (int i = 10; i < MAXTHREADS + 10; i++) { 
	        System.out.println("cp /sanhome/jdoe/prgb_redo_cron" + i + ".pro .");
	        System.out.println("ssw_batch prgb_redo_cron" + i + ".pro prgb_redo_cron" + i + ".log");
        }
        System.out.println("\necho \"done\"");
         
    }


}
