package com.telrevia.hcriris;

import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.RemapSearchVals;
import com.telrevia.javacoord.RotXYApprox;
import com.telrevia.javacoord.RotateAnswer;
import com.telrevia.solarb.HCRConsts;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import math.geom2d.Point2D;
import math.geom2d.polygon.Polygons2D;
import math.geom2d.polygon.SimplePolygon2D;

/**
 * The correlation edges of the HCR: pairs of HCR events that overlap in time and on the Sun
 * (overlap_obs, both directions) and HER events that overlap an HCR event (overlap_her_obs). An
 * edge keeps, for each side, the share of that side's duration and area that the overlap covers,
 * and scores score_alpha = (larger time share) * (larger area share). Events are taken once their
 * hpc_geom is written (HEREventTransfer.doHCRGeometry) and are marked hcr_crosschecked /
 * her_overlap_checked when done; HCRConsts.markRedoGeomEtc clears both to have them redone.
 */
public class EdgeTable {

	public static final String HCR_PAIRS_Q = "select o.\"eventKey\", o.\"eventId\", o.instrument, e.\"eventId\", e.instrument, "
			+ "extract(epoch from (least(e.\"stopTime\", o.\"stopTime\") - greatest(e.\"startTime\", o.\"startTime\"))), "
			+ "extract(epoch from (e.\"stopTime\" - e.\"startTime\")), extract(epoch from (o.\"stopTime\" - o.\"startTime\")), "
			+ "st_area(st_intersection(e.hpc_geom, o.hpc_geom)), st_area(e.hpc_geom), st_area(o.hpc_geom) "
			+ "from voevents e, voevents o where e.\"eventKey\" = ? and o.\"eventKey\" != e.\"eventKey\" "
			+ "and o.hpc_geom is not null and o.expires is null and o.\"startTime\" <= e.\"stopTime\" "
			+ "and o.\"stopTime\" >= e.\"startTime\" and st_intersects(e.hpc_geom, o.hpc_geom)";

	public static final String HER_OVERLAPS_Q = "select g.event_id, g.kb_archivid, g.event_type, "
			+ "extract(epoch from (least(g.event_endtime, ?::timestamp) - greatest(g.event_starttime, ?::timestamp))), "
			+ "extract(epoch from (g.event_endtime - g.event_starttime)), "
			+ "st_area(st_intersection(g.hpc_geom, st_setsrid(st_geomfromtext(?), st_srid(g.hpc_geom)))), st_area(g.hpc_geom), "
			+ "st_contains(st_setsrid(st_geomfromtext(?), st_srid(g.hpc_geom)), g.hpc_coord), "
			+ "st_contains(g.hpc_geom, st_setsrid(st_geomfromtext(?), st_srid(g.hpc_geom))) "
			+ "from voevents_general g where g.active = true and g.event_expires is null and g.hpc_geom is not null "
			+ "and g.event_starttime <= ?::timestamp and g.event_endtime >= ?::timestamp "
			+ "and st_intersects(g.hpc_geom, st_setsrid(st_geomfromtext(?), st_srid(g.hpc_geom)))";

	public EdgeTable() {
		HCRConsts.initDateFormats();
	}

	/**
	 * Start box of an event row of voevents (xCen/yCen/xFov/yFov, turned by roll_angle), the
	 * raster box inside it for IRIS (raster_fovx/y), and both rotated to the stop time when the
	 * event tracks solar rotation. Null for an event without a field of view.
	 */
	public static Spacetime getSTS(ResultSet rs) throws SQLException, ParseException {
		HCRConsts.initDateFormats();
		double xFov = rs.getDouble("xFov");
		double yFov = rs.getDouble("yFov");
		if (xFov <= 0 || yFov <= 0) {
			return null;
		}
		Spacetime sts = new Spacetime();
		sts.ekey = rs.getInt("eventKey");
		sts.eventId = rs.getString("eventId");
		sts.instrument = rs.getString("instrument");
		sts.start = HCRConsts.timeFormatDB.parse(rs.getString("startTime"));
		sts.stop = HCRConsts.timeFormatDB.parse(rs.getString("stopTime"));
		Point2D center = new Point2D(rs.getDouble("xCen"), rs.getDouble("yCen"));
		double roll = Math.toRadians(rs.getDouble("roll_angle"));
		sts.boundbox = Polygons2D.createOrientedRectangle(center, xFov, yFov, roll);
		if ("IRIS".equals(sts.instrument) && rs.getDouble("raster_fovx") > 0 && rs.getDouble("raster_fovy") > 0) {
			sts.boundboxInner = Polygons2D.createOrientedRectangle(center, rs.getDouble("raster_fovx"), rs.getDouble("raster_fovy"), roll);
		}
		if (rs.getBoolean("rotation_tracking") && sts.stop.after(sts.start)) {
			sts.srtBoundbox = rotateBox(sts.boundbox, sts.start, sts.stop, sts.eventId);
			if (sts.boundboxInner != null) {
				sts.srtBoundboxInner = rotateBox(sts.boundboxInner, sts.start, sts.stop, sts.eventId);
			}
		}
		return sts;
	}

	private static SimplePolygon2D rotateBox(SimplePolygon2D box, Date start, Date stop, String log) throws SQLException, ParseException {
		SimplePolygon2D retval = new SimplePolygon2D();
		for (int i = 0; i < box.vertexNumber(); i++) {
			RotateAnswer ra = RotXYApprox.rotate(box.vertex(i).getX(), box.vertex(i).getY(), start, stop, log);
			retval.addVertex(new Point2D(ra.xy[0], ra.xy[1]));
		}
		return retval;
	}

	/**
	 * XRT's event field of view is not where it looked; the box spanning its groups (groups_new,
	 * leaving out full-disk ones) is used instead. Null when the event has no such group.
	 */
	public static Spacetime getSTS_XRTFovFix(Spacetime candidate, Connection c) throws SQLException {
		PreparedStatement ps = c.prepareStatement("select min(xcen - fovx / 2), max(xcen + fovx / 2), min(ycen - fovy / 2), max(ycen + fovy / 2) "
				+ "from groups_new where event_key = ? and xcen is not null and ycen is not null and fovx < 1000 and fovy < 1000");
		ps.setInt(1, candidate.ekey);
		ResultSet rs = ps.executeQuery();
		rs.next();
		rs.getDouble(1);
		if (rs.wasNull()) {
			rs.close();
			ps.close();
			return null;
		}
		candidate.boundbox = Polygons2D.createRectangle(rs.getDouble(1), rs.getDouble(3), rs.getDouble(2), rs.getDouble(4));
		candidate.srtBoundbox = null;
		rs.close();
		ps.close();
		return candidate;
	}

	/**
	 * Share of a side covered by the overlap; a side of zero length or area lies wholly in it.
	 */
	public static double share(double both, double whole) {
		if (whole <= 0) {
			return 1.0;
		}
		return Math.min(1.0, Math.max(0.0, both / whole));
	}

	/**
	 * HCR-HCR edges of every event not cross-checked yet: its old edges go, and one row each way
	 * is written for each overlapping event.
	 */
	public void doAllHCRHCRCorrelations() throws SQLException {
		Connection c = HCRConsts.connectHCR();
		ResultSet rs = c.createStatement().executeQuery("select \"eventKey\" from voevents where hcr_crosschecked is not true "
				+ "and hpc_geom is not null and expires is null order by \"eventKey\"");
		List<Integer> todo = new ArrayList<Integer>();
		while (rs.next()) {
			todo.add(rs.getInt(1));
		}
		rs.close();
		System.out.println(todo.size() + " HCR events to cross-check");

		PreparedStatement pairs = c.prepareStatement(HCR_PAIRS_Q);
		PreparedStatement deletor = c.prepareStatement("delete from overlap_obs where eventkey_1 = ? or eventkey_2 = ?");
		PreparedStatement writer = c.prepareStatement("insert into overlap_obs (eventkey_1, eventkey_2, ivorn_1, ivorn_2, instrument_1, instrument_2, "
				+ "score_alpha, t_overlap_1, t_overlap_2, sp_overlap_1, sp_overlap_2) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		PreparedStatement marker = c.prepareStatement("update voevents set hcr_crosschecked = true where \"eventKey\" = ?");
		int numEdges = 0;
		for (int ekey : todo) {
			try {
				deletor.setInt(1, ekey);
				deletor.setInt(2, ekey);
				deletor.executeUpdate();
				pairs.setInt(1, ekey);
				rs = pairs.executeQuery();
				while (rs.next()) {
					double t1 = share(rs.getDouble(6), rs.getDouble(7));
					double t2 = share(rs.getDouble(6), rs.getDouble(8));
					double sp1 = share(rs.getDouble(9), rs.getDouble(10));
					double sp2 = share(rs.getDouble(9), rs.getDouble(11));
					double score = Math.max(t1, t2) * Math.max(sp1, sp2);
					// one row from each side, so either event finds the other as eventkey_2
					writeEdge(writer, ekey, rs.getInt(1), rs.getString(4), rs.getString(2), rs.getString(5), rs.getString(3), score, t1, t2, sp1, sp2);
					writeEdge(writer, rs.getInt(1), ekey, rs.getString(2), rs.getString(4), rs.getString(3), rs.getString(5), score, t2, t1, sp2, sp1);
					numEdges++;
				}
				rs.close();
				marker.setInt(1, ekey);
				marker.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("error cross-checking event " + ekey);
			}
		}
		System.out.println("wrote " + numEdges + " HCR-HCR edges");
		c.close();
	}

	private void writeEdge(PreparedStatement writer, int key1, int key2, String ivorn1, String ivorn2, String inst1, String inst2,
			double score, double t1, double t2, double sp1, double sp2) throws SQLException {
		writer.setInt(1, key1);
		writer.setInt(2, key2);
		writer.setString(3, ivorn1);
		writer.setString(4, ivorn2);
		writer.setString(5, inst1);
		writer.setString(6, inst2);
		writer.setDouble(7, score);
		writer.setDouble(8, t1);
		writer.setDouble(9, t2);
		writer.setDouble(10, sp1);
		writer.setDouble(11, sp2);
		writer.executeUpdate();
	}

	/**
	 * HER-HCR edges of every HCR event not checked against the HER yet, with the HER event types
	 * seen over it: her_events_geom_basic (any overlap), her_events_geom_onecenter (one event's
	 * centre inside the other's outline), her_events_geom_bothcenter (both). The overlap score sum
	 * of each HER event touched is brought up to date.
	 */
	public void doHERHCRCorrelations() throws SQLException, IOException {
		Connection c = HCRConsts.connectHCR();
		Connection her = Constants.initializeDBConnection();
		ResultSet rs = c.createStatement().executeQuery("select \"eventKey\", \"eventId\", instrument, \"startTime\", \"stopTime\", "
				+ "extract(epoch from (\"stopTime\" - \"startTime\")), st_astext(hpc_geom), st_area(hpc_geom), st_astext(st_centroid(hpc_geom)) "
				+ "from voevents where her_overlap_checked is not true and hpc_geom is not null and expires is null order by \"eventKey\"");
		PreparedStatement herFind = her.prepareStatement(HER_OVERLAPS_Q);
		PreparedStatement oldEdges = c.prepareStatement("select id_her from overlap_her_obs where eventkey_hcr = ?");
		PreparedStatement deletor = c.prepareStatement("delete from overlap_her_obs where eventkey_hcr = ?");
		PreparedStatement writer = c.prepareStatement("insert into overlap_her_obs (id_her, eventkey_hcr, ivorn_her, ivorn_hcr, event_type_her, "
				+ "instrument_hcr, score_alpha) values (?, ?, ?, ?, ?, ?, ?)");
		PreparedStatement marker = c.prepareStatement("update voevents set her_overlap_checked = true, her_events_geom_basic = ?, "
				+ "her_events_geom_onecenter = ?, her_events_geom_bothcenter = ? where \"eventKey\" = ?");
		TreeSet<Integer> herKeysTouched = new TreeSet<Integer>();
		int numEvents = 0;
		int numEdges = 0;
		while (rs.next()) {
			int ekey = rs.getInt(1);
			try {
				// the HER events losing an edge need their sums redone too
				oldEdges.setInt(1, ekey);
				ResultSet rsOld = oldEdges.executeQuery();
				while (rsOld.next()) {
					herKeysTouched.add(rsOld.getInt(1));
				}
				rsOld.close();
				deletor.setInt(1, ekey);
				deletor.executeUpdate();
				String geom = rs.getString(7);
				herFind.setString(1, rs.getString(5));
				herFind.setString(2, rs.getString(4));
				herFind.setString(3, geom);
				herFind.setString(4, geom);
				herFind.setString(5, rs.getString(9));
				herFind.setString(6, rs.getString(5));
				herFind.setString(7, rs.getString(4));
				herFind.setString(8, geom);
				TreeSet<String> basic = new TreeSet<String>();
				TreeSet<String> oneCenter = new TreeSet<String>();
				TreeSet<String> bothCenter = new TreeSet<String>();
				ResultSet rsHer = herFind.executeQuery();
				while (rsHer.next()) {
					String type = rsHer.getString(3);
					double tShare = Math.max(share(rsHer.getDouble(4), rs.getDouble(6)), share(rsHer.getDouble(4), rsHer.getDouble(5)));
					double spShare = Math.max(share(rsHer.getDouble(6), rs.getDouble(8)), share(rsHer.getDouble(6), rsHer.getDouble(7)));
					writer.setInt(1, rsHer.getInt(1));
					writer.setInt(2, ekey);
					writer.setString(3, rsHer.getString(2));
					writer.setString(4, rs.getString(2));
					writer.setString(5, type);
					writer.setString(6, rs.getString(3));
					writer.setDouble(7, tShare * spShare);
					writer.executeUpdate();
					herKeysTouched.add(rsHer.getInt(1));
					numEdges++;

					basic.add(type);
					if (rsHer.getBoolean(8) || rsHer.getBoolean(9)) {
						oneCenter.add(type);
					}
					if (rsHer.getBoolean(8) && rsHer.getBoolean(9)) {
						bothCenter.add(type);
					}
				}
				rsHer.close();
				marker.setString(1, String.join(",", basic));
				marker.setString(2, String.join(",", oneCenter));
				marker.setString(3, String.join(",", bothCenter));
				marker.setInt(4, ekey);
				marker.executeUpdate();
				numEvents++;
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("error checking HER overlaps of event " + ekey);
			}
		}
		rs.close();
		for (int herKey : herKeysTouched) {
			RemapSearchVals.updateHerTotOverlapScore(herKey, her);
		}
		System.out.println("checked " + numEvents + " HCR events against the HER, wrote " + numEdges + " edges");
		her.close();
		c.close();
	}
}
