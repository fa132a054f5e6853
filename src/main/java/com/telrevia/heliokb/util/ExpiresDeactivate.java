/*
 * Marks expired events inactive: one connection reads the ids of active events whose expiry is in
 * the past, newest first, and is closed; a second connection then updates them one by one.
 */
package com.telrevia.heliokb.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Deactivates active events whose expiry time has passed.
 */
public class ExpiresDeactivate {

	public static void main(String[] args) throws SQLException, IOException {
		
		String query = "select event_id from voevents_general where active = true and event_expires is not null and event_expires < now() order by event_id desc";
		Connection readConn = Constants.initializeDBConnection();
		Statement s = readConn.createStatement();
		List<Integer> events = new ArrayList<Integer>();
		ResultSet rs = s.executeQuery(query);
		while(rs.next()){
			events.add(rs.getInt(1));
		}
		rs.close();
		s.close();
		readConn.close();
		
		System.out.println("found "+events.size()+" matching");
		
		Connection updateConn = Constants.initializeDBConnection();
		// One prepared statement is reused, with only the id rebound for each event.
		PreparedStatement ps = updateConn.prepareStatement("update voevents_general set active = false where event_id = ?");
		int done = 0;
		for(int key:events){
			try{
				System.out.println("trying event id "+key);
				ps.setInt(1, key);
				ps.executeUpdate();
				done++;
				// done counts only successful updates, so the progress line reports successes.
				if(done % 500 == 0){
					System.out.println("done "+done);
				}
				
			}catch(SQLException e){
				// A failed update is printed and skipped, so the remaining events are still
				// processed.
				e.printStackTrace();
			}
		}
		ps.close();
		updateConn.close();
		
	}

}
