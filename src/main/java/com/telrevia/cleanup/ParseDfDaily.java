/*
 * Holds three independent line filters over text reports, each printing its result to standard
 * out; main runs only the du filter, on a fixed listing with depth 6. goDfDaily echoes lines that
 * name a volume or a time-zone flag. sumMovieSizes totals the fifth whitespace column of a listing
 * and counts its lines.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ParseDfDaily {
	public static String FILE = "/sanhome/jdoe/DfDaily.txt";
	public static String VOL_DFDAILY = "vesta";
	
	public static String[] DATEFLAG = {"PDT","PST"};

	public static void main(String[] args) {
		goDuFile( "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/MimasDu050925.txt" , 6 );
	}
	
	private static void goDuFile( String filename , int depth ) { goDuFile( filename , depth, null ); }
	private static void goDuFile( String filename , int depth , String startFlag ) {
		try {
			BufferedReader read = new BufferedReader( new FileReader( filename ) );
			String line;
			while( ( line = read.readLine() ) != null ) {
				// The part count is the number of slashes plus one, ignoring trailing slashes, so
				// "4096 ./a/b" gives three parts and passes any depth of 2 or more.
				String[] parts = line.split("/");
				// print paths no deeper than depth, limited to startFlag when one is given
				if( ! ( startFlag != null && parts.length >= 2 && ! line.contains(startFlag) ) && parts.length <= depth + 1 ) {
					System.out.println(line);
				}
			}
			read.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public static void sumMovieSizes() throws IOException {
		String file = "/sanhome/jdoe/IrisWWWAIAMp42018.txt";
		
		BufferedReader read = new BufferedReader( new FileReader( file ) );
		
		long sumSize = 0;
		
		int numMovies = 0;
		String line;
		try {
			while( ( line = read.readLine() ) != null ) {
				String[] parts = GenUtil.whitespaceSplit(line);
				
				// A line with fewer than five fields or a non-numeric fifth field throws, and the
				// finally block still closes the reader.
				Long l = Long.parseLong( parts[4] );
				numMovies++;
				
				sumSize += l;
				
			}
		} finally {
			read.close();
		}
		System.out.println("total of " + sumSize );
		System.out.println("for " + numMovies );
	}
	
	public static void goDfDaily() {
		try {
			BufferedReader read = new BufferedReader( new FileReader( FILE ) );
			
			String line;
			while( ( line = read.readLine() ) != null ) {
				if( line.contains( VOL_DFDAILY ) ) System.out.println( line );
				// The checks are independent, so a line matching the volume and a flag, or both
				// flags, is printed more than once.
				for( String d : DATEFLAG ) {
					if( line.contains( d ) ) System.out.println( line );
				}
			}
			read.close();
		} catch (IOException ioe) { ioe.printStackTrace(); }
	}

}
