/*
 * Builds a lookup table from element names to handlers that each derive one field of a VOEvent
 * from the shared BasicVOEventsParser. Handlers read raw attribute text through bvp.getValueOfAttr
 * or bvp.getValue, or read coordinate arrays already stored in bvp.coordMap, then normalize,
 * split, compute or validate them. A value that is required but cannot be made ends in
 * InvalidXmlException. Handlers keep no state of their own and read the parser at the moment
 * getVal is called, so what they return depends on what the parser holds then.
 */
package com.telrevia.heliokb.ingest;

import com.telrevia.heliokb.util.Polygonifier;
import com.telrevia.heliokb.util.SolarCoordinate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keys are lowercase element names; an element without an entry here needs no more than a plain
 * lookup of its first occurrence.
 */
public class ElementHandlers extends HashMap<String,ElementHandler>{
	private static Logger log = LogManager.getLogger(ElementHandlers.class);
	/**
	 * Every anonymous handler below reads through this one parser, so they all see the same event.
	 */
	private final BasicVOEventsParser bvp;
	public ElementHandlers(BasicVOEventsParser bvp_in){
		//These explain how to get info from specific elements.
		//Really only necessary if something more complicated than
		//"Fetch the first thing by a given name" is needed.
		super();
		bvp = bvp_in;
		// Maps the many spellings of the two heliographic systems onto the SolarCoordinate
		// constants and returns any other system unchanged.
		put("event_coordsys", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				String ec = bvp.getValueOfAttr("event_coordsys");
				// matches needs the whole lowercased string to fit, and (.+) needs at least one
				// character before "carrington", so "heliographic carrington" gives HGC_TOPO while
				// "heliographiccarrington" is returned as given.
				if(ec.toLowerCase().matches("helio(.*?)graphic(.+)carrington")) return SolarCoordinate.HGC_TOPO;
				else if(ec.toLowerCase().matches("helio(.*?)graphic(.+)ston(.+)hurst")) return SolarCoordinate.HGS_TOPO;
				return ec;
			}
		});
		put("event_starttime", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				String startTime = bvp.getValueOfAttr("event_starttime");
				// Below version 2 the start time attribute holds a "start,end" pair, so "a,b"
				// yields "a"; a value with no comma or with more than one comma throws.
				if(BasicVOEventsParser.VOEVENT_VERSION<2){
					String[] time = startTime.split(",");
					if(time.length == 2) return time[0];
					throw new InvalidXmlException("Unable to read start time from XML");
				}
				return startTime;
			}
		});
		put("event_endtime", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				String endTime = bvp.getValueOfAttr("event_endtime");
				// Same pair format as the start time, but here the second half is kept, so "a,b"
				// yields "b".
				if(BasicVOEventsParser.VOEVENT_VERSION<2){
					String[] time = endTime.split(",");
					if(time.length == 2) return time[1];
					throw new InvalidXmlException("Unable to read end time from XML");
				}
				return endTime;
			}
		});
		put("event_type", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				/*
				 * Event type is read from the event_type element, or else from the concept,
				 * which is mapped to its two-letter abbreviation.
				 */ 
				String eventType = bvp.getValueOfAttr("event_type");
				// A value of at least two characters is cut to its first two and upper-cased, so
				// "ar" or "arx" both give "AR"; shorter values fall back to the concept.
				if(eventType.length()<2){
					eventType = null;
					String concept = bvp.getValueOfAttr("concept");
					// A concept shorter than two characters, or one with no abbreviation in
					// bvp.sfr, leaves the type unknown and throws.
					if(concept.length()<2){
						throw new InvalidXmlException("Unable to determine event type for this XML file");
					}
					eventType = bvp.sfr.getAbbrvOf(concept);
					if(eventType==null) throw new InvalidXmlException("Unable to determine event type for this XML file");
					return eventType;
				}
				return eventType.substring(0,2).toUpperCase();
			}
		});
		put("eventtype", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				// Always answers "0" and logs a warning rather than reading anything.
				log.warn("Tried to read EventType--this should never be read!  Returning 0.");
				return "0";
			}
		});
		put("event_clippedtemporal", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				String val = bvp.getValueOfAttr("event_clippedtemporal");
				// An absent or empty value counts as not given and yields null instead of an
				// error.
				if(val == null || val.equals("")){
					return null;
				}
				// Only these four lowercase words pass; the check is case-sensitive, so "Both"
				// throws.
				if(val.equals("beginning") || val.equals("ending") || val.equals("both") || val.equals("none")){
					return val;
				}else{
					throw new InvalidXmlException("Invalid value for event_clippedtemporal: "+val);
				}
			}
		});
		put("kb_archivid", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				/*
				 * No ivorn passed in the XML file?  Generating one from type, FRM name and current time.
				 */
				String givenIvorn = bvp.getValueOfAttr("kb_archivid");
				// Any value that starts with the ivo scheme is kept as given; anything else,
				// including null, leads to a generated identifier.
				if(givenIvorn!=null && givenIvorn.startsWith("ivo://")) return givenIvorn;
				log.warn("XML without a given ivorn--generating one.  Events should usually be given ivorns");
				try{
					String eventType = bvp.getValue("event_type");
					String frmName = bvp.getValue("frm_name");
					// The timestamp goes down to milliseconds, which keeps two ids made in the
					// same second apart.
					String date = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
					if(frmName == null) frmName = "";
					// Strips , ; : / { } [ ] ~ = from the FRM name, and the next line removes
					// every space from the whole id, so "My Team:v1" ends up as "MyTeamv1"; a null
					// name leaves two underscores side by side.
					String ivo = "ivo://helio-informatics.org/"+eventType+"_"+frmName.replaceAll("[,;:/\\{\\}\\[\\]~=]", "")+"_"+date;
					return ivo.replaceAll(" ","");
				}catch(IOException e){
					// An IOException from bvp.getValue keeps only its message once rewrapped as
					// InvalidXmlException.
					throw new InvalidXmlException(e.getMessage());
				}
			}
		});
		
		// Point handlers read a two-element array from coordMap and give null when the system is
		// missing; the joined form puts a space between the values, so {10.5, -3.0} gives "10.5
		// -3.0".
		put("hgs_coord", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGS");
				if(coords == null) return null;
				return coords[0]+" "+coords[1];
			}
		});
		// Gives index 0 alone, so {10.5, -3.0} yields "10.5"; the matching y handler gives index
		// 1.
		put("hgs_x", new ElementHandler(){
			public String getVal() throws IOException, InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGS");
				if(coords == null) return null;
				return new Double(coords[0]).toString();
			}
		});
		put("hgs_y", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGS");
				if(coords == null) return null;
				return new Double(coords[1]).toString();
			}
		});
		
		put("hgc_coord", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGC");
				if(coords == null) return null;
				return coords[0]+" "+coords[1];
			}
		});
		put("hgc_x", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGC");
				if(coords == null) return null;
				return new Double(coords[0]).toString();
			}
		});
		put("hgc_y", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGC");
				if(coords == null) return null;
				return new Double(coords[1]).toString();
			}
		});
		
		put("hpc_coord", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HPC");
				if(coords == null) return null;
				return coords[0]+" "+coords[1];
			}
		});
		put("hpc_x", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HPC");
				if(coords == null) return null;
				return new Double(coords[0]).toString();
			}
		});
		put("hpc_y", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HPC");
				if(coords == null) return null;
				return new Double(coords[1]).toString();
			}
		});
		
		put("hrc_coord", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HRC");
				if(coords == null) return null;
				return coords[0]+" "+coords[1];
			}
		});
		// For the HRC system, index 0 is returned as r and index 1 as a.
		put("hrc_r", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HRC");
				if(coords == null) return null;
				return new Double(coords[0]).toString();
			}
		});
		put("hrc_a", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HRC");
				if(coords == null) return null;
				return new Double(coords[1]).toString();
			}
		});
		
		// Region handlers pass the flat array from coordMap to Polygonifier.polygonify with 2 and,
		// unlike the point handlers, give an empty string rather than null when it is missing.
		put("hpc_bbox", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HPC_BBOX");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hrc_bbox", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HRC_BBOX");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hgs_bbox", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGS_BBOX");
				if(coords == null) return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hgc_bbox", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGC_BBOX");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hpc_boundcc", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HPC_BOUNDCC");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hrc_boundcc", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HRC_BOUNDCC");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hgc_boundcc", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGC_BOUNDCC");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hgs_boundcc", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGS_BOUNDCC");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hpc_skeletoncc", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HPC_SKELETONCC");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hrc_skeletoncc", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HRC_SKELETONCC");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hgc_skeletoncc", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGC_SKELETONCC");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		put("hgs_skeletoncc", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				double[] coords = bvp.coordMap.get("HGS_SKELETONCC");
				if(coords== null)return "";
				return Polygonifier.polygonify(2, coords);
			}
		});
		
		// Lower-left edge on the first axis is center minus half the size: boundbox_c1 100 and
		// boundbox_s1 40 give "80.0".
		put("boundbox_c1ll", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				try{
					double center1 = Double.parseDouble(bvp.getValueOfAttr("boundbox_c1"));
					double size1 = Double.parseDouble(bvp.getValueOfAttr("boundbox_s1"));
					// A negative size throws, while zero is accepted and returns the center
					// itself.
					if(size1<0){
						log.error("Bound box size (width, height) must be positive values");
						throw new InvalidXmlException("Bound box size (width, height) must be positive values");
					}
					return new Double(center1 - 0.5*size1).toString(); 
				}catch(NumberFormatException e){
					log.error("Could not parse bounding box coordinates");
					return "";
				}
			}
		});
		// Upper-right edge is center plus half the size, so the same 100 and 40 give "120.0".
		put("boundbox_c1ur", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				try{
					double center1 = Double.parseDouble(bvp.getValueOfAttr("boundbox_c1"));
					double size1 = Double.parseDouble(bvp.getValueOfAttr("boundbox_s1"));
					if(size1<0){
						log.error("Bound box size (width, height) must be positive values");
						throw new InvalidXmlException("Bound box size (width, height) must be positive values");
					}
					return new Double(center1 + 0.5*size1).toString();
				}catch(NumberFormatException e){
					log.error("Could not parse bounding box coordinates");
					return "";
				}
			}
		});
		// Same rule as the first-axis handlers, applied to boundbox_c2 and boundbox_s2.
		put("boundbox_c2ll", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				try{
					double center2 = Double.parseDouble(bvp.getValueOfAttr("boundbox_c2"));
					double size2 = Double.parseDouble(bvp.getValueOfAttr("boundbox_s2"));
					if(size2<0){
						log.error("Bound box size (width, height) must be positive values");
						throw new InvalidXmlException("Bound box size (width, height) must be positive values");
					}
					return new Double(center2 - 0.5*size2).toString();
				}catch(NumberFormatException e){
					log.error("Could not parse bounding box coordinates");
					return "";
				}
			}
		});
		put("boundbox_c2ur", new ElementHandler(){
			public String getVal() throws InvalidXmlException{
				try{
					double center2 = Double.parseDouble(bvp.getValueOfAttr("boundbox_c2"));
					double size2 = Double.parseDouble(bvp.getValueOfAttr("boundbox_s2"));
					if(size2<0){
						log.error("Bound box size (width, height) must be positive values");
						throw new InvalidXmlException("Bound box size (width, height) must be positive values");
					}
					return new Double(center2 + 0.5*size2).toString();
				}catch(NumberFormatException e){
					log.error("Could not parse bounding box coordinates");
					return "";
				}
			}
		});
	}
}
