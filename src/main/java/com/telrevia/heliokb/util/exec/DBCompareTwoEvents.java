/*
 * For each hard-coded test IVORN, derives a base IVORN by removing "_test1" and "-test2", then
 * prints every column in which the two stored events differ. oneCompare looks up the latest
 * revision's event_id and event_type for each IVORN. Only when both are found with the same type
 * does it compare the general table and then the type-specific table. generalTableCompare reads
 * one row per id and compares ordinary columns as strings in a first pass. It collects OTHER-typed
 * columns and re-reads them through st_astext in a second pass, and skips columns in the ignore
 * set in both passes.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.heliokb.util.Constants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * compare two events in the DB with all fields.
 */
public class DBCompareTwoEvents {
    public static final String[] JUSTIN_TEST_IVORNS = {"ivo://helio-informatics.org/CE_CACTus(ComputerAidedCMETracking)_20250430_021940_2175.73_test1",
            "ivo://helio-informatics.org/CH_SPoCA_20250519_153718_20250514T054529_4_test1",
            "ivo://helio-informatics.org/SG_SigmoidSniffer_20250523_170750_2025-05-23T16:34:54.622_0_test1",
            "ivo://helio-informatics.org/ER_EruptionPatrol_20250528_1904_-570.000_152.400_test1",
            "ivo://helio-informatics.org/FL_FlareDetective-TriggerModule_20250703_143416_2025-07-03T08:50:05.835_1_test1",
            "ivo://helio-informatics.org/FL_FlareDetective-TriggerModule_20250703_143416_2025-07-03T08:50:05.835_1-test2"};
    /**
     * Columns skipped by generalTableCompare, so differences in event ids, archive bookkeeping,
     * revision or test flag are never printed.
     */
    public static final String[] COLS_IGNORE = {"event_id", "xml_source", "kb_archivid", "kb_archivist", "kb_archivdate", "revision", "event_testflag", "kb_archivurl", "sum_overlap_scores", "hcr_checked"};
    /**
     * Set form of COLS_IGNORE, filled by the constructor, so each per-column check is a hash
     * lookup.
     */
    private HashSet<String> colsIgnore = new HashSet<String>();

    public DBCompareTwoEvents() {
        for (String ignore : COLS_IGNORE) {
            colsIgnore.add(ignore);
        }
    }

    public static void main(String[] args) {
        DBCompareTwoEvents compareTool = new DBCompareTwoEvents();
        for (String justinIvorn : JUSTIN_TEST_IVORNS) {
            // Both replacements remove every occurrence, not only a trailing one; a name ending in
            // "_1-test2" maps to one ending in "_1", and one ending in "_4_test1" maps to "_4".
            String origIvorn = justinIvorn.replace("_test1", "").replace("-test2", "");
            try {
                // Each pair opens and closes its own connection, and an exception for one pair is
                // printed before the loop moves on to the next pair.
                compareTool.oneCompare(origIvorn, justinIvorn);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void oneCompare(String ivorn1, String ivorn2) throws SQLException, IOException {
        Connection c = Constants.initializeDBConnection();
        try {
        // Ordering by revision descending makes the first row the latest revision, and only that
        // row is read for each IVORN.
        PreparedStatement her = c.prepareStatement("select event_id, event_type, revision from voevents_general where kb_archivid = ? order by revision desc");
        System.out.println("would compare " + ivorn1 + " and " + ivorn2);

        // Zero ids and empty types mean "not found", which the condition before the comparisons
        // relies on.
        int id1 = 0, id2 = 0;
        String type1 = "", type2 = "";
        her.setString(1, ivorn1);
        ResultSet rs = her.executeQuery();
        if (rs.next()) {
            id1 = rs.getInt("event_id");
            type1 = rs.getString("event_type");
        }
        rs.close();
        her.setString(1, ivorn2);
        rs = her.executeQuery();
        if (rs.next()) {
            id2 = rs.getInt("event_id");
            type2 = rs.getString("event_type");
        }
        rs.close();
        // Both events must exist and share a type, and the lowercased type names the second table,
        // e.g. type "FL" gives voevents_fl.
        if (id1 > 0 && id2 > 0 && type1.length() > 0 && type2.length() > 0 & type1.equals(type2)) {
            generalTableCompare(id1, id2, "voevents_general", c);
            generalTableCompare(id1, id2, "voevents_"+type1.toLowerCase(), c);
        }
        her.close();
        } finally {
            // The connection is closed here whether the comparison succeeds or throws.
            c.close();
        }
    }

    /**
     * Null versus non-null counts as a difference and two nulls count as equal. Column names and
     * positions come from the first row's metadata and are applied to both result sets, because
     * both rows come from the same table.
     */
    private void generalTableCompare(int id1, int id2, String tableName, Connection c) throws SQLException {
        System.out.println("\n\n\n***would compare on table " + tableName + " - " + id1 + " - " + id2);

        String q1, q2;
        q1 = "select * from " + tableName + " where event_id = " + id1;
        q2 = "select * from " + tableName + " where event_id = " + id2;
        Statement her1 = c.createStatement();
        Statement her2 = c.createStatement();
        ResultSet rs1 = her1.executeQuery(q1);
        rs1.next();
        ResultSet rs2 = her2.executeQuery(q2);
        rs2.next();

        ResultSetMetaData rsmd = rs1.getMetaData();

        List<String> asTextCols = new ArrayList<String>();

        // iterate over columns; OTHER-typed columns are compared as text further below
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            String colName = rsmd.getColumnName(i);
            if (!colsIgnore.contains(colName)) {
                // OTHER-typed columns are not read with getString here; the second pass compares
                // them as text instead.
                if (rsmd.getColumnType(i) == Types.OTHER) {
                    asTextCols.add(colName);
                }
                else {
                    String rawVal1 = rs1.getString(i);
                    String rawVal2 = rs2.getString(i);
                    boolean print = false;

                    // going through rawVal combos for easier readability...
                    if (rawVal1 == null && rawVal2 != null)
                        print = true;
                    if (rawVal2 == null && rawVal1 != null)
                        print = true;
                    if (rawVal1 != null && rawVal2 != null && !rawVal1.equals(rawVal2))
                        print = true;

                    if (print) {
                        System.out.println("diff for table " + tableName + " and column " + colName + ":\n");
                        System.out.println(rawVal1 + " --- " + rawVal2);
                    }
                }
            }
        }
        // The first-pass result sets are closed before the same statements run the per-column
        // queries.
        rs1.close();
        rs2.close();

        for (String col : asTextCols) {
            // One query is run per deferred column and per id, and st_astext turns the value into
            // well-known text so plain string equality applies.
            rs1 = her1.executeQuery("select st_astext(" + col + ") from " + tableName + " where event_id = " + id1);
            rs2 = her2.executeQuery("select st_astext(" + col + ") from " + tableName + " where event_id = " + id2);
            rs1.next();
            rs2.next();
            String rawVal1 = rs1.getString(1);
            String rawVal2 = rs2.getString(1);
            boolean print = false;
            if (rawVal1 == null && rawVal2 != null)
                print = true;
            if (rawVal2 == null && rawVal1 != null)
                print = true;
            if (rawVal1 != null && rawVal2 != null && !rawVal1.equals(rawVal2))
                print = true;

            if (print) {
                System.out.println("diff for table " + tableName + " and column " + col + ":\n");
                System.out.println(rawVal1 + " --- " + rawVal2);
            }
            rs1.close();
            rs2.close();
        }
        // Only the statements are closed here; the connection belongs to oneCompare, which closes
        // it.
        her1.close();
        her2.close();
    }
}
