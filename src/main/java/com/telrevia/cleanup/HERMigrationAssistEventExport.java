/*
 * Opens a connection to the HELIODB3 instance and selects every event revision archived after a
 * fixed time. For each row, it writes the XML source plus a newline to its own file in
 * MIGRATE_DIR. The file name is the archive id with its fixed URI prefix removed, then "_rev" and
 * the revision number.
 */
package com.telrevia.cleanup;

import com.telrevia.DBInst;
import com.telrevia.DBInstance;
import com.telrevia.heliokb.util.Constants;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// exports the XML source of events archived after a cutoff, one file per event revision
public class HERMigrationAssistEventExport {
    public static final String MIGRATE_DIR="/sanhome/jdoe/db_transfer/ExtraHEREventsPort/"; 
    public static void main(String args[]) throws IOException, SQLException {
        String q = "select kb_archivid, xml_source, revision from voevents_general where kb_archivdate > '2026-02-12 06:00:00'"; 
        // The instance is chosen before the connection is opened.
        DBInst.DB_INST=DBInstance.HELIODB3; 
        Connection conn = Constants.initializeDBConnection();
        Statement her=conn.createStatement(); 
        ResultSet rs=her.executeQuery(q); 
        while (rs.next()) {
            // For example, id prefix+"Ev_1" with revision 2 gives MIGRATE_DIR+"Ev_1_rev2.xml". A
            // slash left in the id points into a subfolder that FileWriter does not create, which
            // raises IOException.
            String outfile=MIGRATE_DIR+rs.getString(1).replace("ivo://helio-informatics.org/", "")+"_rev"+rs.getInt(3)+".xml"; 
            BufferedWriter write=new BufferedWriter(new FileWriter(outfile)); 
            try {
            // The finally block closes each file even when a write fails.
            write.write(rs.getString(2)); 
            write.write("\n");
            } finally {
            write.close();
            }
        }
        rs.close();
        her.close();
        conn.close();
        
        
    }
}
