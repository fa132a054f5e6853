/*
 * Fills missing values in temperature text files and writes repaired copies to a destination
 * directory. Each data line holds a timestamp and 51 numeric columns. go() walks the sorted source
 * files and loads each one, plus its neighbours, exactly once into per-column original and fixed
 * maps keyed by time, so gaps near a file edge can draw on samples from the adjacent files. A
 * value below -270 in the current file's time range is replaced using samples a whole number of
 * orbit periods earlier and later, with the period read from timeline archive files. Times that
 * got a real replacement are collected, and outside cron mode they are used to record the affected
 * observation folders in a database table.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
import com.telrevia.hcriris.timutil.TimelineFilter;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class InterpolateTemps {

	public static String SRCDIR = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/iris_prep_fixing/TempInterpolate/TestOrig/";
	public static String DESTDIR = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/iris_prep_fixing/TempInterpolate/TestFixed/";

	/**
	 * Orbit period in seconds that getOrbitSec returns when no timeline gives a usable value.
	 */
	public static final int DEFAULT_ORBIT_SEC = 5845;

	/**
	 * With the default period of 5845 s, the search reaches 6 * 5845 = 35070 s, about 9.7 hours,
	 * each way.
	 */
	public static final int MAXORB = 6; //number of orbits to search on either side of a missing value

	/**
	 * In cron mode, the first file processed is the one named for the date this many days before
	 * now.
	 */
	public static final int CRON_LOOKBACK_DAYS = 18; 

	private NumberFormat twoDecFormat;

	/**
	 * Set only by main for the "cron" argument; it switches the directories, the start file and
	 * whether the database step runs.
	 */
	private boolean cronmode = false;
	private void setCron(boolean b){ cronmode = b; }

	public static void main(String[] args) {

		// Sets UTC as the default zone before the instance is built, so formats created afterwards
		// with the default zone read and print times in UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

		InterpolateTemps it = new InterpolateTemps();

		// Only a single argument equal to "cron", ignoring case, selects cron mode; any other
		// arguments leave the default paths.
		if(args.length == 1 && args[0].equalsIgnoreCase("cron")){
			it.SRCDIR = "/irisa/data/prep/aux/temp/";
			it.DESTDIR = "/irisa/data/prep/aux/temp_interpolated/";
			it.setCron(true);
		}

		try {
			it.go();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Starting at the given day and moving back one day per pass, scans the timeline files in that
	 * day's archive folder for the ORB_PERIOD register command. A value strictly between 5500 and
	 * 6000 is returned at once. The do-while checks 16 days (numGone 0 to 15) before printing a
	 * warning and falling back to DEFAULT_ORBIT_SEC.
	 */
	public int getOrbitSec(Date inputDay) throws IOException{

		// Works on a copy so that stepping back a day leaves the caller's Date unchanged.
		Date day = new Date();
		day.setTime(inputDay.getTime());

		String base = "/irisa/ops/timeline/iris_tim_archive/";
		String FLAG = "CMD I_SQ_SET_REG REG_ID=ORB_PERIOD";
		long deltaDay = 86400000;
		int val = -1;
		int numGone = 0;

		BufferedReader read;
		do{
			String path = base + HCRConsts.pathFormatDay.format(day);
			File folder = new File(path);
			if(folder.exists()){

				File[] timFiles = folder.listFiles(new TimelineFilter());
				if(timFiles != null){
					for(File timeline : timFiles){
						read = new BufferedReader(new FileReader(timeline));
						String line;
						while((line = read.readLine()) != null){
							if(!line.contains(FLAG)) continue;
							String subflag = "REG_VALUE1=";
							try {
								// Takes the text between "REG_VALUE1=" and the next comma, so
								// "...REG_VALUE1=5845,..." gives 5845. A line lacking either
								// marker throws, resets val and scanning goes on.
								String temp = line.substring(line.indexOf(subflag));
								temp = temp.substring(0, temp.indexOf(","));
								temp = temp.replace(subflag, "");
								val = Integer.parseInt(temp);
							} catch (Exception e) {
								val = -1;
								continue;
							}
							// The break leaves only the current file; later files in the same
							// folder are still read, and a later match replaces val.
							break;
						}
						read.close();
					}
				}
			}
			//check val
			if(val > 5500 && val < 6000)
				return val;
			// Steps back one day (86,400,000 ms) and checks the next folder.
			day.setTime(day.getTime() - deltaDay);
		}while(++numGone <= 15);

		System.err.println("couldn't find any timeline with orbit period as far back as " + day);
		return DEFAULT_ORBIT_SEC;
	}

	/**
	 * Times whose missing value got a replacement of at least -270. The set is sorted, so first()
	 * is the earliest; getAllAffectedObs reads it.
	 */
	private TreeSet<Date> allDatesChanged = new TreeSet<Date>();

	private DateFormat df;

	/**
	 * Each data line has a timestamp plus these columns, which is why readOrigFile expects 52
	 * fields.
	 */
	public static final int NUM_COLS = 51;

	private List<Integer> deltaOrb; // NOT USED

	/**
	 * Values exactly as read. Replacements are computed only from these maps, so a filled value
	 * never feeds another fill.
	 */
	private List<TreeMap<Date,Double>> originalMaps; //one for each column

	/**
	 * Start as copies of originalMaps; fixSet writes replacements here and writeResult prints from
	 * here.
	 */
	private List<TreeMap<Date, Double>> fixedMaps;

	private String heading; // temp file heading

	public InterpolateTemps(){

		originalMaps = new ArrayList<TreeMap<Date,Double>>();
		fixedMaps = new ArrayList<TreeMap<Date,Double>>();
		for(int i = 0; i < NUM_COLS; i++ ){
			originalMaps.add(new TreeMap<Date, Double>());
			fixedMaps.add(new TreeMap<Date, Double>());
		}

		HCRConsts.initDateFormats();
		df = HCRConsts.timeFormatEventMapHtmlParser2;

		this.twoDecFormat = new DecimalFormat("###0.00");

	}

	/**
	 * Tries offsets of 1 to MAXORB orbits and stops at the first offset where either side is valid
	 * (above -270). It returns the mean if both sides are valid, else the one valid side, and
	 * -9999 if no offset works. Example: with before 20.0 and after 22.0 at one orbit, the result
	 * is 21.0.
	 */
	private double getReplacementVal(int col, Date time, int orbitSec){

		Date before = new Date();
		Date after = new Date();
		//just take the closest match
		for(int i = 1; i <= MAXORB; i++){
			before.setTime(time.getTime() - i * orbitSec * 1000);
			after.setTime(time.getTime() + i * orbitSec * 1000);

			double tBefore = getGoodOrigVal(col, before);
			double tAfter   = getGoodOrigVal(col, after);

			if(tBefore > -270 && tAfter > -270){
				return 0.5 * (tBefore + tAfter);
			}
			if(tBefore > -270){
				return tBefore;
			}
			if(tAfter > -270){
				return tAfter;
			}

		}
		return -9999.0;
	}

	//linear interpolation between the original samples on either side, if both are valid and within a minute
	private double getGoodOrigVal(int col, Date neighborOrbitTime){
		// When a sample sits exactly at the time, floor and ceiling are the same entry, which the
		// deltA == 0 case uses.
		TreeMap<Date, Double> curCol = originalMaps.get(col);		
		Map.Entry<Date, Double> floor = curCol.floorEntry(neighborOrbitTime);
		Map.Entry<Date, Double> ceiling = curCol.ceilingEntry(neighborOrbitTime);
		// Null when the time lies before the first or after the last loaded sample, so times
		// outside the loaded files give no value.
		if(floor == null || ceiling == null)
			return -9999.0;
		double ta = floor.getValue();
		double tb = ceiling.getValue();
		if(ta > -270 && tb > -270){
			Date timeA = floor.getKey();
			Date timeB = ceiling.getKey();
			long deltA = neighborOrbitTime.getTime() - timeA.getTime();
			long deltB = timeB.getTime() - neighborOrbitTime.getTime();
			// A sample exactly at the time is used as it is. Otherwise both neighbours must lie
			// strictly on either side and less than 60 s away. Example: 10.0 at 20 s before
			// and 13.0 at 40 s after give (10*40 + 13*20) / 60 = 11.0.
			if (deltA == 0) return ta;
			if (deltA < 60000 && deltA > 0 && deltB < 60000 && deltB > 0){
				double denom = 1.0 * (deltA + deltB);
				double resultTemp = ta * deltB + tb * deltA;
				resultTemp /= denom;
				return resultTemp;
			}
		}
		// Reached when either neighbour is itself missing or lies 60 s or more away.
		return -9999.0;

	}



	//first temp file to process
	public static String DOFROM = "20106201_iris_temp.txt";


	/**
	 * Reads each temp file together with its neighbours, replaces missing values and writes the result
	 * @throws IOException
	 */
	public void go() throws IOException{

		// Now minus 18 days, formatted with timDateFormat, gives the start file name.
		if (this.cronmode){
			Date backDays = new Date();
			backDays.setTime(backDays.getTime() - 1000l * 3600l * 24L * (long)CRON_LOOKBACK_DAYS);
			DOFROM = HCRConsts.timDateFormat.format(backDays) + "_iris_temp.txt";
			System.out.println("CRON SET START FILE: " + DOFROM);
		}

		File[] temp = new File(SRCDIR).listFiles(new IrisTempFilter(DOFROM));

		String[] filenames = new String[temp.length];

		for(int i = 0; i < temp.length; i++) filenames[i] = temp[i].getAbsolutePath();



		// Sorting puts the names in order, and the loop below treats positions i-1 and i+1 as the
		// previous and next file.
		Arrays.sort(filenames);

		TreeSet<String> filenamesReadIntoOriginal = new TreeSet<String>();

		//to hold bounds for each of the original files processed (for fixing later)
		HashMap<String, DatePair> fixbounds = new HashMap<String, DatePair>();

		for(int i = 0; i < filenames.length; i++){

			//read i-1, unless there is none. then read i+1 with i 
			String[] readThese = new String[]{filenames[i], filenames[i], filenames[i]};
			// With files A, B and C, pass 0 reads A, A, B and pass 1 reads A, B, C, so only C is
			// new. The maps grow over the run and are never cleared.
			if(i > 0) readThese[0] = filenames[i - 1];
			if(i + 1 < filenames.length) readThese[2] = filenames[i + 1];

			for(String f : readThese){
				//main thing is to read every original file exactly once
				if(!filenamesReadIntoOriginal.contains(f)){
					DatePair fixboundsT = readOrigFile(f);	
					System.out.println("putting into fixbounds: " + f.substring(f.lastIndexOf("/") + 1) 
							+ " " + fixboundsT.start + " - " +fixboundsT.end);
					fixbounds.put(f, fixboundsT);				
					filenamesReadIntoOriginal.add(f);
				}
			}

			// The orbit period is looked up inside the column loop, but the cache makes it one
			// lookup per file.
			for(int c = 0; c < NUM_COLS; c++){			
				DatePair dp = fixbounds.get(filenames[i]);
				int orbitTime = this.getOrbitTimeCached(filenames[i], dp);
				fixSet(c, dp, orbitTime);
			}
			// Written only after all columns of this file have been fixed.
			writeResult(filenames[i], fixbounds.get(filenames[i]));
		}

		// The database step is skipped in cron mode; SQL and parse errors are printed, not
		// rethrown.
		if(!cronmode){
			try {
				this.getAllAffectedObs();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Orbit period per file path, so each file triggers at most one timeline search.
	 */
	private Map<String, Integer> orbitTimes = new TreeMap<String, Integer>();

	public static final long T_BEFORE_OBS = 1000l * 60l * 50l;// milliseconds
	public static final long MAX_IRIS_OBSTIME = 1000l * 3600l * 24l * 2l;
	public static final String TEMPREDOTABLE = "missing_temp_list";

	private int getOrbitTimeCached(String filename, DatePair dp) throws IOException{
		if(!orbitTimes.containsKey(filename)){
			// The lookup starts from the first parsed timestamp of the file.
			int time = getOrbitSec(dp.start);			
			orbitTimes.put(filename, time);
			System.out.println("looked up orbit time " + time + " for " + filename);
		}
		return orbitTimes.get(filename);
	}


	/**
	 * Print the temp file back out with the fixed vals
	 * @param filename
	 * @param fixbounds 
	 * @throws IOException 
	 */

	private void writeResult(String filename, DatePair fixbounds) throws IOException{
		// The output path swaps the SRCDIR text inside the absolute path for DESTDIR, so SRCDIR
		// must match that absolute form.
		String newFile = filename.replace(SRCDIR, DESTDIR);
		BufferedWriter write = new BufferedWriter(new FileWriter(newFile));

		write.write(heading + "\n");

		// Column 0 supplies the times, because readOrigFile stores every column at each time it
		// parses. The range is inclusive and can include neighbour-file times that fall inside it.
		Map<Date,Double> mapForKeys = fixedMaps.get(0).subMap(
				fixbounds.start, true, fixbounds.end, true);
		for(Date d : mapForKeys.keySet()){
			String writeline = df.format(d);
			for(int i = 0; i < NUM_COLS; i++){
				String part = this.twoDecFormat.format(fixedMaps.get(i).get(d));
				// Right-aligns each value to width 10. For example, -9999.0 formats as "-9999.00"
				// (8 characters) and gets two leading spaces.
				while(part.length() < 10)
					part = " " + part;
				writeline += part;
			}
			write.write(writeline + "\n");
		}

		write.close();
	}
	
	/**
	 * Updates fixedMaps for column c within boundary fixbounds, using orbitTime
	 * @param c
	 * @param fixbounds
	 * @param orbitTime
	 */
	private void fixSet(int c, DatePair fixbounds, int orbitTime){
		// subMap is a live view, so the put below writes through to fixedMaps. Replacing an
		// existing key's value does not disturb the iteration.
		Map<Date, Double> toWorkOn = fixedMaps.get(c).subMap(fixbounds.start, true, fixbounds.end, true);
		double val;
		for(Date d : toWorkOn.keySet()){			
			// Values below -270 mark a gap. If no replacement is found, the slot becomes -9999,
			// stays a gap and is not recorded in allDatesChanged.
			if(toWorkOn.get(d) < -270){
				try{
					val = getReplacementVal(c, d, orbitTime);
					if(val >= -270)
						allDatesChanged.add(d);
					fixedMaps.get(c).put(d, val);
				}
				catch(Exception e){
					e.printStackTrace();
					System.err.println("error on replacement col for date " + d + " and column " + c);
				}
			}
		}		
	}



	/**
	 * The first line is the heading; each read overwrites it, so every file is written with the
	 * most recently read heading. Data lines must have 52 fields. start comes from the first
	 * line after the heading that parses, and end from the last such line.
	 */
	private DatePair readOrigFile(String f) throws IOException {
		System.out.println("reading original " + f);
		BufferedReader r = new BufferedReader(new FileReader(f));
		heading = r.readLine();
		String l;
		String[] parts;
		int counter = 0;
		Date d;

		DatePair dp = new DatePair();

		while((l = r.readLine()) != null){
			counter++;
			parts = GenUtil.whitespaceSplit(l);
			if(parts.length != 52){
				System.err.println("weird line " + counter + " in " + f);
				continue;
			}
			try{			
				d = df.parse(parts[0]);
				if(dp.start == null) dp.start = d;
				dp.end = d;

				for(int i = 0; i < NUM_COLS; i++){
					originalMaps.get(i).put(d, Double.parseDouble(parts[i + 1]));		
					fixedMaps.get(i).put(d, Double.parseDouble(parts[i + 1]));		

				}			
			}
			catch(Exception e){
				System.err.println("weird line " + counter + " in " + f);
				
			}
		}

		r.close();
		return dp;
	}

	/**
	 * For each changed time, finds data-linked observations running over it and stores each
	 * observation's base folder once in missing_temp_list. A duplicate-key error is ignored
	 * silently; other insert errors are printed.
	 */
	private void getAllAffectedObs() throws SQLException, ParseException {
		if(this.allDatesChanged.isEmpty())
			return;
		TreeSet<String> allFolders = new TreeSet<String>();
		Date skipDate = new Date();
		// skipDate starts 100 s before the earliest time, so that first time is always queried.
		skipDate.setTime(this.allDatesChanged.first().getTime() - 100000);//arbitrary
		java.sql.Connection c = HCRConsts.connectHCR();
		PreparedStatement ps = c.prepareStatement("select * from voevents where " +
				"iris_datalinked = true and \"startTime\" > ? and \"stopTime\" < ? and  " +
				"\"startTime\" < ? and \"stopTime\" > ? ");


		PreparedStatement insert = c.prepareStatement("insert into missing_temp_list VALUES( ? )");
		ResultSet rs;
		for(Date time :allDatesChanged){
			// A time before skipDate falls within an observation already found and is not queried
			// again.
			if(time.before(skipDate)) continue;
			
			// For a time T, the query matches startTime in (T-2 days, T+50 min) and stopTime in
			// (T, T+2 days).
			ps.setTimestamp(1, new java.sql.Timestamp(time.getTime() - MAX_IRIS_OBSTIME));
			ps.setTimestamp(2, new java.sql.Timestamp(time.getTime() + MAX_IRIS_OBSTIME));
			ps.setTimestamp(3, new java.sql.Timestamp(time.getTime() + T_BEFORE_OBS));
			ps.setTimestamp(4, new java.sql.Timestamp(time.getTime()));
			rs = ps.executeQuery();
			while(rs.next()){		
				String pUrl = rs.getString("parentUrl");
				
				Date obsEnd = HCRConsts.timeFormatDB.parse(rs.getString("stopTime")); 
				// Times more than 50 minutes before the end of an observation already found are
				// skipped, because that observation is already covered.
				if(skipDate.getTime() < obsEnd.getTime() - T_BEFORE_OBS) skipDate.setTime(obsEnd.getTime() - T_BEFORE_OBS);
				
				String path = VOEventCrawler.pUrlToBasePathIRIS(pUrl);
				if(path == null){ 
					System.out.println("null path - mosaic maybe?"); 
					System.out.println(rs.getString("startTime") + " - " + rs.getString("stopTime"));
					continue;
				}
				// A trailing slash is stripped so the same folder, with or without it, counts only
				// once.
				if(path.endsWith("/")) path = path.substring(0, path.length() - 1);
				
				
				
				if(!allFolders.contains(path)){

					allFolders.add(path);
					//insert into missing temp table
					insert.setString(1, path);
					try{
						insert.executeUpdate();
					}catch(Exception e){ 
						if(! e.getMessage().contains("duplicate")){
							e.printStackTrace(); 
							System.err.println("error with pUrl " + pUrl);							
						}
					}
				}
			}
		}
	}

}
