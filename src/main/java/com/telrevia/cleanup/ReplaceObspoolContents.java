/*
 * Prints a touch command for each whitespace-separated token in the list file that starts with
 * "201810"; tokens are used as given, so they resolve relative to wherever the output is run.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ReplaceObspoolContents {
	public static final String LISTFILE = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/FinishedListTemp.txt";

	public static void main(String[] args) throws IOException {
		BufferedReader read = new BufferedReader( new FileReader( LISTFILE ) );

		String line;
		while( ( line = read.readLine() ) != null ) {
			String[] parts = GenUtil.whitespaceSplit(line);

			for( String p : parts ) {
				if( p.startsWith("201810") ) {
					System.out.println( "touch " + p );
				}
			}
		}

		read.close();
	}


}
