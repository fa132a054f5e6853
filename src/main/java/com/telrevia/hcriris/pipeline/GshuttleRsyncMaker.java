/*
 * Builds executable shell scripts of mkdir, rsync, rm, ln and touch commands that move observation
 * directories between an XSAN tree and a gshuttle tree; the Java code itself only writes the
 * scripts and starts a chmod on them. In main, database rows for observations that need movies,
 * minus those already in the movie pool, become commands that copy aia to gshuttle and re-point
 * the level2 symlinks there. Finished directories are then scanned, and observations whose wwwaia
 * is done get commands that copy back to XSAN and re-point the links. The static path fields are
 * shared by every method, and main may replace SCRIPTWRITE and FINISHED_DIRS before it uses them.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class GshuttleRsyncMaker {


	public static final String MOVIEPOOL_DIR =
			"/sanhome/data_ops/obspool_aiap6_cubemovies/";
	public static String [] FINISHED_DIRS = {
			MOVIEPOOL_DIR + "finished/" };

	public static String FINISHED_BACK_XSAN_DIR =
			MOVIEPOOL_DIR + "copied_movies_xsan/";
	
	public static final String GSHUTTLE_BASE = "/gshuttle1/ssw/irisa/data/level2/";
	public static final String XSAN_BASE = "/irisa/data/aux_products/level2/";
	public static final String LINKFROM_BASE = "/irisa/data/level2/";
	public static String SCRIPTWRITE = "/sanhome/data_ops/GshuttleRsyncScript";
	
	
	
	/**
	 * Turns an obsshort into a dated directory under base, and needs at least 8 leading YYYYMMDD
	 * characters or substring throws; e.g. base "/irisa/data/level2/" and
	 * "20140517_115025_3820359296" give
	 * "/irisa/data/level2//2014/05/17/20140517_115025_3820359296/" with a doubled slash, because
	 * base already ends in one.
	 */
	public static String fullPathForObsshort(String base,String obsshort){
		String obYYYYMMDD = obsshort.substring(0,8);
		String dir =
				obYYYYMMDD.substring(0,4) +
				File.separator +
				obYYYYMMDD.substring(4,6) +
				File.separator +
				obYYYYMMDD.substring(6); 
		return 
				base + File.separator +
				dir + File.separator +
				obsshort + File.separator;
	
	}
	
	
	/**
	 * Fixed obsshort list read only by makeBackupFUVBackTestScript.
	 */
	public static final String [] FUV_BACKGROUND_OBSSHORTS = {
		"20140517_115025_3820359296",
		"20140602_121234_3820611296",
		"20140607_120934_3820611296",
		"20140704_114030_3824263396",
		"20141019_020951_3820173296",
		"20210921_110914_3620108077",
		"20210922_144346_3620108077",
		"20210923_154555_3620108077",
		"20210924_171725_3620108077",
		"20210925_022251_3620108077",
		"20210926_055030_3620108077",
		"20221025_033046_3882010194",
		"20221026_031445_3882010194",
		"20221216_042031_3882010194",
		"20221219_080316_3882010194",
		"20221218_045608_3893012099"
	};
	
	
	
	
	
	public static void makeBackupFUVBackTestScript() throws SQLException, IOException{
		HCRConsts.initDateFormats();
		String scriptFile = "/sanhome/sampleuser/FUVBackTesting/RsyncScript";
		BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile));
		List<String> rmCmds = new ArrayList<String>();
		for(String obsshort : FUV_BACKGROUND_OBSSHORTS){
			String srcPath = fullPathForObsshort(LINKFROM_BASE, obsshort);
			//remove trailing slash
			srcPath = srcPath.substring(0,srcPath.length()-1);
			// With no trailing slash on the source, rsync copies the obsshort directory itself
			// into the destination rather than just its contents.
			String cmd = "rsync -av " + srcPath + " /sanhome/sampleuser/FUVBackTesting/Version2BackgroundTest/";
			System.out.println(cmd);
			bw.write(cmd + "\n");
			//removes are only collected and printed, not run
			String rmCmd = "rm " + srcPath + "/*log";
			rmCmds.add(rmCmd);
		}
		bw.close();
		// exec starts chmod without waiting, so the method may return before the script is
		// executable.
		Runtime.getRuntime().exec("chmod 755 " + scriptFile);
		
		System.out.println(scriptFile);
		System.out.println("\n\nRemoves to trigger runs:");
		for(String rm : rmCmds){
			System.out.println(rm);
		}
		
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Same pattern as the FUV script, but the obsshorts come from the database in ascending order
	 * instead of a fixed list.
	 */
	public static void makeV34BackupScript() throws SQLException, IOException{
		HCRConsts.initDateFormats();
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		String query =
				"select iris_obsshort from voevents where iris_datalinked and obswheel10 = 3400000000 order by iris_obsshort";
		ResultSet rs = hcr.executeQuery(query);
		String scriptFile = "/sanhome/sampleuser/V34Backups/RsyncScript";
		BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile));
		while(rs.next()){
			System.out.println(rs.getString(1));
			String obsshort = rs.getString(1);
			String srcPath = fullPathForObsshort(LINKFROM_BASE, obsshort);
			//remove trailing slash
			srcPath = srcPath.substring(0,srcPath.length()-1);
			String cmd = "rsync -av " + srcPath + " /sanhome/sampleuser/V34Backups/";
			System.out.println(cmd);
			bw.write(cmd + "\n");
		}
		rs.close();
		hcr.close();
		conn.close();
		bw.close();
		Runtime.getRuntime().exec("chmod 755 " + scriptFile);
		
		System.out.println(scriptFile);
	}
	
	
	
	public static void finalTritonClientRsync() throws IOException{
	}


	public static void main(String[] args) throws IOException,SQLException {
		HCRConsts.initDateFormats();
		// On a matching development host the script goes to a test path, so the production script
		// is left alone.
		if(HCRConsts.getHostname().contains("devhost.example")){
			SCRIPTWRITE = "/sanhome/sampleuser/GshuttleRsyncTestScript";
		}
		if(args.length == 2) args[0].equals("forcefile");
		// A single argument replaces the list of finished directories scanned below.
		if(args.length == 1) FINISHED_DIRS = new String[] { args[0] };

		List<String> finishedDirs = new ArrayList<String>();
		for(String f : FINISHED_DIRS){
			finishedDirs.add(f);
		}
		
		BufferedWriter write = new BufferedWriter(new FileWriter(SCRIPTWRITE));
		List<String> cmdsToGS = new ArrayList<String>();
		List<String> cmdsFromGS = new ArrayList<String>(); 
		//vela to gshuttle
		TreeSet<String> inMoviePool = ObspoolMaker.getInObspoolAlready(MOVIEPOOL_DIR);
		Date cutoffDateRecent = new Date(); 
		// Three days in milliseconds: 3*24*3600 = 259200, and multiplying by 1000l makes the
		// result the long 259,200,000.
		cutoffDateRecent.setTime(cutoffDateRecent.getTime() - 3*24*3600*1000l);
		// Picks observations that have a compressed URL and at least 9 cubes, and whose mp4 link
		// is missing or whose fits work is newer than their wwwaia; they must also have been
		// logged within the last three days or received more than three days ago, newest first.
		String dbQ = "select iris_obsshort from voevents where " +
			"martinaia_compurl is not null and " +
			"( iris_martinaia_mpfourlinked <= 0 or " +
			"martinaia_fitsdone >  martinaia_wwwaiadone ) and "+
			"martinaia_numcubes >= 9 and " +
			" (martinaia_logdate > '" +
			HCRConsts.timeFormatDB.format(cutoffDateRecent)+
			"' OR \"receiptTime\" < '" + 
			HCRConsts.timeFormatDB.format(cutoffDateRecent) + "') "+
			 " order by iris_obsshort desc";
		System.out.println(dbQ);
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		ResultSet rs = hcr.executeQuery(dbQ);
		List<String> obsshortsToMovie = new ArrayList<String>(); 
		int maxBatch = 50;
		int curBatch = 0;
		// Only observations outside the pool count toward the 50 cap, so pool hits do not shrink
		// the batch.
		while(rs.next() && curBatch < maxBatch){
			System.out.println("considering for moviemaking: " + rs.getString(1));
			
			String o = rs.getString(1);
			if(!(inMoviePool.contains(o))){
			obsshortsToMovie.add(o);
			curBatch++;
			}else{
				System.out.println("skipping b/c in pool: " + o);
			}
		}
		rs.close();
		hcr.close();
		conn.close();
		
		int toVelaCount = 0;
		int fromVelaCount = 0;
		for(String o : obsshortsToMovie){
			System.out.println("doing cmd for " + o);
			String gsObsdir = fullPathForObsshort(GSHUTTLE_BASE,o);
			String xsanObs = fullPathForObsshort(XSAN_BASE,o);
			String linkObs = fullPathForObsshort(LINKFROM_BASE,o);
			
			// Order matters here: directories exist before rsync, and each old link is removed
			// before ln -s, so the links end up pointing at the gshuttle copy.
			cmdsToGS.add("mkdir -p " + gsObsdir + "aia");
			cmdsToGS.add("mkdir -p " + gsObsdir + "wwwaia");
			cmdsToGS.add("rsync -av " + xsanObs + 
				"aia/ " + gsObsdir + "aia/");
			cmdsToGS.add("rm " + linkObs + "aia");
			cmdsToGS.add("ln -s " +
				gsObsdir + "aia " +
				linkObs + "aia");
			cmdsToGS.add("rm " + linkObs + "wwwaia");
			cmdsToGS.add("ln -s " +
				gsObsdir + "wwwaia " +
				linkObs + "wwwaia");	
			
			// Leaves a marker under requested/ in the movie pool; the pool path already ends in a
			// slash, so the separator doubles it.
			cmdsToGS.add("touch " +
				MOVIEPOOL_DIR + File.separator + "requested/" + o);
			toVelaCount++;
		}

		//obsshorts already copied back to XSAN
		TreeSet<String> alreadyRsynced = new TreeSet<String>();
		File xsanBackDir = new File(FINISHED_BACK_XSAN_DIR);
		// list returns null if the directory is missing or unreadable, and the loop would then
		// throw NullPointerException.
		String [] obsshortsRsynced = xsanBackDir.list();
		for(String s : obsshortsRsynced) alreadyRsynced.add(s);
		
		List<String> resetDeletedCmds = new ArrayList<String>();
		for(String fdir : finishedDirs){
			// The 50 cap on copies back is shared across all finished directories, not applied per
			// directory.
			if(fromVelaCount >= maxBatch) break;
			File finished = new File(fdir);
			String [] obsshortDone = finished.list();
			System.out.println("scanning " + obsshortDone.length + " candidates from " + fdir);
			
			TreeSet<String> obsshortsDoneOrder = new TreeSet<String>();
			for(String o : obsshortDone) obsshortsDoneOrder.add(o);
			
			// Runs the wwwaia query again for each finished directory.
			TreeSet<String> movieDone = getObsshortsWWWAIADoneRecent();
			obsshortsDoneOrder.removeAll(alreadyRsynced);
			System.out.println("have " + obsshortsDoneOrder.size() +
				" after removing done-already from " + FINISHED_BACK_XSAN_DIR);
			for(String obsshort : obsshortsDoneOrder){
				
				if(movieDone.contains(obsshort)){
					if(alreadyRsynced.contains(obsshort)){
						System.out.println("already copied " + obsshort + " so skipping");
						continue;
					}
					String srcObs = fullPathForObsshort(GSHUTTLE_BASE,obsshort);
					String destObs = fullPathForObsshort(XSAN_BASE,obsshort);
					String linkObs = fullPathForObsshort(LINKFROM_BASE,obsshort);
					
					cmdsFromGS.add("mkdir -p " + destObs + "wwwaia");
					// The first rsync takes every aia_l2 file, gifs included; the second takes the
					// rest of wwwaia except the gifs.
					cmdsFromGS.add("rsync -av " + srcObs + "wwwaia/aia_l2*.* " +
						destObs + "wwwaia/");
					//the rest of wwwaia, leaving out the gifs
					cmdsFromGS.add("rsync -av --exclude '*.gif' " +
						srcObs + "wwwaia/ " +
						destObs + "wwwaia/");

					// Links are re-pointed at the XSAN copies, so the level2 tree stops depending
					// on gshuttle.
					cmdsFromGS.add("rm " + linkObs + "aia");
					cmdsFromGS.add("ln -s " +
						destObs + "aia " +
						linkObs + "aia");
					cmdsFromGS.add("rm " + linkObs + "wwwaia");
					cmdsFromGS.add("ln -s " +
						destObs + "wwwaia " +
						linkObs + "wwwaia");
					// This marker in FINISHED_BACK_XSAN_DIR puts the obsshort into alreadyRsynced
					// on the next run, so it is not copied back twice.
					cmdsFromGS.add("touch " +
						FINISHED_BACK_XSAN_DIR + obsshort);
					fromVelaCount++;
					if(fromVelaCount >= maxBatch) break;
				}else{ //wwwaia not done
					System.out.println("not seeing " + obsshort +
						" wwwaia_done yet; skipping");
					// These SQL deletes are only collected and printed, never executed.
					resetDeletedCmds.add(
						"delete from  cleaned_parent_urls_bcd" +
						" where gif_done ilike '%" + obsshort + "%';");
				}
				
			}
		}
		String counts =
				"#total obs to gshuttle: " + toVelaCount + 
				" and total wwwaia to XSAN: " + fromVelaCount;
		System.out.println(counts);
		for(String cmd : resetDeletedCmds) System.out.println(cmd);
		write.write(counts + "\n");
		// The script runs the copies back to XSAN before the new copies to gshuttle, between two
		// timestamps.
		write.write("echo \"starting at\"\ndate\n");
		for(String c : cmdsFromGS){
			write.write(c + "\n");
		}
		for(String c : cmdsToGS){
			write.write(c + "\n");
		}
		write.write("echo \"done at\"\ndate\n");
		write.close();
		Runtime.getRuntime().exec("chmod 755 " + SCRIPTWRITE);
	}
	
	
	/**
	 * Returns obsshorts that have a compressed URL and were logged within the last five days; the
	 * set is sorted and has no duplicates.
	 */
	public static TreeSet<String> getObsshortsCompressionDoneRecent() throws SQLException{
		Connection hc = HCRConsts.connectHCR();
		Statement hcr = hc.createStatement();
		Date fiveDaysAgo = new Date();
		fiveDaysAgo.setTime(fiveDaysAgo.getTime() - 5*24l*3600*1000l);
		ResultSet rs = hcr.executeQuery("select iris_obsshort from voevents where " +
				"martinaia_compurl is not null and " +
				"martinaia_logdate > '"+HCRConsts.timeFormatDB.format(fiveDaysAgo) +
				"'");
		TreeSet<String> ans = new TreeSet<String>(); 
		while(rs.next()) ans.add(rs.getString(1));
		rs.close();
		hcr.close();
		hc.close();
		return ans;
	}
	
	
	/**
	 * Returns obsshorts whose parentUrl appears in cleaned_parent_urls_bcd.gif_done and whose
	 * wwwaia finished within 120 days; the l suffixes keep 120*24*3600*1000 = 10,368,000,000 ms
	 * from overflowing int.
	 */
	public static TreeSet<String> getObsshortsWWWAIADoneRecent() throws SQLException{
		Connection hc = HCRConsts.connectHCR();
		Statement hcr = hc.createStatement();
		
		TreeSet<String> ans = new TreeSet<String>();
		Date wwwaiaDaysAgo = new Date(); 
		wwwaiaDaysAgo.setTime(
			wwwaiaDaysAgo.getTime()-120*24l*3600l*1000l);
		ResultSet rs = hcr.executeQuery("select iris_obsshort from voevents where " +
			"\"parentUrl\" in (select gif_done from cleaned_parent_urls_bcd) and " +
			"martinaia_wwwaiadone is not null and " +
			"martinaia_wwwaiadone > '" + HCRConsts.timeFormatDB.format(wwwaiaDaysAgo) + "'");
		while(rs.next()) ans.add(rs.getString(1));
	
		rs.close();	
		
		hcr.close();
		hc.close();
		return ans;
	}
}
