/*
 * Matches observing programs read from SOT timeline command files against planning VOEvent XML
 * files, then writes retimed copies of matched plan files and builds new plan files for programs
 * without one. Timeline parsing and plan-file scanning each produce a TreeMap keyed by ProgStart,
 * and matching works through those keys' ordering. go and goCron run the full pass, the find and
 * exact-range methods serve callers that need a bounded window, and doSotSRT and
 * prepForPlanningEventRedoSOTSP work against the voevents database. The static paths and time
 * bounds, the orphan list and the processed-timeline sets are shared state that these passes read
 * and grow.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;
import com.telrevia.idlutil.HinodeStruct;
import com.telrevia.idlutil.Instrument;
import com.telrevia.idlutil.ProgStart;
import com.telrevia.solarb.HCRConsts;
import com.telrevia.solarb.VOEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Rewrites Hinode SOT planning VOEvent files with end times taken from the timeline files
 * in the timeline directory, and creates new planning events for timeline programs that
 * have no planning file.
 */
public class PlanningEventRetimer 
{
	
	/**
	 * Same root as OLD_PLANXML_BASE. assembleFromPlanfiles appends month folders to it, while the
	 * exact-range and planner lookups append day folders to OLD_PLANXML_BASE.
	 */
	public static String ORIG_EVENT_PATH = "/archive1/hinode/sot/ops/metadata/";
	
	public static String TIMELINE_DIR = "/archive1/hinode/sot/ops/timeline/" ;
	public static String OLD_PLANXML_BASE =  "/archive1/hinode/sot/ops/metadata/" ;
	
	/**
	 * Root for every rewritten and newly generated plan file, and for the two processed-timeline
	 * record files below. go writes into its SOTFG/ or SOTSP/ subfolder.
	 */
	public static String OUTPUT_PATH = "/sanhome/opsuser/TestNewSplitPlanning/";
	
	public static String TIMS_DONE_FILE_FG = OUTPUT_PATH + "TimsFGed.txt";
	public static String TIMS_DONE_FILE_SP = OUTPUT_PATH + "TimsSPed.txt";
	
	/**
	 * Bounds compared as strings against timeline file names, which begin with the same "SOT-" and
	 * digit prefix. goCron overwrites both bounds, so later calls in the same JVM see the changed
	 * window.
	 */
	public static String MIN_TIME = "SOT-20061001"	;
	public static String MAX_TIME = "SOT-20090201"	;
	
	/**
	 * When false, go still parses and reports everything but skips rewriteVOEvent for matched
	 * programs.
	 */
	private static boolean REWRITE_ORIGINALS = true;
	
	// when true, already written output files are overwritten
	private static boolean OVERREWRITE_REWRITES = false;
	
	/**
	 * Programs still open at the end of a timeline file with no end time. The list accumulates
	 * across every parse in this instance and is only printed, never written out.
	 */
	private List<ProgStart> orphans = new ArrayList<ProgStart>();
	
	/**
	 * Names of timeline files parsed for each instrument, seeded from the record files at
	 * construction and grown by assembleTimelineRecords. They are written back only in cron mode.
	 */
	private TreeSet<String> analyzedTimsForFG = new TreeSet<String>();
	private TreeSet<String> analyzedTimsForSP = new TreeSet<String>();

	/**
	 * Set only by goCron. It gates writeAlreadyDoneTims, so interactive runs never touch the
	 * record files.
	 */
	private boolean cronmode = false;
	
	/**
	 * The date formats must be initialised before either record file is loaded, and before any
	 * later parse or format call.
	 */
	public PlanningEventRetimer()
	{
		HCRConsts.initDateFormats();
		fillAlreadyDoneTims(Instrument.SOTFG);
		fillAlreadyDoneTims(Instrument.SOTSP);
	}
	
	
	/**
	 * Adds one timeline name per line to the matching set. If the file is missing or unreadable,
	 * the stack trace is printed and the set keeps whatever was read so far, which is empty for a
	 * missing file.
	 */
	private void fillAlreadyDoneTims(Instrument inst)
	{
		String file = null;
		TreeSet<String> setToFill=null;
		if (inst==Instrument.SOTFG) 	{ file = TIMS_DONE_FILE_FG;		setToFill = analyzedTimsForFG; }
		if (inst==Instrument.SOTSP) 	{ file = TIMS_DONE_FILE_SP;		setToFill = analyzedTimsForSP; }
		try
		{
			BufferedReader read = new BufferedReader(new FileReader( file ) );
			while (true)
			{
				String line = read.readLine();
				if (line==null) break;
				setToFill.add(line);
			}
			read.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Rewrites the whole record file from the in-memory set, including names loaded at startup, so
	 * the file only ever grows.
	 */
	private void writeAlreadyDoneTims(Instrument inst)
	{
		if (!cronmode) return;
		String file = null;
		TreeSet<String>setToWrite = analyzedTimsForFG;
		if (inst==Instrument.SOTFG) 	{ file = TIMS_DONE_FILE_FG;		 }
		if (inst==Instrument.SOTSP) 	{ file =  TIMS_DONE_FILE_SP;		setToWrite = analyzedTimsForSP; }
		try
		{
			BufferedWriter write = new BufferedWriter(new FileWriter(file));
			for (String tim : setToWrite)
			{
				write.write(tim + "\n");
			}
			write.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Collects plan files from one day folder per day between the two database-format times, plus
	 * the end day's folder, then trims to the exact range. For example, a start at 18:00 on day A
	 * and an end at 06:00 on day C scans folders A, B and C, then drops events outside that
	 * 36-hour span. A null root falls back to OLD_PLANXML_BASE.
	 */
	public TreeMap<ProgStart, String> assembleFromPlanfilesExact(String startTimeDB, String endTimeDB, String rootPlanPath) throws ParseException
	{
		if (rootPlanPath==null) rootPlanPath=OLD_PLANXML_BASE;
		Date curDate = HCRConsts.timeFormatDB.parse(startTimeDB);
		String sttemp = HCRConsts.timeFormatVOEventPlan.format(curDate);
		TreeMap<ProgStart, String> map = new TreeMap<ProgStart, String>();
		Date endDate = HCRConsts.timeFormatDB.parse(endTimeDB);
		String end = HCRConsts.timeFormatVOEventPlan.format(endDate);
		while (curDate.before(endDate))
		{
			getPlanfiles(map,curDate, rootPlanPath);
			// Steps exactly 86,400,000 ms, so the time of day of the start is kept on every step.
			curDate.setTime(curDate.getTime()+1000*60*60*24);
		}
		// one extra at the very end
		getPlanfiles(map,endDate, rootPlanPath);
		// trim to exact range
		trimProgStarts(map, sttemp, end);
		
		return map;
	}
	
	/**
	 * A missing day folder is harmless, because assembleFilenamesRecurse returns when listFiles
	 * gives null.
	 */
	private void getPlanfiles(TreeMap<ProgStart, String> map, Date d, String rootPath)
	{
		String folder = rootPath + HCRConsts.pathFormatDay.format(d);
		File f = new File(folder);
		assembleFilenamesRecurse(f, map);
	}

	/**
	 * Scans whole month folders between two "SOT-" bounds. This is coarser than the exact variant,
	 * so go trims the timeline side to the plan-file key range afterwards.
	 */
	public TreeMap<ProgStart,String> assembleFromPlanfiles(String minSot, String maxSot) throws ParseException
	{
		TreeSet<String> dirPaths = new TreeSet<String>();
		Date start = HCRConsts.sotTimeFileFormat.parse(minSot);
		Date end = HCRConsts.sotTimeFileFormat.parse(maxSot);
		// The end month is added first because the 10-day steps stop before reaching the end date
		// and could otherwise skip that month's folder.
		dirPaths.add(ORIG_EVENT_PATH + HCRConsts.pathFormatMonth.format(end));
		
		while (start.before(end))
		{
			dirPaths.add(ORIG_EVENT_PATH + HCRConsts.pathFormatMonth.format(start));
			// A 10-day step is shorter than any month, so every month in the span gets at least
			// one visit. The TreeSet drops the repeated folder names.
			start.setTime(start.getTime()+
					1000*60*60*24*10	// step 10 days at a time; only the month folders are collected
					);
		}
		TreeMap<ProgStart,String> map = new TreeMap<ProgStart,String>();
		for (String s : dirPaths)
		{
			File f = new File(s);
			assembleFilenamesRecurse(f, map);
		}		
		return map;
	}
	
	/**
	 * Walks the tree depth-first. Only files ending in "SOT-Pln.xml" become keys. When two files
	 * map to equal ProgStart keys, the one listed later replaces the earlier one.
	 */
	private void assembleFilenamesRecurse(File f, TreeMap<ProgStart,String> map)
	{
		File[] files = f.listFiles();
		if (files==null) return;
		for (File fd : files)
		{
			String filename = fd.getAbsolutePath();
			if ( filename.endsWith("SOT-Pln.xml") )
			{
				ProgStart ps = parseProgStartFromVOEvent(filename);
				if (ps!=null) map.put(ps,filename);
			}
			if (fd.isDirectory()) assembleFilenamesRecurse(fd,map);
		}
	}
	
	
	/**
	 * Returns null when parsing throws or the event has no start time, and callers then skip the
	 * file. The key carries only program number, start time and source path, so matching against
	 * timeline keys depends on ProgStart's ordering of those fields.
	 */
	private  ProgStart parseProgStartFromVOEvent(String filename)
	{
		try
		{
			VOEvent voe = new VOEvent();
			voe.parseFile(filename);
			ProgStart result = new ProgStart();
			result.progNum=voe.progNumber;

			if (voe.startTime==null)
			{
				System.err.println("error, null time in VOEvent " + filename);
				return null;
			}
			result.startTime=voe.startTime;
			result.sourceFilePath=filename;
			return result;
		}
		catch (Exception e)
		{
			System.err.println("error parsing: " + filename);
			return null;				
		}
	}
	
	/**
	 * Timeline files are chosen by name, and a file started before the window can still hold
	 * programs inside it. Starting the name search four days early picks those files up, and
	 * trimProgStarts then discards any program starting outside the requested range.
	 */
	public TreeMap<ProgStart, String> assembleTimelineRecordsExact(String startTimeDB, String endTimeDB, Instrument instr) throws IOException, ParseException
	{
		Date startDate = HCRConsts.timeFormatDB.parse(startTimeDB);
		String startTimeZ = HCRConsts.timeFormatVOEventPlan.format(startDate);

		Date endDate = HCRConsts.timeFormatDB.parse(endTimeDB);
		String endTimeZ = HCRConsts.timeFormatVOEventPlan.format(endDate);
	
		Date timStartDate = HCRConsts.timeFormatDB.parse(startTimeDB);
		timStartDate.setTime(timStartDate.getTime()- 1000*60*60*24*4);  // start 4 days early so earlier timelines covering the range are included
		String timStart = HCRConsts.sotTimeFileFormat.format(timStartDate );

		// With the end formatted as a 12-character name prefix, the strict upper comparison in
		// getCorrectTimelines excludes timeline files named for the end day itself.
		String timEnd = HCRConsts.sotTimeFileFormat.format(endDate);

		
		TreeMap<ProgStart, String> startMap = assembleTimelineRecords(timStart, timEnd,instr);
		trimProgStarts(startMap, startTimeZ, endTimeZ);
		return startMap;
		
	}

	
	/**
	 * Both bounds are inclusive. Start times are compared as strings, so they must share the same
	 * fixed-width text form as the bounds for the order to match time order.
	 */
	public void trimProgStarts(TreeMap<ProgStart, String> startMap, String startTimeZ, String endTimeZ)
	{
		// dead list allows removes to be batched up outside the iterator
		List<ProgStart> toRemove = new ArrayList<ProgStart>();
		for (ProgStart ps : startMap.keySet())
		{
			// inclusive check on both ends of the range
			if (! ( ps.startTime.compareTo(startTimeZ )>=0 &&  ps.startTime.compareTo(endTimeZ)<=0 ) )
				toRemove.add(ps);
		}
		for (ProgStart ps : toRemove)
			startMap.remove(ps);
		
	}
	
	
	/**
	 * Returns timeline programs in the exact range that have no plan file with an equal ProgStart
	 * key, each paired with its end time. Any exception makes the method return null instead of a
	 * partial list.
	 */
	public List<HinodeStruct> findMissingPlanningEvents(String startTimeDB, String endTimeDB, Instrument instr)
	{
		HCRConsts.initDateFormats();
		List<HinodeStruct> missing = new ArrayList<HinodeStruct>();
		
		int matched=0;

		try
		{
			TreeMap<ProgStart, String> timelineMap = assembleTimelineRecordsExact(startTimeDB, endTimeDB, instr);

			TreeMap<ProgStart,String> planFileMap = assembleFromPlanfilesExact( startTimeDB, endTimeDB, null);

			for (ProgStart ps : timelineMap.keySet())
			{
				if (!planFileMap.containsKey(ps))
				{
					HinodeStruct hs = new HinodeStruct(ps, timelineMap.get(ps));
					missing.add(hs);
				}
				else
				{
					matched++;
				}
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		System.out.println ("planning counts: " + matched + " matched " + missing.size() + " missing");

		// Pauses three seconds after printing the counts before returning the list.
		try { Thread.sleep(3000);} catch (Exception e) {e.printStackTrace(); }

		return missing;
	}
	
	/**
	 * The value stored for each ProgStart is its end time string. Only SOTFG and SOTSP are parsed.
	 * XRT gets a message and, like any other instrument, yields an empty map.
	 */
	public TreeMap<ProgStart, String> assembleTimelineRecords(String minTimeline,String maxTimeline, Instrument instr) throws IOException
	{
		TreeMap<ProgStart,String> map = new TreeMap<ProgStart,String>();
		Set<String> timelines = getCorrectTimelines(minTimeline, maxTimeline);
		if (instr == Instrument.XRT)
			System.err.println("parsing XRT timelines not yet supported");
		
		for (String t : timelines)
		{
			String fullPath = TIMELINE_DIR + t;
			
			if (instr==Instrument.SOTFG) 	{ parseTimelineFile(fullPath, map,"FG");analyzedTimsForFG.add(t); }
			if (instr==Instrument.SOTSP) 	
			{ 
				parseTimelineFile(fullPath, map,"SP"); 
				analyzedTimsForSP.add(t); 
			}
		}
		return map;
	}

	/**
	 * Parses the SOT timeline files between the given dates (appended to "SOT-") for PNT commands
	 * and sets the rotation_tracking flag of the SOT events in the voevents table accordingly.
	 */
	public void doSotSRT(String minDate, String maxDate) throws IOException, ParseException, SQLException
	{
		// The "SOT-" prefix turns the plain date arguments into bounds comparable with timeline
		// file names.
		Set<String> timelines = getCorrectTimelines("SOT-" + minDate, "SOT-" + maxDate);
		TreeMap<Date,Boolean> srtTimes = new TreeMap<Date, Boolean>();
		for (String t : timelines)
		{
			String fullPath = TIMELINE_DIR + t;
			BufferedReader read = new BufferedReader(new FileReader(fullPath));
			while (true)
			{
				String line = read.readLine();
				if (line==null) break;
				if (line.contains("PNT"))
				{
					// extract time
					String timeTemp = extractSOTTime(line);
					try 
					{ 
						Date d = HCRConsts.timeFormatVOEventPlan.parse(timeTemp);
						
						// process pnt parms
						String pntPart = line.substring(line.indexOf("["),line.indexOf("]"));
						String[] pntParts = pntPart.split(",");
						if (pntParts.length==7)
						{
							boolean isSrt = false;  // tracking if any of entries 1 - 4 is nonzero
							for (int i=1;i<=4;i++)
							{
								if (Double.parseDouble(pntParts[i])!=0.0) isSrt=true;
							}
							// A later PNT line with the same time replaces the earlier flag.
							srtTimes.put(d,isSrt);
						}
					}
					catch (Exception e) { System.err.println("PNT barf on line " + line); }
				}
			}
			read.close();
		}
		Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));	
		System.out.println("done parsing timelines");
		// one statement for each flag value
		PreparedStatement psTrue = HCRConsts.connectHCR().prepareStatement(
				"update voevents set rotation_tracking = true where instrument = 'SOT' and \"startTime\" > ? and \"startTime\" < ?"
				);
		PreparedStatement psFalse = HCRConsts.connectHCR().prepareStatement(
				"update voevents set rotation_tracking = false where instrument = 'SOT' and \"startTime\" > ? and \"startTime\" < ?"	);
		
		// Each PNT time opens an interval that ends at the next PNT time. For PNT lines at t1
		// (tracking), t2 (not tracking) and t3, events starting strictly between t1 and t2 get
		// true, and events strictly between t2 and t3 get false. Events starting exactly at a PNT
		// time are left unchanged.
		for (Date d : srtTimes.keySet())
		{
			// the last entry has no following time to end at
			if (d.equals(srtTimes.lastKey())) continue;
			
			PreparedStatement ps = psTrue;
			if (!srtTimes.get(d)) ps = psFalse;
			
			// The UTC calendar makes the driver interpret the timestamps as UTC, not in the JVM's
			// default zone.
			ps.setTimestamp(1, new Timestamp(d.getTime()), utcCal);
			Date endTime = srtTimes.higherKey(d);
			ps.setTimestamp(2, new Timestamp(endTime.getTime()), utcCal);
			System.out.println ( ps.toString() );
			ps.executeUpdate();			
		}
	}
	
	/**
	 * Runs a line-by-line state machine in which ps is the program being read and a null
	 * curEndtime means it is still open. A START line opens a program, a stop or pause closes it,
	 * and a resume reopens it. Trace for START at t1, PAUSE at t2, RESUME at t3 and STOP at t4: t2
	 * sets the end, t3 clears it, and t4 sets the final end to t4.
	 */
	private void parseTimelineFile(String fullPath, TreeMap<ProgStart,String> map, String flagToFind) throws IOException
	{
		System.out.println("parsing tim file " + fullPath);
		ProgStart ps = null;
		String startFlag = "START " + flagToFind;

		String curComment="";
		String planner="";
		// -9999 marks that no PNT line has been seen yet. The values then carry into every later
		// program in the same file until the next PNT line.
		int curX = -9999;
		int curY = -9999;
		List<String> stopFlags = new ArrayList<String>();
		stopFlags.add("STOP FG, SP, CT");
		stopFlags.add(flagToFind+" STOP");
		stopFlags.add(flagToFind+" PAUSE");
		stopFlags.add("PAUSE " + flagToFind);
		
		List<String> resumeFlags = new ArrayList<String>();
		resumeFlags.add(flagToFind+" RESUME");
		resumeFlags.add("RESUME " + flagToFind);
		
		String curEndtime=null;
		
		BufferedReader read = new BufferedReader(new FileReader( fullPath ) );
		while (true)
		{
			String line = read.readLine();
			if (line==null) break;
			
			
			// The close check runs before the START handling further down. A new START line can
			// therefore close the previous program at its own time before that program is stored.
			if (ps!=null && curEndtime==null)
			{
				boolean timeToClose = line.contains(startFlag);
				if (timeToClose ) 
					System.out.println("warning - closing " + ps + " on a new event start, did not get a proper endtime");
				if (! timeToClose)
				for (String stop : stopFlags)
				{
					if (line.contains(stop)) timeToClose = true;
				}
				if (timeToClose)
				{
					curEndtime = extractSOTTime(line);
					ps.endTime=curEndtime;
				}
			}

			// A resume clears the end time so the next stop sets it again. It also clears the end
			// of a program that was already closed, which leaves that program open once more.
			for (String resume : resumeFlags)
			{
				if (line.contains( resume ))
				{
					curEndtime = null;
				}
			}
			
			if (line.contains(startFlag))
			{
				// Stores the previous program only if it was closed. A program still open here is
				// reported and dropped.
				if (ps!=null)
				{
					if (curEndtime!=null) map.put(ps, curEndtime);
					else System.err.println("discarding progStart " + ps + " for lack of endtime");
				}
				 ps = new ProgStart();
				 ps.startTime=extractSOTTime(line);
				 // Only START lines reach extractTable, and it expects them to contain "Table".
				 extractTable(line, ps);
				 ps.type=flagToFind;
				 ps.sourceFilePath=fullPath;
				 ps.pntX=curX; ps.pntY=curY;
				 ps.lastComment=curComment;
				 // Planner data comes from plan text files, not the timeline. A bad date there is
				 // only printed, and the program keeps no planner fields.
				 try {fillPlannerInfo(ps); }catch (ParseException e1){e1.printStackTrace();}

				 curEndtime = null;
				 // A start time that won't parse drops the program by clearing ps, so the lines up
				 // to the next START are ignored for closing.
				 try { HCRConsts.timeFormatVOEventPlan.parse(ps.startTime); } 
				 catch (Exception e) { System.err.println("bad time barf: " + ps.startTime + " so bailing on this one"); ps = null; }
			}
			
			// PNT and COMMENT are handled after START, so values on a START line apply only to
			// programs started later.
			if (line.contains("PNT"))
			{
				String subline = line.substring(line.indexOf("PNT"));
				subline = subline.replace("PNT", "").trim();
				if (subline.startsWith("("))
				{
					String part = subline.substring(1 , subline.indexOf(")"));
					String[] xy = part.split(",");
					if (xy.length==2)
					{
						curX = Integer.parseInt(xy[0]);
						curY = Integer.parseInt(xy[1]);
					}
				}
			}

			if (line.contains("#PLANNER") && line.contains("="))
			{
				planner = line.substring(line.indexOf("=")+1);
			}
			
			String commentFlag = "COMMENT 1, 0, 0, 0,";
						
			if (line.contains( commentFlag ))
			{
				curComment = line.substring(line.indexOf( commentFlag ));
				curComment = curComment.replace( commentFlag , "").trim();
			}
		}
		read.close();
		
		// be sure to clean up at end
		if (ps!=null)
		{
			if (curEndtime!=null) map.put(ps, curEndtime);
			else 
			{
				System.err.println("warning - progStart orphaned end of file, excluding event - " + ps);
				orphans.add(ps);
			}
		}
		
	}
	
	
	private void fillPlannerInfo(ProgStart ps) throws IOException, ParseException
	{
		Date start = HCRConsts.timeFormatVOEventPlan.parse(ps.startTime);
		SOTPlannerInfo sotPlanner = getInfoForObsStartTime(start);
		if (sotPlanner!=null)
		{
			ps.tohbans=sotPlanner.tohbans;
			ps.planner=sotPlanner.planner;
			ps.observer=sotPlanner.observer;
		}
	}
	
	private void patchPlannerInfoOldGeneratedEvents()
	{
		
	}
	
	/**
	 * Among the plan files in the start's day folder, the last one in listFiles order whose
	 * operations start precedes the observation wins. The returned object is non-null whenever the
	 * folder exists, even if no file matched, in which case its fields are left as SOTPlannerInfo
	 * sets them.
	 */
	private SOTPlannerInfo getInfoForObsStartTime(Date start) throws IOException, ParseException
	{
		File folder = new File(OLD_PLANXML_BASE + HCRConsts.pathFormatDay.format(start) );
		// use the last plan file whose operations start precedes the observation start
		File[] planFiles = folder.listFiles(new SOTPlanFilenameFilter());
		if (planFiles==null) return null;
		File planFileUse = null;
		SOTPlannerInfo retval = new SOTPlannerInfo();
		for (File f : planFiles)
		{
			BufferedReader read = new BufferedReader(new FileReader(f));
			while (true)
			{
				String line = read.readLine();
				if (line==null) break;
				if (line.contains("OPERATIONS START:"))
				{
					String datePiece = line.replace("OPERATIONS START:", "").trim();
					Date startTimePln = HCRConsts.sotPlnFileOpStartFormat.parse(datePiece);
					if  (startTimePln.before(start)) 
					{
						planFileUse = f;
						System.out.println("found plan to use: " + f.getAbsolutePath());
					}
				}
			}
			read.close();
		}	
		
		if (planFileUse!=null)
		{
			BufferedReader read = new BufferedReader(new FileReader(planFileUse));
			while (true)
			{
				String line = read.readLine();
				if (line==null) break;
				// Later lines with the same label overwrite earlier ones, so the last occurrence
				// in the file wins.
				if (line.contains("TOHBANS:")) retval.tohbans = line.replace("TOHBANS:","").trim();
				if (line.contains("PLANNER:")) retval.planner = line.replace("PLANNER:","").trim();
				if (line.contains("OBSERVER:")) retval.observer = line.replace("OBSERVER:","").trim();
			}
			System.out.println("got values of " + retval.tohbans + ", " + retval.planner + ", " + retval.observer);
			read.close();		
		}
		return retval;
	}
	
	
	/**
	 * Splits the text after "Table" at the first comma. For example, " 18, abc" gives progNum "18"
	 * and progDesc ", abc". The replace removes every occurrence of the number text from the
	 * description, not only the first.
	 */
	private void extractTable(String line, ProgStart ps)
	{
		String reduced = line.substring(line.indexOf("Table"));
		reduced = reduced.replace("Table", "");
		String[] parts = reduced.split(",");
		ps.progNum = parts[0].trim();
		ps.progDesc = reduced.replace(parts[0], "").trim();
		try 
		{
			String[] moreParts = GenUtil.whitespaceSplit(ps.progDesc);
			// When the second token contains "f" and the third contains both "." and ",", the
			// description is cut to the text after the third token. Too few tokens throws, and the
			// catch keeps the description unchanged.
			if ( moreParts[1].contains("f") && moreParts[2].contains(".") && moreParts[2].contains(","))
			{
				ps.progDesc = reduced.substring(reduced.indexOf(moreParts[2]) + moreParts[2].length());
				ps.progDesc=ps.progDesc.trim();
			}
		}
		catch (Exception e)
		{
			// keep the description as is
		}
	}
	
	/**
	 * Turns a line such as "ABS: YYYY/MM/DD.hh:mm:ss.fff ..." into "YYYY-MM-DDThh:mm:ssZ". The
	 * first 19 characters hold the date and time, the dot becomes the "T" separator, and the
	 * slashes become dashes.
	 */
	private String extractSOTTime( String line )
	{
		String datePart = line.replace("ABS: ", "").trim();
		datePart = datePart.substring(0, 19);  // drop any fractional seconds
		datePart = datePart.replace(".", "T");
		datePart = datePart.replaceAll("/", "-");
		datePart = datePart + "Z";
		return datePart;
	}
	
	/**
	 * Both bounds are exclusive and compared as strings. A bound with only a day, such as "SOT-"
	 * plus eight digits, sorts below every file of that day, so the minimum admits that day's
	 * files and the maximum excludes them.
	 */
	private Set<String> getCorrectTimelines(String minTimeline, String maxTimeline)
	{
		TreeSet<String> all = new TreeSet<String>();
		File dir = new File(TIMELINE_DIR);
		String[] names = dir.list(new TimFilter());
		
		for (String s : names)
		{
			if (s.compareTo(minTimeline )>0 &&
					s.compareTo(maxTimeline)<0)
				all.add(s);
		}
		
		return trimDownToLatestByDay(all); 
	}
	
	/**
	 * The floor of a 12-character day prefix is the greatest name below that day, which is the
	 * latest file of the previous day. For files A-0000, A-1200 and B-0600, the prefix for day A
	 * has no floor, the prefix for day B gives A-1200, and last() adds B-0600. The result is the
	 * latest file per day. An empty input makes last() throw NoSuchElementException.
	 */
	private Set<String> trimDownToLatestByDay(TreeSet<String> all)
	{
		TreeSet<String> results = new TreeSet<String>();
		int dayLength=12;	
		TreeSet<String> keys = new TreeSet<String>();
		for (String s :all)
		{
			keys.add(s.substring(0,dayLength));
		}
		for (String s : keys)
		{
			String val = all.floor(s);
			if (val!=null) 
				results.add(val);
		}
		// add the last (latest) one as well, the floor lookups above never return it
		results.add(all.last());
		return results;
	}
	
	private class TimFilter implements FilenameFilter
	{
		@Override
		public boolean accept( File dir, String name ) 
	    {
			if (name.startsWith("SOT-") && name.endsWith(".tim")) return true;
			else return false;
	    }
	}

	/**
	 * With the single argument "prep", runs the SOTSP cleanup over a fixed window. Otherwise runs
	 * the full SOTSP retiming pass with the static bounds.
	 */
	public static void main(String[] args)
	{
		PlanningEventRetimer retimer = new PlanningEventRetimer();
		
		if (args.length==1 && args[0].equalsIgnoreCase("prep"))
		{
			// prep mode
			try 
			{
				retimer.prepForPlanningEventRedoSOTSP( "2021-01-01 00:00:00","2021-06-01 00:00:00");
			} 
			catch (ParseException e) { e.printStackTrace(); } 
			catch (SQLException e) { e.printStackTrace(); }
			catch (IOException e) { e.printStackTrace(); }
		}
		else
		{
			// write mode
			retimer.go(Instrument.SOTSP);
		}
	}
	
	
	/**
	 * Moves the window to run from 540 days ago to seven days ahead before running go. Because
	 * cron mode is on, go writes the processed-timeline record, and it is written again here.
	 */
	public void goCron(Instrument instr)
	{
		cronmode = true;
		
		REWRITE_ORIGINALS=true;
		
		Date end = new Date();
		end.setTime(end.getTime()+60*60*1000*24*7); // one week from now
		MAX_TIME = HCRConsts.sotTimeFileFormat.format(end);
		Date start = new Date();
		// The L suffix keeps the 540-day product in long arithmetic, since an int holds only about
		// 24.8 days of milliseconds.
		start.setTime(start.getTime()-60L*60*1000*24*30*18);  // 1.5 years ago
		MIN_TIME = HCRConsts.sotTimeFileFormat.format(start);
		
		go(instr);
		
		writeAlreadyDoneTims(instr);
	}
	
	
	/**
	 * Only prints one cp command per selected timeline file and executes nothing.
	 */
	public void genCpGamut()
	{
		String minTimeline = "SOT-200610190000.tim";
		String maxTimeline = "SOT-201212010000.tim";
		Set<String> tims = getCorrectTimelines(minTimeline, maxTimeline);
		for (String tim :tims)
		{
			String cmd = "cp " + TIMELINE_DIR + tim + " /sanhome/opsuser/LatestSotTims/";
			System.out.println(cmd);
		}
	}
	
	
	
	/**
	 * Copies a plan file into baseDir's day folder, keeping its name but renaming to the SOTSP
	 * suffix for SP. It replaces the end of the time interval with newEndTime and moves the Date
	 * one minute later. An existing output is left alone unless OVERREWRITE_REWRITES is set.
	 */
	public void rewriteVOEvent(String origFile, String newEndTime, String startTime, String flag, String baseDir) throws ParseException
	{
		String endBase = origFile.substring(origFile.lastIndexOf("/")+1);
		Date d = null;
		d = HCRConsts.timeFormatVOEventPlan.parse(startTime);		
		checkPaths(d,baseDir);
		String newOutput = baseDir + HCRConsts.pathFormatDay.format(d) + endBase;
		if (flag.equals("SP"))
		{
			newOutput = newOutput.replace("SOT-Pln.xml", "SOTSP-Pln.xml");
			newOutput = newOutput.replace("SOT-Plan.xml", "SOTSP-Plan.xml");
		}
		System.out.println(newOutput);
		
		if (!OVERREWRITE_REWRITES)
		{
			File alreadyThere = new File(newOutput);
			if (alreadyThere.exists())
			{
				System.out.println("already did this, not overwriting");
				return;
			}
		}
		
		try
		{
			BufferedReader read = new BufferedReader(new FileReader(origFile));
			BufferedWriter write = new BufferedWriter(new FileWriter(newOutput ));
			boolean doTimesAloneNext = false;
			while (true)
			{
				String line = read.readLine();
				if (line==null) break;
				// The two-line form puts the times on the line after the opening tag. That line is
				// replaced with the timeline's start time and the new end time.
				if (doTimesAloneNext)
				{
					// times on their own line after the opening tag
					String newline = "                                      " + startTime + "   " + newEndTime + "   \n";
					write.write(newline);
					doTimesAloneNext = false;
				}
				else if (line.contains("<crd:TimeInterval>"))
				{
					if (line.contains("</crd:TimeInterval>"))
					{
						// FG style 1 line
						String[] times = CleanupUtilsHCR.splitVOEventTimes(line);
						String newline = "                    <crd:TimeInterval>" + times[0] + "   " + newEndTime + "</crd:TimeInterval>    <!-- start and end time of each observation -->\n";
						write.write(newline);
						
						// report large changes of the end time
						Date oldEndTimeD= HCRConsts.timeFormatVOEventPlan.parse(times[1]);
						Date newEndTimeD= HCRConsts.timeFormatVOEventPlan.parse(newEndTime);
						
						// A change of more than 60 s is printed in seconds. For example, an old
						// end at hh:10:00Z and a new end at hh:12:30Z prints a delta of 150 sec.
						if (Math.abs(oldEndTimeD.getTime() - newEndTimeD.getTime())>1000*60)
							System.out.println("time delta of " + Math.abs(oldEndTimeD.getTime() - newEndTimeD.getTime()) /(1000) + 
									" sec between " + newEndTime + " and " + times[1]);
					}
					else
					{
						doTimesAloneNext=true;
						write.write( line + "\n" );
					}
				}
				else if (line.contains("<Date>")  ) 
				{
					// bump the generation time up a minute
					String dateStr = line.substring( line.indexOf( "<Date>"	) , line.indexOf("</Date>") );
					dateStr = dateStr.replace("<Date>", "");
					Date temp = HCRConsts.timeFormatVOEventPlanThreeDigit.parse(dateStr);
					temp.setTime(temp.getTime()+1000*60);
					String newDateStr = HCRConsts.timeFormatVOEventPlanThreeDigit.format(temp);
					
					write.write("        <Date>" + newDateStr + "</Date>    <!-- Time VOEvent was generated, RPT add one minute for retiming fix -->\n" );
				}
				else if (line.contains("SOT</telrevia:Instrument>") && flag != null && flag.equals ("SP") )
				{
					// Replaces every "SOT" on that line, which for the bare tag text "SOT" yields
					// "SOTSP".
					String writeLine = line.replace("SOT", "SOTSP");
					write.write( writeLine + "\n" );
				}
				else 
					write.write( line + "\n" );
			}
			read.close();
			write.close();
		}
		catch (Exception ioe)
		{
			System.err.println("error rewriting original file: " + origFile);
			ioe.printStackTrace();
		}
	}

	
	/**
	 * Creates the UTC year, two-digit month and two-digit day folders under base. mkdirs would
	 * also create missing parents.
	 */
	private void checkPaths( Date d, String base )
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(d);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH)+1;
		int day = c.get( Calendar.DAY_OF_MONTH );
		String one = base + year;
		checkPath(one);
		String two =one+File.separator+fixDayMonth(month);
		checkPath(two);
		checkPath(two+File.separator+fixDayMonth(day));
	}
	
	private void checkPath( String p )
	{
		File dir = new File(p);
		if (!dir.exists()) dir.mkdirs();
	}
	
	private String fixDayMonth( int i )
	{
		if ( i < 10 )  return "0" + i;
		else return "" + i;
	}	
	
	
	/**
	 * Builds both maps over the static bounds and drops timeline programs beyond the first or last
	 * plan-file key. It then rewrites plan files for matched keys, generates new events for
	 * unmatched ones and prints the orphans. An empty plan-file map makes firstKey throw, which
	 * the catch-all reports before anything is written.
	 */
	public void go(Instrument instr)
	{
		HCRConsts.initDateFormats();
		try
		{
			TreeMap<ProgStart, String> timelineMap = assembleTimelineRecords(MIN_TIME, MAX_TIME, instr);

			TreeMap<ProgStart,String> planFileMap = assembleFromPlanfiles(MIN_TIME, MAX_TIME);
			ProgStart min = planFileMap.firstKey();
			ProgStart max = planFileMap.lastKey();
			
			SortedMap<ProgStart, String> sub1 = timelineMap.tailMap(max, false);
			SortedMap<ProgStart, String> sub2 = timelineMap.headMap(min, false);
			// remove the out-of-range
			List<ProgStart> dead = new ArrayList<ProgStart>();
			
			for (ProgStart ps : sub1.keySet()) dead.add(ps);
			for (ProgStart ps : sub2.keySet()) dead.add(ps);
			for (ProgStart ps : dead) timelineMap.remove(ps);
			
			printMapStats( timelineMap, planFileMap);

			// Choosing SOTSP/ or SOTFG/ by instrument keeps the two instruments' outputs apart,
			// and doNewPlanningEvent and rewriteVOEvent build their day paths beneath it.
			String baseDir = OUTPUT_PATH + "SOTFG/";
			
			if (instr==Instrument.SOTSP)
			 baseDir = OUTPUT_PATH + "SOTSP/";
			
			for (ProgStart ps : timelineMap.keySet())
			{
				String filename = planFileMap.get(ps);
				if (filename!=null && REWRITE_ORIGINALS)
				{
					rewriteVOEvent(planFileMap.get(ps), timelineMap.get(ps), ps.startTime, ps.type, baseDir);
				}
			}
			
			System.out.println("no planning .xml for the following:");
			int noPlanCount =0;

			for (ProgStart ps : timelineMap.keySet())
			{
				if ( !planFileMap.containsKey(ps))
				{
					System.out.println(ps.startTime + " --- " + timelineMap.get(ps) + " --- " + ps.progNum+ " --- " + ps.sourceFilePath);
					noPlanCount++;
					doNewPlanningEvent(ps, baseDir);
				}
			}
			
			System.out.println(noPlanCount + " events w/o plan xml");
			
			System.out.println("orphaned from no stop in the planfile: ");
			for (ProgStart ps : orphans)
			{
				System.out.println(ps);
			}
			
			writeAlreadyDoneTims(instr);
			
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	// parses the number following the flag in a comment, -1 if none can be read
	private int digestCommentHelper( String flag, String comment )
	{
		// Reads the first whitespace token after the flag with commas and parentheses removed. For
		// example, "HOP 123, ..." gives 123 and "AR(953)" gives 953, while an unreadable token
		// prints the comment and gives -1.
		String postHop = comment.substring(comment.indexOf(flag));
		postHop = postHop.replace(flag, "");
		String[] parts = GenUtil.whitespaceSplit(postHop);
		try
		{
			
			String toParse = parts[0].replace(",", "").replace("(", "").replace(")","");
			return Integer.parseInt(toParse);
		}
		catch (Exception e) { System.err.println("saw HOP/AR but couldn't digest: "+comment); return -1; }		
	}

	
	/**
	 * Finds generated SOTSP prediction events in the range that have the fixed date value. It
	 * deletes their output files, sets an expiry on every event that cites them and writes an
	 * executable tcsh script that reruns ingestion for the affected month folders. The "would"
	 * messages are printed just before real deletes and updates.
	 */
	public void prepForPlanningEventRedoSOTSP(String dbStartTime, String dbEndTime) throws ParseException, SQLException, IOException
	{
		String planEventDateTime = "2015-01-01";
		String eraseScript = "/sanhome/opsuser/ClearPlanningEventScript";
		
		Date startDate = HCRConsts.timeFormatDB.parse(dbStartTime);
		Date endDate = HCRConsts.timeFormatDB.parse(dbEndTime);

		String getPlanQuery = "select \"eventId\" from voevents where role = 'prediction' and instrument = 'SOTSP' and date = ? and \"startTime\" > ? and \"stopTime\" < ?";
		
		PreparedStatement planQuery = HCRConsts.connectHCR().prepareStatement(getPlanQuery);
		planQuery.setObject(1, planEventDateTime, Types.OTHER);
		planQuery.setObject(2, dbStartTime, Types.OTHER);
		planQuery.setObject(3, dbEndTime, Types.OTHER);
		ResultSet rs = planQuery.executeQuery();

		TreeSet<String> planIds = new TreeSet<String>();
		while (rs.next())
		{
			planIds.add(rs.getString(1));
		}
		rs.close();
				
		PreparedStatement ps = HCRConsts.connectHCR().
				prepareStatement("select * from citations  where \"citedVOEventId\" = ?");
		
		TreeSet<String> utilEvIdsExpires = new TreeSet<String>();

		for (String id: planIds)
		{
			ps.setString(1, id);
			rs = ps.executeQuery();
			boolean foundOne=false;
			while (rs.next())
			{
				if (foundOne) System.out.println("multi match for " + id + " ?");
				utilEvIdsExpires.add(rs.getString("citingVOEventId"));
				foundOne=true;
			}
			rs.close();
			
			// delete old xmls
			String dateTimePart = id.replace("ivo://sot.telrevia.com/VOEvent_SOTSP_", "");
			String datePart = dateTimePart.substring(0,10);
			String dateFolder = datePart.replaceAll("-", "/");
			
			String folder = "/sanhome/opsuser/TestNewSplitPlanning/SOTSP/" + dateFolder;
			System.out.println(folder);
			File[] voes = new File(folder).listFiles();
			if (voes==null)
			{
				System.out.println("no VOES in folder " + folder +"; looking for " + id);
			}
			else
			{
				// delete files whose names contain the event time
				for (File v : voes)
				{
					if (v.getName().contains(dateTimePart))
					{
						System.out.println("would delete: " + v.getAbsolutePath());
						v.delete();
					}
				}
			}
		}
		
		ps = HCRConsts.connectHCR().prepareStatement
		("update voevents set expires = '2020-01-01' where \"eventId\" = ?");
		for (String u  : utilEvIdsExpires)
		{
			ps.setString(1, u);
			System.out.println("would run : " + ps);
			ps.executeUpdate();
		}
		System.out.println("java com.telrevia.hcriris.CheckMatchedPlanningEvents ");

		Date cur = new Date();
		cur.setTime(startDate.getTime());

		String folderBaseUtil = "/mars/venus/sswdb/hinode/sotsp_voe_";
		String folderBasePlan = "/sanhome/opsuser/TestNewSplitPlanning/SOTSP/";

		
		TreeSet<String> ingestPathsUtil = new TreeSet<String>();
		TreeSet<String> ingestPathsPlan = new TreeSet<String>();
		
		// Each step adds the month folders of the current and the next day, then advances one day.
		// The loop continues until the date passes the end, so the month after a range ending on a
		// month's last day is included. The sets remove repeats.
		do
		{
			ingestPathsPlan.add(folderBasePlan + HCRConsts.pathFormatMonth.format(cur));
			
			ingestPathsUtil.add(folderBaseUtil+ HCRConsts.sotMonthCmdFormat.format(cur));
			cur.setTime(cur.getTime()+1000*60*60*24);
			ingestPathsUtil.add(folderBaseUtil+ HCRConsts.sotMonthCmdFormat.format(cur));			

			ingestPathsPlan.add(folderBasePlan + HCRConsts.pathFormatMonth.format(cur));

		} while (!cur.after(endDate));
				
		BufferedWriter bw = new BufferedWriter(new FileWriter(eraseScript));
		bw.write("#!/bin/tcsh \n");
		bw.write("java com.telrevia.hcriris.CheckMatchedPlanningEvents\n");
		for (String i : ingestPathsPlan)
		{
			String cmd = "java -jar /sanhome/opsuser/coverage_ingest.jar " + i;
			System.out.println(cmd);
			bw.write(cmd + "\n");
		}
		for (String i : ingestPathsUtil)
		{
			String cmd = "java -jar /sanhome/opsuser/coverage_ingest.jar " + i;
			System.out.println(cmd);
			bw.write(cmd + "\n");			
		}
		bw.close();
		// The script is only written and made executable here. Running it is left to the operator.
		Runtime.getRuntime().exec("chmod 755 " + eraseScript);
	}
	
	/**
	 * Builds a new plan VOEvent from a timeline program with no plan file, filling pointing,
	 * planner fields and, from the last comment, HOP and active-region numbers. It writes to
	 * baseDir's day folder as VOEvent-<start>-SOT<type>-Plan.xml unless that file exists and
	 * OVERREWRITE_REWRITES is off.
	 */
	private void doNewPlanningEvent(ProgStart ps, String baseDir) throws ParseException
	{
		
		VOEvent plan = new VOEvent();
		plan.startTime=ps.startTime;
		plan.stopTime=ps.endTime;
		plan.instrument = "SOT"+ps.type;
		if (ps.type.equals("SP")) plan.instrument="SOTSP";
		
		plan.goal=ps.lastComment;
		plan.obsTitle=ps.lastComment;
		
		plan.purpose=ps.progDesc;
		plan.progNumber=ps.progNum;
		Date d = new Date();
		// The generation date is the current time, formatted in the same VOEvent plan format as
		// the start time.
		plan.date = HCRConsts.timeFormatVOEventPlan.format(d);
		plan.planners = ps.planner;
		plan.tohbans = ps.tohbans;
		plan.observers = ps.observer;
		plan.xCen = ps.pntX;
		plan.yCen = ps.pntY;
		
		
		String filePath	= baseDir + File.separator + 
				HCRConsts.pathFormatDay.format( HCRConsts.timeFormatVOEventPlan.parse(ps.startTime) ) +
				"VOEvent-" + plan.startTime + "-SOT" + ps.type + "-Plan.xml";
		
		if (!OVERREWRITE_REWRITES)
		{
			File alreadyThere = new File(filePath);
			if (alreadyThere.exists())
			{
				System.out.println("already did this, not overwriting");
				return;
			}
		}
		
		File dir = new File(baseDir + File.separator + 
		HCRConsts.pathFormatDay.format( HCRConsts.timeFormatVOEventPlan.parse(ps.startTime) ));
		if (! dir.exists()) dir.mkdirs();

		
		plan.targets = "";
		plan.obsId = "";
		plan.obsNum = "";
		plan.jopId = "";
		plan.objects = "";
		plan.sciObjectives = "";
		plan.noaaNum = "";
		plan.jop = "";
		plan.joinSb = "";
		
		plan.coordinateSystem = "UTC-HPC-TOPO";

		if (ps.lastComment.contains("HOP"))
		{
			// Only HOP numbers from 1 to 999 are kept, and they are copied into both the JOP id
			// and the observation number.
			int hop = digestCommentHelper("HOP", ps.lastComment);
			if (hop > 0 && hop < 1000)
			{
				plan.jopId = hop+"";
				plan.obsNum = hop+"";
			}
		}
		boolean grokAR = false;
		if (ps.lastComment.contains("AR"))
		{
			int ar = digestCommentHelper("AR", ps.lastComment);
			// Adds 10000 to short region numbers. For example, AR 953 becomes 10953 and is
			// accepted below 15000, while an unreadable number (-1) becomes 9999 and fails the
			// strict lower bound.
			if ( ar < 10000 ) ar += 10000;
			if (10000 < ar && ar<15000)
			{
				plan.sciObjectives = "AR";
				plan.objects = "AR";
				plan.noaaNum = ar+"";
				plan.targets = "Active Region";
				grokAR=true;
			}
		}
		// check NOAA when no AR number was found
		if (!grokAR)
		{
			// NOAA numbers are tried only if no AR number was accepted, and they are allowed up to
			// 18000.
			if (ps.lastComment.contains("NOAA") )
			{
				int ar = digestCommentHelper("NOAA", ps.lastComment);
				if ( ar < 10000 ) ar += 10000;
				if (10000 < ar && ar<18000)
				{
					plan.sciObjectives = "AR";
					plan.objects = "AR";
					plan.noaaNum = ar+"";
					plan.targets = "Active Region";
					grokAR=true;
				}
			}
		}

		// do a special one for the synoptic
		if (ps.progNum.equals("18"))
		{
			System.out.println("in special synoptic for ps: " + ps.progNum + " and " + ps.progDesc);
			if (ps.progDesc.startsWith("Synoptic Very Fast Map") && ps.progDesc.endsWith("3 mins."))
			{
				plan.sciObjectives="DC";
				plan.objects="DC";
				plan.targets = "Calibration, Synoptic";
				plan.goal="Synoptic";
				plan.jopId = "0";
				plan.noaaNum = "";
				plan.obsTitle="Synoptic";
			}
		}
		
		plan.eventId = "ivo://sot.telrevia.com/VOEvent_SOT"+ps.type+"_" + plan.startTime;
		plan.role = "prediction";
		plan.contactName = "Jordan Sample";
		plan.contactInstitution = "TELREVIA";
		plan.telescope = "Hinode";
		plan.observatory = "Hinode";
		plan.contactAddress = "100 Example Way, Suite 1, Sampletown, CA, 00000";
		
		// A failed write is swallowed, so a missing output file produces no message.
		try
		{
			BufferedWriter write = new BufferedWriter(new FileWriter(filePath));
			write.write( plan.getXmlString() );
			write.close();
		}
		catch (Exception e)
		{
			// write failures are ignored
		}
		
	}
	
	/**
	 * Counts the keys present in both maps and derives the other totals. For example, 120 timeline
	 * and 100 plan-file keys with 90 in common print 10 without a timeline and 30 without a
	 * planning file.
	 */
	private void printMapStats(Map<ProgStart, String> timelineMap, Map<ProgStart, String> planFileMap)
	{
		System.out.println("timeline count: " + timelineMap.size() );
		System.out.println("planfile count: " + planFileMap.size() );
		Set<ProgStart> timKeys = timelineMap.keySet();
		
		int count=0;
		System.out.println("in timelines, not in planning xml");
		for (ProgStart ps : timKeys)
		{
			if (planFileMap.containsKey(ps))
			{
				count++;
			}
		}
		
		System.out.println("in planning xml, not in timeline");
		for (ProgStart ps : planFileMap.keySet())
		{
		}
		
		System.out.println("common keys: " + count);
		System.out.println("total without timeline: " + (planFileMap.size() - count));
		System.out.println("total without planning xml: " + (timelineMap.size() - count));		
	}
	
	
	
	
}
