/*
 * Finds utility voevents rows for AIA or HMI that have no obsTitle and a goal after MIN_JOBID,
 * parses each goal as a request, and sets obsTitle to its scrubbed DESCRIPTION. All rows are read
 * into a list first, then the result set is closed and one prepared update runs per pair. A
 * failing update is printed and the loop moves on, and the connection is closed in a finally
 * block.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;
import com.telrevia.heliokb.util.migrate.SSWRequestStruct;
import com.telrevia.solarb.HCRConsts;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * obsTitle is null for lots of AIA/HMI utility (cutout) jobs.
 * Read the description from each request and set obsTitle to the
 * scrubbed description.
 *
 */
public class AddObstitleSSWCutoutHCR {

	/**
	 * The query compares this to goal as text, not as a number, so jobids with a different digit
	 * count may not sort as their numbers would.
	 */
	public static final String MIN_JOBID = "ssw_service_100301";
	
	public static void main(String[] args) {
		try {
			go();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void go() throws SQLException, IOException {
		Connection conn = HCRConsts.connectHCR();
		try {
		
		
		Statement hcr = conn.createStatement();
		
		String q = "select goal, purpose, \"eventId\" from voevents " + 
				" where role = 'utility' and (instrument ilike '%AIA%' or instrument ilike '%HMI%') and \"obsTitle\" IS NULL and " + 
				"goal > '" + MIN_JOBID + "' order by goal";

		ResultSet rs = hcr.executeQuery(q);
		
		int numNullTitles = 0;
		List<String[]> updates = new ArrayList<String[]>();
		
		while (rs.next()) {
			String goal = rs.getString("goal");
			
			if (goal != null) {
				// This counts every row with a goal, including those that turn out to have no
				// DESCRIPTION.
				numNullTitles++;
				SSWRequestStruct req = GenUtil.parseRequestContents(goal);
				
				if (req != null) {
					
					String desc = req.allValsUnescaped.get("DESCRIPTION");
					
					if (desc != null) {
						
						String descClean = GenUtil.sqlScrub(desc);
						
						System.out.println("got desc from jobid " + goal + ": " + desc);
						
						if (!descClean.equals(desc)) {
							System.out.println("had to scrub to " + descClean);
						}
						
						// Each pair is {obsTitle, eventId}, the same order as the update's two
						// parameters.
						updates.add(new String[] { descClean, rs.getString("eventId") });
					}
				}
				
			}
		}
		
		// No update runs until the select's result set and statement are closed.
		rs.close();
		hcr.close();

		System.out.println("checked " + numNullTitles + " for descriptions and found " + updates.size() + " to run");
		PreparedStatement update = conn.prepareStatement(
				"update voevents set \"obsTitle\" = ? where \"eventId\" = ?");
		for (String[] u : updates) {
			// The try is per row, so one bad row does not stop the remaining updates.
			try {
				System.out.println("update voevents set \"obsTitle\" = '" + u[0]
						+ "' where \"eventId\" = '" + u[1] + "'");
				update.setString(1, u[0]);
				update.setString(2, u[1]);
				update.executeUpdate();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		update.close();
		} finally {
			conn.close();
		}

		
	}
	
}
