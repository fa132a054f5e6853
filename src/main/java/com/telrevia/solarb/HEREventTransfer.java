/*
 * Runs batch jobs that fill in geometry, position and cross-reference columns in two event
 * databases: the voevents_general table reached through Constants.initializeDBConnection, and the
 * voevents table reached through HCRConsts.connectHCR. Each job selects the rows that still need
 * work, usually by a null column or a flag, and writes the missing value or resets a flag. Because
 * of that, a rerun picks up only rows that are still unfinished. Jobs that use the shared hcr and
 * her connections or the two prepared statements need setup to have run first. Most other jobs
 * open a connection of their own, and several of them close it in a finally block. main runs setup
 * and then repeats the solar object locator job.
 */
package com.telrevia.solarb;

import com.telrevia.GenUtil;
import com.telrevia.hcriris.EdgeTable;
import com.telrevia.hcriris.Spacetime;
import com.telrevia.heliokb.score.ComputeScore;
import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.SpecFileReader;
import com.telrevia.javacoord.HCRConstsCopy;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class HEREventTransfer {
    /**
     * hcr comes from HCRConsts.connectHCR and her from Constants.initializeDBConnection. Both stay
     * null until setup runs, and no method in the class closes them.
     */
    private Connection hcr, her;

    /**
     * Prepared on the hcr connection by setup and bound only in initMarkHER_NewOverlap, where it
     * clears her_overlap_checked over one eventKey window per execution.
     */
    private PreparedStatement herBasicWriter;

    /**
     * Prepared on the her connection by setup. It returns the PostGIS area of a WKT geometry, and
     * the flare jobs treat an area under 1.0 as a degenerate bounding box.
     */
    private PreparedStatement zeroAreaFinder;

    public static final int BATCHSIZE = 20;

    public static final boolean INTERSECT_BBOX_OVERLAP = true;

    /**
     * Separator for the tag strings built by evSetToStorage and parsed by parseHCRStorage.
     * String.split reads it as a regex, where a lone hyphen matches itself, so a tag that contains
     * a hyphen would come back as two tags.
     */
    public static final String SEP = "-";

    /**
     * WHERE fragment for voevents_general rows with a usable position: active, not a test event,
     * not expired, positioned, absolute X of hgs_coord under 90, and a box whose first lower-left
     * and upper-right coordinates differ. It starts with a space so it can be appended directly
     * after AND.
     */
    public static final String STD_HER_EXCLUDES_GEOM =
        " active = true AND event_testflag = false AND event_expires is null AND noposition = false AND abs(ST_X(hgs_coord::geometry)) < 90 AND boundbox_c1ll != boundbox_c1ur";

    /**
     * WHERE fragment for voevents rows that may get geometry: utility role, not expired, groups
     * aligned, IRIS only when processed and not flagged bad, no IRIS_FDM_ ids, one of five
     * instruments, and a stop time after the start time.
     */
    public static final String STD_HCR_EXCLUDES_GEOM =
        " role = 'utility' and expires is null and groups_misaligned = false and (instrument != 'IRIS' OR (iris_processed = true AND iris_baddata = false)) and \"eventId\" not ilike '%IRIS_FDM_%'  and (instrument = 'IRIS' OR instrument = 'SOT' OR instrument = 'EIS' OR instrument = 'XRT' OR instrument = 'SOTSP') AND (\"stopTime\" > \"startTime\")";

    /**
     * Same as STD_HCR_EXCLUDES_GEOM, except that an IRIS event must also have a 'Raster' group in
     * groups_new; doHCRInnerGeometry uses it to pick rows for hpc_geom_inner.
     */
    public static final String STD_HCR_EXCLUDES_GEOM_INNER =
        " role = 'utility' and expires is null and groups_misaligned = false and (instrument != 'IRIS' OR (iris_processed = true AND iris_baddata = false AND \"eventKey\" in (select event_key from groups_new where group_name = 'Raster'))) and \"eventId\" not ilike '%IRIS_FDM_%'  and (instrument = 'IRIS' OR instrument = 'SOT' OR instrument = 'EIS' OR instrument = 'XRT' OR instrument = 'SOTSP') AND (\"stopTime\" > \"startTime\")";

    public HEREventTransfer() {
        // LOG_SRT is accessed through the class name, so this static setting is turned off for
        // every user in the JVM, not only for this instance.
        HCRConstsCopy.LOG_SRT = false;
    }

    public static void main(String[] args) {
        HEREventTransfer test = new HEREventTransfer();
        try {
            // setup opens the shared connections. doSOLHEROngoing does not use them, because it
            // opens and closes its own connection on each call.
            test.setup();

            for (int i = 0; i < 100; i++) {
                // Each pass handles at most 2000 rows. Rows that get a locator drop out of the
                // next query, so 100 passes cover up to 200000 events.
                test.doSOLHEROngoing();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks event_id downward in windows (top-500, top] and sets hcr_checked false on every
     * positioned event that has a GOES flare class. This queues those events to be checked again.
     */
    public void fixStupidScrewup() throws SQLException {
        PreparedStatement getWithClass =
            her.prepareStatement("select event_id from voevents_general where event_id > ? and event_id <= ? and noposition = false and event_id in (select event_id from voevents_fl where fl_goescls is not null)");
        PreparedStatement markNeedChecker =
            her.prepareStatement("update voevents_general set  hcr_checked = false where event_id = ?");

        int batchNum = 0;
        // Starting key for the walk. Since 5546056 mod 500 is 56, the last window is (-444, 56],
        // after which curTopId is no longer positive and the loop ends.
        int curTopId = 5546056;
        int curBottomId;
        int step = -500;
        while (curTopId > 0) {
            TreeSet<Integer> bad = new TreeSet<Integer>();
            batchNum++;

            getWithClass.setInt(2, curTopId);
            // step is negative, so the lower bound sits 500 below the top: a top of 5546056 gives
            // the window (5545556, 5546056].
            curBottomId = curTopId + step;
            getWithClass.setInt(1, curBottomId);

            ResultSet rs = getWithClass.executeQuery();

            while (rs.next()) {
                int id = rs.getInt(1);
                bad.add(id);

            }
            System.out.println("on batch " + batchNum + " found need update: " + bad.size());
            for (int id : bad) {
                markNeedChecker.setInt(1, id);
                markNeedChecker.executeUpdate();

            }

            curTopId = curBottomId;
        }

    }

    /**
     * Resolves noposition for events archived within the last week that still have it null. Each
     * event is marked either as positioned, or as unpositioned and already checked.
     */
    public void markNoPosHerCron() throws SQLException {
        HCRConsts.initDateFormats();
        Date d = new Date();
        // 1000*60*60*24*7 is 604800000 ms, which still fits in an int, so the cutoff is exactly
        // seven days before now.
        d.setTime(d.getTime() - 1000 * 60 * 60 * 24 * 7);

        // The cutoff is formatted with HCRConsts.timeFormatDB, which initDateFormats set up above.
        // Newest events come first, 200 per batch.
        PreparedStatement getNulls =
            her.prepareStatement("select event_id, boundbox_c1ll, boundbox_c2ll, boundbox_c1ur, boundbox_c2ur, event_coordsys from voevents_general where noposition is null and kb_archivdate > '"
                + HCRConsts.timeFormatDB.format(d) + "' order by event_id desc limit 200");
        PreparedStatement markGood =
            her.prepareStatement("update voevents_general set noposition = false where event_id = ?");
        PreparedStatement markBad =
            her.prepareStatement("update voevents_general set noposition = true, hcr_checked = true where event_id = ?");

        int batchNum = 0;
        TreeSet<Integer> good, bad;
        // Every row a batch reads gets a non-null noposition, so the next execution of the same
        // query returns fresh rows. The loop ends on the first batch that finds nothing.
        do {
            good = new TreeSet<Integer>();
            bad = new TreeSet<Integer>();
            batchNum++;

            ResultSet rs = getNulls.executeQuery();

            while (rs.next()) {
                int id = rs.getInt(1);
                // Any corner away from the poles (lower-left coordinate above -89 or upper-right
                // below 89) counts as a real position, and the row is marked good.
                if (rs.getDouble(2) > -89) {
                    good.add(id);
                    continue;
                }

                if (rs.getDouble(3) > -89) {
                    good.add(id);
                    continue;
                }

                if (rs.getDouble(4) < 89) {
                    good.add(id);
                    continue;
                }

                if (rs.getDouble(5) < 89) {
                    good.add(id);
                    continue;
                }

                // Only a box that spans from -89 to 89 on both axes in the UTC-HGS-TOPO system
                // (case-insensitive) counts as having no position.
                if (!rs.getString(6).equalsIgnoreCase("UTC-HGS-TOPO")) {
                    good.add(id);
                    continue;
                }
                // Bad rows also get hcr_checked true, so later correlation passes skip them.
                bad.add(id);
            }
            System.out.println("on batch " + batchNum + " found good/bad: " + good.size() + "/" + bad.size());
            for (int id : good) {
                markGood.setInt(1, id);
                markGood.executeUpdate();

            }
            for (int id : bad) {
                markBad.setInt(1, id);
                markBad.executeUpdate();

            }

        }
        while (!good.isEmpty() || !bad.isEmpty());
    }

    /**
     * Must run before any method that uses hcr, her, zeroAreaFinder or herBasicWriter.
     */
    public void setup() throws SQLException, IOException {
        // The date formats are initialized before connecting, so that later jobs can format
        // timestamps with HCRConsts.
        HCRConsts.initDateFormats();
        hcr = HCRConsts.connectHCR();

        her = Constants.initializeDBConnection();
        // Runs on her, the voevents_general database, although the HER geometry jobs write their
        // results through connections they open themselves.
        zeroAreaFinder = her.prepareStatement("select st_area(st_geomfromtext( ? ))");
        // Prepared on hcr. Parameter 1 is the exclusive lower eventKey and parameter 2 the
        // inclusive upper one.
        herBasicWriter = hcr.prepareStatement("update voevents set her_overlap_checked = false where \"eventKey\" > ? and \"eventKey\" <= ?");
    }

    /**
     * Marks HCR events for a new HER overlap check (her_overlap_checked false), in eventKey
     * windows (lower, upper]: parameter 2 is the upper key and parameter 1 the lower, in steps of
     * 20. It pauses 500 ms between batches and stops once the lower bound reaches 200.
     */
    public void initMarkHER_NewOverlap() throws SQLException, InterruptedException {
        // count and rows only feed the progress line. The walk goes 3433700, 3433680, ..., and
        // since 3433700 is a multiple of 20, the last window is (200, 220].
        int count = 0;
        int curID = 3433700;
        while (curID > 200) {
            herBasicWriter.setInt(2, curID);
            curID = curID - 20;
            herBasicWriter.setInt(1, curID);
            int rows = herBasicWriter.executeUpdate();
            Thread.sleep(500);
            count++;
            System.out.println(count + "th did " + rows + " rows ending at " + curID);
        }
    }

    /**
     * Dumps "eventKey : her_events" for recent utility events in eventKey order, one per line. A
     * null her_events is written as "-", the same text evSetToStorage produces for an empty set.
     */
    public void writeTestoutFile(String filename) throws SQLException, IOException {
        String q =
            "select \"eventKey\", her_events from voevents where role = 'utility' and \"receiptTime\" >  '2013-02-04 20:59:00' order by \"eventKey\"";

        ResultSet rs = hcr.createStatement().executeQuery(q);
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
        while (rs.next()) {
            String val = "-";
            if (rs.getString(2) != null) {
                val = rs.getString(2);
            }
            String line = rs.getInt(1) + " : " + val;

            bw.write(line + "\n");
        }
        rs.close();
        bw.close();

    }

    /**
     * Wraps each tag in SEP, in TreeSet sort order: {"FL","AR"} gives "-AR-FL-", and an empty set
     * gives "-". Leading and trailing separators let a single tag be matched as "-AR-" inside the
     * stored string.
     */
    public static String evSetToStorage(TreeSet<String> types) {
        String ret = SEP;
        for (String t : types) {
            ret += t + SEP;
        }

        return ret;
    }

    /**
     * Inverse of evSetToStorage: "-AR-FL-" splits into "", "AR", "FL", and the empty part is
     * dropped, giving {AR, FL}. Null gives an empty set, and duplicates collapse because a TreeSet
     * is used.
     */
    public static TreeSet<String> parseHCRStorage(String stored) {
        TreeSet<String> result = new TreeSet<String>();
        if (stored == null) {
            return result;
        }
        String[] parts = stored.split(SEP);
        for (String p : parts) {
            if (p.length() > 0) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Replaces her_events for one event, it does not append to it, so callers pass the full
     * storage string, for example from evSetToStorage. A new statement is prepared and closed on
     * each call.
     */
    public void addEventTagToHCR(int key, String newTags) throws SQLException {
        PreparedStatement ps =
            hcr.prepareStatement("update voevents set her_events = ? where \"eventKey\" = ?;");
        ps.setString(1, newTags);
        ps.setInt(2, key);
        ps.executeUpdate();
        ps.close();

    }

    /**
     * Gives geometry to flare events whose bounding box is degenerate (first lower-left equals
     * first upper-right) and that have a GOES class. It uses a box sized by flare class, merged
     * with the stored box unless that box has almost no area.
     */
    public void doHERGeometryOnlyFlaresNoBB() throws IOException, SQLException {

        String q =
            "select event_id, st_astext(hpc_bbox), ST_X(voevents_general.hpc_coord), ST_Y(voevents_general.hpc_coord), event_type from voevents_general where hpc_geom is NULL and  active = true AND event_testflag = false AND event_expires is null AND noposition = false AND abs(ST_X(hgs_coord::geometry)) < 90 AND boundbox_c1ll = boundbox_c1ur AND event_id in (select event_id from voevents_fl where fl_goescls is not null) ;";

        // Writes go through this fresh connection, while the area query goes through
        // zeroAreaFinder on her, so setup has to have run first.
        Connection c = Constants.initializeDBConnection();
        try {
        Statement actualWriteMerge = c.createStatement();
        PreparedStatement writerMerge =
            c.prepareStatement("update voevents_general set hpc_geom = st_convexhull(st_collect(st_geomFromText(?), ?)), hcr_checked = false where event_id = ?");
        PreparedStatement writerNoMerge =
            c.prepareStatement("update voevents_general set hpc_geom = ?, hcr_checked = false where event_id = ?");
        Statement bigQ = c.createStatement();
        Statement littleQ = c.createStatement();

        ResultSet rs = bigQ.executeQuery(q);
        while (rs.next()) {

            int id = rs.getInt(1);
            String evType = rs.getString(5);
            String geomToUse = rs.getString(2);

            String flCls = null;
            // see if it has flclass
            try {
                String q2 = "select fl_goescls from voevents_fl where event_id = " + id;
                ResultSet rs3 = littleQ.executeQuery(q2);
                if (rs3.next()) {
                    flCls = rs3.getString("fl_goescls");
                }
                rs3.close();
            } catch (Exception e) {

            }

            // Events whose class lookup failed or returned no row are skipped here, and their
            // hpc_geom stays null.
            if (flCls != null) {

                String extraGeomBox =
                    mergeMinFlareBoundbox(geomToUse, rs.getDouble(3), rs.getDouble(4), flCls);
                String update = "";
                // The area is measured on the stored hpc_bbox text. An area under 1.0 means
                // merging would add nothing, so only the flare box is written.
                zeroAreaFinder.setString(1, geomToUse);
                ResultSet rsZAF = zeroAreaFinder.executeQuery();
                rsZAF.next();
                double area = rsZAF.getDouble(1);
                if (area < 1.0) {

                    writerNoMerge.setObject(1, extraGeomBox);
                    writerNoMerge.setInt(2, id);
                    update = writerNoMerge.toString();

                    System.out.println("DETECTED ZERO BBOX FOR " + id);

                }
                else {
                    writerMerge.setInt(3, id);
                    writerMerge.setString(1, geomToUse);
                    writerMerge.setObject(2, extraGeomBox);

                    update = writerMerge.toString();

                }

                // unquote the ST_MakeBox2D expression so it is evaluated as SQL
                update = update.replace("'ST_MakeBox", "ST_MakeBox");
                // Everything before the box expression keeps its quotes, so the WKT literal stays
                // a string. All quotes after the expression are removed, and the only value left
                // there is the integer event_id.
                int index = update.indexOf("ST_MakeBox");
                update =
                    update.substring(0, index)
                        + update.substring(index).replaceAll("'", "");

                System.out.println(update);
                // The edited text of the prepared statement, with its values filled in, runs as
                // plain SQL. Both writer statements also set hcr_checked false, which queues the
                // event to be checked again.
                actualWriteMerge.executeUpdate(update);

            }

        }
        rs.close();
        } finally {
            c.close();
        }

    }

    /**
     * Replaces the placeholder box (all four corners equal to 1) on active 'SSW Latest Events'
     * rows that have geometry. The new box is 2x2 around the event's own coordinates.
     */
    public void kickFlareBBoxIfGeneratedGeometry() throws SQLException, IOException {
        Connection c = Constants.initializeDBConnection();
        try {

        //fix ssw latest GS calls
        String findQ =
            "select event_id, revision, active, kb_archivid, kb_archivdate, st_astext( hpc_geom ), noposition, st_isvalid(hpc_geom), event_coord1, event_coord2,  boundbox_c1ll , boundbox_c2ll , boundbox_c1ur , boundbox_c2ur  from voevents_general where frm_name = 'SSW Latest Events' and active = true and boundbox_c1ll = 1 and boundbox_c2ll = 1 and  boundbox_c1ur = 1 and boundbox_c2ur = 1 and hpc_geom is not null  ";
        PreparedStatement ps =
            c.prepareStatement("update voevents_general set hcr_checked = ?, boundbox_c1ll = ? , boundbox_c2ll = ? , boundbox_c1ur = ?, boundbox_c2ur = ? where event_id = ?");
        Statement s = c.createStatement();
        // JDBC keeps a parameter bound across executions until it is cleared, so setting
        // hcr_checked false once covers every row in the loop.
        ps.setBoolean(1, false);
        ResultSet rs = s.executeQuery(findQ);

        while (rs.next()) {
            double c1 = rs.getDouble("event_coord1");
            double c2 = rs.getDouble("event_coord2");

            ps.setInt(6, rs.getInt("event_id"));
            // Each corner is the event coordinate plus or minus 1: event_coord1 300 and
            // event_coord2 -150 give lower-left (299, -151) and upper-right (301, -149).
            ps.setDouble(2, c1 - 1.0);
            ps.setDouble(3, c2 - 1.0);
            ps.setDouble(4, c1 + 1.0);
            ps.setDouble(5, c2 + 1.0);
            System.out.println(ps);
            ps.executeUpdate();
        }

        rs.close();
        s.close();
        } finally {
            c.close();
        }

    }

    /**
     * Builds a solar object locator for up to 2000 of the newest events with an hgc_coord but no
     * locator. The locator is written as "SOL" + start time + "L" + longitude + "C" + colatitude.
     */
    public void doSOLHEROngoing() throws IOException, SQLException {
        Connection c = Constants.initializeDBConnection();
        try {
        PreparedStatement ps;
        String query;

        query =
            "select event_id, event_starttime, st_astext(hgc_coord) from voevents_general where solar_object_locator is null and hgc_coord is not null order by event_id desc limit 2000";
        // The ids are collected in a TreeMap, and the result set is closed before any update, so
        // the writes happen afterwards in ascending event_id order.
        TreeMap<Integer, String> toUpdate = new TreeMap<Integer, String>();
        Statement queryRun = c.createStatement();
        ResultSet rs = queryRun.executeQuery(query);
        while (rs.next()) {
            int id = rs.getInt("event_id");
            String starttime = rs.getString("event_starttime");
            if (starttime != null) {
                // The space between date and time becomes "T", turning the database timestamp text
                // into ISO form.
                starttime = starttime.replace(" ", "T");
                String geomStr = rs.getString(3);
                // Only WKT of the form POINT(lon lat) is handled. Other geometry types, or a point
                // that does not split into exactly two numbers, leave the event without a locator.
                if (geomStr.contains("POINT")) {
                    String part = geomStr.replace("POINT(", "").replace(")", "");
                    String[] parts = GenUtil.whitespaceSplit(part);
                    if (parts.length == 2) {
                        try {
                            double lonDouble = Double.parseDouble(parts[0]);
                            double latDouble = Double.parseDouble(parts[1]);
                            // The cast truncates toward zero, so -45.7 becomes -45 and then 315
                            // after the wrap below. -0.5 truncates to 0 and stays 0.
                            int lon = (int) lonDouble;
                            if (lon < 0) {
                                lon = lon + 360;
                            }
                            int lat = (int) latDouble;
                            // Colatitude is measured from the north pole: latitude 12.3 truncates
                            // to 12 and gives 78, while latitude -12.9 truncates to -12 and gives
                            // 102.
                            int colat = 90 - lat;
                            String lonStr = lon + "";
                            String colatStr = colat + "";
                            // Both numbers are zero-padded to three digits, so 78 becomes "078"
                            // and POINT(-45.7 12.3) ends in "L315C078".
                            while (lonStr.length() < 3) {
                                lonStr = "0" + lonStr;
                            }
                            while (colatStr.length() < 3) {
                                colatStr = "0" + colatStr;
                            }
                            String SOL = "SOL" + starttime + "L" + lonStr + "C" + colatStr;
                            System.out.println("would write SOL : " + SOL + " for event " + id);
                            // A parse failure is logged and the event is left without a locator.
                            toUpdate.put(id, SOL);
                        } catch (Exception e) {
                            System.err.println("error in making SOL for event " + id);
                        }

                    }
                }
            }

        }
        rs.close();

        // The update count is printed every 25 rows.
        ps = c.prepareStatement("update voevents_general set solar_object_locator = ? where event_id = ?");
        int updateDone = 0;
        for (int key : toUpdate.keySet()) {
            ps.setInt(2, key);
            ps.setString(1, toUpdate.get(key));
            ps.executeUpdate();
            updateDone++;
            if (updateDone % 25 == 0) {
                System.out.println("did update number " + updateDone);
            }
        }

        ps.close();
        } finally {
            c.close();
        }

    }

    /**
     * Fills hpc_geom for HER events with a usable, non-degenerate box. It uses the event type's
     * chain code when one exists, and merges a flare-sized box for events with a GOES class. It
     * also collects the IRIS coverage references it meets along the way.
     */
    public void doHERGeometry() throws SQLException, IOException {
        Connection c = Constants.initializeDBConnection();
        try {

        Statement actualWriteMerge = c.createStatement();
        PreparedStatement writerSimple =
            c.prepareStatement("update voevents_general set hpc_geom = st_geomFromText(?) where event_id = ?");
        PreparedStatement writerMerge =
            c.prepareStatement("update voevents_general set hpc_geom = st_convexhull(st_collect(st_geomFromText(?), ?)) where event_id = ?");
        PreparedStatement writerNoMerge =
            c.prepareStatement("update voevents_general set hpc_geom = ?, hcr_checked = false where event_id = ?");
        Statement bigQ = c.createStatement();
        Statement littleQ = c.createStatement();

        // The same conditions as STD_HER_EXCLUDES_GEOM, plus hpc_geom is null. Every row read here
        // gets hpc_geom written below, so a rerun skips it.
        ResultSet rs =
            bigQ.executeQuery("select event_id, st_astext(hpc_bbox), ST_X(voevents_general.hpc_coord), ST_Y(voevents_general.hpc_coord), event_type from voevents_general where hpc_geom is null and  active = true AND event_testflag = false AND event_expires is null AND noposition = false AND abs(ST_X(hgs_coord::geometry)) < 90 AND boundbox_c1ll != boundbox_c1ur");

        // The spec file decides which event types carry a bound_chaincode. For those types, the
        // per-type table is looked up on each row.
        SpecFileReader specR = SpecFileReader.getDefaultSFR();

        System.out.println(specR.getEventsDefinedFor("bound_chaincode"));

        int countDone = 0;

        // Each 'Coverage Entry' ivorn reference is saved, and after the main loop the matching
        // voevents rows are reset for reprocessing.
        PreparedStatement irisDoStuff =
            c.prepareStatement("select * from voevents_references where event_id = ? and reference_name  = 'Coverage Entry' and reference_type = 'ivorn'");
        List<String> irisToUpdateAnnotation = new ArrayList<String>();
        while (rs.next()) {
            int id = rs.getInt(1);
            irisDoStuff.setInt(1, id);
            ResultSet rsRef = irisDoStuff.executeQuery();
            while (rsRef.next()) {
                irisToUpdateAnnotation.add(rsRef.getString("reference_url"));
            }
            rsRef.close();

            String eventType = rs.getString(5);
            String geomToUse = rs.getString(2);

            // chain code honored!
            if (specR.getEventsDefinedFor("bound_chaincode").contains(eventType)) {
                try {
                    // The per-type table name is built from the lower-cased event type, as in
                    // voevents_fl. A non-null chain code replaces the bounding box as the base
                    // geometry.
                    String cc_q =
                        "select st_astext(hpc_boundcc) from voevents_" + eventType.toLowerCase()
                            + " where event_id = " + id;
                    ResultSet rs2 = littleQ.executeQuery(cc_q);
                    // If the table has no row for this id, reading column 1 fails. Any exception
                    // here is printed and the bounding box is kept.
                    rs2.next();
                    if (rs2.getString(1) != null) {
                        geomToUse = rs2.getString(1);
                    }
                    rs2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            String flCls = null;
            // see if it has flclass
            try {
                String q = "select fl_goescls from voevents_fl where event_id = " + id;
                ResultSet rs3 = littleQ.executeQuery(q);
                if (rs3.next()) {
                    flCls = rs3.getString("fl_goescls");
                }
                rs3.close();
            } catch (Exception e) {

            }

            // A flare class selects the merge path, just as in doHERGeometryOnlyFlaresNoBB.
            // Without one, the base geometry is written as it is.
            if (flCls != null) {

                String extraGeomBox =
                    mergeMinFlareBoundbox(geomToUse, rs.getDouble(3), rs.getDouble(4), flCls);
                String update = "";
                zeroAreaFinder.setString(1, geomToUse);
                ResultSet rsZAF = zeroAreaFinder.executeQuery();
                rsZAF.next();
                double area = rsZAF.getDouble(1);
                // An area under 1.0 writes only the flare box and sets hcr_checked false. The
                // merge path writes the convex hull of both and leaves hcr_checked as it is.
                if (area < 1.0) {

                    writerNoMerge.setObject(1, extraGeomBox);
                    writerNoMerge.setInt(2, id);
                    update = writerNoMerge.toString();

                    System.out.println("DETECTED ZERO BBOX FOR " + id);

                }
                else {
                    writerMerge.setInt(3, id);
                    writerMerge.setString(1, geomToUse);
                    writerMerge.setObject(2, extraGeomBox);

                    update = writerMerge.toString();

                }

                // unquote the ST_MakeBox2D expression so it is evaluated as SQL
                update = update.replace("'ST_MakeBox", "ST_MakeBox");
                // Quotes after the box expression are stripped so that ST_MakeBox2D runs as a
                // function; the WKT literal before it keeps its quotes.
                int index = update.indexOf("ST_MakeBox");
                update =
                    update.substring(0, index)
                        + update.substring(index).replaceAll("'", "");

                actualWriteMerge.executeUpdate(update);

                System.out.println("complicated merge case for " + id);
            }
            else {
                // writerSimple sets only hpc_geom and leaves hcr_checked as it is.
                writerSimple.setInt(2, id);
                writerSimple.setString(1, geomToUse);
                writerSimple.executeUpdate();
                System.out.println("simple geom case for " + id);

            }

            countDone++;
            if ((countDone % 100) == 0) {
                System.out.println(countDone + " her ones finished");
            }
        }
        rs.close();

        // finally, annotate the failers.

        PreparedStatement irisDoStuff2 =
            c.prepareStatement("update voevents set iris_processed = false, her_overlap_checked = false where \"eventId\" = ?");

        // The reset runs only after every HER row has been written, using the ivorns gathered in
        // the loop, duplicates included.
        for (String ivo : irisToUpdateAnnotation) {
            irisDoStuff2.setString(1, ivo);
            irisDoStuff2.executeUpdate();
        }
        
        } finally {
            c.close();
        }
    }

    /**
     * Returns SQL expression text, not WKT, for a square centered on (x, y). Because of that,
     * callers must unquote it before executing.
     */
    private String mergeMinFlareBoundbox(String geomToUse, double x, double y, String flCls) {
        // box side length grows with the flare score
        double flScore = ComputeScore.parseFlareGoescls(flCls);

        // The side length is piecewise linear in the flare score and continuous at each step. A
        // score of 0.4 or below gives 50. Between 0.4 and 0.6 it rises from 50 to 100, between 0.6
        // and 0.8 from 100 to 180, and above 0.8 it keeps rising at 600 per unit.
        double boxSize = 50;
        // Worked case: score 0.9 gives 180 + 120*0.1*5 = 240, and score 0.7 gives 100 + 80*0.1*5 =
        // 140.
        if (flScore > .8) {
            boxSize = 180 + (120 * (flScore - .8) * 5);
        }
        else if (flScore > .6) {
            boxSize = 100 + (80 * (flScore - .6) * 5);
        }
        else if (flScore > .4) {
            boxSize = 50 + (50 * (flScore - .4) * 5);
        }

        System.out.println("for flare class " + flCls + " made box of size " + boxSize);

        // The side becomes a half-width, so each corner is the center plus or minus half the side.
        boxSize = boxSize / 2.0;

        // With side 140 and center (100, -200), the result is ST_MakeBox2D( ST_MakePoint( 30.0,
        // -270.0) , ST_MakePoint( 170.0, -130.0) ).
        String makeBoxStr =
            "ST_MakeBox2D( ST_MakePoint( " + (x - boxSize) + ", " + (y - boxSize)
                + ") , ST_MakePoint( " + (x + boxSize) + ", " + (y + boxSize) + ") )";
        return makeBoxStr;

    }

    /**
     * Writes hpc_coord as POINT(xCen yCen) for voevents rows that pass STD_HCR_EXCLUDES_GEOM and
     * have no coordinate, newest start time first.
     */
    public void doJustCoords() throws SQLException, IOException, ParseException {
        HCRConsts.initDateFormats();
        Connection c = Constants.initializeDBConnection();

        PreparedStatement coordWriter =
            c.prepareStatement("update voevents set hpc_coord = st_geomFromText(?) where \"eventKey\"= ?");

        Statement bigQ = c.createStatement();

        String getHCRToDoQ =
            "select * from voevents where hpc_coord is null AND "
                + STD_HCR_EXCLUDES_GEOM + " order by \"startTime\" desc";
        ResultSet rs = bigQ.executeQuery(getHCRToDoQ);
        int count = 0;
        // A failure on one row is printed, and the loop moves on to the next row.
        while (rs.next()) {

            try {
                String coordStr =
                    "POINT(" + rs.getDouble("xCen") + " " + rs.getDouble("yCen") + ")";

                coordWriter.setInt(2, rs.getInt("eventKey"));
                coordWriter.setString(1, coordStr);
                coordWriter.executeUpdate();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The count is printed before it is incremented, so the progress lines show 0, 1000,
            // 2000 and so on.
            if (count % 1000 == 0) {
                System.out.println(count);
            }
            count++;

        }

        rs.close();
        c.close();

    }

    /**
     * Fills hpc_geom_inner for IRIS events from the inner boxes of the Spacetime that
     * EdgeTable.getSTS builds from the row. It writes a closed polygon when there is no rotated
     * inner box, and otherwise the convex hull of both vertex sets.
     */
    public void doHCRInnerGeometry() throws SQLException, IOException, ParseException {
        HCRConsts.initDateFormats();
        Connection c = Constants.initializeDBConnection();

        PreparedStatement simpleWriter =
            c.prepareStatement("update voevents set hpc_geom_inner = st_geomFromText(?) where \"eventKey\"= ?");
        PreparedStatement srtWriter =
            c.prepareStatement("update voevents set hpc_geom_inner = st_convexhull(st_geomFromText(?)) where \"eventKey\"= ?");
        Statement bigQ = c.createStatement();

        // The query is printed before it runs, so the exact selection shows in the log.
        String getHCRToDoQ =
            "select * from voevents where instrument = 'IRIS' and hpc_geom_inner is null AND "
                + STD_HCR_EXCLUDES_GEOM_INNER + " order by \"startTime\" desc";
        System.out.println(getHCRToDoQ);
        ResultSet rs = bigQ.executeQuery(getHCRToDoQ);

        while (rs.next()) {

            try {
                String coordStr =
                    "POINT(" + rs.getDouble("xCen") + " " + rs.getDouble("yCen") + ")";
                // A null candidate, or a missing inner box in the simple case, leaves the row
                // unwritten, and it will be selected again on the next run.
                Spacetime candidate = EdgeTable.getSTS(rs);
                if (candidate != null) {
                    if (candidate.srtBoundboxInner == null) {
                        // simple boundbox case: write it as a polygon in HPC
                        String geomString = "POLYGON((";
                        if (candidate.boundboxInner == null) {
                            continue;
                        }
                        for (int i = 0; i < candidate.boundboxInner.vertexNumber(); i++) {
                            geomString += "," + candidate.boundboxInner.vertex(i).getX() + " "
                                + candidate.boundboxInner.vertex(i).getY();
                        }
                        // repeat the first vertex to close the ring
                        geomString += "," + candidate.boundboxInner.vertex(0).getX() + " "
                            + candidate.boundboxInner.vertex(0).getY();
                        geomString += "))";
                        // Vertices are added with a leading comma, so the first comma after "(("
                        // is removed. For a unit square this yields POLYGON((0.0 0.0,1.0 0.0,1.0
                        // 1.0,0.0 1.0,0.0 0.0)).
                        geomString = geomString.replaceFirst(",", "");// drop the leading comma

                        simpleWriter.setInt(2, candidate.ekey);

                        simpleWriter.setString(1, geomString);

                        System.out.println(simpleWriter);

                        simpleWriter.executeUpdate();

                    }
                    else {
                        // both srt and boundbox present: merge via convex hull
                        System.out.println("doing rotation case");

                        // Vertices from both boxes go into one MULTIPOINT, and st_convexhull in
                        // srtWriter reduces them to a single polygon that covers both.
                        String stConvQ = "MULTIPOINT(";
                        for (int i = 0; i < candidate.boundboxInner.vertexNumber(); i++) {

                            stConvQ +=
                                candidate.boundboxInner.vertex(i).getX() + " "
                                    + candidate.boundboxInner.vertex(i).getY() + ", ";

                        }
                        for (int i = 0; i < candidate.srtBoundboxInner.vertexNumber(); i++) {

                            stConvQ +=
                                candidate.srtBoundboxInner.vertex(i).getX() + " "
                                    + candidate.srtBoundboxInner.vertex(i).getY() + ", ";

                        }

                        // prune last ", ";
                        stConvQ = stConvQ.substring(0, stConvQ.lastIndexOf(","));
                        // After the trailing ", " is cut at the last comma, the text reads like
                        // MULTIPOINT(1.0 2.0, 3.0 4.0).
                        stConvQ += ")";

                        srtWriter.setInt(2, candidate.ekey);
                        srtWriter.setString(1, stConvQ);

                        System.out.println(srtWriter);

                        srtWriter.executeUpdate();

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("error for event " + rs.getInt("eventKey"));
            }

        }
        rs.close();
        c.close();

    }

    /**
     * Fills hpc_geom, hpc_radius and hpc_coord for voevents rows that pass STD_HCR_EXCLUDES_GEOM
     * and have no geometry, newest start time first. The geometry is chosen the same way as in
     * doHCRInnerGeometry, but from the outer boxes.
     */
    public void doHCRGeometry() throws SQLException, IOException, ParseException {
        HCRConsts.initDateFormats();
        Connection c = Constants.initializeDBConnection();

        PreparedStatement simpleWriter =
            c.prepareStatement("update voevents set hpc_geom = st_geomFromText(?) where \"eventKey\"= ?");
        PreparedStatement srtWriter =
            c.prepareStatement("update voevents set hpc_geom = st_convexhull(st_geomFromText(?)) where \"eventKey\"= ?");

        PreparedStatement coordWriter =
            c.prepareStatement("update voevents set hpc_coord = st_geomFromText(?) where \"eventKey\"= ?");
        PreparedStatement radiusWriter =
            c.prepareStatement("update voevents set hpc_radius = ? where \"eventKey\"= ?");

        Statement bigQ = c.createStatement();
        String getHCRToDoQ =
            "select * from voevents where hpc_geom is null AND "
                + STD_HCR_EXCLUDES_GEOM + " order by \"startTime\" desc";
        System.out.println(getHCRToDoQ);
        ResultSet rs = bigQ.executeQuery(getHCRToDoQ);

        while (rs.next()) {

            try {
                String radStr = "";
                try {
                    // The radius is the distance of the center from the disk center: xCen 300 and
                    // yCen -400 give 500. It is written before the geometry, so it is stored even
                    // when the row is skipped afterwards.
                    double r2 =
                        (rs.getDouble("xCen") * rs.getDouble("xCen"))
                            + (rs.getDouble("yCen") * rs.getDouble("yCen"));
                    double r = Math.sqrt(r2);
                    radiusWriter.setDouble(1, r);
                    radiusWriter.setInt(2, rs.getInt("eventKey"));
                    radiusWriter.executeUpdate();
                    radStr = r + "";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String coordStr =
                    "POINT(" + rs.getDouble("xCen") + " " + rs.getDouble("yCen") + ")";
                Spacetime candidate = EdgeTable.getSTS(rs);
                // Rows skipped by a continue get neither geometry nor coordinate, so they are
                // selected again on the next run.
                if (candidate == null) {
                    continue;
                }
                if (candidate.instrument.equals("XRT")) {
                    // XRT candidates are replaced by the result of getSTS_XRTFovFix, which may
                    // return null.
                    candidate = EdgeTable.getSTS_XRTFovFix(candidate, c);
                }
                if (candidate == null) {
                    // not in HCcache.
                    continue;
                }

                // Without a rotated box, the stored box becomes a closed polygon, built the same
                // way as in doHCRInnerGeometry.
                if (candidate.srtBoundbox == null) {
                    // simple boundbox case: write it as a polygon in HPC
                    String geomString = "POLYGON((";
                    if (candidate.boundbox == null) {
                        continue;
                    }
                    for (int i = 0; i < candidate.boundbox.vertexNumber(); i++) {
                        geomString += "," + candidate.boundbox.vertex(i).getX() + " "
                            + candidate.boundbox.vertex(i).getY();
                    }
                    // repeat the first vertex to close the ring
                    geomString += "," + candidate.boundbox.vertex(0).getX() + " "
                        + candidate.boundbox.vertex(0).getY();
                    geomString += "))";
                    geomString = geomString.replaceFirst(",", "");// drop the leading comma

                    simpleWriter.setInt(2, candidate.ekey);

                    simpleWriter.setString(1, geomString);

                    System.out.println(simpleWriter);

                    simpleWriter.executeUpdate();

                }
                else {
                    // both srt and boundbox present: merge via convex hull
                    System.out.println("doing rotation case");

                    // Vertices from both boxes feed st_convexhull through a MULTIPOINT.
                    String stConvQ = "MULTIPOINT(";
                    for (int i = 0; i < candidate.boundbox.vertexNumber(); i++) {

                        stConvQ +=
                            candidate.boundbox.vertex(i).getX() + " "
                                + candidate.boundbox.vertex(i).getY() + ", ";

                    }
                    for (int i = 0; i < candidate.srtBoundbox.vertexNumber(); i++) {

                        stConvQ +=
                            candidate.srtBoundbox.vertex(i).getX() + " "
                                + candidate.srtBoundbox.vertex(i).getY() + ", ";

                    }

                    // prune last ", ";
                    stConvQ = stConvQ.substring(0, stConvQ.lastIndexOf(","));
                    stConvQ += ")";

                    srtWriter.setInt(2, candidate.ekey);
                    srtWriter.setString(1, stConvQ);

                    System.out.println(srtWriter);

                    srtWriter.executeUpdate();

                }

                // The coordinate is written only after the geometry succeeds, and it uses the
                // row's xCen and yCen.
                coordWriter.setInt(2, candidate.ekey);
                coordWriter.setString(1, coordStr);
                coordWriter.executeUpdate();

            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("error for event " + rs.getInt("eventKey"));
            }

        }
        rs.close();
        c.close();

    }

    public void doCorrelate() {

    }

    /**
     * Flags utility events whose group centers spread too far. Every selected event gets
     * groups_misaligned set to true or false, so the next run skips it.
     */
    public void detectBadGroupsHCR() throws SQLException {
        String findQ =
            "select * from voevents where role = 'utility' and groups_misaligned is null  and \"startTime\" > '2013-01-01'";

        List<String> allBads = new ArrayList<String>();

        ResultSet rs = hcr.createStatement().executeQuery(findQ);

        PreparedStatement writer =
            hcr.prepareStatement("update voevents set groups_misaligned = ?  where \"eventKey\" = ?");
        PreparedStatement groupFind =
            hcr.prepareStatement("select group_name, xcen, ycen from groups_new where xcen is not null and ycen is not null and event_key = ? and fovx < 1000 and fovy < 1000");

        // The spread limit in the same units as xCen and yCen: event at x 0 with groups at 100 and
        // -80 spans 180, which exceeds 150 and is marked bad.
        double thresh = 150.0;
        int bad = 0;
        int good = 0;
        while (rs.next()) {
            // The range starts at the event's own center, so an event without qualifying groups
            // has zero spread and is marked good.
            double xMax = rs.getDouble("xCen");
            double xMin = rs.getDouble("xCen");
            double yMax = rs.getDouble("yCen");
            double yMin = rs.getDouble("yCen");
            int ekey = rs.getInt("eventKey");
            String ivorn = rs.getString("eventId");
            groupFind.setInt(1, ekey);
            ResultSet rs2 = groupFind.executeQuery();
            int groupsChecked = 0;
            System.out.println("for event " + ekey + " - " + ivorn
                + " got xmin,xmax,ymin,ymax " + xMin + " " + xMax + " " + yMin + " " + yMax);
            // Only groups with both centers set and both fields of view under 1000 widen the
            // range.
            while (rs2.next()) {
                xMax = Math.max(xMax, rs2.getDouble("xcen"));
                xMin = Math.min(xMin, rs2.getDouble("xcen"));
                groupsChecked++;

                yMax = Math.max(yMax, rs2.getDouble("ycen"));
                yMin = Math.min(yMin, rs2.getDouble("ycen"));

            }
            rs2.close();
            String msg =
                "for event " + ekey + " - " + ivorn + " got xmin,xmax,ymin,ymax " + xMin + " "
                    + xMax + " " + yMin + " " + yMax;
            System.out.println(msg);
            writer.setInt(2, ekey);
            // Either axis alone exceeding the limit is enough to mark the event as misaligned.
            if ((xMax - xMin > thresh) || (yMax - yMin > thresh)) {
                System.out.println("would mark as bad");
                allBads.add(msg);
                writer.setBoolean(1, true);
                bad++;
                writer.executeUpdate();
            }
            else {
                writer.setBoolean(1, false);
                good++;
                writer.executeUpdate();

            }

        }
        rs.close();
        System.out.println("ALL BADS\n\n");
        for (String s : allBads) {
            System.out.println(s);
        }
        System.out.println("ALL BADS size = " + allBads.size());
        System.out.println("tot bad = " + bad + ", tot good = " + good);
    }

    /**
     * Deletes stored overlaps for events flagged by detectBadGroupsHCR. Rows in overlap_obs are
     * deleted when the event appears on either side, and rows in overlap_her_obs by its HCR key.
     */
    public void nukeCorrelationsForBadGroups() throws SQLException {
        String findQ = "select * from voevents where groups_misaligned is true";

        // The same key is bound to both parameters, so a pair is removed whichever column holds
        // the flagged event.
        PreparedStatement ps1 =
            hcr.prepareStatement("delete from overlap_obs where eventkey_1 = ?  or eventkey_2 = ?");

        PreparedStatement ps2 =
            hcr.prepareStatement("delete from overlap_her_obs where eventkey_hcr = ?");

        ResultSet rs = hcr.createStatement().executeQuery(findQ);
        while (rs.next()) {
            int key = rs.getInt("eventKey");
            ps1.setInt(1, key);
            ps1.setInt(2, key);
            ps1.executeUpdate();

            ps2.setInt(1, key);
            ps2.executeUpdate();

        }
        rs.close();

    }

}
