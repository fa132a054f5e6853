/*
 * Builds a shell script of `rm -rfv` commands that removes the www output directories of
 * processing jobs, then makes the script executable. `main` runs only the database-driven
 * generator. It loads every parentUrl of recent AIA events into memory and then keeps each
 * processed job whose id appears inside one of those URLs. The other generator turns a text
 * listing of relative paths into deletion commands. Both generators write to the same script path,
 * so whichever runs last replaces the other's output.
 */
package com.telrevia.cleanup;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CleanupIRISExtraGifs {
	public static void main(String[] args)  {
		try {
			writeDeleteXsanWWWScript();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only lines beginning with "./" yield a command, so any other lines in the listing are
	 * skipped. `replace` swaps every "./" in the line, so "./2014/x" becomes
	 * "/oberon/ssw/irisa/data/level2/2014/x".
	 */
	private static void writeDeleteExtraDeletedirScript() throws IOException {
		String inputFile = "/sanhome/jdoe/oberon_wwwaia_delete_list_021319.txt";
		String script = "/sanhome/jdoe/DeleteCutoutObsoleteMovieScript";
		BufferedWriter write = new BufferedWriter(new FileWriter(script));
		BufferedReader read = new BufferedReader(new FileReader(inputFile));
		while( true ) {
			String line = read.readLine();
			if( line == null ) { break; }
			if( line.startsWith("./") ) {
				String fullPath = line.replace("./", "/oberon/ssw/irisa/data/level2/");
				write.write("rm -rfv "+fullPath+"\n");
			}
		}
		read.close();
		write.close();
		Runtime.getRuntime().exec("chmod 755 "+script);
		System.out.println("updated "+script);
	}
	
	private static void writeDeleteXsanWWWScript() throws IOException, SQLException {
		String script = "/sanhome/jdoe/DeleteCutoutObsoleteMovieScript";
		BufferedWriter write = new BufferedWriter(new FileWriter(script));
		
		Statement hcr = HCRConsts.connectHCR().createStatement();
		List<String> parentUrlsPresent = new ArrayList<String>();
		// All parentUrls are read into a list first, so each row of the second query can be
		// matched in memory without another query.
		ResultSet rs = hcr.executeQuery("select \"parentUrl\" from voevents where instrument = 'AIA' and date > '2024-07-01'");
		while( rs.next() ) {
			parentUrlsPresent.add( rs.getString(1) );
		}
		rs.close();
		
		rs = hcr.executeQuery("select sdo_ssw_jobid, iris_obsshort from voevents where iris_processed = true and iris_martinaia_mpfourlinked >= 1 and martinaia_logdate > '2016-07-15'  order by sdo_ssw_jobid ");
		while( rs.next() ) {
			boolean found = false;
			String jobid = rs.getString(1);
			// A missing job id is reported and the row skipped, since no directory path can be
			// built from it.
			if( jobid == null ) {
				System.out.println("null jobid for "+rs.getString(2) );
				continue;
			}
			//search for the jobid in the parentUrls
			for( String s : parentUrlsPresent ) {
				if( s != null && s.contains(jobid)) {
					found = true;
					break;
				}				
			}
			if( found ) {
				String path = "/ariel/triton2/ssw/ssw_client/data/"+jobid+"/www";
				String cmd = "rm -rfv "+path;
				// Each `rm` is preceded by an `echo` of itself, so running the script logs which
				// path is being removed.
				String echo = "echo \""+cmd+"\"";
				write.write(echo+"\n");
				write.write(cmd+"\n");
			}
			
		}
		rs.close();

		
		write.close();
		Runtime.getRuntime().exec("chmod 755 "+script);
		System.out.println("updated "+script);

	}

}
