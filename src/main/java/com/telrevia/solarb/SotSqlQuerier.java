/*
 * Stores VOEvent observation records and picture-of-the-day (pod) entries in a PostgreSQL database
 * and returns them as HashMaps, VOEvent XML, RSS, podcast or KML text. Query methods open a fresh
 * connection per call, build their SQL and close the connection before returning; row-to-map
 * conversion is shared in mapResults and mapPODResults. The constructor loads the column,
 * field-description and search-alias caches that searching and mapping rely on. addVOEvent ingests
 * one event: it parses times, links it to a planning or utility event, replaces an older copy with
 * the same id, and writes the event and its dependent rows, carrying state between steps in
 * instance fields.
 */
package com.telrevia.solarb;

import com.telrevia.GenUtil;
import com.telrevia.hcrextension.HCRCoordinateUtils;
import com.telrevia.hcriris.IRISAWSSync;
import com.telrevia.heliokb.util.RemapSearchVals;
import com.telrevia.heliokb.util.WebFileReader;
import com.telrevia.pod.GalleryStorage;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.json.XML;
import org.postgresql.util.PSQLException;

/*
 * Queries and updates the VOEvent database: field metadata, connection handling,
 * logging, and lookups or inserts for contacts, telescopes, instruments and groups.
 */
public class SotSqlQuerier implements GalleryStorage {

    /**
     * These five constants double as column names of the field_descriptions table and as keys of
     * each per-field map stored in voeventFields and podFields, so renaming one changes both what
     * the constructor reads and what callers of getVOEventField find.
     */
    public static final String FIELD_NAME = "fieldName";
    public static final String TABLE_NAME = "tableName";
    public static final String HUMAN_NAME = "humanName";
    public static final String SHORT_DESC = "shortDescription";
    public static final String LONG_DESC = "longDescription";
    /**
     * Timestamp pattern for the progress lines printed when debug is true; it is an instance
     * field, so each querier formats with its own copy.
     */
    private SimpleDateFormat debugFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Formats with no decimals, rounding to the nearest whole number: 12.6 becomes "13" and -3.4
     * becomes "-3". mapResults, getObservationParams and searchEvents all use it, so every xCen,
     * yCen, xFov and yFov they return is a whole-number string.
     */
    private DecimalFormat arcsecFormat = new DecimalFormat("###");
    /**
     * Keeps up to three decimals and drops trailing zeros: 2.34567 becomes "2.346" and 5.0 becomes
     * "5". searchEvents applies it to minCadence and maxCadence.
     */
    private DecimalFormat cadenceFormat = new DecimalFormat("###.###");
    /**
     * When true, addGalleryEvent and addVOEvent print timestamped progress lines to standard
     * output.
     */
    private boolean debug = false;
    /**
     * Keys of the per-column maps built in the constructor: DESCRIBE_TYPE holds the JDBC type
     * name, FAMILY one of the four family codes below, SEARCH_TERM the alias read from
     * search_terms. FAMILY is also the name of an integer column in search_terms.
     */
    private static final String DESCRIBE_TYPE = "Type";
    private static final String FAMILY = "family";
    private static final String SEARCH_TERM = "aka";
    /**
     * Family codes sort columns into string, integer, real and time kinds; parseSearchTerm picks
     * the SQL form of a search clause from them: LIKE or REGEXP for strings, a numeric comparison
     * or fuzzy range for numbers, a quoted literal for times. Only their being distinct matters to
     * the code here.
     */
    private static final int STRING_FAMILY = 1000;
    private static final int INT_FAMILY = 2000;
    private static final int REAL_FAMILY = 3000;
    private static final int TIME_FAMILY = 4000;
    /**
     * Set by setNoReplace; when true, addVOEvent returns null instead of replacing an event whose
     * id is already stored, even when the incoming copy is newer.
     */
    private boolean noReplace = false;
    /**
     * Prepared lazily on the connection of one addObservationCitation call and reset to null at
     * its end, so each call prepares it again on its own connection.
     */
    private PreparedStatement addCitePsP = null;
    /**
     * Same lifecycle as addCitePsP, for addObservationAnnotation.
     */
    private PreparedStatement annotPsP = null;
    /**
     * Parsed from the incoming event by addVOEvent and then read by getClosestPlanningMatch and
     * observationEvent to build their time windows; these fields pass state between the steps of
     * one ingest.
     */
    private Date startDate = null;
    private Date stopDate = null;
    /**
     * Null when the event has no expires value; addVOEvent binds it to the expires column, where
     * null becomes SQL NULL.
     */
    private Date expireDate = null;
    /**
     * True when the instrument name contains "sot" in any case; planning and utility matching then
     * also filter on progNumber.
     */
    private boolean isSot = false;
    /**
     * Ranking written with the new event row: zero by default, the stored value when an event is
     * superseded, and 2 once copyPlanningEventFields has copied fields from a planning event.
     */
    private float ranking = 0f;
    /**
     * Key of the planning event whose fields copyPlanningEventFields copied most recently.
     */
    private int planEventKey = -1;
    /**
     * Supersede state for one addVOEvent call: supercedes turns true when a stored event with the
     * same id is older than the incoming one; oldEventKey then names the rows to delete and
     * re-point, and supercedeCount is the stored count plus one.
     */
    private boolean supercedes = false;
    private String oldEventId = null;
    private int oldEventKey = -1;
    private int supercedeCount = 0;
    /**
     * Carried over from the superseded row so replacing an event keeps its rating count and views;
     * reset to zero at the start of each ingest.
     */
    private int numRatings = 0;
    private int viewCount = 0;
    /**
     * Insert statements prepared afresh at the start of every addVOEvent call on that call's
     * connection; they are only valid until that connection closes at the end of the call.
     */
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
    public static SimpleDateFormat df8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static SimpleDateFormat dateFormat = null;
    public static SimpleDateFormat ddMmYyyyFormat = null;
    public static SimpleDateFormat ddMmYyFormat = null;
    public static SimpleDateFormat tFormat = null;
    public static final String VOEVENTS = "voevents";
    public static final String CONTACTS = "contacts";
    public static final String INSTS = "instruments";
    public static final String TELES = "telescopes";
    public static final String KEY = "\"eventKey\"";
    public static final String ID = "\"eventId\"";
    public static final String ID_GET = "eventId";
    public static final String KEY_GET = "eventKey";
    public static final String STARTTIME = "\"startTime\"";
    public static final String STOPTIME = "\"stopTime\"";
    public static final String GROUPID = "\"groupId\"";
    public static final String CITEDID = "\"citedVOEventId\"";
    public static final String CITINGID = "\"citingVOEventId\"";
    public static final String STARTTIME_GET = "startTime";
    public static final String STOPTIME_GET = "stopTime";
    public static final String GROUPID_GET = "groupId";
    public static final String CITEDID_GET = "citedVOEventId";
    public static final String CITINGID_GET = "citingVOEventId";
    public static final String RANKING = "ranking";
    public static final String NUM_RATINGS = "\"numRatings\"";
    public static final String NUM_RATINGS_GET = "numRatings";
    public static final int MAX_EVENT_LENGTH_DAYS = 7;
    public static final long MAX_EVENT_LENGTH_MILLIS = 604800000L;

    private class BoundStatement {

        public String queryStr = null;
        public Statement stmt = null;
        public ResultSet results = null;
        public Connection bsConn;

        BoundStatement(Connection conn, String sql) throws Exception {
            results = null;
            queryStr = sql;
            stmt = conn.createStatement();
            bsConn = conn;
        }

        public ResultSet executeQuery(int retryCount) throws Exception {
            boolean transactionCompleted = false;
            do {
                try {
                    results = null;  // to ensure a clean start
                    log("executeQuery(queryStr='" + queryStr + "', retryCount=" + retryCount + "): calling executeQuery()");
                    results = stmt.executeQuery(queryStr);
                    log("executeQuery(queryStr='" + queryStr + "', retryCount=" + retryCount + "): calling theConn.commit()");
                    transactionCompleted = true;
                } catch (SQLException sqlEx) {
                    String sqlState = sqlEx.getSQLState();
                    log("SQLException caught in executeQuery('" + queryStr + "'): e=" + sqlEx + " and sqlState = " + sqlState);

                    if ("08S01".equals(sqlState) || "40001".equals(sqlState)) {
                        // retry
                        retryCount = retryCount - 1;
                    } else {
                        // forces exit - not a concurrency error
                        retryCount = 0;
                    }
                } catch (Exception e) {
                    log("NON-SQL Exception caught in executeQuery('" + queryStr + "'): e=" + e);
                } finally {
                    if (!transactionCompleted) {
                        // one more attempt, on a fresh connection if the old one is gone
                        try {
                            if (bsConn.isClosed() || bsConn == null) {
                                bsConn = getConn();
                                log("executeUpdate(): NEW ConnectionBoundStatement=" + this.bsConn);
                            }
                            stmt = bsConn.createStatement();
                            results = stmt.executeQuery(queryStr);
                            transactionCompleted = true;
                        } catch (SQLException sqlEx) {
                            throw sqlEx;
                        }
                    }
                }
            } while (!transactionCompleted && retryCount > 0);

            return results;

        }

        public ResultSet executeQuery() throws Exception {
            return executeQuery(5);
        }

        public void close() throws Exception {
            if (results != null) {
                results.close();
                results = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        }
    }
    private HashMap voeventFields = null;
    private HashMap podFields = null;
    public static final boolean PERSISTENT_CONN = false;
    private static final boolean RESTRICT_OVERLAP_WINDOWS = true;
    private static Connection thePConn = null;
    private Logger theLog = null;
    private HashMap fieldInfo = null;
    private Random random = null;
    private HashMap searchTerms = null;

    public SotSqlQuerier() throws Exception {
        random = new Random();
        Connection tempConn = getConn();
        fieldInfo = new HashMap();
        String fieldName;
        ResultSet prs;
        DatabaseMetaData dmd = tempConn.getMetaData();
        ResultSet rs = null;
        BoundStatement stmt = null;
        BoundStatement pstmt = null;
        prs = dmd.getColumns(null, null, VOEVENTS, null);

        while (prs.next()) {
            fieldName = prs.getString("COLUMN_NAME");
            HashMap info = new HashMap();
            info.put(FIELD_NAME, fieldName);
            String fieldType = prs.getString("TYPE_NAME");
            info.put(DESCRIBE_TYPE, fieldType);
            if (fieldType.startsWith("varchar")) {
                info.put(FAMILY, new Integer(STRING_FAMILY));
            } else if (fieldType.startsWith("int4")) {
                info.put(FAMILY, new Integer(INT_FAMILY));
            } else if (fieldType.startsWith("float8")) {
                info.put(FAMILY, new Integer(REAL_FAMILY));
            } else if (fieldType.startsWith("long")) {
                info.put(FAMILY, new Integer(INT_FAMILY));
            } else if (fieldType.startsWith("serial")) {
                info.put(FAMILY, new Integer(INT_FAMILY));
            } else if (fieldType.startsWith("double")) {
                info.put(FAMILY, new Integer(REAL_FAMILY));
            } else if (fieldType.startsWith("date")) {
                info.put(FAMILY, new Integer(TIME_FAMILY));
            } else if (fieldType.startsWith("timestamp")) {
                info.put(FAMILY, new Integer(TIME_FAMILY));
            } else if (fieldType.startsWith("char")) {
                info.put(FAMILY, new Integer(STRING_FAMILY));
            } else if (fieldType.startsWith("blob")) {
                info.put(FAMILY, new Integer(STRING_FAMILY));
            } else if (fieldType.startsWith("text")) {
                info.put(FAMILY, new Integer(STRING_FAMILY));
            } else if (fieldType.startsWith("mediumblob")) {
                info.put(FAMILY, new Integer(STRING_FAMILY));
            } else if (fieldType.startsWith("mediumtext")) {
                info.put(FAMILY, new Integer(STRING_FAMILY));
            } else if (fieldType.startsWith("longblob")) {
                info.put(FAMILY, new Integer(STRING_FAMILY));
            } else if (fieldType.startsWith("longtext")) {
                info.put(FAMILY, new Integer(STRING_FAMILY));
            }
            fieldInfo.put(fieldName.toLowerCase(), info);
        }
        prs.close();

        voeventFields = new HashMap();

        pstmt = new BoundStatement(tempConn, "SELECT * FROM field_descriptions"
                + " WHERE \"" + TABLE_NAME + "\" = '" + VOEVENTS + "';");
        prs = pstmt.executeQuery();
        while (prs.next()) {
            HashMap fieldMap = new HashMap();
            fieldName = prs.getString(FIELD_NAME);
            fieldMap.put(FIELD_NAME, fieldName);
            fieldMap.put(TABLE_NAME, prs.getString(TABLE_NAME));
            fieldMap.put(HUMAN_NAME, prs.getString(HUMAN_NAME));
            fieldMap.put(SHORT_DESC, prs.getString(SHORT_DESC));
            fieldMap.put(LONG_DESC, prs.getString(LONG_DESC));
            voeventFields.put(fieldName, fieldMap);
        }
        prs.close();
        pstmt.close();

        podFields = new HashMap();

        pstmt = new BoundStatement(tempConn, "SELECT * FROM field_descriptions"
                + " WHERE \"" + TABLE_NAME + "\" = 'pod';");
        prs = pstmt.executeQuery();
        while (prs.next()) {
            HashMap fieldMap = new HashMap();
            fieldName = prs.getString(FIELD_NAME);
            fieldMap.put(FIELD_NAME, fieldName);
            fieldMap.put(TABLE_NAME, prs.getString(TABLE_NAME));
            fieldMap.put(HUMAN_NAME, prs.getString(HUMAN_NAME));
            fieldMap.put(SHORT_DESC, prs.getString(SHORT_DESC));
            fieldMap.put(LONG_DESC, prs.getString(LONG_DESC));
            podFields.put(fieldName, fieldMap);
        }
        prs.close();
        pstmt.close();

        // get the list of search terms
        searchTerms = new HashMap();
        stmt = new BoundStatement(tempConn, "SELECT * FROM search_terms;");
        rs = stmt.executeQuery();
        while (rs.next()) {
            HashMap term = new HashMap();
            term.put(SEARCH_TERM, rs.getString(SEARCH_TERM));
            term.put(FIELD_NAME, rs.getString(FIELD_NAME));
            term.put(TABLE_NAME, rs.getString(TABLE_NAME));
            term.put(FAMILY, new Integer(rs.getInt(FAMILY)));
            String aka = rs.getString(SEARCH_TERM);
            searchTerms.put(aka == null ? null : aka.toLowerCase(), term);
        }
        rs.close();
        stmt.close();
        tempConn.close();
    }

    /*
     *  Method:         getConn()
     *  Input:          none
     *  Output:         Connection, or a SQLException
     *  Main function:  Gets a new connection from HCRConsts.
     */
    private Connection getConn() throws SQLException {
        return HCRConsts.connectHCR();
    }

    /*
     *  Method:         newPersistentConnection
     *  Purpose:        To (re)create the persistent connection at thePConn
     *                  member variable.
     */
    private void newPersistentConnection() throws SQLException {
        try {
            thePConn = HCRConsts.connectHCR();
            thePConn.setAutoCommit(true);

        } catch (Exception e) {
            log("Error in createNewConnection");
            logException(e);
            throw new SQLException(e);
        }
    }

    /*
     *  Method:         checkPersistentConn()
     *  Purpose:        To ensure that the connection is valid before a PreparedStatement or Update uses it.
     *                  If invalid, recreate the database connection
     */
    public void checkPersistentConn() throws SQLException {
        log("checking DB: begin");
        if (thePConn == null || thePConn.isClosed()) {
            if (thePConn == null) {
                log("conn null, doing 1st create");
            } else {
                log("conn closed, doing 1st create");
            }
            newPersistentConnection();
        }
        ResultSet rs = null;
        try {
            log("checking DB: persistent connection case");
            Statement tstmt = thePConn.createStatement();
            tstmt.setQueryTimeout(5);
            log("checking DB: stmt made with timeout");
            rs = tstmt.executeQuery("SELECT 1");
            log("checking DB: dummy RS returned");
            rs.close();
            tstmt.close();
            log("database check OK");
        } catch (SQLException e) {
            log("caught exception on SELECT-1; " + e.getMessage());
            // re-create connection
            try {
                thePConn.close();
                log("closeout of connection worked");
            } catch (Exception ex) {
                log("another exception trying to close conn: " + ex.getMessage());
            }
            thePConn = null;
        }
        if (thePConn == null || thePConn.isClosed()) {
            thePConn = HCRConsts.connectHCR();
            log("executeUpdate(): NEW ConnectionCheckDatabase=" + thePConn + ", calling thePConn.setAutoCommit(true)");
            thePConn.setAutoCommit(true);
        }
    }

    /** static public accessors *************************************************/
    public static Object hashGet(HashMap h, String key, String alternate) {
        if (h.containsKey(key)) {
            return h.get(key);
        } else {
            return alternate;
        }
    }

    public static Object hashGet(HashMap h, String key) {
        return hashGet(h, key, null);
    }

    /** internal utility methods ***********************************************/

    /*
     *  Method:         log()
     *  Inputs:         String 'message' to log
     *  Outputs:        none
     *  Purpose:        Utility method for logging.
     *
     *  Notes:          If member variable 'theLog' is defined, use that to output the string;
     *                  if not defined, just print it to the console
     */
    private void log(String message) {
        if (theLog != null) {
            theLog.info(message);
        } else {
            System.out.println(message);
        }
    }

    private void logException(Exception e) {
        if (theLog != null) {
            theLog.error("SotSqlQuerier error", e);
        } else {
            e.printStackTrace();
        }
    }

    public void setLogger(Logger logger) {
        theLog = logger;
    }

    /*
     *  Method:             getOrAddContactId()
     *  Inputs:             contact details; only name, institution and emailAddr are stored
     *  Outputs:            int 'contactId' - the database ID of the matching or new contact record
     *  Main function:      Find a contact by name, adding it if missing
     *
     */
    public int getOrAddContactId(String eventId, String name,
            String institution, String emailAddr, String url,
            String address, String telephone) throws Exception {
        Connection tempConn = getConn();
        int numMatches, idx;
        int contactId = 0;
        PreparedStatement pstmt;
        ResultSet prs;
        PreparedStatement contactPsP;

        contactId = 0;
        contactPsP = tempConn.prepareStatement("INSERT INTO \"" + CONTACTS + "\""
                + " (\"contactName\", \"contactInstitution\", \"contactUri\", "
                + "\"contactAddress\", \"contactTelephone\", \"contactEmail\", "
                + "\"timeAdded\")"
                + " VALUES (?, ?, ?, ?, ?, ?, NOW());");

        idx = 1;

        // is the contact already in the database?
        pstmt = tempConn.prepareStatement("SELECT COUNT(*) FROM \"" + CONTACTS + "\""
                + " WHERE \"contactName\" LIKE ?;");
        pstmt.setString(1, "%" + String.valueOf(name) + "%");
        prs = pstmt.executeQuery();
        prs.next();
        numMatches = prs.getInt("COUNT");
        pstmt.close();

        // NO = add the contact
        if (numMatches <= 0) {
            idx = 1;
            contactPsP.setString(idx++, name);
            contactPsP.setString(idx++, institution);
            contactPsP.setString(idx++, null);
            contactPsP.setString(idx++, null);
            contactPsP.setString(idx++, null);
            contactPsP.setString(idx++, emailAddr);
            contactPsP.executeUpdate();  // new record added
        }

        // retrieve the contactId
        pstmt = tempConn.prepareStatement("SELECT \"contactId\" FROM \"" + CONTACTS + "\""
                + " where \"contactName\" LIKE ?;");
        pstmt.setString(1, "%" + String.valueOf(name) + "%");
        prs = pstmt.executeQuery();
        prs.next();
        contactId = prs.getInt("contactId");
        pstmt.close();
        tempConn.close();
        return contactId;
    }

    /*
     *  Method:             getOrAddTelescopeId()
     *  Inputs:             String 'telescopeName'
     *  Outputs:            int 'id' - the database ID of the matching or new telescope record
     *  Main function:      Find a telescope by name, adding it if missing
     *
     */
    public int getOrAddTelescopeId(String eventId, String telescopeName) throws Exception {
        Connection tempConn = getConn();
        int numMatches, id;
        PreparedStatement pstmt;
        ResultSet prs;
        id = 0;

        // is the telescope already in the database?
        pstmt = tempConn.prepareStatement("SELECT COUNT(*) FROM " + TELES
                + " WHERE \"telescopeName\" LIKE ?;");
        pstmt.setString(1, "%" + String.valueOf(telescopeName) + "%");
        prs = pstmt.executeQuery();
        prs.next();
        numMatches = prs.getInt("COUNT");
        pstmt.close();

        // NO = add the telescope
        if (numMatches <= 0) {
            PreparedStatement contactPs;
            contactPs = tempConn.prepareStatement("INSERT INTO " + TELES
                    + " (\"telescopeName\", \"dateAdded\")"
                    + " VALUES (?, NOW());");
            int idx = 1;
            contactPs.setString(idx++, telescopeName);
            contactPs.executeUpdate();  // new record added
        }

        // retrieve the telescopeId
        pstmt = tempConn.prepareStatement("SELECT \"telescopeId\" FROM " + TELES
                + " WHERE \"telescopeName\" LIKE ?;");
        pstmt.setString(1, "%" + String.valueOf(telescopeName) + "%");
        prs = pstmt.executeQuery();
        prs.next();
        id = prs.getInt("telescopeId");
        pstmt.close();
        tempConn.close();
        return id;
    }

    /*
     *  Method:             getOrAddInstrumentId()
     *  Inputs:             String 'instrumentName'
     *  Outputs:            int 'id' - the database ID of the matching or new instrument record
     *  Main function:      Find an instrument by name, adding it if missing
     *
     */
    public int getOrAddInstrumentId(String eventId, String instrumentName) throws Exception {
        Connection tempConn = getConn();
        int numMatches, id;
        PreparedStatement pstmt;
        ResultSet prs;
        id = 0;

        // is the instrument already in the database?
        pstmt = tempConn.prepareStatement("SELECT COUNT(*) FROM \"" + INSTS + "\""
                + " WHERE \"instrumentName\" LIKE ?;");
        pstmt.setString(1, "%" + String.valueOf(instrumentName) + "%");
        prs = pstmt.executeQuery();
        prs.next();
        numMatches = prs.getInt("COUNT");
        pstmt.close();

        // NO = add the instrument
        if (numMatches <= 0) {
            PreparedStatement contactPs;
            contactPs = tempConn.prepareStatement("INSERT INTO \"" + INSTS + "\""
                    + " (\"instrumentName\", \"dateAdded\")"
                    + " VALUES (?, NOW());");
            int idx = 1;
            contactPs.setString(idx++, instrumentName);
            contactPs.executeUpdate();  // new record added
        }

        // retrieve the instrumentId
        pstmt = tempConn.prepareStatement("SELECT \"instrumentId\" FROM \"" + INSTS + "\""
                + " WHERE \"instrumentName\" LIKE ?;");
        pstmt.setString(1, "%" + String.valueOf(instrumentName) + "%");
        prs = pstmt.executeQuery();
        prs.next();
        id = prs.getInt("instrumentId");
        pstmt.close();
        tempConn.close();
        return id;
    }

    /*
     *  Method:         getEventKey()
     *  Inputs:         String 'eventId'
     *  Outputs:        eventKey - if unique key is found
     *                  -1 if no key is found
     *                  Exception if more than one record found
     *  Main function:  Gets the unique integer eventKey associated with an eventId.
     *                  This method opens a connection and closes it at the end of the call.
     *
     */
    private int getEventKey(String eventId) throws Exception {
        Connection tempConn = getConn();
        int eventKey = -1;
        PreparedStatement pstmt;
        ResultSet prs;
        String queryStr = new String(
                "SELECT \"eventKey\" FROM " + VOEVENTS + " WHERE \"eventId\" = ?;");
        pstmt = tempConn.prepareStatement(queryStr);
        pstmt.setString(1, String.valueOf(eventId));
        prs = pstmt.executeQuery();
        int count = 0;
        while (prs.next()) {
            if (++count > 1) {
                throw new Exception("More than one VOEvent record found matching eventId='" + eventId + "'");
            }
            eventKey = prs.getInt("eventKey");
        }
        pstmt.close();
        tempConn.close();
        return eventKey;
    }

    // accessor to return field descriptions
    public HashMap getVOEventFields() {
        return voeventFields;
    }

    // accessor to return one field description
    public HashMap getVOEventField(String fieldName) {
        return (HashMap) voeventFields.get(fieldName);
    }

    /*
     *  Method:         executeUpdate()
     *  Inputs:         PreparedStatement 'ps' to execute
     *  Outputs:        void
     *  Purpose:        Utility method for executing PreparedStatements,
     *                  retrying on connection or serialization failures
     */
    public void executeUpdate(PreparedStatement ps, int retryCount) throws SQLException {
        boolean transactionCompleted = false;
        SQLException lastEx = null;
        do {
            try {
                ps.executeUpdate();
                transactionCompleted = true;  // if executeUpdate() succeeds, exit the do loop
            } catch (SQLException sqlEx) {
                logException(sqlEx);
                lastEx = sqlEx;
                String sqlState = sqlEx.getSQLState();
                log("exception with sql state " + sqlState);

                if ("08S01".equals(sqlState) || "40001".equals(sqlState)) {
                    // retry
                    retryCount = retryCount - 1;
                } else {
                    // forces exit - not a concurrency error
                    retryCount = 0;
                }
            } finally {
                // Once retries run out, the last failure is logged here and then thrown to the
                // caller.
                if (!transactionCompleted) {
                    log("error in prepared-statement-execute wrapper, see above");
                }
            }
        } while (!transactionCompleted && retryCount > 0);
        if (!transactionCompleted && lastEx != null) {
            throw lastEx;
        }
    }

    public void executeUpdate(PreparedStatement ps) throws SQLException {
        executeUpdate(ps, 5);
    }

    public HashMap getGroupNames() throws Exception {
        Connection tempConn = getConn();
        BoundStatement pstmt;
        ResultSet prs;
        HashMap groupCounts = new HashMap();
        groupCounts = new HashMap();
        String queryStr = "SELECT \"groupName\", COUNT(\"groupName\") "
                + "FROM \"groups\" "
                + "GROUP BY \"groupName\" "
                + "HAVING COUNT(\"groupName\") > 1;";
        pstmt = new BoundStatement(tempConn, queryStr);
        prs = pstmt.executeQuery();
        while (prs.next()) {
            String name = prs.getString("groupName");
            String count = prs.getString("count");
            groupCounts.put(name, new Integer(count));
        }
        pstmt.close();
        tempConn.close();
        return groupCounts;
    }

  public Vector getCitedEvents(String citingEventId) throws Exception {
    Vector events = new Vector();
    Connection tempConn = getConn();
    events = new Vector();
    String queryStr = "SELECT * FROM \"citations\" WHERE \"citingVOEventId\" = ?;";
    PreparedStatement pstmt = tempConn.prepareStatement(queryStr);
    pstmt.setString(1, citingEventId);
    ResultSet prs = pstmt.executeQuery();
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
        String safeId = id == null ? null : id.replace("'", "''");
        String sel = "SELECT * FROM voevents WHERE \"eventId\" = '" + safeId + "';";
        Vector results = mapResults(sel, voeventFields);
        HashMap citing = null;
        if (results != null && results.size() > 0) {
            citing = (HashMap) results.get(0);
        }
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
      HashMap h = new HashMap();
      Connection tempConn = getConn();

      h = new HashMap();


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
            	  cur.put("wavelength", rs.getString("wavelengths"));
              } else if (key.equalsIgnoreCase("timeline_gif_url")) {
            	  cur.put("timelineGifUrl", rs.getString("timeline_gif_url"));
              } else if (key.equalsIgnoreCase("timeline_tim_url")) {
            	  cur.put("timelineTimUrl", rs.getString("timeline_tim_url"));
              } else {                
                  cur.put(key,rs.getString(key));
              }
          }  // while over map keys.
          cur.put("eventKey", new String(String.valueOf(rs.getInt("eventKey"))));
          cur.put("eventType", VOEvent.roleString(rs.getInt("eventType")));
                  
          String urlStartDay = URLEncoder.encode(startTimeStr,"UTF-8");
          String urlStopDay = URLEncoder.encode(stopTimeStr,"UTF-8");
          
          Calendar cutoffTime = new GregorianCalendar(2010,1,1,12,0,0);
          Calendar receiptTime = new GregorianCalendar();
          receiptTime.setTime(rs.getTimestamp("receiptTime"));
          
          Date curTime = new Date();
          curTime.setTime(startTime.getTime());
          if (instrument == null) {
              cur.put("catalogLink",rs.getString("loc"));
          } else if (instrument.matches(".*[sS][oO][tT].*")) {
                  String ts = timelineDf.format(curTime);
                  
                  String path = "https://timeline.solar-lab.example/operations/timeline/SOT-" + ts;
                  int ii = 0;
                  // Steps back one day at a time, up to 15 times, until the server has a timeline file.
                  // After 15 misses the URLs point at the day 15 days before the start day,
                  // whether or not a file exists there.
                  while (!urlExists(path + ".gif") && ii < 15) {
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
                  while (!urlExists(path + "xrt_plan_" + ts + ".pdf") && ii < 15) {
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
                  while (!urlExists(gifpath + "trace_sim." + ts + ".gif") && ii < 15) {
                      curTime.setTime(curTime.getTime()-86400000l);
                      ts = traceTimelineDf.format(curTime);
                      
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
              Object val = cur.get(key);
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

    // true when the server answers a HEAD request for url without an error status
    private static boolean urlExists(String url) {
      try {
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          conn.setConnectTimeout(WebFileReader.connTimeout);
          conn.setReadTimeout(WebFileReader.connTimeout);
          conn.setRequestMethod("HEAD");
          return conn.getResponseCode() < 400;
      } catch (IOException e) {
          return false;
      }
    }


  public String getEventXml(String eventId) throws Exception {
    String xml = "";
    
    xml = constructEventXml(eventId, "HGS");
    
    return xml;
  }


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
      pstmt.setString(1, eventKey);
      ResultSet prs = pstmt.executeQuery();
      if (prs.next()) {
        val0 = prs.getString("xCen");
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

    /**
     * Builds the VOEvent XML document for one event, or returns null when no event has that id.
     */
    public String constructEventXml(String eventId,String coord) throws Exception{
        Connection tempConn = getConn();
        ResultSet prs,prsContacts,prsGroups,prsCitations,prsParams;

        DecimalFormat df = new DecimalFormat("#####.###");
        DecimalFormat rollFormat = new DecimalFormat("####.#");

        String xml=new String();
        String sel;
        SimpleDateFormat dfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dfOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String role="";
        // Quotes are doubled so the id stays inside the SQL string literal.
        sel="SELECT * FROM \"voevents\" where \"eventId\" = "+"'"+(eventId == null ? "null" : eventId.replace("'", "''"))+"';";
        BoundStatement pstmt2=new BoundStatement(tempConn, sel);
        prs = pstmt2.executeQuery();

        if(prs.next()) {
            role = prs.getString("role");

            sel="SELECT * FROM \"contacts\" where \"contactId\" = "+"'"+prs.getInt("contactId")+"';";
            pstmt2=new BoundStatement(tempConn, sel);
            prsContacts= pstmt2.executeQuery();

            prsContacts.next();
            sel="SELECT * FROM \"groups\" where \"eventKey\" = "+prs.getString("eventKey")+";";
            pstmt2=new BoundStatement(tempConn, sel);
            prsGroups= pstmt2.executeQuery();
            sel="SELECT * FROM \"citations\" where \"eventKey\" = "+prs.getString("eventKey")+";";
            pstmt2=new BoundStatement(tempConn, sel);
            prsCitations= pstmt2.executeQuery();

            ArrayList citedvoevent = new ArrayList();
            ArrayList citingvoevent = new ArrayList();
            ArrayList description = new ArrayList();

            while(prsCitations.next()){
                citedvoevent.add(prsCitations.getString("citedVOEventId"));
                citingvoevent.add(prsCitations.getString("citingVOEventId"));
                description.add(prsCitations.getString("description"));
            }

            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
            xml += "<VOEvent role=\""+xmlEscape(role)+"\"\n";
            xml += "\tivorn=\""+xmlEscape(prs.getString("eventId"))+"\"\n";
            xml += "\tversion=\"1.11\"\n";
            xml += "\txmlns=\"http://www.ivoa.net/xml/VOEvent/v1.11\"\n";
            xml += "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n";
            xml += "\txmlns:telrevia=\"http://sot.observatory.example/telrevia\"\n";
            xml += "\txmlns:crd=\"urn:nvo-coords\"\n";
            xml += "\txsi:schemaLocation=\"http://www.ivoa.net/xml/VOEvent/VOEvent-v1.1.xsd\">\n";
            xml += "\n\n";
            xml += "\t<Who>\n";
            xml += "\t\t<!-- Data pertaining to curation: observer, telescope, instrument, planner, tohbans, ... -->\n";
            xml += "\t\t<Date>"+dfOut.format(dfIn.parse(prs.getString("date")))+"</Date>    <!-- Time VOEvent was generated. -->\n";
            xml += "\t\t<PublisherID>http://sot.observatory.example</PublisherID>\n";
            xml += "\n";
            xml += "\t\t<Contact>\n";
            xml += "\t\t\t<Name>"+xmlEscape(prsContacts.getString("contactName"))+"</Name>\n";
            xml += "\t\t\t<Institution>"+xmlEscape(prsContacts.getString("contactInstitution"))+"</Institution>\n";
            xml += "\t\t\t<Communication>\n";
            xml += "\t\t\t\t<Uri>"+xmlEscape(prsContacts.getString("contactUri"))+"</Uri>\n";
            xml += "\t\t\t\t<AddressLine>"+xmlEscape(prsContacts.getString("contactAddress"))+"</AddressLine>\n";
            xml += "\t\t\t\t<Telephone>"+xmlEscape(prsContacts.getString("contactTelephone"))+"</Telephone>\n";
            xml += "\t\t\t\t<Email>"+xmlEscape(prsContacts.getString("contactEmail"))+"</Email>\n";
            xml += "\t\t\t</Communication>";
            xml += "\t\t</Contact>\n";
            xml += "\n";
            xml += "\t\t<telrevia:Telescope>"+xmlEscape(prs.getString("telescope"))+"</telrevia:Telescope>\n";
            xml += "\t\t<telrevia:Instrument>"+xmlEscape(prs.getString("instrument"))+"</telrevia:Instrument>\n";
            xml += "\t\t<telrevia:Tohbans>"+xmlEscape(prs.getString("tohbans"))+"</telrevia:Tohbans>\n";
            xml += "\t\t<telrevia:ChiefPlanner>"+xmlEscape(prs.getString("planners"))+"</telrevia:ChiefPlanner>\n";
            xml += "\t\t<telrevia:ChiefObserver>"+xmlEscape(prs.getString("observers"))+"</telrevia:ChiefObserver>\n";
            xml += "\t</Who>\n";
            xml += "\n\n";
            xml += "\t<What>\n";
            if(role.equalsIgnoreCase("utility")){
                xml += "\t\t<!-- Data about what was measured/observed.  Some tags come from predicted event. -->\n";
                String urlp = prs.getString("parentUrl");
                if(urlp==null) urlp="";
                String clink = prs.getString("loc");
                if(clink==null) clink="";
                xml += "\t\t<Param name=\"URLParent\" value=\""+xmlEscape(urlp)+"\" />\n";
                xml += "\t\t<Param name=\"catalogLink\" value=\""+xmlEscape(clink)+"\" />\n";
                xml = addIfTagExists(prs,xml,"obsId","obsId");
                xml = addIfTagExists(prs,xml,"obsNum","OBS_NUM");
                xml = addIfTagExists(prs,xml,"jopId","JOP_ID");
                xml = addIfTagExists(prs,xml,"jop","JOP");
                xml = addIfTagExists(prs,xml,"joinSb","JOIN_SB");
                xml = addIfTagExists(prs,xml,"obsTitle","OBSTITLE");
                xml = addIfTagExists(prs,xml,"target","TARGET");
                xml = addIfTagExists(prs,xml,"sciObjectives","SCI_OBJ");
                xml = addIfTagExists(prs,xml,"objects","SCI_OBS");
                xml = addIfTagExists(prs,xml,"noaaNum","NOAA_NUM");
                xml = addIfTagExists(prs,xml,"progNumber","slotNumber");

                xml = addIfTagExists(prs,xml,"sotsp_scan_id","SCAN_ID");
                xml = addIfTagExists(prs,xml,"sot_prog_ver","PROG_VER");
                xml = addIfTagExists(prs,xml,"sot_seqn_ver","SEQN_VER");
                xml = addIfTagExists(prs,xml,"sot_parm_ver","PARM_VER");
                xml = addIfTagExists(prs,xml,"sot_prog_no","PROG_NO");
                xml = addIfTagExists(prs,xml,"sot_seqn_no","SEQN_NO");
                xml = addIfTagExists(prs,xml,"sot_parm_no","PARM_NO");
                xml = addIfTagExists(prs,xml,"sotsp_nslitpos","NSLITPOS");

                xml = addIfTagExists(prs,xml,"sotsp_spnint","SPNINT");
                xml = addIfTagExists(prs,xml,"sotsp_num_side","NUM_SIDE");
                xml = addIfTagExists(prs,xml,"sotsp_scn_step","SCN_STEP");
                xml = addIfTagExists(prs,xml,"sotsp_scn_sum","SCN_SUM");
                xml = addIfTagExists(prs,xml,"sotsp_scn_rpt","SCN_RPT");
                xml = addIfTagExists(prs,xml,"sot_wedge","WEDGE");
                xml = addIfTagExists(prs,xml,"sot_focus","FOCUS");
                xml = addIfTagExists(prs,xml,"sotsp_nlev1files","NLEV1FILES");
                xml = addIfTagExists(prs,xml,"sotsp_lev1completionratio","LEV1COMPLETIONRATIO");
            }
            else{
                xml += "\t\t<!-- Data pertaining to what was observed, measured, ...   Some of these tags might move into Who section. -->\n";
                xml += "\t\t<telrevia:obsId>"+xmlEscape(prs.getString("obsId"))+"</telrevia:obsId>\n";
                xml += "\t\t<telrevia:OBS_NUM>"+xmlEscape(prs.getString("obsNum"))+"</telrevia:OBS_NUM>\n";
                xml += "\t\t<telrevia:JOP_ID>"+xmlEscape(prs.getString("jopId"))+"</telrevia:JOP_ID>\n";
                xml += "\t\t<telrevia:JOP>"+xmlEscape(prs.getString("jop"))+"</telrevia:JOP>\n";
                xml += "\t\t<telrevia:JOIN_SB>"+xmlEscape(prs.getString("joinSb"))+"</telrevia:JOIN_SB>    <!-- S=SOT, X=XRT, E=EIS, SX=SOT+XRT, EX=EIS+XRT -->\n";
                xml += "\t\t<telrevia:OBSTITLE>"+xmlEscape(prs.getString("obsTitle"))+"</telrevia:OBSTITLE>\n";
                xml += "\t\t<telrevia:SCI_OBJ>"+xmlEscape(prs.getString("sciObjectives"))+"</telrevia:SCI_OBJ>     <!--  Scientific objectives -->\n";
                xml += "\t\t<telrevia:SCI_OBS>"+xmlEscape(prs.getString("objects"))+"</telrevia:SCI_OBS>     <!-- Objects being observed -->\n";
                xml += "\t\t<telrevia:NOAA_NUM>"+xmlEscape(prs.getString("noaaNum"))+"</telrevia:NOAA_NUM>\n";
                xml += "\t\t<telrevia:TARGET>"+xmlEscape(prs.getString("target"))+"</telrevia:TARGET>\n";
                xml += "\t\t<telrevia:slotNumber>"+xmlEscape(prs.getString("progNumber"))+"</telrevia:slotNumber>\n";
            }
            xml += "\t</What>\n";

            xml += "\n\n";
            xml += "\t<WhereWhen>\n";
            xml += "\t\t<!-- Space and Time Coordinates. -->\n";
            xml += "\t\t<ObservatoryLocation ID=\""+xmlEscape(prs.getString("telescope"))+"\" />\n";
            xml += "\n";
            xml += "\t\t<ObservationLocation>\n";
            xml += "\t\t\t<telrevia:xCen>"+df.format(Float.valueOf(prs.getString("xCen")).floatValue()) + "</telrevia:xCen>\t\t<!-- xcen and ycen from FITS -->\n";
            xml += "\t\t\t<telrevia:yCen>"+df.format(Float.valueOf(prs.getString("yCen")).floatValue()) + "</telrevia:yCen>\n";
            String rollStr = prs.getString("roll_angle");
            if (rollStr != null) {
                xml += "\t\t\t<telrevia:rollAngleDegrees>" + rollFormat.format(Double.parseDouble(rollStr)) + "</telrevia:rollAngleDegrees>\n";
            }
            xml += "\t\t\t<telrevia:xFov>"+df.format(Float.valueOf(prs.getString("xFov")).floatValue()) + "</telrevia:xFov>\n";
            xml += "\t\t\t<telrevia:yFov>"+df.format(Float.valueOf(prs.getString("yFov")).floatValue()) + "</telrevia:yFov>\n";
            xml += "\t\t\t<crd:AstroCoords coord_system_id=\"UTC-"+xmlEscape(coord.toUpperCase())+"-TOPO\">\n";
            xml += "\t\t\t\t<crd:Time>\n";
            xml += "\t\t\t\t\t<crd:TimeInterval>"+dfOut.format(dfIn.parse(prs.getString("startTime")))+ " "
                                                 +dfOut.format(dfIn.parse(prs.getString("stopTime")))+"</crd:TimeInterval>\n";
            xml += "\t\t\t\t</crd:Time>\n";
            xml += "\t\t\t\t<crd:Position3D>"+getCoords(prs.getString("eventKey"),coord,dfIn.parse(prs.getString("date")))+
                                     "</crd:Position3D>\n";
            xml += "\t\t\t</crd:AstroCoords>\n";
            xml += "\t\t</ObservationLocation>\n";
            xml += "\n";
            while(prsGroups.next()){
                xml += "\t\t<Group name=\""+xmlEscape(prsGroups.getString("groupName"))+"\">\n";
                sel="SELECT * FROM \"params\" where \"eventKey\" = "+prs.getString("eventKey")+" and "+
                        "\"groupId\""+"="+prsGroups.getString("groupId")+";";
                pstmt2=new BoundStatement(tempConn, sel);
                prsParams= pstmt2.executeQuery();
                while(prsParams.next()){
                    xml += "\t\t\t<Param name=\""+xmlEscape(prsParams.getString("paramName"))+
                           "\" value=\""+xmlEscape(prsParams.getString("paramValue"))+"\" />\n";
               }
                xml += "\t\t</Group>\n";
            }
            xml += "\t</WhereWhen>\n";
            xml += "\n\n";
            xml += "\t<Why";
            if(prs.getString("expires")!=null) xml += " expires=\""+dfOut.format(dfIn.parse(prs.getString("expires")))+"\" ";
            xml += ">\n";

            xml += "\t\t<!-- Why was observation performed.  Initial scientific assessment, hypothesized mechanisms, classifications, ... -->\n";
            xml += "\t\t<Concept>\n";
            xml += "\t\t\t<telrevia:Goal>"+xmlEscape(prs.getString("goal"))+"</telrevia:Goal>\n";
            xml += "\t\t\t<telrevia:Purpose>"+xmlEscape(prs.getString("purpose"))+"</telrevia:Purpose>\n";
            xml += "\t\t</Concept>\n";
            xml += "\n";
            xml += "\t\t<Description>\n";
            xml += "\t\t\t"+prs.getString("descriptions")+"\n";
            xml += "\t\t</Description>\n";
            xml += "\t</Why>\n";
            xml += "\n";
            if(role.equalsIgnoreCase("utility")){
                xml += "\t<Citations>\n";
                String curCitedVoevent = "";
                for(int ii = 0; ii<citedvoevent.size(); ii++){
                    if(((String)citingvoevent.get(ii)).substring(28).equalsIgnoreCase(prs.getString("eventId").substring(28))
                                 && curCitedVoevent.isEmpty()){
                        curCitedVoevent = (String)citedvoevent.get(ii);
                        xml += "\t\t<EventIVORN cite=\"followup\">"+xmlEscape((String)citedvoevent.get(ii))+"</EventIVORN>\n";
                    }
                    if(curCitedVoevent.equalsIgnoreCase((String)citedvoevent.get(ii))){
                        xml += "\t\t<Reference type=\"ivorn\" uri=\""+xmlEscape((String)citingvoevent.get(ii))+"\" "+"name=\""+xmlEscape((String)description.get(ii))+"\"/>\n";
                    }
                }
               xml += "\t</Citations>\n";
            }
            xml += "</VOEvent>";

            xml = xml.toString();
        }
        else{
            xml = null;
        }
        pstmt2.close();
        tempConn.close();

        return xml;
    }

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
	
	public String xmlEscape(String dbVal) {
		if (dbVal == null)
			return null;
		return XML.escape(dbVal);
	}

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
			h.putAll(getGrouplessParams( ekey));
			return( h );
		}
		return( null ); 
	}
	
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

	public List<HashMap> getEventsByIvorns( String[] ids ) throws Exception {
		List<HashMap> results = new ArrayList<HashMap>();
		for ( String id : ids ) {
			results.add( getEventByIvorn( id ) );
		}
		return( results );
	}
	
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
		
		if ( numDays >= 0 ) {
			Date then = new Date( System.currentTimeMillis() - (numDays * 24L * 3600L * 1000L ) );
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String dayStr = df.format(then);
			sel += " AND date >= '" + dayStr + "'";
		 
		}
		System.out.println("RECENT SELECT STRING: ");
		System.out.println(sel);
		
		return( sel );
	}
		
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

	public Vector getRecentEvents( Filters filters, int maxCount, SortOrder sortInfo ) throws Exception {
		return( getRecentEvents( -1, filters, 0, maxCount, sortInfo ) );
	}
	
	public int getPopularEventCount( float threshold, Filters filters ) throws Exception {
		int count = -1;
		
		Connection tempConn = this.getConn();
		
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
    eventId="VOEvent-CIT-SOTKB-"+nowStr;

    int contactId=getOrAddContactId(eventId, author, institution, emailAddr, null, null, null);


    String telescopeName=(String)hashGet(h, "telescope", "SOT");
    int telescopeId=getOrAddTelescopeId(eventId, telescopeName);

    String instrumentName=(String)hashGet(h, "instrument", "SOT");
    int instrumentId=getOrAddInstrumentId(eventId, instrumentName);

    if(addCitePsP==null) {
      addCitePsP=tempConn.prepareStatement("INSERT INTO voevents (\"eventId\", role, \"eventType\", \"progVer\", \"progNumber\", \"jopId\", date, \"contactId\", \"telescopeId\", telescope, \"instrumentId\", instrument, planners, observers, \"obsTitle\", concept, goal, purpose, \"sciObjectives\", \"noaaNum\", jop, \"joinSb\", target, objects, \"coordinateSystem\", \"startTime\", \"stopTime\", \"xCen\", \"yCen\", \"xFov\", \"yFov\", \"uModes\", \"waveIds\", wavelengths, tags, descriptions, \"supercedeCount\", ranking, \"numRatings\", \"viewCount\", \"receiptTime\") VALUES (?, ?, ?, ?, ?, ?, NOW(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW());");
    }

    String progVer=(String) hashGet(h, "progVer", "-1");
    String progNumber=(String) hashGet(h, "progNumber", "-1");
    int citedEventKey = Integer.parseInt((String)hashGet(h, "eventKey"));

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
    addCitePsP.setString(idx++,featuresFound);
    addCitePsP.setString(idx++,(String)hashGet(h, "coordinateSystem", ""));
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
    addCitePsP.setString(idx++, description+", "+(String)hashGet(h, "descriptions", ""));
    addCitePsP.setInt(idx++, 0); // supersedecount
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
    String queryStr="SELECT observation_notes.* FROM observation_notes,voevents WHERE voevents.\"eventId\"=? AND "+"observation_notes"+"."+"\"eventKey\""+" = voevents."+"\"eventKey\"";
    Connection tempConn=getConn();

    if(userId!=null) {
      queryStr+=" AND observation_notes.\"userId\"=?";
    }
    queryStr+=" ORDER BY observation_notes.\"receiptTime\" DESC;";

    PreparedStatement pstmt=tempConn.prepareStatement(queryStr);
    pstmt.setString(1, eventId);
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
    java.sql.ResultSet rs = s.executeQuery("select * from groupless_params where event_key = "+ekey);
    while(rs.next()) {
	String value = rs.getString("value");
	value = GenUtil.httpsFormatOutput(value);
	retval.put(rs.getString("name"), value);
    }
    rs.close();
    s.close();
    tempConn.close();

    return retval;
  }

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
          String t=val.replaceFirst("([^/]+).html$", "#$1");
          curGroup.addParam(new StringPair("MPARENT_ANCHORED_URL", t));
        }
        // if parameter name doesn't have the word "interval" in it (such as SS_intervals), capitalize it.
        if(!name.toLowerCase().contains("interval")) {
          name=name.toUpperCase();
        }
        // if parameter name has the word "fov" in it, format it.
        if(name.toLowerCase().contains("fov")) {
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

 public String mapUserFieldname(String fieldName) {
	String s=fieldName.toLowerCase();

	if(fieldInfo.containsKey(s)) {
		HashMap h=(HashMap)fieldInfo.get(s);
		return (String)h.get("fieldName");
	}
	return null;
  }

    /**
     * Return a Vector holding the base value of a text string with a fuzzy
     * error range, followed by its lower and upper bounds.
     */
    private Vector getFuzzyRange(String fuzzyNum) {
        Vector v = new Vector();
        double base = 0.0, range = 0.0, lower = 0.0, upper = 0.0;

        if (fuzzyNum.indexOf("+/-") > 1) {
            /* 1.0+/-0.2 */
            int idx = fuzzyNum.indexOf("+/-");
            String t0 = fuzzyNum.substring(0, idx);
            String t1 = fuzzyNum.substring(idx + 3);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base - range;
            upper = base + range;
        }
        else if (fuzzyNum.indexOf("-/+") > 1) {
            /* 1.0-/+0.2 */
            int idx = fuzzyNum.indexOf("-/+");
            String t0 = fuzzyNum.substring(0, idx);
            String t1 = fuzzyNum.substring(idx + 3);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base - range;
            upper = base + range;
        }
        else if (fuzzyNum.indexOf("+-") > 1) {
            /* 1.0+-0.2 */
            int idx = fuzzyNum.indexOf("+-");
            String t0 = fuzzyNum.substring(0, idx);
            String t1 = fuzzyNum.substring(idx + 2);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base - range;
            upper = base + range;
        }
        else if (fuzzyNum.indexOf("-+") > 1) {
            /* 1.0-+0.2 */
            int idx = fuzzyNum.indexOf("-+");
            String t0 = fuzzyNum.substring(0, idx);
            String t1 = fuzzyNum.substring(idx + 2);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base - range;
            upper = base + range;
        }
        else if (fuzzyNum.indexOf("+") > 1) {
            /* 1.0+0.2 */
            int idx = fuzzyNum.indexOf("+");
            String t0 = fuzzyNum.substring(0, idx);
            idx = fuzzyNum.lastIndexOf('+');
            String t1 = fuzzyNum.substring(idx);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base;
            upper = base + range;
        }
        else if (fuzzyNum.lastIndexOf("-") > 1) {
            /* 1.0-0.2 */
            int idx = fuzzyNum.lastIndexOf('-');
            String t0 = fuzzyNum.substring(0, idx);
            String t1 = fuzzyNum.substring(idx + 1);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base - range;
            upper = base;
        }
        else {
            /* 1.0 */
            Double b = new Double(fuzzyNum);
            base = b.doubleValue();
            lower = base;
            upper = base;
            v.add(b);
        }

        if (lower < upper) {
            v.add(new Double(lower));
            v.add(new Double(upper));
        }
        else {
            v.add(new Double(upper));
            v.add(new Double(lower));
        }

        return v;
    }

    /**
     * Return the operand of a numeric comparison, which must be a finite number.
     */
    private String numericOperand(String operand) {
        double d = Double.parseDouble(operand);

        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new NumberFormatException(operand);
        }

        return operand.trim();
    }

    /**
     * Return text for use inside a single-quoted SQL string literal.
     */
    private String sqlString(String s) {
        return s.replace("'", "''");
    }

    /**
     * Given a phrase specifying a search term, field, and value,
     * return the appropriate SQL 'WHERE' clause to implement the search term.
     */
    private String parseSearchTerm(String term) {
        String t = term.trim();
        t = t.replaceAll("==+", "=");
        t = t.replaceAll("!!+", "!");
        t = t.replaceAll("~~+", "~");
        t = t.replaceAll("telrevia:", "");
        log("parseSearchTerm('" + term + "', trimmed='" + t + "'");
        String op = null;

        // Check for two character operators first to catch them before the
        // single character operators are found
        if (t.indexOf(">=") >= 0) {
            op = ">=";
        }
        else if (t.indexOf("<=") >= 0) {
            op = "<=";
        }
        else if (t.indexOf("=>") >= 0) {
            op = ">=";
            t = t.replaceAll("=>", ">=");
        }
        else if (t.indexOf("=<") >= 0) {
            op = "<=";
            t = t.replaceAll("=<", "<=");
        }
        else if (t.indexOf("<") >= 0) {
            op = "<";
        }
        else if (t.indexOf(">") >= 0) {
            op = ">";
        }
        else if (t.indexOf("!=") >= 0) {
            op = "!=";
        }
        else if (t.indexOf("=") >= 0) {
            op = "=";
        }
        else if (t.indexOf("~") >= 0) {
            op = "~";
        }
        else {
            String p = "(voevents.obsTitle LIKE '%" + t + "%'";
            p += " OR voevents.goal LIKE '%" + t + "%'";
            p += " OR voevents.purpose LIKE '%" + t + "%'";
            p += " OR voevents.sciObjectives LIKE '%" + t + "%'";
            p += " OR voevents.tags LIKE '%" + t + "%'";
            p += " OR voevents.descriptions LIKE '%" + t + "%'";
            p += ")";
            log("parseSearchTerm('" + term + "') returning '" + p + "'");
            return p;
        }

        String[] parts = t.split("[ \t]*" + op + "+[ \t]*");
        String fieldName = parts[0].toLowerCase();
        String operand = parts[1];
        int family = REAL_FAMILY;
        boolean searchParams = false;

        // Look up specific fieldnames starting with those for the
        // global voevent metadata
        if (searchTerms.containsKey(fieldName)) {
            HashMap h = (HashMap) searchTerms.get(fieldName);
            fieldName = (String) h.get("fieldName");
            Integer i2 = (Integer) h.get("family");
            family = i2.intValue();
        }
        // Start search for parameters
        else if (fieldName.equalsIgnoreCase("date")
                 || fieldName.equalsIgnoreCase("time")
                 || fieldName.equalsIgnoreCase("DATE_OBS")
                 || fieldName.equalsIgnoreCase("DATEOBS")
                 || fieldName.equalsIgnoreCase("DATE-OBS")
                 || fieldName.equalsIgnoreCase("startdate")
                 || fieldName.equalsIgnoreCase("start-date")
                 || fieldName.equalsIgnoreCase("start_date")
                 || fieldName.equalsIgnoreCase("starttime")
                 || fieldName.equalsIgnoreCase("start-time")
                 || fieldName.equalsIgnoreCase("start_time")
                 || fieldName.equalsIgnoreCase("start")) {
            fieldName = "startTime";
            family = TIME_FAMILY;
        }
        else if (fieldName.equalsIgnoreCase("eventdate")
                     || fieldName.equalsIgnoreCase("eventtime")
                     || fieldName.equalsIgnoreCase("voeventdate")
                     || fieldName.equalsIgnoreCase("voeventtime")
                     || fieldName.equalsIgnoreCase("voevent_date")
                     || fieldName.equalsIgnoreCase("voevent_time")) {
            fieldName = "date";
            family = TIME_FAMILY;
        }
        else if (fieldName.equalsIgnoreCase("xml")) {
            family = STRING_FAMILY; // Look at the big blob of XML
        }
        else if (fieldName.equalsIgnoreCase("observer")
                 || fieldName.equalsIgnoreCase("chiefobserver")
                 || fieldName.equalsIgnoreCase("chief_observer")) {
            fieldName = "observers";
            family = STRING_FAMILY;
        }
        else if (fieldName.equalsIgnoreCase("planner")
                 || fieldName.equalsIgnoreCase("chiefplanner")
                 || fieldName.equalsIgnoreCase("chief_planner")) {
            fieldName = "planners";
            family = STRING_FAMILY;
        }
        else if (fieldName.equalsIgnoreCase("waveid")) {
            fieldName = "waveIds";
            family = STRING_FAMILY;
        }
        else if (fieldName.equalsIgnoreCase("fovx") || fieldName.equalsIgnoreCase("fov") || fieldName.equalsIgnoreCase("width")) {
            fieldName = "xFov";
            family = REAL_FAMILY;
        }
        else if (fieldName.equalsIgnoreCase("fovy") || fieldName.equalsIgnoreCase("height")) {
            fieldName = "yFov";
            family = REAL_FAMILY;
        }
        else if (fieldName.equalsIgnoreCase("cadence")) {
            operand = numericOperand(operand);

            if (op.equals("=")) {
                return "(voevents.minCadence <= " + operand + " AND voevents.maxCadence >= " + operand + ")";
            }
            else if (op.equals("<") || op.equals("<=")) {
                return "(" + operand + " " + op + " voevents.maxCadence)";
            }
            else if (op.equals(">") || op.equals(">=")) {
                return "(" + operand + " " + op + " voevents.minCadence)";
            }

            fieldName = "minCadence";
            family = REAL_FAMILY;
        }
        else if (fieldName.equalsIgnoreCase("images") || fieldName.equalsIgnoreCase("numimages")
                 || fieldName.equalsIgnoreCase("nimages") || fieldName.equalsIgnoreCase("numimages")
                 || fieldName.equalsIgnoreCase("num_images")) {
            operand = numericOperand(operand);

            if (op.equals("=")) {
                return "(voevents.minImages <= " + operand + " AND voevents.maxImages >= " + operand + ")";
            }
            else if (op.equals("<") || op.equals("<=")) {
                return "(" + operand + " " + op + " voevents.maxImages)";
            }
            else if (op.equals(">") || op.equals(">=")) {
                return "(" + operand + " " + op + " voevents.minImages)";
            }

            fieldName = "minImages";
            family = REAL_FAMILY;
        }
        else if (fieldInfo.containsKey(fieldName.toLowerCase())) {
            HashMap h = (HashMap) fieldInfo.get(fieldName.toLowerCase());
            family = ((Integer) h.get("family")).intValue();
        }
        else {
            searchParams = true;

            if (operand.matches("^[\\-\\+0-9]*[\\.0-9]+[eE\\+\\-\\.0-9]*$")) {
                // Hmmm, we'll assume that the operand is a number
                family = REAL_FAMILY;
            }
            else if (operand.matches("^[0-9][0-9][0-9][0-9][/-][0-9][0-9][/-][0-9][0-9].*$")) {
                // Hmmm, we'll assume that the operand is a date
                family = TIME_FAMILY;
            }
            else {
                // Otherwise, assume the operand is a string
                family = STRING_FAMILY;
            }
        }

        if (family == STRING_FAMILY) {
            if (op.equalsIgnoreCase("~")) {
                // Regular expression match
                if (fieldName.equalsIgnoreCase("xml")) {
                    t = "(voevents_xml.xml REGEXP '" + operand + "')";
                }
                else if (searchParams) {
                    t = "(voevents.eventKey = params.eventKey AND params.paramName = '" + fieldName
                        + "' AND params.paramValue REGEXP '" + operand + "')";
                }
                else {
                    t = "(voevents." + fieldName + " REGEXP '" + operand + "')";
                }
            }
            else {
                // Substring match
                if (fieldName.equalsIgnoreCase("xml")) {
                    t = "(voevents_xml.xml LIKE '%" + operand + "%')";
                }
                else if (searchParams) {
                    t = "(voevents.eventKey = params.eventKey AND params.paramName = '" + fieldName
                        + "' AND params.paramValue LIKE '%" + operand + "%')";
                }
                else {
                    t = "(voevents." + fieldName + " LIKE '%" + operand + "%')";
                }
            }
        }
        else if (family == REAL_FAMILY || family == INT_FAMILY) {
            if (op.equalsIgnoreCase("~")) {
                // Fuzzy match
                Vector ul = getFuzzyRange(operand);
                double base = ((Double) ul.get(0)).doubleValue();
                double lower = ((Double) ul.get(1)).doubleValue();
                double upper = ((Double) ul.get(2)).doubleValue();

                if (upper == lower) {
                    lower = base * 0.90;
                    upper = base * 1.10;
                }

                if (upper < lower) {
                    double tt = lower;
                    lower = upper;
                    upper = tt;
                }

                if (searchParams) {
                    t = "(voevents.eventKey = params.eventKey AND params.paramName = '" + fieldName
                        + "' AND params.paramValue >= " + lower + " AND params.paramValue <= " + upper + ")";
                }
                else {
                    t = "(voevents." + fieldName + " >= " + lower + " AND voevents." + fieldName + " <= " + upper + ")";
                }
            }
            else {
                // Normal numeric comparison
                operand = numericOperand(operand);

                if (searchParams) {
                    t = "(voevents.eventKey = params.eventKey AND params.paramName = '" + fieldName
                        + "' AND params.paramValue " + op + " " + operand + ")";
                }
                else {
                    t = "(voevents." + fieldName + " " + op + " " + operand + ")";
                }
            }
        }
        else if (family == TIME_FAMILY) {
            t = "(voevents." + fieldName + " " + op + " '" + operand + "')";
        }
        else {
            log("Unknown field type/family in search phrase: '" + t + "'");
            return null;
        }

        log("parseSearchTerm('" + term + "') --> '" + t + "'");
        return t;
    }

    private String searchString(String phrase, int eventType) {
        boolean searchXml = phrase.matches(".*xml\\s*[=\\~]+.*");
        phrase = phrase.replaceAll("[\"']+", "");
        String sel = "";

        if (phrase != null && phrase.trim().length() > 0) {
            // Adjust for extra spaces used for formatting around search phrase operators
            String fixedPhrase = phrase.replaceAll("\\s*([<=>+*/\\-\\~]+)\\s*", "$1");
            fixedPhrase = fixedPhrase.replaceAll("(\\s+(and|AND|\\&+)\\s+)", " ");
            String[] terms = fixedPhrase.trim().split("[ \t,]+");
            sel += " AND voevents." + "\"eventId\"" + "=voevents_xml." + "\"eventId\"";

            for (int i = 0; i < terms.length; ++i) {
                if (terms[i].startsWith("+")) {
                    sel += " AND " + parseSearchTerm(terms[i].substring(1));
                }
                else if (terms[i].startsWith("-")) {
                    String term = parseSearchTerm(terms[i].substring(1));
                    sel += " AND NOT " + term;
                }
                else {
                    log("searchObservations(): before parseSearchTerm(terms[" + i + "]='" + terms[i] + "'): sel='" + sel
                        + "'");
                    sel += " AND " + parseSearchTerm(terms[i]);
                    log("searchObservations(): after parseSearchTerm(terms[" + i + "]='" + terms[i] + "'): sel='" + sel
                        + "'");
                }
            }
        }

        String params = "";

        // Parameter searches need the params table in the FROM clause
        if (sel.indexOf("params.") >= 0) {
            params = ",params";
        }

        if (eventType < 0) {
            if (searchXml) {
                sel = "FROM voevents,voevents_xml" + params + " WHERE " + sel.replaceFirst("AND", "");
            }
            else {
                sel = "FROM voevents" + params + " WHERE " + sel.replaceFirst("AND", "");
            }
        }
        else {
            if (searchXml) {
                sel = "FROM voevents,voevents_xml" + params + " WHERE (voevents.\"eventType\" = " + VOEvent.UTILITY_EVENT + " OR voevents.\"eventType\" = " + VOEvent.OBSERVATION_EVENT + ") " + sel;
            }
            else {
                sel = "FROM voevents" + params + " WHERE (voevents.\"eventType\" = " + VOEvent.UTILITY_EVENT + " OR voevents.\"eventType\" = " + VOEvent.OBSERVATION_EVENT + ") " + sel;
            }
        }

        return sel;
    }

    public Vector getChangedObservationEvents(Date time, SortOrder sortInfo, int maxCount) throws Exception {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return getChangedObservationEvents(dayFormat.format(time), sortInfo, maxCount);
    }

    public Vector getChangedObservationEvents(String time, SortOrder sortInfo, int maxCount) throws Exception {
        String queryStr = "";
        Vector temp_Vec = new Vector();
        temp_Vec = new Vector();
        String sel = " FROM voevents WHERE ((voevents.\"eventType\" = 1000 OR voevents.\"eventType\" = 0)";
        sel += " AND voevents.\"receiptTime\" > '" + sqlString(time) + "')";

        if (sortInfo != null && sortInfo.size() > 0) {
            sel += " ORDER BY " + sortInfo.sqlSortString();
        }
        else {
            sel += " ORDER BY \"receiptTime\" DESC";
        }

        if (maxCount < 0) {
            sel += ";";
        }
        else {
            sel += " LIMIT " + maxCount + ";";
        }

        queryStr = "SELECT voevents.*" + sel;
        System.out.println(queryStr);
        temp_Vec = mapResults(queryStr, voeventFields);
        return temp_Vec;
    }

    /**
     * Search for SOLARB observations which match a given search phrase and event type.
	 * @param phrase String to search for
	 * @param eventType event type to restrict the search to
	 * @param startIdx SQL OFFSET into a potentially large set
	 * @param maxCount SQL LIMIT into a potentially large set
	 * @param sortInfo SortOrder object indicating how to sort the results; newest start time first if null or empty
	 * @return Vector containing HashMap objects containing information about the matching Voevent objects
	 * @throws Exception if anything goes wrong connecting to, searching, or extracting data from the underlying data source
     */	
    public Vector searchObservations(String phrase, int eventType, int startIdx, int maxCount, SortOrder sortInfo) throws Exception
    {
        Vector temp_Vec = new Vector();
        temp_Vec = new Vector();
		String methodName = "searchObservations('" + phrase + "')";
        log(methodName);
		
		String whereStr = "SELECT voevents.* ";
        whereStr += searchString(phrase, eventType);
        
        if(sortInfo != null && sortInfo.size() > 0)
        {
            whereStr += " ORDER BY " + sortInfo.sqlSortString();
        }
        else
        {
            whereStr += " ORDER BY " + "\"startTime\"" + " DESC";
        }
        
		whereStr +=	" OFFSET " + startIdx +
					" LIMIT " + maxCount + 
					";";
	
		String queryStr = whereStr;
		
		methodName += " --> '" + queryStr + "'";
		log(methodName);

        temp_Vec = mapResults(queryStr, voeventFields);

        return temp_Vec;
    }
	
    /**
	 * Convenience method providing access to skip typing eventType parameter explicitly
     */
    public Vector searchObservations(String phrase, int startIdx, int maxCount, SortOrder sortInfo) throws Exception
    {
		return searchObservations(phrase, 0, startIdx, maxCount, sortInfo);
	}

    /**
     * Get a count of all entries matching the search phrase and event type;
     * -1 if the query returns no row
     */
    public int getSearchObservationCount(String phrase, int eventType) throws Exception
    {
		int count = -1;
        String whereStr = "SELECT COUNT(*) " + searchString(phrase, eventType) + ";";
		
		Connection tempConn = getConn();
        BoundStatement pstmt = new BoundStatement(tempConn, whereStr);
        ResultSet prs = pstmt.executeQuery();

        while (prs.next())
		{
			count = prs.getInt("COUNT");
        }

        pstmt.close();
		tempConn.close();

		return count;
    }

	/**
	 * Convenience method, used when eventType isn't specified
	 */
    public int getSearchObservationCount(String phrase) throws Exception
    {
		return getSearchObservationCount(phrase, 0);
	}


    /**
     * Accepts a Date or a time string in df8601 form.
     */
    private static Date feedDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        try {
            return df8601.parse(String.valueOf(value));
        } catch (ParseException ex) {
            throw new IllegalArgumentException("Unparseable time: " + value, ex);
        }
    }

    /**
     * Make an RSS revision 2.0 string from the Vector of Voevents provided by this class.
     * 
     * @param channelTitle Title of this RSS feed
     * @param description description of this RSS feed
     * @param voevents Vector of HashMap objects describing Voevents
     * @return RSS as a String
     */    
    public String getRSS(String channelTitle, String description, Vector voevents) throws UnsupportedEncodingException
    {
		SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");

        StringBuffer rss = new StringBuffer();
        rss.ensureCapacity(16384);
        random = new Random();

        rss.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        rss.append("<rss version=\"2.0\">\n");
        rss.append("    <channel>\n");
        rss.append("        <title>" + channelTitle + "</title>\n");
        rss.append("        <language>en</language>\n");
        rss.append("        <description>" + description + "</description>\n");
        rss.append("        <link>http://data.observatory.example/</link>\n");

        HashMap h;
        for(int i=0; i<voevents.size(); i++)
        {
            h = (HashMap) voevents.elementAt(i);
			Date startTime = feedDate(h.get("startTime"));
			Date stopTime = feedDate(h.get("stopTime"));

			String start = SotSqlQuerier.df8601.format(startTime);
			String stop = SotSqlQuerier.df8601.format(stopTime);

			String catUrl = "http://www.observatory.example/cgi-ssw/sot_time2form.sh?start_time=" + start + "&stop_time=" + stop + "&obs_type=*";
			String kbUrl = "http://data.observatory.example/sot-data?cmd=submit-search-events&searchStr=" + URLEncoder.encode((String) h.get("eventId"), "UTF-8") + "&submit=Search";

			long durationMs = stopTime.getTime() - startTime.getTime();
			Date duration = new Date(durationMs);
			String durationStr = hms.format(duration);

			String linkStr = kbUrl.replaceAll("&","&amp;");

            rss.append("\n");
            rss.append("        <item>\n");
            rss.append("            <guid isPermaLink=\"false\">"+(String) h.get("eventId")+"</guid>\n");
            rss.append("            <title><![CDATA[Hinode Observation - "+(String) h.get("obsTitle")+" - "+start+"]]></title>\n");
            rss.append("            <description><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\">\n");
            rss.append("                         Hinode Observation - "+start+"<br>\n");
            rss.append("                         Chief observer: "+(String) h.get("chiefObserver")+"<br>\n");
            rss.append("                         Chief planner:  "+(String) h.get("chiefPlanner")+"<br>\n");
            rss.append("                         Goal:           "+(String) h.get("goal")+"<br>\n");
            rss.append("                         Purpose:        "+(String) h.get("purpose")+"<br>\n");
            rss.append("                         Target:         "+(String) h.get("target")+"<br>\n");
            rss.append("                         (xcen, ycen):   ("+(String) h.get("xCen")+", "+(String) h.get("yCen")+")<br>\n");
            rss.append("                         (xfov, yfov):   ("+(String) h.get("xFov")+", "+(String) h.get("yFov")+")<br>\n");
            rss.append("                         Duration:       "+durationStr+"<br>\n");
            rss.append("                         <br>\n");
            rss.append("                         Links:          <a href=\""+kbUrl+"\">to Knowledgebase</a><br>\n");
            rss.append("                                         <a href=\""+catUrl+"\">to Catalog</a><br>\n");
            rss.append("            ]]></description>\n");
            rss.append("            <pubDate>"+start+"</pubDate>\n");
            rss.append("            <link>"+linkStr+"</link>\n");
            rss.append("            <author>"+(String) h.get("contactEmail")+"</author>\n");
            rss.append("            <comments>"+linkStr+"</comments>\n");
            rss.append("            <enclosure  url=\""+(String) h.get("thumbnail")+"\" type=\"image/jpeg\" />\n");
            rss.append("        </item>\n");
            rss.append("\n");
        }

        rss.append("    </channel>\n");
        rss.append("</rss>\n");

        return rss.toString();
    }


    /**
     * Make an iTunes podcast RSS string from the Vector of Voevents provided by this class.
     */
    public String getITunes(String channelTitle, String description, Vector voevents) throws UnsupportedEncodingException 
    {
		SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
	    SimpleDateFormat itunesTime = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");

        StringBuffer itunesSB = new StringBuffer();
        itunesSB.ensureCapacity(16384);

		String nowStr = itunesTime.format(new Date(System.currentTimeMillis()));
        random = new Random();

        itunesSB.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        itunesSB.append("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" version=\"2.0\">\n");
        itunesSB.append("    <channel>\n");
        itunesSB.append("        <title>"+channelTitle+"</title>\n");
        itunesSB.append("        <link>http://data.observatory.example</link>\n");
        itunesSB.append("        <language>en</language>\n");
        itunesSB.append("        <generator>VOEventToITunes</generator>\n");
        itunesSB.append("        <docs>http://www.rssboard.org/rss-specification</docs>\n");
        itunesSB.append("        <copyright>Copyright 2006, Sunward Research Group. All images may be used without royalties, but please acknowledge the Solar Optical Telescope Team.</copyright>\n");
        itunesSB.append("        <managingEditor>editor@observatory.example</managingEditor>\n");
        itunesSB.append("        <webMaster>webmaster@observatory.example</webMaster>\n");
        itunesSB.append("        <lastBuildDate>"+nowStr+"</lastBuildDate>\n");
        itunesSB.append("        <description>"+description+"</description>\n");
        itunesSB.append("        <itunes:summary>Channel for reporting Hinode observations from SOT and XRT instruments.  New observations will be posted to this channel automatically.</itunes:summary>\n");
        itunesSB.append("\n");
        itunesSB.append("        <itunes:category text=\"Science &amp; Medicine\" >\n");
        itunesSB.append("            <itunes:category text=\"Astronomy\"/>\n");
        itunesSB.append("        </itunes:category>\n");
        itunesSB.append("\n");
        itunesSB.append("        <itunes:author>Jordan Reyes</itunes:author>\n");
        itunesSB.append("        <itunes:image href=\"http://www.observatory.example/images/solarb.jpg\" />\n");
        itunesSB.append("        <itunes:subtitle>Hinode data from the Sunward Research Group</itunes:subtitle>\n");
        itunesSB.append("\n");
        itunesSB.append("        <itunes:owner>\n");
        itunesSB.append("            <itunes:name>Jordan Reyes</itunes:name>\n");
        itunesSB.append("            <itunes:email>editor@observatory.example</itunes:email>\n");
        itunesSB.append("        </itunes:owner>\n");
        itunesSB.append("\n");
        itunesSB.append("        <itunes:explicit>no</itunes:explicit>\n");
        itunesSB.append("        <itunes:keywords>Hinode, SOT, XRT, observation, image, data</itunes:keywords>\n");

        HashMap h;
        for(int i=0; i<voevents.size(); i++)
        {
            h = (HashMap) voevents.elementAt(i);

			Date startTime = feedDate(h.get("startTime"));
			Date stopTime = feedDate(h.get("stopTime"));

			String start = SotSqlQuerier.df8601.format(startTime);
			String stop = SotSqlQuerier.df8601.format(stopTime);

			String catUrl = "http://www.observatory.example/cgi-ssw/sot_time2form.sh?start_time=" + start + "&stop_time=" + stop + "&obs_type=*";
			String kbUrl = "http://data.observatory.example/sot-data?cmd=submit-search-events&searchStr=" + URLEncoder.encode((String) h.get("eventId"), "UTF-8") + "&submit=Search";

			long durationMs = stopTime.getTime() - startTime.getTime();
			Date duration = new Date(durationMs);
			String durationStr = hms.format(duration);

			String linkStr = kbUrl.replaceAll("&","&amp;");

            itunesSB.append("\n");
            itunesSB.append("        <item>\n");
            itunesSB.append("            <title><![CDATA[Hinode/"+(String) h.get("instrument")+" Observation - "+(String) h.get("obsTitle")+" - "+start+"]]></title>\n");
            itunesSB.append("            <itunes:author>"+(String) h.get("chiefObserver")+"</itunes:author>\n");
            itunesSB.append("            <itunes:subtitle>Hinode/"+(String) h.get("instrument")+" observation - "+start+"</itunes:subtitle>\n");
            itunesSB.append("            <itunes:summary>Hinode/"+(String) h.get("instrument")+" observation - "+start+"</itunes:summary>\n");
            itunesSB.append("            <enclosure  url=\"http://movies.observatory.example/POD/movies/T1600_20041110_02_X2.mov\" type=\"video/mov\" />\n");
            itunesSB.append("            <guid isPermaLink=\"false\">"+(String) h.get("eventId")+"</guid>\n");
            itunesSB.append("            <pubDate>"+start+"</pubDate>\n");
            itunesSB.append("            <itunes:explicit>no</itunes:explicit>\n");
            itunesSB.append("\n");
            itunesSB.append("            <itunes:category text=\"Science &amp; Medicine\" >\n");
            itunesSB.append("                <itunes:category text=\"Astronomy\"/>\n");
            itunesSB.append("            </itunes:category>\n");
            itunesSB.append("\n");
            itunesSB.append("            <itunes:duration>"+durationStr+"</itunes:duration>\n");
            itunesSB.append("            <itunes:keywords>Hinode, "+(String) h.get("instrument")+", Observation, Image, Astronomy, Data</itunes:keywords>\n");
            itunesSB.append("            <link>"+linkStr+"</link>\n");
            itunesSB.append("            <comments>"+linkStr+"</comments>\n");
            itunesSB.append("\n");
            itunesSB.append("            <!-- description for non-itunes ipod readers -->\n");
            itunesSB.append("            <description><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\">\n");
            itunesSB.append("                         Hinode Observation - "+start+"<br>\n");
            itunesSB.append("                         Chief observer: "+(String) h.get("chiefObserver")+"<br>\n");
            itunesSB.append("                         Chief planner:  "+(String) h.get("chiefPlanner")+"<br>\n");
            itunesSB.append("                         Goal:           "+(String) h.get("goal")+"<br>\n");
            itunesSB.append("                         Purpose:        "+(String) h.get("purpose")+"<br>\n");
            itunesSB.append("                         Target:         "+(String) h.get("target")+"<br>\n");
            itunesSB.append("                         (xcen, ycen):   ("+(String) h.get("xCen")+", "+(String) h.get("yCen")+")<br>\n");
            itunesSB.append("                         (xfov, yfov):   ("+(String) h.get("xFov")+", "+(String) h.get("yFov")+")<br>\n");
            itunesSB.append("                         <br>\n");
            itunesSB.append("                         Links:          <a href=\""+kbUrl+"\">to Knowledgebase</a><br>\n");
            itunesSB.append("                                         <a href=\""+catUrl+"\">to Catalog</a><br>\n");
            itunesSB.append("            ]]></description>\n");
            itunesSB.append("        </item>\n");
            itunesSB.append("\n");
            itunesSB.append("\n");
            itunesSB.append("\n");
        }

        itunesSB.append("    </channel>\n");
        itunesSB.append("</rss>\n");

        return itunesSB.toString();
    }       


    /**
     * Make a KML string with one placemark per Voevent, placed at its position2D.
     */
    public String getKML(String title, String description, Vector voevents) throws UnsupportedEncodingException 
    {
		SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");

        StringBuffer kml = new StringBuffer();
        kml.ensureCapacity(16384);
        random = new Random();

        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        kml.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
        kml.append("<Folder>\n");
        kml.append("    <name>"+title+"</name>\n");
        kml.append("    <description>"+description+"</description>\n");

        HashMap h;
        for(int i=0; i<voevents.size(); i++)
        {
            h = (HashMap) voevents.elementAt(i);
			Date startTime = feedDate(h.get("startTime"));
			Date stopTime = feedDate(h.get("stopTime"));

			String start = SotSqlQuerier.df8601.format(startTime);
			String stop = SotSqlQuerier.df8601.format(stopTime);

			String catUrl = "http://www.observatory.example/cgi-ssw/sot_time2form.sh?start_time=" + start + "&stop_time=" + stop + "&obs_type=*";
			String kbUrl = "http://data.observatory.example/sot-data?cmd=submit-search-events&searchStr=" + URLEncoder.encode((String) h.get("eventId"), "UTF-8") + "&submit=Search";

			long durationMs = stopTime.getTime() - startTime.getTime();
			Date duration = new Date(durationMs);
			hms.format(duration);

			kbUrl.replaceAll("&","&amp;");

			// position2D holds two numbers separated by commas and/or whitespace
			String position2D = (String) h.get("position2D");

			position2D = position2D.trim();
			String[] pos2D = position2D.split("[, \t]+");

			Double latD = new Double(pos2D[0]);
			Double lonD = new Double(pos2D[1]);

			double lat = latD.doubleValue();
			double lon = lonD.doubleValue();

            kml.append("\n");                                                
            kml.append("        <Placemark>");
            kml.append("            <name>" + (String) h.get("obsTitle") + "</name>");
			
            kml.append("            <description>");
            kml.append("                <![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            kml.append("                         Hinode Observation - "+start+"<br>");
            kml.append("                         Chief observer: "+(String) h.get("chiefObserver")+"<br>");
            kml.append("                         Goal:           "+(String) h.get("goal")+"<br>");
            kml.append("                         Purpose:        "+(String) h.get("purpose")+"<br>");
            kml.append("                         Target:         "+(String) h.get("target")+"<br>");
            kml.append("                         (xcen, ycen):   ("+(String) h.get("xCen")+", "+(String) h.get("yCen")+")<br>");
            kml.append("                         (xfov, yfov):   ("+(String) h.get("xFov")+", "+(String) h.get("yFov")+")<br>");
            kml.append("                         <br>");
            kml.append("                         Links:          <a href=\""+kbUrl+"\">to Knowledgebase</a><br>");
            kml.append("                                         <a href=\""+catUrl+"\">to Catalog</a><br>");
            kml.append("                         ]]>");
            kml.append("            </description>");
			
            kml.append("            <LookAt>");
            kml.append("                <longitude>" + lon + "</longitude>");
            kml.append("                <latitude>" + lat + "</latitude>");
            kml.append("                <range>500000.0</range>");
            kml.append("                <tilt>0.0</tilt>");
            kml.append("                <heading>0.0</heading>");
            kml.append("            </LookAt>");

            kml.append("\n");
            kml.append("            <Point>");
            kml.append("                <coordinates>" + lon + ", " + lat + ", 0</coordinates>");
            kml.append("            </Point>");
            kml.append("        </Placemark>");
            kml.append("\n");
            kml.append("\n");
        }
        kml.append("</Folder>\n");
        kml.append("</kml>\n");

        return kml.toString();
    }       

	private int getPodId(String selOnAssignedId) throws Exception {
		int id = -1;
		Connection tempConn = getConn();
		
		// Single quotes are doubled so the id stays inside the SQL literal
		String queryStr = new StringBuilder("SELECT \"podId\" FROM pod WHERE \"assignedId\" = '").append(selOnAssignedId == null ? null : selOnAssignedId.replace("'", "''")).append("';").toString();
		
		BoundStatement pstmt = new BoundStatement(tempConn, queryStr);
		
		ResultSet prs = pstmt.executeQuery();
		
		int count = 0;
		
		while (prs.next()) {
			// More than one match is an error
			if (++count > 1) throw new Exception("More than one POD record found matching assignedId='" + selOnAssignedId + "'");
			id = prs.getInt("podId");
		}
		
		pstmt.close();
		tempConn.close();
				
		return id;
	}
	
	private Vector mapPODResults(String queryStr, HashMap fields) throws Exception {
		Vector vec = new Vector();
		Connection tempConn = getConn();
		
		vec = new Vector();
		
		// Collect and print any warnings
		for (SQLWarning curWarn = tempConn.getWarnings(); curWarn != null; curWarn = curWarn.getNextWarning()) {
			log("    " + curWarn);
		}

		BoundStatement pstmt = new BoundStatement(tempConn, queryStr);
		
		ResultSet prs = pstmt.executeQuery();

		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		while (prs.next()) {
			
			HashMap cur = new HashMap();

			for (Iterator i=fields.keySet().iterator(); i.hasNext();) {
				
				String key = (String)i.next();
				if      (key.equalsIgnoreCase("date")) {
					cur.put(key, prs.getTimestamp(key));
				}
				else if (key.equalsIgnoreCase("startTime")) {
					Date startTime = prs.getTimestamp(key);
					
					if (startTime != null) {
						String t = df8601.format(startTime);
						String s = dayFormat.format(startTime);
					}
					cur.put(key, startTime);
				}
				else if (key.equalsIgnoreCase("stopTime")) {
					Date stopTime = prs.getTimestamp(key);
					
					if (stopTime != null) {
						String t = df8601.format(stopTime);
						String s = dayFormat.format(stopTime);
					}
					cur.put(key, stopTime);
				}				
				else if (key.equalsIgnoreCase("receiptTime")) {
					Date receiptTime = prs.getTimestamp(key);
					String t = df8601.format(receiptTime);
					cur.put(key, t);
				}
				else if (key.equalsIgnoreCase("podId")) {
					String t = String.valueOf(prs.getInt(key));
					cur.put(key, t);
				}
				else if (key.equalsIgnoreCase("numRankings")) {
					String t = String.valueOf(prs.getInt(key));
					cur.put(key, t);
				}
				else if (key.equalsIgnoreCase("viewCount")) {
					String t = String.valueOf(prs.getInt(key));
					cur.put(key, t);
				}
				else if (key.equalsIgnoreCase("ranking")) {
					String t = String.valueOf(prs.getFloat(key));
					cur.put(key, t);
				}
				else {
					if (key.equalsIgnoreCase("thumbUrl")) {
						if (random.nextDouble() <= 0.333) cur.put(key, "http://gallery.example/Images/sot_summary_20061115_195953.gif");
						else if (random.nextDouble() <= 0.667) cur.put(key, "http://gallery.example/Images/sot_summary_20061115_185936.gif");
						else cur.put(key, "http://gallery.example/Images/sot_summary_20061115_135957.gif");
					}
					else if (!key.equalsIgnoreCase("catalogLink")) cur.put(key, prs.getString(key));
				}
			}
				
			vec.add(cur);
		}
		
		tempConn.close();
		
		pstmt.close();
		
		return vec;
	}

	public HashMap getPODFields() {
		return podFields;
	}

	public HashMap getPODField(String fieldName) {
		return (HashMap)podFields.get(fieldName);
	}

	public HashMap getPODById(String assignedId) throws Exception {
		Vector v = new Vector();

		// Single quotes are doubled so the id stays inside the SQL literal
		String sel = new StringBuilder("SELECT * FROM pod WHERE \"assignedId\" = '").append(assignedId == null ? null : assignedId.replace("'", "''")).append("';").toString();
		
		v = this.mapPODResults(sel, this.podFields);
		
		return (HashMap)v.elementAt(0);
	}
	
	public int addPOD(String assignedId, String title, String shortText, String fullText, String firstName,
			          String lastName, String contactInfo, String category, float importance, String url, String thumbUrl,
			          Date startTime, Date endTime, Vector seeAlso) throws Exception {
		int genKey = -1;
		
		Connection tempConn = getConn();
	
		PreparedStatement ps = tempConn.prepareStatement("INSERT INTO pod (\"assignedId\", \"eventId\", \"obsId\", \"obsNum\", \"firstName\", \"lastName\", author, contact, category, importance, title, synopsis, article, \"articleUrl\", \"thumbUrl\", \"startTime\", \"stopTime\", \"viewCount\", \"numRatings\", ranking, \"receiptTime\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1, ?, NOW());");

		int idx = 1;
		
		ps.setString(idx++, assignedId);
		ps.setString(idx++, null);
		ps.setString(idx++, null);
		ps.setString(idx++, null);
		ps.setString(idx++, firstName);
		ps.setString(idx++, lastName);
		ps.setString(idx++, firstName + " " + lastName);
		ps.setString(idx++, contactInfo);
		ps.setString(idx++, category);
		ps.setFloat (idx++, importance);
		ps.setString(idx++, title);
		ps.setString(idx++, shortText);
		ps.setString(idx++, fullText);
		ps.setString(idx++, url);
		ps.setString(idx++, thumbUrl);
		ps.setTimestamp(idx++, new Timestamp(startTime.getTime()));
		ps.setTimestamp(idx++, new Timestamp(endTime.getTime()));
		ps.setFloat (idx++, importance);	

		executeUpdate(ps);
		ps.close();
		String query = "SELECT currval('\"pod_podId_seq\"')";
		Statement pstmt_tmp = tempConn.createStatement();


	    ResultSet prs = pstmt_tmp.executeQuery(query);
	    prs.next();
	    genKey = prs.getInt(1);
	    
	    pstmt_tmp.close();
	    prs.close();
		
		tempConn.close();	    
	    return genKey;
	}

	public int PODCount() throws Exception {
		String sel = "SELECT COUNT(*) FROM pod;";
		
		int count = -1;
		
		Connection tempConn = getConn();
		
		BoundStatement pstmt = new BoundStatement(tempConn, sel);
		
		ResultSet prs = pstmt.executeQuery();
		
		if (prs.next()) count = prs.getInt("COUNT");
		
		pstmt.close();
		
		tempConn.close();
		
		return count; 
	}
	
	public Vector getPOD(int maxCount, SortOrder sortInfo) throws Exception {
		Vector v = new Vector();

		String sel = "SELECT * FROM pod";
		
		if ((sortInfo != null) && (sortInfo.size() > 0)) sel += (" ORDER BY " + sortInfo.sqlSortString());
		else sel += " ORDER BY \"receiptTime\" DESC";

		sel += ";";
		
		v = this.mapPODResults(sel, this.podFields);
		
		return v;
	}
	
	public int popularPODCount(float threshold) throws Exception {
		ResultSet rs = null;
		BoundStatement stmt = null;

		Connection tempConn = getConn();
		
		String sel = new StringBuilder("SELECT COUNT(*) FROM pod WHERE \"viewCount\" >= ").append(threshold).append(";").toString();
        
		stmt = new BoundStatement(tempConn, sel);

		rs = stmt.executeQuery();
		
		int count = -1;
		
		if (rs.next()) count = rs.getInt("COUNT");
		
		stmt.close();
		
		tempConn.close();

		return count;
	}

	public Vector getPopularPOD(float threshold, int maxCount, SortOrder sortInfo) throws Exception {
		Vector v = new Vector();
		String sel = new StringBuilder("SELECT * FROM pod WHERE \"viewCount\" >= ").append(threshold).append(" ORDER BY ").append("\"viewCount\" DESC").toString();

		if ((sortInfo != null) && (sortInfo.size() > 0)) sel += (", " + sortInfo.sqlSortString());
		else sel += ", \"receiptTime\" DESC";

		sel += ";";
		
		v = this.mapPODResults(sel, this.podFields);
		
		return v;
	}
	
	public int recommendedPODCount(float threshold) throws Exception {
	    
		BoundStatement stmt = null;
		ResultSet rs = null;

		Connection tempConn = getConn();
		
		String sel = new StringBuilder("SELECT COUNT(*) FROM pod WHERE ranking >= ").append(threshold).append(";").toString();
        
		stmt = new BoundStatement(tempConn, sel);

		rs = stmt.executeQuery();
		
		int count = -1;
		
		if (rs.next()) count = rs.getInt("COUNT");
		
		stmt.close();
		
		tempConn.close();

		return count;
	}

	public Vector getRecommendedPOD(float threshold, int startIdx, int maxCount, SortOrder sortInfo) throws Exception {
		Vector v = new Vector();
		String sel = new StringBuilder("SELECT * FROM pod WHERE ranking >= ").append(threshold).append(" ORDER BY ").append("ranking").toString();

		if ((sortInfo != null) && (sortInfo.size() > 0)) sel += (", " + sortInfo.sqlSortString());
		else sel += ", \"receiptTime\" DESC";

		sel += (" LIMIT " + startIdx + "," + maxCount + ";");
		
		v = this.mapPODResults(sel, this.voeventFields);

		return v;
	}
	
	public Vector searchPOD(String phrase, int startIdx, int maxCount, SortOrder sortInfo) throws Exception {
		String sel = "SELECT * FROM pod WHERE article LIKE '%" + phrase + "%'";
		sel += " OR synopsis LIKE '%" + phrase + "%'";
		sel += " OR title LIKE '%" + phrase + "%'";
		sel += " OR author LIKE '%" + phrase + "%'";       
		if ((sortInfo != null) && (sortInfo.size() > 0)) sel += (" ORDER BY " + sortInfo.sqlSortString());
		else sel += " ORDER BY viewCount DESC";

		sel += (" LIMIT " + startIdx + "," + maxCount + ";");

		return null;
	}

	// Increments the view count of the POD by count
	public void incrementViewPOD(String assignedId, int count) throws Exception {

		Connection tempConn = getConn();
		
		// Single quotes are doubled so the id stays inside the SQL literal
		BoundStatement stmt = new BoundStatement(tempConn, (new StringBuilder("UPDATE pod SET \"viewCount\"=\"viewCount\"+").append(count).append(" WHERE \"assignedId\"='")).append(assignedId == null ? null : assignedId.replace("'", "''")).append("';").toString());
		
		stmt.stmt.executeUpdate(stmt.queryStr);
		
		stmt.close();
		
		tempConn.close();	    

	}
	
	// Increments the view count of the POD by 1
	public void incrementViewPOD(String assignedId) throws Exception {
		incrementViewPOD(assignedId, 1);
	}

	// Folds the rating into the POD's average ranking and records it in pod_ratings
	public void addPODRating(String userId, String assignedId, float rating, String note) throws Exception {
		Connection tempConn = getConn();

		PreparedStatement ps = tempConn.prepareStatement("UPDATE pod SET ranking=(? + \"numRatings\" * ranking)/(\"numRatings\" + 1), \"numRatings\" = \"numRatings\" + 1  WHERE \"assignedId\"=?;");
		
		int i = 1;
		ps.setFloat(i++, rating);
		ps.setString(i++, assignedId);
		
		executeUpdate(ps);
		
		ps.close();

		int podId = getPodId(assignedId);
			
		// Write a row in the pod_ratings table
		ps = tempConn.prepareStatement("INSERT INTO pod_ratings (\"podId\", \"assignedId\", \"userId\", rating, notes, \"receiptTime\") VALUES (?, ?, ?, ?, ?, NOW());");
		
		i = 1;
		ps.setInt   (i++, podId);
		ps.setString(i++, assignedId);
		ps.setString(i++, userId);
		ps.setFloat (i++, rating);
		ps.setString(i++, note);
	
		executeUpdate(ps);
		
		ps.close();
		
		tempConn.close();	    
	}

	public static Date parseDate(String dateStr) {
		if (dateFormat == null) {
			dateFormat     = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); // yyyy-MM-dd HH:mm:ss
			ddMmYyyyFormat = new SimpleDateFormat ("dd-MM-yyyy HH:mm:ss"); // dd-MM-yyyy HH:mm:ss	
			ddMmYyFormat   = new SimpleDateFormat ("dd-MM-yy HH:mm:ss");   // dd-MM-yy HH:mm:ss	
			tFormat        = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS");  // yyyy-MM-dd'T'HH:mm:ss.SSS	
		}

		Date dt = null;
		
		try {
			dt = dateFormat.parse(dateStr);
		}
		catch (ParseException e) {
		}
		
		if (dt == null) {
			try {
				dt = ddMmYyyyFormat.parse(dateStr);
			}
			catch (ParseException e) {
			}
		}
		
		if (dt == null) {
			try {
				dt = ddMmYyFormat.parse(dateStr);
			}
			catch (ParseException e) {
			}
		}
		
		if (dt == null) {
			try {
				dt = tFormat.parse(dateStr);
			}
			catch (ParseException e) {
				System.err.println("Could not parse date string='" + dateStr + "', with alternate date format.");
			}
		}

		return dt;
	}
	
	public static String uniqueSet(String orig) {
		if (orig == null) return null;
		
		String[] l = orig.split("\\s*,\\s*");
		
		HashMap h = new HashMap();
		
		for (int idx=0; idx<l.length; idx++) h.put(l[idx], new Integer(1));
				
		Set keys = h.keySet();
		
		Iterator iter = keys.iterator();
		
		String t = null;
		
		while (iter.hasNext()) {
			if (t == null) t = new String((String)iter.next());
			else t += (", " + (String)iter.next());
		}

		return t;
	}

	class HashMapComparatorInt implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			String firststring = ((Map.Entry) o1).getValue().toString();
			String secondstring = ((Map.Entry) o2).getValue().toString();
			int firstint = -1;
			int secondint = -1;
			if ( !firststring.isEmpty() )
				firstint = Integer.parseInt(firststring);
			if ( !secondstring.isEmpty() )
				secondint = Integer.parseInt(secondstring);
			if ( firstint < secondint )
				return -1;
			else if ( firstint == secondint )
				return 0;
			return 1;
		}
	}

	class HashMapComparatorString implements Comparator {
		
		@Override
		public int compare(Object o1, Object o2) {
			return ( ((Map.Entry) o1).getValue().toString().compareToIgnoreCase( ((Map.Entry) o2).getValue().toString() ) );
		}
	}
	
	public List<Map> searchEvents(
                                  String[] selects,             //select can be the entire list of select values, or just one select value, or null/empty
                                  boolean count,                //if this is true, the select param is ignored
                                  boolean temporalmode,         //if this is true, and start and stop time are both present, we will temporally expand them by a week
                                  String startTime,
                                  String stopTime,
                                  String[] wavelengths,
                                  String[] instruments,
                                  String[] umodes,
                                  String[] rankings,
                                  String[] noaaNums,
                                  String[] jopIds,
                                  String[] targets,
                                  String[] observers,
                                  String[] herEvents,
                                  boolean herEventsAndMode,     //if this is true, we will use AND to join the HER event terms instead of OR
                                  String descriptive,
                                  String sciObjectives,
				  String xcen,
				  String ycen,
                                  String xCenMin,
                                  String xCenMax,
                                  String yCenMin,
                                  String yCenMax,
                                  String xFovMin,
                                  String xFovMax,
                                  String yFovMin,
                                  String yFovMax,
                                  String cadenceMin,
                                  String cadenceMax
                                 ) throws IOException, Exception {
		PreparedStatement planStP = null;
		ResultSet planRsP = null;
		List<String> queryParams = new ArrayList<String>();
		HashSet validparams = new HashSet();
		boolean startrequested = false;
        boolean oldspatialsearch = false;
		
		// all of the valid params for sanity's sake
		validparams.add("cadences");
		validparams.add("cataloglink");
		validparams.add("category");
		validparams.add("coordinatesystem");
		validparams.add("date");
		validparams.add("descriptions");
		validparams.add("eventid");
		validparams.add("eventtype");
		validparams.add("goal");
		validparams.add("instrument");
		validparams.add("joinsb");
		validparams.add("jopid");
		validparams.add("loc");
		validparams.add("maxcadence");
		validparams.add("mincadence");
		validparams.add("noaanum");
		validparams.add("note");
		validparams.add("obsid");
		validparams.add("obsnum");
		validparams.add("obstitle");
		validparams.add("observers");
		validparams.add("planners");
		validparams.add("position2d");
		validparams.add("purpose");
		validparams.add("ranking");
		validparams.add("receipttime");
		validparams.add("role");
		validparams.add("sciobjectives");
		validparams.add("starttime");
		validparams.add("stoptime");
		validparams.add("target");
		validparams.add("telescope");
		validparams.add("tohbans");
		validparams.add("umodes");
		validparams.add("viewcount");
		validparams.add("waveids");
		validparams.add("wavelength");
		validparams.add("wavelengths");
		validparams.add("xcen");
		validparams.add("xfov");
		validparams.add("ycen");
		validparams.add("yfov");
		validparams.add("herevents");
		String oneselect = "";
		String selectsstring = "";
		String distinctstring = " DISTINCT ";
		String wherestring = " role = 'utility' AND";

		if ( count ) { //this trumps everything else
			selectsstring = " COUNT(*) ";
			distinctstring = "";
		} else if ( ( selects == null ) || ( selects.length < 1 ) || ( ( selects.length == 1 ) && ( selects[0].equals("eventId") ) ) ) {
			selectsstring = " \"eventId\", \"startTime\"";
			String[] tempsel = {"eventId", "startTime"};
			selects = tempsel;

		} else {
			for ( int ii = 0; ii < selects.length; ii++ ) {
				if ( ( ii > 0 ) && ( !selectsstring.endsWith(",") ) )
					selectsstring += ",";

				//circuitous method for validating, harkens to the old days.  pick strings manually, append them to the select, and return to finish in a bit
				if( selects[ii].equalsIgnoreCase("catalogLink") ) {
					oneselect = "loc";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("cadences") == 0 ) {
					oneselect = "cadences";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("category") == 0 ) {
					oneselect = "category";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("coordinateSystem") == 0 ) {
					oneselect = "coordinateSystem";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("date") == 0 ) {
					oneselect = "date";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("descriptions") == 0 ) {
					oneselect = "descriptions";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("eventId") == 0 ) {
					oneselect = "eventId";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("eventType") == 0 ) {
					oneselect = "eventType";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("goal") == 0 ) {
					oneselect = "goal";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("instrument") == 0 ) {
					oneselect = "instrument";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("joinSb") == 0 ) {
					oneselect = "joinSb";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("jopId") == 0 ) {
					oneselect = "jopId";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("maxCadence") == 0 ) {
					oneselect = "maxCadence";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("minCadence") == 0 ) {
					oneselect = "minCadence";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("noaaNum") == 0 ) {
					oneselect = "noaaNum";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("note") == 0 ) {
					oneselect = "note";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("obsId") == 0 ) {
					oneselect = "obsId";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("obsNum") == 0 ) {
					oneselect = "obsNum";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("obsTitle") == 0 ) {
					oneselect = "obsTitle";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("observers") == 0 ) {
					oneselect = "observers";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("planners") == 0 ) {
					oneselect = "planners";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("position2D") == 0 ) {
					oneselect = "position2D";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("purpose") == 0 ) {
					oneselect = "purpose";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("ranking") == 0 ) {
					oneselect = "ranking";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("receiptTime") == 0 ) {
					oneselect = "receiptTime";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("role") == 0 ) {
					oneselect = "role";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("sciObjectives") == 0 ) {
					oneselect = "sciObjectives";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("startTime") == 0 ) {
					oneselect = "startTime";
					selectsstring += " \"" + oneselect + "\"";
					startrequested = true;
				} else if( selects[ii].compareToIgnoreCase("stopTime") == 0 ) {
					oneselect = "stopTime";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("target") == 0 ) {
					oneselect = "target";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("telescope") == 0 ) {
					oneselect = "telescope";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("tohbans") == 0 ) {
					oneselect = "tohbans";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("uModes") == 0 ) {
					oneselect = "uModes";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("viewCount") == 0 ) {
					oneselect = "viewCount";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("waveIds") == 0 ) {
					oneselect = "waveIds";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("wavelengths") == 0 ) {
					oneselect = "wavelengths";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("wavelength") == 0 ) {
					oneselect = "wavelengths";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("xCen") == 0 ) {
					oneselect = "xCen";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("xFov") == 0 ) {
					oneselect = "xFov";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("yCen") == 0 ) {
					oneselect = "yCen";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("yFov") == 0 ) {
					oneselect = "yFov";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("herevents") == 0 ) {
					oneselect = "her_events";
					selectsstring += " \"" + oneselect + "\"";
				}

			}
		}

		Date start = null;
		Date end = null;

		if ( ( startTime != null ) && ( !startTime.isEmpty() ) ) {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				start = dateformat.parse(startTime);
			} catch (ParseException ex) {
				SimpleDateFormat dateformat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					start = dateformat2.parse(startTime);
				} catch (ParseException ex2) {
					SimpleDateFormat dateformat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					try {
						start = dateformat2.parse(startTime);
					} catch (ParseException ex3) {
						return null;
					}
				}
			}
		}

		if ( ( stopTime != null ) && ( !stopTime.isEmpty() ) ) {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				end = dateformat.parse(stopTime);
			} catch (ParseException ex) {
				SimpleDateFormat dateformat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					end = dateformat2.parse(stopTime);
				} catch (ParseException ex2) {
					SimpleDateFormat dateformat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					try {
						end = dateformat2.parse(stopTime);
					} catch (ParseException ex3) {
						return null;
					}
				}
			}
		}

		if( temporalmode ) {
			if( ( startTime != null ) && ( !startTime.isEmpty() ) && ( stopTime != null ) && ( !stopTime.isEmpty() ) ) {
				final DateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				start.setTime(start.getTime() - 1000 * 60 * 60 * 24 * 7);
				end.setTime(end.getTime() + 1000 * 60 * 60 * 24 * 7 );
				String earliestStart = output.format(start);
				String latestEnd = output.format(end);
				wherestring += " \"startTime\" > ? AND " + "\"startTime\"" + " < ? AND ";
				queryParams.add(earliestStart);
				queryParams.add(stopTime);
				wherestring += "\"stopTime\" > ? AND " + "\"startTime\"" + " < ? AND ";
				queryParams.add(startTime);
				queryParams.add(latestEnd);
			}
		} else {
			if( ( startTime != null ) && ( !startTime.isEmpty() )) {
				wherestring += " " + "\"startTime\"" + ">?" + " AND";
				queryParams.add(startTime);
			}
			if( ( stopTime != null ) && ( !stopTime.isEmpty() ) ) {
				wherestring += " " + "\"stopTime\"" + "<?" + " AND";
				queryParams.add(stopTime);
			}
		}

		//wavelengths can have multiple values, but we don't want to enforce a precise array of values in the database
		//so each one is matched with its own LIKE, surrounded with %

		if( ( wavelengths != null ) && ( wavelengths.length > 0 ) ) {
			wherestring += " (";
			for( int ii = 0; ii < wavelengths.length; ii++ ) {
				wherestring += " wavelengths LIKE (";
				wherestring += "?";
				queryParams.add("%" + wavelengths[ii] + "%");
				if( ii < wavelengths.length - 1 )
					wherestring += ") OR";
				else
					wherestring += ")) AND";
			}
		}

		if( ( instruments != null ) && ( instruments.length > 0 ) ) {
			boolean includesSDOCutout = false;
			wherestring += " instrument IN (";
			for( int ii = 0; ii < instruments.length; ii++ ) {
				wherestring += "?";
				queryParams.add(instruments[ii].toUpperCase());
				if (instruments[ii].toUpperCase().contains("AIA") || instruments[ii].toUpperCase().contains("HMI")) {
					includesSDOCutout = true;
				}
				if( ii < instruments.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
			if (includesSDOCutout) {
				wherestring += " moviesonly = false AND";
			}
		}

		if( ( umodes != null ) && ( umodes.length > 0 ) ) {
			wherestring += " \"uModes\" IN (";
			for( int ii = 0; ii < umodes.length; ii++ ) {
				wherestring += "?";
				queryParams.add(umodes[ii]);
				if( ii < umodes.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( herEvents != null ) && ( herEvents.length > 0 ) ) {
			String eventTermJoin = " OR ";
			if (herEventsAndMode) {
				eventTermJoin = " AND ";
			}

			wherestring += " (";
			for( int ii = 0; ii < herEvents.length; ii++ ) {
				wherestring += "her_events like ?";
				queryParams.add("%-" + herEvents[ii].toUpperCase() + "-%");
				if( ii < herEvents.length - 1 )
					wherestring += eventTermJoin;
			}
			wherestring += ") AND";
		}

		if( ( rankings != null ) && ( rankings.length > 0 ) ) {
			wherestring += " ranking IN (";
			for( int ii = 0; ii < rankings.length; ii++ ) {
				wherestring += "?";
				queryParams.add(rankings[ii]);
				if( ii < rankings.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( noaaNums != null ) && ( noaaNums.length > 0 ) ) {
			wherestring += " \"noaaNum\" IN (";
			for( int ii = 0; ii < noaaNums.length; ii++ ) {
				wherestring += "?";
				queryParams.add(noaaNums[ii]);
				if( ii < noaaNums.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( jopIds != null ) && ( jopIds.length > 0 ) ) {
			wherestring += " \"jopId\" IN (";
			for( int ii = 0; ii < jopIds.length; ii++ ) {
				wherestring += "?";
				queryParams.add(jopIds[ii]);
				if( ii < jopIds.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( targets != null ) && ( targets.length > 0 ) ) {
			wherestring += " target IN (";
			for( int ii = 0; ii < targets.length; ii++ ) {
				wherestring += "?";
				queryParams.add(targets[ii]);
				if( ii < targets.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( observers != null ) && ( observers.length > 0 ) ) {
			wherestring += " observers IN (";
			for( int ii = 0; ii < observers.length; ii++ ) {
				wherestring += "?";
				queryParams.add(observers[ii]);
				if( ii < observers.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( descriptive != null ) && ( !descriptive.isEmpty() ) ) {
			wherestring += " (descriptions ILIKE ? OR";
			wherestring += " \"obsTitle\" ILIKE ? OR";
			wherestring += " goal ILIKE ? OR";
			wherestring += " purpose ILIKE ?) AND";
			for( int ii = 0; ii < 4; ii++ )
				queryParams.add("%" + descriptive + "%");
		}

		if( ( sciObjectives != null ) && ( !sciObjectives.isEmpty() ) ) {
			wherestring += " \"sciObjectives\" ILIKE ? AND";
			queryParams.add("%" + sciObjectives + "%");
		}
		
		if( ( xcen != null ) && ( !xcen.isEmpty() ) && ( ycen != null ) && ( !ycen.isEmpty() ) )
			wherestring += " ((";

		if( ( xCenMin != null ) && ( !xCenMin.isEmpty() ) && ( xCenMax != null ) && ( !xCenMax.isEmpty() ) ) {
			wherestring += " \"xCen\">=? AND ";
			wherestring += " \"xCen\"<=? AND";
			queryParams.add(xCenMin);
			queryParams.add(xCenMax);
            oldspatialsearch = true;
        }
			
		if( ( yCenMin != null ) && ( !yCenMin.isEmpty() ) && ( yCenMax != null ) && ( !yCenMax.isEmpty() ) ) {
			wherestring += " \"yCen\">=? AND ";
			wherestring += " \"yCen\"<=? AND";
			queryParams.add(yCenMin);
			queryParams.add(yCenMax);
            oldspatialsearch = true;
        }
			
		if( ( xFovMin != null ) && ( !xFovMin.isEmpty() ) && ( xFovMax != null ) && ( !xFovMax.isEmpty() ) ) {
			wherestring += " \"xFov\">=? AND ";
			wherestring += " \"xFov\"<=? AND";
			queryParams.add(xFovMin);
			queryParams.add(xFovMax);
            oldspatialsearch = true;
        }
			
		if( ( yFovMin != null ) && ( !yFovMin.isEmpty() ) && ( yFovMax != null ) && ( !yFovMax.isEmpty() ) ) {
			wherestring += " \"yFov\">=? AND ";
			wherestring += " \"yFov\"<=? AND";
			queryParams.add(yFovMin);
			queryParams.add(yFovMax);
            oldspatialsearch = true;
        }
			
		if( ( xcen != null ) && ( !xcen.isEmpty() ) && ( ycen != null ) && ( !ycen.isEmpty() ) ) {
            if ( oldspatialsearch ) {
                wherestring = wherestring.substring( 0, wherestring.length() - 3 );
                wherestring += ") OR (";
                wherestring += "(\"xCen\" - 0.5 * \"xFov\" < ?) AND ";
                wherestring += "(\"xCen\" + 0.5 * \"xFov\" > ?) AND ";
                wherestring += "(\"yCen\" - 0.5 * \"yFov\" < ?) AND ";
                wherestring += "(\"yCen\" + 0.5 * \"yFov\" > ?)";
                wherestring += ")) AND";
            } else {
                wherestring = wherestring.substring( 0, wherestring.length() - 2 );
                wherestring += "(\"xCen\" - 0.5 * \"xFov\" < ?) AND ";
                wherestring += "(\"xCen\" + 0.5 * \"xFov\" > ?) AND ";
                wherestring += "(\"yCen\" - 0.5 * \"yFov\" < ?) AND ";
                wherestring += "(\"yCen\" + 0.5 * \"yFov\" > ?)";
                wherestring += " AND";
            }
            queryParams.add(xcen);
            queryParams.add(xcen);
            queryParams.add(ycen);
            queryParams.add(ycen);
        }

		if( ( cadenceMin != null ) && ( !cadenceMin.isEmpty() ) ) {
			wherestring += " \"minCadence\">=? AND";
			queryParams.add(cadenceMin);
		}

		if( ( cadenceMax != null ) && ( !cadenceMax.isEmpty() ) ) {
			wherestring += " \"maxCadence\"<=? AND";
			queryParams.add(cadenceMax);
		}

		final String DATE_FMT_SPACE = "yyyy-MM-dd HH:mm:ss";
		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone("GMT") );
		SimpleDateFormat sdf = new SimpleDateFormat( DATE_FMT_SPACE );
		String timeappend = sdf.format( cal.getTime() );
		String negateString = " instrument != 'TEST' AND telescope != 'TEST' AND (expires IS NULL OR expires > '" + timeappend + "')";

		String orderByString = "";
		if( !distinctstring.isEmpty() ) {
			if( ( selects != null ) && ( selects.length == 1 ) ) {
				if ( !selects[0].equals("eventId") ) {
					orderByString = " ORDER BY \"" + oneselect + "\" ASC";
				}
			} else {
				distinctstring = "";
				if ( !startrequested )
					selectsstring += ", " + "\"startTime\"";
				orderByString = " ORDER BY \"startTime\" DESC";
			}
		}

		List returnlist = new ArrayList();
		String finalstring = "SELECT " + distinctstring + selectsstring + " FROM voevents WHERE " + wherestring + negateString + orderByString + ";";
		
		// okay, is it true that we have sanitized the input (deleted ['"] really and validated the selects input).
		// we can run it
		log( "finalstring: " + finalstring + ", now making conn" );
		Connection tempConn = getConn();
		log( "conn made" );
		planStP = tempConn.prepareStatement( finalstring, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		for( int ii = 0; ii < queryParams.size(); ii++ )
			planStP.setObject( ii + 1, queryParams.get(ii), Types.OTHER );
		try {
			planRsP = planStP.executeQuery();
		} catch ( PSQLException ex ) {
			logException( ex );
			tempConn.close();
			return returnlist;
		}
		
		if( count ) {
			planRsP.next();
			Map value = new HashMap();
			value.put("count", planRsP.getInt("count"));
			returnlist.add(value);
		} else {
			boolean waveorjop = false;
			HashMap jophashmap = new HashMap();
			HashMap wavehashmap = new HashMap();
			if( ( selects != null ) && ( selects.length == 1 ) ) {
				while( planRsP.next() ) {
					for( int ii = 0; ii < selects.length; ii++ ) {
						String curkey = selects[ii];
						if( curkey.equalsIgnoreCase("wavelength") )
							curkey = "wavelengths";	//wavelengths are stored in plural, since they can occur in multiples
						if( curkey.equalsIgnoreCase("herevents") )
							curkey = "her_events";   //These are stored in her_events in the voevents table
						if( curkey.equalsIgnoreCase("cataloglink") )
							curkey = "loc";   //oh, cataloglink is called loc in the voevents table
						String dbline = planRsP.getString(curkey);
							if( dbline != null ) {
							if( selects[ii].equalsIgnoreCase("jopid") ) {
								removeCommas( dbline, jophashmap );
								waveorjop = true;
							} else if( ( selects[ii].equalsIgnoreCase("wavelengths") ) || ( selects[ii].equalsIgnoreCase("wavelength") ) ) {
								removeCommas( dbline, wavehashmap );
								waveorjop = true;
							}
						}
					}
				}

				if( !jophashmap.isEmpty() ) {
					List list = new LinkedList( jophashmap.entrySet() );
					Collections.sort( list, new HashMapComparatorInt() );
					Iterator iter = list.iterator();
					while( iter.hasNext() ) {
						Map result = new HashMap();
						Map.Entry entry = ((Map.Entry)iter.next());
						result.put( "jopId", entry.getValue() );
						returnlist.add(result);
					}
				} else if ( !wavehashmap.isEmpty() ) {
					List list = new LinkedList( wavehashmap.entrySet() );
					Collections.sort( list, new HashMapComparatorString() );
					Iterator iter = list.iterator();
					while( iter.hasNext() ) {
						Map result = new HashMap();
						Map.Entry entry = ((Map.Entry)iter.next());
						result.put( "wavelengths", entry.getValue() );
						returnlist.add(result);
					}
				}

				planRsP.beforeFirst();
			} 

			if( !waveorjop ) {
				while( planRsP.next() ) {
					Map eventMap = new HashMap();
					for( int ii = 0; ii < selects.length; ii++ ) {

						// we will actually send an eventvo for every event.  but only put things in that are in the validparams array, and only if the query actually asked for them
						// this seems necessary since we don't have control over all of the rest of requests, and we will have to screen out bad stuff
						// so yes, this is a reverse sanitization, since we are involving data from the database
						String curKey = selects[ii];
						if (!validparams.contains(curKey.toLowerCase())) {
							continue;
						}

						if( curKey.equalsIgnoreCase("cataloglink"))
							eventMap.put("catalogLink", planRsP.getString("loc"));
						else if( curKey.equalsIgnoreCase("wavelength"))
							eventMap.put("wavelength", planRsP.getString("wavelengths"));
						else if( curKey.equalsIgnoreCase("herevents"))
							eventMap.put("herevents", planRsP.getString("her_events"));
						else if( (curKey.equalsIgnoreCase("xcen")) || (curKey.equalsIgnoreCase("ycen")) || (curKey.equalsIgnoreCase("xfov")) || (curKey.equalsIgnoreCase("yfov")) )
							eventMap.put(curKey, this.arcsecFormat.format(planRsP.getDouble(curKey)));
						else if( (curKey.equalsIgnoreCase("minCadence")) || (curKey.equalsIgnoreCase("maxcadence")) )
							eventMap.put(curKey, this.cadenceFormat.format(planRsP.getDouble(curKey)));
						else if( !curKey.equalsIgnoreCase("cadences") ) //cadences are not returned
							eventMap.put(curKey, planRsP.getString(curKey));
					}
					returnlist.add(eventMap);
				}
			}
		}
		tempConn.close();
		return returnlist;
	}

    private static String wrapQuotes(String val){
        return "'"+val+"'";
    }
    private void removeCommas(String inline, HashMap hash){
        String[] split = inline.split(",");
        for (int ii=0; ii<split.length;ii++){
            if (hash.get(split[ii].trim().hashCode())==null){
                hash.put(split[ii].trim().hashCode(),split[ii].trim());
            }
        }
    }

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
                ResultSet rs =
                    other.executeQuery("select id_her from overlap_her_obs where "
                    				   + " eventkey_hcr = " + ekey);
                while (rs.next())
                {
                    her_ids_affected.add(rs.getInt(1));
                }
                rs.close();
                deletor.executeUpdate("DELETE FROM overlap_her_obs WHERE eventkey_hcr = " + eventKey); 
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
            deletor.executeUpdate("DELETE FROM voevents WHERE \"eventKey\" = " + eventKey + 
                                " AND \"expires\" < '"+ curTime + "';");
            }
            other.close();
            tempConn.close();
        }catch(SQLException e){
        e.printStackTrace();
        }
    }
    private void deleteKeyFromTable(int eventKey, String table, Statement deletor) {
        try {
            deletor.executeUpdate("DELETE FROM " + table + " where "
                    + "\"eventKey\"" + "= " + eventKey + ";");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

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

                if (prevstop != null && starttime.before(prevstop)
                        && (startCal.get(Calendar.YEAR) == 2002
                        || startCal.get(Calendar.YEAR) == 2007)) {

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
        if(debug) System.out.println("HCR ("+debugFormat.format(Calendar.getInstance().getTime())+") == "+"XML Length:"+xml.length());
        return addVOEvent(xml, false, false, username, movieUrl, imageUrl, thumbUrl, galleryId);
    }

    @Override
    public String addGalleryEvent(String username, String xml, String imageUrl, String thumbUrl, String galleryId) throws Exception {
        return addGalleryEvent(username, xml, null, imageUrl, thumbUrl, galleryId);
    }
    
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

    // Fill in defaults for a missing observatory or instrument
    if( e.observatory == null || e.observatory.matches("^\\s*$")) e.observatory = "Hinode";
    if( e.instrument == null || e.instrument.matches("^\\s*$") ) {
      if( e.telescope.matches(".*[tT][rR][aA][cC][eE].*")) e.instrument = "TRACE";
      else if( e.telescope.matches(".*[sS][oO][hH][oO].*")) e.instrument = "MDI";
      else e.instrument = "SOT";
    }
    isSot = e.instrument.matches("^.*[sS][oO][tT].*$");

    // First, deal with the fact that some tagged things aren't in ISO format
    String t = e.date.replaceAll("T+$", "Z");
    e.date = t.replaceAll("_", "-");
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

    supercedes = false;
    supercedeCount = 0;
    ranking = 0f;
    numRatings = 0;
    viewCount = 0;

    if( e.eventType == VOEvent.UTILITY_EVENT )
      planEventId = utilityEvent( e , followup,  skipPlanMatch );
    else if( e.eventType == VOEvent.OBSERVATION_EVENT )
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
	ranking = prs.getFloat("ranking");
        numRatings = prs.getInt("numRatings");
        viewCount = prs.getInt("viewCount");
        oldParentUrl = prs.getString("parentUrl"); 
      Date ts = new Date( sts.getTime() );
      boolean autoFailNrt = false;
        if (prs.getString("instrument").equals("IRIS")) {
           String oldPUrl = prs.getString("parentUrl");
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
        if( ts.compareTo( dt ) >= 0  || autoFailNrt ) {  
          System.out.println("Event ID collision! id=" + e.eventId + 
                      ", file timestamp=" + e.date + " is NOT newer than KB timestamp=" + dateFormat.format(ts));
          System.out.println("In-KB ParentUrl is: " + oldParentUrl);
          prs.close();
          tempConn.close();return null;
        } else {
          supercedes = true;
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
	  // null contactName becomes the text "null" in the pattern, and is stored as that text.
	  lookupPs.setString(1, "%" + e.contactName + "%");
	  instrResultsP = lookupPs.executeQuery();
        instrResultsP.next();
        numMatches = instrResultsP.getInt("COUNT");
        instrResultsP.close();

        if( numMatches <= 0 )
        {
      System.out.println("Adding newly found contact: '" + e.contactName + ", " + e.contactEmail + "'");
            idx = 1;
            contactPsP.setString(idx++, String.valueOf(e.contactName));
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
      for( int ei = 0; ei < e.descriptions.size(); ei++ )
      {
          HashMap hm = (HashMap)e.descriptions.get(ei);
	  if( descriptions == null ) descriptions = (String)hm.get("description");
	  else descriptions = descriptions + ";;" + (String)hm.get("description");
    }
    if( descriptions == null ) descriptions = "";
        
        idx = 1;
      String obsTitle = e.obsTitle;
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
	evtPsP.setTimestamp(idx++, new Timestamp(receiptTimeDate.getTime()), utcCal);
	
 try {    
      evtPsP.executeUpdate();
  }catch(Exception exc) { System.out.println(exc);   tempConn.close();return null;}

  
   List<String> updatesCoord = new ArrayList<String>();
   List<String> coordGeoms = new ArrayList<String>();
  
  if( "UTC-HGC-TOPO".equals(e.coordinateSystem)  ) {
    
  
    HCRCoordinateUtils.generateCoordMap(e);    
    
    if( e.hgcChainCode != null ) {  
        String ccStr = VOEvent.geomify_db(e.hgcChainCode);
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
       "st_geogfromtext('POINT(" + e.hgsCoord[0] +  "  " + e.hgsCoord[1] + ")')"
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
        PreparedStatement hcr = tempConn.prepareStatement(u);
        int pi = 1;
        if( coordGeoms.get(ui) != null ) hcr.setString(pi++, coordGeoms.get(ui));
        hcr.setString(pi, e.eventId);
        hcr.executeUpdate();
    } catch(Exception eee) { eee.printStackTrace(); }
  }
       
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
    
    if( e.instrument.equalsIgnoreCase("IRIS") && e.role.equals("utility") ) {
      IRISAWSSync.doUrlChange(eventKey, true, false);
    }
    
    return e.eventId;
  }

    public String addVOEvent(String argXml,
			     boolean lintMode,
			     boolean followup,
			     String uname
			     ) throws Exception
    {
	return addVOEvent(argXml, lintMode, followup, uname, null, null, null, null);
    }

    public String addVOEvent(VOEvent hcrVoe,
					 boolean lintMode,
					 boolean followup,
					 String uname,
					 boolean skipPlanMatch) throws Exception
	{
    	return addVOEvent(hcrVoe, lintMode, followup, uname, null, null, null, null, skipPlanMatch);
	}

    public void addVOEvents(String[] args, boolean lintMode, boolean followup, String uname) throws Exception
    {
	for(int i = 0; i < args.length; i++) {
	    try{
		addVOEvent(args[i], lintMode, followup, uname);
	    }catch(Exception e){
		e.printStackTrace();
		System.err.println("error with xml text:\n " + args[i]);
	    }
	}
    }

    private String utilityEvent(VOEvent e, boolean followup, boolean skipPlanMatch) throws Exception
    {
    	String planEventId = null;
    	if (!skipPlanMatch)
    	{
        	final int bestKey = getClosestPlanningMatch(e, followup);
        	if(bestKey > 0)
        		planEventId = copyPlanningEventFields(e, bestKey);
    	}
    	else
    		System.out.println("Skipping Planning Event Search");

    	return planEventId;
    }

	private int getClosestPlanningMatch(VOEvent e, boolean followup) throws SQLException {

		Date stL = new Date(startDate.getTime() - (long)1000 * 60 * 60 * 3);
		Date stU = new Date(startDate.getTime() + (long)1000 * 60 * 60 * 5);

		if(e.instrument.equalsIgnoreCase("IRIS"))
			stL = new Date(startDate.getTime() - (long)1000 * 60 * 60 * 10);
		
		int searchType = followup ? VOEvent.UTILITY_EVENT : VOEvent.PLANNING_EVENT;
		int count = 0;
		count = 0;
		
		String selStr = "SELECT * FROM voevents WHERE \"eventType\" = "+searchType;
		if(e.instrument.startsWith("SOT")) 
		{
    		selStr += " AND instrument LIKE '%SOT%'";
    	}
        else
        {
        	selStr += " AND instrument LIKE '%"+e.instrument.replaceAll("/.*$", "").replace("'", "''")+"%'";
        }
		if((!isSot) || ((e.progNumber != null) && (!e.progNumber.equals("99"))))
		{
			if( isSot ) selStr += " AND \"progNumber\" = '"+String.valueOf(e.progNumber).replace("'", "''")+"'" ;
		}
		
		if(e.instrument.equalsIgnoreCase("IRIS"))                                       
			selStr += "AND \"obsId\" = '" + String.valueOf(e.obsId).replace("'", "''") + "'";
		


		selStr += " AND " + "\"startTime\"" + " >= '" + dateFormat.format(stL) + "'";//to put quotes around column name to force case-sensitivity
		selStr += " AND " + "\"startTime\"" + " <= '" + dateFormat.format(stU) + "'";

		if(e.goal != null)
        {							 //ilike is postgres's ci like
		    if(e.goal.toLowerCase().startsWith("jsoc") || e.goal.toLowerCase().startsWith("ssw") ) 
		    {  
			selStr += " AND goal ilike '%" + e.goal.replace("'", "''") + "%'";
		    }
        }
		TreeMap<Integer, Integer> scoreMap = new TreeMap<Integer, Integer>();
		Connection tempConn = getConn();
		final Statement s = tempConn.createStatement();
		final ResultSet rs = s.executeQuery(selStr);
		while(rs.next())
		{
			logScore(rs, scoreMap, e);			
		}
		if(scoreMap.isEmpty())
		{
			System.err.println("No planning events match." + "  progNum=" + e.progNumber + ", progVer=" + e.progVer + ", id=" + e.eventId + ", e.start=" + dateFormat.format(startDate) + ", e.stop=" + dateFormat.format(stopDate) + ", stL=" + dateFormat.format(stL) + ", stU=" + dateFormat.format(stU));
			tempConn.close();
			return -1;
		}
		int bestKey = scoreMap.firstKey();
		int bestScore = scoreMap.firstEntry().getValue();
		for (int key:scoreMap.keySet())
		{
			final int newScore = scoreMap.get(key); 
			if(newScore < bestScore)
			{
				bestScore = newScore;
				bestKey = key;
			}
		}
		tempConn.close();
		return bestKey;
	}

	public void logScore(ResultSet rs, Map<Integer,Integer> scoreMap , VOEvent e) throws SQLException
	{
		Date d1 = parseDate(rs.getString("startTime"));
		Date d2 = parseDate(e.startTime.replaceAll("T", " ").replaceAll("Z", ""));
		int dateScore = (int)(Math.abs(d1.getTime() - d2.getTime()) / 30000);
		if(e.instrument.equalsIgnoreCase("IRIS") && d1.after(d2))
		{
			System.out.println("IRIS weight for planning event start " + d1 + " being after obs event time " + d2);
			dateScore *= 25;
		}
		final double xCen1 = rs.getDouble("xCen");
		final double yCen1 = rs.getDouble("yCen");
		final double xCen2 = e.xCen;
		final double yCen2 = e.yCen;
		double pointScore = Math.sqrt((xCen1 - xCen2)*(xCen1 - xCen2) + (yCen1 - yCen2)*(yCen1 - yCen2));
		if(e.instrument.equalsIgnoreCase("IRIS"))
			pointScore = 0;
		scoreMap.put(rs.getInt("eventKey"), (int)pointScore + dateScore);
	}

	private String copyPlanningEventFields(VOEvent e, int eventKey) throws SQLException
	{
		String planDescs = "";
		HashMap phm;
		Connection tempConn = getConn();
		final Statement planStP = tempConn.createStatement();
		final ResultSet planRsP = planStP.executeQuery("select * from voevents where \"eventKey\" = " + eventKey);
		planRsP.next();
		
		try{
			String text = planRsP.getString("descriptions");
			if(text != null) planDescs = text;
		}catch (Exception ee){ 
			System.out.println( ee);
			planDescs = "";} 
		if(e.descriptions == null)  e.descriptions = new Vector<>();        
		phm = new HashMap();
		phm.put("description",        planDescs);
		e.descriptions.add(phm);
		final String planEventId = planRsP.getString("eventId");
		planEventKey = planRsP.getInt("eventKey");
		planRsP.getTimestamp("startTime");
		planRsP.getTimestamp("stopTime");
		e.jop      = planRsP.getString("jop");
		e.joinSb   = planRsP.getString("joinSb");
		e.jopId    = planRsP.getString("jopId"); 
		e.noaaNum  = planRsP.getString("noaaNum");
		e.obsTitle = planRsP.getString("obsTitle");                    
		e.goal = planRsP.getString("goal");
		e.purpose = planRsP.getString("purpose");
		e.targets = planRsP.getString("target");
		e.objects = planRsP.getString("objects");
		e.tohbans = planRsP.getString("tohbans");
		e.planners = planRsP.getString("planners");
		e.observers = planRsP.getString("observers");
		e.sciObjectives = planRsP.getString("sciObjectives");
		String rollStr = planRsP.getString("roll_angle");
		if(rollStr != null) 
		{
			try{
				e.rollAngle = Float.parseFloat(rollStr);
			}catch(Exception eee){
				System.err.println("problem with roll angle port from planning event: " + rollStr + ", ignoring");
				eee.printStackTrace();
			}
		}
		ranking = 2;
		planRsP.close();                
		planStP.close();
		tempConn.close();
		return planEventId;
	}



    private void observationEvent(VOEvent e, boolean followup) throws Exception
    {	
    	Connection tempConn = getConn();

    	boolean resultSetNull = true;
		ResultSet planRsP = null;
		Statement planStP = null;
		Date stL = new Date(startDate.getTime() - (long)1000 * 60 * 6);
		Date stU = new Date(startDate.getTime() + (long)1000 * 60 * 30);
		if(e.instrument.equalsIgnoreCase("trace")){
    		stL.setTime(startDate.getTime() - (long)1000 * 60 * 60);
    		stU.setTime(startDate.getTime());
    	}
		int count = 0;
		
		try
		{
			planStP = tempConn.createStatement();
			
			if(e.citations.size() > 0)
			{
				String sqlQuery = "SELECT * FROM voevents WHERE \"eventId\"='" + String.valueOf(((HashMap) e.citations.get(0)).get("citedVOEventId")).replace("'", "''") + "';";
				planRsP = planStP.executeQuery(sqlQuery);
			}
		}
		catch(Exception exOuter)
		{
			System.err.println("SQL Error in searching for corresponding Utility event by citation.");
			System.out.println(exOuter);
		}
		
		if(planRsP != null && planRsP.next()) //if citation query is good
			resultSetNull = false;
		else 
		{

			
			String selStr = "SELECT * FROM voevents WHERE (\"eventType\" = "+VOEvent.UTILITY_EVENT;
			if(followup) 
				selStr+=" OR \"eventType\" = "+VOEvent.OBSERVATION_EVENT;

			if(e.instrument.startsWith("SOT"))
			{
				selStr +=  ") AND instrument LIKE '%SOT%'";
			}
			else
				selStr += ") AND instrument LIKE '%"+e.instrument.replaceAll("/.*$", "").replace("'", "''")+"%'";
			if(isSot) selStr += " AND \"progNumber\" = '"+String.valueOf(e.progNumber).replace("'", "''")+"'" ;
			selStr += " AND " + "\"startTime\"" + " >= '" + dateFormat.format(stL) + "'";//to put quotes around column name to force case-sensitivity
			selStr += " AND " + "\"startTime\"" + " <= '" + dateFormat.format(stU) + "'";
			if(e.instrument.equalsIgnoreCase("trace"))
				selStr += " ORDER BY " + "\"startTime\"" + " DESC;";
			else
				selStr += " ORDER BY " + "\"startTime\"" + " ASC;";
			
			try
			{
				planStP = tempConn.createStatement();
				planRsP = planStP.executeQuery(selStr);
			}
			catch(Exception exInner)
			{
				System.err.println("SQL Error in searching for corresponding Utility event by time.");
				throw(exInner);
			}
			finally
			{
				if(!planRsP.next())
				{
					System.err.println("Observation event could not be related to a Utility event by the citation or by the time range.");
					Error ex = new Error("Observation event could not be related to a Utility event by the citation or by the time range.");
					throw ex;
				}
				resultSetNull = false;
			}
		}
		count = 0;
		if(!resultSetNull)
			do
			{
				count++;
				if(count > 1) 
				{
					String err = "More than one source event matches!!!  startDate='" + dateFormat.format(startDate) + "'";
					System.err.println(err);
					break;
				}
			}while(planRsP.next());

		planRsP.close();
		planStP.close();
		
		if(count <= 0){
			System.err.println("No planning events match." + "  progNum=" + e.progNumber + ", progVer=" + e.progVer + ", id=" + e.eventId + ", e.start=" + dateFormat.format(startDate) + ", e.stop=" + dateFormat.format(stopDate) + ", stL=" + dateFormat.format(stL) + ", stU=" + dateFormat.format(stU)); 
		}
		tempConn.close();
    }

	public String getIdForKey(int key) throws SQLException
	{
	    Connection tempConn = getConn();
		String ret = null;
		ResultSet rs = tempConn.createStatement().executeQuery("select \"eventId\" from voevents where \"eventKey\" = " + key);
		if(rs.next())
		    ret = rs.getString(1);
		rs.close();
		tempConn.close();
		return ret;
	}
	
	public String getDayForFirstIrisdata() throws SQLException
	{

		Connection tempConn = getConn();
		String query = "select min(\"startTime\") from voevents where instrument = 'IRIS' and iris_datalinked is true";
		
		ResultSet rs = tempConn.createStatement().executeQuery(query);
		String toRet = null;
		if(rs.next())
			toRet =  rs.getString(1);
		rs.close();
		tempConn.close();
		return toRet;
	}

	public void setNoReplace(boolean noReplaceArg) 
	{
		noReplace = noReplaceArg;
	}

}
