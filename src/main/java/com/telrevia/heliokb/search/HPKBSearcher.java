package com.telrevia.heliokb.search;

import com.telrevia.heliokb.ingest.Rating;
import com.telrevia.heliokb.ingest.Reference;
import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.Edge;
import com.telrevia.heliokb.util.FlexibleDateParser;
import com.telrevia.heliokb.util.Revision;
import com.telrevia.heliokb.util.SpecFileReader;
import com.telrevia.heliokb.util.VoeVector;
import com.telrevia.heliokb.util.heliosphere.HeliosphericCoordContainer;
import com.telrevia.heliokb.util.heliosphere.OrbitPositionStruct;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains methods to get information out of the knowledgebase via SQL queries.
 */
public class HPKBSearcher {
	
	private static Logger log = LogManager.getLogger(HPKBSearcher.class);
	
	private Connection conn;

	private SpecFileReader sfr;
	
	public static final int SHOW_ALL=0;
	public static final int SHOW_REQUIRED=1;
	public static final int SHOW_OPTIONAL=2;
	public static final int SHOW_MEDIUM=3;
	public static final int SHOW_SMALL=4;

	private NumberFormat threeDigits;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	public static final int DEFAULT_LIMIT = 10;

    private ArrayList<Reference> refs = new ArrayList<Reference>();
    private int refsEventID = -1;

    private Set<String> smallKeys;
    private Set<String> mediumKeys;
    private Set<String> validCols;

	/**
	 * Defaultially initializes a connection to the database.
	 * @throws IOException
	 */
	public HPKBSearcher() throws IOException {
		try {
			this.initSQLConn();
			this.initSpecFile();
			threeDigits = new DecimalFormat("###.###");
		} catch (Exception e) {
			log.fatal("Error while initializing HPKBSearcher", e);
			throw new IOException("Error while initializing HPKBSearcher");
		}
	}
	
	/**
	 * Initializes a searcher object with a given database connection.
	 * @param	conn	A database connection.
	 * @throws IOException
	 */
	public HPKBSearcher(Connection conn) throws IOException {
		this.conn = conn;
		try {
			this.initSpecFile();
		} catch (IOException ioe) {
			log.fatal("Error while initializing HPKBSearcher",ioe);
			throw ioe;
		}
	}
	
	/**
	 * Initializes a searcher object with a given database connection.
	 * @param	conn	A database connection.
	 * @param	sfr		The spec file reader to use.
	 */
	public HPKBSearcher(Connection conn, SpecFileReader sfr) {
		this.conn = conn;
		this.sfr = sfr;
	}
	
	/**
	 * Performs a simple SQL search, returns all the results.
	 * @param	query A query build using a clause tree (see: Clause.java)
	 * @param	eventType The event type used to build the query
	 * @return A collection of VoeVector objects representing the SQL result
	 * @throws IOException
	 */
	public Collection<VoeVector> simpleSearch(Clause query, String eventType) throws IOException {
		return simpleSearch(query, eventType, 100);
	}
	
	/**
	 * Performs a simple SQL search, returns all the results.
	 * @param	query A query built using a clause tree (see: Clause.java)
	 * @param	eventType The event type used to build the query
	 * @param	limit A hard limit on the number of rows this function will return.
	 * @return A collection of VoeVector objects representing the SQL result
	 * @throws IOException
	 */
	public Collection<VoeVector> simpleSearch(Clause query, String eventType, int limit) throws IOException {
		return simpleSearch(query, eventType, "event_starttime", limit);
	}
	
	public Collection<VoeVector> simpleSearch(Clause query, String eventType, String orderBy, int limit) throws IOException {
		return simpleSearch(query, eventType, orderBy, true, limit, 0);
	}
	
	/**
	 * Performs a simple SQL search, returns all the results.
	 * @param	query A query built using a clause tree (see: Clause.java)
	 * @param	eventType The event type used to build the query
	 * @param	orderBy the column to order the results by.
	 * @param	asc true for sort in increasing order, false for decreasing order.
	 * @param	limit 		The maximum number of VOEvents to return.
	 * @param	offset		The number of VOEvents to skip before processing this query.
	 * @return A collection of VoeVector objects representing the SQL result
	 * @throws IOException
	 */
	public Collection<VoeVector> simpleSearchHCR(Clause query, String eventType, String orderBy, boolean asc, int limit, int offset) throws IOException {
		List<String> orderCols = new ArrayList<>();
		orderCols.add(orderBy);
		
		List<Boolean> orderAscs = new ArrayList<>();
		orderAscs.add(asc);
		
		if(orderBy.equalsIgnoreCase("sum_overlap_scores")) {
			orderCols.add("event_starttime");
			orderAscs.add(true);
		}
		
		return simpleSearch(query,eventType,orderCols, orderAscs, limit, offset);
	}

	/**
	 * Performs a simple SQL search, returns all the results.
	 * @param	query A query built using a clause tree (see: Clause.java)
	 * @param	eventType The event type used to build the query
	 * @param	orderByCols The columns to order the results by.
	 * @param	orderByAscs true for sort in increasing order, false for decreasing order for each column ordered by.
	 * @param	limit 		The maximum number of VOEvents to return.
	 * @param	offset		The number of VOEvents to skip before processing this query.
	 * @return A collection of VoeVector objects representing the SQL result
	 * @throws IOException
	 */
	public Collection<VoeVector> simpleSearch(Clause query, String eventType, List<String> orderByCols, List<Boolean> orderByAscs, int limit, int offset) throws IOException {
		try {
			boolean first = true;
			String orderByString = "";
			for(int i = 0; i < Math.min(orderByCols.size(), orderByAscs.size()); ++i) {
				String filtered = quoteIdentifier(orderByCols.get(i));
				orderByString += (first?"":",") + filtered + " " + (orderByAscs.get(i)?"ASC":"DESC");
				first = false;
			}
			
			if (limit < 0)
				limit = DEFAULT_LIMIT;

			Collection<VoeVector> rs = 
				query.executeQuery(conn, "ORDER BY " + orderByString + " LIMIT " + limit + " OFFSET " + offset, eventType.toUpperCase());
			log.trace("There are " + rs.size() + " results in the search result direct from clause output");
			return rs;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Performs a simple SQL search, returns all the results.
	 * @param	query		A query built using a clause tree (see: Clause.java)
	 * @param	eventType	The event type used to build the query
	 * @param	orderBy		the column to order the results by.
	 * @param	asc 		true for sort in increasing order, false for decreasing order.
	 * @param	limit 		The maximum number of VOEvents to return.
	 * @param	offset		The number of VOEvents to skip before processing this query.
	 * @return A collection of VoeVector objects representing the SQL result
	 * @throws IOException
	 */
	public Collection<VoeVector> simpleSearch(Clause query, String eventType, String orderBy, boolean asc, int limit, int offset) throws IOException {
		LinkedHashMap<String,Boolean> m = new LinkedHashMap<String,Boolean>();
		m.put(orderBy,asc);
		
		return simpleSearch(query,eventType,m,limit,offset);
	}	
	/**
	 * Performs a simple SQL search, returns all the results.
	 * @param	query		A query built using a clause tree (see: Clause.java)
	 * @param	eventType	The event type used to build the query
	 * @param	orderBy		A HashMap that maps the column(s) to order the results by to, true for ascending or false for descending, in the order they are to be sorted.
	 * @param	limit 		The maximum number of VOEvents to return.
	 * @param	offset		The number of VOEvents to skip before processing this query.
	 * @return A collection of VoeVector objects representing the SQL result
	 * @throws IOException
	 */
    public Collection<VoeVector> simpleSearch(Clause query, String eventType, LinkedHashMap<String,Boolean> orderBy, int limit, int offset) throws IOException {
        try {
        		boolean first = true;
                String orderByString = "";
                for(String o : orderBy.keySet()) {
                	String filtered = quoteIdentifier(o);
                    orderByString += (first?"":",") + filtered + " " + (orderBy.get(o)?"ASC":"DESC");
                    first = false;
                }
                
                if (limit < 0)
                    limit = DEFAULT_LIMIT;

                Collection<VoeVector> rs = 
                    query.executeQuery(conn, "ORDER BY " + orderByString + " LIMIT " + limit + " OFFSET " + offset, eventType.toUpperCase());
                log.trace("There are " + rs.size() + " results in the search result direct from clause output");
                return rs;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }
	
	
	/**
	 * Performs a simple SQL search, returns all the results.
	 * @param	query A query build using a clause tree (see: Clause.java)
	 * @param	eventTypes The event types used to build the query
	 * @param	orderBy the column to order the results by.
	 * @param	limit 		The maximum number of VOEvents to return.
	 * @param	offset		The number of VOEvents to skip before processing this query.
	 * @return A collection of VoeVector objects representing the SQL result
	 * @throws IOException
	 */
	public Collection<VoeVector> simpleSearch(Clause query, ArrayList eventTypes, String orderBy, int limit, int offset) throws IOException {
		try {
			Statement stmt = conn.createStatement();
			
			Collection<VoeVector> rs = 
				query.executeQuery(conn, "ORDER BY " + quoteIdentifier(orderBy) + " LIMIT " + limit + " OFFSET " + offset, eventTypes);
			stmt.close();
			log.trace("There are " + rs.size() + " results in the search result direct from clause output");
			return rs;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}
	

	/**
	 * Get a set of overlap searches, similar to spatial join, which gives the event pairs that overlap with each other in space and time.
	 * @param	type_obj The object, which will be searched for inside the container
	 * @param	type_container The object or container wrapper to search inside of
	 * @param	starttime The start time of the time range to search in
	 * @param	endtime The end time of the time range to search in
	 * @param	epsilon The time tolerance to consider an event pair to be overlapping in time
	 * @param	limit The maximum number of VOEvent pairs to fetch
	 * @return A mapping of overlapping events VoeVector -> VoeVector
	 * @throws IOException
	 */
	public Map<VoeVector,VoeVector> overlapsSearch(String type_obj, String type_container, Date starttime, Date endtime, int epsilon, int limit) throws IOException {
		return geoRelSearch(type_obj, type_container, starttime, endtime, "&&", epsilon, limit);
	}

	/**
	 * Get a set of overlap searches, similar to spatial join, which gives the event pairs that overlap with each other in space and time.
	 * @param	type_obj The object, which will be searched for inside the container
	 * @param	type_container The object or container wrapper to search inside of
	 * @param	starttime The start time of the time range to search in
	 * @param	endtime The end time of the time range to search in
	 * @param	epsilon The time tolerance to consider an event pair to be overlapping in time
	 * @param	limit The maximum number of VOEvent pairs to return
	 * @param	offset The number of VOEvent pairs to skip
	 * @return A mapping of overlapping events VoeVector -> VoeVector
	 * @throws IOException
	 */
	public Map<VoeVector,VoeVector> overlapsSearch(String type_obj, String type_container, Date starttime, Date endtime, int epsilon, int limit, int offset) throws IOException {
		return geoRelSearch(type_obj, type_container, starttime, endtime, "&&", epsilon, limit, offset);
	}
	
	/**
	 * Get a set of contains searches, similar to spatial join, using the "@" geometry relation.
	 * @param	type_obj The object, which will be searched for inside the container
	 * @param	type_container The object or container wrapper to search inside of
	 * @param	starttime The start time of the time range to search in
	 * @param	endtime The end time of the time range to search in
	 * @param	epsilon The time tolerance to consider an event pair to be overlapping in time
	 * @param	limit The maximum number of VOEvent pairs to return
	 * @return A mapping of overlapping events VoeVector -> VoeVector
	 * @throws IOException
	 */
	public Map<VoeVector,VoeVector> containsSearch(String type_obj, String type_container, Date starttime, Date endtime, int epsilon, int limit) throws IOException {
		return geoRelSearch(type_obj, type_container, starttime, endtime, "@", epsilon, limit);
	}

	/**
	 * Get a set of contains searches, similar to spatial join, using the "@" geometry relation.
	 * @param	type_obj The object, which will be searched for inside the container
	 * @param	type_container The object or container wrapper to search inside of
	 * @param	starttime The start time of the time range to search in
	 * @param	endtime The end time of the time range to search in
	 * @param	epsilon The time tolerance to consider an event pair to be overlapping in time
	 * @param	limit The maximum number of VOEvent pairs to return
	 * @param	offset The number of VOEvent pairs to skip
	 * @return A mapping of overlapping events VoeVector -> VoeVector
	 * @throws IOException
	 */
	public Map<VoeVector,VoeVector> containsSearch(String type_obj, String type_container, Date starttime, Date endtime, int epsilon, int limit, int offset) throws IOException {
		return geoRelSearch(type_obj, type_container, starttime, endtime, "@", epsilon, limit, offset);
	}
	
	/**
	 * Base function for the search functions that get a geometry relations between two sets of searches: container/objects, where one wraps the other in time (%epsilon).
	 * @param	type_obj The object, which will be searched for inside the container
	 * @param	type_container The object or container wrapper to search inside of
	 * @param	starttime The start time of the time range to search in
	 * @param	endtime The end time of the time range to search in
	 * @param	op The geometry relation operator (not used in the query).
	 * @param	epsilon The time tolerance to consider an event pair to be overlapping in time
	 * @param	limit The maximum number of VOEvent pairs to return
	 * @return A mapping of overlapping events VoeVector -> VoeVector
	 * @throws IOException
	 */
	public Map<VoeVector,VoeVector> geoRelSearch(String type_obj, String type_container, Date starttime, Date endtime, String op, int epsilon, int limit) throws IOException {
		return geoRelSearch(type_obj, type_container, starttime, endtime, op, epsilon, limit, 0);
	}
	
	/**
	 * Base function for the search functions that get a geometry relations between two sets of searches: container/objects, where one wraps the other in time (%epsilon).
	 * @param	type_obj The object, which will be searched for inside the container
	 * @param	type_container The object or container wrapper to search inside of
	 * @param	starttime The start time of the time range to search in
	 * @param	endtime The end time of the time range to search in
	 * @param	op The geometry relation operator (not used in the query).
	 * @param	epsilon The time tolerance to consider an event pair to be overlapping in time
	 * @param	limit The maximum number of VOEvent pairs to return
	 * @param	offset The number of VOEvent pairs to skip
	 * @return A mapping of overlapping events VoeVector -> VoeVector
	 * @throws IOException
	 */
	public Map<VoeVector,VoeVector> geoRelSearch(String type_obj, String type_container, Date starttime, Date endtime, String op, int epsilon, int limit, int offset) throws IOException {
		SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<VoeVector,VoeVector> res = new HashMap<VoeVector,VoeVector>();
		if(!type_obj.matches("[a-zA-Z][a-zA-Z]") || !type_container.matches("[a-zA-Z][a-zA-Z]")) {
			log.error("Invalid event types: "+type_obj+", "+type_container);
			throw new IOException("Invalid event types: "+type_obj+", "+type_container);
		} else {
			//Force that the event type arguments are only two chars long, and in all caps.
			type_obj = type_obj.toUpperCase().substring(0,2);
			type_container = type_container.toUpperCase().substring(0,2);
		}
		
		String q1 =
				"SELECT event_id,event_starttime,event_endtime,  event_type,kb_archivid,hgc_coord INTO TEMPORARY ainb_a\n"+
				"  FROM voevents_general WHERE\n"+
				"    eventtype = eventtype2id('event_typea') AND\n"+
				"    event_starttime >= 'search_starttime' AND\n"+
				"    event_endtime <= 'search_endtime' AND\n"+
				"    abs(ST_X(hpc_coord)) < 1000\n"+
				" AND event_testflag = 'f' AND active = 't'";
		String q2 =
				"SELECT vg.event_id,event_starttime,event_endtime,  event_type,kb_archivid,hgc_coord,hgc_boundcc INTO TEMPORARY ainb_b\n"+
				"  FROM voevents_general as vg, voevents_event_typeb as ve WHERE\n"+
				"    vg.event_id=ve.event_id AND\n"+
				"    eventtype = eventtype2id('event_typeb') AND\n"+
				"    event_starttime >= 'search_starttime' AND\n"+
				"    event_endtime <= 'search_endtime'\n"+
				"  AND event_testflag = 'f' AND active = 't'";
		String q3 =
				"CREATE INDEX ainb_a_idx on ainb_a using gist(hgc_coord)";
		String q35 =
				"CREATE INDEX ainb_b_idx on ainb_b using gist(hgc_boundcc)";
		String q4 =
				"CREATE INDEX ainb_a_start_idx on ainb_a (event_starttime)";
		String q5 =
				"CREATE INDEX ainb_b_end_idx on ainb_b (event_endtime)";
		String q6 =
				"SELECT A.event_id,A.event_type,A.event_starttime,A.event_endtime,\n"+
	            "  ST_X(A.hgc_coord::geometry),ST_Y(A.hgc_coord::geometry),B.event_id,B.event_type,\n"+
				"  B.event_starttime,B.event_endtime,ST_X(B.hgc_coord::geometry),ST_Y(B.hgc_coord::geometry),\n" +
	            "  A.kb_archivid,B.kb_archivid\n"+
				"  FROM ainb_a as A,ainb_b as B WHERE \n"+
				"    abs(extract(epoch FROM age(A.event_starttime,B.event_starttime))) < extract(epoch FROM '"+epsilon+" hours'::interval) AND\n"+
				"    ST_Distance(A.hgc_coord,B.hgc_boundcc) = 0 LIMIT "+limit+" OFFSET "+offset;
		q1=q1.replaceAll("event_typea",type_obj);
		q1=q1.replaceAll("search_starttime",outputFmt.format(starttime));
		q1=q1.replaceAll("search_endtime",outputFmt.format(endtime));
		q2=q2.replaceAll("event_typeb",type_container);
		q2=q2.replaceAll("search_starttime",outputFmt.format(starttime));
		q2=q2.replaceAll("search_endtime",outputFmt.format(endtime));
		try (Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("DROP TABLE IF EXISTS ainb_a");
			stmt.executeUpdate("DROP TABLE IF EXISTS ainb_b");
			log.trace("Executing SQL: "+q1);
			stmt.executeUpdate(q1);
			log.trace("Executing SQL: "+q2);
			stmt.executeUpdate(q2);
			log.trace("Executing SQL: "+q3);
			stmt.executeUpdate(q3);
			log.trace("Executing SQL: "+q35);
			stmt.executeUpdate(q35);
			log.trace("Executing SQL: "+q4);
			stmt.executeUpdate(q4);
			log.trace("Executing SQL: "+q5);
			stmt.executeUpdate(q5);
			log.trace("Executing SQL: "+q6);
			ResultSet rs = stmt.executeQuery(q6);
			while(rs.next()) {
				VoeVector v1 = new VoeVector(rs.getInt(1),rs.getString(2),rs.getDouble(5),rs.getDouble(6),rs.getTimestamp(3),rs.getTimestamp(4),rs.getString(13));
				VoeVector v2 = new VoeVector(rs.getInt(7),rs.getString(8),rs.getDouble(11),rs.getDouble(12),rs.getTimestamp(9),rs.getTimestamp(10),rs.getString(14));
				res.put(v1,v2);
			}
		} catch (SQLException e) {
			log.error("SQL server gave an error while doing "+type_obj+" inside "+type_container+" search",e);
			e.printStackTrace();
			throw new IOException("SQL server gave an error while doing "+type_obj+" inside "+type_container+" search: "+e.getMessage());
		}
		return res;
	}
	
	/**
	 * Retrieve the mapping for event type short names to the event type full names from the spec file.
	 * @return The mapping for event type short names to the event type full names from the spec file.
	 */
	public Map<String,String> getTypesMap() {
		return sfr.getTypesMap();
	}
	
	/**
	 * Get a voevent ID from the VOEvent ivorn.
	 * @param	eventIvorn The VOEvent ivorn of the event
     * @param   rev Revision number of the event. Use -1 for latest.
	 * @return	The VOEvent ID of the event, or -1 if not found
	 * @throws IOException is there's a SQL error
	 */
	public int getIDFromIvorn(String eventIvorn, int rev) throws IOException {
        ArrayList<String> tables = new ArrayList<String>();

        tables.add("general");
		String query = "SELECT Event_ID FROM voevents_general where KB_ArchivID = ? ";
        if (rev == -1)
            query += "ORDER BY revision DESC LIMIT 1";
        else
            query += "AND revision=" + rev + " LIMIT 1";
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, eventIvorn);
			ResultSet rs = stmt.executeQuery();
            if (!rs.next())
                return -1;
			return rs.getInt(1);
		} catch (SQLException sqe) {
			log.error("SQL server gave an error while trying to fetch event details map for ivorn = "+eventIvorn,sqe);
			throw new IOException("SQL server gave an error while trying to fetch event details map for id = "+eventIvorn+": "+sqe.getMessage());
		}
	}
	

	/**
	 * Get details for a given event by the VOEvent ivorn.
	 * @param	eventIvorn The VOEvent ivorn of the event
     * @param   rev Revision number of the VOEvent event. Use -1 for latest.
	 * @return	A mapping of fieldname -> field value for the VOEvent.
	 * @throws IOException if there's a SQL error
	 */
	public Map<String,String> getDetailsMap(String eventIvorn, int rev) throws IOException {
		int event_id = getIDFromIvorn(eventIvorn, rev);
		if (event_id == -1)
            return new HashMap<String,String>();
        else
            return getDetailsMap(event_id);
	}
	

	/**
	 * Get details for a given event.
	 * @param	eventID The VOEvent ID of the event
	 * @return	A mapping of fieldname -> field value for the VOEvent.
	 * @throws IOException if there's a SQL error
	 */
	public Map<String,String> getDetailsMap(int eventID) throws IOException {
		return getDetailsMap(eventID,0,null);
	}
    
    public Collection<Reference> getReferences(String eventIvorn, int rev) throws IOException {
        int event_id = getIDFromIvorn(eventIvorn, rev);
        if (event_id == -1)
            return new ArrayList<Reference>();
        return getReferences(event_id);
    }
    
    public Collection<Reference> getReferences(int eventID) throws IOException {
        if (refs.size() == 0 || refsEventID != eventID) {
            _getReferences(eventID);
        }
        return (Collection<Reference>)refs.clone();
    }

	public SpecFileReader getSpecFileReader() {
		return sfr;
	}

    public void _getReferences(int eventID) throws IOException {
        refs.clear();
        refsEventID = -1;
        String query = "SELECT reference_name, reference_type, reference_url, username, date FROM " +
                       "voevents_references WHERE event_id = " + eventID;
        try (Statement stmt = conn.createStatement()) {
			ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                String refName  = rs.getString(1).trim();
                String refType  = rs.getString(2).trim();
                String refURL   = rs.getString(3).trim();
                refs.add(new Reference(refName, refType, refURL, rs.getString(4), rs.getTimestamp(5)));
            }
            refsEventID = eventID;
        } catch (SQLException sqe) {
            log.error("SQL server gave an error while getting references map for event id = "+eventID,sqe);
            throw new IOException("SQL server gave an error while getting references map for event id = "+eventID+": "+sqe.getMessage());
        }
    }

    public void setSmallMedium(Set<String> small, Set<String> medium) {
        smallKeys = small;
        mediumKeys = medium;
    }
	
	/**
	 * Get details for a given event, with the ability for the user to specify which columns to return.
	 * @param	eventID The ID of the VOEvent to get details for
	 * @param	show A paramater showing the detail level required. 0 = show all fields requested, 1 = show only required fields, 2 = show only optional fields, 3 = medium key set, 4 = small key set.
	 * @param	retpar A set of column names to fetch; a column is returned if its name is a key of this map.
	 * @return	A mapping of fieldname -> field value for the VOEvent.
	 * @throws IOException if there's a SQL error
	 */
	public Map<String,String> getDetailsMap(int eventID, int show, Map<String,String> retpar) throws IOException {
        boolean paramslisted=false;
        boolean refsrequested=false;
        Map<String,String> aps = new HashMap<String,String>();
        Map<String,String> apsEdit = new HashMap<String,String>();
        ArrayList<String> tables = new ArrayList<String>();
		
		log.trace("Calling getDetailsMap for event "+eventID+" via connection :"+conn);

        if (retpar != null && !retpar.isEmpty()) {
            paramslisted = true;
            if (retpar.get("refs") != null)
                refsrequested = true;
        }
        if (!paramslisted && show!=HPKBSearcher.SHOW_SMALL && show!=HPKBSearcher.SHOW_MEDIUM)
            refsrequested = true;
		
        refs.clear();

        String query;
        tables.add("general");
		
        //We have to first get the event type to query the proper table.
        query = "SELECT Event_Type FROM voevents_general WHERE Event_ID="+eventID;
        String eventType = "";
        try {
            Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			if(rs.next())
				eventType=rs.getString(1);
			rs.close();
			stmt.close();
		} catch (SQLException sqlex) {
			throw new IOException(sqlex.getMessage());
		}
        if (eventType == "")
            return aps;
        if (show != HPKBSearcher.SHOW_SMALL)
            tables.add(eventType.substring(0,2).toLowerCase());
        for (String table : tables) {
			query = "SELECT * FROM voevents_"+table+" WHERE Event_ID="+eventID;
			try {
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query);
				if (rs.next()) {
					ResultSetMetaData rsmd = rs.getMetaData();
					int cols = rsmd.getColumnCount();
					for (int i = 1; i <= cols; i++) {
						String val="";
						if (rs.getString(i)!=null)
                            val = rs.getString(i);
						if (rsmd.getColumnName(i).equalsIgnoreCase("obs_meanwavel")) {

                        }

						aps.put(rsmd.getColumnName(i), format(rsmd.getColumnType(i),val));
					}
				}
				rs.close();
				stmt.close();
			} catch (SQLException sqe) {
				log.error("SQL server gave an error while getting details map for event id = "+eventID,sqe);
				throw new IOException("SQL server gave an error while getting details map for event id = "+eventID+": "+sqe.getMessage());
			}
		}
		
		
		try {
			Rating r = new Rating(eventID,conn);
			if (r.getNumRatings() > 0)
				aps.put("event_avg_rating", r.getRating()+"");
			else
                aps.put("event_avg_rating", "");
		} catch (SQLException e) {
			log.error("SQL server gave an error while trying to fetch event average rating for id = "+eventID,e);
			throw new IOException("SQL server gave an error while trying to fetch event average rating for id = "+eventID+": "+e.getMessage());
		}
		try {
            if (show==HPKBSearcher.SHOW_SMALL || show==HPKBSearcher.SHOW_MEDIUM) {
                Set<String> apsUse = smallKeys;
                if (show==HPKBSearcher.SHOW_MEDIUM)
                    apsUse = mediumKeys;
                Map<String,String> apsEditNew = new HashMap<String,String>();
                for (String key : aps.keySet())
                    if (apsUse.contains(key))
                        apsEditNew.put(key, aps.get(key));
                aps = apsEditNew;
            }
			apsEdit.putAll(aps);
			for (String key : aps.keySet()) {
                if (!key.toLowerCase().equals("event_id")) {
                    if (paramslisted) {
                        if (retpar.get(key.toLowerCase()) == null)
                            apsEdit.remove(key);
                    } else {
                        if (show == HPKBSearcher.SHOW_REQUIRED && !sfr.isRequired(key, eventType)) {
                            apsEdit.remove(key);
                            refsrequested=true;
                            continue;
                        }
                        if (show == HPKBSearcher.SHOW_OPTIONAL && !sfr.isOptional(key, eventType)) {
                            apsEdit.remove(key);
                            refsrequested=true;
                            continue;
                        }
                    }
                }
				if ((key.toLowerCase().equals("bound_chaincode") || key.toLowerCase().endsWith("_boundcc")) && aps.get(key) != null && !aps.get(key).equals("")) {
					if (paramslisted) {
						if (retpar.get(key.toLowerCase()) != null)
							apsEdit.put(key, geomToText(aps.get(key)));
					} else {
						apsEdit.put(key, geomToText(aps.get(key)));
					}
				} else if (key.toLowerCase().endsWith("_bbox") && aps.get(key) != null && !aps.get(key).equals("")) {
					if (paramslisted) {
						if (retpar.get(key.toLowerCase()) != null)
							apsEdit.put(key, geomToText(aps.get(key)));
					} else {
						apsEdit.put(key, geomToText(aps.get(key)));
					}
				}
				else if (key.toLowerCase().endsWith("_coord")) {
					
					if (aps.get(key) != null && !aps.get(key).equals("")) {

						String geomText = null;
						try {
							geomText = geomToText(aps.get(key));
						} catch(Exception e) {
							e.printStackTrace();
						}
						if (geomText == null)
							continue;
						if (paramslisted) {
							if (retpar.get(key.toLowerCase()) != null) {
								apsEdit.put(key, geomText);
							}
						} else
							apsEdit.put(key, geomText);
						Matcher m = Pattern.compile("\\(([^ ]+)\\s([^\\)]+)\\)").matcher(geomText);
						Matcher mpfx = Pattern.compile("([^_]+)_").matcher(key.toLowerCase());
						String pfx = "";

						if(mpfx.find()) {
							pfx = mpfx.group(1);
						}

						if (m.find()) {
							if (pfx.toLowerCase().equals("hrc")) {
								if (paramslisted) {
									if (retpar.get(pfx+"_r") != null) {
										
										apsEdit.put(pfx+"_r", m.group(1));
									}
									if (retpar.get(pfx+"_a") != null) {
										apsEdit.put(pfx+"_a", m.group(2));
									}
								} else {
									apsEdit.put(pfx+"_r", m.group(1));
									apsEdit.put(pfx+"_a", m.group(2));
								}
							} else {
								if (paramslisted) {
									if (retpar.get(pfx+"_x") != null)
										apsEdit.put(pfx+"_x", m.group(1));
									if (retpar.get(pfx+"_y") != null)
										apsEdit.put(pfx+"_y", m.group(2));
								} else {
									apsEdit.put(pfx+"_x", m.group(1));
									apsEdit.put(pfx+"_y", m.group(2));
								}
							}
						}
					}
				} else if (key.toLowerCase().equals("event_type") && aps.get("event_type").length() >= 2) {
					String concept = sfr.getFullNameOf(aps.get("event_type").substring(0,2));
					if (paramslisted) {
						if (retpar.get("concept") != null)
							apsEdit.put("concept", concept);
					} else {
						apsEdit.put("concept", concept);
					}
				}

			}
            if (refsrequested) {
                _getReferences(eventID);
			    for (Reference ref : refs) {
				    if (ref.getName().toLowerCase().equals("pod_gallery_thumburl")) {
					    apsEdit.put("gs_thumburl", ref.getValue());
				    }
				    if (ref.getName().toLowerCase().equals("pod_gallery_imageurl")) {
					    apsEdit.put("gs_imageurl", ref.getValue());
				    }
				    else if (ref.getName().toLowerCase().equals("pod_gallery_movieurl")) {
					    apsEdit.put("gs_movieurl", ref.getValue());
				    }
			    }
            }

			String starttime = apsEdit.get("event_starttime");
			if (starttime != null) {
				starttime = starttime.replace(" ", "T");
                int lon, colat, lat;
                if (apsEdit.get("hgc_x")!=null & apsEdit.get("hgc_y")!=null) {
                    lon = (int) Double.parseDouble(apsEdit.get("hgc_x"));
                    if (lon < 0) lon += 360;
                    lat = (int) Double.parseDouble(apsEdit.get("hgc_y"));
                    colat = 90 - lat;
                    String lonStr = "" + lon;
                    String colatStr = "" + colat;
                    while(lonStr.length() < 3) {
                        lonStr = "0" + lonStr;
                    }
                    while(colatStr.length() < 3) {
                        colatStr = "0" + colatStr;
                    }

                    String SOL = "SOL"+starttime+"L"+lonStr+"C"+colatStr;
                    apsEdit.put("SOL_standard",SOL);
                }
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return apsEdit;
	}

	public Collection<Edge> getEdges(int eventID) throws IOException {
		Collection<Edge> edges = new ArrayList<Edge>();
		try (Statement stmt = conn.createStatement()) {
			String query="SELECT id1, id2, vet.name, strength, username, time "+
			"FROM voevents_edges AS ve, voevents_edge_types AS vet "+
			"WHERE ve.type=vet.id AND (id1 ="+eventID+" OR id2 = "+eventID+")";
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				Clause c = new Clause();
				c.add(new Clause("voevents_general.event_id","=",Integer.toString(rs.getInt(1)),"integer"));
				VoeVector link1 = simpleSearch(c,"**").iterator().next();
				c = new Clause();
				c.add(new Clause("voevents_general.event_id","=",Integer.toString(rs.getInt(2)),"integer"));
				VoeVector link2 = simpleSearch(c,"**").iterator().next();
				edges.add(new Edge(link1,link2, rs.getString(3), rs.getDouble(4), rs.getString(5),FlexibleDateParser.parse(rs.getString(6))));
			}
			return edges;
		} catch (SQLException sqe) {
			log.error("SQL server gave an error while getting details map for event id = "+eventID,sqe);
			throw new IOException("SQL server gave an error while getting details map for event id = "+eventID+": "+sqe.getMessage());
		}
	}

    public Collection<Edge> getEdges(String eventIvorn, int rev) throws IOException {
        int event_id = getIDFromIvorn(eventIvorn, rev);
		if (event_id == -1)
            return new ArrayList<Edge>();
        else
            return getEdges(event_id);
    }
    
    public Collection<Revision> getRevisions(String eventIvorn) throws IOException {
        Collection<Revision> revisions = new ArrayList<Revision>();
        String query = "SELECT kb_archivist, revision, kb_archivdate FROM voevents_general WHERE kb_archivid = ? ORDER by revision DESC";
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, eventIvorn);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
                revisions.add(new Revision(rs.getString(1),eventIvorn,rs.getInt(2),rs.getDate(3)));
            return revisions;
        } catch (SQLException sqe) {
            log.error("SQL server gave an error while getting revisions for event ivorn = "+eventIvorn+": "+sqe.getMessage());
            throw new IOException("SQL server gave an error while getting revisions for event ivorn = "+eventIvorn+": "+sqe.getMessage());
        }
    }
		
	
	/**
	 * Convert an event type name to its ID using the database function eventtype2id.
	 * @param s The event type name
	 * @return The event type ID, or 0 if it cannot be found
	 */
	public int eventType2Id(String s) {
		String query = "SELECT eventtype2id(?)";
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			stmt.setString(1, s);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			return rs.getInt(1);
		} catch (SQLException e) {
			return 0;
		}
	}
	
	
	/**
	 * Converts geometry from the binary WKB format to ASCII according to the SQL method st_astext
	 * @param geom The binary WKB geometry format to convert
	 * @return The ASCII representation of that geometry, or null on error
	 * @throws IOException
	 */
	public String geomToText(String geom) throws IOException {
		try (Statement stmt = conn.createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT st_astext('"+geom+"')");
			if (rs.next())
				return rs.getString(1);
			else
				throw new SQLException("Error parsing geometry text");
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Converts geometry from ASCII to the binary WKB format according to the SQL method ST_GeomFromText
	 * @param geom The ASCII representation of the geometry
	 * @return The binary WKB geometry format, or null on error
	 * @throws IOException
	 */
	public String geomFromText(String geom) throws IOException {
		try (Statement stmt = conn.createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT ST_GeomFromText('"+geom+"')");
			if (rs.next())
				return rs.getString(1);
			else
				throw new SQLException("Error parsing geometry text");
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Init the SQL server connection
	 * @throws Exception If it cannot connect to the appropriate database instance.
	 */
	public void initSQLConn() throws Exception { 
		try {
            this.conn = Constants.initializeDBConnection();
		} catch (Exception e) {
			log.error("Error while connecting to database.",e);
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Get the SQL connection currently used to connecting to the server.
	 * @return The SQL connection currently used to connecting to the server.
	 */
	public Connection getSQLConn() {
		return this.conn;
	}
	
	/**
	 * Read the spec file of the database.
	 */
	public void initSpecFile() throws IOException {
		sfr = Constants.getSpecFileReader();
	}


	private static String quoteIdentifier(String name) {
		String[] parts = name.toLowerCase().split("\\.", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append('.');
			sb.append('"').append(parts[i].trim().replace("\"", "\"\"")).append('"');
		}
		return sb.toString();
	}

	private String format(int type, String val) {
		if (val == null)
			return null;
		if (val.equals(""))
			return "";
		switch (type) {
		case Types.TIMESTAMP: 
			return sdf.format(FlexibleDateParser.parse(val));

		case Types.BIT: 
			if (val.equalsIgnoreCase("f"))
				return "false";
			else if (val.equalsIgnoreCase("t"))
				return "true";
		}
		return val;

	}
	/**
	 * Returns a list of orbit positions from the HEE coordinates table for a 
	 * particular set of dates.
	 * @param	times	Set of Java dates to get orbit positions for.
	 * @return A list of struct OrbitPositionStruct
	 */
	public List <OrbitPositionStruct> getOrbitPositions(Set<Date> times) throws SQLException {
		ArrayList <OrbitPositionStruct> resultList = new ArrayList <OrbitPositionStruct> ();
		PreparedStatement ps = conn.prepareStatement("select * from hee_positions_horizons where date = ?");
		for(Date d : times) {
			ps.setTimestamp(1, new Timestamp(d.getTime()));
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				OrbitPositionStruct oneRow = new OrbitPositionStruct();
				oneRow.timeStr = rs.getString("date");

				oneRow.bodyName = rs.getString("name");
				oneRow.heeX_AU = rs.getDouble("hee_x");
				oneRow.heeY_AU = rs.getDouble("hee_y");
				oneRow.heeZ_AU = rs.getDouble("hee_z");
				// AU to solar radii
				oneRow.heeX_RSun = oneRow.heeX_AU * HeliosphericCoordContainer.RSUN_PER_AU;
				oneRow.heeY_RSun = oneRow.heeY_AU * HeliosphericCoordContainer.RSUN_PER_AU;
				oneRow.heeZ_RSun = oneRow.heeZ_AU * HeliosphericCoordContainer.RSUN_PER_AU;
				
				resultList.add(oneRow);
			}
			rs.close();
		}
		ps.close();
		
		return(resultList);
	}
	
	
	public static void main(String [] args) throws Exception {
		Connection theConn = Constants.initializeDBConnection();
		HPKBSearcher hpkbs = new HPKBSearcher(theConn);
		Map<String,String> mapstring = new HashMap<String,String>();
		mapstring.put("hpc_x", "");
		Map<String,String> m = hpkbs.getDetailsMap(874892,0,mapstring);
		for (String key : m.keySet())
			System.out.println(key + ": "+m.get(key));
	}
	
}
