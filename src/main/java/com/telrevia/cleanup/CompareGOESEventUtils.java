/*
 * Builds two maps of GOES X-ray flare events for a date range, one from the HEK tables over a JDBC
 * connection and one by parsing daily SWPC event text files, then reports how they match. The
 * constructor opens the connection and statement that getFromHEKActive needs, so an instance must
 * exist before any query. Both loaders key their TreeMaps by event start time, so when two events
 * in one source share a start, only the last one put is kept. compareTwoLists consumes both maps,
 * removing entries as it matches them, and prints per-event details followed by summary counts.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Compares GOES flare event lists from the HEK database and from SWPC event text files.
 */
public class CompareGOESEventUtils{
    /**
     * Shared by getFromHEKActive, which prepares its per-event peak lookup on it; the file-parsing
     * methods never use it.
     */
    private Connection conn;
    /**
     * Runs the main event query. A statement has one open result set at a time, so the inner
     * per-event lookup needs its own prepared statement.
     */
    private Statement her;
    public static void main(String[] args) throws SQLException, ParseException{
    }

    public CompareGOESEventUtils() throws SQLException{
        conn = HCRConsts.connectHCR();
        her = conn.createStatement();
    }

    /**
     * Returns active HEK events from the SWPC source whose start lies strictly between start and
     * end. Each one is joined by event_id to its peak time and GOES class from voevents_fl. Only
     * events in the UTC-HGS-TOPO coordinate system are put in the result; rows in any other system
     * are read and dropped.
     */
    public TreeMap<Date, GOESFlareStruct> getFromHEKActive(Date start, Date end) throws SQLException, ParseException{
        TreeMap<Date, GOESFlareStruct> result = new TreeMap<Date, GOESFlareStruct>();
        String query = "select * from voevents_general "+
            "where frm_name = 'SWPC' and "+
            "active = true and "+
            "event_starttime > '"+HCRConsts.timeFormatDB.format(start)+"' and "+
            "event_starttime < '"+HCRConsts.timeFormatDB.format(end)+"'";
        System.out.println(query);
        String query2="select event_peaktime, fl_goescls from voevents_fl where event_id = ?";
        // Prepared once and rebound for each event, then closed by the outer finally even if the
        // main query throws.
        PreparedStatement ps=conn.prepareStatement(query2);
        try{
        ResultSet rs = her.executeQuery(query);
        try{
        while(rs.next()){
            GOESFlareStruct thisRow = new GOESFlareStruct();
            thisRow.start = HCRConsts.timeFormatDB.parse(rs.getString("event_starttime"));
            thisRow.stop = HCRConsts.timeFormatDB.parse(rs.getString("event_endtime"));

            thisRow.source="HEK_SWPC"; 

            int evId=rs.getInt("event_id");
            ps.setInt(1, evId);
            ResultSet rs2=ps.executeQuery();
            // When no voevents_fl row matches, peak and goesClass keep their defaults.
            if(rs2.next()){
                thisRow.peak=HCRConsts.timeFormatDB.parse(rs2.getString("event_peaktime"));
                thisRow.goesClass = rs2.getString("fl_goescls");
            }
            rs2.close();

            if(rs.getString("event_coordsys").equals("UTC-HGS-TOPO")){
                // The casts truncate any fraction, so 14.7 becomes 14.
                thisRow.hgsX=(int) rs.getDouble("event_coord1");
                thisRow.hgsY=(int) rs.getDouble("event_coord2");
                // A 0,0 position with both errors equal to 90 is marked as having no position. A
                // 0,0 position with any other errors stays a real position.
                if(thisRow.hgsX==0 && thisRow.hgsY==0){
                    int error1 = (int) rs.getDouble("event_c1error");
                    int error2 = (int) rs.getDouble("event_c2error");
                    if(error1==90 && error2==90){
                        thisRow.noPos = true;
                    }
                }
                thisRow.noaaNum = rs.getInt("ar_noaanum");
                // A later row with the same start replaces the earlier one.
                result.put(thisRow.start, thisRow);
            }
            
        }
        }finally{
            rs.close();
        }
        }finally{
            ps.close();
        }
        return result;
    }
    
    /**
     * Reads one SWPC file per day from start up to, but not including, end, and merges all events
     * into one map. A missing or unreadable day is printed and skipped; it does not end the run.
     */
    public TreeMap<Date, GOESFlareStruct> getFromSWPCFiles(Date start, Date end){
        TreeMap<Date, GOESFlareStruct> result = new TreeMap<Date, GOESFlareStruct>();

        Date cur = new Date();
        cur.setTime(start.getTime());
        while(cur.before(end)){
            // The formatted day names the file, and its first four characters pick the year
            // folder, so the format must begin with the year.
            String fnStr = HCRConsts.timDateFormat.format(cur);
            String yearStr = fnStr.substring(0, 4);
            String path = "/Users/hcruser/workspace/SWPCEventReports/";
            String filename = path+yearStr+
                "_events/"+fnStr+"events.txt";
            System.out.println("reading file: "+filename);
            try{
                parseSWPCFile(result, filename, fnStr);
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
            // Steps ahead by one day, 86,400,000 ms. A start at midnight of day 1 and an end at
            // midnight of day 3 reads days 1 and 2 only.
            cur.setTime(cur.getTime()+(24*60*60*1000));
        }
        return result;
    }

    /**
     * Parses one daily file in two stages. It first collects XRA events, and FLA positions keyed
     * by event id; after the file is closed it joins each event to its position and adds it to
     * result. The join waits for the end of the file because an FLA line may come before or after
     * its XRA line.
     */
    private void parseSWPCFile(TreeMap<Date, GOESFlareStruct> result,
                               String filename, String datePartFilename)
        throws IOException{
        BufferedReader read=new BufferedReader(new FileReader(filename));
        // Header lines before the first line starting with #------- are skipped. That separator
        // line itself then drops out at the seven-token check.
        boolean inBody = false;
        TreeMap<String, String> pointingMap = new TreeMap<String, String>();
        List<GOESFlareStruct> thisFileList = new ArrayList<GOESFlareStruct>();
        try{
        while(true){
            String line = read.readLine();
            if(line==null){
                break;
            }
            if(line.startsWith("#-------")){
                inBody = true;
            }else if (!inBody) {
                continue;
            }
            
            try{
                // A ParseException from a bad time loses only that line; the rest of the file is
                // still read.
                String[] parts = GenUtil.whitespaceSplit(line);
                if(parts.length==0){
                    continue;
                }
                ArrayList<String> partsList = new ArrayList<String>();

                // skip any "+" tokens
                for(String p : parts){
                    if(p.equals("+")){
                        continue;
                    }
                    partsList.add(p);
                }
                // With fewer than seven tokens there is no event-type column at index 6.
                if(partsList.size() < 7){
                    continue;
                }
                if(partsList.get(6).equals("FLA")){
                    // keep the location until the end of the file, then
                    // attach it to the X-ray event with the same id
                    pointingMap.put(partsList.get(0), partsList.get(7));
                    continue;
                }
                // Columns used: 0 id, 1 begin, 2 max and 3 end times, 8 class, and 10 region
                // number when present.
                if(partsList.get(6).equals("XRA")){
                    // we know this is a flare
                    GOESFlareStruct thisRow = new GOESFlareStruct();
                    thisRow.swpcId = partsList.get(0);
                    thisRow.source = "SWPC_TextFile";
                    thisRow.start = makeDateFromSWPC(datePartFilename, partsList.get(1));
                    thisRow.peak = makeDateFromSWPC(datePartFilename, partsList.get(2));
                    thisRow.stop = makeDateFromSWPC(datePartFilename, partsList.get(3));
                    thisRow.goesClass = partsList.get(8);
                    
                    // Every event starts with no position; the join below clears noPos only when a
                    // matching FLA line exists.
                    thisRow.hgsX = 0;
                    thisRow.hgsY = 0;
                    thisRow.noPos = true;
                    if(partsList.size() > 10){
                        // region numbers after mid-2002 get 10000 added
                        int noaaRaw=Integer.parseInt(partsList.get(10));
                        // The date parts are fixed-width digit strings, so string order is date
                        // order. On a later file, region 3664 becomes 13664. A region of 9000 or
                        // more, or any file dated on or before the cutoff, keeps its value as
                        // read.
                        if(datePartFilename.compareTo("20020601") > 0 && noaaRaw < 9000) {
                            noaaRaw += 10000;
                        }
                        thisRow.noaaNum=noaaRaw;
                    }
                    thisFileList.add(thisRow);
                }
            }catch(ParseException pe){
                System.err.println("choke on line:");
                System.err.println(line);
                pe.printStackTrace();
            }
        }
        }finally{
            read.close();
        }
        for(GOESFlareStruct curGoes : thisFileList){
            // attach coordinates from the matching FLA line
            if(pointingMap.containsKey(curGoes.swpcId)){
                String pointStr = pointingMap.get(curGoes.swpcId);
                // A string of any other length only gets a warning; the fixed offsets below are
                // still applied.
                if(pointStr.length()!=6){
                    System.err.println("confusing pointing string for "+
                                       curGoes.swpcId+":  "+pointStr);
                }
                // test example is S14W19  S20E38
                curGoes.noPos=false;
                // Latitude comes from characters 1-2 and longitude from character 4 on, and south
                // and east are negated. S14W19 gives hgsY -14 and hgsX 19; S20E38 gives hgsY -20
                // and hgsX -38.
                int c1=Integer.parseInt(pointStr.substring(4));
                int c2=Integer.parseInt(pointStr.substring(1, 3));
                if(pointStr.charAt(0)=='S'){
                    c2 *= -1;
                }
                if(pointStr.charAt(3)=='E'){
                    c1 *= -1;
                }
                curGoes.hgsX = c1;
                curGoes.hgsY = c2;
            }

            // now that the whole file is consumed, add entries to the result map
            result.put(curGoes.start, curGoes);
        }
    }

    /**
     * Appends an SWPC time to the file's date part with zero seconds, so 1623 gives the date part
     * followed by _162300. That string is parsed with irisObsdirFormat, which places every time in
     * a file on that file's own day.
     */
    private Date makeDateFromSWPC(String datePartFilename,
                                  String timePart)
        throws ParseException {
        String dateIrisObsdirFormat = datePartFilename+"_"+timePart+"00";
        return HCRConsts.irisObsdirFormat.parse(dateIrisObsdirFormat);
    }

    /**
     * Compares two event maps in three passes and mutates both, so callers must pass maps they no
     * longer need. First, start keys present in both maps are removed from both and split into
     * exact matches or conflicts by GOESFlareStruct.equals. Next, each remaining first-set event
     * is checked against second-set starts within five minutes. Last, second-set events that no
     * window reached are reported as orphans.
     */
    public void compareTwoLists(TreeMap<Date, GOESFlareStruct> one,
                                TreeMap<Date, GOESFlareStruct> two){
        int totSetOne = one.size();
        int totSetTwo = two.size();

        int exactMatch = 0;
        int sameStartOtherDiff = 0;
        int closeStartTime = 0;
        int onlySetOne = 0;
        int onlySetTwo = 0;
        System.out.println("comparing sets of size "+totSetOne+" and "+totSetTwo);

        TreeSet<Date> exactMatchStartCheck = new TreeSet<Date>();
        exactMatchStartCheck.addAll(one.keySet());
        List<Date> toRemove = new ArrayList<Date>();
        // Keys are collected in toRemove and removed after the loop, because removing from the set
        // while iterating it would throw ConcurrentModificationException.
        for(Date d : exactMatchStartCheck){
            if(!two.keySet().contains(d)){
                toRemove.add(d);
            }
        }
        exactMatchStartCheck.removeAll(toRemove);
        System.out.println("cases with matched start time but other diff(s):");
        for(Date d : exactMatchStartCheck){
            GOESFlareStruct left = one.remove(d);
            GOESFlareStruct right = two.remove(d);
            if(left.equals(right)){
                exactMatch++;
                continue;
            }
            System.out.println("conflict for events both starting at "+d);
            System.out.println(left);
            System.out.println(right);
            sameStartOtherDiff++;
        }

        int threshMin = 5;
        
        System.out.println("found total of "+exactMatch +" exact matches");
        List<Date> foundDatesTwo = new ArrayList<Date>();
        for(Date d : one.keySet()){
            GOESFlareStruct left = one.get(d);
            
            Date startSubSet = new Date(), endSubSet = new Date();
            // The window runs from start minus 300,000 ms, inclusive, to start plus 300,000 ms,
            // exclusive under subMap. An event at 12:00 matches second-set starts from 11:55:00 up
            // to but not including 12:05:00.
            startSubSet.setTime(d.getTime()-(threshMin*60*1000));
            endSubSet.setTime(d.getTime()+(threshMin*60*1000));
            Map<Date, GOESFlareStruct> subMap=two.subMap(startSubSet, endSubSet);
            if(subMap.isEmpty()){
                onlySetOne++;
                System.out.println("only in first set: ");
                System.out.println(left);
                continue;
            }
            // Every second-set event in the window is counted. One first-set event can add several
            // close matches, and one second-set event can be counted for several first-set events.
            for(Date d2 : subMap.keySet()){
                foundDatesTwo.add(d2);
                GOESFlareStruct thisRight = subMap.get(d2);
                System.out.println("close in time potential match: ");
                closeStartTime++;
                System.out.println(left);
                System.out.println(thisRight);
            }
        }
        
        // Removal waits until here so that each second-set event stays visible to every first-set
        // window covering it. A date listed twice is removed once, and the second remove does
        // nothing.
        for(Date d : foundDatesTwo){
            two.remove(d);
        }
        // What remains are second-set events never inside any window.
        onlySetTwo = two.size();
        
        for(Date d : two.keySet()){
            GOESFlareStruct rightOrphan = two.get(d);
            System.out.println("only in second set: ");
            System.out.println(rightOrphan);

        }
        System.out.println("Summary stats: ");
        System.out.println("Exact Matches: "+exactMatch);
        System.out.println("Difference besides start time: "+sameStartOtherDiff);
        System.out.println("Close in time count: "+closeStartTime);
        System.out.println("Only in first set: "+onlySetOne);
        System.out.println("Only in second set: "+onlySetTwo);
    }
}
