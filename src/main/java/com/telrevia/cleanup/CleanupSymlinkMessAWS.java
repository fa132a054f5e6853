/*
 * Reads a file list of paths, keeps each distinct path segment that looks like an obsshort, and
 * prints the sorted set and its size. The three private helpers each take that same sorted set.
 * One writes it out as a reset list, and the other two write deletion scripts for S3 and for
 * triton and mark them executable. `main` only gathers and prints the set and calls none of the
 * helpers.
 */
package com.telrevia.cleanup;

import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.TreeSet;

/**
 * Gathers the distinct obsshorts from a file list of wwwaia links and
 * prints them.
 * 
 * Helpers write a reset list and delete scripts for those obsshorts
 * on AWS and on triton.
 */
public class CleanupSymlinkMessAWS {

	
	public static void main(String[] args) {
		try {
			TreeSet<String> allObsshorts = getDistinctObsshorts();
			for( String obsshort : allObsshorts ) {
				System.out.println(obsshort);
			}
			System.out.println(allObsshorts.size());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	/**
	 * Writes one obsshort per line, in the set's sorted order.
	 */
	private static void writeResetFile(TreeSet<String> allObsshorts) throws IOException {
		BufferedWriter bw = new BufferedWriter( new FileWriter("/Users/jdoe/workspace/IRIS_RPTSVNDoc/ResetList100523.txt") );
		for (String o : allObsshorts) {
			bw.write( o + "\n" );
		}
		bw.close();
	}
	
	/**
	 * The tcsh shebang and the sourced environment file let the `aws` commands run when the script
	 * is started directly. Each obsshort gets two recursive removals, one for level2 and one for
	 * level2_compressed.
	 */
	private static void makeAWSDeleteList(TreeSet<String> allObsshorts) throws IOException {
		String script = "/sanhome/jdoe/AWSEraseJunkScript";
		BufferedWriter write = new BufferedWriter( new FileWriter(script) );
		write.write("#!/bin/tcsh\n");
		write.write("source /home/jdoe/jdoe_aws/iris_s3bucket_updater_env.csh\n");
		for( String o : allObsshorts ) {
			String awsPath1 = GshuttleRsyncMaker.fullPathForObsshort("s3://iris-archive.example/data/level2", o);
			String awsPath2 = GshuttleRsyncMaker.fullPathForObsshort("s3://iris-archive.example/data/level2_compressed", o);
			write.write("aws s3 rm "+awsPath1+" --recursive\n");
			write.write("aws s3 rm "+awsPath2+" --recursive\n");
		}
		write.close();
		Runtime.getRuntime().exec("chmod 755 "+script);
	}
	
	private static void makeTritonDeleteList(TreeSet<String> allObsshorts) throws IOException {
		String script = "/sanhome/jdoe/CleanupSymlinkTritonScript";
		BufferedWriter bw = new BufferedWriter( new FileWriter(script) );
		for( String o : allObsshorts ) {
			// Appending "wwwaia/" limits each removal to that subdirectory of the observation's
			// level2 directory. Each command is also echoed to the console.
			String cmd = "rm -rfv "+GshuttleRsyncMaker.fullPathForObsshort("/triton/iris_media_snowball/level2/", o)+"wwwaia/";
			System.out.println(cmd);
			bw.write(cmd+"\n");
		}
		bw.close();
		Runtime.getRuntime().exec("chmod 755 "+script);
		
	}
	

	/**
	 * read in my filelist and make a set of distinct obsshorts from the 
	 * filenames therein provided
	 */
	public static TreeSet<String> getDistinctObsshorts() throws IOException {
		BufferedReader read = 
			new BufferedReader( new FileReader("/Users/jdoe/workspace/IRIS_RPTSVNDoc/wwwaiaLinksRedo.txt")); 
		TreeSet<String> obsshorts = new TreeSet<String>(); //sorted
		while( true ) {
			String line = read.readLine();
			if( line==null ) { break; }
			// Every segment with an underscore and without "delete" is kept. In
			// ".../20150712_031522_3620258102/wwwaia/x.gif", only the observation segment
			// qualifies, because neither "wwwaia" nor "x.gif" contains an underscore.
			String parts[] = line.split("/");
			for( String p : parts ) {
				if( p.contains("_") & ! p.contains("delete")) {
					//add this one
					obsshorts.add(p);
				}
			}
		}
		read.close();
		return obsshorts;
	}
}
