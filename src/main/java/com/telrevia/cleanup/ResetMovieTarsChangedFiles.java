/*
 * Turns a list of changed movie names or observation ids into the short names found in the
 * voevents table. It writes a script that deletes each observation's movies tarball and makes the
 * script executable. It then resets the tarball fields for those observations in the database.
 * Every update is printed, but it is executed only when DO_DB_RESET is true. The script itself is
 * never run here.
 */
package com.telrevia.cleanup;

import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

public class ResetMovieTarsChangedFiles {
	public static final String SRC_FILE = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/ChangedFileMovieResets.txt";

	public static final String DELSCRIPT = "/sanhome/jdoe/EraseBadMovieTarScript";

	public static final boolean DO_DB_RESET = true;

	public static void main( String[] args ) throws SQLException , IOException {
		TreeSet<String> obsshorts = getObsshortsReset();

		BufferedWriter bw = new BufferedWriter( new FileWriter( DELSCRIPT ) );
		for( String obs : obsshorts ) {
			// The short names come from a TreeSet, so each observation gets one rm line and the
			// script lines come out sorted.
			String movieTarPath = GshuttleRsyncMaker.fullPathForObsshort( "/sedna/ssw/irisa/data/movie_tarballs/" , obs );
			
			// The "*movies.tar" glob is left for the shell to expand when the script is run.
			String rmCmd = "rm -f " + movieTarPath + "*movies.tar" ;
			
			bw.write( rmCmd + "\n" );
		}
		bw.close();
		Runtime.getRuntime().exec("chmod 755 " + DELSCRIPT );

		System.out.println("as data_ops:    " + DELSCRIPT );
		System.out.println("then run again with "+ "DO_DB_RESET on, then turn it off again" );

		Connection hcr = HCRConsts.connectHCR();
		// Clearing movies_tarstarted and movies_tarurl is the database half of the reset, applied
		// to the same short names as the script.
		PreparedStatement ps = hcr.prepareStatement( "update voevents set movies_tarstarted = false, movies_tarurl = null where iris_obsshort = ?" );
		for( String obs : obsshorts ) {
			ps.setString(1 , obs);
			System.out.println( ps.toString() );
			if( DO_DB_RESET )
				ps.executeUpdate();

		}
		ps.close();
		hcr.close();
	}

	public static TreeSet<String> getObsshortsReset() throws SQLException , IOException {
		Connection hcr = HCRConsts.connectHCR();
		PreparedStatement likeQuery = hcr.prepareStatement("select iris_obsshort from voevents where iris_obsshort ilike ?");
		PreparedStatement exactQuery = hcr.prepareStatement("select * from voevents where iris_obsshort = ?");
		TreeSet<String> results = new TreeSet<String>();

		BufferedReader read = new BufferedReader( new FileReader( SRC_FILE ) );
		String line;
		while( ( line = read.readLine() ) != null ) {
			// Lines shorter than five characters, such as blank lines, are skipped.
			if( line.length() < 5 ) continue;

			if( line.startsWith("Raster_Pos" ) ) {
				// A movie name such as "Raster_Position_0_X_m.mp4" becomes the prefix "X%", and
				// the ilike query matches it case-insensitively; only the first row returned is
				// kept.
				String timePart = line.replace("Raster_Position_0_", "").replace("_m.mp4", "");
				likeQuery.setString(1, timePart + "%");
				ResultSet rs = likeQuery.executeQuery();
				if( rs.next() ) {
					results.add( rs.getString(1) );
				}
			} else {
				exactQuery.setString(1, line.trim());
				ResultSet rs = exactQuery.executeQuery();
				// Plain lines are trimmed and kept only if a row with exactly that short name
				// exists, so unknown ids are dropped.
				if( rs.next() ) results.add(line.trim());
			}
		}
		read.close();
		likeQuery.close();
		exactQuery.close();
		hcr.close();

		return results;
	}

}
