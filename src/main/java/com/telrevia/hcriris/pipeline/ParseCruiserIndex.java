/*
 * Links rows of the voevents table to coordinated data found elsewhere: BBSO NST catalog links,
 * SALSA ALMA download links and cruiser.json index entries. Each step reads text from a web page,
 * a JSON index or a local file, pulls identifiers out with plain string searches, and issues SQL
 * updates keyed on eventId, iris_obsshort or a startTime window. Each step opens and closes its
 * own connection from HCRConsts.connectHCR, so steps share no database state. The date-based steps
 * need HCRConsts.initDateFormats to have run first. The BBSO web catalog and the local BBSO file
 * share one line parser.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.harp.JSOCJSONQuery;
import com.telrevia.heliokb.util.WebFileReader;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseCruiserIndex {
    

    /**
     * Runs the linking steps in a fixed order. The outer try means an exception from the BBSO or
     * SALSA steps skips every cindex step. The inner try means a failure in one cindex call skips
     * only the cindex calls after it.
     */
    public static void main(String[] args) throws IOException, SQLException
    {
       
        try{
            
            parseNewBBSOWebdir();
            parseBBSOFile("/Users/hcruser/workspace/HCRDB/CoordGroundBasedLists/gst_iris.txt");
            parseSALSAWebpage();
          
            try{
                // The SOT FG step parses timestamps with HCRConsts formats, so they are
                // initialized again here before any cindex parsing.
                HCRConsts.initDateFormats();
                
                parseSchiffIndexSOTFG("https://cruiser.telrevia.com/observatory/hinode/metadata/cindex_hinode.json", "https://cruiser.telrevia.com/?data=observatory/hinode/data");
                System.out.println("done with cindex_hinode.json - Hinode FG Archive");
            
                parseSchiffIndexIRIS("https://cruiser.telrevia.com/observatory/iris_195_frames/metadata/cindex_iris_195_frames.json", "https://cruiser.telrevia.com/?data=observatory/iris_195_frames/data");
                System.out.println("done with cindex_iris_195_frames.json - IRIS Hinode SOT FG Overlap");
                
                parseSchiffIndexIRIS("https://cruiser.telrevia.com/observatory/iris/metadata/cindex_iris_mflares.json", "https://cruiser.telrevia.com/?data=observatory/iris/data");
                System.out.println("done with cindex_iris_mflares.json");
                
                parseSchiffIndexIRIS("https://cruiser.telrevia.com/observatory/iris_jpeg/metadata/cindex_iris_jpeg.json", "https://cruiser.telrevia.com/?data=observatory/iris_jpeg/data");
                System.out.println("done with cindex_iris_jpeg.json");
            }
            
            catch(Exception err2)
            {
                err2.printStackTrace();
            }
            
        }
        
        catch(Exception err)
        {
            err.printStackTrace();
        }
        
        
    }
    
    
    //walks the monthly BBSO NST catalog files from the start date up to now
    private static void parseNewBBSOWebdir() throws ParseException
    {
        // The start date below is parsed with irisObsdirFormat, so the formats must be ready
        // before it is used.
        HCRConsts.initDateFormats();
        
        // The date is moved forward before the first fetch, so the first catalog read is for 30
        // days after this start. Because the check comes after the fetch, the loop stops only
        // after it has fetched a month whose date is already past the current time.
        Date cur = HCRConsts.irisObsdirFormat.parse("20210825_120000");
        Date now = new Date();
        
        do
        {
            //advance 30 days
            cur.setTime(cur.getTime()+2592000000L);
            
            String url = "http://www.bbso.njit.edu/~nstuser/NST_catalog/"+HCRConsts.gstIrisFormat.format(cur);
            try{
                
                
                // A null reader means nothing could be read for that month, and the loop goes on
                // to the next month; any exception is printed and the walk continues.
                BufferedReader read = WebFileReader.getFileReader(url);
                if(read != null)
                {
                    parseBBSOReader(read);
                }
                
            }
            catch(Exception err)
            {
                err.printStackTrace();
            }
        }while(!cur.after(now));
    }
    
    /**
     * Reads the SALSA page line by line, pairs each IRIS obsshort with the most recent download
     * link seen above it, and then writes those links in two ways: numbered SALSA_URL_n rows in
     * groupless_params, and the single coordinated_url_alma column.
     */
    private static void parseSALSAWebpage() throws IOException, SQLException
    {
        //each VOEvent_IRIS_ reference is paired with the nearest preceding SALSA download link
        
        String curIRISObsshort = null;
        String curSALSADownload = null;
        
        BufferedReader read =  WebFileReader.getFileReader("http://sdc.uio.no/salsa/");
        
        String line;
        //pairs of {ALMA download url, IRIS obsshort}
        List<String[]> basicColUpdates = new ArrayList<String[]>();
        // Keyed by obsshort; the TreeSet drops repeated links and keeps them sorted, which fixes
        // the numbering order of SALSA_URL_n.
        Map<String, TreeSet<String>> irisToALMA = new HashMap<String, TreeSet<String>>();
        
        while( (line = read.readLine()) != null)
        {
            
            // The link runs from the download prefix up to the next double quote, and it stays
            // current until a later link line replaces it.
            if(line.contains("href=\"http://sdc.uio.no/salsa/downloads/"))
            {
                String part = line.substring(line.indexOf("href=\"http://sdc.uio.no/salsa/downloads/"));
                part = part.replace("href=\"", "");
                part = part.substring(0, part.indexOf("\""));
                
                curSALSADownload = part;
                
                System.out.println("extracted "+curSALSADownload);
            }
            
            if(line.contains("VOEvent_IRIS_"))
            {
                String part = line.substring(line.indexOf("VOEvent_IRIS_"));
                part = part.replace("VOEvent_IRIS_", "");
                
                String []pieces = part.split("_");
                // Takes the first three underscore-separated fields after the prefix, so
                // a_b_c_rest yields a_b_c; fewer than three fields are ignored.
                if(pieces.length >= 3)
                {
                    curIRISObsshort = pieces[0]+"_"+pieces[1]+"_"+pieces[2];
                    
                    System.out.println("extracted "+curIRISObsshort);
                    if(curSALSADownload != null)
                    {
                       basicColUpdates.add(new String[] {curSALSADownload, curIRISObsshort});
                    }
                    
                    // An obsshort seen before any download link still gets an entry with an empty
                    // set. In the loop below, that entry is skipped when its event has zero SALSA
                    // rows, because 0 equals the set size.
                    if(!irisToALMA.containsKey(curIRISObsshort))
                    {
                        irisToALMA.put(curIRISObsshort, new TreeSet<String>());
                    }
                    if(curSALSADownload != null)
                    {
                        irisToALMA.get(curIRISObsshort).add(curSALSADownload);
                    }
                }
            }
        }
        
        read.close();
        
        
        Connection conn = HCRConsts.connectHCR();
        Statement hcr = conn.createStatement();
        
        
        String salsaNamePrefix = "SALSA_URL_"; //name of link in our EAV system
        PreparedStatement paramInsert = conn.prepareStatement("insert into groupless_params (event_key, name, value) VALUES (?,?,?)");
        PreparedStatement keyQuery = conn.prepareStatement("select \"eventKey\" from voevents where iris_obsshort = ?");
        PreparedStatement almaUpdate = conn.prepareStatement("update voevents set coordinated_url_alma = ? where iris_obsshort = ?");
        
        for(String irisObsshort : irisToALMA.keySet())
        {
            int evKey = -1;
            keyQuery.setString(1, irisObsshort);
            ResultSet rs = keyQuery.executeQuery();
            // Only the first matching event key is used if several voevents rows share the
            // obsshort.
            if(rs.next())
            {
                evKey = rs.getInt(1);
            }
            rs.close();
            
            if(evKey < 0)
            {
                //skip this one entirely if no VOEvents for it
                continue;
            }
            else
            {
                TreeSet<String> thisObsSalsaLinks = irisToALMA.get(irisObsshort);
                
                rs = hcr.executeQuery("select count(*) from groupless_params where event_key = "+evKey+" and name ilike '"+salsaNamePrefix+"%'");
                rs.next();
                int count = rs.getInt(1);
                
                
                // Only the number of existing SALSA_URL_ rows is compared with the number of
                // links, not their values.
                if(count == thisObsSalsaLinks.size())
                {
                    //skip if already matches
                    System.out.println("skipping "+irisObsshort+" as already has "+"SALSA links");
                    continue;
                }
                
                //delete any existing parameters for this evKey             
                hcr.executeUpdate("delete from groupless_params where event_key = "+evKey+" and name ilike '"+salsaNamePrefix+"%'");
                
                
               
                //insert one numbered param for each link
                int paramCounter = 1;
                
                // Set once outside the loop because a JDBC parameter keeps its value until it is
                // changed, so only the name and value are rebound for each link.
                paramInsert.setInt(1, evKey);
                
                // With links {u1, u2} sorted, this inserts SALSA_URL_1 = u1 and SALSA_URL_2 = u2.
                for(String val : irisToALMA.get(irisObsshort))
                {
                    String paramName = salsaNamePrefix+paramCounter;
                    
                    paramInsert.setString(2, paramName);
                    paramInsert.setString(3, val);
                    paramInsert.executeUpdate();
                    
                    paramCounter++;
                }
            }
        }
        
        //finish doing basicInserts in addition to eavInserts
        for(String[] u : basicColUpdates)
        {
            // The pairs are applied in page order, so when an obsshort appears several times, the
            // link from its last pair is the one left in coordinated_url_alma.
            almaUpdate.setString(1, u[0]);
            almaUpdate.setString(2, u[1]);
            almaUpdate.executeUpdate();
        }
        
        hcr.close();
        paramInsert.close();
        keyQuery.close();
        almaUpdate.close();
        conn.close();
        
        System.out.println("linked a total of "+basicColUpdates.size() + " IRIS-ALMA");
        
    }
    
    
    //parser for an ASCII table listing the IRIS-BBSO NST coordinations
    public static void parseBBSOFile(String filename) throws IOException, SQLException
    {
        // The reader is handed to parseBBSOReader, which closes it.
        BufferedReader read = new BufferedReader(new FileReader(filename));
        
       parseBBSOReader(read);
    }
    
    /**
     * Each line holding a BBSO URL becomes the current BBSO link. Each later HCR link line is then
     * matched against that current link, and the matching voevents rows get it as
     * coordinated_url_bbso. The method closes the reader it is given.
     */
    private static void parseBBSOReader(BufferedReader read) throws SQLException, IOException
    {
        String line;
        

        String curBBSO = null;
        String curIvorn = null;
        
        Connection c = HCRConsts.connectHCR();
        PreparedStatement bbsoUpdate = c.prepareStatement("update voevents set coordinated_url_bbso = ? where \"eventId\" ilike ?");
        
        while((line = read.readLine()) != null)
        {
            if(line.contains("www.bbso.njit.edu"))
            {
                curBBSO = line.trim();

            }
            
            // HCR link lines seen before any BBSO line are parsed, but no update is made for them.
            if(line.contains("www.telrevia.com/hek/hcr?"))
            {
                try{
                    
                    // If a marker is missing, indexOf gives -1 and substring throws. The catch
                    // prints the error and parsing moves on to the next line.
                    String ivorn = line.substring(line.indexOf("&event-id=")).replace("&event-id=", "");
                    if(curBBSO != null)
                    {
                        
                        System.out.println("would match "+curBBSO+" to "+ivorn);
                        
                        //match on the part of the url-encoded ivorn between "#VOEvent" and the first ":"
                         String ivoPart = ivorn.substring(ivorn.indexOf("%23VOEvent"));
                        ivoPart = ivoPart.replace("%23VOEvent", "");
                        ivoPart = ivoPart.substring(0, ivoPart.indexOf("%3A"));
                       
                        
                       bbsoUpdate.setString(1, curBBSO);
                       // The wildcards and ilike match every eventId that contains the fragment,
                       // ignoring case, so one line can update several rows; the printed count
                       // shows how many.
                       bbsoUpdate.setString(2, "%"+ivoPart+"%");
                       
                       
                       System.out.println(bbsoUpdate);
                       
                       int up = bbsoUpdate.executeUpdate();
                       System.out.println(up);
                       
                       
                    }
                }
                catch(Exception err5)
                {err5.printStackTrace();}
            }
        }
        
        bbsoUpdate.close();
        c.close();
        read.close();
        
    }
    
    /**
     * For each entry in the JSON index, finds a SOT utility event that starts within a minute of
     * the observation time taken from the file path. It then stores the cruiser URL for that entry
     * in the event's cruiser_json.
     */
    public static void parseSchiffIndexSOTFG(String urlIndex, String cruiserSetPrefix) throws JSONException, SQLException, IOException, ParseException
    {
        Connection c = HCRConsts.connectHCR();
        Statement temp = c.createStatement();
        PreparedStatement marker = c.prepareStatement("update  voevents set cruiser_json = ? where \"eventId\" =  ? ");
        
        // The index is fetched as text and must be a JSON object holding an observations array
        // whose entries each have a filePath string.
        String jsocText = JSOCJSONQuery.getResults(urlIndex);
        
        JSONObject json = new JSONObject(jsocText);
        
        JSONArray jarr = json.getJSONArray("observations");

        for (int i = 0; i < jarr.length(); i++)
        {
            JSONObject obs = jarr.getJSONObject(i);
            
            String filePath = obs.getString("filePath");
            
            int indStart = filePath.indexOf("/cruiser_sot_obs_");
            
            //the 15-character timestamp directly follows the cruiser_sot_obs_ prefix
            String timestr = filePath.substring(indStart).replace("/cruiser_sot_obs_", "").substring(0, 15);
            
            
            // The URL keeps the path from the /cruiser_sot_obs_ segment onward, appended to the
            // given prefix.
            String urlPath = cruiserSetPrefix+filePath.substring(indStart);
            
            // For the 15-character form 20210825_120000, the window below runs from 11:59:00 to
            // 12:01:00, with both ends excluded by the strict comparisons.
            Date minBefore = HCRConsts.irisObsdirFormat.parse(timestr);
            Date minAfter = HCRConsts.irisObsdirFormat.parse(timestr);
            
            //one minute window around the observation start
            minBefore.setTime(minBefore.getTime() - 60000L);
            minAfter.setTime(minAfter.getTime() + 60000L);
            
            String query = "select * from voevents where instrument = 'SOT' and role = 'utility' and \"startTime\" > '"+HCRConsts.timeFormatDB.format(minBefore)+"' and \"startTime\" < '"+HCRConsts.timeFormatDB.format(minAfter)+"'";
            
            ResultSet rs = temp.executeQuery(query);
            System.out.println(query);
            
            // When several events fall in the window, only the first row returned is marked.
            if(rs.next())
            {

                marker.setString(1, urlPath);
                marker.setString(2, rs.getString("eventId"));
                marker.executeUpdate();
            }
            
            rs.close();
        }
        
        marker.close();
        c.close();
    }
    
    
    public static void parseIndexFile()
    {
    }
    
    
    //links IRIS observations to the cruiser.json entries listed in a cindex
    public static void parseSchiffIndexIRIS(String urlIndex, String cruiserSetPrefix) throws JSONException, IOException, SQLException
    {
        
        Connection c = HCRConsts.connectHCR();
        
        // Rows are matched by exact obsshort, so every voevents row with that obsshort receives
        // the same URL.
        PreparedStatement marker = c.prepareStatement("update  voevents set cruiser_json = ? where iris_obsshort =  ? ");
        
        String jsocText = JSOCJSONQuery.getResults(urlIndex);
        
        JSONObject json = new JSONObject(jsocText);
        
        JSONArray jarr = json.getJSONArray("observations");

        for (int i = 0; i < jarr.length(); i++)
        {
            JSONObject obs = jarr.getJSONObject(i);
            
            String filePath = obs.getString("filePath");
            
            //obsshort is the path segment between "data/" and "/cruiser.json"
            int obsshortIndEnd = filePath.indexOf("/cruiser.json");
            int indStart = filePath.indexOf("data/");
            
            
            // Everything from data/ up to /cruiser.json is taken, then data/ is stripped, so
            // ../data/X/cruiser.json gives X.
            String obsshort = filePath.substring(indStart, obsshortIndEnd).replace("data/", "");
                    
            // Values of ten characters or fewer are skipped and never written.
            if(obsshort.length() > 10)
            {
                // replaceAll reads its first argument as a regex in which each dot matches any
                // character. For example, ../data/X/cruiser.json becomes the prefix followed by
                // /X/cruiser.json.
                String fullUrl = filePath.replaceAll("../data", cruiserSetPrefix);
                
                marker.setString(1, fullUrl);
                marker.setString(2, obsshort);
                
                System.out.println(marker);
                marker.executeUpdate();
            }
        }
        
        marker.close();
        
        c.close();
        
    }
    
     /**
      * Does the same obsshort linking as parseSchiffIndexIRIS, but reads a local text list and
      * stores each trimmed line unchanged as the URL.
      */
     public static void parseNov2017Version() throws SQLException, IOException
    {
        Connection conn = HCRConsts.connectHCR();
        PreparedStatement marker = conn.prepareStatement("update  voevents set cruiser_json = ? where iris_obsshort =  ? ");
        
        String file = "/Users/hcruser/workspace/IRIS_RPTSVNDoc/cruiser_link_arr.txt";
        
        BufferedReader br = new BufferedReader(new FileReader(file));
        
        String line;
        
        while((line = br.readLine()) != null)
        {
            // Only lines that mention cruiser.json are parsed; the others are ignored.
            if(line.contains("cruiser.json"))
            {
                line = line.trim();
                
                int obsshortIndEnd = line.indexOf("/cruiser.json");
                int indStart = line.indexOf("data/");
                
                String obsshort = line.substring(indStart, obsshortIndEnd).replace("data/", "");
                        
                if(obsshort.length() > 10)
                {
                    marker.setString(1, line);
                    marker.setString(2, obsshort);
                    
                    System.out.println(marker);
                    marker.executeUpdate();
                }
            }
        }
        
        marker.close();
        conn.close();
       br.close();
        
    }
    
    /**
     * Scans a local cindex file and clears iris_processed on events whose parentUrl contains the
     * level2 path of an entry, but only while they still lack cruiser_json. It borrows the
     * connection of the caller's Statement and does not close it.
     */
    public static void parseMarch2017Version(Statement hcr) throws IOException
    {
        String file = "/irisa/data/cruiser/cindex.json";
        
        BufferedReader br = new BufferedReader(new FileReader(file));
        
        String line;
        
        while((line = br.readLine()) != null)
        {
            if(line.contains("cruiser.json"))
            {
                // The path part runs from level2 up to, but not including, /cruiser.
                int startI = line.indexOf("level2");
                int endI = line.indexOf("/cruiser");
                
                // A level2 found at position 0 fails this check, and such a line is skipped.
                if(startI > 0 && endI > 0)
                {
                    String pathPart = line.substring(startI, endI);
                    
                    String q = "update voevents set iris_processed = false where iris_processed = true and cruiser_json is null and \"parentUrl\" ilike ?";
                    
                    try
                    {
                     // A new statement is prepared for every matching line and closed in the
                     // finally block below, so an update that fails is printed and the next line
                     // is still processed.
                     PreparedStatement ps = hcr.getConnection().prepareStatement(q);
                     ps.setString(1, "%"+pathPart+"%");
                     
                     System.out.println(ps);
                     
                     try
                     {
                      ps.executeUpdate();
                     }
                     finally
                     {
                      ps.close();
                     }
                    }
                    catch(Exception err4){err4.printStackTrace();}
                }
            }
        }
        
       br.close();
        
    }
  

}
