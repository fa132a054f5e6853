package com.telrevia.solarb;

import com.telrevia.pod.GalleryStorage;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.apache.logging.log4j.Logger;

/*
 * Queries and updates the VOEvent database: field metadata, connection handling,
 * logging, and lookups or inserts for contacts, telescopes, instruments and groups.
 */
public class SotSqlQuerier implements GalleryStorage {

    /**
     * These keys also serve as column labels when reading field_descriptions and search_terms
     * rows.
     */
    public static final String FIELD_NAME = "fieldName";
    public static final String TABLE_NAME = "tableName";
    public static final String HUMAN_NAME = "humanName";
    public static final String SHORT_DESC = "shortDescription";
    public static final String LONG_DESC = "longDescription";
    private SimpleDateFormat debugFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * No fraction digits, so 12.6 formats as "13".
     */
    private DecimalFormat arcsecFormat = new DecimalFormat("###");
    /**
     * At most three fraction digits with trailing zeros dropped: 1.23456 gives "1.235" and 2.0
     * gives "2".
     */
    private DecimalFormat cadenceFormat = new DecimalFormat("###.###");
    private boolean debug = false;
    private static final String DESCRIBE_TYPE = "Type";
    private static final String FAMILY = "family";
    private static final String SEARCH_TERM = "aka";
    /**
     * Integer codes stored under FAMILY in each fieldInfo entry. search_terms rows carry an
     * integer in their family column as well.
     */
    private static final int STRING_FAMILY = 1000;
    private static final int INT_FAMILY = 2000;
    private static final int REAL_FAMILY = 3000;
    private static final int TIME_FAMILY = 4000;
    private boolean noReplace = false;
    private PreparedStatement addCitePsP = null;
    private PreparedStatement annotPsP = null;
    private Date startDate = null;
    private Date stopDate = null;
    private Date expireDate = null;
    private boolean isSot = false;
    private float ranking = 0f;
    private int planEventKey = -1;
    private boolean supercedes = false;
    private String oldEventId = null;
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
    public static SimpleDateFormat df8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static SimpleDateFormat dateFormat = null;
    public static SimpleDateFormat ddMmYyyyFormat = null;
    public static SimpleDateFormat ddMmYyFormat = null;
    public static SimpleDateFormat tFormat = null;
    public static final String VOEVENTS = "voevents";
    public static final String CONTACTS = "contacts";
    public static final String INSTS = "instruments";
    public static final String TELES = "telescopes";
    /**
     * The quoted forms are for building SQL, because PostgreSQL folds unquoted identifiers to
     * lower case. The _GET forms without quotes are for ResultSet column lookups.
     */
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
    /**
     * 7 days * 24 * 60 * 60 * 1000 = 604800000 ms, which matches MAX_EVENT_LENGTH_DAYS.
     */
    public static final long MAX_EVENT_LENGTH_MILLIS = 604800000L;

    /**
     * Keeps a Statement, its SQL text and its last ResultSet together so one close() releases
     * them.
     */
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

        /**
         * Runs queryStr on the bound statement. retryCount is lowered only for the retryable SQL
         * states; any other SQLException sets it to 0 so the loop does not go round again.
         */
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

                    // 08S01 is a communication-link failure and 40001 a serialization failure.
                    // Only these two count as transient and use up a retry.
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
                    // After any failed try this block makes one more attempt. It first reconnects
                    // through getConn() if the bound connection is closed. A SQLException from
                    // this attempt goes to the caller and ends the loop.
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

        /**
         * The default allows 5 attempts for the transient SQL states.
         */
        public ResultSet executeQuery() throws Exception {
            return executeQuery(5);
        }

        /**
         * Closes the result set before its statement and nulls both, so calling close() again does
         * nothing.
         */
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

    /**
     * Reads the voevents column types and the field descriptions using a temporary connection. The
     * connection is closed before returning, so the instance holds no connection of its own.
     */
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
        // getColumns matches the table name as stored in the catalog, so VOEVENTS must keep the
        // stored case.
        prs = dmd.getColumns(null, null, VOEVENTS, null);

        while (prs.next()) {
            fieldName = prs.getString("COLUMN_NAME");
            HashMap info = new HashMap();
            info.put(FIELD_NAME, fieldName);
            String fieldType = prs.getString("TYPE_NAME");
            info.put(DESCRIBE_TYPE, fieldType);
            // Types are grouped by name prefix, and the first matching branch wins. A type that
            // matches no prefix gets no FAMILY entry, so readers must expect it to be absent.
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
            // fieldInfo keys are lower-cased, so look them up in lower case.
            fieldInfo.put(fieldName.toLowerCase(), info);
        }
        prs.close();

        voeventFields = new HashMap();

        // Only class constants are concatenated into this SQL, and no caller input.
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
            // voeventFields keeps fieldName as stored, unlike fieldInfo, so lookups here are
            // case-sensitive.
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
        // Every call opens a new connection, and the caller owns it and must close it.
        return HCRConsts.connectHCR();
    }

    /*
     *  Method:         newPersistentConnection
     *  Purpose:        To (re)create the persistent connection at thePConn
     *                  member variable.
     */
    private void newPersistentConnection() throws SQLException {
        // Any failure is logged and then rethrown wrapped in a SQLException, so callers only
        // handle SQLException.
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
        // thePConn is static, so every instance shares and repairs the same connection.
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
            // A 5-second timeout keeps a hung link from blocking the probe indefinitely.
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
            // Nulling the connection here sends the next step down the reconnect path, even when
            // the close itself failed.
            thePConn = null;
        }
        // Whichever way it is reached, the connection returned is fresh or has just answered
        // SELECT 1, and autocommit is on.
        if (thePConn == null || thePConn.isClosed()) {
            thePConn = HCRConsts.connectHCR();
            log("executeUpdate(): NEW ConnectionCheckDatabase=" + thePConn + ", calling thePConn.setAutoCommit(true)");
            thePConn.setAutoCommit(true);
        }
    }

    /** static public accessors *************************************************/
    public static Object hashGet(HashMap h, String key, String alternate) {
        // The alternate is returned only when the key is absent. A key mapped to null still
        // returns null.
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
        // Messages go to standard output until setLogger() is called.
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
        // The insert is prepared before the lookup but executed only when no contact matches. Of
        // the inputs, only name, institution and emailAddr are stored.
        contactPsP = tempConn.prepareStatement("INSERT INTO \"" + CONTACTS + "\""
                + " (\"contactName\", \"contactInstitution\", \"contactUri\", "
                + "\"contactAddress\", \"contactTelephone\", \"contactEmail\", "
                + "\"timeAdded\")"
                + " VALUES (?, ?, ?, ?, ?, ?, NOW());");

        idx = 1;

        // is the contact already in the database?
        pstmt = tempConn.prepareStatement("SELECT COUNT(*) FROM \"" + CONTACTS + "\""
                + " WHERE \"contactName\" LIKE ?;");
        // LIKE with % on both sides matches any contact whose name contains the given name. A % or
        // _ inside name also acts as a wildcard, and a null name is searched as the text "null".
        pstmt.setString(1, "%" + String.valueOf(name) + "%");
        prs = pstmt.executeQuery();
        prs.next();
        // COUNT(*) comes back in a column labelled "count", and JDBC matches column labels without
        // regard to case.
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
        // Without ORDER BY, any of several matching rows may be returned. With no row at all,
        // getInt throws a SQLException.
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
        // Matching, insertion and the choice of returned row follow the same rules as
        // getOrAddContactId.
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
        // Matching, insertion and the choice of returned row follow the same rules as
        // getOrAddContactId.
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
        // Unlike the name lookups, this is an exact match on eventId.
        String queryStr = new String(
                "SELECT \"eventKey\" FROM " + VOEVENTS + " WHERE \"eventId\" = ?;");
        pstmt = tempConn.prepareStatement(queryStr);
        pstmt.setString(1, String.valueOf(eventId));
        prs = pstmt.executeQuery();
        int count = 0;
        while (prs.next()) {
            // A second row means eventId is not unique, and this is treated as an error rather
            // than picking one.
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
        // Returns null when the field name is unknown, and the name must match in case.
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
        // Failures with state 08S01 or 40001 are retried until retryCount reaches 0. Any other
        // state stops after the first attempt. With the default of 5, a link failure gets up to
        // five executions.
        boolean transactionCompleted = false;
        do {
            try {
                ps.executeUpdate();
                transactionCompleted = true;  // if executeUpdate() succeeds, exit the do loop
            } catch (SQLException sqlEx) {
                logException(sqlEx);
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
                // Once retries run out the method returns normally. A failed update is only logged
                // and never thrown, so callers cannot tell it apart from a success.
                if (!transactionCompleted) {
                    log("error in prepared-statement-execute wrapper, see above");
                }
            }
        } while (!transactionCompleted && retryCount > 0);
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
        // Only group names that occur more than once are returned, mapped to how many times each
        // occurs.
        String queryStr = "SELECT \"groupName\", COUNT(\"groupName\") "
                + "FROM \"groups\" "
                + "GROUP BY \"groupName\" "
                + "HAVING COUNT(\"groupName\") > 1;";
        pstmt = new BoundStatement(tempConn, queryStr);
        prs = pstmt.executeQuery();
        while (prs.next()) {
            String name = prs.getString("groupName");
            // The count is read as text and parsed into an Integer.
            String count = prs.getString("count");
            groupCounts.put(name, new Integer(count));
        }
        pstmt.close();
        tempConn.close();
        return groupCounts;
    }

}
