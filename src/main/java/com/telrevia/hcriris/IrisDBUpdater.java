/*
 * Runs a batch pass over IRIS observation events in the voevents table, filling in derived fields
 * after ingest and linking movie files found on disk. The constructor opens one connection, one
 * shared Statement and a few prepared updates. main then calls runGamut, which repeatedly queries
 * unprocessed events and hands one randomly chosen key at a time to updateIrisEvent; after that
 * come a bad-time recheck, two movie-linking passes and a random requeue of some events.
 * updateIrisEvent chains the per-event steps (obsid, obswheels, metadata, spectral windows,
 * annotations, groups, version info) and marks the event processed only at its end. Most helpers
 * read and write through the same Statement, so they gather update strings first and execute them
 * only after the result set is closed.
 */
package com.telrevia.hcriris;

import com.telrevia.cleanup.RemoveDupParams;
import com.telrevia.harp.JSOCJSONQuery;
import com.telrevia.hcriris.pipeline.IrisSkipStats;
import com.telrevia.hcriris.pipeline.ObsImagePair;
import com.telrevia.hcriris.pipeline.PipelineObs;
import com.telrevia.hcriris.pipeline.RollFixer;
import com.telrevia.hcriris.pipeline.VOEventCrawler;
import com.telrevia.heliokb.util.WebFileReader;
import com.telrevia.search.SearchConfig;
import com.telrevia.solarb.GroupTable;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eso.fits.FitsException;
import org.eso.fits.FitsFile;
import org.eso.fits.FitsHDUnit;
import org.eso.fits.FitsHeader;
import org.eso.fits.FitsKeyword;
import org.json.JSONException;

/**
 * <p/>
 * Script to fill in details after IRIS ingest: obswheels, obs metadata
 * fields, group params, spectral window names, annotations, version info and
 * movie links.
 */

public class IrisDBUpdater {

	// iris_processed = false will tell IrisDBUpdater to try again
	public static final String FIND_Q1 = "select \"eventKey\", \"parentUrl\" from "
			+ "voevents where instrument = 'IRIS' and role = 'utility' and "
			+ "iris_processed = false  order by \"startTime\" desc";

	/**
	 * Wider selection than FIND_Q1. It also returns already processed events that have obswheel8
	 * set but no bpp_fuv value, excluding Full Disk Mosaic events, newest first.
	 */
	public static final String FIND_Q2 = "select \"eventKey\", \"parentUrl\" from "
			+ "voevents where instrument = 'IRIS' and role = 'utility' "
			+ "and (iris_processed = false or (obswheel8 is not null "
			+ "AND bpp_fuv is null AND purpose != 'Full Disk Mosaic'))  order by \"startTime\" desc";

	public static final int TESTKEY = 1976866;

	/**
	 * Single connection shared by every method; all prepared statements in this class are created
	 * on it.
	 */
	private Connection conn;
	/**
	 * Shared Statement used for most reads and writes. Executing anything on a Statement closes
	 * its open ResultSet, so methods collect update strings in a list and run them only after the
	 * loop over rows has finished.
	 */
	private Statement hcr;
	/**
	 * Group helper configured in the constructor; updateIrisEvent uses it to purge and rebuild the
	 * groups_new rows of each event.
	 */
	private GroupTable grouper;
	/**
	 * Parent url of the event currently in updateIrisEvent. runGamut prints it after a failure,
	 * and doDatarateItems derives the observation directory from it.
	 */
	private String curParentUrl;
	/**
	 * Set only for Full Disk Mosaic events, from their loc column, and printed in error output of
	 * the mosaic branch.
	 */
	private String curLoc;

	/**
	 * Prepared in the constructor with eleven placeholders: obswheel1 to obswheel10, then the
	 * event key.
	 */
	private PreparedStatement obsWheeler;
	/**
	 * Sets iris_processed to true for one event key. It runs as the last step of updateIrisEvent
	 * and when runGamut gives up on a key, and either way the key leaves the FIND_Q1 selection.
	 */
	private PreparedStatement doneMarker;
	private PreparedStatement startCMarker;

	/**
	 * Runs the whole batch in a fixed order: job-count guard, optional flag, event updates,
	 * bad-time recheck, the two movie passes, duplicate-parameter cleanup and random requeue. A
	 * SQL, host, I/O or interrupt exception in that block skips its remaining steps. The
	 * timeline-link and split-planning steps below still run, each inside its own handler.
	 */
	public static void main(String[] args) {

		System.out.println("starting at: " + new Date());

		// Initialises the shared date formats used by the time parsing and formatting further
		// down.
		HCRConsts.initDateFormats();

		boolean skipJobNum = false;
		try {

			// Chance that the SJI movie pass scans every event instead of only those dated in the
			// last 192 hours. At 1 the check Math.random() < 1 is always true, so every run does
			// the full scan.
			double scanAllProb = 1;

			// InetAddress.toString gives the host name followed by a slash and the address, so a
			// substring check on the name part is enough.
			String hostname = InetAddress.getLocalHost().toString();
			if (hostname.contains("devhost1") || hostname.contains("devhost2") || hostname.contains("devhost3")
					|| hostname.contains("vpn") || hostname.contains("devhost4")) {
				// non-production machines skip the job count check
				skipJobNum = true;
			}

			if (!skipJobNum) {
				try {
					// Asks HCRConsts.checkJobNumber how many jobs match THIS_CMDFLAG for irisops.
					// A count of NUMJOBS (3) or more stops this run with exit status 0, while a
					// failure of the count itself exits with status 1.
					int numJobs = HCRConsts.checkJobNumber(THIS_CMDFLAG, "irisops");
					if (numJobs >= NUMJOBS) {
						System.out.println("too many IrisDBUpdater running, " + "skipping");
						System.exit(0);
					}
				} catch (Exception e) {
					System.err
							.println("exception in checking IrisDBUpdater job num; " + "probably something is wrong");
					e.printStackTrace();
					System.exit(1);
				}
			}

			// The constructor connects and prepares statements here, so a database failure ends
			// the main block before any event work.
			IrisDBUpdater updater = new IrisDBUpdater();

			// optional flag to switch on doing every AIA mp4
			if ((args != null) && (args.length > 0)) {
				// Only the first argument is inspected; 'doallquill' in any case turns off the
				// random skipping in the AIA movie pass.
				if (args[0].equalsIgnoreCase("doallquill")) {
					updater.doAllMartin();
				}
			}

			// Processes at most 500 events selected by FIND_Q1; the count returned decides whether
			// the bad-time recheck runs.
			int numDone = updater.runGamut(FIND_Q1, 500);

			if (numDone > 0) {
				// recheck all bad times, in case anything got missing
				try {
					// A parse problem in the bad-time ranges is printed and does not stop the
					// later passes.
					updater.recheckAllBadTimes();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}

			// The AIA movie pass selects only events already marked processed, so it sees the
			// events updated just above.
			updater.runGamutSamMp4AIA_Martin();

			boolean doAllMp4Check = Math.random() < scanAllProb;
			updater.runGamutSamMp4(doAllMp4Check);

			// Duplicate-parameter cleanup runs after both movie passes have inserted their params
			// rows.
			RemoveDupParams r = new RemoveDupParams();
			r.go();

			// Requeues a random handful of double-slash events. FIND_Q1 picks them up on the next
			// run, where cleanDoubleSlash rewrites their urls.
			updater.markSomeForSlashRemoval();

			System.out.println("done at: " + new Date());
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			// Timeline linking runs even when the event block above failed; any exception here is
			// only printed.
			LinkToTimeline l = new LinkToTimeline();
			l.run();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// now fix any split planning events
		HCRConsts.initDateFormats();
		try {
			// Runs after timeline linking; its SQL and parse errors are printed, and the program
			// then ends normally.
			FixSplitPlanningEvents fixer = new FixSplitPlanningEvents();
			fixer.go();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flags iris_baddata on events whose startTime lies strictly inside any bad-time range from
	 * VOEventCrawler.getBadTimes. The list is read as consecutive start/end pairs: entries 0 and 1
	 * form the first range, 2 and 3 the second, and so on. Only rows not already flagged queue an
	 * update. All queued updates run after every range has been scanned.
	 */
	private void recheckAllBadTimes() throws SQLException, ParseException, IOException {

		HCRConsts.initDateFormats();

		VOEventCrawler crawl = new VOEventCrawler();
		List<Date> badTimePairs = crawl.getBadTimes();

		// mark events inside the bad time ranges that aren't marked yet
		PreparedStatement ps = conn.prepareStatement(
				"select iris_obsshort, iris_baddata from " + "voevents where iris_obsshort is not null and "
						+ "\"startTime\" > ? and \"startTime\" < ? order by " + "iris_obsshort");
		// Binds the range bounds with a UTC calendar rather than the JVM default zone.
		Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		List<String> updates = new ArrayList<String>();
		for (int i = 0; i < badTimePairs.size(); i += 2) {
			ps.setTimestamp(1, new Timestamp(badTimePairs.get(i).getTime()), utcCal);
			ps.setTimestamp(2, new Timestamp(badTimePairs.get(i + 1).getTime()), utcCal);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// getBoolean returns false for SQL NULL, so rows never flagged and rows set to
				// false are both updated.
				if (!rs.getBoolean(2)) {
					updates.add("update voevents set iris_baddata = " + "true where iris_obsshort = '" + rs.getString(1)
							+ "'");
				}
			}
			rs.close();
		}
		for (String u : updates) {
			System.out.println(u);
			hcr.executeUpdate(u);
		}
	}

	/**
	 * Picks 25 random events whose parentUrl holds the double-slash path and resets
	 * iris_processed. The next FIND_Q1 run then reprocesses them, and cleanDoubleSlash rewrites
	 * their columns. ilike makes the match case-insensitive, and ordering by random() spreads the
	 * work across runs.
	 */
	private void markSomeForSlashRemoval() throws SQLException {
		// events with a double slash in the url path:
		// mark some at random for redo
		List<String> updates = new ArrayList<String>();
		String query = "select \"eventKey\" from voevents "
				+ "where \"parentUrl\" ilike '%solarsoft//irisa%' order by random() limit 25";
		ResultSet rs = hcr.executeQuery(query);
		while (rs.next()) {
			updates.add("update voevents set iris_processed = false where " + "\"eventKey\" = " + rs.getInt(1));
		}
		rs.close();
		for (String u : updates) {
			hcr.executeUpdate(u);
		}
	}

	/**
	 * When true, the AIA movie pass checks every candidate instead of skipping a random share.
	 */
	private boolean doAllMartinMp4 = false;

	private void doAllMartin() {
		this.doAllMartinMp4 = true;
	}

	/**
	 * Backfills iris_obsshort, derived from parentUrl, for processed events that lack it. Urls
	 * from which no obsshort can be derived produce no update.
	 */
	private void doAllObsShort() throws SQLException {
		String q = "select * from voevents where iris_processed = true and iris_obsshort is null";
		ResultSet rs = hcr.executeQuery(q);
		List<String> updates = new ArrayList<String>();
		while (rs.next()) {
			String obsshort = VOEventCrawler.obsShortFromUrl(rs.getString("parentUrl"));
			int evKey = rs.getInt("eventKey");
			if (obsshort != null) {
				updates.add("update voevents set iris_obsshort = '" + obsshort + "' where " + "\"eventKey\" = " + evKey);
			}
		}
		rs.close();
		for (String u : updates) {
			hcr.executeUpdate(u);
		}
	}

	/**
	 * Requeues events whose groups_new rows for groupName have no percentd, leaving out Full Disk
	 * Mosaic rows. distinct gives one row per event, and the loop stops once its running count
	 * passes numToDo.
	 */
	private void markForPercentDRedo(int numToDo, String groupName) throws SQLException {

		// get as many as we want of groups without percentD
		// that are not full disk mosaic
		String q = "select distinct event_key from groups_new where group_name "
				+ "= '" + groupName + "' and percentd is null and purpose != 'Full Disk Mosaic'";
		ResultSet rs = hcr.executeQuery(q);

		List<String> updates = new ArrayList<String>();
		int numDone = 0;
		while (rs.next()) {
			int key = rs.getInt(1);
			updates.add("update voevents set iris_processed = false where " + "\"eventKey\" = " + key);
			if (++numDone > numToDo) {
				break;
			}
		}
		rs.close();
		for (String u : updates) {
			hcr.executeUpdate(u);
		}
	}

	/**
	 * Loops until the query returns no rows or limit events have been handled. Each round reloads
	 * all keys from fq, processes the key at one random position and, while still under the limit,
	 * runs the duration backfill before querying again. Successful events drop out of the
	 * selection because updateIrisEvent marks them processed; failed ones stay and may be drawn
	 * again. With 7 keys, for example, randToTry is 0..6, and only the key at that position is
	 * attempted.
	 */
	private int runGamut(String fq, int limit) throws SQLException {

		int numDone = 0;
		while (true) {

			System.out.println(fq);
			// A TreeMap orders keys ascending, so the random index picks a position in key order,
			// not in the query's startTime order.
			TreeMap<Integer, String> keysToDo = new TreeMap<Integer, String>();
			ResultSet rs = hcr.executeQuery(fq);
			while (rs.next()) {
				keysToDo.put(rs.getInt(1), rs.getString(2));
			}
			rs.close();

			if (keysToDo.isEmpty()) {
				return numDone;
			}
			// Math.random() is below 1, so the index always falls in 0..size-1; for a single key
			// it is 0.
			int randToTry = (int) (keysToDo.size() * Math.random());
			int curCount = 0;
			System.out.println("randomly trying " + randToTry + " of " + keysToDo.size());

			for (int key : keysToDo.keySet()) {
				if (curCount == randToTry) {
					try {
						// allow a few tries per event before giving up on it
						if (!alreadyTriedMap.containsKey(key)) {
							alreadyTriedMap.put(key, 1);
						} else {
							int count = alreadyTriedMap.get(key);
							// if going to refail, give up!
							if (count >= 5) {
								// The try map lives in memory and starts empty each run. The first
								// pick of a key stores 1, the next four picks raise it to 5, and
								// the sixth pick gives up. Giving up writes the key to
								// problem_iris_updates, marks it processed so it leaves the queue,
								// and returns from the whole pass.
								PreparedStatement markProblem = 
										conn.prepareStatement("insert into "
										+ "problem_iris_updates VALUES (?)");
								markProblem.setInt(1, key);
								markProblem.executeUpdate();
								doneMarker.setInt(1, key);
								doneMarker.executeUpdate();
								System.err.println("Too many failures on event key "
										+ key
										+ " , giving up and exiting");
								return numDone;
							}
							alreadyTriedMap.put(key, count + 1);
						}
						// numDone counts every call that returns without an exception, including
						// the early returns inside updateIrisEvent.
						updateIrisEvent(key);
						numDone += 1;
					} catch (Exception e) {
						// A failure is logged with the event's base path and the last parent url
						// seen, and the round continues. The key keeps its try count.
						System.err.println("Exception in event " 
								+ key + ": " 
								+ VOEventCrawler.pUrlToBasePathIRIS(keysToDo.get(key)));
						if (curParentUrl != null) {
							System.err.println("event url is " + curParentUrl);
						}
						System.out.println("Exception in event " + key + e.getMessage());
						e.printStackTrace();
					}
				}
				curCount += 1;
			}
			// The limit is checked only after a whole round, but each round handles at most one
			// key, so the count stops at exactly limit.
			if (numDone >= limit) {
				return numDone;
			} else {
				// populate elapsed time + cadences that we may have missed
				BackfillDurationIris.main(new String[] {});
			}
		}
	}

	// number of tries per event key; events failing too often are marked as
	// problems
	public TreeMap<Integer, Integer> alreadyTriedMap = new TreeMap<Integer, Integer>();

	/**
	 * Connects, readies the group helper and prepares the two statements reused for every event.
	 * The obswheel update is built as 'obswheel1 = ?', then ', obswheelN = ?' for N from 2 to 10,
	 * then the event-key condition.
	 */
	public IrisDBUpdater() throws SQLException, UnknownHostException {

		conn = HCRConsts.connectHCR();
		hcr = conn.createStatement();
		grouper = new GroupTable();
		grouper.populateConfigInfo();
		grouper.setupMasterPs();

		String obsWheelSt = "update voevents set obswheel1 = ?";

		for (int i = 2; i <= 10; i++) {
			obsWheelSt += ", obswheel" + i + " = ?";
		}
		obsWheelSt += (" where \"eventKey\" = ?");
		obsWheeler = conn.prepareStatement(obsWheelSt);

		doneMarker = conn.prepareStatement("update voevents set iris_processed = 't' where " + "\"eventKey\" = ?");
	}

	public static final String[] GROUPNAMES = { "1330", "1400", "2796", "2832", "Raster" };

	/**
	 * Command line that identifies this job when main counts running instances.
	 */
	public static final String THIS_CMDFLAG = "java -jar /home/irisops/IrisCron/iris_update.jar";
	/**
	 * main exits when this many instances or more are found.
	 */
	public static final int NUMJOBS = 3;

	/**
	 * Brings one event up to date in a fixed order and marks it processed as the last step. Any
	 * exception or early return leaves iris_processed false, so the event is selected again.
	 * Double slashes are cleaned before the row is read, the obsid is resolved before obswheels
	 * and metadata, times are corrected from group params before metadata, and groups are migrated
	 * before version and url work. A purpose of 'Full Disk Mosaic' skips the target, obsshort,
	 * roll, coordinate, spectral-window and cruiser steps.
	 */
	public void updateIrisEvent(int evKey) throws SQLException {

		boolean mosaic = false;
		String ivorn = "";
		String start = "";
		String end = "";

		// Runs first, so the parentUrl read next is already in the single-slash form.
		cleanDoubleSlash(evKey);

		ResultSet prs = hcr.executeQuery("select * from voevents where \"eventKey\" = " + evKey);
		String thisOnePUrl = "";
		String sdo_ssw_jobid = null;
		if (prs.next()) {
			curParentUrl = prs.getString("parentUrl");
			thisOnePUrl = prs.getString("parentUrl");
			String purp = prs.getString("purpose");
			ivorn = prs.getString("eventId");
			sdo_ssw_jobid = prs.getString("sdo_ssw_jobid");
			start = prs.getString("startTime");
			end = prs.getString("stopTime");

			if (purp != null && purp.equalsIgnoreCase("Full Disk Mosaic")) {
				mosaic = true;
				curLoc = prs.getString("loc");
			}

		} else {
			// Placeholder that keeps the contains check below working on a non-null string when
			// the event row is missing.
			curParentUrl = "problem getting parentUrl";
		}
		prs.close();
		// Events from the near-real-time level 2 tree are not treated as final when limb-scan
		// numbering is recorded.
		boolean weAreNrt = curParentUrl.contains("level2_nrt");

		// Records the job id in iris_aia_cutouts; any failure of the insert, such as a job id
		// already present, is ignored.
		if (sdo_ssw_jobid != null) {
			try {
				hcr.executeUpdate(
						"insert into iris_aia_cutouts VALUES ('" + sdo_ssw_jobid + "', null, null);");
				
			} catch (Exception e) {
				// duplicate key, common ;)
			}
		}
		
		// handle startTime / obsid fixes (manually generated + planning)
		long obsid = fixObsidAndTime(evKey);
		// A negative obsid means no source in fixObsidAndTime gave a number, and the event is left
		// unmarked.
		if (obsid < 0) {
			System.err.println("problem getting obsid for event key " + evKey + " , skipping this event");
			return;
		}

		// These specific obsids get their titles and numbering through specialQueueAnnotation.
		if (obsid == 3620106165L
				|| obsid == 3640338042L
				|| obsid == 3640338043L
				|| obsid == 3640511704L) {
			// use numbering table
			String obsshort = VOEventCrawler.obsShortFromUrl(thisOnePUrl);
			specialQueueAnnotation(evKey, obsshort, !weAreNrt);
		}

		System.out.println("doing event " + evKey + " of OBS " + obsid + " and running " + start + " - " + end);

		// for groups AND master table processing
		Map<String, Integer> groupNamesKeys = getGroupNamesKeys(evKey);

		// Start and stop are corrected from group params before the metadata reads. The
		// group-name-to-id map feeds this step as well as metadata, spectral windows and
		// migration.
		checkFixTimes(evKey, groupNamesKeys);

		// Only predefined obsids are split into wheel values and get summing fields; other obsids
		// still get the FOV fields.
		if (isPredefined(obsid)) {
			decomposeObswheels(evKey, obsid);
			readObsMetaFields(evKey, obsid, true, groupNamesKeys, mosaic);
		} else {
			readObsMetaFields(evKey, obsid, false, groupNamesKeys, mosaic);
		}

		if (!mosaic) {
			fixTargetIfMissing(evKey);

			String obsshort = VOEventCrawler.obsShortFromUrl(thisOnePUrl);
			// A failure in the obsshort write or the roll-angle step is printed and does not stop
			// the remaining steps.
			try {
				hcr.executeUpdate("update voevents set iris_obsshort = '" + obsshort + "' where " + "\"eventKey\" = "
						+ evKey);
				// fix roll angle if needed
				RollFixer.fixOneEvent(evKey, hcr);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				checkForShiftaiaUpdateCoords(evKey, obsshort);
			} catch (Exception e) {
				System.err.println("error in checkForShiftaia update " + "coords for " + obsshort);
				e.printStackTrace();
			}
		} else {
			// roll angle 0 for mosaic
			hcr.executeUpdate("update voevents set roll_angle = 0 " + "where \"eventKey\" = " + evKey);
		}

		if (!mosaic) {
			// Passes the Raster group's id; an event without a Raster group passes null.
			convertSpectralWindows(evKey, groupNamesKeys.get("Raster"));
		}

		// do annotations from voevents_references
		doAnnotationText(evKey, ivorn);

		// Job ids are compared as strings, so only ids sorting after 'ssw_service_191610' are
		// resolved to a cutout event.
		if (sdo_ssw_jobid != null && sdo_ssw_jobid.length() > 0
				&& sdo_ssw_jobid.compareTo("ssw_service_191610") > 0) {
			doAIACutout(evKey, ivorn, sdo_ssw_jobid);
		}

		// Rebuilds groups_new for this event: existing rows are purged, then every group id from
		// the groups table is migrated.
		List<Integer> groupIds = new ArrayList<Integer>();
		groupIds.addAll(groupNamesKeys.values());
		grouper.purgeExistingNewgroups(evKey);
		try {
			grouper.migrateGroupsForEvent(evKey, groupIds, curParentUrl);
		} catch (SQLException e) {
			// some older data has duplicate groups in groups table
			if (e.getMessage().contains("duplicate key value violates "
					+ "unique constraint \"groups_new_pkey\"")) {
				// On this duplicate-key failure the method returns without marking the event
				// processed.
				return;
			} else {
				throw (e);
			}
		}

		// do cruiser file and version info
		if (!mosaic) {
			try {
				doVersionInfoAndCruiser(evKey, curParentUrl);
			} catch (Exception e) {
				System.err.println("error getting version info for " + curParentUrl);
				e.printStackTrace();
			}
		} else {

			try {
				doMosaicIrisPrepAndRundate(evKey);
			} catch (Exception e) {
				System.err.println("error getting version info for " + curParentUrl + " and " + curLoc);
				e.printStackTrace();
			}
		}

		// change urls away from AWS
		try {
			// Errors here are printed and do not prevent the processed mark below.
			IRISAWSSync.doUrlChange(evKey, true, false);
		} catch (Exception e) {
			System.err.println("error doing de-AWS url change for " + curParentUrl);
			e.printStackTrace();
		}

		// Only a call that gets this far takes the event out of FIND_Q1.
		doneMarker.setInt(1, evKey);
		doneMarker.executeUpdate();
	}

	/**
	 * Copies the event's current xCen/yCen into iris_aiacorr_track when all of these hold: the
	 * tracking row for this obsshort has old coordinates, is flagged voe_updated, has no new
	 * coordinates yet, and the center moved more than 0.01 on either axis. For old (100.0, 50.0)
	 * and current (100.005, 50.02), x moved 0.005 and y moved 0.02, so both new values are
	 * written.
	 */
	private void checkForShiftaiaUpdateCoords(int evKey, String obsshort) throws SQLException {

		// record the new coords if the VOE was already updated by the
		// SHIFTAIA run and the center moved
		double xcen_old = 0.0;
		double ycen_old = 0.0;
		boolean hasValidEntry = false;
		String q = "select * from iris_aiacorr_track where iris_obsshort = '" 
				+ obsshort + "' and xcen_old is not null and ycen_old is not null "
				+ "and voe_updated is true and  xcen_new is null and ycen_new is null";
		ResultSet rs = hcr.executeQuery(q);
		if (rs.next()) {
			hasValidEntry = true;
			xcen_old = rs.getDouble("xcen_old");
			ycen_old = rs.getDouble("ycen_old");
		}
		rs.close();
		if (!hasValidEntry) {
			return;
		}

		rs = hcr.executeQuery("select * from voevents where \"eventKey\" = " + evKey);

		rs.next();
		double xcen_new = rs.getDouble("xCen");
		double ycen_new = rs.getDouble("yCen");
		String update = null;
		if (Math.abs(xcen_new - xcen_old) > 0.01 
				|| Math.abs(ycen_new - ycen_old) > 0.01) {
			update = "update iris_aiacorr_track set xcen_new = " + xcen_new + ", "
					   + "ycen_new = " + ycen_new + " where iris_obsshort = '" + obsshort + "'";
		}
		rs.close();
		
		if (update != null) {
			hcr.executeUpdate(update);
		}
	}

	/**
	 * Rewrites 'solarsoft//irisa' to 'solarsoft/irisa' in the event's parentUrl, in the three cube
	 * url columns and in its params values. finds and replaces are parallel arrays matched by
	 * index.
	 */
	private void cleanDoubleSlash(int evKey) throws SQLException {
		String[] finds = new String[] { "solarsoft//irisa" };
		String[] replaces = new String[] { "solarsoft/irisa" };
		replaceColumn(evKey, "parentUrl", finds, replaces);
		replaceColumn(evKey, "url_sot_cubes", finds, replaces);
		replaceColumn(evKey, "url_sdo_cubes", finds, replaces);
		replaceColumn(evKey, "url_sotsp_cubes", finds, replaces);
		scanParams(evKey, finds, replaces);
	}

	/**
	 * For each find string, selects the event's params rows that contain it (case-insensitive
	 * ilike) and queues an update with every occurrence replaced. String.replace itself is
	 * case-sensitive.
	 */
	private void scanParams(int evKey, String[] finds, String[] replaces) throws SQLException {
		List<String> updates = new ArrayList<String>();
		for (int i = 0; i < finds.length; i++) {
			String query = "select * from params where \"eventKey\" = " 
						   + evKey + " and \"paramValue\" ilike '%" + finds[i] + "%'";

			ResultSet rs = hcr.executeQuery(query);
			while (rs.next()) {
				int pid = rs.getInt("paramId");
				String newVal = rs.getString("paramValue").replace(finds[i], replaces[i]);
				updates.add("update params set \"paramValue\" = '" + newVal + "' where " + "\"paramId\" = " + pid);
			}
			rs.close();
			for (String u : updates) {
				hcr.executeUpdate(u);
			}
		}
	}

	/**
	 * Applies every find/replace pair in turn to one voevents column of the event and writes the
	 * result back only if the text changed. A missing row or a null value writes nothing. The
	 * column name goes into the SQL inside double quotes, so callers must pass exact column names.
	 */
	private void replaceColumn(int evKey, String column, String[] finds, String[] replaces) throws SQLException {
		String update = null;
		ResultSet rs = hcr.executeQuery(
				"select \"" + column 
					+ "\" from voevents where \"eventKey\" = " + evKey);
		if (rs.next()) {
			String orig = rs.getString(1);
			if (orig != null) {
				String newVal = orig;
				for (int i = 0; i < finds.length; i++) {
					newVal = newVal.replace(finds[i], replaces[i]);
				}
				if (!orig.equals(newVal)) {
					update = "update voevents set \"" + column 
							+ "\" = '" + newVal + "' where " + "\"eventKey\" = " + evKey;
				}
			}
		}
		rs.close();
		if (update != null) {
			hcr.executeUpdate(update);
		}
	}

	/**
	 * For a mosaic, compares each IRISMosaic_ file in the served directory with its copy in a
	 * mosaic working directory. If exactly six files compare clean, it reads the prep version from
	 * a level2 FITS file in the working directory and writes it together with the newest
	 * modification time of the compared copies. The first differing file stops the comparison. The
	 * working directory is the genuine_mosaic_new form of the path if it exists, otherwise the
	 * genuine_mosaic form.
	 */
	private void doMosaicIrisPrepAndRundate(int evKey) throws SQLException, FitsException {

		String q = "select loc from voevents where \"eventKey\" = " + evKey;
		ResultSet rs = hcr.executeQuery(q);
		String locUrl = null;
		if (rs.next()) {
			locUrl = rs.getString("loc");
		}
		rs.close();
		if (locUrl == null) {
			System.err.println("no path for mosaic evKey " + evKey);
			return;
		}
		// Turns the loc url into a local path by dropping the server prefix. The working path then
		// swaps the mosaic data directory for the working tree and deletes every 'fits' substring.
		String path = locUrl.replace("http://www.solarlab.example/solarsoft", "");
		String albertoPath = path.replaceAll("/irisa/data/mosaic/", 
							 "/ariel/sanhome1/mosaicops/genuine_mosaic/").replaceAll("fits", "");
		String newAlbertoPath = albertoPath.replace("genuine_mosaic", 
												"genuine_mosaic_new");
		File finalDir = new File(path);
		// prefer the new mosaic dir if it's there
		String diffPath = newAlbertoPath;
		File newAlbertoDir = new File(newAlbertoPath);
		if (!newAlbertoDir.exists()) {
			diffPath = albertoPath;
			File albertoDir = new File(albertoPath);
			if (!albertoDir.exists()) {
				System.out.println("no veld path, trying orin");
				diffPath = null;
			}
		}
		Date latestFits = new Date();
		long latestFitsTimestamp = 0;
		String[] files = finalDir.list();
		List<String> mosaicFits = new ArrayList<String>();
		for (String s : files) {
			if (s.startsWith("IRISMosaic_")) {
				mosaicFits.add(s);
			}
		}
		// Ten random swaps of two positions shuffle the order in which files are compared. When r1
		// equals r2, the remove/add pairs put the same element back, so the list is unchanged for
		// that swap.
		for (int i = 0; i < 10; i++) {
			// do 10 random swaps
			int size = mosaicFits.size();
			int r1 = (int) (size * Math.random());
			int r2 = (int) (size * Math.random());
			String temp = mosaicFits.get(r1);
			String temp2 = mosaicFits.get(r2);
			mosaicFits.remove(r1);
			mosaicFits.add(r1, temp2);
			mosaicFits.remove(r2);
			mosaicFits.add(r2, temp);
		}
		int numCleanDiffs = 0;
		for (String mf : mosaicFits) {
			boolean exitEarly = false;
			System.out.println("would diff " + mf);
			// diff prints nothing when the two files are identical, so empty output counts as a
			// clean comparison.
			String cmd = "diff " + path + mf + "  " + diffPath + mf;
			System.out.println(cmd);
			try {
				String output = HCRConsts.runCmdGetOutput(cmd);
				if (output.length() == 0) {
					System.out.println("clean diff");
					numCleanDiffs += 1;
					File origSourceForTimestamp = new File(diffPath + mf);
					latestFitsTimestamp = Math.max(latestFitsTimestamp, 
												   origSourceForTimestamp.lastModified());
				} else {
					System.out.println("something in diff: " + output
							+ " so leaving " + "alone");
					// if one isn't matching, we're done
					exitEarly = true;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (exitEarly) {
				break;
			}
		}
		// Requires exactly six clean comparisons; any other count leaves both columns untouched.
		if (numCleanDiffs == 6) {
			File l2Dir = new File(diffPath + File.separator + "level2");
			File[] fitsContents = l2Dir.listFiles();
			String irisPrep = null;
			// Stops at the first .fits file that yields an IPRPVER value; files that throw are
			// passed over.
			for (File f : fitsContents) {
				if (f.getName().endsWith(".fits")) {
					try {
						irisPrep = getIrisPrepFromALev2(f.getAbsolutePath());
						if (irisPrep != null) {
							System.out.println("got I_P " + irisPrep + " from " + f.getAbsolutePath());
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			hcr.executeUpdate("update voevents set iris_prep_version = '" + irisPrep + "' where \"eventKey\" = "
					+ evKey);
			// latestFits starts as the current time but is overwritten with the newest clean-copy
			// timestamp before it is formatted.
			latestFits.setTime(latestFitsTimestamp);
			hcr.executeUpdate("update voevents set iris_l12l2_rundate = '"
					+ HCRConsts.timeFormatDB.format(latestFits) 
					+ "' where \"eventKey\" = " + evKey);
		} else {
			System.out.println("not reading I_P as the diffs don't match");
		}
	}

	/**
	 * Reads IPRPVER from the primary header (HDU 0) of a FITS file and formats it with at most two
	 * decimals, so 1.8346 gives '1.83' and 2.0 gives '2'. Returns null when the keyword is absent.
	 * Every keyword is scanned, so a repeated keyword leaves the last value.
	 */
	public String getIrisPrepFromALev2(String fname) throws IOException, FitsException {
		FitsFile file = new FitsFile(fname);
		// scan through the fits headers to do one keyword
		FitsHDUnit hdu = file.getHDUnit(0);
		FitsHeader hdr = hdu.getHeader();

		ListIterator itr = hdr.getKeywords();
		String retval = null;
		while (itr.hasNext()) {
			FitsKeyword kw = (FitsKeyword) itr.next();
			if (kw.getName().equalsIgnoreCase("IPRPVER")) {
				double prepVer = kw.getReal();
				DecimalFormat df = new DecimalFormat("#.##");
				String prepStr = df.format(prepVer);
				System.out.println("got iris_prep " + prepStr);
				retval = prepStr;
			}
		}
		file.closeFile();
		return retval;
	}

	/**
	 * Sets title, objectives and purpose on the event. When a counter turns up in
	 * obsshorts_for_limb_scan_numbering, the title is numbered as 'Limb Scan (n/40)'. The time
	 * part of the obsshort is shifted by 0, +1, -1 and so on up to ±5 seconds, and each rebuilt
	 * obsshort is looked up until one has a counter above zero. Failures in the lookup or in the
	 * updates are printed and ignored.
	 */
	private void specialQueueAnnotation(int evKey, String ourObsshort, boolean finalL2) {
		// use the obsshort we were given to make a query on the numbering table
		// read the counter, put on new title

		int counterForObs = -1;

		String counterPart = "";
		String obsshortInNumberingTable = null;

		try {
			PreparedStatement ps = conn.prepareStatement(
					"select * from obsshorts_for_limb_scan_numbering where obsshort = ?");
			// try the start time shifted by up to 5 seconds either way
			int[] secsToChange = new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5 };
			// Only obsshorts with exactly three underscore parts are looked up. 'A_B_C' becomes
			// the date part 'A_B' and the obs part '_C'.
			String[] parts = ourObsshort.split("_");
			if (parts.length == 3) {
				String datePart = parts[0] + "_" + parts[1];
				String obsPart = "_" + parts[2];
				Date trueStartTime = HCRConsts.irisObsdirFormat.parse(datePart);
				Date curStart = new Date();
				for (int sec : secsToChange) {
					curStart.setTime(trueStartTime.getTime() + sec * 1000);
					String madeObsshort = HCRConsts.irisObsdirFormat.format(curStart) + obsPart;

					ps.setString(1, madeObsshort);
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						// Column 2 of the numbering table is read as the counter and column 1 as
						// the stored obsshort.
						counterForObs = rs.getInt(2);
						obsshortInNumberingTable = rs.getString(1);
					}
					rs.close();
					if (counterForObs > 0) {
						break;
					}
				}
			}
			ps.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (counterForObs > 0) {
			counterPart = " (" + counterForObs + "/" + 40 + ")";
		}

		List<String> updates = new ArrayList<String>();
		// These fixed titles apply only when startTime lies in the narrow window written into each
		// statement; other events are not touched by them.
		updates.add("update voevents set \"obsTitle\" = 'Limb Scan', \"sciObjectives\" = 'Limb Scan', "
				+ "\"purpose\" = 'Limb Scan' "
				+ "where \"eventKey\" = " + evKey 
				+ " and \"startTime\" > '2017-08-21' and \"startTime\" < '2017-08-23'");

		updates.add("update voevents set \"obsTitle\" = 'ALMA center-to-limb scan', \"sciObjectives\" = 'ALMA center-to-limb scan', "
				+ "\"purpose\" = 'ALMA center-to-limb scan' "
				+ "where \"eventKey\" = " + evKey 
				+ " and \"startTime\" > '2018-06-06' and \"startTime\" < '2018-06-08'");

		updates.add("update voevents set \"obsTitle\" = 'ALMA center-to-limb scan', \"sciObjectives\" = 'ALMA center-to-limb scan', "
				+ "\"purpose\" = 'ALMA center-to-limb scan' where \"eventKey\" = "
				+ evKey + " and \"startTime\" > '2018-06-06' and \"startTime\" " + "< '2018-06-08'");

		// The numbered title is written after the fixed ones, so it overrides them for this event.
		if (counterForObs > 0) {
			updates.add("update voevents set \"obsTitle\" = 'Limb Scan" + counterPart
					 + "', \"sciObjectives\" = 'Limb Scan" + counterPart
					 + "', \"purpose\" = 'Limb Scan" + counterPart 
					 + "' where \"eventKey\" = " + evKey);

			// For final level 2 data, records this event's obsshort against the matching row of
			// the numbering table.
			if (finalL2) {
				updates.add("update obsshorts_for_limb_scan_numbering set final_l2_obsshort = '" 
							+ ourObsshort + "' where obsshort = '"
						+ obsshortInNumberingTable + "'");
			}

			// only 1, 20 and 40 are displayed by default
			if (!(counterForObs == 1 || counterForObs == 20 || counterForObs == 40)) {
				updates.add("update voevents set default_hide_limb_scan = true where \"eventKey\" = " + evKey);
			}
		}

		try {
			for (String u : updates) {
				hcr.executeUpdate(u);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one PERCENTD params row for each SJI level 2 file in the observation directory,
	 * using the group whose name comes from the file name. A name containing 'SJI_1400_t000'
	 * yields group '1400'. Files for groups absent from the map are skipped. A file that cannot be
	 * read or lacks the keyword is printed and skipped.
	 */
	@SuppressWarnings("unused")
	private void doFitsPercentDReadSJI(int evKey, Map<String, Integer> groupNamesKeys, String parentUrl)
			throws SQLException {
		String folder = VOEventCrawler.pUrlToBasePathIRIS(parentUrl);
		File[] sjis = new File(folder).listFiles(new SJIL2Filter());

		PreparedStatement pAdd = conn
				.prepareStatement("INSERT INTO params (\"eventKey\", \"groupId\", " 
						+ "\"paramName\", \"paramValue\") VALUES (?, ?, ?, ?);");
		pAdd.setInt(1, evKey);

		for (File sji : sjis) {
			String whichGroup = sji.getName();
			whichGroup = whichGroup.substring(whichGroup.indexOf("SJI_")).replace("SJI_", "");
			whichGroup = whichGroup.substring(0, whichGroup.indexOf("_t"));
			pAdd.setString(3, "PERCENTD");
			if (!groupNamesKeys.containsKey(whichGroup)) {
				continue;
			}
			pAdd.setInt(2, groupNamesKeys.get(whichGroup));

			try {
				FitsFile file = new FitsFile(sji.getAbsolutePath());
				FitsHDUnit hdu = file.getHDUnit(0);
				FitsHeader hdr = hdu.getHeader();
				double percentd = hdr.getKeyword("PERCENTD").getReal();
				pAdd.setDouble(4, percentd);
				System.out.println(pAdd.toString() + " for group " + whichGroup + " - " + parentUrl);
				pAdd.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Finds the AIA event whose parentUrl contains the job id (case-insensitive, with a date floor
	 * in the query). Its key is stored in the IRIS event's sdo_cutout_eventkey. Only the first
	 * matching row is used, and no match leaves the column unchanged.
	 */
	public void doAIACutout(int evKeyIris, String ivorn, String jobidAIACut) throws SQLException {

		// convert jobid to the eventkey of the AIA cutout event
		System.out.println("trying AIA cutout for " + ivorn + " and " + jobidAIACut);
		PreparedStatement ps = conn
				.prepareStatement("select \"eventKey\" from voevents "
				+ "where instrument = 'AIA' and date > '2016-06-01' and \"parentUrl\" ilike ? ");

		ps.setString(1, "%" + jobidAIACut + "%");
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			int key = rs.getInt("eventKey");
			if (key > 0) {
				System.out.println("running a sdo_cutout_eventkey for " 
						+ "cutout eventkey " + key);
				hcr.executeUpdate("update voevents set sdo_cutout_eventkey "
						+ "= " + (key) + " where \"eventKey\" = " 
						+ evKeyIris);
			}
		}
		rs.close();
		ps.close();
	}

	/**
	 * Fills sdo_cutout_eventkey for all processed events that have a job id but no link yet. It
	 * reads through its own Statement because doAIACutout writes through hcr, which would close a
	 * ResultSet left open on hcr.
	 */
	public void doAllAIACutoutOnly() throws SQLException {
		Statement tempOuter = conn.createStatement();
		String q = "select * from voevents where " 
				+ "iris_processed = true and sdo_cutout_eventkey is null"
				+ " and sdo_ssw_jobid is not null";
		System.out.println(q);
		ResultSet rs = tempOuter.executeQuery(q);
		while (rs.next()) {
			doAIACutout(rs.getInt("eventKey"), rs.getString("eventId"),
					rs.getString("sdo_ssw_jobid"));
		}
	}

	/**
	 * Builds annotated_events_alltext from the 'Coverage Entry' ivorn references that point at
	 * this event. Each referenced id, in ascending order, adds 'title: description', with a
	 * newline between entries and none after the last. For ids 3 and 7 the text is 'T3: D3', a
	 * newline, then 'T7: D7'. With no references the column is set to NULL.
	 */
	private void doAnnotationText(int evKey, String ivorn) throws SQLException {

		Set<Integer> ids = new TreeSet<Integer>();
		ResultSet rs = hcr.executeQuery("select event_id from voevents_references where "
				+ "reference_name = 'Coverage Entry' and " + "reference_type = 'ivorn' and reference_url = '" + ivorn
				+ "'");
		while (rs.next()) {
			ids.add(rs.getInt(1));
		}
		rs.close();

		if (!ids.isEmpty()) {
			String ans = "";

			PreparedStatement ps = conn.prepareStatement(
					"select event_title, event_description  from " + "voevents_general where event_id = ?");
			int counter = 1;
			for (int id : ids) {
				ps.setInt(1, id);
				rs = ps.executeQuery();
				rs.next();

				// do the new line except on last element
				if (counter < ids.size()) {
					ans += rs.getString(1) + ": " + rs.getString(2) + "\n";
				} else {
					ans += rs.getString(1) + ": " + rs.getString(2);
				}
				rs.close();
				counter += 1;
			}
			ps.close();

			// PostgreSQL dollar quoting ($$...$$) lets titles and descriptions contain single
			// quotes without escaping.
			String u = "update voevents set annotated_events_alltext = $$" + ans 
						+ "$$  where \"eventKey\" = " + evKey;
			hcr.executeUpdate(u);
		} else {

			hcr.executeUpdate(
					"update voevents set annotated_events_alltext = NULL where \"eventKey\" = " + evKey);
		}

	}

	/**
	 * When startTime is not before stopTime, replaces them with the earliest START_TIME and the
	 * latest STOP_TIME params across the event's groups. Comparison is lexicographic, so it orders
	 * correctly only for timestamps in one fixed-width format. For example, START_TIME values
	 * ending '10:05' and '09:50' on the same day give the '09:50' value. A bound that no group has
	 * as a param is left alone.
	 */
	private void checkFixTimes(int evKey, Map<String, Integer> groupNamesKeys) throws SQLException {

		ResultSet rs = hcr.executeQuery("select * from voevents where \"eventKey\" = " + evKey);
		rs.next();

		boolean applyFix = false;
		if (rs.getString("startTime").compareTo(rs.getString("stopTime")) >= 0) {
			applyFix = true;
		}
		rs.close();

		if (!applyFix) {
			return;
		}

		String newStart = null;
		String newStop = null;
		for (int gKey : groupNamesKeys.values()) {
			String q = "select * from params where \"groupId\" = " + gKey;
			rs = hcr.executeQuery(q);
			while (rs.next()) {
				String val = rs.getString("paramValue");
				if (rs.getString("paramName").equals("START_TIME")) {
					if (newStart == null) {
						newStart = val;
					}
					if (val.compareTo(newStart) < 0) {
						newStart = val;
					}
				}
				if (rs.getString("paramName").equals("STOP_TIME")) {
					if (newStop == null) {
						newStop = val;
					}
					if (val.compareTo(newStop) > 0) {
						newStop = val;
					}
				}
			}
			rs.close();
		}
		if (newStop != null) {
			hcr.executeUpdate("update voevents set \"stopTime\" = '" + newStop + "' where \"eventKey\" = " + evKey);
		}
		if (newStart != null) {
			hcr.executeUpdate("update voevents set \"startTime\" = '" + newStart + "' where \"eventKey\" = " + evKey);
		}
	}

	/**
	 * An IRIS event with a null or empty target gets the literal '(NONE)'. The check result set is
	 * closed before the update runs on the same Statement.
	 */
	private void fixTargetIfMissing(int evKey) throws SQLException {

		boolean override = false;
		ResultSet checker = hcr.executeQuery("select * from voevents where instrument = 'IRIS' and \"eventKey\" = " + evKey
				+ " and (target is null OR target = '')");
		if (checker.next()) {
			override = true;
		}
		checker.close();
		if (override) {
			hcr.executeUpdate(
					"update voevents set target = '(NONE)' where " + "\"eventKey\" = " + evKey);
		}
	}

	/**
	 * Fills pipeline details from the observation directory: has_sdo_voe from the www folder, then
	 * the version strings, machine and run start from PipelineObs, the log-file data fraction, the
	 * header flag, and the path of a cruiser JSON file. A missing www folder makes listFiles
	 * return null, which sets has_sdo_voe to false.
	 */
	public void doVersionInfoAndCruiser(int eventKey, String pUrl) throws SQLException, IOException, ParseException {

		String path = VOEventCrawler.pUrlToBasePathIRIS(pUrl);
		File obsdir = new File(path);

		// do sdoVOE file
		File[] sdoVoes = new 
				File(path + "/www/")
				.listFiles(new SdoVoeFilter());
		if (sdoVoes != null && sdoVoes.length > 0) {
			hcr.executeUpdate("update voevents set has_sdo_voe = true where \"eventKey\" = " + eventKey);
		} else {
			hcr.executeUpdate("update voevents set has_sdo_voe = false where \"eventKey\" = " + eventKey);
		}

		PreparedStatement ps = conn.prepareStatement("update voevents set iris_level1to2_version = ?, "
				+ "iris_l12l2_version = ?, iris_prep_version = ?, "
				+ "iris_l2_machine = ?, iris_l12l2_rundate = ? where " 
				+ "\"eventKey\" = ?");
		ps.setInt(6, eventKey);

		PipelineObs po = new PipelineObs(obsdir);

		// Every placeholder must be bound before executing. The four string columns default to
		// NULL and are overwritten below when PipelineObs has a value.
		for (int i = 1; i <= 4; i++) {
			ps.setNull(i, Types.VARCHAR);
		}

		// set null by default, overwrite with whatever we have
		if (po.mVersion != null) {
			ps.setString(1, po.mVersion);
		}
		if (po.sVersion != null) {
			ps.setString(2, po.sVersion);
		}
		if (po.pVersion != null) {
			ps.setString(3, po.pVersion);
		}
		if (po.hostName != null) {
			ps.setString(4, po.hostName);
		}
		HCRConsts.doTimestamp(5, po.dbTimestampL2Started, ps);

		ps.executeUpdate();
		ps.close();

		// log data fraction
		if (po.mLogFilesExpected > 0 && po.mLogFilesFound > 0) {
			// Written only when both counts are positive; 180 files found of 200 expected gives
			// 0.9.
			double dataFract = (1.0 * po.mLogFilesFound) / po.mLogFilesExpected;
			hcr.executeUpdate("update voevents set martinlog_files_found  = " + po.mLogFilesFound 
								+ ",  martinlog_files_missing = " + po.mLogFilesMissing 
								+ ", data_fraction_found = " + dataFract 
								+ " where \"eventKey\" = " + eventKey);
		}

		// Versions are compared as strings: '1.8' and '1.72' pass, '1.7' does not.
		if (po.pVersion != null && po.pVersion.compareTo("1.72") >= 0) {
			hcr.executeUpdate("update voevents set iris_fuv12_headerfixed = true where \"eventKey\" = " + eventKey);
		}

		PreparedStatement cruiserPS = conn.prepareStatement("update voevents set cruiser_json = ? where " 
									  + "\"eventKey\" = ?");
		boolean nullCruiser = false;
		File cruiser = new 
				File(path + File.separator + "cruiser");
		// Only the first listable subdirectory of cruiser is examined; its first JSON file is
		// stored. Entries that are not directories are passed over but set the null flag. An empty
		// directory writes nothing unless such an entry came before it, in which case NULL is
		// stored. A missing cruiser folder also stores NULL.
		File[] cruiser2 = cruiser.listFiles();
		if (cruiser2 != null) {
			for (File c : cruiser2) {
				File[] json = c.listFiles(new JSONFilter());
				if (json == null) {
					nullCruiser = true;
					continue;
				}
				if (json.length != 0) {
					File j = json[0];
					cruiserPS.setInt(2, eventKey);

					String cPath = j.getAbsolutePath();
					if (cPath.contains("/oberon/ssw/")) {
						// Paths under the mounted ssw tree are shortened to start at /irisa/.
						cPath = cPath.replace("/oberon/ssw/irisa/", "/irisa/");
					}
					cruiserPS.setString(1, cPath);
					cruiserPS.executeUpdate();
					nullCruiser = false;
				}
				break;
			}
		} else {
			nullCruiser = true;
		}

		if (nullCruiser) {
			cruiserPS.setNull(1, Types.VARCHAR);
			cruiserPS.setInt(2, eventKey);
			cruiserPS.executeUpdate();
		}
		cruiserPS.close();

	}

	/**
	 * Fetches the metadata line for the obsid from the plan tool server and writes raster and SJI
	 * fields of view to voevents. Predefined obsids also get summing factors decoded from the
	 * obsid. Group params follow for predefined obsids and for two listed obsid ranges. A fetch
	 * failure, an empty reply or a reply starting with 'problem' returns without writing. The
	 * UPDATE has eight placeholders when predef is true and five otherwise, so the event key goes
	 * at index 8 or 5.
	 */
	private void readObsMetaFields(int evKey, long obsid, boolean predef, Map<String, Integer> groupNamesKeys, boolean mosaic)
			throws SQLException {
		// write to the events table general info, and the for each group
		String updateGen 
			= "update voevents set raster_fovx = ?, raster_fovy = ?, "
			  + "sji_fovx = ?, sji_fovy = ? ";
		if (predef) {
			updateGen += ", spat_sum = ?, nuvsji_spec_sum = ?, "
						 + "fuv_spec_sum = ? ";
		}
		updateGen += " where \"eventKey\" = ? ";

		PreparedStatement general = conn.prepareStatement(updateGen);
		if (predef) {
			general.setInt(8, evKey);
		} else {
			general.setInt(5, evKey);
		}

		String obsMetaLine = null;
		// Request the metadata line from the plan tool server
		String obsidUrl 
			= "https://www.solarlab.example/iris_science/irissciapp/" 
			  + "irisplantoolserver?type=obsmeta&obsids=" 
				+ obsid;
		try {
			BufferedReader read = 
					WebFileReader.getFileReader(obsidUrl);

			obsMetaLine = read.readLine();
			read.close();
		} catch (Exception e) {
			e.printStackTrace();
			general.close();
			return;
		}

		if (obsMetaLine == null || obsMetaLine.startsWith("problem")) {
			general.close();
			return;
		}

		// Fields in the metadata line are separated by '**'; doGroupFields reads them by fixed
		// index.
		String[] metaArr = obsMetaLine.split("\\*\\*");

		FOVStruct fov;
		try {
			// The FOV values come from a second request to the same url, made inside
			// MakePointingImages.
			fov = MakePointingImages.getFovFromMetadata(obsidUrl);
			general.setDouble(1, fov.rasterfovx);
			general.setDouble(2, fov.rasterfovy);
			general.setDouble(3, fov.sjifovx);
			general.setDouble(4, fov.sjifovy);
			// no SJI fov for mosaics
			if (mosaic) {
				general.setNull(3, java.sql.Types.DOUBLE);
				general.setNull(4, java.sql.Types.DOUBLE);
			}
		} catch (IOException e) {
			e.printStackTrace();
			general.close();
			return;
		}

		if (predef) {
			// Spatial summing is 2 to the power of (wheel 4 value / 4, integer division); the
			// nuvsji sum is 2 to the power of (value % 4). A nonzero wheel 5 overrides the fuv
			// sum. For wheel 4 = 5 and wheel 5 = 3: spatial 2^1 = 2, nuvsji 2^1 = 2, fuv 2^3 = 8.
			long baseSumWheel = SearchConfig.decompObsWheelBaseMutliple(4, obsid);
			long fuvSpecWheel = SearchConfig.decompObsWheelBaseMutliple(5, obsid);
			int spatSum = (int) Math.round(Math.pow(2, (baseSumWheel / 4)));
			int nsSpecSum = (int) Math.round(Math.pow(2, (baseSumWheel % 4)));
			int fuvSpecSum = nsSpecSum;
			if (fuvSpecWheel != 0) {
				fuvSpecSum = (int) Math.round(Math.pow(2, (fuvSpecWheel)));
			}
			general.setInt(5, spatSum);
			general.setInt(6, nsSpecSum);
			general.setInt(7, fuvSpecSum);
		}

		// Runs for non-predefined obsids too; there only the four FOV columns are set.
		general.executeUpdate();
		general.close();
		// Group params use the metadata array, so they are added only after the fetch and FOV
		// steps succeeded.
		if (predef || (obsid >= 4204700135L && obsid <= 4204700143L)
				|| (obsid >= 4204700235L && obsid <= 4204700243L)) {
			doGroupFields(evKey, obsid, metaArr, groupNamesKeys);
		}
	}

	/**
	 * IMG_PATH values recognised in the data-rate tally. Their order fixes the array slots there
	 * and the lower-cased bpp_ column suffixes, such as bpp_fuv and bpp_sji_1330.
	 */
	public static final String[] IMGPATHS = new String[] {
		"FUV", "NUV",
		"SJI_1330",
		"SJI_1400",
		"SJI_2796",
		"SJI_2832"
	};

	/**
	 * Computes image sizes for an event once; it returns early if actual_mbits_image is already
	 * set. The server estimate is metaArr[2] / 1e3 seconds per repeat, times the rate in
	 * metaArr[15], divided by images per repeat. For 10000, 5 and 10 images that gives 10 × 5 / 10
	 * = 5. It then sums packets and data values per IMG_PATH over the JSOC lev0 records from one
	 * minute before start to one minute after stop. Finally it writes per-path bits per pixel and
	 * the measured size per image.
	 */
	private void doDatarateItems(int evKey, long obsid, String[] metaArr) 
			throws SQLException, JSONException, IOException, ParseException {

		String checkdone 
			= "select count(*) from voevents where actual_mbits_image "
				  + "is not null and \"eventKey\" = " + evKey;
		ResultSet rs = hcr.executeQuery(checkdone);
		rs.next();
		int count = rs.getInt(1);
		rs.close();

		if (count > 0) {
			System.out.println("got actual_mbits_image, bypassing data rate");
			return;
		}

		List<String> updates = new ArrayList<String>();

		String query = "select iris_obsid, descriptions, \"startTime\", "
				+ "\"stopTime\", \"eventKey\" from "
				+ "voevents where \"eventKey\" = " + evKey;
		rs = hcr.executeQuery(query);
		rs.next();

		// get mbits/image from server metadata

		String desc = rs.getString(2);
		int repeats = IrisSkipStats.parseRepeats(desc);

		ObsImagePair imgStatsMeta = IrisSkipStats.doObsMetaImagestats(metaArr, repeats);
		double serverMBitsSec = Double.parseDouble(metaArr[15]);

		double serverSecPerRepeat = Double.parseDouble(metaArr[2]) / 1e3;
		double serverMBitsPerImage = serverSecPerRepeat * serverMBitsSec / (imgStatsMeta.imagesPerRpt);

		// get 'real' mbits/image from jsoc query, and actual images returned.

		Date temp = HCRConsts.timeFormatDB.parse(rs.getString(3));
		// 1 min before start and after end

		temp.setTime(temp.getTime() - 60 * 1000);
		// The JSOC time literals use 'T' where the DB format has a space.
		String startTimeJ = HCRConsts.timeFormatDB.format(temp).replace(" ", "T");
		temp = HCRConsts.timeFormatDB.parse(rs.getString(4));
		temp.setTime(temp.getTime() + 60 * 1000);
		String endTimeJ = HCRConsts.timeFormatDB.format(temp).replace(" ", "T");

		String jsocQ = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=iris.lev0[? "
				+ "T_OBS >= $(" 
				+ startTimeJ + ") " 
				+ "AND T_OBS <= $(" 
				+ endTimeJ + ")" 
				+ "?][?" 
				+ "ISQOLTID = " 
				+ obsid + "?]";
		jsocQ += "&op=rs_list&key=IMG_PATH,NPACKETS,DATAVALS";
		System.out.println("got server MBitsPerImage = " + serverMBitsPerImage + " and would ask\n" + jsocQ);
		updates.add("update voevents set server_mbits_image = " 
						+ serverMBitsPerImage + "  where \"eventKey\" = "
					+ evKey);

		long[] sumPackets = new long[6];
		long[] sumPixels = new long[6];
		Map<String, ArrayList<String>> jsocVals = JSOCJSONQuery.getMappedKeywords(jsocQ);
		List<String> imgPaths = jsocVals.get("IMG_PATH");
		// Each record's IMG_PATH is matched against IMGPATHS. An unknown path is reported and its
		// record skipped; NPACKETS and DATAVALS are read at the same list index only for known
		// paths.
		for (int i = 0; i < imgPaths.size(); i++) {
			int index = 0;
			while (true) {
				if (IMGPATHS[index].equals(imgPaths.get(i))) {
					break;
				}
				index += 1;
				if (index > 5) {
					System.err.println("no match for IMG_PATH " + imgPaths.get(i));
					break;
				}
			}
			if (index > 5) {
				continue;
			}

			int packets = Integer.parseInt(jsocVals.get("NPACKETS").get(i));
			int pixels = Integer.parseInt(jsocVals.get("DATAVALS").get(i));

			sumPackets[index] += packets;
			sumPixels[index] += pixels;
		}

		// full-size packets
		double bitsPerPacket = 14208.0;
		double[] sumBits = new double[6];
		double totBits = 0;
		for (int i = 0; i < 6; i++) {

			// Bits are estimated as packets times the per-packet size. 100 packets give 1,420,800
			// bits, and with 100,000 data values that is about 14.2 bits per pixel. Paths with no
			// packets get no bpp update.
			sumBits[i] = bitsPerPacket * sumPackets[i];
			totBits += sumBits[i];
			if (sumPackets[i] > 0) {
				double curBpp = sumBits[i] / sumPixels[i];
				System.out.println("BPP for " + IMGPATHS[i] + " = " + curBpp);
				String update = "update voevents set bpp_" 
						+ IMGPATHS[i].toLowerCase() + " = " 
						+ curBpp + " where \"eventKey\" = " 
						+ evKey;
				updates.add(update);
			}
		}

		// This first estimate uses the metadata image count. When a parent url is known, it is
		// replaced by the same total divided by the log-file count from PipelineObs, and only that
		// second value is stored.
		double almostRealMBitsPerImage = totBits / (1000000L * imgStatsMeta.totImages);
		System.out.println("if no images lost, measure MBits/image = " 
							+ almostRealMBitsPerImage + "\n\n");
		if (curParentUrl != null) {
			String path = VOEventCrawler.pUrlToBasePathIRIS(curParentUrl);
			File obsdir = new File(path);
			PipelineObs po = new PipelineObs(obsdir);
			almostRealMBitsPerImage = totBits / (1000000L * po.mLogFilesFound);
			System.out.println("from Quill log, measure MBits/image = " 
								+ almostRealMBitsPerImage + "\n\n");
			updates.add("update voevents set actual_mbits_image = " + almostRealMBitsPerImage 
						+ "  where \"eventKey\" = " + evKey);
		}
		for (String u : updates) {
			hcr.executeUpdate(u);
		}
	}

	/**
	 * Order of groups in the metadata line's cadence block. The group at position i has its
	 * average at BASE_CADENCE_IDX + 2i and its deviation right after.
	 */
	public static final String[] GROUPS_METAORDER = { "Raster", "1330", "1400", "2796", "2832" };

	/**
	 * Maximum exposure strings indexed by the value of obs wheel 3; a wheel value of 3 gives '4'.
	 */
	public static final String[] MAXEXPS = { "1", "0.5", "2", "4", "8", "15", "30", "60" };
	
	public static final int BASE_CADENCE_IDX = 24;

	public static final String TWMIN = "TWMIN";
	public static final String TWMAX = "TWMAX";

	public static final String MP4_COL = "iris_mpfourlinked";
	public static final String MP4_MARTINAIA_COL 
		= "iris_martinaia_mpfourlinked";

	public static final int NUM_SDO_CHANNELS_FOR_IRIS = 9;

	/**
	 * Inserts per-group params for one event. Every group gets EXPMAX. For predefined obsids,
	 * Raster also gets step averages, and groups listed in GROUPS_METAORDER get cadence average
	 * and deviation. EXPMAX is '0.3' or '0.15' for four fixed obsid ranges, otherwise MAXEXPS
	 * indexed by obs wheel 3. Cadence indices are 24 and 25 for Raster and 32 and 33 for 2832, at
	 * position 4.
	 */
	private void doGroupFields(int evKey, long obsid, String[] metaArr, Map<String, Integer> groupNamesKeys) 
			throws SQLException {
		PreparedStatement pAdd = conn.prepareStatement("INSERT INTO params " 
				+ "(\"eventKey\", \"groupId\", "
				+ "\"paramName\", \"paramValue\") VALUES (?, ?, ?, ?);");
		// all params get this eventKey
		pAdd.setInt(1, evKey);
		String maxexp = "";

		// This local flag differs from the predef of readObsMetaFields: obsids in the listed
		// ranges reach here but get only EXPMAX.
		boolean predef = true;

		if (obsid >= 4204700135L && obsid <= 4204700139L) {
			maxexp = "0.3";
			predef = false;
		} else if (obsid >= 4204700235L && obsid <= 4204700239L) {
			maxexp = "0.3";
			predef = false;
		} else if (obsid >= 4204700140L && obsid <= 4204700143L) {
			maxexp = "0.15";
			predef = false;
		} else if (obsid >= 4204700240L && obsid <= 4204700243L) {
			maxexp = "0.15";
			predef = false;
		} else {
			long expWheel = SearchConfig.decompObsWheelBaseMutliple(3, obsid);
			maxexp = MAXEXPS[(int) expWheel];
		}

		for (String gName : groupNamesKeys.keySet()) {
			// pAdd keeps its earlier bindings, so each param sets only name and value and reuses
			// the event and group already bound.
			pAdd.setInt(2, groupNamesKeys.get(gName));

			if (predef) {
				if (gName.equalsIgnoreCase("raster")) {
					pAdd.setString(3, "STEPTPL_AV");
					pAdd.setString(4, metaArr[22]);
					doParam(pAdd);
					pAdd.setString(3, "STEPTPL_DV");
					pAdd.setString(4, metaArr[23]);
					doParam(pAdd);
				}
				int cadIndex = -1;
				for (int i = 0; i < GROUPS_METAORDER.length; i++) {
					if (GROUPS_METAORDER[i].equalsIgnoreCase(gName)) {
						cadIndex = i;
					}
				}
				if (cadIndex >= 0) {
					int avgInd = BASE_CADENCE_IDX + 2 * cadIndex;
					int stdevInd = avgInd + 1;
					pAdd.setString(3, "CADPL_AV");
					pAdd.setString(4, metaArr[avgInd]);
					doParam(pAdd);
					pAdd.setString(3, "CADPL_DV");
					pAdd.setString(4, metaArr[stdevInd]);
					doParam(pAdd);
				}
			}

			// always set this
			pAdd.setString(3, "EXPMAX");
			pAdd.setString(4, maxexp);
			doParam(pAdd);
		}
		pAdd.close();
	}

	private void doParam(PreparedStatement pAdd) throws SQLException {

		pAdd.executeUpdate();
	}

	/**
	 * Binds the event key at placeholder 11 first, then wheels 1 to 9 decoded from the obsid and
	 * narrowed to int.
	 */
	private void decomposeObswheels(int evKey, long obsid) throws SQLException {
		obsWheeler.setInt(11, evKey);
		for (int i = 1; i <= 9; i++) {
			obsWheeler.setInt(i, (int) SearchConfig.decompObsWheel(i, obsid));
		}
		// the last wheel is stored as a long
		obsWheeler.setLong(10, SearchConfig.decompObsWheel(10, obsid));
		obsWheeler.executeUpdate();
	}

	/**
	 * Names the spectral windows covered by the Raster group. For TWMIN1/TWMAX1, TWMIN2/TWMAX2 and
	 * so on, every SearchConfig.WINDOW_CENTERS entry inside a pair, bounds included, adds its
	 * WINDOW_NAMES entry. Numbering stops at the first missing pair. Names are kept sorted and
	 * unique in a TreeSet and stored comma-separated; nothing is written when none match.
	 */
	private void convertSpectralWindows(int evKey, Integer groupId) throws SQLException {
		// collect the TWMIN/TWMAX pairs of the raster group
		Map<String, Double> windowsRaw = new TreeMap<String, Double>();
		String q = "select * from params where \"groupId\" = " + groupId;
		ResultSet rs = hcr.executeQuery(q);
		while (rs.next()) {
			String pname = rs.getString("paramName");
			// startsWith admits any name with these prefixes, but the loop below reads only names
			// of the exact TWMIN<n>/TWMAX<n> form.
			if (!pname.startsWith(TWMIN) && !pname.startsWith(TWMAX)) {
				continue;
			}
			windowsRaw.put(pname, Double.parseDouble(rs.getString("paramValue")));
		}
		rs.close();

		// name every known window whose center falls inside a pair
		int win = 1;
		TreeSet<String> foundWinNames = new TreeSet<String>();
		while (true) {
			String key1 = TWMIN + win;
			String key2 = TWMAX + win;
			Double lower = windowsRaw.get(key1);
			Double upper = windowsRaw.get(key2);
			if (lower == null || upper == null) {
				break;
			}
			for (int i = 0; i < SearchConfig.WINDOW_CENTERS.length; i++) {
				double center = SearchConfig.WINDOW_CENTERS[i];
				if (lower <= center && center <= upper) {
					foundWinNames.add(SearchConfig.WINDOW_NAMES[i]);
				}
			}
			win += 1;
		}

		if (foundWinNames.size() > 0) {
			String dbVal = "";
			for (String name : foundWinNames) {
				dbVal += "," + name;
			}
			// The loop puts a comma before every name, so removing the first comma turns ',A,B'
			// into 'A,B'.
			dbVal = dbVal.replaceFirst(",", "");
			PreparedStatement spector = conn.prepareStatement("update voevents set "
					+ "spectral_window_names = ? where \"eventKey\" = ?");
			spector.setString(1, dbVal);
			spector.setInt(2, evKey);
			spector.executeUpdate();
			spector.close();
		}
	}

	/**
	 * Maps each groupName of the event in the groups table to its groupId; a name repeated for the
	 * event keeps the last id returned. The map is empty when the event has no groups.
	 */
	Map<String, Integer> getGroupNamesKeys(int evKey) throws SQLException {
		Map<String, Integer> retval = new HashMap<String, Integer>();
		ResultSet rs = hcr.executeQuery("select * from groups where \"eventKey\" = " + evKey);
		while (rs.next()) {
			retval.put(rs.getString("groupName"), rs.getInt("groupId"));
		}
		rs.close();
		return retval;
	}

	/**
	 * Resolves the obsid in stages, later ones winning. First comes the obsId of the planning
	 * event cited by this one, or its obsNum if obsId is empty. If that leaves it negative, the
	 * fifth underscore part of this event's eventId is used, and then the event's own obsId is
	 * tried. The result goes into obsId, obsNum and iris_obsid even when it is -1, and is
	 * returned; the caller treats a negative value as failure.
	 */
	private long fixObsidAndTime(int evKey) throws SQLException {
		long obsid = -1;
		String planEndtime = null;
		String planIvorn = null;
		String planObsidStr = null;
		String ourIvorn = null;

		// obsid from the cited planning event, if any
		ResultSet rs = hcr.executeQuery("select * from citations where \"eventKey\" = " + evKey);
		// Only the first citation row is used.
		if (rs.next()) {
			planIvorn = rs.getString("citedVOEventId");
		}
		rs.close();
		if (planIvorn != null) {
			rs = hcr.executeQuery("select * from voevents where \"eventId\" = '" + planIvorn + "'");
			rs.next();
			planEndtime = rs.getString("stopTime");
			planObsidStr = rs.getString("obsId");
			if (planObsidStr == null || planObsidStr.length() == 0) {
				planObsidStr = rs.getString("obsNum");
			}
			rs.close();
		}
		if (planObsidStr != null) {
			// A non-numeric planning obsid throws NumberFormatException out of the method.
			obsid = Long.parseLong(planObsidStr);
		}

		List<String> updates = new ArrayList<String>();
		rs = hcr.executeQuery("select * from voevents where \"eventKey\" = " + evKey);
		rs.next();
		if (obsid < 0) {
			obsid = hackSamsIvorn(rs.getString("eventId"));
		}
		PreparedStatement obsIder = conn.prepareStatement("update voevents set \"obsId\" = ? , "
				+ "\"obsNum\" = ?, iris_obsid = ? where \"eventKey\" = ?");
		// the event's own obsId wins if it parses
		try {
			obsid = Long.parseLong(rs.getString("obsId"));
		} catch (Exception e) {
		}
		obsIder.setString(1, "" + obsid);
		obsIder.setString(2, "" + obsid);
		obsIder.setLong(3, obsid);
		obsIder.setInt(4, evKey);
		obsIder.executeUpdate();
		obsIder.close();
		rs.close();
		for (String s : updates) {
			hcr.executeUpdate(s);
		}
		return obsid;
	}

	// the obsid is the fifth underscore-separated part of the ivorn
	private long hackSamsIvorn(String ivorn) {
		// For 'a_b_c_d_42_e', parts[4] is '42'. Fewer than five parts or a non-numeric part gives
		// -1.
		String[] parts = ivorn.split("_");
		if (parts.length >= 5) {
			try {
				return Long.parseLong(parts[4]);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Both bounds are exclusive: 3400000000 and 4200000000 themselves are not predefined.
	 */
	private boolean isPredefined(long obsid) {
		if (3400000000L < obsid && obsid < 4200000000L) {
			return true;
		}
		return false;
	}

	/**
	 * One movie file found on disk: the event key, its public url, and the group name it is
	 * attached to through updateMp4.
	 */
	private class MovUpdateStruct {
		int ekey;
		String url;
		String groupName;
	}

	/**
	 * Links SJI movie files to groups for IRIS events whose iris_mpfourlinked is 0, looking in the
	 * local directory of each parentUrl. With fullrange false, only events dated in the last 192
	 * hours are considered. It also records modification times of raster movies and marks events
	 * older than 96 hours with no movie as -1. It sets 1 when the movies found reach the number of
	 * matching groups, which also resets iris_processed so the event goes through updateIrisEvent
	 * again.
	 */
	private void runGamutSamMp4(boolean fullrange) throws SQLException {

		String q = "select * from voevents where instrument = 'IRIS' "
				+ "and role = 'utility' and iris_mpfourlinked = 0 " 
				+ "order by date desc";
		
		if (!fullrange) {
			q = "select * from voevents where instrument = 'IRIS' "
				+ "and role = 'utility' and iris_mpfourlinked = 0 " 
				+ "and (now() - date) < '192:00:00' order by date desc";
		}

		System.out.println(q);
		ResultSet rs = hcr.executeQuery(q);

		List<MovUpdateStruct> musses = new ArrayList<MovUpdateStruct>();
		List<Integer> ekeysWithout = new ArrayList<Integer>();
		HashMap<Integer, Integer> numMp4Found = new HashMap<Integer, Integer>();
		List<String> philUpdates = new ArrayList<String>();
		HashMap<Integer, String> pathsForEkeys = 
				new HashMap<Integer, String>();

		while (rs.next()) {

			int key = rs.getInt("eventKey");
			String pUrl = rs.getString("parentUrl");
			// Both the double- and single-slash forms of the served url prefix are mapped to the
			// local /irisa/data/ tree, then everything after the last '/' is dropped.
			String absPath 
				= pUrl.replace("http://www.solarlab.example/solarsoft//irisa/data/", 
						"/irisa/data/");
			
			absPath = absPath.replace("http://www.solarlab.example/solarsoft/irisa/data/", 
					"/irisa/data/");
			// cut off the drilldown path
			absPath = absPath.substring(0, absPath.lastIndexOf("/") + 1);
			pathsForEkeys.put(key, absPath);
			File f = new File(absPath);
			String[] mp4s = f.list(new MovFilter());

			if (mp4s == null || mp4s.length == 0) {
				ekeysWithout.add(key);
				continue;
			}

			int numFound = 0;
			for (String name : mp4s) {
				// The group name is the four characters starting one after 'SJI', so
				// 'x_SJI_1400_t0.mp4' gives '1400'. Names containing 'deconvolved' get
				// '_deconvolved' appended. A name that starts with 'SJI' (index 0) is not counted.
				int index = name.indexOf("SJI");
				if (index > 0) {
					MovUpdateStruct mus = new MovUpdateStruct();
					mus.groupName = name.substring(index + 4, index + 8);
					if (name.contains("deconvolved")) {
						mus.groupName += "_deconvolved";
					}
					mus.ekey = key;
					mus.url = "http://www.solarlab.example/solarsoft/" + absPath + name;
					musses.add(mus);
					numFound += 1;
				}
			}

			numMp4Found.put(key, numFound);

			// Each non-empty PS_raster movie queues a ps_raster_date update from its modification
			// time; when several match, the last one executed wins. A missing folder makes
			// listFiles return null, and the exception that follows is swallowed.
			String irm_raster_path = absPath + "/irm_raster/";
			try {
				File[] contents = new 
						File(irm_raster_path)
						.listFiles();
				for (File ps : contents) {
					if (ps.getName().startsWith("PS_raster")
							&& ps.getName().endsWith(".mp4") 
							&& ps.length() > 0) {
						Date d = new Date();
						d.setTime(ps.lastModified());
						String time = HCRConsts.timeFormatDB.format(d);
						philUpdates.add("update voevents set "
								+ "ps_raster_date = '" + time 
								+ "' where \"eventKey\" = " + key);
					}
				}
			} catch (Exception e) {

			}

			// raster mp4s
			String sam_raster_path = absPath + "/raster/";
			// Same handling for non-empty iris_rast_ movies, whose times go to the second raster
			// date column.
			try {
				File[] contents = new 
						File(sam_raster_path)
						.listFiles();
				for (File ps : contents) {
					if (ps.getName().startsWith("iris_rast_")
							&& ps.getName().endsWith(".mp4") 
							&& ps.length() > 0) {
						Date d = new Date();
						d.setTime(ps.lastModified());
						String time = HCRConsts.timeFormatDB.format(d);
						philUpdates.add("update voevents set "
								+ "freeland_raster_date = '" + time 
								+ "' where \"eventKey\" = " + key);
					}
				}
			} catch (Exception e) {

			}
		}
		rs.close();

		// Each movie is attached only if its group exists and has no URL_MP4 yet.
		for (MovUpdateStruct mus : musses) {
			updateMp4(mus);
		}

		// Events with no movie are marked -1 only once their date is more than 96 hours in the
		// past; younger ones are retried on later runs.
		for (Integer key : ekeysWithout) {
			boolean markDead = false;
			rs = hcr.executeQuery("select * from voevents where " 
					+ "\"eventKey\" = " + key 
					+ " and (now() - date) > '96:00:00' ");
			if (rs.next()) {
				markDead = true;
			}
			if (markDead) {
				hcr.executeUpdate("update voevents set " + 
								  MP4_COL + " = -1 where " 
								  + "\"eventKey\" = " + key);
			}
		}

		// see if we got the number of groups expected with MP4_COL info
		PreparedStatement gFind = conn.prepareStatement("select \"groupName\" "
							+ "from groups where \"eventKey\" = ?");
		// The expected movie count is the number of the event's groups whose name is in
		// SJI_NAME_WITH_DCV. Groups 1400, 2796 and Raster expect 2, so two or more movies found
		// mark the event linked.
		List<String> mp4Groups = new ArrayList<String>();
		for (String g : SJI_NAME_WITH_DCV) {
			mp4Groups.add(g);
		}
		for (int ekey : numMp4Found.keySet()) {
			int numMp4Expected = 0;
			gFind.setInt(1, ekey);
			ResultSet grs = gFind.executeQuery();
			while (grs.next()) {
				String gName = grs.getString(1);
				if (mp4Groups.contains(gName)) {
					numMp4Expected += 1;
				}
			}
			grs.close();

			int found = numMp4Found.get(ekey);
			if (numMp4Expected <= found) {
				System.out.println("number mp4 matched or exceeded " 
						+ "for event " + ekey + "; marking done");
				String updateGen 
					= "update voevents set iris_mpfourlinked = 1, "
						+ "iris_processed = false" 
						  + " where \"eventKey\" = " + ekey;
				hcr.executeUpdate(updateGen);
			} else {
				System.out.println("haven't found expected number for " + "event " + ekey + " - "
						+ pathsForEkeys.get(ekey) + " - " + "should have " + numMp4Expected + " and only have "
						+ found);
			}
		}

		// Raster dates are written last, after the result sets above are closed.
		for (String p : philUpdates) {
			System.out.println(p);
			hcr.executeUpdate(p);
		}
	}

	/**
	 * Wave tokens searched for in AIA movie file names; the surrounding underscores keep '_94_'
	 * from matching a name containing '_1940_'.
	 */
	public static final String[] AIA_WAVES_MOVIES 
		= new String[] { "_94_", "_131_", "_171_", "_193_", 
						 "_211_", "_304_", "_335_", "_1600_", "_1700_" };

	public static final String WWWAIA_BACK_XSAN = "wwwaia_rsynced_xsan";
	
	/**
	 * Links the AIA movie set in each event's wwwaia folder as groupless params and records its
	 * link state. Candidates are processed events with a comp url and at least nine cubes that are
	 * not yet linked or not yet flagged as synced; mosaic pages are left out. For each candidate
	 * it notes whether wwwaia is a link into aux_products. Every one of the nine waves must have
	 * an mp4, a j.html page and a j_fthumb.gif thumbnail. Only then does it write the menu url,
	 * the link status, the cleanup deletes and the movie start and end times.
	 */
	private void runGamutSamMp4AIA_Martin() 
			throws SQLException, IOException, InterruptedException {

		Date toCheck = new Date();

		List<String> updatesNotXsan = new ArrayList<String>();
		List<String> updatesXsan = new ArrayList<String>();
		toCheck.setTime(toCheck.getTime() - (2 * 3600 * 1000));
		String q = "select * from voevents where iris_processed = "
				+ "true and martinaia_compurl is not null " 
				+ "and martinaia_numcubes >= 9 "
				+ "and (iris_martinaia_mpfourlinked = 0 or " 
				+ "wwwaia_rsynced_xsan = false )";
		ResultSet rs = hcr.executeQuery(q);

		PreparedStatement writerA = conn.prepareStatement("insert into "
				+ "groupless_params (event_key, name, value) VALUES (?,?,?)");
		PreparedStatement writerB = conn.prepareStatement("update voevents set "
				+ "iris_martinaia_mpfourlinked = ?, wwwaia_rsynced_xsan = ? where \"eventKey\" = ?");
		PreparedStatement writerC = conn.prepareStatement("delete from "
				+ "cleaned_parent_urls where bw_gif_done = ?");
		PreparedStatement writerE = conn.prepareStatement("delete from "
				+ "cleaned_parent_urls_bcd where gif_done = ?");

		Map<Integer, String> evKeyBasePaths = new HashMap<Integer, String>();
		Map<Integer, Boolean> evKeyHadMP4 = new HashMap<Integer, Boolean>();
		Map<Integer, String> evKeyHCRDates = new HashMap<Integer, String>();
		Map<Integer, String> evKeyPUrl = new HashMap<Integer, String>();

		while (rs.next()) {

			String pUrl = rs.getString("parentUrl");
			if (pUrl != null && !pUrl.contains("mosaic.html")) {
				evKeyBasePaths.put(rs.getInt("eventKey"), 
								   VOEventCrawler.pUrlToBasePathIRIS(pUrl));
				evKeyHCRDates.put(rs.getInt("eventKey"), rs.getString("date"));
				evKeyPUrl.put(rs.getInt("eventKey"), rs.getString("parentUrl"));
				boolean hadMP4 = true;
				if (rs.getInt("iris_martinaia_mpfourlinked") == 0) {
					hadMP4 = false;
				}
				evKeyHadMP4.put(rs.getInt("eventKey"), hadMP4);
			}
		}
		rs.close();

		System.out.println("may check " + evKeyBasePaths.size() 
					+ " quill things");
		Random rand = new Random();
		
		// skip a share of the events each run, more when there are many
		double skipChance = ((1.0 * evKeyBasePaths.size()) / 50);
		// The skip share is size/50 clamped to [0.01, 0.7]: 20 candidates give 0.4, 100 give 0.7,
		// and one gives 0.02.
		skipChance = Math.max(0.01, skipChance);
		skipChance = Math.min(0.7, skipChance);
		System.out.println("computed skipChance of " + skipChance);
		for (int key : evKeyBasePaths.keySet()) {

			if (!doAllMartinMp4 && rand.nextDouble() < skipChance) {	
				continue;
			}
			
			boolean markGood = false;
			boolean markXsan = false;
			writerA.setInt(1, key);
			writerB.setInt(3, key);

			String basePath = evKeyBasePaths.get(key);
			// check for the symlink linking with aux_products
			String wwwaia = basePath + "wwwaia/";
			Path symlinkWwwaia = Paths.get(wwwaia);
			// readSymbolicLink returns the link's target as stored, so a relative link is matched
			// as written; a plain directory is checked by its own path.
			Path target = Files.isSymbolicLink(symlinkWwwaia) ? Files.readSymbolicLink(symlinkWwwaia) : symlinkWwwaia;
			// A link resolving into aux_products sets the synced flag written below and queues the
			// parent url for removal from the not-linked table.
			if (target.toString().contains("aux_products")) {
				//yes, XSAN
				markXsan = true;
				updatesXsan.add(evKeyPUrl.get(key));
			} else {
				// not an XSAN link; note it if it has contents
				File wwwaiaDest = new File(wwwaia);
				if (wwwaiaDest.exists() && wwwaiaDest.list().length > 0) {
					System.out.println("non XSAN symlink with contents: " + 
							symlinkWwwaia + " - " + target.toString());
					updatesNotXsan.add(evKeyPUrl.get(key));
				}
			}

			String baseUrl = "http://www.solarlab.example/solarsoft/" + wwwaia;
			// The folder path from the base path may contain a double slash, which is collapsed in
			// the public url.
			baseUrl = baseUrl.replace("solarsoft//irisa", "solarsoft/irisa");
			System.out.println("checking " + wwwaia + " for new movies");
			File dir = new File(wwwaia);
			Date deadToMe = new Date();
			// 5 days back
			deadToMe.setTime(deadToMe.getTime() - (5 * 24 * 3600 * 1000));
			String deadMeString = HCRConsts.timeFormatDB.format(deadToMe);
			boolean anyMp4NewerThanDeadTime = false;
			long mp4DoneTime = 0;
			long mp4StartedTime = Long.MAX_VALUE;

			boolean foundAll = false;
			boolean duplicateMp4Found = false;
			if (dir.exists() && dir.isDirectory()) {
				String[] jhtmls = dir.list(new EndFilter("j.html"));
				File[] mp4s = dir.listFiles(new EndFilter(".mp4"));
				// Start and end times are the oldest and newest modification times among all mp4s
				// in the folder, not only the nine linked ones.
				for (File f : mp4s) {
					if (f.lastModified() > deadToMe.getTime()) {
						anyMp4NewerThanDeadTime = true;
					}
					mp4DoneTime = Math.max(mp4DoneTime, f.lastModified());
					mp4StartedTime = Math.min(mp4StartedTime, f.lastModified());
				}
				String[] thumbs = dir.list(new EndFilter("j_fthumb.gif"));

				foundAll = true;
				for (int i = 0; i < AIA_WAVES_MOVIES.length; i++) {
					String mp4Url = null;
					String jsUrl = null;
					String thumbUrl = null;
					String wave = AIA_WAVES_MOVIES[i];

					for (String j : jhtmls) {
						if (j.contains(wave)) {
							jsUrl = baseUrl + j;
						}
					}
					for (File f : mp4s) {
						String m = f.getName();
						if (m.contains(wave)) {
							// A second mp4 for the same wave sets the duplicate flag, and the file
							// later in the listing is the one linked.
							if (mp4Url != null) {
								duplicateMp4Found = true;
							}
							mp4Url = baseUrl + m;
						}
					}
					for (String t : thumbs) {
						if (t.contains(wave)) {
							thumbUrl = baseUrl + t;
						}
					}

					// A wave missing any of its three files makes foundAll false, but params for
					// the complete waves are still written.
					if (mp4Url == null || jsUrl == null || thumbUrl == null) {
						foundAll = false;
					} else {
						writerA.setString(2, "AIA" + wave + "URL_MP4");
						writerA.setString(3, mp4Url);
						doPsIngoreDuplicate(writerA);

						writerA.setString(2, "AIA" + wave + "URL_JAVASCRIPT");
						writerA.setString(3, jsUrl);
						doPsIngoreDuplicate(writerA);

						writerA.setString(2, "AIA" + wave + "URL_THUMB");
						writerA.setString(3, thumbUrl);
						doPsIngoreDuplicate(writerA);
					}
				}

			}

			if (foundAll) {
				writerA.setString(2, "AIA_MOVIE_MENU");
				writerA.setString(3, baseUrl);
				doPsIngoreDuplicate(writerA);
				// Status 1 means all waves were found; 2 means all were found but some wave had
				// more than one mp4.
				writerB.setInt(1, 1);
				if (duplicateMp4Found) {
					// more than one mp4 for a wave
					writerB.setInt(1, 2);
				}
				writerB.setBoolean(2, markXsan);
				writerB.setInt(3, key);
				System.out.println("would run " + writerB + " marking "
						+ "quillAIA movies " + "as there");
				writerB.executeUpdate();
				
				// Deletes the cleaned_parent_urls rows whose bw_gif_done equals this parent url.
				writerC.setString(1, evKeyPUrl.get(key));
				writerC.executeUpdate();
				
				// Events that had no movie link before this run also lose their
				// cleaned_parent_urls_bcd rows.
				boolean mp4sAreOld = evKeyHadMP4.get(key);
				if (!mp4sAreOld) {
					writerE.setString(1, evKeyPUrl.get(key));
					System.out.println("running this to clear bcd:" + writerE);
					writerE.executeUpdate();
				}

				// record when the movies were started and finished
				Date done = new Date();
				done.setTime(mp4DoneTime);
				// The long millisecond values are passed straight to format, which
				// DateFormat.format(Object) accepts as a Number.
				String mp4DoneTimeString = HCRConsts.timeFormatDB.format(mp4DoneTime);
				String mp4StartedTimeString 
						= HCRConsts.timeFormatDB.format(mp4StartedTime);
				String timeUpdate = "update voevents set " 
						+ "martinaia_wwwaiastarted = '" 
									+ mp4StartedTimeString 
									+ "', martinaia_wwwaiadone = '" 
						+ mp4DoneTimeString + "' where " 
						+ "\"eventKey\" = " 
						+ key;
				System.out.println("mp4 time update: " + timeUpdate);
				hcr.executeUpdate(timeUpdate);
			}
		}
		
		// For unlinked folders with content, inserts the parent url and its obsshort into the
		// not-linked table. A duplicate insert or any other failure is ignored, one url at a time.
		for (String pUrl : updatesNotXsan) {
			try {
				String qq = "select iris_obsshort from voevents where "
						+ "\"parentUrl\" = '" + pUrl 
						+ "'";
				String update = "";
				ResultSet rs2 = hcr.executeQuery(qq);
				if (rs2.next()) {
					update += "insert into wwwaia_not_xsan VALUES ('" 
							  + pUrl + "', '" + rs2.getString(1) 
							  + "')";
				}
				rs2.close();
				System.out.println(update);
				hcr.executeUpdate(update);
			} catch (Exception e) {
				// e.g. duplicate key
			}
		}
		
		// Linked folders are removed from that table, and both sync flags are reset to false for
		// every event with that parent url.
		for (String pUrl : updatesXsan) {
			hcr.executeUpdate("delete from wwwaia_not_xsan where " 
							  + "parent_url = '" + pUrl + "'");
			hcr.executeUpdate("update voevents set aws_sync_started " 
							  + "= false, aws_sync_done = false" 
							  + " where  \"parentUrl\" = '" 
							  + pUrl + "'");
		}
	}

	/**
	 * Runs an insert and tolerates duplicates: a SQLException whose message contains 'duplicate
	 * key' is ignored, and any other is rethrown wrapped. Bindings stay in place, so the caller
	 * can change only some of them before the next call.
	 */
	private void doPsIngoreDuplicate(PreparedStatement writer) 
			throws SQLException {
		try {
			System.out.println("would run " + writer);
			writer.executeUpdate();
		} catch (SQLException e) {
			if (!(e.getMessage().contains("duplicate key"))) {
				throw new 
					SQLException(e);
			}
		}
	}

	/**
	 * Counterpart of the SJI movie pass for non-IRIS events that some IRIS event uses as its
	 * cutout. It reads movies from the local /archive/sdo/media/ tree and matches them to groups
	 * by the wave number after 'aia_'. Events with no movie are only counted. The expected number
	 * comes from groups named in AIA_NAME_NORMAL, and reaching it sets iris_mpfourlinked to 1 and
	 * resets iris_processed.
	 */
	private void runGamutSamMp4AIA_Cutout() throws SQLException {

		String q = "select * from voevents where instrument != 'IRIS' and role = 'utility' "
				+ "and iris_mpfourlinked = 0 and \"eventKey\" in (select distinct "
								+ "sdo_cutout_eventkey from voevents) order by date desc";

		System.out.println(q);
		ResultSet rs = hcr.executeQuery(q);

		List<MovUpdateStruct> musses = new ArrayList<MovUpdateStruct>();
		List<Integer> ekeysWithout = new ArrayList<Integer>();
		HashMap<Integer, Integer> numMp4Found = new HashMap<Integer, Integer>();
		HashMap<Integer, String> pathsForEkeys = new HashMap<Integer, String>();

		while (rs.next()) {
			int key = rs.getInt("eventKey");
			String pUrl = rs.getString("parentUrl");
			// Only the double-slash form of the served prefix is mapped here.
			String absPath = pUrl.replace("http://www.solarlab.example/solarsoft//archive/sdo/media/", 
										  "/archive/sdo/media/");
			// cut off the file name
			absPath = absPath.substring(0, absPath.lastIndexOf("/") + 1);
			pathsForEkeys.put(key, absPath);
			File f = new File(absPath);
			String[] mp4s = f.list(new MovFilter());

			if (mp4s == null || mp4s.length == 0) {

				ekeysWithout.add(key);
				continue;
			}

			int numFound = 0;
			for (String name : mp4s) {
				// The group name runs from after 'aia_' to the next underscore, so
				// 'x_aia_171_y.mp4' gives '171'. A name that starts with 'aia_' is skipped.
				int index = name.indexOf("aia_");
				if (index > 0) {
					MovUpdateStruct mus = new MovUpdateStruct();
					String tempName = name.substring(index).replace("aia_", "");
					mus.groupName = tempName.substring(0, tempName.indexOf("_"));

					mus.ekey = key;
					mus.url = "http://www.solarlab.example/solarsoft/" + absPath + name;
					musses.add(mus);
					numFound += 1;
				}
			}
			numMp4Found.put(key, numFound);
			System.out.println("found " + numFound + " MP4 for event key " + key);

		}
		rs.close();

		for (MovUpdateStruct mus : musses) {
			updateMp4(mus);
		}

		System.out.println("total of " + ekeysWithout.size() + " without mp4");
		for (Integer key : ekeysWithout) {
		}

		// see if we got the number of groups expected with MP4_COL info
		PreparedStatement gFind = conn.prepareStatement("select \"groupName\" "
				+ "from groups where \"eventKey\" = ?");
		List<String> mp4Groups = new ArrayList<String>();
		for (String g : AIA_NAME_NORMAL) {
			mp4Groups.add(g);
		}
		for (int ekey : numMp4Found.keySet()) {

			int numMp4Expected = 0;
			gFind.setInt(1, ekey);
			ResultSet grs = gFind.executeQuery();

			while (grs.next()) {

				String gName = grs.getString(1);
				if (mp4Groups.contains(gName)) {
					numMp4Expected += 1;
				}
			}
			grs.close();

			int found = numMp4Found.get(ekey);
			if (numMp4Expected <= found) {
				System.out.println("number mp4 matched or exceeded for event " + ekey + "; marking done");
				String updateGen = "update voevents set iris_mpfourlinked = 1, " + "iris_processed = false"
						+ " where \"eventKey\" = " + ekey;
				hcr.executeUpdate(updateGen);

			} else {
				System.out.println("haven't found expected number for " + "event " + ekey + " - " + pathsForEkeys.get(ekey)
						+ " - " + "should have " + numMp4Expected + " and only have " + found);

			}
		}

	}

	/**
	 * AIA group names counted when working out how many movies a cutout event expects.
	 */
	public static final String[] AIA_NAME_NORMAL = new String[] { "304", "171", "193", "94", "211", "131", "335", "1600",
			"1700" };


	/**
	 * SJI group names counted as expecting a movie, including the deconvolved names built in the
	 * SJI movie pass.
	 */
	public static final String[] SJI_NAME_WITH_DCV 
		= new String[] { "1330", "1400", "2796", "2796_deconvolved", 
						 "2832", "2832_deconvolved" };

	/**
	 * Attaches one movie url as a URL_MP4 param of the named group. Nothing happens when the event
	 * has no group of that name or the group already has a URL_MP4, so repeated passes insert no
	 * duplicates.
	 */
	private void updateMp4(MovUpdateStruct mus) throws SQLException {

		String q1 = "select * from groups where \"eventKey\" = " + mus.ekey + " and \"groupName\" = '" + mus.groupName
				+ "'";
		ResultSet rs = hcr.executeQuery(q1);

		if (!rs.next()) {
			// no group with that name
			rs.close();
			System.out.println("no answer to " + q1);
			return;
		}

		int groupId = rs.getInt("groupId");
		rs.close();

		String alreadyQ 
			= "select * from params where \"groupId\" = " 
				+ groupId
				+ " and \"paramName\" = 'URL_MP4'";
		ResultSet trs = hcr.executeQuery(alreadyQ);
		boolean abort = trs.next();
		trs.close();
		if (abort) {
			System.out.println("skipping MUS update for " 
					+ mus.url + " as was already "
					+ "in "
					+ "(probably a redo due to another"
					+ " group missing");
			return;
		}

		PreparedStatement pAdd = conn.prepareStatement("INSERT INTO params "
				+ "(\"eventKey\", \"groupId\", \"paramName\", "
				+ "\"paramValue\") VALUES (?, ?, ?, ?);");
		pAdd.setInt(1, mus.ekey);
		pAdd.setInt(2, groupId);
		pAdd.setString(3, "URL_MP4");
		pAdd.setString(4, mus.url);

		pAdd.executeUpdate();
		pAdd.close();
	}

}
