package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Gives each IRIS observation the timeline links (timeline_tim_url, timeline_gif_url) of the
 * planning event it cites, where it has none yet.
 */
public class LinkToTimeline {

	public static final String LINK_Q = "update voevents o set timeline_tim_url = p.timeline_tim_url, "
			+ "timeline_gif_url = p.timeline_gif_url from citations c, voevents p "
			+ "where c.\"eventKey\" = o.\"eventKey\" and c.\"citedVOEventId\" = p.\"eventId\" "
			+ "and o.instrument = 'IRIS' and o.role = 'utility' and o.timeline_tim_url is null "
			+ "and p.role = 'prediction' and p.timeline_tim_url is not null";

	public void run() throws SQLException {
		Connection c = HCRConsts.connectHCR();
		try {
			Statement hcr = c.createStatement();
			try {
				int num = hcr.executeUpdate(LINK_Q);
				System.out.println("linked " + num + " IRIS observations to their timelines");
			} finally {
				hcr.close();
			}
		} finally {
			c.close();
		}
	}
}
