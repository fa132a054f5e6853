/*
 * Keeps a text file that maps job ids to the log files that mention them. The constructor loads
 * the saved pairs from MAPFILE into a sorted map of sorted sets. main scans log directories and
 * files modified in the last 72 hours and adds new pairs to that map. It then rewrites MAPFILE
 * with every pair, so old and new entries merge without duplicates, sorted by job id and then
 * path. The constructor must run before scanning, because it is what creates the map.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.TreeMap;
import java.util.TreeSet;

public class MapSSWCutoutLogfiles {
	public static final String MAPFILE = "/sanhome/jdoe/SSWJobIDLogMap.txt";


	/**
	 * Job id to the set of absolute log paths; shared by loading, scanning and writing.
	 */
	private TreeMap<String, TreeSet<String>> jobidsToLogfiles;

	public static final String ROOT_LOGPARENT = "/archive/ssw/site/logs/doq/";

	public static void main( String[] args ) {
		HCRConsts.initDateFormats();
		MapSSWCutoutLogfiles mapper = new MapSSWCutoutLogfiles();
		
		//scan logs modified within the last three days
		try {
			Date runFrom = new Date();
			runFrom.setTime(runFrom.getTime() - 72 * 3600 * 1000L);
			
			// The threshold is passed as a formatted string and parsed back in scanFilesFromDate,
			// so it keeps only the precision of that date format.
			String timeRun = HCRConsts.irisObsdirFormat.format(runFrom);
			System.out.println("maintenance run going back from " + timeRun);
			mapper.scanFilesFromDate( timeRun );
		} catch (ParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			mapper.writeResults();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeResults() throws IOException {
		BufferedWriter bw = new BufferedWriter( new FileWriter( MAPFILE ) );
		for( String jobid : this.jobidsToLogfiles.keySet() ) {
			for( String filename : this.jobidsToLogfiles.get(jobid) ) {
				// Written as "jobid --- path", which loadSaved splits on "---" and trims; a line
				// that splits into anything other than two parts is skipped on load.
				String line = jobid + " --- " + filename;
				bw.write( line + "\n" );
			}
		}
		bw.close();
	}

	private void scanFilesFromDate( String dateStr ) throws ParseException, IOException {
		Date thresh = HCRConsts.irisObsdirFormat.parse( dateStr );

		File rootDir  = new File( ROOT_LOGPARENT );
		for( File poss : rootDir.listFiles() ) {
			// Only top-level directories modified since the threshold are scanned, and any whose
			// name contains "eds" or "ssw1_mp4" are skipped.
			if( poss.lastModified() >= thresh.getTime() && 
					poss.isDirectory() &&
					! poss.getName().contains("eds") &&
					! poss.getName().contains("ssw1_mp4") ) {
				
				scanLogDir( poss , thresh );
			}
		}
	}
	
	private void scanLogDir( File logDir , Date thresh ) throws IOException {
		

		for( File f : logDir.listFiles() ) {
			// Each file inside is read only if its own modification time also meets the threshold.
			if( f.lastModified() >= thresh.getTime() ) {
				System.out.println("scanning file " + f.getAbsolutePath());				
				BufferedReader read = new BufferedReader( new FileReader( f ) );
				

				String line;
				while( ( line = read.readLine() ) != null ) {
					if( line.contains("Processing JobID >>" ) ) {
						String[] parts = GenUtil.whitespaceSplit(line);
						for( String p : parts ) {
							// A marker line can hold several tokens starting with "ssw_service",
							// and each is stored against this file.
							if( p.startsWith("ssw_service") ) {
								String jobid = p;	
								storeInMap( jobid , f.getAbsolutePath() );
							}
						}
					} 
				}
				read.close();
			}
		}
	}

	public MapSSWCutoutLogfiles() {
		try {
			loadSaved();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the map's own set, or null for a job id never seen.
	 */
	public TreeSet<String> getLogsForJobid( String jobid ) {
		return this.jobidsToLogfiles.get( jobid );
	}

	private void loadSaved() throws IOException {
		// The map is created before the file is opened, so if MAPFILE cannot be read the
		// constructor prints the error and leaves an empty map for scanning to fill.
		this.jobidsToLogfiles = new TreeMap<String, TreeSet<String>>();
		BufferedReader read = new BufferedReader( new FileReader( MAPFILE ) );

		String line;
		while( ( line = read.readLine() ) != null ) {
			String[] parts = line.split("---");
			if( parts.length == 2 ) {
				String jobid = parts[0].trim();
				String filename = parts[1].trim();
				storeInMap( jobid , filename );
			} 
		}
		read.close();
	}

	private void storeInMap( String jobid , String filename ) {
		// Creates the job's set on first sight so repeat pairs go into the same set.
		if( ! this.jobidsToLogfiles.containsKey( jobid ) ) this.jobidsToLogfiles.put( jobid , new TreeSet<String>() );
		this.jobidsToLogfiles.get( jobid ).add( filename );
	}
}
