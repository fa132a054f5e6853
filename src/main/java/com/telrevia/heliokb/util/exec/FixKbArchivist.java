/*
 * Reassigns kb_archivist on voevents_general rows that currently carry one fixed archivist value.
 * The new value is chosen by frm_name from a small map, and only rows archived after the date in
 * the WHERE clause are changed. One prepared update is rebound and executed once for each map
 * entry.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.heliokb.util.Constants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

public class FixKbArchivist {

    public static void main(String[] args) {
        // Two FRM names map to the same archivist value, so both sets of rows end up with one
        // archivist.
        Map<String, String> archivistForFrms = new HashMap<String, String>();
        archivistForFrms.put("SSW Latest Events", "doe_jane");
        archivistForFrms.put("SWPC", "autosubmission_swpc");
        archivistForFrms.put("NOAA SWPC Observer", "autosubmission_swpc");


        try {
            Connection c = Constants.initializeDBConnection();
            PreparedStatement ps = c.prepareStatement("update voevents_general set kb_archivist = ? where kb_archivist = 'jsmith' and frm_name = ? and kb_archivdate > '2010-07-01'");
            // Parameter 2 is the FRM name matched in the WHERE clause, and parameter 1 is the
            // archivist value written.
            for (String frm : archivistForFrms.keySet()) {
                ps.setString(2,frm);
                ps.setString(1,archivistForFrms.get(frm));
                System.out.println(ps);
                ps.executeUpdate();
            }
            ps.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
