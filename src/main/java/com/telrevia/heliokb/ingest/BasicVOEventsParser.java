/*
 * Holds the per-document state of a VOEvent parser and turns event, bounding-box, boundary and
 * skeleton chain-code coordinates into four solar frames stored in coordMap. Raw attribute strings
 * come through getValueOfAttr, which caches the result of getValueOfAttrRaw; here that method
 * always returns null, so lookups give null unless setAttrValue filled the cache. getValue adds
 * per-name element handlers and unit normalization on top of that and keeps a second cache of
 * finished values. basicInitialization must run before any lookup because it creates the caches,
 * readers and handlers. parse only clears the caches through reset, and destroy nulls them until
 * basicInitialization runs again.
 */
package com.telrevia.heliokb.ingest;

import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.FlexibleDateParser;
import com.telrevia.heliokb.util.SolarCoordinate;
import com.telrevia.heliokb.util.SpecFileReader;
import com.telrevia.heliokb.util.VOEventMappingReader;
import com.telrevia.heliokb.util.units.Normalize;
import com.telrevia.heliokb.util.units.UnitValuePair;
import com.telrevia.heliokb.util.units.ValueToUnitMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasicVOEventsParser implements VOEventsParser {
	private static Logger log = LogManager.getLogger(BasicVOEventsParser.class);

	/**
	 * Maps a frame name, bare or with a suffix such as _BBOX, to a flat array of coordinate pairs;
	 * a value is null when that frame was not produced.
	 */
	public Map<String, double[]> coordMap;
	/**
	 * Finished values keyed by lowercased attribute name; after normalization it also holds the
	 * resulting unit string under the name of the unit attribute.
	 */
	public Map<String, String> elementCache;
	/**
	 * Raw strings keyed by lowercased attribute name; null results are stored too, and
	 * getValueOfAttr treats them as hits.
	 */
	public Map<String, String> attrValueCache;
	public Map<String, ElementHandler> elementHandlers;
	public SpecFileReader sfr;
	public VOEventMappingReader vmr;
	public SpecFileReader getSFR(){return sfr;}

	/**
	 * Static, so shared by every parser instance; maps a numeric attribute name to the name of the
	 * attribute that holds its units.
	 */
	public static ValueToUnitMap vum = new ValueToUnitMap();

	/**
	 * Public, static and mutable, so changing it switches the mapping section used by every
	 * instance.
	 */
	public static int VOEVENT_VERSION = 2;
	
	public static String TELREVIA_NS_URI = "https://www.telrevia.com/helio-informatics/telrevia-v1.0.xsd";
	public static String STC_NS_URI = "https://www.ivoa.net/xml/STC/stc-v1.30.xsd";
	
	
	
	/**
	 * The two readers are loaded first and each failure is rethrown as an IOException carrying the
	 * cause's message; the caches and handlers are built only after both succeed.
	 */
	public void basicInitialization() throws IOException {
		// load the SpecFileReader
		try {
			sfr = Constants.getSpecFileReader();
		} catch (Exception e) {
			e.printStackTrace();
			log.fatal("Could not initialize SpecFileReader", e);
			throw new IOException("Could not initialize SpecFileReader: " + e.getMessage());
		}

		// load the VOEvent mapping
		try {
			vmr = Constants.getVMR();
		} catch (Exception e) {
			log.fatal("Could not initialize VOEventMappingReader", e);
			throw new IOException("Could not initialize VOEventMappingReader: " + e.getMessage());
		}

		// These caches exist only after this point, so calling getValue or reset earlier throws a
		// NullPointerException.
		attrValueCache = new HashMap<String, String>();
		coordMap = new HashMap<String, double[]>();
		elementCache = new HashMap<String, String>();
		// Runs last because the handler map is built with a reference to this parser.
		initElementHandlers();
	}
	
	@Override
	public void parse(String xml_str) throws IOException, InvalidXmlException {
		// getBytes uses the platform default charset before the bytes go to the stream overload.
		byte[] xmlBytes = xml_str.getBytes();
		ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);
		parse(bis);
	}

	/**
	 * initialize map of element validifiers
	 *
	 */
	public void initElementValidifiers() {
		return;
	}

	/**
	 * initialize map of element handlers
	 *
	 */
	public void initElementHandlers() {
		// Handlers are built once; a repeated basicInitialization keeps the existing map.
		if (elementHandlers == null) {
			elementHandlers = new ElementHandlers(this);
		}
	}

	/**
	 * attrToPath
	 *
	 * translate attribute names to paths for the current VOEvent version
	 */
	public String attrToPath(String key) {
		// Versions 0 to 2 select the mapping sections "Version0" to "Version2"; any other value
		// yields an empty string. With version 2, attrToPath(key) returns
		// vmr.attrToPath("Version2", key).
		if (VOEVENT_VERSION == 0) {
			return vmr.attrToPath("Version0", key);
		} else if (VOEVENT_VERSION == 1) {
			return vmr.attrToPath("Version1", key);
		} else if (VOEVENT_VERSION == 2) {
			return vmr.attrToPath("Version2", key);
		} else {
			return "";
		}
	}


	/**
	 * generateCoordMap
	 *
	 * Generate a map of coords in different systems
	 */
	@Override
	public void generateCoordMap() throws IOException, InvalidXmlException {
		// Runs in a fixed order: event point, box, boundary, skeleton; an exception in one stops
		// all the later ones.
		log.info("Generating transforms for event_coord");
		generateEventCoordMap();
		log.info("Generating transforms for event_bbox");
		genBboxCoordMap();
		log.info("Generating transforms for event_boundcc");
		genBoundCCCoordmap();
		genSkeletonCCCoordmap();
		log.info("done coordmaps");

	}

	/**
	 * generate event coordmap
	 */
	public void generateEventCoordMap() throws IOException, InvalidXmlException {
		// The coordinate system comes through getValue, while the start time and numbers are read
		// raw through getValueOfAttr.
		String coordSys = getValue("Event_CoordSys");
		Date startTimestamp = FlexibleDateParser.parse(getValueOfAttr("Event_StartTime"));
		double[] orig = new double[2];
		try {
			// A non-numeric value becomes InvalidXmlException; a null value makes
			// Double.parseDouble throw NullPointerException, which this catch does not handle.
			orig[0] = Double.parseDouble(getValueOfAttr("Event_Coord1"));
			orig[1] = Double.parseDouble(getValueOfAttr("Event_Coord2"));
		} catch (NumberFormatException e) {
			log.error("Could not parse event coordinates (event_coord1/event_coord2)");
			throw new InvalidXmlException("Could not parse event coordinates!");
		}
		double[] hgs = null;
		double[] hgc = null;
		double[] hpc = null;
		double[] hrc = null;

		// transform all coordinates to all other systems
		if (SolarCoordinate.HGS_TOPO.equals(coordSys)) {
			// Heliographic input is swapped before the SolarCoordinate calls and swapped back
			// after, so those calls see the pair order reversed from what is stored; clampLong
			// then applies to the odd slots of the swapped array.
			hgs = orig.clone();
			hgs = SolarCoordinate.swapxy(hgs);
			for (int i = 1; i < hgs.length; i += 2)
				hgs[i] = SolarCoordinate.clampLong(hgs[i]);

			hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);
			hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);
			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);

			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		} else if (SolarCoordinate.HGC_TOPO.equals(coordSys)) {
			hgc = orig.clone();
			hgc = SolarCoordinate.swapxy(hgc);
			for (int i = 1; i < hgc.length; i += 2)
				hgc[i] = SolarCoordinate.clampLong(hgc[i]);

			hgs = SolarCoordinate.HGC2HGS(hgc, startTimestamp);
			hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);
			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);

			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		} else if (SolarCoordinate.HPC_TOPO.equals(coordSys)) {
			// Projected input is passed to SolarCoordinate unswapped.
			hpc = orig.clone();
			hgs = SolarCoordinate.HPC2HGS(hpc, startTimestamp);
			hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);
			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);

			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		} else if (SolarCoordinate.HRC_TOPO.equals(coordSys)) {
			// In this branch only hpc is derived, so the HGS and HGC entries stay null and hrc is
			// stored in swapped order.
			hrc = orig.clone();
			hrc = SolarCoordinate.swapxy(hrc);
			hpc = SolarCoordinate.HRC2HPC(hrc, startTimestamp);
		}

		//add them to the table
		coordMap.put("HGS", hgs);
		// When coordSys matches no branch, all four keys map to null.
		coordMap.put("HGC", hgc);
		coordMap.put("HPC", hpc);
		coordMap.put("HRC", hrc);

	}
	/**
	 * genSkeletonCCCoordmap
	 *
	 * generate skeleton chain code coordmap
	 */
	public void genSkeletonCCCoordmap() throws IOException, InvalidXmlException {
		String coordSys = getValue("Event_CoordSys");
		Date startTimestamp = FlexibleDateParser.parse(getValueOfAttr("Event_StartTime"));
		String cc = getValueOfAttr("Skel_ChainCode");

		// A missing or empty chain code returns before coordMap is touched, so entries from an
		// earlier document stay until reset.
		if(cc==null||cc.length()==0)return;
		// Splits on runs of commas and spaces, so "10, 20 30,40" gives four numbers; a leading
		// separator yields an empty first token, which fails to parse.
		String scoords[] = cc.split("[, ]+");
		double orig[] = new double[scoords.length];
		try {
			for(int i = 0; i < scoords.length; i++) {
				orig[i] = Double.parseDouble(scoords[i]);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}

		double hpc[] = null;
		double hgc[] = null;
		double hgs[] = null;
		double hrc[] = null;
		if (SolarCoordinate.HPC_TOPO.equals(coordSys)) {
			hpc = orig.clone();

			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);
			hgs = SolarCoordinate.HPC2HGS(hpc, startTimestamp);
			hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);

			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		} else if (SolarCoordinate.HRC_TOPO.equals(coordSys)) {
			hrc = orig.clone();
			hrc = SolarCoordinate.swapxy(hrc);
			hpc = SolarCoordinate.HRC2HPC(hrc, startTimestamp);
		} else if (SolarCoordinate.HGS_TOPO.equals(coordSys)) {
			hgs = orig.clone();
			hgs = SolarCoordinate.swapxy(hgs);
			for (int i = 1; i < hgs.length; i += 2)
				hgs[i] = SolarCoordinate.clampLong(hgs[i]);

			hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);
			hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);
			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);

			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		} else if (SolarCoordinate.HGC_TOPO.equals(coordSys)) {
			hgc = orig.clone();
			hgc = SolarCoordinate.swapxy(hgc);
			for (int i = 1; i < hgc.length; i += 2)
				hgc[i] = SolarCoordinate.clampLong(hgc[i]);

			hgs = SolarCoordinate.HGC2HGS(hgc, startTimestamp);
			hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);
			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);

			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		}

		coordMap.put("HGS_SKELETONCC", hgs);
		coordMap.put("HGC_SKELETONCC", hgc);
		coordMap.put("HPC_SKELETONCC", hpc);
		coordMap.put("HRC_SKELETONCC", hrc);

	}

	/**
	 * Each pass fills any missing frame from one already present: hpc from hrc or hgs, hrc from
	 * hpc, hgc from hgs, then hgs from hgc or hpc. With only hrc given, pass one derives hpc and
	 * then hgs, and pass two derives hgc from that hgs.
	 */
	private void _transformAll(double hpc[], double hrc[], double hgs[], double hgc[], Date transformTime) throws IOException {
		while(hpc == null || hrc == null || hgs == null || hgc == null) {
			if(hpc == null) {
				if(hrc != null) {
					hpc = SolarCoordinate.HRC2HPC(hrc, transformTime);
				} else if (hgs != null) {
					hpc = SolarCoordinate.HGS2HPC(hgs, transformTime);
				}
			}
			if(hrc == null){
				if (hpc != null) {
					hrc = SolarCoordinate.HPC2HRC(hpc, transformTime);
				}
			}
			if(hgc == null) {
				if (hgs != null) {
					hgc = SolarCoordinate.HGS2HGC(hgs, transformTime);
				}
			}
			if(hgs == null) {
				if(hgc != null) {
					hgs = SolarCoordinate.HGC2HGS(hgc, transformTime);			
				} else if (hpc != null) {
					hgs = SolarCoordinate.HPC2HGS(hpc, transformTime);
				}

			}
		}
	}

	/**
	 * genBoundCCCoordmap
	 *
	 * generate bound chain code coordmap
	 */
	public void genBoundCCCoordmap() throws IOException, InvalidXmlException {
		// With offset 0 every token is a coordinate, and the parity test below requires an even
		// token count.
		int offset = 0;
		String coordSys = getValue("Event_CoordSys");
		Date startTimestamp = FlexibleDateParser.parse(getValueOfAttr("Event_StartTime"));
		String cc = getValueOfAttr("Bound_ChainCode");
		if(cc==null||cc.length()==0)return;
		String scoords[] = cc.split("[, ]+");
		// Sized before the parity check, so an odd count still allocates it before returning.
		double orig[] = new double[scoords.length-offset];

		double hpc[] = null;
		double hgc[] = null;
		double hgs[] = null;
		double hrc[] = null;

		// An odd count such as "1,2,3" (3 % 2 = 1, not 0) returns without writing any boundary
		// keys.
		if(scoords.length % 2 != offset % 2) return;
		try {
			for(int i = 0; i < scoords.length-offset; i++) {
				orig[i] = Double.parseDouble(scoords[i+offset]);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}


		// The frame handling matches the skeleton chain code, including the swaps and the
		// clampLong pass on heliographic input.
		if (SolarCoordinate.HPC_TOPO.equals(coordSys)) {
			hpc = orig.clone();

			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);
			hgs = SolarCoordinate.HPC2HGS(hpc, startTimestamp);
			hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);

			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		} else if (SolarCoordinate.HRC_TOPO.equals(coordSys)) {
			hrc = orig.clone();
			hrc = SolarCoordinate.swapxy(hrc);
			hpc = SolarCoordinate.HRC2HPC(hrc, startTimestamp);
		} else if (SolarCoordinate.HGS_TOPO.equals(coordSys)) {
			hgs = orig.clone();
			hgs = SolarCoordinate.swapxy(hgs);
			for (int i = 1; i < hgs.length; i += 2)
				hgs[i] = SolarCoordinate.clampLong(hgs[i]);

			hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);
			hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);
			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);

			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		} else if (SolarCoordinate.HGC_TOPO.equals(coordSys)) {
			hgc = orig.clone();
			hgc = SolarCoordinate.swapxy(hgc);
			for (int i = 1; i < hgc.length; i += 2)
				hgc[i] = SolarCoordinate.clampLong(hgc[i]);

			hgs = SolarCoordinate.HGC2HGS(hgc, startTimestamp);
			hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);
			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);

			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		}

		coordMap.put("HGS_BOUNDCC", hgs);
		coordMap.put("HGC_BOUNDCC", hgc);
		coordMap.put("HPC_BOUNDCC", hpc);
		coordMap.put("HRC_BOUNDCC", hrc);

	}

	/**
	 * genBboxCoordMap
	 *
	 * Generate a map of bbox coords in different systems
	 */
	public void genBboxCoordMap() throws IOException, InvalidXmlException {
		String coordSys = getValue("Event_CoordSys");
		Date startTimestamp = FlexibleDateParser.parse(getValueOfAttr("Event_StartTime"));

		double center1 = Double.parseDouble(getValueOfAttr("BoundBox_C1"));
		// Sizes are made absolute, so a negative width gives the same box as the positive one.
		double size1 = Math.abs(Double.parseDouble(getValueOfAttr("BoundBox_S1")));
		double center2 = Double.parseDouble(getValueOfAttr("BoundBox_C2"));
		double size2 = Math.abs(Double.parseDouble(getValueOfAttr("BoundBox_S2")));

		// if the bounding box values are NaN, fall back to a zero-size
		// box at the event coordinates.
		if(Double.isNaN(size1)||Double.isNaN(size2)||Double.isNaN(center1)||Double.isNaN(center2)) {
			size1 = size2 = 0;
			center1 = Double.parseDouble(getValueOfAttr("Event_Coord1"));
			center2 = Double.parseDouble(getValueOfAttr("Event_Coord2"));
		}

		// Centre 100 with size 20 gives LL1 = 90 and UR1 = 110.
		double LL1 = center1-(.5)*size1;
		double UR1 = center1+(.5)*size1;
		double LL2 = center2-(.5)*size2;
		double UR2 = center2+(.5)*size2;
		
		// Corners run lower-left, lower-right, upper-right, upper-left as (first, second) pairs.
		double[] orig = {
				LL1,LL2,
				UR1,LL2,
				UR1,UR2,
				LL1,UR2
		};

		double[] hgs = null;
		double[] hgc = null;
		double[] hpc = null;
		double[] hrc = null;

		// transform all coordinates to all other systems
		if (SolarCoordinate.HPC_TOPO.equals(coordSys)) {
			hpc = orig.clone();
			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);
			hgs = SolarCoordinate.HPC2HGS(hpc, startTimestamp);
			hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);
			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		} else if (SolarCoordinate.HRC_TOPO.equals(coordSys)) {
			hrc = orig.clone();
			hrc = SolarCoordinate.swapxy(hrc);
			hpc = SolarCoordinate.HRC2HPC(hrc, startTimestamp);
		} else if (SolarCoordinate.HGS_TOPO.equals(coordSys)) {
			// Unlike the other generators, the heliographic box is not clamped before
			// transforming; clamping happens after the swap back.
			hgs = orig.clone();
			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);
			hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);
			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);
			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		} else if (SolarCoordinate.HGC_TOPO.equals(coordSys)) {
			hgc = orig.clone();
			hgc = SolarCoordinate.swapxy(hgc);
			hgs = SolarCoordinate.HGC2HGS(hgc, startTimestamp);
			hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);
			hrc = SolarCoordinate.HPC2HRC(hpc, startTimestamp);
			hgs = SolarCoordinate.swapxy(hgs);
			hgc = SolarCoordinate.swapxy(hgc);
		}
		
		
		// After the swap back, even slots hold the component that the other generators clamp at
		// odd slots before swapping back, but here it is clamped after the transform.
		if(hgs != null)
			for(int i = 0; i < hgs.length; i+=2)
				hgs[i] = SolarCoordinate.clampLong(hgs[i]);
		if(hgc != null)
			for(int i = 0; i < hgc.length; i+=2)
				hgc[i] = SolarCoordinate.clampLong(hgc[i]);	

		coordMap.put("HGS_BBOX", hgs);
		coordMap.put("HGC_BBOX", hgc);
		coordMap.put("HPC_BBOX", hpc);
		coordMap.put("HRC_BBOX", hrc);

	}

	
	
	
	/**
	 * Always returns null here; getValueOfAttr caches that null for every name not set through
	 * setAttrValue.
	 */
	public String getValueOfAttrRaw(String attrName) throws InvalidXmlException {return null;}
	
	
	/**
	 * getValueOfAttr
	 * 
	 * get cell values from parsed document, as strings
	 */
	public String getValueOfAttr(String attrName) throws InvalidXmlException {
		// Lowercasing makes lookups case-insensitive and matches the keys written by setValue and
		// setAttrValue.
		attrName = attrName.toLowerCase();

		// containsKey means a cached null also returns at once, without calling getValueOfAttrRaw
		// again.
		if(attrValueCache.containsKey(attrName)) {
			return attrValueCache.get(attrName);
		}
		String val = getValueOfAttrRaw(attrName);
		attrValueCache.put(attrName, val);

		return val;
	}


	
	/**
	 *	getValue
	 *
	 * get cells values from parsed file, normalized 
	 */
	@Override
	public String getValue(String attrName) throws IOException, InvalidXmlException {
		attrName = attrName.toLowerCase();

		// Tests get() for non-null, so a null stored through setValue is recomputed instead of
		// returned.
		if(elementCache.get(attrName)!=null) {
			return elementCache.get(attrName);
		}

		// A registered handler takes precedence over the raw attribute value.
		ElementHandler eh = elementHandlers.get(attrName);
		String attrValue;
		if(eh == null) {
			attrValue = getValueOfAttr(attrName);
		} else {
			attrValue = eh.getVal();
		}

		if(attrValue == null) {
			// A missing value becomes "" and is cached like any other result.
			attrValue = "";
		} else if(sfr.getDim(attrName).equals("-")||sfr.getDim(attrName).equals("various")||sfr.getDim(attrName).equals("")) {
			// values without a numerical dimension are kept as they are
		} else if(!vum.containsKey(attrName)) {
			// A numeric column with no unit mapping fails here and nothing is cached for it.
			throw new InvalidXmlException("Unable to determine units for numerical column: " + attrName);
		} else {
			// The unit string is read raw; a null result from Normalize.normalize turns the value
			// into "".
			String attrUnits = getValueOfAttr(vum.get(attrName));
			String attrDims = sfr.getDim(attrName);
			UnitValuePair res = Normalize.normalize(attrName, attrDims, attrValue, attrUnits);
			if (res == null) {
				attrValue = "";
			} else {
				attrValue = res.getValue().toString();
				// Records the normalized unit under the unit attribute's name, so a later getValue
				// of that name returns this unit instead of the raw one.
				elementCache.put(vum.get(attrName),res.getUnit());
			}
		}
		
		elementCache.put(attrName, attrValue);
		return attrValue;
	}

	/**
	 * setValue
	 *
	 * overrides the cached value and drops the cached raw value
	 */
	@Override
	public void setValue(String attrName, String value) {
		// The override is seen by getValue; dropping the raw entry makes getValueOfAttr fetch the
		// raw value again rather than return this override.
		elementCache.put(attrName.toLowerCase(), value);
		attrValueCache.remove(attrName.toLowerCase());
	}

	@Override
	public void setAttrValue(String attrName, String value) {
		// Does not clear elementCache, so a value already produced by getValue for this name keeps
		// being returned.
		attrValueCache.put(attrName.toLowerCase(), value);
	}


	/**
	 * referenceSet
	 * 
	 */
	@Override
	public Collection<Reference> referenceSet() throws IOException,
	InvalidXmlException {
		log.trace("Somebody called the BasicVOEventsParser referenceSet() stub");
		// Returns null rather than an empty collection, so callers must check for null.
		return null;
	}

	/**
	 * edgeSet
	 *
	 * not implemented here
	 */
	@Override
	public Collection<EdgeIngest> edgeSet(Connection conn, SpecFileReader sfr, int secondID) throws IOException,
	InvalidXmlException {
		log.trace("Somebody called the BasicVOEventsParser edgeSet() stub");
		// Also returns null, so callers must check for null.
		return null;
	}

	/**
	 * Clears only the three per-document maps; readers, handlers and the static unit map stay.
	 */
	public void reset() {
		elementCache.clear();
		attrValueCache.clear();
		coordMap.clear();

	}
	/**
	 * Clears the caches before parsing the given stream
	 * @param stream
	 */
	@Override
	public void parse(InputStream stream) throws IOException, InvalidXmlException {
		// Only the caches are reset; the stream is neither read nor closed.
		reset();
	}
	@Override
	public void parse(File file) throws IOException, InvalidXmlException {
		reset();
	}


	/**
	 * clears the caches and drops the handlers
	 */
	@Override
	public void destroy() {
		// After this, reset and getValue throw NullPointerException until basicInitialization
		// recreates the caches; initElementHandlers then rebuilds the handlers because the map is
		// null.
		reset();
		elementCache = null;
		attrValueCache = null;
		coordMap = null;
		elementHandlers = null;
	}



}
