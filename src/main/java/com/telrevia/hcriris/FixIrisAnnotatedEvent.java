/*
 * Rewrites exported HER VOEvent XML for IRIS events into new files under REPLACE_DIR, then prints
 * the shell commands, and for renameAllUser an SQL statement, that finish the job by hand. go
 * handles one event: it reads the event's channel from voevents_general, maps it to an HCR group
 * name, takes the movie and thumbnail URLs from groups_new, and then streams the exported XML,
 * replacing the reference and Date lines. renameAllUser collects every IRIS event of one frm_name
 * and writes each export back with text substitutions applied to the file name and to every line.
 * Both methods call HCRConsts.initDateFormats before connecting and close their connection
 * themselves.
 */
package com.telrevia.hcriris;

import com.telrevia.heliokb.util.WebFileReader;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.TreeSet;

/** rewrites exported HER VOEvent xml for annotated IRIS events so that they point at the matching HCR entries;
 * the written files are then re-uploaded by hand with the printed commands
 *
 */
public class FixIrisAnnotatedEvent {


	/** where the new xml files are put - edit if the need arises */
	public static final String REPLACE_DIR = "/Users/hekuser/IrisAnnoFix/";

	/**
	 * Runs go on one fixed event and its URL-encoded HCR id; any exception is only printed.
	 */
	public static void main(String[] args) {
		try {
		go("ivo://helio-informatics.org/FL_IRIS_C_II_JaneDoe_20250516_205640",
				"ivo%3A%2F%2Fsot.telrevia.com%2FVOEvent%23VOEvent_IRIS_20250507_170813_4204700238_2025-05-07T17%3A08%3A132025-05-07T17%3A08%3A13.xml"
				);
		}catch (Exception e) {e.printStackTrace();}
	}



	public static void renameAllUser(String origFrm, 
			String newFrm, 
			String oldIvornSegment, 
			String newIvornSegment) throws SQLException, IOException {		

		String query = "select kb_archivid from voevents_general where frm_name = ?" + 
				" and ( obs_instrument = 'IRIS' or obs_instrument = 'IRIS_SG') ";
		HCRConsts.initDateFormats();
		Connection c = HCRConsts.connectHCR();
		// The TreeSet drops duplicate ids and gives a sorted order for both the printout and the
		// download loop.
		TreeSet<String> ivorns = new TreeSet<String>();
		try {
		PreparedStatement hek = c.prepareStatement(query);
		hek.setString(1, origFrm);
		ResultSet rs = hek.executeQuery();
		while(rs.next()) {
			ivorns.add(rs.getString(1));
		}
		rs.close();
		} finally {
			// The connection is needed only for this query, so it is closed before any download
			// starts.
			c.close();
		}
		System.out.println("got following ivorns to fix: ");
		for(String ivo:ivorns) {
			System.out.println(ivo);
		}
		for(String ivo:ivorns) {
			String xmlUrl = "https://www.telrevia.com/hek/her?cmd=export-voevent&cosec=1&ivorn=" + ivo;
			// Only spaces are escaped; every other character of the id goes into the URL as
			// stored.
			xmlUrl = xmlUrl.replaceAll(" ", "%20");
			String filename = REPLACE_DIR + 
					ivo.replace("ivo://helio-informatics.org/", "").
					replace(oldIvornSegment, newIvornSegment) + 
					".xml";
			BufferedReader read= WebFileReader.getFileReader(xmlUrl);
			StringBuilder content = new StringBuilder();
			while(true) {
				String line = read.readLine();
				if(line == null)break;			
				// The segment is replaced before the method name, and both replacements apply to
				// every line, so any text equal to origFrm changes and not only the name field.
				String towrite = line.replace(oldIvornSegment, newIvornSegment).replace(origFrm, newFrm);	
				content.append(towrite + "\n");

			}
			read.close();
			BufferedWriter newEvent = new BufferedWriter(new FileWriter(filename));
			newEvent.write(content.toString());
			newEvent.close();
		}
		// This statement is only printed, never executed; it flags the old events as test events
		// once the new files have been checked.
		String updateTestOldName = "update voevents_general set event_testflag = 'true', kb_archivist = 'hekuser' where frm_name = '" + origFrm + "'" + 
				" and ( obs_instrument = 'IRIS' or obs_instrument = 'IRIS_SG')" ;

		System.out.println("if events look good run this query followed by just-erase-events TrimBadRecords");
		System.out.println(updateTestOldName);
		System.out.println("\n\ncd ~/IrisAnnoFix/");
		System.out.println("java com.telrevia.VOEventUploader . ");		
		System.out.println("\n\n\nMay need kb_archivist edit for these to show on homepage (also the GRP script on dbhost.example must run)");
		System.out.println("For Alex it was:  \nupdate voevents set kb_archivist = 'aexample' where frm_name = 'A. B. Example';");

	}


	/**
	 * Writes one corrected copy of a HER event whose Coverage Entry, Event Image and Movie
	 * references point at the HCR entry newHcrIvorn; it returns early without writing when the
	 * channel is null or not one of the known values.
	 */
	public static void go(String herIvorn, String newHcrIvorn) throws IOException, SQLException {
		String xmlUrl = "https://www.telrevia.com/hek/her?cmd=export-voevent&cosec=1&ivorn=" + herIvorn;


		HCRConsts.initDateFormats();
		Connection c = HCRConsts.connectHCR();
		try {

		newHcrIvorn = newHcrIvorn.replaceAll("%3A", ":");
		newHcrIvorn = newHcrIvorn.replaceAll("%2F", "/");
		newHcrIvorn = newHcrIvorn.replaceAll("%23", "#");

		PreparedStatement channelQuery = c.prepareStatement("select obs_channelid from voevents_general where kb_archivid = ?");
		channelQuery.setString(1, herIvorn);
		ResultSet rs = channelQuery.executeQuery();
		rs.next();
		String channel = rs.getString(1);
		rs.close();

		// The return still runs the finally block, so the connection is closed.
		if(channel == null) {
			System.err.println("error getting SJI type for " + herIvorn);
			return;
		}

		// Both "Mg II wing" and "2832" map to the same group name; any other channel ends the
		// method, just as a null one does.
		String groupForHCR;
		if(channel.equals("Si IV")) {
			groupForHCR = "1400";
		}else if(channel.equals("C II")) {
			groupForHCR = "1330";
		}else if(channel.equals("Mg II hk")) {
			groupForHCR = "2796";
		}else if(channel.equals("Mg II wing")) {
			groupForHCR = "2832";
		}else if(channel.equals("2832")) {
			groupForHCR = "2832";
		}else {
			System.err.println("error getting SJI type for " + herIvorn);
			return;
		}


		String q = "select * from groups_new where event_ivorn = ? and group_name = ?" ;
		PreparedStatement groupQuery = c.prepareStatement(q);
		groupQuery.setString(1, newHcrIvorn);
		groupQuery.setString(2, groupForHCR);
		rs = groupQuery.executeQuery();
		// Only the first matching groups_new row supplies the movie and thumbnail URLs.
		rs.next();
		String newMp4 = rs.getString("url_mp4");
		String newImg = rs.getString("url_thumb");


		// FileWriter truncates an existing file of the same name, so a rerun replaces the previous
		// output.
		String filename = REPLACE_DIR + herIvorn.replace("ivo://helio-informatics.org/", "") + ".xml";

		BufferedReader read= WebFileReader.getFileReader(xmlUrl);
		StringBuilder content = new StringBuilder();
		while(true) {
			String line = read.readLine();
			if(line == null)break;
			String towrite = line;

			// The tests run in this order and at most one applies; the whole line is replaced with
			// a single element, so its original attributes and indentation are not kept.
			if(line.contains("<Reference name=\"Coverage Entry\"")) {
				towrite = "<Reference name=\"Coverage Entry\" type=\"ivorn\" uri=\"" + newHcrIvorn + "\"/>";
			}else if(line.contains("<Reference name=\"Event Image\"")) {
				towrite = "<Reference name=\"Event Image\" type=\"image\" uri=\"" + newImg + "\"/>";
			}else if(line.contains("<Reference name=\"Movie\"")) {
				towrite = "<Reference name=\"Movie\" type=\"movie\" uri=\"" + newMp4 + "\"/>";
			}else if(line.contains("<Date>")) {
				// The Date element gets the time of this run, formatted with
				// timeFormatVOEventPlanThreeDigit.
				Date now = new Date();
				towrite = "<Date>" + HCRConsts.timeFormatVOEventPlanThreeDigit.format(now) + "</Date>";
			}
			content.append(towrite +"\n");
		}
		read.close();
		BufferedWriter newEvent = new BufferedWriter(new FileWriter(filename));
		newEvent.write(content.toString());
		newEvent.close();
		System.out.println("\ncd ~/IrisAnnoFix/");
		System.out.println("java com.telrevia.VOEventUploader . ");
		} finally {
			c.close();
		}
	}

}
