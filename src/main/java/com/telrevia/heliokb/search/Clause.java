package com.telrevia.heliokb.search;

import com.telrevia.heliokb.util.SQLTypes;
import com.telrevia.heliokb.util.VoeVector;
import com.telrevia.heliokb.util.sync.DBColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A search condition on HER events: either one comparison "column op value" (the value is of
 * the given spec type and is passed as a parameter), or a group of clauses that must all hold.
 */
public class Clause {
	private String col;
	private String op;
	private String value;
	private String sqlType;
	private ArrayList<Clause> children = new ArrayList<Clause>();

	/** An empty group, true until clauses are added. */
	public Clause() {
	}

	public Clause(String col, String op, String value, String sqlType) {
		this.col = col;
		this.op = op;
		this.value = value;
		this.sqlType = sqlType;
	}

	public void add(Clause c) {
		children.add(c);
	}

	private String toSql(ArrayList<Clause> leaves) {
		if (col != null) {
			leaves.add(this);
			return col + " " + op + " " + SQLTypes.preparedStmtFiller(sqlType);
		}
		if (children.isEmpty())
			return "true";
		String sql = "";
		for (Clause c : children)
			sql += (sql.length() > 0 ? " AND " : "") + c.toSql(leaves);
		return "(" + sql + ")";
	}

	private static final String SELECT = "SELECT voevents_general.event_id, event_type, ST_X(hpc_coord), ST_Y(hpc_coord), "
			+ "event_starttime, event_endtime, kb_archivid FROM voevents_general";

	/**
	 * The matching events of one type (joined with the type's table), or of all types for "**".
	 * orderLimit is appended to the query as given ("ORDER BY ... LIMIT ...").
	 */
	public Collection<VoeVector> executeQuery(Connection conn, String orderLimit, String eventType) throws SQLException {
		ArrayList<Clause> leaves = new ArrayList<Clause>();
		String where = toSql(leaves);
		String sql = SELECT;
		boolean oneType = !eventType.equals("**");
		if (oneType)
			sql += " JOIN voevents_" + eventType.toLowerCase() + " USING (event_id) WHERE event_type = ? AND " + where;
		else
			sql += " WHERE " + where;
		PreparedStatement ps = conn.prepareStatement(sql + " " + orderLimit);
		int i = 1;
		if (oneType)
			ps.setString(i++, eventType);
		return run(ps, leaves, i);
	}

	/** The matching events whose type is one of eventTypes. */
	public Collection<VoeVector> executeQuery(Connection conn, String orderLimit, ArrayList eventTypes) throws SQLException {
		ArrayList<Clause> leaves = new ArrayList<Clause>();
		String where = toSql(leaves);
		String in = "";
		for (int j = 0; j < eventTypes.size(); j++)
			in += (j > 0 ? ", " : "") + "?";
		PreparedStatement ps = conn.prepareStatement(SELECT + " WHERE event_type IN (" + in + ") AND " + where + " " + orderLimit);
		int i = 1;
		for (Object t : eventTypes)
			ps.setString(i++, t.toString().toUpperCase());
		return run(ps, leaves, i);
	}

	private static Collection<VoeVector> run(PreparedStatement ps, ArrayList<Clause> leaves, int i) throws SQLException {
		try {
			for (Clause c : leaves)
				SQLTypes.populatePreparedStatement(ps, i++, new DBColumn(c.col, c.sqlType), c.value);
			ArrayList<VoeVector> res = new ArrayList<VoeVector>();
			ResultSet rs = ps.executeQuery();
			try {
				while (rs.next())
					res.add(new VoeVector(rs.getInt(1), rs.getString(2), rs.getDouble(3), rs.getDouble(4), rs.getTimestamp(5),
							rs.getTimestamp(6), rs.getString(7)));
			} finally {
				rs.close();
			}
			return res;
		} finally {
			ps.close();
		}
	}
}
