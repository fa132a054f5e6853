/*
 * Fills the search_* columns of voevents_general by passing source values through value maps read
 * from text files, and also backfills hpc_radius and sum_overlap_scores. main first applies fixed
 * channel values, then fills parents of type-9 edges from their children's combined values, then
 * sweeps event_id downward in windows of BATCH_SIZE until MIN_ID, mapping each row's own value.
 * Each pass opens its own database connection. Unmappable values gather in the static errs set and
 * updates in totalUpdates; on a matching host the errors are written to a file and mailed.
 */
package com.telrevia.heliokb.util;

import com.telrevia.GenUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

public class RemapSearchVals {
		
	public static final int BATCH_SIZE = 5000;
	public static final int MIN_ID = 11630798;
	public static final String NIL = "nil";
	public static final String MAPFOLDER = "/home/hekuser/HERCondenseMappings/";

	/**
	 * Distinct error messages across all columns and windows; processErr uses it to report each
	 * value once per run.
	 */
	public static HashSet<String> errs = new HashSet<String>();
	public static int totalUpdates = 0;
	
	
	public static void updateHerTotOverlapScore(final int herKey, Connection useme) throws SQLException{
		// An id with no overlap rows still gets one row from sum(), holding NULL, which getDouble
		// reads as 0.0, so 0 is stored.
		String q = "select sum(score_alpha) from overlap_her_obs where id_her = " + herKey;
		Statement s = useme.createStatement();
		ResultSet rs = s.executeQuery(q);
		String u = "update voevents_general set sum_overlap_scores = 0 where event_id = " + herKey;
		if (rs.next())
			u = "update voevents_general set sum_overlap_scores = " +
					rs.getDouble(1) + "  where event_id = " + herKey;
		rs.close();
		s.executeUpdate(u);
		s.close(); 
	}
	
	//maps each voevents_general source column to the search column filled from it;
	//a column-specific mapping file in MAPFOLDER overrides the general mapping
	public static void main(String[] args) throws IOException, SQLException{
		HashMap<String, String> origToRemapCols = new HashMap<String,String>();
		origToRemapCols.put("frm_name", "search_frm_name");
		origToRemapCols.put("obs_instrument", "search_instrument");
		origToRemapCols.put("obs_channelid", "search_channelid");
		origToRemapCols.put("obs_observatory", "search_observatory");
		HashMap<String, String> genValueMap = readMapFile(MAPFOLDER + "GeneralMapping.txt");
		
	
		
		// Fixed channel values run first, so rows they fill are no longer null and the mapped
		// passes below skip them.
		try{doStaticRemaps();}catch (SQLException e){e.printStackTrace();}
		for (String c : origToRemapCols.keySet()){
			try{
				processPairingMeta(c, origToRemapCols.get(c), genValueMap);
			}catch (SQLException e){
				e.printStackTrace();
			}
		}
		
		// Each pass covers event_id from counter-BATCH_SIZE to counter inclusive, e.g. 20000 then
		// 15000, so edge ids are visited twice; the is-null filters skip rows the first visit
		// filled.
		int counter = getMaxEventId();
		while (counter >= MIN_ID){
			System.out.println("starting from " + counter);
			for (String c : origToRemapCols.keySet()){
				// Only channel ids are split on commas before mapping; other columns map as whole
				// strings.
				boolean split = c.equals("obs_channelid");
				try{
					processPairingNonMeta(c, origToRemapCols.get(c), genValueMap, split, counter);
				}catch (SQLException e){
					e.printStackTrace();
				}
			}
			counter-= BATCH_SIZE;
		}
		
		System.out.println("Remapped total of " + totalUpdates + " values");
		
		// The error file and mail are produced only when the local host name contains the given
		// fragment; elsewhere errors reach stderr only.
		String host = InetAddress.getLocalHost().getHostName();
		if (host.contains("cronhost.example")){
			File errDump = new File("/Users/hekuser/DesktopCron/RemapSearchErrors.txt");
			BufferedWriter write = new BufferedWriter(new FileWriter(errDump));
			for (String e : errs){
				write.write(e + "\n");
			}
			// The file is written even when errs is empty; the fix hints and the mail follow only
			// when there are errors.
			if (errs.size() > 0){
				write.write("fix via:\n");
				write.write("emacs /Users/hekuser/workspace/HEK/currentSchemas/GeneralMapping.txt");
				write.write("then BuildScript");
			}
			write.close();
			if (errs.size() > 0){
				GenUtil.sendmail("RemapSearchVals Error",errDump,"hek-admin@mail.example");
			}
		}
		
	}

	private static int getMaxEventId() throws IOException, SQLException{
		Connection c = Constants.initializeDBConnection();
		// The highest id is the upper end of main's first window.
		ResultSet rs = c.createStatement().executeQuery("select max(event_id) from voevents_general");
		rs.next();
		int val = rs.getInt(1);
		rs.close(); c.close();
		return val;
	}
	
	private static HashMap<String,String> readMapFile(String filename) throws IOException{
		HashMap<String, String> valueMap = new HashMap<String,String>();
		BufferedReader read = new BufferedReader(new FileReader(filename));
		String line;
		while ((line = read.readLine()) != null){
			if (line.startsWith("#") || line.length() < 4)
				continue;
			// A line such as "eit --- EIT" splits into key eit and value EIT after trimming;
			// without exactly one separator it falls back to GenUtil.whitespaceSplit, and anything
			// not giving two parts is skipped.
			String[] parts = line.split("---");
			if (parts.length != 2){
				parts = GenUtil.whitespaceSplit(line);
			}
			if (parts.length != 2){
				System.err.println("skipping malformed line: " + line);
				continue;
			}
			// A repeated key keeps the value from its last line.
			valueMap.put(parts[0].trim(), parts[1].trim());
		}
		read.close();
		return valueMap;
	}
	
	private static void doStaticRemaps() throws SQLException, IOException{
		Connection c = Constants.initializeDBConnection();
		try{
		// One statement is reused with three parameter pairs and only touches rows whose
		// search_channelid is still null.
		PreparedStatement ps = c.prepareStatement("update voevents_general set search_channelid = ? " +
				"where frm_name = 'SSW Latest Events' and search_channelid is null and obs_instrument = ?");
		ps.setString(1,"131,171,193,211,304");
		ps.setString(2, "AIA");ps.executeUpdate();
		ps.setString(1, "193");
		ps.setString(2, "EIT");ps.executeUpdate();
		ps.setString(1, NIL);
		ps.setString(2, "SECCHI");ps.executeUpdate();
		ps.close();
		}finally{ c.close(); }
	}
	
	
	public static void processPairingMeta(String origCol, String destCol, 
			Map<String, String> mappings) throws SQLException, IOException{
		Map<String, String> mappingUse = mappings;
		// A file named after the source column, when present, replaces the general map entirely
		// rather than adding to it.
		String specMapFile = MAPFOLDER + origCol.toLowerCase() + "_mapping.txt";
		File test= new File(specMapFile);
		if (test.exists()){
			System.out.println ("override with " + specMapFile);
			mappingUse = readMapFile(specMapFile);
		}
		System.out.println("doing meta for " + origCol + " -  " + destCol);		
		Connection c = Constants.initializeDBConnection();
		Statement s = c.createStatement();
		// Parents are the id2 side of type-9 edges still lacking a destination value; their
		// children, the id1 side, are fetched per parent below.
		ResultSet rs = s.executeQuery("select event_id, kb_archivid from voevents_general where " +
				destCol + " is null and event_id in (select id2 from voevents_edges where type = 9 )");
	
		PreparedStatement writer = c.prepareStatement("update voevents_general set " + destCol +
				" = ? where event_id = ?");
		PreparedStatement childFetch = c.prepareStatement("select " + origCol +" from voevents_general " +
				"where event_id in (select id1 from voevents_edges where type = 9 and id2 = ?)");
		while (rs.next()){
			// A TreeSet drops duplicate child values and sorts them, so children B, A, A yield the
			// stable order A, B.
			TreeSet<String> childValues = new TreeSet<String>();
			int parentId = rs.getInt("event_id");
			childFetch.setInt(1, parentId);
			ResultSet rs2 = childFetch.executeQuery();
			boolean nullChild = false;
			while (rs2.next()){
				String cv = rs2.getString(1);
				if (cv == null) nullChild = true; else childValues.add(cv);
			}
			rs2.close(); //gather the values
			// A single null child leaves the parent unwritten.
			if (nullChild){
				System.err.println("undigestible for " + rs.getString("kb_archivid")+ ": null child value");
				continue;
			}
			
			boolean badVal=false;
			String value = "";
			for (String v : childValues){
				String newV = mapGet(mappingUse, v);
				if (newV == null){
					System.err.println("unmappable in " + childValues);
					badVal = true;
				}
				// Mapped values are joined in the sorted order of their source values, each with a
				// leading comma removed afterwards.
				value = value + "," + newV;
			}
			value = value.substring(1); //chop off leading ,
			
			// A result containing a comma is rejected, except for the channel column and the exact
			// value AIA,HMI.
			boolean valid = !value.contains(",");
			if (destCol.equalsIgnoreCase("search_channelid"))
				valid = true;
			if (value.equals("AIA,HMI")) valid = true;
			
			if (valid && !badVal){
				writer.setString(1, value);
				writer.setInt(2, parentId);
				writer.executeUpdate();
				totalUpdates+=1;
			}else{
				System.err.println("undigestible for " + rs.getString("kb_archivid")+ ": " + value);
			}
		}
		rs.close();
		s.close();
		c.close();
		
	}
	
	/**
	 * Recomputes sum_overlap_scores for each distinct id_her above a fixed threshold on one shared
	 * connection, printing progress every 100 ids.
	 */
	public static void doAllSumOverlapsExisting() throws IOException, SQLException{
		Connection c = Constants.initializeDBConnection();
		int counter = 0;
		Statement her = c.createStatement();
		ResultSet rs = her.executeQuery("select distinct id_her from overlap_her_obs where id_her > 6840000");
		while (rs.next()){
			updateHerTotOverlapScore(rs.getInt(1), c);
			counter+=1;
			if (counter %100 == 0)
				System.out.println(counter);
		}
		rs.close(); her.close(); c.close();
	}
	
	public static void processPairingNonMeta(String origCol, String destCol, 
			Map<String, String> mappings, boolean commaSplit, int endId) throws SQLException, IOException{		
		Connection c = Constants.initializeDBConnection();
		try{
		PreparedStatement ps = c.prepareStatement("update voevents_general set " + destCol +
				" = ? where event_id = ?");
		
		// Rows in the window without hpc_radius get the distance of hpc_coord from the origin,
		// e.g. (3, 4) gives 5.
		PreparedStatement radius = c.prepareStatement("update voevents_general set hpc_radius = ? where event_id = ?");
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery("select event_id, st_x(hpc_coord), st_y(hpc_coord) from voevents_general where " +
			"hpc_radius is null and event_id >= " + (endId-BATCH_SIZE) + " and event_id <= " + endId);
		while (rs.next()){
			radius.setInt(2, rs.getInt("event_id"));
			double r2 = rs.getDouble(2)*rs.getDouble(2) + rs.getDouble(3)*rs.getDouble(3);
			radius.setDouble(1, Math.sqrt(r2));
			radius.executeUpdate();
		}
		rs.close();
		// Rows in the window lacking an overlap score get 0.
		s.executeUpdate("update voevents_general set sum_overlap_scores = 0 where sum_overlap_scores is null " +
				"and event_id >= " + (endId-BATCH_SIZE) + " and event_id <= " + endId);
		
		Map<String, String> mappingUse = mappings;
		String specMapFile = MAPFOLDER + origCol.toLowerCase() + "_mapping.txt";
		File test= new File(specMapFile);
		if (test.exists()){
			mappingUse = readMapFile(specMapFile);
		}
		// Only rows whose destination is still null are mapped, so reruns skip values already
		// filled.
		rs= s.executeQuery("select event_id, " + origCol +" from voevents_general where " +
				destCol + " is null and event_id >= " + (endId-BATCH_SIZE) + " and event_id <= " + endId);
		while (rs.next()){
			String v = rs.getString(2);
			ps.setInt(2, rs.getInt(1));
			// A channel list like "193, 171" is split and trimmed, each part mapped, and distinct
			// results joined in sorted order, giving "171,193" if both map to themselves; one
			// unmappable part leaves the row unwritten.
			if (commaSplit && v != null && v.contains(",")){
				String[] vals = v.split(",");
				final TreeSet<String> resultVals = new TreeSet<String>();
				boolean skipBad = false;
				for (String vv : vals){
					vv = vv.trim();
					String newV = mapGet(mappingUse, vv);
					if (newV != null){
						newV.split(",");
						resultVals.add(newV);
					}else
						skipBad = true;
				}
				if (!skipBad){
					String finalV = "";
					for (String vv : resultVals)
						finalV += "," + vv;
					finalV = finalV.substring(1);
					ps.setString(1, finalV);ps.execute();				
					totalUpdates+=1;
				}else
					processErr(origCol, destCol, v,c);
			}else{//no comma split (non-chan)
				// A null source value is looked up too; it is written only if mapGet finds
				// something for it, otherwise reported.
				String newV = mapGet(mappingUse, v);
				if (newV != null){
					ps.setString(1, newV);
					ps.execute();					
					totalUpdates+=1;
				}else
					processErr(origCol, destCol, v,c);
			}
		}
		rs.close();
		}finally{ c.close(); }
	}
	
	/**
	 * A value already among the map's values is returned unchanged; otherwise it is looked up as a
	 * key. With {eit=EIT}, EIT and eit both give EIT, and an unknown value gives null.
	 */
	public static String mapGet(Map<String, String> mappings, String keyish){
		if (mappings.values().contains(keyish))
			return keyish;
		else
			return mappings.get(keyish);
	}
	
	private static void processErr(String origCol, String destCol, String v, Connection c) throws SQLException{
		String err = "unmappable for " + origCol + ": " + v;
		// Messages combine column and value, so each distinct unmappable value costs one report
		// and one count query per run.
		if (!errs.contains(err)){ //only do once for each err
			errs.add(err);
			System.err.println(err);
			// The count shows how many rows with that value still lack a destination value.
			String count = "select count(*) from voevents_general where " + origCol + " = ? and " +
				destCol + " is null";
			PreparedStatement s = c.prepareStatement(count);
			s.setString(1, v);
			ResultSet rs = s.executeQuery();
			rs.next();
			System.err.println("count w/that value: " + rs.getInt(1));
			rs.close(); s.close();
		}
	}
	
}
