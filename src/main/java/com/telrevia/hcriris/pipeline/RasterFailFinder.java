/*
 * Scans recent raster pipeline logs in a fixed set of redo directories, records each log that
 * holds a known permanent-failure message in a postgres table, and prints shell commands for logs
 * that need attention. main runs the scan twice, each run pairing a target table, a filename
 * filter and a flag list. logRasterFails reads each log line by line and sets per-file flags. At
 * end of file it either inserts the stripped log name with the matched message, or queues a tail
 * command for a halt with no known reason. Crashes from bad job setup are collected separately as
 * ssw_batch rerun commands, and two private helpers edit the phil table directly.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * This class scans recent raster job logs for failures with a known permanent reason, and for jobs
 * that crashed because of a bad job setup.
 * 
 * Permanent failures are logged to the permanent_raster_fails_freeland or permanent_raster_fails_phil postgres tables.
 *
 */
public class RasterFailFinder
{

	/**
	 * Subdirectories of the level122 pipeline directory that are searched, in this order; a
	 * subdirectory that does not exist is skipped.
	 */
	public static final String[] REDO_DIRS = {"redos_Feb18/coverage","manual_redos/coverage","coverage_alt_goes"};
	
	/**
	 * Log-line substrings meaning the job crashed from bad setup; a match queues a rerun command
	 * but does not by itself mark the log bad or store it.
	 */
	public static final String[] FORCE_REDO_FLAGS = {
			"wrong string length/malformed obsid name: OBSSHORT",
			"Error opening file. File: $IDL_BATCH_RUN",
			"% Illegal subscript range: JSONIN"
	};

	/**
	 * Both scans share one try, so an exception in the freeland scan, including a failed insert
	 * other than a duplicate, skips the phil scan; both pass false, so quick exits are only
	 * reported, never stored.
	 */
	public static void main(String[] args)
	{
		System.out.println("now scanning for permanent raster fails:");
		try
		{
			logRasterFails("permanent_raster_fails_freeland", new RastLogFilterFreeland(), PERMAFAIL_FLAGS_SAM, false);
			logRasterFails("permanent_raster_fails_phil", new RastLogFilterPhil(), PERMAFAIL_FLAGS_PHIL, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/** clear out entries with obsid between 3400000000 and 3600000000 from the phil fails table */
	private static void clearPhilTableV34() throws SQLException
	{
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		PreparedStatement clearOut = conn.prepareStatement("delete from permanent_raster_fails_phil where iris_obsshort = ?");
		ResultSet rs = hcr.executeQuery("select * from permanent_raster_fails_phil");
		List<String> toPurge = new ArrayList<String>();
		while(rs.next())
		{
			String obsshort = rs.getString(1);
			// Only obsshorts that split into exactly three parts on underscores are considered,
			// and the third part is parsed as a long, so a non-numeric third part ends the method
			// with NumberFormatException before anything is deleted.
			String[] parts  = obsshort.split("_");
			if(parts.length == 3)
			{
				long obsidPart = Long.parseLong(parts[2]);
				// The bounds are exclusive and need long literals because both exceed the int
				// range; for example a third part of 3500000000 is purged, while 3400000000 itself
				// is kept.
				if(obsidPart > 3400000000l && obsidPart <3600000000l)
				{
					toPurge.add(obsshort);
				}
			}
		}
		// Matches are gathered first and deleted only after the result set is closed, with one
		// execution of the prepared delete per obsshort.
		rs.close();
		System.out.println("found "+toPurge.size() + " to clear out");
		for(String o : toPurge)
		{
			clearOut.setString(1, o); 
			System.out.println(clearOut.toString());
			clearOut.executeUpdate();
		}
	}
	
	/** marks every processed obs whose obsshort ends with the given obsid as a permanent fail in the phil table */
	@SuppressWarnings("unused")
	private static void forcefeedBadObsPhil(String obsid) throws SQLException  
	{
		Connection conn = HCRConsts.connectHCR();
		PreparedStatement find = conn.prepareStatement("select iris_obsshort from voevents where iris_processed = true and iris_obsshort ilike ?");
		// The leading % makes the PostgreSQL ilike a case-insensitive suffix match, so every
		// processed obsshort ending in the given obsid is selected.
		find.setString(1, "%"+obsid);
		PreparedStatement insert = conn.prepareStatement("insert into permanent_raster_fails_phil VALUES (?, 'assumed like other this obs')");
		List<String> updates = new ArrayList<String>();
		ResultSet rs = find.executeQuery();
		while(rs.next())
		{
			String os = rs.getString(1);
			if(os != null)
			{
				updates.add(os);
			}
		}
		rs.close();
		for(String u : updates)
		{
			insert.setString(1, u);
			System.out.println(insert);
			// Each failed insert, such as a row that already exists, is printed and skipped so the
			// remaining obsshorts are still inserted.
			try{ insert.executeUpdate(); }catch(Exception e){ e.printStackTrace(); }
		}
	}

	public static final String[] PERMAFAIL_FLAGS_SAM =
	{
		"TV: Value of image coordinates is out of allowed range",
		"HISTOGRAM: Illegal binsize or max/min.",
		"Upon further review, ALL Images are NULL, no action",
		"Only calibration OBS in this time range?",
		"Expression must be a structure in this context: OBS.",
		"Tag name NAXIS3 is undefined for structure <Anonymous>",
		"Out of range subscript encountered: ODATA.",
		"Tag name NEXP is undefined for structure <Anonymous>",
	};
	/**
	 * SAM allobs table filters
	 */
	public static final String[] PERMAFAIL_FLAGS_SAM_ALLOBS =
	{
		"TV: Value of image coordinates is out of allowed range",
	};
	
	public static final String[] PERMAFAIL_FLAGS_PHIL = {
			"Illegal keyword value for XCOORD_CONV.",
			"image dimension case of [(small dimension),n]",
			"Illegal subscript range: MDATA.",
			"Tick name array must have length equal to the",
			"Attempt to subscript Z1 with <LONG ",
			"MEDIAN: Expression must be an array in this context",
			"Tag name NAXIS3 is undefined for structure <Anonymous>",
			"Array subscript for MDATA must have same size as source expression",
			"IMAGE: This routine is 32-bit",
			"% Illegal subscript range: SPECTRUM.",
			"% Illegal subscript range: SPECTRUM_TEMP.",
			"% Execution halted at: VARIABLE_SPEED_FFMPEG_STRING  351",
			"% Attempt to subscript Z with ZERO_INDEX is out of range.",
	};
	
	/**
	 * Printed once a job reaches the ingest step; together with RAN_EXIT_FLAG_PHIL it separates a
	 * normal finish from a quick exit.
	 */
	public static final String DONE_WORK_FLAG_PHIL = "Adding get_data/catalog link to VOE...";
	public static final String RAN_EXIT_FLAG_PHIL = " minutes to run" ;
	
	/**
	 * find the fails for given set of files - single ftn for both sets of logs, as they are very similar
	 * @param table Either permanent_raster_fails_freeland or permanent_raster_fails_phil
	 * @param filter to select the log files
	 * @throws SQLException
	 * @throws IOException
	 */
	private static void logRasterFails(String table, FilenameFilter filter, String[] permafailFlags, boolean checkPhilQuick) throws SQLException, IOException 
	{
		// only look at logs modified in the last five days
		Date fiveDaysAgo = new Date();
		// 432000000 ms is 5 days × 24 h × 3600 s × 1000 ms; logs last modified before this cutoff
		// are skipped.
		fiveDaysAgo.setTime( fiveDaysAgo.getTime() - 432000000L);
		
		// prints holds tail commands for unexplained halts; printRedos is a sorted set, so a rerun
		// command produced by several lines of a log is printed once.
		ArrayList<String> prints = new ArrayList<String>();
		TreeSet<String> printRedos = new TreeSet<String>();
		TreeSet<String> quickExits = new TreeSet<String>();
		
		// One connection and one insert statement serve every log in every directory and are
		// closed when the scan ends.
		try (Connection conn = HCRConsts.connectHCR();
				PreparedStatement insert = conn.prepareStatement("insert into "+table + " (iris_obsshort, error_message) VALUES (?, ?)"))
		{
		for(String redoDir : REDO_DIRS)
		{
			String dir = "/irisa/data/level122_pipeline/"+redoDir;
			File toCheck  = new File(dir);
			System.out.println("on dir: "+toCheck.getAbsolutePath());
			if(!toCheck.exists()) continue;
			File[] rastLogs = toCheck.listFiles(filter);
			for(File f : rastLogs)
			{
				if(f.lastModified() < fiveDaysAgo.getTime()) continue;
				
				boolean ranToExit = false;
				boolean triedIngest = false;
				boolean bad = false;
				BufferedReader read = new BufferedReader(new FileReader(f));
				System.out.println("on file "+f.getAbsolutePath());

				boolean hasHalt = false;
				String idlVersion = null;
				while(true)
				{
					String line = read.readLine();
					if(line == null) break;
					if(line.startsWith("IDL ")) 
					{
						// For a line such as "IDL Version X" the second token is the word Version,
						// so the third token is taken; otherwise the second token is used.
						String[] parts = GenUtil.whitespaceSplit(line);
						idlVersion = parts[1];
						if(idlVersion.equalsIgnoreCase("Version")) idlVersion = parts[2];
						if(f.getName().contains("redophil")) System.out.println("got IDL version "+idlVersion);
					}
					if(line.contains("Execution halted at")) hasHalt = true;

					// Only the first matching flag on a line is used, but a later line with
					// another flag overwrites the stored message, so the last match in the log is
					// recorded; a match also sets hasHalt, which keeps the log out of the
					// quick-exit case.
					for(String flag : permafailFlags)
					{
						if(line.contains(flag))
						{
							bad = true;
							insert.setString(2, flag);
							hasHalt = true;
							break;
						}
					}

					// flags for jobs that crashed from bad setup and should be rerun
					for(String flag : FORCE_REDO_FLAGS)
					{
						if(line.contains(flag))
						{
							String fname = f.getName();
							// The rerun command runs the .pro job named after this log and passes
							// the log name as its second argument.
							printRedos.add("ssw_batch "+fname.replaceAll(".log", ".pro")+" "+fname);
						}
					}

					if(line.contains(RAN_EXIT_FLAG_PHIL)) ranToExit = true;
					if(line.contains(DONE_WORK_FLAG_PHIL)) triedIngest = true;
				}
				read.close();

				// A quick exit is a log with no halt and no known flag that printed the run-time
				// line but never reached the ingest step; it is only listed unless checkPhilQuick
				// is set.
				if(!hasHalt && ranToExit && !triedIngest)
				{
					System.out.println(f+" looks like quick exit");
					quickExits.add(f.getAbsolutePath());

					if(checkPhilQuick)
					{
						bad = true;
						insert.setString(2, "quick exit possibly start time from missing data");
					}
				}

				if(bad)
				{
					try 
					{
						// The stored key is the log name without its job prefix and .log suffix,
						// e.g. redophilmovie_A_B_C.log becomes A_B_C.
						String valToLog = f.getName().replace("redorastermoviesam_", "")
								.replace("redorastermovies_", "")
								.replace("redophilmovie_", "")
								.replace(".log", "");
						insert.setString(1, valToLog);
						System.out.println(insert);
						insert.execute();
						// A stored failure skips the tail listing below, since its reason is
						// already known.
						continue;
					}
					catch(SQLException e)
					{
						// A duplicate-key error means an earlier run already stored this log, so
						// it is skipped like a fresh insert; any other SQL error aborts the scan.
						if(e.getMessage().contains("duplicate key value"))
						{
							continue; // already logged
						}
						else throw e;
					}
				}

				// Reached only for logs not stored as failures, so these halts have no known
				// reason.
				if(hasHalt) prints.add("tail -n 50 "+f.getAbsolutePath());

				
			}
		}
		
		System.out.println("crashes but not for known reason - investigate?:  ");
		for(String p : prints) System.out.println(p);
		// The rerun section is printed only when at least one setup crash was found.
		if(printRedos.size()> 0)
		{
			System.out.println("redo these - crashed from bad job setup?");

			for(String p : printRedos) System.out.println(p);
			return;
		}
		}
	}
	
}
