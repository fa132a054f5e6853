/*
 * Brings a PostgreSQL/PostGIS schema in line with the event attributes that the spec file defines.
 * update builds the attribute lists, then either creates each table or adds the columns it is
 * missing. Each CREATE TABLE runs at once, while geometry columns, indexes, inserts and the helper
 * function are appended to cmdQueue. After every table has been handled, the queued commands run
 * in insertion order, so each table exists before the statements that depend on it. A failing
 * statement is printed and skipped, and the run continues.
 */
package com.telrevia.heliokb.util.sync;

import com.telrevia.heliokb.util.Attribute;
import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.SQLTypes;
import com.telrevia.heliokb.util.SpecFileReader;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Updates the database schema to be in sync with the VOEvent spec file.
 */
public class DBUpdater {
    /**
     * Deferred SQL, executed at the end of update. Iterating the queue does not drain it, so its
     * entries remain after they run.
     */
    private Queue<String> cmdQueue = new LinkedList<String>();
    private String sqlURL, sqlUser, sqlPass;
    private Connection conn;
    private SpecFileReader sfr;
    // From the general section of the spec file
    private Collection<Attribute> generalRequired, generalOptional;
    // If true, no changes will be made to the database
    private boolean DRYRUN = false;
    
    /**
     * Opens the connection and loads the spec file straight away, so a failure in either surfaces
     * here. The connection comes from Constants; the url, user and pass arguments are only stored.
     */
    public DBUpdater(String url, String user, String pass) throws IOException {
        this.sqlURL = url;
        this.sqlUser = user;
        this.sqlPass = pass;
        initConnection();
        initSpecFileReader();
    }
    
    public void initConnection() throws IOException {
	conn = Constants.initializeDBConnection();
    }
    
    public void initSpecFileReader() throws IOException {
        try { 
            sfr = Constants.getSpecFileReader();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as an IOException that carries only the message; the
            // original stack trace has already been printed.
            throw new IOException(e.getMessage());
        }
    }
    
    public boolean tableExists(String tbl) {
        boolean found = false;
        try {
            Statement stmt = conn.createStatement();
            // Lists every base table in the public schema, and the loop stops at the first exact,
            // case-sensitive match. Callers therefore pass lower-case names, since PostgreSQL
            // stores unquoted identifiers in lower case.
            String query = "SELECT table_name FROM information_schema.tables WHERE table_schema='public' AND table_type='BASE TABLE'";
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                if (rs.getString(1).equals(tbl)) {
                    found = true;
                    break;
                }
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            // A query failure is printed and the method reports the table as absent.
            e.printStackTrace();
        }
    
        System.out.println("Table named " + tbl + " exists? " + found);
        return found;
    }
    
    public boolean columnExists(String tbl, String colname) {
        String q = "select * from information_schema.columns where table_name = ? and column_name = ?";
        boolean found = false;
        try {
            PreparedStatement stmt = conn.prepareStatement(q);
            // Both names are lower-cased to match how PostgreSQL stores unquoted identifiers. The
            // query does not filter by schema, so a column with the same name in any schema counts
            // as present. A SQLException leaves the result false.
            stmt.setString(1, tbl.toLowerCase());
            stmt.setString(2, colname.toLowerCase());
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                found = true;
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return found;
    }
    
    /**
     * Queues column additions and indexes for non-geometry attributes missing from the table.
     */
    public void syncVOEventsTable(String tbl, Collection<Attribute> required,
				  Collection<Attribute> optional) {
	// The two loops differ only in the last typeToSQLType argument: true for required attributes,
	// false for optional ones. Geometry attributes are skipped, so this path never adds point or
	// polygon columns. For example, a missing FRM_Name on voevents_ar queues "alter table
	// voevents_ar add column frm_name ..." followed by "CREATE INDEX voevents_ar_frm_name ON
	// voevents_ar (frm_name)".
	for (Attribute attr : required) {
	    if (!columnExists(tbl, attr.getName()) &&
		!SQLTypes.isGeomColumn(attr.getType())) {
		cmdQueue.offer("alter table " + tbl + " add column " +
			       attr.getName().toLowerCase() + " " +
			       SQLTypes.typeToSQLType(attr.getName(), attr.getType(), true));
		cmdQueue.offer("CREATE INDEX " + tbl + "_" +
			       attr.getName().toLowerCase() + " ON " + tbl + " (" +
			       attr.getName().toLowerCase() + ")");
	    }
	}
	for (Attribute attr : optional) {
	    if (!columnExists(tbl, attr.getName()) &&
		!SQLTypes.isGeomColumn(attr.getType())) {
		cmdQueue.offer("alter table " + tbl + " add column " +
			       attr.getName().toLowerCase() + " " +
			       SQLTypes.typeToSQLType(attr.getName(), attr.getType(), false));
		cmdQueue.offer("CREATE INDEX " + tbl + "_" +
			       attr.getName().toLowerCase() + " ON " + tbl + " (" +
			       attr.getName().toLowerCase() + ")");
	    }
	}
    }
    
    /**
     * Creates the table immediately and queues geometry columns and indexes.
     */
    public void createVOEventsTable(String tbl, Collection<Attribute> required,
            Collection<Attribute> optional) {
        // Collects "name type" pairs for the non-geometry columns; geometry columns are added
        // afterwards through queued commands.
        String query = "";
        
        // use geometry fields if the field is a point/polygon, otherwise use regular fields
        for (Attribute attr : required) {
            if (SQLTypes.isGeomColumn(attr.getType())) {
                // AddGeometryColumn needs an existing table, so it is queued with SRID -1 and 2
                // dimensions rather than run now.
                cmdQueue.offer("SELECT AddGeometryColumn('" + 
                        tbl + "', '" + attr.getName().toLowerCase() + "', -1, '" + 
                        SQLTypes.typeToSQLType(null, attr.getType(), false) + "', 2)");
            } else { 
                // A comma goes in only once the list is non-empty. For example, attributes a and b
                // give "a T1, b T2".
                if(query.length() > 0) {
                    query += ", " + attr.getName() + " " + 
                    SQLTypes.typeToSQLType(attr.getName(), attr.getType(), true);
                } else {
                    query += attr.getName() + " " + SQLTypes.typeToSQLType(attr.getName(), attr.getType(), true);
                }
            }
        }
        
        for (Attribute attr : optional) {
            if (SQLTypes.isGeomColumn(attr.getType())) {
                cmdQueue.offer("SELECT AddGeometryColumn('" + 
                        tbl + "', '" + attr.getName().toLowerCase() + "', -1, '" + 
                        SQLTypes.typeToSQLType(null, attr.getType(), false) + "', 2)");
            } else { 
                if(query.length() > 0) {
                    query += ", " + attr.getName() + " " + 
                    SQLTypes.typeToSQLType(attr.getName(), attr.getType(), false);
                } else {
                    query += attr.getName() + " " + 
                    SQLTypes.typeToSQLType(attr.getName(), attr.getType(), false);
                }
            }
        }

            // Column names go in with their original case and unquoted, so PostgreSQL folds them
            // to lower case. If every attribute is geometry, the result is "CREATE TABLE t ()".
            query = "CREATE TABLE " + tbl + " ("
                + query + ")";
	// This statement runs immediately and is not queued. If it fails, the error is printed, and
	// the queued geometry and index commands still run later.
	try {
	    System.out.println(query);
            if (!DRYRUN) {
                Statement stmt = conn.createStatement();
                
                stmt.execute(query);
                stmt.close();
            }
	} catch (SQLException e) {
	    e.printStackTrace();
	}
        
        // create column-specific indexes
        for (Attribute attr : required) {
            // Geometry columns get a GIST index with the suffix _idx; every other column gets a
            // default index named tbl_column.
            if (SQLTypes.isGeomColumn(attr.getType())) {
                cmdQueue.offer("CREATE INDEX " + tbl +
                           "_" + attr.getName().toLowerCase() + "_idx" + 
                           " ON " + tbl + 
                           " USING GIST (" + attr.getName().toLowerCase() + ")");
            } else {
                cmdQueue.offer("CREATE INDEX " + tbl +
                           "_" + attr.getName().toLowerCase() + 
                           " ON " + tbl + " (" + attr.getName() + ")");
            }
        }
        
        for (Attribute attr : optional) {
            if (SQLTypes.isGeomColumn(attr.getType())) {
                cmdQueue.offer("CREATE INDEX " + tbl +
                           "_" + attr.getName().toLowerCase() + "_idx" + 
                           " ON " + tbl + " USING GIST (" + attr.getName().toLowerCase() + ")");
            } else {
            cmdQueue.offer("CREATE INDEX " + tbl +
                    "_" + attr.getName().toLowerCase() + 
                    " ON " + tbl + " (" + attr.getName() + ")");
            }
        }
	System.out.println(query);
    }

    /**
     * Brings the general, types and per-event-type tables in line with the spec file,
     * then runs the queued SQL commands.
     */
    public void update() {
	// The "00" section holds the attributes shared by all event types. The additions below go into
	// the collections that sfr returns.
	generalRequired = sfr.getRequiredFor("00");
	generalOptional = sfr.getOptionalFor("00");

	// These add the system id and the coordinate and bounding-box geometries: the HPC and HRC
	// pairs as required, the HGS and HGC pairs as optional.
	generalRequired.add(new Attribute("Event_ID", "id"));
	generalRequired.add(new Attribute("HPC_COORD", "point"));
	generalRequired.add(new Attribute("HPC_BBOX", "polygon"));
	generalOptional.add(new Attribute("HGS_COORD", "point"));
	generalOptional.add(new Attribute("HGS_BBOX", "polygon"));
	generalOptional.add(new Attribute("HGC_COORD", "point"));
	generalOptional.add(new Attribute("HGC_BBOX", "polygon"));
	generalRequired.add(new Attribute("HRC_COORD", "point"));
	generalRequired.add(new Attribute("HRC_BBOX", "polygon"));
	
	// Add gallery service-related fields
	generalOptional.add(new Attribute("gs_imageurl", "string"));
	generalOptional.add(new Attribute("gs_movieurl", "string"));
	generalOptional.add(new Attribute("gs_thumburl", "string"));
	generalOptional.add(new Attribute("gs_galleryid", "string"));
	
	// Add XML source to general section
	generalOptional.add(new Attribute("xml_source", "text"));
	
	// Switch type of the event_description field to text (unlimited) 
	for(Attribute attr : generalOptional)
	    if(attr.getName().equalsIgnoreCase("event_description"))
		attr.setType("text");
	
	// Add general metadata fields
	generalOptional.add(new Attribute("event_expires", "datetime"));
	// These metadata fields are added after the event_description type change, so that loop does
	// not visit them.
	generalOptional.add(new Attribute("event_importance", "float"));
	generalOptional.add(new Attribute("event_importance_num_ratings", "integer"));
			
	// Add VOEvents general table
	if(!tableExists("voevents_general")) {
	    createVOEventsTable("voevents_general", generalRequired, generalOptional);
            // The unique index is queued behind the AddGeometryColumn for hpc_coord, so that
            // column already exists when the index runs. It is created only alongside a new table;
            // sync does not add it.
            cmdQueue.offer("CREATE UNIQUE INDEX voevents_general_unique_key " +
                    "ON voevents_general (event_type, event_starttime, " +
                    "event_endtime, event_coord1, event_coord2, hpc_coord, frm_contact, " +
		    "frm_name, frm_paramset, frm_url, obs_channelid, " +
		    "obs_instrument, obs_meanwavel, obs_wavelunit, obs_observatory)");
	}
	else
	    syncVOEventsTable("voevents_general", generalRequired, generalOptional);		

	// Add Event types table
	if(!tableExists("voevents_types")) {		
	    // The types table has an id and a name. Its rows are inserted only when the table is
	    // created here, with single quotes doubled to escape the SQL literal; for example, a'b
	    // becomes 'a''b'.
	    Collection<Attribute> types = new ArrayList<Attribute>();
	    types.add(new Attribute("id", "id"));
	    types.add(new Attribute("name", "string"));
	    createVOEventsTable("voevents_types", types, new ArrayList<Attribute>());		
	    for (String type: sfr.getEventTypes()) 
		cmdQueue.offer("INSERT INTO voevents_types (name) VALUES ('"+type.replace("'", "''")+"')");
	}

	// Update eventtype2id SQL function
	cmdQueue.offer("CREATE OR REPLACE FUNCTION eventtype2id (type_name text) RETURNS integer AS $$\n"+
		       "BEGIN RETURN (SELECT id FROM voevents_types WHERE name = type_name); END\n$$ LANGUAGE plpgsql IMMUTABLE");

	ArrayList<String> eventTypes = sfr.getEventTypes();
	System.out.println("There are " + eventTypes.size() + " event types");
	// Each type is upper-cased for the spec-file lookups and lower-cased for the table name; for
	// example, "AR" gives voevents_ar.
	for (int i = 0; i < eventTypes.size(); i++) {
	    String eventType = eventTypes.get(i).toUpperCase();
	    String tblName = "voevents_" + eventTypes.get(i).toLowerCase();
	    // The type whose table name would be voevents_hy is skipped entirely.
	    if(tblName.equals("voevents_hy"))
		continue;

	    System.out.println("Considering table " + tblName);
	    
	    if (!tableExists(tblName)) {
		// Copies the spec lists so that the additions below change only these local lists.
		ArrayList<Attribute> required =
		    new ArrayList<Attribute>(sfr.getRequiredFor(eventType));
		ArrayList<Attribute> optional =
		    new ArrayList<Attribute>(sfr.getOptionalFor(eventType));
		// Add required Event_ID fields autogenerated by the system
		
		ArrayList<Attribute> req_add = new ArrayList<Attribute>();
		ArrayList<Attribute> opt_add = new ArrayList<Attribute>();
		required.add(new Attribute("Event_ID", "reference_id")); // One-to-one map
		// Add N/P pentagons for tables that contain a Bound_ChainCode field
		for(Attribute attr : required)
		    if(attr.equals(new Attribute("Bound_ChainCode", "polygon"))){
			req_add.add(new Attribute("hpc_boundcc", "polygon"));
			req_add.add(new Attribute("hrc_boundcc", "polygon"));
			opt_add.add(new Attribute("hgs_boundcc", "polygon"));
			opt_add.add(new Attribute("hgc_boundcc", "polygon"));
			// Only add on the first encountered Bound_ChainCode
			break;
		    }
		for(Attribute attr : optional)
		    if(attr.equals(new Attribute("Bound_ChainCode", "polygon"))){
			opt_add.add(new Attribute("hpc_boundcc", "polygon"));
			opt_add.add(new Attribute("hrc_boundcc", "polygon"));
			opt_add.add(new Attribute("hgs_boundcc", "polygon"));
			opt_add.add(new Attribute("hgc_boundcc", "polygon"));
			break;
		    }
		required.addAll(req_add);
		optional.addAll(opt_add);

		System.out.println("Creating table " + tblName);
		createVOEventsTable(tblName, required, optional);
	    } else {
		if (tableExists(tblName)) {
		    ArrayList<Attribute> required =
			new ArrayList<Attribute>(sfr.getRequiredFor(eventType));
		    ArrayList<Attribute> optional =
			new ArrayList<Attribute>(sfr.getOptionalFor(eventType));
		    // Existing tables are synced only against the spec attributes, without the Event_ID or
		    // boundcc extras that table creation adds.
		    syncVOEventsTable(tblName, required, optional);
		}
	    }
	}
	
        // Commands run in the order they were queued. The statement is closed in finally, and the
        // catch covers each command separately, so one failure does not stop the rest. In DRYRUN
        // mode the commands are only printed.
        for (String cmd: cmdQueue){
	    try {
                System.out.println("SQL CMD: " + cmd);
                if (!DRYRUN) {
                Statement stmt = conn.createStatement();
                try {
                    stmt.execute(cmd);
                } finally {
                    stmt.close();
                }
            } 	
	    } catch (Exception e) {
		e.printStackTrace();
            }
	}
    }
    
    public void destroy() {
        try {
            // Errors while closing are ignored.
            conn.close();
        } catch (Exception e) {
            // do nothing
        }
    }
    
    public static void main(String[] args) throws Exception { 
        // Runs one update with connection settings from Constants, then closes the connection.
        DBUpdater dbu = new DBUpdater(Constants.getSqlURL(),Constants.sqlUser,Constants.getSqlPassword());
        dbu.update();

        dbu.destroy();
        
    }
}
