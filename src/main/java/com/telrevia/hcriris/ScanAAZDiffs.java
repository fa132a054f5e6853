/*
 * Reads and writes text listings of AAZ angle crossings, where each line holding "Angle" carries a
 * timestamp in the HCRConsts.irisFdtContentsFormat layout. main calls HCRConsts.initDateFormats
 * before fakeAAZ, which prints synthetic decreasing/increasing pairs spaced one orbit apart.
 * compare uses extractFile to pair the timestamps of two files by position and reports large gaps.
 * extractTwoWaysAAZ splits timestamps by direction into caller-supplied lists, which AlmaMode2016
 * turns into observing windows. Read or parse errors are printed, and whatever was collected so
 * far is kept.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScanAAZDiffs {

    /**
     * compare prints every index pair whose timestamps differ by this many milliseconds or more.
     */
    public static final long THRESH = 8000;// 8 sec
    public static final String FN2 = "/Users/jdoe/IRIS_aaz_20150126.V01.txt";
    public static final String FN1 = "/Users/jdoe/IRIS_aaz_20150123.V01.txt";

    public static void main(String[] args)
    {
    	// The date formats are set up here, before fakeAAZ parses and formats with them.
    	HCRConsts.initDateFormats();
        try
        {
        	fakeAAZ();
        }
        catch (ParseException e)
        {
            // A start or end string that fails to parse ends the run with only this trace printed.
            e.printStackTrace();
        }
    }
    
    /**
     * AlmaMode2016 reads its crossing times from this file.
     */
    public static final String ALMA_AAZ_FILE = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/IRIS_aaz_20161031.V02.txt";

    // prints numToDo pairs of decreasing/increasing AAZ lines, each pair shifted by one orbit from the last
    public static void fakeAAZ() throws ParseException {
		// The sign sets the direction: 1 steps forward one orbit per pair, -1 steps backward, and
		// 0 leaves the list unprinted, because neither print branch below runs.
		int timeMult = 1;
		// 5818000 ms is about 97 minutes, the step between successive pairs.
		long orbitMs = 5818000;
		int numToDo = 8;
		String startStr = "15 Feb 2026 02:00:13.00";
		String endStr = "15 Feb 2026 02:02:28.00";
		Date startTime = HCRConsts.irisFdtContentsFormat.parse(startStr);
		Date endTime = HCRConsts.irisFdtContentsFormat.parse(endStr);
		
		List<String> adds = new ArrayList<String>();
		for (int i = 0; i < numToDo ; i ++ ) {
			// The shift comes before the add, so the first pair is one orbit after the parsed
			// strings, and with numToDo 8 the last is 8 × 5818000 = 46544000 ms after them.
			startTime.setTime(startTime.getTime() + timeMult*orbitMs);
			endTime.setTime(endTime.getTime() + timeMult*orbitMs);
			// Each entry is two lines, decreasing at 67.999 and increasing at 68.000, the layout
			// extractFile and extractTwoWaysAAZ parse back.
			adds.add(
					"Decreasing AAZ Angle    " + HCRConsts.irisFdtContentsFormat.format(startTime) + "         67.999" + "\n" +
					"Increasing AAZ Angle    " + HCRConsts.irisFdtContentsFormat.format(endTime) + "         68.000" 
					);
		}
        if (timeMult > 0) 
        	for (String s: adds)
        		System.out.println(s);
        // negative multiplier walks backwards in time, so print in reverse to stay chronological
        if (timeMult < 0) {
        	for(int i = adds.size() - 1; i >= 0 ; i -- ) {
        		System.out.println(adds.get(i));
        	}
        }
		
		// Handling notes printed after the generated lines.
		System.out.println("add some of those (you probably started from the 3rd or 3rd to last???); extra blank line is ok");
		System.out.println("put both in IRIS_FDT_DIR and the date sub-dir; ");
		System.out.println("copy to orbit, then it is /iris1/ops/fdt/output/ as bdp");
		System.out.println("Make sure to wipe any autosave .txt~ files ");
		System.out.println("after jobs cycle, check https://iris.solarlab.example/operations/planning/fdt/FDTIrisCurrent.tgz");

	}

	public static void compare(String fn1, String fn2) {
    	List<Date> one = extractFile(fn1);
    	List<Date> two  = extractFile(fn2);
    	long max = 0;
    	// Pairing is by position, so the extra entries of the longer file are ignored, and one
    	// missing line shifts every later pair.
    	int size = Math.min(one.size(),two.size());
    	for (int i = 0 ; i < size; i ++) {
    		long diff = Math.abs(one.get(i).getTime() - two.get(i).getTime());
    		String compStr = one.get(i) + "  ----  " + two.get(i);
    		// This check comes before max is updated, so only a strictly larger gap is announced;
    		// a tie is not.
    		if (max < diff) {
    			System.out.println("new max at " + compStr);
    			
    		}
    		max = Math.max(max, diff);
			if (diff >= THRESH) {
				System.out.println(compStr);
			}
    	}
	}

	public static List<Date> extractFile(String filename) {
		List<Date> dates = new ArrayList<Date>();
        try (BufferedReader read = new BufferedReader(new FileReader(filename)))
        {
            while (true)
            {
                String line = read.readLine();
                if (line == null)
                    break;
                String part;
                if (line.contains("Angle")) {
                	// the date sits between "Angle" and the angle value
                	int textStart = line.indexOf("Angle")    + "Angle".length();
                	// The angle text ends the date; if neither "68." nor "67." is found, textEnd
                	// stays -1, substring throws, and reading stops with the dates gathered so
                	// far.
                	int textEnd = line.indexOf("68.");
                	if (textEnd < 0)
                		textEnd = line.indexOf("67."); // for the endgame one it says 67.999
                	part = line.substring(textStart, textEnd ).trim();
                
                	// A ParseException here is also caught below, so one bad date drops the rest
                	// of the file.
                	dates.add(HCRConsts.irisFdtContentsFormat.parse(part));
                }
            }
            read.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
		return dates;
	}
	
	/**
	 * Reads the AAZ file, putting decreasing AAZ times in startAAZ and increasing AAZ times in endAAZ.
	 * @param filename
	 * @param startAAZ
	 * @param endAAZ
	 */
	public static void extractTwoWaysAAZ(String filename, List<Date> startAAZ, List<Date> endAAZ) {
        // Appends to the caller's lists without clearing them; a line naming neither direction is
        // parsed but not stored.
        try (BufferedReader read = new BufferedReader(new FileReader(filename)))
        {
            while (true)
            {
                String line = read.readLine();
                if (line == null)
                    break;
                String part;
                if (line.contains("Angle")) {
                	// the date sits between "Angle" and the angle value
                	int textStart = line.indexOf("Angle") + "Angle".length();
                	int textEnd = line.indexOf("68.");
                	if (textEnd < 0)
                		textEnd = line.indexOf("67."); // for the endgame one it says 67.999
                	part = line.substring(textStart, textEnd).trim();
                	Date d = HCRConsts.irisFdtContentsFormat.parse(part);
                	if (line.contains("Decreasing"))
                		startAAZ.add(d);
                	if (line.contains("Increasing"))
                		endAAZ.add(d);
                }
            }
            read.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * tool for Alma mode: prints the observing windows between AAZ intervals
	 */
	public static void AlmaMode2016() {
		// 70000 ms gives a 70 s margin before the next decrease, and 860000 ms gives 14 min 20 s
		// after an increase.
		long ms_delta_before_AAZI = 70000; 
		long ms_delta_after_AAZI_noSRT = 315000;
		long ms_delta_after_AAZI_SRT_safeslew = 860000;
		int startAlmaUT = 12;
		int endAlmaUT = 22;
		
		ArrayList<Date> startAAZ = new ArrayList<Date>();
		ArrayList<Date> endAAZ = new ArrayList<Date>();
		
		extractTwoWaysAAZ(ALMA_AAZ_FILE, startAAZ, endAAZ);
		
		for (int i = 0; i < startAAZ.size(); i ++ ) {
			// Pairs increase i with decrease i+1, so the lists must start with a decrease, and the
			// last decrease, having no successor, yields no window.
			if ( i < endAAZ.size() && i+1 < startAAZ.size()) {
				// window runs from a safe slew after the increase to a margin before the next decrease
				Date startObsTime = endAAZ.get(i);
				// setTime changes the Date objects inside the lists themselves; for example, an
				// increase at 02:02:28 becomes 02:16:48, and a next decrease at 03:37:11 becomes
				// 03:36:01.
				startObsTime.setTime(startObsTime.getTime() + ms_delta_after_AAZI_SRT_safeslew);
				Date endObsTime = startAAZ.get(i+1);
				endObsTime.setTime(endObsTime.getTime() - ms_delta_before_AAZI);
				System.out.println("OBS time: " + HCRConsts.irisFdtContentsFormat.format(startObsTime) 
				+ " - " + HCRConsts.irisFdtContentsFormat.format(endObsTime));
			}
		}
	}
}
