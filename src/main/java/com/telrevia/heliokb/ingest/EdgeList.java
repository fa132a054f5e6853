/*
 * Stores typed, weighted edges between event ids. The constructor caches every edge type name,
 * lowercased, with its id. Each createEdge maps a name through that cache and inserts one row,
 * which the database stamps with its own clock.
 */
package com.telrevia.heliokb.ingest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes edges between events into voevents_edges. The edge type names are read once from
 * voevents_edge_types.
 */
public class EdgeList {
	private Connection conn;
	private Map<String, Integer> typeIds = new HashMap<String, Integer>();

	public EdgeList(Connection conn) throws SQLException {
		this.conn = conn;
		Statement s = conn.createStatement();
		ResultSet rs = s.executeQuery("select id, name from voevents_edge_types");
		while (rs.next())
			typeIds.put(rs.getString(2).toLowerCase(), rs.getInt(1));
		rs.close();
		s.close();
	}

	public void createEdge(String username, int id1, int id2, String type, double strength) throws SQLException {
		// An unknown type name throws before anything is inserted, so no row is written without a
		// type id.
		Integer typeId = typeIds.get(type.toLowerCase());
		if (typeId == null)
			throw new SQLException("Unknown edge type: " + type);
		PreparedStatement ps = conn.prepareStatement(
				"insert into voevents_edges (id1, id2, type, strength, username, time) values (?, ?, ?, ?, ?, now())");
		ps.setInt(1, id1);
		ps.setInt(2, id2);
		ps.setInt(3, typeId);
		ps.setDouble(4, strength);
		ps.setString(5, username);
		ps.executeUpdate();
		ps.close();
	}
}
