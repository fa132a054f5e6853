/*
 * Totals the disk use of cutout job folders from du and ls -l style listings and database rows,
 * and writes shell scripts that copy, delete and symlink those folders between volumes. Most
 * methods are standalone reports: they split each "size path" line on whitespace, convert the size
 * with parseDuPiece, and print totals. The script builders query voevents and related tables
 * through HCRConsts.connectHCR, then either print one command per line or write them to a file and
 * chmod it; no built script is run here. The Sam-page methods share static state: grokSamsPages
 * fills LOCS_READ and locs before getSizeFromSamPage searches them, and both record estimates in
 * sizeEstsSamPages and count misses in NUM_NOTFOUND. main runs only grokIRIS_AIA_Results.
 */
package com.telrevia.cleanup;

import com.idl.javaidl.JIDLInteger;
import com.idl.javaidl.JIDLObject;
import com.idl.javaidl.JIDLString;
import com.telrevia.GenUtil;
import com.telrevia.hcriris.pipeline.VOEventCrawler;
import com.telrevia.idlutil.IDL_API;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class EstimateCutoutSize {
	
	
	/**
	 * du listing read by goJupiterAia; every line must hold at least two whitespace-separated
	 * fields, a size and a path.
	 */
	public static final String DUFILE = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/JupiterIrisDataDu.txt";
	
	/**
	 * Both script paths are written by makeIRIS_AIA_Duscript, one du command per database row.
	 */
	public static final String DUSCRIPT = "/sanhome/jdoe/AnotherAIAIRISDuScript";
	public static final String DUSCRIPT_CUTOUTS = "/sanhome/jdoe/YetAnotherAIAIRISDuScript";
	
	/**
	 * Sums field index 4 of each line, which is the size column of ls -l output; a line with fewer
	 * fields or a non-numeric size throws out of the method.
	 */
	public static final void sumPhilMediaStuff() throws IOException{
		
		String file = "/sanhome/jdoe/2018AllPSMedia.txt";
		BufferedReader read = new BufferedReader(new FileReader(file));
		
		int indexParse = 4;
		
		long total = 0;
		while (true){
			String line = read.readLine();
			if (line == null){
				break;
			}
			
			String[] parts = GenUtil.whitespaceSplit(line);
			total += Long.parseLong(parts[indexParse]);
			
		}
		read.close();
		
		System.out.println(total);
	}
	
	/**
	 * Builds two maps of last path component to bytes from du listings, then joins them through
	 * database rows that pair an iris_obsshort with an sdo_ssw_jobid. A row counts only when both
	 * keys are present. For example, 2 GiB of matched IRIS data against 0.5 GiB of matched cutouts
	 * prints a ratio of 0.25. With no matches both totals stay 0.0 and the ratio prints NaN.
	 */
	public static final void compareIRIS_CutoutResults() throws IOException, SQLException {

		
		String cutoutDu = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/OberonDu102017.txt";
				
		String[] irisDu = new String[2];
		
		String base = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/";
		
		irisDu[0] = base + "IrisL2_2013Du.txt";
		irisDu[1] = base + "IrisL2_2015Du.txt";

		
		TreeMap<String, Double> cutoutMap = parseAllEnds(cutoutDu);
		TreeMap<String, Double> irisMap = new TreeMap<String, Double>();
		for (String iris : irisDu){
			// putAll lets a later listing overwrite an earlier one when the same folder name
			// appears in both.
			irisMap.putAll(parseAllEnds(iris));
		}
		
		String dbQ = "select iris_obsshort, sdo_ssw_jobid from voevents where martinaia_compurl is not null and martinaia_logdate > '2017-07-01' order by iris_obsshort";
		Statement hcr = HCRConsts.connectHCR().createStatement();
		
		ResultSet rs = hcr.executeQuery(dbQ);
		
		int numMatched = 0;
		double totIrisL2 =0;
		double totCutouts = 0;
		while (rs.next()){
			String keyIris = rs.getString(1);
			String keyCutout = rs.getString(2);
			if (irisMap.containsKey(keyIris) && cutoutMap.containsKey(keyCutout)){
				numMatched++;
				System.out.println(keyIris);
				totIrisL2 +=irisMap.get(keyIris);
				totCutouts+=cutoutMap.get(keyCutout);
			}
		}
		
		rs.close();
		// The connection is fetched before the statement is closed, because the statement is the
		// only handle on it here.
		Connection conn = hcr.getConnection();
		hcr.close();
		conn.close();
		System.out.println("on " + numMatched + " matches");
		System.out.println("total of (iris, cutout): " + totIrisL2 +", " + totCutouts);
		System.out.println("ratio cutout/iris: " + totCutouts/totIrisL2);
	}
	/**
	 * Every total comes from the non-strict sumAll, which matches any path containing the given
	 * text. As a result, "aia" also matches the "wwwaia" paths, so subtracting the wwwaia sum
	 * leaves the uncompressed cubes alone. In the same way, the non-www cutout size is the "total"
	 * sum minus the "www" sum. "total" matches the grand-total line that du -c prints.
	 */
	public static final void grokIRIS_AIA_Results() {
		System.out.println("All Hinode = " + sumAll("/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/ArielDu052925.txt", "hinode"));
		
		String IRISFile = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/UncompressedIrisaLevel2_061125.txt";
		String oberonFile = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/ArielDu052925.txt";
		String cutoutsFile = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/ErosDu052925.txt";
		
		
		
		String allWWWFile = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/JupiterIrisForWWW.txt";
		String allRasterFile = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/JupiterIrisForRaster.txt";
		
		//get total of all iris
		long allIrisa = sumAll(IRISFile, "total");
		long aia_oberon_UCCubesWWW = sumAll(oberonFile, "aia");
		long aia_oberon_www = sumAll(oberonFile, "wwwaia");
		long all_oberon_cutouts = sumAll(cutoutsFile, "total");
		long aia_oberon_UCCubes = aia_oberon_UCCubesWWW - aia_oberon_www;
		
		long cutout_www = sumAll(cutoutsFile, "www");
		long cutout_nonwww = all_oberon_cutouts - cutout_www;
		
		
		System.out.println("AIA cutouts for IRIS:");
		System.out.println("total : "  +all_oberon_cutouts);
		System.out.println("www: " + cutout_www);
		System.out.println("FITS: " + cutout_nonwww);
		
		long real_all_www = sumAll(IRISFile, "www");
		
		
		
		// Dividing by 1073741824 (2^30) converts bytes to GiB; for example, 3221225472 bytes gives
		// 3.0.
		double gbAllIrisa = ((double) 1 * allIrisa)/((double) 1073741824);
		double gbAIA_UCCubes = ((double) 1 * aia_oberon_UCCubes)/((double) 1073741824);
		double gbAllTitan = ((double) 1 * all_oberon_cutouts)/((double) 1073741824);
		double gb_wwwaia = ((double) 1 * aia_oberon_www)/((double) 1073741824);
		double gbReal_all_www = ((double) 1 * real_all_www)/((double) 1073741824);
		
		System.out.println("GB all irisa: " + gbAllIrisa);
		System.out.println("GB AIA uncompressed cubes: " + gbAIA_UCCubes);
		System.out.println("GB wwwaia: " + gb_wwwaia);
		System.out.println("GB www irisa: " + gbReal_all_www);
		System.out.println("GB all cutouts: " + gbAllTitan);

		
	}
	
	/**
	 * Lines that do not split into exactly two fields are skipped. Each key is the last path
	 * component, and a later line with the same key replaces the earlier one. For example, "1.5G
	 * /data/x/job1" maps "job1" to 1610612736.0. Because String.split drops trailing empty
	 * strings, "/data/x/job1/" also yields "job1". File.separator is used as a regular expression
	 * here.
	 */
	public static TreeMap<String, Double> parseAllEnds(String filepath) throws IOException{
		TreeMap<String, Double> result = new TreeMap<String, Double>();
		BufferedReader read = new BufferedReader(new FileReader(filepath));
		while(true){
			String line = read.readLine();
			if (line == null){
				break;
			} 
			String[] parts = GenUtil.whitespaceSplit(line);
			if (parts.length != 2)
				continue;
			Double val = parseDuPiece(parts[0]);
			
			
			String[] parts2 = parts[1].split(File.separator);
			String key = parts2[parts2.length-1];
			result.put(key, val);

		}
		
		read.close();
		
		return result;
	}
	
	
	
	/**
	 * Non-strict form: a line counts when its path contains lineToSum anywhere.
	 */
	public static final long sumAll(String filepath,  String lineToSum){
		return sumAll(filepath, lineToSum, false);
	}
	

	/**
	 * Sums du lines for cutout folders that are not tied to IRIS. The job ids from voevents and
	 * iris_aia_cutouts are gathered into one set first. A line is then dropped if any path
	 * component equals "www", matches a gathered job id, or equals "swap_els" in any case. The
	 * component loop does not stop at the first hit, so the skip message can print more than once
	 * for one line.
	 */
	public static void sizeNonIRISCutouts() throws SQLException, IOException{
		
		String filename = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/TritonSswClientDu_050819.txt";
		BufferedReader read = new BufferedReader(new FileReader(filename));
		TreeSet<String> allIRISJobids = new TreeSet<String>();
		Statement hcr = HCRConsts.connectHCR().createStatement();
		ResultSet rs = hcr.executeQuery("select distinct sdo_ssw_jobid from voevents where sdo_ssw_jobid is not null");
		while (rs.next()){
			allIRISJobids.add(rs.getString(1));
		}
		rs.close();
		rs = hcr.executeQuery("select distinct sdo_ssw_jobid from iris_aia_cutouts");
		while (rs.next()){
			allIRISJobids.add(rs.getString(1));
		}
		rs.close();
		
		long sum = 0;
		long totalLines = 0;
		while (true){
			String line = read.readLine();
			if (line == null){
				break;
			}
			
			String[] parts = GenUtil.whitespaceSplit(line);
			if (parts.length != 2){
				continue;
			}
			
			String[] pathParts = parts[1].split("/");
			
			boolean skipLine = false;
			for (String piece:pathParts){
				if (piece.equals("www")){
					skipLine = true;
				}
				if (allIRISJobids.contains(piece)){
					skipLine = true;
					System.out.println("skipping IRIS cutout " + piece);
				}
				if (piece.equalsIgnoreCase("swap_els")){
					skipLine = true;
				}
			}
			if (skipLine){
				continue;
			}
			
			totalLines++;
			double size = parseDuPiece(parts[0]);
			// The compound assignment casts the double to long, so each line's fractional bytes
			// are dropped.
			sum += size;
			System.out.println(line);
		}
		read.close();
		
		
		System.out.println("read " + totalLines);
		System.out.println("sum all bytes: " +sum);
		
	}
	
	/**
	 * Sums the size of every two-field line whose path matches lineToSum: with strict the path
	 * must end with it, otherwise it only has to contain it. For example, with "www", "/a/job/www"
	 * matches both ways, but "/a/wwwaia" matches only the non-strict form. Any exception, such as
	 * a missing file, prints a stack trace and returns 0, so a failure looks the same as an empty
	 * match. Each size is cast to long as it is added.
	 */
	public static final long sumAll(String filepath,  String lineToSum, boolean strict){
		
		long sum = 0;
	
		List<String> allLines = new ArrayList<String>();

		try{
			
			BufferedReader read = new BufferedReader(new FileReader(filepath));
			while(true){
				String line = read.readLine();
				if (line == null){
					break;
				} 
				allLines.add(line);
			}
			
			read.close();
			
			for (String line:allLines){
				String[] parts = GenUtil.whitespaceSplit(line);
				if (parts.length != 2)
					continue;
				if (strict){
					if (parts[1].endsWith(lineToSum)){
						sum+= parseDuPiece(parts[0]);

					}
				} else {
					if (parts[1].contains(lineToSum)){
						sum+=  parseDuPiece(parts[0]);
					}
				}
			}
			
			
			return sum;

		}catch (Exception e){
			e.printStackTrace();
			return 0;
		}
	}
	
	
	
	
	/**
	 * For every matching event, writes a "du -ch" line for the IRIS base path derived from
	 * parentUrl, and another for the cutout folder named by the job id. du -c output ends with a
	 * "total" line, which is the form that sumAll and parseDuPiece read.
	 */
	public static void makeIRIS_AIA_Duscript() throws SQLException, IOException{
		
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		String q = "select * from voevents where iris_processed = true and sdo_ssw_jobid is not null and martinaia_compsize_mb > 0 and iris_martinaia_mpfourlinked  >= 1 and martinaia_logdate > '2017-07-15' order by \"startTime\"";
		ResultSet rs = hcr.executeQuery(q);
		
		BufferedWriter write = new BufferedWriter(new FileWriter(DUSCRIPT));
		BufferedWriter cutoutWrite = new BufferedWriter(new FileWriter(DUSCRIPT_CUTOUTS));

		while (rs.next()){
			
			String path = VOEventCrawler.pUrlToBasePathIRIS(rs.getString("parentUrl"));
			write.write("du -ch " + path + " \n");
			String otherPath = "/oberon/ssw/ssw_client/data/" + rs.getString("sdo_ssw_jobid");
			cutoutWrite.write("du -ch " + otherPath + "\n");

			
		}
		
		// The writers are closed, and so flushed, before chmod runs. The Process returned by exec
		// is not waited on.
		rs.close();
		hcr.close();
		conn.close();
		
		write.close();
		cutoutWrite.close();
		
		Runtime.getRuntime().exec("chmod 755 " + DUSCRIPT);
		Runtime.getRuntime().exec("chmod 755 " + DUSCRIPT_CUTOUTS);

		
		
	
		
	}
	
	/**
	 * Reads two du listings into one map from path to size text, where a later file wins for a
	 * repeated path. The "total" lines are summed separately for each file. For each ".../www"
	 * path outside ssw_client, the parent is rebuilt by stripping "/www" and then removing "/aia"
	 * or "/wwwaia". For example, "/d/o1/aia/www" and "/d/o1/wwwaia/www" both become "/d/o1". A
	 * parent missing from the map gives null, which parseDuPiece turns into 0.
	 */
	public static void goJupiterAiaV2() throws IOException{
		String f1 = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/DuAIAReallyFinal1.txt";
		String f2 = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/DuAIAFinal2.txt";
		double sum1 = 0;
		double sum2 = 0;
		
		HashMap<String, String> lines = new HashMap<String, String>();
		for (String fname:new String[] {f1, f2}){
			BufferedReader read = new BufferedReader(new FileReader(fname));
			while(true){
				String line = read.readLine();
				if (line == null){
					break;
				} 
				// Every line must have at least two fields; the second one is used as the path
				// key.
				String[] parts = GenUtil.whitespaceSplit(line);
				lines.put(parts[1], parts[0]);
				if (parts[1].equalsIgnoreCase("total")){
					if (fname.equals(f1)){
						sum1+=parseDuPiece(parts[0]);

					} else {
						sum2+=parseDuPiece(parts[0]);
					}
				}
			}
			
			read.close();
		}
		
		Set<String> aias = new HashSet<String>();
		Set<String> thoseWithAIA = new HashSet<String>();
		double sumAia = 0;
		double sumAll = 0;
		
		for (String k:lines.keySet()){
			if (k.endsWith("/www") && !k.contains("ssw_client")){
				aias.add(k);
				thoseWithAIA.add(k.substring(0, k.length() - "/www".length()).replace("/aia", "").replace("/wwwaia", ""));
			} 
		}


		
		for (String a:aias){
			sumAia+=(parseDuPiece(lines.get(a)));
		}
		
		for (String a:thoseWithAIA){
			sumAll+=(parseDuPiece(lines.get(a)));
		}
		
		System.out.println("sumAia: " + sumAia);
		System.out.println("sumAll: " + sumAll);
		System.out.println("totals all IRIS incl AIA: " + sum1);
		System.out.println("totals all cutouts: " + sum2);

	}
	
	/**
	 * Paths ending in "aia" also include ones ending in "wwwaia". Removing "/aia" turns
	 * "/d/o1/aia" into "/d/o1". However, "/d/o1/wwwaia" has no "/aia" in it, so it is left
	 * unchanged and is counted in both sums.
	 */
	public static void goJupiterAia() throws IOException{
		HashMap<String, String> lines = new HashMap<String, String>();
		BufferedReader read = new BufferedReader(new FileReader(DUFILE));
		
		while(true){
			String line = read.readLine();
			if (line == null){
				break;
			} 
			String[] parts = GenUtil.whitespaceSplit(line);
			lines.put(parts[1], parts[0]);
		}
		
		read.close();
		
		Set<String> aias = new HashSet<String>();
		Set<String> thoseWithAIA = new HashSet<String>();
		
		for (String k:lines.keySet()){
			if (k.endsWith("aia")){
				aias.add(k);
				thoseWithAIA.add(k.replace("/aia", ""));
			} 
		}

		double sumAia = 0;
		double sumAll = 0;
		
		for (String a:aias){
			sumAia+=parseDuPiece(lines.get(a));
		}
		
		for (String a:thoseWithAIA){
			sumAll+=parseDuPiece(lines.get(a));
		}
		
		System.out.println(sumAia);
		System.out.println(sumAll);

	}
	
	
	/**
	 * Treats the last character as a binary unit suffix: K, M, G or T multiply by 1024 to the
	 * power 1, 2, 3 or 4. For example, "1.5G" gives 1610612736.0. Any other suffix, including a
	 * lowercase one or a plain digit, returns 0, so "512" parses as "51" with unit "2" and gives
	 * 0. Null, an empty string or a non-numeric body hits the catch and returns 0.
	 */
	public static double parseDuPiece(String part){
		try{
		String number = part.substring(0, part.length()-1);
		String unit = part.substring(part.length()-1);
		
		double fig = Double.parseDouble(number);
		
		
		if (unit.equals("K")){
			return fig * 1024;
		}
		if (unit.equals("M")){
			return fig* Math.pow(1024, 2);
		}
		if (unit.equals("G")){
			return fig* Math.pow(1024, 3);
		}
		if (unit.equals("T")){
			return fig* Math.pow(1024, 4);
		}
		return 0;
		
		} catch (Exception e){
			return 0;
		}
	}
	


	
	public static void main(String[] args) {
		try {
			grokIRIS_AIA_Results();

		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	

	
	/**
	 * This path is the same listing that grokIRIS_AIA_Results reads as its oberon file.
	 */
	public static final String HINODE_FILE = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/ArielDu052925.txt";
	
	/**
	 * Both paths end in a separator, so a job id can be appended directly; checkJobExists and
	 * makeCutoutScript build folder paths this way.
	 */
	public static final String TITAN_PATH = "/titan/ssw/ssw_client/data/";
	public static final String NEPTUNE_PATH = "/neptune/ssw_client_extra/";

	
	
	/**
	 * Prefixes only: makeCutoutScript appends a yyyyMMdd_HHmmss timestamp, so each run writes new
	 * files.
	 */
	public static final String RSYNC_SCRIPT = "/sanhome/jdoe/RsyncTitanNeptuneScript";
	public static final String ROOTLINK_SCRIPT = "/sanhome/jdoe/SymlinkTitanNeptuneScript";
	public static final String CLEANUP_SCRIPT = "/sanhome/jdoe/CleanupTitanScript";
 
	/**
	 * Caps the number of distinct event keys that makeCutoutScript gathers in one run.
	 */
	private static final int BATCH_SIZE = 1000;
	
	public static final String CUTOFF_DATE = "'2016-01-01'";
	
	/**
	 * Sums field index 4 (the ls -l size column). Lines that are too short or have a non-numeric
	 * size, such as an ls "total" header, are skipped silently by the empty catch.
	 */
	private static long sumAllLsLOutput(String fn) throws IOException{
		long sum = 0;
		
		BufferedReader read = new BufferedReader(new FileReader(fn));

		while (true){
			String line  = read.readLine();
			if (line == null){
				break;
			}
			
			String[] parts = GenUtil.whitespaceSplit(line);
			try{
			    Long size = Long.parseLong(parts[4]);
			    sum+=size;
			} catch (Exception e){}
		}
		
		read.close();
		
		
		return sum;
	
		
	}
	private static void makeQuickSymlinkOberonIRISAIAScript() throws SQLException, IOException{
	}
	

	
	
	/**
	 * Each input line is a folder name. The printed rmdir removes only an empty directory, and it
	 * comes first because ln -s onto an existing directory would create the link inside that
	 * directory instead of replacing it.
	 */
	public static void makeSymlinkCmdsTriton() throws IOException{
		
		String cutoutFile = "/Users/jdoe/PatchSymlinks.txt";
		BufferedReader read = new BufferedReader(new FileReader(cutoutFile));
		
		while (true){
			String line = read.readLine();
			if (line == null){
				break;
			}
			
			String cmd1 = "rmdir  /ariel/triton2/ssw/ssw_client/data/" + line;
			String cmd2 = "ln -s /eros/ssw/ssw_client/data/" + line + " " + "/ariel/triton2/ssw/ssw_client/data/" + line;
		
			System.out.println(cmd1);
			System.out.println(cmd2);
		}
		
		read.close();
		
		
	}
	
	/**
	 * Writes two scripts. The first only rsyncs each job folder to the destination. The second
	 * repeats that rsync, which then copies only what changed, and then deletes the source, links
	 * the source path to the copy, and hands ownership to data_ops. The order matters: the copy
	 * must finish before rm -rf, and the link can only be created once the source path is free.
	 * Rows with a null job id are skipped.
	 */
	public static void TritonErosIRISMigrate() throws IOException, SQLException{
		
		String srcPath ="/triton/ssw/ssw_client/data/";
		String tempPath = "/triton/ssw/ssw_client/data_eros_migrate/";
		String destPath = "/eros/ssw/ssw_client/data/";
		
		String scriptOne = "/Users/jdoe/CopyTritonErosScript";
		String scriptTwo = "/Users/jdoe/SymlinkTritonErosScript";
		
		BufferedWriter bwOne = new BufferedWriter(new FileWriter(scriptOne));
		BufferedWriter bwTwo = new BufferedWriter(new FileWriter(scriptTwo));

		
		String query = "select sdo_ssw_jobid from iris_aia_cutouts where (volume = 'triton' or volume = 'oberon') order by sdo_ssw_jobid";
		Statement hcr = HCRConsts.connectHCR().createStatement();
		ResultSet rs = hcr.executeQuery(query);
		while (rs.next()){
			
			String jobid = rs.getString(1);
			if (jobid == null){
				continue;
			}
			
			String rsyncCmd = "rsync -av " + srcPath + jobid + " " + destPath;

			
			bwOne.write(rsyncCmd + "\n");
			
			
			bwTwo.write(rsyncCmd + "\n");
			String delCmd = "rm -rf " + srcPath + jobid;
			String symlinkCmd = "ln -s " + destPath + jobid + " " + srcPath + jobid;
			String chownCmd = "chown -Rv data_ops " + destPath + jobid;
			String chownCmdTwo = "chown data_ops " + srcPath + jobid;
			
			bwTwo.write(delCmd + "\n");
			bwTwo.write(symlinkCmd + "\n");
			bwTwo.write(chownCmd + "\n");
			bwTwo.write(chownCmdTwo + "\n");



		}
		
		rs.close();
		hcr.close();
		
		
		bwOne.close();
		bwTwo.close();
		
		for (String script:new String[] {scriptOne, scriptTwo}){
			Runtime.getRuntime().exec("chmod 755 " + script);	
			System.out.println(script);
		}


	}
	
	
	/**
	 * Trimmed ids shorter than 10 characters, such as blank lines, are skipped. For each id, any
	 * entry at the triton path is removed with rm -f and replaced by a link to the mimas copy. All
	 * commands are buffered before writing. The printed lines remind the operator which user the
	 * script is for.
	 */
	public static void MarsMimasSymlinkMigrate() throws IOException{
		
		String fileRead = "/sanhome/jdoe/MimasCutoutList.txt";
		String outputScript = "/sanhome/jdoe/MarsMimasSSWClientSymlinkScript";
		
		BufferedReader read = new BufferedReader(new FileReader(fileRead));
		BufferedWriter write = new BufferedWriter(new FileWriter(outputScript));
		
		List<String> cmds = new ArrayList<String>();
		
		while (true){
			String jobid = read.readLine();
			if (jobid == null){
				break;
			}
			jobid = jobid.trim();
			if (jobid.length() < 10){
				continue;
			}
			cmds.add("rm -f /triton/ssw/ssw_client/data/" + jobid);
			cmds.add("ln -s /mimas/ssw/ssw_client/data/" + jobid + " /triton/ssw/ssw_client/data/" + jobid);
			
		}
		
		read.close();
		
		for (String c:cmds){
			write.write(c + "\n");
		}
		
		write.close();
		
		Runtime.getRuntime().exec("chmod 755 " + outputScript);
		
		System.out.println("as data_ops");
		System.out.println(outputScript);
		
	}
	
	/**
	 * The trailing slash on the rsync source copies the folder's contents into the same-named
	 * destination folder rather than nesting another folder inside it. After that, the triton
	 * entry is replaced with a link to the vesta copy.
	 */
	public static void KaleVestaSymlinkMigrate() throws IOException{
		
		String fileRead = "/sanhome/jdoe/KaleClientList121421.txt";
		String outputScript = "/sanhome/jdoe/KaleVestaSSWClientSymlinkScript";
		
		BufferedReader read = new BufferedReader(new FileReader(fileRead));
		BufferedWriter write = new BufferedWriter(new FileWriter(outputScript));
		
		List<String> cmds = new ArrayList<String>();
		
		while (true){
			String jobid = read.readLine();
			if (jobid == null){
				break;
			}
			jobid = jobid.trim();
			if (jobid.length() < 10){
				continue;
			}
			cmds.add("rsync -av /kale/ssw/ssw_client/data/" +jobid + "/  /vesta/ssw/ssw_client/data/" + jobid + "/");
			cmds.add("rm -f /triton/ssw/ssw_client/data/" + jobid);
			cmds.add("ln -s /vesta/ssw/ssw_client/data/" + jobid + " /triton/ssw/ssw_client/data/" + jobid);
			
		}
		
		read.close();
		
		for (String c:cmds){
			write.write(c + "\n");
		}
		
		write.close();
		
		Runtime.getRuntime().exec("chmod 755 " + outputScript);
		
		System.out.println("as data_ops");
		System.out.println(outputScript);
		
	}
	
	public static void resetSymlinksMars() throws IOException, SQLException{
	}
	
	public static void estimateAIACutoutFitsSize(){
		
		TreeSet<String> jobids = new TreeSet<String>();
		
	}
	
	/**
	 * The script starts with a tcsh line and prints the date before each rsync, so its output
	 * records when each transfer began. The source has no trailing slash, so each job folder is
	 * created under the destination data directory.
	 */
	private static void makeNeptuneOberonScript() throws SQLException, IOException{
		
		String destFile = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/RsyncMigrates/NeptuneExtraOberonScript";
		
		BufferedWriter write = new BufferedWriter(new FileWriter(destFile));
		
		write.write("#!/bin/tcsh\n\n");
		String q = "select * from ssw_event_keys_moved  order by jobid";
		
		Statement hcr = HCRConsts.connectHCR().createStatement();
		
		ResultSet rs = hcr.executeQuery(q);
		
		while (rs.next()){
			String jobid = rs.getString("jobid");
			String cmd = "rsync -av /neptune/ssw_client_extra/" + jobid + "  /oberon/ssw/ssw_client/data/";
			write.write("date\n");
			write.write(cmd + "\n");

		}
		
		rs.close();	
		write.close();
		
	
		Runtime.getRuntime().exec("chmod 755 " + destFile);

		
		
	}
	
	/**
	 * Job id to estimated bytes, filled by goFromSavFile; it is public, static and shared across
	 * calls.
	 */
	public static TreeMap<String, Long> sizeEstsSamSav = new TreeMap<String, Long>();
	
	
	/**
	 * Restores the save file into an IDL bridge and walks the qqquart struct array one element at
	 * a time. Each field is copied into an IDL variable and read back as a string. The estimate is
	 * 2 bytes × xpix × ypix × frames × wave count. For example, fovx "60", empty fovy, waves
	 * "171,193" and max_frames "10" give xpix = ypix = 100, 20 frames, and 400000 bytes. Elements
	 * whose query_source contains "iris" are skipped and are counted neither as ok nor as errors.
	 */
	@SuppressWarnings("unused")
	public static void goFromSavFile(){
		String savfile = "/Users/jdoe/LocalSSWQueue/queue/ssw_service_stats.sav";
		
		String structArr = "qqquart";
		
		String idlName = "idlName";
		JIDLObject bridge = IDL_API.getNamedBridge("moviestatus");
		bridge.setIDLVariable(idlName, new JIDLString(savfile));
		bridge.executeString("RESTORE, idlName");
		bridge.executeString("print, n_elements(qqquart)");

		bridge.executeString("n = n_elements(qqquart)");
		// Any failure inside the per-element try, such as a wrong variable type, a parse error or
		// the 1 TiB check, is counted in exceptionCount, and the job's folder is looked up on
		// stderr.
		int n = ((JIDLInteger) bridge.getIDLVariable("n")).intValue();
		
		long totEstSize=  0;

		int exceptionCount = 0;
		int numFoundOk = 0;
		
		TreeMap<Long, String> jobs = new TreeMap<Long, String>();
		
		for (int i=0; i<n; i++){
			String jobid=null;
			try{
				String currentVar = null;
				String get = null;
				System.out.print("for cutout id   ");
		
				currentVar = "qqquart(" + i + ").jobid";
				get = ((JIDLString) bridge.getIDLVariable(currentVar)).stringValue();
				jobid = get;
				System.out.println(get);
				
				
				String fovy=null;
				
				String xfov = "xfov"; 
				bridge.executeString(xfov +" = " + structArr + "(" + i + ").fovx");
				
				
				fovy = "yfov";

				bridge.executeString(fovy +" = " + structArr + "(" + i + ").fovy");
					
					
				String waves = "wavestr"; 
				
				bridge.executeString(waves +" = " + structArr + "(" + i + ").waves");

				
				String frames = "frames"; 
				
				bridge.executeString(frames +" = " + structArr + "(" + i + ").max_frames");

				String api = "qs";
				
				bridge.executeString(api +" = " + structArr + "(" + i + ").query_source");
				String queryAPI = ((JIDLString) bridge.getIDLVariable(api)).stringValue();
				if ((queryAPI != null) && queryAPI.toLowerCase().contains("iris")){
					System.out.println("skipping IRIS cutout");
					continue;
				}

				String xpixStr = ((JIDLString) bridge.getIDLVariable(xfov)).stringValue();
				double xpix = Double.parseDouble(xpixStr) / 0.6;
				
				String ypixStr = ((JIDLString) bridge.getIDLVariable(fovy)).stringValue();
				// An empty fovy reuses the x field of view, so the cutout is treated as square.
				if (ypixStr.equals("")){
					ypixStr = xpixStr;
				}
				double ypix =Double.parseDouble(ypixStr) / 0.6;
				
				String waveStr = ((JIDLString) bridge.getIDLVariable(waves)).stringValue();
				String[] parts = waveStr.split(",");
				
				String framesStr = ((JIDLString) bridge.getIDLVariable(frames)).stringValue();
				long frames2 = Math.round(Double.parseDouble(framesStr)) * parts.length;
				
				/**
				 * 2 because 16 bit data
				 * assume no compression
				 */
				long curBytes = (long)(2*xpix*ypix*frames2);	
				System.out.println("got size estimate of " + curBytes);
				
				if (curBytes > Math.pow(1024, 4)){
					System.err.println("not believing number > 1 TB");
					throw new NumberFormatException("not believing number > 1 TB");
				}
				
				if (curBytes > 140807333333l){
					System.out.println("\n\nINDEX OF BIGJOB: " + i + "\n\n");
				}
				// jobs is keyed by size, so two jobs with equal estimates keep only the later id
				// in the top-50 list. sizeEstsSamSav keeps both.
				jobs.put(curBytes, jobid);
				sizeEstsSamSav.put(jobid, curBytes);

				
				totEstSize+=curBytes;
				numFoundOk++;
			} catch (Exception e){
				e.printStackTrace();
				System.err.println("\nINDEX OF ERROR: " + i + "\n");
				if (jobid != null){
					checkJobExists(jobid, true);
				}
				exceptionCount++;
			}
		}
		
		System.out.println("raw bytes: " +totEstSize);
		System.out.println("GB: " + totEstSize/ ((double) (1<<30)));
		
		System.out.println("Exception count: " + exceptionCount);
		System.out.println("Num Found OK: " + numFoundOk);
		System.out.println("biggest hogs: ");
		
		Iterator<Long> sizes = jobs.descendingMap().keySet().iterator();
		
		for (int rank=0; rank<50 && sizes.hasNext(); rank++){
			long bytes = sizes.next();
			System.out.println(bytes + " --- " + jobs.get(bytes));
		}
		
		
	}
	
	/**
	 * Looks for index.html in the job folder under TITAN_PATH and reports the result on stderr or
	 * stdout, as the flag chooses.
	 */
	private static void checkJobExists(String jobid, boolean printErrStream) {
		
		String path = TITAN_PATH + jobid + "/index.html";
		File f = new File(path);
		
		if (printErrStream){
			if (f.exists()){
				System.err.println("Did find " + path);
			} else {
				System.err.println("NO PATH FOR " + path);
			}
			
		} else {
			if (f.exists()){
				System.out.println("Did find " + path);
			} else {
				System.out.println("NO PATH FOR " + path);
			}
			
		}
		
		
	}

	
	/**
	 * Rewrites the folder prefix in parentUrl for utility events. All update strings are gathered
	 * before any runs, because executing another query on the same Statement would close the
	 * ResultSet still being read. Single quotes are doubled to keep the SQL literal intact.
	 */
	private static void fixOldParentUrls() throws SQLException{
		
		String find = "/oberon/ssw/ssw_client/data_temp/";
		String replace = "/archive/sdo/media/ssw/ssw_client/data/";
						
		           
		
		String q = "select * from voevents where \"parentUrl\" ilike '%/ssw_service_%' and role = 'utility' and \"parentUrl\" ilike '%" + find + "%'";
		
		Connection conn = HCRConsts.connectHCR();

		Statement hcr = conn.createStatement();
		
		ResultSet rs = hcr.executeQuery(q);
		
		List<String>updates = new ArrayList<String>();
		while (rs.next()){
			String url = rs.getString("parentUrl");
			String newUrl = url.replace(find, replace);
			String update = "update voevents set \"parentUrl\" = '" + newUrl.replace("'", "''") + "' where \"eventKey\" = " + rs.getInt("eventKey");
			System.out.println(update);
			updates.add(update);
			
			
		}
		rs.close();

		
		for (String u:updates){
			hcr.executeUpdate(u);
		}
		
	}
	
	
	/**
	 * For each entry in the neptune folder that is not yet recorded, finds utility events whose
	 * parentUrl contains "/name/". A row is inserted only when exactly one event matches; zero or
	 * several matches are printed as a problem. The lookup uses the PreparedStatement, and the
	 * inserts use the plain Statement, so the two do not disturb each other. The directory must
	 * exist and be readable for list() to return entries.
	 */
	public static void updateMovedTable() throws SQLException{

		TreeSet<String> alreadyIn = new TreeSet<String>();
		
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		
		
		ResultSet rs = hcr.executeQuery("select jobid from ssw_event_keys_moved");
		
		while (rs.next()){
			alreadyIn.add(rs.getString(1));
		}
		
		rs.close();
		
		File nept = new File("/neptune/ssw_client_extra/");
		
		PreparedStatement ps = conn.prepareStatement("select \"eventKey\" from voevents where role = 'utility' and \"parentUrl\" ilike ? ");


		for (String s:nept.list()){
			if (!alreadyIn.contains(s)){
				ps.setString(1, "%/" + s + "/%");
				rs = ps.executeQuery();
				
				List<String> updatesThisTime = new ArrayList<String>();
				
				while (rs.next()){
					updatesThisTime.add("insert into ssw_event_keys_moved VALUES (" + rs.getInt("eventKey") + ", '" + s.replace("'", "''") +  "')");
				}
				
				rs.close();
				
				if (updatesThisTime.size() == 1){
					System.out.println(updatesThisTime.get(0));
					hcr.executeUpdate(updatesThisTime.get(0));
				} else {
					System.out.println("problem - got " + updatesThisTime.size() + " for job/folder " + s);
				}
				
			}
		}
		ps.close();
		hcr.close();
		conn.close();
		
	}
	
	/**
	 * Selects event keys for old utility events not yet moved and stops after BATCH_SIZE distinct
	 * keys. The TreeSet means repeated keys do not count toward the cap and are processed in
	 * numeric order. For each key, the job folder is cut from parentUrl: for
	 * ".../data/ssw_service_x_1/index.html" it is "ssw_service_x_1". Each folder is handled once.
	 * The rsync commands and the move-and-link commands go to separate timestamped scripts.
	 */
	public static void makeCutoutScript (){
		try{
			
			DateFormat df = new SimpleDateFormat ("yyyyMMdd_HHmmss");
			String now = df.format(new Date());
			
		Connection conn = HCRConsts.connectHCR();
		Statement hcr = conn.createStatement();
		
		String q = "select * from groups_new where event_key in (select \"eventKey\" from voevents where \"parentUrl\" ilike '%/ssw_service_%' and role = 'utility' and date < '2016-01-01' and \"eventKey\" not in (select event_key from ssw_event_keys_moved) order by \"viewCount\");";
		
		TreeSet<Integer> distinctKeys = new TreeSet<Integer>();
		double bytes = 0.0;
		
		ResultSet rs = hcr.executeQuery(q);
		
		while (rs.next()){
			distinctKeys.add(rs.getInt("event_key"));
			if (distinctKeys.size() >= BATCH_SIZE){
				break;
			}
		}
		rs.close();
		
		ArrayList<String> rsyncRPTCommands = new ArrayList<String>();
		ArrayList<String> rootCommands = new ArrayList<String>();

		rsyncRPTCommands = new ArrayList<String>();
		HashSet<String> distinctJobIds = new HashSet<String>();
		for (int key:distinctKeys){
			try{
				
				
				String qq = "select * from voevents where \"eventKey\" = " + key;
				rs = hcr.executeQuery(qq);
				// If no row comes back, or the URL has no "/" after "ssw_service", the call below
				// throws. The per-key catch prints it and moves to the next key.
				rs.next();
				String url = rs.getString("parentUrl");
				
				String sub1 = url.substring(url.indexOf("ssw_service"));
				String sub2 = sub1.substring(0,sub1.indexOf("/"));
				System.out.println(sub2);
				if (distinctJobIds.contains(sub2)){
					continue;
				}
				
				distinctJobIds.add(sub2);
				
				
				rsyncRPTCommands.add("rsync -av " + TITAN_PATH + sub2 + " " + NEPTUNE_PATH);
				// The original folder is renamed to "_orig" rather than deleted. The link placed
				// at its path resolves only once the rsync script has made the copy.
				rootCommands.add("mv " + TITAN_PATH + sub2 + " " + TITAN_PATH + sub2 + "_orig");
				rootCommands.add("ln -s " + NEPTUNE_PATH + sub2 + " " + TITAN_PATH + sub2);
				

			} catch (Exception e){
				e.printStackTrace();
			}
			
		}
		
		String rsyncScriptFile = RSYNC_SCRIPT + now;
		String rootScriptFile = ROOTLINK_SCRIPT + now;
		
		BufferedWriter write = new BufferedWriter(new FileWriter(rsyncScriptFile));
		
		for (String c:rsyncRPTCommands){
			write.write(c + "\n");
		}
		
		write.close();
		
		write = new BufferedWriter(new FileWriter(rootScriptFile));

		for (String c:rootCommands){
			write.write(c + "\n");
		}
		
		write.close();

		
		Runtime.getRuntime().exec("chmod 744 " + rsyncScriptFile);
		Runtime.getRuntime().exec("chmod 755 " + rootScriptFile);

		
		
		
		
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	

	/**
	 * The directories getSizeFromSamPage searches, LOCS_READ first and then LOCS_IGNORE;
	 * grokSamsPages fills it.
	 */
	private static List<String> locs = new ArrayList<String>();
	/**
	 * A page counts as from an ignored location only if its File.getParent() equals an entry here,
	 * and that parent has no trailing separator.
	 */
	private static List<String> LOCS_IGNORE = new ArrayList<String>();
	private static List<String> LOCS_READ = new ArrayList<String>();
	/**
	 * Job id to size estimate in MB, written by getSizeFromSamPage and grokSamsFinishedDir.
	 */
	private static Map<String, Double> sizeEstsSamPages = new HashMap<String, Double>();
	public static final String CANDIDATES = "/Users/jdoe/workspace/jxtainfra/CleanupData/TritonMovieDataList.txt";
	public static final String CANDIDATES_QUEUE = "/Users/jdoe/workspace/jxtainfra/CleanupData/SSWGenQueueFinished.txt";
	/**
	 * Exclusive lexical bounds on job names in grokSamsPages. For example, "ssw_service_155" falls
	 * inside them, while "ssw_service_2" and either bound itself fall outside.
	 */
	public static final String CUTOFF_GROKSAM = "ssw_service_151101";
	public static final String ENDCUTOFF_GROKSAM = "ssw_service_161101";
	
	
	/**
	 * Looks for jobid + ".html" in every entry of locs. If the page exists in more than one
	 * location, the last one found supplies both the stored and the returned value. It returns -1
	 * and increments NUM_NOTFOUND when the page is found nowhere.
	 */
	public static double getSizeFromSamPage(String jobid) throws IOException{
		double sizeEst = -1;
		boolean foundSomewhere = false;
		for (String loc:locs){
			
			File doneFile = new File(loc + jobid + ".html");
			
			if (doneFile.exists()){
				foundSomewhere = true;
				sizeEst=getSizeFromSamPageAbsPath(doneFile);
				sizeEstsSamPages.put(jobid, sizeEst);
			}
		}
		
		if (!foundSomewhere){
			System.err.println("No queue-finished html found for " + jobid);
			NUM_NOTFOUND++;
		}
		
		return sizeEst;
	}

	/**
	 * Accumulates across calls of getSizeFromSamPage and is only printed by grokSamsPages.
	 */
	public static int NUM_NOTFOUND = 0;
	
	/**
	 * Sums the page size estimates in MB for finished pages whose names fall inside the local
	 * window. It also counts how many of those jobs are listed in CANDIDATES, where each line is
	 * one job name. The finished directory must exist for listFiles to return an array. A page
	 * that throws is reported and left out of the totals.
	 */
	private static void grokSamsFinishedDir() throws IOException{
		
		
		TreeSet<String> stillHere = new TreeSet<String>();
		BufferedReader cr = new BufferedReader(new FileReader(CANDIDATES));
		while (true){
			String line = cr.readLine();
			if (line == null){
				break;
			}
			stillHere.add(line);
		}
		
		cr.close();
		
		File mainDir = new File("/Users/jdoe/LocalSSWQueue/queue_iris/finished/");
		
		File[] allHtmls = mainDir.listFiles(new SamFinishedFilter());
		
		final String START = "ssw_service_170101";
		final String END = "ssw_service_170125";
		
		double totalSize = 0;
		int numCounted = 0;
		int numStillHere = 0;
		
		for (File f:allHtmls){
			
			String fileName = f.getName();
			// Same exclusive window test as in grokSamsPages, on the file names without ".html".
			if ((fileName.replace(".html", "").compareTo(START) <= 0)|| (fileName.replace(".html", "").compareTo(END) >= 0)){
				continue;
			}
			try{
				double sizeEst = getSizeFromSamPageAbsPath(f);
				sizeEstsSamPages.put(f.getName().replace(".html", ""), sizeEst);
			
				totalSize+=sizeEst;
				numCounted++;
				String cand = fileName.replace(".html", "");
				if (stillHere.contains(cand)){
					numStillHere++;
				}

			} catch (Exception e){
				System.err.println("barf on jobid " + fileName);
				e.printStackTrace();
			}
		}
		
		System.out.println("totalSize (MB):  " + totalSize);
		System.out.println("total counted: " + numCounted);
		System.out.println("total still on disk: " + numStillHere);


		
		
		
	}



	/**
	 * Scans every line for "(nx,ny,nimages) = " followed later by "</td>", takes the text between
	 * them, and expects a number and a unit of MB, KB or GB; the result is in MB. For example,
	 * "2.5 GB" gives 2560.0 and "512 KB" gives 0.5. A later matching line overwrites an earlier
	 * one. A bad size string closes the reader and returns 0, and a page with no matching line
	 * also gives 0.
	 */
	private static double getSizeFromSamPageAbsPath(File f) throws IOException {
		double sizeEst = 0;
		
		BufferedReader r = new BufferedReader(new FileReader(f));
		
		while (true){
			String line = r.readLine();
			if (line == null){
				break;
			}
			
			String flag1 =  "(nx,ny,nimages) = ";
			String flag2 = "</td>";
			
			
			if (line.contains(flag2) &&line.contains(flag1)){
				// If "</td>" also occurs before the flag on the same line, this substring throws.
				// That happens outside the inner try, so the exception reaches the caller.
				String temp = line.substring(line.indexOf(flag1), line.indexOf(flag2));

				String sizeStr = temp.replace(flag1, "");
				System.out.println("checkpoint:  got " + sizeStr + " from " + f.getAbsolutePath());

				try{
					String[] parts = GenUtil.whitespaceSplit(sizeStr);
					if (parts.length != 2){
						System.err.println("bad looking size str: " + sizeStr);
						r.close();
						return 0;
					}
					double mb = Double.parseDouble(parts[0]);
					double mult = 1;
					if (parts[1].equals("MB")){
						mult = 1;
					} else if (parts[1].equals("KB")){
						mult = (double) 1/(double) 1024;
					} else if (parts[1].equals("GB")){
						mult = (double) 1024;
					}	else{
						System.err.println("bad looking size str: " + sizeStr);
						r.close();
						return 0;
					}
					
					sizeEst = mb * mult;
					//cutouts from ignored locations get a size estimate of 1
					
					if (LOCS_IGNORE.contains(f.getParent())){
						sizeEst = 1;
					}
					

				} catch (Exception pe){
					System.err.println("bad looking size str: " + sizeStr);
					r.close();
					return 0;

				}
				
				
			}
			
		}
		
		r.close();
		
		return sizeEst;
	}
	
	/**
	 * Keeps trimmed names from CANDIDATES_QUEUE that start with "ssw_service_", fall inside the
	 * window and split into at most five underscore parts. For example, "ssw_service_a_b_c_d"
	 * splits into six parts and is skipped. It then drops the job ids that voevents marks as
	 * iris_processed and sums the page estimates, ignoring the -1 given for pages not found.
	 */
	private static void grokSamsPages() throws IOException, SQLException{
		
		BufferedReader read = new BufferedReader(new FileReader(CANDIDATES_QUEUE));
		
		int skipped=0;
		double totalSize = 0;
		
		List<String> jobids = new ArrayList<String>();
		

		// LOCS_READ and locs are static and are appended to on each call, so they must be filled
		// before getSizeFromSamPage runs.
		LOCS_READ.add("/Users/jdoe/LocalSSWQueue/queue/finished/");

		
		for (String s:LOCS_READ){
			locs.add(s);
		}
		
		for (String s:LOCS_IGNORE){
			locs.add(s);
		}


		
		while (true){
			String line = read.readLine();
			if (line == null){
				break;
			}
			line= line.trim();
			if (!line.startsWith("ssw_service_")){
				continue;
			}

			if ((line.compareTo(CUTOFF_GROKSAM) <= 0) || (line.compareTo(ENDCUTOFF_GROKSAM) >= 0)){
				continue;
			}
			
			String[] underscoreCount = line.split("_");
			if (underscoreCount.length > 5){
				skipped ++;
				continue;
			}
			
			jobids.add(line);
		}

		read.close();
		
		Statement hcr = HCRConsts.connectHCR().createStatement();
		ResultSet rs = hcr.executeQuery("select distinct sdo_ssw_jobid from voevents where iris_processed = true");
		while (rs.next()){
			// List.remove deletes only the first occurrence, so a job listed twice in the queue
			// file keeps one entry.
			jobids.remove(rs.getString(1));
			
		}
		
		rs.close();
		hcr.close();
		
		
		for (String j:jobids){
			try{
				double sizeEst = getSizeFromSamPage(j);
				if (sizeEst != -1){
					totalSize+=sizeEst;
				}
				
			} catch (Exception e){
				System.err.println("barf on jobid " + j);
				e.printStackTrace();
			}
		}
		
		System.out.println("Size: " + totalSize + " MB from " + jobids.size() + " total jobs");
		System.out.println("Number folders not found in queue folders: " + NUM_NOTFOUND);
		System.out.println("\n\n\n\n");

		
		
	}
	
	
}
