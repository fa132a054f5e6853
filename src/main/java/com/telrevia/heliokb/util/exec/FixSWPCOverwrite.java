/*
 * Finds events whose archive id contains FL_SWPC but whose FRM name is "SSW Latest Events", copies
 * each one's XML file from srcDir to destDir, and marks those events as test events. The update
 * statements are only collected during the scan and run after the result set is closed. They share
 * the one Statement, and executing on it would close the open result set.
 * CleanupUtils.deleteMostTestEvents runs last.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.heliokb.util.Constants;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class FixSWPCOverwrite {
    public static void main(String[] args) throws IOException, SQLException {
        // find FL_SWPC events stored under "SSW Latest Events", copy their xml files aside
        // and flag them as test events so they get deleted.

        String query = "select kb_archivid, active, revision from voevents_general where kb_archivid ilike " +
                "'%FL_SWPC%' and frm_name = 'SSW Latest Events' order by kb_archivid";

        Statement her = Constants.initializeDBConnection().createStatement();
        ResultSet rs = her.executeQuery(query);
        String destDir = "/sanhome/jsmith/SWPCFix/";
        String srcDir = "/sanhome/data_ops/HEK/SolarSoft_to_HEK/hpkb/xml_files/goes_v2/";

        List<String> updates = new ArrayList<String>();

        while (rs.next()) {
            String ivorn = rs.getString(1);

            //ivo://helio-informatics.org/FL_SWPC_20040409_164600_20040409_000000_8
            String filename = srcDir + ivorn.replace("ivo://helio-informatics.org/", "") + ".xml";
            File f = new File(filename);
            // Events whose XML file is absent are neither copied nor flagged.
            if (f.exists()) {
                String cp = "cp " + filename + "  " + destDir;
                System.out.println(cp);
                // exec starts the copy as a separate process and returns without waiting for it to
                // finish.
                Runtime.getRuntime().exec(cp);
                updates.add("update voevents_general set event_testflag = 't', kb_archivist = 'jsmith' where kb_archivid = '" + ivorn + "'");
            }
        }
        rs.close();

        for (String u : updates) {
            System.out.println(u);
            her.executeUpdate(u);
        }
        CleanupUtils.deleteMostTestEvents();
    }
}
