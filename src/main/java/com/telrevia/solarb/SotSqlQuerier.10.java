package com.telrevia.solarb;
import com.telrevia.heliokb.util.RemapSearchVals;
import com.telrevia.pod.GalleryStorage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SotSqlQuerier implements GalleryStorage
{

    private boolean debug=false; //debug mode
    private SimpleDateFormat debugFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static String wrapQuotes(String val){
        return "'"+val+"'";
    }
    /**
     * Adds each trimmed comma-separated token, keyed by its hashCode, only if that key is absent.
     * For example "a, b,a" stores a and b once each. Two different tokens with the same hashCode
     * keep only the first.
     */
    private void removeCommas(String inline, HashMap hash){
        String[] split = inline.split(",");
        for (int ii=0; ii<split.length;ii++){
            if (hash.get(split[ii].trim().hashCode())==null){
                hash.put(split[ii].trim().hashCode(),split[ii].trim());
            }
        }
    }

     /**
      * Orders map entries by their values read as ints. An empty value counts as -1 and sorts
      * before 0. A non-numeric value throws NumberFormatException.
      */
     class HashMapComparatorInt implements Comparator {
         public int compare(Object o1, Object o2) {
             String firststring = ((Map.Entry)o1).getValue().toString();
             String secondstring = ((Map.Entry)o2).getValue().toString();
             int firstint = -1;
             int secondint = -1;
             if (!firststring.isEmpty())
                firstint = java.lang.Integer.parseInt(firststring);
             if (!secondstring.isEmpty())
                secondint = java.lang.Integer.parseInt(secondstring);
             if (firstint < secondint) return -1;
             else if(firstint == secondint) return 0;
             else return 1;
         }
    }
     /**
      * Orders map entries by the toString of their values, ignoring case.
      */
     class HashMapComparatorString implements Comparator {
         public int compare(Object o1, Object o2) {
             int toreturn = ((Map.Entry)o1).getValue().toString().compareToIgnoreCase(((Map.Entry)o2).getValue().toString());
             return toreturn;
    } 
    }

    /**
     * Clears one eventKey from the dependent tables and then from voevents, last, so no child rows
     * outlive the parent. No expiry check is made here. Only the final voevents delete can throw;
     * the other failures are printed and skipped.
     */
    public void deleteOneExpiredEventKey(int eventKey) throws SQLException {
        Connection tempConn = getConn();
        Statement deletor = tempConn.createStatement();
        
        try {
            deletor.executeUpdate("DELETE FROM citations WHERE \"eventKey\" = " + eventKey);
        }catch (SQLException e) {
            e.printStackTrace();
        }
   
        deleteKeyFromTable(eventKey, "observation_ratings", deletor);

        deleteKeyFromTable(eventKey, "params", deletor);

        deleteKeyFromTable(eventKey, "groups", deletor);

        deleteKeyFromTable(eventKey, "refs", deletor);

        deleteKeyFromTable(eventKey, "descriptions", deletor);

        deleteKeyFromTable(eventKey, "groupless_params", deletor);

        deletor.executeUpdate("DELETE FROM voevents WHERE \"eventKey\" = " + eventKey);
        tempConn.close();
    }
    /**
     * Deletes every voevents row with this eventId whose expires is earlier than now, and its rows
     * in the dependent tables first. Each cleanup group has its own catch, so a failed group is
     * printed and the later groups still run.
     */
    public void deleteOneExpiredEvent(String eventid, Integer ekey) throws SQLException{
        Connection tempConn = getConn();
        PreparedStatement planStP = null;
        ResultSet planRsP = null;
        String curTime = "";
        final String DATE_FORMAT_NOW = "yyyy-MM-dd'T'HH:mm:ss";
        Calendar curCal = Calendar.getInstance();
        SimpleDateFormat sdf    = new SimpleDateFormat(DATE_FORMAT_NOW);
        curTime = sdf.format(curCal.getTime());
        String sqlFindExpired = 
                        "SELECT \"eventKey\", \"parentUrl\" FROM voevents WHERE \"eventId\" = ?"
                        +" AND \"expires\" < '"+curTime+"';";
         try {
                planStP = tempConn.prepareStatement(sqlFindExpired);
                planStP.setString(1, eventid);
                System.out.println(sqlFindExpired);
                planRsP = planStP.executeQuery();
                Statement other = tempConn.createStatement(); 
         // One eventId can match several rows. The child tables are cleared by each row's own
         // eventKey.
         while (planRsP.next()){
            int eventKey = planRsP.getInt("eventKey");
            System.out.println("EventId: "+ eventid);
            String oldPUrl = planRsP.getString("parentUrl");
            Statement deletor = tempConn.createStatement();
            
            try {
                PreparedStatement delCites = tempConn.prepareStatement("DELETE FROM citations WHERE \"citingVOEventId\" = ?" +
                                    " OR " + "\"citedVOEventId\"" +" = ?;");
                delCites.setString(1, eventid);
                delCites.setString(2, eventid);
                delCites.executeUpdate();
                PreparedStatement delSplits = tempConn.prepareStatement("DELETE FROM iris_plansplits WHERE parent_plan_ivorn = ?" + 
                                    " OR child_plan_ivorn = ?;" );
                delSplits.setString(1, eventid);
                delSplits.setString(2, eventid);
                delSplits.executeUpdate();
            }catch (SQLException e) {
            e.printStackTrace();
            }
            
            // The cleaned_* rows are matched on the event's parentUrl, not on its key.
            try {
                deletor.executeUpdate("DELETE FROM overlap_obs WHERE eventkey_1 = " + ekey);
                deletor.executeUpdate("DELETE FROM overlap_obs WHERE eventkey_2 = " + ekey);
                PreparedStatement delParentUrls = tempConn.prepareStatement("DELETE FROM cleaned_parent_urls WHERE bw_gif_done = ?");
                delParentUrls.setString(1, oldPUrl);
                delParentUrls.executeUpdate();
                PreparedStatement delParentUrlsBcd = tempConn.prepareStatement("DELETE FROM cleaned_parent_urls_bcd WHERE gif_done = ?");
                delParentUrlsBcd.setString(1, oldPUrl);
                delParentUrlsBcd.executeUpdate();
                PreparedStatement delCutoutMovies = tempConn.prepareStatement("DELETE FROM cleaned_sdo_cutout_movies WHERE gif_done = ?");
                delCutoutMovies.setString(1, oldPUrl);
                delCutoutMovies.executeUpdate();
                List<Integer> her_ids_affected = new ArrayList<Integer>();
                // The affected HER ids must be read before the overlap_her_obs rows are deleted,
                // since those rows are the only link to them.
                ResultSet rs =
                    other.executeQuery("select id_her from overlap_her_obs where "
                    				   + " eventkey_hcr = " + ekey);
                while (rs.next())
                {
                    her_ids_affected.add(rs.getInt(1));
                }
                rs.close();
                deletor.executeUpdate("DELETE FROM overlap_her_obs WHERE eventkey_hcr = " + eventKey); 
                // Scores are recomputed only after the delete, so each HER total no longer counts
                // this event.
                for (int herKey: her_ids_affected)
                {
                    RemapSearchVals.updateHerTotOverlapScore(herKey, tempConn);
                }
            }catch (SQLException e) {
            e.printStackTrace();
            }
            
                
           
            try {
               PreparedStatement delXml = tempConn.prepareStatement("DELETE FROM voevents_xml WHERE \"eventId\" = ?;");
               delXml.setString(1, eventid);
               delXml.executeUpdate();
           }catch (SQLException e) {
            e.printStackTrace();
            }
            
            deletor.executeUpdate("DELETE FROM groups_new WHERE event_key = "+ eventKey);
            deleteKeyFromTable(eventKey, "observation_ratings", deletor);
            deleteKeyFromTable(eventKey, "params", deletor);
            deleteKeyFromTable(eventKey, "groups", deletor);
            deleteKeyFromTable(eventKey, "refs", deletor);
            deletor.executeUpdate("DELETE FROM groupless_params WHERE event_key = " + eventKey + ";");
            // Expiry is checked again against the same curTime, so a row whose expires was moved
            // later while the child rows were being removed is kept.
            deletor.executeUpdate("DELETE FROM voevents WHERE \"eventKey\" = " + eventKey + 
                                " AND \"expires\" < '"+ curTime + "';");
            }
            other.close();
            tempConn.close();
        }catch(SQLException e){
        e.printStackTrace();
        }
    }
    /**
     * A failure is printed and swallowed so the caller goes on to the next table. table is joined
     * into the SQL as it stands, so callers pass fixed table names.
     */
    private void deleteKeyFromTable(int eventKey, String table, Statement deletor) {
        try {
            deletor.executeUpdate("DELETE FROM " + table + " where "
                    + "\"eventKey\"" + "= " + eventKey + ";");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expired ids are collected and this connection is closed before any delete. Each
     * deleteOneExpiredEvent call then opens its own connection and repeats the expiry check with a
     * later time.
     */
    public void deleteExpiredEvents() throws SQLException{
        Connection tempConn = getConn();
        Statement planStP = null;
        ResultSet planRsP = null;
        String curTime = "";
        final String DATE_FORMAT_NOW = "yyyy-MM-dd'T'HH:mm:ss";
        Calendar curCal = Calendar.getInstance();
        SimpleDateFormat sdf    = new SimpleDateFormat(DATE_FORMAT_NOW);
        curTime = sdf.format(curCal.getTime());
        String sqlFindExpired = "SELECT * FROM voevents WHERE \"expires\" < '"+curTime+"';";
        try{
        planStP = tempConn.createStatement();
        planRsP = planStP.executeQuery(sqlFindExpired);
        Map<String, Integer> toDelete = new HashMap();
        while (planRsP.next()){
            String eventId = planRsP.getString("eventId");
            int key = planRsP.getInt("eventKey");
            // If two rows share an eventId, the later key replaces the earlier, but the per-event
            // call looks the rows up again by eventId.
            toDelete.put(eventId, key);
        }
        planRsP.close();
        tempConn.close();
        for(String id : toDelete.keySet()){
            deleteOneExpiredEvent(id, toDelete.get(id));
            System.out.println("wiped "+ id);
        }
        }catch(SQLException e){
            e.printStackTrace();
        }
    }
    /**
     * Looks at the url_ params of utility cutout events whose value starts with the sdo media
     * archive prefix, written with a single or a double slash and in any case.
     */
    public void changeParamUrl() throws SQLException{
        Statement planSt = null;
        ResultSet planRs = null;
        
        String sqlQuery = "SELECT \"eventKey\" FROM voevents WHERE goal ILIKE 'ssw_service_%' and \"eventId\" ILIKE 'ivo://sot.solarlab.example/VOEvent#VOEvent_ssw_cutout%' and role='utility';";
        ArrayList eventids = new ArrayList();
        int paramid = -1;
        String paramvalue = "";
        String valuetoset = "";
        Connection tempConn = getConn();
        
        try{
            planSt = tempConn.createStatement();
            planRs = planSt.executeQuery(sqlQuery);
            while (planRs.next())
                {
                    eventids.add(planRs.getInt("eventKey"));
                }
            planRs.close();
            planSt.close(); 
        }
        catch (SQLException e)
        {
             e.printStackTrace();
	}
        // A failure for one event is printed, and the loop moves on to the next event.
        for (int ii = 0; ii < eventids.size() ; ii++){
            paramvalue = "";
            valuetoset = "";
            sqlQuery = "SELECT * FROM params WHERE \"eventKey\"=" + eventids.get(ii) +";";
            
            try{
                planSt = tempConn.createStatement();
                planRs = planSt.executeQuery(sqlQuery);
                paramid = -1;
                
        
                while (planRs.next())
                {
                    if (planRs.getString("paramName").toLowerCase().startsWith("url_"))
                    {
                        paramid = planRs.getInt("paramId");
                        paramvalue = planRs.getString("paramValue");
                        if (paramvalue.toLowerCase().startsWith("http://www.solarlab.example/solarsoft/archive/sdo/media/") || paramvalue.toLowerCase().startsWith("http://www.solarlab.example/solarsoft//archive/sdo/media/"))
                        {
                            // The new value is the sdomedia prefix plus the old value's tail from
                            // ssw/ssw_client/data/ onward. For example, a value ending in
                            // .../media/ssw/ssw_client/data/a.mov gives the prefix plus
                            // ssw/ssw_client/data/a.mov. The greedy .* runs to the end, so there
                            // is at most one match.
                            Pattern mypattern = Pattern.compile("ssw/ssw_client/data/.*$");
                            Matcher matcher = mypattern.matcher(paramvalue);
                            while (matcher.find())
                            {
                                valuetoset = matcher.group(0);
                                valuetoset = "http://sdowww.solarlab.example/sdomedia/" + valuetoset;
                            }
                            String updateQuery = "UPDATE params SET \"paramValue\"='" + valuetoset + "' where \"paramId\"=" + java.lang.Integer.toString(paramid) + ";";
                            System.out.println(updateQuery);
                        }
                    }
                }
                planRs.close();
                planSt.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }     
        }
        try{
            tempConn.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }
    

    // Counts overlapping TRACE utility events from 2002 and 2007 as duplicates, preparing
    // (but not executing) the statements that would move their citations and remove them.
    public void findTraceOverlaps() throws SQLException {
        String sqlQuery = "SELECT * FROM voevents WHERE \"instrument\""
                + " = 'TRACE' AND \"role\"='utility' ORDER BY \"startTime\" ASC;";

        Connection tempConn = getConn();
        Statement planStP = null;
        ResultSet planRsP = null;

        PreparedStatement citeStP = null;
        ResultSet citeRsP = null;

        java.sql.Timestamp starttime = null;
        java.sql.Timestamp stoptime = null;
        java.sql.Timestamp prevstop = null;
        java.sql.Timestamp receipttime = null;
        java.sql.Timestamp prevreceipttime = null;
        String curIvorn = null;
        String prevIvorn = null;
        int count = 0;

        int weird = 0;

        Calendar cutoffCal = new GregorianCalendar();
        // Only the date is set, so the cutoff keeps the current time of day on that date.
        cutoffCal.set(2009, Calendar.OCTOBER, 1);

        try {
            planStP = tempConn.createStatement();
            planRsP = planStP.executeQuery(sqlQuery);
            while (planRsP.next()) {
                boolean deleted = false;
                starttime = planRsP.getTimestamp("startTime");
                stoptime = planRsP.getTimestamp("stopTime");
                curIvorn = planRsP.getString("eventId");
                receipttime = planRsP.getTimestamp("receiptTime");

                Calendar startCal = new GregorianCalendar();
                startCal.setTime(starttime);

                // prevstop is the stop time of the last kept event, not the latest stop seen so
                // far. Only starts in 2002 or 2007, in the default time zone, count as overlaps.
                if (prevstop != null && starttime.before(prevstop)
                        && (startCal.get(Calendar.YEAR) == 2002
                        || startCal.get(Calendar.YEAR) == 2007)) {

                    // The event received before the cutoff is the duplicate: the current one if it
                    // qualifies, otherwise the previous one.
                    if (receipttime.before(cutoffCal.getTime())) {
                        String sqlQueryCite = "SELECT * FROM citations "
                                + "WHERE \"citingVOEventId\" = ?;";
                        citeStP = tempConn.prepareStatement(sqlQueryCite);
                        citeStP.setString(1, curIvorn);
                        citeRsP = citeStP.executeQuery();

                        while (citeRsP.next()) {
                            PreparedStatement delRow =
                                    tempConn.prepareStatement("DELETE FROM citations "
                                    + "WHERE \"citingVOEventId\" = ?;");

                            int idx = 1;
                            delRow.setString(idx++, curIvorn);
                        }

                        sqlQueryCite = "SELECT * FROM citations "
                                + "WHERE \"citedVOEventId\" = ?;";
                        citeStP = tempConn.prepareStatement(sqlQueryCite);
                        citeStP.setString(1, curIvorn);
                        citeRsP = citeStP.executeQuery();

                        // Move the citations to this duplicate to the "previous" event
                        while (citeRsP.next()) {
                            PreparedStatement addRow =
                                    tempConn.prepareStatement("INSERT INTO citations "
                                    + "(\"eventKey\", \"citeType\", \"citedVOEventId\", "
                                    + "\"citingVOEventId\", description) "
                                    + "VALUES (?, ?, ?, ?, ?);");

                            int idx = 1;
                            addRow.setInt(idx++, citeRsP.getInt("eventKey"));
                            addRow.setInt(idx++, citeRsP.getInt("citeType"));
                            addRow.setString(idx++, prevIvorn);
                            addRow.setString(idx++, citeRsP.getString("citingVOEventId"));
                            addRow.setString(idx++, "");

                            PreparedStatement delRow = tempConn.prepareStatement(
                                    "DELETE FROM citations WHERE \"citedVOEventId\" = ?;");

                            idx = 1;
                            delRow.setString(idx++, curIvorn);

                        }
                        PreparedStatement delVOEventRow =
                                tempConn.prepareStatement("DELETE FROM voevents "
                                + "WHERE \"eventId\" = ?;");
                        int idx = 1;
                        delVOEventRow.setString(idx++, curIvorn);
                        count++;
                        deleted = true;
                    }
                    else if (prevreceipttime.before(cutoffCal.getTime())) {
                        String sqlQueryCite = "SELECT * FROM citations "
                                + "WHERE \"citingVOEventId\" = ?;";
                        citeStP = tempConn.prepareStatement(sqlQueryCite);
                        citeStP.setString(1, prevIvorn);
                        citeRsP = citeStP.executeQuery();

                        while (citeRsP.next()) {
                            PreparedStatement delRow =
                                    tempConn.prepareStatement("DELETE FROM citations "
                                    + "WHERE \"citingVOEventId\" = ?;");

                            int idx = 1;
                            delRow.setString(idx++, prevIvorn);
                        }

                        sqlQueryCite = "SELECT * FROM citations "
                                + "WHERE \"citedVOEventId\" = ?;";
                        citeStP = tempConn.prepareStatement(sqlQueryCite);
                        citeStP.setString(1, prevIvorn);
                        citeRsP = citeStP.executeQuery();

                        // Move the citations to the previous event over to the current one
                        while (citeRsP.next()) {
                            PreparedStatement addRow =
                                    tempConn.prepareStatement("INSERT INTO citations "
                                    + "(\"eventKey\", \"citeType\", \"citedVOEventId\", "
                                    + "\"citingVOEventId\", description) "
                                    + "VALUES (?, ?, ?, ?, ?);");

                            int idx = 1;
                            addRow.setInt(idx++, citeRsP.getInt("eventKey"));
                            addRow.setInt(idx++, citeRsP.getInt("citeType"));
                            addRow.setString(idx++, curIvorn);
                            addRow.setString(idx++, citeRsP.getString("citingVOEventId"));
                            addRow.setString(idx++, "");

                            PreparedStatement delRow = tempConn.prepareStatement(
                                    "DELETE FROM citations WHERE \"citedVOEventId\" = ?;");

                            idx = 1;
                            delRow.setString(idx++, prevIvorn);

                        }
                        PreparedStatement delVOEventRow =
                                tempConn.prepareStatement("DELETE FROM voevents "
                                + "WHERE \"eventId\" = ?;");
                        int idx = 1;
                        delVOEventRow.setString(idx++, prevIvorn);
                        count++;
                    }
                    else {
                        // Neither receipt time is before the cutoff
                        weird++;
                    }
                }

                // When the current event is dropped, the previous one stays the reference for the
                // next row. When the previous one is dropped, the current one takes its place.
                if (!deleted) {
                    prevstop = stoptime;
                    prevIvorn = curIvorn;
                    prevreceipttime = receipttime;
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        System.out.println("Number Duplicates: " + count);
        System.out.println("Weird Count: " + weird);
        try {
            planStP.close();
            planRsP.close();

            tempConn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //GalleryStorage functions
    
    
    
    @Override
    public String addGalleryEvent(String username, String xml, String movieUrl, String imageUrl, String thumbUrl, String galleryId) throws Exception {
        // Only the XML length is logged, not its content.
        if(debug) System.out.println("HCR ("+debugFormat.format(Calendar.getInstance().getTime())+") == "+"XML Length:"+xml.length());
        String retId = addVOEvent(xml, false, false, username, movieUrl, imageUrl, thumbUrl, galleryId);
        return retId;
    }

    @Override
    public String addGalleryEvent(String username, String xml, String imageUrl, String thumbUrl, String galleryId) throws Exception {
        // The overload without a movie passes movieUrl as null.
        return addGalleryEvent(username, xml, null, imageUrl, thumbUrl, galleryId);
    }
    
     /**
      * A null argXml passes an unparsed, empty VOEvent on. A parse failure is printed and returns
      * null instead of throwing.
      */
     public String addVOEvent(String argXml, boolean lintMode, boolean followup, String uname, String movieUrl, String imageUrl, String thumbUrl, String galleryId) throws Exception {
        // Make sure you can read the XML
        VOEvent e = null;
        try {
            e = new VOEvent();
            if( argXml != null ) e.parseString(argXml);
        } catch (Exception ex) {
            System.err.println("Caught an exception when trying to parse/read XML VOEvent file: " + argXml);
            ex.printStackTrace();
            return null;
        }

        return addVOEvent(e, lintMode, followup, uname, movieUrl, imageUrl, thumbUrl, galleryId, false);
    }
}
