/*
 * Loads a comma-separated specification table and answers lookups about attributes and event types
 * from it. A header row whose first cell is Parameter fixes the column positions, and the columns
 * between Dimensions and Source become the event types. A row starting with Full_Name supplies
 * readable names for those types. Every other row describes one attribute, whose cells under the
 * event columns mark it required (9) or optional (5) for that type. Attributes marked the same way
 * for every type go into general lists under the key 00, which isRequired and isOptional also
 * consult.
 */
package com.telrevia.heliokb.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpecFileReader {
	
	private String path = null;
	/**
	 * Shared result that getRequiredFor and getOptionalFor return for a type with no list; adding
	 * to it would change the result for every such type.
	 */
	private ArrayList<Attribute> emptyList = new ArrayList<Attribute>();
	
	private ArrayList<String> eventTypes = new ArrayList<String>();
	private ArrayList<String> columnNames = new ArrayList<String>();
	/**
	 * Keyed by the event column's header cell exactly as written in the file.
	 */
	private HashMap<String, String> abbrvToFullName = new HashMap<String, String>();
	/**
	 * Keyed by the full name with spaces, commas, hyphens, underscores and '|' removed, then
	 * lower-cased.
	 */
	private HashMap<String, String> fullNameToAbbrv = new HashMap<String, String>();
	private HashMap<String, String> attrToType = new HashMap<String, String>();
	private HashMap<String, String> attrToTrans = new HashMap<String, String>();
	private HashMap<String, String> attrToParamType = new HashMap<String, String>();
	private HashMap<String, String> attrToDim = new HashMap<String, String>();
	/**
	 * Keys are an upper-cased event type plus .required or .optional, with 00 for attributes that
	 * apply to every type; each list holds attributes in file order.
	 */
	private HashMap<String, ArrayList<Attribute>> attrs = new HashMap<String, ArrayList<Attribute>>();
	/**
	 * Maps a lower-cased attribute name to the event types it applies to; a general attribute maps
	 * to the eventTypes list object itself, any other to its own list of header cells in file
	 * case.
	 */
	private HashMap<String, ArrayList<String>> eventsDefinedFor = new HashMap<String, ArrayList<String>>();
	
	public static SpecFileReader getDefaultSFR() throws IOException{
		return Constants.getSpecFileReader();
	}
	
	public HashMap<String, ArrayList<String>> getEventsDefinedForFilterConfig(){
		return eventsDefinedFor;
	}
	
	public SpecFileReader(String path) throws IOException {
		this.path = path;
		readSpecFile(this.path);
	}
	
	public SpecFileReader(Reader r) throws IOException {
		readSpecFile(r);
	}
	
	public String getSpecFile() {
		return path;
	}
	
	public ArrayList<String> getEventTypes() {
		return eventTypes;
	}
	
	public ArrayList<String> getEventsDefinedFor(String attrName) {
		return eventsDefinedFor.get(attrName.toLowerCase());
	}
	
	public boolean inGeneralTable(String attrName) {
		// Compares counts, so it is also true for an attribute marked one by one for every type;
		// for an unknown name get returns null and size throws NullPointerException.
		return eventsDefinedFor.get(attrName.toLowerCase()).size() == eventTypes.size();
	}
	
	public Collection<String> getColumnNames() {
		return columnNames;
	}
	
	public String getAbbrvOf(String fullName) {
		// Normalizes the way the keys were built, so "Active Region", "active_region" and
		// "ActiveRegion" all find the same abbreviation.
		return fullNameToAbbrv.get(fullName.replaceAll("[ |,|\\-|_]","").toLowerCase());
	}
	
	public String getFullNameOf(String abbrvName) {
		// Exact key match on the header cell with no case folding, unlike the attribute lookups.
		return abbrvToFullName.get(abbrvName);
	}
	
	public String getTypeOf(String attrName) {
		String type = attrToType.get(attrName.toLowerCase());
		if(type == null)
			return "";
		return type;
	}
	
	public Map<String, String> getTypesMap() {
		return attrToType;
	}
	
	public String getVOTranslation(String attrName) {
		String trans = attrToTrans.get(attrName.toLowerCase());
		if(trans == null)
			return "";
		return trans;
	}
	
	public String getVOParamType(String attrName) {
		String param = attrToParamType.get(attrName.toLowerCase());
		if(param == null)
			return "";
		return param;
	}
	
	public String getDim(String attrName) {
		String dim = attrToDim.get(attrName.toLowerCase());
		if (dim == null)
			return "";
		return dim;
	}
	
	/**
	 * Searches the type's own required list first, then the general 00 list unless the type is
	 * itself 00, comparing names case-insensitively; ("frm_name", "ch") checks CH.required and
	 * then 00.required.
	 */
	public boolean isRequired(String attrName, String eventType) {
		for(Attribute attr : getRequiredFor(eventType))
			if(attr.getName().toLowerCase().equals(attrName.toLowerCase()))
				return true;
		if(eventType.equals("00"))
			return false;
		for(Attribute attr : getRequiredFor("00"))
			if(attr.getName().toLowerCase().equals(attrName.toLowerCase()))
				return true;
		return false;
	}
	
	/**
	 * Same two-step search as isRequired, over the optional lists.
	 */
	public boolean isOptional(String attrName, String eventType) {
		for(Attribute attr : getOptionalFor(eventType))
			if(attr.getName().toLowerCase().equals(attrName.toLowerCase()))
				return true;
		if(eventType.equals("00"))
			return false;
		for(Attribute attr : getOptionalFor("00"))
			if(attr.getName().toLowerCase().equals(attrName.toLowerCase()))
				return true;
		return false;
	}
	
	/**
	 * The type is upper-cased to match the keys built from the header, so "ch" and "CH" find the
	 * same list.
	 */
	public Collection<Attribute> getRequiredFor(String type) {
		if(attrs.get(type.toUpperCase()+".required") == null)
			return emptyList;
		return attrs.get(type.toUpperCase()+".required");
	}
	
	public Collection<Attribute> getOptionalFor(String type) {
		if(attrs.get(type.toUpperCase()+".optional") == null)
			return emptyList;
		return attrs.get(type.toUpperCase()+".optional");
	}
	
	public void readSpecFile(String fn) throws IOException {
		FileReader fr = new FileReader(fn);
		try {
			readSpecFile(fr);
		} finally {
			// Closes the file in finally, even when parsing throws.
			fr.close();
		}
	}
	
	public void readSpecFile(java.io.Reader r) throws IOException
	{	
		// Adds to the existing fields without clearing them; each constructor calls it once.
		int i;
		try
		{
			BufferedReader br = new BufferedReader(r);
			String ln = null;
			
			boolean foundStart = false;
			int eventListStart=0;
			int eventListEnd=0;
			int roIndex=0;
			int transIndex=0;
			int paramTypeIndex=0;
			int typeIndex=0;
			int dimIndex=0;
			while ( (ln = br.readLine() ) != null )
			{
				// This split drops trailing empty fields, so a row is skipped unless it has at
				// least 10 fields before its trailing blanks.
				String []cols = ln.split(",");
				if(cols.length < 10) 
					continue;
				// Splitting again with -1 keeps trailing empty fields, so the column indexes stay
				// aligned with the header.
				cols = ln.split(",", -1);
				// Rows before the header are ignored.
				if(!foundStart) {
					if(cols[0].equals("Parameter")) {
						foundStart = true;
						boolean foundColStart = false;
						
						// The general lists are created when the header is seen, so later
						// attribute rows can append to them.
						attrs.put("00.required", new ArrayList<Attribute>());
						attrs.put("00.optional", new ArrayList<Attribute>());
						for(i = 0; i < cols.length; i++) {
							columnNames.add(cols[i]);
							if(cols[i].equals("R/O")) {
								roIndex = i;
							} else if(cols[i].equals("VOTranslation")) {
								transIndex = i;
							} else if(cols[i].equals("VOParamType")) {
								paramTypeIndex = i;
							} else if(cols[i].equals("Dimensions")) {
								dimIndex=i;
							} else if(cols[i].equals("Type")) {
								typeIndex=i;
							}
							// After Dimensions, each header cell up to Source becomes an event
							// type with its own two lists; for Dimensions, AR, CH, Source,
							// eventListStart points at AR and eventListEnd at CH.
							if(!foundColStart){
								if(cols[i].equals("Dimensions")){
									foundColStart = true;
									eventListStart = i+1;
								}
							} else {
								if (cols[i].equals("Source")){
									eventListEnd = i-1;
									foundColStart = false;
								} else {
									eventTypes.add(cols[i].toUpperCase());
									attrs.put(cols[i].toUpperCase()+".required", new ArrayList<Attribute>());
									attrs.put(cols[i].toUpperCase()+".optional", new ArrayList<Attribute>());
								}
							}
						}
					}
				} else {
					if (cols[0].equals("Full_Name")) {
						// Group 2 takes all the letters left after the first capitalized word, so
						// only one space is inserted: "ActiveRegion" becomes "Active Region" but
						// "CoronalMassEjection" becomes "Coronal MassEjection".
						Pattern spc = Pattern.compile("([A-Z][a-z]+)([A-Za-z]*)");
						for (i = eventListStart; i<=eventListEnd; i++) {
							Matcher m = spc.matcher(cols[i]);
							StringBuffer sb = new StringBuffer();
							while (m.find()) {
								m.appendReplacement(sb, "$1 $2");
							}
							m.appendTail(sb);
							String fullName=sb.toString().trim();
							abbrvToFullName.put(columnNames.get(i), fullName);
							fullNameToAbbrv.put(fullName.replaceAll("[ |,|\\-|_]","").toLowerCase(), columnNames.get(i));
						}						
					} else {
						// A repeated attribute row overwrites these four values.
						attrToType.put(cols[0].toLowerCase(), cols[typeIndex]);
						attrToTrans.put(cols[0].toLowerCase(), cols[transIndex]);
						attrToParamType.put(cols[0].toLowerCase(), cols[paramTypeIndex]);
						attrToDim.put(cols[0].toLowerCase(), cols[dimIndex]);
						// A flag stays true only if every event cell is exactly 5, or exactly 9; a
						// blank cell clears both, and with no event columns both stay true, which
						// files the attribute as general optional.
						boolean genTableOpt = true, genTableReq = true;
						
						for(i = eventListStart; i<=eventListEnd; i++) {
							if(!cols[i].equals("5")) {
								genTableOpt = false;
							}
							
							if(!cols[i].equals("9")) {
								genTableReq = false;
							}
						}
						// General attributes are filed only under 00, not under each type, and
						// continue skips the per-type pass.
						if(genTableOpt) {
							ArrayList<Attribute> al = attrs.get("00.optional");
							al.add(new Attribute(cols[0], cols[typeIndex]));
							eventsDefinedFor.put(cols[0].toLowerCase(), eventTypes);
							continue;
						} else if(genTableReq) {
							ArrayList<Attribute> al = attrs.get("00.required");
							al.add(new Attribute(cols[0], cols[typeIndex]));
							eventsDefinedFor.put(cols[0].toLowerCase(), eventTypes);
							continue;
						}
						// A cell other than 5 or 9 leaves the attribute undefined for that type,
						// so a row with no 5 or 9 at all maps to an empty list.
						eventsDefinedFor.put(cols[0].toLowerCase(), new ArrayList<String>());
						ArrayList<String> forCur = eventsDefinedFor.get(cols[0].toLowerCase());
						
						for(i = eventListStart; i<=eventListEnd; i++) {
							if(cols[i].equals("9")) {
								ArrayList<Attribute> al = attrs.get(columnNames.get(i).toUpperCase()+".required");
								al.add(new Attribute(cols[0], cols[typeIndex]));
								forCur.add(columnNames.get(i));
							} else if(cols[i].equals("5")) {
								ArrayList<Attribute> al = attrs.get(columnNames.get(i).toUpperCase()+".optional");
								al.add(new Attribute(cols[0], cols[typeIndex]));
								forCur.add(columnNames.get(i));
							}
						}
					}
				}
			}
			// Closing the BufferedReader also closes the Reader it wraps.
			br.close();
			// Runs after parsing, so these four fixed types replace any value the file gave for
			// those names.
			addDerivedTypes();
		}
		catch(IOException ie)
		{
			// A read failure reaches the caller as a new IOException without the original message.
			throw new IOException();
		}
	}	
	
	private void addDerivedTypes() {
		attrToType.put("hpc_x", "float");
		attrToType.put("hpc_y", "float");
		attrToType.put("hpc_bbox", "string");
		attrToType.put("event_avg_rating", "float");
	}
	
	/**
	 * Prints sample lookups against the default reader from Constants, including the normalized
	 * full-name keys.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("rawr");
		SpecFileReader sfr = Constants.getSpecFileReader();
		String f = "Filament";
		System.out.println(sfr.fullNameToAbbrv.keySet());
		System.out.println(sfr.getTypeOf("event_description"));
		System.out.println(sfr.isRequired("frm_name", "ch"));
		System.out.println(sfr.isOptional("event_description", "ch"));
		System.out.println(sfr.getEventTypes());
		System.out.println(sfr.getEventsDefinedFor("SHARP_NOAA_ARS"));
		System.out.println(sfr.getEventsDefinedFor("AR_NOAANum"));
		System.out.println(sfr.getEventsDefinedFor("MagFluxUnit"));
		System.out.println(sfr.getDim("R_value"));
		System.out.println(sfr.getEventsDefinedFor("Max_Pressure"));
	}
}
