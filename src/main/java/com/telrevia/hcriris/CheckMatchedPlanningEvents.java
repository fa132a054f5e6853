/*
 * Audits the event database against the observation directories on disk and produces cleanup work.
 * main picks a mode from its first argument; a numeric argument widens the lookback window before
 * any instance is built, because the constructor turns that static window into the recentBit SQL
 * fragment that most queries append. The default mode reports overlapping observation times. go()
 * then pairs each observation with the plan it cites, picks a directory to remove when two
 * observations cite one plan, and writes rm commands to a script. scanForMissingDisk then expires
 * events whose directories are gone. The other modes run the SSW cutout disk scan, the
 * pointing-error statistics or the limb-scan sequence checks, each on the connection and Statement
 * opened in the constructor.
 */
package com.telrevia.hcriris;

import com.telrevia.Statistics;
import com.telrevia.hcriris.pipeline.CutoutFitsFilter;
import com.telrevia.hcriris.pipeline.PipelineObs;
import com.telrevia.hcriris.pipeline.VOEventCrawler;
import com.telrevia.solarb.HCRConsts;
import com.telrevia.test.DeleteExpiredEvents;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One instance holds one database connection plus the date window chosen at construction. Its
 * checks print reports, run SQL updates or write a shell script of rm commands.
 */
public class CheckMatchedPlanningEvents
{
	/**
	 * Connection opened by the constructor; prepared statements and the GT offset query are
	 * created on it.
	 */
	private Connection c;
	/**
	 * Shared Statement for plain queries. Reusing it for a new query closes any ResultSet still
	 * open on it, so each loop finishes with one result before starting the next.
	 */
	private Statement hcr;
	/**
	 * SQL condition bounding "startTime" to the lookback window. scanForMissingDiskSSW rewrites it
	 * in place to use the "date" column, so later users of the same instance see that change.
	 */
	private String recentBit;
	/**
	 * When false, queries that check this flag drop recentBit and cover the whole table.
	 */
	private boolean recentOnly=false;
	private static final long RECENT_DAYS=30; //how many days back to look in checkrun
	/**
	 * Lookback in days for the "ssw" mode; 3600 days is roughly ten years.
	 */
	private static final long RECENT_DAYS_SSW=3600;
	/**
	 * Lookback in days read by the constructor. It is static and set in main, so it must be
	 * assigned before an instance is created.
	 */
	private static long RECENT_DAYS_USE=RECENT_DAYS;
	//offset for the newest end of the lookback window
	private static final long RECENT_DAYS_END=0;
	
	/**
	 * Dispatches on args[0]: a positive integer sets the lookback and then falls through to the
	 * default mode, and "ssw", "pointing" and "limbscan" select single checks. Any other value,
	 * including none or "doall", runs the full sweep. Exceptions from any mode are printed, not
	 * rethrown.
	 */
	public static void main(String[] args) 
	{
		try
		{
			CheckMatchedPlanningEvents c=null;
			
			String arg="";
			if (args.length>0) arg=args[0];
			
			//way 1 to look back farther
			try
			{
				// A non-numeric argument such as "ssw" throws NumberFormatException here, which is
				// swallowed so the word can be matched below.
				int numDays=Integer.parseInt(arg);
				if (numDays>0)
				{
					// Example: args[0]="90" gives 90 days, so the default instance built below
					// filters to the last 90 days.
					RECENT_DAYS_USE=numDays;
					System.out.println("set lookback to "+RECENT_DAYS_USE+" days");
				}
			}
			catch(Exception e) {}
			
			
			//way 2 to look back farther
			if (arg.equals("ssw"))
			{
				RECENT_DAYS_USE=RECENT_DAYS_SSW;
				// Overrides any numeric lookback, and recentOnly=true keeps the ssw queries
				// bounded to RECENT_DAYS_SSW days.
				c=new CheckMatchedPlanningEvents(true);
				System.out.println("in SSW case, setting to "+RECENT_DAYS_SSW+" - "+RECENT_DAYS_SSW);
				// Marks events as expired in the database; the deleter call that follows removes
				// them.
				c.scanForMissingDiskSSW();
				//now call the deleter to clean it up
				DeleteExpiredEvents.main(new String[0]);
			}
			else if (arg.equals("pointing"))
			{
				//pointing outlier stats only; don't do other checks
				c=new CheckMatchedPlanningEvents(true);
				// false keeps the plan positions from the xCen/yCen columns rather than the idl_
				// columns.
				c.goPointingCase(false);
				
			}
			else if (arg.equals("limbscan"))
			{
				//limb scan checks only
				c=new CheckMatchedPlanningEvents(true); //doesn't really matter what we use here
				c.specialLimbScanCheck();
			}
			else
			{
				
				//default case
				c=new CheckMatchedPlanningEvents(true);
				//if they say "doall", then run the non-recent-only mode
				c.dbFindOverlappingTimes();
				// The overlap check above has already run on the recent instance; only go() and
				// the disk scan use the whole table in "doall" mode.
				if (arg.equals("doall")) c=new CheckMatchedPlanningEvents(false);
				c.go();
				//now eliminate the old stuff
				DeleteExpiredEvents.main(new String[0]);
				// Runs after the first deleter pass, so events go() caused to be removed are not
				// scanned again.
				c.scanForMissingDisk();
				//now call the deleter to clean it up again
				DeleteExpiredEvents.main(new String[0]);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Walks the limb-scan numbering table in obsshort order. It expects column 2 to count 1..40
	 * and then restart, and expects column 3 (the obsshort that finished the scan) to be set for
	 * rows older than four days. Any break is printed with a query to re-run from the last good
	 * row.
	 */
	private void checkLimbScanDB() throws SQLException, ParseException
	{
		HCRConsts.initDateFormats();
		
		Statement hcr=this.hcr;
		
		//expect to find the durn things increasing by one until limb scan is done and then starting over
		ResultSet rs=hcr.executeQuery("select * from obsshorts_for_limb_scan_numbering where obsshort  > '20220510' order by obsshort;");
		int expectedNum=1;
		int numLoopsTotal=0;
		String lastGoodLine=null;
		Date thresh=new Date();
		// Four days back: 4*24*3600*1000 = 345,600,000 ms. The l suffix keeps the product in long
		// arithmetic.
		thresh.setTime(thresh.getTime()-1000l*3600*24*4);
		while (rs.next())
		{
			boolean funny=false;
			int actualNum=rs.getInt(2);
			if (actualNum!=expectedNum) funny=true;
			String obsshort=rs.getString(1);
			// Removes the trailing _obsid so only the date and time part is parsed.
			String datePart=obsshort.substring(0,obsshort.lastIndexOf("_"));
			Date time=HCRConsts.irisObsdirFormat.parse(datePart);
			if (time.before(thresh))
			{
				//check if limb scan has been completely done far enough back
				String finalObsshort=rs.getString(3);
				if (finalObsshort==null) funny=true;
			}
			if (funny) 
			{
				System.out.println("got funny line in obsshort query just after "+lastGoodLine);
				System.out.println("select * from obsshorts_for_limb_scan_numbering where obsshort > '"+lastGoodLine+"' order by obsshort;");
			}
			else
			{
				lastGoodLine=obsshort;
			}
			// The expected number advances on every row, good or not. One missing number therefore
			// flags each following row until the cycle wraps.
			expectedNum++;
			// After 40 the count restarts at 1. The total printed at the end counts the wraps plus
			// the cycle in progress.
			if (expectedNum>40)
			{
				expectedNum=1;
				System.out.println("looping back to 1/40 after obsshort "+lastGoodLine);
				numLoopsTotal++;
			}
		}
		System.out.println("total limb scans found "+(numLoopsTotal+1));
		 
	}

	/**
	 * Runs the database check, then collects limb-scan directories from one final level-2 month
	 * and from the NRT tree. It reports final directories whose start times lie 1 to 5 seconds
	 * apart, and NRT directories that hold only coverage files. Nothing is deleted; results are
	 * printed only.
	 */
	private void specialLimbScanCheck() throws ParseException, SQLException {
		checkLimbScanDB();
	
		TreeMap <Date,File> finalSet=new TreeMap<Date,File>();
		TreeMap <Date,File> nrtSet=new TreeMap<Date,File>();
		List<String> outputs=new ArrayList<String>();
		recurseGetLimbScans(new File("/irisa/data/level2/2022/05/"),finalSet);

		List<Date> failed=new ArrayList<Date>();
		//timestamp collision detection: obs dirs starting within a few seconds of each other
		for (Date d:finalSet.keySet())
		{
			// Checks the next five whole seconds after each start; a pair exactly 5 s or more
			// apart is not reported.
			for (int i=1;i<6;i++)
			{
				Date newDate=new Date();
				newDate.setTime(d.getTime()+i*1000);
				if (finalSet.containsKey(newDate))
				{
					outputs.add("collision:");
					outputs.add(finalSet.get(d).getAbsolutePath());
					outputs.add(finalSet.get(newDate).getAbsolutePath());
				}
			}
		}
		
		recurseGetLimbScans(new File("/irisa/data/level2_nrt/"),nrtSet);
		for (File f:nrtSet.values())
		{
				// list() returns null if the path cannot be read. In that case, and for an empty
				// directory, pitch stays true and the directory is reported.
				String [] contents=f.list();
				// Stays true only when every entry name contains "iris_coverage".
				boolean pitch=true;
				if (contents!=null)
				{
					for (String entry:contents)
					{
						if (!entry.contains("iris_coverage"))
						{
							pitch=false;
						}
					}
				}
				if (pitch)
				{
					outputs.add("throw away mostly empty "+f.getAbsolutePath());
				}
		}
		if (!outputs.isEmpty())
		{
			System.out.println("Limb scans to check/act:");
		}
		for (String o:outputs)
		{
			System.out.println(o);
		}
		
	}

	/**
	 * Depth-first walk that records directories whose names contain the limb-scan id and have
	 * exactly three underscore-separated parts, keyed by their parsed start time. Two directories
	 * with the same start second share a key, so the later one replaces the earlier in the map.
	 */
	private void recurseGetLimbScans(File parentDir,TreeMap <Date,File> retval) throws ParseException 
	{
		String curName=parentDir.getName();
		// Observation id matched as a substring of directory names.
		String pid="3640511704";
		//Goal here: retval --> actual limb scan directory
		if (curName.contains(pid))
		{
			String[] parts=curName.split("_");
			// Example: "20220512_101500_3640511704" splits into three parts, and "20220512_101500"
			// is parsed as the key.
			if (parts.length==3)
			{
				String forParse=parts[0]+"_"+parts[1];
				Date d=HCRConsts.irisObsdirFormat.parse(forParse);
				retval.put(d, parentDir);
			}
		}
		// An obs directory (yyyyMMdd_HHmmss_obsid) is not descended; the level2_nrt root is.
		if (curName.indexOf("_")==8)
		{
			//no need to go below obs level
			return;
		}
		System.out.println("on "+parentDir.getAbsolutePath());
		File [] children=parentDir.listFiles();
		for (File child:children)
		{
			if (child.isDirectory())
			{
				recurseGetLimbScans(child,retval);
			}
		}
	}

	/**
	 * Reports observations that start before the previous one stops, running the older era's query
	 * first and then the recent one. Rows are ordered by "startTime", so each row is compared only
	 * with the one just before it, and the comparison state resets between the two queries.
	 */
	private void dbFindOverlappingTimes() throws SQLException, ParseException {
		HCRConsts.initDateFormats();
		System.out.println("restricting overlapping times to recent times, and then the FUV background era");
		String query1="select * from voevents where iris_processed = true and \"startTime\" > '2025-07-01' order by \"startTime\"";  
		String query2="select * from voevents where iris_processed = true and \"startTime\" > '2013-07-01' and \"startTime\" < '2019-06-01' order by \"startTime\""; 
		List<String> queries=new ArrayList<String>();
		// Added first so the historical era prints before the recent one.
		queries.add(query2);
		queries.add(query1);
		
		for (String query:queries)
		{
			ResultSet rs=hcr.executeQuery(query);
			Date lastStop=null;
			Date curStart=null;
			String lastObsshort=null;
			int counter=0;
			while (rs.next())
			{
				curStart=HCRConsts.timeFormatDB.parse(rs.getString("startTime"));
				if (lastStop!=null && curStart!=null)
				{
					// Example: previous stop at 10:05:00 and this start at 10:04:30 prints a
					// collision; a start exactly at 10:05:00 does not.
					if (curStart.before(lastStop))
					{
						System.out.println("collision between "+lastObsshort+" and "+rs.getString("iris_obsshort"));
						if (lastObsshort==null)
						{
							System.out.println("one is "+rs.getString("parentUrl"));
						}
					}
				}
				lastObsshort=rs.getString("iris_obsshort");
				lastStop=HCRConsts.timeFormatDB.parse(rs.getString("stopTime"));
				if (counter%100==0) System.out.println("on "+lastObsshort);
				counter++;
			}
		}
	}
	
	public CheckMatchedPlanningEvents() throws SQLException
	{
		this(true);
	}
	
	/**
	 * Opens the database connection and Statement, seeds the known-split list and builds recentBit
	 * from RECENT_DAYS_USE. The same window is built whatever recentOnly is; the flag only decides
	 * whether queries use it.
	 */
	public CheckMatchedPlanningEvents(boolean recentOnly) throws SQLException
	{
		this.recentOnly=recentOnly;
		HCRConsts.initDateFormats();
		c=HCRConsts.connectHCR();
		hcr=c.createStatement();
		
		knownSplits=new ArrayList<String>();
		knownSplits.add("20140820_223452_3860259480");
		knownSplits.add("20140820_211938_3860259480");
		
		//initialize the dates so that we only do recent runs unless instructed otherwise
		Date d=new Date();
		// With the default 30 days this subtracts 30*24*3600*1000 = 2,592,000,000 ms.
		// RECENT_DAYS_USE is a long, so the product does not overflow int.
		d.setTime(d.getTime()-(RECENT_DAYS_USE*24*3600*1000));
		recentBit=" \"startTime\" > '"+HCRConsts.timeFormatDB.format(d)+"' ";
		// This subtracts RECENT_DAYS_END in milliseconds; at 0 the upper bound is the current
		// time, added whenever the lookback is positive.
		if (RECENT_DAYS_END<RECENT_DAYS_USE)
		{
			Date d2=new Date();
			d2.setTime(d2.getTime()-RECENT_DAYS_END);
			recentBit+=" and  \"startTime\" < '"+HCRConsts.timeFormatDB.format(d2)+"' ";
		}
	}
	
	/**
	 * Prints each IRIS prediction target with its event count, largest count first. It uses one
	 * count query per distinct target.
	 */
	public void printTargetCounts() throws SQLException
	{
		String distinctQ="select distinct target from voevents where instrument = 'IRIS' and role = 'prediction'";
		String findCounts="select count(*) from voevents where instrument = 'IRIS' and role = 'prediction' and target = ?";
		PreparedStatement count=c.prepareStatement(findCounts);
		
		List<String> targs=new ArrayList<String>();
		ResultSet rs=hcr.executeQuery(distinctQ);
		while (rs.next()) targs.add(rs.getString(1));
		rs.close();
		
		TreeMap<Integer,String> prints=new TreeMap<Integer,String>();
		for (String targ:targs)
		{
			count.setString(1,targ);
			rs=count.executeQuery();
			rs.next();
			String p=targ+"   :    "+rs.getInt(1);
			// Targets with equal counts share a map key, so their lines are joined with a newline
			// instead of replacing each other.
			prints.put(rs.getInt(1), prints.containsKey(rs.getInt(1)) ? prints.get(rs.getInt(1))+"\n"+p : p);
			rs.close();
		}
		
		for (Integer i:prints.descendingKeySet())
		{
			System.out.println(prints.get(i));
		}
	}

	/**
	 * For SSW utility events, expires those whose www directory is missing. It records as
	 * movie-only the parent URLs whose directory exists but holds no cutout FITS, then flags
	 * matching AIA events moviesonly. Statements are collected in TreeSets, so duplicates run
	 * once, and they run only after the scan completes.
	 */
	public void scanForMissingDiskSSW() throws SQLException 
	{
		System.out.println("running ScanForMissingDiskSSW at " +new Date());
		TreeSet<String> movieOnlyPUrls=new TreeSet<String>();
		String alreadyThereQ="select * from cutout_movieonly_parent_urls";
		ResultSet rs=hcr.executeQuery(alreadyThereQ);
		while (rs.next())
		{
			movieOnlyPUrls.add(rs.getString(1));
		}
		rs.close();
		
		String countQ="select count(*) from voevents where \"parentUrl\" ilike '%/ssw_service_%' and role = 'utility' ";
		if (recentOnly)
		{
			// Changes the shared recentBit for the rest of this instance's life, because the
			// window applies to the "date" column here.
			recentBit=recentBit.replace("startTime", "date");
			countQ+=" and "+recentBit;
		}
		ResultSet countRs=hcr.executeQuery(countQ);
		countRs.next();
		System.out.println("total count: "+countRs.getInt(1));
		countRs.close();
		
		String q="select * from voevents where \"parentUrl\" ilike '%/ssw_service_%' and role = 'utility' ";
		if (recentOnly) 
		{
			q+=" and "+recentBit;
		}
		q+=" order by \"startTime\"";
		int count=0;
		TreeSet<String> expires=new TreeSet<String>();
		TreeSet<String> edsExpires=new TreeSet<String>();
		TreeSet<String> inserts=new TreeSet<String>();
		System.out.println(q);
		rs=hcr.executeQuery(q);
		while (rs.next())
		{
			String pUrl=rs.getString("parentUrl");
			// Only parent URLs with one of these fixed prefixes can be mapped to a local path;
			// others are printed and skipped, and are not counted.
			if (!pUrl.startsWith("http://www.telrevia.com/solarsoft//archive/sdo/media/ssw/ssw_client/data/") && !pUrl.startsWith("http://www.telrevia.com/solarsoft/archive/sdo/media/ssw/ssw_client/data/") 
					&& !pUrl.startsWith("http://www.telrevia.com/solarsoft//oberon/ssw/ssw_client/data/") 
					&& !pUrl.startsWith("http://www.telrevia.com/solarsoft//kale/ssw/ssw_client/data/") 
					&& !pUrl.startsWith("http://www.telrevia.com/solarsoft//mars/ssw/ssw_client/data/") 
					&& !pUrl.startsWith("http://www.telrevia.com/solarsoft//triton/ssw/ssw_client/data/") 
					&& !pUrl.startsWith("http://www.telrevia.com/solarsoft//vesta/ssw/ssw_client/data/") 

					)
			{
				System.out.println("funky pUrl: "+pUrl);
				continue;
			}
			// Takes the part from "ssw_service" up to, but not including, "/www/" and puts it
			// under the local data root. A URL without "/www/" makes indexOf return -1 and
			// substring throw.
			String path="/ariel/triton2/ssw/ssw_client/data/"+pUrl.substring(pUrl.indexOf("ssw_service"),pUrl.indexOf("/www/"));
	
			String wwwPath=path+"/www";
			File checkForVOE=new File(wwwPath);
			File checkForFits=new File(path);
			if (!checkForVOE.exists())
			{
					System.out.println("no path: "+path+" for event "+rs.getString("eventId"));
					// Sets expires to a fixed past date for this event key.
					String expire="update voevents set expires = '2014-01-01' where \"eventKey\" = "+rs.getInt("eventKey")+";";
					expires.add(expire);
					if (rs.getString("eventId").contains("VOEvent_EDS"))
					{
						// Also kept in a second set that runs after the main expire set, so these
						// statements execute twice.
						edsExpires.add(expire);
					}
			}
			else
			{
				if (!movieOnlyPUrls.contains(pUrl))
				{
					// CutoutFitsFilter decides which names count as cutout FITS; null from an
					// unreadable directory is treated as zero files.
					String fitsFiles[]=checkForFits.list(new CutoutFitsFilter()); //find if any, not just how many, because we're trying to detect any of type fits; obviously bound to be other filetypes
					int length=0;
					if (fitsFiles!=null) length=fitsFiles.length;
					if (length==0)
					{
						System.out.println("would log "+path+" as gone");
						// Single quotes are doubled so the URL can sit inside the SQL string
						// literal.
						String insert="insert into cutout_movieonly_parent_urls VALUES ('"+pUrl.replace("'", "''")+"') ";
						inserts.add(insert);
					}
				}
			}
			count++;
			if (count%200==0)
			{
				System.out.println("checked "+count);
				System.out.println("on path "+path);
				System.out.println("on www path "+wwwPath);
				
			}	
		}
		System.out.println("\n\n"+expires.size());
		System.out.println(count);
		
		System.out.println("would expire: ");
		for (String s:expires)
		{
			System.out.println(s);
			hcr.executeUpdate(s);
		}
		//also do the EDS_expires
		for (String s:edsExpires)
		{
			hcr.executeUpdate(s);
		}
		
		for (String s:inserts)
		{
			System.out.println(s);
			hcr.executeUpdate(s);
		}

		
		System.out.println(expires.size());
		System.out.println(count);
		
		//postconditions - mark all as having data we shoudn't download in the general sweep
		hcr.executeUpdate("update voevents set moviesonly = true where role = 'utility' and instrument ilike 'AIA%' and \"parentUrl\" in (select  parent_url from cutout_movieonly_parent_urls ) ;");
		
	}
	
	/**
	 * Expires IRIS utility events whose www directory is missing, skipping full-disk mosaics. More
	 * than ten missing paths counts as a storage or mount fault: the statements are only printed
	 * and the deleter is not called.
	 */
	public void scanForMissingDisk() throws SQLException
	{
		//in this mode, we're here to actually delete events with missing disk paths
		String q="select * from voevents where instrument = 'IRIS' and role = 'utility'";
		if (recentOnly) 
		{
			q+=" and "+recentBit;
		}
		q+=" order by \"startTime\"";
		
		boolean doDeleteReally=true; //safety flag - prevent huge sweeps
		int count=0;
		List<String> expires=new ArrayList<String>();
		List<String> expiresPaths=new ArrayList<String>();
		ResultSet rs=hcr.executeQuery(q);
		while (rs.next())
		{
			
			//do not delete these ever
			if (rs.getString("purpose") != null)
			{
				if (rs.getString("purpose").equals("Full Disk Mosaic"))
					continue;
			}
			
			// pUrlToBasePathIRIS supplies the base directory, and "www" is appended without a
			// separator, so that base is expected to end in a slash.
			String path=VOEventCrawler.pUrlToBasePathIRIS(rs.getString("parentUrl"))+"www";
			File check=new File(path);
			if (!check.exists())
			{
					System.out.println("no path: "+path+" for event "+rs.getString("eventId"));
					expires.add("update voevents set expires = '2014-01-01' where \"eventKey\" = "+rs.getInt("eventKey")+";");
					expiresPaths.add(path);
			}
			count++;
			if (count%200==0)
			{
				System.out.println("checked "+count);
			}	
		}
		
		System.out.println("checked "+count+" events, found stuff on disk for "+(count-expires.size()));
		
		// Example: 11 missing paths prints all 11 updates but runs none; 10 runs all of them.
		if (expires.size()>10) 
		{
			System.out.println("refusing to actually delete - more than 10 sounds fishy (mount/XSAN problem?");
			doDeleteReally=false;
		}
		
		if (expires.size()>0) System.out.println("would be purging the following no-disk events:");
		for (int i=0;i<expires.size();i++)
		{
			String s=expires.get(i);
			System.out.println(s);
			if (doDeleteReally) hcr.executeUpdate(s);
		}
		if (doDeleteReally)
		{
			try
			{
				DeleteExpiredEvents.main(new String[0]);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Pairs each processed, good-data utility event with the events it cites and prints those
	 * whose position differs from the cited one by 20 or more in xCen/yCen units. It ends by
	 * printing the count of distinct scores.
	 */
	public void findPointingOutliers() throws SQLException 
	{
		//find scans done where offsets were too large
		String q="select * from voevents where role = 'utility' and iris_processed = true and iris_baddata = false and obswheel1 is not null order by \"startTime\"";
		ResultSet rs1=hcr.executeQuery(q);
		PreparedStatement otherQ=c.prepareStatement("select * from voevents where \"eventId\" in (select \"citedVOEventId\" from citations where \"citingVOEventId\" = ?)");
		NumberFormat nf=new DecimalFormat("###.#");
		TreeMap<Double,String> amountOff=new TreeMap<Double,String>();
		ArrayList<Double> xErrs=new ArrayList<Double>();
		ArrayList<Double> yErrs=new ArrayList<Double>();
		
		while (rs1.next())
		{
			otherQ.setString(1,rs1.getString("eventId"));
			ResultSet rs2=otherQ.executeQuery();
			if (rs2.next())
			{
				double dx=rs1.getDouble("xCen")-rs2.getDouble("xCen");
				double dy=rs1.getDouble("yCen")-rs2.getDouble("yCen");
				
				String ms="delta of ("+nf.format(dx)+", "+nf.format(dy)+")\n";
				ms+="roll "+rs1.getDouble("roll_angle")+" start at "+rs1.getString("startTime")+" and at "+nf.format(rs1.getDouble("xCen"))+", "+nf.format(rs1.getDouble("yCen"));
				ms+=" plan at "+rs2.getString("startTime")+" and at "+rs2.getDouble("xCen")+", "+rs2.getDouble("yCen");
				ms+="  and total data fraction found is "+rs1.getDouble("data_fraction_found");
				String link="http://www.telrevia.com/hek/hcr?cmd=view-event&event-id="+rs1.getString("eventId").replace("#", "%23");
				ms+="\n"+link;
				
				double score=dx*dx+dy*dy;
				// Keeps only squared distance of 400 or more. Example: dx=12, dy=16 gives
				// 144+256=400, which is kept; dx=12, dy=15 gives 369, which is skipped.
				if (score<400) continue;
				System.out.println(ms);
				
				
				
				// Keyed by score, so two events with the same squared distance leave one entry and
				// the total printed counts distinct scores.
				amountOff.put(score, ms);
				xErrs.add(dx);
				yErrs.add(dy);
			}
			rs2.close();
		}
		rs1.close();
		
		
		System.out.println("\n\n\nMESSAGES IN ERROR_SIZE ORDER\n\n\n");
		
		System.out.println("total of "+amountOff.size());
		
	}

	/**
	 * When true, goPointingCase prints only discards and summaries, not a line for each event.
	 */
	public static boolean ONLY_SUMMARY_PRINTS=true;
	
	/**
	 * Runs the detailed pointing case over three sji_fovy bands and both rotation-tracking
	 * settings for each configured date range; with one range that is 3*2 = 6 runs. The no-roll
	 * variant is always requested.
	 */
	private void goPointingCase(boolean useNewColumns) throws SQLException 
	{
		//fix the ranges we want to check at 
		int minFov [] = new int[]{50,100,150};
		int maxFov [] = new int[]{100,150,200};
		boolean[] srtChoices = new boolean[]{true,false};
		String[] minDates=new String[]{"2022-07-01 00:00:00"};
		String[] maxDates=new String[]{"2022-08-01 00:00:00"};

		for (int j=0;j<minFov.length;j++)
			{

			for (int i=0;i<minDates.length;i++)
			{
				for (int k=0;k<srtChoices.length;k++)
				{
					boolean doGTCorrection=false;
					// String comparison of timestamps. Ranges starting before the cutoff get the
					// GT correction, with a warning if they end after it. The single range
					// configured starts after the cutoff, so the correction stays off.
					if (minDates[i].compareTo("2019-04-23") <0)
					{
						doGTCorrection=true;
						if (maxDates[i].compareTo("2019-04-23")>0)
						{
							System.out.println("warning on dates "+minDates[i]+" - "+maxDates[i]+": appears to be across the new timeline build that uses the GT offsets properly");
						}
					}					
					goPointingCase(useNewColumns,true,minDates[i],maxDates[i],minFov[j],maxFov[j],srtChoices[k],doGTCorrection);
				}
			}
		}
	}
	
	/**
	 * Subtracted from the table's GT X offset before that difference is removed from dx; the Y
	 * constant plays the same part for dy.
	 */
	public static int TIMELINE_GT_X_CONST=103;
	
	public static int TIMELINE_GT_Y_CONST=-82;
	
	private TreeMap<Date,Integer> gtX;
	private TreeMap<Date,Integer> gtY;

	/**
	 * Returns {x, y} from the latest gt_offset_table row at or before time, loading the table on
	 * first use. A time earlier than every row makes floorEntry return null; the resulting
	 * exception is caught and null is returned.
	 */
	public int [] getGTSetting(Date time) throws SQLException, ParseException
	{
		if ((gtX == null) || (gtY == null))
			{
				fillGTS();
			}
		int [] retval=new int[2];
		try
		{

			retval[0]=gtX.floorEntry(time).getValue();
			retval[1]=gtY.floorEntry(time).getValue();
		}
		catch(Exception e)
		{
			System.err.println("choke on getting GT vals for date "+time);
			return null;
		}
		 return retval;
	}

	/**
	 * Loads gt_offset_table into two maps keyed by the parsed time in column 1, with X from column
	 * 2 and Y from column 3. A repeated time keeps the last row read.
	 */
	private void fillGTS() throws SQLException, ParseException
	{
		Statement s=c.createStatement();
		ResultSet rs=s.executeQuery("select * from gt_offset_table");
		gtX=new TreeMap<Date,Integer>();
		gtY=new TreeMap<Date,Integer>();
		while (rs.next())
		{
			Date d=HCRConsts.timeFormatDB.parse(rs.getString(1));
			gtX.put(d,rs.getInt(2));
			gtY.put(d,rs.getInt(3));			
		}
		s.close();
	}

	
	/**
	 * Measures how far processed observations land from the plan they cite, for one date range,
	 * FOV band and rotation-tracking setting. It discards any pair farther apart than 20 units and
	 * prints the mean and standard deviation of dx and dy over the rest. The bounds are exclusive:
	 * sji_fovy exactly 100 falls in neither the 50-100 band nor the 100-150 band.
	 */
	public void goPointingCase(boolean useNewColumns,boolean noRollOnly,String minDate,String maxDate,int minSjiFov,int maxSjiFov,boolean srt, boolean correctGTOffsetConsts) throws SQLException
	{
		//now we're ready to start main logic
		System.out.println("starting case for FOV range "+minSjiFov+"-"+maxSjiFov+"; dates "+minDate+" --- "+maxDate+"; SRT "+srt);

		int roll=90;//0 or 90
		//note that we're ignoring roll differences here

		
		
		String other=" and sji_fovy > "+minSjiFov+" and sji_fovy < "+maxSjiFov+" ";
		
		// Roll variant, which selects only roll_angle 90. It is replaced below when noRollOnly is
		// true.
		String q="select * from voevents where role = 'utility' and iris_processed = true  and roll_angle = "+roll+
				" and obswheel1 is not null and rotation_tracking = '"+srt+"' and \"startTime\" > '"+minDate+"'\n and \"startTime\" < '"+maxDate+"' "+other;
		q+=" order by \"startTime\"";
		
		if (noRollOnly)  //query variant without rolls
		{
			q="select * from voevents where role = 'utility' and iris_processed = true and obswheel1 is not null and roll_angle = 0 and rotation_tracking = '"+srt+"'  and \"startTime\" > '"+minDate+"'\n and \"startTime\" < '"+maxDate+"' "+other;
			q+=" order by \"startTime\"";
		}
		
		
		// The correction is only applied to roll-0 observations, so a roll query switches it off.
		if (!noRollOnly && correctGTOffsetConsts)
		{
			//roll case is too random to fix well
			correctGTOffsetConsts=false;
			System.out.println("**OVERRIDING / TURNING OFF GT ADJUSTMENT because rolls included");
		}
		if (correctGTOffsetConsts)
		{
			System.out.println("**DOING GT ADJUSTMENT FOR BROKEN ITL**");
		}

		ResultSet rs1=hcr.executeQuery(q);
		PreparedStatement otherQ=c.prepareStatement("select * from voevents where \"eventId\" in (select \"citedVOEventId\" from citations where \"citingVOEventId\" = ?)");
		NumberFormat nf=new DecimalFormat("###.#");
		TreeMap<Double,String> amountOff=new TreeMap<Double,String>();
		ArrayList<Double> xErrs=new ArrayList<Double>();
		ArrayList<Double> yErrs=new ArrayList<Double>();
		
		while (rs1.next())
		{
			otherQ.setString(1,rs1.getString("eventId"));
			ResultSet rs2=otherQ.executeQuery();
			if (rs2.next())
			{
				double dx=rs1.getDouble("xCen")-rs2.getDouble("xCen");
				double dy=rs1.getDouble("yCen")-rs2.getDouble("yCen");
				// Replaces the plan position with the cited event's idl_xcen/idl_ycen columns,
				// keeping the observation's xCen/yCen.
				if (useNewColumns)
				{
					//compare against the plan positions from the idl columns instead
					double newXPlan=rs2.getDouble("idl_xcen");
					double newYPlan=rs2.getDouble("idl_ycen");
					
					dx=rs1.getDouble("xCen")-newXPlan;
					dy=rs1.getDouble("yCen")-newYPlan;					
				}
				try
				{

					if (correctGTOffsetConsts)
					{
						//do the subtraction of the difference that should have been accounted for, but was not included**
						int[] gtOffsets= getGTSetting(HCRConsts.timeFormatDB.parse(rs1.getString("startTime")));
						if (gtOffsets != null)
						{
							String msg="for OBS " +rs1.getString("iris_obsshort")+" error was ("+dx+", "+dy+") before gt_offset correction now ";
							// Example: a table X offset of 110 with the constant 103 reduces dx by
							// 7. If no offset is found, dx and dy stay uncorrected.
							dx-=(gtOffsets[0]-TIMELINE_GT_X_CONST);
							dy-=(gtOffsets[1]-TIMELINE_GT_Y_CONST);
							msg+="("+dx+", "+dy+")";
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				String ms="delta of ("+nf.format(dx)+", "+nf.format(dy)+")\n";
				ms+="roll "+rs1.getDouble("roll_angle")+" start at "+rs1.getString("startTime")+" and at "+nf.format(rs1.getDouble("xCen"))+", "+nf.format(rs1.getDouble("yCen"));
				ms+=" plan at "+rs2.getString("startTime")+" and at "+rs2.getDouble("xCen")+", "+rs2.getDouble("yCen");
				
				if (!ONLY_SUMMARY_PRINTS) System.out.println(ms);
				String link="http://www.telrevia.com/hek/hcr?cmd=view-event&event-id="+rs1.getString("eventId").replace("#", "%23");
				ms+="\n"+link;
				
				double score=dx*dx+dy*dy;
				// The opposite cut to findPointingOutliers. A distance of exactly 20 (score 400)
				// is kept, and anything larger is dropped from the statistics.
				if (score>400)
				{
					System.out.println("discarding "+link+" as too far off (difference in pointing > "+Math.pow(score, .5)+")");
					continue;
				}
				amountOff.put(score, ms);
				xErrs.add(dx);
				yErrs.add(dy);
			}
			rs2.close();
		}
		rs1.close();
		
		
		otherQ.close();
		NumberFormat nf2=new DecimalFormat("##.##");
		System.out.println("results of "+q);
		System.out.println("number checked: "+xErrs.size());
		// Statistics is built only when at least one pair survived, so an empty run prints just
		// the count of zero.
		if (xErrs.size()>0)
		{
			Statistics xStats=new Statistics(xErrs);
			Statistics yStats=new Statistics(yErrs);
			System.out.println("Mean X, Y ---  StDev X, Y: "+nf2.format(xStats.getMean())+" , "+nf2.format(yStats.getMean())+" --- "+nf2.format(xStats.getStdDev())+", "+nf2.format(yStats.getStdDev()));
		}
		
	
		System.out.println("\n");
		
		
		
	}
	
	/**
	 * Builds the observation-to-plan map from citations, warns about observations that start
	 * before their plan, and resolves plans cited by two observations. For each such pair it
	 * chooses a directory to remove by a fixed order of tests and writes the rm commands to a
	 * script. Expire statements for both events are printed but not run. Finally it passes the
	 * plans no observation cites to doUnmatchedPlanStuff.
	 */
	public void go() throws SQLException, ParseException, IOException
	{
		int numMultiMatch=0;
		
		TreeSet<String> allUncitedPlans=new TreeSet<String>();
		
		String allPlanQ="select * from voevents where role = 'prediction' and instrument = 'IRIS' ";
		if (recentOnly) allPlanQ+=" and "+recentBit;
		System.out.println(allPlanQ);
		ResultSet rs=hcr.executeQuery(allPlanQ);
		while (rs.next())
		{
			allUncitedPlans.add(rs.getString("eventId"));
		}
		rs.close();
		
		String q="select * from citations where \"citedVOEventId\" ilike 'ivo://iris.telrevia.com%'";
		// In recent mode, only citations of IRIS events inside the window are read, so plans
		// outside it never count as cited.
		if (recentOnly) q="select * from citations where \"citedVOEventId\" in (select \"eventId\" from voevents where instrument = 'IRIS' and "+recentBit+" )";
		rs=hcr.executeQuery(q);
		Map<String,String> obsToPlanned=new TreeMap<String,String>();
		while (rs.next()) 
		{
			// Keyed by the citing observation, so an observation citing several events keeps only
			// the last one read.
			obsToPlanned.put(rs.getString("citingVOEventId"), rs.getString("citedVOEventId"));	
			allUncitedPlans.remove(rs.getString("citedVOEventId"));
		}
		rs.close();
		
		PreparedStatement ps=c.prepareStatement("select * from voevents where \"eventId\" = ?");
		long threshMs=1000*30; //30 seconds

		//check that no observation starts well before its planned event
		for (String obsEvId:obsToPlanned.keySet())
		{
			ps.setString(1,obsEvId);
			rs=ps.executeQuery();
			rs.next();
			Date obsEvStart=HCRConsts.timeFormatDB.parse(rs.getString("startTime"));
			double obsEvxCen=rs.getDouble("xCen");
			double obsEvyCen=rs.getDouble("yCen");
			double sji_fovy=rs.getDouble("sji_fovy");
			double raster_fovx=rs.getDouble("raster_fovx");
			double roll=rs.getDouble("roll_angle");
			boolean rotation_tracking=rs.getBoolean("rotation_tracking");
			rs.close();
			
			ps.setString(1,obsToPlanned.get(obsEvId));
			rs=ps.executeQuery();
			rs.next();
			double planEvxCen=rs.getDouble("xCen");
			double planEvyCen=rs.getDouble("yCen");
			Date planEvStart=HCRConsts.timeFormatDB.parse(rs.getString("startTime"));
			rs.close();
			
			long timeDiffSec=(obsEvStart.getTime()-planEvStart.getTime())/1000;
			
			long diff=obsEvStart.getTime()-planEvStart.getTime();
			// Flags an observation that starts more than 5 seconds before its plan. Example: obs
			// 10:00:00 with plan 10:00:07 gives -7000 ms and is flagged; a 5-second lead is not.
			if (obsEvStart.getTime()-planEvStart.getTime()<-5000)
			{
				//now, we've found an obs observation that is tied to what looks like a completely wrong planning event!
				System.out.println("wrong match? event "+obsEvId+" before planned match id for "+obsToPlanned.get(obsEvId));
				
			}
			
		}
		ps.close();
		
		List<String> expires=new ArrayList<String>();
		List<String> rmNrts=new ArrayList<String>();
		
		
		ps=c.prepareStatement("select * from voevents where \"eventId\" = ?");
		TreeMap<String,String> plannedToObs=new TreeMap<String,String>();
		for (String obsEvId:obsToPlanned.keySet())
		{
			String planId=obsToPlanned.get(obsEvId);
			// The map keeps only the first observation seen for each plan, so a third observation
			// citing it is compared with that first one.
			if (plannedToObs.containsKey(planId))
			{
				HelperData hd1=getHelperPUrlAndIP(ps,obsEvId);
				HelperData hd2=getHelperPUrlAndIP(ps,plannedToObs.get(planId));
				
				boolean skipOne=false;
				boolean skipTwo=false;
				// A pair is skipped only when both directories match known-split names.
				for (String s:knownSplits)
				{
					if (hd1.basePath.contains(s)) skipOne=true;
					if (hd2.basePath.contains(s)) skipTwo=true;
				}
				if (skipOne && skipTwo)
				{
					continue;
				}
				
				
				
				System.out.println("multi match between ");
				System.out.println(planId);
				System.out.println(obsEvId);				
				System.out.println(plannedToObs.get(planId));
				
				//here we decide which clean files to hit
				String nrtDelete=null;
				PipelineObs po1=new PipelineObs(new File(hd1.basePath));
				PipelineObs po2=new PipelineObs(new File(hd2.basePath));
				System.out.println(hd1.basePath+" with pipeline log finding "+po1.mLogFilesFound);
				System.out.println(hd2.basePath+" with pipeline log finding "+po2.mLogFilesFound);
				
				numMultiMatch++;
												
				//NRT case
				if (hd1.basePath.contains("nrt") && !hd2.basePath.contains("nrt"))
				{
					nrtDelete=hd1.basePath;
					System.out.println("erasing "+nrtDelete+" for NRT replaced by close-final L2");
				}
				else if (!hd1.basePath.contains("nrt") && hd2.basePath.contains("nrt"))
				{
					nrtDelete=hd2.basePath;
					System.out.println("erasing "+nrtDelete+" for NRT replaced by close-final L2");
				}
				//otherwise prefer the newer iris_prep version
				else if (hd1.ip_version != null && hd2.ip_version != null)
				{
					// Versions are compared as strings, lexicographically; the directory with the
					// smaller version is removed and equal versions leave the choice open.
					if (hd1.ip_version.compareTo(hd2.ip_version) < 0)
					{
						nrtDelete=hd1.basePath;
						System.out.println("wiping "+hd1.basePath+" because its iris_prep "+hd1.ip_version);
					}
					if (hd1.ip_version.compareTo(hd2.ip_version) > 0)
					{
						nrtDelete=hd2.basePath;
						System.out.println("wiping "+hd2.basePath+" because its iris_prep "+hd2.ip_version);
					}
				}
				else
				{
					if (hd1.ip_version == null)
					{
						System.err.println("can't read sotkb I_P_version in "+hd1.basePath);
					}
					else
					{
						System.err.println("can't read sotkb I_P_version in "+hd2.basePath);
					}
				}
								
				//do case of different log file numbers - 
				if (nrtDelete==null)
				{
					System.out.println("got pipeline log counts of "+po1.mLogFilesFound+" and "+po2.mLogFilesFound);
					// The directory with fewer pipeline log files is removed; equal counts leave
					// it undecided.
					if (po1.mLogFilesFound > po2.mLogFilesFound)
					{
						nrtDelete=hd2.basePath;
						System.out.println("wiping "+hd2.basePath+" because fewer files used");
					}
					if (po1.mLogFilesFound < po2.mLogFilesFound)
					{
						nrtDelete=hd1.basePath;
						System.out.println("wiping "+hd1.basePath+" because fewer files used");
					}
				}
				
				//if still undecided, compare the AIA cube log counts
				if (nrtDelete==null)
				{
					System.out.println("got pipeline AIA log counts of "+po1.aiaCubeFilesUsed+" and "+po2.aiaCubeFilesUsed);
					if (po1.aiaCubeFilesUsed > po2.aiaCubeFilesUsed)
					{
						nrtDelete=hd2.basePath;
						System.out.println("wiping "+hd2.basePath+" because fewer AIA files in cubes or no cubes");
					}
					if (po1.aiaCubeFilesUsed < po2.aiaCubeFilesUsed)
					{
						nrtDelete=hd1.basePath;
						System.out.println("wiping "+hd1.basePath+" because fewer AIA files in cubes or no cubes");
					}
				}
								
				// The NRT age comparison is reached only when no earlier test chose a directory.
				if (nrtDelete!=null)
				{
					rmNrts.add("rm -rf "+nrtDelete+" &");
				}
				else if (hd1.basePath.contains("nrt") && hd2.basePath.contains("nrt"))
				{
					//both NRT - delete the older one
					boolean doneYet=false;
					
					//this first block assumes we're getting L2 log times in a format that will get parsed well by the date technology.
					try
					{
						
						// A null or unparsed timestamp throws and falls to the modification-time
						// comparison; equal timestamps also fall through.
						if (po1.l2LogTimestamp.before(po2.l2LogTimestamp))
						{
							System.out.println("delete older of NRT pair: "+hd1.basePath);
							rmNrts.add("rm -rf "+hd1.basePath+" &");
							doneYet=true;
						}
						if (po2.l2LogTimestamp.before(po1.l2LogTimestamp))
						{
							System.out.println("delete older of NRT pair: "+hd2.basePath);
							rmNrts.add("rm -rf "+hd2.basePath+" &");
							doneYet=true;
						}
					}
					catch(Exception e)
					{
						//fall back to directory modification times below
					}
					
					if (!doneYet)
					{						
						File dir1=new File(hd1.basePath);
						File dir2=new File(hd2.basePath);
						// When modification times are equal, the second directory is the one
						// removed.
						if (dir1.lastModified()<dir2.lastModified())
						{
							System.out.println("delete older of NRT pair: "+hd1.basePath);
							rmNrts.add("rm -rf "+hd1.basePath+" &");
						}
						else
						{
							System.out.println("delete older of NRT pair: "+hd2.basePath);
							rmNrts.add("rm -rf "+hd2.basePath+" &");
						}
					}
					
					
				}
							
				
				
				
				//expire both matched events
				expires.add("update voevents set expires = '2014-01-01' where \"eventId\" = '"+obsEvId+"' OR  \"eventId\" = '"+plannedToObs.get(planId)+"';");
			}
			else
			{
				// First observation for this plan; later ones are compared against it.
				plannedToObs.put(planId, obsEvId);
			}
		}
		
			
		
		if (expires.size()>0) 
		{
			System.out.println("\n\nOptional expire DB commands:\n\n");
			for (String s:expires)
			{
				System.out.println(s);
			}
			System.out.println("\n\n");
		}
					
		//now act by writing a command file for passing off to.
		
		System.out.println("As data_ops: Remove commands for replaced multi-match events: ");
		String fn="/sanhome/someuser/CleanupIRISNRTScript3";
		// The script path depends on the USER environment variable, so running as data_ops writes
		// to that account's directory.
		if ("data_ops".equals(System.getenv("USER")))
		{
			fn="/sanhome/data_ops/CleanupIRISNRTScript3";
		}
		
		BufferedWriter bw=new BufferedWriter(new FileWriter(fn));
		for (String r:rmNrts) 
		{
			System.out.println(r);
			// The trailing "&" is stripped so the script runs each removal in sequence.
			bw.write(r.replace("&", "")+"\n");
		}
		bw.close();
		// Makes the script executable; exec starts chmod without waiting for it to finish.
		Runtime.getRuntime().exec("chmod 755 "+fn);
		
		System.out.println("total of "+numMultiMatch+" multi matches");
		System.out.println("if you delete any of the old OBS directories, run CheckMatchedPlanningEvents again afterwards to remove HCR entry");
		
		
		// Runs after the script is written, using the set of plans that no citation removed.
		doUnmatchedPlanStuff(allUncitedPlans);
	

	}
	
	

	/**
	 * Drops plans already listed in irisplans_without_data. For the rest whose start falls in a
	 * fixed short window, it counts level-1 files in the plan's time span and prints an insert for
	 * those with fewer than 20. The inserts are printed, not executed.
	 */
	private void doUnmatchedPlanStuff(TreeSet<String> allUncitedPlans) throws SQLException, ParseException
	{
		List<String> updates=new ArrayList<String>();
		
		//first remove events that are already known
		ResultSet alreadyKnown=hcr.executeQuery("select * from irisplans_without_data");
		while (alreadyKnown.next())
		{
			allUncitedPlans.remove(alreadyKnown.getString("ivorn"));
		}
		alreadyKnown.close();
		
		PreparedStatement ps=c.prepareStatement("select * from voevents where \"eventId\" = ?");
		for (String s:allUncitedPlans)
		{
			ps.setString(1,s);
			ResultSet rs=ps.executeQuery();
			rs.next();
			String startStr=rs.getString("startTime");
			String endStr=rs.getString("stopTime");
			
			// Plain string comparison of the stored start time against the window's two bounds,
			// both exclusive.
			if (startStr.compareTo("2016-06-25")>0 && startStr.compareTo("2016-07-01")<0)
			{
				int count=doL1Count(startStr,endStr);
				System.out.println("for unmatched run of obs "+rs.getString("obsId")+" from "+startStr+" - "+endStr+" found "+count+" l1");
				// Example: 19 level-1 files queues an insert; 20 does not.
				if (count<20) updates.add("insert into irisplans_without_data VALUES ('"+s+"');");
			}
			
		}
		
		for (String u:updates) System.out.println(u);
	}

	/**
	 * Counts level-1 FITS files timed strictly between start and end by visiting every hourly
	 * directory the span touches. The set removes repeated hour paths.
	 */
	private int doL1Count(String startStr, String endStr) throws ParseException
	{
		int numFound=0;
		Date start=HCRConsts.timeFormatDB.parse(startStr);
		Date end=HCRConsts.timeFormatDB.parse(endStr);
		
		Set<String> dirsToCount=new TreeSet<String>();
		String base="/irisa/data/level1/";
		Date cur=new Date();
		cur.setTime(start.getTime());
		// Steps hour by hour from start. Example: start 10:30, end 12:10 adds the 10:30 and 11:30
		// hours, then stops at 12:30, which is not before end.
		while (cur.before(end))
		{
			dirsToCount.add(base+HCRConsts.pathFormatHour.format(cur));
			cur.setTime(cur.getTime()+(3600*1000l));			
		}
		// Adds end's own hour, which the loop misses when end lies less than an hour past the last
		// step (the 12 hour in the example above).
		dirsToCount.add(base+HCRConsts.pathFormatHour.format(end));
		for (String d:dirsToCount)
		{
			numFound+=countDir(d,start,end);			
		}
		
		return numFound;
	}

	/**
	 * Counts files in one directory whose names start with "iris" and end with "fits" and whose
	 * embedded time lies strictly between start and end. A missing or unreadable directory counts
	 * as zero.
	 */
	private int countDir(String d,Date start,Date end) throws ParseException
	{
		String [] names=new File(d).list();
		if (names==null) return 0;
		int numInRange=0;
		for (String s:names)
		{
			if (s.startsWith("iris") && s.endsWith("fits"))
			{
				// Takes the 15 characters after the "iris" prefix as the timestamp.
				String datePart=s.substring(4,19);
				Date filetime=HCRConsts.irisObsdirFormat.parse(datePart);
				// Both bounds are exclusive, so a file stamped exactly at start or end is not
				// counted.
				if (filetime.after(start) && filetime.before(end)) numInRange++;
			}
		}
		return numInRange;
	}

	/**
	 * Looks up one event with the caller's prepared statement and returns its base directory and
	 * iris_prep version. When no row matches, both fields stay null.
	 */
	private HelperData getHelperPUrlAndIP(PreparedStatement ps,String obsEvId) throws SQLException
	{
		ps.setString(1,obsEvId);
		HelperData answer=new HelperData();
		ResultSet rs=ps.executeQuery();
		if (rs.next()) 
		{
			answer.basePath=VOEventCrawler.pUrlToBasePathIRIS(rs.getString("parentUrl"));
			answer.ip_version=rs.getString("iris_prep_version");
		}
		rs.close();
		return answer;
	}

	/**
	 * Obs directory names checked by substring against both paths of a multi-match pair.
	 */
	List<String> knownSplits;//obs directories known to be split; skipped in the multi-match check
	
	
	
	/**
	 * Holds the base directory and iris_prep version used to decide which observation of a
	 * multi-match pair to remove.
	 */
	public class HelperData
	{
		public String basePath;
		public String ip_version;
		
	}

}
