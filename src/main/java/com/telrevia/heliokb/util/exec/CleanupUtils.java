/*
 * Removes test events (event_testflag 't') and their linked rows from the event database, one
 * archivist at a time, optionally limited to one event type or to all but one. Each deletion opens
 * its own connection through Constants, runs a fixed sequence of deletes on a single statement and
 * closes both by try-with-resources. Rows in edges, ratings, comments and the other linked tables
 * go first, then the per-type detail tables, and voevents_general last, because every earlier
 * delete finds its targets with a subquery on voevents_general. Any SQL or I/O error is printed
 * and ends the remaining deletes for that call.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.heliokb.util.Constants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class CleanupUtils {
	
	/**
	 * Lower bound on event start time used by the linked-table deletes; the detail-table and
	 * voevents_general deletes do not apply it.
	 */
	public final static String MINTIME = "'1411-08-10 00:00:00'";

	/**
	 * The event types whose detail tables (voevents_ plus the lower-cased code) are cleared.
	 */
	private final static String[] EVENT_TYPES = { "AR", "BP", "CC", "CD", "CE", "CH", "CJ", "CR", "CW", "EF", "ER", "FA", "FE", "FI", "FL", "LP", "NR", "OS", "OT", "PG", "SG", "SP", "SS",
			"TO", "BU", "EE", "PB", "PT", "EP", "IC", "SR" };

	public static void main(String[] args) {
		CleanupUtils.deleteMostTestEvents();
	}

	
	/**
	 * Clears test events for six fixed archivists, opening a separate connection for each; jsmith
	 * and archivist are the ones FixSWPCOverwrite and FixBadIvornLatestEvents flag their events under.
	 */
	public static void deleteMostTestEvents() {
		CleanupUtils.deleteAllTestEvents("jdoe");
		System.out.println("deleted all test events for jdoe");
		CleanupUtils.deleteAllTestEvents("doe_jane");
		System.out.println("deleted all test events for doe_jane");
		CleanupUtils.deleteAllTestEvents("eds");
		CleanupUtils.deleteAllTestEvents("flare_detective");
		System.out.println("deleted all test events (eds, flare_detective)");		
		CleanupUtils.deleteAllTestEvents("jsmith");
		CleanupUtils.deleteAllTestEvents("archivist");
	}
	
	// doubles single quotes so a value cannot close the SQL string literal it is placed in
	private static String quoteSafe(String value) {
		// For example o'brien becomes o''brien. A null stays null and would be concatenated into
		// the SQL as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Deletes every test event of one archivist across all linked tables. Edges are removed twice,
	 * once where the event is id1 and once where it is id2, so links in both directions go.
	 * sswle_cleanup_table is matched on ivorn against kb_archivid rather than on event id.
	 */
	public static void deleteAllTestEvents(String archivist) {
		try {
			archivist = quoteSafe(archivist);
			try (Connection helio = Constants.initializeDBConnection();
					Statement s = helio.createStatement()) {
			System.out.println("erasing test events for " + archivist);
			s.execute("delete from voevents_edges where id1 in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" );");
			s.execute("delete from voevents_edges where id2 in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" );");
			System.out.println("done edges");
			s.executeUpdate("delete from voevents_ratings where event_id in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" );");
			s.executeUpdate("delete from overlap_her_obs where id_her in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" );");
			System.out.println("done ratings, overlap geometry");
			s.executeUpdate("delete from voevents_comments where event_id in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" );");
			s.executeUpdate("delete from voevents_references where event_id in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" );");
			s.executeUpdate("delete from sswle_cleanup_table where ivorn in (select kb_archivid from voevents_general where " +
					" kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" );");
			System.out.println("done comments/refs/sswle");
			// Clears each detail table named from a lower-cased code, such as FL to voevents_fl,
			// whether or not the archivist has events of that type.
			for(String str : EVENT_TYPES) {
				s.executeUpdate("delete from voevents_" + str.toLowerCase() + " where event_id in (" +
						"select event_id from voevents_general where " + " kb_archivist = '" + archivist + "'" +
						" and " + "event_testflag = 't');");
				System.out.println("did table voevents_" + str.toLowerCase());
			}
			// Runs last, once no earlier subquery needs these rows.
			s.executeUpdate("delete from voevents_general where " +
					" kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't';");
			}

		}catch (SQLException e) {
			// A failure in any delete skips the remaining ones for this archivist.
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only events of the given type for three archivists: jdoe, doe_jane and eds.
	 */
	public static void deleteAllTestEventsExceptOneType(String type) {
		CleanupUtils.deleteAllTestEventsExceptOneType(type,"jdoe");
		CleanupUtils.deleteAllTestEventsExceptOneType(type,"doe_jane");
		CleanupUtils.deleteAllTestEventsExceptOneType(type,"eds");
		System.out.println("deleted all test events except " + type);
	}
	
	/**
	 * Deletes one archivist's test events of a single type, in the same order as
	 * deleteAllTestEvents but without the overlap_her_obs and sswle_cleanup_table deletes.
	 */
	public static void deleteAllTestEventsOfType(String type,String archivist) {
		try {
			archivist = quoteSafe(archivist);
			type = quoteSafe(type);
			try (Connection helio = Constants.initializeDBConnection();
					Statement s = helio.createStatement()) {
			s.execute("delete from voevents_edges where id1 in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" and event_type = '" + type + "' );");

			s.execute("delete from voevents_edges where id2 in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" and event_type = '" + type + "' );");
			s.executeUpdate("delete from voevents_ratings where event_id in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" and event_type = '" + type + "' );");
			s.executeUpdate("delete from voevents_comments where event_id in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" and event_type = '" + type + "' );");
			s.executeUpdate("delete from voevents_references where event_id in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" and event_type = '" + type + "' );");
			// The detail table is named from the type, so FL gives voevents_fl. If no table has
			// that name, the database rejects this delete and the general delete below is skipped.
			s.executeUpdate("delete from voevents_" + type.toLowerCase() + " where event_id in (" +
					"select event_id from voevents_general where "  + "kb_archivist = '" + archivist + "'" +
					" and " + " event_testflag = 't');");
			// Restricted to the type, so the archivist's other test events remain.
			s.executeUpdate("delete from voevents_general where " +
					"event_testflag = 't'" +
					" and " + " kb_archivist = '" + archivist + "'" +
					" and event_type = '" + type + "';");
			}
		}catch (SQLException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like deleteAllTestEventsOfType with the type test inverted: every test event of the
	 * archivist except those of the given type is removed.
	 */
	public static void deleteAllTestEventsExceptOneType(String type,String archivist) {
		try {
			archivist = quoteSafe(archivist);
			type = quoteSafe(type);
			try (Connection helio = Constants.initializeDBConnection();
					Statement s = helio.createStatement()) {
			
			s.execute("delete from voevents_edges where id1 in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" and event_type != '" + type + "' );");
					
			s.execute("delete from voevents_edges where id2 in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" and event_type != '" + type + "' );");
			s.executeUpdate("delete from voevents_ratings where event_id in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" and event_type != '" + type + "' );");
			s.executeUpdate("delete from voevents_comments where event_id in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" and event_type != '" + type + "' );");
			s.executeUpdate("delete from voevents_references where event_id in (select event_id from voevents_general where kb_archivist = '" + archivist + "'" +
					" and event_testflag = 't' and event_starttime > " + MINTIME +
					" and event_type != '" + type + "' );");
			for(String str : EVENT_TYPES) {
				// The kept type is matched ignoring case, so fl and FL both spare voevents_fl
				// while every other detail table is cleared.
				if(!str.equalsIgnoreCase(type))
					s.executeUpdate("delete from voevents_" + str.toLowerCase() + " where event_id in (" +
							"select event_id from voevents_general where "  + "kb_archivist = '" + archivist + "'" +
							" and " + " event_testflag = 't');");
			}
			// Rows of the kept type stay in voevents_general, alongside their untouched detail
			// rows.
			s.executeUpdate("delete from voevents_general where " +
					"event_testflag = 't'" +
					" and " + " kb_archivist = '" + archivist + "'" +
					" and event_type != '" + type + "';");
			}
		}catch (SQLException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
