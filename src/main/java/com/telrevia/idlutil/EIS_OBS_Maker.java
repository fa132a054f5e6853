/*
 * Builds VOEvent records for Hinode EIS observations by driving an IDL session, reading each
 * timeline ID's observation structures, merging back-to-back rasters and writing one event per
 * merged run. The constructor restores the IDL save file, sets the IDL database environment
 * variables, and loads from the HCR database the ivorns already made and the timeline IDs already
 * flagged. main then walks the ID range, calls makeVOEvent(int) for each ID that is neither known
 * bad nor too early, and passes the results to SotSqlQuerier. makeVOEvent(int) pulls each struct
 * through idlStructExtract, and the map-based makeVOEvent resolves pointing, finds image links,
 * assembles the XML and reads it back as a VOEvent. Problems are written to side tables, several
 * of which the constructor reads back on the next run so those IDs are skipped.
 */
package com.telrevia.idlutil;

import com.idl.javaidl.JIDLArray;
import com.idl.javaidl.JIDLByte;
import com.idl.javaidl.JIDLInteger;
import com.idl.javaidl.JIDLNumber;
import com.idl.javaidl.JIDLObject;
import com.idl.javaidl.JIDLShort;
import com.idl.javaidl.JIDLString;
import com.telrevia.GenUtil;
import com.telrevia.helioInformatics.telreviaV11.HCRWhatType;
import com.telrevia.helioInformatics.telreviaV11.HCRWhoType;
import com.telrevia.helioInformatics.telreviaV11.HCRWhyType;
import com.telrevia.heliokb.util.WebFileReader;
import com.telrevia.solarb.HCRConsts;
import com.telrevia.solarb.SotSqlQuerier;
import com.telrevia.solarb.VOEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.ivoa.xml.voEvent.v11.Description;
import net.ivoa.xml.voEvent.v11.Group;
import net.ivoa.xml.voEvent.v11.Param;
import net.ivoa.xml.voEvent.v11.VOEventDocument;
import net.ivoa.xml.voEvent.v11.What;
import net.ivoa.xml.voEvent.v11.Who;

import org.apache.xmlbeans.XmlOptions;

public class EIS_OBS_Maker
{
	private static final String SAVPATH= "~hcruser/workspace/HCRDB/lib/eis_obs.sav";
	private static final String OUTBASE = "~hcruser/testEisEvents/";
	private static final String MSSL_SAVPATH = "~/workspace/HCRDB/lib/mssl_url.sav";
	public static final String GOOD_DATE_CLAUSE = " date > '2023-11-10' ";
	/**
	 * Largest gap allowed between one raster's end and the next raster's start for the two to
	 * merge: 1000*60*5 = 300,000 ms.
	 */
	public static final long ADJ_THRESH=1000*60*5;
	/**
	 * main scans timeline IDs from MIN_TLID up to MAX_TLID - 1, that is 1 through 90999.
	 */
	private static final int MAX_TLID = 91000;
	private static final int MIN_TLID = 1;
	public static final boolean BAIL_ON_NOIMAGE = true;
	/**
	 * When true, makeVOEvent builds per-window fallback gif URLs if getOsloImgLinks finds nothing.
	 */
	public static final boolean TRY_MSSL = true;
	public static final boolean SKIP_ALREADY_MADE = true;
	/**
	 * Squared-radius limit for XCEN/YCEN; a radius above sqrt(2e6) ≈ 1414.2 sends makeVOEvent to
	 * the planned pointing instead.
	 */
	public static final double R2_THRESH = 2e6;
	public static final boolean ONLY_TOOEARLY = false;
	public static final boolean ONLY_BADPOINT = false;
	public static final boolean ONLY_ALREADYEVENT = false;
	
	private EISLinelist eisLines;
	/**
	 * ingestEvents is stored in ingest. Java runs the field initializers (the TreeSets declared
	 * below) before this body, so the sets are non-null when the queries fill them.
	 */
	public EIS_OBS_Maker(boolean ingestEvents)
	{
		HCRConsts.initDateFormats();
		ingest = ingestEvents;
		eisLines=new EISLinelist();
		
		String idlName = "idlName";
		bridge = IDL_API.getNamedBridge("testeiscat");
		// The save-file path is passed through an IDL variable, and RESTORE then loads that file's
		// routines and data into the named bridge session.
		bridge.setIDLVariable(idlName, new JIDLString(SAVPATH)); 
		bridge.executeString("RESTORE, " + idlName);
		
		// These environment settings give the IDL session its planning, timeline and catalog
		// database paths; any exception here is swallowed, so construction continues without them.
		try {
			bridge.executeString("setenv, 'ZDBASE_USER=+/sanhome/hcruser/eisdbssw/hinode/eis/database/planning_db'");
			bridge.executeString("setenv, 'ZDBASE_EIS=/sanhome/hcruser/eisdbssw/hinode/eis/database/planning_db/technical_db:/sanhome/hcruser/eisdbssw/hinode/eis/database/planning_db/timeline_db:/sanhome/hcruser/eisdbssw/hinode/eis/database/catalog'");			
} catch (Exception e){}
		
		
		try {
	        Connection c = HCRConsts.connectHCR();
			Statement hcr = c.createStatement();
			
			// 14*24*60*60*1000 = 1,209,600,000 ms, which still fits in an int, so the subtraction
			// gives the time exactly two weeks before now.
			Date twoWeeksAgo = new Date();
			twoWeeksAgo.setTime(twoWeeksAgo.getTime()-14*24*60*60*1000);
			
			// Only EIS events inside GOOD_DATE_CLAUSE that started more than two weeks ago count
			// as done; makeVOEvent skips their ivorns, while newer events are rebuilt on every
			// run.
			String q ="select \"eventId\" from voevents where instrument = 'EIS' and " + GOOD_DATE_CLAUSE + " and \"startTime\" < '" + HCRConsts.timeFormatDB.format(twoWeeksAgo)  + "'";
			ResultSet rs = hcr.executeQuery(q);
			System.out.println(q);
			while(rs.next())
			{
				goodIvorns.add(rs.getString(1));
			}
			rs.close();
			
			
			rs = hcr.executeQuery("select \"obsNum\" from voevents where instrument = 'EIS'");
			while(rs.next())
			{
				allValidTlids.add(Integer.parseInt(rs.getString(1)));
			}
			rs.close();
			
			// IDs with no windows and IDs with TL_ID 0 both go into knownBadTlIds, and main skips
			// every ID in that set.
			rs = hcr.executeQuery("select * from eis_no_windows");
			while(rs.next())
				knownBadTlIds.add(rs.getInt(1));
			rs.close();
			
			rs = hcr.executeQuery("select * from eis_no_tlid");
			while(rs.next())
				knownBadTlIds.add(rs.getInt(1));
			rs.close();
			
			// IDs in this table have all their rasters merged into one event, whatever the time
			// gaps (see makeVOEvent(int)).
			rs = hcr.executeQuery("select * from eis_good_merge");
			while(rs.next())
				knownGoodMergeTlIds.add(rs.getInt(1));
			rs.close();
			
			// makeVOEvent writes TL_ID strings into eis_too_early, so they are read as strings and
			// parsed here.
			rs = hcr.executeQuery("select * from eis_too_early");
			while(rs.next())
				tooEarly.add(Integer.parseInt(rs.getString(1)));
			rs.close();
			
			rs = hcr.executeQuery("select * from eis_bad_pointing");
			while(rs.next())
				knownPointingIssue.add(rs.getInt("tl_id"));
			rs.close();
			
			hcr.close();
			
			// The inserts are prepared on the same connection as the queries; their column order
			// is ivorn, tl_id, raster start index and raster count for no-image rows, tl_id alone
			// for the no-tlid and no-window rows, and ivorn, tl_id, x, y for bad-pointing rows.
			noImgInsert = c.prepareStatement("insert into eis_no_img VALUES  (?, ?, ?, ? )");
			noTlIdInsert = c.prepareStatement("insert into eis_no_tlid VALUES (?)");
            noWinInsert = c.prepareStatement("insert into eis_no_windows VALUES (?)");
            badPtgInsert = c.prepareStatement("insert into eis_bad_pointing VALUES (?,?,?,?)");
		} catch (Exception e1) {
			e1.printStackTrace();
		}	
	}
	
	/**
	 * Ivorns of events already built and old enough to keep; makeVOEvent returns null for a match.
	 */
	private TreeSet<String> goodIvorns = new TreeSet<String>();
	private TreeSet<Integer> knownBadTlIds = new TreeSet<Integer>();
	private TreeSet<Integer> knownGoodMergeTlIds = new TreeSet<Integer>();
	/**
	 * Timeline IDs whose first raster started before the cutoff in makeVOEvent; main skips them.
	 */
	private TreeSet<Integer> tooEarly = new TreeSet<Integer>();
	private TreeSet<Integer> knownPointingIssue = new TreeSet<Integer>();
	private JIDLObject bridge;
	private boolean ingest;
	
	
	/**
	 * One optional argument, parsed with Boolean.parseBoolean, sets whether events are ingested;
	 * any other argument count keeps the default of true.
	 */
	public static void main(String args[]){
		
		boolean ingestEvents = true;
		if (args != null && args.length == 1)
		{
			ingestEvents = Boolean.parseBoolean(args[0]);
		}
		
		// If SotSqlQuerier cannot be built, ingest stays null, events are still made and logged,
		// but none are stored.
		SotSqlQuerier ingest = null;
	    try {
	      ingest = new SotSqlQuerier();
	    }
	    catch (Exception e1)
	    {
	      e1.printStackTrace();
	    }
	

		
		EIS_OBS_Maker maker = new EIS_OBS_Maker(ingestEvents);
		
		for (int i=MIN_TLID; i<MAX_TLID; i++)
		{
			if (!maker.knownBadTlIds.contains(i) && !maker.tooEarly.contains(i))
			{
				try
				{
					// A null result (no IDL struct for this ID) and an empty list both add
					// nothing; exceptions from one ID are printed so the scan moves on to the
					// next.
					List<VOEvent> voes = maker.makeVOEvent(i);
				
					if (voes!= null && ingest != null && ingestEvents)
					{
						for (int k=0; k<voes.size(); k++)
						{						
							ingest.addVOEvent(voes.get(k),false,false,"hcruser",true);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	private TreeSet<Integer> allValidTlids = new TreeSet<Integer>();
	private PreparedStatement noImgInsert;
	private PreparedStatement noTlIdInsert;
	private PreparedStatement noWinInsert;
	private PreparedStatement badPtgInsert;
	
	/**
	 * Formats angstrom values with up to three decimals and no trailing zeros, e.g. 195.12 or 195.
	 */
	private DecimalFormat waveFormat = new DecimalFormat("###.###");
	
	/**
	 * Loads IDL variable x with all rasters for tlId and groups consecutive rasters whose gap is
	 * between 0 and ADJ_THRESH into one event. For example, if a raster ends at 10:00:00 and the
	 * next starts at 10:03:00, the delta is 180,000 ms, so the two merge and DATE_END becomes the
	 * later raster's end. Returns null when x is not a struct; otherwise returns a list holding
	 * the non-null events.
	 */
	public List<VOEvent> makeVOEvent(int tlId) throws Exception 
	{	
			List<VOEvent> retval = new ArrayList<VOEvent>();
			String tlIdQ = "x = eis_obs_structure(tl_id_input=" + tlId + ")";
			bridge.executeString(tlIdQ);		    		
			
			// checkXNullEIS returns false when its own IDL call fails, so processing goes on in
			// that case.
			if (checkXNullEIS())
				return null;

			bridge.executeString("nrasters=n_elements(x)");
			JIDLInteger temp =  (JIDLInteger) bridge.getIDLVariable("nrasters");
			int nRasters = temp.intValue();
			
			for (int i=0; i<nRasters; i++)
			{
				System.out.println("trying " + tlId + "(" + i + ")");
				
				Map<String, String> baseEventMap = idlStructExtract("x(" + i + ")"); 
				
				// A struct whose tags cannot be read, or that has no TL_ID, is skipped, and the
				// loop moves to the next index.
				if (baseEventMap == null || !baseEventMap.containsKey("TL_ID"))
					System.out.println("EIS struct for " + tlIdQ + "(" + i + ")" + " not well formed, skipping");
				else if(baseEventMap.get("TL_ID").equals("0"))
				{
					System.out.println("TL_ID 0 for " + tlId + "(" + i + "), skipping");
					// Recording the ID in eis_no_tlid puts it in knownBadTlIds on the next run, so
					// main stops retrying it.
					noTlIdInsert.setInt(1, tlId);
					noTlIdInsert.executeUpdate();
				}
				else
				{					
					int next = i+1;
					
					System.out.println("starting on tlId" + tlId + " and array " + i + " of " + nRasters);
					
					int thisRepeats = 1;
					Date curEnd = HCRConsts.eisObsStructFormat.parse(baseEventMap.get("DATE_END"));
					while(next<nRasters)
					{
						Map<String, String> nextMap = idlStructExtract("x(" + next + ")");
						
						Date nextStart = HCRConsts.eisObsStructFormat.parse(nextMap.get("DATE_OBS"));
						long delta = nextStart.getTime() - curEnd.getTime();
						
						// A delta of 5000 ms always falls within 0..ADJ_THRESH, so for these IDs
						// every following raster in x is merged.
						if (knownGoodMergeTlIds.contains(tlId))
							delta = 5000;
						
						// A negative delta (overlap or out-of-order rasters) ends the group just
						// as a gap that is too long does.
						if (delta < 0 || delta > ADJ_THRESH)
						{
							System.out.println("found nonadj in array - " + curEnd + " - " + nextStart);
							break;
						}
						
						baseEventMap.put("DATE_END", nextMap.get("DATE_END"));
						// curEnd follows the latest merged raster, so each gap is measured from
						// the end of the group so far, not from the first raster.
						curEnd = HCRConsts.eisObsStructFormat.parse(baseEventMap.get("DATE_END"));
						
						thisRepeats++;
						next++;
					}
					
					System.out.println("grouped " + thisRepeats + " starting at index " + i);
					
					// startIndex i and the repeat count go into the no-image record if no image
					// links are found.
					VOEvent v = makeVOEvent(baseEventMap, thisRepeats,i);
					
					if (v != null)
						retval.add(v);
					
					// The for loop's i++ then lands on the first unmerged raster. For example,
					// with rasters 0, 1 and 2 merged, next is 3, i becomes 2, and the loop resumes
					// at 3.
					i= next-1;
				}
			}
			
			return retval;
	}

	/**
	 * Returns true when IDL variable x is not a struct or the answer is not a byte, and returns
	 * false when x is a struct or when the IDL call throws.
	 */
	private boolean checkXNullEIS()
	{
		try
		{
			bridge.executeString("check = is_struct(x)");
			
			Object jo = bridge.getIDLVariable("check");
				
			if (jo instanceof JIDLByte)
			{
				JIDLByte jb = (JIDLByte) jo;
				
				return !jb.booleanValue();
			}
			else
			{
				System.err.println("non-byte answer?");
				return true;
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	
	}
	
	
	//returns null if the tag names can't be read, otherwise a hashmap with tag names as keys and java-converted idl variables as values
	public Map<String,String> idlStructExtract(String idlName)
	{
		
		// Returns null when tag_names fails on idlName. Each tag is then read separately as
		// idlName.TAG.
		try{
			bridge.executeString("names =tag_names(" + idlName +")");
		} catch(Exception e)
		{
			return null;
		}
		
		JIDLArray temp_names = (JIDLArray) bridge.getIDLVariable("names");
		
		String[] names = (String[]) temp_names.arrayValue();
		
		HashMap<String, String> result = new HashMap<String, String>();
		
		for(String n: names)
		{			
			String val = "";
					
				Object temp = bridge.getIDLVariable(idlName + "." + n);
				
				// Integer, short and byte values become decimal integer strings, other numbers
				// become Java double strings (e.g. "1.5"), and strings are copied; any other type
				// is stored as "" after an error message, so callers parsing that tag will fail.
				if ((temp instanceof JIDLInteger) || (temp instanceof JIDLShort)|| (temp instanceof JIDLByte))
					val = ((JIDLNumber) temp).intValue() + "";
				else if (temp instanceof JIDLNumber)
					val = ((JIDLNumber) temp).doubleValue() + "";
				else if (temp instanceof JIDLString)
					val = ((JIDLString) temp).stringValue();
				else
				{
					System.err.println("error - don't have conversion for tag " + n + " - JIDL type " + temp);
				}
				
				result.put(n, val);		
			
		}
		
		return result;
	}
	
	/**
	 * Turns one merged raster map into an event, or returns null after logging and, in most cases,
	 * recording why. The order matters: the early-start and already-made checks come before the
	 * IDL offset call, pointing is resolved before any XML is built, and windows are checked
	 * before image links are probed.
	 */
	public VOEvent makeVOEvent(Map<String, String> map,int numRasters,int startIndex) throws Exception
	{
		VOEventDocument.VOEvent voe = VOEventDocument.VOEvent.Factory.newInstance();
		
		
		Date cutoffDate = HCRConsts.eisObsStructFormat.parse("2006-11-23T13:11:13.000");
		Date startDate = HCRConsts.eisObsStructFormat.parse(map.get("DATE_OBS"));
		Date endDate = HCRConsts.eisObsStructFormat.parse(map.get("DATE_END"));
		
		// Observations before the fixed cutoff are written to eis_too_early under their TL_ID,
		// which the constructor loads into tooEarly for the next run.
		if (startDate.before(cutoffDate))
		{
			System.out.println("too early: " + map.get("DATE_OBS") + " so bailing");
			HCRConsts.connectHCR().createStatement().executeUpdate("insert into eis_too_early VALUES ('" + map.get("TL_ID") + "')");
			return null;
		}
		
		// The ivorn joins the start and end times and the TL_ID, so merging rasters differently
		// for the same ID gives a different ivorn.
		String ivorn = "ivo://sot.telrevia.com/VOEvent#VOEvent_EIS_"+HCRConsts.irisObsdirFormat.format(startDate) + "-" + HCRConsts.irisObsdirFormat.format(endDate) + "_TL" + map.get("TL_ID");
		
		if (goodIvorns.contains(ivorn))
		{
			System.out.println("already done ivorn " + ivorn + " so bailing");
			return null;
		}

		String timeForOffsetCall = map.get("DATE_OBS");		
		// The IDL routine returns a two-element offset array for the observation start time; index
		// 0 is added to x and index 1 to y.
		String cmd = "off = eis_aia_offsets(" + "'" + timeForOffsetCall + "'" + ")";
		bridge.executeString(cmd);
		
		JIDLArray offsetsIdl = (JIDLArray) bridge.getIDLVariable("off");
		
		double offsets[] = (double[]) offsetsIdl.arrayValue();
		
		System.out.println("got pointing offsets for " + cmd + " = " + offsets[0] + ", " + offsets[1]);
		
		double xPoint = 0; double yPoint=0;
		
		
		//TEST RADIUS
		double xCheck = Double.parseDouble(map.get("XCEN"));
		double yCheck = Double.parseDouble(map.get("YCEN"));
		
		double r2Check=xCheck*xCheck + yCheck*yCheck;
		
		// Example: XCEN 1200 and YCEN 900 give r² = 1,440,000 + 810,000 = 2,250,000, which is
		// above 2e6, so the planned centre is used. XCEN 500 and YCEN 500 give 500,000 and take
		// the else branch, measured centre plus offsets.
		if (r2Check > R2_THRESH)
		{
			double xCheckPlan = Double.parseDouble(map.get("XCEN_PLAN"));
			double yCheckPlan = Double.parseDouble(map.get("YCEN_PLAN"));
			int pointMode = Integer.parseInt(map.get("OFFSET_INDEX"));
			
			double r2Plan=xCheckPlan*xCheckPlan + yCheckPlan*yCheckPlan;
			
			// Only when the planned centre is also beyond the radius is the event dropped and
			// recorded in eis_bad_pointing; a failed insert is printed and the method still
			// returns null.
			if (r2Plan > R2_THRESH)
			{				
				System.out.println("radius too big - bad pointing of " + map.get("XCEN") + ", " + map.get("YCEN") + " so bailing");
				badPtgInsert.setString(1, ivorn);
				badPtgInsert.setInt(2, Integer.parseInt(map.get("TL_ID")));
				badPtgInsert.setDouble(3, xCheck);
				badPtgInsert.setDouble(4, yCheck);
				try {
				badPtgInsert.executeUpdate();
				} catch (Exception e) {e.printStackTrace();}
				return null;
			}
			else if (pointMode == 0)
			{
				xPoint = xCheckPlan + offsets[0];
				yPoint = yCheckPlan + offsets[1];
			}
			else if (pointMode == 1)
			{
				xPoint = xCheckPlan;
				yPoint = yCheckPlan;
			}
			else if (pointMode == 2)
			{
				xPoint = xCheckPlan;
				yPoint = yCheckPlan;
			}
			else
			{
				System.out.println("Error: don't understand pointing mode (OFFSET_INDEX) " + pointMode);
			}
		}
		else
		{
			xPoint=xCheck + offsets[0];
			yPoint=yCheck + offsets[1];
		}
		
		
		
		
		voe.setIvorn(ivorn);
		
		
		voe.getRole();
		
		Who who = voe.addNewWho();		
		who.addNewDate();
		who.setDateArray(0, GenUtil.getNowUTC());
		HCRWhoType hcrWho = who.addNewHCRWho();
		hcrWho.setInstrument("EIS");
		hcrWho.setTelescope("Hinode");
		
		What what = voe.addNewWhat();
		HCRWhatType hcrWhat = what.addNewHCRWhat();
		hcrWhat.setTARGET("");
		hcrWhat.setSCIOBJ(map.get("SCI_OBJ"));
		// TL_ID goes into OBSNUM, the same column the constructor reads into allValidTlids.
		hcrWhat.setOBSNUM(Long.parseLong(map.get("TL_ID")));
		hcrWhat.setObsId(Long.parseLong(map.get("RAST_ID")));
		hcrWhat.setJOPID(map.get("HOP_ID"));
		hcrWhat.setOBSTITLE(map.get("OBSTITLE"));
		
		Param pUrl = what.addNewParam();
		pUrl.setName("URLParent");
		pUrl.setValue(map.get("LINK"));
		
		HCRWhyType hcrWhy = voe.addNewWhy().addNewHCRWhy();
		hcrWhy.setGoal(map.get("OBS_DEC"));
		
		
		String dataLinkOslo = "http://sdc.uio.no/search/filehandling?P=1;INSTRUME=,EIS;";
		
	
		// Start and end of the merged group become the catalog search window appended to the link
		// below.
		String startTimeDataLink = HCRConsts.osloHdcFormat.format(startDate);
		String endTimeDataLink = HCRConsts.osloHdcFormat.format(endDate);
								
		dataLinkOslo += "EPOCH_START=" + startTimeDataLink + ";EPOCH_END=" + endTimeDataLink + ";"; 
		
		Param catLink = what.addNewParam();
		catLink.setName("catalogLink");
		catLink.setValue(dataLinkOslo);
		
		// The context link is built from the LINK filename alone; it is not checked over the
		// network.
		String msslImgLink = getMSSLContext(map.get("LINK"));
		
		String descStr = "STUD_ACR: " + map.get("STUD_ACR") + "\n";
		descStr += "FILENAME: " + map.get("FILENAME") ;
		
		// The description is attached to the Why element created a few lines above.
		Description d = voe.getWhyArray(0).addNewDescription();
		d.setStringValue(descStr);
		
		String []  minWaves = GenUtil.whitespaceSplit(map.get("WAVEMIN"));
		String []  maxWaves = GenUtil.whitespaceSplit(map.get("WAVEMAX"));
		String [] centWaves = GenUtil.whitespaceSplit(map.get("WAVELNTH"));
		
		// A struct with any empty wavelength list is recorded in eis_no_windows, which puts the ID
		// in knownBadTlIds on the next run.
		if (minWaves.length == 0 || maxWaves.length == 0 || centWaves.length == 0)
		{			
			System.out.println("no windows defined for obs, aborting for now");
			noWinInsert.setInt(1, Integer.parseInt(map.get("TL_ID")));
			try {
				noWinInsert.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		
		// With unequal list lengths no window groups are added, but the event is still written and
		// returned without them.
		if (minWaves.length != maxWaves.length || minWaves.length != centWaves.length )
		{
			System.err.println("error - wave arrays not same length, skipping groups for now");			
		}
		else
		{
			Map<String, String[]> imgLinks = null;

			String osloImgBase = getOsloImgBase(map.get("LINK"));
			// Returns null when no probe answers, which is what triggers the per-window fallback
			// below.
			imgLinks = getOsloImgLinks(osloImgBase, minWaves.length);
			
			//if can't get Oslo image links, try MSSL
			if (TRY_MSSL && imgLinks == null)
			{
				System.out.println("can't get links for eis file: " + map.get("FILENAME"));
				
				String [] msslInt = new String[centWaves.length];
				
				for (int i=0;i<centWaves.length; i++)
				{
					// Variant 1 of the window name is tried first; on failure the same URL is
					// retried with variant 2 swapped in.
					String groupNameLower = eisLines.getNameForWindow(centWaves[i],1);
					
					String base = "http://solarb.mssl.ucl.ac.uk/SolarB/DEV/eis_gifs/";
					String ymd = HCRConsts.msslYMDFolderFormat.format(HCRConsts.eisObsStructFormat.parse(map.get("DATE_OBS")));
					String url = base + ymd + map.get("FILENAME") + "/" + map.get("FILENAME") + "_line_";
					// Pads the window index to two digits: 3 gives "03" and 12 gives "12",
					// matching the "line_NN" pattern read back by getIndexMsslLink.
					String lineNum = "0" + i;
					
					if (i>=10)
						lineNum = i+"";
					
					url += lineNum + "_" + groupNameLower + "_";
					
					// Inserts a decimal point after the first three digits and appends a 0. For
					// example, "19512" becomes "195.120"; this needs at least three characters.
					String decWave = centWaves[i].substring(0,3) + "." + centWaves[i].substring(3) + "0";
					
					url += decWave + ".int.gif";
					
					if (checkImageUrl(url))
					{
						System.out.println(url);
						msslInt[i] = url;
					}
					else
					{
						url = url.replace(groupNameLower, eisLines.getNameForWindow(centWaves[i], 2));
						
						if (!checkImageUrl(url))
						{
							// Any window whose two URL variants both fail drops the whole event
							// and records a no-image row; for index 0 this happens without the
							// error print.
							if (i>0)
								System.err.println("no valid URL read for index " + i + " and url " + url + ", bailing");
							
							try {
								noImgInsert.setString(1, ivorn);
								noImgInsert.setInt(2, Integer.parseInt(map.get("TL_ID")));
								noImgInsert.setInt(3, startIndex);
								noImgInsert.setInt(4, numRasters);
								noImgInsert.executeUpdate();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							return null;
						}
						else
						{
							System.out.println(url);
							msslInt[i] = url;
						}
					}
				}
				
				imgLinks = new HashMap<String, String[]>();
				imgLinks.put("URL_MICON", msslInt);
				// The same intensity URLs serve both as icon and thumbnail; the fallback provides
				// no velocity or line-width links.
				imgLinks.put("URL_THUMB", msslInt);
				
				
				if (imgLinks == null)
				{
					System.out.println("no images found, bailling but not maring dead");
					return null;
				}
			}
			
			// Each window becomes one Group whose params share the merged times, the resolved
			// pointing and the raster count, so every group of one event carries the same XCEN and
			// YCEN.
			for (int i=0; i<minWaves.length; i++)
			{
				Group curWindow = what.addNewGroup();
				String groupName = eisLines.getNameForWindow(centWaves[i], 0);
				curWindow.setName(groupName);
				
				
				Param curP = curWindow.addNewParam();
				curP.setName("RASTER_ID");
				curP.setValue(map.get("RAST_ID"));
				
				curP = curWindow.addNewParam();
				curP.setName("WAVELNTH");
				curP.setValue(transEisWavelen(centWaves[i]));
				
				curP = curWindow.addNewParam();
				curP.setName("WAVEMIN");
				curP.setValue(transEisWavelen(minWaves[i]));
				
				curP = curWindow.addNewParam();
				curP.setName("WAVEMAX");
				curP.setValue(transEisWavelen(maxWaves[i]));
				
				curP = curWindow.addNewParam();
				curP.setName("WAVE");
				curP.setValue(groupName);

				curP = curWindow.addNewParam();
				curP.setName("FOVX");
				curP.setValue(map.get("FOVX"));
				
				curP = curWindow.addNewParam();
				curP.setName("FOVY");
				curP.setValue(map.get("FOVY"));
				
				curP = curWindow.addNewParam();
				curP.setName("XCEN");
				curP.setValue(xPoint + "");
				
				curP = curWindow.addNewParam();
				curP.setName("YCEN");
				curP.setValue(yPoint + "");
				
				curP = curWindow.addNewParam();
				curP.setName("DATE_OBS");
				curP.setValue(map.get("DATE_OBS"));
				
				curP = curWindow.addNewParam();
				curP.setName("DATE_END");
				curP.setValue(map.get("DATE_END"));
								
				
				curP = curWindow.addNewParam();
				curP.setName("RASNRPT");
				curP.setValue(numRasters + "" );
				
				// imgLinks is still null here only when TRY_MSSL is false. Each link array is
				// indexed by window, and null or empty entries are left out.
				if (imgLinks != null)
				{					
					for(String pName: imgLinks.keySet())
					{
						String curLink = imgLinks.get(pName)[i];
						if (curLink != null && curLink.length() > 0)
						{						
							curP = curWindow.addNewParam();
							curP.setName(pName);
							curP.setValue(curLink);
						}	
					}										
				}
				
				curP = curWindow.addNewParam();
				curP.setName("URL_CONTEXT");
				curP.setValue(msslImgLink);
				
				curP = curWindow.addNewParam();
				curP.setName("URL_CONTEXT_THUMB");
				curP.setValue(msslImgLink);				
			}
		}			

		
		//write out the event
		File voTempFile = new File("/tmp/EISVOE.xml");
	    
	    VOEventDocument vod = VOEventDocument.Factory.newInstance();

	    vod.setVOEvent(voe);
		
		XmlOptions po = new XmlOptions();
	    po.setSavePrettyPrint();
	    po.setSaveNamespacesFirst();
	    // Suggests the prefix "telrevia" for the HCR extension namespace so the saved XML uses it
	    // instead of a generated prefix.
	    Map nsMap = new HashMap();
	    nsMap.put("http://www.telrevia.com/helio-informatics/telrevia-v1.1.xsd","telrevia");
	    po.setSaveSuggestedPrefixes(nsMap);
	    vod.save(voTempFile,po);		
		
		VOEvent hcrVoe = new VOEvent();
		hcrVoe.parseFile(voTempFile.getAbsolutePath());
		// Pointing, field of view, times and program are set directly on the parsed object, with
		// the pointing narrowed from double to float.
		hcrVoe.xCen = (float) xPoint;
		hcrVoe.yCen = (float) yPoint;
		hcrVoe.xFov = Float.parseFloat(map.get("FOVX"));
		hcrVoe.yFov = Float.parseFloat(map.get("FOVY"));
		hcrVoe.startTime = map.get("DATE_OBS");
		hcrVoe.stopTime = map.get("DATE_END");
		hcrVoe.role = "utility";
		hcrVoe.progNumber=map.get("STUD_ACR");
		hcrVoe.eventType=1000;
		
		return hcrVoe;
	}
	

	
	public static final String SIZE_HEADER = "Content-Length";
	public static final String TYPE_HEADER = "Content-Type";
	
	
	/**
	 * A URL counts as a usable image only if both Content-Length and Content-Type headers are
	 * present, the type contains "image" in any case, and the length is above 1000. For example,
	 * an image/gif of 800 bytes is rejected. A non-numeric length throws NumberFormatException to
	 * the caller.
	 */
	private boolean checkImageUrl(String url)
	{
		URLConnection connect = WebFileReader.getConnectionForHeader(url);
		
		Map<String,List<String>> allHeaders = connect.getHeaderFields();
		
		if (allHeaders.get(SIZE_HEADER) == null)
			return false;
		
		if (allHeaders.get(TYPE_HEADER) == null)
			return false;
		
		if (allHeaders.get(TYPE_HEADER).get(0).toLowerCase().contains("image"))
		{
			String size = allHeaders.get(SIZE_HEADER).get(0);
			int sizeI = Integer.parseInt(size);
			if (sizeI > 1000)
				return true;
		}
		
		
		return false;
	}
	
	
	/**
	 * Only the first window's link is probed; the rest are assumed to follow the same pattern. If
	 * nothing answers, null is returned.
	 */
	private Map<String, String[]> getOsloImgLinks(String osloImgBase, int numWindows)
	{	
		// Keys used: URL_MICON and URL_THUMB for intensity, URL_LINEWIDTH and URL_VELOCITY for the
		// others; numWindows 0 returns null before any probe.
		HashMap<String, String []> answer = new HashMap<String, String[]>();
		
		if (numWindows == 0)
			return null;
						
		String [] intLinks = new String[numWindows];
		String [] velLinks = new String[numWindows];
		String [] widLinks = new String[numWindows];
		
		for (int i=0; i<numWindows; i++)
		{
			// For window 2 these names end in "_2_0_int.jpg", "_2_0_wid.jpg" and "_2_0_vel.jpg"
			// after the base from getOsloImgBase.
			intLinks[i] = osloImgBase + "_" +i +  "_0_int.jpg";
			widLinks[i] = osloImgBase + "_" +i +  "_0_wid.jpg";
			velLinks[i] = osloImgBase + "_" +i +  "_0_vel.jpg";
		}
		
		
		// If the intensity name fails, the plain "_i.jpg" naming is tried, and if that fails too
		// no intensity keys are added.
		if (!testImgLink(intLinks[0]))
		{
			for (int i=0; i<numWindows; i++)
				intLinks[i] = osloImgBase + "_" +i +  ".jpg";
			
			if (testImgLink(intLinks[0]))
			{
				System.out.println("got backup Oslo image set for " + osloImgBase);
				answer.put("URL_MICON", intLinks);
				answer.put("URL_THUMB", intLinks);
			}
		}
		else
		{
			answer.put("URL_MICON", intLinks);
			answer.put("URL_THUMB", intLinks);
		}
		
		
		// Width and velocity are added or left out independently of the intensity result.
		if (testImgLink(widLinks[0]))
			answer.put("URL_LINEWIDTH", widLinks);
				
		if (testImgLink(velLinks[0]))
			answer.put("URL_VELOCITY", velLinks);

		if (answer.isEmpty())
			return null;

		return answer;
	}
	
	

	/**
	 * Any exception from the content-type lookup is treated as not an image.
	 */
	private boolean testImgLink(String url)
	{
		try
		{
			String contentType = WebFileReader.getContentType(url);
			
			if (contentType == null)
				return false;
			else
				return contentType.contains("image");
		}
		catch(Exception e){}
		
		return false;
	}
	
	/**
	 * Takes the filename after the last '/', drops ".fits.html", and parses the rest after
	 * "eis_l0_" as the level-0 timestamp. For example, ".../eis_l0_<stamp>.fits.html" gives base +
	 * folder + "eis_l0_<stamp>/eis_l0_<stamp>". Throws ParseException when the stamp does not
	 * match eisLev0Format.
	 */
	private String getOsloImgBase(String eisLink) throws ParseException
	{
		
		String eisFn = eisLink.substring(eisLink.lastIndexOf("/")+1);
		String shornEisFn = eisFn.replace(".fits.html", "");
		
		String osloBase = "http://sdc.uio.no/vol/icons/eis/level0/";
		
		Date temp = HCRConsts.eisLev0Format.parse(shornEisFn.replace("eis_l0_", ""));
		
		String osloFolder = HCRConsts.osloYMDFolderFormat.format(temp);
		
		osloBase += osloFolder + shornEisFn + "/" + shornEisFn;
		
		return osloBase; 
	}
	
	/**
	 * Same filename parsing as getOsloImgBase, but the folder gets ".fits" appended and the file
	 * is "XRT_" plus the original name with ".html" replaced by ".gif", e.g.
	 * "XRT_eis_l0_<stamp>.fits.gif".
	 */
	private String getMSSLContext(String eisLink) throws ParseException
	{
		String msslBase = "http://solarb.mssl.ucl.ac.uk/SolarB/DEV/eis_gifs/";
		
		String eisFn = eisLink.substring(eisLink.lastIndexOf("/")+1);
		String shornEisFn = eisFn.replace(".fits.html", "");
		
		Date temp = HCRConsts.eisLev0Format.parse(shornEisFn.replace("eis_l0_", ""));
		String msslFolder = HCRConsts.msslYMDFolderFormat.format(temp);
		
		shornEisFn += ".fits";
		
		msslBase += msslFolder + shornEisFn + "/XRT_" + eisFn.replace(".html", ".gif");
		
		return msslBase;
	}
	
	/**
	 * Reads the value as an integer number of hundredths of an angstrom: "19512" gives 195.12 and
	 * "19500" gives "195". A non-integer string throws NumberFormatException.
	 */
	private String transEisWavelen(String wavein)
	{
		int aH = Integer.parseInt(wavein);
		double angstroms = aH/100.0 ; 
		
		return waveFormat.format(angstroms);
	}

	
	/**
	 * Reads a plan file line by line. A line starting with "TL" closes the current event into
	 * plans and, only when it contains "Science", starts a new one with Who, Why, What and
	 * WhereWhen elements; key/value lines after it are matched by their first token.
	 */
	public void parseEISPlanfile (BufferedReader read) throws IOException, ParseException
	{
		List<VOEventDocument.VOEvent> plans = new ArrayList<VOEventDocument.VOEvent>();
		
		DateFormat planFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		
		VOEventDocument.VOEvent cur = null;
		while (true)
		{
			String line = read.readLine();
			
			if (line == null)
				break;
			
			line = line.trim();
			
			boolean srt = false;
			
			// A TL line without "Science" still adds the previous event, but cur keeps pointing to
			// it, so the lines that follow are matched against that older event.
			if (line.startsWith("TL"))
			{
				if (cur != null)
					plans.add(cur);
				
				if (!line.contains("Science"))
					continue;
				
				cur = VOEventDocument.VOEvent.Factory.newInstance();
				
				if (line.contains("Feature_Tracking"))
					srt = true;
				
				Who w = cur.addNewWho();
				
				HCRWhoType hw = w.addNewHCRWho();
				hw.setInstrument("EIS");
				hw.setTelescope("Hinode");
				w.addNewDate();
				w.setDateArray(0,GenUtil.getNowUTC());
				
				cur.addNewWhy();
				cur.addNewWhat();
				cur.addNewWhereWhen();
				
				
			}
			else
			{
				if (cur != null)
				{
					// Lines with a single token are ignored; only lines with a key and at least
					// one value are matched.
					String[] parts = GenUtil.whitespaceSplit(line);
					
					if(parts.length > 1)
					{
						if (parts[0].equalsIgnoreCase("obstitle"))
						{
							
						}
						else if (parts[0].equalsIgnoreCase("obs_dec"))
						{
							
						}
						else if (parts[0].equalsIgnoreCase("join_sb"))
						{
							
						}
						else if (parts[0].equalsIgnoreCase("noaa_num"))
						{
							if (!parts[1].equals("0"))
							{
							}
						}
						else if (parts[0].equalsIgnoreCase("jop_id"))
						{
							
						}
						else if (parts[0].equalsIgnoreCase("sci_obj"))
						{
							
						}
						else if (parts[0].equalsIgnoreCase("ra"))
						{
							
							// An "ra" line needs at least 13 whitespace-separated tokens: start
							// date and time at 3-4, stop at 5-6, a resolution like "AxB" at 10,
							// and the centre at 11-12. Shorter lines throw
							// ArrayIndexOutOfBoundsException, and a date not in "dd-MMM-yyyy
							// HH:mm:ss" throws ParseException.
							Date startTime = planFormat.parse(parts[3] + " " + parts[4]);
							Date stopTime = planFormat.parse(parts[5] + " " + parts[6]);

							String [] res = parts[10].split("x");
							
							String xCenString = parts[11];
							String yCenString = parts[12];
							
							

						}
					}
						
				}
				
				
				
			}
		}
			
		
		read.close();
		
		return;
		
	}
		
	/**
	 * Fetches the page named by origLink with "fits.html" replaced by "fits.mssl.html" and sorts
	 * its links into per-window arrays by suffix (int.gif, vel.gif, wid.gif). Each key is added
	 * only if at least one link of that kind was found, and an empty map, not null, is returned
	 * when none match.
	 */
	private Map<String, String[]> parseImgLinksNrlPage(String origLink, int numWindows)
	{
		String msslPage = origLink.replace("fits.html", "fits.mssl.html");
		
		HashMap<String, String []> answer = new HashMap<String, String[]>();
		
		List<String> links = extractLinksPage(msslPage);
		
		String [] intLinks = new String[numWindows];
		String [] velLinks = new String[numWindows];
		String [] widLinks = new String[numWindows];
		boolean addInt=false;
		boolean addVel=false;
		boolean addWid=false;
		
		for (String s: links)
		{
			// Links without a readable "line_NN" index give -1 and are ignored.
			int windowInd = getIndexMsslLink(s);
			
			if (windowInd >= 0)
			{
				if (s.endsWith("int.gif"))
				{
					addInt = true;
					intLinks[windowInd] = s;
				}
				if (s.endsWith("vel.gif"))
				{
					addVel = true;
					velLinks[windowInd] = s;
				}
				if (s.endsWith("wid.gif"))
				{
					addWid = true;
					widLinks[windowInd] = s;
				}
				
			}
		}
		
		if (addInt)
		{
			answer.put("URL_MICON", intLinks);
			answer.put("URL_THUMB", intLinks);
		}
		
		if (addWid)
		{
			answer.put("URL_LINEWIDTH", widLinks);
		}
				
		if (addVel)
		{
			answer.put("URL_VELOCITY", velLinks);
		}
		
			
		return  answer;
		
	}
	
	/**
	 * Returns the two characters after "line_" as a number. For example, "a_line_07_x.int.gif"
	 * gives 7. Returns -1 when "line_" is missing or at position 0, when fewer than two characters
	 * follow, or when they are not digits.
	 */
	private int getIndexMsslLink(String link)
	{
		int index = link.indexOf("line_");
		
		if(index > 0)
		{
			try
			{
				return Integer.parseInt(link.substring(index+5,index+7));
			}
			catch(Exception e)
			{
				
			}
		}
		
		return -1;
		
	}
	
	/**
	 * Reads the whole page, then makes repeated passes. Each pass takes the first "<a href=" in
	 * every segment and keeps the text from there up to the next '>', without the "<a href="
	 * prefix, so any quotes around the URL stay in the link. The remainder starting at that '>'
	 * becomes the next pass's segment, so several anchors on one line are found one per pass.
	 */
	private static List<String> extractLinksPage(String url)
	{
		ArrayList<String> links = new ArrayList<String>();
		
		try
		{
			ArrayList<String> possSegs = new ArrayList<String>();
			
			BufferedReader read = WebFileReader.getFileReader(url);
			
			while(true)
			{
				String line = read.readLine();
				
				if (line == null)
					break;
				
				possSegs.add(line);
				
			}
			
			read.close();
			
		
			while(true)
			{
				ArrayList<String> newSegs = new ArrayList<String>();
				
				for (String s: possSegs)
				{
					int index = s.indexOf("<a href=");
					
					if (index >= 0)
					{
						// When no '>' follows, index2 is -1 and substring throws; the catch below
						// then returns the links gathered so far.
						int index2 = s.indexOf(">",index);
						newSegs.add(s.substring(index2));
						String link = s.substring(index, index2).replace("<a href=", "");
						links.add(link);
					}
				}
				
				if (newSegs.size() == 0)
					break;
				else
				{
					possSegs.clear();
					possSegs.addAll(newSegs);
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		return links;
	}
	
	
	/**
	 * Picks the earlier of now and the latest EIS start time, steps back 90 days, and takes the
	 * min and max obsNum of later events, ignoring IDs 10 and below. The upper bound is padded by
	 * 2000. With no qualifying rows, min stays Integer.MAX_VALUE and max becomes 0 + 2000.
	 */
	public EISBoundary getObsNumBoundaries() throws NumberFormatException, SQLException, ParseException
	{
		Connection c = HCRConsts.connectHCR();
		Statement hcr = c.createStatement();
		
		
		int maxTlId = 0, minTlId = Integer.MAX_VALUE;
		
		Date now = new Date();
		
		//get reference date, either now, or end of data.  Opt for earlier one.
		String maxQ = "select max(\"startTime\") from voevents where instrument = 'EIS'";
		ResultSet rs = hcr.executeQuery(maxQ);
		// Assumes one row with a parsable timestamp; a null max, which the query returns when
		// there are no EIS rows, makes the parse fail.
		rs.next();
		Date maxDate = HCRConsts.timeFormatDB.parse(rs.getString(1));
		
		Date toUse = maxDate;
		
		//if ends after than now, then use now
		if (now.before(toUse))
			toUse = now;
		
		//look 90 days before them
		long deltaTimeMsec = 90*24*60*60*1000L;		
		// This changes the Date object in place, which is either maxDate or now, whichever was
		// picked above.
		toUse.setTime(toUse.getTime() - deltaTimeMsec);		
		
		String q = "select \"obsNum\" from voevents where instrument = 'EIS' and \"startTime\" > '" + HCRConsts.timeFormatDB.format(toUse) + "'";
		System.out.println("\n\n" + q + "\n\n");
		rs = hcr.executeQuery(q);
		
		while(rs.next())
		{
			int tl_id = Integer.parseInt(rs.getString(1));
			//ignore first ten tlids
			if (tl_id <= 10)
				continue;
			
			System.out.println("got an OBS num to check: " + tl_id);
			minTlId = Math.min(tl_id, minTlId);
			maxTlId = Math.max(tl_id, maxTlId);
		}
		
		rs.close();
		hcr.close();
		c.close();
		
		EISBoundary retval=new EISBoundary();
		
		// The extra 2000 IDs leave room above the highest recent obsNum for IDs that have no event
		// yet.
		retval.maxNoTriggered = maxTlId+2000;
		retval.minNoTriggered = minTlId;
		
		return retval;		
				
	}

	/**
	 * Returns the merge-override IDs above 70000 in the order the query returns them; the
	 * connection and statement are not closed here, only the result set.
	 */
	public List<Integer> getGoodMergers() throws SQLException
	{
		ArrayList<Integer> retval=new ArrayList<Integer>();
		
		String q = "select * from eis_good_merge where tl_id > 70000";		
		ResultSet rs = HCRConsts.connectHCR().createStatement().executeQuery(q);		
		
		while (rs.next())
		{
			retval.add(rs.getInt(1));
		}

		rs.close();
		
		return retval;
	}

}
