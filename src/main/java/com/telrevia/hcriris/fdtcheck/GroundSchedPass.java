package com.telrevia.hcriris.fdtcheck;

import com.telrevia.GenUtil;
import com.telrevia.solarb.HCRConsts;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * one pass from a ground schedule. Passes of the same station, type and orbit
 * whose times differ by only a few seconds are treated as equal.
 */
public class GroundSchedPass implements Comparable<GroundSchedPass>{
    
    public String 
        station, 
        type;  // S / X
    
    public int orbitNum;
    
    public Date utcStart,utcEnd;
    
    public boolean  badStation = false,
    				usedPass   ;
    
    public double eclipseFraction = 0;
    
    /**
     * status letter of the pass:
	 * A, B, C and P count as used passes;
	 * S (spare), R and ? do not.
     */
    public String letterStatus;
    
    @Override
    public boolean equals(Object other ){
        if(!(other instanceof GroundSchedPass)){
            return false;
        }
        GroundSchedPass pOther = (GroundSchedPass)other;
        
        if(pOther.usedPass != this.usedPass){
        	return false;
        }
        boolean stationMatch = false;
        if(pOther.station.equals(station)){
            stationMatch = true;
        }
        if(stationMatch  && 
            pOther.type.equals(type) &&
            pOther.orbitNum == orbitNum   ){
            long delta1 = utcStart.getTime() - pOther.utcStart.getTime();
            long delta2 = utcEnd.getTime() - pOther.utcEnd.getTime();
            // The tolerances are strict. For example, starts 4 s apart with ends 30 s apart are
            // equal, but starts 5 s apart are not.
            if(Math.abs(delta1) < MILLIS_EQUIV_START && Math.abs(delta2) < MILLIS_EQUIV_END) {
                return true;
            }
        }else{
            return false;
        }
        return false;
      
    }
    @Override
    public int hashCode(){
        // Only station, type and orbit are hashed, because times may differ between equal passes.
        return station.hashCode() + type.hashCode() + orbitNum;
    }
    
    /**
     * parse a pipe separated pass line of a ground schedule. 
     * The header line and lines without 10 or 11 fields give null.
     * @param gndSchedLine
     * @return the pass, maybe null if constructor or parse failed
     */
    public static GroundSchedPass parsePass(String gndSchedLine){
        GroundSchedPass p = new GroundSchedPass();
        if(gndSchedLine.contains("Status|SATX|SATS|Row|XmitTime")){
            return null;
        }
        
        String [] parts = gndSchedLine.split("\\|");
        
        if(parts.length < 10 || parts.length > 11){
        	return null;
        }
        
        
        
        
       try{
           p.orbitNum = Integer.parseInt(parts[0]);
           p.utcEnd = HCRConsts.passLineFormat.parse(parts[2]);
           p.utcStart = HCRConsts.passLineFormat.parse(parts[1]);
       	   p.station  = parts[4];
       	   
       	   p.badStation = true;
       	   for(String s: STATION_NAMES){
       		   if(s.equals(p.station)){
       			   p.badStation = false;
       		   }
       	   }
       	   // AS3 is renamed after the known-station check, so it never counts as a bad station.
       	   if(p.station.equals("AS3")){
       		   p.station = "AS1";
       	   }
       	   
       	   p.type   	  = parts[5];
       	   // WG2 and WS1 are good stations only for S band passes.
       	   for(String s: STATION_NAMES_SBAND_ONLY){
       		   if(s.equals(p.station)){
       			if (p.type.equals("S")){
           		   p.badStation = false;
           	   }
       		   }
       		
       	   }
       	   p.letterStatus = parts[6];
       	   // Any status other than these seven letters rejects the line.
       	   if( parts[6].equals("A") || parts[6].equals("B") || parts[6].equals("C")|| parts[6].equals("P")){
       	     p.usedPass = true;
       	   }else if( parts[6].equals("S") || parts[6].equals("R")  || parts[6].equals("?")  ){
       	     p.usedPass = false;
       	   }else{
			System.out.println("bad passcode - " + gndSchedLine);
       	     System.err.println("bad passcode - " + gndSchedLine);
       		   return null;
       	   }
       	   
       	   
           
       }catch(Exception e){  // maybe we didn't get enough parts...
       	   // A non-numeric orbit or an unparsable time gives null here.
       	   System.err.println("choke on pass line " + gndSchedLine);
           return null;
       }
       
        
        return p;
    }
    /**
     * get one line suitable for the eclipse listing.
     * Ensure that this is in sync with the header written by 
     * EclipsePassFinder!!!
     * @return the pass line with its eclipse fraction, or NE for none
     */
    public String printForEclipse(){
    	String mainStr = orbitNum +"|"+HCRConsts.passLineFormat.format(utcStart)+"|"
    			+HCRConsts.passLineFormat.format(utcEnd)+ "|"+
    			type+"|"+letterStatus+"|"+station;
    	// Only an exact 0 prints NE. A tiny fraction such as 0.001 prints "0", and 0.256 prints
    	// "0.26".
    	if(eclipseFraction == 0 ){
    		return mainStr += "|NE";
    	}
    	NumberFormat nf = new DecimalFormat ( "#.##" );
    	return mainStr += "|"+nf.format(eclipseFraction);
    }
    
    @Override
    public String toString(){
        return orbitNum + "|" + HCRConsts.timeFormatDB.format(utcStart) + "|" + HCRConsts.timeFormatDB.format(utcEnd) + 
                "|" + type + "|"+letterStatus+"|" + station;
        
    }
    
    /**
     * orders by start time, then unused passes before used ones,
     * then by the string form
     */
    @Override
    public int compareTo(GroundSchedPass o) {
        // Passes within the time tolerances compare as 0, so a TreeSet keeps just one of them.
        if(equals(o)){
            return 0;
        }
        int startVal = utcStart.compareTo(o.utcStart);
        if(startVal != 0){
            return startVal;
        }
        /**
         * otherwise
         * maybe one is used and the other isn't.
         */
        if(usedPass && (! o.usedPass)){
        	return 1;
        }else if( (! usedPass) && o.usedPass ){
        	return -1;
        }
        System.out.println("getting questionable compare with\n "+toString()+" and\n "+o.toString());
        return this.toString().compareTo(o.toString());
    }//compareTo
    
    /** 
     * tolerances in milliseconds for start and end times of equal passes
     */
    public static final int MILLIS_EQUIV_START = 5000, MILLIS_EQUIV_END = 40000;
    /** for now, hardcode possibilities */
    
    public static final String[] STATION_NAMES = { "WG1","AS1","AS2","AS3","SG1","SG3","SG6","SG22","SG64","MG1", "AS1b"},
    							 LOCATION_NAMES = { "WG","AS","SG","MG"},
    							STATION_NAMES_SBAND_ONLY  = { "WG2","WS1"};
    
	/**
	 * parse one whitespace separated frame report line into a used X band pass:
	 * orbit, station, day of year and AOS time, assuming the year 2020.
	 * @param frameReportLine
	 * @return the pass, or null if the line has too few fields or no orbit number
	 * @throws ParseException 
	 */
	public static GroundSchedPass parseFrameReport(String frameReportLine) throws ParseException {
		String parts[] = GenUtil.whitespaceSplit( frameReportLine );
		if(parts == null || parts.length < 5){
			return null;
		}

		GroundSchedPass pass = new GroundSchedPass();
		try{
			pass.orbitNum = Integer.parseInt(parts[0]);
		}catch(Exception e){
			return null;
		}
		pass.station = parts[1];
		if(pass.station.equalsIgnoreCase("ASF")){
			pass.station = "AS1";
		}
		pass.usedPass = true;
		pass.type = "X";
		pass.letterStatus = "A";
		
		// The year is fixed at 2020. A date parse failure throws, unlike a bad orbit, which gives
		// null.
		String aosTrue = "2020-"+parts[2]+"T"+parts[3];
		pass.utcStart = HCRConsts.timeFormatEventMapHtmlParser2.parse(aosTrue) ;
		pass.utcEnd = new Date();
		// assume a 10 minute pass
		pass.utcEnd.setTime(pass.utcStart.getTime() + 10l * 1000l * 60l);
		return pass;
	}        
}
