package com.telrevia.solarb;

import com.telrevia.pod.GalleryStorage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import org.json.XML;

/**
 * Reads gallery events from the voevents table and related tables. Filter fragments are appended
 * straight after the WHERE condition, so each one must begin with its own connector, such as " AND
 * ...".
 */
public class SotSqlQuerier implements GalleryStorage  {
	
	// Cached list of fields in voevent schema
	private HashMap voeventFields = null;
	
	/**
	 * Adds one escaped <telrevia:...> element for dbTag. A missing column (SQLException), a null
	 * value or an empty value leaves curXml unchanged.
	 */
	private String addIfTagExists( ResultSet prs, String curXml, String dbTag, String xml_tag ) {
		String dbVal = null;
		try {
			dbVal = prs.getString( dbTag );
		}
		catch ( SQLException e ) {
			return curXml;
		}
		if ( dbVal != null && dbVal.length() != 0 )
			curXml = curXml + "\t\t<telrevia:" + xml_tag + ">" + xmlEscape(dbVal) + "</telrevia:" + xml_tag + ">\n";
		
		return curXml;
		
	}
	
	/**
	 * Null passes through as null rather than throwing.
	 */
	public String xmlEscape(String dbVal) {
		if (dbVal == null)
			return null;
		return XML.escape(dbVal);
	}

	/**
	 * The key is an int, so only digits and a sign can reach the SQL text.
	 */
	public HashMap getEventByKey( int key ) throws Exception {
		String sel = "SELECT * FROM \"voevents\" WHERE " + "\"eventKey\" = " + key + ";";
		return( getEventBySelectString(sel) ); 
	}
	
	public HashMap getEventByIvorn( String ivorn ) throws Exception {
		// Double single quotes so the ivorn stays inside the SQL string literal
		String safeIvorn = ivorn == null ? null : ivorn.replace("'", "''");
		String sel = "SELECT * FROM \"voevents\" WHERE " + "\"eventId\" = '" + safeIvorn + "';";
		return( getEventBySelectString(sel) ); 
	}
	
	// Loads the first matching event and attaches its citations, annotations, references and parameters
	private HashMap getEventBySelectString( String sel ) throws Exception {
		HashMap h;
		long queryStart = System.currentTimeMillis();
		Vector results = null;
		results =  mapResults( sel, voeventFields );
		
		if ( results != null && results.size() > 0 ) {
			h = (HashMap)results.elementAt(0);
			String eventId = (String)h.get("eventId");
			int ekey = Integer.parseInt((String)h.get("eventKey"));
			h.put("citations", getCitedEvents(eventId));
			h.put("cited", getCitingEvents(eventId));
			h.put("hekAnnotations", getHekAnnotations(eventId));
			h.put("references", getReferences(ekey));
			h.put("groups", getObservationParams(eventId, ekey));
			// This runs last, so a groupless parameter with the same name as an earlier key (for
			// example "groups") replaces it.
			h.putAll(getGrouplessParams( ekey));
			return( h );
		}
		return( null ); 
	}
	
	/**
	 * Collects all matching ids first and closes that result set before running the per-id queries
	 * on the same connection. Only the first active general row per id is kept.
	 */
	private List<HEKLink> getHekAnnotations(String eventId) throws SQLException {
	
		final String q = "select * from voevents_references where reference_name  = 'Coverage Entry' "+ 
			" and reference_url = ?";
		
		List<Integer> idsToFetch = new ArrayList<Integer>();
		
		Connection tempC = HCRConsts.connectHCR();
		PreparedStatement ps = tempC.prepareStatement(q);
		ps.setString(1, eventId);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			idsToFetch.add(rs.getInt("event_id"));
		}
		rs.close();
			
		Statement s = tempC.createStatement();
		List<HEKLink> retval = new ArrayList<HEKLink>();
		for (int i : idsToFetch) {
			rs = s.executeQuery("select * from voevents_general where event_id = " + i
					+ " and active = true");
			if (rs.next()) {
				HEKLink hl = new HEKLink();
				hl.archivist = rs.getString("kb_archivist");
				hl.ivorn = rs.getString("kb_archivid");
				hl.event_type = rs.getString("event_type");
				hl.title = rs.getString("event_title");
				retval.add(hl);
				
			}
			rs.close();
			
		}
		tempC.close();
		
		return retval;
	}

	/**
	 * Returns one entry per id in input order, with null for ids that match nothing. Duplicate ids
	 * are fetched again.
	 */
	public List<HashMap> getEventsByIvorns( String[] ids ) throws Exception {
		List<HashMap> results = new ArrayList<HashMap>();
		for ( String id : ids ) {
			results.add( getEventByIvorn( id ) );
		}
		return( results );
	}
	
	/**
	 * Counts the events starting after endTimeDate, which is how many rows come before it in
	 * startTime DESC order. Returns 0 if the count row is missing.
	 */
	public int getEffectiveOffset( Date endTimeDate, Filters filters ) throws SQLException {
		String sel = "select count(*) from voevents  WHERE (\"eventType\" = 1000 OR \"eventType\" = 0) " ;
		if ( filters != null ) {
			  sel += filters.getString("pgsql");		
		}
		sel += " and \"startTime\" > '" + HCRConsts.timeFormatDB.format(endTimeDate) + "'";
		Connection tempConn = this.getConn();
		ResultSet rs = tempConn.createStatement().executeQuery(sel);
		int retval = 0;
		if (rs.next()) {
			retval = rs.getInt(1);
		}
		rs.close();
		tempConn.close();
		return retval;
	}
	

	private String recentSelStr( int numDays, Filters filters, int eventType, String database ) {
		String sel = null;
		if ( database.equalsIgnoreCase("mysql") ) {
			sel = " from voevents WHERE (eventType = 1000 OR eventType = 0)" ;
			if ( filters != null ) {
				  sel += filters.getString("mysql");		
			}
		}
		else if ( database.equalsIgnoreCase("postgresql") ){
			sel = " from voevents WHERE (\"eventType\" = 1000 OR \"eventType\" = 0)" ;
			if ( filters != null ) {
				  sel += filters.getString("pgsql");		
			}
		}
		
		// A negative numDays means no date bound. The long literals keep the product out of int
		// range. For example, 30 days is 2,592,000,000 ms, which is above 2,147,483,647.
		if ( numDays >= 0 ) {
			Date then = new Date( System.currentTimeMillis() - (numDays * 24L * 3600L * 1000L ) );
			// Day granularity in the JVM default time zone. The cutoff keeps the whole day, so
			// numDays=1 includes all of yesterday.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String dayStr = df.format(then);
			sel += " AND date >= '" + dayStr + "'";
		 
		}
		System.out.println("RECENT SELECT STRING: ");
		System.out.println(sel);
		
		return( sel );
	}
		
	/**
	 * Returns -1 if no count row comes back.
	 */
	public int getPlanningEventCount( Filters filters ) throws Exception {
		int count = -1;
		
		Connection tempConn = this.getConn();
		
		String sel = "SELECT COUNT(*) FROM voevents WHERE \"eventType\" = 1";
		if ( filters != null ) {
			sel += filters.getString("pgsql");	
		}
		sel += ";";
		
		BoundStatement pstmt = new BoundStatement( tempConn, sel );
		
		ResultSet prs = pstmt.executeQuery();
		
		if ( prs.next() )
			count = prs.getInt("COUNT");
		
		pstmt.close();
		tempConn.close();
		
		return( count );
	}

	public Vector getPlanningEvents( Filters filters, int startIdx, int maxCount, SortOrder sortInfo ) throws Exception {
		Vector vec = new Vector();
		
		String sel = "SELECT * FROM voevents WHERE \"eventType\" = 1";
		
		if ( filters != null ) {
			sel += filters.getString("pgsql");	
		}
		if ( sortInfo != null && sortInfo.size() > 0 )
			sel += " ORDER BY " + sortInfo.sqlSortString();
		else
			sel += " ORDER BY " + "\"startTime\"" + " DESC";
		
		// startIdx skips rows after ordering. Without a unique sort key, rows with equal sort
		// values can shift between pages.
		sel +=  " OFFSET " + startIdx +  " LIMIT " + maxCount + ";";
		
		vec = mapResults( sel, voeventFields );
	
		return( vec );
	}
	
	public Vector getPlanningEvents( Filters filters, int maxCount, SortOrder sortInfo ) throws Exception {
		return( getPlanningEvents( filters, 0, maxCount, sortInfo ));
	}
	
	public int getRecentEventCount( int numDays, Filters filters ) throws Exception {
		int count = -1;
		
		Connection tempConn = this.getConn();
		
		String sel = "SELECT COUNT(*) " + recentSelStr( numDays, filters, 0, "postgresql" );
		
		sel += ";";
		
		BoundStatement pstmt = new BoundStatement( tempConn, sel );
		
		ResultSet prs = pstmt.executeQuery();
		
		if ( prs.next() )
			count = prs.getInt("COUNT");
		
		pstmt.close();
		tempConn.close();
		
		return( count );
	}
	
	public Vector getRecentEvents( int numDays, Filters filters, int startIdx, int maxCount, SortOrder sortInfo ) throws Exception {
		Vector outVec = new Vector();
		Connection tempConn = this.getConn();
		
		String sel = "SELECT * " + recentSelStr( numDays, filters, 0, "postgresql" );
		
		if ( sortInfo != null && sortInfo.size() > 0 )
			sel += " ORDER BY " + sortInfo.sqlSortString();
		else
			sel += " ORDER BY " + "\"startTime\"" + " DESC";
		
		sel += " OFFSET " + startIdx + " LIMIT " + maxCount + ";";
		outVec = mapResults( sel, voeventFields );
		
		tempConn.close();
		
		return( outVec );		
	}
	
	/**
	 * Pages by time instead of by offset. It takes only rows strictly before endTimeDate, so
	 * events added later do not shift the page.
	 */
	public Vector getRecentEvents( int numDays, Filters filters, Date endTimeDate, int maxCount, SortOrder sortInfo ) throws Exception {
		Vector outVec = new Vector();
		Connection tempConn = this.getConn();
		
		String sel = "SELECT * " + recentSelStr( numDays, filters, 0, "postgresql" );
		sel += " and \"startTime\" < '" + HCRConsts.timeFormatDB.format(endTimeDate) + "' ";
		
		if ( sortInfo != null && sortInfo.size() > 0 )
			sel += " ORDER BY " + sortInfo.sqlSortString();
		else
			sel += " ORDER BY " + "\"startTime\"" + " DESC";
		
		sel += " LIMIT " + maxCount + ";";
		outVec = mapResults( sel, voeventFields );
		
		tempConn.close();
		
		return( outVec );		
	}
	
	public Vector getRecentEvents( int numDays, Filters filters, int maxCount, SortOrder sortInfo ) throws Exception {
		return( getRecentEvents( numDays, filters, 0, maxCount, sortInfo ) );
	}

	/**
	 * -1 days removes the date restriction.
	 */
	public Vector getRecentEvents( Filters filters, int maxCount, SortOrder sortInfo ) throws Exception {
		return( getRecentEvents( -1, filters, 0, maxCount, sortInfo ) );
	}
	
	public int getPopularEventCount( float threshold, Filters filters ) throws Exception {
		int count = -1;
		
		Connection tempConn = this.getConn();
		
		// The float is written in Java's decimal form, for example 3.5f becomes "3.5".
		String sel = "SELECT COUNT(*) FROM voevents WHERE (\"eventType\" = 1000 OR \"eventType\" = 0) " + "AND \"viewCount\" >= " + threshold;
		if ( filters != null ) {
			sel += filters.getString("pgsql");	
		}
		sel += ";";
		BoundStatement pstmt = new BoundStatement( tempConn, sel );
		
		ResultSet prs = pstmt.executeQuery();
		
		if ( prs.next() )
			count = prs.getInt("COUNT");
		
		pstmt.close();
		tempConn.close();
		
		return( count );
	}

	public Vector getPopularEvents( float threshold, Filters filters, int startIdx, int maxCount, SortOrder sortInfo ) throws Exception {
		Vector vec = new Vector();
		String sel = "SELECT * FROM voevents WHERE (\"eventType\" = 1000 OR \"eventType\" = 0) " + 
			"AND \"viewCount\" >= " + threshold;
		if ( filters != null ) {
			sel += filters.getString("pgsql");	
		}
		// viewCount is always the primary order. sortInfo only breaks ties.
		sel += " ORDER BY \"viewCount\" DESC";
		
		if ( sortInfo != null && sortInfo.size() > 0 )
			sel += ", " + sortInfo.sqlSortString() ;
		else
			sel += ", " + "\"startTime\"" + " DESC";
		
		
		sel += " OFFSET " + startIdx +  " LIMIT " + maxCount + ";";
		
		vec = mapResults( sel, voeventFields );
		
		return( vec );
	}
	
	public Vector getPopularEvents( float threshold, Filters filters, int maxCount, SortOrder sortInfo ) throws Exception {
		return( getPopularEvents( threshold, filters, 0, maxCount, sortInfo ) );
	}
	
	public int getRecommendedEventCount(float threshold, Filters filters) throws Exception {
		Connection tempConn = this.getConn();
		int count = -1;
		
		String sel = "SELECT COUNT(*) FROM \"voevents\" WHERE (\"eventType\" = 1000 OR \"eventType\" = 0) AND " +
			"ranking" + " >= " + threshold; 
		if ( filters != null ) {
			sel += filters.getString("pgsql");	
		}
		
		sel += ";";
		BoundStatement pstmt = new BoundStatement( tempConn, sel );
		
		ResultSet prs = pstmt.executeQuery();
		
		if ( prs.next() )
			count = prs.getInt("COUNT");
		
		pstmt.close();
		tempConn.close();
		
		return( count );
	}
	
	public Vector getRecommendedEvents( float threshold, Filters filters, int startIdx, int maxCount, SortOrder sortInfo ) throws Exception {
		Vector vec = new Vector();
		
		String sel = "SELECT * FROM voevents WHERE (\"eventType\" = 1000 OR \"eventType\" = 0) " + "AND " + 
			"ranking" + " >= " + threshold;
		if ( filters != null ) {
			sel += filters.getString("pgsql");	
		}
		// Ranking, then numRatings, come first. sortInfo or startTime only orders rows that tie on
		// both.
		sel += " ORDER BY " + "ranking" + " DESC, " + "\"numRatings\"" + " DESC";
		
		if ( sortInfo != null && sortInfo.size() > 0 )
			sel += ", " + sortInfo.sqlSortString() ;
		else
			sel += ", " + "\"startTime\"" + " DESC";
		
		sel +=  " OFFSET " + startIdx +  " LIMIT " + maxCount + ";";
		
		vec = mapResults( sel, voeventFields );
		return( vec );
	}

	public Vector getRecommendedEvents(float threshold, Filters filters, int maxCount, SortOrder sortInfo) throws Exception {
		return( getRecommendedEvents(threshold, filters, 0, maxCount, sortInfo) );
	}
	
	
}
