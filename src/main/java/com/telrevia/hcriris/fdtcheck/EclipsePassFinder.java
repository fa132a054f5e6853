package com.telrevia.hcriris.fdtcheck;

import com.telrevia.GenUtil;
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
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class EclipsePassFinder{
    
    /**
     * the antenna and transmitter are counted as on a minute before
     * AOS and a minute after LOS.
     */
    public static final int PRE_AOS_ANTENNA_SEC = 60;
    public static final int POST_AOS_ANTENNA_SEC = 60;
    
    private DateFormat fdtLineFormat;
    
    private String fdtDateFormatPattern = "dd MMM yyyy HH:mm:ss.SSS";
    
    private int dateLength;
    
    public static void main(String [] args) throws ParseException{
        
        EclipsePassFinder epf = new EclipsePassFinder();
        
        System.out.println("if see errors getting files, check the date in  GroundScheduleChecker:");
        System.out.println("\t  public List<String> pickAllCurrentLatestVersions(TreeSet<String> gScheds) throws ParseException {  ");
        
        GroundScheduleChecker gsc = new GroundScheduleChecker();
        
        // GND_INPUT is set before the schedules are listed, and it also prefixes each path passed
        // to analyzeGroundSchedule.
        GroundScheduleChecker.GND_INPUT = "/Users/opsuser/LocalGroundSchedules/";
        
        List<String> curSet = gsc.pickAllCurrentLatestVersions();
        for(String sched : curSet){
            System.out.println("analyzing "+sched);
            try {
                // A failure on one schedule is printed, and the remaining schedules are still
                // analyzed.
                epf.analyzeGroundSchedule(GroundScheduleChecker.GND_INPUT + sched,gsc);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.out.println("\n\nManually copy this");
        System.out.println(" go to /Users/opsuser/AttachmentSend");
        System.out.println("scp       opsuser@ops-host.example:/Users/opsuser/FargoServer/iris_staging/ScoredGroundSchedules/");
        
    }
    
    public EclipsePassFinder() {
        // This runs before any HCRConsts date format in this class is used.
        HCRConsts.initDateFormats();
        fdtLineFormat = new SimpleDateFormat(fdtDateFormatPattern);
        
        // FDT times are read as UTC, so the JVM's local zone never shifts them.
        fdtLineFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      
        // The pattern is 24 characters, so this is 23. readFdtDateFromStart cuts that many
        // characters and appends one digit to restore the full millisecond field.
        dateLength = fdtDateFormatPattern.length()-1;
        
        
    }

    public void analyzeGroundSchedule(String groundSchedAbsPath,GroundScheduleChecker gsc) throws ParseException, IOException {
        List<String> newGndSchedLines = new ArrayList<String>();
        File gndSchedFile = new File(groundSchedAbsPath );
        String gndSchedName = gndSchedFile.getName();
        String datePart = gndSchedName.replace("IRIS_gnd_schedule_", "");
        // The name must start with the prefix and contain a "."; without one, indexOf gives -1 and
        // substring throws.
        datePart = datePart.substring(0, datePart.indexOf("."));
        Date startSchedPeriod = HCRConsts.fdtFilenameFormat.parse(datePart);
        Date endSchedPeriod = new Date();
        // the schedule covers one week
        endSchedPeriod.setTime(startSchedPeriod.getTime()+7L*24L*3600L*1000L);
        
        System.out.println("would check between "+startSchedPeriod+ " and "+endSchedPeriod);
        
        /** 
         * filled in with the FDT file used, so it can be cited in the output
         */
        ArrayList<String> usedFdtFilenames = new ArrayList<String>();
        // On return, usedFdtFilenames holds the eclipse file name that is written into the output
        // header.
        List<EclipseFDT> eclipses = readEclipses(new File("/net/orbit/iris1/ops/fdt/output/"), startSchedPeriod, endSchedPeriod, usedFdtFilenames);
        
        TreeSet<GroundSchedPass> passes = new TreeSet<GroundSchedPass>();
        
        gsc.addPass(passes,gndSchedName);
        
        int totXBands = 0;
        double totEclipseFractionX = 0.0;
        
        for(GroundSchedPass pass : passes){
        	/**
        	 * if the time is within an eclipse ± a minute, note
        	 * it. 
        	 */
        	Date xmitterOn = new Date();
        	// The window is widened by 60 s on each side, so a 10 minute pass is judged over 12
        	// minutes.
        	xmitterOn.setTime(pass.utcStart.getTime()-(PRE_AOS_ANTENNA_SEC*1000));
        	Date xmitterOff = new Date();
        	xmitterOff.setTime(pass.utcEnd.getTime()+(POST_AOS_ANTENNA_SEC*1000));
        	
        	double totOverlapThisPass = 0;
        	
        	/**
        	 * accumulate in case more than 1 overlap (unlikely)
        	 */
        	for(EclipseFDT e:eclipses){
        			/**
        			 * now, how much overlap ?
        			 */
        			double overlapFraction = getEclipseOverlapTime(xmitterOn,xmitterOff,e.startPenumbra ,e.endPenumbra); 
        			// Zero and the -1 unexpected case are both dropped, so only positive overlaps
        			// are summed.
        			if(overlapFraction == 0 || overlapFraction < 0 ){
        				/** no overlap, or an unexpected case */
        			}else{
        				totOverlapThisPass += overlapFraction;
        			}
        	}//for all eclipses, if any
	    	pass.eclipseFraction = totOverlapThisPass;
	    	String newPassLine = pass.printForEclipse();
	    	newGndSchedLines.add(newPassLine);
            // Only used X band passes count toward the average. Every pass is still listed with
            // its fraction.
            if(pass.usedPass &&pass.type.equals("X")){
            	totXBands ++;
                totEclipseFractionX += totOverlapThisPass;
            }
        }//for all passes
        System.out.println("total X bands included : "+totXBands);
        System.out.println("average eclipe fraction: "+(totEclipseFractionX/totXBands));
        
        /**
         * Write to the local attachment folder
         */
        String outputNameLocal = gndSchedName.replace("IRIS_gnd_schedule_", "IRIS_gnd_schedule_eclipse_marked_");
        String outputFilename = "/Users/opsuser/AttachmentSend/" +outputNameLocal;
        // FileWriter replaces any existing file of the same name.
        BufferedWriter bw = new BufferedWriter(new FileWriter(outputFilename));
        try {
        
        
        bw.write("Created from "+gndSchedName +" and "+usedFdtFilenames.get(0)+"\n");
        bw.write("\n");
        /**
         * must match GroundSchedPass.printForEclipse()!!!
         */
        bw.write("Orbit|    AOS    |    LOS    |Band|Status|Station|Fraction in Eclipse (NE = no eclipse overlap)\n");
        for(String newPass : newGndSchedLines){
        	bw.write(newPass+"\n");
        }
        
        /**
         * output X band passes of each station group together
         */
        for(String stationGroup  : GroundSchedPass.LOCATION_NAMES){
        	bw.write("\n\nSorted List for "+stationGroup+" passes:\n");
    	    bw.write("Orbit|    AOS    |    LOS    |Band|Status|Station|Fraction in Eclipse (NE = no eclipse overlap)\n");
            // A TreeSet keeps one pass for each set of passes the comparator ranks equal.
            TreeSet<GroundSchedPass> groupPasses = new TreeSet<GroundSchedPass>(new EclipseComparatorGroundSchedulePass());
            
            for(GroundSchedPass pass: passes){
            	if(!pass.type.equals("X")){
            		continue;
            	}
            	// Matching is by prefix, so "AS" gathers AS1, AS2 and AS1b. X passes whose station
            	// matches no group appear only in the full list above.
            	if(pass.station.startsWith(stationGroup)){
            		groupPasses.add(pass);
            	}
            }
            for(GroundSchedPass pass: groupPasses){
            	bw.write(pass.printForEclipse()+"\n");
            	
            }
        
        	
        }
        } finally {
	        bw.close();
        }
        
    }//analyzeGroundSchedule
    
    
    /**
     * return the fraction of time x is in eclipse. Eclipse must overlap 
     * xmitter start and stop times, obviously. 
     * return 0 if no overlap, -1 for an unexpected case. 
     * @param xmitOn time the transmitter is slated to turn on 
     * @param xmitOff time the transmitter is slated to turn off
     * @param eclipseStart when the eclipse (of earth) starts
     * @param eclipseEnd when the eclipse (of earth) ends
     * @return fraction of transmitter time that is in eclipse
     */
	private double getEclipseOverlapTime(Date xmitOn, Date xmitOff,
			Date eclipseStart, Date eclipseEnd) {
		
		/**
		 * conditions
		 * A: no overlap : eclipse start gt xmitOff
		 * B: no overlap:  eclipse end lt xmitOn
		 * C: eclipse covers xmitter: eclipseStart lt xmitOn  AND eclipseEnd gt xmitOff   --> 1
		 * D: eclipse end in xmit:  eclipse end lt xmitOff AND eclipseend gt xmitOn   --> <1
		 * E: eclipse start in xmit: eclipse start gt xmitOn AND eclipseStart lt XmitOff ---<1  
		 */
		
		if(eclipseStart.after(xmitOff)){
			// Equal instants are not ruled out here. An eclipse ending exactly at xmitOn, or
			// starting exactly at xmitOff, reaches the unexpected case below and gives -1.
			return 0.0;
		}else if(eclipseEnd.before(xmitOn)){
			return 0.0;
		}else if(eclipseEnd.after(xmitOff)  || eclipseEnd.getTime() == xmitOff.getTime() ){
			if( eclipseStart.before(xmitOn)  || eclipseStart.getTime() == xmitOn.getTime() ){
				return 1.0;
			}
		}
		
		/**
		 * figure out times that are within overlap and overlap vs
		 * transmitter time
		 */
		double totSecXmitter = (xmitOff.getTime() -  xmitOn.getTime())/1000.;
		double eclipseTimeXmitter;
		// The fraction is measured against the padded transmitter window. For example, with the
		// window 10:00 to 10:12 (720 s) and an eclipse that began earlier and ends at 10:03, the
		// result is 180/720 = 0.25.
		if(eclipseEnd.after(xmitOn)  && eclipseEnd.before(xmitOff)  ){
			Date startTime = xmitOn;
			if(eclipseStart.after(xmitOn)){
				startTime = eclipseStart;
			}
			eclipseTimeXmitter = (eclipseEnd.getTime() - startTime.getTime())/1000.;
			return eclipseTimeXmitter/totSecXmitter;
		}else if(	eclipseStart.after(xmitOn)  && eclipseStart.before(xmitOff) ){
			Date endTime = xmitOff;
			if(eclipseEnd.before(xmitOff)){
				endTime = xmitOff;
			}
			eclipseTimeXmitter = (endTime.getTime() - eclipseStart.getTime())/1000.;
			return eclipseTimeXmitter/totSecXmitter;
		}else{
			System.out.println("unexpected case for xmitter times "+xmitOn+ " - "+ xmitOff + " and "
					+ "eclipse times "+eclipseStart+" - "+eclipseEnd);
			// The caller discards negative results, so this case adds nothing to the pass total.
			return -1;
		}

		
		
	}
    
    private Date readFdtDateFromStart(String line){
    	try{
    		String piece     = line.substring(0, dateLength);
    		// The parsed prefix is one character shorter than the pattern, so only two millisecond
    		// digits are read and a "0" is appended to make three. For example, "01 Jan 2020
    		// 00:00:12.34" becomes ".340". Any failure, including a line shorter than 23
    		// characters, returns null instead of throwing.
    		return fdtLineFormat.parse (piece+"0");
    	}catch(Exception e){
    		return null;
    	}
    }
    
    /**
     * Reads the eclipse FDT file and converts it into objects. The eclipse files have the entire duration 
     * of an eclipse in one block of lines. We reconstitute 
     * an Eclipse object from each block, within the given period. This means that we have some 
     * rules for determining when a block is over.  
     * 
     * Block boundary rules
     * 1. its a moon eclipse
     * 2. its an earth eclipse and
     * .  2a both penumbra, or
     * .  2b first penumbra, next umbra, 
     * .  2c first umbra, next penumbra
     * 
     * @param fdtDir  the FDT folder 
     * @param periodStart start of the period of interest
     * @param periodEnd end of the period of interest
     * @param usedFdtFilenames filled in with the name of the FDT file read
     * @return all eclipses found
     */
    public List<EclipseFDT> readEclipses(File fdtDir, 
    		Date periodStart, Date periodEnd,ArrayList<String> usedFdtFilenames) throws IOException, ParseException {
    	ArrayList<EclipseFDT> results = new ArrayList<EclipseFDT>();
    	File eclipseFile = getLatestApplicableFDTFile(fdtDir,"IRIS_eclipse_",periodStart,periodEnd);
    	if(eclipseFile == null){
    		throw new IOException("no applicable eclipse file in "+fdtDir);
    	}
    	usedFdtFilenames.add(eclipseFile.getName());
    	
    	BufferedReader read = new BufferedReader(new FileReader(eclipseFile));
    	try {
        Date start = null,end = null,fullEclipseStart = null,fullEclipseEnd = null;
        String line=null;
        int lineNum = 0;
      
        
        /**
         * the whole eclipse is collected on a single object. 
         */
        EclipseFDT curEclipse = null;
        
        while ((line = read.readLine()) != null) {
        	lineNum++;
            String parts[] = GenUtil.whitespaceSplit( line );
            try {
	            // Only lines that split into exactly 15 whitespace fields are read; every other
	            // line is skipped silently.
	            if ( parts.length == 15 ) {
	            	start = readFdtDateFromStart(line);
	            	// The end time is read from column 25 onward, using the same 23 character cut
	            	// as the start.
	            	end   = readFdtDateFromStart(line.substring(25).trim());
	            	
	            	if(parts[9].equalsIgnoreCase("Moon"))  { // one event only
	            		// Period bounds are inclusive. An eclipse is kept only if its start and
	            		// its end both fall inside the period; one that starts before the period
	            		// never gets an object, and one that ends after it is never added.
	            		if(start.compareTo(periodStart) >= 0 && start.compareTo(periodEnd) <= 0   ){
	            			if( curEclipse == null){
	            				curEclipse = new EclipseFDT(start);
	            			}
	            		}
	            		if(end.compareTo(periodStart) >= 0 && end.compareTo(periodEnd) <= 0   ){
	            			if(curEclipse != null){
	            				curEclipse.endPenumbra = end;
	            				results.add(curEclipse);
		            			curEclipse = null; //now null, ready for next eclipse
	            			}
	            		}
	            		if(fullEclipseStart!=null){
	            			System.out.println("Warning - Overlapping Earth/Moon eclipse at time "+HCRConsts.irisFdtContentsFormat.format(start)
	            					+" lineNum "+lineNum+" = '"+line+"'" );
	            			// A Moon line arriving while an Earth block is open leaves that
	            			// block's state in place.
	            			continue;
	            		}
	            		fullEclipseStart = null;
	            		fullEclipseEnd = null;
	            	}else if(parts[9].equalsIgnoreCase("Earth")){
	            		
	            		if(parts[12].equalsIgnoreCase("Penumbra")){
	            			// Penumbra to Penumbra on one line is a whole eclipse, so it opens and
	            			// closes at once.
	            			if(parts[13].equalsIgnoreCase("Penumbra")){
	            				/**
	            				 * both penumbra: the whole eclipse is on this line
	            				 */
	            				fullEclipseStart = start;
	            				fullEclipseEnd = end;
	            				if(fullEclipseStart.compareTo(periodStart) >= 0 && fullEclipseStart.compareTo(periodEnd) <= 0   ){
	            					if( curEclipse == null){
	            						curEclipse = new EclipseFDT(start);
	            					}
	            				}
	            				if(fullEclipseEnd.compareTo(periodStart) >= 0 && fullEclipseEnd.compareTo(periodEnd) <= 0   ){
	                    			if(curEclipse != null){
	                    				curEclipse.endPenumbra = end;
	                    				results.add(curEclipse);
	        		            		curEclipse = null; //now null, ready for next eclipse
	                    			}
	        	            	}
	            				fullEclipseStart = null;
	            				fullEclipseEnd = null;
	            				continue;
	            			}else if( fullEclipseStart == null   ){
	            				fullEclipseStart = start;
		            			if(fullEclipseStart.compareTo(periodStart) >= 0 && fullEclipseStart.compareTo(periodEnd) <= 0   ){
	            					if( curEclipse == null){
	            						curEclipse = new EclipseFDT(start);
	            					}
	            				}
	            			}else if(parts[13].equalsIgnoreCase("Penumbra")){//end
	            				fullEclipseStart = start;
	            				fullEclipseEnd = end;
	            				if(fullEclipseEnd.compareTo(periodStart) >= 0 && fullEclipseEnd.compareTo(periodEnd) <= 0   ){
	                    			if(curEclipse != null){
	                    				curEclipse.endPenumbra = end;
	                    				results.add(curEclipse);
	        		            		curEclipse = null; //now null, ready for next eclipse
	                    			}
	        	            	}
		            			fullEclipseStart = null;
			            		fullEclipseEnd = null;
			            		continue;
			            	}else{
		            			fullEclipseEnd = end;
		            			if(fullEclipseEnd.compareTo(periodStart) >= 0 && fullEclipseEnd.compareTo(periodEnd) <= 0   ){
		                			if(curEclipse != null){
		                				curEclipse.endPenumbra = end;
		                				results.add(curEclipse);
		    		            		curEclipse = null; //now null, ready for next eclipse
		                			}
		    	            	}
		            			fullEclipseStart = null;
		                		fullEclipseEnd = null;
	            				continue;
		            		}
	            			
	            			
	            		}else if(parts[12].equalsIgnoreCase("Umbra")){
	            			// An Umbra line only opens a block when none is open. Otherwise the
	            			// block waits for its closing Penumbra line.
	            			if( fullEclipseStart == null ){
	            				fullEclipseStart = start;
		            			if(fullEclipseStart.compareTo(periodStart) >= 0 && fullEclipseStart.compareTo(periodEnd) <= 0   ){
	            					if( curEclipse == null){
	            						curEclipse = new EclipseFDT(start);
	            					}
	            				}
	            			}
	            		}else{
	            			System.out.println("Warning - Malformed Earth eclipse line.  Condition='"+parts[12]+"'"
            					+"  It must be either Umbral or Penumbral."  
	            				+" lineNum "+lineNum+" = '"+line+"'" );
	            		}
	            		if(fullEclipseStart == null || fullEclipseEnd == null ){
	            			continue;//need to have both or we won't know when the event starts/stops...
	            		}
	            		
	            		if(fullEclipseStart.compareTo(periodStart) >= 0 && fullEclipseStart.compareTo(periodEnd) <= 0   ){
	            			if( curEclipse == null){
	            				curEclipse = new EclipseFDT(start);
	            			}
	            		}
	            		if(fullEclipseEnd.compareTo(periodStart) >= 0 && fullEclipseEnd.compareTo(periodEnd) <= 0   ){
                			if(curEclipse != null){
                				curEclipse.endPenumbra = end;
                				results.add(curEclipse);
    		            		curEclipse = null; //now null, ready for next eclipse
                			}
    	            	}
	            		fullEclipseStart = null;
	            		fullEclipseEnd = null;
	            	}else{
	            		System.out.println("Warning - Odd eclipse line.  Obstruction='"+parts[9]+"'"
            					+"  Expecting Earth or Moon."  
	            				+" lineNum "+lineNum+" = '"+line+"'" );
	            	}
	            }
            }catch(Exception e){
            	e.printStackTrace();
            	
            }
        }
    	} finally {
        	read.close();
    	}
		return results;
    	
    }//readEclipses
    
    /**
     * picks the latest FDT file starting on or before the timeline start,
     * provided its 30 day span reaches the timeline end.
     * @param fdtDir
     * @param pattern
     * @param timelineStart
     * @param timelineEnd
     * @return the file in range or null if none
     * @throws ParseException 
     */
    public File getLatestApplicableFDTFile(File fdtDir, String pattern,Date timelineStart,Date timelineEnd) throws ParseException{
    	System.out.println("fdtDir='"+fdtDir+"', pattern='"+pattern+"'");
        // listFiles gives null when fdtDir is not a readable directory, and null is then returned.
        File[] fdts = fdtDir.listFiles( new FDTPatternFilter(pattern));
        if(fdts == null){
            System.err.println("cannot list FDT folder "+fdtDir);
            return null;
        }
        TreeMap<String,File> fileMap = new TreeMap<String,File>();
        
        String key;
        for(File f: fdts){
            key = f.getName().replace(pattern, "");
            fileMap.put(key,f);
        }
        
        String startDateFn = HCRConsts.fdtFilenameFormat.format(timelineStart);
        String bestKey = null;
        File bestFile = null;
       
        for(String s:fileMap.keySet()){
            // Keys are compared on their first 8 characters against the formatted timeline start.
            // Keys after that start are skipped.
            if(s.substring(0,8).compareTo(startDateFn) > 0){
                continue;//keep looking
            }
           // The TreeMap iterates in ascending key order, so the last key kept is the latest on or
           // before the start. No break is needed.
           bestKey = s;
           
        }
        if(bestKey == null){  // then something's wrong for sure
            System.err.println("no FDT files of type "+pattern+" before timeline start of "+timelineStart);
            return null;
        }
        
        Date endTimeFdt = HCRConsts.fdtFilenameFormat.parse(bestKey.substring(0,8));
        // 30 days is 2,592,000,000 ms, which exceeds int's maximum of 2,147,483,647, hence the
        // long arithmetic.
        endTimeFdt.setTime(endTimeFdt.getTime()+30L*24L*3600L*1000L);
        bestFile = fileMap.get(bestKey);
        
        if(endTimeFdt.before(timelineEnd)){
            System.err.println("best FDT file "+bestFile.getAbsolutePath()+
                    " not late enough for timeline end of "+timelineEnd);
            // A null result makes readEclipses throw IOException.
            return null;
        }
        System.out.println("got best FDT file "+bestFile.getAbsolutePath());
        return bestFile;
    }//getLatestApplicableFDTFile
    
}
