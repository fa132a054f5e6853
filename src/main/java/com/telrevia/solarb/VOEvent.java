package com.telrevia.solarb;

import com.telrevia.GenUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.XML;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VOEvent extends DefaultHandler {

    public static final int ANY_EVENT = -1; // for the request arg
	public static final int OBSERVATION_EVENT = 0;
	public static final int PLANNING_EVENT = 1;
	public static final int CITATION_EVENT = 2;                    
	public static final int UTILITY_EVENT = 1000;  
	public static final int TEST_EVENT = 10000;  
	
	public static final int FOLLOWUP_CITATION = 0;             
	public static final int SUPERSEDES_CITATION = 1;            
	public static final int RETRACTION_CITATION = 2;                                         


	public String role = null;
	public String eventId = null;
	public String eventVersion = null;
	public String obsId = null;
	public String obsNum = null;
	public String uModes = null;
	public String waveIds = null;
	public String wavelengths = null;
	
	public int eventType = -1;
	
	public String progVer = null;
	public String progNumber = null;
	public String jopId = null;
	public String publisherId = null;
	public String date = null;
	public String contactName = null;
	public String contactInstitution = null;
	public String contactUri = null;
	public String contactAddress = null;
	public String contactTelephone = null;
	public String contactEmail = null;
	public String observatory = null;
	public String telescope = null;
	public String instrument = null;
	public String tohbans = null;
	public String planners = null;
	public String observers = null;
	public String obsTitle = null;
	public String concept = null;
	public String goal = null;
	public String purpose = null;
	public String sciObjectives = null;
	public String objects = null;
	public String noaaNum = null;
	public String jop = null;
	public String joinSb = null;
	public String targets = null;
    
	public String parentUrl = null;
	public String catalogLink = "";
	
	public String coordinateSystem = null;
	public String startTime = null;
	public String stopTime = null;
	public String position2D = null;
	public String units2D = null;
	public String cadences = null;

	public float posX = 0;
	public float posY = 0;

	public float xCen = 0;
	public float yCen = 0;

	public float hpcRadius = 0;

	public float hgsLonCen = 0;
	public float hgsLatCen = 0;

	public float hgcLonCen = 0;
	public float hgcLatCen = 0;

	public double[] hpcCoord = null;
	public double[] hgsCoord = null;
	public double[] hgcCoord = null;
    
	public boolean anyHPCBackside = false;
	public boolean anyHgsHgcOffdisk = false;

	public double[] hpcChainCode = null;
	public double[] hgsChainCode = null;
	public double[] hgcChainCode = null;

	public Float rollAngle = null;
    
	public float xFov = 0;
	public float yFov = 0;
	
	// bounding box
	public float bboxLlX = 0;   // Lower-left corner
	public float bboxLlY = 0;
	public float bboxUrX = 0;   // Upper-right corner
	public float bboxUrY = 0;
	
	public float minCadence = -1;
	public float maxCadence = -1;
	
	public int minImages = -1;
	public int maxImages = -1;

	public SpatialRegion spatialRegion = null;

	public String xml = null;
	public Vector groups;
	public Vector descriptions;
	public Vector citations;
	public Vector references;
	public String description;
	public float importance = -1;
	public String expires = null;

	public Vector citeReferences;

	public double durHours = 0;

	public String pointing_94;
	public String pointing_171;
	public String pointing_193;
	public String pointing_304;
	public String pointing_1600;
	public String pointing_4500;
	public String pointing_cont;
	public String sdo_ssw_jobid;
	public String sdo_www_summary;

	public String url_sdo_cubes;
	public String url_sot_cubes;
	public String url_sotsp_cubes;

	public double sdo_ssw_cutout_version;

	// SOT-SP stuff:
	public String sotsp_scan_id;
	public Integer sot_prog_ver ;
	public Integer sot_seqn_ver ;
	public Integer sot_parm_ver ;
	public Integer  sot_prog_no ;
	public Integer  sot_seqn_no ;
	public Integer  sot_parm_no ;

	public Integer sotsp_nslitpos ;
	public Integer sotsp_spnint   ;
	public Integer sotsp_num_side ;
	public Integer sotsp_scn_step ;
	public Integer sotsp_scn_sum  ;
	public Integer sotsp_scn_rpt  ;
	public Integer sot_wedge           ;
	public Integer sot_focus           ;

	public Integer sotsp_nlev1files   ;
	public Double sotsp_lev1completionratio;

	public String featuresFound = null;
	
	// these are variables that only exist temporarily between begin/end tag
	// Map of a dynamically built Hash for the current citation.
	private HashMap curEventIVORN = null;
	// These correspond to <Reference> tags.
	private HashMap curReference = null;
	
	// local vars
	private String curGroupName = "";
	private Group curGroup = null;
	private Group noGroupParams = null; 
	private String path = "";
    private StringBuffer charBuf;
    private int spatialRegionType = 0; // 0 = undetermined, 1 = box
    private int v2Count;
    private String lastTag = "";
	private HashMap featureMap = null;
	private HashMap curCitation = null;

	public boolean iaecflag = false;
	public boolean iaecflfl = false;
	public boolean iaecevfl = false;

 	public String iris_rego_ver = null;
	public String iris_l12l2_version;
	public String iris_prep_version;
	public String iris_level1to2_version;
	
    public static final String PREFIX = "ivo://sot.telrevia.com/VOEvent#";
    /** An ampersand that does not already begin an XML entity. */
    public static final String BARE_AMPERSAND = "&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);)";

    public static boolean endsWith(String wholeStr, String endStr) {
        return wholeStr.toLowerCase().endsWith(endStr.toLowerCase());
    }

    public static String join( String[] a, String joinStr) {
        if (a.length <= 0) return "";
        String t = a[0];
        for (int i = 1; i < a.length; i++) {
            t = t + joinStr + a[i];
        }
        return t;
    }
    
    public static float parseFloat(String str) {
        if (    str == null ||
                str.matches(".*[iI][nN][fF].*") ||
                str.matches(".*[nN][aA][nN].*"))
            return (Float) Float.NaN;
        return Float.parseFloat(str);
    }

    // Compute the instrument, which gets added to VOEvent at end of <WHO> section at top.
	protected void computeDerivedValues() {
	    if (instrument == null || instrument.matches("^\\s*$")) {
	        if (telescope.equalsIgnoreCase("TRACE")) instrument = "TRACE";
	        else if (telescope.equalsIgnoreCase("SOHO")) instrument = "MDI";
	        else instrument = "SOT";
	    }
	}
	
	protected void addToPath(String elName) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(path);
		sbuf.append("/");
		sbuf.append(elName);
		path = sbuf.toString();
	}

	protected String getPath() {
		return(path);
	}

	protected void moveUpPath() {
		path = path.substring(0, path.lastIndexOf("/"));
	}
	
	protected String getCurElementName() {
		return(path.substring( path.lastIndexOf("/")+1 ));
	}

    /**
     * Callback that collects the text content of the current element.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (charBuf == null) charBuf = new StringBuffer();
        charBuf.append(new String(ch, start, length));
    }

    /**
     * Callback to mark the end of the document.
     */
    @Override
    public void endDocument() {
    }

    @Override
    public void startDocument() {
    }

    public static int roleType(String str) {
        if (str == null) return(-1);
		if (str.equalsIgnoreCase("prediction")) return(PLANNING_EVENT);
		if (str.equalsIgnoreCase("observation")) return(OBSERVATION_EVENT);
		if (str.equalsIgnoreCase("citation")) return(CITATION_EVENT);
		if (str.equalsIgnoreCase("utility")) return(UTILITY_EVENT);
		if (str.equalsIgnoreCase("test")) return(TEST_EVENT);
    	return(-1);
    }

    public static String roleString(int eventType) {
		if (eventType == OBSERVATION_EVENT) return("observation");
		if (eventType == CITATION_EVENT) return("citation");
		if (eventType == PLANNING_EVENT) return("prediction");

		if (eventType == UTILITY_EVENT) return("utility"); 
		if (eventType == TEST_EVENT) return("test"); 

		return("(unknown)");
    }
	
    public static int citationType(String str) {
    	if (str.equalsIgnoreCase("followup")) return(FOLLOWUP_CITATION);
    	if (str.equalsIgnoreCase("supersedes")) return(SUPERSEDES_CITATION);
    	if (str.equalsIgnoreCase("retraction")) return(RETRACTION_CITATION);
    	return(-1);
    }
	
    
	/**
	 * Callback invoked after an end tag; stores the collected text in the
	 * field matching the current element path.
	 */
    @Override
    public void endElement(String uri, String localName, String elementName) {
		String chars = null;
		if (charBuf != null)
			chars = charBuf.toString().trim();
		else
			chars = "";

		if (endsWith(path, "VOEvent/Who/PublisherID"))
			publisherId = chars;
		else if (endsWith(path, "VOEvent/Who/Date"))
			date = chars;
		else if (endsWith(path, "VOEvent/WhereWhen/ObservationLocation/crd:AstroCoords/crd:SpatialRegion/crd:Region")) {	
			if (chars == null || chars.length() < 1) {
				spatialRegionType = 0; // undetermined
			} else {
				if (chars.equalsIgnoreCase("Box")) {
					spatialRegionType = 1; 
					v2Count = 0;
					spatialRegion = new BoxRegion();
				}
			}
		}
		else if (endsWith(path, "VOEvent/WhereWhen/ObservationLocation/crd:AstroCoords/crd:SpatialRegion/crd:Value2")) {	
			if (spatialRegionType <= 0) {
				System.out.println("WARNING: Found a <crd:Value2> tag, but no declared SpatialRegion type!");
			} else if (spatialRegionType == 1) {
				if (chars != null && chars.length() >= 1) {
					v2Count++;
					Float x, y;
					String[] xyParts = chars.split("[,\\s]+");
					x = new Float(xyParts[0]);
					y = new Float(xyParts[1]);
					// first one:
					if (v2Count == 1) {
						((BoxRegion)spatialRegion).x1 = x;
						((BoxRegion)spatialRegion).y1 = y;
						((BoxRegion)spatialRegion).z1 = (double)0;
					}
					// second one:
					else if (v2Count == 2) {
						((BoxRegion)spatialRegion).x2 = x;
						((BoxRegion)spatialRegion).y2 = y;
						((BoxRegion)spatialRegion).z2 = (double)0;
						// Also copy the box corners into the bbox fields:
						BoxRegion b = ((BoxRegion)spatialRegion);
						bboxLlX = (float)b.x1;
						bboxLlY = (float)b.y1;
						bboxUrX = (float)b.x2;
						bboxUrY = (float)b.y2;
					}
				}
			}
		}
		else if (endsWith(path, "VOEvent/WhereWhen/ObservationLocation/crd:AstroCoords/crd:SpatialRegion")) {
			spatialRegionType = 0; // we are no longer inside region data.
		}
		else if (endsWith(path, "Description")) {
			HashMap h = new HashMap();
			if (description == null)
				description = new String(chars) + "\n";
			else
				description = description + chars + "\n";
			h.put("description", chars);
			h.put("tagPath", path);
			descriptions.add(h);
			if (endsWith(path, "VOEvent/Citations/Description")) {
				// put description in current citation
				curEventIVORN.put("description", chars);
			} else if (lastTag == "Reference") {
				curReference.put("description", chars);
			}
		}
		else if (endsWith(path, "VOEvent/Citations/EventIVORN")) {
			// Then grab the content of this tag and put in hash under key
			// "citedVOEventId"
			curEventIVORN.put("citedVOEventId", chars);
		}
		else if (endsWith(path, "VOEvent/Who/Contact/Name")) 
			contactName = chars;
		else if (endsWith(path, "VOEvent/Who/Contact/Institution")) 
			contactInstitution = chars;
		else if (endsWith(path, "VOEvent/Who/Contact/Communication/Uri")) 
			contactUri = chars;
		else if (endsWith(path, "VOEvent/Who/Contact/Communication/AddressLine")) 
			contactAddress = chars;
		else if (endsWith(path, "VOEvent/Who/Contact/Communication/Telephone")) 
			contactTelephone = chars;
		else if (endsWith(path, "VOEvent/Who/Contact/Communication/Email")) 
			contactEmail = chars;
		else if (endsWith(path, "Who/telrevia:Telescope")) 
			telescope = chars;
		else if (endsWith(path, "VOEvent/Who/telrevia:Instrument") || endsWith(path, "VOEvent/Who/telrevia:HCRWho/telrevia:Instrument")) 
			instrument = chars;
		else if (endsWith(path, "Who/telrevia:Tohbans")) 
			tohbans = chars;
		else if (endsWith(path, "Who/telrevia:ChiefPlanner")) 
			planners = chars;
		else if (endsWith(path, "Who/telrevia:ChiefObserver")) 
			observers = chars;
		else if (endsWith(path, "VOEvent/Why/Concept")) 
			concept = chars;
		else if (endsWith(path, "Why/Concept/telrevia:Goal") || endsWith(path, "HCRWhy/telrevia:Goal")) {
			// Normalize leading and trailing spaces and semicolons:
			goal = chars;
			
			goal = goal.replaceAll("^[ ;]+", "");
			goal = goal.replaceAll("[ ;]+$", "");
			// For IRIS events, a goal of the form X_Y_<number> carries the obsid as its third part.
			if (eventId != null && eventId.toLowerCase().contains("iris")) {
				String[] parts = goal.split("_");
				if (parts != null && parts.length == 3) {
					try{
						Long.valueOf(Long.parseLong(parts[2]));
						obsId = parts[2];
						System.out.println("hacked obsid " + parts[2]);
					} catch (Exception e) {/* not a number, keep obsId */};
				}
			}
		}

		else if (endsWith(path, "Why/Concept/telrevia:Purpose") || endsWith(path, "HCRWhy/telrevia:Purpose"))
			purpose = chars;
		else if (endsWith(path, "What/telrevia:obsId")) {
			obsId = chars;
		} else if (endsWith(path, "VOEvent/What/telrevia:iris_l12l2_pipeline_version") || endsWith(path, "VOEvent/What/telrevia:iris_l12l2_version")) {
			iris_l12l2_version = chars;
		} else if (endsWith(path, "VOEvent/What/telrevia:iris_prep_version")) {
			iris_prep_version = chars;
		} else if (endsWith(path, "VOEvent/What/telrevia:iris_level1to2_version")) {
			iris_level1to2_version = chars;
		} else if (endsWith(path, "What/telrevia:OBSTITLE")) {
			obsTitle = chars;
		} else if (endsWith(path, "What/telrevia:OBS_NUM")) {
			obsNum = chars;
		} else if (endsWith(path, "What/telrevia:NOAA_NUM")) {
			noaaNum = chars;
		} else if (endsWith(path, "What/telrevia:JOP_ID")) {
			jopId = chars;
		} else if (endsWith(path, "What/telrevia:JOP")) {
			jop = chars;
		} else if (endsWith(path, "What/telrevia:JOIN_SB")) {
			joinSb = chars;
		}
		else if (endsWith(path, "What/telrevia:SCAN_ID")) 
			sotsp_scan_id = chars;
		else if (endsWith(path, "What/telrevia:PROG_VER")) 
			sot_prog_ver = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:SEQN_VER")) 
			sot_seqn_ver = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:PARM_VER")) 
			sot_parm_ver = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:PROG_NO")) 
			sot_prog_no = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:SEQN_NO")) 
			sot_seqn_no = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:NSLITPOS")) 
			sotsp_nslitpos = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:SPNINT")) 
			sotsp_spnint = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:NUM_SIDE")) 
			sotsp_num_side = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:SCN_STEP")) 
			sotsp_scn_step = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:SCN_SUM")) 
			sotsp_scn_sum = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:SCN_RPT")) 
			sotsp_scn_rpt = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:WEDGE")) 
			sot_wedge = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:FOCUS")) 
			sot_focus = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:NLEV1FILES")) 
			sotsp_nlev1files = Integer.parseInt(chars);
		else if (endsWith(path, "What/telrevia:LEV1COMPLETIONRATIO")) 
			sotsp_lev1completionratio = Double.parseDouble(chars);
		else if (endsWith(path, "What/telrevia:SCI_OBJ")) 
			sciObjectives = chars;
		else if (endsWith(path, "What/telrevia:SCI_OBS")) {
			objects = chars;
			featuresFound = chars;
		} 
		
		else if (endsWith(path, "VOEvent/What/telrevia:aecFlag")) {
			if (chars.equalsIgnoreCase("yes"))
				iaecflag = true;
		} else if (endsWith(path, "VOEvent/What/telrevia:aecFlareFlag")) {
			if (chars.equalsIgnoreCase("yes"))
				iaecflfl = true;
		} else if (endsWith(path, "VOEvent/What/telrevia:aecEventFlag")) {
			if (chars.equalsIgnoreCase("yes"))
				iaecevfl = true;
			
		} else if (endsWith(path, "VOEvent/What/telrevia:REGO_NAME")) {
			iris_rego_ver = chars;
			
		} else if (endsWith(path, "VOEvent/What/telrevia:Target")) {
			targets = chars; 
		} else if (endsWith(path, "VOEvent/What/telrevia:slotNumber") || endsWith(path, "VOEvent/What/telrevia:progNumber") || endsWith(path, "VOEvent/What/telrevia:progNum") || endsWith(path, "VOEvent/What/telrevia:progNo")) {
			progNumber = chars;
		} else if (endsWith(path, "VOEvent/What/telrevia:progVer") || endsWith(path, "VOEvent/What/telrevia:PROGVER")) {
			progVer = chars;
		}
		
		else if (endsWith(path,
				"VOEvent/WhereWhen/ObservationLocation/crd:AstroCoords/crd:Position2D"))
		{
			position2D = chars;
			String[] parts = position2D.split("[, \t]+");
			if (parts.length == 2) {
				Float x = new Float(parts[0]);
				Float y = new Float(parts[1]);
				posX = x;
				posY = y;
		    } else {
				System.err.println("position2D tag missing 2 values:  '"
						+ position2D + "'");
				posX = -1000000000;
				posY = -1000000000;
			}
		} else if (endsWith(path,
				"VOEvent/WhereWhen/ObservationLocation/telrevia:xCen")) {
			if (chars != null && chars.length() > 0) {
				Float d = new Float(chars);
				xCen = d;
			} else {
				xCen = -1000000000;
			}
		} else if (endsWith(path,
		"VOEvent/WhereWhen/ObservationLocation/telrevia:rollAngleDegrees")) {
			if (chars != null && chars.length() > 0) {
				rollAngle = new Float(chars);
			}
		} else if (endsWith(path,
				"VOEvent/WhereWhen/ObservationLocation/telrevia:yCen")) {
			if (chars != null && chars.length() > 0) {
				Float d = new Float(chars);
				yCen = d;
			} else {
				yCen = -1000000000;
			}
		} else if (endsWith(path,
			"VOEvent/WhereWhen/ObservationLocation/telrevia:hgcLonCen")) {
			if (chars != null && chars.length() > 0) {
				Float d = new Float(chars);
				hgcLonCen = d;
			} else {
				hgcLonCen = -1000000000;
			}
		} else if (endsWith(path,
			"VOEvent/WhereWhen/ObservationLocation/telrevia:hgcLatCen")) {
			if (chars != null && chars.length() > 0) {
				Float d = new Float(chars);
				hgcLatCen = d;
			} else {
				hgcLatCen = -1000000000;
			}
		} else if (endsWith(path,
			"VOEvent/WhereWhen/ObservationLocation/telrevia:hgcChainCode")) {
			if (chars != null && chars.length() > 0) {
		    	hgcChainCode = unGeomifiy(chars);	
			}
		} else if (endsWith(path, "VOEvent/WhereWhen/ObservationLocation/telrevia:fovX") || endsWith(path, "VOEvent/WhereWhen/ObservationLocation/telrevia:xFov")) {
			if (chars != null && chars.length() > 0) {
				
				Float d = new Float(chars);
				if(d>xFov)
				xFov = d;
			}
		} else if (endsWith(path, "VOEvent/WhereWhen/ObservationLocation/telrevia:fovY") || endsWith(path, "VOEvent/WhereWhen/ObservationLocation/telrevia:yFov")) {
			if (chars != null && chars.length() > 0) {
				Float d = new Float(chars);
				if(d>yFov)
				yFov = d;
			}
		}
		else if (endsWith(path,
				"VOEvent/WhereWhen/ObservationLocation/crd:AstroCoords/crd:Time/crd:TimeInterval"
		)) {
			// e.g. 2013-04-04T06:24:14Z
			chars = chars.replaceAll("/", "-");
			startTime = chars.replaceFirst(
					"^(.*:[0-9][0-9]\\.*[0-9]*Z*)[, \t]+.*", "$1");
			stopTime = chars.replaceFirst(
					"^.*:[0-9][0-9]\\.*[0-9]*Z*[, \t]+(.*)$", "$1");
			try {
				String stop = stopTime.replaceAll("T", " ").replaceAll("Z", " ");
				Date stopDate = SotSqlQuerier.parseDate(stop);
				String start = startTime.replaceAll("T", " ").replaceAll("Z", " ");
				Date startDate = SotSqlQuerier.parseDate(start);
				long deltaMs = stopDate.getTime() - startDate.getTime();
				durHours = deltaMs * 1.0 / (60 * 60 * 1000);
			} catch (Exception e) {
			}
		}
		charBuf = null;
		moveUpPath();
	}

    /**
     * Callback to handle the element start action.
     */
    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
    	
		addToPath(elementName);
		if (charBuf != null) {
			charBuf = null;
		}

		if (endsWith(path, "VOEvent")) {
			eventId = attributes.getValue("ivorn");
			if (eventId == null) eventId = attributes.getValue("id");
			eventVersion = attributes.getValue("version");
			role = attributes.getValue("role");
			eventType = roleType(role);
		} else if (endsWith(path, "VOEvent/Citations/Reference") ) {
			curCitation = new HashMap();
			// Save the references (and citations)
			String refType = attributes.getValue("type");
			curCitation.put("refCitType", refType);

			if ("ivorn".equalsIgnoreCase(refType)) {
				String refUri = attributes.getValue("uri");
				curCitation.put("refCitUri", refUri);
				String refName = attributes.getValue("name");
				curCitation.put("refCitName", refName);
				citeReferences.add(curCitation);
			}
		}
		else if (endsWith(path, "Reference")) // reference outside of citations
		{
			curReference = new HashMap();
			String refUri = attributes.getValue("uri");
			curReference.put("refUri", refUri);
			curReference.put("refType", attributes.getValue("type"));
			curReference.put("refName", attributes.getValue("name"));
			curReference.put("tagPath", path);
			references.add(curReference);

			// The first reference in the 'What' section becomes the parent url.
			if (parentUrl == null && endsWith(path, "VOEvent/What/Reference")) {
				parentUrl = refUri;
			}
		} else if (endsWith(path, "VOEvent/Citations/EventIVORN")) {
			// For each EventIVORN path, create a new cur Citation.
			curEventIVORN = new HashMap();
			// and save the cite attr
			String cite = attributes.getValue("cite");
			curEventIVORN.put("cite", cite);
			curEventIVORN.put("citeType", new Integer(citationType(cite)));
			// and add link
			citations.add(curEventIVORN);
		} else if (endsWith(path,
				"VOEvent/WhereWhen/ObservationLocation/crd:AstroCoords")) {
			coordinateSystem = attributes.getValue("coord_system_id");
		} else if (endsWith(path, "VOEvent/WhereWhen/ObservationLocation/crd:AstroCoords/crd:Position2D")) {
			units2D = attributes.getValue("unit");
		
		} else if (endsWith(path, "Group")) {
			curGroupName = attributes.getValue("name");
			curGroup = new Group(curGroupName, path);
			groups.add(curGroup);
			if (endsWith(curGroupName, "_required")) {
				String featureName = curGroupName.replaceAll("(_required)*$",
						"");
				featureMap.put(featureName, "");
			} else if (endsWith(curGroupName, "_optional")) {
				String featureName = curGroupName.replaceAll("(_optional)*$", "");
				featureMap.put(featureName, "");
			}
		} else if (endsWith(path, "What/Param")) {
			String name = attributes.getValue("name");
			String val = attributes.getValue("value");
			if (parentUrl == null && name.equalsIgnoreCase("urlParent"))
				parentUrl = val;
			else if ((catalogLink == null || catalogLink.equals(""))
					&& (name.equalsIgnoreCase("catalogLink")))
				catalogLink = val;
			else if ((sdo_ssw_jobid == null || sdo_ssw_jobid.equals(""))
					&& (name.equalsIgnoreCase("sdo_ssw_jobid"))) {
				sdo_ssw_jobid = val;
			} else if ((sdo_www_summary == null || sdo_www_summary.equals(""))
					&& (name.equalsIgnoreCase("sdo_www_summary"))) {
				sdo_www_summary = val;
			} else if (url_sdo_cubes == null
					&& name.equalsIgnoreCase("URLParent_SDO_Cubes")) {
				url_sdo_cubes = val;
			} else if (url_sot_cubes == null
					&& name.equalsIgnoreCase("URLParent_SOTFG_Cubes")) {
				url_sot_cubes = val;
			} else if (url_sotsp_cubes == null
					&& name.equalsIgnoreCase("URLParent_SOTSP_Cubes")) {
				url_sotsp_cubes = val;
			} else if (sdo_ssw_cutout_version == 0
					&& name.equalsIgnoreCase("sdo_ssw_cutout_version")) {
				try {
					sdo_ssw_cutout_version = Double.parseDouble(val);
				} catch (Exception e) {
				}
			}
		} else if (endsWith(path, "Param")) {
			String name = attributes.getValue("name");
			String val = attributes.getValue("value");

			curGroup.addParam(new StringPair(name, val));

			if (name.equalsIgnoreCase("FOVX") || name.equalsIgnoreCase("XFOV")) {
				Float f = new Float(val);
				if(f>xFov)
				xFov = f;
			} else if (name.equalsIgnoreCase("FOVY") || name.equalsIgnoreCase("YFOV")) {
				Float f = new Float(val);
				if(f>yFov)
				yFov = f;
			}
			// minCadence & maxCadence
			else if (name.equalsIgnoreCase("CADENCE_MODE")) {
				if (val != null && !val.matches("^\\s*$")) {
					Float f = new Float(val);
					if (minCadence < 0 || minCadence > f) minCadence = f;
					if (maxCadence < 0 || maxCadence < f) maxCadence = f;
					if (cadences == null) cadences = new String(val);
					else cadences += "," + val;
				}
			} else if (name.equalsIgnoreCase("NMATCHES")) {
				if (val != null && !val.matches("^\\s*$")) {
					Integer f = new Integer(val);
					if (minImages < 0 || minImages > f) minImages = f;
					if (maxImages < 0 || maxImages < f) maxImages = f;
				}
			} else if (name.equalsIgnoreCase("PROG_VER")) {
				progVer = new String(val);
			}
			else if (name.equalsIgnoreCase("PROG_NO")) {
				try{ 
					progNumber = new String(val);
				} catch (Exception e) {
					System.err.println("Exception caught parsing PROG_NO input string '" + val + "' as a number");
					e.printStackTrace();
				}	
			}

			else if (name.equalsIgnoreCase("UMODE")) {
				if (val != null && !val.matches("^\\s*$")) {
					if (uModes == null)
						uModes = new String(val);
					else
						uModes += "," + val;
				}
			} else if (name.equalsIgnoreCase("WAVEID")) {
				if (val != null && !val.matches("^\\s*$")) {
					if (waveIds == null)
						waveIds = new String(val);
					else
						waveIds += "," + val;
				}
			} else if (name.equalsIgnoreCase("WAVE")) {
				if (val != null && !val.matches("^\\s*$")) {
					if (wavelengths == null)
						wavelengths = new String(val);
					else
						wavelengths += "," + val;
				}
			} 
		}
		
		// importance and expires
		else if(endsWith(path, "VOEvent/Why")) {
			String imp = attributes.getValue("importance");
			if (imp != null) importance = Float.valueOf(imp);
			
			expires = attributes.getValue("expires");
			if (expires != null) {
				expires = expires.replaceAll("T"," ");
				expires = expires.replaceAll("Z","");
			}
		}
		lastTag = elementName;
	}

	// Make the internal IVORN just the filename without the
	//   path and extension, behind PREFIX.
	public static String fileToProperIvorn(String filename) {
		if (filename.contains("/")) filename = filename.substring(filename.lastIndexOf("/")+1);
		String ivorn = PREFIX + filename.replace(".xml","");
		return ivorn;
	}
    
    // Reverse of fileToProperIvorn(), strip off the PREFIX, and the implied .xml extension.
    public static String properIvornToFilename( String ivorn ) {
        String filename = ivorn.replace( PREFIX, "") + ".xml";
        return filename;
    }
    
    // Builds the event id from role, instrument and start time.
	public void makeProperIvorn() {
		boolean cutout = false;
		
		if (instrument.toLowerCase().contains("aia") || instrument.toLowerCase().contains("hmi")) {
			cutout = true;
			System.out.println("cutout ivorns not grokked yet");
		} else {
			String roleShort = "";
			if (eventType == PLANNING_EVENT) {
				roleShort = "Plan";
			} else { // default to OBSERVATION
				roleShort = "Obs";
			}
			

			String instShort = "";
			if (instrument.equals("TRACE")) {
				instShort = "T";
			} else if (instrument.equals("SOT")) {
				instShort = "S";
			} else if (instrument.equals("SOTSP")) {
				instShort = "SP";
			} else if (instrument.equals("XRT")) {
				instShort = "X";
			} else if (instrument.equals("EUI") || instrument.equals("HRI_EUV")) {
				instShort = "EUI";
			}
			String ivorn = "ivo://sot.telrevia.com/VOEvent#VOEvent_";
			ivorn += roleShort + instShort;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));

			if (!cutout) 
				ivorn += startTime;
			eventId = ivorn;
		}
	}
	
	public void sanitizeValues() {
        
        // If the eventType var was not set, use the role string to set it.
        //    Or set the role string based on the eventType!
        if (eventType < 0) {
        	if (role == null) {
        		role = "observation";
        		System.out.println("No role/eventType is set!  Setting to default role=\"observation\"");
        	}
            eventType = roleType(role);
        } 
        else if (eventType == PLANNING_EVENT) role = "prediction";
        else if (eventType == OBSERVATION_EVENT) role = "observation";
        else if (eventType == CITATION_EVENT) role = "citation";
        else if (eventType == UTILITY_EVENT) role = "utility";
        else if (eventType == TEST_EVENT) role = "test";
        else {
        	System.out.println("Unknown VOEvent role/eventType=" + eventType);
        	role = "observation";
        	eventType = OBSERVATION_EVENT;
        }
        
        Date curTime = new Date(System.currentTimeMillis());

        if (eventId == null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            eventId = PREFIX + df.format(curTime);
        }
        if (eventVersion == null) eventVersion= "1.11"; 
        if (publisherId == null) publisherId = "http://sot.heliolab.example";
        if (date == null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = df.format(curTime);
        }

        if (contactName == null) contactName = "Dr. Alex Sample";
        if (contactInstitution == null) contactInstitution = "Example Heliophysics Institute";
        if (contactUri == null) contactUri = "https://www.heliolab.example";
        if (contactAddress == null) contactAddress = "100 Example Way, Building 1, Springfield, XX, 00000";
        if (contactTelephone == null) contactTelephone = "555-0100";
        if (contactEmail == null) contactEmail = "asample@heliolab.example";
        if (telescope == null) telescope = "Hinode";
        if (instrument == null) instrument = "(UNSET)";
        if (tohbans == null) tohbans = "(TBD)";
        if (planners == null) planners = "(TBD)";
        if (observers == null) observers = "(TBD)";
	}

	public String getXmlString() {
		return getXmlString(false);
	}
	
	public String getXmlString(boolean forceRegen) {
		if (xml != null && !forceRegen) return(xml);
		
		sanitizeValues();
		
		String t = "";
		t += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
		t += "<VOEvent role=\"" + role + "\" ivorn=\"" + eventId + "\" version=\"" + eventVersion + "\" xmlns=\"http://www.ivoa.net/xml/VOEvent/v1.1\" xmlns:telrevia=\"http://sot.telrevia.com/telrevia\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ivoa.net/xml/VOEvent/VOEvent-v1.1.xsd\">\n\n\n";
		t += "    <Who>\n";
		t += "        <!-- Data pertaining to curation: observer, telescope/instrument, planner, ...  -->\n";
		t += "        <PublisherID>" + publisherId + "</PublisherID>\n";
		t += "        <Date>" + date + "</Date>    <!-- Time VOEvent was generated -->\n\n";
		t += "        <Contact>\n";
		t += "            <Name>" + VOEventXmlEscape(contactName) + "</Name>\n";
		t += "            <Institution>" + VOEventXmlEscape(contactInstitution) + "</Institution>\n";
		t += "            <Communication>\n";
		t += "                <Uri>" + contactUri + "</Uri>\n";
		t += "                <AddressLine>" + VOEventXmlEscape(contactAddress) + "</AddressLine>\n";
		t += "                <Telephone>" + contactTelephone + "</Telephone>\n";
		t += "                <Email>" + contactEmail + "</Email>\n";
		t += "            </Communication>\n";
		t += "        </Contact>\n\n";
		t += "        <telrevia:Telescope>" + telescope + "</telrevia:Telescope>\n";
		t += "        <telrevia:Instrument>" + instrument + "</telrevia:Instrument>\n";
		t += "        <telrevia:Tohbans>" + tohbans + "</telrevia:Tohbans>\n";
		t += "        <telrevia:ChiefPlanner>" + planners + "</telrevia:ChiefPlanner>\n";
		t += "        <telrevia:ChiefObserver>" + observers +  "</telrevia:ChiefObserver>\n";
		t += "    </Who>\n\n\n";
		t += "    <What>\n";
		t += "        <!-- Data pertaining to what was observed/measured.  -->\n";
		t += "        <telrevia:obsId>" + VOEventXmlEscape(obsId) + "</telrevia:obsId>\n";
		t += "        <telrevia:OBS_NUM>" + VOEventXmlEscape(obsNum) + "</telrevia:OBS_NUM>\n";
		t += "        <telrevia:JOP_ID>" + VOEventXmlEscape(jopId) + "</telrevia:JOP_ID>\n";
		t += "        <telrevia:JOP>" + VOEventXmlEscape(jop) + "</telrevia:JOP>\n";
		t += "        <telrevia:JOIN_SB>" + VOEventXmlEscape(joinSb) + "</telrevia:JOIN_SB>\n";
		t += "        <telrevia:OBSTITLE>" + VOEventXmlEscape(obsTitle) + "</telrevia:OBSTITLE>\n";
		t += "        <telrevia:SCI_OBJ>" + VOEventXmlEscape(sciObjectives) + "</telrevia:SCI_OBJ>\n";
		t += "        <telrevia:NOAA_NUM>" + VOEventXmlEscape(noaaNum) + "</telrevia:NOAA_NUM>\n";
		t += "        <telrevia:TARGET>" + VOEventXmlEscape(targets) + "</telrevia:TARGET>\n";
		t += "        <telrevia:SCI_OBS>" + VOEventXmlEscape(objects) + "</telrevia:SCI_OBS>    <!-- objects being observed -->\n";

		t += "        <telrevia:slotNumber>" + VOEventXmlEscape(progNumber) + "</telrevia:slotNumber>\n";
		
		if (instrument.equalsIgnoreCase("SOTSP") && sotsp_scan_id != null) {
			t += "        <telrevia:SCAN_ID>" + sotsp_scan_id + "</telrevia:SCAN_ID>\n";
			t += "        <telrevia:PROG_VER>" + sot_prog_ver + "</telrevia:PROG_VER>\n";
			t += "        <telrevia:SEQN_VER>" + sot_seqn_ver + "</telrevia:SEQN_VER>\n";
		}
		t += "    </What>\n\n\n";
		t += "    <WhereWhen>\n";
		t += "        <!-- Location in space and time. -->\n";
		t += "        <ObservatoryLocation ID=\"" + observatory + "\" />\n";
		t += "\n";
		t += "        <ObservationLocation>\n";
		if ("UTC-HGC-TOPO".equals(coordinateSystem)) {
			t += "            <telrevia:hgcLonCen>" + hgcLonCen + "</telrevia:hgcLonCen>   <!-- From FITS header.  x and y coords in arc seconds from sun disc center. -->\n";
			t += "            <telrevia:hgcLatCen>" + hgcLatCen + "</telrevia:hgcLatCen>\n";
			if (hgcChainCode != null) {
				String ccStr = geomify(hgcChainCode);
				t += "            <telrevia:hgcChainCode>" + ccStr + "</telrevia:hgcChainCode>\n";
			}
		} else {
			t += "            <telrevia:xCen>" + xCen + "</telrevia:xCen>   <!-- From FITS header.  x and y coords in arc seconds from sun disc center. -->\n";
			t += "            <telrevia:yCen>" + yCen + "</telrevia:yCen>\n";
		}
		if (instrument.equals("IRIS")) {
		t += "            <telrevia:rollAngleDegrees>" + rollAngle + "</telrevia:rollAngleDegrees>\n";
		}
		
		t += "            <telrevia:fovX>" + xFov + "</telrevia:fovX>   <!-- field of view in arc seconds.  pixel size in arcsec * # of pixels in axis -->\n";
		t += "            <telrevia:fovY>" + yFov + "</telrevia:fovY>\n";
		t += "\n";
		t += "            <crd:AstroCoords coord_system_id=\"" + coordinateSystem + "\">\n";
		t += "                <crd:Time>\n";
		t += "                    <crd:TimeInterval>\n";
		t += "                        " + startTime + "   " + stopTime + "\n";
		t += "                    </crd:TimeInterval>\n";
		t += "                </crd:Time>\n\n";
		if (spatialRegion != null) {
			t += "                <crd:SpatialRegion>\n";
			t += spatialRegion.getXmlString();
			t += "                </crd:SpatialRegion>\n\n";
		}
		t += "            </crd:AstroCoords>\n";
		t += "        </ObservationLocation>\n";
		t += "    </WhereWhen>\n\n\n";

		t += "    <How>\n";
		t += "        <!-- Instrument configuration/status information. -->\n";
		t += "    </How>\n\n\n";

		t += "    <Why>\n";
		t += "        <!-- Initial scientific assessment.  Knowledgebase/ontology stuff.\n";
		t += "             Why observation performed, hypothesized mechanisms, classifications, ... -->\n";
		t += "        <Concept>\n";

		t += "            <telrevia:Goal>" + VOEventXmlEscape(goal) + "</telrevia:Goal>\n";
		t += "            <telrevia:Purpose>" + VOEventXmlEscape(purpose) + "</telrevia:Purpose>\n";
		t += "        </Concept>\n";
		t += "    </Why>\n\n\n";
		t += "</VOEvent>\n";
		xml = t;
		return(t);
	}

	public static String geomify(double[] hgcBBox2) {
		String bboxStr = "";
		for (int i=0; i<hgcBBox2.length; i++) {
			if (i % 2 == 0) bboxStr += "(";
			else bboxStr += " ";
			bboxStr += hgcBBox2[i];
			if (i % 2 == 1) bboxStr += "),";
		}
		bboxStr = bboxStr.substring(0, bboxStr.length()-1);
		return(bboxStr);
	}

	// Like geomify() but without parens; the first point is repeated at the end.
	public static String geomify_db(double[] hgcBBox2) {
		String bboxStr = "";
		for (int i=0; i<hgcBBox2.length; i++) {
			if (i % 2 == 1) bboxStr += " ";
			bboxStr += hgcBBox2[i];
			if (i % 2 == 1) bboxStr += ",";
		}
		// append the first point again
		for (int i=0; i<2; i++) {
			if (i % 2 == 1) bboxStr += " ";
			bboxStr += hgcBBox2[i];
			if (i % 2 == 1) bboxStr += ",";
		}
		bboxStr = bboxStr.substring(0, bboxStr.length()-1);
		return(bboxStr);
	}
	
	// Undo the geomify for a single chain code.
	public static double[] unGeomifiy(String bboxStr) {
		List<Double> pointsList = new ArrayList<Double>();
		
		String[] parts = bboxStr.split(",");
		for (String p : parts) {
			p = p.replace("(", "").replace(")", "");
			String[] parts2 = GenUtil.whitespaceSplit(p);
			if (parts2.length == 2) {
				for (String p3 : parts2) {
					pointsList.add(Double.parseDouble(p3));
				}
			}
		}
	
		
		double[] result = new double[pointsList.size()];
		for (int i=0;i<pointsList.size(); i++) {
			result[i] = pointsList.get(i).doubleValue();
		}
		return result;
	}

	public String VOEventXmlEscape(String value) {
		if (value == null)
			return value;
		return XML.escape(value);
	}

	public void parseString(String xmlIn) throws Exception {

		featureMap = new HashMap();

		// Remove control characters breaking xml parse
		xml = xmlIn.replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]+", " ");

		xml = xml.replaceAll("<<", "").replaceAll(">>", "");
		byte[] xmlBytes = xml.getBytes("UTF-8");
		ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		
		try {
			saxParser.parse(new InputSource(bis), this);
			hpcRadius = (float) Math.sqrt((xCen * xCen + yCen * yCen));
		} catch (SAXException e) {
			System.out.println(e);
			throw e;
		}
	} // parseString()
	
	public void parseFile(String filename) throws Exception {
		FileInputStream fis = new FileInputStream(filename);
		byte[] fileBytes;
		try {
			int fileSize = fis.available();
			if (fileSize <= 0) {
				xml = null;
				return;
			}
			fileBytes = new byte[fileSize];
			fis.read(fileBytes);
		} finally {
			fis.close();
		}

		// Repair characters and tags known to break parsing.
		String str = new String(fileBytes, "UTF-8");
		str = str.replaceAll(BARE_AMPERSAND, "&amp;").replaceAll("\u000f", " - ");
		str = str.replaceAll("<Telephone>>", "<Telephone>");
		str = str.replaceAll("<b><font color=red>", "");
		str = str.replace("<</telrevia:Tohbans>", "</telrevia:Tohbans>");
		str = str.replaceAll("\u000b", "ff");
		parseString(str);		
	}

	public VOEvent()
	{
		xml = null;
		groups = new Vector();
		references = new Vector();
		citations = new Vector();
		descriptions = new Vector();
		description = new String("");
		citeReferences = new Vector();
	}

	public VOEvent(String filename )  throws Exception {
		// set these up before we get the XML so we don't crash later.
		xml = null;
		groups = new Vector();
		references = new Vector();
		citations = new Vector();
		descriptions = new Vector();
		description = new String("");
		citeReferences = new Vector();

		parseFile(filename);
	}
}
