package com.telrevia.fitsutil;

import com.telrevia.harp.JSOCJSONQuery;
import com.telrevia.hcriris.FitsFilter;
import com.telrevia.hcriris.pipeline.CutoutFitsL1OnlyFilter;
import com.telrevia.hcriris.pipeline.L2GeneralFitsFilter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eso.fits.FitsException;
import org.eso.fits.FitsFile;
import org.eso.fits.FitsHDUnit;
import org.eso.fits.FitsHeader;
import org.eso.fits.FitsKeyword;

public class BasicFits {
	
	
	public enum OutputMode { CONSOLE, FILELOG };
	public static OutputMode mode = OutputMode.CONSOLE;
	
	public static final String EVENTMSGS = "/sanhome/analyst/eventsForScp/";
	
	public BasicFits() {
		
	}
	
	
	public static void main(String[] args) {
		// The length check guarantees args[0] exists. "cronmode" matches in any case.
		if( args.length == 1 && args[0].equalsIgnoreCase("cronmode")) {
			mode = OutputMode.FILELOG;
		}
		
		BasicFits bf = new BasicFits();
		try {
			bf.testJSOCHeaders();
		} catch( Exception e1 ) {
			e1.printStackTrace();
		}
		
	}
    
	/**
	 * dir must be an existing directory. A file that fails to open is reported and the loop moves
	 * on.
	 */
	public void findBackgroundVersions( String dir ) {
		File[] fitsFiles = new File( dir ).listFiles( new FitsFilter() );
    	FitsFile file = null;
    	FitsHDUnit hdu = null;  
       	FitsHeader hdr = null;
       	int nok, type, size;     // number of keywords   
       	
		for( File ff: fitsFiles ) {
	    	
	    	file = null;
	    	
	    	try {
		       	file = new FitsFile(ff.getAbsolutePath());
		       	hdu = null;
		       	hdr = null;
		       	hdu = file.getHDUnit(0);
		       	hdr=hdu.getHeader();
		        nok=hdr.getNoKeywords();  // number of keywords   
		        type=hdr.getType();   // type of fits file (image or table)
		        size=(int)hdr.getDataSize();
		            
		        ListIterator itr = hdr.getKeywords();
		        while(itr.hasNext()) {
		        	FitsKeyword kw = (FitsKeyword)itr.next();
		        	// Only HDU 0 is searched, and the name is matched in any case.
		        	if( kw.getName().equalsIgnoreCase("IPRPBVER")) {
		        		System.out.println( ff.getAbsolutePath() + " has IPRPBVER " + kw.getString());
		        	}
		        }
	    	} catch( Exception e ) {
	    		e.printStackTrace();
	    	}
	    	
       	}
	}
	public static final String LOGDIR = "/irisa/hk/brassboard/logs/";
	
	public static final boolean HEADERDETAIL=false;
	
	public static final boolean PACKETDETAIL=false;
	
	public static final String PACKETSTRMATCH = "SJI";
	
	public static final int HDU_USE = 1;
	
	private class SeqTestFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return file.getName().startsWith("i_seq_test");
		}
		
	}
	
	private void analyzeAllLogs(String datebase) throws ParseException {
		analyzeAllLogs(datebase,null);
	}
	
	/**
	 * datebase is yyyyMMddHHmmss, e.g. "20130901120000", in the default time zone. Only logs
	 * modified strictly after it are taken. A null tagPattern takes every log; otherwise the tag
	 * is matched case-insensitively.
	 */
	private void analyzeAllLogs(String datebase, String tagPattern) throws ParseException {
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = df.parse(datebase);
		
		File[] logs = new File(LOGDIR).listFiles(new SeqTestFilter());
		
		//file algorithm appears to sort by ascending last modified; therefore sort by name as well as date
		TreeSet<String> sortedNames = new TreeSet<String>();
		for( File log: logs ) {
			if(tagPattern == null  ) {
				if( log.lastModified() > d.getTime() ) {
					System.out.println( "would do " + log.getAbsolutePath() );
					sortedNames.add(log.getName());
				}
			} else if( log.getName().toLowerCase().contains(tagPattern.toLowerCase())) {
				if( log.lastModified() > d.getTime() ) {
					System.out.println( "would do " + log.getAbsolutePath() );
					sortedNames.add(log.getName());
				}

			}
		}
		
		// Only names are kept, because analyzeLogfile prefixes LOGDIR.
		for( String logname: sortedNames) {
			analyzeLogfile(logname);
		}
			
		
	}
	
	
	private TreeMap<Integer, String> fitsDirs;
	private TreeMap<String, Integer> fitsCounts;

	public static final String FITSBASE = "/irisa/data/prelaunch/brassboard/logs_VC05/"; 	
	public static final String ATLASFILE = FITSBASE + "FitsAtlas.txt";
	public static final String SEP = "---";
	
	private static final boolean FILTER_FITS_SEPT = true;
	
	
	
	
	
	/**
	 * Reads lines of the form "firstFsn---folder[---count]" and skips lines with any other number
	 * of parts. A later line with the same FSN replaces the earlier one. Both maps are replaced
	 * first, so a missing atlas leaves them empty. Any exception stops reading and keeps what was
	 * read so far.
	 */
	public void readFitsAtlas() throws IOException {
		fitsDirs = new TreeMap<Integer, String>();
		fitsCounts = new TreeMap<String, Integer>();
		BufferedReader read = null;
		try {
			read = new BufferedReader(new FileReader(ATLASFILE));
	
			while(true) {
				String line = read.readLine();
				if(line == null) {
					break;
				}
				
				String[] parts = line.split(SEP);
				if( !(parts.length == 2 || parts.length == 3) ) continue;
				
				fitsDirs.put(Integer.parseInt(parts[0]), parts[1]);
				if(parts.length == 3) {
					fitsCounts.put(parts[1], Integer.parseInt(parts[2]));
				}
			}
			
			read.close();
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if( read != null ) read.close();
		}
	}
	
	public static DateFormat folderFormat = new SimpleDateFormat("yyyy.MM.dd'_'HH:mm:ss"); 
	public static final String HEADRERR = "HEADRERR";
	public static final String INSTRUME = "INSTRUME";
	
	private class FolderFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			try {
				// parse(String) needs only a leading match, so a name with extra text after the
				// timestamp is still accepted.
				folderFormat.parse(name);
				return true;
			} catch( ParseException pe ) {
				return false;
			}
		}
		
	}
	
	
	
	/**
	 * Reloads the atlas, adds each dated folder not yet listed under the numeric value of its
	 * lowest file name, and rewrites the atlas. Only then does it drop pre-"2013.09" folders, so
	 * they stay in the file and leave only the in-memory map.
	 */
	public void updateFitsAtlas() throws IOException {
		readFitsAtlas();
		File base = new File(FITSBASE);
		String[] folders = base.list( new FolderFilter() );
		
		for( String s: folders ) {
			boolean doCount = false;
			SortedMap<String, Integer> tailmap = fitsCounts.tailMap( s, true );
			if( tailmap.size() < 0 ) {
				System.out.println("redoing count for near-end folder: " + s );
				doCount = true;
			}
			
			if( doCount || !fitsDirs.values().contains(s) ) {
				System.out.println("new folder: " + s);
				File newDir = new File(FITSBASE + s);
				String newNames[] = newDir.list();
				// Empty or unlistable folders are not recorded, so every run checks them again.
				if( newNames == null || newNames.length == 0) continue;
				
				TreeSet<String> sorted  = new TreeSet<String>();
				for( String name: newNames ) {
					sorted.add(name);
				}
				// TreeSet order is lexicographic, which matches numeric order only for zero-padded
				// names such as "000012345.fits", which gives key 12345.
				String first = sorted.first();
				System.out.println("first filename therein: " + first);
				// The count is kept even when the name is not numeric. Without an FSN key, though,
				// the folder is never written, because writing walks fitsDirs.
				fitsCounts.put(s, sorted.size());
				try {
					int val = Integer.parseInt(first.replace(".fits", ""));
					fitsDirs.put(val, s);
				} catch( NumberFormatException nfe ) {
					System.out.println("interloper: " + first);
				}
			}
		}		
		
		BufferedWriter bw = new BufferedWriter( new FileWriter( ATLASFILE ) );
		// Each line is "firstFsn---folder---count", e.g. "12345---2013.09.01_12:00:00---500". A
		// folder read from a two-part line has no count and is written with "null".
		for( int key: fitsDirs.keySet() ) {
			String dir = fitsDirs.get(key);
			bw.write( key + SEP + dir + SEP + fitsCounts.get(dir) + "\n" );
		}		
		bw.close();
		
		//filter out folders dated before September 2013
		List<Integer> toKill = new ArrayList<Integer>();
		for( int i: fitsDirs.keySet() ) {
			String val = fitsDirs.get(i);
		// Plain string comparison works because folder names start with yyyy.MM. "2013.08.31_..."
		// sorts below "2013.09" and "2013.09.01_..." sorts above it.
		if( val.compareTo("2013.09") < 0 ) {
				toKill.add(i);
		}
	}
		
		for( int i: toKill) {
			fitsDirs.remove(i);
		}
	}
	
	private String fsnPacketStr = "";
	
		
	private TreeMap<Integer,String> foundTObs;
	
	public static final boolean DETAILED = HEADERDETAIL || PACKETDETAIL;
	
	public static final String STARTFLAG = "Starting procedure i_seq_test_olt-table";
	public static final String STARTFSN = "First FSN: ";
	public static final String ENDFSN = "Last FSN: ";
	
	private static final boolean SKIPCHECK = true;
	private List<String> skipWithObs = new ArrayList<String>();
	
	/**
	 * Each STARTFLAG line opens an observation and the next STARTFSN line closes it and analyzes
	 * it. fitsDirs must be loaded first; otherwise the exception ends this whole log.
	 */
	public void analyzeLogfile( String logfile ) {
		String absPath = LOGDIR + logfile;
		
		try {
			String curObs = "";
			String bbStart = "";
			String bbEnd = "";
			
			BufferedReader read = new BufferedReader( new FileReader(absPath) );
			try {
			while(true) {
				String line = read.readLine();
				if( line == null ) break;
				if( line.contains(STARTFLAG) ) {
					curObs = line.substring( line.indexOf(STARTFLAG) + STARTFLAG.length() ).trim();
					bbStart = line.substring(0, line.indexOf(STARTFLAG));
				}
				if( line.contains(STARTFSN) ) {
					// The same line must hold both "First FSN: " and "Last FSN: ", each followed
					// by a comma.
					int startFsn = getFsn(line,STARTFSN);
					int endFsn = getFsn(line,ENDFSN);
					
					bbEnd = line.substring(0, line.indexOf(STARTFSN));
					
					// Cuts at the first '.', so "20130901 12:00:00.123" becomes "20130901
					// 12:00:00". Any other trailing text is ignored by parse.
					if(bbStart.contains(".") ) bbStart = bbStart.substring( 0, bbStart.indexOf(".") );
					if(bbEnd.contains(".") ) bbEnd = bbEnd.substring( 0, bbEnd.indexOf(".") );
					
					analyzeObs(curObs, logfile, startFsn, endFsn, bbStart, bbEnd);
				}
			}
			} finally {
				read.close();
			}
			
			//clean up
				System.out.println("\n");
				// skipWithObs accumulates over every log this instance analyzes, so each call
				// prints the earlier messages again.
				for(String msg: skipWithObs ) {
					System.out.println(msg);
				}
			
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For "First FSN: 12345, Last FSN: 12400," and STARTFSN this returns 12345. The flag must be
	 * in the line and a comma must follow it.
	 */
	public int getFsn( String line, String flag ) {
		int start = line.indexOf(flag) + flag.length();
		String remainder = line.substring(start);
		String intPart = remainder.substring(0,remainder.indexOf(','));
		
		return Integer.parseInt(intPart);
	}
	
	public static DateFormat bbLogFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
	
	private TreeSet<Integer> missing;
	private TreeSet<Integer> headrerr;
	private TreeSet<Integer> missingInst;
	private TreeSet<Integer> missingIIFDBID;
	private TreeSet<Integer> missingTap;
	private TreeMap<Integer, FitsEssentials> expected;
	public static final int MISSVALS_WORRY = 100;
	private TreeSet<Integer> missvals;
	private TreeSet<Integer> missing_packet;
	private TreeSet<Integer> missing_other;
	private String streakStr;
	
	private TreeSet<String> skipdates;

	public void analyzeObs(String obsId, String bbLogFilename, int lowFsn, int highFsn, String bbStart, String bbEnd) throws ParseException, IOException {
		missing = new TreeSet<Integer>();
		TreeSet<Integer> foundSet = new TreeSet<Integer>();
		headrerr = new TreeSet<Integer>(); 
		missingInst = new TreeSet<Integer>();
		missingIIFDBID = new TreeSet<Integer>();
		missingTap = new TreeSet<Integer>();
		missvals = new TreeSet<Integer>();
		foundTObs = new TreeMap<Integer, String>();
		
		List<String> copyCmds = new ArrayList<String>();
		
		if( SKIPCHECK ) {
			try {
				String skipMsg = bbLogFilename + "-OBS-" + obsId + " has ";
				// Both ends are put in the same fixed-width, most-significant-first form as
				// skipdates, so string order matches time order. The subSet excludes both ends. If
				// skipdates was never filled, the exception is caught here and the observation
				// goes on.
				String tObsBefore = ryanSanityFormat.format(bbLogFormat.parse(bbStart));
				String tObsAfter = ryanSanityFormat.format(bbLogFormat.parse(bbEnd));
				
				Set<String> foundSkips = skipdates.subSet(tObsBefore,false,tObsAfter,false);
				if(foundSkips.size() > 0) {
					skipMsg = skipMsg + foundSkips.size() + " skipped frames";
					System.out.println(skipMsg);
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		
		
		// The range is inclusive. floorEntry picks the folder whose first FSN is the greatest key
		// not above fsn, so with keys 1000 and 2000, FSN 1500 is looked up in the folder keyed
		// 1000. FSNs below the lowest key count as missing.
		for( int fsn = lowFsn; fsn <= highFsn; fsn++ ) {
			if( fitsDirs.floorEntry(fsn) == null ) {
				missing.add(fsn);
			} else {
				String fitsDir = FITSBASE + fitsDirs.floorEntry(fsn).getValue();
				if(fsn == lowFsn) System.out.println("FITS in directory: " + fitsDir);
			
			
			// Names are the FSN zero-padded to nine digits, so 1500 becomes "000001500.fits". This
			// block is still inside the else above.
			String fname = fitsDir + File.separator + String.format("%09d",fsn) + ".fits";
			File f = new File(fname);
			if( !f.exists() ) {
				missing.add(fsn);
			} else {
				foundSet.add(fsn);
				FitsFile file = null;
				// A file that exists but fails to open stays in foundSet and out of missing, so it
				// counts as found without being analyzed.
				try {
	    			file = new FitsFile(fname);
				} catch( Exception e ) {
					System.err.println("Error: exists but corrupt / is not a FITS file >" + fname + "<");
					e.printStackTrace();
				}
	    		if( file != null ) {
	    			analyzeHeader(file,fsn);
	    		}

			}
			}
		}
		
		
		for( String c: copyCmds ) {
			System.out.println(c);
		}
		

				
		// found = size - missing.size() includes frames that could not be opened.
		int size = highFsn - lowFsn + 1;
		System.out.println("Results for test: " + bbLogFilename + " and OBS " + obsId + ": " + bbStart + " - " + bbEnd);
		System.out.println( "scanned fsn " + lowFsn + " - " + highFsn + " ; total of " + size + " expected");
		if(missing.size() > 0) {
			System.out.println( "missing files: " + missing.size() );
			
			// Must run before missing_other is read, because it creates that set.
			filterOutPacketDrops();
			
			System.out.println(streakStr);

			String missingStr = "Nonpacket drop case: ";
			for(int m: missing_other ) {
				missingStr = missingStr + m + " ";
			}
			System.out.println(missingStr);
		} else {
			System.out.println("No missing files!");
		}
		
		
		int found = size - missing.size();
		
		if( found == 0 ) {
			System.out.println("no files - spacewire fail, or maybe a BB crash");
		} else {
			
		
		System.out.println("headrerr count: " + headrerr.size() + " / " + found);
		System.out.println("missing INSTRUME count: " + missingInst.size() + " / " + found);

		if(missvals.size() > 0) {
			String missvalsString = "significant MISSVALS count: " + missvals.size() + "(";
			for( int fsn: missvals ) {
				missvalsString = missvalsString + " " + fsn;
			}
			missvalsString = missvalsString + " )";

			System.out.println(missvalsString);
		}
		
		if( missingTap.size() == 1 ) {
			System.out.println("missing tap was FSN " + missingTap.first());
		}
		}
		
		
		// Reads the file written by findFSWSkips and counts skips strictly between the start and
		// end times. Lines that are not timestamps are ignored. A missing file throws after the
		// report above has printed.
		Date bbStartDate = bbLogFormat.parse(bbStart);
		Date bbEndDate = bbLogFormat.parse(bbEnd);
		BufferedReader br = new BufferedReader(new FileReader(JUSTSKIPFILE));
		int numskips = 0;
		while( true) {
			String line = br.readLine();
			if( line == null ) break;
			try {
				Date skiptime = ryanSanityFormat.parse(line.trim());
				if(skiptime.after(bbStartDate) && skiptime.before(bbEndDate)) {
					numskips++;
				}
			} catch( Exception e ) {
				// skip, not a date/time string
			}
		}
		br.close();
		
		String msg = "Found " + numskips + " skips in extant records for OBS" + obsId;
		skipWithObs.add(msg);
	}
	
	
	/**
	 * Runs of four or more consecutive missing FSNs count as packet drops and shorter runs go to
	 * missing_other. For example, missing {5,6,7,8,20,21} gives the streak "5-8" and the others 20
	 * and 21. This relies on missing iterating in ascending order.
	 */
	private void filterOutPacketDrops() {
		streakStr = "Streaks of missing likely packet drops:";
		List<Integer> streak = new ArrayList<Integer>();
		missing_packet = new TreeSet<Integer>();
		missing_other = new TreeSet<Integer>();
		
		for(int fsn: missing) {
			if(streak.isEmpty()) {
				streak.add(fsn);
			} else {
				if( fsn == streak.get(streak.size() - 1) + 1 ) {
					streak.add(fsn);
				} else {
					if(streak.size() > 3) {
						streakStr = streakStr + " " + streak.get(0) + "-" + streak.get( streak.size() - 1);
						missing_packet.addAll(streak);
						streak.clear();
					} else {
						missing_other.addAll(streak);
						streak.clear();
					}
					streak.add(fsn);
				}
			}
		}
		
		// Flushes the last run, which the loop only closes when a gap follows it.
		if(!streak.isEmpty()) {
			if(streak.size() > 3) {
				streakStr = streakStr + " " + streak.get(0) + "-" + streak.get( streak.size() - 1);
				missing_packet.addAll(streak);
				streak.clear();
			} else {
				missing_other.addAll(streak);
				streak.clear();
			}
		}
	}
	
	/**
	 * Reads HDU 1. findBackgroundVersions reads HDU 0.
	 */
	private void analyzeHeader(FitsFile file, int fsn) {
		FitsHDUnit hdu = file.getHDUnit(1);  
       	FitsHeader hdr = hdu.getHeader();
        int nok=hdr.getNoKeywords();  // number of keywords   
        int type=hdr.getType();   // type of fits file (image or table)
       	int size=(int)hdr.getDataSize();
            
        ListIterator itr = hdr.getKeywords();
        while(itr.hasNext()) {
        	FitsKeyword kw = (FitsKeyword)itr.next();
        	if( kw.getName().equalsIgnoreCase(HEADRERR)) {
        		int thisHeadrerr = kw.getInt();
        		if( thisHeadrerr == 1 ) headrerr.add(fsn);
        	}
        	if( kw.getName().equalsIgnoreCase(INSTRUME)) {
        		String inst = kw.getString();
        		// NUV and FUV match in any case, SJI only in upper case.
        		if( !(inst.equalsIgnoreCase("NUV") || inst.equalsIgnoreCase("FUV") || inst.equals("SJI")) ) {
        			missingInst.add(fsn);
        		}
        	}
        	if(kw.getName().equalsIgnoreCase("IIFDBID")) {
        		int fdbId = kw.getInt();
        		if(fdbId == 0) {
        			missingIIFDBID.add(fsn);
        		}
        	}
        	if(kw.getName().equalsIgnoreCase("IISQTAP")) {
        		int tapcode = kw.getInt();
        		// Only this exact value marks the tap as missing.
        		if( tapcode == -32768 ) {
        			missingTap.add(fsn);
        		}
        	}
        	if(kw.getName().equalsIgnoreCase("MISSVALS") ) {
        		// The test is strictly greater, so a MISSVALS of exactly 100 is not flagged.
        		if( kw.getInt() > MISSVALS_WORRY) {
        			missvals.add(fsn);
        		}
			}
        	if(kw.getName().equalsIgnoreCase("T_OBS")) {
        		String tObs = kw.getString();
        		
        		try {
        		// A bad T_OBS is reported and the frame is still counted.
        		foundTObs.put(fsn, ryanSanityFormat.format(tObsFormat.parse(tObs)));
        		} catch(Exception e) {
        			System.out.println("choke on tObs value " + tObs);
        		}
        	}
        }

	}
	
	/**
	 * DD is day-of-year. findFSWSkips strips colons first, so "13-244-12:00:00.000" parses as
	 * "13-244-120000.000".
	 */
	public static final DateFormat behindTimeFormat = new SimpleDateFormat("yy-DD-HHmmss.SSS");
	/**
	 * S is a millisecond count, so ".50Z" parses as 50 ms. These shared formats use the default
	 * time zone.
	 */
	public static final DateFormat tObsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'"); 
	public static final DateFormat ryanSanityFormat = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS");

	public static final String JUSTSKIPFILE = "/sanhome/analyst/eventsForScp/AllSkips.txt";
	
	/**
	 * 90 seconds, added to the later neighbour's time.
	 */
	public static final long PACKETERR_MARGIN = 90000L;
	public static final String PACKETERR_FLAG = "Error, invalid packet format";
	public static final String HEADER_FLAG = "Header probably corrupted (obsid does not match)";
	
	/**
	 * Collects the time of every line holding both "SERR" and "behind" from events_*.txt files.
	 * The time is the third whitespace token. Results are sorted and de-duplicated, then overwrite
	 * JUSTSKIPFILE. skipdates is also what analyzeObs checks.
	 */
	public void findFSWSkips() throws IOException, ParseException {
		skipdates = new TreeSet<String>();
		File[] eventFiles = new File(SKIPDIR).listFiles(new RawEventsFilter());
		for( File f: eventFiles ) {
			BufferedReader read = new BufferedReader(new FileReader(f));
			try {
			while(true) {
				String line = read.readLine();
				if( line == null ) {
					break;
				}
				
				if(line.contains("SERR") && line.contains("behind")) {
					String[] parts = whitespaceSplit(line);
					String time = parts[2].replaceAll(":", "");
					Date d = behindTimeFormat.parse(time);
					skipdates.add(ryanSanityFormat.format(d));
				}
			}
			} finally {
			read.close();
			}
		}
		
		BufferedWriter write = new BufferedWriter(new FileWriter(JUSTSKIPFILE));
		for( String skip: skipdates ) {
			write.write(skip + "\n");
		}
		write.close();
	}
	
	public static final String SKIPDIR = "/sanhome/analyst/eventsForScp/";
	public static final String OUTDIR = "/sanhome/analyst/BBReports/";

	/**
	 * Skips before the first OLT_REPEAT marker are dropped when that marker resets the count. With
	 * no marker at all, the final line reports them under "null".
	 */
	public void countFSWSkips( String eventsFile ) throws IOException {
		BufferedReader read = new BufferedReader(new FileReader(eventsFile));
		String curObsStart = null;
		int curSkips = 0;
		
		while(true) {
			String line = read.readLine();
			if( line == null ) {
				break;
			}
			
			if( line.contains("OLT_REPEAT(cmd|tab|use)")) {
				if(curObsStart != null ) {
					System.out.println("test for " + curObsStart + " had " + curSkips + " skipped frames");
				}
				curObsStart = line;
				curSkips = 0;
			}
			
			if( line.contains("SERR") && line.contains("behind")) {
				curSkips++;
			}
		}
		
		read.close();
		
		System.out.println("test for " + curObsStart + " had " + curSkips + " skipped frames");

	}
	
	private class RawEventsFilter implements FileFilter {
		@Override
		public boolean accept( File pathname ) {
			String name = pathname.getName();
			if( name.startsWith("events_") && name.endsWith(".txt") ) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Trimming first avoids a leading empty token: "  a  b " gives ["a","b"]. An empty input gives
	 * an empty array.
	 */
	public static String[] whitespaceSplit( String str ) {
		str = str.trim();
		String[] parts = str.split("\\s+");
		return removeEmpties(parts);
	}
	
	public static String[] removeEmpties( String[] arr ) {
		int nonEmpties = 0;
		for( String s: arr ) {
			if( s.length() > 0 ) nonEmpties++;
		}
		
		String[] result = new String[nonEmpties];
		int index = 0;
		for( int i = 0; i < arr.length; i++ ) {
			if( arr[i].length() > 0 ) {
				result[index] = arr[i];
				index++;
			}
		}
		return result;
	}
	
	/**
	 * Joins the non-whitespace runs, so " a b" becomes "ab".
	 */
	public static String removeWhitespace( String str ) {
		String[] arr = str.split("\\s+");
		String result = "";
		for( int i = 0; i < arr.length; i++ ) {
			result = result + arr[i];
		}
		return result;
	}
	
	public void print( String msg ) {
		
	}
    
    /**
     * Paths are relative to the working directory. For each FSN named in a corrupt-header line,
     * this checks whether a packet error falls between its neighbours' T_OBS times. That window
     * includes the earlier time and ends before the later time plus the margin.
     */
    public void doPacketErrorAnalysis() throws IOException, ParseException {
	    TreeSet<Integer> corruptHeaders = new TreeSet<Integer>();

	    BufferedReader read;
	    
	    TreeSet<Long> packetTimes = new TreeSet<Long>();
	    // Day-of-year comes first, e.g. "244-2013-12:00:00.000", read as UTC.
	    DateFormat itos6Format = new SimpleDateFormat("DDD-yyyy-HH:mm:ss.SSS");
	    itos6Format.setTimeZone( TimeZone.getTimeZone("UTC") );
	    
	    read = new BufferedReader(new FileReader("PacketFormats_20130809_2100UTC.txt"));
		while(true) {
			String line = read.readLine();
			if( line == null ) break;
			
			if(line.contains(PACKETERR_FLAG)) {
				String[] parts = whitespaceSplit(line);
				// third token is the timestamp with a trailing character to drop
				String time = parts[2].substring(0,parts[2].length()-1);
				packetTimes.add(itos6Format.parse(time).getTime());
			}
		}
		read.close();
		
		File logFolder = new File("AutoParamLogs");
		for( File f: logFolder.listFiles() ) {
			if(!f.getName().endsWith(".txt")) continue;
			read = new BufferedReader(new FileReader(f));
			while(true) {
				String line = read.readLine();
				if( line == null ) break;
				
				if( line.contains(HEADER_FLAG)) {
					String[] parts = whitespaceSplit(line);
					corruptHeaders.add( Integer.parseInt(parts[0]) );
				}				
			}
			read.close();
		}
		
		DateFormat tObsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'"); 
		tObsFormat.setTimeZone( TimeZone.getTimeZone("UTC") );
		
		int matched = 0;
		int unmatched = 0;
		int fileError = 0;
		
		System.out.println("total to check: " + corruptHeaders.size());
		for( int corrupt: corruptHeaders ) {
			// An FSN below the lowest atlas key makes readFsn throw. That is caught and counted as
			// a fileError.
			int fsnB =  corrupt - 1;
			int fsnA = corrupt + 1;
			
			try {
				FitsEssentials feB = readFsn(fsnB);
				FitsEssentials feA = readFsn(fsnA);			
				if( feB == null || feA == null ) {
					fileError += 1;
				} else {
					long timeB = tObsFormat.parse(feB.getVal("T_OBS")).getTime();
					long timeA = tObsFormat.parse(feA.getVal("T_OBS")).getTime() + PACKETERR_MARGIN;
					
					SortedSet<Long> subset = packetTimes.headSet(timeA).tailSet(timeB);
					
					if( subset.size() > 0 ) {
						matched += 1;
					} else {
						unmatched += 1;
					}
				}
			} catch( Exception e ) {
				e.printStackTrace();
				fileError += 1;
			}
			
			// Printed after every FSN, so the last line holds the totals.
			System.out.println("matched: " + matched + "    unmatched: " + unmatched + "    fileError: " + fileError);
		}
    }
    
    /**
     * Returns null only when opening fails. Needs fitsDirs loaded.
     */
    private FitsEssentials readFsn(int fsn) {
    	String fitsDir = FITSBASE + fitsDirs.floorEntry(fsn).getValue();
		String fname = fitsDir + File.separator + String.format("%09d",fsn) + ".fits";
		
		FitsFile file = null;
		try {
			file = new FitsFile(fname);
		} catch( Exception e ) {
			System.err.println("Error: exists but corrupt / is not a FITS file >" + fname + "<");
			e.printStackTrace();
			return null;
		}
		
        FitsHDUnit hdu = file.getHDUnit(1);  
       	FitsHeader hdr = hdu.getHeader();
        int nok=hdr.getNoKeywords();  // number of keywords   
        int type=hdr.getType();   // type of fits file (image or table)
       	int size=(int)hdr.getDataSize();
            
        ListIterator itr = hdr.getKeywords();
        itr = hdr.getKeywords();
        return new FitsEssentials(itr);
    }
    
    public static Map<String,String> getHeader( String fitsFile ) throws IOException, FitsException {
    	FitsFile file = new FitsFile(fitsFile);
    	return getHeader(file);
    } 
    
    /**
     * Merges the keywords of all HDUs into one map. A name repeated in a later HDU overwrites the
     * earlier value.
     */
    public static Map<String,String> getHeader( FitsFile fitsFile ) throws IOException, FitsException {
    	int numUnits = fitsFile.getNoHDUnits();
    	HashMap<String,String> result = new HashMap<String,String>();
    	for( int i = 0; i < numUnits; i++ ) {
			FitsHDUnit hdu = fitsFile.getHDUnit(i);  
			FitsHeader hdr = hdu.getHeader();
			ListIterator itr = null;
			itr = hdr.getKeywords();
			
			int counter = 0;
			while(itr.hasNext()) {
				FitsKeyword kw = (FitsKeyword)itr.next();
				result.put(kw.getName(), kw.getString());
				counter++;
				
				if( kw.getName().startsWith("IMG_PATH") ) {
					System.out.println(kw.getName() + " - " + kw.getString() );
				}
				if( kw.getName().startsWith("CYTPE")) {
					System.out.println(kw.getName() + " - " + kw.getString() );
				}
			}
    	}
    	
    	return result;
    }
    
    public static void printPointingCutoutStats( String folder ) throws IOException, FitsException {
    	File folderFile = new File( folder );

    	TreeSet<String> messages = new TreeSet<String>();
		// The TreeSet sorts lines by path. A missing XCEN or YCEN prints as null.
		for( File l1: folderFile.listFiles(new CutoutFitsL1OnlyFilter()) ) {
			Map<String, String> header = getHeader(l1.getAbsolutePath());
			String message = l1.getAbsolutePath() + " - " + "XCEN: " + header.get("XCEN") + "  --- YCEN: " + header.get("YCEN");
			messages.add(message);
		}
		
		for( File l2: folderFile.listFiles(new L2GeneralFitsFilter()) ) {
			Map<String, String> header = getHeader(l2.getAbsolutePath());
			String message = l2.getAbsolutePath() + " - " + "XCEN: " + header.get("XCEN") + "  --- YCEN: " + header.get("YCEN");
			messages.add(message);
		}
		
		for( String msg: messages ){
			System.out.println(msg);
		}
    }

    
    public void compareFitsHeaders( String file1, String file2 ) throws IOException, FitsException {
    	Map<String,String> hdr1 = getHeader(file1);
    	Map<String,String> hdr2 = getHeader(file2);
    	
    	List<String> onlyHdr1 = new ArrayList<String>();
    	List<String> onlyHdr2 = new ArrayList<String>();
    	
    	System.out.println("header compared between " + file1 + " and " + file2 );
    	
    	for( String key: hdr1.keySet() ) {
    		String val1 = hdr1.get(key);
    		if( hdr2.containsKey(key) ) {
				String val2 = hdr2.get(key);
    			// Both maps accept null values, so a key can be present without a value.
    			if( val1 == null || val2 == null ) {
					System.out.println("weird, key present but NULL value for " + key);
					continue;
				}
				if(!val1.equals(val2) ) {
					System.out.println("diff for " + key + ": " + val1 + " --- " + val2 );
				}
			} else {
				onlyHdr1.add(key + " - " + val1);
			}	
		}
    	
    	for( String key: hdr2.keySet() ) {
			if(!hdr1.containsKey(key)) {
				onlyHdr2.add(key + " - " + hdr2.get(key));
			}
		}
    	
    	if(!onlyHdr1.isEmpty()) {
		System.out.println("\nonly in " + file1 + ":");
			for(String o: onlyHdr1) {
			System.out.println(o);
		}
    	}  	

    	if(!onlyHdr2.isEmpty()) {
		System.out.println("\nonly in " + file2 + ":");
			for(String o: onlyHdr2) {
			System.out.println(o);
		}
    	}
		System.out.println("\n");
    }

    //lev1_1001
	public static final String[] IRIS_LEV1_1001_BUILD =
		
    		{ 
        	"/SUM38/D1912335348/S00010/image_lev1.fits",
        	"/SUM38/D1912335348/S00011/image_lev1.fits",
        	"/SUM39/D1912335352/S00000/image_lev1.fits",
        	"/SUM39/D1912335352/S00001/image_lev1.fits",
        	"/SUM39/D1912335352/S00002/image_lev1.fits",
        	"/SUM39/D1912335352/S00003/image_lev1.fits"
    		};
    
    	//lev1_1002
    public static final String[] IRIS_LEV1_1002_BUILD = 
        {
    	"/SUM38/D1912433527/S00000/image_lev1.fits", 
    	"/SUM8/D1912433528/S00000/image_lev1.fits", 
    	"/SUM38/D1912433531/S00000/image_lev1.fits", 
    	"/SUM2/D1912433533/S00000/image_lev1.fits", 
    	"/SUM39/D1912433535/S00000/image_lev1.fits", 
    	"/SUM66/D1912433536/S00000/image_lev1.fits" 
    	};

    //pre-change
    public static final String[] IRIS_PRE_CHANGE =
    	{
    	"/SUM2/D1904913158/S00002/image_lev1.fits",   
    	"/SUM2/D1904913158/S00003/image_lev1.fits",
        "/SUM2/D1904913158/S00004/image_lev1.fits",
        "/SUM2/D1904913158/S00005/image_lev1.fits",
        "/SUM2/D1904913158/S00006/image_lev1.fits",
        "/SUM2/D1904913158/S00007/image_lev1.fits"
    	};
    public static final String[] IRIS_LEV1_SEPT8_BUILD =
    	{
    	"/SUM8/D1913634072/S00000/image_lev1.fits",
        "/SUM39/D1913634073/S00000/image_lev1.fits",
        "/SUM14/D1913634074/S00000/image_lev1.fits",
        "/SUM2/D1913634075/S00000/image_lev1.fits",
        "/SUM38/D1913634076/S00000/image_lev1.fits",
        "/SUM14/D1913634077/S00000/image_lev1.fits"
    	};
    
    
 
 
    /**
     * Pairs are matched by index, so the second list must be at least as long as the first.
     * Otherwise the outer catch ends the comparison.
     */
    private void testJSOCHeaders() throws IOException, FitsException {
    	for( int i = 0; i < IRIS_LEV1_SEPT8_BUILD.length; i++ ) {
    		try {
    			
    		} catch( Exception e ) {
    			e.printStackTrace();
    		}
    	}
    	
    	try {
    		List<String> fitsPathsPreChange = JSOCJSONQuery.getSUMSPathsIrisLev1(153545221, 153545232);
    		List<String> fitsPathsPostChange = JSOCJSONQuery.getSUMSPathsIrisLev1(153545509, 153545520);

    		for(int i = 0; i < fitsPathsPreChange.size(); i++ ) {
    			compareFitsHeaders(fitsPathsPreChange.get(i), fitsPathsPostChange.get(i));
    		}
    		
    	} catch( Exception e ) {
    		e.printStackTrace();
    	}
    }
}
