/*
 * Samples every thousandth event id in a fixed range and parses the stored XML of each event that
 * exists. For each parsed event it prints the Event_EndTime value, and it reports ids with no row.
 * One prepared statement and one parser are reused for every id, and a parse failure only prints
 * its stack trace before the scan continues.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;
import com.telrevia.heliokb.ingest.VOEventsParserDOM;
import com.telrevia.heliokb.util.Constants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

public class PollXmlVersion {
    public static final int INTERVAL = 1000;

    public static void main(String[] args) throws SQLException, IOException, ParserConfigurationException, InvalidXmlException {
        Connection theConn = Constants.initializeDBConnection();
        VOEventsParser parser = new VOEventsParserDOM();
        PreparedStatement ps = theConn.prepareStatement("select kb_archivid, frm_name, event_starttime, " +
                        "xml_source, active from voevents_general where event_id = ?");
        // Starting at 1100000 in steps of 1000, the last id tried is 13234000, so 12135 ids are
        // queried.
        for (int evId = 1100000; evId < 13234018; evId += INTERVAL) {
            ps.setInt(1, evId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                System.out.println("got id hit for " + evId);
                String xml = rs.getString("xml_source");
                // Catching Exception for each event keeps one bad record from ending the whole
                // scan.
                try {
                    parser.parse(xml);
                    System.out.println(parser.getValue("Event_EndTime"));
                }
                catch (Exception e) {
                    System.err.println("exception on event id " + evId);
                    e.printStackTrace();
                }
            } else {
                System.out.println("no entry for " + evId);
            }
            rs.close();
        }
    }
}
