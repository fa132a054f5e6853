/*
 * Treats each entry in the backup directory as an observation short name and prints an rsync
 * command copying that observation's www/raster directory into the entry. It then prints the
 * matching rm -rf commands. Nothing is executed.
 */
package com.telrevia.cleanup;

import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;

import java.io.File;
import java.util.ArrayList;

public class PrepBackupRasterBackwards {

	public static final String BACKUPDIR = "/sanhome/jdoe/backupSiteRasterBackwards/";

	public static void main( String[] args ) {
		File backupdir = new File( BACKUPDIR );

		String[] obsshorts = backupdir.list();

		ArrayList<String> rmCmds = new ArrayList<String>();
		for( String o : obsshorts ) {
			String base = "/irisa/data/level2";
			
			// This one observation is looked up under the level2_nrt tree instead of level2.
			if( o.contains("20230520_223213_4204700139" ) ) base = "/irisa/data/level2_nrt";
			String rsyncCmd = "rsync -av " + GshuttleRsyncMaker.fullPathForObsshort( base , o ) + "www/raster " + BACKUPDIR + o + "/" ;

			System.out.println(  rsyncCmd );

			rmCmds.add( "rm -rf " + GshuttleRsyncMaker.fullPathForObsshort( base , o ) + "www/raster " );
		}

		System.out.println("\n\n");
		for( String rm : rmCmds ) System.out.println( rm );
	}

}
