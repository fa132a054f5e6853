/*
 * Copies a roll angle from a cited planning event onto an IRIS event that lacks one. A select
 * joins the event through citations to a cited event holding a roll, and an update writes it only
 * when that select returns a row.
 */
package com.telrevia.hcriris.pipeline;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Fills the roll angle of an IRIS event that has none from the planning event it cites.
 */
public class RollFixer {

	public static void fixOneEvent(int evKey, Statement hcr) throws SQLException {
		PreparedStatement ps = hcr.getConnection().prepareStatement("select p.roll_angle from voevents e, citations c, voevents p " +
				"where e.\"eventKey\" = ? and e.roll_angle is null and c.\"eventKey\" = e.\"eventKey\" " +
				"and p.\"eventId\" = c.\"citedVOEventId\" and p.roll_angle is not null");
		ps.setInt(1, evKey);
		ResultSet rs = ps.executeQuery();
		// No row means the event already has a roll, cites nothing, or cites only events without
		// one; nothing is written then.
		if(!rs.next()) {
			rs.close();
			ps.close();
			return;
		}
		// When several cited events hold rolls, the first row returned is used, since the query
		// sets no order.
		double roll = rs.getDouble(1);
		rs.close();
		ps.close();
		System.out.println("setting roll angle " + roll + " from planning event for event key " + evKey);
		ps = hcr.getConnection().prepareStatement("update voevents set roll_angle = ? where \"eventKey\" = ?");
		ps.setDouble(1, roll);
		ps.setInt(2, evKey);
		ps.executeUpdate();
		ps.close();
	}

}
