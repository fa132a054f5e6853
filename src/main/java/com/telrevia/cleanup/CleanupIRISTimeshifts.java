/*
 * Finds IRIS observation directories that appear in the prep tree but never reached processed
 * events, and writes two deletion scripts for their leftover products. `main` first calls
 * `fillFromPrepTree`, which stores every observation-named directory in all_ever_seen_obsshorts.
 * It then calls `findOnesMissing`, which subtracts names with processed voevents, names younger
 * than 14 days and names whose level2 directory still exists. Both steps share the `hcr`
 * statement, which is opened when the object is built. The scripts are written and made executable
 * but not run; the console prints where to run them.
 */
package com.telrevia.cleanup;

import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

public class CleanupIRISTimeshifts {

	/**
	 * The initializer runs during construction, which is why the constructor declares SQLException
	 * for a failed connection.
	 */
	private Statement hcr = HCRConsts.connectHCR().createStatement();
	private PreparedStatement insert;
	
	public static void main(String[] args) {
		try {
			CleanupIRISTimeshifts cleaner = new CleanupIRISTimeshifts();
			cleaner.fillFromPrepTree();
			cleaner.findOnesMissing();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public CleanupIRISTimeshifts() throws SQLException {
	}
	
	/**
	 * fill the table all_ever_seen_obsshorts
	 * assumes input directory is /irisa/data/prep/year/
	 */
	private void fillFromPrepTree() throws SQLException {
		// A TreeSet collapses names found more than once and keeps them in sorted order for the
		// inserts.
		TreeSet<String> obsshorts = new TreeSet<String>();
	    String rootDir = "/irisa/data/prep/2025/";
	    rootDir = "/irisa/data/prep/2025/";
	  	System.out.println("filling from prep dir/subdir:\n");
	  	System.out.println(rootDir);
	    recurseFillPrepTree(obsshorts, new File(rootDir));
	    recurseFillPrepTree(obsshorts, new File(rootDir));

		insert = hcr.getConnection().prepareStatement("insert into all_ever_seen_obsshorts VALUES ( ? )");
		for( String o : obsshorts ) {
			insert.setString(1,o);
			// Each insert has its own try, so a row the table rejects is ignored and the loop
			// moves on to the next name.
			try {
				insert.executeUpdate();
				System.out.println("added obsshort "+o);
			} catch( Exception e) {
			}
		}
		insert.close();
	}

	private void recurseFillPrepTree(TreeSet<String> obsshorts, File file) {
		for( File f : file.listFiles() ) {
			if (f.isDirectory()) {
				String name = f.getName();
				// A directory counts as an observation when character 8 and character 15 are
				// underscores. For example, "20150712_031522_3620258102" has "20150712" before
				// index 8 and "031522" between the two underscores. Every subdirectory is recursed
				// into whether or not it matches.
				if( name.length() > 15 && name.charAt(8) == '_' && name.charAt(15) == '_' ) {
					obsshorts.add( name );
				}
				recurseFillPrepTree( obsshorts, f );
			}
		}
	}
	
	private void findOnesMissing() throws SQLException, ParseException, IOException {
		// Names begin with the date and time, so this string comparison selects observations after
		// that moment.
		String q1 = "select * from all_ever_seen_obsshorts where iris_obsshort > '20150701_000000' ";
		
		TreeSet<String> onesMissing = new TreeSet<String>();
		ResultSet rs = hcr.executeQuery(q1);
		while( rs.next() ) {
			onesMissing.add( rs.getString(1) );
		}
		rs.close();
		
		//remove those in the database
		rs = hcr.executeQuery("select distinct iris_obsshort from voevents where iris_processed");
		while( rs.next() ) {
			String obsshort = rs.getString(1);
			// Null obsshorts are skipped, and removing a name that is not in the set changes
			// nothing.
			if( obsshort != null ) {
				onesMissing.remove( obsshort );
			}
		}
		rs.close();
		
		ArrayList<String> removeList = new ArrayList<String>();
		//remove too recent (last 14 days)
		HCRConsts.initDateFormats();
		Date thresh = new Date();
		// 14 days is 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms subtracted from now.
		thresh.setTime(  thresh.getTime() - 14L * 24 * 60 * 60 * 1000 );
		System.out.println("all gone obsshorts");
		for( String o : onesMissing ) {
			System.out.println(o);
			// The first 15 characters, such as "20150712_031522", are the part parsed as a date.
			String datePart = o.substring(0, 15);
			
			if( HCRConsts.irisObsdirFormat.parse(datePart).after( thresh ) ) {
				removeList.add(o);
				System.out.println("removing obsshort "+o+" because too recent");
			} else {
				String l2Path = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", o);
				File dir = new File(l2Path);
				if( dir.exists() ) {
					System.out.println("removing obsshort "+o+" because "+dir.getAbsolutePath()+" exists");
					removeList.add(o);
				}
			}
		}
		// Matches are gathered in a separate list because removing from the TreeSet while
		// iterating it would throw ConcurrentModificationException.
		onesMissing.removeAll(removeList);
		
		String delScriptAWS = "/home/jdoe/ClearTimeshiftAWSScript";
		BufferedWriter bw = new BufferedWriter( new FileWriter(delScriptAWS) ); 
		// Each remaining obsshort gets two `aws s3 rm` lines, for level2 and for
		// level2_compressed. Each line is built by swapping the local "/irisa/data/" prefix for
		// the bucket prefix.
		for(String o : onesMissing ) {
			String s3DelCmd = "/usr/local/bin/aws s3 rm ";
			String localBasePath = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2", o);
			s3DelCmd += localBasePath.replace("/irisa/data/", "s3://iris-archive.example/data/");
			bw.write( s3DelCmd+"\n" );
			
			String s3DelCompCmd = "/usr/local/bin/aws s3 rm ";
			String localBasePathComp = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2_compressed/", o);
			s3DelCompCmd += localBasePathComp.replace("/irisa/data/", "s3://iris-archive.example/data/");
			bw.write( s3DelCompCmd+"\n" );
		}
		bw.close();
		Runtime.getRuntime().exec("chmod 755 "+delScriptAWS);
		System.out.println("As jdoe/worker.example:");
		System.out.println("source /home/jdoe/jdoe_aws/iris_s3bucket_updater_env.csh");      
		System.out.println(delScriptAWS);

		String delScriptLocal = "/sanhome/jdoe/ClearTimeshiftLocalScript";
		bw = new BufferedWriter( new FileWriter(delScriptLocal) ); 
		// Unlike the S3 script, this script only gets a line for a local directory that exists at
		// the moment the script is written.
		for(String obsshort : onesMissing ) {
			String compPath = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2_compressed/", obsshort);
			File compFolder = new File(compPath);
			if( compFolder.exists() ) {
				String delL2_C = "rm -rfv "+compPath;
				bw.write(delL2_C+"\n");
				System.out.println("found something in one to remove "+compPath);
			}
			
			String sdocubePath = GshuttleRsyncMaker.fullPathForObsshort("/sedna/ssw/irisa/data/level2/", obsshort);
			File sdocubeFolder = new File(sdocubePath);
			if( sdocubeFolder.exists() ) {
				String delL2_SDO = "rm -rfv "+sdocubePath;
				bw.write(delL2_SDO+"\n");
				System.out.println("found something in one to remove "+sdocubePath);
			}
			
			String sdocubeCompPath = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/sdocubes_compressed/", obsshort);
			File sdocubeCompFolder = new File(sdocubeCompPath);
			if( sdocubeCompFolder.exists() ) {
				String delL2_SDOComp = "rm -rfv "+sdocubeCompPath;
				bw.write(delL2_SDOComp+"\n");
				System.out.println("found something in one to remove "+sdocubeCompPath);
			}
		}
		bw.close();
		Runtime.getRuntime().exec("chmod 755 "+delScriptLocal);
		
		System.out.println("As data_ops/anywhere:");
		System.out.println(delScriptLocal);

	}

}
