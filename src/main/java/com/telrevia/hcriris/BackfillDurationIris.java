/*
 * The work runs as one pass over a single connection. First one update copies observation times
 * into groups that lack them. Then a query gathers each event's CADPL_AV values, and one update
 * per event writes them. Only events whose cadences are still null are read, so a rerun skips
 * events already filled. Values that fail to parse are reported and left out.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Fills what IrisDBUpdater may have left out of processed IRIS observations: the start and stop
 * time of their groups (groups_new) from the observation's own, and the observation's cadences,
 * minCadence and maxCadence from its groups' planned average cadences (CADPL_AV params).
 */
public class BackfillDurationIris {

	public static final String TIMES_Q = "update groups_new g set start_time = v.\"startTime\", stop_time = v.\"stopTime\" "
			+ "from voevents v where g.event_key = v.\"eventKey\" and v.instrument = 'IRIS' and v.role = 'utility' "
			+ "and v.iris_processed = true and (g.start_time is null or g.stop_time is null)";

	/**
	 * Rows come in paramId order, which is the order the values are joined into cadences.
	 */
	public static final String CADENCE_Q = "select v.\"eventKey\", p.\"paramValue\" from voevents v, params p "
			+ "where p.\"eventKey\" = v.\"eventKey\" and p.\"paramName\" = 'CADPL_AV' and v.instrument = 'IRIS' "
			+ "and v.role = 'utility' and v.iris_processed = true and v.cadences is null order by p.\"paramId\"";

	public static void main(String[] args) throws SQLException {
		Connection c = HCRConsts.connectHCR();
		Statement hcr = c.createStatement();
		int numTimes = hcr.executeUpdate(TIMES_Q);
		System.out.println("set start/stop of " + numTimes + " IRIS groups");

		// Keyed by eventKey, so events are written in ascending key order.
		TreeMap<Integer, List<Double>> cadences = new TreeMap<Integer, List<Double>>();
		ResultSet rs = hcr.executeQuery(CADENCE_Q);
		while (rs.next()) {
			try {
				double cad = Double.parseDouble(rs.getString(2));
				if (!cadences.containsKey(rs.getInt(1)))
					cadences.put(rs.getInt(1), new ArrayList<Double>());
				cadences.get(rs.getInt(1)).add(cad);
			} catch (Exception e) {
				// A null or non-numeric value ends up here, and the event keeps its other values.
				System.err.println("bad cadence " + rs.getString(2) + " for event " + rs.getInt(1));
			}
		}
		rs.close();

		PreparedStatement writer = c.prepareStatement("update voevents set cadences = ?, \"minCadence\" = ?, \"maxCadence\" = ? where \"eventKey\" = ?");
		for (int key : cadences.keySet()) {
			double min = Double.MAX_VALUE;
			// The start is -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
			// double.
			double max = -Double.MAX_VALUE;
			String all = "";
			for (double cad : cadences.get(key)) {
				min = Math.min(min, cad);
				max = Math.max(max, cad);
				all += "," + cad;
			}
			// Drops the leading comma, so values 2.0 and 5.5 give ",2.0,5.5" and then "2.0,5.5",
			// with min 2.0 and max 5.5.
			writer.setString(1, all.replaceFirst(",", ""));
			writer.setDouble(2, min);
			writer.setDouble(3, max);
			writer.setInt(4, key);
			writer.executeUpdate();
		}
		System.out.println("set cadences of " + cadences.size() + " IRIS events");
		writer.close();
		hcr.close();
		c.close();
	}
}
