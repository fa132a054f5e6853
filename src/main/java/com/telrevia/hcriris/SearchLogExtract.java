/*
 * Builds shell commands that slice monthly web server access logs by request type, then analyzes
 * the per-month scratch files those commands produce. The command generator prints one
 * backgrounded more-and-grep pipeline per month and pattern, usually once for the plain access
 * logs and once for the SSL request logs, and each pipeline writes a scratch file named by prefix
 * and yyyyMM. The analysis pass walks the scratch directory and keeps only files whose yyyyMM.txt
 * suffix falls in the configured range. From observation-page files it gathers distinct event
 * identifiers, and each level 2 download file is fed to an IP range counter and also rewritten as
 * a sorted, deduplicated copy of its successful requests while its bytes are summed. The instance
 * counters and the shared map of IP counters carry results from that pass to the printed totals,
 * so the analysis must run before the totals are printed.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Holds the per-run analysis state: the map of IP counters by file type and the running request
 * and byte totals, which the instance methods share.
 */
public class SearchLogExtract {

	/**
	 * A log line paired with the token used to order it; being an inner class, it can only be
	 * created from an instance method such as parseDownloadScratchfile.
	 */
	public class LogTimePair implements Comparable<LogTimePair>
	{
		public String timestamp;
		public String wholeline;
		
		public LogTimePair(String date, String log)
		{
			timestamp = date;
			wholeline = log;
		}
		
		/**
		 * Two pairs are equal only when both the timestamp token and the whole line match, which
		 * agrees with compareTo returning zero.
		 */
		public boolean equals(Object o)
		{
			if(o instanceof LogTimePair)
			{
				LogTimePair ltp = (LogTimePair)o;
				if(ltp.timestamp.equals(timestamp) && wholeline.equals(ltp.wholeline))
				{
					return(true);
				}
				else
				{
					return(false);
				}
			}
			else
			{
				return(false);
			}
		}
		
		/**
		 * Orders by the text of the timestamp token, then by the whole line, so a TreeSet of pairs
		 * drops only exact repeats of the same line.
		 */
		public int compareTo(LogTimePair o2)
		{
			int i = timestamp.compareTo(o2.timestamp);
			if(i != 0)
			{
				return(i);
			}
			return(wholeline.compareTo(o2.wholeline));
		}
	}

	/**
	 * Directory that receives the filtered download files; each output keeps the name of the
	 * scratch file it came from.
	 */
	public static final String DESTBASE = "/sanhome/jdoe/public_html/iris/SearchLogs/";
	/**
	 * Directory the generated shell commands write their per-month scratch files into.
	 */
	public static final String SCRATCHBASE_GENERATE = "/sanhome/jdoe/iris/SearchScratch/";
	/**
	 * Not final: runScratchDir replaces it with the generating directory when it runs on the host
	 * that produced the scratch files.
	 */
	public static String SCRATCHBASE_ANALYZE = "/Users/jdoe/LaptopSearchScratch/";
	
	/**
	 * When true, ipRangeKeyForName strips the SSL_ prefix so SSL and plain log files share one IP
	 * counter.
	 */
	public static final boolean COMBINE_SSL_AND_NON = true;
	
	public static final String STEIN_IPLIST = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/SteinIPList.txt";
	
	public static final String startMonthStrCmd = "20251214";//2025-12-14
	public static final String   endMonthStrCmd = "20251224";//2025-12-24 this day never runs, end pull with DAY BEFORE

	/**
	 * Range bounds must keep the ten-character yyyyMM.txt form, because runScratchDir compares
	 * them as strings against the last ten characters of each file name.
	 */
	public static final String startMonthFinalStats = "202412.txt";
	public static final String endMonthFinalStats = "202501.txt";
	
	
	/**
	 * Runs in a fixed order: print the commands, analyze the scratch directory, then print the
	 * totals that the analysis accumulated. The rsync hint printed by makeCmds uses
	 * SCRATCHBASE_ANALYZE before runScratchDir can replace it.
	 */
	public static void main(String[] args)  {
		
		try{
			SearchLogExtract sle = new SearchLogExtract();
					
			makeCmds();
			
			sle.runScratchDir();
			
			sle.finalStats();

		}catch(Exception e)
		{
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * Prints the counters summed by parseDownloadScratchfile; they stay zero if no download file
	 * was in range.
	 */
	private void finalStats() {
		System.out.println(totDLCalls + " requests");
		System.out.println(totDLBytes + " bytes");		
	}

	/**
	 * Registers the IP counters first, because doIpCount skips any file whose path matches no
	 * registered key.
	 */
	private void runScratchDir() throws IOException
	{
		String host = HCRConsts.getHostname();
		// On the generating host the scratch files are local, so analysis reads the same directory
		// the commands wrote to.
		if(host.contains("xema"))
		{
			SCRATCHBASE_ANALYZE = SCRATCHBASE_GENERATE;
		}
		
		final File f = new File(SCRATCHBASE_ANALYZE);
		// listFiles gives no guaranteed order, so files are handled in whatever order the file
		// system returns them.
		final File[] contents = f.listFiles();
		// Each name is stored under its combined key, so an SSL variant of the same name would map
		// onto the same counter.
		for(String s : new String[]{"L2_Compressed_Downloads"})
		{
			searchTypes.put(ipRangeKeyForName(s), new IPRangeMap());
		}
		// Sorted sets collect identifiers across every in-range month, so the printed sizes count
		// each identifier once over the whole range.
		TreeSet<String> distinctIrisObsidsVisited = new TreeSet<String>();
		TreeSet<String> distinctCutoutObsidsVisited = new TreeSet<String>();
		for(final File f2 : contents)
		{
			String temp = f2.getName();
			int tot = temp.length();
			
			// Takes the last ten characters, so "IrisHCRObsPage202412.txt" gives "202412.txt". A
			// name shorter than ten characters is skipped. Fixed-width yyyyMM makes the string
			// comparison chronological, and both bounds are inclusive.
			if(tot < 10)
			{
				continue;
			}
			String monthSuff = temp.substring(tot - 10);
			
			int result1 =  monthSuff.compareTo(startMonthFinalStats);
			int result2 = monthSuff.compareTo(endMonthFinalStats);
			boolean dofile = (result1 >= 0) && (result2 <= 0);
			if(!(dofile))
			{
				continue;
			}
			
			
			System.out.println("will run on " + temp);
			// The destination keeps the scratch file's own name, so a rerun overwrites the earlier
			// output for that month.
			String destPath = DESTBASE + temp;
			
			// SSL_IrisHCRObsPage files also contain this substring, so SSL and plain observation
			// pages feed the same set.
			if(f2.getAbsolutePath().contains("IrisHCRObsPage"))
			{
				String parse = f2.getAbsolutePath();
				distinctIrisObsidsVisited.addAll(doDistinctHCRID(parse, "VOEvent_IRIS_"));
			}
			if(f2.getAbsolutePath().contains("AIAHCRObsPage"))
			{
				String parse = f2.getAbsolutePath();
				distinctCutoutObsidsVisited.addAll(doDistinctHCRID(parse, "VOEvent_ssw_cutout"));
			}
			
			// A path qualifies if it contains any listed name; SSL_L2_Compressed_Downloads_ files
			// contain it too, so both log variants are counted.
			boolean doIp = false;
			String parseStr = f2.getAbsolutePath();
			for(String s : new String[]{"L2_Compressed_Downloads"})
			{		
				if(parseStr.contains(s))
				{
					doIp = true;
				}
			}
			
			if(doIp)
			{
				// Both calls open and read the raw scratch file on their own; the second writes
				// the filtered copy and adds to the running totals.
				doIpCount(parseStr);
				parseDownloadScratchfile(parseStr, destPath);
			}

		}
		
		// Each map entry prints once, after every in-range file has been counted.
		for(String s : searchTypes.keySet())
		{
			System.out.println("\n\nip counts for file type: " + s + " for months " + startMonthFinalStats.replace(".txt", "") + " to " + endMonthFinalStats.replace(".txt", ""));

			System.out.println("may include both SSL_ and non");
			IPRangeMap ipMap = searchTypes.get(s);
			ipMap.print();
		}
		
		System.out.println("number distinct IRIS ivorns: " + distinctIrisObsidsVisited.size() + "\n\n");
		for(String s : distinctIrisObsidsVisited)
		{
		}
		System.out.println("number distinct AIA/HMI cutout ivorns: " + distinctCutoutObsidsVisited.size());
		
		
	}
		
		/**
		 * Example: with combining on, "SSL_L2_Compressed_Downloads" becomes
		 * "L2_Compressed_Downloads"; a name without SSL_ is returned unchanged.
		 */
		private String ipRangeKeyForName(String s) {
		if(COMBINE_SSL_AND_NON)
		{			
			s = s.replace("SSL_", "");
		}
		return(s);
	}

		/**
		 * Reads the file line by line and collects the text from the identifier prefix up to, but
		 * not including, the first ".xml"; the sorted set removes repeats within the file.
		 */
		private TreeSet<String> doDistinctHCRID(String parse, String ivornStart) throws IOException
		{
			TreeSet<String> ss = new TreeSet<String>();

			String line;
			BufferedReader read = new BufferedReader(new FileReader(parse));
			String flag2 = ".xml";
			while((line = read.readLine()) != null)
			{
				int getIVORNIns = line.indexOf(ivornStart);
				int getIVORNEnd = line.indexOf(flag2);

				// Both markers must be found past the first character of the line; any other line
				// is echoed to standard error and contributes nothing.
				if((getIVORNIns > 0) && (getIVORNEnd > 0))
				{
					String ivorn = (line.substring(getIVORNIns, getIVORNEnd));
					// Colons are rewritten as %3A, so an identifier read with a plain colon and
					// one read already encoded count as the same entry.
					ivorn = ivorn.replace(":", "%3A");
					
					ss.add(ivorn);
				}
				else
				{
					System.err.println("weird line: " + line);
				}
				
			}
			read.close();
			return(ss);
		}
		
		/**
		 * Picks the IP counter whose key is the longest substring of the path, then sends every
		 * line of the file to a counting method chosen by other substrings of the same path.
		 */
		private void doIpCount(String destPath) throws IOException 
	{
		System.out.println("ip counting " + destPath);
		String line;
		{
			IPRangeMap ip = null;
			String lastMatch = "";//longest matching key wins
			// A key matches only when it appears somewhere in the full path, directory names
			// included.
			for(String s : searchTypes.keySet())
			{
				if(destPath.contains(s))
				{
					if(s.length() > lastMatch.length())
					{
						lastMatch = s;
						// The lookup goes through ipRangeKeyForName, which returns an existing key
						// unchanged when it has no SSL_ prefix.
						ip = searchTypes.get(ipRangeKeyForName(s));
					}
				}
			}

			
			
			if(ip == null)
			{
				System.err.println("unkwown string, skipping ip count " + destPath);
				return;
			}
			BufferedReader read = new BufferedReader(new FileReader(destPath));
			while((line = read.readLine()) != null)
			{
				// The tests run in order and the first substring found wins, so a path containing
				// more than one of these names uses the earliest branch.
				if(destPath.contains("IrisSearch"))
				{
					ip.countLineIrisSearch(line);
				}
				else if(destPath.contains("IrisToday"))
				{
					ip.countLineIrisToday(line);
				}
				else if(destPath.contains("L2_Compressed"))
				{
					ip.countLineL2Download(line);
				}
				else if(destPath.contains("SearchEvents3Raw"))
				{
					ip.countLine(line, true);
				}
				else if(destPath.contains("SearchCorrIRIS"))
				{
					ip.countLine(line, true);
				}
				else if(destPath.contains("NewHERAPI"))
				{
					ip.countLine(line, true);
				}
				else
				{
					ip.countLine(line, false);
				}
			}
			read.close();
			
			// Runs only after the whole file has been counted, so the merge applies once per
			// download file.
			if(destPath.contains("L2_Compressed"))
			{
				System.out.println("doing special time range AWS merge for l2 downloads - do not use the count from this, just the distinct IPS");
				ip.mergeInSpecialAWSLine();

			}
		}
		

		
	}

		/**
		 * Maps the combined file-type key to its IP counter; runScratchDir fills it before any
		 * file is read.
		 */
		private Map<String, IPRangeMap> searchTypes = new HashMap<>();
		
	public static final String[] LM_PROXIES = new String[]{"203.0.113.10", "203.0.113.11", "203.0.113.12", "203.0.113.13",
			"203.0.113.14", "203.0.113.15"};
	
	/**
	 * Running totals across every download file parsed in one run; finalStats prints them.
	 */
	long totDLBytes = 0;
	long totDLCalls = 0;
	/**
	 * Keeps the lines whose status is 200 and that carry a bracketed token, writes them to
	 * destfile sorted by that token text with exact repeats dropped, and adds the file's byte sum
	 * and kept-line count to the running totals.
	 */
	public void parseDownloadScratchfile(String rawfile, String destfile) throws IOException
	{
		System.out.println("parsing " + rawfile);

		String line;
		TreeSet<LogTimePair> lineSet = new TreeSet<LogTimePair>();
		String[] parse = null;
		BufferedReader read = new BufferedReader(new FileReader(rawfile));
		int totLines = 0;
		long totSizeDL = 0;
		while((line = read.readLine()) != null)
		{
			totLines++;
			
			// The tokens are scanned left to right until the token after the protocol, which ends
			// the scan whether or not it is a success status.
			parse = HCRConsts.whitespaceSplit(line);
			
			String date = null;
			boolean nextIsSize = false;
			boolean match = false;
			for(int s = 0; s < parse.length; s++)
			{
				// The last token starting with "[" seen before the scan stops becomes the sort
				// key, so a later bracketed token replaces an earlier one.
				if(parse[s].startsWith("["))
				{
					date = parse[s];
				}
				if(!nextIsSize)
				{
					// Example: for the tokens HTTP/1.1" 200 5120, the flag is set on the first,
					// the second matches 200, and 5120 is added to the byte sum.
					if(parse[s].contains("HTTP/1.1"))
					{
						nextIsSize = true;
					}
				}
				else
				{
					//only the token right after the protocol is checked for the status
					if(parse[s].equals("200"))
					{
						match = true;
						try{
						// A size that does not parse, or a missing token after the status, is
						// reported on standard error; the line still counts as matched.
						totSizeDL += Long.parseLong(parse[s+1]);
						}catch(Exception e)
						{
							System.err.println("choke on " + line);
						}
					}
					break;
				}
			}
			
			// A matched line without a bracketed token is neither written nor counted as a call,
			// but its bytes have already been added.
			if(match && (date != null))
			{
				lineSet.add(new LogTimePair(date, line));
			}
				
			
		}
		read.close();
		System.out.println("parsed " + lineSet.size() + " of " + totLines);
		// Calls are counted from the deduplicated set, while bytes were summed over every matching
		// line read.
		totDLCalls += lineSet.size();
		
		// FileWriter replaces any existing destination file.
		BufferedWriter write = new BufferedWriter(new FileWriter(destfile));
		for(LogTimePair lts : lineSet)
		{
			write.write(lts.wholeline + "\n");
		}
		write.close();
		
		System.out.println("total size bytes? from " + rawfile + " is " + totSizeDL);
		// The file's byte sum joins the running total only after the whole file has been read and
		// written.
		totDLBytes += totSizeDL;
	}
	
	/**
	 * Query clauses containing any of these words, in any letter case, do not make a search
	 * interesting.
	 */
	public static final String[] BORING_CLAUSES = new String[]{"search-events3", "instrument",
			"hasdata", "outputformat", "searchgui", "startTime", "stopTime"};
	
	/**
	 * Copies JSON-format search lines that are not distinct-value or select queries; with
	 * onlyComplicated set, it writes only the request token, and only when that token has a clause
	 * outside the boring list. Any exception is printed and stops the copy.
	 */
	public static void parseSearch3Scratchfile(String rawfile, String destfile, boolean onlyComplicated) 
	{
		try{
		
		String line;
		String[] parse;
		BufferedReader read = new BufferedReader(new FileReader(rawfile));
		BufferedWriter write = new BufferedWriter(new FileWriter(destfile));
		while((line = read.readLine()) != null)
		{
			if(line.contains("format=json"))
			{
				// Distinct-value and field-select requests are dropped in both modes.
				if(line.contains("getdistinct") || line.contains("select="))
				{
					continue;
				}
				
				if(!onlyComplicated)
				{
					write.write(line + "\n");
					continue;
				}
				
				parse = HCRConsts.whitespaceSplit(line);

				for(String s : parse)
				{
					if(s.contains("format=json"))
					{
						// Example: "/hek/hcr?cmd=search-events3&outputformat=json&event_type=fl"
						// becomes "&outputformat=json&event_type=fl", which splits into "",
						// "outputformat=json" and "event_type=fl"; the last has no boring word, so
						// the token is written.
						String[] sa = s.replace("/hek/hcr?cmd=search-events3", "").split("&");
						
						boolean interestingSearch = false;
						//check for at least one exotic clause
						for(String s2 : sa)
						{
							// Clauses of three characters or fewer, including the empty piece
							// before the first &, are skipped and leave the flag as it was.
							if(s2.length() > 3)
							{
							boolean found = true;
							for(String boring : BORING_CLAUSES)
							{
								if(s2.toLowerCase().contains(boring.toLowerCase()))
								{
									found = false;
									break;
								}
							}
							// Because the loop breaks on the first interesting clause, the flag
							// ends true only if some clause longer than three characters has no
							// boring word.
							interestingSearch = found;
							}
							if(interestingSearch)
							{
								break;
							}
						}
						
						if(interestingSearch)
						{
							write.write(s + "\n");
						}
					}
				}
			}
		}
		read.close();
		write.close();
	
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * yyyyMM names the monthly log files and scratch files; yyyyMMdd parses the configured start
	 * and end days and the year bounds.
	 */
	public static DateFormat sixDigit = new SimpleDateFormat("yyyyMM");
	public static DateFormat forStartTime = new SimpleDateFormat("yyyyMMdd");
	
	public static final String DL_FLAG1 = "GET /solarsoft/irisa/data/level2_compressed/";
	public static final String DL_FLAG2 = ".gz";
	
	public static final String ACCESS_LOG_BASE = "access_log.";
	public static final String SSL_LOG_BASE = "ssl_request_log.";
	
	public static final String SEARCH3_FLAG = "GET /hek/hcr?cmd=search-events3&";
	
	/**
	 * Example: grepCmd("get_aia_data") gives grep "get_aia_data"; the pattern is put between
	 * quotes as is.
	 */
	public static String grepCmd(String s)
	{
		return("grep " + "\"" + s + "\"");
	}
	
		
	/**
	 * Only prints commands to run by hand; nothing is executed. Each block starts from the
	 * configured start day and steps about a month at a time while the date is before the end day.
	 * Because the configured range spans ten days, each block emits a single command per pattern.
	 */
	public static void makeCmds() throws ParseException
	{
		// Appended to every pipeline to drop lines mentioning common crawler markers; grep -v is
		// case-sensitive, which is why both "bot" and "Bot" are listed.
		final String commonCmdExclude = " | grep -v " + "\"bot\"" + " | grep -v " + "\"Bot\""
		+ " | grep -v " + "\"slurp\"" + " | grep -v " + "\"spider\"" + " | grep -v " + "\"flipboard.com/browserproxy\"  | grep -v " + 
				"\"DynatraceSynthetic\"" + " | grep -v \"crawler\" ";
		System.out.println("for web1:\n cd /sanhome/weblogs/web1_apache/\n");
		
		// The end day defaults to now but is replaced by the configured end day, so the day itself
		// is excluded.
		Date startMonth = forStartTime.parse(startMonthStrCmd);
		Date endDate = new Date();
		
		if(endMonthStrCmd != null)
		{
			endDate = forStartTime.parse(endMonthStrCmd);
		}
		while(startMonth.before(endDate))		
		{
			String commonCmd = "more ";
			if(startMonth.before(forStartTime.parse("20140101")))
			{				
				commonCmd += "2013/";
			}
			else if(startMonth.before(forStartTime.parse("20150101")))
			{
				commonCmd += "2014/";		
			}
			else if(startMonth.before(forStartTime.parse("20160101")))
			{
				commonCmd += "2015/";		
			}
			else if(startMonth.before(forStartTime.parse("20170101")))
			{
				commonCmd += "2016/";		
			}
			else if(startMonth.before(forStartTime.parse("20180101")))
			{
				commonCmd += "2017/";		
			}
			else if(startMonth.before(forStartTime.parse("20190101")))
			{
				commonCmd += "2018/";		
			}
			else if(startMonth.before(forStartTime.parse("20200101")))
			{
				commonCmd += "2019/";		
			}
			else if(startMonth.before(forStartTime.parse("20210101")))
			{
				commonCmd += "2020/";		
			}
			else if(startMonth.before(forStartTime.parse("20220101")))
			{
				commonCmd += "2021/";		
			}

			//step roughly one month (30.5 days)
			startMonth.setTime(startMonth.getTime() + 2635200000L);
		}
			
		
		// Reparsed because the loop above moved the date forward in place.
		startMonth = forStartTime.parse(startMonthStrCmd);

		// flags and fnPrefixes are paired by index: flag i writes to a scratch file starting with
		// prefix i.
		String[] flags = new String[2];
		flags[0] 	= grepCmd("GET /hek/her?cmd=view-voevent");			
		flags[1]	= grepCmd("GET /hek/her?")	+ " | " + grepCmd("cmd=search");
		String[] fnPrefixes = new String[]{"HER_Event_Page","HER_API"};
		
		while(startMonth.before(endDate))			
		{
			
		
		for(int i = 0; i < flags.length; i++)
		{
		String commonCmd = "more ";
		// A month on or after the last bound listed here gets no year directory, so its command
		// reads log files from the working directory.
		if(startMonth.before(forStartTime.parse("20140101")))
		{				
			commonCmd += "2013/";
		}
		else if(startMonth.before(forStartTime.parse("20150101")))
		{
			commonCmd += "2014/";		
		}
		else if(startMonth.before(forStartTime.parse("20160101")))
		{
			commonCmd += "2015/";		
		}
		else if(startMonth.before(forStartTime.parse("20170101")))
		{
			commonCmd += "2016/";		
		}
		else if(startMonth.before(forStartTime.parse("20180101")))
		{
			commonCmd += "2017/";		
		}
		else if(startMonth.before(forStartTime.parse("20190101")))
		{
			commonCmd += "2018/";		
		}
		else if(startMonth.before(forStartTime.parse("20200101")))
		{
			commonCmd += "2019/";		
		}
			
		// Example: "more access_log.yyyyMM* | " globs every daily file for that month.
		commonCmd += ACCESS_LOG_BASE + sixDigit.format(startMonth) + "* | ";
		
		commonCmd += flags[i];
		
		commonCmd += commonCmdExclude;
		
		// The trailing & backgrounds each command so many months and patterns can run at once.
		commonCmd += "  > " + SCRATCHBASE_GENERATE + fnPrefixes[i] + sixDigit.format(startMonth) + ".txt &";
		
		System.out.println(commonCmd);
		
		}
			

		
		//step roughly one month (30.5 days)
		startMonth.setTime(startMonth.getTime() + 2635200000L);
		
		
		
			
		}

		
		// From here on a single-pattern array is reused; each block overwrites flags[0] and the
		// prefix before calling accessLogBlock.
		flags = new String[1];
		flags[0] 	= grepCmd("get_aia_data");
		fnPrefixes = new String[]{"CutoutService"};
		
		// accessLogBlock moves the Date it receives forward in place, so each call needs a freshly
		// parsed start or it would emit nothing.
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("get_aia_data");
		fnPrefixes = new String[]{"SSL_CutoutService"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		flags[0] 	= grepCmd("GET /hek/hcr?cmd=view-event&event-id") + " | " + grepCmd("VOEvent_IRIS");
		fnPrefixes = new String[]{"IrisHCRObsPage"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		//start with the non SSL
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /hek/hcr?cmd=view-event&event-id") + " | " + grepCmd("VOEvent_IRIS");
		fnPrefixes = new String[]{"SSL_IrisHCRObsPage"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);
		
		
		flags[0] 	= grepCmd("GET /hek/hcr?cmd=view-event&event-id") + " | " + grepCmd("VOEvent_ssw_cutout");
		fnPrefixes = new String[]{"AIAHCRObsPage"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		//start with the non SSL
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /hek/hcr?cmd=view-event&event-id") + " | " + grepCmd("VOEvent_ssw_cutout");
		fnPrefixes = new String[]{"SSL_AIAHCRObsPage"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		
		flags[0] 	= grepCmd("GET /solarsoft/irisa/data/level2_compressed/");
		fnPrefixes = new String[]{"L2_Compressed_Downloads_"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		//start with the non SSL
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /solarsoft/irisa/data/level2_compressed/");
		fnPrefixes = new String[]{"SSL_L2_Compressed_Downloads_"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		flags[0] 	= grepCmd("GET /solarsoft/irisa/data/level2")+ " | " + grepCmd("www") + " | " + "grep -v \"level2_compressed\"";
		fnPrefixes = new String[]{"IRISMedia"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		//start with the non SSL
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /solarsoft/irisa/data/level2") + " | " + grepCmd("www") + " | " + "grep -v \"level2_compressed\"";
		fnPrefixes = new String[]{"SSL_IRISMedia"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);		
		
		
		flags[0] 	= grepCmd("GET /hek/hcr?cmd=search-events-corr&outputformat=json") + " | " + grepCmd("&instrument=IRIS") + " | grep -v \"getdistinct\" ";
		fnPrefixes = new String[]{"SearchCorrIRIS"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		//start with the non SSL
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		// flags[0] still holds the correlated-search pattern set just above, so the SSL run greps
		// for the same requests.
		fnPrefixes = new String[]{"SSL_SearchCorrIRIS"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);
		
		
		flags[0] 	= grepCmd("GET /hinode/");
		fnPrefixes = new String[]{"HinodeWeb1_"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /hinode/");
		fnPrefixes = new String[]{"SSL_HinodeWeb1_"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		flags[0] 	= grepCmd("GET /solarsoft/hinode/");
		fnPrefixes = new String[]{"HinodeWeb1_Solarsoft"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /solarsoft/hinode/");
		fnPrefixes = new String[]{"SSL_HinodeWeb1_Solarsoft"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);
		
		
		flags[0] 	= grepCmd("GET /hek/hcr?cosec=2&cmd=search-her");
		fnPrefixes = new String[]{"NewHERAPI"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		//start with the non SSL
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /hek/hcr?cosec=2&cmd=search-her");
		fnPrefixes = new String[]{"SSL_NewHERAPI"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		flags[0] 	= grepCmd("GET /hek/hcr?cmd=view-event&event-id");
		fnPrefixes = new String[]{"AllHCRObsPage"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		//start with the non SSL
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /hek/hcr?cmd=view-event&event-id");
		fnPrefixes = new String[]{"SSL_AllHCRObsPage"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);
		
		
		flags = new String[]{grepCmd("GET /hek/hcr?cmd=submit-search-events2")};
		fnPrefixes = new String[]{"Old_HCR_API"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		//start with the non SSL
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags =	new String[]{grepCmd("GET /hek/hcr?cmd=submit-search-events2")};
		fnPrefixes = new String[]{"SSL_Old_HCR_API"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		flags = new String[1];
		flags[0] 	= grepCmd("GET /hek/her?cmd=view-voevent");			
		fnPrefixes = new String[]{"SSL_HER_Event_Page"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		flags = new String[1];
		flags[0]	= grepCmd("GET /hek/her?")	+ " | " + grepCmd("cmd=search");
		fnPrefixes = new String[]{"SSL_HER_API"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		flags = new String[1];
		flags[0] 	= grepCmd("GET /hek/isolsearch/isolsearch.html?hek_query");			
		fnPrefixes = new String[]{"SSL_Isolsearch_suntoday"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		flags = new String[1];
		flags[0] 	= grepCmd("GET /hek/gallery/podimages/");			
		fnPrefixes = new String[]{"Access_Gallery"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags = new String[1];
		flags[0] 	= grepCmd("GET /hek/gallery/podimages/");			
		fnPrefixes = new String[]{"SSL_Gallery"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);
	
	
		flags = new String[1];
		flags[0] 	= grepCmd("GET /eds-aux/podimages/");			
		fnPrefixes = new String[]{"SSL_EDSAux"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		flags = new String[1];
		flags[0] 	= grepCmd("GET /eds-aux/podimages/");			
		fnPrefixes = new String[]{"Access_EDSAux"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		
		flags = new String[1];
		flags[0] 	= grepCmd("POST /irissearch/iss_gwt/query");			
		fnPrefixes = new String[]{"IrisSearch"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags = new String[1];
		flags[0] 	= grepCmd("POST /irissearch/iss_gwt/query");			
		fnPrefixes = new String[]{"SSL_IrisSearch"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);
		
		
		flags = new String[1];
		flags[0] 	= grepCmd("POST /iristoday/iss_gwt/query");			
		fnPrefixes = new String[]{"IrisToday"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags = new String[1];
		flags[0] 	= grepCmd("POST /iristoday/iss_gwt/query");			
		fnPrefixes = new String[]{"SSL_IrisToday"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);


		
		flags = new String[1];
		flags[0] 	= grepCmd("POST /heksearch/NewISS/query");			
		fnPrefixes = new String[]{"HEKSearch"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags = new String[1];
		flags[0] 	= grepCmd("POST /heksearch/NewISS/query");			
		fnPrefixes = new String[]{"SSL_HEKSearch"};
		startMonth = forStartTime.parse(startMonthStrCmd);
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		// The remaining blocks are meant to run in a second log directory, so the printed cd must
		// be run before pasting them.
		System.out.println("\n\n\nSDOWWW block\n");
		
		System.out.println("cd /sanhome/weblogs/sdowww_apache/");
		
		
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		
		flags = new String[1];
		
		flags[0] 	= grepCmd("GET /sdomedia/h264");
		fnPrefixes = new String[]{"SDOWWW_H264"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /sdomedia/h264");
		fnPrefixes = new String[]{"SSL_SDOWWW_H264"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		flags[0] 	= grepCmd("GET /sdomedia/ssw/ssw_client/data/ssw_service_") + " | " + grepCmd(".fts");
		fnPrefixes = new String[]{"SDOWWW_AllSSWCutoutDownloads"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		
		
		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /sdomedia/ssw/ssw_client/data/ssw_service_") + " | " + grepCmd(".fts");
		fnPrefixes = new String[]{"SSL_SDOWWW_AllSSWCutoutDownloads"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		flags[0] 	= grepCmd("GET /sdomedia/ssw/ssw_client/data/ssw_service_");
		fnPrefixes = new String[]{"SDOWWW_SSWCLientWithMedia"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /sdomedia/ssw/ssw_client/data/ssw_service_");
		fnPrefixes = new String[]{"SSL_SDOWWW_SSWCLientWithMedia"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		flags[0] 	= grepCmd("GET /sdomedia/ssw/media/ssw/ssw_client/data/ssw_service_") + " | " + grepCmd(".mp4");
		fnPrefixes = new String[]{"SDOWWW_SSWCLientMP4"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /sdomedia/ssw/media/ssw/ssw_client/data/ssw_service_") + " | " + grepCmd(".mp4");
		fnPrefixes = new String[]{"SSL_SDOWWW_SSWCLientMP4"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		flags[0] 	= grepCmd("GET /sdomedia/ssw/ssw_client/data/ssw_service_") + " | " + grepCmd(".mp4");
		fnPrefixes = new String[]{"SDOWWW_SSWCLientShortMP4"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /sdomedia/ssw/ssw_client/data/ssw_service_") + " | " + grepCmd(".mp4");
		fnPrefixes = new String[]{"SSL_SDOWWW_SSWCLienShorttMP4"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		flags[0] 	= grepCmd("GET /sdomedia/hv_jp2kwrite/v0.8");
		fnPrefixes = new String[]{"SDOWWW_JP2K"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);

		flags[0] 	= grepCmd("GET /sdomedia/hv_jp2kwrite/v0.8");
		fnPrefixes = new String[]{"SSL_SDOWWW_JP2K"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		flags[0] 	= grepCmd("GET /sdomedia/SunInTime/");
		fnPrefixes = new String[]{"SDOWWW_SunInTime"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);
		

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, ACCESS_LOG_BASE);
		flags[0] 	= grepCmd("GET /sdomedia/SunInTime/");
		fnPrefixes = new String[]{"SSL_SDOWWW_SunInTime"};
		
		startMonth = forStartTime.parse(startMonthStrCmd);

		accessLogBlock(startMonth, flags, commonCmdExclude, fnPrefixes, SSL_LOG_BASE);

		
		System.out.println("\nthey will all stay SUSPENDED when done for some reason...should clean up if you fg 1 repeatedly");
		System.out.println("\n\nWhen done copy to laptop optionally:");
		// Prints a copy step from the generating directory to the analysis directory, whose value
		// may differ by host.
		System.out.println("rsync -av jdoe@logs.example:" + SCRATCHBASE_GENERATE + " " + SCRATCHBASE_ANALYZE);
	}
	

	/**
	 * Prints one pipeline per month and flag for the given log prefix, writing to a scratch file
	 * named prefix plus yyyyMM. startMonth is modified in place and ends past the end day, so
	 * callers pass a new Date each time; fnPrefixes needs at least as many entries as flags.
	 */
	public static void accessLogBlock(Date startMonth, String[] flags,
			final String commonCmdExclude, String[] fnPrefixes, final String logFilePrefix) throws ParseException {
		Date endDate;
		// Same end rule as makeCmds: the configured end day overrides now and is itself excluded.
		endDate = new Date();
		if(endMonthStrCmd != null)
		{
			endDate = forStartTime.parse(endMonthStrCmd);
		}
		while(startMonth.before(endDate))			
		{
			
		
		for(int i = 0; i < flags.length; i++)
		{
		String commonCmd = "more ";
		// Picks a year directory for months before the last bound; later months get none and read
		// from the working directory.
		if(startMonth.before(forStartTime.parse("20140101")))
		{				
			commonCmd += "2013/";
		}
		else if(startMonth.before(forStartTime.parse("20150101")))
		{
			commonCmd += "2014/";		
		}
		else if(startMonth.before(forStartTime.parse("20160101")))
		{
			commonCmd += "2015/";		
		}
		else if(startMonth.before(forStartTime.parse("20170101")))
		{
			commonCmd += "2016/";		
		}
		else if(startMonth.before(forStartTime.parse("20180101")))
		{
			commonCmd += "2017/";		
		}
		else if(startMonth.before(forStartTime.parse("20190101")))
		{
			commonCmd += "2018/";		
		}
		else if(startMonth.before(forStartTime.parse("20200101")))
		{
			commonCmd += "2019/";		
		}
		else if(startMonth.before(forStartTime.parse("20210101")))
		{
			commonCmd += "2020/";		
		}
		else if(startMonth.before(forStartTime.parse("20220101")))
		{
			commonCmd += "2021/";		
		}

		// Example: with the SSL prefix this yields "more ssl_request_log.yyyyMM* | ", so SSL and
		// plain commands differ only here and in the scratch prefix.
		commonCmd += logFilePrefix + sixDigit.format(startMonth) + "* | ";
		
		commonCmd += flags[i];
		
		commonCmd += commonCmdExclude;
		
		commonCmd += "  > " + SCRATCHBASE_GENERATE + fnPrefixes[i] + sixDigit.format(startMonth) + ".txt &";
		
		System.out.println(commonCmd);
		
		}
			

		
		//step roughly one month (30.5 days)
		startMonth.setTime(startMonth.getTime() + 2635200000L);
		
		
		
			
		}
	}
	
	/**
	 * counts the query sources of the cutout jobs referenced by utility voevents in the database
	 * @throws SQLException 
	 */
	private void checkQuerySourceByDB() throws SQLException
	{
		
		// Selects utility-role event records for the instrument set within a fixed date window;
		// each row's parentUrl locates the cutout job folder.
		String q = "select * " + " from voevents where \"date\"> '2015-11-01' and \"date\" < '2016-11-01' and (instrument = 'AIA' or instrument ilike '%HMI%') and role = 'utility'";

		
		Connection c = HCRConsts.connectHCR();
		Statement hcr = c.createStatement();

		SortedMultiMap sources = new SortedMultiMap();
		
		
		ResultSet rs = hcr.executeQuery(q);
		ArrayList<String> goodValsList = new ArrayList<>();
		while(rs.next())
		{				

			String pUrl = rs.getString("parentUrl");
			if(pUrl == null){continue;}
			// If "ssw_service_" is missing, index1 is -1 and substring throws; if no slash follows
			// it, index2 is -1 and substring throws; either way the row is skipped.
			int index1 = pUrl.indexOf("ssw_service_");
			int index2 = pUrl.indexOf("/", index1);
			String jobId = null;
			try{
				// Example: a URL containing ".../ssw_service_X/index.html" gives the job id
				// "ssw_service_X".
				jobId = pUrl.substring(index1, index2);
			}catch(Exception e){}
		 	if(jobId == null){continue;}
		
		 System.out.println("checking query source for " + jobId);
			String folder = "/archive/sdo/media/ssw/ssw_client/data/" + jobId;
			// Folders are grouped by the label getQuerySource returns, including its "EMPTY DIR?"
			// and "BLANK" labels.
			String source = getQuerySource(folder);
			sources.put(source, folder);
		}
		rs.close();
		
		System.out.println("\n\noverall count map\n");
		System.out.println(sources.toString());

	}
	/**
	 * Reads job folder names from a list file, one per line, and tallies the query source of each;
	 * a null argument selects the default list file.
	 */
	private void checkQuerySourceFromRecent(String listFile)
	{
		if(listFile == null)
		{
			listFile = "/Users/jdoe//workspace/jxtainfra/CleanupData/TritonMovieDataList.txt";
		}
			
		String line;
		String start = "ssw_service_161027";
		
		SortedMultiMap sources = new SortedMultiMap();
		
		try
        {
        	BufferedReader read = new BufferedReader(new FileReader(listFile));
			while((line = read.readLine()) != null)
			{
				// Plain string comparison: only lines that sort after the start string are
				// checked, and an exact match is skipped.
				if(line.compareTo(start) > 0)
				{
				System.out.println("checking query source for " + line);
				String folder = "/archive/sdo/media/ssw/ssw_client/data/" + line;
				String source = getQuerySource(folder);
				sources.put(source, folder);
				}
			
			}
			read.close();
			
			System.out.println("\n\noverall count map\n");
			System.out.println(sources.toString());
        }catch(Exception e)
        {
        	e.printStackTrace();
        }
		
	}
	
	

	/**
	 * Returns "EMPTY DIR?" when the folder has no index.html, "BLANK" when the page has neither
	 * marker, and null on a read error. Otherwise the last marker found in the file decides the
	 * result.
	 */
	private String getQuerySource(String sswServiceFolder)
	{
		String querySource = null;
		
		try{
			
		File f = new File(sswServiceFolder + File.separator + "index.html");
		if(!(f.exists()))
		{
			return("EMPTY DIR?");
		}
		
		BufferedReader read = new BufferedReader(new FileReader(f));
		String line;
		
		querySource = "BLANK";
		String flag = "QUERY_SOURCE";
		while((line = read.readLine()) != null)
		{			
			if(line.contains(flag))
			{
				// The source value sits on the line after the marker; with table tags removed,
				// "<td>web</td>" gives "web". A marker on the last line leaves the earlier result.
				line = read.readLine();
				if(line == null){break;}
				querySource = line.replace("<td>", "").replace("</td>", "").replace("</table>", "");
			}
			else if(line.startsWith("<td>EDS_"))
			{
				// A line starting with an EDS table cell sets the label unless a later line
				// replaces it.
				querySource = "EDS";
			}
		}
		read.close();
		
		
		return(querySource);		
		
		}catch(IOException ioe)
		{
			ioe.printStackTrace();
			return(null);
		}
		
	}
}
