package com.telrevia.solarb;

import com.telrevia.GenUtil;
import com.telrevia.pod.GalleryStorage;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements GalleryStorage over the citations, voevents and refs tables. Each public method opens
 * its own connection from getConn and closes it before returning.
 */
public class SotSqlQuerier implements GalleryStorage {
  /**
   * Rounds to a whole number with no fraction digits, so 123.6 becomes "124".
   */
  private DecimalFormat arcsecFormat = new DecimalFormat("###");
  /**
   * SimpleDateFormat is not synchronized, so concurrent use of this shared static instance must be
   * avoided.
   */
  public static SimpleDateFormat df8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

 /**
  *  VOEvent field keys used when mapping voevents records in mapResults.
  */
  private HashMap voeventFields = null;


  /**
   * Returns one map per citation row, holding citedEventId, citingEventId and, when the cited
   * event has a voevents row, citedTitle.
   */
  public Vector getCitedEvents(String citingEventId) throws Exception {
    Vector events = new Vector();
    Connection tempConn = getConn();
    events = new Vector();
    String queryStr = "SELECT * FROM \"citations\" WHERE \"citingVOEventId\" = ?;";
    PreparedStatement pstmt = tempConn.prepareStatement(queryStr);
    pstmt.setString(1, citingEventId);
    ResultSet prs = pstmt.executeQuery();
    // Prepared once and rebound for each citation row.
    PreparedStatement getTitle = tempConn.prepareStatement("select \"obsTitle\" from voevents where \"eventId\" = ?");
    while (prs != null && prs.next()) {
      HashMap h = new HashMap();
      String id = prs.getString("citedVOEventId");
      h.put("citedEventId", id);
      h.put("citingEventId", citingEventId);

      getTitle.setString(1, id);
      ResultSet rs = getTitle.executeQuery();
      if (rs.next()) {
        h.put("citedTitle", rs.getString(1));
      }
      rs.close();
      events.add(h);
    }
    pstmt.close();
    tempConn.close();
    return events;
  }




  public Vector getCitingEvents(String citedEventId) throws Exception {
    Vector events = new Vector();
    Connection tempConn = getConn();
    events = new Vector();

    String queryStr = "SELECT * FROM \"citations\" WHERE \"citedVOEventId\" = ?;";
    PreparedStatement pstmt = tempConn.prepareStatement(queryStr);
    pstmt.setString(1, citedEventId);
    ResultSet prs = pstmt.executeQuery();
    while (prs != null && prs.next()) {
        HashMap h = new HashMap();
        String id = prs.getString("citingVOEventId");
        h.put("citingEventId", id);
        h.put("citedEventId", citedEventId);
        // Doubles single quotes so the id can sit inside the quoted literal, because mapResults
        // takes a finished query string. A null id becomes the text null inside the quotes.
        String safeId = id == null ? null : id.replace("'", "''");
        String sel = "SELECT * FROM voevents WHERE \"eventId\" = '" + safeId + "';";
        // Only the keys of voeventFields are copied from the citing record.
        Vector results = mapResults(sel, voeventFields);
        HashMap citing = null;
        if (results != null && results.size() > 0) {
            citing = (HashMap) results.get(0);
        }
        // The citing fields are added only when the citing event has a voevents row. The
        // description is added either way.
        if (citing != null) {
          h.put("citingTitle", citing.get("obsTitle"));
          h.put("citingGoal", citing.get("goal"));
          h.put("citingPurpose", citing.get("purpose"));
          h.put("citingObservers", citing.get("observers"));
          h.put("citingPlanners", citing.get("planners"));
        h.put("citingSciObjectives", citing.get("sciObjectives"));
        }

        String desc = prs.getString("description");
        h.put("description", desc);
        h.put("citedEventId", citedEventId);

        events.add(h);
    }
    pstmt.close();
    tempConn.close();
    return events;
  }




 /**
  *  Return a HashMap from reference URI to reference name for the given event key.
  */
  public HashMap getReferences(int ekey) throws Exception {
      // Maps refUri to refName. Rows with a repeated refUri keep the last refName read.
      HashMap h = new HashMap();
      Connection tempConn = getConn();

      h = new HashMap();


      // ekey is an int, so the concatenation can only insert digits.
      String queryStr = "SELECT * FROM refs  WHERE \"eventKey\" = " + ekey;
      BoundStatement pstmt = new BoundStatement(tempConn, queryStr);
      ResultSet prs = pstmt.executeQuery();

      while (prs != null && prs.next()) {
        String url = prs.getString("refUri");
        String name = prs.getString("refName");
        h.put(url, name);
      }
      pstmt.close();
      tempConn.close();
      return h;
    }

  /**  Runs queryStr and returns a Vector of HashMaps representing the database records,
   *   keyed by the given fields.
   */
  private Vector mapResults(String queryStr, HashMap fields) throws Exception {
      Vector vec = new Vector();
      Connection tempConn = getConn();
      // Logs any warnings already pending on the connection before the query runs.
      SQLWarning curWarn = tempConn.getWarnings();
      while (curWarn != null) {
          log("    " + curWarn);
          curWarn = curWarn.getNextWarning();
      }

      BoundStatement stmt = null;
      ResultSet rs = null;
      long stTime = System.currentTimeMillis();
      
      try {
          stmt = new BoundStatement(tempConn, queryStr);
          rs = stmt.executeQuery();
      } catch (Exception ex) {
          log("mapResults(queryStr='" + queryStr + "'): Exception caught performing query.");
          StringWriter w = new StringWriter();
          PrintWriter pw = new PrintWriter(w);

          ex.printStackTrace(pw);
          log(w.toString());
          
          return vec;
      }

      long queryTime = System.currentTimeMillis() - stTime; 
      log(new Date() + "mapResults('" + queryStr + "'): mysql query time=" + queryTime + " ms");

      SimpleDateFormat ordersdf = new SimpleDateFormat("yyyy-MM-dd");
      SimpleDateFormat dyndatesdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      SimpleDateFormat timelineDf = new SimpleDateFormat("yyyyMMdd");
      SimpleDateFormat traceTimelineDf = new SimpleDateFormat("yyDDD");
      String startTimeStr = null;
      String stopTimeStr = null;
      stTime = System.currentTimeMillis();
      int rowCount = 0;

      while (rs != null && rs.next()) {
    	  Date startTime = null;
    	  Date stopTime = null;
    	  HashMap cur = new HashMap();
          String eventId = rs.getString("eventId");
          String instrument = rs.getString("instrument"); 
          rowCount++;
          
          Iterator i = fields.keySet().iterator();
          while (i.hasNext()) {
              String key = (String)i.next();

              // Keys match case-insensitively but are stored under the spelling found in fields.
              // Timestamps are formatted by df8601 with no zone designator.
              if (key.equalsIgnoreCase("date")) {
            	  Date date = rs.getTimestamp(key);
            	  cur.put(key,df8601.format(date));
              } else if (key.equalsIgnoreCase("startTime")) {
            	  startTime = rs.getTimestamp(key);
            	  startTimeStr = df8601.format(startTime);
            	  cur.put(key,startTimeStr);
            	  
              } else if (key.equalsIgnoreCase("stopTime")) {
            	  stopTime = rs.getTimestamp(key);
            	  stopTimeStr = df8601.format(stopTime);
            	  cur.put(key, stopTimeStr);
              } else if (key.equalsIgnoreCase("receiptTime")) {
            	  Date receiptTime = rs.getTimestamp(key);
                  String t = df8601.format(receiptTime);
            	  cur.put(key,t);
              } else if (key.equalsIgnoreCase("numRankings")) {
                  String t = String.valueOf(rs.getInt(key));
                  cur.put(key,t);
              } else if (key.equalsIgnoreCase("viewCount")) {
                  String t = String.valueOf(rs.getInt(key));
                  cur.put(key,t);
              } else if (key.equalsIgnoreCase("ranking")) {
                  String t = String.valueOf(rs.getFloat(key));
                  cur.put(key,t);
              } else if (key.equalsIgnoreCase("note")) {
                 Blob b = rs.getBlob(key);
                 if (b == null) {
                     cur.put(key, new String(""));
                 } else {
                     // Decodes the blob with the platform default charset. The int cast limits the
                     // read to Integer.MAX_VALUE bytes.
                     cur.put(key, new String(b.getBytes(1L, (int)b.length())));
                 }
              } else if (key.equalsIgnoreCase("xCen")) {
                  String t = arcsecFormat.format(rs.getDouble(key));
                  cur.put(key,t);
              } else if (key.equalsIgnoreCase("yCen")) {
                  String t = arcsecFormat.format(rs.getDouble(key));
                  cur.put(key,t);
              } else if (key.equalsIgnoreCase("xFov")) {
                  String t = arcsecFormat.format(rs.getDouble(key));
                  cur.put(key,t);
              } else if (key.equalsIgnoreCase("yFov")) {
                  String t = arcsecFormat.format(rs.getDouble(key));
                  cur.put(key,t);
              } else if (key.equalsIgnoreCase("thumbnail") || key.equalsIgnoreCase("catalogLink")) {
                  // Skipped; catalogLink is set per instrument below.
              } else if (key.equalsIgnoreCase("wavelength")) {
            	  // The "wavelength" key is filled from the "wavelengths" column.
            	  cur.put("wavelength", rs.getString("wavelengths"));
              } else if (key.equalsIgnoreCase("timeline_gif_url")) {
            	  // These keys are stored in camelCase. For SOT and XRT rows the branches below
            	  // overwrite them.
            	  cur.put("timelineGifUrl", rs.getString("timeline_gif_url"));
              } else if (key.equalsIgnoreCase("timeline_tim_url")) {
            	  cur.put("timelineTimUrl", rs.getString("timeline_tim_url"));
              } else {                
                  cur.put(key,rs.getString(key));
              }
          }  // while over map keys.
          // eventKey and eventType are added to every row, whether or not fields lists them.
          cur.put("eventKey", new String(String.valueOf(rs.getInt("eventKey"))));
          cur.put("eventType", VOEvent.roleString(rs.getInt("eventType")));
                  
          String urlStartDay = URLEncoder.encode(startTimeStr,"UTF-8");
          String urlStopDay = URLEncoder.encode(stopTimeStr,"UTF-8");
          
          // Events received before this cutoff get a catalog link built from the start and stop
          // times. Later events use the stored loc column instead. The cutoff is compared against
          // receiptTime, not startTime.
          Calendar cutoffTime = new GregorianCalendar(2010,1,1,12,0,0);
          Calendar receiptTime = new GregorianCalendar();
          receiptTime.setTime(rs.getTimestamp("receiptTime"));
          
          Date curTime = new Date();
          // curTime is a separate Date so stepping it back leaves startTime unchanged.
          curTime.setTime(startTime.getTime());
          // Matching is a case-insensitive substring test, checked in the order SOT, XRT, TRACE,
          // MDI. A name containing more than one of these takes the first branch.
          if (instrument == null) {
              cur.put("catalogLink",rs.getString("loc"));
          } else if (instrument.matches(".*[sS][oO][tT].*")) {
                  String ts = timelineDf.format(curTime);
                  
                  String path = "https://timeline.solar-lab.example/operations/timeline/SOT-" + ts;
                  int ii = 0;
                  // Steps back one day at a time, up to 15 times, until a timeline file exists.
                  // After 15 misses the URLs point at the day 15 days before the start day,
                  // whether or not a file exists there.
                  while (!(new File(path + ".gif").exists()) && ii < 15) {
                      curTime.setTime(curTime.getTime()-86400000l);
                      ts = timelineDf.format(curTime);
                      path = "http://timeline.solar-lab.example/operations/timeline/SOT-" + ts;
                      ii++;
                  }
                  String tlUrl = "http://timeline.solar-lab.example/operations/timeline/SOT-" + ts;
                  cur.put("timelineGifUrl", tlUrl+".gif");
                  cur.put("timelineUseUrl", tlUrl+".use");
                  cur.put("timelineTimUrl", tlUrl+".tim");
                  cur.put("timelineOrlUrl", tlUrl+".orl");
                  
                  if (receiptTime.before(cutoffTime)) {
                	  String url = "http://www.solar-lab.example/cgi-ssw/sot_time2form.sh?start_time="+urlStartDay+"&stop_time="+urlStopDay+"&obs_type=*";
                      cur.put("catalogLink",url);
                     
                  } else {
                      cur.put("catalogLink",rs.getString("loc"));
                  }
          } else if (instrument.matches(".*[xX][rR][tT].*")) {
                  String ts = timelineDf.format(curTime);
                  
                  String path = "http://timeline.solar-lab.example/data/xrt/ops/timeline/";
                  int ii = 0;
                  while (!(new File(path + "xrt_plan_" + ts + ".pdf").exists()) && ii < 15) {
                      curTime.setTime(curTime.getTime()-86400000l);
                      ts = timelineDf.format(curTime);
                      path = "http://timeline.solar-lab.example/data/xrt/ops/timeline/";
                      ii++;
                  }
                  String tlUrl = "http://timeline.solar-lab.example/data/xrt/ops/timeline/";
                  cur.put("timelineGifUrl", tlUrl+"xrt_plan_"+ts+".pdf");
                  cur.put("timelineUseUrl", tlUrl+ts+"_exported.htm");
                  cur.put("timelineTimUrl", tlUrl+ts+"_exported.tim");
                  
                  if (receiptTime.before(cutoffTime)) {
                	  String url = "http://www.solar-lab.example/cgi-ssw/xrt_time2form.sh?start_time="+urlStartDay+"&stop_time="+urlStopDay+"&obs_type=*";
                      cur.put("catalogLink",url);
                     
                  } else {
                      cur.put("catalogLink",rs.getString("loc"));
                  }
          } else if (instrument.matches(".*[tT][rR][aA][cC][eE].*")) {
                  // yyDDD is a two-digit year plus the day of the year, so day 45 of year 03 gives
                  // "03045" and tsyear "03". Years outside 98 to 07 leave gifpathappend empty, so
                  // the bare raw_obs_dir path is used.
                  String ts = traceTimelineDf.format(curTime);
                  
    			  String tsyear = ts.substring(0,2);
    			  String gifpathappend = "";
    			  if (tsyear.equalsIgnoreCase("98")) {
    				  gifpathappend = "1998timeline/";
    			  } else if (tsyear.equalsIgnoreCase("99")) {
    				  gifpathappend = "1999timeline/";
    			  } else if (tsyear.equalsIgnoreCase("00")) {
    				  gifpathappend = "2000timeline/";
    			  } else if (tsyear.equalsIgnoreCase("01")) {
    				  gifpathappend = "2001timeline/";
    			  } else if (tsyear.equalsIgnoreCase("02")) {
    				  gifpathappend = "2002timeline/";
    			  } else if (tsyear.equalsIgnoreCase("03")) {
    				  gifpathappend = "2003timeline/";
    			  } else if (tsyear.equalsIgnoreCase("04")) {
    				  gifpathappend = "2004timeline/";
    			  } else if (tsyear.equalsIgnoreCase("05")) {
    				  gifpathappend = "2005timeline/";
    			  } else if (tsyear.equalsIgnoreCase("06")) {
    				  gifpathappend = "2006timeline/";
    			  } else if (tsyear.equalsIgnoreCase("07")) {
    				  gifpathappend = "2007timeline/";
    			  }
                  
                  
                  String gifpath = "https://archive.solar-lab.example/trace_gsfc/chippewa.nascom.nasa.gov/TRACE/ops/timeline/raw_obs_dir/"+gifpathappend;
                  String timpath = "https://archive.solar-lab.example/trace_gsfc/chippewa.nascom.nasa.gov/TRACE/ops/timeline/";
                  int ii = 0;
                  while (!(new File(gifpath + "trace_sim." + ts + ".gif").exists()) && ii < 15) {
                      curTime.setTime(curTime.getTime()-86400000l);
                      ts = traceTimelineDf.format(curTime);
                      
        			  // The year prefix is recomputed on every step back, because stepping back
        			  // can cross a year boundary and change the directory.
        			  tsyear = ts.substring(0,2);
        			  gifpathappend = "";
        			  if (tsyear.equalsIgnoreCase("98")) {
        				  gifpathappend = "1998timeline/";
        			  } else if (tsyear.equalsIgnoreCase("99")) {
        				  gifpathappend = "1999timeline/";
        			  } else if (tsyear.equalsIgnoreCase("00")) {
        				  gifpathappend = "2000timeline/";
        			  } else if (tsyear.equalsIgnoreCase("01")) {
        				  gifpathappend = "2001timeline/";
        			  } else if (tsyear.equalsIgnoreCase("02")) {
        				  gifpathappend = "2002timeline/";
        			  } else if (tsyear.equalsIgnoreCase("03")) {
        				  gifpathappend = "2003timeline/";
        			  } else if (tsyear.equalsIgnoreCase("04")) {
        				  gifpathappend = "2004timeline/";
        			  } else if (tsyear.equalsIgnoreCase("05")) {
        				  gifpathappend = "2005timeline/";
        			  } else if (tsyear.equalsIgnoreCase("06")) {
        				  gifpathappend = "2006timeline/";
        			  } else if (tsyear.equalsIgnoreCase("07")) {
        				  gifpathappend = "2007timeline/";
        			  }
                      
                      gifpath = "https://archive.solar-lab.example/trace_gsfc/chippewa.nascom.nasa.gov/TRACE/ops/timeline/raw_obs_dir/"+gifpathappend;
                      ii++;
                  }
                  cur.put("timelineGifUrl", gifpath+"trace_sim."+ts+".gif");
                  cur.put("timelineUseUrl", timpath+"T"+ts+"TIMFIL.html");
                  
                  if (receiptTime.before(cutoffTime)) {
                	  String url = "http://www.solar-lab.example/cgi-ssw/trace_time2form.sh?start_time="+urlStartDay+"&stop_time="+urlStopDay+"&obs_type=*";
                      cur.put("catalogLink",url);
                     
                  } else {
                      cur.put("catalogLink",rs.getString("loc"));
                  }
          } else if (instrument.matches(".*[mM][dD][iI].*")) {
             cur.put("catalogLink",rs.getString("loc"));
          } else {
              cur.put("catalogLink",rs.getString("loc"));
          }
          
          // Transform the record's string values into HTTPS format.
          HashMap replaceMap = new HashMap();          
          for (Object key : cur.keySet()) {
              Object val = (Object)cur.get(key);
              if (val != null && val instanceof String) {
                  replaceMap.put(key, 
                          GenUtil.httpsFormatOutput((String)val));  
              }
          }
          // Replacements are applied after the loop so the map is not modified while iterating.
          cur.putAll(replaceMap);

          vec.add(cur);
      }
      long mappingTime = System.currentTimeMillis() - stTime; 
      stmt.close();
      tempConn.close();
      log("mapResults(): rowCount=" + rowCount + ", mapping time=" + mappingTime + " ms");
      return vec;
    }


  /**
   * Delegates to constructEventXml with the "HGS" argument.
   */
  public String getEventXml(String eventId) throws Exception {
    String xml = "";
    
    xml = constructEventXml(eventId, "HGS");
    
    return xml;
  }


  /**
   * Returns "xCen yCen", each with at most three decimals, or "" when no row matches. For example,
   * 123.45678 gives "123.457".
   */
  public String getCoords(String eventKey, String coordRequested, Date dt) throws Exception {
      Connection tempConn = getConn();
      String coords = "";
      String coordStored = "";
      String val0 = "";
      String val1 = "";
      String val2 = "";
      float val0f = 0.0f;
      float val1f = 0.0f;
      DecimalFormat df = new DecimalFormat("#####.###");


      String sel = "SELECT * FROM \"voevents\" where \"eventKey\" = ?;";
      PreparedStatement pstmt = tempConn.prepareStatement(sel);
      // eventKey is bound as a string parameter.
      pstmt.setString(1, eventKey);
      ResultSet prs = pstmt.executeQuery();
      if (prs.next()) {
        val0 = prs.getString("xCen");
        // Values pass through float, so only about seven significant digits survive. A null column
        // makes Float.valueOf throw.
        val0f = Float.valueOf(val0).floatValue();
        val0 = df.format(val0f);

        val1 = prs.getString("yCen");
        val1f = Float.valueOf(val1).floatValue();
        val1 = df.format(val1f);
        coords = val0 + " " + val1;
      }

      tempConn.close();


      return coords;
    }

}
