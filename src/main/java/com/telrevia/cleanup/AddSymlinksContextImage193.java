package com.telrevia.cleanup;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Writes a script that links the 193 "_context" images in old bookmarks
 * to the proper names.
 * 
 * This works for jobids in the list ready to be cleaned up and with "_context" 
 * images that seem to be missing proper names.
 * 
 * If they already have the name, it gets skipped.
 */
public class AddSymlinksContextImage193 {
	
	public static final String SCRIPTFILE = "/sanhome/jdoe/Link193ContextScript";
	
	public static void main(String[] argv) throws IOException, SQLException {
		Statement temp = HCRConsts.connectHCR().createStatement();
		
		String query = "select * from sswle_cleanup_table " + 
				"where good_already  = false and good_after_fix is null and " + 
				"bad_wrong_movieparams = false";
		
		ResultSet rs = temp.executeQuery(query);
		BufferedWriter write = new BufferedWriter(new FileWriter(SCRIPTFILE));
		
		while (rs.next()) {
			String jobid = rs.getString("shouldbe_jobid");
			// Rows whose jobid is null or shorter than 5 characters are skipped without output.
			if (jobid == null || jobid.length() < 5) {
				;
			}
			else {
				String folder = "/ariel/triton2/ssw/ssw_client/data/" + jobid + "/www/";
				
				try {
					doDir(folder, write);
				} catch (Exception ex) {
					ex.printStackTrace();
					System.err.println("err on folder " + folder);
				}
			}
		}
		
		rs.close();
		temp.close();
		write.close();

		// This only makes the script executable. The links are made only when the script is run
		// later.
		Runtime.getRuntime().exec("chmod 755 " + SCRIPTFILE);

	}

	/**
	 * Appends a "cd" line for every existing directory, followed by up to two link lines. A
	 * missing directory adds nothing to the script.
	 */
	public static void doDir(String wwwPath, BufferedWriter scriptWrite) throws IOException {
		File dir = new File(wwwPath);
		
		if (!dir.exists()) {
			return;
		}
		
		// Finding a proper name already in the listing turns off the matching link. The source is
		// an aia_193 image ending in context_0800.gif for the full link or context_0180.gif for
		// the thumb. If several match, the last one listed wins.
		boolean doThumb = true, doFull = true;
		
		String cmdThumb = null, cmdFull = null;
		
		// list() returns null when the path is not a readable directory. The loop then throws, and
		// main reports that folder.
		String[] names = dir.list();
		
		String cmdCd = "cd " + wwwPath;
		
		for (String fn : names) {
			if (fn.equals("ssw_cutout_193_context_full.gif")) {
				doFull = false;
			}
			
			if (fn.equals("ssw_cutout_193_context_thumb.gif")) {
				doThumb = false;
			}
			
			if (fn.endsWith("context_0800.gif") && fn.contains("aia_193")) {
				cmdFull = "ln -s " + fn + " ssw_cutout_193_context_full.gif";
			}
			
			if (fn.endsWith("context_0180.gif") && fn.contains("aia_193")) {
				cmdThumb = "ln -s " + fn + " ssw_cutout_193_context_thumb.gif";
			}
			
		}
		
		// change to the directory, then write a link command for each
		// proper name that is missing and has a source image
		
		scriptWrite.write(cmdCd + "\n");
		
		if (doThumb && cmdThumb != null) {
			scriptWrite.write(cmdThumb + "\n");
		}
		
		if (doFull && cmdFull != null) {
			scriptWrite.write(cmdFull + "\n");
		}
		
	}
	
}
