/*
 * Merges several solar event VOEvent XML records, read from files or from database rows looked up
 * by archive id, into one combined event and submits it. Each parsed record appends its start and
 * end time, bounding box corners, centre, mean wavelength and archive id to parallel lists, and
 * copies some header fields into the shared JVOEvent. The needed call order is: constructor, a
 * setupDateFormat method, the input methods, readInputFile or doGeneralDefaults, then sortAll,
 * processFinal, finishJVO and printxml. sortAll and processFinal choose the least or greatest
 * value of each sorted list by mode and average the centres and wavelengths. finishJVO adds
 * collected parameters and references, and printxml builds the XML text, passes it to the importer
 * and writes it to outfile.
 */
package com.telrevia.metaevent;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.KBVOEventImporter2;
import com.telrevia.heliokb.ingest.Reference;
import com.telrevia.heliokb.ingest.VOEventsParserDOM;
import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.FlexibleDateParser;
import com.telrevia.heliokb.util.Polygonifier;
import com.telrevia.heliokb.util.SolarCoordinate;
import com.telrevia.heliokb.voeventgen.JVOEvent;
import com.telrevia.pod.GalleryException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

public class ParseFiles {
	
	/**
	 * The combined event. Header fields such as FRM_Name and Event_CoordSys are reassigned for
	 * each parsed record, so the last record parsed supplies them.
	 */
	private JVOEvent jvo;
	
	/**
	 * Static and created lazily in parseInputString, so every instance of this class uses the same
	 * parser object.
	 */
	private static VOEventsParserDOM vp = null;
	
	private ArrayList<VOEventsParserDOM> vparray = new ArrayList<VOEventsParserDOM>();
	
	/**
	 * One entry per parsed record in each list. sortAll sorts the lists independently, so after
	 * sorting, index i in one list no longer matches index i in another.
	 */
	List<Date> starttimearray = new ArrayList<Date>();
	List<Date> endtimearray = new ArrayList<Date>();
	ArrayList<Float> c1llarray = new ArrayList<Float>();
	ArrayList<Float> c2llarray = new ArrayList<Float>();
	ArrayList<Float> c1urarray = new ArrayList<Float>();
	ArrayList<Float> c2urarray = new ArrayList<Float>();
	ArrayList<Float> c1array = new ArrayList<Float>();
	ArrayList<Float> c2array = new ArrayList<Float>();
	List<Double> meanwave = new ArrayList<Double>();
	List<String> waveunits = new ArrayList<String>();
	/**
	 * Must be set by setupDateFormatNOAA or setupDateFormatHARP before any record is parsed. It
	 * reads the records' event times, formats the chosen output times and is used again by
	 * ivornizeStartime, so all three uses share one pattern.
	 */
	private DateFormat df;
	
	public void setupDateFormatNOAA() {
		df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
    public void setupDateFormatHARP() {
    	df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private String outfile = "";

	
    /**
     * A negative value means no override was given, and parseInputString then keeps the largest
     * importance among the records. A value of zero or more replaces it, both while parsing and
     * again in processFinal.
     */
    private float in_importance = -1;
    private String in_description = "";
	private ParseVOEventSpec voeventspec;

	/**
	 * References gathered from all records. A reference is added only if no stored one has the
	 * same name and value, compared ignoring case.
	 */
	private ArrayList<Reference> refs = new ArrayList<Reference>();

	/**
	 * eventlist holds this event type's column of the spec, with "r" or "o" per row. The other
	 * lists are columns of the same table, and a row index points at the same parameter in each of
	 * them.
	 */
	String eventtype;
	ArrayList<String> eventlist;
	ArrayList<String> paramlist;
	ArrayList<String> translationlist;
	ArrayList<String> rolist;
	ArrayList<String> paramtypelist;
	/**
	 * Archive ids of the input records. finishJVO turns each one into a has_member reference.
	 */
	private ArrayList<String> origevents = new ArrayList<String>();

	/**
	 * Keyed by lower-cased parameter name and filled only in metaevent mode. A later record's
	 * value for a key replaces an earlier one.
	 */
	private Map<String,String> whatreq = new HashMap<String, String>();
	private Map<String, String> whatopt = new HashMap<String, String>();
	private Map<String, String> wherewhenreq = new HashMap<String, String>();
	private Map<String, String> wherewhenopt = new HashMap<String, String>();
	private Map<String, String> howreq = new HashMap<String, String>();
	private Map<String, String> howopt = new HashMap<String, String>();
	private Map<String, String> whyreq = new HashMap<String, String>();
	private Map<String, String> whyopt = new HashMap<String, String>();

	private Connection thePConn = null; //Connection to the event database
	
	
	/**
	 * Gallery values come from the first database row that has a non-empty value for each column.
	 */
	private String gsimg = "";
	private String gsmovie = "";
	private String gsthumb = "";
	private String gsgallery = "";
	
	public ArrayList<Reference> getRefs(){
		return refs;
	}




	public void setRefs(ArrayList<Reference> newRefs){
		refs=newRefs;
	}
	
	/**
	 * The event type must be a column name in the spec table, because eventlist is looked up in
	 * allmap by that key.
	 */
	public ParseFiles(String etype) {

		/////// this is where the jvo object gets created
		eventtype = etype;
		jvo = new JVOEvent(eventtype);
		voeventspec = new ParseVOEventSpec();
		voeventspec.processSpec();

		eventlist = voeventspec.allmap.get(eventtype);
		paramlist = voeventspec.allmap.get("Parameter");
		translationlist = voeventspec.allmap.get("VOTranslation");
		rolist = voeventspec.allmap.get("R/O");
		paramtypelist = voeventspec.allmap.get("VOParamType");
	}

	/**
	 * A failure is only printed. thePConn then stays null, and getxmlfromivorn fails with a
	 * NullPointerException.
	 */
	public void openDbConn(){
		try {
			thePConn =  Constants.initializeDBConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	void closeDbConn(){
		try {
			thePConn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Retrieve and parse an xml event from the database given its ivorn.
	 * @param ivorn
	 * @param metaeventMode Whether the optional parameters of the event are collected as well
	 * @throws SQLException
	 * @throws IOException
	 * @throws InvalidXmlException
	 * @throws ParseException
	 */
	public void getxmlfromivorn(String ivorn, boolean metaeventMode) throws SQLException, IOException, InvalidXmlException, ParseException {
		
		ResultSet rs;
		
		// Only active rows match. If several rows share the id, each one is parsed and adds its
		// own entry to every list.
		String querystring = "SELECT xml_source, gs_imageurl, gs_movieurl, gs_thumburl, gs_galleryid FROM voevents_general WHERE \"kb_archivid\" = ? and active='t';";

		PreparedStatement stmt = thePConn.prepareStatement(querystring);
		stmt.setString(1, ivorn);

		rs = stmt.executeQuery();

		try {
		while (rs.next()) {
			String xmlsource = rs.getString("xml_source");
			// These fields are instance state, so a value found in an earlier row or an earlier
			// call is kept.
			if(gsimg==null || gsimg.isEmpty()){
				gsimg = rs.getString("gs_imageurl");
			}
			if(gsmovie==null || gsmovie.isEmpty()){
				gsmovie = rs.getString("gs_movieurl");
			}
			if(gsthumb==null || gsthumb.isEmpty()){
				gsthumb = rs.getString("gs_thumburl");
			}
			if(gsgallery==null || gsgallery.isEmpty()){
				gsgallery = rs.getString("gs_galleryid");
			}
			parseInputString(xmlsource, null,metaeventMode);
		}
		} finally {
		rs.close();
		stmt.close();
		}
		
	}




	/**
	 * Recurses into directories, except those whose canonical path ends with .svn. Files are
	 * imported in metaevent mode. An exception from one file is printed and the walk continues
	 * with the next file.
	 */
	public void importFileDirectory(File path, String username) throws IOException{
		// Import a directory or file recursively
		if(!path.exists()) {
			return;
		}
		if (path.isDirectory() && !(path.getCanonicalPath().endsWith(".svn"))) {
			// listFiles returns entries in no guaranteed order. That order decides the order of
			// references and which record's header fields are kept in jvo.
			for (File subFile: path.listFiles()) {
				importFileDirectory(subFile, username);
			}
		} else if (path.isFile()) {
			try {
				importFile(path, username,true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public void importFile(File file, String username, boolean metaeventMode) throws IOException, InvalidXmlException, ParseException {
		FileInputStream fis = new FileInputStream(file);

		parseInputStream(fis, username, metaeventMode);

	}

	/**
	 * Reads the whole stream into one string, ending each line with a newline character. br.close
	 * also closes the caller's stream.
	 */
	public void parseInputStream(InputStream is, String username, boolean metaeventMode) throws IOException, InvalidXmlException, ParseException {
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String ln;
		String xml_string = "";
		while ( (ln = br.readLine()) != null) { // includes line, except carriage return
			xml_string += ln+"\n";
		}
		br.close();
		parseInputString(xml_string, username,metaeventMode);
	}
	
	
	/**
	 * When set, the bounding box and centre are read from the boundbox and Event_Coord fields and
	 * converted with HGS2HGC at the event start time. Otherwise they are taken from hpc_bbox and
	 * hpc_coord. straddledHGC is set only by sortAll.
	 */
	private boolean forceHGStoHGC = false;
	private boolean straddledHGC = false;
	
	
	public void setForceTransformHGSHGC(boolean val){
		forceHGStoHGC = val;
	}

	public void parseInputString(String inputString, String username, boolean metaeventMode) throws IOException,
			InvalidXmlException, ParseException {
		

		try {
			if(vp == null){
				vp = new VOEventsParserDOM();
			}
		} catch (Exception e) {
			throw new IOException("Could not initialize VOEvents parser engine: "+e.getMessage());
		}

		

		byte[] xmlBytes = inputString.getBytes();
		ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);

		vp.parse(bis);

		System.out.println("vp: "+vp.attrValueCache);


		jvo.req.FRM_Name = vp.getValue("FRM_Name");
		jvo.req.FRM_Institute = vp.getValue("FRM_Institute");
		jvo.req.FRM_Contact = vp.getValue("FRM_Contact");
		jvo.req.FRM_ParamSet = vp.getValue("FRM_ParamSet");
		jvo.req.FRM_URL = vp.getValue("FRM_URL");
		jvo.req.FRM_HumanFlag = Boolean.parseBoolean(vp.getValue("FRM_HumanFlag"));
		
		
		jvo.req.Event_CoordSys = vp.getValue("Event_CoordSys");
		jvo.req.Event_CoordUnit = vp.getValue("Event_CoordUnit");

		// Both times must parse with the pattern chosen for df; otherwise a ParseException leaves
		// this method.
		starttimearray.add(df.parse(vp.getValue("event_starttime")));
		endtimearray.add(df.parse(vp.getValue("event_endtime")));
		
		float cur_c1ll, cur_c2ll, cur_c1ur, cur_c2ur, cur_c1, cur_c2;
		if(forceHGStoHGC){
			cur_c1ll = Float.parseFloat(vp.getValue("boundbox_c1ll"));
			cur_c2ll = Float.parseFloat(vp.getValue("boundbox_c2ll"));
			cur_c1ur = Float.parseFloat(vp.getValue("boundbox_c1ur"));
			cur_c2ur = Float.parseFloat(vp.getValue("boundbox_c2ur"));
			cur_c1 = Float.parseFloat(vp.getValue("Event_Coord1"));
			cur_c2 = Float.parseFloat(vp.getValue("Event_Coord2"));
		}else{
			vp.genBboxCoordMap();
			vp.generateCoordMap();
			
			// The array holds alternating c1, c2 values. Each TreeSet sorts and removes
			// duplicates, so first() is the minimum and last() the maximum. Example: corners
			// (-10,5),(20,5),(20,30),(-10,30) give c1Set {-10,20} and c2Set {5,30}, so the
			// lower-left corner is (-10,5) and the upper-right corner is (20,30).
			double[] bboxCoord = Polygonifier.unpolygonify(2, vp.getValue("hpc_bbox"));
			System.out.println(bboxCoord);
			
			TreeSet<Double> c1Set = new TreeSet<Double>();
			TreeSet<Double> c2Set = new TreeSet<Double>();
			
			for(int i=0; i<bboxCoord.length; i+=2){
				c1Set.add(bboxCoord[i]);
				c2Set.add(bboxCoord[i+1]);
			}
			
			cur_c1ur = (float) c1Set.last().doubleValue();
			cur_c2ur = (float) c2Set.last().doubleValue();
			
			cur_c1ll = (float) c1Set.first().doubleValue();
			cur_c2ll = (float) c2Set.first().doubleValue();
			
			String coordPair = vp.getValue("hpc_coord");
			// hpc_coord is expected to hold two numbers separated by a single space.
			cur_c1 = Float.parseFloat(coordPair.split(" ")[0]);
			cur_c2 = Float.parseFloat(coordPair.split(" ")[1]);
			
		}
		
		
		
		if(forceHGStoHGC){
			Date startTimestamp = FlexibleDateParser.parse(vp.getValueOfAttr("Event_StartTime"));
			// Each pair is passed with c2 first and c1 second, and the results are read back the
			// same way. Index 1 therefore gives c1ll, index 0 gives c2ll, and so on.
			double[] bbArr = {cur_c2ll, cur_c1ll, cur_c2ur, cur_c1ur};
			double[] transformedArr = SolarCoordinate.HGS2HGC(bbArr, startTimestamp);
			
			c1llarray.add((float) transformedArr[1]);
			c2llarray.add((float) transformedArr[0]);
			c1urarray.add((float) transformedArr[3]);
			c2urarray.add((float) transformedArr[2]);
			
			double[] centerArr = {cur_c2, cur_c1};
			transformedArr = SolarCoordinate.HGS2HGC(centerArr, startTimestamp);
			
			c1array.add((float) transformedArr[1]);
			c2array.add((float) transformedArr[0]);
		}else{
			
			// add this datum to each array
			c1llarray.add(cur_c1ll);
			c2llarray.add(cur_c2ll);
			c1urarray.add(cur_c1ur);
			c2urarray.add(cur_c2ur);
			c1array.add(cur_c1);
			c2array.add(cur_c2);
		}
			
			origevents.add(vp.getValue("kb_archivid"));
			// obs_meanwavel must parse as a double. The wavelength unit and channel on the next
			// lines are overwritten for each record, so the last record supplies them.
			meanwave.add(Double.parseDouble(vp.getValueOfAttr("obs_meanwavel")));
			
			
			jvo.req.OBS_WavelUnit = vp.getValueOfAttr("obs_wavelunit");
			jvo.req.OBS_ChannelID = vp.getValueOfAttr("obs_channelid");

			// With no override, the importance is raised only when this record's value is
			// non-empty and greater than the current one. Example: records giving 0.3, 0.7 and an
			// empty value leave 0.7, provided 0.7 exceeds the starting value.
			if (in_importance < 0.0) {
				if (!vp.getValue("event_importance").isEmpty()
						&& (Float.parseFloat(vp.getValue("event_importance")) > jvo.opt.Event_Importance)) {
					jvo.opt.Event_Importance = Float.parseFloat(vp.getValue("event_importance"));
				}
			} else {
				jvo.opt.Event_Importance = in_importance;
			}



			// Each incoming reference is compared against every stored one, so the cost grows with
			// the product of the two counts.
			for(Reference ref: vp.referenceSet()){
				
				boolean skip = false;
				for(Reference ref2: refs){
					if(ref2.getName().equalsIgnoreCase(ref.getName()) && ref2.getValue().equalsIgnoreCase(ref.getValue())){
						skip=true;
					}
				}
				if(!skip){
					refs.add(ref);
				}
			}
			
			
			if(metaeventMode)
				parseOptionalTags();

		bis.close();
	}

	
	/**
	 * Collect the parameters that the VOEvent Specification marks as optional ("o" in the R/O column)
	 * from the parsed XML. Each non-empty value goes into the what, wherewhen, how or why map of its
	 * parameter type, split by whether this event type marks it as required ("r") or optional ("o").
	 */
	private void parseOptionalTags() throws IOException, InvalidXmlException {
		// Rows whose type is not what, wherewhen, how or why are skipped. So are rows whose event
		// column is neither "r" nor "o". Keys are lower-cased, which matches the lookup in
		// finishJVO.
		for (int ii = 0; ii < eventlist.size(); ii++) {
			if (paramtypelist.get(ii).equalsIgnoreCase("what")) {
				if (rolist.get(ii).equalsIgnoreCase("o")) {
					if (eventlist.get(ii).equalsIgnoreCase("r")) {
						if (!vp.getValue(paramlist.get(ii).toLowerCase()).isEmpty()) {
							whatreq.put(paramlist.get(ii).toLowerCase(), vp.getValue(paramlist.get(ii).toLowerCase()));
						}
					} else if (eventlist.get(ii).equalsIgnoreCase("o")) {
						if (!vp.getValue(paramlist.get(ii).toLowerCase()).isEmpty()) {
							whatopt.put(paramlist.get(ii).toLowerCase(), vp.getValue(paramlist.get(ii).toLowerCase()));
						}
					}
				}
			} else if (paramtypelist.get(ii).equalsIgnoreCase("wherewhen")) {
				if (rolist.get(ii).equalsIgnoreCase("o")) {
					if (eventlist.get(ii).equalsIgnoreCase("r")) {
						if (!vp.getValue(paramlist.get(ii).toLowerCase()).isEmpty()) {
							wherewhenreq.put(paramlist.get(ii).toLowerCase(), vp
									.getValue(paramlist.get(ii).toLowerCase()));
						}
					} else if (eventlist.get(ii).equalsIgnoreCase("o")) {
						if (!vp.getValue(paramlist.get(ii).toLowerCase()).isEmpty()) {
							wherewhenopt.put(paramlist.get(ii).toLowerCase(), vp.getValue(paramlist.get(ii)
									.toLowerCase()));
						}
					}
				}
			} else if (paramtypelist.get(ii).equalsIgnoreCase("how")) {
				if (rolist.get(ii).equalsIgnoreCase("o")) {
					if (eventlist.get(ii).equalsIgnoreCase("r")) {
						if (!vp.getValue(paramlist.get(ii).toLowerCase()).isEmpty()) {
							howreq.put(paramlist.get(ii).toLowerCase(), vp.getValue(paramlist.get(ii).toLowerCase()));
						}
					} else if (eventlist.get(ii).equalsIgnoreCase("o")) {
						if (!vp.getValue(paramlist.get(ii).toLowerCase()).isEmpty()) {
							howopt.put(paramlist.get(ii).toLowerCase(), vp.getValue(paramlist.get(ii).toLowerCase()));
						}
					}
				}
			} else if (paramtypelist.get(ii).equalsIgnoreCase("why")) {
				if (rolist.get(ii).equalsIgnoreCase("o")) {
					if (eventlist.get(ii).equalsIgnoreCase("r")) {
						if (!vp.getValue(paramlist.get(ii).toLowerCase()).isEmpty()) {
							whyreq.put(paramlist.get(ii).toLowerCase(), vp.getValue(paramlist.get(ii).toLowerCase()));
						}
					} else if (eventlist.get(ii).equalsIgnoreCase("o")) {
						if (!vp.getValue(paramlist.get(ii).toLowerCase()).isEmpty()) {
							whyopt.put(paramlist.get(ii).toLowerCase(), vp.getValue(paramlist.get(ii).toLowerCase()));
						}
					}
				}
			}
		}
	}

	/**
	 * Prints from the parser passed as the parameter, which hides the static field of the same
	 * name.
	 */
	public void printInfo(VOEventsParserDOM vp) throws IOException, InvalidXmlException {
		System.out.println("     Ivorn: " + vp.getValue("kb_archivid"));
		System.out.println("Start Time: " + vp.getValue("event_starttime"));
		System.out.println("  End Time: " + vp.getValue("event_endtime"));
		System.out.println("  BB C1 LL: " + vp.getValue("boundbox_c1ll"));
		System.out.println("  BB C2 LL: " + vp.getValue("boundbox_c2ll"));
		System.out.println("  BB C1 UR: " + vp.getValue("boundbox_c1ur"));
		System.out.println("  BB C2 UR: " + vp.getValue("boundbox_c2ur"));
	}

	/**
	 * For each mode, "least" takes the first element of the sorted list. Any other value,
	 * including the empty default, takes the last.
	 */
	private String starttime_mode = "";
	private String endtime_mode = "";
	private String c1ll_mode = "";
	private String c2ll_mode = "";
	private String c1ur_mode = "";
	private String c2ur_mode = "";

	/**
	 * These settings make the result span the earliest start to the latest end, with a box
	 * covering every record's box. outfile becomes a file named "nowhere" in the working
	 * directory.
	 */
	public void doGeneralDefaults() {
		endtime_mode = "greatest";
		c2ur_mode = "greatest";
		c1ur_mode = "greatest";
		starttime_mode = "least";
		c2ll_mode = "least";
		c1ll_mode = "least";
		in_description = "dummy";
		outfile = "nowhere";
		in_importance = 0.2f;

	}

	/**
	 * Expects each option on its own line with its value on the next line, for example
	 * "-starttime_mode" followed by "least". Other lines are ignored. An option on the last line
	 * reads null as its value.
	 */
	public void readInputFile(File inputfile) throws IOException {
		FileInputStream fis = new FileInputStream(inputfile);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		String line= "";
		try {
		while ((line = br.readLine()) != null) { 
			if (line.equalsIgnoreCase("-starttime_mode")) {
				starttime_mode = br.readLine();
			} else if (line.equalsIgnoreCase("-endtime_mode")) {
				endtime_mode = br.readLine();
			} else if (line.equalsIgnoreCase("-c1ll_mode")) {
				c1ll_mode = br.readLine();
			} else if (line.equalsIgnoreCase("-c2ll_mode")) {
				c2ll_mode = br.readLine();
			} else if (line.equalsIgnoreCase("-c1ur_mode")) {
				c1ur_mode = br.readLine();
			} else if (line.equalsIgnoreCase("-c2ur_mode")) {
				c2ur_mode = br.readLine();
			} else if (line.equalsIgnoreCase("-outfile")) {
				outfile = br.readLine();
			} else if (line.equalsIgnoreCase("-importance")) {
				in_importance = Float.valueOf(br.readLine());
			} else if (line.equalsIgnoreCase("-description")) {
				in_description = br.readLine();
			}
		}
		} finally {
			br.close();
		}
	}
	
	/**
	 * Must run before processFinal, because computeC1, computeC2 and the time choices assume
	 * sorted lists. c1array and c2array are not sorted here, since they are only averaged.
	 */
	public void sortAll(){
		Collections.sort(starttimearray, new DateSort());
		Collections.sort(endtimearray, new DateSort());
		Collections.sort(c1llarray, new FloatSort());
		Collections.sort(c2llarray, new FloatSort());
		Collections.sort(c1urarray, new FloatSort());
		Collections.sort(c2urarray, new FloatSort());
		
		if(forceHGStoHGC){
			jvo.req.Event_CoordSys = "UTC-HGC-TOPO";
			
			// check whether the c1 range wraps around lon=+-180
			float minC1BB = c1llarray.get(0);
			float maxC1BB = c1urarray.get(c1urarray.size()-1);
			
			// Example: c1ll values -170 and 160 with c1ur values -165 and 175 give a minimum of
			// -170 and a maximum of 175, so the fix runs. c1ll becomes 160,190 and c1ur becomes
			// 175,195. With the "least" and "greatest" modes, computeC1 then returns 160 and
			// 195-360 = -165, a box that crosses 180.
			if(minC1BB < -90 && maxC1BB > 90){
				
				System.out.println("doing the HGC straddle");
				
				straddledHGC = true;
				applyStraddleFix(c1llarray);
				applyStraddleFix(c1urarray);
				applyStraddleFix(c1array);
			}
		}
	}

	
	
	/**
	 * Shifts negative longitudes up by 360 so that coordinates wrapping around +-180
	 * sort contiguously, then resorts the array.
	 * @param arr An array of longitude coordinates.
	 */
	public void applyStraddleFix(List<Float> arr){
		// Changes the list in place. Zero and positive values are unchanged.
		for(int i=0; i<arr.size(); i++){
			if(arr.get(i)<0){
				arr.set(i, arr.get(i)+360);
			}
		}
		
		// resort
		Collections.sort(arr, new FloatSort());
	}
	
	/**
	 * Returns times by formatting with df. An empty time list throws IndexOutOfBoundsException on
	 * get.
	 */
	public void processFinal() {
		// pick times and coordinates based on the mode, ie "greatest" or "least"
		if (starttime_mode.equalsIgnoreCase("least")) {
			System.out.println("Start Time: " + df.format(starttimearray.get(0)));
			jvo.req.Event_StartTime = df.format(starttimearray.get(0));
		} else {
			System.out.println("Start Time: " + df.format(starttimearray.get(starttimearray.size() - 1)));
			jvo.req.Event_StartTime = df.format(starttimearray.get(starttimearray.size() - 1));
		}
		if (endtime_mode.equalsIgnoreCase("least")) {
			System.out.println("  End Time: " + df.format(endtimearray.get(0)));
			jvo.req.Event_EndTime = df.format(endtimearray.get(0));
		} else {
			System.out.println("  End Time: " + df.format(endtimearray.get(endtimearray.size() - 1)));
			jvo.req.Event_EndTime = df.format(endtimearray.get(endtimearray.size() - 1));
		}
		jvo.req.BoundBox_C1LL = computeC1(c1ll_mode, c1llarray);
		jvo.req.BoundBox_C2LL = computeC2(c2ll_mode, c2llarray);
		jvo.req.BoundBox_C1UR = computeC1(c1ur_mode, c1urarray);
		jvo.req.BoundBox_C2UR = computeC2(c2ur_mode, c2urarray);
		
		jvo.req.Event_Coord1 = averageCoords(c1array);
		
		// Example: centres 175 and -165 become 175 and 195 after the straddle fix. Their mean is
		// 185, which is mapped to -175. A mean of exactly 180 is left unchanged.
		if(straddledHGC && jvo.req.Event_Coord1 > 180){
			jvo.req.Event_Coord1 -= 360;
		}
		
		jvo.req.Event_Coord2 = averageCoords(c2array);
		
		// Adds onto whatever OBS_MeanWavel already holds, then divides by the record count. With
		// no records this is a double division by zero, which gives NaN or infinity instead of an
		// exception.
		for (int ii = 0; ii < meanwave.size(); ii++) {
			jvo.req.OBS_MeanWavel += meanwave.get(ii);
		}
		
		jvo.req.OBS_MeanWavel = jvo.req.OBS_MeanWavel / meanwave.size();
		System.out.println(" Mean Wave: " + jvo.req.OBS_MeanWavel);
		
		if (in_importance >= 0.0) {
			jvo.opt.Event_Importance = in_importance;
		}
		
	}

	
	/**
	 * These getters reflect the combined values only after processFinal has run.
	 */
	public float getC1(){
		return jvo.req.Event_Coord1;
	}
	
	public float getC2(){
		return jvo.req.Event_Coord2;
	}
	
	public float getC1LL(){
		return jvo.req.BoundBox_C1LL;
	}
	public float getC2LL(){
		return jvo.req.BoundBox_C2LL;
	}
	public float getC1UR(){
		return jvo.req.BoundBox_C1UR;
	}
	public float getC2UR(){
		return jvo.req.BoundBox_C2UR;
	}
	
	public String getStarttimeStr(){
		return jvo.req.Event_StartTime;
	}
	
	public String getEndtimeStr(){
		return jvo.req.Event_EndTime;
	}
	
	
	
	/**
	 * Only the c1 lists are shifted by applyStraddleFix, so only this method maps values above 180
	 * back by subtracting 360. computeC2 has no such step.
	 */
	private float computeC1(String method, ArrayList<Float> sorted) {
		float ret = 0;
		if (method.equalsIgnoreCase("least")) {
			ret = sorted.get(0);
			if(straddledHGC && ret>180){
				ret -= 360;
			}
		} else {
			ret = sorted.get(sorted.size() - 1);
			if(straddledHGC && ret>180){
				ret -= 360;
			}
		}
		
		return ret;
	}

	private float computeC2(String method, ArrayList<Float> sorted) {
		float ret = 0;
		if (method.equalsIgnoreCase("least")) {
			ret = sorted.get(0);
		} else {
			ret = sorted.get(sorted.size() - 1);
		}
		return ret;

	}
	
	/**
	 * Sums in float. An empty list gives 0/0, which is NaN.
	 */
	private float averageCoords(List<Float> array){
		float sum =0;
		for(float f: array){
			sum += f;
		}
		
		return (sum/(array.size()));
	}

	/**
	 * Needs FRM_DateRun from finishJVO and Event_StartTime from processFinal. The id is the
	 * prefix, the event type, "MET_", FRM_Name with its spaces removed, and the run time as
	 * yyyyMMdd_HHmmss. After that come the optional number suffix, "_" and the start time, and for
	 * HARP names "_" and the specific id.
	 */
	public String makeIvorn() throws ParseException {
		
		String ivorn = "ivo://helio-informatics.org/";
		ivorn += eventtype + "MET_"+jvo.req.FRM_Name.replaceAll(" ", "");
		
		DateFormat df2 = new SimpleDateFormat("yyyyMMdd_HHmmss");
		df2.setTimeZone( TimeZone.getTimeZone("UTC"));
		ivorn += df2.format(jvo.req.FRM_DateRun.getTime());
		
		if(isNOAAAR()){
			ivorn += "NOAA" + jvo.atts.getPopulatedVals().get("AR_NOAANum");
		}
		
		ivorn += "_"+ivornizeStartime();
		
		if(isHARP()){
			ivorn += "_"+jvo.atts.getPopulatedVals().get("FRM_SpecificID");
		}
		
		return ivorn;
	}

	
	public JVOEvent getJVOEvent(){
		return jvo;
	}
	
	/**
	 * Sets the fixed header fields, then copies each collected parameter. event_probability is
	 * parsed to a float, and every other parameter goes into atts under its original-case name. If
	 * makeIvorn throws, the error is printed and KB_ArchivID is left unset.
	 */
	public void finishJVO() {
		jvo.req.FRM_DateRun = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		jvo.req.OBS_Observatory = "HEK";
		jvo.req.OBS_Instrument = "HEK";
		jvo.req.FRM_Identifier = "MetaEventCreator";
		jvo.opt.OBS_Title = eventtype + " MetaEvent";

		if (in_description != null) {
			jvo.opt.Event_Description = in_description;
		}
		
		for (int ii = 0; ii < paramtypelist.size(); ii++) {
			String namePF = paramlist.get(ii).toLowerCase();
			String nameJVO = paramlist.get(ii);
			String val = null;
			// Each assignment runs only while the earlier ones found null. A name present in
			// several maps takes the first one in this order: what, wherewhen, how, why, with
			// required before optional.
			if ((val = whatreq.get(namePF)) != null || (val = whatopt.get(namePF)) != null
					|| (val = wherewhenreq.get(namePF)) != null || (val = wherewhenopt.get(namePF)) != null
					|| (val = howreq.get(namePF)) != null || (val = howopt.get(namePF)) != null
					|| (val = whyreq.get(namePF)) != null || (val = whyopt.get(namePF)) != null) {
				if (namePF.equals("event_probability")) {
					jvo.opt.Event_Probability = Float.parseFloat(val);
				} else {
					jvo.atts.put(nameJVO, val);
				}
			}
		}
		
		
		try {
			jvo.req.KB_ArchivID = makeIvorn();
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int ii = 0; ii < origevents.size(); ii++) {
			net.ivoa.xml.voEvent.v11.Reference r = jvo.addNewReference();
			r.setName("Edge");
			r.setType("has_member");
			r.setUri(origevents.get(ii));

		}

		for (Reference ref  : refs) {
			
			net.ivoa.xml.voEvent.v11.Reference r = jvo.addNewReference();
			r.setType(ref.getType());
			r.setUri(ref.getValue());
			if (ref.getName() != null && !ref.getName().isEmpty()) {
				r.setName(ref.getName());
			}

		}

		
	}

	/**
	 * Builds the whole VOEvent: the head from jvo (finishJVO must have run), then ivorn and movie
	 * references before the Citations close, all others after it. It then submits that text with
	 * the gallery values and writes it to outfile. An outfile FileWriter cannot open is reported
	 * on stderr.
	 */
	void printxml() {
		String xmlout = jvo.getXMLHead(refs);

		Calendar date = Calendar.getInstance();
		
		
		for (Reference ref  : refs) {
			if (ref.getType().equalsIgnoreCase("ivorn") || ref.getType().equalsIgnoreCase("movie")) {
				// Every value goes through escapeAttr, so quotes or ampersands in names or uris
				// cannot break the attribute.
				xmlout += "\t\t<Reference type=\"" + escapeAttr(ref.getType()) + "\" uri=\"" + escapeAttr(ref.getValue()) + "\"";
				if (ref.getName() != null && !ref.getName().isEmpty()) {
					xmlout += " name=\"" + escapeAttr(ref.getName()) + "\"";
				}
				xmlout += "/>\n";
			}
		}

		xmlout += "\t</Citations>\n\n";


		for (Reference ref  : refs) {
			if (!ref.getType().equalsIgnoreCase("ivorn") && !ref.getType().equalsIgnoreCase("movie")) {
				// The name attribute is always written. A null name becomes an empty string
				// through escapeAttr.
				xmlout += "\t<Reference name=\"" + escapeAttr(ref.getName()) + "\" ";
				if (ref.getType() != null && !ref.getType().isEmpty()) {
					xmlout += "type=\"" + escapeAttr(ref.getType()) + "\" ";
				}
				xmlout += "uri=\"" + escapeAttr(ref.getValue()) + "\"/>\n";
			}
		}

		xmlout += "\n";
		xmlout += "</voe:VOEvent>";

		System.out.println(xmlout);

		// Null gallery values are replaced with empty strings before they are printed and
		// submitted.
		if(gsimg == null){
			gsimg = "";
		}
		if(gsmovie == null){
			gsmovie = "";
		}
		if(gsthumb == null){
			gsthumb = "";
		}
		if(gsgallery == null){
			gsgallery = "";
		}
		
		System.out.println("gs_imageurl: "+gsimg);
		System.out.println("gs_movieurl: "+gsmovie);
		System.out.println("gs_thumburl: "+gsthumb);
		System.out.println("gs_galleryid: "+gsgallery);

		try {
			KBVOEventImporter2 kb = new KBVOEventImporter2();
			try {
				kb.addGalleryEvent("exampleuser", xmlout, gsmovie, gsimg, gsthumb, gsgallery);
			} finally {
				// cleanup runs even when addGalleryEvent throws, and the file is still written
				// afterwards.
				kb.cleanup();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (GalleryException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {
			FileWriter fstream = new FileWriter(outfile);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(xmlout);
			out.close();
		} catch (Exception e) {// Catch exception if any
			System.err.println("Error: " + e.getMessage());
		}
	}

	
	/**
	 * Parses Event_StartTime back with df, so df must still hold the pattern used in processFinal.
	 * For the NOAA AR case only the date part is kept.
	 */
	private String ivornizeStartime() throws ParseException{
		DateFormat utcIvornStart = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		if(isNOAAAR()){
			utcIvornStart=new SimpleDateFormat("yyyyMMdd");
		}
		utcIvornStart.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utcIvornStart.format(df.parse(jvo.req.Event_StartTime));
	}
	
	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped a second
	 * time. Example: a&"b becomes a&amp;&quot;b.
	 */
	private static String escapeAttr(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * FRM_Name comes from the last parsed record. This check needs an exact match, while isHARP
	 * only needs the name to contain the text.
	 */
	private boolean isNOAAAR(){
		return jvo.req.FRM_Name.equals("NOAA SWPC Observer") && eventtype.equals("AR");
	}
	private boolean isHARP(){
		return jvo.req.FRM_Name.contains("HMI HARP") && eventtype.equals("AR");
	}

	/**
	 * Natural ordering; Collections.sort with it is stable.
	 */
	public class DateSort implements Comparator<Date> {
		public int compare(Date date1, Date date2) {
			return date1.compareTo(date2);
		}
	}

	public class FloatSort implements Comparator<Float> {
		public int compare(Float float1, Float float2) {
			return float1.compareTo(float2);
		}
	}
	
	
	


	/**
	 * The options are -type, -dir, -input and -ivorn, each followed by its value. -ivorn collects
	 * every following argument up to the next one that starts with "-". Example: "-ivorn a b -type
	 * X" adds a and b, then steps back so the outer loop's increment lands on -type. An option
	 * given as the last argument throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws IOException {


		String intype = "AR";
		String indir = "/Users/exampleuser/workspace/MetaEventCreate/xml/";
		indir = "";
		String input = "/Users/exampleuser/workspace/MetaEventCreate/input.txt";

		ArrayList<String> ivorns = new ArrayList<String>();
		
		for (int ii = 0; ii < args.length; ii++) {
			if (args[ii].equalsIgnoreCase("-type")) {
				ii++;
				intype = args[ii];
			} else if (args[ii].equalsIgnoreCase("-dir")) {
				ii++;
				indir = args[ii];
			} else if (args[ii].equalsIgnoreCase("-input")) {
				ii++;
				input = args[ii];
			} else if (args[ii].equalsIgnoreCase("-ivorn")) {
				ii++;
				while (!args[ii].startsWith("-")) {
					ivorns.add(args[ii]);
					if (ii >= args.length - 1) {
						break;
					}
					ii++;
				}
				// step back so the next option is handled by the outer loop
				if (args[ii].startsWith("-")) {
					ii--;
				}
			}

		}
		ParseFiles pf = new ParseFiles(intype);
		pf.setupDateFormatHARP();

		if (indir != null && !indir.isEmpty()) {
			File filetoparse = new File(indir);
			try {
				pf.importFileDirectory(filetoparse, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (ivorns != null && !ivorns.isEmpty()) {
			pf.openDbConn();
			for (int ii = 0; ii < ivorns.size(); ii++) {
				try {
					pf.getxmlfromivorn(ivorns.get(ii),true);
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (InvalidXmlException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			pf.closeDbConn();
		}

		// The input file is read after parsing. in_importance is therefore still negative while
		// parsing, so the largest record value is kept, and processFinal then applies any override
		// from the file.
		try {
			pf.readInputFile(new File(input));
		} catch (IOException e) {
			e.printStackTrace();
		}
		pf.sortAll();
		pf.processFinal();
		pf.finishJVO();
		pf.printxml();

	}
	
	
	/**
	 * Prints per-index midpoints. After sortAll, the indices of the ll and ur lists no longer
	 * refer to the same record.
	 */
	public void debugPrint(){
		if(forceHGStoHGC){
			System.out.println("arrays for HGC");
			System.out.println(c1llarray);
			System.out.println(c2llarray);
			System.out.println(c1urarray);
			System.out.println(c2urarray);
			System.out.println("end arrays for events");
			
			System.out.println("avg coords:");
			for(int i=0; i<c1llarray.size(); i++){
				System.out.print((c1llarray.get(i)+c1urarray.get(i))/2+" ");
			}
			System.out.println("");
			for(int i=0; i<c2llarray.size(); i++){
				System.out.print((c2llarray.get(i)+c2urarray.get(i))/2+" ");
			}
		}
	}
	
	/**
	 * finishJVO writes into the same atts map later, so a collected parameter with the same key
	 * replaces a value set here.
	 */
	public void setExtraTag(String key, String val){
		jvo.atts.put(key, val);
	}

}
