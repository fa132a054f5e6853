/*
 * Checks up to 400 processed, not-yet-fixed observations, skipping full-disk mosaics, for whether
 * every movie JavaScript file in the observation's www folder carries the modification marker.
 * Observations that pass are marked fixed in the database. For each failing observation, with a
 * one-in-ten chance per run, a request file is touched to ask for reprocessing. The final level2
 * folder is preferred over level2_nrt, and the request directory follows the tree where the files
 * were found.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Random;

public class JSEditChecker {

	public static void main(String[] args) {
		
		Connection conn = null;
		try {
			conn = HCRConsts.connectHCR();
			
		PreparedStatement ps;
		Statement hcr = conn.createStatement();
		ps =	conn.prepareStatement("update voevents set " +
				" js_aws_fixed = true where iris_obsshort = ?");
		
			ResultSet rs = hcr.executeQuery("select iris_obsshort " +
					"from voevents where js_aws_fixed = false and purpose != 'Full Disk Mosaic' and iris_processed = true limit 400");

		String obsshort;
		Random r;
		String touchCmd;
		while(rs.next()){
			obsshort = rs.getString(1);
			System.out.println("on obsshort " + obsshort);
			
			// Rows with a null obsshort, or the literal text "null", are skipped.
			if(obsshort == null || obsshort.trim().equalsIgnoreCase("null"))
				continue;

			boolean foundNrt = false;
			boolean foundFinal = false;
			
			File wwwdir = new File(GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort) + "/www/");
			if(!wwwdir.exists()){
				wwwdir = new File(GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2_nrt/", obsshort) + "/www/");
				if(wwwdir.exists()){
					foundNrt = true;
				}
			}
			else
				foundFinal = true;
			// If neither folder exists, wwwdir is the missing level2_nrt path, listFiles returns
			// null and the check below skips the observation.
			File[] javascripts = wwwdir.listFiles(new JSHtmlFilter());

			
			if(javascripts == null){
				System.err.println("found no javascripts to edit for " + obsshort);
				continue;
			}
			String line;

			boolean[] foundEdits = new boolean[javascripts.length];
			
			//go through each javascript
			for(int i = 0; i < javascripts.length; i++){
				foundEdits[i] = false;
				BufferedReader br = new BufferedReader(new FileReader(javascripts[i]));
				while( (line = br.readLine()) != null){
					// A file passes only if one line contains both "Modified:" and
					// "ssw_jsmovie_modify"; reading stops at the first such line.
					if(line.contains("Modified:")){
						if(line.contains("ssw_jsmovie_modify")){
								foundEdits[i] = true;
							break;
						}
					}
				}
				br.close();
				
			}
			
			// An existing folder with no matching files leaves the array empty, so worked stays
			// true and the observation is marked fixed.
			boolean worked = true;
			
			for(int i = 0; i < foundEdits.length; i++)
				worked  = worked && foundEdits[i];
			
			
			if(worked){
				ps.setString(1, obsshort);
				ps.executeUpdate();
			}
			
			else{
				// These two observations are never requested again.
				if(obsshort.endsWith("4203600010") || obsshort.endsWith("4204000008"))
					continue;
				
				r = new Random();
				// About a 10% chance per run, so each failing observation is requested only on
				// some runs.
				if(r.nextDouble() < 0.1){
					touchCmd = "touch /janus/sanhome/data_ops/obspool_iris_jsfix/requested/" + obsshort;
					if(foundNrt)
						touchCmd = "touch /janus/sanhome/data_ops/obspool_iris_jsfix_nrt/requested/" + obsshort;
					Runtime.getRuntime().exec(touchCmd);
				}
				
			}
			
		}
		
		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closing the connection also releases its statements and result set.
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		}
	}

}
