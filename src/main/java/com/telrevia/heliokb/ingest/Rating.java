package com.telrevia.heliokb.ingest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The ratings users gave one event (voevents_ratings) and their average.
 */
public class Rating {
	private int eventId;
	private Connection conn;
	private int numRatings;
	private double rating;

	public Rating(int eventId, Connection conn) throws SQLException {
		this.eventId = eventId;
		this.conn = conn;
		load();
	}

	private void load() throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select count(*), avg(rating) from voevents_ratings where event_id = ?");
		ps.setInt(1, eventId);
		ResultSet rs = ps.executeQuery();
		rs.next();
		numRatings = rs.getInt(1);
		rating = rs.getDouble(2);
		rs.close();
		ps.close();
	}

	/**
	 * Adds the user's rating; with updateEvent the event's importance and its number of ratings
	 * in voevents_general become the new average and count.
	 */
	public void addRating(String username, double value, boolean updateEvent) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("insert into voevents_ratings (event_id, username, rating, time) values (?, ?, ?, now())");
		ps.setInt(1, eventId);
		ps.setString(2, username);
		ps.setDouble(3, value);
		ps.executeUpdate();
		ps.close();
		load();
		if (updateEvent) {
			ps = conn.prepareStatement("update voevents_general set event_importance = ?, event_importance_num_ratings = ? where event_id = ?");
			ps.setDouble(1, rating);
			ps.setInt(2, numRatings);
			ps.setInt(3, eventId);
			ps.executeUpdate();
			ps.close();
		}
	}

	public int getNumRatings() {
		return numRatings;
	}

	public double getRating() {
		return rating;
	}
}
