/*
 * Turns cleaned search-parameter maps into SQL over the voevents and groups_new tables. It runs
 * that SQL on a fresh connection from HCRConsts.connectHCR and returns the rows as a count, a key
 * map, a distinct-value list or JSON. searchUrlToSql is the core: the public search methods drop
 * parameters flagged by looksSqlUnsafe, pass the rest through SearchConfig.cleanSearchMap, then
 * execute the returned query text. The constructor loads term definitions, ignore and rename sets,
 * the SMALL/MEDIUM column lists and the column names of both tables, and every later call reads
 * them. searchJson and addHCRCorrToHERResult add correlation edges from the overlap tables, fetch
 * partner events with corrHCRFetchHelper and attach group rows with mergeGropusIntoEvents.
 */
package com.telrevia.search;

import com.telrevia.GenUtil;
import com.telrevia.heliokb.util.VoeVector;
import com.telrevia.solarb.HCRConsts;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search {
	/**
	 * Manual entry point: builds a Search from a term config file and a JSON config file, then
	 * prints the newest IRIS group rows.
	 */
	public static void main(String[] args){
		try {
			Search s = new Search("/Users/jdoe/workspace/HCRDB/ConfigFiles/SearchConfig.csv","/Users/jdoe/workspace/HCRDB/ConfigFiles/JSONConfig.csv");
			s.testIrisObsid();
		} catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * List form of OLDFORMAT_TAGS_ARR, filled in the constructor; stuffJsonObject checks it to
	 * keep only these columns when the old output format is asked for.
	 */
	private List<String> OLDFORMAT_TAGS_LIST;
	public static final String[] OLDFORMAT_TAGS_ARR = new String[] {"jopId","instrument","eventId","uModes", "startTime","stopTime","target","telescope","wavelengths","xCen","yCen","xFov","yFov"};
	/**
	 * Returns true when the value contains a single quote, semicolon, percent sign or double
	 * quote, so a value like "50%" is flagged as well; null is not flagged.
	 */
	public static boolean looksSqlUnsafe(String inputParam){
		if (inputParam == null){return false;}
		if (inputParam.contains("'") || inputParam.contains(";") || inputParam.contains("%") || inputParam.contains("\"")){
			return true;
		}
		return false;
	}
	/**
	 * Column names of voevents and groups_new, read once at construction; they stay null if that
	 * lookup throws, and prepHCRColList uses them to drop configured columns the table lacks.
	 */
	private TreeSet<String> voeventsCols;
	private TreeSet<String> groupsNewCols;
	/**
	 * Search terms keyed by URL term name; searchUrlToSql looks up each parameter here after
	 * stripping any min/max prefix.
	 */
	private HashMap<String, SearchTerm> termMap;
	/**
	 * Filled by SearchConfig.readJSONConfig: ignores and groupIgnores are column names
	 * stuffJsonObject skips, for all rows and for group rows respectively.
	 */
	private Set<String> ignores = new HashSet<String>(),groupIgnores = new HashSet<String>(), specials = new HashSet<String>();
	/**
	 * Columns for the SMALL and MEDIUM select levels; as TreeSets they iterate in sorted order, so
	 * the select list order is fixed.
	 */
	private Set<String> inSmall = new TreeSet<String>(), inMedium = new TreeSet<String>();
	private Map<String,String> renames = new HashMap<String,String>();
	private static final int MAX_EVENT_DAYS = 4; // easy change anywhere
	private static final long MAX_EVENT_MILLIS = MAX_EVENT_DAYS * 24 * 60 * 60 * 1000l;
	/**
	 * Newest events first; appended only when no distinct key is asked for and the level is not
	 * COUNT.
	 */
	private static final String DEFAULT_ORDER =" order by \"startTime\" desc ";
	/**
	 * Default row cap is BASE_LIMIT divided by the number of instruments involved (see
	 * searchUrlToSql); MAX_LIMIT caps any result, including a caller-given limit.
	 */
	private static final int BASE_LIMIT = 400, MAX_LIMIT = 5000;
	private static final String ANYGROUP = "anyIrisGroup"; // just a string to use for events w/o a specific instrument group
	/**
	 * When true, searchJson keeps only the highest-scoring overlap edge per event and correlated
	 * instrument.
	 */
	public static final boolean ONE_EDGE_ONLY = true;
	/**
	 * Logging and date formats are set up first, then the config files are read; the table column
	 * sets are read last and need a working database connection.
	 */
	public Search(String configPath, String jsonConfigPath) {
		FlexLog.setup();
		HCRConsts.initDateFormats();
		termMap = SearchConfig.readConfig(configPath);
		SearchConfig.setupInsts();
		SearchConfig.readJSONConfig(jsonConfigPath,ignores,groupIgnores,specials, renames, inSmall, inMedium);
		SearchConfig.setupSelectLevels();
		OLDFORMAT_TAGS_LIST = new ArrayList<String>();
		for (String t:OLDFORMAT_TAGS_ARR){OLDFORMAT_TAGS_LIST.add(t);}
		try {
			voeventsCols = fillColNames("voevents");
			groupsNewCols = fillColNames("groups_new");
		} catch (Exception e){e.printStackTrace();}
	}
	/**
	 * Reads the column names of a table from the metadata of a one-row select and returns them
	 * sorted; the table name is pasted into the SQL text, so only fixed internal names are passed
	 * in.
	 */
	public TreeSet<String> fillColNames(String table) throws SQLException{
		TreeSet<String> cols = new TreeSet<String>();
    	Connection hcr1 =HCRConsts.connectHCR();
   	 	Statement query = null;
   	 	try {
   	 	query = hcr1.createStatement(); 
   	 	ResultSet rs = query.executeQuery("select * from "+ table + " limit 1");
   	 	rs.next();
   	 	ResultSetMetaData rsmd = rs.getMetaData();
   	 	for(int i = 1; i <= rsmd.getColumnCount(); i++) { 
   	 		cols.add(rsmd.getColumnName(i));
   	 	}
   	 	} finally {
   	 	// Closes the statement and connection even when the query throws, and the exception still
   	 	// propagates to the caller.
   	 	shutdownConn(hcr1,query);
   	 	}
		return cols;
	}
	/**
	 * Diagnostic: prints every column name and value of the 20 highest group_id IRIS rows in
	 * groups_new.
	 */
	public void testIrisObsid() throws SQLException{
		Connection hcr1 = HCRConsts.connectHCR();
		Map<Long,Integer> obids = new TreeMap<Long,Integer>();
		String q1 = "select * from voevents where instrument = 'IRIS' and \"obsId\" is not null and \"obsId\" != ''";
   	 	Statement query = hcr1.createStatement(); 
   	 	ResultSet rs = query.executeQuery("select * from groups_new where instrument = 'IRIS' order by group_id desc limit 20");
   	 	while(rs.next()){
   	 		ResultSetMetaData rsmd = rs.getMetaData();
   	 		for(int i = 1; i <= rsmd.getColumnCount(); i++) { 
   	 			String tempprint = rsmd.getColumnName(i) + " : " + rs.getString(i);
   	 			System.out.println(tempprint); 	 			
   	 		}
   	 	} 
   	 	rs.close();
   	 	shutdownConn(hcr1, query);
	}
	/**
	 * Same as the full overload with the row limit applied.
	 */
	public QueryReturn searchUrlToSql(CorrSearchParams csp,String distinctKey,SelectLevel sl, Integer userGivenLimit){
		return searchUrlToSql(csp, distinctKey, false, sl, userGivenLimit);
	}
	/**
	 * Builds the SQL text into QueryReturn.query, or sets only errorMsg when the parameters failed
	 * cleaning. Time bounds and the primary instrument are removed from csp.cleanParams, so that
	 * map is changed. Each other parameter becomes a clause either on voevents itself or in a
	 * per-group subquery on groups_new. Required correlation instruments add overlap_obs
	 * subqueries, and a row limit is appended unless bypassed or a distinct key is given.
	 */
	public QueryReturn searchUrlToSql(CorrSearchParams csp,String distinctKey,boolean bypassLimit,SelectLevel sl, Integer userGivenLimit){
		FlexLog.info("in url conversion");
		QueryReturn qr = new QueryReturn();
		if (csp.cleanParams == null){
			qr.errorMsg = csp.error;
			return qr;
		}
		
		Map<String,String> badTermsVals = new HashMap<String,String>();
		Map<String,List<String>> groupsNewClauses = new HashMap<String,List<String>>();
		List<String> voeventsClauses = new ArrayList<String>();
		// Every query is restricted to utility-role events, and this clause sits ahead of the time
		// clause and all term clauses.
		voeventsClauses.add("(role= 'utility')");
		Map<String, String> searchArgs = csp.cleanParams;
		String start = searchArgs.remove("starttime");
		String stop = searchArgs.remove("stoptime");
		String primaryInst = searchArgs.remove("instrument");
		boolean isMax , isMinMax;
		// Quoted camelCase time columns are used because this clause targets voevents.
		voeventsClauses.add(makeTimeTerm(start, stop, true));
		for (String termName : searchArgs.keySet()){ // can be ranges, multiple choice, special, whatever
			String valRaw = searchArgs.get(termName);
			isMax = isMinMax = false;
			// A "min"/"max" prefix is matched in any case and its three characters cut off, so
			// "maxXcen" looks up "Xcen"; only MINMAX terms accept a prefix.
			if (termName.toLowerCase().startsWith("min")){
				termName = termName.substring(3);
				isMinMax = true;
			}
			else if (termName.toLowerCase().startsWith("max")){
				termName = termName.substring(3);		
				isMinMax = true;
				isMax = true;
			}
			// Unknown terms, prefixed non-MINMAX terms and terms the primary instrument does not
			// support are only recorded as bad; they add no clause and the loop goes on.
			SearchTerm term = termMap.get(termName);
			if (term == null){
				badTermsVals.put(termName, searchArgs.get(termName));
				continue;
			}
			if (isMinMax){ // if you provided min or max, you better know what you're doing
				if (term.searchType != SearchType.MINMAX){
					badTermsVals.put(termName, searchArgs.get(termName));
					continue;
				}
			}
			if (!term.supportsInst(primaryInst)){
				badTermsVals.put(termName, searchArgs.get(termName));
				continue;
			}
			// sort the clause into the voevents or groups_new bucket
			String clause = subClause(term, valRaw, isMax);
			// The term's table decides the target; anything not voevents is treated as a
			// groups_new column.
			if (term.table.equalsIgnoreCase("voevents")){
				voeventsClauses.add(clause);
			}
			else {
				String groupname = ANYGROUP;
				if (term.groupname != null && term.groupname.length() > 0){
					groupname = term.groupname;
				}
				// The first term of each group creates its clause list, starting with a group_name
				// match (skipped for ANYGROUP) and the groups_new time clause with plain
				// snake_case names.
				if (!groupsNewClauses.containsKey(groupname)){ // better get the default clauses in
					ArrayList<String> gClauseStart = new ArrayList<String>();
					if (!groupname.equals(ANYGROUP)){
						gClauseStart.add("(group_name = '"+term.groupname+"')");
					}
					gClauseStart.add(makeTimeTerm(start,stop,false));
					groupsNewClauses.put(groupname, gClauseStart);
					
				}
				groupsNewClauses.get(groupname).add(clause);
			}
		} // end looping over urlterms
		FlexLog.info("done all clause stuff");
		String q;
		String baseSelect = "SELECT * from voevents ";
		// COUNT and QUICK take precedence over a distinct key; the SMALL and MEDIUM lists apply
		// only when there is no distinct key.
		if (sl == SelectLevel.COUNT){
			baseSelect = "SELECT count(*) from voevents ";
		}
		else if (sl == SelectLevel.QUICK){
			baseSelect = "SELECT \"eventKey\", \"eventId\" from voevents ";
		}
		else if (distinctKey != null && distinctKey.length()> 0){
			// fun... need to convert maybe
			String distinctKeySqlColumn = distinctKey; // in case this doesn't map to anything
			// A distinct key that names a configured term is switched to that term's SQL column;
			// otherwise it is used as the column name directly.
			SearchTerm distinctTerm = termMap.get(distinctKey);
			if (distinctTerm != null){
				distinctKeySqlColumn = distinctTerm.column;
			}
			distinctKeySqlColumn = distinctKeySqlColumn.replace("\"", ""); // keep the column name inside its quotes
			baseSelect = "SELECT distinct(\""+distinctKeySqlColumn+"\") from voevents ";
		}
		else {
			if (sl == SelectLevel.SMALL){
				baseSelect = "SELECT "+prepHCRColList(inSmall,voeventsCols)+" from voevents ";
			}
			else if (sl == SelectLevel.MEDIUM){
				baseSelect = "SELECT "+prepHCRColList(inSmall,voeventsCols)+", "+
						prepHCRColList(inMedium,voeventsCols)+" from voevents ";
			}
		}
		// The per-instrument text from SearchConfig.whereForPrimary comes first, and each
		// non-empty clause is joined to it with AND; empty clauses from rejected values are
		// skipped.
		q = baseSelect +  SearchConfig.whereForPrimary.get(primaryInst);
		for (String clause: voeventsClauses){
			if (clause != null && clause.length() >0){
				q = q + " AND "+ clause;
			}
		}
		// Each group becomes its own eventKey IN subquery, so an event must have a matching
		// groups_new row for every group searched, not one row matching all of them.
		for (String gname : groupsNewClauses.keySet()){
			q = q + " AND \"eventKey\" in (select event_key from groups_new WHERE instrument = '"+primaryInst+"' ";
			for (String clause: groupsNewClauses.get(gname)){
				if (clause != null && clause.length() >0){
					q = q + " AND "+ clause;
				}
			}
			q = q + " )  ";
		}
		// Each required correlation instrument demands at least one overlap_obs row pairing the
		// event with that instrument.
		for (String inst : csp.reqCorr){
			q = q + " AND \"eventKey\" in (select eventkey_1 from overlap_obs where instrument_2 = '"+inst+"') ";
		}
			// Order and limit are added only without a distinct key, so searchDistinctTerm queries
			// are neither sorted nor capped.
			if (distinctKey == null){
			if (sl != SelectLevel.COUNT){  // order by on count ...
				q = q + DEFAULT_ORDER;
			}
			if (!bypassLimit){
				// Optional correlations count half and required ones count fully: with 2 optional
				// and 1 required, numInsts is 1 + 1 + 1 = 3 and the limit is (int)(400 / 3) = 133.
				// A caller-given limit replaces this, and either value is capped at 5000.
				double numInsts = 1.0 + (.5 * csp.optCorr.size()) + (csp.reqCorr.size());
				int limit = (int) (BASE_LIMIT / numInsts);
				if (userGivenLimit != null){
					limit = userGivenLimit.intValue();
				}
				if (limit > MAX_LIMIT){
					limit = MAX_LIMIT;
				}
				q = q + " LIMIT "+limit ;
			}
		}
		FlexLog.info(q);
		qr.query = q;
		// When some terms were rejected, errorMsg lists their names but query is still set, so
		// callers that only test query for null run the search without those terms.
		if (!badTermsVals.isEmpty())
		{
			qr.errorMsg = "Problems with the following search terms:";
			for (String k:badTermsVals.keySet()){			
				qr.errorMsg= qr.errorMsg + " "+k;
			}
			return qr;
		}		
		return qr;
	} // end url to sql
	/**
	 * Call this special just for SQL implementation
	 * @param colList
	 * @param tableColList pass in columns
	 * @return a select friendly list of columns, with quotes around those that need
	 */
	private String prepHCRColList(Set<String> colList, TreeSet<String> tableColList){
		// Keeps only configured columns present in the table and quotes mixed-case ones:
		// {"eventKey","role"} gives ", \"eventKey\", role", then the text before the first comma
		// is cut and a space appended, giving " \"eventKey\", role ". An empty result is a single
		// space.
		String ans = "";
		for (String c : colList){
			if (tableColList.contains(c)){
				String cQ = c;
				if (!c.toLowerCase().equals(c)){
					cQ = "\""+c+"\"";
				}
				ans = ans + ", " + cQ;
			}
		}
		if (ans.length() > 0){ // take care of extra comma
			ans = ans.substring(ans.indexOf(",")+1);
		}
		ans = ans + " ";
		return ans;
	}
	/**
	 * 
	 * @param start - date string start
	 * @param stop
	 * @param uglyNames - true means quote it, so it looks like "startTime"; false means just say
	 * start_time
	 * @return the time clause, or empty if neither bound is given
	 */
	private String makeTimeTerm(String start,String stop,boolean uglyNames){
		// An event matches when its time span overlaps the requested window: start_time at or
		// before stop and stop_time at or after start. With one bound only, just that side is
		// tested.
		if (start == null && stop == null){
			return "";
		}
		if (start != null && stop != null){
			String clause = "(start_time <= '"+stop+"' AND stop_time >= '"+start+"')";
			return checkUgly(clause, uglyNames);
		}
		else {
			String clause = "";
			if (start == null){ // stop must be given
				clause = "(start_time <= '"+stop+"')";
			}
			else { // start != null, stop == null
				clause = "(stop_time >= '"+start+"')";
			}
			return checkUgly(clause, uglyNames);
		}
	}
	/**
	 * Voevents uses camelCase column names needing quotes, so the snake_case names are swapped for
	 * "startTime" and "stopTime"; groups_new keeps the snake_case names.
	 */
	private String checkUgly(String clause,boolean uglyNames){
		if (!uglyNames){
			return clause;
		}
		return clause.replace("start_time", "\"startTime\"").replace("stop_time", "\"stopTime\"");
	}
	/**
	 * 
	 * @param foundTerm
	 * @param valRaw
	 * @param max
	 * @return clause without a leading and/or, for a single column/value pair
	 * TODO : lower/upper case checks for value? i.e. if TRACE/eis given lowercase?
	 */
	public String subClause(SearchTerm foundTerm, String valRaw,boolean max){
		String col = foundTerm.column;
		String sql= formatColname(col);
		String[] optVals;
		switch (foundTerm.searchType){
		case MINMAX : 
			String numVal;
			try {
				// Parsing through BigDecimal means only a number reaches the SQL: " 12 " becomes
				// 12, and "abc" ends the method with "".
				numVal = new BigDecimal(valRaw.trim()).toString();
			} catch (Exception e){
				FlexLog.info("non-numeric min/max value - "+valRaw+" - ignoring");
				return "";
			}
			// Terms whose URL name contains absrollangle compare the absolute value of the column.
			if (foundTerm.urlTerm.toLowerCase().contains("absrollangle")) {
				sql = "abs ( " + sql + " )";
			}
			if (max){
				sql = sql +  " <= "+ numVal;
			}
			else {
				sql = sql +  " >= "+ numVal;
			}
			break;
		case MULTIOR :
			optVals = valRaw.split(",");
			sql = "";
			// Boolean terms take a single value: anything starting with t or equal to yes becomes
			// TRUE, anything starting with f or equal to no becomes FALSE, and other or multiple
			// values give "".
			if (foundTerm.pgType.equalsIgnoreCase("boolean")){
				if (optVals.length > 1){
					return ""; // no multi-checking for dropdown terms, except for hcr obs
				}
				if (optVals[0].toLowerCase().startsWith("t") || optVals[0].equalsIgnoreCase("yes")){
					optVals[0] = "TRUE";
				}
				else if (optVals[0].toLowerCase().startsWith("f") || optVals[0].equalsIgnoreCase("no")){
					optVals[0] = "FALSE";
				}
				else {
					return "";
				}
			}
			for (String val : optVals){
				// Values of pgType text are wrapped in quotes as given; values of other types have
				// embedded apostrophes doubled first.
				if (foundTerm.pgType.equals("text")){
					val = "'" + val + "'";
				}
				else {
					val = "'" + val.replace("'", "''") + "'";
				}
				String subC = " OR (" + formatColname(col) + " = "+val + ")";
				sql = sql + subC;
			}
			// Cutting before the first parenthesis removes the leading " OR ": "a,b" gives "(col =
			// 'a') OR (col = 'b')", which is then wrapped in outer parens.
			sql = sql.substring(sql.indexOf("("));
			break;
		case MULTIAND : // ONLY FOR COL INCLUSION - events that are very large . . . 
			sql = "";
			break;
		case ILIKE : 
			// do injection check here! looking for quotes or semi-colon.
			if (valRaw.contains("'") || valRaw.contains("\"") || valRaw.contains(";")){
				FlexLog.info("got fishy ilike value - "+valRaw+" - going to null out");
				sql = sql + " ilike '%'";
			}
			else {
				sql = sql + " ilike '%" + valRaw +"%'";
			}
			break;
		case SPECIAL : sql = makeSpecialSubClause(foundTerm,valRaw, max); break;
		default : error("warning - unrecognized search type for term "+foundTerm.column+" - "+foundTerm.searchType);
		}
		if (sql.length() > 0){
			sql = "("+sql+")";   // outer parens    '(col = 3 OR col = 4)' for multis, '(col = val)' for singles
		}
		return sql;
	}
	private void error(String string) {
		System.err.println(string);
	}
	/**
	 * Builds the SQL for SPECIAL terms by matching the URL term name; an unmatched name, or a flag
	 * value that is neither true nor false, falls through to the final "".
	 */
	private String makeSpecialSubClause(SearchTerm foundTerm, String valRaw,boolean max){
		// Each comma-separated window must match, with underscores read as spaces: "Si_IV,C_II"
		// requires both "Si IV" and "C II" in spectral_window_names.
		if (foundTerm.urlTerm.equalsIgnoreCase("specWindows")){ // this is one we actually CAN do special with
			String[] valParts = valRaw.split(",");
			String sql = "(";
			for (String val : valParts){
				sql = sql + " AND " + "spectral_window_names ilike '%"+val.replaceAll("_", " ")+"%'";
			}
			// replaceFirst removes the first "AND", which is the leading one because every part is
			// added as " AND ...".
			sql = sql.replaceFirst("AND", ""); // drop the leading AND
			sql = sql + ")";
			return sql;
		}
		// Whole-number values only; the comparison is strict, and a non-integer value gives "".
		if (foundTerm.urlTerm.equalsIgnoreCase("minabsRollAngle")){
			try {
				int roll = Integer.parseInt(valRaw);
				return " abs (roll_angle) > " + roll;
			} catch (Exception e){
				return "";
			}
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("maxabsRollAngle")){
			try {
				int roll = Integer.parseInt(valRaw);
				return " abs (roll_angle) < " + roll;
			} catch (Exception e){
				return "";
			}
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("herEvents")){
			String[] valParts = valRaw.split(",");
			String sql = "(";
			for (String val : valParts){
				// Every listed type must appear, but ER is also met by CE in the same column.
				if (val.equalsIgnoreCase("ER")){
					// ER also accepts any CE listed in her_events_geom_basic
					sql = sql + " AND (her_events_geom_basic ilike '%"+val + "%'   OR her_events_geom_basic ilike '%CE%' )";
				}
				else {
					sql = sql + " AND " + "her_events_geom_basic ilike '%"+val + "%'";
				}
			}
			sql = sql.replaceFirst("AND", ""); // drop the leading AND
			sql = sql + ")";
			return sql;
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("obsDesc")){
			// A short numeric value inside the accepted range is matched exactly against
			// iris_obsid, and no text search is done.
			if (valRaw.length() < 12){
				try {
					long obsid = Long.parseLong(valRaw);
					if (obsid > 3400000000l && obsid < 4300000000l){
						// valid iris obsid
						return " iris_obsid = "+obsid+" ";
					}
				} catch (Exception e){
					// intentionally eat
				}
			}
			if (valRaw.contains("_")){
				String[] pieces = valRaw.trim().split("_");
				// A three-part underscore value with an 8-digit first part, a 6-digit second part
				// and all parts numeric, such as 12345678_123456_7, is matched exactly against
				// iris_obsshort.
				if (pieces.length == 3 && pieces[0].length() == 8 && pieces[1].length() == 6 ){
					try {
						// essentially, will try to parse it into long-blocks. need all 3 to parse cleanly!
						Long.parseLong(pieces[0]);
						Long.parseLong(pieces[1]);
						Long.parseLong(pieces[2]); 
						return " iris_obsshort = '"+valRaw.trim()+"' ";
					} catch (Exception e){
						// intentionally eat
					}
				}
			}
			// Otherwise the value is searched as a case-insensitive substring of either text
			// column.
			String[] colsCheck = new String[] {"\"sciObjectives\"","annotated_events_alltext"};
			String sql = " (";
			for (String c: colsCheck){
				sql = sql + " OR " + c + " ilike '%" + valRaw + "%' ";
			}
			sql = sql.replaceFirst("OR", ""); // drop the leading OR
			sql = sql + ") ";
			return sql;
		}
		// Free-text search over seven columns, with an extra exact jopId match when a hop number
		// is found in the text.
		if (foundTerm.urlTerm.equalsIgnoreCase("obsDescSot")){
			String[] colsCheck = new String[] {"descriptions","\"obsTitle\"","goal","purpose","\"jopId\"", "\"noaaNum\"", "target"};
			String sql = " (";
			for (String c: colsCheck){
				sql = sql + " OR " + c + " ilike '%" + valRaw + "%' ";
			}
			if (valRaw.toLowerCase().contains("hop")){
				String[] parts = GenUtil.whitespaceSplit(valRaw.toLowerCase());
				int hopNum = -1;
				boolean foundHop = false;
				// Finds the number either joined to "hop" or in the next word: "hop 245" sets
				// foundHop on "hop", then parses 245 on the next token; "hop245" parses directly.
				// A later match overwrites an earlier one.
				for (String p: parts){
					if (foundHop){
						try {
							hopNum = Integer.parseInt(p);
						} catch (Exception e){
							// intentionally eat
						}
					}
					foundHop  = false;
					if (p.startsWith("hop")){
						if (p.length() > 3){
							String numPart = p.replace("hop", "");
							try {
								hopNum = Integer.parseInt(numPart);
							} catch (Exception e){
								// int. eat
							}
						}
						else {
							foundHop = true;
						}
					}
				}
				// Only a positive hop number adds the jopId clause; -1 means none was found.
				if (hopNum > 0){
					FlexLog.log("found another hopNum to try: "+hopNum);
					sql = sql + " OR \"jopId\" = '"+hopNum+"' ";
				}
			}
			sql = sql.replaceFirst("OR", ""); // drop the leading OR
			sql = sql + ") ";
			return sql;
		}
		// Only the value true adds a filter, which hides rows flagged default_hide_limb_scan;
		// other values add nothing.
		if (foundTerm.urlTerm.equalsIgnoreCase("hideMostLimbScans") && valRaw.equalsIgnoreCase("true")){
			return " default_hide_limb_scan = false ";
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("obsDescEIS")){
			String[] colsCheck = new String[] {"descriptions","\"obsTitle\"","goal","\"jopId\"", "\"obsNum\""};
			String sql = " (";
			for (String c: colsCheck){
				sql = sql + " OR " + c + " ilike '%" + valRaw + "%' ";
			}
			sql = sql.replaceFirst("OR", ""); // drop the leading OR
			sql = sql + ") ";
			return sql;
		}
		// True keeps events whose eventId is listed as an ivorn reference; other values add
		// nothing.
		if (foundTerm.urlTerm.equalsIgnoreCase("annotated") && valRaw.equalsIgnoreCase("true")){
			return " \"eventId\" in  (select reference_url from voevents_references where reference_type = 'ivorn') ";
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("annotatedSlit") && valRaw.equalsIgnoreCase("true")){
			return " \"eventId\" in  (select reference_url from voevents_references where reference_type = 'ivorn' and event_id in (select event_id from voevents_general where obs_instrument = 'IRIS_SG')) ";		}
		// Each has* flag maps true to "column is not null" and false to "is null"; any other value
		// falls through to the checks below.
		if (foundTerm.urlTerm.equalsIgnoreCase("hasSdoCutout")){
			if (valRaw.equalsIgnoreCase("true")){
				return " sdo_ssw_jobid is not null ";
			}
			else if (valRaw.equalsIgnoreCase("false")){
				return " sdo_ssw_jobid is null ";
			}
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("hasSdoCubes")){
			if (valRaw.equalsIgnoreCase("true")){
				return " martinaia_compurl is not null ";
			}
			else if (valRaw.equalsIgnoreCase("false")){
				return " martinaia_compurl is null ";
			}
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("hasSotCubes")){
			if (valRaw.equalsIgnoreCase("true")){
				return " martinsot_compurl is not null ";
			}
			else if (valRaw.equalsIgnoreCase("false")){
				return " martinsot_compurl is null ";
			}
		}
		// Unlike the other flags, true here also requires aws_sync_done.
		if (foundTerm.urlTerm.equalsIgnoreCase("hasSSTCubes")){
			if (valRaw.equalsIgnoreCase("true")){
				return " sst_compurl is not null and aws_sync_done = true ";
			}
			else if (valRaw.equalsIgnoreCase("false")){
				return " sst_compurl is null ";
			}
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("hasSpCubes")){
			if (valRaw.equalsIgnoreCase("true")){
				return " martinsp_compurl is not null ";
			}
			else if (valRaw.equalsIgnoreCase("false")){
				return " martinsp_compurl is null ";
			}
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("hasCruiser")){
			if (valRaw.equalsIgnoreCase("true")){
				return " cruiser_json is not null ";
			}
			else if (valRaw.equalsIgnoreCase("false")){
				return " cruiser_json is null ";
			}
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("hasDataSotsp")){
			if (valRaw.equalsIgnoreCase("true")){
				return " philsp_compurl is not null ";
			}
			else if (valRaw.equalsIgnoreCase("false")){
				return " philsp_compurl is null ";
			}
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("hasMoviesSotsp")){
			if (valRaw.equalsIgnoreCase("true")){
				return " philsp_movieurl_js is not null ";
			}
			else if (valRaw.equalsIgnoreCase("false")){
				return " philsp_movieurl_js is null ";
			}
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("hasDataBBSO")){
			if (valRaw.equalsIgnoreCase("true")){
				return " coordinated_url_bbso is not null ";
			}
			else if (valRaw.equalsIgnoreCase("false")){
				return " coordinated_url_bbso is null ";
			}
		}
		if (foundTerm.urlTerm.equalsIgnoreCase("hasDataALMA")){
			if (valRaw.equalsIgnoreCase("true")){
				return " coordinated_url_alma is not null ";
			}
			else if (valRaw.equalsIgnoreCase("false")){
				return " coordinated_url_alma is null ";
			}
		}
		
		
		
		return "";
	}
	/**
	 * Postgres folds unquoted names to lowercase, so a name with any uppercase letter is quoted:
	 * obsId becomes "obsId", while role is returned as is.
	 */
	public static String formatColname(String col) {
		String lowercol = col.toLowerCase();
		if (lowercol.equals(col)){
			return col;
		}
		else {
			return "\""+col+"\"";
		}
	}

	public String debugPrint(){
		String ans = "Debug from new search\n";
		ans = ans + "complete-enough terms from config:\n ";
		for (String s: termMap.keySet()){
			ans = ans + s + "\n";
		}
		return ans;
	}
	/**
	 * Returns the number of matching events, or -1 when no query could be built or any step
	 * throws; no limit is applied.
	 */
	public int searchCount(Map<String, String> params, String[] reqCorr) {
		sqlInjectCheck(params);
		QueryReturn qr = searchUrlToSql(SearchConfig.cleanSearchMap(params, reqCorr, null), null,true,SelectLevel.COUNT,null);
		if (qr.query == null){
			FlexLog.error("ERROR in count query: " + qr.errorMsg);
			return -1;
		}
		Connection c = null;
		Statement hcr = null;
		try {
			c = HCRConsts.connectHCR();
			hcr = c.createStatement();
			ResultSet rs = hcr.executeQuery(qr.query);
			rs.next();
			int retval  = rs.getInt(1);
			rs.close();
			shutdownConn(c, hcr);
			return retval;
		} catch (Exception e){
			FlexLog.exception(e);
			shutdownConn(c, hcr);
			return -1;
		}
	}
	/**
	 * Keys are collected first and removed after the loop, because removing from the map while
	 * iterating its entry set would throw; the caller's map is changed.
	 */
	private void sqlInjectCheck(Map<String, String> params) {
		List<String> keysRemove = new ArrayList<String>();
		for (Map.Entry<String,String> e : params.entrySet()){
			if (looksSqlUnsafe(e.getValue())){
				keysRemove.add(e.getKey());
				FlexLog.info("removing sql-fishy param "+e.getKey() + " - "+e.getValue());
			}
		}
		for (String k:keysRemove){
			params.remove(k);
		}
	}
	/**
	 * Maps eventKey to eventId for every match, with no limit. A failed build puts the error under
	 * key -1, and an exception after the query starts returns whatever rows were read.
	 */
	public Map<Integer,String> searchBasic(Map<String,String> params, String[] reqCorr) {
		sqlInjectCheck(params);
		QueryReturn qr = searchUrlToSql(SearchConfig.cleanSearchMap(params, reqCorr,null),null,true,SelectLevel.QUICK,null);
		Map<Integer,String>retval = new TreeMap<Integer,String>();
		if (qr.query== null){
			retval.put(-1, qr.errorMsg);
			return retval;
		}
		Connection c = null;
		Statement hcr = null;
		try {
			c = HCRConsts.connectHCR();
	   	 	hcr = c.createStatement(); 
	   	 	ResultSet rs = hcr.executeQuery(qr.query);
	   	 	while (rs.next()){
	   	 		retval.put(rs.getInt("eventKey"), rs.getString("eventId"));
	   	 	}
	   	 	FlexLog.info("result count: "+retval.size());
	   	 	rs.close();
	   	 	shutdownConn(c, hcr);
			return retval;
		} catch (Exception e){
			FlexLog.exception(e);
			shutdownConn(c, hcr);
		}
		return retval;
	}
	/**
	 * Closes the statement before its connection and only logs close failures, so callers can call
	 * it on any path, including with nulls.
	 */
	private void shutdownConn(Connection c,Statement hcr) {
		try {
	 	 	if (hcr != null){hcr.close();}
	 	 	if (c != null){c.close();}
		} catch (Exception e){
			FlexLog.error("problem in closing connections after search");
			FlexLog.exception(e);
		}
	}
	/**
	 * Returns JSON with the distinct values of one column under the caller's original key name, an
	 * "Error: " entry when no query was built, or null on an exception.
	 */
	public String searchDistinctTerm(Map<String, String> params,
			String distinctKey,String[] reqCorr) {
		FlexLog.info("in searchDistinct for "+distinctKey);
		sqlInjectCheck(params);
		// The key is lowercased before searchUrlToSql looks it up in termMap, so matching there is
		// on the lowercased name.
		String distinctKeyLC = distinctKey.toLowerCase();
		QueryReturn qr = searchUrlToSql(SearchConfig.cleanSearchMap(params, reqCorr, null),distinctKeyLC,SelectLevel.FULL,null);
		Connection c = null;
		Statement hcr = null;
		try {
			JSONObject retval = new JSONObject();
			JSONArray valArray = new JSONArray();
			if (qr.query!= null){
				c = HCRConsts.connectHCR();
		   	 	hcr = c.createStatement();
		   	 	FlexLog.info("done connecting");
		   	 	ResultSet rs = hcr.executeQuery(qr.query);
		   	 	while (rs.next()){
		   	 		valArray.put(rs.getString(1));
		   	 	}
		   	 	retval.put(distinctKey, valArray);
		   	 	shutdownConn(c, hcr);  		    	 		
			}
			else {
				retval.put("Error: ", qr.errorMsg);
			}
			return retval.toString();
		} catch (Exception e) {FlexLog.exception(e); shutdownConn(c, hcr); return null;}
	} // end func search distinct terms
	
	/**
	 * Runs the main query, keys each row by eventKey, optionally adds correlation edges and
	 * partner events, attaches groups, and returns the JSON text, or null on any exception.
	 */
	public String searchJson(Map<String, String> params, 
			String[] reqCorr, String[] optCorr,
			boolean corrStyle, boolean fillNulls,
			boolean oldOutputFormat, SelectLevel level, Integer userGivenLimit) {
		FlexLog.info("in searchJson");
		sqlInjectCheck(params);
		CorrSearchParams csp =  SearchConfig.cleanSearchMap(params, reqCorr, optCorr);
		QueryReturn qr = searchUrlToSql(csp,null,csp.noLimit,level,userGivenLimit);
		if (qr.query == null){
			JSONObject retval = new JSONObject();
			try {
				retval.put("Error: ", qr.errorMsg);
			} catch (JSONException e) {e.printStackTrace();return null;}
	 		return retval.toString();
		}
		Connection c = null;
		Statement hcr = null;
		try {
			c = HCRConsts.connectHCR();
	   	 	hcr = c.createStatement();
	   	 	FlexLog.info("done connecting");
	   	 	ResultSet rs = hcr.executeQuery(qr.query);
	   	 	ResultSetMetaData rsmd = rs.getMetaData();
	   	 	// A TreeMap keyed by eventKey, so events are output in ascending key order, not in the
	   	 	// query's startTime order. Each select level used here must include eventKey, or
	   	 	// getInt throws and the method returns null.
	   	 	Map<Integer,JSONObject> evMap = new TreeMap<Integer,JSONObject>();
	   	 	while (rs.next()){
	   	 		int curKey = rs.getInt("eventKey");
	   	 		JSONObject eventObj = new JSONObject();
	   	 		stuffJsonObject(eventObj,rs,rsmd, fillNulls, oldOutputFormat,false);
	   	 		evMap.put(curKey, eventObj);
	   	 	}
	   	 	rs.close();
	   	 	FlexLog.info("done with voevents stuffing primary, result count: "+evMap.size());
	   	 	JSONArray corrs = new JSONArray();
	   	 	String edgeLimit = "";
	   	 	if (ONE_EDGE_ONLY){
	   	 		edgeLimit = " LIMIT 1";
	   	 	}
	   	 	PreparedStatement ps = c.prepareStatement("select * from overlap_obs where eventkey_1 = ? and instrument_2 = ? order by score_alpha desc "+edgeLimit);
	   	 	Set<String> instsCorrToFetch = new HashSet<String>();
	   	 	instsCorrToFetch.addAll(csp.optCorr);
	   	 	instsCorrToFetch.addAll(csp.reqCorr);
	   	 	boolean doCorr = instsCorrToFetch.size() > 0;
	   	 	// For every primary event and correlated instrument, the best edges by score_alpha are
	   	 	// added and their partner keys collected; a partner already in the primary results is
	   	 	// replaced by its fetched copy in putAll.
	   	 	if (doCorr){
		   	 	TreeSet<Integer> corrEventsToFetch = new TreeSet<Integer>();
		   	 	for (int key : evMap.keySet()){
		   	 		ps.setInt(1, key);
		   	 		for (String inst : instsCorrToFetch){
		   	 			ps.setString(2, inst);
		   	 			rs = ps.executeQuery();
		   	 			while (rs.next()){
		   	 				JSONObject edge = stuffCorrRow(rs);
		   	 				corrEventsToFetch.add(rs.getInt("eventkey_2"));
		   	 				corrs.put(edge);
		   	 			}
		   	 			rs.close();
		   	 		}
		   	 	}
		   	 	FlexLog.info("done with edge stuffing");	   	 	
		   	 	evMap.putAll(corrHCRFetchHelper(level, corrEventsToFetch, c, fillNulls, oldOutputFormat));   	
		   	 	FlexLog.info("done with correlated events general fetch, size now "+evMap.size());
	   	 	}
		   	JSONArray events = mergeGropusIntoEvents(c, level, fillNulls, oldOutputFormat, evMap);
	   	    // finally, accumulate and write output!
			JSONObject retval = new JSONObject();
			// The old format has only a "results" array; the new one has "Events" and, in
			// correlation style, "Correlations" with an empty "Error".
			if (oldOutputFormat){
				retval.put("results", events);
			}
			else {
				retval.put("Events", events);
				if (corrStyle){
					retval.put("Correlations", corrs);
					if (!retval.has("Error")){
						retval.put("Error", "");
					}
				}
			}
	 	 	shutdownConn(c, hcr);
	 		if (oldOutputFormat){
	 			// Printed with a 4-space indent and a newline placed before the "results" key.
	 			String prettyNice = retval.toString(4);
	 			prettyNice=prettyNice.replaceFirst("\\\"results\"", "\n\\\"results\""); // pretty format
	 			return prettyNice;
	 		}
	 		return retval.toString();
		} catch (Exception e) {FlexLog.exception(e); shutdownConn(c, hcr); return null;}
	}  // end generic search json - NOT MEANT FOR HER
	/**
	 * Converts the event map to a JSON array in ascending key order, attaching a "groups" array of
	 * groups_new rows to each event for levels declared after SMALL. FULL selects all group
	 * columns and other levels only the MEDIUM columns present in groups_new. The old output
	 * format skips groups but still lists the events.
	 */
	private JSONArray mergeGropusIntoEvents(Connection c, SelectLevel level,boolean fillNulls, boolean oldOutputFormat, Map<Integer, JSONObject> evMap) throws SQLException, JSONException {
		JSONArray events = new JSONArray();
		if (level.compareTo(SelectLevel.SMALL) > 0)
		{
			PreparedStatement groupget; 
			if (level == SelectLevel.FULL){
				groupget = c.prepareStatement("select * from groups_new where event_key = ?");
			}
			else {
				String text = "select "+prepHCRColList(inMedium,groupsNewCols)+" from groups_new where event_key = ?";
		   	 	groupget = c.prepareStatement(text);		   	 	
			}
		   	for (int key:evMap.keySet()){
		   		JSONObject eventObj = evMap.get(key);
		   		if (!oldOutputFormat){ // no groups in old format
			   		groupget.setInt(1, key);
			   		ResultSet rs = groupget.executeQuery();
			   		JSONArray groupArr = new JSONArray();
			   		ResultSetMetaData rsmd = rs.getMetaData();
			   		while (rs.next()){
			   			JSONObject group = new JSONObject();
			   			stuffJsonObject(group, rs, rsmd, fillNulls, oldOutputFormat, true);
			   			groupArr.put(group);
			   		}
			   		rs.close();
			   		eventObj.put("groups",groupArr);
		   		}
		   		events.put(eventObj); // put it on the list
		   	}
		   	FlexLog.info("done with groups stuffing both");
		}
		else { // NO GROUPS
			for (int key: evMap.keySet()){
				events.put(evMap.get(key));
			}
		}
		return events;
	}
	/**
	 * Fetches each key's voevents row with the column set matching the level (all columns for FULL
	 * and any other level not listed) and returns the rows keyed by eventKey; keys with no row are
	 * left out.
	 */
	private Map<Integer, JSONObject> corrHCRFetchHelper(SelectLevel level, 
			Set<Integer> keysToFetch, Connection c,
			boolean fillNulls, boolean oldOutputFormat) throws SQLException, JSONException {
		Map<Integer,JSONObject> evMap = new TreeMap<Integer, JSONObject>();
		String secondSelect = "SELECT * from voevents ";
		if (level == SelectLevel.QUICK){
			secondSelect= "SELECT \"eventKey\", \"eventId\" from voevents ";
		}
		else if (level == SelectLevel.SMALL){
			secondSelect = "SELECT "+prepHCRColList(inSmall,voeventsCols)+" from voevents ";
		}
		else if (level == SelectLevel.MEDIUM){
			secondSelect = "SELECT "+prepHCRColList(inSmall,voeventsCols)+", "+
									prepHCRColList(inMedium,voeventsCols)+" from voevents ";
		}
		secondSelect += " where \"eventKey\" = ? ";
		PreparedStatement secondGenFetch = c.prepareStatement(secondSelect);
	 	for (Integer key : keysToFetch){
	 		secondGenFetch.setInt(1, key);
	 		ResultSet rs = secondGenFetch.executeQuery();
	 		if (rs.next()){ 
		 		ResultSetMetaData rsmd = rs.getMetaData();
		 		JSONObject eventObj = new JSONObject();
		 		stuffJsonObject(eventObj, rs, rsmd, fillNulls, oldOutputFormat,false);
		 		evMap.put(key, eventObj);
	 		}
	 		rs.close();
	 	}
		return evMap;
	}
	/**
	 * Adds HCR events overlapping the given HER events to herRes under "Events" and
	 * "Correlations". show 3 selects MEDIUM columns, 4 selects SMALL, and any other value FULL.
	 * All overlap rows are kept, not only the best one, and edges between the fetched HCR events
	 * are added as well.
	 */
	public synchronized void addHCRCorrToHERResult(Collection<VoeVector> vv, JSONObject herRes,TreeSet<String> insts, int show) throws SQLException, JSONException {
		SelectLevel sl = SelectLevel.FULL;
		if (show == 3){sl = SelectLevel.MEDIUM;}
		if (show == 4){sl = SelectLevel.SMALL;}
	 	Connection c = HCRConsts.connectHCR();
	 	Statement s = null;
	 	try {
   	 	s = c.createStatement();
   	 	String psStr = "select * from overlap_her_obs where id_her = ? and instrument_hcr = ? order by score_alpha desc";
   	 	PreparedStatement ps = c.prepareStatement(psStr);
   	 	TreeSet<Integer> ekeysToFetch = new TreeSet<Integer>();
   	 	JSONArray corrs = new JSONArray();
   	 	for (VoeVector event : vv){
   	 		ps.setInt(1, event.getID());
   	 		for (String instr : insts){
   	 			ps.setString(2, instr);
   	 			ResultSet rs = ps.executeQuery();
   	 			while (rs.next()){
   	 				ekeysToFetch.add(rs.getInt("eventkey_hcr"));
   	 				corrs.put(stuffCorrRowHer(rs));
   	 			}
   	 			rs.close();
   	 		}
   	 	}
   	 	Map<Integer,JSONObject>hcrMap = corrHCRFetchHelper(sl, ekeysToFetch, c, false,false);
   	 	JSONArray hcrEvents = mergeGropusIntoEvents(c, sl, false, false, hcrMap);
   	 	addAllHcrHcrCorrs(corrs, ekeysToFetch, c);
   	 	herRes.put("Events", hcrEvents);
		herRes.put("Correlations", corrs);
		} finally {
		shutdownConn(c, s);
		}
	}
	
	/**
	 * Adds only HCR-HCR edges whose both ends are in the fetched key set and logs the elapsed
	 * milliseconds.
	 */
	private void addAllHcrHcrCorrs(JSONArray corrs,	TreeSet<Integer> ekeysToFetch,	Connection c) throws JSONException, SQLException {
		long t1 = System.currentTimeMillis();
		PreparedStatement ps = c.prepareStatement("select * from overlap_obs where eventkey_1 = ?");
		for (int key1 : ekeysToFetch){
			ps.setInt(1, key1);
			ResultSet rs = ps.executeQuery();
			while (rs.next()){
				if (ekeysToFetch.contains(rs.getInt("eventkey_2"))){
					corrs.put(stuffCorrRow(rs));
				}
			}
			rs.close();
		}
		ps.close();
		long time = System.currentTimeMillis();
		FlexLog.info("total time find/stuff HCR-HCR corrs: "+(time - t1));
	}
	/**
	 * Edge from an HER event to an HCR event; type1 holds the HER event type and type2 the HCR
	 * instrument.
	 */
	private JSONObject stuffCorrRowHer(ResultSet rs) throws JSONException , SQLException{
		JSONObject edge = new JSONObject();
		edge.put("key1", rs.getInt("id_her"));
		edge.put("key2", rs.getInt("eventkey_hcr"));
		edge.put("ivorn1", rs.getString("ivorn_her"));
		edge.put("ivorn2", rs.getString("ivorn_hcr"));
		edge.put("type1", rs.getString("event_type_her"));
		edge.put("type2", rs.getString("instrument_hcr"));
		edge.put("score", rs.getDouble("score_alpha"));
		edge.put("reg1", "HER");
		edge.put("reg2", "HCR");
		return edge;
	}
	/**
	 * Each overlap is reported as the larger of the two per-side values: t_overlap_1 0.4 and
	 * t_overlap_2 0.7 give time_overlap 0.7.
	 */
	private JSONObject stuffCorrRow(ResultSet rs) throws JSONException, SQLException {
		JSONObject edge = new JSONObject();
		edge.put("ivorn1", rs.getString("ivorn_1"));
		edge.put("ivorn2", rs.getString("ivorn_2"));
		edge.put("key1", rs.getInt("eventkey_1"));
		edge.put("key2", rs.getInt("eventkey_2"));
		edge.put("score", rs.getDouble("score_alpha"));
		edge.put("type1", rs.getString("instrument_1"));
		edge.put("type2", rs.getString("instrument_2"));
		edge.put("reg1", "HCR");
		edge.put("reg2", "HCR");
		edge.put("time_overlap", Math.max(rs.getDouble("t_overlap_1"),rs.getDouble("t_overlap_2")));
		edge.put("spatial_overlap", Math.max(rs.getDouble("sp_overlap_1"),rs.getDouble("sp_overlap_2")));
		return edge;
	}

	/**
	 * Copies one row into o. Ignored columns, group-ignored columns for group rows and, in old
	 * format, columns outside the old tag list (checked before renaming) are skipped, then renames
	 * are applied. Null or empty values become JSON null only with fillNulls, otherwise they are
	 * omitted.
	 */
	public void stuffJsonObject(JSONObject o,ResultSet rs,ResultSetMetaData rsmd,boolean fillNulls,boolean oldOutputFormat,boolean isGroupTable) throws SQLException, JSONException {
   	 	for(int i = 1; i <= rsmd.getColumnCount(); i++) {  
   	 		String colname = rsmd.getColumnName(i);
   	 		if (ignores.contains(colname)){ continue;}
   	 		if (isGroupTable && groupIgnores.contains(colname)){ continue;}
   	 		if (oldOutputFormat && (!OLDFORMAT_TAGS_LIST.contains(colname))){
   	 			continue;  // very slow and messy, but whatever, filter it to the right shape for old format
   	 		}
   	 		if (renames.containsKey(colname)){
   	 			colname = renames.get(colname);
   	 		}
   	 		String rawval = rs.getString(i);
   	 		if (rawval == null || rawval.length()==0){			   	 				
   	 			if (fillNulls){
   	 				o.put(colname, JSONObject.NULL);
   	 			}
   	 			continue;
   	 		}
   	 		try {
   	 			// The old format writes every value as formatted text; the new format converts by
   	 			// SQL type.
   	 			if (oldOutputFormat){
   	 				o.put(colname, GenUtil.httpsFormatOutput(rawval));
   	 			}
   	 			else {
   	 				switch (rsmd.getColumnType(i)) {
   	 				case Types.FLOAT      :
   	 				case Types.DOUBLE     : o.put(colname, Double.parseDouble(rawval)); break;
   	 				case Types.INTEGER    : o.put(colname, Integer.parseInt(rawval)); break;
   	 				case Types.BIGINT	  : o.put(colname, Long.parseLong(rawval));break;
   					
   	 				// Appending "rue" turns the driver string "t" into "true"; any other string
   	 				// parses as false.
   	 				case Types.BIT      : o.put(colname, Boolean.parseBoolean(rawval+"rue"));break;
   	 				case Types.BOOLEAN  : o.put(colname, Boolean.parseBoolean(rawval+"rue"));break;
   	 				case Types.TIMESTAMP  :
   	 					// Timestamps are formatted with HCRConsts.timeFormatDBLocalTZ instead of
   	 					// the driver's string.
   	 					Timestamp ts = rs.getTimestamp(i);
   	 					Date d = new Date();
   	 					d.setTime(ts.getTime());
   	 					String formatted = HCRConsts.timeFormatDBLocalTZ.format(d);
   	 					o.put(colname, formatted);
   	 					break;
   					
   	 				default : o.put(colname, GenUtil.httpsFormatOutput(rawval)); 
   	 				}
   	 			}
   	 		}
   	 		catch (Exception e){
   	 			// A value that fails to convert is logged and left out, and the loop goes on to
   	 			// the next column.
   	 			e.printStackTrace();
   	 			String error = "Exception in json stuffing col-value " + colname+", "+rawval;
   	 			FlexLog.error(error);
   	 			System.err.println(error);
   	 		}
   	 	}
	}	
}
