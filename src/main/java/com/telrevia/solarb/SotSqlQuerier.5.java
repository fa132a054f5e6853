package com.telrevia.solarb;

import com.telrevia.GenUtil;
import com.telrevia.pod.GalleryStorage;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class SotSqlQuerier implements GalleryStorage {
  private PreparedStatement addCitePsP=null;
  private PreparedStatement annotPsP=null;
  public static SimpleDateFormat df8601=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  private HashMap fieldInfo=null;


  /**
   * Creates a new OBSERVATION event that copies most fields from the cited event, then records a
   * citation row. Returns the new event id, or null when the cited event does not exist.
   */
  public String addObservationCitation(String citedEventId,
				       String author,
				       String institution,
				       String emailAddr,
				       String observationTitle,
				       String featuresFound,
				       String description,
				       String refUrl,
				       float xCen, float yCen, float fovX, float fovY,
				       Date startTime, Date endTime)
    throws Exception {
    String eventId=null;

    Connection tempConn=getConn();
    HashMap h=getEventByIvorn(citedEventId);

    if(h==null) {
      tempConn.close();
      return null; // no such event
    }

    Date now=new Date(System.currentTimeMillis());
    String nowStr=df8601.format(now);
    // The id differs between citations only by the creation time to the second.
    eventId="VOEvent-CIT-SOTKB-"+nowStr;

    // Contact, telescope and instrument rows are resolved under the new id before the voevents row
    // is inserted.
    int contactId=getOrAddContactId(eventId, author, institution, emailAddr, null, null, null);


    // When the cited event has no telescope or instrument, "SOT" is used.
    String telescopeName=(String)hashGet(h, "telescope", "SOT");
    int telescopeId=getOrAddTelescopeId(eventId, telescopeName);

    String instrumentName=(String)hashGet(h, "instrument", "SOT");
    int instrumentId=getOrAddInstrumentId(eventId, instrumentName);

    if(addCitePsP==null) {
      addCitePsP=tempConn.prepareStatement("INSERT INTO voevents (\"eventId\", role, \"eventType\", \"progVer\", \"progNumber\", \"jopId\", date, \"contactId\", \"telescopeId\", telescope, \"instrumentId\", instrument, planners, observers, \"obsTitle\", concept, goal, purpose, \"sciObjectives\", \"noaaNum\", jop, \"joinSb\", target, objects, \"coordinateSystem\", \"startTime\", \"stopTime\", \"xCen\", \"yCen\", \"xFov\", \"yFov\", \"uModes\", \"waveIds\", wavelengths, tags, descriptions, \"supercedeCount\", ranking, \"numRatings\", \"viewCount\", \"receiptTime\") VALUES (?, ?, ?, ?, ?, ?, NOW(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW());");
    }

    String progVer=(String) hashGet(h, "progVer", "-1");
    String progNumber=(String) hashGet(h, "progNumber", "-1");
    // There is no default here, so the cited event must carry a numeric eventKey. Otherwise
    // parseInt throws before either row is inserted.
    int citedEventKey = Integer.parseInt((String)hashGet(h, "eventKey"));

    // The set calls must follow the column order exactly. There are 39 placeholders, because date
    // and receiptTime are filled by NOW().
    int idx=1;
    addCitePsP.setString(idx++,eventId);
    addCitePsP.setString(idx++,"OBSERVATION");
    addCitePsP.setInt(idx++,0);
    addCitePsP.setString(idx++,progVer);
    addCitePsP.setString(idx++,progNumber);
    addCitePsP.setString(idx++,(String)hashGet(h, "jopId", ""));
    addCitePsP.setInt(idx++,contactId);
    addCitePsP.setInt(idx++,telescopeId);
    addCitePsP.setString(idx++,telescopeName);
    addCitePsP.setInt(idx++,instrumentId);
    addCitePsP.setString(idx++,instrumentName);
    addCitePsP.setString(idx++, (String)hashGet(h, "planners", ""));
    addCitePsP.setString(idx++, (String)hashGet(h, "observers", ""));
    addCitePsP.setString(idx++,observationTitle);
    addCitePsP.setString(idx++,(String)hashGet(h, "concept", ""));
    addCitePsP.setString(idx++, (String)hashGet(h, "goal", ""));
    addCitePsP.setString(idx++, (String)hashGet(h, "purpose", ""));
    addCitePsP.setString(idx++, (String)hashGet(h, "sciObjectives", ""));
    addCitePsP.setString(idx++,(String) hashGet(h, "noaaNum", ""));
    addCitePsP.setString(idx++,(String) hashGet(h, "jop", ""));
    addCitePsP.setString(idx++,(String) hashGet(h, "joinSb", ""));
    addCitePsP.setString(idx++,(String)hashGet(h, "target", ""));
    // featuresFound fills both the objects and the tags columns.
    addCitePsP.setString(idx++,featuresFound);
    addCitePsP.setString(idx++,(String)hashGet(h, "coordinateSystem", ""));
    // startTime and endTime must be non-null.
    addCitePsP.setTimestamp(idx++,new Timestamp(startTime.getTime()));
    addCitePsP.setTimestamp(idx++,new Timestamp(endTime.getTime()));
    addCitePsP.setFloat(idx++,xCen);
    addCitePsP.setFloat(idx++,yCen);
    addCitePsP.setFloat(idx++,fovX);
    addCitePsP.setFloat(idx++,fovY);
    addCitePsP.setString(idx++,(String)hashGet(h, "uModes", ""));
    addCitePsP.setString(idx++,(String)hashGet(h, "waveIds", ""));
    addCitePsP.setString(idx++,(String)hashGet(h, "wavelengths", ""));
    addCitePsP.setString(idx++, featuresFound);
    // The citing description goes first. "A" cited against "B" gives "A, B", and a null
    // description becomes the text "null".
    addCitePsP.setString(idx++, description+", "+(String)hashGet(h, "descriptions", ""));
    addCitePsP.setInt(idx++, 0); // supersedecount
    // A new citation starts with ranking 2.0 and numRatings 0, so its first rating replaces the
    // 2.0 entirely.
    addCitePsP.setFloat(idx++, 2.0f); // ranking
    addCitePsP.setInt(idx++, 0); // numRatings
    addCitePsP.setInt(idx++, 0); // viewCount

    this.executeUpdate(addCitePsP);
    addCitePsP.close();
    // the statement belongs to this call's connection, so prepare a new one next time
    addCitePsP=null;

    // add a citation row
    PreparedStatement addCite=tempConn.prepareStatement("INSERT INTO citations (\"eventKey\", \"citeType\", \"citedVOEventId\", \"citingVOEventId\", description) VALUES (?, ?, ?, ?, ?);");
    idx=1;
    // This links the cited event by key and id to the new citing id.
    addCite.setInt(idx++, citedEventKey);
    addCite.setInt(idx++, 0); // citeType
    addCite.setString(idx++, citedEventId);
    addCite.setString(idx++, eventId);
    addCite.setString(idx++, description);
    this.executeUpdate(addCite);
    addCite.close();

    tempConn.close();
    return eventId;
  }

  /**
   * Returns 1 when the observation does not exist and 0 after both the insert and the update.
   */
  public int addObservationAnnotation(String eventId,
				      String author,
				      String institution,
				      String emailAddr,
				      String annotationTitle,
				      String featuresFound,
				      String description,
				      String refUrl,
				      float xCen, float yCen, float fovX, float fovY,
				      Date startTime, Date endTime) 
    throws Exception {

  
    Connection tempConn=getConn();

    //check if observation exists
    HashMap h=this.getEventByIvorn(eventId);
    if(h==null) {
      tempConn.close();
      return 1; // no such observation
    }

    if(annotPsP==null) {
      annotPsP=tempConn.prepareStatement("INSERT INTO voevent_annotations (\"voeventId\", \"eventKey\", author, institution, \"emailAddr\", title, \"featuresFound\", description, \"refUrl\", \"xCen\", \"yCen\", \"fovX\", \"fovY\", \"startTime\", \"endTime\", \"receiptTime\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW());");
    }

    // When the event has no key, -1 is stored.
    int eventKey=Integer.parseInt((String)hashGet(h, "eventKey", "-1"));

    int idx=1;
    annotPsP.setString(idx++, eventId);
    annotPsP.setInt(idx++, eventKey);
    annotPsP.setString(idx++, author);
    annotPsP.setString(idx++, institution);
    annotPsP.setString(idx++, emailAddr);
    annotPsP.setString(idx++, annotationTitle);
    annotPsP.setString(idx++, featuresFound);
    annotPsP.setString(idx++, description);
    annotPsP.setString(idx++, refUrl);
    annotPsP.setFloat(idx++, xCen);
    annotPsP.setFloat(idx++, yCen);
    annotPsP.setFloat(idx++, fovX);
    annotPsP.setFloat(idx++, fovY);
    annotPsP.setTimestamp(idx++, new Timestamp(startTime.getTime()));
    annotPsP.setTimestamp(idx++, new Timestamp(endTime.getTime()));

    this.executeUpdate(annotPsP);
    annotPsP.close();
    // the statement belongs to this call's connection, so prepare a new one next time
    annotPsP=null;

    // add description into overall descriptions in voevents
    PreparedStatement ps=tempConn.prepareStatement("UPDATE voevents SET "+"descriptions"+" = ("+"descriptions"+" || '\n' || ?) WHERE "+"\"eventId\""+" = ?;");
    ps.setString(1, description);
    ps.setString(2, eventId);
    executeUpdate(ps);
    ps.close();
    tempConn.close();
    return 0;
  }

  public Vector getObservationAnnotations(String eventId) throws Exception {

    // A null or empty id returns null, not an empty Vector.
    if(eventId==null||eventId.length()==0) return null;

    Connection tempConn=getConn();

    Vector v=new Vector();
    v=new Vector();

    String queryStr="SELECT * FROM voevent_annotations WHERE \"voeventId\" = ?;";
    PreparedStatement pstmt=tempConn.prepareStatement(queryStr);
    pstmt.setString(1, eventId);
    ResultSet prs=pstmt.executeQuery();

    HashMap h;
    while(prs!=null&&prs.next()) {
      h=new HashMap();
      // eventId comes from the argument, not from a column.
      h.put("eventId", eventId);
      h.put("author", prs.getString("author"));
      h.put("institution", prs.getString("institution"));
      h.put("title", prs.getString("title"));
      h.put("featuresFound", prs.getString("featuresFound"));
      h.put("description", prs.getString("description"));
      h.put("refUrl", prs.getString("refUrl"));
      h.put("xCen", new Float(prs.getFloat("xCen")));
      h.put("yCen", new Float(prs.getFloat("yCen")));
      h.put("fovX", new Float(prs.getFloat("fovX")));
      h.put("fovY", new Float(prs.getFloat("fovY")));
      h.put("startTime", prs.getTimestamp("startTime"));
      h.put("endTime", prs.getTimestamp("endTime"));
      h.put("receiptTime", prs.getTimestamp("receiptTime"));
      v.add(h);
    }
    
    pstmt.close();
    tempConn.close();
    return v;
  }
  
  public void addObservationNote(String userId, 
				 String eventId,
				 String note) throws Exception {
    Connection tempConn=getConn();
    PreparedStatement ps=tempConn.prepareStatement("insert into observation_notes (\"eventId\", \"userId\", note, \"receiptTime\") values (?, ?, ?, NOW());");
    int i=1;
    ps.setString(i++, eventId);
    ps.setString(i++, userId);
    ps.setString(i++, note);
    executeUpdate(ps);
    ps.close();
    tempConn.close();
  }

  public Vector getObservationNotes(String eventId, String userId, String note) throws Exception {
    Vector notes=new Vector();
    notes=new Vector();
    // Notes are matched to the event through eventKey and listed newest first.
    String queryStr="SELECT observation_notes.* FROM observation_notes,voevents WHERE voevents.\"eventId\"=? AND "+"observation_notes"+"."+"\"eventKey\""+" = voevents."+"\"eventKey\"";
    Connection tempConn=getConn();

    if(userId!=null) {
      queryStr+=" AND observation_notes.\"userId\"=?";
    }
    queryStr+=" ORDER BY observation_notes.\"receiptTime\" DESC;";

    PreparedStatement pstmt=tempConn.prepareStatement(queryStr);
    pstmt.setString(1, eventId);
    // Placeholder 2 exists only when the userId clause was appended, so this must mirror the check
    // above.
    if(userId!=null) {
      pstmt.setString(2, userId);
    }
    ResultSet prs=pstmt.executeQuery();

    HashMap cur;
    Blob b;
    while(prs.next()) {
      cur=new HashMap();
      cur.put("eventId", prs.getString("eventId"));
      cur.put("userId", prs.getString("userId"));
      cur.put("receiptTime", prs.getTimestamp("receiptTime"));
      b=prs.getBlob("note");
      // The note blob is decoded with the platform default charset. A NULL note throws here.
      cur.put("note", new String(b.getBytes(1L, (int)b.length())));
      notes.add(cur);
    }

    tempConn.close();
    pstmt.close();
    return notes;
  }

  public void incrementDetailViewCount(String eventId, int count) throws Exception {
    Connection tempConn=getConn();
    log("incrementDetailViewCount(eventId='"+eventId+"')");
    // count goes straight into the SQL text. Each call also sets last_viewed.
    PreparedStatement ps=tempConn.prepareStatement("UPDATE voevents SET \"viewCount\"=\"viewCount\"+"+count+", last_viewed = now() WHERE "+"\"eventId\""+"=?;");

    ps.setString(1, eventId);
    executeUpdate(ps);
    ps.close();

    tempConn.close();
  }
  public void incrementDetailViewCount(String eventId) throws Exception {
    this.incrementDetailViewCount(eventId, 1);
  }

  public void addObservationRating(String userId, String eventId, float rating, String note) throws Exception {
    Connection tempConn=getConn();
    // The ranking is a running mean, and it is assigned before numRatings, so it uses the count
    // from before the increment. Starting from 2.0 with 0 ratings, a rating of 4 gives (4+0*2)/1 =
    // 4, and a following 2 gives (2+1*4)/2 = 3.
    PreparedStatement psP=tempConn.prepareStatement("UPDATE voevents SET ranking=(? + \"numRatings\" * ranking)/(\"numRatings\" + 1), \"numRatings\" = \"numRatings\" + 1  WHERE \"eventId\"=?;");
    int i=1;
    psP.setFloat(i++, rating);
    psP.setString(i++, eventId);
    executeUpdate(psP);
    psP.close();

    // get event key
    int eventKey=getEventKey(eventId);

    psP=tempConn.prepareStatement("INSERT INTO observation_ratings (\"eventKey\", \"userId\", rating, notes, \"receiptTime\") VALUES (?, ?, ?, ?, NOW());");
    i=1;
    psP.setInt(i++, eventKey);
    psP.setString(i++, userId);
    psP.setFloat(i++, rating);
    psP.setString(i++, note);
    executeUpdate(psP);
    psP.close();

    tempConn.close();
  }

  public java.util.HashMap<String, String> getGrouplessParams(int ekey) throws java.sql.SQLException {
    java.util.HashMap<String, String> retval = new java.util.HashMap<String, String>();
    Connection tempConn=getConn();
    java.sql.Statement s = tempConn.createStatement();
    // ekey is an int, so only a number can reach this SQL.
    java.sql.ResultSet rs = s.executeQuery("select * from groupless_params where event_key = "+ekey);
    while(rs.next()) {
	String value = rs.getString("value");
	value = GenUtil.httpsFormatOutput(value);
	// When a name repeats, the later row overwrites the earlier one.
	retval.put(rs.getString("name"), value);
    }
    rs.close();
    s.close();
    tempConn.close();

    return retval;
  }

  /**
   * Returns the groups of the event, plus those of its linked SDO cutout event when there is one.
   */
  public List<Group> getObservationParams(String eventId, int ekey) throws Exception{
	  long startTime=System.currentTimeMillis();
    List<Group> groups = new ArrayList<Group>();
    Connection tempConn=getConn();

    groups=new Vector<Group>();

    
    String queryStr="SELECT * FROM groups  WHERE \"eventKey\" = "+ekey;
    // also load the params of the linked SDO cutout event, if there is one
    String hasSdoCutoutQ = "select sdo_cutout_eventkey from voevents where \"eventKey\" = "+ekey;
    java.sql.Statement s = tempConn.createStatement();
    java.sql.ResultSet sdoRs = s.executeQuery(hasSdoCutoutQ);
    // getInt returns 0 for SQL NULL, so the > 0 test skips both a NULL and a zero link.
    if (sdoRs.next()) {
	int sdoEvKey = sdoRs.getInt(1);
	if (sdoEvKey > 0) {
	    queryStr = queryStr + " OR \"eventKey\" =  "+sdoEvKey;
	}
    }
    sdoRs.close();
    s.close();

    
    long stTime=System.currentTimeMillis();
    BoundStatement pstmt=new BoundStatement(tempConn, queryStr);
    ResultSet prs=pstmt.executeQuery();
    long tt=System.currentTimeMillis();
    long queryTime=tt-stTime;
    log("startup get eventkey time: "+(tt-startTime)+" ms");

    ResultSet prs2;
    // One params query runs per group, reusing this single prepared statement.
    PreparedStatement pGet=tempConn.prepareStatement("SELECT * FROM params WHERE \"groupId\"= ?");
    while(prs.next()) {
      String groupName=prs.getString("groupName");
      int groupId=prs.getInt("groupId");
      String reportStr = groupId+";";
       long t0=System.currentTimeMillis();
      pGet.setInt(1, groupId);
      prs2=pGet.executeQuery();
      long t1=System.currentTimeMillis();
      Group curGroup=new Group(groupName);
      long t2=System.currentTimeMillis();
      while(prs2.next()) {
        String name=prs2.getString("paramName");
        String val=prs2.getString("paramValue");
        val = GenUtil.httpsFormatOutput(val);
        if(name.equalsIgnoreCase("URL_MPARENT")) { // if parameter name is this, then add a special one
          // This adds an extra anchored form next to the original parameter. For example,
          // "a/b/page.html" becomes "a/b/#page".
          String t=val.replaceFirst("([^/]+).html$", "#$1");
          curGroup.addParam(new StringPair("MPARENT_ANCHORED_URL", t));
        }
        // if parameter name doesn't have the word "interval" in it (such as SS_intervals), capitalize it.
        if(!name.toLowerCase().contains("interval")) {
          name=name.toUpperCase();
        }
        // if parameter name has the word "fov" in it, format it.
        if(name.toLowerCase().contains("fov")) {
          // The value must parse as a number, or this throws and the whole call fails. It is
          // rounded to a whole number, so 12.6 becomes "13".
          String formatValue=arcsecFormat.format(Double.parseDouble(val));
          curGroup.addParam(new StringPair(name, formatValue));
        } else
          curGroup.addParam(new StringPair(name, val));
      }
      long t3=System.currentTimeMillis();
      prs2.close();
      long t4=System.currentTimeMillis();
      
      log("getObservationParams("+eventId+"): mysql param query time="+(t1-t0)+" ms, Group() construction time="+(t2-t1)+" ms, adding params to group time="+(t3-t2)+" ms, substatement close time="+(t4-t3)+" ms");


      groups.add(curGroup);
    }
    long gTime=System.currentTimeMillis()-tt;
    pstmt.close();
    log((new Date())+"getObservationParams("+eventId+"): mysql query time="+(queryTime)+" ms, group mapping/loading time="+gTime+" ms");

    tempConn.close();
      long totalTime=System.currentTimeMillis()-startTime;
      log("TOTAL getObservationParams("+eventId+"): "+totalTime+" ms");
    return groups;
  }

private DecimalFormat arcsecFormat=new DecimalFormat("###");

 /**
  * The lookup is case-insensitive through lowercasing and returns null for an unknown field.
  * fieldInfo must be filled before this is called.
  */
 public String mapUserFieldname(String fieldName) {
	String s=fieldName.toLowerCase();

	if(fieldInfo.containsKey(s)) {
		HashMap h=(HashMap)fieldInfo.get(s);
		return (String)h.get("fieldName");
	}
	return null;
  }



}
