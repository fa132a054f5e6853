package com.telrevia.solarb;

import com.telrevia.pod.GalleryStorage;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class SotSqlQuerier implements GalleryStorage
{
	private boolean noReplace = false;
	private Date startDate  = null;
	private Date stopDate = null;
	private boolean isSot = false;
    private float ranking = 0.0f;
    private  int planEventKey = -1;
    //formatting:
    public static SimpleDateFormat dateFormat  = null;



    public String addVOEvent(String argXml,
			     boolean lintMode,
			     boolean followup,
			     String uname
			     ) throws Exception
    {
	return addVOEvent(argXml, lintMode, followup, uname, null, null, null, null);
    }

    public String addVOEvent(VOEvent hcrVoe,
					 boolean lintMode,
					 boolean followup,
					 String uname,
					 boolean skipPlanMatch) throws Exception
	{
    	return addVOEvent(hcrVoe, lintMode, followup, uname, null, null, null, null, skipPlanMatch);
	}

    public void addVOEvents(String[] args, boolean lintMode, boolean followup, String uname) throws Exception
    {
	// A failing document is logged with its XML and the remaining ones are still added.
	for(int i = 0; i < args.length; i++) {
	    try{
		addVOEvent(args[i], lintMode, followup, uname);
	    }catch(Exception e){
		e.printStackTrace();
		System.err.println("error with xml text:\n " + args[i]);
	    }
	}
    }

    private String utilityEvent(VOEvent e, boolean followup, boolean skipPlanMatch) throws Exception
    {
    	String planEventId = null;
    	if (!skipPlanMatch)
    	{
        	final int bestKey = getClosestPlanningMatch(e, followup);
        	// getClosestPlanningMatch returns -1 when nothing matches, so no fields are copied
        	// then.
        	if(bestKey > 0)
        		planEventId = copyPlanningEventFields(e, bestKey);
    	}
    	else
    		System.out.println("Skipping Planning Event Search");

    	return planEventId;
    }

	private int getClosestPlanningMatch(VOEvent e, boolean followup) throws SQLException {

		// Planning events are searched from 3 hours before to 5 hours after startDate; startDate
		// and dateFormat must already be set.
		Date stL = new Date(startDate.getTime() - (long)1000 * 60 * 60 * 3);
		Date stU = new Date(startDate.getTime() + (long)1000 * 60 * 60 * 5);

		// IRIS widens the lower bound to 10 hours before.
		if(e.instrument.equalsIgnoreCase("IRIS"))
			stL = new Date(startDate.getTime() - (long)1000 * 60 * 60 * 10);
		
		// Followup events match eventType 1000, others eventType 1.
		int searchType = followup ? 1000 : 1;
		int count = 0;
		count = 0;
		
		String selStr = "SELECT * FROM voevents WHERE \"eventType\" = "+searchType;
		if(e.instrument.startsWith("SOT")) 
		{
    		selStr += " AND instrument LIKE '%SOT%'";
    	}
        else
        {
        	// Text after the first "/" is dropped and single quotes are doubled before the
        	// instrument goes into the LIKE pattern.
        	selStr += " AND instrument LIKE '%"+e.instrument.replaceAll("/.*$", "").replace("'", "''")+"%'";
        }
		// Adds the progNumber filter only for SOT when progNumber is non-null and not "99".
		if((!isSot) || ((e.progNumber != null) && (!e.progNumber.equals("99"))))
		{
			if( isSot ) selStr += " AND \"progNumber\" = '"+String.valueOf(e.progNumber).replace("'", "''")+"'" ;
		}
		
		if(e.instrument.equalsIgnoreCase("IRIS"))                                       
			selStr += "AND \"obsId\" = '" + String.valueOf(e.obsId).replace("'", "''") + "'";
		


		selStr += " AND " + "\"startTime\"" + " >= '" + dateFormat.format(stL) + "'";//to put quotes around column name to force case-sensitivity
		selStr += " AND " + "\"startTime\"" + " <= '" + dateFormat.format(stU) + "'";

		if(e.goal != null)
        {							 //ilike is postgres's ci like
		    // Goal narrows the search only when it starts with "jsoc" or "ssw", in any case.
		    if(e.goal.toLowerCase().startsWith("jsoc") || e.goal.toLowerCase().startsWith("ssw") ) 
		    {  
			selStr += " AND goal ilike '%" + e.goal.replace("'", "''") + "%'";
		    }
        }
		TreeMap<Integer, Integer> scoreMap = new TreeMap<Integer, Integer>();
		Connection tempConn = getConn();
		final Statement s = tempConn.createStatement();
		final ResultSet rs = s.executeQuery(selStr);
		while(rs.next())
		{
			logScore(rs, scoreMap, e);			
		}
		if(scoreMap.isEmpty())
		{
			System.err.println("No planning events match." + "  progNum=" + e.progNumber + ", progVer=" + e.progVer + ", id=" + e.eventId + ", e.start=" + dateFormat.format(startDate) + ", e.stop=" + dateFormat.format(stopDate) + ", stL=" + dateFormat.format(stL) + ", stU=" + dateFormat.format(stU));
			tempConn.close();
			return -1;
		}
		// Smallest total wins; on a tie the lowest eventKey stays, because the TreeMap iterates
		// keys in ascending order and only a strictly smaller score replaces it.
		int bestKey = scoreMap.firstKey();
		int bestScore = scoreMap.firstEntry().getValue();
		for (int key:scoreMap.keySet())
		{
			final int newScore = scoreMap.get(key); 
			if(newScore < bestScore)
			{
				bestScore = newScore;
				bestKey = key;
			}
		}
		tempConn.close();
		return bestKey;
	}

	public void logScore(ResultSet rs, Map<Integer,Integer> scoreMap , VOEvent e) throws SQLException
	{
		Date d1 = parseDate(rs.getString("startTime"));
		Date d2 = parseDate(e.startTime);
		// Time difference counted in 30-second steps, so events one hour apart score 3600000 /
		// 30000 = 120.
		int dateScore = (int)(Math.abs(d1.getTime() - d2.getTime()) / 30000);
		if(e.instrument.equalsIgnoreCase("IRIS") && d1.after(d2))
		{
			System.out.println("IRIS weight for planning event start " + d1 + " being after obs event time " + d2);
			// An IRIS planning event that starts after the observation is penalised 25 times; 10
			// minutes late scores 20 * 25 = 500 instead of 20.
			dateScore *= 25;
		}
		final double xCen1 = rs.getDouble("xCen");
		final double yCen1 = rs.getDouble("yCen");
		final double xCen2 = e.xCen;
		final double yCen2 = e.yCen;
		// Distance between the two pointing centres, truncated to int when added to the date
		// score; IRIS ignores pointing.
		double pointScore = Math.sqrt((xCen1 - xCen2)*(xCen1 - xCen2) + (yCen1 - yCen2)*(yCen1 - yCen2));
		if(e.instrument.equalsIgnoreCase("IRIS"))
			pointScore = 0;
		// Lower totals are better matches; a repeated eventKey overwrites the earlier score.
		scoreMap.put(rs.getInt("eventKey"), (int)pointScore + dateScore);
	}

	private String copyPlanningEventFields(VOEvent e, int eventKey) throws SQLException
	{
		String planDescs = "";
		HashMap phm;
		Connection tempConn = getConn();
		final Statement planStP = tempConn.createStatement();
		final ResultSet planRsP = planStP.executeQuery("select * from voevents where \"eventKey\" = " + eventKey);
		// Assumes the row for eventKey exists, since the key came from a query on the same table.
		planRsP.next();
		
		try{
			String text = planRsP.getString("descriptions");
			if(text != null) planDescs = text;
		}catch (Exception ee){ 
			System.out.println( ee);
			planDescs = "";} 
		// The planning descriptions are appended as one more entry, and existing descriptions are
		// kept.
		if(e.descriptions == null)  e.descriptions = new Vector<>();        
		phm = new HashMap();
		phm.put("description",        planDescs);
		e.descriptions.add(phm);
		final String planEventId = planRsP.getString("eventId");
		planEventKey = planRsP.getInt("eventKey");
		planRsP.getTimestamp("startTime");
		planRsP.getTimestamp("stopTime");
		e.jop      = planRsP.getString("jop");
		e.joinSb   = planRsP.getString("joinSb");
		e.jopId    = planRsP.getString("jopId"); 
		e.noaaNum  = planRsP.getString("noaaNum");
		e.obsTitle = planRsP.getString("obsTitle");                    
		e.goal = planRsP.getString("goal");
		e.purpose = planRsP.getString("purpose");
		e.targets = planRsP.getString("target");
		e.objects = planRsP.getString("objects");
		e.tohbans = planRsP.getString("tohbans");
		e.planners = planRsP.getString("planners");
		e.observers = planRsP.getString("observers");
		e.sciObjectives = planRsP.getString("sciObjectives");
		String rollStr = planRsP.getString("roll_angle");
		if(rollStr != null) 
		{
			try{
				e.rollAngle = Float.parseFloat(rollStr);
			}catch(Exception eee){
				System.err.println("problem with roll angle port from planning event: " + rollStr + ", ignoring");
				eee.printStackTrace();
			}
		}
		// Ranking 2 marks an event that took fields from a planning event.
		ranking = 2;
		planRsP.close();                
		planStP.close();
		tempConn.close();
		return planEventId;
	}



    private void observationEvent(VOEvent e, boolean followup) throws Exception
    {	
    	Connection tempConn = getConn();

    	boolean resultSetNull = true;
		ResultSet planRsP = null;
		Statement planStP = null;
		// Observation events look from 6 minutes before to 30 minutes after startDate.
		Date stL = new Date(startDate.getTime() - (long)1000 * 60 * 6);
		Date stU = new Date(startDate.getTime() + (long)1000 * 60 * 30);
		// TRACE instead looks up to 1 hour back and no later than its own start.
		if(e.instrument.equalsIgnoreCase("trace")){
    		stL.setTime(startDate.getTime() - (long)1000 * 60 * 60);
    		stU.setTime(startDate.getTime());
    	}
		int count = 0;
		
		try
		{
			planStP = tempConn.createStatement();
			
			if(e.citations.size() > 0)
			{
				String sqlQuery = "SELECT * FROM voevents WHERE \"eventId\"='" + String.valueOf(((HashMap) e.citations.get(0)).get("citedVOEventId")).replace("'", "''") + "';";
				planRsP = planStP.executeQuery(sqlQuery);
			}
		}
		catch(Exception exOuter)
		{
			System.err.println("SQL Error in searching for corresponding Utility event by citation.");
			System.out.println(exOuter);
		}
		
		// A cited event is preferred; the time search runs only when there is no citation or it
		// finds no row.
		if(planRsP != null && planRsP.next()) //if citation query is good
			resultSetNull = false;
		else 
		{

			
			// The parenthesis keeps the followup OR from escaping the instrument and time filters.
			String selStr = "SELECT * FROM voevents WHERE (\"eventType\" = "+1000;
			if(followup) 
				selStr+=" OR \"eventType\" = "+0;

			if(e.instrument.startsWith("SOT"))
			{
				selStr +=  ") AND instrument LIKE '%SOT%'";
			}
			else
				selStr += ") AND instrument LIKE '%"+e.instrument.replaceAll("/.*$", "").replace("'", "''")+"%'";
			if(isSot) selStr += " AND \"progNumber\" = '"+String.valueOf(e.progNumber).replace("'", "''")+"'" ;
			selStr += " AND " + "\"startTime\"" + " >= '" + dateFormat.format(stL) + "'";//to put quotes around column name to force case-sensitivity
			selStr += " AND " + "\"startTime\"" + " <= '" + dateFormat.format(stU) + "'";
			// Descending order for TRACE puts the latest earlier utility event first.
			if(e.instrument.equalsIgnoreCase("trace"))
				selStr += " ORDER BY " + "\"startTime\"" + " DESC;";
			else
				selStr += " ORDER BY " + "\"startTime\"" + " ASC;";
			
			try
			{
				planStP = tempConn.createStatement();
				planRsP = planStP.executeQuery(selStr);
			}
			catch(Exception exInner)
			{
				System.err.println("SQL Error in searching for corresponding Utility event by time.");
				throw(exInner);
			}
			finally
			{
				// With no row by time either, an Error is thrown instead of returning quietly.
				if(!planRsP.next())
				{
					System.err.println("Observation event could not be related to a Utility event by the citation or by the time range.");
					Error ex = new Error("Observation event could not be related to a Utility event by the citation or by the time range.");
					throw ex;
				}
				resultSetNull = false;
			}
		}
		count = 0;
		// Counts matching rows and stops at the second, only to warn about ambiguity.
		if(resultSetNull == false)
			do
			{
				count++;
				if(count > 1) 
				{
					String err = "More than one source event matches!!!  startDate='" + dateFormat.format(startDate) + "'";
					System.err.println(err);
					break;
				}
			}while(planRsP.next());

		planRsP.close();
		planStP.close();
		
		if(count <= 0){
			System.err.println("No planning events match." + "  progNum=" + e.progNumber + ", progVer=" + e.progVer + ", id=" + e.eventId + ", e.start=" + dateFormat.format(startDate) + ", e.stop=" + dateFormat.format(stopDate) + ", stL=" + dateFormat.format(stL) + ", stU=" + dateFormat.format(stU)); 
		}
		tempConn.close();
    }

	public String getIdForKey(int key) throws SQLException
	{
	    Connection tempConn = getConn();
		String ret = null;
		ResultSet rs = tempConn.createStatement().executeQuery("select \"eventId\" from voevents where \"eventKey\" = " + key);
		if(rs.next())
		    ret = rs.getString(1);
		rs.close();
		tempConn.close();
		return ret;
	}
	
	public String getDayForFirstIrisdata() throws SQLException
	{

		Connection tempConn = getConn();
		String query = "select min(\"startTime\") from voevents where instrument = 'IRIS' and iris_datalinked is true";
		
		ResultSet rs = tempConn.createStatement().executeQuery(query);
		String toRet = null;
		if(rs.next())
			toRet =  rs.getString(1);
		rs.close();
		tempConn.close();
		return toRet;
	}

	public void setNoReplace(boolean noReplaceArg) 
	{
		noReplace = noReplaceArg;
	}
}
