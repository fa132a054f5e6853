/*
 * Finds cutout jobs to redo whose events overlap fixed daily windows in each listed eclipse
 * season. For each season and each window, it steps one day at a time and queries voevents rows
 * that overlap the window. It keeps only jobids at or after a threshold id whose cutout level2
 * doneat is null or not after CODEFIX_DATE, and records their obsshorts too. It then writes a
 * chown script, the jobid list and the obsshort list, and finally clears doneat for every chosen
 * jobid in the database.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class FindAIATimesRedoEclipse {
	
	/**
Find runs in HCADS to redo during time ranges that are during IRIS obs
irisa cutout level2 doneat now is aftre Feb 13 fix
	 */

	public static final String[] ECLIPSE_SEASON_STARTS = {
			"2013-09-02", 
			"2014-02-27", 
			"2014-08-29", 
			"2015-02-23", 
			"2015-08-25", 
			"2016-02-19", 
			"2016-08-20", 
			"2017-02-14", 
			"2017-08-16"};
	
	/**
	 * Index-aligned with ECLIPSE_SEASON_STARTS; the loop runs over the starts' length, so both
	 * arrays must have the same size.
	 */
	public static final String[] ECLIPSE_SEASON_ENDS = {
			"2013-09-25", 
			"2014-03-21", 
			"2014-09-21", 
			"2015-03-17", 
			"2015-09-17", 
			"2016-03-12", 
			"2016-09-13", 
			"2017-03-09", 
			"2017-09-09"};
	
	/**
	 * Paired by index with TIME_ENDS: window j runs each day from TIME_STARTS[j] to TIME_ENDS[j].
	 */
	public static final String[] TIME_STARTS = {"04:20:00", "07:20:00"};
	public static final String[] TIME_ENDS = {"06:10:00", "09:10:00"};
	
	/**
	 * Compared as text with the stored doneat value, so the order is right only when doneat uses
	 * this same zero-padded layout.
	 */
	public static final String CODEFIX_DATE = "2018-02-13 00:00:00";

	//check that iris_aia_cutouts.sdo_ssw_jobid is in time range and === sdo_ssw_jobid
	
	public static void main(String[] args) throws ParseException, SQLException, IOException {
		HCRConsts.initDateFormats();
		TreeSet<String> redo1p5to2 = new TreeSet<String>();
		TreeSet<String> obsshortsWipeCubes = new TreeSet<String>();
		
		Statement hcr = HCRConsts.connectHCR().createStatement();
		PreparedStatement ps = HCRConsts.connectHCR().prepareStatement("select irisaia_cutout_level2_doneat from iris_aia_cutouts where sdo_ssw_jobid = ? ");
		
		for(int i = 0; i < ECLIPSE_SEASON_STARTS.length; i++) {
			for(int j = 0; j < TIME_STARTS.length; j++) {
				Date firstStart = HCRConsts.timeFormatDB.parse(ECLIPSE_SEASON_STARTS[i] + " " + TIME_STARTS[j]);
				Date firstEnd = HCRConsts.timeFormatDB.parse(ECLIPSE_SEASON_STARTS[i] + " " + TIME_ENDS[j]);
				// Daily stepping stops once a window's start is no longer before the last minute
				// of the season's end day.
				Date endMark = HCRConsts.timeFormatDB.parse(ECLIPSE_SEASON_ENDS[i] + " 23:59:00");
				
				
				while(firstStart.before(endMark)) {
					//get in time range stuff
					String q = "select iris_obsshort, sdo_ssw_jobid from voevents where sdo_ssw_jobid is not null and \"startTime\" < '" + HCRConsts.timeFormatDB.format(firstEnd) + "' and \"stopTime\" > '" + HCRConsts.timeFormatDB.format(firstStart) + "'";
					ResultSet rs = hcr.executeQuery(q);
					while(rs.next()) {
						String jobid = rs.getString(2);
						// Jobids are compared as strings, and any that sort before this id are
						// skipped.
						if(jobid.compareTo("ssw_service_170516") < 0) continue;
						//see if the doneat time of the irisaia guys was after 13 Feb 2018
						ps.setString(1, jobid);
						ResultSet rs2 = ps.executeQuery();
						// A jobid with no cutout row is skipped; only the first returned row is
						// read.
						if(rs2.next()) {
							String l2Time = rs2.getString(1);
							if(l2Time == null || l2Time.compareTo(CODEFIX_DATE) <= 0) {							
								redo1p5to2.add(jobid);
								obsshortsWipeCubes.add(rs.getString(1));
							}else {
								System.out.println("passing on " + jobid + " as it was run after fix date");
							}
						}						
						
					}
					rs.close();
					
					//add a day
					firstStart.setTime(firstStart.getTime() + 24*60*60*1000);
					firstEnd.setTime(firstEnd.getTime() + 24*60*60*1000);
				}

			}
		}
		
		System.out.println("got total of " + redo1p5to2.size() + " that could be redone");
		
		BufferedWriter write = new BufferedWriter(new FileWriter("/sanhome/data_ops/CubeStats/AIAEclipse1p522Setup"));
		
		List<String> updates = new ArrayList<String>();
		for(String redo: redo1p5to2) {
			write.write("chown -R data_ops /ariel/triton2/ssw/ssw_client/data/" + redo + "\n");
		}
		write.close();
		Runtime.getRuntime().exec("chmod 755 /sanhome/data_ops/CubeStats/AIAEclipse1p522Setup");
		
		write = new BufferedWriter(new FileWriter("/sanhome/data_ops/CubeStats/AIAEclipse1p522.txt"));
		for(String redo: redo1p5to2) {
			write.write(redo + "\n");
			updates.add("update iris_aia_cutouts set irisaia_cutout_level2_doneat = null where sdo_ssw_jobid = '" + redo+ "'");
		}
		write.close();
		
		//write out list for cubes
		write = new BufferedWriter(new FileWriter("/sanhome/data_ops/CubeStats/AIAEclipseCubeRedos.txt"));
		for(String redo: obsshortsWipeCubes) {
			write.write(redo + "\n");
		}
		write.close();
		
		
		// The database updates run last, after all three files are written.
		for(String u: updates) {
			hcr.executeUpdate(u);
		}
		
	}

}
