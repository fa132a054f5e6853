/*
 * Imports one VOEvent XML document into the knowledge-base tables, either as a new event or as a
 * new revision of an existing one. Input from a file, string or stream is read in full into
 * xml_string and parsed by the shared vp parser. ingestEvent then decides whether the kb_archivid
 * already exists and whether the caller may supersede it, and _ingestEvent does the writes in one
 * transaction: the general row, the event-type row, references, edges and an optional rating. The
 * connection, parser, raw XML, gallery URLs and last archive URL are instance fields that each
 * import overwrites and the next one reads, with no synchronization.
 */
package com.telrevia.heliokb.ingest;

import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.Pointifier;
import com.telrevia.heliokb.util.Polygonifier;
import com.telrevia.heliokb.util.SQLTypes;
import com.telrevia.heliokb.util.SpecFileReader;
import com.telrevia.heliokb.util.sync.DBColumn;
import com.telrevia.heliokb.util.sync.DBTable;
import com.telrevia.heliokb.util.sync.DBTableCreator;
import com.telrevia.pod.GalleryException;
import com.telrevia.pod.GalleryStorage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to import a single XML VOEvent into the knowledge base.
 * 
 */
public class KBVOEventImporter2 implements GalleryStorage {

	
	private static Logger log = LogManager.getLogger(KBVOEventImporter2.class);
	private static final String PANORAMA_LOCK_URL = "https://www.kb-host.example/hek/software/herconfig/.panorama_import_lock";
	/**
	 * Shared by every query here; stays null in dry-run mode until a ping fails and a connection
	 * is opened, and is replaced after failed pings and by addGalleryEvent.
	 */
	private Connection theConn = null;

	/**
	 * Supplies table and column definitions through DBTableCreator for each ingest and collision
	 * diagnosis.
	 */
	private SpecFileReader sfr;

	/**
	 * Prefix of the stored kb_archivurl; for event id 42 the stored value is this prefix followed
	 * by id=42.
	 */
	private String gsXMLLink = "https://www.kb-host.example/her/demo/search-hpkb/hek?cmd=view-voevent&";
	/**
	 * These gallery values persist across imports until setGalleryStorageVars changes them, so
	 * every later import writes them into its gs_ columns.
	 */
	private String gsMovieURL = "";
	private String gsImageURL = "";
	private String gsThumbURL = "";
	private String gsGalleryID = "";
	/**
	 * Set by each _ingestEvent and returned by addGalleryEvent after a successful import.
	 */
	private String kb_archivurl = null;
	/**
	 * Raw text of the most recently read document, stored as xml_source of the next inserted
	 * general row.
	 */
	private String xml_string = "";

	/**
	 * When true the constructor opens no connection and _ingestEvent skips executing the
	 * deactivation, insert and reference statements; sequence, lookup, edge and rating calls still
	 * run.
	 */
	private boolean dryRun = false;

	/**
	 * Created on first stream import and reused, so each parse replaces the previous document's
	 * values.
	 */
	private VOEventsParser vp = null;

	/**
	 * Substrings of expected duplicate-insert failures; when an insert error contains either one,
	 * _ingestEvent skips the error log but still rolls back and reports.
	 */
	private static String err_unique_key = "duplicate key value violates unique constraint \"voevents_general_unique_key\"";
	private static String err_meanto_super = "Cannot import because event already exists.  Did you mean to supersede?";

	public KBVOEventImporter2() throws IOException {
		this(false);
	}

	/**
	 * The spec reader must load first; a failure there aborts construction before any connection
	 * is attempted.
	 */
	public KBVOEventImporter2(boolean dryRun) throws IOException {
		this.dryRun = dryRun;
		initializeImporter();
	}

	public void initializeImporter() throws IOException {
		log.info("Initializing importer");
		try {
			log.trace("Attempting to create SpecFileReader...");
			sfr = Constants.getSpecFileReader();
			log.trace("Successfully initialized SpecFileReader");
		} catch (IOException e) {
			// Rewraps the reader's IOException so the message names the missing spec file.
			throw new IOException("Could not find VOEvent_Spec file: " + e.getMessage());
		}

		log.info("Attempting to open connection with database...");
		if (!dryRun) {
			theConn = Constants.initializeDBConnection();
			log.info("Successfully opened connection with database at " + Constants.getSqlURL());
		}

	}

	/**
	 * Returns false both when no connection exists and when the trivial SELECT fails, and callers
	 * treat either result as a reason to open a new connection.
	 */
	public boolean pingDB() {
		if (theConn == null) {
			log.info("no connection open, will try connecting");
			return false;
		}
		try {
			Statement st = theConn.createStatement();
			ResultSet rs = st.executeQuery("SELECT 1");
			rs.next();
			rs.close();
			st.close();
		} catch (final SQLException e) {
			log.info("got exception " + e.getMessage() + " on the ping case, will retry connecting");
			return false;
		}
		log.info("ping DB worked");
		return true;
	}

	/**
	 * Get the most recent event id value inserted into database.
	 * 
	 * @return The most recent event id inserted into database.
	 * @throws SQLException
	 */
	public int getLastID() throws SQLException {
		// In PostgreSQL currval reports the value last issued by nextval in this same session and
		// errors if nextval has not yet been called on the connection.
		String query = "SELECT currval('voevents_general_event_id_seq')";
		Statement stmt = theConn.createStatement();
		ResultSet rs;
		rs = stmt.executeQuery(query);
		rs.next();
		int id = rs.getInt(1);
		rs.close();
		stmt.close();
		return id;
	}

	/**
	 * Gets the next event id to be added to the database. WARNING: THIS CAN
	 * CREATE INCONSISTENCIES IN THE DATABASE IF THIS EVENT ID IS THEN NOT USED
	 * FOR AN EVENT INGEST!
	 * 
	 * @return The next event id to be added to the database.
	 * @throws SQLException
	 */
	public int getNextID() throws SQLException {
		// nextval advances the sequence permanently, even when the transaction later rolls back,
		// so each call consumes an id.
		String query = "SELECT nextval('voevents_general_event_id_seq')";
		Statement stmt = theConn.createStatement();
		ResultSet rs;
		rs = stmt.executeQuery(query);
		rs.next();
		int id = rs.getInt(1);
		rs.close();
		stmt.close();
		return id;
	}

	/**
	 * Return the id number associated with a given event type abbreviation,
	 * as looked up by the eventtype2id database function.
	 * 
	 * @param abbrv
	 *            The event type abbreviation.
	 * @return The id number associated with the given event type
	 *         abbreviation
	 * @throws SQLException
	 */
	public int getEventTypeId(String abbrv) throws SQLException {
		// Asks the database function for the numeric id; a row whose value is SQL NULL yields 0
		// from getInt, while no row at all raises SQLException.
		PreparedStatement stmt = theConn.prepareStatement("SELECT eventtype2id(?)");
		stmt.setString(1, abbrv);
		log.trace("Looking up event type for " + abbrv + " using query " + stmt);
		ResultSet rs = stmt.executeQuery();
		int id = 0;
		if (rs.next()) {
			log.trace("Found a hit for event type id for event type " + abbrv);
			id = rs.getInt(1);
			rs.close();
			stmt.close();
			log.trace("Looking up event type for " + abbrv + " = " + id);
			return id;
		} else {
			log.error("Could not get next event id from event type " + abbrv);
			throw new SQLException("eventtype2id FAILED");
		}
	}

	/**
	 * Looks up the active row for this ivorn and, if one exists, builds a query for inactive rows
	 * that match it on every uniqueness column other than active and revision. Each match is
	 * printed and the last kb_archivid seen is returned; the result is an empty string when there
	 * is no active row or no match.
	 */
	public String canRevise(Connection conn, String tbl, String ivorn) throws SQLException {
		PreparedStatement findActive = theConn
				.prepareStatement("select * from voevents_general where kb_archivid = ? and active = true");
		findActive.setString(1, ivorn);

		ResultSet rs = findActive.executeQuery();
		String followQ = "select event_id, kb_archivid, kb_archivdate from voevents_general where active = false ";
		ArrayList<Object> followVals = new ArrayList<Object>();
		boolean go = false;
		if (rs.next()) {
			go = true;
			// Each column adds one placeholder and one value in the same order, which keeps the
			// later index binding in step with the query text.
			for (String a : UNIQUE_COL_NAMES) {
				if (a.equals("active") || a.equals("revision")) {
					continue;
				}
				rs.getString(a);
				// Coordinate columns are read and bound as floats; the others are read as text.
				if (a.startsWith("event_coord")) {
					followQ += " and " + a + " = ?";
					followVals.add(rs.getFloat(a));
				} else {
					followQ += " and " + a + " = ?";
					followVals.add(rs.getString(a));
				}
			}
		}
		rs.close();
		findActive.close();
		String retval = "";
		if (go) {
			PreparedStatement her = theConn.prepareStatement(followQ);
			for (int i = 0; i < followVals.size(); i++) {
				Object v = followVals.get(i);
				if (v instanceof Float) {
					her.setFloat(i + 1, (Float) v);
				} else {
					// Types.OTHER passes the text without a declared SQL type, so the server
					// converts it to the column's type.
					her.setObject(i + 1, v, Types.OTHER);
				}
			}
			rs = her.executeQuery();
			while (rs.next()) {
				retval = rs.getString("kb_archivid");
				System.out.println("would-collide on deactivate:  " + retval + " --- " + rs.getInt("event_id") + " --- "
						+ rs.getString("kb_archivdate"));
			}
			rs.close();
			her.close();
		}
		return retval;
	}

	/**
	 * Builds a WHERE clause from the non-empty values of uniqueness columns other than revision
	 * and returns the kb_archivid of the first matching row, or null. Because active is one of
	 * those columns, passing active=true matches only active rows and active=false only inactive
	 * ones. SQL errors during the query are logged and also return null.
	 */
	public String activeUniquenessCheck(Connection conn, String tbl, Map<DBColumn, String> vals) throws SQLException {

		String q1 = "";
		ArrayList<DBColumn> valCols = new ArrayList<DBColumn>();

		for (DBColumn c : vals.keySet()) {
			if (isNonRevisionUniquenessColumn(c)) {
				valCols.add(c);
			}
		}
		// Empty or null values are left out, so a missing optional field matches any stored value
		// rather than an empty one.
		for (DBColumn c : valCols) {
			final String val = vals.get(c);
			if ((val == null) || val.equals("")) {
				continue;
			}
			String preppedVar = "";
			preppedVar = SQLTypes.preparedStmtFiller(c.getType());
			if (q1.length() > 0) {
				q1 += " and " + c.getName() + " = " + preppedVar;
			} else {
				q1 = " and " + c.getName() + " = " + preppedVar;
			}

		}
		// Each term is added with a leading " and", so the first one is dropped; " and event_type
		// = ? and frm_name = ?" becomes "  event_type = ? and frm_name = ?".
		q1 = q1.replaceFirst("and", "");

		String dupIvorn = null;

		final String stmtstr = "select kb_archivid from voevents_general where " + q1;
		final PreparedStatement stmt = conn.prepareStatement(stmtstr);
		// Advanced only for bound values, and both loops skip the same empty values over the same
		// list order, so the index tracks the placeholders.
		int i = 1;
		for (DBColumn c : valCols) {
			final String attrValue = vals.get(c);

			if ((attrValue == null) || attrValue.equals("")) {
				continue;
			}

			// Scalar column types are converted and bound by SQLTypes; the geometric and array
			// types are handled below.
			if (c.getType().equals("integer") || c.getType().equals("float") || c.getType().equals("long")
					|| c.getType().equals("datetime") || c.getType().equals("string") || c.getType().equals("boolean")) {
				SQLTypes.populatePreparedStatement(stmt, i, c, attrValue);
			} else if (c.getType().equals("point")) {
				// A point value is two numbers separated by a single space, for example "12.5
				// -30.0", which become a two-element array for Pointifier.
				String[] parts = attrValue.split(" ");
				double[] coords = { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
				stmt.setString(i, Pointifier.pointify(Pointifier.POSTGIS, coords));
			} else if (c.getType().equals("polygon")) {
				try {
					if ((attrValue == null) || attrValue.equals("")) {
						log.trace(c.getName() + " is null");
						stmt.setString(i, null);
					} else {
						// The chain code is parsed into a flat coordinate array, and an odd-length
						// array cannot form coordinate pairs, so it is bound as null.
						final double[] coords = Polygonifier.unpolygonify(2, attrValue);
						if ((coords.length % 2) != 0) { // ignore invalid polygons
							stmt.setString(i, null);
						} else {
							stmt.setString(i, Polygonifier.polygonify(0, coords));
						}
					}

				} catch (final Exception e) {
					log.error("Could not parse chaincode", e);
					throw new IllegalArgumentException("Could not parse chaincode");
				}

			} else if (c.getType().equals("polyline")) {
				try {
					if ((attrValue == null) || attrValue.equals("")) {
						log.trace(c.getName() + " is null");
						stmt.setString(i, null);
					} else {
						log.trace("###Coords: " + attrValue);
						final double[] coords = Polygonifier.unpolygonify(2, attrValue);
						if ((coords.length % 2) != 0) {
							stmt.setString(i, null);
							log.trace("\t=>set to null because length = " + coords.length);
						} else {
							// Same parsing as the polygon branch, but the output uses polygonify's
							// other mode argument.
							stmt.setString(i, Polygonifier.polygonify(4, coords));
							log.trace("\t=>set to non-null = " + Polygonifier.polygonify(4, coords));
						}
					}

				} catch (final Exception e) {
					log.error("Could not parse chaincode", e);
					throw new IllegalArgumentException("Could not parse chaincode");
				}
			} else if (c.getType().equals("textarray")) {
				stmt.setString(i, attrValue); // well, for now, just
												// get the string
			} else {
				log.error("Column " + c.getName() + " with unknown column type: " + c.getType());
				// An unrecognized spec type stops the check before any query runs.
				throw new IllegalArgumentException("Column " + c.getName() + " with unknown column type: " + c.getType());
			}

			++i;
		}
		try {

			System.out.println(stmt.toString());
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				dupIvorn = rs.getString(1);
			}
			rs.close();
			stmt.close();

			return dupIvorn;
		} catch (SQLException sqle) {
			log.error("Error in doing duplicate check: " + sqle);
			return null;
		}
	}

	/**
	 * Revision counts as a uniqueness column here and active does not; the companion method below
	 * is the reverse.
	 */
	public boolean isNonActiveUniquenessColumn(DBColumn c) {
		if (c.getName().equalsIgnoreCase("active")) {
			return false;
		}
		if (c.getName().equalsIgnoreCase("revision")) {
			return true;
		}

		return isNonRevisionUniquenessColumn(c);
	}

	/**
	 * Matches names case-insensitively against UNIQUE_COL_NAMES with revision removed, so active
	 * still counts.
	 */
	public boolean isNonRevisionUniquenessColumn(DBColumn c) {
		if (c.getName().equalsIgnoreCase("revision")) {
			return false;
		}

		for (String s : UNIQUE_COL_NAMES) {
			if (c.getName().equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same column set as the names lists in getUniqueConstraintVals and getUniqueVals and the
	 * diagnostic SELECTs in _ingestEvent, so a change here needs matching changes there.
	 */
	public static final String[] UNIQUE_COL_NAMES = { "event_type", "event_starttime", "event_endtime", "event_coord1",
			"event_coord2", "frm_contact", "frm_name", "frm_paramset", "frm_url", "obs_channelid", "obs_instrument",
			"obs_meanwavel", "obs_wavelunit", "obs_observatory", "active", "revision" };

	/**
	 * Same names as above minus the two coordinates, obs_meanwavel, active and revision.
	 */
	public static final String[] UNIQUE_COL_NAMES_ARESTRING = { "event_type", "event_starttime", "event_endtime",
			"frm_contact", "frm_name", "frm_paramset", "frm_url", "obs_channelid", "obs_instrument", "obs_wavelunit",
			"obs_observatory" };

	/**
	 * Builds an INSERT over only the non-empty entries, naming columns in the map's iteration
	 * order and binding each value by its spec type in the same order. The statement is returned
	 * unexecuted and the caller executes it. For example, event_id=7, kb_archivist=x and an empty
	 * gs_imageurl give two columns and two placeholders.
	 */
	public PreparedStatement constructPreparedStatement(Connection conn, String tbl, Map<DBColumn, String> vals)
			throws SQLException {

		String q1 = "";
		String q2 = "";
		ArrayList<DBColumn> valCols = new ArrayList<DBColumn>();
		valCols.addAll(vals.keySet());
		for (DBColumn c : valCols) {
			final String val = vals.get(c);
			if ((val == null) || val.equals("")) {
				continue;
			}
			String preppedVar = "";
			// The placeholder text comes from SQLTypes for each column type.
			preppedVar = SQLTypes.preparedStmtFiller(c.getType());
			if (q1.length() > 0) {
				q1 += ", " + c.getName();
				q2 += ", " + preppedVar;
			} else {
				q1 = c.getName();
				q2 = preppedVar;
			}

		}
		final PreparedStatement stmt = conn.prepareStatement("INSERT INTO " + tbl + " (" + q1 + ") VALUES (" + q2 + ")");
		int i = 1;
		for (DBColumn c : valCols) {
			final String attrValue = vals.get(c);

			if ((attrValue == null) || attrValue.equals("")) {
				continue;
			}

			// Binding follows the same type dispatch as activeUniquenessCheck, so a new column
			// type must be added in both places.
			if (c.getType().equals("integer") || c.getType().equals("float") || c.getType().equals("long")
					|| c.getType().equals("datetime") || c.getType().equals("string") || c.getType().equals("boolean")) {
				SQLTypes.populatePreparedStatement(stmt, i, c, attrValue);
			} else if (c.getType().equals("point")) {
				// Expects two space-separated numbers; anything else fails in parseDouble or the
				// array access.
				String[] parts = attrValue.split(" ");
				double[] coords = { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
				
				stmt.setString(i, Pointifier.pointify(Pointifier.POSTGIS, coords));
			} else if (c.getType().equals("polygon")) {
				try {
					if ((attrValue == null) || attrValue.equals("")) {
						log.trace(c.getName() + " is null");
						stmt.setString(i, null);
					} else {
						// An odd number of parsed coordinates leaves the column null instead of
						// failing the insert.
						final double[] coords = Polygonifier.unpolygonify(2, attrValue);
						if ((coords.length % 2) != 0) { // ignore invalid polygons
							stmt.setString(i, null);
						} else {
							stmt.setString(i, Polygonifier.polygonify(0, coords));
						}
					}

				} catch (final Exception e) {
					log.error("Could not parse chaincode", e);
					throw new IllegalArgumentException("Could not parse chaincode");
				}

			} else if (c.getType().equals("polyline")) {
				try {
					if ((attrValue == null) || attrValue.equals("")) {
						log.trace(c.getName() + " is null");
						stmt.setString(i, null);
					} else {
						log.trace("###Coords: " + attrValue);
						// Parsed like polygons but written with polygonify's other mode argument.
						final double[] coords = Polygonifier.unpolygonify(2, attrValue);
						if ((coords.length % 2) != 0) {
							stmt.setString(i, null);
							log.trace("\t=>set to null because length = " + coords.length);
						} else {
							stmt.setString(i, Polygonifier.polygonify(4, coords));
							log.trace("\t=>set to non-null = " + Polygonifier.polygonify(4, coords));
						}
					}

				} catch (final Exception e) {
					log.error("Could not parse chaincode", e);
					throw new IllegalArgumentException("Could not parse chaincode");
				}
			} else if (c.getType().equals("textarray")) {
				stmt.setString(i, attrValue); // well, for now, just
												// get the string
			} else {
				log.error("Column " + c.getName() + " with unknown column type: " + c.getType());
				throw new IllegalArgumentException("Column " + c.getName() + " with unknown column type: " + c.getType());
			}

			++i;
		}
		return stmt;
	}

	/**
	 * If autocommit is off, roll back the current transaction and turn
	 * autocommit back on. Throws IOException if this fails.
	 */
	public void tryRollback() throws IOException {
		// With autocommit on no transaction is open, so there is nothing to roll back.
		try {
			if (theConn.getAutoCommit()) {
				return;
			}
		} catch (SQLException e1) {
			log.error("SQL error determining rollback status", e1);
			throw new IOException("SQL error while rolling back: " + e1.getMessage());
		}
		try {
			// Autocommit is restored after the rollback so later statements on this connection are
			// not left inside a stale transaction.
			theConn.rollback();
			theConn.setAutoCommit(true);
		} catch (SQLException e) {
			log.error("SQL error while rolling back", e);
			throw new IOException("SQL error while rolling back: " + e.getMessage());
		}

	}

	/**
	 * Validates the value set for a particular column. DOES NOT CHECK FOR
	 * EXISTING VALUES IN THE DATABASE! Validations done:
	 * <ul>
	 * <li>Required attribute specified</li>
	 * </ul>
	 * 
	 * @param vp
	 *            The vp used to set the attribute value.
	 * @param c
	 *            The DBColumn with attribute information.
	 * @param val
	 *            The current attribute value.
	 * @return True if attribute passes all validation checks.
	 * @throws InvalidXmlException
	 *             If the attribute fails validation.
	 */
	public static boolean validateAttribute(VOEventsParser vp, DBColumn c, String val) throws InvalidXmlException {
		// Only non-nullable columns are checked; a value that is only whitespace counts as
		// missing, and nullable columns always pass.
		if (!c.getNullable()) {
			if ((val != null) && !val.trim().equals("")) {
				return true; // attribute value exists
			} else {
				throw new InvalidXmlException("Required attribute " + c.getName() + " not specified");
			}
		}
		return true;
	}

	/**
	 * Import without supersede, so an existing kb_archivid makes this fail.
	 */
	public void importEvent(VOEventsParser vp, String username) throws IOException, InvalidXmlException {
		ingestEvent(vp, username, null, false);
	}

	public void importEvent(VOEventsParser vp, String username, Integer custom_id) throws IOException,
			InvalidXmlException {
		ingestEvent(vp, username, custom_id, false);
	}

	/**
	 * Rules by existence and flag: existing plus supersede gives a revision, new without supersede
	 * gives a first import, and the two mismatched cases throw InvalidXmlException. Both checked
	 * exception types roll back any open transaction before they are rethrown.
	 */
	public void ingestEvent(VOEventsParser vp, String username, Integer custom_id, boolean supersede)
			throws IOException, InvalidXmlException {
		String ivorn = null;
		try {
			boolean supersedeTest = false;
			Integer maxRevision = 0;
			String oldArchivist = null;
			ivorn = vp.getValue("kb_archivid");
			log.info("beginning ingestEvent with user=" + username + "   ivorn=" + ivorn);
			// Reconnects once, and only a second failed ping aborts the import.
			if (!pingDB()) {
				theConn = Constants.initializeDBConnection();
				if (!pingDB()) {
					log.info("Attempt to reconnect to SQL database failed");
					throw new IOException("Attempt to reconnect to SQL database failed!");
				} else {
					log.info("Successfully reconnected to SQL database");
				}
			}
			try {
				// Reads the highest revision stored for this ivorn with its archivist; no row
				// means the event is new.
				PreparedStatement pstmt = theConn
						.prepareStatement("SELECT event_id,revision, kb_archivist FROM voevents_general WHERE kb_archivid = ? ORDER BY revision DESC LIMIT 1");
				pstmt.setString(1, ivorn);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					supersedeTest = true;
					maxRevision = rs.getInt(2);
					oldArchivist = rs.getString(3);
				}
				rs.close();
				pstmt.close();
			} catch (SQLException sqlex) {
				log.error("Could not connect to database to check for supersede", sqlex);
				throw new IOException("Could not connect to database to check for supersede: " + sqlex.getMessage());
			}
			if (supersedeTest && !supersede) {
				String msg = "Cannot import because ivorn " + ivorn + " already exists.  Did you mean to supersede?";
				log.debug(msg);
				throw new InvalidXmlException(msg);
			}
			if (!supersedeTest && supersede) {
				log.error("Cannot supersede event because event does not exist.");
				throw new InvalidXmlException("Cannot supersede event because event does not exist.");
			}

			// A revision is allowed for the admin account, for the original archivist, and for two
			// automated cases that require a specific FRM_NAME and an ivorn marker; the curator
			// case additionally needs the old archivist to be the admin account.
			if (supersedeTest && supersede) {
				// Revision is allowed for the original archivist and the admin account; SSW Latest Events
				// may also be revised by the automated SSW submitter and by the curator account.
				log.info("doing username check");
				// Define a flag to look for an SSW automated revision
				boolean autorevise_ssw_boolean = (username.equals("autosubmit_ssw")
						&& vp.getValue("FRM_NAME").equals("SSW Latest Events") && ivorn.contains("SSWLatestEvents"));
				
				boolean allow_revision_boolean = (username.equals("curator_user")
						&& oldArchivist.equals("admin_user")
						&& vp.getValue("FRM_NAME").equals("SSW Latest Events") && ivorn.contains("SSWLatestEvents"));
				
				boolean allow_everything_rt = username.equals("admin_user");
				boolean allow_same_guy_boolean = username.equals(oldArchivist);
				
				if (!allow_revision_boolean
						&& ! allow_everything_rt
						&& ! allow_same_guy_boolean
						&& !autorevise_ssw_boolean) {
					String msg = "event " + ivorn + " is owned by " + oldArchivist + "; " + username
							+ " not allowed to revise it";
					log.error(msg);
					throw new InvalidXmlException(msg);
				}

				log.debug("Superseding with custom id = " + custom_id + ", revision after " + maxRevision);
				// Passes the highest existing revision, and _ingestEvent deactivates it and stores
				// maxRevision plus one.
				_ingestEvent(vp, username, custom_id, maxRevision);
			} else if (!supersedeTest && !supersede) {
				log.info("Continuing with normal import custom id = " + custom_id);
				// Revision 0 tells _ingestEvent to store revision 1 and run the pseudo-duplicate
				// check.
				_ingestEvent(vp, username, custom_id, 0);
			}
		} catch (IOException e) {
			tryRollback();
			throw e;
		} catch (InvalidXmlException e) {
			tryRollback();
			throw e;
		}

		log.info("ingestEvent completed for user=" + username + "   ivorn=" + ivorn);
	}

	/**
	 * Same as importing with supersede set, so the ivorn must already exist.
	 */
	public void reviseEvent(VOEventsParser vp, String username) throws IOException, InvalidXmlException {
		reviseEvent(vp, username, null);
	}

	public void reviseEvent(VOEventsParser vp, String username, Integer custom_id) throws IOException,
			InvalidXmlException {
		this.ingestEvent(vp, username, custom_id, true);
	}

	/**
	 * Selects kb_archivid from rows equal to every map entry and returns the first match. When
	 * nothing matches or the query fails it returns the sentinel text "error: no ivorn returned",
	 * which _ingestEvent compares against.
	 */
	private String getIvorn(Map<DBColumn, String> vals) {
		ArrayList<DBColumn> valCols = new ArrayList<DBColumn>();
		valCols.addAll(vals.keySet());
		int ii = 1;
		String stmtstring = "SELECT kb_archivid FROM voevents_general WHERE ";
		PreparedStatement pstmt = null;
		boolean first = true;

		// Column names are joined with " and " in the same list order used for binding below.
		for (DBColumn c : valCols) {
			if (first) {
				first = false;
			} else {
				stmtstring += " and ";
			}
			stmtstring += c.getName() + "=?";
		}

		try {
			pstmt = theConn.prepareStatement(stmtstring);
		} catch (SQLException e1) {

			e1.printStackTrace();
		}
		for (DBColumn c : valCols) {
			try {
				SQLTypes.populatePreparedStatement(pstmt, ii, c, vals.get(c));
				ii++;
			} catch (Exception e) {

			}
		}

		ResultSet rs = null;
		try {
			rs = pstmt.executeQuery();
		} catch (SQLException e) {

			e.printStackTrace();
			closeQuietly(null, pstmt);
			return "error: no ivorn returned";
		}
		try {
			if (rs.next()) {
				return rs.getString("kb_archivid");
			} else {
				return "error: no ivorn returned";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "error: no ivorn returned";
		} finally {
			closeQuietly(rs, pstmt);
		}
	}

	/**
	 * Accepts null for either argument and attempts the second close even if the first fails,
	 * logging instead of throwing.
	 */
	private static void closeQuietly(ResultSet rs, Statement st) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			log.error("Error closing result set: " + e);
		}
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
			log.error("Error closing statement: " + e);
		}
	}

	/**
	 * Table "00" is the definition _ingestEvent uses for voevents_general; this reports which
	 * ivorn deactivating the given revision would collide with.
	 */
	public String publicCollideIvornDiagnose(String ivorn, int revision) throws SQLException, IOException,
			ParserConfigurationException, InvalidXmlException {
		DBTableCreator dbtc = new DBTableCreator(sfr);
		DBTable general = dbtc.getTable("00");
		return getCollidingIvorns(ivorn, revision, general);
	}

	/**
	 * Runs one ingest in a single transaction, in order: id and type lookup, archive values,
	 * optional deactivation of the prior revision, general insert, event-type insert, references,
	 * edges, rating, then commit. revision is 0 for a new event or the revision being replaced.
	 * vals is refilled between the general and event-type inserts, and any failure after
	 * autocommit is turned off rolls back before throwing.
	 */
	public void _ingestEvent(VOEventsParser vp, String username, Integer custom_id, int revision) throws IOException,
			InvalidXmlException {
		log.trace("Ingest initiated by: " + username);
		log.trace("Using table creator");
		log.info("VP id: " + vp.toString());
		DBTableCreator dbtc = new DBTableCreator(sfr);

		DBTable general = dbtc.getTable("00");
		DBTable specific = dbtc.getTable(vp.getValue("event_type"));

		// Values put here before the general columns are read take priority, because the column
		// loop skips entries the map already contains.
		final Map<DBColumn, String> vals = new TreeMap<DBColumn, String>();

		log.info("Generating coordinate transforms");
		// Coordinate values are generated before any column values are read from the parser.
		vp.generateCoordMap();

		log.info("Confirming open SQL connection");
		if (!pingDB()) {
			theConn = Constants.initializeDBConnection();
			if (!pingDB()) {
				log.info("Attempt to reconnect to SQL database failed");
				throw new IOException("Attempt to reconnect to SQL database failed!");
			} else {
				log.info("Successfully reconnected to SQL database");
			}
		}
		log.info("Acquiring next event id");
		final int event_id;
		try {
			// A caller-supplied id is used as is and the sequence is left untouched.
			if (custom_id != null) {
				System.err.println("ASSIGNING EVENT_ID TO: " + custom_id);
				event_id = custom_id;
			} else {
				event_id = this.getNextID();
			}
			vals.put(new DBColumn("event_id", "integer", false), new Integer(event_id).toString());
		} catch (SQLException e) {
			log.fatal("Could not get next event id from database.", e);
			throw new IOException("Could not get next event id from database.  Database could be down: "
					+ e.getMessage());
		}
		log.info("Next event id = " + event_id);

		// determine event type
		final String eventType = vp.getValue("event_type");
		if (eventType == null) {
			log.fatal("Could not extract event type from XML file");
			throw new InvalidXmlException("Could not extract event type");
		}

		// get event type ID
		try {
			// Failure is reported as an unknown event type, whatever SQL error caused it.
			int eventTypeId = getEventTypeId(eventType);
			vals.put(new DBColumn("eventtype", "integer", false), new Integer(eventTypeId).toString());
		} catch (SQLException e) {
			log.fatal("Could not get event type id from database for type " + eventType, e);
			throw new IOException("Unknown event type " + eventType + ".  This may be a new event type.");
		}

		// Now on to archivist-specified info
		vp.setValue("active", "true");

		// Builds brace-delimited text such as {{"A","t","v"}} from references and gallery URLs,
		// dropping the trailing comma; the result is only written to the trace log.
		String refString = "{";
		for (Reference ref : vp.referenceSet()) {
			refString += "{\"" + ref.getName() + "\",\"" + ref.getType() + "\",\"" + ref.getValue() + "\"},";
		}
		if ((gsImageURL != null) && !gsImageURL.equals("")) {
			refString += "{\"POD_Gallery_ImageURL\", \"image\", \"" + gsImageURL + "\"},";
		}
		if ((gsThumbURL != null) && !gsThumbURL.equals("")) {
			refString += "{\"POD_Gallery_ThumbURL\", \"image\", \"" + gsThumbURL + "\"},";
		}
		if ((gsMovieURL != null) && !gsMovieURL.equals("")) {
			refString += "{\"POD_Gallery_MovieURL\", \"movie\", \"" + gsMovieURL + "\"},";
		}

		refString = refString.substring(0, refString.length() - 1);
		refString += "}";

		log.trace("refstring = " + refString);

		// Derived from the final event id, so a custom id yields a URL ending in that id.
		kb_archivurl = gsXMLLink + "id=" + event_id;
		// Archive dates are formatted in UTC to milliseconds, independent of the server's default
		// zone.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		vals.put(new DBColumn("kb_archivurl", "string", false), kb_archivurl);
		vals.put(new DBColumn("kb_archivdate", "datetime", false), sdf.format(new Date()));
		vals.put(new DBColumn("kb_archivist", "string", false), username);

		// Gallery fields still null are filled from matching reference names before the gs_
		// columns are set.
		doRefWorkaround(vp);
		// Empty gallery strings are put too, but constructPreparedStatement drops empty values, so
		// those columns are left out of the insert.
		vals.put(new DBColumn("gs_imageurl", "string", true), gsImageURL);
		vals.put(new DBColumn("gs_movieurl", "string", true), gsMovieURL);
		vals.put(new DBColumn("gs_thumburl", "string", true), gsThumbURL);
		vals.put(new DBColumn("gs_galleryid", "string", true), gsGalleryID);
		vals.put(new DBColumn("xml_source", "string", false), xml_string);

		// Start of transaction
		log.info("start of transaction");

		try {
			// From here every failure path calls tryRollback, so the deactivation and all inserts
			// commit together or not at all.
			theConn.setAutoCommit(false);
		} catch (SQLException e) {
			log.error("SQL Error while setting autocommit = false", e);
			throw new IOException("SQL error while setting autocommit = false: " + e.getMessage());
		}

		if (revision == 0) {
			vp.setValue("revision", "1");
			
		} else {
			// the new revision follows the given one; deactivate the given revision
			vp.setValue("revision", new Integer(revision+1).toString());

			// The previous revision is marked inactive before the new row is inserted.
			try {
				PreparedStatement stmt = theConn
						.prepareStatement("UPDATE voevents_general SET active = false WHERE kb_archivid = ? AND revision = ?");
				log.trace("Executing: " + stmt);
				stmt.setString(1, vp.getValue("kb_archivid"));
				stmt.setInt(2, revision);
				if (!dryRun) stmt.executeUpdate();

			} catch (SQLException e) {
				// The original message is saved because the diagnosis below may replace it; any
				// exception in the block, including the IOException built here, lands in the
				// handler below, which rethrows with both messages.
				String msg = e.getMessage();
				try {
					tryRollback();
					String collideIvorn = getCollidingIvorns(vp.getValue("kb_archivid"), revision, general);
					String errorToThrow = "SQL error while deactivating previous event with ivorn="
							+ vp.getValue("kb_archivid") + " and revision = " + revision + ":  " + e.getMessage();
					if (collideIvorn != null) {
						errorToThrow += "  Deactivation caused collision with ivorn " + collideIvorn;
						errorToThrow += "select event_type, event_starttime, event_endtime, event_coord1, event_coord2, frm_contact, frm_name, frm_paramset, frm_url, obs_channelid, obs_instrument, obs_meanwavel, obs_wavelunit, obs_observatory, active, revision from voevents_general where kb_archivid = '"
								+ collideIvorn + "'";
					}
					log.error(errorToThrow);
					throw new IOException(errorToThrow);

				} catch (Exception e2) {
					throw new IOException("SQL error while deactivating previous events: " + msg
							+ " and error trying to find the duplicate ivorn: " + e2.getMessage());
				}
			}
		}

		// import general voevents fields now
		log.info("Importing general attributes");
		log.debug("-----");
		// General columns are read from the parser by lower-cased name and trimmed; a column
		// already in the map keeps its earlier value.
		for (DBColumn c : general.getColumns()) {
			String val = vp.getValue(c.getName().toLowerCase());
			if (vals.containsKey(c)) {
				log.trace("Column of name " + c.getName() + " already specified as " + vals.get(c) + ", not setting to "
						+ val);
				continue;
			}
			try {
				val = val.trim();
				if (validateAttribute(vp, c, val)) {
					vals.put(c, val);
				}
			} catch (InvalidXmlException e) {
				throw e;
			}
		}

		// General psuedo-duplicate revision check
		log.info("finished gen values map, now pseudo-dup check");
		// Only new events are checked against active rows with the same key values under another
		// ivorn; revisions skip this because their earlier active row was just deactivated.
		if (revision == 0) {
			try {
				String dupIvorn = activeUniquenessCheck(theConn, "voevents_general", vals);
				if (dupIvorn != null) {
					String errorToThrow = "Event exists in DB under different IVORN: " + dupIvorn;
					log.error(errorToThrow);
					throw new IOException(errorToThrow);
				}
			} catch (SQLException e) {
				throw new IOException(e.getMessage());
			}
		}

		// insert the general values
		log.info("passed pseudo-dup check");
		try {
			// The general insert executes before the event-type insert, which reuses the same
			// event_id.
			PreparedStatement stmt = constructPreparedStatement(theConn, "voevents_general", vals);
			if (!dryRun) {
				stmt.executeUpdate();
				
				// obs_meanwavel is set by a separate update after the insert
				String wavel = vp.getValue("OBS_MeanWavel");
				// Single quotes are doubled so the value stays inside the SQL string literal.
				String query = "UPDATE voevents_general SET obs_meanwavel='" + String.valueOf(wavel).replace("'", "''")
						+ "' WHERE event_id=" + event_id;
				System.out.println(query);

				Statement wavelStmt = theConn.createStatement();
				try {
					wavelStmt.executeUpdate(query);
				} finally {
					wavelStmt.close();
				}
			}
		} catch (SQLException e) {
			// After rollback the duplicate's ivorn is looked up so the error can name it along
			// with a query to inspect that row.
			if (!e.getMessage().contains(err_unique_key) && !e.getMessage().contains(err_meanto_super)) {
				log.error("SQL error while importing general attributes", e);
			}
			tryRollback();
			Map<DBColumn, String> uniquevals = getUniqueConstraintVals(vp, general);
			String dupIvorn = getIvorn(uniquevals);

			String exceptionToThrow = "SQL error while importing general attributes: " + e.getMessage();
			// The sentinel text means no matching row was found, so no ivorn is appended.
			if (!dupIvorn.equalsIgnoreCase("error: no ivorn returned")) {
				exceptionToThrow += "  existing ivorn: " + dupIvorn;
				exceptionToThrow += "select event_type, event_starttime, event_endtime, event_coord1, event_coord2, frm_contact, frm_name, frm_paramset, frm_url, obs_channelid, obs_instrument, obs_meanwavel, obs_wavelunit, obs_observatory, active, revision from voevents_general where kb_archivid = '"
						+ dupIvorn + "'";
			}

			throw new IOException(exceptionToThrow);
		}
		log.info("done general insert");
		// The event-type table receives only event_id plus its own columns, so the general values
		// are discarded here.
		vals.clear();
		vals.put(new DBColumn("event_id", "integer", false), new Integer(event_id).toString());

		// import event specific fields now
		// id gets added earlier.
		log.debug("Importing event specific fields");
		// Same reading and validation rules as the general columns, but a validation failure here
		// rolls back the general insert first.
		for (DBColumn c : specific.getColumns()) {
			String val = vp.getValue(c.getName().toLowerCase());
			if (vals.containsKey(c)) {
				log.trace("Column of name " + c.getName() + " already specified");
				continue;
			}
			try {
				val = val.trim();
				if (validateAttribute(vp, c, val)) {
					vals.put(c, val);
				}
			} catch (InvalidXmlException e) {
				tryRollback();
				log.trace("Error while processing event specific value for field: " + c.getName(), e);
				throw e;
			}
		}
		try {
			for (DBColumn c : vals.keySet()) {
				log.debug("Post-postprocessing [E](" + c.getName() + " of type " + c.getType() + ") = "
						+ vals.get(c));
			}
			// The table name is voevents_ plus the lower-cased event type, so type FL writes to
			// voevents_fl.
			PreparedStatement stmt = constructPreparedStatement(theConn,
					"voevents_" + vp.getValue("event_type").toLowerCase(), vals);
			System.out.println("Statement: " + stmt);
			if (!dryRun) stmt.executeUpdate();
		} catch (SQLException e) {
			tryRollback();
			log.error("SQL error while importing event specific attributes", e);
			throw new IOException("SQL error while importing event specific attributes: " + e.getMessage());
		}
		log.info("done event specific insert");
		// import other info

		try {
			// One prepared insert is reused for every reference, rebinding all five parameters
			// each time.
			PreparedStatement stmt = theConn
					.prepareStatement("INSERT INTO voevents_references (event_id, username, reference_name, reference_type, reference_url) VALUES (?, ?, ?, ?, ?)");
			for (Reference ref : vp.referenceSet()) {
				log.trace("Adding reference " + ref.getName() + " = " + ref.getValue() + " for event " + event_id);
				stmt.setInt(1, event_id);
				stmt.setString(2, username);
				stmt.setString(3, ref.getName());
				stmt.setString(4, ref.getType());
				stmt.setString(5, ref.getValue());
				if (!dryRun) stmt.execute();
			}
			stmt.close();

		} catch (SQLException e) {
			tryRollback();
			log.error("SQL error while importing event references", e);
			throw new IOException("SQL error while importing event references: " + e.getMessage());
		}
		log.info("done references");
		try {
			// Edges come from the parser with this event's id and are created on the same
			// connection, inside the open transaction.
			EdgeList tempEdges = new EdgeList(theConn);
			for (EdgeIngest edge : vp.edgeSet(theConn, sfr, event_id)) {
				tempEdges.createEdge(username, edge.firstID, edge.secondID, edge.type, edge.strength);
			}

		} catch (SQLException e) {
			tryRollback();
			log.error("SQL error while importing event references", e);
			throw new IOException("SQL error while importing event references: " + e.getMessage());
		}
		try {
			// A rating is added only for a non-blank importance; non-numeric text rolls back and
			// is reported as invalid XML.
			String importance = vp.getValue("event_importance");
			if ((importance != null) && !importance.trim().equals("")) {
				double rating = Double.parseDouble(importance);
				Rating r = new Rating(event_id, theConn);
				r.addRating(username, rating, true);
			}
		} catch (SQLException e) {
			tryRollback();
			log.error("SQL error while importing event rating", e);
			throw new IOException("SQL error while importing event references: " + e.getMessage());
		} catch (NumberFormatException e) {
			tryRollback();
			log.error("Invalid event importance value", e);
			throw new InvalidXmlException("Invalid event_importance value: " + e.getMessage());
		}
		try {
			// Commit makes all inserts visible at once; autocommit is then restored for later use
			// of the connection.
			theConn.commit();
			theConn.setAutoCommit(true);
		} catch (SQLException e) {
			log.error("SQL error while committing import", e);
			throw new IOException("SQL error while commiting import: " + e.getMessage());
		}

	}

	/**
	 * Takes the first reference value whose name is in each gallery tag set, but only for a
	 * gallery field that is still null.
	 */
	private void doRefWorkaround(VOEventsParser vp) throws IOException, InvalidXmlException {
		for (Reference ref : vp.referenceSet()) {
			if ((gsImageURL == null) && Constants.GS_IMAGE_TAGS.contains(ref.getName())) {
				gsImageURL = ref.getValue();
			}
			if ((gsThumbURL == null) && Constants.GS_THUMB_TAGS.contains(ref.getName())) {
				gsThumbURL = ref.getValue();
			}
			if ((gsMovieURL == null) && Constants.GS_MOVIE_TAGS.contains(ref.getName())) {
				gsMovieURL = ref.getValue();
			}
		}

	}

	/**
	 * Gets the ivorn which would collide with the given ivorn at the given
	 * revision if that revision were deactivated.
	 * 
	 * @param ivorn
	 *            The ivorn of the event.
	 * @param revision
	 *            The revision to check.
	 * @param general
	 *            The general voevents table definition.
	 * @return The colliding ivorn, or null if none was found.
	 * @throws InvalidXmlException
	 * @throws SQLException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	private String getCollidingIvorns(String ivorn, int revision, DBTable general) throws SQLException, IOException,
			ParserConfigurationException, InvalidXmlException {
		// Loads the stored XML of the given revision, reparses it with active set to false, and
		// runs the uniqueness check on those values; a match is an inactive row that the
		// deactivated revision would duplicate. Returns null when that revision is not stored.
		String xmlQ = "select xml_source from voevents_general where kb_archivid = ? and revision = ?";

		PreparedStatement s = theConn.prepareStatement(xmlQ);
		s.setString(1, ivorn);
		s.setInt(2, revision);
		ResultSet rs = s.executeQuery();
		String xml = "";
		if (rs.next()) {
			xml = rs.getString(1);
			rs.close();
			s.close();

			VOEventsParserDOM oldParser = new VOEventsParserDOM();
			// getBytes uses the platform default charset, which the parser reads back from the
			// byte stream.
			byte[] xmlBytes = xml.getBytes();
			ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);
			oldParser.parse(bis);

			oldParser.setValue("active", "false");

			Map<DBColumn, String> uniqueConstraintVals = getUniqueConstraintVals(oldParser, general);
			return activeUniquenessCheck(theConn, "voevents_general", uniqueConstraintVals);
		}
		rs.close();
		s.close();
		return null;

	}

	/**
	 * Collects the parser's values for the general columns whose lower-cased names are in the
	 * uniqueness set; unlike activeUniquenessCheck this keeps revision, so getIvorn also matches
	 * on it.
	 */
	private Map<DBColumn, String> getUniqueConstraintVals(VOEventsParser parser, DBTable general) throws IOException,
			InvalidXmlException {
		Map<DBColumn, String> vals = new TreeMap<DBColumn, String>();

		for (DBColumn c : general.getColumns()) {
			ArrayList<String> names = new ArrayList<String>();
			names.add("event_type");
			names.add("event_starttime");
			names.add("event_endtime");
			names.add("event_coord1");
			names.add("event_coord2");
			names.add("frm_contact");
			names.add("frm_name");
			names.add("frm_paramset");
			names.add("frm_url");
			names.add("obs_channelid");
			names.add("obs_instrument");
			names.add("obs_meanwavel");
			names.add("obs_wavelunit");
			names.add("obs_observatory");
			names.add("active");
			names.add("revision");
			String colname = c.getName().toLowerCase();
			if (names.contains(colname)) {
				vals.put(c, parser.getValue(colname));
			}
		}
		return vals;
	}

	/**
	 * Gets a map of the unique constraint values so that we can check if an
	 * event has a pseudo-duplicate.
	 * 
	 * @return The unique constraint values for the current import.
	 * @throws IOException
	 *             If SQL encounters an error while determining duplicates.
	 * @throws InvalidXmlException
	 */
	public Map<DBColumn, String> getUniqueVals() throws IOException, InvalidXmlException {
		// Same selection as getUniqueConstraintVals but read from the shared parser, so it
		// reflects the last document parsed.
		DBTableCreator dbtc = new DBTableCreator(sfr);

		DBTable general = dbtc.getTable("00");
		Map<DBColumn, String> uniquevals = new TreeMap<DBColumn, String>();
		for (DBColumn c : general.getColumns()) {
			ArrayList<String> names = new ArrayList<String>();
			names.add("event_type");
			names.add("event_starttime");
			names.add("event_endtime");
			names.add("event_coord1");
			names.add("event_coord2");
			names.add("frm_contact");
			names.add("frm_name");
			names.add("frm_paramset");
			names.add("frm_url");
			names.add("obs_channelid");
			names.add("obs_instrument");
			names.add("obs_meanwavel");
			names.add("obs_wavelunit");
			names.add("obs_observatory");
			names.add("active");
			names.add("revision");
			String colname = c.getName().toLowerCase();
			if (names.contains(colname)) {
				uniquevals.put(c, vp.getValue(colname));
			}
		}
		return uniquevals;
	}

	/**
	 * The string is encoded with the platform default charset before parsing.
	 */
	public void importString(String xml_string, String username) throws IOException, InvalidXmlException {
		byte[] xmlBytes = xml_string.getBytes();
		ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);
		this.importInputStream(bis, username);
	}

	public void reviseString(String xml_string, String username) throws IOException, InvalidXmlException {
		byte[] xmlBytes = xml_string.getBytes();
		ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);
		reviseInputStream(bis, username);
	}

	/**
	 * Walks files and subdirectories recursively and skips directories whose path ends with .svn.
	 * Each file's failure is logged, so one bad file does not stop the rest.
	 */
	public void importFileDirectory(File path, String username) throws IOException {
		if (!path.exists()) {
			return;
		}

		if (path.isDirectory() && !path.getCanonicalPath().endsWith(".svn")) {
			for (File subFile : path.listFiles()) {
				importFileDirectory(subFile, username);
			}
		} else if (path.isFile()) {
			try {
				importFile(path, username);
			} catch (Exception e) {
				log.error("Importing file " + path + " failed.", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * importInputStream also closes the stream; the close here runs only when the import returns
	 * normally.
	 */
	public void importFile(File file, String username) throws IOException, InvalidXmlException {
		FileInputStream fis = new FileInputStream(file);
		importInputStream(fis, username);
		fis.close();
	}

	public void reviseFile(File file, String username) throws IOException, InvalidXmlException {
		FileInputStream fis = new FileInputStream(file);
		reviseInputStream(fis, username);
		fis.close();
	}

	public void importFile(File file, String username, Integer custom_id) throws IOException, InvalidXmlException {
		FileInputStream fis = new FileInputStream(file);
		importInputStream(fis, username, custom_id);
		fis.close();
	}

	/**
	 * Import an InputStream as a VOEvent. This should be used for most VOEvent
	 * imports.
	 * 
	 * @param is
	 *            InputStream with XML encoded Voevent.
	 * @param username
	 *            Username (VAO or HEK name, etc) of entity submitting VOEvent.
	 * @throws IOException
	 *             If SQL or connection issues occur during import.
	 * @throws InvalidXmlException
	 *             If validation issues occur durring import.
	 */
	public void importInputStream(InputStream is, String username) throws IOException, InvalidXmlException {
		importInputStream(is, username, null);
	}

	/**
	 * Import an InputStream as a VOEvent. This should be used for most VOEvent
	 * imports.
	 * 
	 * @param is
	 *            InputStream with XML encoded Voevent.
	 * @param username
	 *            Username (VAO or HEK name, etc) of entity submitting VOEvent.
	 * @param custom_id
	 *            Can specify a specific event_id for the record.
	 * @throws IOException
	 *             If SQL or connection issues occur during import.
	 * @throws InvalidXmlException
	 *             If validation issues occur durring import.
	 */
	public void importInputStream(InputStream is, String username, Integer custom_id) throws IOException,
			InvalidXmlException {
		// Reads the whole stream into xml_string, rejoining lines with a newline, then parses from
		// those same bytes so the stored xml_source matches what was parsed.
		try {
			if (vp == null) {
				long t1 = System.currentTimeMillis();
				vp = new VOEventsParserDOM();
				log.info("took " + (System.currentTimeMillis() - t1) + " millis to make VOEventsParserDOM");
			}
		} catch (Exception e) {
			throw new IOException("Could not initialize VOEvents parser engine: " + e.getMessage());
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(is)); // is closed below
		log.info("opened BufferedReader");
		xml_string = "";
		String ln;
		while ((ln = br.readLine()) != null) {
			xml_string += ln + "\n";
		}
		br.close();

		log.info("Finished reading input stream");
		byte[] xmlBytes = xml_string.getBytes();
		ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);
		log.info("turned IS into BIS");
		vp.parse(bis);
		is.close();
		bis.close();
		br.close();
		log.info("Finished parsing XML file.  Starting import...");
		this.importEvent(vp, username, custom_id);
	}

	/**
	 * Revise an existing VOEvent from an InputStream.
	 * 
	 * @param is
	 *            InputStream with XML encoded Voevent.
	 * @param username
	 *            Username (VAO or HEK name, etc) of entity submitting VOEvent.
	 * @throws IOException
	 *             If SQL or connection issues occur during import.
	 * @throws InvalidXmlException
	 *             If validation issues occur durring import.
	 */
	public void reviseInputStream(InputStream is, String username) throws IOException, InvalidXmlException {
		reviseInputStream(is, username, null);
	}

	/**
	 * Revise an existing VOEvent from an InputStream.
	 * 
	 * @param is
	 *            InputStream with XML encoded Voevent.
	 * @param username
	 *            Username (VAO or HEK name, etc) of entity submitting VOEvent.
	 * @param custom_id
	 *            Can specify a specific event_id for the record.
	 * @throws IOException
	 *             If SQL or connection issues occur during import.
	 * @throws InvalidXmlException
	 *             If validation issues occur durring import.
	 */
	public void reviseInputStream(InputStream is, String username, Integer custom_id) throws IOException,
			InvalidXmlException {
		// Same reading and parsing as importInputStream, but ends in reviseEvent, so the ivorn
		// must already exist.
		try {
			if (vp == null) {
				long t1 = System.currentTimeMillis();
				vp = new VOEventsParserDOM();
				log.info("took " + (System.currentTimeMillis() - t1) + " millis to make VOEventsParserDOM");
			}
		} catch (Exception e) {
			throw new IOException("Could not initialize VOEvents parser engine: " + e.getMessage());
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(is)); // is closed below
		xml_string = "";
		String ln;
		while ((ln = br.readLine()) != null) {
			xml_string += ln + "\n";
		}
		br.close();

		log.trace("Finished reading input stream");
		byte[] xmlBytes = xml_string.getBytes();
		ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);
		vp.parse(bis);
		is.close();
		bis.close();
		br.close();
		log.trace("Finished parsing XML file.  Starting revision...");
		this.reviseEvent(vp, username, custom_id);
	}

	/**
	 * Set the gallery storage variables used for the next import.
	 * 
	 * @param imageURL
	 *            Link to the image file.
	 * @param movieURL
	 *            Link to the movie file.
	 * @param thumbURL
	 *            Link to the thumbnail file.
	 * @param galleryID
	 *            ID of the entry in the gallery database.
	 */
	public void setGalleryStorageVars(String imageURL, String movieURL, String thumbURL, String galleryID) {
		// These values stay in effect for every later import until changed again.
		gsImageURL = imageURL;
		gsMovieURL = movieURL;
		gsThumbURL = thumbURL;
		gsGalleryID = galleryID;
	}

	/**
	 * Closes any existing connection and opens a fresh one, imports with the given gallery URLs,
	 * closes the connection on both success and failure and returns the new archive URL. The
	 * closed connection stays in theConn, so the next ingest's ping fails and it reconnects.
	 */
	@Override
	public String addGalleryEvent(String username, String xml, String movieUrl, String imageUrl, String thumbUrl,
			String galleryId) throws GalleryException {
		log.info("Starting Gallery Import");
		try {
			if (theConn != null) {
				theConn.close();
			}
		} catch (SQLException e) {
			log.error("Error closing previous connection before gallery import: " + e);
		}
		try {
			theConn = Constants.initializeDBConnection();
			log.info("fresh connection to DB made");
		} catch (IOException ioe) {
			throw new GalleryException("Error connecting to database");
		}

		log.info("user=" + username);
		log.info("galleryVars=" + movieUrl + " - " + imageUrl + " - " + thumbUrl + " - " + galleryId);

		// The space-separated token containing ivorn= is only logged, and the import continues
		// when none is found.
		String[] parts = xml.split(" ");
		String ivoPart = null;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].contains("ivorn=")) {
				ivoPart = parts[i];
				break;
			}
		}
		if (ivoPart == null) {
			log.warn("IVORN not found in gallery event!");
		} else {
			log.info(ivoPart);
		}

		this.setGalleryStorageVars(imageUrl, movieUrl, thumbUrl, galleryId);

		try {
			this.importString(xml, username);
			try {
				theConn.close();
				log.info("gallery disposed DB connection");
			} catch (Exception e) {
				log.error("Error closing connection after gallery import: " + e);
			}
			return kb_archivurl;
		} catch (Exception e) {
			try {
				theConn.close();
				log.info("gallery disposed DB connection");
			} catch (Exception e1) {
				log.error("Error closing connection after gallery import" + e1);
			}
			log.fatal("Import error", e);
			throw new GalleryException("Import Error: " + e.getMessage());
		}
	}

	@Override
	public String addGalleryEvent(String username, String xml, String imageUrl, String thumbUrl, String galleryId)
			throws GalleryException {
		// Delegates with an empty movie URL, which leaves gs_movieurl out of the insert.
		return addGalleryEvent(username, xml, "", imageUrl, thumbUrl, galleryId);
	}

	/**
	 * Imports one fixed file as a fixed account and prints the elapsed milliseconds.
	 */
	public static void main(String[] args) throws Exception {
		KBVOEventImporter2 kbv = new KBVOEventImporter2();
		long start = System.currentTimeMillis();
		try {
			kbv.importFile(new File("/Users/admin_user/ReviseSSWLEFixJobid/FL_SSWLatestEvents_20110420_211754_666.xml"),
					"admin_user");
		} catch (Exception e) {
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		System.out.println("Import of file took " + (end - start) + " ms");
	}

	/**
	 * Close the database connection.
	 * 
	 * @throws SQLException
	 */
	public void cleanup() throws SQLException {
		// Closes the shared connection; a later ingest reconnects after its ping fails.
		theConn.close();
	}
}
