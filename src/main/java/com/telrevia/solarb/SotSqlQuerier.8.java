package com.telrevia.solarb;

import com.telrevia.pod.GalleryStorage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

/**
 * Stores PODs in the pod table and their ratings in pod_ratings. Each method opens its own
 * connection with getConn and closes it before returning.
 */
public class SotSqlQuerier implements GalleryStorage {
	/**
	 * Produces text such as 2006-11-15T19:59:53, with no milliseconds and no zone.
	 */
	public static SimpleDateFormat df8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    
	public static SimpleDateFormat dateFormat     = null;
	public static SimpleDateFormat ddMmYyyyFormat = null;
	public static SimpleDateFormat ddMmYyFormat   = null;
	public static SimpleDateFormat tFormat        = null;

	private HashMap voeventFields = null;
	private HashMap podFields = null;
	
	private Random random = null;
	
	/**
	 * Returns -1 when no row matches. The statement is closed only after every row has been read.
	 */
	private int getPodId(String selOnAssignedId) throws Exception {
		int id = -1;
		Connection tempConn = getConn();
		
		// Single quotes are doubled so the id stays inside the SQL literal
		String queryStr = new StringBuilder("SELECT \"podId\" FROM pod WHERE \"assignedId\" = '").append(selOnAssignedId == null ? null : selOnAssignedId.replace("'", "''")).append("';").toString();
		
		BoundStatement pstmt = new BoundStatement(tempConn, queryStr);
		
		ResultSet prs = pstmt.executeQuery();
		
		int count = 0;
		
		while (prs.next()) {
			// More than one match is an error
			if (++count > 1) throw new Exception("More than one POD record found matching assignedId='" + selOnAssignedId + "'");
			id = prs.getInt("podId");
		}
		
		pstmt.close();
		tempConn.close();
				
		return id;
	}
	
	private Vector mapPODResults(String queryStr, HashMap fields) throws Exception {
		Vector vec = new Vector();
		Connection tempConn = getConn();
		
		vec = new Vector();
		
		// Collect and print any warnings
		for (SQLWarning curWarn = tempConn.getWarnings(); curWarn != null; curWarn = curWarn.getNextWarning()) {
			log("    " + curWarn);
		}

		BoundStatement pstmt = new BoundStatement(tempConn, queryStr);
		
		ResultSet prs = pstmt.executeQuery();

		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		while (prs.next()) {
			
			HashMap cur = new HashMap();

			for (Iterator i=fields.keySet().iterator(); i.hasNext();) {
				
				String key = (String)i.next();
				// Key matching ignores case, but each column is read by the key exactly as stored
				// in fields. Date columns stay Date objects and may be null. Numeric columns
				// become strings, and catalogLink is left out of the map.
				if      (key.equalsIgnoreCase("date")) {
					cur.put(key, prs.getTimestamp(key));
				}
				else if (key.equalsIgnoreCase("startTime")) {
					Date startTime = prs.getTimestamp(key);
					
					if (startTime != null) {
						String t = df8601.format(startTime);
						String s = dayFormat.format(startTime);
					}
					cur.put(key, startTime);
				}
				else if (key.equalsIgnoreCase("stopTime")) {
					Date stopTime = prs.getTimestamp(key);
					
					if (stopTime != null) {
						String t = df8601.format(stopTime);
						String s = dayFormat.format(stopTime);
					}
					cur.put(key, stopTime);
				}				
				else if (key.equalsIgnoreCase("receiptTime")) {
					Date receiptTime = prs.getTimestamp(key);
					// addPOD fills receiptTime with NOW(). Formatting a null value here would
					// throw.
					String t = df8601.format(receiptTime);
					cur.put(key, t);
				}
				else if (key.equalsIgnoreCase("podId")) {
					String t = String.valueOf(prs.getInt(key));
					cur.put(key, t);
				}
				else if (key.equalsIgnoreCase("numRankings")) {
					String t = String.valueOf(prs.getInt(key));
					cur.put(key, t);
				}
				else if (key.equalsIgnoreCase("viewCount")) {
					String t = String.valueOf(prs.getInt(key));
					cur.put(key, t);
				}
				else if (key.equalsIgnoreCase("ranking")) {
					String t = String.valueOf(prs.getFloat(key));
					cur.put(key, t);
				}
				else {
					if (key.equalsIgnoreCase("thumbUrl")) {
						if (random.nextDouble() <= 0.333) cur.put(key, "http://gallery.example/Images/sot_summary_20061115_195953.gif");
						else if (random.nextDouble() <= 0.667) cur.put(key, "http://gallery.example/Images/sot_summary_20061115_185936.gif");
						else cur.put(key, "http://gallery.example/Images/sot_summary_20061115_135957.gif");
					}
					else if (!key.equalsIgnoreCase("catalogLink")) cur.put(key, prs.getString(key));
				}
			}
				
			vec.add(cur);
		}
		
		tempConn.close();
		
		pstmt.close();
		
		return vec;
	}

	public HashMap getPODFields() {
		return podFields;
	}

	public HashMap getPODField(String fieldName) {
		return (HashMap)podFields.get(fieldName);
	}

	public HashMap getPODById(String assignedId) throws Exception {
		Vector v = new Vector();

		// Single quotes are doubled so the id stays inside the SQL literal
		String sel = new StringBuilder("SELECT * FROM pod WHERE \"assignedId\" = '").append(assignedId == null ? null : assignedId.replace("'", "''")).append("';").toString();
		
		v = this.mapPODResults(sel, this.podFields);
		
		// Throws when no POD has this assignedId, because the result is then empty.
		return (HashMap)v.elementAt(0);
	}
	
	public int addPOD(String assignedId, String title, String shortText, String fullText, String firstName,
			          String lastName, String contactInfo, String category, float importance, String url, String thumbUrl,
			          Date startTime, Date endTime, Vector seeAlso) throws Exception {
		int genKey = -1;
		
		Connection tempConn = getConn();
	
		// A new POD starts with viewCount 0, numRatings 1 and ranking equal to importance, so
		// importance counts as its first rating. The database sets receiptTime with NOW().
		PreparedStatement ps = tempConn.prepareStatement("INSERT INTO pod (\"assignedId\", \"eventId\", \"obsId\", \"obsNum\", \"firstName\", \"lastName\", author, contact, category, importance, title, synopsis, article, \"articleUrl\", \"thumbUrl\", \"startTime\", \"stopTime\", \"viewCount\", \"numRatings\", ranking, \"receiptTime\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1, ?, NOW());");

		int idx = 1;
		
		ps.setString(idx++, assignedId);
		ps.setString(idx++, null);
		ps.setString(idx++, null);
		ps.setString(idx++, null);
		ps.setString(idx++, firstName);
		ps.setString(idx++, lastName);
		// The author column holds the first and last name joined by a single space.
		ps.setString(idx++, firstName + " " + lastName);
		ps.setString(idx++, contactInfo);
		ps.setString(idx++, category);
		ps.setFloat (idx++, importance);
		ps.setString(idx++, title);
		ps.setString(idx++, shortText);
		ps.setString(idx++, fullText);
		ps.setString(idx++, url);
		ps.setString(idx++, thumbUrl);
		// startTime and endTime must not be null.
		ps.setTimestamp(idx++, new Timestamp(startTime.getTime()));
		ps.setTimestamp(idx++, new Timestamp(endTime.getTime()));
		ps.setFloat (idx++, importance);	

		executeUpdate(ps);
		ps.close();
		// currval gives the value most recently drawn from the sequence in this session. It must
		// run on the same connection as the insert, before that connection is closed.
		String query = "SELECT currval('\"pod_podId_seq\"')";
		Statement pstmt_tmp = tempConn.createStatement();


	    ResultSet prs = pstmt_tmp.executeQuery(query);
	    prs.next();
	    genKey = prs.getInt(1);
	    
	    pstmt_tmp.close();
	    prs.close();
		
		tempConn.close();	    
	    return genKey;
	}

	public int PODCount() throws Exception {
		String sel = "SELECT COUNT(*) FROM pod;";
		
		int count = -1;
		
		Connection tempConn = getConn();
		
		BoundStatement pstmt = new BoundStatement(tempConn, sel);
		
		ResultSet prs = pstmt.executeQuery();
		
		// JDBC column labels are matched without regard to case, so "COUNT" finds the database's
		// count column. The result stays -1 if no row comes back.
		if (prs.next()) count = prs.getInt("COUNT");
		
		pstmt.close();
		
		tempConn.close();
		
		return count; 
	}
	
	public Vector getPOD(int maxCount, SortOrder sortInfo) throws Exception {
		Vector v = new Vector();

		String sel = "SELECT * FROM pod";
		
		if ((sortInfo != null) && (sortInfo.size() > 0)) sel += (" ORDER BY " + sortInfo.sqlSortString());
		else sel += " ORDER BY \"receiptTime\" DESC";

		sel += ";";
		
		v = this.mapPODResults(sel, this.podFields);
		
		return v;
	}
	
	public int popularPODCount(float threshold) throws Exception {
		ResultSet rs = null;
		BoundStatement stmt = null;

		Connection tempConn = getConn();
		
		String sel = new StringBuilder("SELECT COUNT(*) FROM pod WHERE \"viewCount\" >= ").append(threshold).append(";").toString();
        
		stmt = new BoundStatement(tempConn, sel);

		rs = stmt.executeQuery();
		
		int count = -1;
		
		if (rs.next()) count = rs.getInt("COUNT");
		
		stmt.close();
		
		tempConn.close();

		return count;
	}

	public Vector getPopularPOD(float threshold, int maxCount, SortOrder sortInfo) throws Exception {
		Vector v = new Vector();
		String sel = new StringBuilder("SELECT * FROM pod WHERE \"viewCount\" >= ").append(threshold).append(" ORDER BY ").append("\"viewCount\" DESC").toString();

		// Any caller sort keys act only as tie-breakers after viewCount.
		if ((sortInfo != null) && (sortInfo.size() > 0)) sel += (", " + sortInfo.sqlSortString());
		else sel += ", \"receiptTime\" DESC";

		sel += ";";
		
		v = this.mapPODResults(sel, this.podFields);
		
		return v;
	}
	
	public int recommendedPODCount(float threshold) throws Exception {
	    
		BoundStatement stmt = null;
		ResultSet rs = null;

		Connection tempConn = getConn();
		
		String sel = new StringBuilder("SELECT COUNT(*) FROM pod WHERE ranking >= ").append(threshold).append(";").toString();
        
		stmt = new BoundStatement(tempConn, sel);

		rs = stmt.executeQuery();
		
		int count = -1;
		
		if (rs.next()) count = rs.getInt("COUNT");
		
		stmt.close();
		
		tempConn.close();

		return count;
	}

	public Vector getRecommendedPOD(float threshold, int startIdx, int maxCount, SortOrder sortInfo) throws Exception {
		Vector v = new Vector();
		// Ranking is the primary sort key, in ascending order, and any caller sort keys follow it.
		String sel = new StringBuilder("SELECT * FROM pod WHERE ranking >= ").append(threshold).append(" ORDER BY ").append("ranking").toString();

		if ((sortInfo != null) && (sortInfo.size() > 0)) sel += (", " + sortInfo.sqlSortString());
		else sel += ", \"receiptTime\" DESC";

		sel += (" LIMIT " + startIdx + "," + maxCount + ";");
		
		v = this.mapPODResults(sel, this.voeventFields);

		return v;
	}
	
	public Vector searchPOD(String phrase, int startIdx, int maxCount, SortOrder sortInfo) throws Exception {
		String sel = "SELECT * FROM pod WHERE article LIKE '%" + phrase + "%'";
		sel += " OR synopsis LIKE '%" + phrase + "%'";
		sel += " OR title LIKE '%" + phrase + "%'";
		sel += " OR author LIKE '%" + phrase + "%'";       
		if ((sortInfo != null) && (sortInfo.size() > 0)) sel += (" ORDER BY " + sortInfo.sqlSortString());
		else sel += " ORDER BY viewCount DESC";

		sel += (" LIMIT " + startIdx + "," + maxCount + ";");

		return null;
	}

	// Increments the view count of the POD by count
	public void incrementViewPOD(String assignedId, int count) throws Exception {

		Connection tempConn = getConn();
		
		// Single quotes are doubled so the id stays inside the SQL literal
		BoundStatement stmt = new BoundStatement(tempConn, (new StringBuilder("UPDATE pod SET \"viewCount\"=\"viewCount\"+").append(count).append(" WHERE \"assignedId\"='")).append(assignedId == null ? null : assignedId.replace("'", "''")).append("';").toString());
		
		stmt.executeQuery();
		
		stmt.close();
		
		tempConn.close();	    

	}
	
	// Increments the view count of the POD by 1
	public void incrementViewPOD(String assignedId) throws Exception {
		incrementViewPOD(assignedId, 1);
	}

	// Folds the rating into the POD's average ranking and records it in pod_ratings
	public void addPODRating(String userId, String assignedId, float rating, String note) throws Exception {
		Connection tempConn = getConn();

		// Running average. With ranking 4.0, numRatings 3 and a new rating of 2, the result is (2
		// + 3*4)/4 = 3.5. Both SET expressions read the row's values from before the update, so
		// numRatings is still 3 in the ranking formula.
		PreparedStatement ps = tempConn.prepareStatement("UPDATE pod SET ranking=(? + \"numRatings\" * ranking)/(\"numRatings\" + 1), \"numRatings\" = \"numRatings\" + 1  WHERE \"assignedId\"=?;");
		
		int i = 1;
		ps.setFloat(i++, rating);
		ps.setString(i++, assignedId);
		
		executeUpdate(ps);
		
		ps.close();

		// getPodId runs on a separate connection after the update. It returns -1 when no POD has
		// this assignedId and throws when more than one does.
		int podId = getPodId(assignedId);
			
		// Write a row in the pod_ratings table
		ps = tempConn.prepareStatement("INSERT INTO pod_ratings (\"podId\", \"assignedId\", \"userId\", rating, notes, \"receiptTime\") VALUES (?, ?, ?, ?, ?, NOW());");
		
		i = 1;
		ps.setInt   (i++, podId);
		ps.setString(i++, assignedId);
		ps.setString(i++, userId);
		ps.setFloat (i++, rating);
		ps.setString(i++, note);
	
		executeUpdate(ps);
		
		ps.close();
		
		tempConn.close();	    
	}

	/**
	 * Tries four patterns in a fixed order and returns the first successful parse. Returns null
	 * when none of them matches.
	 */
	public static Date parseDate(String dateStr) {
		// All four formats are created together, so checking one of them is enough.
		if (dateFormat == null) {
			dateFormat     = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); // yyyy-MM-dd HH:mm:ss
			ddMmYyyyFormat = new SimpleDateFormat ("dd-MM-yyyy HH:mm:ss"); // dd-MM-yyyy HH:mm:ss	
			ddMmYyFormat   = new SimpleDateFormat ("dd-MM-yy HH:mm:ss");   // dd-MM-yy HH:mm:ss	
			tFormat        = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS");  // yyyy-MM-dd'T'HH:mm:ss.SSS	
		}

		Date dt = null;
		
		try {
			dt = dateFormat.parse(dateStr);
		}
		catch (ParseException e) {
		}
		
		if (dt == null) {
			try {
				dt = ddMmYyyyFormat.parse(dateStr);
			}
			catch (ParseException e) {
			}
		}
		
		if (dt == null) {
			try {
				dt = ddMmYyFormat.parse(dateStr);
			}
			catch (ParseException e) {
			}
		}
		
		if (dt == null) {
			try {
				dt = tFormat.parse(dateStr);
			}
			catch (ParseException e) {
				System.err.println("Could not parse date string='" + dateStr + "', with alternate date format.");
			}
		}

		return dt;
	}
	
	/**
	 * Splits on commas along with any spaces around them, drops duplicates and joins the rest with
	 * ", ". The output follows HashMap order, not input order. For example, "b, a,b" gives either
	 * "a, b" or "b, a".
	 */
	public static String uniqueSet(String orig) {
		if (orig == null) return null;
		
		String[] l = orig.split("\\s*,\\s*");
		
		HashMap h = new HashMap();
		
		for (int idx=0; idx<l.length; idx++) h.put(l[idx], new Integer(1));
				
		Set keys = h.keySet();
		
		Iterator iter = keys.iterator();
		
		String t = null;
		
		while (iter.hasNext()) {
			// The first entry starts the string, so no separator leads it.
			if (t == null) t = new String((String)iter.next());
			else t += (", " + (String)iter.next());
		}

		return t;
	}

}
