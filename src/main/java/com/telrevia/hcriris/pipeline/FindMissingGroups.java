package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import util.ObsDecomp;

/**
 * Compares the groups that exist for each processed IRIS event with the groups
 * expected from the observation's SJI wheel, reports missing and extra groups,
 * and requests coverage redos for events missing their raster group.
 * TODO: make this check not just existence of a group but all columns of a group
 */
public class FindMissingGroups {
	
	/**
	 * Key is eventKey, value are the group names that should exist based on observation content
	 */
	private Map<Integer, List<String>> expectedGroupNames = new TreeMap<Integer, List<String>>();
	
	/**
	 * Set of wheel numbers for each SJI group
	 */
	private Map<String, Set<Integer>> groupNamesToWheels = new TreeMap<String, Set<Integer>>();
	
	/**
	 * key is eventKey, value is processed URL (to get the dir)
	 */
	private Map<Integer, String> pUrls = new TreeMap<Integer, String>();
	
	/**
	 * key is eventKey, value is processed date for logging use
	 */
	private Map<Integer, String> dates = new TreeMap<Integer, String>();
	
	private Statement hcr;
	
	/**
	 * Wheel numbers whose obsids include the 1330 SJI. Wheels 0, 100 and 1100 appear in all four
	 * lists, so an obsid with one of those wheels expects every SJI group.
	 */
	public static final int[] SJI_1330_WHEELS = {0, 100, 200, 300, 500, 900, 1000, 1100, 1200, 1300, 1500};
	
	public static final int[] SJI_1400_WHEELS = {0, 100, 200, 400, 600, 800, 1000, 1100, 1200, 1400, 1600};
	
	public static final int[] SJI_2796_WHEELS = {0, 100, 300, 400, 700, 800, 900, 1100, 1300, 1400, 1700, 1900};
	
	public static final int[] SJI_2832_WHEELS = {0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1800, 1900};
	

	public static void main(String[] args) {
		try {
			FindMissingGroups finder = new FindMissingGroups();
			finder.go();
			finder.countRasterMovies();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Copies the four wheel arrays into sets keyed by wavelength. The keys must equal the group
	 * names read from the groups table, because go compares them as strings.
	 */
	public FindMissingGroups() throws SQLException {
		this.hcr = HCRConsts.connectHCR().createStatement();
		
		this.groupNamesToWheels.put("1330", new TreeSet<Integer>() );
		this.groupNamesToWheels.put("1400", new TreeSet<Integer>() );
		this.groupNamesToWheels.put("2796", new TreeSet<Integer>() );
		this.groupNamesToWheels.put("2832", new TreeSet<Integer>() );
		
		for (int w: SJI_1330_WHEELS) {
			groupNamesToWheels.get("1330").add( w );
		}
		for (int w: SJI_1400_WHEELS) {
			groupNamesToWheels.get("1400").add( w );
		}
		for (int w: SJI_2796_WHEELS) {
			groupNamesToWheels.get("2796").add( w );
		}
		for (int w: SJI_2832_WHEELS) {
			groupNamesToWheels.get("2832").add( w );
		}
		
	}
	
	/**
	 * Obsids outside 3400000000..4200000000 are not decoded and count as having every SJI. An
	 * unknown wave logs an error and returns false.
	 */
	public boolean hasSJI(String wave, long obsid) {
		if (obsid <3400000000L || obsid > 4200000000L) return true;
		int sjiWheel = (int) ObsDecomp.decompObsWheel(2,  obsid );
		if (wave.equals("1330")) return groupNamesToWheels.get("1330").contains(sjiWheel);
		if (wave.equals("1400")) return groupNamesToWheels.get("1400").contains(sjiWheel);
		if (wave.equals("2796")) return groupNamesToWheels.get("2796").contains(sjiWheel);
		if (wave.equals("2832")) return groupNamesToWheels.get("2832").contains(sjiWheel);
		System.err.println("bad call to hasSJI with nonstandard wave: " + wave);
		return false;
	}
	
	/**
	 * Count raster groups with and without a raster movie
	 */
	public void countRasterMovies() throws SQLException {
		System.out.println("running with stop_time < '2016-01-01' ");
		String q = "select count(*) from groups_new where instrument = 'IRIS' and group_name = 'Raster' and url_javascript is null and stop_time < '2016-01-01'";
		ResultSet rs = this.hcr.executeQuery(q);
		// count(*) always yields exactly one row, so a single next() is enough.
		rs.next();
		System.out.println( rs.getInt(1) + " without raster movie");
		rs.close();
		q = "select count(*) from groups_new where instrument = 'IRIS' and group_name = 'Raster' and url_javascript is not null and stop_time < '2016-01-01'";
		rs = this.hcr.executeQuery(q);
		rs.next();
		System.out.println( rs.getInt(1) + " with raster movie");
		rs.close();
	}
	
	/**
	 * Every voevent row is read into expectedGroupNames before any per-event query. The same
	 * Statement runs those later queries, and JDBC keeps only one open ResultSet per Statement.
	 */
	public void go() throws SQLException, ParseException, IOException {
		
		String initQ = "select * from voevents where role = 'utility' and purpose != 'Full Disk Mosaic' and iris_processed = true " +
					"and date > '2016-03-31' and \"startTime\" < '2014-01-01' order by \"startTime\" ";
		
		
		ResultSet rs = this.hcr.executeQuery(initQ);
		int c = 0;
		while (rs.next()) {
			c++;
			if (c % 100 == 0) System.out.println(c);
			
			long obsid = rs.getLong("iris_obsid");

			// Unlike hasSJI, out-of-range obsids are dropped here, so those events are never
			// checked.
			if (obsid < 3400000000L || obsid > 4200000000L) continue;
			int sjiWheel = (int) ObsDecomp.decompObsWheel(2,  obsid );
			
			// Raster is always expected. For example, wheel 1000 adds 1330, 1400 and 2832 but not
			// 2796.
			List<String> groups = new ArrayList<String>();
			groups.add("Raster");
			for (String s: groupNamesToWheels.keySet()) {
				if ( groupNamesToWheels.get(s).contains(sjiWheel)) {
					groups.add(s);
				}
			}
			this.expectedGroupNames.put(rs.getInt("eventKey"), groups);
			this.pUrls.put(rs.getInt("eventKey"), rs.getString("parentUrl"));
			this.dates.put(rs.getInt("eventKey"), rs.getString("date"));
			
		} //end initial rs.next() while
		rs.close();
		// A TreeSet, so a directory shared by several events is queued only once.
		TreeSet<String> redoCovs = new TreeSet<String>(); //directories to redo
		
		int d = 0;
		// TreeMap key order: events are checked by eventKey, not in the startTime order of the
		// query.
		for (int key: expectedGroupNames.keySet()) {
			d++;
			if (d % 100 == 0) System.out.println(d);
			
			Set<String> found = new HashSet<String>();
			String q = "select * from groups where \"eventKey\" = " + key;
			rs = this.hcr.executeQuery(q);
			while (rs.next()) {
				found.add(rs.getString("groupName"));
			}
			rs.close();
			
			HashSet<String> temp = new HashSet<String>(); //expected groups that were not found
			
			temp.addAll(this.expectedGroupNames.get(key));
			temp.removeAll(found);
			if (!temp.isEmpty()) {
				String groupStr = ""; //make pretty list
				for (String t: temp) {
					groupStr = groupStr + t + " ";
				}
				System.out.println("groups " + groupStr + " missing for event " + this.pUrls.get(key) + " made at " + this.dates.get(key));
				String pUrl = this.pUrls.get(key);
				if (pUrl == null) {
					System.out.println("skipping a null, was probably bypassed 20151120_060927_3882010194, pay attention if appears > once");
					continue;
				}
				if (pUrl.contains("20151120_060927_3882010194")) continue;
				String dir = pUrl.substring(pUrl.indexOf("/irisa"));
				dir = dir.substring(0, dir.indexOf("www")); //strip the web part of the path
				// Only a missing Raster group queues a coverage redo; missing SJI groups are only
				// reported.
				if (groupStr.contains("Raster")) {
					redoCovs.add(dir);
				}
				
				
			}
			
			temp.clear();
			temp.addAll(found);
			// Groups present but not expected are printed and never acted on.
			temp.removeAll(this.expectedGroupNames.get(key));
			if (!temp.isEmpty()) {
				String groupStr = ""; //make pretty list
				for (String t: temp) {
					groupStr = groupStr + t + " ";
				}
				System.out.println("groups " + groupStr + " EXTRAS for event " + this.pUrls.get(key));
			}
		}
		
		VOEventCrawler vo = new VOEventCrawler();
		try {
			vo.makeCovRedos(redoCovs, false, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

}
