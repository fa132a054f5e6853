/*
 * Collects the processing state of one observation directory and writes it as a database row. The
 * constructor fills the public fields by running four readers in a fixed order: pipeline log, info
 * and error files first, then the modification times of www products, then the AIA log count, then
 * the daily parcheck logs. doLuciaCount relies on obsdirShort, which doMartinLogStuff sets.
 * Exceptions from doLuciaCount are swallowed, so its counters can stay at -1. stuffPreparedInsert
 * binds the collected fields to 16 parameters of a caller-supplied statement and executes it.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
import com.telrevia.hcriris.MovFilter;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PipelineObs {

	public File voevent;
	public String fileDateInDbFormat;
	public String ivorn;
	public String dbDate;
	public String dbParentUrl;
	public String startTimeDirName;
	public Date l2LogTimestamp = null;
	public Date voeDiskTimestamp = null; //VOEvent xml on disk
	public Date mp4MinTimestamp = null;
	public Date basicHtmlPageTimestamp = null;
	public Date rasterPageTimestamp = null;
	public Date philRasterTimestamp = null;
	public String pVersion;
	public String sVersion;
	public String mVersion;
	public String mLogPath;
	public String obsdirShort;
	public String obsdirLong;
	public Date dbTimestampL2Started = null;
	public String errLogContents;

	/**
	 * Counts start at -1 to mean "not read"; mLogFilesUnused starts at 0 because it is only ever
	 * incremented.
	 */
	public int mLogFilesFound = -1;
	public int mLogFilesExpected = -1;
	public int mLogFilesMissing = -1;
	public int mLogFilesUnused = 0;
	public int luciaMissingFiles = -1;
	public int luciaFoundFiles = -1;
	public int aiaCubeFilesUsed = -1;
	public boolean luciaResultsOdd = false;
	public String hostName;
	public boolean hasAnyCropidZero = false;

	/**
	 * Example: with 1000 expected and 6 missing, the ratio is 0.006, which is above this
	 * threshold, so infoPrint reports the directory.
	 */
	public static final double M_LOG_MISSING_THRESHOLD = .005;//half of one percent missing
	
	public PipelineObs(File obsdir) throws IOException, ParseException {
		
		// Must run first because it sets obsdirShort, which doLuciaCount parses.
		doMartinLogStuff(obsdir);
		doWWWStuff(obsdir);
		doAIAStuff(obsdir);
		try {
			doLuciaCount(obsdir);
		}catch(Exception e) {
		}
		infoPrint();
		
		
	}
	
	private void infoPrint() {
		if(mLogPath == null)
			return;
		// The extra "more than 2 missing" test keeps small observations quiet. With the -1
		// defaults the ratio is 1.0, but missing is -1, so nothing prints.
		if(( ( 1.0*mLogFilesMissing)/mLogFilesExpected) > M_LOG_MISSING_THRESHOLD && (mLogFilesMissing > 2 ) ) {
		System.out.println(mLogPath + " has expected/found/missing: " + mLogFilesExpected + " " + mLogFilesFound + " " + mLogFilesMissing);
		System.out.println("Lucia found/missing: " + luciaFoundFiles + " " + luciaMissingFiles);
		}

	}

	private void doLuciaCount(File obsdir) throws ParseException, IOException {
		DateFormat lff = new SimpleDateFormat("yyyyMMdd");lff.setTimeZone(TimeZone.getTimeZone("UTC"));
		DateFormat lf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");lf.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Takes the first 15 characters of the directory name; the full name is then parsed as the
		// observation start time.
		startTimeDirName = obsdirShort.substring(0, 15);
		Date start = HCRConsts.irisObsdirFormat.parse(obsdirShort);
		
		
		List<String> fns = new ArrayList<String>();
		
		boolean needFinishedClose = true;
		String luciaFilename = "/irisa/data/dailylogs/parcheck_" + lff.format(start) + ".txt";
		// A plain string comparison works because yyyyMMdd sorts lexically. Earlier logs close an
		// observation block with a dashed line instead of a "Finished OBS" line.
		if(lff.format(start).compareTo("20140609") < 0 )
			needFinishedClose = false;
		fns.add(luciaFilename);
		Calendar utc = GenUtil.getNowUTC();
		utc.setTime(start);
		int hour = utc.get(Calendar.HOUR_OF_DAY);
		
		
		// An observation starting in hour 0 may also be logged in the previous day's file, so that
		// file is added as a second input.
		if(hour == 0) {
			Date dayBefore = new Date();
			dayBefore.setTime(start.getTime()-(24*60*60*1000));
			fns.add("/irisa/data/dailylogs/parcheck_" + lff.format(dayBefore) + ".txt");
		}
		
		// Each file is scanned separately, and numSkips is reset per file. The end-of-file
		// adjustments therefore run once per file, against the shared found and missing counters.
		for(String lF : fns) {
			BufferedReader read = new BufferedReader(new FileReader(lF));
			boolean countingSkips = false;
			int numSkips = 0;
			int totalLuciaReportLines = 0;
			boolean foundLuciaStart = false;
			boolean foundClosed = false;
			boolean foundMissingLineThisObs = false;
			
			try {
			while(true) {
				String line = read.readLine();
				if(line == null) {
					// At end of file, skipped counters are added to missing unless the report
					// looked odd. Missing is then subtracted from found, but only if a matching
					// start line was seen and both values are usable.
					if(!luciaResultsOdd)
						luciaMissingFiles += numSkips;
					if(foundLuciaStart && (luciaFoundFiles > 0) && (luciaMissingFiles >=0))
						luciaFoundFiles -= luciaMissingFiles;
					read.close();
					if(!foundClosed) {
						System.out.println("case where last obs in file broken?");
						// Reaching end of file while a matching block is still open marks the
						// found count as unknown.
						luciaFoundFiles = -1; //that case (last in file)
					}
					break;
				}
				if(line.contains("start") && line.contains("OBS")) {
					if(foundLuciaStart && !foundClosed) {
						//new start line without seeing the close of the old one
						luciaFoundFiles = -1;
					}
					totalLuciaReportLines = 0;
					String startTime = line.substring(line.indexOf("start: ")).replace("start: ", "");
					startTime = startTime.substring(0, startTime.indexOf(",")).replace("Z", "");
					
					Date lStart = lf.parse(startTime);
					long thresh = (2 * 60 * 1000);
					// A start line matches this observation only if its time is within 2 minutes
					// of the directory's start time.
					if( Math.abs(lStart.getTime() - start.getTime()) < thresh ) {
						String fsnFound = line.substring(line.indexOf("FSN: ")).replace("FSN: ", "");
						String fsnParts[] = HCRConsts.whitespaceSplit(fsnFound);
						foundLuciaStart = true;
						foundClosed = false;
						try {
						// Found is taken as the inclusive FSN range between the first and third
						// tokens; for example, 100 and 199 give 100.
						luciaFoundFiles = Integer.parseInt(fsnParts[2].replace(",", "")) - Integer.parseInt(fsnParts[0].replace(",", "")) + 1;
						}catch(Exception e) {
							e.printStackTrace();
						}
						countingSkips = true;
						try {
							// The line right after a matching start is read here, so the main loop
							// never sees it. It can carry the TOTAL missing count or close an
							// empty block at once.
							String tLine = read.readLine();
							if(tLine.contains("TOTAL:")) {
								String parts[] = HCRConsts.whitespaceSplit(tLine);
								luciaMissingFiles = Math.round(Float.parseFloat(parts[1]));
								foundMissingLineThisObs = true;
							}else if(tLine.contains("Finished OBS")) {
								foundClosed = true;
								if(! foundMissingLineThisObs) {
									luciaMissingFiles = 0;
								}
								countingSkips = false;
							}else if(!needFinishedClose && tLine.startsWith("----------")) {
								foundClosed = true;
								if(! foundMissingLineThisObs) {
									luciaMissingFiles = 0;
								}
								countingSkips = false;
							}
						}catch(Exception e) {
							// readLine returned null right after the start line, so the method on
							// tLine fails and the block is treated as incomplete.
							System.out.println("parcheck file apparently died before finishing this OBS");
							foundLuciaStart = false;
							luciaFoundFiles = -1;
						}
					}else {
						countingSkips = false;
					}
				}
				if(countingSkips) {
					totalLuciaReportLines++;
					if(line.contains("Counters skipped")) {
						String parts[] = HCRConsts.whitespaceSplit(line);
						try {
							// The third token is the skip count. Every skip is summed into
							// numSkips, and runs larger than 10 are also added back to found.
							int curSkips = Integer.parseInt(parts[2]);
							numSkips += curSkips;
							if(curSkips > 10) {
								luciaFoundFiles += curSkips;
							}
						}catch(Exception e) {
						}
					}
				}
				// Only set while inside the matching observation's block.
				if(line.contains("ROI image row mismatch. cropid:     0")) {
					if(countingSkips)
						hasAnyCropidZero = true;
				}
				if(line.contains("Finished OBS")) {
					// A block that closes without a TOTAL line is taken to have no missing files.
					if(countingSkips && ! foundMissingLineThisObs) {
						luciaMissingFiles = 0;
					}
					foundClosed = true;
					countingSkips = false;
					if(totalLuciaReportLines > 0) {
						if(totalLuciaReportLines > 100) {
							System.out.println("got total of " + totalLuciaReportLines + " lines and total of " + numSkips + " skips");
							luciaResultsOdd = true;
						}
					}
				}else if(!needFinishedClose && line.startsWith("----------")) {
					if(countingSkips && ! foundMissingLineThisObs) {
						luciaMissingFiles = 0;
					}
					foundClosed = true;
					countingSkips = false;
					if(totalLuciaReportLines > 0) {
						// For the older format, the block is flagged odd if it has more than 300
						// lines or its skips exceed the found count.
						if(totalLuciaReportLines > 300 || numSkips > luciaFoundFiles) {
							System.out.println("got total of " + totalLuciaReportLines + " lines and total of " + numSkips + " skips");
							luciaResultsOdd = true;
						}
					}
				}else if(needFinishedClose && line.startsWith("----------")){
					if(totalLuciaReportLines > 100) {
						System.out.println("got total of " + totalLuciaReportLines + " lines and total of " + numSkips + " skips");
						luciaResultsOdd = true;
					}
				}
				
			}
			} finally {
				read.close();
			}
		}
	}

	public void stuffPreparedInsert(PreparedStatement ps) throws SQLException {
		// Parameters must be bound in this order to match the caller's insert.
		ps.clearParameters();
		ps.setString(1, obsdirShort);//obsdir
		ps.setString(2, obsdirLong);//obsdir
		ps.setString(3, pVersion);//pVersion
		ps.setString(4, sVersion);//sVersion
		ps.setString(5, mVersion);//mVersion
		HCRConsts.doTimestamp(6, dbTimestampL2Started, ps);
		Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		ps.setString(7, mLogPath);//mLogPath
		ps.setString(8, errLogContents);//errLogContents
		// lastUpdate is the time of this call, bound through a UTC calendar.
		ps.setTimestamp(9, new Timestamp(new Date().getTime()), utcCal);//lastUpdate

		//insure that these are real numbers. if not make null
		if(mLogFilesFound >= 0 && mLogFilesExpected > 0) {
			ps.setDouble(10, mLogFilesFound);
			ps.setDouble(11, mLogFilesExpected);
		}else {
			ps.setNull(10, Types.DOUBLE);
			ps.setNull(11, Types.DOUBLE);
		}
		
		
		HCRConsts.doTimestamp(12, l2LogTimestamp, ps);//l2LogTimestamp
		HCRConsts.doTimestamp(13, voeDiskTimestamp, ps);//voeDiskTimestamp
		HCRConsts.doTimestamp(14, basicHtmlPageTimestamp, ps);//basicHtmlPageTimestamp
		HCRConsts.doTimestamp(15, mp4MinTimestamp, ps);//mp4MinTimestamp
		HCRConsts.doTimestamp(16, rasterPageTimestamp, ps);//rasterPageTimestamp
		// Executes immediately; the caller keeps ownership of the statement.
		ps.executeUpdate();
		
	}

	public PipelineObs() {}

	private void doWWWStuff(File obsdir) {
		File wwwDir = new File(obsdir.getAbsolutePath() + "/www/");
		if(wwwDir.exists()) {
			File voes[] = wwwDir.listFiles(new VOEIrisFilter());
			if(voes != null) {
				// A VOEvent time is recorded only when exactly one file matches.
				if(voes.length == 1) {
					File voe = voes[0];
					voeDiskTimestamp = new Date();
					voeDiskTimestamp.setTime(voe.lastModified());
				}
			}
			File htmlIndex = new File(obsdir.getAbsolutePath() + "/www/index.html");
			if(htmlIndex.exists()) {
				basicHtmlPageTimestamp = new Date();
				basicHtmlPageTimestamp.setTime(htmlIndex.lastModified());
			}
			File mp4s[] = wwwDir.listFiles(new MovFilter());
			if(mp4s != null && mp4s.length > 0) {
				mp4MinTimestamp = new Date();
				// Starting from Long.MAX_VALUE, the minimum gives the earliest modification time
				// among the movies.
				long time = Long.MAX_VALUE;
				for(File mp4 : mp4s) {
					time = Math.min(time, mp4.lastModified());
				}
				mp4MinTimestamp.setTime(time);
			}
			File rasterDir = new File(obsdir.getAbsolutePath() + "/www/raster/");
			if(rasterDir.exists()) {
				File rasterMp4s[] = rasterDir.listFiles(new MovFilter());
				if(rasterMp4s != null && rasterMp4s.length > 0) {
					rasterPageTimestamp = new Date();
					// Uses whichever file listFiles returns first; that order is not defined.
					rasterPageTimestamp.setTime(rasterMp4s[0].lastModified());
				}				
			}
			File philRasterDir = new File(obsdir.getAbsolutePath() + "/www/irm_raster/");
			if(philRasterDir.exists()) {
				File contents[] = philRasterDir.listFiles();
				// Only non-empty PS_raster mp4 files count; when several match, the last one
				// listed wins.
				for(File ps : contents) {
					if(ps.getName().startsWith("PS_raster") && ps.getName().endsWith(".mp4") && ps.length() > 0) {
						philRasterTimestamp = new Date();
						philRasterTimestamp.setTime(ps.lastModified());
					}
				}				
			}
		}
		
	}

	private void doAIAStuff(File obsdir) {
		File obsdirAIA = new File(obsdir.getAbsolutePath() + "/aia/");
		if(obsdirAIA.exists() && obsdirAIA.isDirectory()) {
			File logs[] = obsdirAIA.listFiles(new MartinAIALogFilter());
			if(logs != null && logs.length > 0) {
				try {
					// Only the first matching log is read, and each valid "recieved files: N" line
					// overwrites the count, so the last one wins.
					File mLogAIA = logs[0];
					BufferedReader br = new BufferedReader(new FileReader(mLogAIA));
					while(true) {
						String line = br.readLine();
						if(line == null) {
							br.close();
							break;
						}
						if(line.startsWith("recieved files")) {
							String parts[] = line.split(":");
							// Lines that do not split into exactly one label and one value are
							// skipped.
							if(parts.length != 2) {
								continue;
							}
							try {
								int numFiles = Integer.parseInt(parts[1].trim());
								if(line.contains("recieved files")) {
									aiaCubeFilesUsed = numFiles;
								}
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				}catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	private void doMartinLogStuff(File obsdir) throws IOException {
		DateFormat mStartRunFmt = new SimpleDateFormat("dd-MMM-yy  HH:mm:ss");mStartRunFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// Set before anything else so later steps get these names even if reading the logs
			// fails.
			obsdirShort = obsdir.getName();
			obsdirLong = obsdir.getAbsolutePath();
			File logs[] = obsdir.listFiles(new MartinLogFilter());
			if(logs != null) {
				// The log is read only when exactly one file matches; otherwise every log-derived
				// field keeps its default.
				if(logs.length == 1) {
					l2LogTimestamp = new Date();
					l2LogTimestamp.setTime(logs[0].lastModified());
					mLogPath = logs[0].getAbsolutePath();
					BufferedReader read = new BufferedReader(new FileReader(logs[0]));
					String line = read.readLine();
					if(line != null) {
						String flag = "Version:";
						int flagIdx = line.indexOf(flag);
						if(flagIdx >= 0) {
							// The first line carries the version after the "Version:" marker.
							mVersion = line.substring(flagIdx + flag.length()).trim();
						}
					}
					boolean countingUnused = false;
					while(true) {
						line = read.readLine();
						if(line == null)
							break;
						if(line.contains("recieved files") || line.contains("expected files")) {
							String parts[] = line.split(":");
							if(parts.length == 2) {
								try {
									int numFiles = Integer.parseInt(parts[1].trim());
									if(line.contains("recieved files")) {
										mLogFilesFound = numFiles;
									}else {
										mLogFilesExpected = numFiles;
									}
								}catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
						// Missing is recomputed on every line once both counts are known, so it
						// reflects the latest values.
						if(mLogFilesFound >= 0 && mLogFilesExpected >= 0) {
							mLogFilesMissing = mLogFilesExpected - mLogFilesFound;
						}
						// The order of the three checks means neither the "files that are unused"
						// header nor the closing "======" line is counted, only the lines between
						// them.
						if(line.contains("======")) 
							countingUnused = false;
						if(countingUnused)
							mLogFilesUnused++;
						if(line.contains("files that are unused")) 
							countingUnused = true;
					}
					read.close();
				}
			}
			File pInfo = new File(obsdir.getAbsolutePath()+ File.separator + "l12l2_pipeline.info");
			if(pInfo.exists()) {
				BufferedReader read = new BufferedReader(new FileReader(pInfo));
				//first line is L1 to L2, second is prep
				String l1 = read.readLine();
				String l2;
				if(l1 != null) {
					String flag = "l12l2_pipeline_version:";
					int flagIdx = l1.indexOf(flag);
					if(flagIdx >= 0) {
						sVersion = l1.substring(flagIdx + flag.length()).trim();
					}
					l2 = read.readLine();
					if(l2 != null){
						flag = "iris_prep_version:";
						flagIdx = l2.indexOf(flag);
						if(flagIdx >= 0) {
							pVersion = l2.substring(flagIdx + flag.length()).trim();
						}
					}
				}
				while(true) {
					String flag = "UT Time";
					String line = read.readLine();
					String hostFlag = "Host Name: ";
					if(line == null)
						break;
					if(line.contains(flag)) {
						try {
							// The time follows the first colon and is parsed in UTC as, for
							// example, "06-Apr-19  01:00:46" with two spaces.
							String datePart = line.substring(line.indexOf(":")+1).trim();
							dbTimestampL2Started = mStartRunFmt.parse(datePart);
						}catch(Exception e) {
							e.printStackTrace();
						}
					}else if(line.contains(hostFlag)) {
						// Keeps only the first word after "Host Name: ".
						hostName = line.substring(line.indexOf(hostFlag)).replace(hostFlag, "").trim();
						if(hostName.contains(" "))
							hostName = hostName.substring(0,hostName.indexOf(" "));
					}
				}
				read.close();
			}
			File errLogArr[] = obsdir.listFiles(new ErrorlogFilter());
			// The whole error log is kept, one newline per line, but only when exactly one file
			// matches.
			if(errLogArr != null && errLogArr.length == 1) {
				BufferedReader errRead = new BufferedReader(new FileReader(errLogArr[0]));
				errLogContents = "";
				while(true) {
					String line = errRead.readLine();
					if(line == null)
						break;
					errLogContents += line + "\n";
				}
				errRead.close();
			}
		}catch(Exception ioe) {
			ioe.printStackTrace();
		}
	}

	public static void main(String[] args) throws IOException, ParseException {
		HCRConsts.initDateFormats();
		// Reads one fixed directory and prints the parcheck found count.
		PipelineObs po = new PipelineObs(new File("/irisa/data/level2/2019/04/06/20190406_010046_3620108077/"));
		System.out.println(po.luciaFoundFiles);
	}
	
}
