/*
 * Reads jet clusters from a CSV file and matches each row's ID against Solar Jet Hunter events and
 * the row's SOL value against CJ events. When several CJ events match, it keeps the ones whose
 * archive IDs contain CJMET. Where both sides match, it prints a message for each candidate
 * instead of creating an edge.
 */
package com.telrevia.metaevent;

import com.telrevia.heliokb.ingest.EdgeList;
import com.telrevia.heliokb.util.Constants;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LinkSJHEdges {

	public static String CSV_FILE = "/Users/exampleuser/workspace/IRIS_RPTSVNDoc/Jet_clusters_3.0_2.0_paperID.csv";
	
	public static void main(String[] args) throws IOException, SQLException {		
		Connection conn = Constants.initializeDBConnection();
		PreparedStatement sjhQuery = conn.prepareStatement("select kb_archivid from voevents_general where frm_name = 'Solar Jet Hunter' and active = 'true' and kb_archivid ilike ?");
		PreparedStatement solQuery = conn.prepareStatement("select kb_archivid from voevents_general where solar_object_locator = ? and event_type = 'CJ'");
		BufferedReader br = new BufferedReader(new FileReader(CSV_FILE));
		// first line is headers
		br.readLine();
		new EdgeList(conn);
		while (true) {
			String line = br.readLine();
			if (line == null) break;
			// The line is split on every comma without handling quotes. Rows with fewer than three
			// fields are skipped, column 0 holds the jet ID and column 2 holds the SOL.
			String[] parts = line.split(","); 
			if (parts.length < 3) continue;
			String sjh_id = parts[0];
			String SOL = parts[2];

			System.out.println("would try to match: " + sjh_id + " -  " + SOL);
			
			String sjhIvorn = null;
			// get associated SJH ivorn
			sjhQuery.setString(1, "%" + sjh_id + "%");
			ResultSet rs = sjhQuery.executeQuery();
			while (rs.next()) {
				System.out.println("got db IVORN SJH match: " + rs.getString(1));
				sjhIvorn = rs.getString(1);							
			}
			rs.close();
			
			// get associated HER ivorn
			solQuery.setString(1, SOL);
			rs = solQuery.executeQuery();
			List<String> herToLinkTo = new ArrayList<String>();
			boolean hasMeta = false;
			while (rs.next()) {
				System.out.println("got db IVORN SOL match: " + rs.getString(1));
				herToLinkTo.add(rs.getString(1));
				if (rs.getString(1).contains("CJMET")) {
					hasMeta = true;
				}
			}
			rs.close();
			
			// if multiple links, prefer IVORNs with CJMET
			if (hasMeta) {
				List<String> justMeta = new ArrayList<String>();
				for (String ivorn: herToLinkTo) {
					if (ivorn.contains("CJMET")) {
						justMeta.add(ivorn);
					}
				}
				herToLinkTo = justMeta;
			}
			
			// An edge needs both a jet ID and at least one CJ ID.
			if (sjhIvorn != null && herToLinkTo.size() > 0) {
				for (String ivorn: herToLinkTo) {
					System.out.println("calling edge maker SUSPENDED as this was a one time thing");
				}
			}			
		}
		br.close();
	}

}
