/*
 * Finds active events whose expiry is set and earlier than a fixed cutoff, and raises each one's
 * revision by one. It reads event_id and revision pairs into a map first, then runs one prepared
 * update per event.
 */
package com.telrevia.heliokb.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeMap;

public class BumpRevisionExpires {

	public static void main(String[] args) throws SQLException, IOException  {
		String query = "select event_id, revision from voevents_general "
				+ "where active = true and event_expires is not null and event_expires < '2024-09-01'  "
				+ "order by event_id desc";
		
		Connection conn = Constants.initializeDBConnection();
		Statement s = Constants.initializeDBConnection().createStatement();

		// Keyed by event_id, so the updates run in ascending id order even though the query sorts
		// ids descending.
		TreeMap<Integer,Integer> idsToRev = new TreeMap<Integer,Integer>();
		ResultSet rs = s.executeQuery(query);
		while(rs.next())
		{
			idsToRev.put( rs.getInt(1), rs.getInt(2));
		}
		rs.close();
		
		PreparedStatement ps = conn.prepareStatement("update voevents_general set revision = ? where event_id = ?");
		for (int evId : idsToRev.keySet())
		{
			// For example, a stored revision of 3 is written back as 4.
			int newRev = idsToRev.get(evId)+1;
			
			ps.setInt(2, evId);
			ps.setInt(1, newRev);
			System.out.println(ps.toString());
			
			try
			{
				// Connections from initializeDBConnection have auto-commit on, so each update
				// commits by itself; a failed update is printed and the loop goes on.
				ps.executeUpdate();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
