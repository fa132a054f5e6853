/*
 * Copies group records of utility events not from IRIS out of the older groups, params and
 * voevents tables into the wide groups_new table, which has one column per row of a CSV
 * configuration. populateConfigInfo must run first, because the order of rows in configInfo fixes
 * the placeholder positions used everywhere else. setupMasterPs then builds one UPDATE over all
 * configured columns, plus maps from parameter names and voevents columns to config rows.
 * migrateAllNonIRISGroups finds pending event keys; for each group, migrateGroupsForEvent fills
 * the voevents values and portGroup inserts the bare row, adds the params values and runs the
 * UPDATE.
 */
package com.telrevia.solarb;

import com.telrevia.heliokb.util.FlexibleBoolParser;
import com.telrevia.heliokb.util.FlexibleDateParser;
import com.telrevia.heliokb.util.FlexibleFloatParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GroupTable {

	private Connection conn;
	/**
	 * One row per kept config line, indexed by ConfigCols ordinals; row i feeds placeholder i+1 of
	 * groupMigrate, and the WHERE group_id placeholder comes after the last row.
	 */
	private String[][] configInfo;
	/**
	 * Ordinals are positions within each configInfo row; the first four follow the CSV column
	 * order, and PGTYPE and JTYPE are derived from TYPESHORT.
	 */
	public static enum ConfigCols {
		DESTNAME,
		PARAMNAME,
		GENERALNAME,
		TYPESHORT,
		PGTYPE,
		JTYPE;
	}
	/**
	 * Maps a config type keyword, in any case, to a PostgreSQL column type for printAddColumns;
	 * for example "Float" gives "double precision", and an unrecognised word such as "boolean" is
	 * returned unchanged.
	 */
	public static String pgType(String type){
		if(type.equalsIgnoreCase("text") || type.equalsIgnoreCase("string")){
			return "text";
		}else if(type.equalsIgnoreCase("date") || type.equalsIgnoreCase("time") || type.equalsIgnoreCase("datetime")){
			return "timestamp without time zone";
		}else if(type.equalsIgnoreCase("int")){
			return "integer";
		}else if(type.equalsIgnoreCase("double") || type.equalsIgnoreCase("float")){
			return "double precision";
		}else{
			return type;
		}
	}
	/**
	 * Maps the same keywords to the lowercase tags that formalPgType and populatePreparedStatement
	 * switch on; unrecognised words pass through unchanged, so they must already equal one of
	 * those tags to be usable.
	 */
	private String jType(String type){
		if(type.equalsIgnoreCase("text") || type.equalsIgnoreCase("string")){
			return "string";
		}else if(type.equalsIgnoreCase("date") || type.equalsIgnoreCase("time") || type.equalsIgnoreCase("datetime")){
			return "date";
		}else if(type.equalsIgnoreCase("int")){
			return "int";
		}else if(type.equalsIgnoreCase("double") || type.equalsIgnoreCase("float")){
			return "double";
		}else{
			return type;
		}
	}
	/**
	 * Not final: the no-argument populateConfigInfo replaces it with a host-specific path before
	 * reading.
	 */
	public static String CONFIG_FILE = "ConfigFiles/GroupConfig.csv";
	/**
	 * Number of lines skipped before the first config row.
	 */
	public static final int HEADER_LINES = 4;
	/**
	 * Only the first four comma-separated fields are kept, filling DESTNAME through TYPESHORT.
	 */
	public static final int COLS_TO_READ = 4;
	/**
	 * A line containing this text ends the config rows, so no later line is read.
	 */
	public static final String STOPFLAG = "NEW FIELDS";
	public static final String GROUPTABLE = "groups_new";
	private PreparedStatement groupMigrate;
	private PreparedStatement genSelect;
	private PreparedStatement firstInsert;
	private PreparedStatement paramSelect;
	private PreparedStatement purgeExisting;
	public static final int MINKEY = 5200000; // lower bound on event keys to check
	
	/**
	 * This single connection is shared by every statement the class prepares.
	 */
	public GroupTable(){
		conn = HCRConsts.connectHCR();
	}
	public static void main(String[] args){
		GroupTable grouper = new GroupTable();
		
		System.out.println("Disabled until DB reconfig done reminder");
		
		// Config must be loaded before migration, since setupMasterPs reads configInfo.
		try {
			grouper.populateConfigInfo();
			grouper.migrateAllNonIRISGroups();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Chooses the config path by testing substrings and prefixes of the local host name, exits
	 * with status 1 on an unrecognised host, then loads the file with nothing ignored.
	 */
	public void populateConfigInfo() throws UnknownHostException{
		InetAddress addr = InetAddress.getLocalHost();

		String hostname = addr.getHostName();
		if(hostname.contains("fargo") || hostname.contains("faze2") || hostname.contains("xema") || hostname.startsWith("vpn") || hostname.startsWith("xancus")){
			CONFIG_FILE = "/Users/hcruser/workspace/HCRDB/ConfigFiles/GroupConfig.csv";
		} else if(hostname.contains("eltoro")){
			CONFIG_FILE = "/data1/home/hcruser/workspace/HCRDB/ConfigFiles/GroupConfig.csv";
		} else if(hostname.contains("ultra") || hostname.contains("senja") || hostname.contains("thor") || hostname.contains("yale") || hostname.contains("alta") || hostname.contains("vail")){
			CONFIG_FILE = "/home/hcruser/IrisCron/ConfigFiles/GroupConfig.csv";
		} else if(hostname.contains("heliodb4") || hostname.contains("heliodb3")){
			CONFIG_FILE = "/sanhome/hcruser/GroupConfig.csv";
		} else{
			System.err.println("not set up to find group config on this machine");
			System.exit(1);
		}
		populateConfigInfo(new ArrayList<String>());
	}
	/**
	 * Reads config rows until end of file, a blank or comma-only line, or a STOPFLAG line. It
	 * keeps rows whose destination name is non-empty and not in ignores, compared without case. On
	 * IOException the trace is printed and configInfo keeps its previous value.
	 */
	public void populateConfigInfo(List<String> ignores){
		try {
			BufferedReader read = new BufferedReader(new FileReader(CONFIG_FILE));
			for(int i = 0; i < HEADER_LINES; i++){
				read.readLine();
			}
			ArrayList<String[]> tempList = new ArrayList<String[]>();
			while(true){
				String line = read.readLine();
				// Removing commas catches rows of empty cells such as ",,,,", which count as the
				// end of the data.
				if(line == null ||line.replaceAll(",","").length() ==0 || line.contains(STOPFLAG)){
					break;
				}
				// String.split drops trailing empty fields, so a row like "a,b,," has only two
				// parts and triggers the malformed-line exit.
				String[] parts = line.split(",");
				if(parts.length < COLS_TO_READ){
					System.err.println("warning, config file line malformed and exiting");
					System.err.println(line);
					System.exit(1);
				}
				String[] toStore = new String[ConfigCols.values().length];
				for(int i = 0; i < COLS_TO_READ; i++){
					toStore[i] = parts[i].trim();
				}
				toStore[ConfigCols.PGTYPE.ordinal()] = pgType(toStore[ConfigCols.TYPESHORT.ordinal()]);
				toStore[ConfigCols.JTYPE.ordinal()] = jType(toStore[ConfigCols.TYPESHORT.ordinal()]);
				
				// Rows with an empty destination name are dropped after their derived types are
				// filled in.
				if(toStore[0].length() ==0) continue;
				boolean shouldIgnore = false;
				for(String ig: ignores){
					if(ig.equalsIgnoreCase(toStore[0])){
						shouldIgnore = true;
					}
				}
				if(shouldIgnore){
					continue;
				}
				tempList.add(toStore);
			}
			read.close();
			configInfo = new String[tempList.size()][ConfigCols.values().length];
			for(int i = 0; i < tempList.size(); i++){
				configInfo[i] = tempList.get(i);
			}
		} catch (IOException ioe){
			ioe.printStackTrace();
		}
	}

	
		
	/**
	 * Prints, without executing, an ALTER TABLE statement for each configured column that
	 * groups_new lacks; skipGeneral leaves out columns fed from voevents, and skipParams leaves
	 * out those fed from params.
	 */
	public void printAddColumns(boolean skipGeneral, boolean skipParams) throws SQLException{
		Statement s = conn.createStatement();
		for(int i = 0; i < configInfo.length; i++){
			String[] configRow = configInfo[i];
			if(columnExists(GROUPTABLE, configRow[0]))
				continue;
			if(skipGeneral){
				if(configRow[ConfigCols.GENERALNAME.ordinal()].length() > 0) continue;
			}
			if(skipParams){
				if(configRow[ConfigCols.PARAMNAME.ordinal()].length() > 0) continue;
			}
			String update = "alter table "+GROUPTABLE+" add column "+configRow[0]+" "+configRow[ConfigCols.PGTYPE.ordinal()]+";";
			System.out.println(update);
		}
		s.close();
	}
	public void basicSetup() throws SQLException{
		Statement s = conn.createStatement();
		String basicTable = "create table "+GROUPTABLE+" (group_id integer, group_name text, her_events text, synoptic boolean default false, wavelnth_min double precision, wavelnth_max double precision)";
	}
	public void postColConfig() throws SQLException{
	}
	/**
	 * Checks information_schema for the table and column, lowercasing both names because
	 * PostgreSQL stores unquoted identifiers in lowercase. A SQLException is printed and reported
	 * as false.
	 */
	public boolean columnExists(String tbl, String colname){
		String q = "select * from information_schema.columns where table_name = ? and column_name = ?";
		String tblLower = tbl.toLowerCase();
		String colLower = colname.toLowerCase();
		boolean found = false;
		try {
			PreparedStatement stmt = conn.prepareStatement(q);
			stmt.setString(1, tblLower);
			stmt.setString(2, colLower);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()) {
				found = true;
			}
			rs.close();
			stmt.close();
		} catch (SQLException e){
			e.printStackTrace();
		}
		return found;
	}
	
	/**
	 * Returns the number of candidate event keys found, not the number migrated; a SQLException
	 * outside the per-event loop is printed and the count so far is returned.
	 */
	public int migrateAllNonIRISGroups(){
		List<Integer> tempList = new ArrayList<Integer>(); 
		try {
			setupMasterPs();
			KeyGroupMap map = new KeyGroupMap();
			// EXCEPT drops events already present in groups_new, so a repeat run only picks up
			// keys above MINKEY that have not been migrated.
			String q1 = "select \"eventKey\" from voevents where role = 'utility' and instrument != 'IRIS' and \"eventKey\" > "+MINKEY+" except (select event_key from groups_new) order by \"eventKey\" desc;";
			System.out.println(q1);
			// ILIKE '%Intervals' skips groups whose name ends in Intervals, ignoring case.
			PreparedStatement getGroups = conn.prepareStatement("select \"groupId\" from groups where \"groupName\" not ilike '%Intervals' and \"eventKey\" = ?");
			Statement candidates = conn.createStatement();
			ResultSet rs1 = candidates.executeQuery(q1);
			while(rs1.next()){
				tempList.add(rs1.getInt(1));
			}
			rs1.close();
			candidates.close();
			for(Integer ekey: tempList){
				
				getGroups.setInt(1, ekey);
				ResultSet rs = getGroups.executeQuery();
				boolean foundAny = false;
				while(rs.next()){
					map.putSmart(ekey, rs.getInt(1));
					foundAny = true;
				}
				rs.close();
				// An event with no qualifying groups never enters the map, so it is not migrated.
				if(!foundAny){
					System.err.println("No groups at all for event "+ekey);
				}
			}
			getGroups.close();
			// KeyGroupMap is a TreeMap, so events are migrated in ascending key order even though
			// the query sorts them descending.
			for(int key: map.keySet()){
				
				System.out.println("migrating eKey "+key+" and group ids "+map.get(key));
				// A failure on one event is printed and its key is written to
				// error_event_migrate_keys; the loop then goes on to the next event.
				try {
					this.migrateGroupsForEvent(key, map.get(key),null);
				} catch (Exception e){
					System.err.println("exception on event "+key);
					e.printStackTrace();
					try {
						PreparedStatement errorLog = conn.prepareStatement("insert into error_event_migrate_keys (event_key) values (?)");
						errorLog.setInt(1, key);
						errorLog.executeUpdate();
						errorLog.close();
					} catch (SQLException le){
						le.printStackTrace();
					}
				}
			}
		} catch (SQLException e){
			e.printStackTrace();
		}
		return tempList.size();
	}
	@SuppressWarnings("serial")
	private class KeyGroupMap extends TreeMap<Integer, List<Integer>>{
		public void putSmart(int i, int j){
			if(!this.containsKey(i)){
				this.put(i, new ArrayList<Integer>());
			}
			if(this.get(i).contains(j))return;
			this.get(i).add(j);
		}
	}
	/**
	 * Keys are PARAMNAME values as written in the config; portGroup looks names up in uppercase,
	 * so only uppercase entries match.
	 */
	private Map<String, Integer> paramNamesToConfigIndex = new HashMap<String, Integer>();
	/**
	 * Keys are GENERALNAME values, matched against the column names in the genSelect result.
	 */
	private Map<String, Integer> generalFromColsToConfigIndex = new HashMap<String, Integer>();
	/**
	 * Must run after populateConfigInfo. With config rows x and y, the update becomes "update
	 * groups_new set x = ?, y = ? where group_id = ?", so group_id takes placeholder 3. At least
	 * one row needs a general name, because the select text is cut at its last comma.
	 */
	public void setupMasterPs() throws SQLException{
		String migrateStr = "update "+GROUPTABLE+" set ";
		String genSelectStr = "select ";
		for(int i = 0; i < configInfo.length; i++){
			migrateStr += configInfo[i][0]+" = ?, ";
			if(configInfo[i][ConfigCols.PARAMNAME.ordinal()].length() > 0){
				paramNamesToConfigIndex.put(configInfo[i][ConfigCols.PARAMNAME.ordinal()], i);
			}
			if(configInfo[i][ConfigCols.GENERALNAME.ordinal()].length() > 0){
				generalFromColsToConfigIndex.put(configInfo[i][ConfigCols.GENERALNAME.ordinal()], i);
				genSelectStr += "\""+configInfo[i][ConfigCols.GENERALNAME.ordinal()]+"\", ";
			}
		}
		// Cuts the trailing ", " left by the loop.
		migrateStr = migrateStr.substring(0, migrateStr.lastIndexOf(","));
		migrateStr += " where group_id = ? ";
		groupMigrate = conn.prepareStatement(migrateStr);
		genSelectStr = genSelectStr.substring(0,genSelectStr.lastIndexOf(","));
		genSelectStr += " from voevents where \"eventKey\" = ?";
		genSelect = conn.prepareStatement(genSelectStr);
		firstInsert = conn.prepareStatement("insert into "+GROUPTABLE+" (group_id, event_key, group_name) values (?, ?, ?)");
		paramSelect = conn.prepareStatement("select * from params where \"groupId\" = ?");
		purgeExisting = conn.prepareStatement("delete from groups_new where event_key = ?");
		
	}
	/**
	 * For each group, this clears the parameters, nulls every slot not fed from voevents and fills
	 * the voevents slots from one select on the event key. portGroup then inserts the row, adds
	 * the params values and runs the update. parentUrl is used only in error text.
	 */
	public void migrateGroupsForEvent(int eventKey, List<Integer> groupIds, String parentUrl) throws SQLException{


		for(int groupId : groupIds){
			groupMigrate.clearParameters();

			genSelect.setInt(1, eventKey);
			// reset all columns not filled from voevents to null before filling them
			for(int i = 0; i < configInfo.length; i++){
				String testName = configInfo[i][ConfigCols.GENERALNAME.ordinal()];
				if(testName!=null && testName.length() > 0){
					continue;
				}
				// Every placeholder must be set before execution, so slots that params may leave
				// empty get a typed null; formalPgType throws on an unknown tag, which aborts the
				// event.
				int pgType = formalPgType(configInfo[i][ConfigCols.JTYPE.ordinal()]);
				groupMigrate.setNull(i+1, pgType);
			}

			ResultSet rs = genSelect.executeQuery();
			// Assumes voevents has a row for the key; otherwise reading the row throws, and the
			// caller logs the event as failed.
			rs.next();
			ResultSetMetaData rsmd = rs.getMetaData();
			int cols = rsmd.getColumnCount();
			for (int i = 1; i <= cols; i++) {
				
				String val = rs.getString(i);
				String colname = rsmd.getColumnName(i);
				int configIndex = generalFromColsToConfigIndex.get(colname);
				// The placeholder position comes from the config row index, not from the order of
				// the select columns.
				int destIndex = configIndex+1;
				populatePreparedStatement(groupMigrate,destIndex,configInfo[configIndex][ConfigCols.JTYPE.ordinal()],val);
			}
			rs.close();
			portGroup(eventKey, groupId, parentUrl);
		}

	}
	/**
	 * Prefixes of unconfigured parameter names that are skipped without an error message; for
	 * example WAVEMIN_X starts with WAVEMIN.
	 */
	public static final String[] IGNORE_ERRORS = {"TWAVE", "TWMIN", "TWMAX", "URL_MP4", "FITS", "WAVEMAX", "WAVEMIN"};
	/**
	 * Inserts the bare row (group id, event key, group name) first so the UPDATE has a row to
	 * change, then maps each params row onto its configured placeholder, with a later row of the
	 * same name overwriting an earlier one. If the update fails, the trace and statement are
	 * printed and the event key is logged, while the inserted row stays.
	 */
	public void portGroup(int eKey, int groupId, String parentUrl) throws SQLException{
		Statement nameStmt = this.conn.createStatement();
		ResultSet getName = nameStmt.executeQuery("select \"groupName\" from groups where \"groupId\" = "+groupId);
		getName.next();
		String groupName = getName.getString(1);
		getName.close();
		nameStmt.close();
		firstInsert.setInt(1,groupId);
		firstInsert.setInt(2,eKey);
		firstInsert.setString(3,groupName);

		firstInsert.executeUpdate();
		
		paramSelect.setInt(1,groupId);
		
		ResultSet getParams = paramSelect.executeQuery();
		
		while(getParams.next()){
			String pName = getParams.getString("paramName");
			// ignore these intentionally
			if(pName.equalsIgnoreCase("DQREJECT") || pName.equalsIgnoreCase("NSS") || pName.toLowerCase().contains("interval")) continue;
			// Uppercased so that both the paramNamesToConfigIndex lookup and the IGNORE_ERRORS
			// prefix test ignore case on the params side.
			pName = pName.toUpperCase();
			String pVal = getParams.getString("paramValue");
				
			if(!this.paramNamesToConfigIndex.containsKey(pName)){
				boolean skipKnownError = false;
				for(String s: IGNORE_ERRORS){
					if(pName.toUpperCase().startsWith(s)) skipKnownError = true;
				}
				if(skipKnownError) continue;
				String errstring = "error finding data for "+pName+" in event "+eKey+" and groupId "+groupId+"-"+groupName;
				if(parentUrl !=null) errstring += " and purl "+parentUrl;
				System.err.println(errstring);
				continue;
			}// end if parameter name not in master list
			int configIndex = this.paramNamesToConfigIndex.get(pName);

			String newName = this.configInfo[configIndex][ConfigCols.DESTNAME.ordinal()];
			int destIndex = configIndex+1;
			// A rejected value leaves the typed null set in migrateGroupsForEvent.
			if(this.goodToGo(pName, pVal)){
				populatePreparedStatement(groupMigrate,destIndex,configInfo[configIndex][ConfigCols.JTYPE.ordinal()],pVal);
			}
		}
		// group_id is the placeholder after all configured columns, for example 3 with two config
		// rows.
		int groupIdIndex = configInfo.length+1;
		this.groupMigrate.setInt(groupIdIndex, groupId);
		try {
			this.groupMigrate.executeUpdate();
		} catch (Exception e){
			e.printStackTrace();
			System.err.println("Offending Query:");
			System.err.println(groupMigrate.toString());
			Statement errorLog = conn.createStatement();
			errorLog.executeUpdate("insert into error_event_migrate_keys (event_key) values ("+eKey+")");
			errorLog.close();
			
		}
	}
	/**
	 * Rejects "NaN" in any case, and WAVELNTH values that Double.parseDouble cannot read: "171"
	 * passes, "171A" does not.
	 */
	private boolean goodToGo(String pName, String pVal){
		if(pVal.equalsIgnoreCase("NAN")) return false;
		if(pName.equalsIgnoreCase("WAVELNTH")){
			try {
				Double.parseDouble(pVal);
			} catch (NumberFormatException nfe){
				return false;
			}
		}
		return true;
	}
	/**
	 * Maps a lowercase tag to a java.sql.Types code for setNull; matching is exact, so "Double"
	 * throws.
	 */
	private int formalPgType(String type) throws SQLException{
		if(type.equals("string")){
			return Types.VARCHAR;
		} else if(type.equals("text")){
			return Types.VARCHAR;
		} else if(type.equals("long")){
			return Types.BIGINT;
		} else if(type.equals("double")){
			return Types.DOUBLE;
		} else if(type.equals("int")){
			return Types.INTEGER;
		} else if(type.equals("date")){
			return Types.TIMESTAMP;
		} else if(type.equals("boolean")){
			return Types.BOOLEAN;
		}
		System.err.println("Threw error because of unknown type: "+type);
		throw new SQLException("Threw error because of unknown type: "+type);
	}
	/**
	 * Converts text to the parameter type named by the tag. Integer and long parsing throws
	 * NumberFormatException on text such as "3.5" or on null. A date the flexible parser returns
	 * as null becomes a null timestamp, and an unknown tag throws SQLException.
	 */
	public static void populatePreparedStatement(PreparedStatement stmt, int index, String type, String val) throws SQLException{
		if(type.equals("string") || type.equals("text")){
			stmt.setString(index,val);
		} else if(type.equals("long")){
			stmt.setLong(index,Long.parseLong(val));
		} else if(type.equals("double")){
			stmt.setDouble(index,FlexibleFloatParser.parseFloat(val));
		} else if(type.equals("int")){
			stmt.setInt(index,Integer.parseInt(val));
		} else if(type.equals("date")){
			Date dt = FlexibleDateParser.parse(val);
			if(dt == null) stmt.setTimestamp(index, null);
			else stmt.setTimestamp(index,new Timestamp(dt.getTime()));
		} else if(type.equals("boolean")){
			stmt.setBoolean(index,FlexibleBoolParser.parseBoolean(val));
			
		} else{
			System.err.println("Threw error while trying to set column #"+index+" because of unknown type: "+type);
			throw new SQLException("Unknown column type "+type+" while trying to set column #"+index+" to "+val);
		}
	}
	/**
	 * Deletes every groups_new row for the event; purgeExisting is prepared by setupMasterPs,
	 * which must run first.
	 */
	public void purgeExistingNewgroups(int evKey) throws SQLException{
		purgeExisting.setInt(1, evKey);
		purgeExisting.executeUpdate();
	}
}
