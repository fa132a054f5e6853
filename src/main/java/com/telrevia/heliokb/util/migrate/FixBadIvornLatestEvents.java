/*
 * Repairs SSW Latest Events VOEvents whose ivorns do not follow the FL_SSWLatestEvents naming, and
 * prunes duplicate or broken revisions of events in the database. main first runs
 * doRejectedRevisions, which reads upload files from SRCDIR, finds or builds the right ivorn,
 * applies the remap table, writes rewritten XML to DESTDIR and writes a shell script that removes
 * the originals. It then runs checkDupXmlsByMovieurl, which flags events whose XML matches another
 * event with the same movie url and deletes test events. The other instance methods share one
 * connection and statement opened by the constructor. backOutOfChain queues two kinds of SQL: flag
 * the active revision as test, then reactivate the revision below it. checkDuplicateXmls and
 * goFromDbSteals run the flags, delete test events, and only then run the reactivations.
 */
package com.telrevia.heliokb.util.migrate;

import com.telrevia.GenUtil;
import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.Reference;
import com.telrevia.heliokb.ingest.VOEventsParser;
import com.telrevia.heliokb.ingest.VOEventsParserDOM;
import com.telrevia.heliokb.util.Attribute;
import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.FlexibleDateParser;
import com.telrevia.heliokb.util.SpecFileReader;
import com.telrevia.heliokb.util.exec.CleanupUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Rewrites SSW Latest Events VOEvents that carry bad ivorns, and cleans up
 * duplicate or broken revisions of those events in the database.
 */
public class FixBadIvornLatestEvents {

	//these dirs need to exist, or must be changed to something that is a writable dir
	public static final String DESTDIR = "/Users/archivist/LatestEventsFixed/";
	/**
	 * Only files whose names start with FL or Reserved and end in .xml or xml_ingested are read
	 * from here.
	 */
	public static final String SRCDIR = "/sanhome/archivist/FailedUploads/";
	public static final String ERRFLAG = "owned by owner_user; reviser_user not allowed to revise it";
	/**
	 * Overwritten on each run that rewrites at least one file, then marked executable.
	 */
	public static final String DELETE_REVISION_SCRIPT = "/sanhome/archivist/DeleteRewrittenFixBadIvornScript";

	/**
	 * The constructor opens the shared connection before any step runs. A failure in the duplicate
	 * check is printed instead of thrown.
	 */
	public static void main(String[] args) throws SQLException, IOException, IllegalArgumentException, InvalidXmlException, ParserConfigurationException {
		FixBadIvornLatestEvents fixer = new FixBadIvornLatestEvents();
		
		doRejectedRevisions();
		
		try{
			fixer.checkDupXmlsByMovieurl();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Maps the first column of each remap row to the second, both full ivorns. A repeated key
	 * keeps the last row read. Opens and closes its own connection.
	 */
	public static Map<String, String> getRenameMap() throws IOException, SQLException{

		Connection c = Constants.initializeDBConnection();
		Statement stmt = c.createStatement();
		HashMap<String, String> map = new HashMap<String, String>();

		ResultSet rs = stmt.executeQuery("select * from sswle_ivorn_remaps");
		while(rs.next()){
			map.put(rs.getString(1), rs.getString(2));
		}
		rs.close();

		stmt.close();
		c.close();
		return map;

	}

	/**
	 * Filled by analyzeRevChain when an ivorn's two newest revisions are equal after condensing.
	 * Read by checkDuplicateXmls.
	 */
	private List<String> ivornsToPolish = new ArrayList<String>();

	SpecFileReader sfr;

	private Connection conn ;
	/**
	 * Shared by most instance methods. Under JDBC a new query on a Statement closes its previous
	 * ResultSet, so each result is read fully before the next query on it.
	 */
	private Statement her ;
	
	/**
	 * Uses its own connection, and a local statement that shadows the field. Queues back-outs
	 * without rewriting files, and runs each queued update on its own, so a failed statement is
	 * printed with its SQL and the rest still run.
	 */
	public void checkDuplicateXmls() throws SQLException, IOException, IllegalArgumentException, InvalidXmlException, ParserConfigurationException{
		String ivornQ = "select distinct kb_archivid from voevents_general" +
				" where kb_archivist = 'archivist' and frm_name = 'SSW Latest Events'";

		Connection dupConn = Constants.initializeDBConnection();
		Statement her  = dupConn.createStatement();

		List<String> ivorns = new ArrayList<String>();
		ResultSet rs = her.executeQuery(ivornQ);
		while(rs.next()){
			ivorns.add(rs.getString(1));
		}
		rs.close();

		for(String ivo: ivorns) analyzeRevChain(ivo,her);
		for(String i: ivornsToPolish) backOutOfChain(i,false);
		
		System.out.println("number to run = " + testUpdates.size() + "  " + reactivateUpdates.size());
		
		for(String u: testUpdates){


			try{
				her.executeUpdate(u);
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("BAD QUERY: " + u);
			}
		}
		
		
		// Runs between the test-flag batch and the reactivation batch, so the previous revisions
		// are reactivated only after the flagged ones are gone.
		CleanupUtils.deleteMostTestEvents();

		for(String u: reactivateUpdates) {

			try{
				her.executeUpdate(u);
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("BAD QUERY: " + u);
			}

		}
		
		her.close();
		dupConn.close();
	}

	/**
	 * Collects the gs_movieurl and xml of each recent SSW Latest Events entry, looks for other events with the same gs_movieurl,
	 * and marks an event as test if its xml matches another one apart from ivorn and archive date, then deletes test events.
	 * Prints most of the operations taken.
	 * 
	 * @throws Exception
	 */
	private void checkDupXmlsByMovieurl() throws Exception {

		// Limited to entries archived after a fixed cutoff. Comparisons below are against any row
		// with the same movie url.
		String q1 = "select * from voevents_general where kb_archivist = 'archivist' and frm_name = 'SSW Latest Events' and kb_archivdate > '2016-01-19'";

		//event id to gs_movieurl and to xml

		TreeMap<Integer, String> idsGsmu = new TreeMap<Integer, String>();
		TreeMap<Integer, String> idsXmls = new TreeMap<Integer, String>();

		ResultSet rs = her.executeQuery(q1);
		while(rs.next()){
			String gsmu = rs.getString("gs_movieurl");
			// Rows without a movie url are never compared.
			if(gsmu == null || gsmu.length() == 0){
				System.out.println("skipping null/blank gs_movieurl: " + rs.getInt("event_id"));
				continue;
			}
			
			// Keyed by event_id, so ids are visited in ascending order.
			idsGsmu.put(rs.getInt("event_id"),rs.getString("gs_movieurl"));
			idsXmls.put(rs.getInt("event_id"),rs.getString("xml_source"));
		}
		rs.close();

		//find dups

		TreeSet<Integer> idsWipe = new TreeSet<Integer>();
		PreparedStatement dupQ = conn.prepareStatement("select * from voevents_general where gs_movieurl = ? and event_id != ?");
		for(Integer id: idsGsmu.keySet()){
			String xml = idsXmls.get(id);
			dupQ.setString(1, idsGsmu.get(id));
			dupQ.setInt(2, id);

			rs = dupQ.executeQuery();

			boolean foundMatch = false;
			while(rs.next()){
				String xmlC = rs.getString("xml_source");

				if(equalExceptIvorn(xml,xmlC)){
					System.out.println("\nmarking " + id + " and " + rs.getInt("event_id") + " as duplicates\n");
					foundMatch = true;
					// Only one side of a matched pair is flagged. If ids 5 and 9 match, 5 is added
					// at its turn, and at 9 the partner 5 is already in the set, so 9 stays.
					if(!idsWipe.contains(rs.getInt("event_id"))) idsWipe.add(id);
				}
			}

			if(!foundMatch){
				System.out.println("NO MATCH for " + id);
			}

		}

		dupQ.close();
		System.out.println("would wipe " + idsWipe.size() + " out of " + idsGsmu.size() + " total");

		// Each chosen id is flagged as test before the cleanup call removes test events.
		for(Integer id: idsWipe) her.executeUpdate("update voevents_general set event_testflag = 't' where event_id = " + id);
		CleanupUtils.deleteMostTestEvents();
	}

	/**
	 * Parses both XMLs and compares every required and optional attribute of the FL spec group,
	 * then of the 00 group, by exact string equality. kb_archivdate and kb_archivid are skipped in
	 * any letter case. Returns false at the first difference and true if none is found.
	 */
	public boolean equalExceptIvorn(String xml1, String xml2) throws Exception{

		List<String> attrIgnoreLowerCase = new ArrayList<String>();
		attrIgnoreLowerCase.add("kb_archivdate");
		attrIgnoreLowerCase.add("kb_archivid");

		VOEventsParser p1 = new VOEventsParserDOM();
		VOEventsParser p2 = new VOEventsParserDOM();

		p1.parse(xml1);
		p2.parse(xml2);

		// The spec reader is loaded on first use and reused by later comparisons on this instance.
		if(sfr == null) sfr = SpecFileReader.getDefaultSFR();

		for(Attribute a: sfr.getRequiredFor("FL")){
			String attrName = a.getName();

			if(attrIgnoreLowerCase.contains(attrName.toLowerCase())){
				System.out.println("skipping ivorn or archivdate");
				continue;
			}

			System.out.println("comparing " + attrName);

			String v1 = p1.getValue(attrName);
			String v2 = p2.getValue(attrName);

			if(!v1.equals(v2)){
				System.out.println("rejecting because " + v1 + " != " + v2);
				return false;
			}
		}

		for(Attribute a: sfr.getOptionalFor("FL")){
			String attrName = a.getName();
			if(attrIgnoreLowerCase.contains(attrName.toLowerCase())){
				System.out.println("skipping ivorn or archivdate");
				continue;
			}
			System.out.println("comparing " + attrName);

			String v1 = p1.getValue(attrName);
			String v2 = p2.getValue(attrName);
			if(!v1.equals(v2)){
				System.out.println("rejecting because " + v1 + " != " + v2);
				return false;
			}
		}

		// The same check is repeated for the 00 group's required and then optional attributes.
		for(Attribute a: sfr.getRequiredFor("00")){
			String attrName = a.getName();
			if(attrIgnoreLowerCase.contains(attrName.toLowerCase())){
				System.out.println("skipping ivorn or archivdate");
				continue;
			}			
			System.out.println("comparing " + attrName);

			String v1 = p1.getValue(attrName);
			String v2 = p2.getValue(attrName);
			if(!v1.equals(v2)){
				System.out.println("rejecting because " + v1 + " != " + v2);
				return false;
			}
		}

		for(Attribute a: sfr.getOptionalFor("00")){
			String attrName = a.getName();
			if(attrIgnoreLowerCase.contains(attrName.toLowerCase())){
				System.out.println("skipping ivorn or archivdate");
				continue;
			}			
			System.out.println("comparing " + attrName);

			String v1 = p1.getValue(attrName);
			String v2 = p2.getValue(attrName);
			if(!v1.equals(v2)){
				System.out.println("rejecting because " + v1 + " != " + v2);
				return false;
			}
		}

		return true;
	}


	/**
	 * Prints each revision newest first with archive date, start time, coordinates and image url.
	 * It uses the shared statement, so it must not run while another result from it is still being
	 * read.
	 */
	public void printRevChain(String ivo) throws SQLException{
		
		String q = "select * from voevents_general where kb_archivid = '" + ivo + "' order by revision desc";

		ResultSet rs = her.executeQuery(q);
		while(rs.next()){
			String output = rs.getString("kb_archivdate") + " --- " + rs.getString("event_starttime") + " --- " + "("
			            + rs.getDouble("event_coord1") + ", " + rs.getDouble("event_coord2") + ")"+
			            " --- " + rs.getString("gs_imageurl");	          

			System.out.println(output);
		}
		rs.close();
		
		
	}


	/**
	 * Walks revisions newest first and records each condensed XML. A repeat of any earlier one is
	 * a duplicate, but the ivorn is queued only when the repeat is the second row. Revisions 3,2,1
	 * with 3 equal to 2 are queued; 3 equal to 1 with 2 different is only reported.
	 */
	private void analyzeRevChain(String ivo, Statement statement) throws SQLException {

		String q = "select * from voevents_general where kb_archivid = '" + ivo + "' order by revision desc";

		ResultSet rs = statement.executeQuery(q);
		TreeSet<String> xmls = new TreeSet<String>();

		boolean foundDup = false;
		while(rs.next()){

			rs.getInt("revision");

			String condense = condenseXmlSource(rs); 
			if(xmls.contains(condense)){
				if(xmls.size() == 1){
					System.out.println("duplicate immediately!");
					ivornsToPolish.add(ivo);
				}
				System.out.println("duplicate for " + ivo);
				foundDup = true;
			}
			xmls.add(condense);
		}

		if(!foundDup) System.out.println("no dups for " + ivo);

	}

	/**
	 * Splits on newlines, trims each line and joins the pieces, so XMLs that differ only in
	 * indentation or line breaks condense to the same string: "<a>\n  <b/>\n</a>" becomes
	 * "<a><b/></a>".
	 */
	private String condenseXmlSource(ResultSet rs) throws SQLException {
		String xmlRaw = rs.getString("xml_source");
		String [] parts = xmlRaw.split("\\\n");

		String condense = "";
		for(String p: parts) condense += p.trim();

		return condense;

	}

	/**
	 * Each candidate file is parsed and, unless it already has a good ivorn, rewritten under a new
	 * name. The ivorn comes from an existing matching database row, or else is generated from the
	 * start time, and is then passed through the remap table. Names of rewritten files are
	 * collected into a removal script.
	 */
	public static void doRejectedRevisions() throws IOException, SQLException {
		// Pattern of the generated ivorn suffix: eight date digits, an underscore, six time
		// digits.
		DateFormat ivornF = new SimpleDateFormat("yyyyMMdd_HHmmss");

		Map<String, String> renameMap = getRenameMap();


		TreeSet<String> filenamesDelete = new TreeSet<String>();
		Connection c = null;
		PreparedStatement findIvo = null;
		try{
			VOEventsParser vp = new VOEventsParserDOM();

			// If SRCDIR cannot be listed, listFiles returns null and the loop throws into the
			// outer catch, which prints it.
			File[] all = new File(SRCDIR).listFiles();


			// A target ivorn goes into the second set when a later file maps to it again. Both
			// sets only feed the printed totals.
			TreeSet<String> ivornsOneUse = new TreeSet<String>();
			TreeSet<String> ivornsTwoUse = new TreeSet<String>();

			c = Constants.initializeDBConnection();
			// Matches an active SSW Latest Events row on exact coordinates and start time. The
			// first row found supplies the ivorn.
			findIvo = c.prepareStatement("select kb_archivid from voevents_general where frm_name = 'SSW Latest Events' and active = 'true' and "
					+ "event_coord1 = ? and event_coord2 = ? and event_starttime = ?");

			//search for SSW LE labeled files
			for(File voeF: all){

				String name = voeF.getName();
				if(!(name.endsWith(".xml") || name.endsWith("xml_ingested")) ){
					continue;
				}
				if(!(name.startsWith("FL") || name.startsWith("Reserved"))){
					continue;
				}

				//found a file that needs to be checked for an SSW LE ivorn
				String allXml = "";
				try{
					// The raw text is kept, one newline per line, for the string rewrite below.
					// The parser reads the same file separately.
					BufferedReader read = new BufferedReader(new FileReader(voeF));
					while(true){
						String line = read.readLine();
						if(line==null){
							break;
						}
						allXml += line + "\n";
					}
					read.close();

					vp.parse(voeF);
					if(!vp.getValue("FRM_Name").equals("SSW Latest Events")){
						// not an SSW file
					}else{
						System.out.println("found a SSW: " + voeF.getAbsolutePath());

						// Files already carrying an FL_SSWLatest ivorn are left alone unless their
						// name ends in xml_ingested.
						if(vp.getValue("KB_Archivid").contains("FL_SSWLatest") && !name.endsWith("xml_ingested")){//has good filename and ivorn

							System.out.println("file " + voeF.getAbsolutePath() + " has SSWLE frm ");
							continue;
						}else{
							System.out.println("found SSW poser: " + voeF.getAbsolutePath() + " with ivorn in file " + vp.getValue("KB_Archivid"));	

							String realIvorn = null;
							String newIvornShorn = null;
							boolean needJobidCheck = false;
							boolean jobidPoss = true;
							//check if there is already an ivorn corresponding to this content...
							System.out.println("Looking for SSWLE existing ivorn with event_coord1 = " + vp.getValue("event_coord1")
									+ " and event_coord2 = " + vp.getValue("event_coord2")
									+ " and event_starttime = '" + vp.getValue("event_starttime") + "'");

							try{
								// Types.OTHER leaves converting the parsed strings to the column
								// types to the driver and database.
								findIvo.setObject(1, vp.getValue("event_coord1"), Types.OTHER);
								findIvo.setObject(2, vp.getValue("event_coord2"), Types.OTHER);
								findIvo.setObject(3, vp.getValue("event_starttime"), Types.OTHER);
								ResultSet rs = findIvo.executeQuery();
								if(rs.next()){
									System.out.println("found ivorn in DB to use: " + rs.getString(1));
									realIvorn = rs.getString(1);
									// The short form is the ivorn without its prefix and becomes
									// the start of the new filename.
									newIvornShorn = realIvorn.replace("ivo://helio-informatics.org/", "");
								}
							}catch(Exception e){}; // lookup failures are ignored; a new ivorn is generated below

							if(realIvorn == null){
								/////////////////////
								// FORM IVORN FROM XML CONTENT
								/////////////////////

								Date startTimeDate = FlexibleDateParser.parse( vp.getValue("event_starttime"));
								// For example FL_SSWLatestEvents_ followed by the formatted start
								// time: eight digits, underscore, six digits.
								newIvornShorn =  "FL_SSWLatestEvents_" + ivornF.format(startTimeDate);
								needJobidCheck = true;			
								System.out.println("generated new ivorn " + newIvornShorn + "; considering if close enough to jobid to use it");

								for(Reference r: vp.referenceSet()){
									if(r. getName().equalsIgnoreCase("SDO/AIA Movies")){
										String temp = r.getValue();
										try{
											if(temp.contains("ssw_service_") && temp.contains("www")){
												String jobid = temp.substring(temp.indexOf("ssw_service"), temp.indexOf("/www"));
												System.out.println("got jobid for event: " + jobid);

												SSWRequestStruct req = GenUtil.parseRequestContents(jobid);

												long startTimeDelt = Math.abs(req.datesAsDates.start.getTime() - startTimeDate.getTime());
												System.out.println("comparing event time and cutout time for " + jobid  + " :  event starts " + startTimeDate + 
														"; cutout/movie at " + req.datesAsDates.start);

												// The threshold is one hour in milliseconds. An
												// event at 10:00 with a cutout at 10:40 differs by
												// 2,400,000 and passes.
												if(startTimeDelt <  3600000L){//one hour
													System.out.println("times close enough for rewrite attempt");
													jobidPoss = true;
												}else{
													System.out.println("should reject rewrite as times look off BUT passing it for now.  ");
													continue;
												}
											}
										}catch(Exception e){
											System.out.println("barf on event, passing: " + e.getMessage());
										}

									}
								}
								System.out.println("new ivorn from file data: " + newIvornShorn);
								realIvorn = "ivo://helio-informatics.org/" + newIvornShorn;
							}

							//rename map
							if(renameMap.containsKey(realIvorn)){
								System.out.println("got rename hit for " + realIvorn + " -> " + renameMap.get(realIvorn));
								realIvorn = renameMap.get(realIvorn);
								newIvornShorn = realIvorn.replace("ivo://helio-informatics.org/", "");
							}


							if(needJobidCheck && !jobidPoss){
								continue;
							}
							/////////////////////
							// UNIQIFY FILENAME HERE
							/////////////////////
							String filenameUniqify = vp.getValue("KB_ArchivDate").replace(":","").replace("T","_");



							// Checked before adding, so the second file with the same target ivorn
							// lands in the second set.
							if(ivornsOneUse.contains(realIvorn))ivornsTwoUse.add(realIvorn);
							ivornsOneUse.add(realIvorn);

							String newFilename = DESTDIR + newIvornShorn + "_" + filenameUniqify + ".xml";
							System.out.println("\n**Replacing " + vp.getValue("KB_Archivid") + " with " + realIvorn + "**\n");

							// replaceAll takes the old ivorn as a regular expression and swaps
							// every occurrence in the text.
							String newXml = allXml.replaceAll(vp.getValue("KB_Archivid"), realIvorn );

							//placeholder ivorn text is replaced wholesale
							newXml = newXml.replaceAll("Reserved for KB archivist: KB entry id", realIvorn);



							//strip placeholder params
							newXml = newXml.replaceAll("<Param name=\"BOUND_CHAINCODE\" value=\"-\"/>", "");
							newXml = newXml.replaceAll("<Param name=\"SKEL_CHAINCODE\" value=\"-\"/>", "");
							newXml = newXml.replaceAll("<Param name=\"EVENT_TESTFLAG\" value=\"-\"/>", "");
							
							
							
							// The name combines the short ivorn and the archive date, so two files
							// for one ivorn overwrite each other only when their archive dates are
							// equal.
							BufferedWriter write = new BufferedWriter(new FileWriter(newFilename));
							write.write(newXml+"\n");
							write.close();

							System.out.println("Did a rewrite for event with orig filename: " + voeF.getName());

							// Only the bare name is stored, so the generated rm lines work
							// relative to the directory the script is run from.
							filenamesDelete.add(voeF.getName());

						}



					}

				}catch(Exception e){
					// A failure on one file is printed and the scan goes on to the next file.
					e.printStackTrace();
				}
			}


			System.out.println("total moved unique: " + ivornsOneUse.size());
			System.out.println("total moved duplicate: " + ivornsTwoUse.size());

			// Closed again in the finally block. Under JDBC, closing an already closed statement
			// or connection has no effect.
			findIvo.close();
			c.close();

			//write delete script
			if(filenamesDelete.size() > 0){
				BufferedWriter bw = new BufferedWriter(new FileWriter(DELETE_REVISION_SCRIPT));
				for(String fn: filenamesDelete){
					bw.write("rm " + fn + "\n");
					// Also removes the companion .error.txt file for each rewritten upload.
					bw.write("rm " + fn.replace(".xml", ".error.txt") + "\n" );
				}
				bw.close();

				// The chmod process is started but not waited on.
				Runtime.getRuntime().exec("chmod 755 " + DELETE_REVISION_SCRIPT);

				System.out.println("run as right user/mult places (webhost.example source, /sanhome/archivist/ holding dir:");
				System.out.println("maybe edit script down a bit, keep last month, etc");
				System.out.println(DELETE_REVISION_SCRIPT);	
			}


		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(findIvo != null) findIvo.close();
			if(c != null) c.close();
		}

	}



	/**
	 * Opens the connection and statement used by most instance methods. Construction fails if the
	 * connection cannot be made.
	 */
	public FixBadIvornLatestEvents() throws SQLException, IOException{
		conn = Constants.initializeDBConnection();
		her = conn.createStatement();
	}


	/**
	 * Filled only by backOutOfChain. They are not cleared after being run, so a second run on the
	 * same instance repeats the earlier entries.
	 */
	private List<String> testUpdates = new ArrayList<String>();
	private List<String> reactivateUpdates = new ArrayList<String>();
	
	/**
	 * Targets SSW Latest Events ivorns matching neither FL_SSWLatestEvents nor autogen. It prints
	 * reactivation SQL for each chain's newest revision, then backs each chain out with rewriting
	 * on, writing corrected XML of its active revision. The queued updates then run in the same
	 * order as in checkDuplicateXmls.
	 */
	public void goFromDbSteals() throws IllegalArgumentException, SQLException, IOException, InvalidXmlException, ParserConfigurationException{


		String findQ = "select kb_archivid from voevents_general where kb_archivid not ilike '%FL_SSWLatestEvents%' and kb_archivid not ilike '%autogen%'" +
				"and frm_name = 'SSW Latest Events'";

		TreeSet<String> ivorns = new TreeSet<String>();
		ResultSet rs = her.executeQuery(findQ);
		while(rs.next()){
			ivorns.add(rs.getString(1));
		}
		rs.close();

		System.out.println(ivorns.size() + " total ivorns");



		//get end of chains//////////////////////////////////////////////////////

		for(String ivorn: ivorns)printReactivateEnd(ivorn);

		

		//get last good before wipeout ///////////////////////////////////////////////////////////


		for(String ivorn: ivorns){
			backOutOfChain(ivorn,true);
		}
		
		
		for(String u: testUpdates){

			try{
				her.executeUpdate(u);
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("BAD QUERY: " + u);
			}
		}

		CleanupUtils.deleteMostTestEvents();

		for(String u: reactivateUpdates) {

			try{
				her.executeUpdate(u);
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("BAD QUERY: " + u);
			}

		}
	}

	/**
	 * Only prints the SQL. With no rows for the ivorn, max gives NULL, which getInt reads as 0, so
	 * the printed revision is 0.
	 */
	private void printReactivateEnd(String ivorn) throws SQLException {

		ResultSet rs = her.executeQuery("select max(revision) from voevents_general where kb_archivid = '" + ivorn + "'");
		if(rs.next()){
			int rev = rs.getInt(1);
			System.out.println("update voevents_general set active = true where kb_archivid = '"+ivorn+"' and revision = " + rev +";");
		}
		rs.close();		
		

	}

	/**
	 * Returns without writing unless the event is SSW Latest Events and its ivorn lacks
	 * FL_SSWLatest. The ivorn always comes from the start time here, with no database lookup,
	 * remap or jobid check. The file is named and cleaned as in doRejectedRevisions.
	 */
	public void checkRewriteEvent(String xml_string) throws IllegalArgumentException, IOException, InvalidXmlException, ParserConfigurationException {

		
		DateFormat ivornF = new SimpleDateFormat("yyyyMMdd_HHmmss");
		byte[] xmlBytes = xml_string.getBytes();

		ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);

		VOEventsParser vp = new VOEventsParserDOM();

		vp.parse(bis);

		if(!vp.getValue("FRM_Name").equals("SSW Latest Events")){
			return;
		}

		if(vp.getValue("KB_Archivid").contains("FL_SSWLatest")){
			return;
		}

		System.out.println("found SSW poser: " + vp.getValue("kb_archivid"));


		String newIvornShorn = "FL_SSWLatestEvents_" + ivornF.format(FlexibleDateParser.parse(vp.getValue("event_starttime")));
		System.out.println("new ivorn: " + newIvornShorn);

		String realIvorn = "ivo://helio-informatics.org/" + newIvornShorn;

		String filenameUniqify = vp.getValue("KB_ArchivDate").replace(":","").replace("T","_");
		String newFilename = DESTDIR + newIvornShorn + "_" + filenameUniqify + ".xml";

		System.out.println("\n**Replacing " + vp.getValue("KB_Archivid") + " with " + realIvorn + "**\n");

		String newXml = xml_string.replaceAll(vp.getValue("KB_Archivid"), realIvorn );

		//placeholder ivorn text is replaced wholesale
		newXml = newXml.replaceAll("Reserved for KB archivist: KB entry id", realIvorn);
		
		//strip placeholder params
		newXml = newXml.replaceAll("<Param name=\"BOUND_CHAINCODE\" value=\"-\"/>", "");
		newXml = newXml.replaceAll("<Param name=\"SKEL_CHAINCODE\" value=\"-\"/>", "");
		newXml = newXml.replaceAll("<Param name=\"EVENT_TESTFLAG\" value=\"-\"/>", "");

		BufferedWriter write = new BufferedWriter(new FileWriter(newFilename));
		write.write(newXml+"\n");
		write.close();

	}

	/**
	 * Queues a test-flag for the active revision and a reactivation of the one below it: active
	 * revision 4 queues flagging 4 and reactivating 3. With no active row, activeR stays -1, so
	 * the SQL names revisions -1 and -2. Only the first active row is used.
	 */
	public void backOutOfChain(String oldIvorn, boolean rewriteEvent) throws SQLException, IllegalArgumentException, IOException, InvalidXmlException, ParserConfigurationException {

				
		String q = "select revision, xml_source from voevents_general where kb_archivid = '" + oldIvorn + "' and active = true";
		ResultSet rs = her.executeQuery(q);
		
		int activeR = -1;
		if(rs.next()){
			activeR = rs.getInt(1);
			
			// checkRewriteEvent does not use the shared statement, so this result set stays open
			// while it runs.
			if(rewriteEvent)checkRewriteEvent(rs.getString(2));
		}
		rs.close();

		String wipeoutQ = "update voevents_general set kb_archivist = 'archivist', event_testflag = true where kb_archivid = '"+oldIvorn+"' and revision = " + activeR + ";";
		String reactivateQ = "update voevents_general set active = true where kb_archivid = '"+oldIvorn+"' and revision = " + (activeR - 1) +";";
		
		testUpdates.add(wipeoutQ);
		reactivateUpdates.add(reactivateQ);
		
	}

	/**
	 * For each SWPC flare ivorn starting after a cutoff, checks whether its highest revision is
	 * inactive and builds SQL to activate it. That SQL is printed, not executed.
	 */
	public void fixInactiveSWPC() throws SQLException{

		

		ResultSet rs = her.executeQuery("select distinct kb_archivid from voevents_general where event_type = 'FL' and frm_name = 'SWPC' and event_starttime > '2016-01-01'");
		TreeSet<String> allIvorns = new TreeSet<String>();

		while(rs.next()) allIvorns.add(rs.getString(1));

		rs.close();

		List<String> updates = new ArrayList<String>();
		PreparedStatement ps = conn.prepareStatement("select active, revision from voevents_general where kb_archivid = ? order by revision desc");
		for(String ivo: allIvorns){
			ps.setString(1, ivo);
			rs = ps.executeQuery();
			if(rs.next()){
				boolean active = rs.getBoolean(1);
				if(!active){
					int rev = rs.getInt(2);
					System.out.println("inactive latest rev " + rev + " for " + ivo);
					updates.add("update voevents_general set active = true where kb_archivid = '"+ivo+"' and revision = " + rev);
				}
			}
			rs.close();
		}

		for(String u: updates){

			try{
				System.out.println(u);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		
	}

	/**
	 * Dumps the XML of every revision of each ivorn with a negative revision to DESTDIR. Only then
	 * are all rows of those ivorns flagged as test and test events deleted, so the copies exist
	 * before the rows go.
	 */
	public void fixNegativeRevisions() throws SQLException, IOException, InvalidXmlException, ParserConfigurationException {
		String q1 = "select kb_archivid from voevents_general where revision < 0";
		TreeSet<String> ivorns = new TreeSet<String>();
		ResultSet rs = her.executeQuery(q1);
		while(rs.next()) ivorns.add(rs.getString(1));
		rs.close();

		List<String> xmls = new ArrayList<String>();
		for(String ivo: ivorns){

			String q2 = "select xml_source from voevents_general where kb_archivid = '" + ivo+ "'";
			rs = her.executeQuery(q2);
			while(rs.next()) xmls.add(rs.getString(1));
			rs.close();
		}

		for(String xml: xmls){
			byte[] xmlBytes = xml.getBytes();
			ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);

			VOEventsParser vp = new VOEventsParserDOM();

			vp.parse(bis);		  

			String ivornShorn = vp.getValue("KB_Archivid").replace("ivo://helio-informatics.org/", "");

			String filenameUniqify = vp.getValue("KB_ArchivDate").replace(":","").replace("T","_");
			String allXml = "";
			// Revisions sharing an ivorn and archive date get the same name, and the later one
			// overwrites the earlier.
			String newFilename = DESTDIR + File.separator + ivornShorn + "_" + filenameUniqify + ".xml";
			BufferedWriter bw = new BufferedWriter(new FileWriter(newFilename));
			bw.write(xml);
			bw.close();

		}
		
		for(String s: ivorns){
			her.executeUpdate("update voevents_general set event_testflag = true, kb_archivist = 'archivist' where kb_archivid = '" + s + "'");
		}
		CleanupUtils.deleteMostTestEvents();

	}
}
