package com.telrevia.solarb;
import com.telrevia.hcrextension.HCRCoordinateUtils;
import com.telrevia.hcriris.IRISAWSSync;
import com.telrevia.heliokb.util.RemapSearchVals;
import com.telrevia.pod.GalleryStorage;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Per-call state such as the dates, the supersede flags and the carried-over ratings is kept in
 * fields, so one instance handles one addVOEvent call at a time. The prepared statements are
 * rebuilt on each call's own connection.
 */
public class SotSqlQuerier implements GalleryStorage 
{
  private SimpleDateFormat debugFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
  private boolean debug=false;
  /**
   * When true, a newer event whose id is already stored is left out instead of replacing the old
   * one.
   */
  private boolean noReplace=false;  
  private Date startDate = null;
  private Date stopDate =null;
  private Date expireDate = null;
  private boolean isSot=false;
  private float ranking = 0;
  private boolean supercedes = false; 
  private String oldEventId = null;
  /**
   * Stays -1 until a stored event with the same id is found.
   */
  private int oldEventKey = -1;
  private int supercedeCount = 0;
  private int numRatings = 0;
  private int viewCount = 0;
  private PreparedStatement contactPsP = null;
  private PreparedStatement xmlPsP = null;
  private PreparedStatement paramPsP = null;
  private PreparedStatement groupPsP = null;
  private PreparedStatement evtPsP = null;
  private PreparedStatement addRefP = null;
  private PreparedStatement addCiteP = null;
  private PreparedStatement addDescP = null;
  private PreparedStatement addInstrP = null;
  private PreparedStatement addTelescopeP = null;
  /**
   * dateFormat is static and starts null; it must be set before addVOEvent prints lint output or
   * an id collision.
   */
  public static SimpleDateFormat dateFormat = null;  
  
 
  /**
   * Add a VOEvent to the database
   * @param uname name of the user uploading the file
   * @param galleryId id of the gallery
   * @return the String IVORN id of the added/parsed event. Null if it was not added
   */
  public String addVOEvent(VOEvent e, boolean lintMode, boolean followup, 
                            String uname, String movieUrl, String imageUrl, String thumbUrl,
                            String galleryId, boolean skipPlanMatch) throws Exception
  {   
    // Returns null without writing when the xml is null, a time fails to parse, a stored event
    // with the same id is not older, noReplace blocks a replacement, or lintMode is set. lintMode
    // still runs the id check and prints its outcome, and followup skips the id lookup.
    String planEventId = null;
    Connection tempConn = getConn();
    try{
      contactPsP =	tempConn.prepareStatement(
          "INSERT INTO contacts (\"contactName\", \"contactInstitution\", \"contactUri\", \"contactAddress\", " +
          "\"contactTelephone\", \"contactEmail\", \"timeAdded\") " +
          "VALUES (?, ?, ?, ?, ?, ?, NOW());");
      
      xmlPsP = tempConn.prepareStatement(
          "INSERT INTO voevents_xml (\"eventId\", " + 
          "role, \"obsId\", \"obsNum\", " +
          "\"progVer\", \"progNumber\", \"eventType\", " +
          "xml, loc, \"receiptTime\", instrument) " +
          "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NOW(), ?);" );
      
      paramPsP =	tempConn.prepareStatement(
	    "INSERT INTO params (\"eventKey\", \"groupId\", \"paramName\", \"paramValue\") " +
	     "VALUES (?, ?, ?, ?);");

    	groupPsP = tempConn.prepareStatement(
	    "INSERT INTO groups (\"eventKey\", \"groupName\", nesting) " +
	    "VALUES (?, ?, ?);");
    	
    	// The setters further down bind these columns strictly by position through idx, so a
    	// column added or moved here needs its ? and its setter at the same position. tags gets
    	// e.objects, loc gets e.catalogLink, target gets e.targets, and fullResPath and thumbPath
    	// get imageUrl and thumbUrl.
    	evtPsP = tempConn.prepareStatement(
	    "INSERT INTO voevents (" +
	    "\"eventId\", role, \"obsId\", \"obsNum\", \"eventType\", " +
	    "\"progVer\", \"progNumber\", \"jopId\", date, \"contactId\", " +
	    "\"telescopeId\", telescope, \"instrumentId\", instrument, " + 
	    "tohbans, planners, observers, \"obsTitle\", " + 
	    "concept, goal, purpose, \"sciObjectives\", \"noaaNum\", " + 
	    "jop, target, objects, \"parentUrl\", " + 
	    "\"coordinateSystem\", \"startTime\", \"stopTime\", \"position2D\", " + 
	    "\"xCen\", \"yCen\", hpc_radius, roll_angle, " + 
	    "\"xFov\", \"yFov\", \"posX\", \"posY\", " + 
	    "\"bboxLlX\", \"bboxLlY\", \"bboxUrX\", \"bboxUrY\", " + 
	    "\"uModes\", \"waveIds\", wavelengths" + 
	    ", cadences, \"minCadence\", " + 
	    "\"maxCadence\", \"minImages\", " + 
	    "\"maxImages\", tags, descriptions, loc, " +
	    "\"supercedeCount\", ranking, \"numRatings\"" + 
	    ", \"viewCount\", \"movieUrl\", " +
	    "\"fullResPath\", \"thumbPath\", \"galleryId\", " +
	    "iaecflag, iaecflfl, iaecevfl, " +
	    "iris_rego_ver, iris_l12l2_version, iris_prep_version, iris_level1to2_version, " +
	    "sdo_ssw_jobid, sdo_ssw_cutout_version, sdo_www_summary, " +
	    "url_sdo_cubes, url_sot_cubes, url_sotsp_cubes, sotsp_scan_id, " +
	    "sot_prog_ver, sot_seqn_ver, sot_parm_ver, sot_prog_no, sot_seqn_no, sotsp_nslitpos, " +
	    "sotsp_spnint, sotsp_num_side, sotsp_scn_step,  sotsp_scn_sum, sotsp_scn_rpt, " +
	    "sot_wedge, sot_focus, " +
        "sotsp_nlev1files, sotsp_lev1completionratio, expires, username, " +
        "\"receiptTime\") " +	    
	    "VALUES (?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
		"?, ?, ?, ?, ?, " +
	    "?, ?, ?, ?" +
	    ");");
	    
    	addRefP = tempConn.prepareStatement(
		    "INSERT INTO refs (\"eventKey\", " +
			"\"refUri\", \"refType\", \"refName\", " +
			"\"tagPath\", description) " +
			"VALUES (?, ?, ?, ?, ?, ?);");
			
    	addCiteP = tempConn.prepareStatement(
		    "INSERT INTO citations (\"eventKey\", " +
			"\"citeType\", \"citedVOEventId\", \"citingVOEventId\", " +
			"description) " +
			"VALUES (?, ?, ?, ?, ?);");

    	addDescP = tempConn.prepareStatement(
		    "INSERT INTO descriptions (\"eventKey\", " +
			"\"tagPath\", description) " +
			"VALUES (?, ?, ?);");
			
    	addInstrP = tempConn.prepareStatement(
            "INSERT INTO instruments (\"instrumentName\", \"dateAdded\") " +
			"VALUES (?, NOW());");

    	addTelescopeP = tempConn.prepareStatement(
            "INSERT INTO telescopes (\"telescopeName\", \"dateAdded\") " +
			"VALUES (?, NOW());");
    }
    catch( SQLException sqle ) { sqle.printStackTrace();}
    if( debug ) System.out.println("HCR (" + debugFormat.format(Calendar.getInstance().getTime()) + ") == " + "Finished parsing XML file, no exception thrown");
    if( e.xml == null ) { tempConn.close();return null; } 
    if( debug ) System.out.println("HCR (" + debugFormat.format(Calendar.getInstance().getTime()) + ") == " + "XML is NOT null. We're still good.");

    // isSot is true when the instrument contains "sot" in any letter case, e.g. "HINODE/SOT".
    isSot = e.instrument.matches("^.*[sS][oO][tT].*$");

    // First, deal with the fact that some tagged things aren't in ISO format
    String t = e.date.replaceAll("T+$", "Z");
    e.date = t.replaceAll("_", "-");
    // parseDate gets a space-separated time with no Z, e.g. "2010-05-01T12:00:00Z" becomes
    // "2010-05-01 12:00:00". A null result rejects the whole event.
    String start = e.startTime.replaceAll("T", " ");
    start = start.replaceAll("Z", "");
    startDate = parseDate(start);
    if( startDate == null ) {
       System.out.println("Malformed start time from <crd:TimeInterval>: '" + start + "'");
      tempConn.close();return null;
    }// if the times are not defined properly in the xml, don't ingest 
    try { start = URLEncoder.encode(start.replaceAll("T", " "), "UTF-8"); }
    catch(UnsupportedEncodingException uee) { uee.printStackTrace(); }
    String stop = e.stopTime.replaceAll("T", " ");
    stop = stop.replaceAll("Z", "");
    stopDate = parseDate(stop);
    if( stopDate == null ) {
       System.out.println("Malformed end time from <crd:TimeInterval>: '" + stop + "'");
       tempConn.close();return null;
    }
    try { stop = URLEncoder.encode(stop.replaceAll("T", " "), "UTF-8"); }
    catch(UnsupportedEncodingException uee) { uee.printStackTrace(); }
    if( e.expires != null && !e.expires.isEmpty())
    {
      String expire = e.expires.replaceAll("T", " ");
      expire = expire.replaceAll("Z", "");
      expireDate = parseDate(expire);
      if( expireDate == null )
      {
     	  System.out.println("Malformed expiration time from <Why expires=\"\">: '" + expire + "'");
          tempConn.close();return null;
      }
      try { start = URLEncoder.encode(expire.replaceAll("T", " "), "UTF-8"); }
      catch(UnsupportedEncodingException uee) { uee.printStackTrace(); }
    }
    else expireDate = null;
    if( lintMode )
    {
      System.out.println("id='" + e.eventId + "'"); 
      System.out.println("role='" + e.role + "'"); 
      System.out.println("progVer=" + e.progVer);
      System.out.println("progNumber=" + e.progNumber);
      System.out.println("startTime='" + e.startTime + "' --> " + dateFormat.format(startDate));
      System.out.println("stopTime='" + e.stopTime + "' --> " + dateFormat.format(stopDate));
      System.out.println("publisher='" + e.publisherId + "'"); 
      System.out.println("instrument='" + e.instrument + "'"); 
      System.out.println("observer='" + e.observers + "'");
      System.out.println("science objectives='" + e.sciObjectives + "'"); 
      System.out.println("goal='" + e.goal + "'");
      System.out.println("purpose='" + e.purpose + "'");
      System.out.println("objects='" + e.objects + "'");
      System.out.println("parentUrl='" + e.parentUrl + "'");
      System.out.println("catalogLink='" + e.catalogLink + "'");
      System.out.println("bbox= LL=(" + e.bboxLlX + ", " + e.bboxLlY + "), UR=(" + e.bboxUrX + ", " + e.bboxUrY + ")");                 
      System.out.println("pos=(" + e.posX + ", " + e.posY + ")");
      System.out.println("cen=(" + e.xCen + ", " + e.yCen + ")");
      System.out.println("fov=(" + e.xFov + ", " + e.yFov + ")");
      System.out.println("cadences=(min=" + e.minCadence + ", max=" + e.maxCadence + ")," + e.cadences);
      System.out.println("images=(min=" + e.minImages + ", max=" + e.maxImages + ")"); 
      System.out.println("Groups:");
      for( int gi = 0; gi < e.groups.size(); gi++ ) {	
	      Group grp = (Group)e.groups.get(gi);
	      System.out.println("    " + grp.name + ":");
      }
    }

    // eventType 1000 goes through utilityEvent, whose non-null result later becomes a citation
    // from this event to the plan. Type 0 goes through observationEvent, and any other type skips
    // both.
    if( e.eventType == 1000 )
      planEventId = utilityEvent( e , followup,  skipPlanMatch );
    else if( e.eventType == 0 )
    	observationEvent( e , followup );
    
    if( debug ) System.out.println("HCR (" + debugFormat.format(Calendar.getInstance().getTime()) + ") == " + "Passed Obs Event portion. Current working eventId: " + e.eventId );
    		
    // Attempt to store date
    // Start from the ISO date
    String eventDate = e.date.replaceAll("T", " ").replaceAll("Z","");
    // Convert genplan style dates (day-Mon-yy) to ISO
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Jan[-\\s]*([0-9]+)", "20$2-01-$1");
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Feb[-\\s]*([0-9]+)", "20$2-02-$1");
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Mar[-\\s]*([0-9]+)", "20$2-03-$1");
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Apr[-\\s]*([0-9]+)", "20$2-04-$1");
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*May[-\\s]*([0-9]+)", "20$2-05-$1");
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Jun[-\\s]*([0-9]+)", "20$2-06-$1");
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Jul[-\\s]*([0-9]+)", "20$2-07-$1");
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Aug[-\\s]*([0-9]+)", "20$2-08-$1");
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Sep[-\\s]*([0-9]+)", "20$2-09-$1");	    
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Oct[-\\s]*([0-9]+)", "20$2-10-$1");
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Nov[-\\s]*([0-9]+)", "20$2-11-$1");
    eventDate = eventDate.replaceAll("([0-9]+)[-\\s]*Dec[-\\s]*([0-9]+)", "20$2-12-$1");
	    
    Date dt = parseDate(eventDate);
    if( dt == null ) {
       System.out.println("Malformed VOEvent time from <Date>: '" + eventDate + "'");
      tempConn.close();return null;
    }
	  
    Statement pstmt = null;
    pstmt = tempConn.createStatement();
    String oldParentUrl="";
    if( !followup ) {
      String sqlQuery = null;
      supercedes = false;
      supercedeCount = 0;
      sqlQuery = "SELECT * FROM voevents " +
      "WHERE \"eventId\" = ?;";
      PreparedStatement eventLookup = tempConn.prepareStatement(sqlQuery);
      eventLookup.setString(1, e.eventId);
      ResultSet prs = eventLookup.executeQuery();
      // If the event ID already exists in the DB
      if(prs.next()) {
	Timestamp sts = prs.getTimestamp("date");
	oldEventId = prs.getString("eventId");      
	oldEventKey = prs.getInt("eventKey");
	// The rating totals and view count are carried into the replacing row so they are not lost
	// with the deleted one.
	ranking = prs.getFloat("ranking");
        numRatings = prs.getInt("numRatings");
        viewCount = prs.getInt("viewCount");
        oldParentUrl = prs.getString("parentUrl"); 
      Date ts = new Date( sts.getTime() );
      boolean autoFailNrt = false;
        if (prs.getString("instrument").equals("IRIS")) {
           String oldPUrl = prs.getString("parentUrl");
           // A stored IRIS row whose parentUrl lacks "_nrt" is not replaced by one whose new
           // parentUrl contains "nrt". A new parentUrl on the sandbox deconvolution path is
           // rejected too, and both checks need both URLs non-null.
           if( oldPUrl!=null && e.parentUrl!=null &&  
              !oldPUrl.contains("_nrt") && e.parentUrl.contains("nrt") ) {
              System.out.println("IRIS attempting to replace final event with NRT event - rejecting") ;
              autoFailNrt = true;
           }
           if( oldPUrl!=null && e.parentUrl!=null  &&  
             e.parentUrl.contains("/sanhome/nabil/") ) {     
             System.out.println("IRIS attempting to replace final event with sandbox deconvolution event - rejecting") ;
             autoFailNrt = true;
           }
        }
        // Replacement needs a strictly newer Date. An equal timestamp is rejected like an older
        // one, and so is any IRIS event flagged above.
        if( ts.compareTo( dt ) >= 0  || autoFailNrt ) {  
          System.out.println("Event ID collision! id=" + e.eventId + 
                      ", file timestamp=" + e.date + " is NOT newer than KB timestamp=" + dateFormat.format(ts));
          System.out.println("In-KB ParentUrl is: " + oldParentUrl);
          prs.close();
          tempConn.close();return null;
        } else {
          supercedes = true;
          // The new row's supercedeCount is the stored one plus 1.
          supercedeCount = prs.getInt("supercedeCount");
          supercedeCount++;
          System.out.println("Event ID collision! id=" + e.eventId + 
                      ", file timestamp=" + e.date + " is newer than KB timestamp=" + dateFormat.format(ts));
          System.out.println("In-KB ParentUrl is: " + oldParentUrl);
	  if( noReplace ) {
	    System.out.println("Exempting replacement of old event.  To override remove the -noreplace arg");
	    prs.close();
	    tempConn.close();
	    return null;
	  }
          // If the replaced event is the same IRIS planning obs, keep its pointing images.
          // Assumption: if both pointing centers overlap, it is the same planning event.
          if( e.instrument != null
             && e.instrument.equals("IRIS") && e.role != null && e.role.equals("prediction")
             && e.obsId != null && e.obsId.equals(prs.getString("obsId"))) {
            double oldX = prs.getDouble("xCen");
            double oldY = prs.getDouble("yCen");
            // Centers count as the same pointing when both axes differ by less than 1. For
            // example, stored xCen 100.4 and new 100.9 differ by 0.5 and qualify; the copied
            // pointing fields are written to the new row further down.
            if( Math.abs(oldX-e.xCen) < 1 && Math.abs(oldY-e.yCen) < 1 ) {
               System.out.println("found identical planning obs, copying its pointing images.");
               e.pointing_1600 = prs.getString("pointing_1600");
               e.pointing_193 = prs.getString("pointing_193");
               e.pointing_171 = prs.getString("pointing_171");
               e.pointing_304 = prs.getString("pointing_304");
               e.pointing_94 = prs.getString("pointing_94");
               e.pointing_4500 = prs.getString("pointing_4500");
               e.pointing_cont = prs.getString("pointing_cont");
             }
          }
        }
      }
      prs.close();
    }

    // Lint mode only reports, nothing is written
    if( lintMode ) { tempConn.close();return null;  }   
    
    // Delete the superseded event and everything tied to it
    if( supercedes ) {
      System.out.println("SUPERCEDES: Deleting old event and associated groups/params/..."
      + "  old eventKey=" + oldEventKey + " and old/newID=" + e.eventId);
      PreparedStatement delRow = tempConn.prepareStatement(
	      "DELETE FROM voevents_xml WHERE \"eventId\" = ?;");
      Statement other = tempConn.createStatement();
      int idx =1;
      delRow.setString(idx++, e.eventId);
      delRow.executeUpdate();

///Delete on groups_new (parsed new group/params table) table first to avoid cyclical references
      delRow = tempConn.prepareStatement(
            "DELETE FROM groups_new WHERE event_key = ?;");
      delRow.setInt(1, oldEventKey);
      delRow.executeUpdate();
///Delete on groupless_params
      delRow = tempConn.prepareStatement(
            "DELETE FROM groupless_params WHERE event_key = ?;");
      delRow.setInt(1, oldEventKey);
      delRow.executeUpdate();
///Delete on Params table first to avoid cyclical references
      delRow = tempConn.prepareStatement(
	      "DELETE FROM params WHERE \"eventKey\" = ?;");
      delRow.setInt(1, oldEventKey);
      delRow.executeUpdate();
//Delete stuff in overlap table
      Statement deletor = tempConn.createStatement();   
      deletor.executeUpdate("DELETE FROM overlap_obs WHERE eventkey_1 = " + oldEventKey);
      deletor.executeUpdate("DELETE FROM overlap_obs WHERE eventkey_2 = " + oldEventKey);
      // These cleaned tables are keyed by the old parentUrl; if that was null, the "= ?"
      // comparison matches no rows.
      delRow = tempConn.prepareStatement("DELETE FROM cleaned_parent_urls WHERE bw_gif_done = ?");
      delRow.setString(1, oldParentUrl);
      delRow.executeUpdate();
      delRow = tempConn.prepareStatement("DELETE FROM cleaned_parent_urls_bcd WHERE gif_done = ?");
      delRow.setString(1, oldParentUrl);
      delRow.executeUpdate();
//Delete cleaned_sdo_cutout_movies
      delRow = tempConn.prepareStatement("DELETE FROM cleaned_sdo_cutout_movies WHERE gif_done = ?");
      delRow.setString(1, oldParentUrl);
      delRow.executeUpdate();
//Delete overlap_her_obs, then recompute the overlap scores of the affected HER events
      List<Integer> her_ids_affected = new ArrayList<Integer>();
      // The affected HER ids are read before their overlap rows are deleted, and their totals are
      // recomputed only after the delete, so the new scores no longer count the old event.
      ResultSet rs = other.executeQuery("select id_her from overlap_her_obs where "
	    + " eventkey_hcr = " + oldEventKey);
      while (rs.next()) {   her_ids_affected.add( rs.getInt(1) );            }
      rs.close();
      deletor.executeUpdate("DELETE FROM overlap_her_obs WHERE eventkey_hcr = " + oldEventKey);
      for (int int_id : her_ids_affected) {
        RemapSearchVals.updateHerTotOverlapScore(int_id, tempConn);
      }

// Also delete from splittracker, if IRIS plan split from it.
      delRow = tempConn.prepareStatement("DELETE FROM iris_plansplits" 
         + " WHERE parent_plan_ivorn = ?"
         + " OR child_plan_ivorn = ?;");
      delRow.setString(1, e.eventId);
      delRow.setString(2, e.eventId);
      delRow.executeUpdate();
      deletor.close();
 
/// Delete on old group table
      delRow = tempConn.prepareStatement(
	    "DELETE FROM groups WHERE \"eventKey\" = ?;");
      delRow.setInt(1, oldEventKey);
      delRow.executeUpdate();
///Delete from the CIT table
      delRow = tempConn.prepareStatement(
	    "DELETE FROM citations WHERE \"eventKey\" = ?;");
      delRow.setInt(1, oldEventKey);
      delRow.executeUpdate();
///Delete from the Descriptions table
      delRow = tempConn.prepareStatement(
	    "DELETE FROM descriptions WHERE \"eventKey\" = ?;");
      delRow.setInt(1, oldEventKey);
      delRow.executeUpdate();
///Delete from the Refs table
      delRow = tempConn.prepareStatement(
	    "DELETE FROM refs WHERE \"eventKey\" = ?;");
      delRow.setInt(1, oldEventKey);
      delRow.executeUpdate();
// Delete the actual event
      delRow = tempConn.prepareStatement(
	    "DELETE FROM voevents WHERE \"eventId\" = ?;");
      idx =1;
      delRow.setString(idx++, e.eventId);
      delRow.executeUpdate();
    }
    
    // Fill in defaults for a missing observatory or instrument
    if( e.observatory == null || e.observatory.matches("^\\s*$")) e.observatory = "Hinode";
    if( e.instrument == null || e.instrument.matches("^\\s*$") ) {
      if( e.telescope.matches(".*[tT][rR][aA][cC][eE].*")) e.instrument = "TRACE";
      else if( e.telescope.matches(".*[sS][oO][hH][oO].*")) e.instrument = "MDI";
      else e.instrument = "SOT";
    }
    // Everything from the first dash or slash on is dropped, e.g. "SOT/SP" becomes "SOT", so such
    // names share one instruments row and one instrumentId.
    e.instrument = e.instrument.replaceAll("[\\-\\/]+.*$", "");
    
    
    
    // Fill in the necessary other tables, getting primary keys and then filling the Events table    
    int numMatches = 0;
    ResultSet instrResultsP = null;
    int idx = 1;
    
    xmlPsP.setString(idx++, e.eventId);
    xmlPsP.setString(idx++, e.role);
    xmlPsP.setString(idx++, e.obsId);
    xmlPsP.setString(idx++, e.obsNum);
    xmlPsP.setString(idx++, e.progVer);
    xmlPsP.setString(idx++, e.progNumber);
    xmlPsP.setInt(idx++, e.eventType);
    xmlPsP.setString(idx++, e.xml);
    xmlPsP.setString(idx++, e.catalogLink);
    xmlPsP.setString(idx++, e.instrument);
    xmlPsP.executeUpdate();
	  
        // This is get-or-create: count, insert when absent, then read the id. Telescopes and
        // contacts follow the same pattern.
        PreparedStatement lookupPs = tempConn.prepareStatement(
            "SELECT count(*) FROM instruments WHERE \"instrumentName\" = ?;");
        lookupPs.setString(1, e.instrument);
        instrResultsP = lookupPs.executeQuery();
        instrResultsP.next();
        numMatches = instrResultsP.getInt("count");
        instrResultsP.close();

        if( numMatches <= 0 )
        {
            System.out.println("Adding newly found instrument: '" + e.instrument + "'");
	  addInstrP.setString(1, e.instrument);
	  addInstrP.executeUpdate();
    }
    int instrumentId = -1;
        lookupPs = tempConn.prepareStatement("SELECT \"instrumentId\" FROM instruments " +
				 "WHERE \"instrumentName\" = ?;");
        lookupPs.setString(1, e.instrument);
        instrResultsP = lookupPs.executeQuery();
    instrResultsP.next();
    instrumentId = instrResultsP.getInt("instrumentId");
        
        if( e.telescope == null || e.telescope.matches("^\\s*$") ) e.telescope = "Hinode";
	  e.telescope = e.telescope.replaceAll("[\\-\\/]+.*$", "");
        
	  lookupPs = tempConn.prepareStatement(
	      "SELECT count(*) FROM telescopes WHERE \"telescopeName\" = ?;");
	  lookupPs.setString(1, e.telescope);
	  instrResultsP = lookupPs.executeQuery();
        instrResultsP.next();
        numMatches = instrResultsP.getInt("count");
        instrResultsP.close();

        if( numMatches <= 0 )
        {
            System.out.println("Adding newly found telescope: '" + e.telescope + "'");
	  addTelescopeP.setString(1, e.telescope);
	  addTelescopeP.executeUpdate();
    }
    int telescopeId = -1;
        lookupPs = tempConn.prepareStatement("SELECT \"telescopeId\" FROM telescopes " +
				 "WHERE \"telescopeName\" = ?;");
        lookupPs.setString(1, e.telescope);
        instrResultsP = lookupPs.executeQuery();
    instrResultsP.next();
    telescopeId = instrResultsP.getInt("telescopeId");
	  instrResultsP.close();
	  
	  lookupPs = tempConn.prepareStatement(
	      "SELECT COUNT(*) FROM contacts WHERE \"contactName\" LIKE ?;");
	  // LIKE with % on both sides matches any stored name that contains contactName, so a longer
	  // existing name counts as a match, and the id lookup below takes the first matching row. A
	  // null contactName becomes the text "null" in the pattern.
	  lookupPs.setString(1, "%" + e.contactName + "%");
	  instrResultsP = lookupPs.executeQuery();
        instrResultsP.next();
        numMatches = instrResultsP.getInt("COUNT");
        instrResultsP.close();

        if( numMatches <= 0 )
        {
      System.out.println("Adding newly found contact: '" + e.contactName + ", " + e.contactEmail + "'");
            idx = 1;
            contactPsP.setString(idx++, e.contactName);
            contactPsP.setString(idx++, e.contactInstitution);
            contactPsP.setString(idx++, e.contactUri);
            contactPsP.setString(idx++, e.contactAddress);
            contactPsP.setString(idx++, e.contactTelephone);
            contactPsP.setString(idx++, e.contactEmail);
	  contactPsP.executeUpdate();
    }
    int contactId = -1;      
        lookupPs = tempConn.prepareStatement("SELECT \"contactId\" FROM contacts " +
      "WHERE \"contactName\" LIKE ?;" );
        lookupPs.setString(1, "%" + e.contactName + "%");
        instrResultsP = lookupPs.executeQuery();
    instrResultsP.next();
    contactId = instrResultsP.getInt("contactId");
	  instrResultsP.close();

      // Get the comma separated values in a string
        String wavelengths = uniqueSet(e.wavelengths);
        String waveIds = uniqueSet(e.waveIds);
        String uModes = uniqueSet(e.uModes);
        String cadences = uniqueSet(e.cadences);
    String descriptions = null;
      // Descriptions are joined with ";;", so "a" and "b" give "a;;b". With none, the column gets
      // an empty string rather than NULL.
      for( int ei = 0; ei < e.descriptions.size(); ei++ )
      {
          HashMap hm = (HashMap)e.descriptions.get(ei);
	  if( descriptions == null ) descriptions = (String)hm.get("description");
	  else descriptions = descriptions + ";;" + (String)hm.get("description");
    }
    if( descriptions == null ) descriptions = "";
        
        idx = 1;
      String obsTitle = e.obsTitle;
        // Each run of underscores becomes one space, e.g. "Flare__watch" becomes "Flare watch".
        if( obsTitle != null ) obsTitle = obsTitle.replaceAll("[\\_]+", " ");
        
      System.out.flush();
    int eventKey = -1;	
        idx = 1;
        evtPsP.setString(idx++, e.eventId);
        evtPsP.setString(idx++, e.role);
        evtPsP.setString(idx++, e.obsId);
        evtPsP.setString(idx++, e.obsNum);
        evtPsP.setInt(idx++, e.eventType);
        evtPsP.setString(idx++, e.progVer);
        evtPsP.setString(idx++, e.progNumber);
        evtPsP.setString(idx++, e.jopId);
        evtPsP.setTimestamp(idx++, new Timestamp(dt.getTime()));
        evtPsP.setInt(idx++, contactId);
        evtPsP.setInt(idx++, telescopeId);
	evtPsP.setString(idx++, e.telescope);
        evtPsP.setInt(idx++, instrumentId);
	evtPsP.setString(idx++, e.instrument);
        evtPsP.setString(idx++, e.tohbans);
        evtPsP.setString(idx++, e.planners);
        evtPsP.setString(idx++, e.observers);
        evtPsP.setString(idx++, obsTitle);
        evtPsP.setString(idx++, e.concept);
        evtPsP.setString(idx++, e.goal);
        evtPsP.setString(idx++, e.purpose);
        evtPsP.setString(idx++, e.sciObjectives);
        evtPsP.setString(idx++, e.noaaNum);
        evtPsP.setString(idx++, e.jop);
        evtPsP.setString(idx++, e.targets);
        evtPsP.setString(idx++, e.objects);
        evtPsP.setString(idx++, e.parentUrl);
        evtPsP.setString(idx++, e.coordinateSystem);
	evtPsP.setTimestamp(idx++, new Timestamp(startDate.getTime()));
	evtPsP.setTimestamp(idx++, new Timestamp(stopDate.getTime()));
        evtPsP.setString(idx++, e.position2D);
        evtPsP.setFloat(idx++, e.xCen);
        evtPsP.setFloat(idx++, e.yCen);
	  evtPsP.setFloat(idx++, e.hpcRadius);
	if( e.rollAngle != null ) evtPsP.setFloat(idx++, e.rollAngle);
	else evtPsP.setNull(idx++, java.sql.Types.DOUBLE);
        evtPsP.setFloat(idx++, e.xFov);
        evtPsP.setFloat(idx++, e.yFov);
        evtPsP.setFloat(idx++, e.posX);
        evtPsP.setFloat(idx++, e.posY);
        evtPsP.setFloat(idx++, e.bboxLlX);
        evtPsP.setFloat(idx++, e.bboxLlY);
        evtPsP.setFloat(idx++, e.bboxUrX);
        evtPsP.setFloat(idx++, e.bboxUrY);
        evtPsP.setString(idx++, uModes);
        evtPsP.setString(idx++, waveIds);
        evtPsP.setString(idx++, wavelengths);
        evtPsP.setString(idx++, cadences);
        evtPsP.setFloat(idx++, e.minCadence);
        evtPsP.setFloat(idx++, e.maxCadence);
        evtPsP.setInt(idx++, e.minImages);
        evtPsP.setInt(idx++, e.maxImages);
	evtPsP.setString(idx++, e.objects);
	evtPsP.setString(idx++, descriptions);
	evtPsP.setString(idx++, e.catalogLink);
	evtPsP.setFloat(idx++, supercedeCount);
	evtPsP.setFloat(idx++, ranking);
        evtPsP.setInt(idx++, numRatings);
        evtPsP.setInt(idx++, viewCount);
	evtPsP.setString(idx++, movieUrl);
	evtPsP.setString(idx++, imageUrl);
	evtPsP.setString(idx++, thumbUrl);
	evtPsP.setString(idx++, galleryId);

	evtPsP.setBoolean(idx++,  e.iaecflag);
  	evtPsP.setBoolean(idx++,  e.iaecflfl);
  	evtPsP.setBoolean(idx++,  e.iaecevfl);

	evtPsP.setString(idx++, e.iris_rego_ver);
	evtPsP.setString(idx++, e.iris_l12l2_version);
	evtPsP.setString(idx++, e.iris_prep_version);
	evtPsP.setString(idx++, e.iris_level1to2_version);

	evtPsP.setString(idx++, e.sdo_ssw_jobid);
	evtPsP.setDouble(idx++, e.sdo_ssw_cutout_version);
	evtPsP.setString(idx++, e.sdo_www_summary);

	evtPsP.setString(idx++, e.url_sdo_cubes);
	evtPsP.setString(idx++, e.url_sot_cubes);
	evtPsP.setString(idx++, e.url_sotsp_cubes);
	evtPsP.setString(idx++, e.sotsp_scan_id);

	// Boxed Integer fields bind as SQL NULL when absent, since unboxing a null would throw.
	if( e.sot_prog_ver == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sot_prog_ver );
	if( e.sot_seqn_ver == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sot_seqn_ver );
	if( e.sot_parm_ver == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sot_parm_ver );
	if( e.sot_prog_no == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sot_prog_no );
	if( e.sot_seqn_no == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sot_seqn_no );
	if( e.sotsp_nslitpos == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sotsp_nslitpos );
	if( e.sotsp_spnint == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sotsp_spnint );
	if( e.sotsp_num_side == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sotsp_num_side );
	if( e.sotsp_scn_step == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sotsp_scn_step );
	if( e.sotsp_scn_sum == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sotsp_scn_sum );
	if( e.sotsp_scn_rpt == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sotsp_scn_rpt );
	if( e.sot_wedge == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sot_wedge );
	if( e.sot_focus == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sot_focus );
	if( e.sotsp_nlev1files == null ) evtPsP.setNull(idx++, java.sql.Types.INTEGER);
    else evtPsP.setInt(idx++, e.sotsp_nlev1files );
	if( e.sotsp_lev1completionratio == null ) evtPsP.setNull(idx++, java.sql.Types.DOUBLE);
    else evtPsP.setDouble(idx++, e.sotsp_lev1completionratio );
    
	if( expireDate != null ) evtPsP.setTimestamp(idx++, new Timestamp(expireDate.getTime()));
	else evtPsP.setTimestamp(idx++, null);

	evtPsP.setString(idx++, uname);
	        // Store the receipt time in UTC
                Date receiptTimeDate = new Date();
                Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	// The Calendar makes the driver build the timestamp in UTC rather than the JVM's default zone.
	evtPsP.setTimestamp(idx++, new Timestamp(receiptTimeDate.getTime()), utcCal);
	
 try {    
      // A failed insert undoes nothing done earlier. A superseded event's rows are already
      // deleted, and the new voevents_xml row and any new instrument, telescope or contact rows
      // stay.
      evtPsP.executeUpdate();
  }catch(Exception exc) { System.out.println(exc);   tempConn.close();return null;}

  
   List<String> updatesCoord = new ArrayList<String>();
   List<String> coordGeoms = new ArrayList<String>();
  
  // Geographic columns are filled only for this coordinate system; others keep what the insert
  // wrote.
  if( e.coordinateSystem.equals("UTC-HGC-TOPO")  ) {
    
  
    // generateCoordMap is expected to set the chain codes, centers and off-disk flags read below.
    HCRCoordinateUtils.generateCoordMap(e);    
    
    if( e.hgcChainCode != null ) {  
        String ccStr = VOEvent.geomify_db(e.hgcChainCode);
       // updatesCoord and coordGeoms are parallel lists, and each update adds exactly one
       // coordGeoms entry. That entry is the polygon text for a statement with a geometry
       // placeholder, or null when the eventId is the statement's only placeholder.
       updatesCoord.add("update voevents set " +
        " hgc_boundcc = st_geogfromtext(?)"
       + " where \"eventId\" = ?");
       coordGeoms.add("POLYGON((" + ccStr + "))");
    }        
    updatesCoord.add("update voevents set " + 
      "hgc_coord = " +
       "st_geogfromtext('POINT(" + e.hgcLonCen + "  " + e.hgcLatCen + ")')"
     + " where \"eventId\" = ?");
    coordGeoms.add(null);
     
    if( e.hgsChainCode != null ) {  
        String ccStr = VOEvent.geomify_db(e.hgsChainCode);
        updatesCoord.add("update voevents set " +
        " hgs_boundcc = st_geogfromtext(?)"
        + " where \"eventId\" = ?") ;
        coordGeoms.add("POLYGON((" + ccStr + "))");
    }
    
    updatesCoord.add("update voevents set " + 
      "hgs_coord = " +
       "st_geogfromtext('POINT(" + e.hgsLonCen +  "  " + e.hgsLatCen + ")')"
     + " where \"eventId\" = ?" );
    coordGeoms.add(null);
     
    if( e.hpcChainCode != null ) { 
        String ccStr = VOEvent.geomify_db(e.hpcChainCode);
       updatesCoord.add("update voevents set " +
       "hpc_boundcc = st_geomfromtext(?)"
       + " where \"eventId\" = ?");
       coordGeoms.add("POLYGON((" + ccStr + "))");
    }        
       
    updatesCoord.add("update voevents set " + 
      "hpc_coord = " +
       "st_geomfromtext('POINT(" + e.xCen +  "  " + e.yCen + ")')"
     + " where \"eventId\" = ?"  );
    coordGeoms.add(null);
     
     // xCen and yCen are written again with the values on e after generateCoordMap has run.
     updatesCoord.add("update voevents set " + 
      "\"xCen\" = " + e.xCen + ", \"yCen\" = " + e.yCen +
     " where \"eventId\" = ?" );
     coordGeoms.add(null);
    
    if( e.anyHgsHgcOffdisk )  {
      updatesCoord.add("update voevents set " + 
      "hgs_hgc_offdisk = true "
     + " where \"eventId\" = ?");
      coordGeoms.add(null);
    }
        
    if( e.anyHPCBackside )  {
      updatesCoord.add("update voevents set " + 
      "hpc_backside = true "
     + " where \"eventId\" = ?");
      coordGeoms.add(null);
    }    

  }

  // The coordinate updates are sent to the HCR database
  for( int ui = 0; ui < updatesCoord.size(); ui++ ) {
        String u = updatesCoord.get(ui);
        System.out.println(u);
    try {    
        // Each update is tried on its own. A failure is printed and the remaining updates still
        // run, with the voevents row already in place.
        PreparedStatement hcr = HCRConsts.connectHCR().prepareStatement(u);
        int pi = 1;
        // With a non-null entry the polygon binds first and the eventId second; otherwise the
        // eventId is parameter 1.
        if( coordGeoms.get(ui) != null ) hcr.setString(pi++, coordGeoms.get(ui));
        hcr.setString(pi, e.eventId);
        hcr.executeUpdate();
    } catch(Exception eee) { eee.printStackTrace(); }
  }
       
        // importance is scaled by 10, so 3 gives a rating of 30.0; -1 and below mean no rating.
        if (e.importance > -1) {
            addObservationRating(null, e.eventId, e.importance*10.0f, "");
        }
      
      // bind PK of newly added event
    String query = "SELECT currval('\"voevents_eventKey_seq\"')";
    Statement pcurvalstmt = tempConn.createStatement();
    ResultSet pcurvalrs = pcurvalstmt.executeQuery(query);
    pcurvalrs.next();
    eventKey = pcurvalrs.getInt(1);
      
    
    
  
  List<String> ptgUpdates = new ArrayList<String>();
  List<String> ptgValues = new ArrayList<String>();

// ptgValues and ptgUpdates are parallel lists. The eventKey goes into the SQL text, and the image
// value is the only parameter.
if( e.pointing_1600 != null ) {
     ptgValues.add(e.pointing_1600);
     ptgUpdates.add(
     "update voevents set pointing_1600 = ?"
       + " where \"eventKey\" = " + eventKey );      
} 
if( e.pointing_171 != null ) {
     ptgValues.add(e.pointing_171);
     ptgUpdates.add(
     "update voevents set pointing_171 = ?"
       + " where \"eventKey\" = " + eventKey );      
}  
if( e.pointing_193 != null ) {
     ptgValues.add(e.pointing_193);
     ptgUpdates.add(
     "update voevents set pointing_193 = ?"
       + " where \"eventKey\" = " + eventKey );      
}  
if( e.pointing_304 != null ) {
     ptgValues.add(e.pointing_304);
     ptgUpdates.add(
     "update voevents set pointing_304 = ?"
       + " where \"eventKey\" = " + eventKey );      
}  
if( e.pointing_4500 != null ) {
     ptgValues.add(e.pointing_4500);
     ptgUpdates.add(
     "update voevents set pointing_4500 = ?"
       + " where \"eventKey\" = " + eventKey );      
}  
if( e.pointing_94 != null ) {
     ptgValues.add(e.pointing_94);
     ptgUpdates.add(
     "update voevents set pointing_94 = ?"
       + " where \"eventKey\" = " + eventKey );      
}  
if( e.pointing_cont != null ) {
     ptgValues.add(e.pointing_cont);
     ptgUpdates.add(
     "update voevents set pointing_cont = ?"
       + " where \"eventKey\" = " + eventKey );      
}  
  
if( ptgUpdates.size() > 0 ) {
    try{    
            for( int pu = 0; pu < ptgUpdates.size(); pu++ ) {
              String update = ptgUpdates.get(pu);
              System.out.println(update);
              PreparedStatement ptgUpdater = tempConn.prepareStatement(update);
              ptgUpdater.setString(1, ptgValues.get(pu));
              ptgUpdater.executeUpdate();
              ptgUpdater.close();
            }
    }catch(Exception ee) { ee.printStackTrace(); }
}    
      
      
      
      
      // If an obs was matched to an utility event, add a citation        
      if( planEventId != null )
      {
                idx = 1;
                // citeType 0 stores the plan id as cited and this event as citing.
                addCiteP.setInt(idx++, eventKey);
                addCiteP.setInt(idx++, 0);
                addCiteP.setString(idx++, planEventId);
                addCiteP.setString(idx++, e.eventId);
                addCiteP.setString(idx++, "'Observational match to planning event id=" + planEventId);
	  addCiteP.executeUpdate();
    }
           

    // Add an entry into the group and params tables for each group
          Iterator iter = e.groups.iterator();
          int groupId;
          
          while( iter.hasNext() ) {
              Group group = (Group)iter.next();
    	idx = 1;
  	groupId = -1;
                idx = 1;
              groupPsP.setInt(idx++, eventKey);
              groupPsP.setString(idx++, group.name);
              groupPsP.setString(idx++, group.nesting);
	  groupPsP.executeUpdate();
		      
	  // Bind groupId of newly added group
	query = "SELECT currval('\"groups_groupId_seq\"')";
	Statement pstmt_tmp = tempConn.createStatement();
	ResultSet prs = pstmt_tmp.executeQuery(query);
	prs.next();
	groupId = prs.getInt(1);
	    
	  // Add the parameters for the current group
                  for( String key : group.params.keySet() ) {
                    String val = group.params.get(key);
                    idx = 1;
                  paramPsP.setInt(idx++, eventKey);
                  paramPsP.setInt(idx++, groupId);
                  paramPsP.setString(idx++, key);
                  paramPsP.setString(idx++, val);
		paramPsP.executeUpdate();
	    }
      }
	  

      // Add the descriptions into the descriptions table
      Iterator iter1 = e.descriptions.iterator();
      while( iter1.hasNext() ) {
          HashMap h = (HashMap)iter1.next();
	  idx = 1;
          addDescP.setInt(idx++, eventKey);
          addDescP.setString(idx++, (String)h.get("tagPath"));
          addDescP.setString(idx++, (String)h.get("description"));
	addDescP.executeUpdate();
    }
	  
      // This holds the citedVOEventId of the last citation in the list, or null when there are
      // none. The cite references below use it as their cited id.
      String obsDetailIvorn = null;


		// Add the citations into the citations table
      Iterator iter2 = e.citations.iterator();
      while( iter2.hasNext() ) {
          HashMap h = (HashMap)iter2.next();
	  idx = 1;
          addCiteP.setInt(idx++, eventKey);
          addCiteP.setInt(idx++, (Integer)h.get("citeType"));
          addCiteP.setString(idx++, (String)h.get("citedVOEventId"));
          addCiteP.setString(idx++, e.eventId);
          addCiteP.setString(idx++, (String)h.get("description"));
          obsDetailIvorn = (String)h.get("citedVOEventId");
	addCiteP.executeUpdate();
    }

	 
      // Add the citation references into the citations table
      Iterator iter3 = e.citeReferences.iterator();
      while( iter3.hasNext() ) {
          HashMap h = (HashMap)iter3.next();
	   idx = 1;
          addCiteP.setInt(idx++, eventKey);
            addCiteP.setInt(idx++, 0);
          addCiteP.setString(idx++, obsDetailIvorn);
          addCiteP.setString(idx++, (String)h.get("refCitUri"));
          addCiteP.setString(idx++, (String)h.get("refCitName"));
          // Skip citations that are already stored
          String queryStr = "SELECT count(*) FROM citations WHERE \"citedVOEventId\" = ?"
           + " and " +
          "\"citingVOEventId\"" + " = ?;";
          PreparedStatement check_stmtp = tempConn.prepareStatement(queryStr);
          check_stmtp.setString(1, obsDetailIvorn);
          check_stmtp.setString(2, (String)h.get("refCitUri"));
          ResultSet prs = check_stmtp.executeQuery();
          prs.next();
          int numMatchesCheck = prs.getInt(1);
          if( numMatchesCheck < 1 ) {
            addCiteP.executeUpdate();
          }
    }

		// Add the references into the References table
      Iterator iter4 = e.references.iterator();
      while( iter4.hasNext() ) {
          HashMap h = (HashMap)iter4.next();
	  idx = 1;
          addRefP.setInt(idx++, eventKey);
          addRefP.setString(idx++, (String)h.get("refUri"));
          addRefP.setString(idx++, (String)h.get("refType"));
          addRefP.setString(idx++, (String)h.get("refName"));
          addRefP.setString(idx++, (String)h.get("tagPath"));
          addRefP.setString(idx++, (String)h.get("description"));
	addRefP.executeUpdate();
    }

      // Notes and ratings follow the event to its new eventKey, which is only known after the
      // insert and currval.
      if( supercedes )
      {
	  // Move the notes and ratings of the old event to the new eventKey
	  PreparedStatement updRow = tempConn.prepareStatement(
		  "UPDATE observation_notes SET \"eventKey\" = " + eventKey +
		  " WHERE \"eventKey\" = ?;");
              idx = 1;	  
              updRow.setInt(idx++, oldEventKey);
	  updRow.executeUpdate();
	    
	    updRow = tempConn.prepareStatement(
		  "UPDATE observation_ratings SET \"eventKey\" = " + eventKey +
		  " WHERE \"eventKey\" = ?;");
              idx= 1;	  
                updRow.setInt(idx++, oldEventKey);
	  updRow.executeUpdate();	
    }
	  
    pstmt.close();
    tempConn.close();
    try {
        System.out.println("\n***finished ingest of file with IVORN "+ e.eventId +"***\n");
    }    
    catch(Exception e1) {}
    
    // This runs after the connection is closed, with the new eventKey.
    if( e.instrument.equalsIgnoreCase("IRIS") && e.role.equals("utility") ) {
      IRISAWSSync.doUrlChange(eventKey, true, false);
    }
    
    return e.eventId;
  }
      
    
    
}
