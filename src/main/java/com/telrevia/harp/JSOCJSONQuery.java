/*
 * Queries the JSOC jsoc_info JSON service for solar image series and downloads the matching files
 * into cache folders sorted by hour. Each reply is read as a "keywords" array of name/values
 * columns plus a "segments" array whose first entry lists file paths, all aligned by record index.
 * The main entry does one of two things. It either fetches the newest AIA level 1.5 and HMI images
 * and then copies them into a second cache with imcopy, or it walks a fixed time window of IRIS
 * near-real-time records. Every query text passes through getResults. The download methods share
 * the static date formats, so initDateFormats and SHARPConsts.setup() must run before any of them.
 */
package com.telrevia.harp;

import com.telrevia.GenUtil;
import com.telrevia.heliokb.util.WebFileReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSOCJSONQuery {

	public static final String POC_URL = "http://jsoc.stanford.edu/cgi-bin/ajax/jsoc_info?ds=hmi.Mharp_720s[1][2010.05.01_00:00:00_TAI]&op=rs_list&key=**ALL**";
	public static final String POC_URL_2 = "http://jsoc.stanford.edu/cgi-bin/ajax/jsoc_info?ds=hmi.Mharp_720s[1][2010.05.01_00:00:00_TAI]&op=rs_list&key=DATE,CRPIX1,crpix2";
	public static final String POC_URL_3 = "http://solar.example/~ksmith/SANhealth/";
	public static final String POC_URL_4 = "http://www.google.com";
	public static final String POC_URL_5 = "http://jsoc.stanford.edu/cgi-bin/ajax/jsoc_info?op=rs_summary&ds=hmi.Mharp_720s";
	public static final String POC_URL_6 = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=iris.tlm[][? filename < 'VC03_2014_120_07_43_54' ?]&op=rs_list&seg=dir";
	public static final String POC_URL_7 = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=iris.tlm[][? filename > 'VC03_2015_239_09_51_03' ?]&op=rs_list&seg=dir";
	
	/**
	 * Prefix to which a series name and record-set filter are appended; getMaxTOBS_AIA_1p5 and
	 * getMaxTREC_HMISeries build their queries on it.
	 */
	public static final String URL_BASE = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=";
	
	/**
	 * Field read from an rs_summary reply by getCount; NAME and VALUES are the two fields of each
	 * column object in a "keywords" array.
	 */
	private static final String COUNT = "count";
	public static final String NAME = "name";
	public static final String VALUES = "values";
	
	
	/**
	 * The setup calls come first because every download method dereferences the static formats.
	 * Exactly one argument equal to "minicache" selects the cache run; no arguments or any other
	 * arguments run the IRIS fill. Any exception is printed and main returns normally.
	 */
	public static void main(String[] args) {
		try {
			
			SHARPConsts.setup();
			initDateFormats();
			
			if(args.length == 1 && args[0].equals("minicache")){
				// Both fetches write into the same temporary cache, and only afterwards does
				// runImcopyCommands scan that folder, so the new files are already present for the
				// copy pass.
				findUrlsLatestAIA1p5();
				findUrlsLatestAIAHMI();
				
				runImcopyCommands();
			}else{
				irisLev1NrtFill();
			}
			
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Walks every month of a span of years, one query per month start, and collects T_START values
	 * that break the 3-hour pattern. This method sets jsocReturnFormat3h itself, and
	 * scan3hSeriesPart parses with it, so this must run before any direct call to
	 * scan3hSeriesPart.
	 */
	public static void scan3hSeriesFull() throws JSONException, IOException, ParseException{
		jsocReturnFormat3h = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		jsocReturnFormat3h.setTimeZone(TimeZone.getTimeZone("UTC"));
		TreeSet<String> badRecs = new TreeSet<String>();
		for (int year = 2010; year <= 2022; year++) {
			for (int month = 1; month <= 12; month++){
				// Pads single-digit months, so 3 becomes "03" while 11 stays "11", keeping the
				// start string in fixed-width form.
				String monthStr = "0" + month;
				if(month >= 10){
					monthStr = "" + month;
				}
				
				String startTime = year + "-" + monthStr + "-01T00:00:00Z";
				scan3hSeriesPart(startTime,badRecs);
				
			}
		}
		
		System.out.println("\n\nAll times with issue:\n\n");
		for(String br: badRecs){
			System.out.println(br);
		}
	}

	public static void scan3hSeriesPart(String startTime, TreeSet<String> badRecs) throws JSONException, IOException, ParseException {
		// A 32-day window from the first of the month reaches a day or more into the next month.
		// Month boundaries are therefore checked, and records in the overlap are reported only
		// once because badRecs is a set.
		String wholeJsocQuery = "aia.master_pointing3h[" + startTime + "/32d]";
		String query = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=" + wholeJsocQuery + "&op=rs_list&key=**ALL**";
		System.out.println(query);
		JSONObject json = new JSONObject(getResults(query));
		
		// A reply without "keywords" means no records in the window; nothing is added and the
		// caller moves to the next month.
		if(!json.has("keywords")){
			return;
		}
		
		JSONArray keywords = json.getJSONArray("keywords");
		JSONArray tStart = null;
		JSONArray tStop = null;
		
		if(keywords == null){
			return;
		}
		
		// Columns are found by name rather than position, so the order in which the service
		// returns them does not matter.
		for(int i=0; i<keywords.length(); i++){
			JSONObject temp = keywords.getJSONObject(i);
			
			if(temp.getString(NAME).equals("T_START")){
				tStart = temp.getJSONArray(VALUES);
			}
			
			if(temp.getString(NAME).equals("T_STOP")){
				tStop = temp.getJSONArray(VALUES);
			}
		}
		
		if(tStart != null && tStop != null){
			
			Date lastTStart = null;
			// T_START and T_STOP are read at the same index, which assumes both columns list the
			// records in the same order and length.
			for(int i=0; i<tStart.length(); i++){
				Date curTStart = jsocReturnFormat3h.parse(tStart.getString(i));
				Date curTStop = jsocReturnFormat3h.parse(tStop.getString(i));
				
				// Two separate checks apply: the gap from the previous record's start, and this
				// record's own start-to-stop span. A record failing both is added twice, but the
				// TreeSet keeps one copy.
				if(lastTStart != null && !good3HDiff(lastTStart,curTStart)){
					System.out.println("3h issue with just t_starts for " + tStart.getString(i));
					badRecs.add(tStart.getString(i));
				}
				
				if(!good3HDiff(curTStart,curTStop)){
					System.out.println("3h issue with t_start and t_stop for " + tStart.getString(i) + " - " + tStop.getString(i));
					badRecs.add(tStart.getString(i));
				}
				
				lastTStart = curTStart;
			}
		}
		
	}

	/**
	 * Accepts a gap within 100 seconds of 3 hours (10,800,000 ms), with strict bounds. A gap of
	 * 10,750,000 ms passes, exactly 10,700,000 ms fails, and any zero or negative gap fails.
	 */
	public static boolean good3HDiff(Date early, Date later) {
		long diffMs = later.getTime()-early.getTime();
		return diffMs > 10800000-100000 && diffMs < 10800000 + 100000;
	}

	/**
	 * For two HMI series, finds the newest T_REC, lists the records in a one-minute span starting
	 * 3 minutes earlier, and downloads their segment files. The files go into the same temporary
	 * cache used for AIA, named by downloadAIAScaledHMIImages.
	 */
	private static void findUrlsLatestAIAHMI() throws JSONException, IOException, ParseException {
		
		String tempCacheBase = "/sanhome/jdoe/tempcache/sdo/AIA/lev1p5/";
		
		
		// HMI magnetogram
		String ds = "lm_ksmith.m45s_nrt";
		Date max = getMaxTREC_HMISeries(ds);
		
		Date lessThanMax = new Date();
		// 180,000 ms is 3 minutes, so the query span runs from 3 minutes to 2 minutes before the
		// newest record.
		lessThanMax.setTime(max.getTime()-180000);
		
		String query = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=" + ds + "[" + SHARPConsts.tRecFormat.format(lessThanMax) + "/1m][]&op=rs_list&key=CONTENT,T_REC&seg=magnetogram";
		System.out.println(query);
		JSONObject json = new JSONObject(getResults(query));
		
		JSONArray keywords = json.getJSONArray("keywords");
		JSONArray tRecJson = null;
		JSONArray contentJson = null;
		
		for(int i=0; i<keywords.length(); i++){
			JSONObject temp = keywords.getJSONObject(i);
			
			if(temp.getString(NAME).equals("T_REC")){
				tRecJson = temp.getJSONArray(VALUES);
			}
			
			if(temp.getString(NAME).equals("CONTENT")){
				contentJson = temp.getJSONArray(VALUES);
			}
		}
		
		// Returning here also skips the continuum block below, so a missing column in the
		// magnetogram reply stops both downloads.
		if(tRecJson == null || contentJson == null){
			return;
		}
		
		// The first segment entry holds the server-side paths of the requested segment, in the
		// same record order as the keyword columns; each path is prefixed with the host to form a
		// download URL.
		JSONArray segs = json.getJSONArray("segments").getJSONObject(0).getJSONArray("values");
		
		List<String> contents =new ArrayList<String>();
		List<String>  imageLinks = new ArrayList<String>();
		List<String>  tRecStr =new ArrayList<String>();
		
		// The loop length comes from the CONTENT column, and T_REC and the segment paths are
		// indexed the same way, so all three must have equal length.
		for(int i=0; i<contentJson.length(); i++){
			contents.add(contentJson.getString(i));
			tRecStr.add(tRecJson.getString(i));
			String urlForFile = "http://jsoc.stanford.edu" + segs.getString(i);
			imageLinks.add(urlForFile);
		}
		
		downloadAIAScaledHMIImages(tempCacheBase,contents,imageLinks, tRecStr);
		
		
		// HMI continuum
		ds = "lm_ksmith.Ic_45s";
		max = getMaxTREC_HMISeries(ds);
		
		// Reuses the same Date object, so the continuum window is computed from the continuum
		// series' own newest T_REC.
		lessThanMax.setTime(max.getTime()-180000);
		
		query = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=" + ds + "[" + SHARPConsts.tObsFormat.format(lessThanMax) + "/1m][]&op=rs_list&key=CONTENT,T_REC&seg=continuum";
		System.out.println(query);
		json = new JSONObject(getResults(query));
		
		keywords = json.getJSONArray("keywords");
		tRecJson = null;
		contentJson = null;
		
		for(int i=0; i<keywords.length(); i++){
			JSONObject temp = keywords.getJSONObject(i);
			
			if(temp.getString(NAME).equals("T_REC")){
				tRecJson = temp.getJSONArray(VALUES);
			}
			
			if(temp.getString(NAME).equals("CONTENT")){
				contentJson = temp.getJSONArray(VALUES);
			}
		}
		
		if(tRecJson == null || contentJson == null){
			return;
		}
		
		// Fresh lists are built so the second download does not fetch the magnetogram files again.
		segs = json.getJSONArray("segments").getJSONObject(0).getJSONArray("values");
		
		contents =new ArrayList<String>();
		imageLinks = new ArrayList<String>();
		tRecStr =new ArrayList<String>();
		
		for(int i=0; i<contentJson.length(); i++){
			contents.add(contentJson.getString(i));
			tRecStr.add(tRecJson.getString(i));
			String urlForFile = "http://jsoc.stanford.edu" + segs.getString(i);
			imageLinks.add(urlForFile);
		}
		
		downloadAIAScaledHMIImages(tempCacheBase,contents,imageLinks, tRecStr);
	}

	/**
	 * Lists the AIA level 1.5 records in a one-minute span starting 3 minutes before the newest
	 * T_OBS. It keeps only the latest record for each wavelength and downloads that one file per
	 * wavelength.
	 */
	private static void findUrlsLatestAIA1p5() throws JSONException, IOException {
		
		// AIA level 1.5
		
		String tempCacheBase = "/sanhome/jdoe/tempcache/sdo/AIA/lev1p5/";
				
		String ds = "aia_test.lev1p5";
		Date max = getMaxTOBS_AIA_1p5(ds);
		
		Date lessThanMax = new Date();
		lessThanMax.setTime(max.getTime()-180000);
		
		
		
		String query = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=" + ds + "[" + SHARPConsts.tObsFormat.format(lessThanMax) + "/1m][]&op=rs_list&key=WAVELNTH,T_OBS&seg=image_lev1p5";
		System.out.println(query);
		JSONObject json = new JSONObject(getResults(query));
		
		JSONArray keywords = json.getJSONArray("keywords");
		JSONArray tObs = null;
		JSONArray waves = null;
		
		for(int i=0; i<keywords.length(); i++){
			JSONObject temp = keywords.getJSONObject(i);
			
			if(temp.getString(NAME).equals("T_OBS")){
				tObs = temp.getJSONArray(VALUES);
			}
			
			if(temp.getString(NAME).equals("WAVELNTH")){
				waves = temp.getJSONArray(VALUES);
			}
		}
		
		if(tObs == null || waves == null){
			return;
		}
		
		JSONArray segs = json.getJSONArray("segments").getJSONObject(0).getJSONArray("values");
		
		
		// Both maps are keyed by the wavelength text and are always written together, so each kept
		// link matches its kept T_OBS.
		Map<String,String> wavesToMaxTObs = new HashMap<String,String>();
		Map<String,String> wavesToImageLinks = new HashMap<String,String>();
		
		for(int i=0; i<waves.length(); i++){
			String urlForFile = "http://jsoc.stanford.edu" + segs.getString(i);
			
			System.out.println(i + " - " + waves.getString(i) + " - " +tObs.getString(i) + " - "+ urlForFile);
			String curWave = waves.getString(i);
			String curTObs = tObs.getString(i);
			
			boolean doInsert = false;
			
			if (wavesToMaxTObs.containsKey(curWave)){
				String otherTObs = wavesToMaxTObs.get(curWave);
				
				// T_OBS strings of the same fixed-width format sort in time order, so a string
				// comparison picks the later one. A later seconds field replaces the stored entry,
				// while an equal string keeps the first record seen.
				if(otherTObs.compareTo(curTObs) < 0){
					doInsert = true;
				}
			}else{
				doInsert = true;
			}

			
			if(doInsert){
				wavesToMaxTObs.put(curWave, curTObs);
				wavesToImageLinks.put(curWave, urlForFile);
			}
		}

		System.out.println("got max ones: ");
		
		List<String> wavesArr = new ArrayList<String>();
		List<String>  imageLinks = new ArrayList<String>();
		List<String>  tObsStr = new ArrayList<String>();
		
		// HashMap iteration order is unspecified, but the three lists are filled in the same pass,
		// so index i refers to the same wavelength in each.
		for(String wave: wavesToImageLinks.keySet()){
			wavesArr.add(wave);
			imageLinks.add(wavesToImageLinks.get(wave));
			tObsStr.add(wavesToMaxTObs.get(wave));
		}
		
		downloadAIAImages(tempCacheBase,wavesArr,imageLinks, tObsStr);
	}

	/**
	 * Returns the raw segment paths, without a host prefix, for IRIS level 1 records in the given
	 * FSN range, in the order the reply lists them.
	 */
	public static List<String> getSUMSPathsIrisLev1(int startFsn, int endFsn) throws JSONException, IOException {
		
		String ds = "iris.lev1";
		String query = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=" + ds + "[][" + startFsn + "-" + endFsn + "]&op=rs_list&key=INSTRUME,IMG_PATH,T_OBS&seg=image_lev1";
		System.out.println(query);
		JSONObject json = new JSONObject(getResults(query));
		
		JSONArray segs = json.getJSONArray("segments").getJSONObject(0).getJSONArray("values");
		ArrayList<String> retval = new ArrayList<String>();
		for(int i=0; i<segs.length(); i++){
			retval.add(segs.getString(i));
		}
		return retval;
	}
	
	/**
	 * Steps through a fixed time window in 10-minute spans, downloading each span's IRIS
	 * near-real-time images. The destination is the personal cache unless the USER variable
	 * contains "data_ops", in which case the operations tree is used.
	 */
	public static void irisLev1NrtFill() throws JSONException, IOException, ParseException{
		
		String ds = "iris.lev1_nrt";
		
		String startTime = "2022-10-16T08:50:00Z"; 
		
		String stopTime = "2022-10-19T00:00:00Z"; 
		
		Date timeForQuery = SHARPConsts.tObsFormat.parse(startTime);
		Date stopDate = SHARPConsts.tObsFormat.parse(stopTime);
		
		// Each span starts before the stop time, so the last span may reach past it by up to 10
		// minutes.
		while(timeForQuery.before(stopDate)){
		
			String query = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=" + ds + "[" + SHARPConsts.tObsFormat.format(timeForQuery) + "/10m][]&op=rs_list&key=INSTRUME,IMG_TYPE,T_OBS&seg=image_lev1";
			System.out.println(query);
			
			JSONObject json = new JSONObject(getResults(query));
			
			if(!json.has("keywords")){
				// The time must advance before continue; otherwise the same empty span would be
				// queried forever.
				timeForQuery.setTime(timeForQuery.getTime() + 600000);
				continue;
			}
			
			JSONArray keywords = json.getJSONArray("keywords");
			
			if(keywords == null){
				timeForQuery.setTime(timeForQuery.getTime() + 600000);
				continue;
			}
			
			JSONArray tObsJson = null;
			JSONArray imgTypesJson = null;
			JSONArray instsJson = null;
			
			
			for(int i=0; i<keywords.length(); i++){
				JSONObject temp = keywords.getJSONObject(i);
				
				if(temp.getString(NAME).equals("T_OBS")){
					tObsJson = temp.getJSONArray(VALUES);
				}
				
				if(temp.getString(NAME).equals("IMG_TYPE")){
					imgTypesJson = temp.getJSONArray(VALUES);
				}
				
				if(temp.getString(NAME).equals("INSTRUME")){
					instsJson = temp.getJSONArray(VALUES);
				}
			}
			
			
			// This returns rather than continuing, so one span lacking a column ends the whole
			// fill for all later spans.
			if(tObsJson == null || instsJson == null || imgTypesJson == null){
				return;
			}
			
			JSONArray segs = json.getJSONArray("segments").getJSONObject(0).getJSONArray("values");
			
			
			List<String> insts = new ArrayList<String>();
			List<String> imgTypes = new ArrayList<String>();
			List<String>  imageLinks = new ArrayList<String>();
			List<String>  tObsStrings = new ArrayList<String>();
			
			for(int i=0; i<tObsJson.length(); i++){
				insts.add(instsJson.getString(i));
				imgTypes.add(imgTypesJson.getString(i));
				tObsStrings.add(tObsJson.getString(i));
				String urlForFile = "http://jsoc.stanford.edu" + segs.getString(i);
				imageLinks.add(urlForFile);
			}
			
			String base = "/sanhome/jdoe/iriscache/level1_nrt/";
			if(System.getenv("USER").contains("data_ops")){
				base = "/irisa/data/level1_nrt/";
			}
			downloadIRISImages(base,imageLinks, tObsStrings, imgTypes, insts);
		
			// 600,000 ms equals the /10m query width, so consecutive spans tile the window without
			// gaps or overlap.
			timeForQuery.setTime(timeForQuery.getTime() + 600000);
		}
	}
	
	/**
	 * Steps hourly (3,600,000 ms) through a fixed window but queries only the first 40 seconds of
	 * each hour. Every record found is downloaded, with no per-wavelength filtering, so one
	 * wavelength can produce several files.
	 */
	public static void loopAIAMiniBackfill() throws ParseException, JSONException, IOException {
		String startTime = "2022-10-13T11:00:00Z"; 
		String stopTime = "2022-10-13T13:00:00Z"; 
		
		Date timeForQuery = SHARPConsts.tObsFormat.parse(startTime);
		Date endTimeForLoop = SHARPConsts.tObsFormat.parse(stopTime);
		
		
		String ds = "aia_test.lev1p5";
		while(timeForQuery.before(endTimeForLoop)){
			String query = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=" + ds + "[" + SHARPConsts.tObsFormat.format(timeForQuery) + "/40s][]&op=rs_list&key=WAVELNTH,T_OBS&seg=image_lev1p5";
			System.out.println(query);
			JSONObject json = new JSONObject(getResults(query));
			
			JSONArray keywords = json.getJSONArray("keywords");
			JSONArray tObs = null;
			JSONArray waves = null;
			
			for(int i=0; i<keywords.length(); i++){
				JSONObject temp = keywords.getJSONObject(i);
				
				if(temp.getString(NAME).equals("T_OBS")){
					tObs = temp.getJSONArray(VALUES);
				}
				
				if(temp.getString(NAME).equals("WAVELNTH")){
					waves = temp.getJSONArray(VALUES);
				}
			}
			
			if(tObs == null || waves == null){
				return;
			}
			
			JSONArray segs = json.getJSONArray("segments").getJSONObject(0).getJSONArray("values");
			
			
			List<String> wavesArr = new ArrayList<String>();
			List<String>  imageLinks = new ArrayList<String>();
			List<String>  tObsStrings = new ArrayList<String>();
			
			for(int i=0; i<tObs.length(); i++){
				wavesArr.add(waves.getString(i));
				tObsStrings.add(tObs.getString(i));
				String urlForFile = "http://jsoc.stanford.edu" + segs.getString(i);
				imageLinks.add(urlForFile);
			}
			
			downloadAIAImages("/sanhome/jdoe/tempcache/sdo/AIA/lev1p5/",wavesArr,imageLinks, tObsStrings);
		
			timeForQuery.setTime(timeForQuery.getTime() + 3600000);
		}
	}
	
	
	/**
	 * Shared static formats used by the download methods. SimpleDateFormat keeps parse state
	 * internally, so these are meant for one thread at a time; jsocReturnFormat3h is assigned only
	 * by scan3hSeriesFull.
	 */
	public static DateFormat jsocReturnFormat3h;
	public static DateFormat cacheFilenameFormat;
	public static DateFormat jsocTObsFormat;
	public static DateFormat pathFormatHour; 
	public static DateFormat irisFilenameFormat;
	
	/**
	 * All four formats are set to UTC, so folder and file names follow the UTC timestamps whatever
	 * the host zone. For example, a time of 14:25:07 falls in folder "H1400/" and gets the file
	 * suffix "_142507".
	 */
	private static void initDateFormats() {
		jsocTObsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
		cacheFilenameFormat = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
		pathFormatHour = new SimpleDateFormat("yyyy/MM/dd/'H'HH'00'/");
		irisFilenameFormat = new SimpleDateFormat("yyyyMMdd'_'HHmmssSS");
		pathFormatHour.setTimeZone(TimeZone.getTimeZone("UTC"));
		cacheFilenameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		jsocTObsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		irisFilenameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * For each record, builds a file name from T_OBS and the lowercased instrument and downloads
	 * the file into its hour folder. The four lists must be index-aligned and of equal length. A
	 * parse or I/O failure is printed and that record skipped, but the final count still reports
	 * the list size.
	 */
	public static void downloadIRISImages(String folderBase,List<String>  imageLinks, List<String>  tObsStrings, List<String>  imgTypes, List<String> insts) {
		Date d1 = new Date();
		for(int i=0; i<tObsStrings.size(); i++){
			String inst = insts.get(i);
			String tObsStr = tObsStrings.get(i);
			String link = imageLinks.get(i);
			
			try {
				Date tObsDate = jsocTObsFormat.parse(tObsStr);
				System.out.println(tObsStr + " --- " + tObsDate);
				String instForFn = inst.toLowerCase();
				// Dark frames get "d" added to the instrument part, so instrument "SJI" of type
				// "DARK" ends in "_sjid.fits".
				if(imgTypes.get(i).equalsIgnoreCase("DARK")){
					instForFn += "d";
				}
				String irisFileName = "iris" + irisFilenameFormat.format(tObsDate) + "_" + instForFn + ".fits";
				String folderStr = folderBase + pathFormatHour.format(tObsDate);
				 
				System.out.println("downloading " + link + " to " + folderStr + irisFileName);
				
				File dir = new File(folderStr);
				// mkdirs creates the hour folder and any missing parents, so the first file of a
				// new day or hour needs no prior setup.
				if(!dir.exists()){
					dir.mkdirs();
				}
				WebFileReader.downloadUrlToFile(link, folderStr + irisFileName);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Date d2 = new Date();
		long millis = d2.getTime() - d1.getTime();
		System.out.println("downloaded total of " + insts.size() + " images in " + millis + " ms");
	}
	
	/**
	 * Same download loop as for AIA, but the time comes from T_REC via SHARPConsts.tRecFormat. Any
	 * CONTENT containing "CONTINUUM" is labelled "cont" and every other record "blos".
	 */
	public static void downloadAIAScaledHMIImages(String tempCacheBase,List<String>  contents,List<String>  imageLinks, List<String>  tRecStrings) {
		Date d1 = new Date();
		for(int i=0; i<contents.size(); i++){
			String content = contents.get(i);
			String tRecStr = tRecStrings.get(i);
			String link = imageLinks.get(i);
			
			try {
				Date tRecDate = SHARPConsts.tRecFormat.parse(tRecStr);
				System.out.println(tRecStr + " --- " + tRecDate);
				String waveForFn = "blos";
				
				if(content.contains("CONTINUUM")){
					waveForFn = "cont";
				}
				
				String aiaFileName = "AIA" + cacheFilenameFormat.format(tRecDate) + "_" + waveForFn + ".fits";
				String folderStr = tempCacheBase + pathFormatHour.format(tRecDate);
				
				System.out.println("downloading " + link + " to " + folderStr + aiaFileName);
				
				File dir = new File(folderStr);
				if(!dir.exists()){
					dir.mkdirs();
				}
				WebFileReader.downloadUrlToFile(link, folderStr + aiaFileName);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Date d2 = new Date();
		long millis = d2.getTime() - d1.getTime();
		System.out.println("downloaded total of " + contents.size() + " images in " + millis + " ms");
	}
	
	/**
	 * Downloads each record into an hour folder named from T_OBS, using the padded wavelength as
	 * the name suffix. Failures are printed per record and the loop continues with the next one.
	 */
	public static void downloadAIAImages(String tempCacheBase,List<String>  waves,List<String>  imageLinks, List<String>  tObsStrings) {
		Date d1 = new Date();
		for(int i=0; i<waves.size(); i++){
			String wave = waves.get(i);
			String tObsStr = tObsStrings.get(i);
			String link = imageLinks.get(i);
			
			try {
				Date tObsDate = jsocTObsFormat.parse(tObsStr);
				System.out.println(tObsStr + " --- " + tObsDate);
				// zero-pad the wavelength to four digits
				String waveForFn = wave;
				// A wavelength of "94" is padded twice to "0094" and "171" once to "0171", while
				// "1600" or anything longer is left unchanged.
				while(waveForFn.length() < 4){
					waveForFn = "0" + waveForFn;
				}
				String aiaFileName = "AIA" + cacheFilenameFormat.format(tObsDate) + "_" + waveForFn + ".fits";
				String folderStr = tempCacheBase + pathFormatHour.format(tObsDate);
				
				System.out.println("downloading " + link + " to " + folderStr + aiaFileName);
				
				File dir = new File(folderStr);
				if(!dir.exists()){
					dir.mkdirs();
				}
				WebFileReader.downloadUrlToFile(link, folderStr + aiaFileName);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Date d2 = new Date();
		long millis = d2.getTime() - d1.getTime();
		System.out.println("downloaded total of " + waves.size() + " images in " + millis + " ms");
	}

	/**
	 * Collects every .fits path under one month folder and writes an mv line for each path
	 * containing the underscored prefix, turning it into the form without the underscore. The
	 * lines go into a script file that is made executable but not run here.
	 */
	public static void renameFilenameError() throws IOException {
		String srcDir = "/sanhome/jdoe/compCache/sdo/AIA/lev1p5/2022/10/";
		
		
		File srcBase = new File(srcDir);
		
		
		TreeSet<String> allSrcAbsPaths = new TreeSet<String>();
		
		recurseFillSrcPaths(srcBase,allSrcAbsPaths);
		
		String fileScript = "/sanhome/jdoe/RenameAIACacheError";
		BufferedWriter bw = new BufferedWriter(new FileWriter(fileScript));
		
		for(String path: allSrcAbsPaths){
			
			if(path.contains("AIA_2022")){
				// String.replace changes every occurrence in the whole absolute path, so a
				// matching directory name would be rewritten as well as the file name.
				String destpath = path.replace("AIA_2022", "AIA2022");
				String cmd = "mv " + path + " " + destpath;
				System.out.println(cmd);
				bw.write(cmd + "\n");
			}
		}
		
		bw.close();
		// exec is not awaited; it only sets the script's permissions, and the rename itself
		// happens when someone runs the script.
		Runtime.getRuntime().exec("chmod 755 " + fileScript);
		System.out.println(fileScript);
	}

	/**
	 * Mirrors every .fits file from the temporary cache into the mini cache by running imcopy on
	 * extension [1]. Files whose destination already exists are skipped, so repeated runs process
	 * only new downloads.
	 */
	public static void runImcopyCommands() throws InterruptedException, IOException {
		
		Date d1 = new Date();
		
		String srcDir = "/sanhome/jdoe/tempcache/sdo/AIA/lev1p5/";
		String destDir = "/sanhome/jdoe/minicache/sdo/AIA/lev1p5/";
		
		File srcBase = new File(srcDir);
		
		
		TreeSet<String> allSrcAbsPaths = new TreeSet<String>();
		
		recurseFillSrcPaths(srcBase,allSrcAbsPaths);
		
		int cmdsRun = 0;
		for(String path: allSrcAbsPaths){
			// Swapping the cache prefix gives the mirrored path; cutting at the last "/" leaves
			// its folder, which is created before imcopy writes into it.
			String dirMake = path.replace(srcDir, destDir);
			dirMake = dirMake.substring(0, dirMake.lastIndexOf("/"));
			
			String destPath = path.replace(srcDir, destDir);
			
			
			File destFile = new File(destPath);
			
			if(destFile.exists()){
				continue;
			}
			
			File dirMaker = new File(dirMake);
			dirMaker.mkdirs();
			
			System.out.println(dirMaker.getAbsolutePath() + " is made");
			
			String cmd = "/usr/local/bin/imcopy " + path + "[1]  " + destPath;
			
			System.out.println("running " + cmd);
			
			// waitFor makes each copy finish before the next starts, so the count and elapsed time
			// cover completed commands.
			Runtime.getRuntime().exec(cmd).waitFor();
			cmdsRun++;
		}
		
		Date d2 = new Date();
		long millis = d2.getTime() - d1.getTime();
		System.out.println("imcopy uncompressed total of " + cmdsRun + " images in " + millis + " ms");
	}

	/**
	 * Depth-first walk that adds the absolute path of every file ending in ".fits". The TreeSet
	 * removes duplicates and gives callers the paths in sorted order.
	 */
	private static void recurseFillSrcPaths(File srcBase, TreeSet<String> allSrcAbsPaths) {

		File[] parts = srcBase.listFiles();
		
		for(File p: parts){
			if(p.isDirectory()){
				recurseFillSrcPaths(p, allSrcAbsPaths);
			}else{
				if(p.getAbsolutePath().endsWith(".fits")){
					allSrcAbsPaths.add(p.getAbsolutePath());
				}
			}
		}
		
	}

	/**
	 * Prints, without running them, two cp commands for each listed segment directory, skipping
	 * entries containing "NoDataDir".
	 */
	private static void inhaleQac(String pocUrl6) throws JSONException, IOException {

		JSONObject json = new JSONObject(getResults(pocUrl6));
		
		JSONArray segs = json.getJSONArray("segments");
		JSONArray val = segs.getJSONObject(0).getJSONArray("values");
		
		System.out.println(val.length());
		for(int i=0; i<val.length(); i++){
			
			String dir = val.getString(i);
			
			if(!dir.contains("NoDataDir")){
				System.out.println("cp " + dir + "*.qac /irisa/ops/qac/");
				System.out.println("cp " + dir + "*.qacx /irisa/ops/qac/");
			}
			
		}

	}

	public static void printResults(String queryUrl) throws IOException {
		
		System.out.println(getResults(queryUrl));
	}

	public static void setupOnce() {
		WebFileReader.setup();
	}

	/**
	 * Returns null when WebFileReader gives no reader; otherwise joins all response lines with
	 * "\n". Lines "a" and "b" become "a\nb", with no trailing newline, and an empty body becomes
	 * "".
	 */
	public static String getResults(String queryUrl) throws IOException {
		
		String result = "";
		
		String escaped = GenUtil.escapeURL(queryUrl);
		
		BufferedReader read = WebFileReader.getFileReader(escaped);
		
		if (read == null) {
			return null;
		}
		while (true) {
			String line = read.readLine();
			if (line == null) {
				break;
			}
			if (result.length() > 0) {
				result += "\n";
			}
			result += line;
		}
				
		read.close();
		
		return result;
	}
	
	/**
	 * Returns null rather than throwing when the reply has no "keywords". The getMax methods rely
	 * on this to report an empty series.
	 */
	public static JSONArray getKeywords(String queryUrl) throws JSONException, IOException {
		JSONObject jso = new JSONObject(getResults(queryUrl));
		if (jso.has("keywords")) {
			return jso.getJSONArray("keywords");
		}
		return null;
	}
	
	public static Map<String,ArrayList<String>> getMappedKeywordsAndSegment(String queryUrl){

		return null;
	}
	
	/**
	 * Maps each column name to its values in record order; a repeated name keeps the later column.
	 * A reply without "keywords" throws JSONException from getJSONArray.
	 */
	public static Map<String,ArrayList<String>> getMappedKeywords(String queryUrl) throws JSONException, IOException {
		JSONObject jso = new JSONObject(getResults(queryUrl));
		JSONArray arr = jso.getJSONArray("keywords");
		Map<String, ArrayList<String>> retval = new HashMap<String, ArrayList<String>>();
		
		for (int i = 0; i < arr.length(); i++) {
			JSONObject temp = arr.getJSONObject(i);
			String keywordName = temp.getString("name");
			JSONArray temp2 = temp.getJSONArray("values");
			ArrayList<String> temp3 = new ArrayList<String>();
			for (int k = 0; k < temp2.length(); k++) {
				temp3.add(temp2.getString(k));
			}
			retval.put(keywordName, temp3);
		}

		return retval;
	}
	
	/**
	 * Intended for a one-record query: it keeps the first value of each keyword, warns when more
	 * are present and leaves out values equal to "MISSING". Any JSONException, including an empty
	 * values array, makes it return null instead of a map.
	 */
	public static Map<String, String> getKeyordsForRow(String oneEntryQuery) throws JSONException, IOException {
		JSONObject jso = new JSONObject(getResults(oneEntryQuery));		
		
		if (jso == null) {
			return new HashMap<String, String>();
		}
		
		try {
			JSONArray arr = jso.getJSONArray("keywords");
			HashMap<String, String> results = new HashMap<String, String>();
			
			if (arr == null) {
				return results;
			}
			for (int i = 0; i < arr.length(); i++) {

				JSONObject temp = arr.getJSONObject(i);
				String keywordName = temp.getString("name");
				JSONArray temp2 = temp.getJSONArray("values");
				
				if(temp2.length() > 1){
					System.out.println("warning: keyword " + keywordName + " has more than one return");
				}
				String values = temp2.getString(0);
				if(!values.equals("MISSING")){
					results.put(keywordName, values);
				}
			}
			return results;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * True only when the file time is strictly before T_REC plus half the cadence. With a
	 * 720-second cadence the margin is 360,000 ms, so a file 5 min 59 s after T_REC passes and one
	 * exactly 6 min after fails. The margin is computed in int arithmetic, so cadences above
	 * 2,147,483 seconds wrap around.
	 */
	public static boolean passesJSOCCheck(Date fileTime, String tRecStr, int cadenceSec) throws ParseException {
		if (tRecStr == null) {
			String error = "T_REC null for JSOC check";
			System.err.println(error);
			return false;
		}

		System.out.println("JSOC Check for T_REC: " + tRecStr);
		System.out.println("JSOC Check for File: " + fileTime);
		
		Date tRecDate = SHARPConsts.tRecFormat.parse(tRecStr);
		System.out.println("trec date : " + tRecDate.getTime());
		
		Date later = SHARPConsts.tRecFormat.parse(tRecStr);
		
		later.setTime(later.getTime() + ((1000 * cadenceSec) / 2));

		System.out.println("trec later: " + later.getTime());
		System.out.println("file time : " + fileTime.getTime());
		
		return later.after(fileTime); // return false if file time is after trec
										// time + 1/2 cadence
	}
	
	/**
	 * Same check as the overload above, also sending the null-T_REC error to the logger when one
	 * is given.
	 */
	public static boolean passesJSOCCheck(Date fileTime, String tRecStr, int cadenceSec, Logger log) throws JSONException, IOException, ParseException {
		if (tRecStr == null) {
			String error = "T_REC null for JSOC check";
			System.err.println(error);

			if (log != null) {
				log.error(error);
			}
			return false;
		}

		System.out.println("JSOC Check for T_REC: " + tRecStr);
		System.out.println("JSOC Check for File: " + fileTime);
		
		Date tRecDate = SHARPConsts.tRecFormat.parse(tRecStr);
		System.out.println("trec date : " + tRecDate.getTime());
		
		Date later = SHARPConsts.tRecFormat.parse(tRecStr);
		
		later.setTime(later.getTime() + ((1000 * cadenceSec) / 2));

		System.out.println("trec later: " + later.getTime());
		System.out.println("file time : " + fileTime.getTime());
		
		return later.after(fileTime); // return false if file time is after trec
										// time + 1/2 cadence
	}

	/**
	 * partialQ must already hold the "?ds=" part, since the summary operation is joined with "&";
	 * the reply's "count" is returned.
	 */
	public static int getCount(String partialQ) throws JSONException, IOException {
		String queryUrl = partialQ + "&op=rs_summary";
		JSONObject jso = new JSONObject(getResults(queryUrl));
		return jso.getInt(COUNT);
	}
	
	/**
	 * Counts AIA level 1 records from start to one hour later (3,600,000 ms), with both ends
	 * formatted by SHARPConsts.zuluFormat and joined by "-".
	 */
	public static int hourAIALev1Count(Date start) throws JSONException, IOException{

		Date end = new Date(); 
		end.setTime(start.getTime()+60*60*1000);
		
		String q = 
			"http://jsoc.stanford.edu/cgi-bin/ajax/jsoc_info?ds=aia.lev1[" +
			SHARPConsts.zuluFormat.format(start) + "-" + SHARPConsts.zuluFormat.format( end )  + "]";

		System.out.println("getting count for " + q);
		
		return getCount(q );
	}
	
	/**
	 * "[$]" in the first key asks for the last record, and only T_OBS is requested, so the first
	 * column's first value is the newest T_OBS. Any failure, including a parse error, is printed
	 * and gives null.
	 */
	public static Date getMaxTOBS_AIA_1p5(String seriesName) {
		SHARPConsts.setup();
		String query =
			URL_BASE + seriesName + "[$][]&op=rs_list&key=T_OBS";

			try {
				System.out.println(query);
				JSONArray ja = getKeywords(query);
				if (ja == null) {
					return null;
				}
				JSONObject jo = ja.getJSONObject(0);
				if (jo == null) {
					return null;
				}
				JSONArray tobs = jo.getJSONArray(VALUES);
				if (tobs == null || tobs.length() == 0) {
					return null;
				}
				return SHARPConsts.parseJSOCTObs(tobs.getString(0));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
	}
	
	
	/**
	 * Same lookup as getMaxTOBS_AIA_1p5 but reads T_REC and parses it with SHARPConsts.tRecFormat.
	 */
	public static Date getMaxTREC_HMISeries(String seriesName) {
		SHARPConsts.setup();
		String query =
			URL_BASE + seriesName + "[$][]&op=rs_list&key=T_REC";

			try {
				System.out.println(query);
				JSONArray ja = getKeywords(query);
				if (ja == null) {
					return null;
				}
				JSONObject jo = ja.getJSONObject(0);
				if (jo == null) {
					return null;
				}
				JSONArray tRecs = jo.getJSONArray(VALUES);
				if (tRecs == null || tRecs.length() == 0) {
					return null;
				}
				return SHARPConsts.tRecFormat.parse(tRecs.getString(0));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
	}
	
	/**
	 * Here "$" sits in the second bracket, selecting the last value of the second prime key; any
	 * failure returns null silently.
	 */
	public static Date getMaxTRecSharp(String seriesName) {
		try {
			String query = "http://jsoc.stanford.edu/cgi-bin/ajax/jsoc_info?ds=" + seriesName + "[][$]&op=rs_list&key=T_REC";
			JSONArray ja = JSOCJSONQuery.getKeywords(query);
			if (ja == null) {
				return null;
			}
			JSONObject jo = ja.getJSONObject(0);
			if (jo == null) {
				return null;
			}
			JSONArray trecs = jo.getJSONArray(VALUES);
			if (trecs == null || trecs.length() == 0) {
				return null;
			}
			return SHARPConsts.tRecFormat.parse(trecs.getString(0));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Newest T_REC of a series whose first key is the time slot, parsed with
	 * SHARPConsts.zuluFormat; failures return null silently.
	 */
	public static Date getMaxTRecAIASlotted(String seriesName) {
		try {
			String query = "http://jsoc.stanford.edu/cgi-bin/ajax/jsoc_info?ds=" + seriesName + "[$][]&op=rs_list&key=T_REC";
			JSONArray ja = JSOCJSONQuery.getKeywords(query);
			if (ja == null) {
				return null;
			}
			JSONObject jo = ja.getJSONObject(0);
			if (jo == null) {
				return null;
			}
			JSONArray trecs = jo.getJSONArray(VALUES);
			if (trecs == null || trecs.length() == 0) {
				return null;
			}
			return SHARPConsts.zuluFormat.parse(trecs.getString(0));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads one FSN per line from a fixed list and queries IRIS level 0 for each number above a
	 * threshold. It prints "still missing" when the reply has no keywords and the bare number when
	 * the record now exists. The finally block closes the reader even if a query throws.
	 */
	public static void findNewIrisLev0() throws IOException, JSONException{
		String filename = "/Users/jdoe/workspace/IRIS_RPTSVNDOC/MissingLev0For148TLMFusedKSMITHFitleredout.txt";
		BufferedReader read = new BufferedReader(new FileReader(filename));
		try {
		
		while(true){
			String line = read.readLine();
			
			if(line == null){
				break;
			}else{
				
				long fsn = -1;
				try{
					fsn = Long.parseLong(line.trim());
				}catch(Exception e){
					
				}
				
				// A line that does not parse leaves fsn at -1, so it falls below the threshold and
				// is skipped without a query.
				if(fsn > 14938261){
					String query = "http://jsoc2.stanford.edu/cgi-bin/ajax/jsoc_info?ds=iris.lev0[" + fsn + "]&op=rs_list&key=**ALL**";
					JSONArray ja = getKeywords(query);
					
					if(ja == null){
						System.out.println("still missing: " + fsn);
					}else{
						System.out.println(fsn);
					}
				
				}
				
			}
			
			
		}
		} finally {
			read.close();
		}
		
	}

}
