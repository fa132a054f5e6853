package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The datalinked obs whose Phil (PS) raster movies predate the current raster movie version, for
 * VOEventCrawler to recheck.
 */
public class GenerateVOCForPhilOldRasters {

	// PS raster movies made before this are old (as in VOEventCrawler.tryCheckPSMovComplete)
	public static final String OLD_PHIL_THRESH = "20200311_000000";

	public static List<String> getObsshorts() throws SQLException, ParseException {
		HCRConsts.initDateFormats();
		Date thresh = HCRConsts.irisObsdirFormat.parse(OLD_PHIL_THRESH);
		List<String> obsshorts = new ArrayList<String>();
		try (Connection conn = HCRConsts.connectHCR();
				PreparedStatement ps = conn.prepareStatement("select iris_obsshort from voevents " +
				"where iris_datalinked = true and ps_raster_date is not null and ps_raster_date < ? order by iris_obsshort")) {
			ps.setTimestamp(1, new java.sql.Timestamp(thresh.getTime()));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (rs.getString(1) != null) {
						obsshorts.add(rs.getString(1));
					}
				}
			}
		}
		System.out.println("got " + obsshorts.size() + " obs with old Phil raster movies");
		return obsshorts;
	}

}
