/*
 * Finds IRIS prediction events in the voevents table that still lack a pointing image for one of
 * the listed wavelengths. For each one it builds an IDL call, runs it on an IDL bridge that has
 * restored a SAV file, and writes the resulting image link back into that wavelength's pointing
 * column. main chooses between parallel worker threads, one per event and up to eight per batch,
 * and a sequential pass on one master bridge. Workers report to registerDone, and the last one to
 * finish may start another batch. updateHoursback must run before commands are built, because
 * HOURSBACK feeds each command. Field-of-view metadata is fetched per observation ID and cached,
 * and at the end, dated image directories are purged of files no event links to.
 */
package com.telrevia.hcriris;

import com.idl.javaidl.JIDLException;
import com.idl.javaidl.JIDLObject;
import com.idl.javaidl.JIDLString;
import com.telrevia.heliokb.util.SimpleOutputListener;
import com.telrevia.heliokb.util.WebFileReader;
import com.telrevia.idlutil.IDL_API;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class MakePointingImages
{
	/**
	 * The constructor switches to the second base path when the host name contains "irisplan";
	 * makePathsTime and the cleanup build dated directories under whichever is chosen.
	 */
	public static String IMG_BASEPATH_USERNET = "/irisa/ops/timeline/pointings/";
	public static String IMG_BASEPATH_IRISPLAN = "/data1/idl_output/timeline/pointings/";

	private String imgBasepath = IMG_BASEPATH_USERNET;
	
	/**
	 * Turns a date into a "yyyy/MM/dd/" subpath; the constructor sets both formats to UTC so the
	 * directory date matches the UTC start time string.
	 */
	private SimpleDateFormat nestedDir = new SimpleDateFormat("yyyy'/'MM'/'dd'/'");		
	private SimpleDateFormat hcrFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Lower bound for the receipt and start time filters in getNulls and updateHoursback.
	 */
	public static final String GIVE_UP_RECEIPT_TIME = "2025-01-15 00:00:00";  //nothing received before this time is considered
	
	/**
	 * The observation ID is appended directly to this base to form the metadata request.
	 */
	public static final String METADATA_CALL_BASE = "https://www.solarlab.example/iris_science/irissciapp/irisplantoolserver?type=obsmeta&obsids=";
	
	
	public MakePointingImages() throws SQLException, UnknownHostException
	{
		// Both formats must be set to UTC before any parse or format call, otherwise directory
		// dates shift with the local zone.
		nestedDir.setTimeZone(TimeZone.getTimeZone("UTC"));		
		hcrFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// One TreeSet per wavelength index, so doneKeysByWave.get(i) lines up with
		// WAVES_PRIORITY[i].
		doneKeysByWave = new ArrayList();
		for(int i = 0; i < WAVES_PRIORITY.length; i++)
			doneKeysByWave.add(new TreeSet());
		
		String host = InetAddress.getLocalHost().getHostName();
		
		if(host.contains("irisplan"))
			imgBasepath = IMG_BASEPATH_IRISPLAN;
		
	}

	
	private static synchronized JIDLObject getBridge(String name) throws UnknownHostException
	{
		// The SAV path is handed to IDL through this variable name, so RESTORE reads it without
		// extra quoting.
		String idlName = "idlName";
		// Every call restores the SAV file into the named bridge and attaches a fresh output
		// listener, so each worker and the master get a ready bridge of their own.
		JIDLObject bridge = IDL_API.getNamedBridge(name);
		
		String SAV_File = "/home/opsuser/workspace/HCRDB/lib/irisplanpoint_singlewave.sav";
		
		String host = InetAddress.getLocalHost().getHostName();
		
		if(host.toLowerCase().contains("thor") || host.toLowerCase().contains("yale") || host.toLowerCase().contains("alta"))
			SAV_File = "/home/opsuser/IrisCron/quickpoint/irisplanpoint_singlewave.sav";
		
		if(host.toLowerCase().contains("irisplan"))
			SAV_File = "/home/web/quickpoint/irisplanpoint_singlewave.sav";
			
		System.out.println("restoring SAV file " + SAV_File);
		bridge.setIDLVariable(idlName, new JIDLString(SAV_File));
		bridge.executeString("RESTORE, idlName");	
		bridge.executeString("compile_opt strictarr");		
		
		SimpleOutputListener listen = new SimpleOutputListener();			
		bridge.addIDLOutputListener(listen);
		return bridge;
	}
	
	//fetch raster os components and make combos.  Might break easily
	public static FOVStruct getFovFromMetadata(String metadataUrl) throws IOException
	{

		// Only the first line of the response is used, and the reader is closed in finally even if
		// readLine throws.
		BufferedReader br = WebFileReader.getFileReader(metadataUrl);
		String line;
		try {
			line = br.readLine();
		} finally {
			br.close();
		}

		if(line == null) return null;
		
		// Fields are separated by "**" and picked out by the index constants below. Example: crs
		// max 10, pzt vmax 60, crs min -10, pzt vmin -60 give maxY 70 and minY -70, so rasterfovy
		// is 140.
		String [] parts = line.split("\\*\\*");		
		
		double maxY = Double.parseDouble(parts[CRS_MAX_V_OFFSET])+ Double.parseDouble(parts[PZT_V_MAX]);
		double minY = Double.parseDouble(parts[CRS_MIN_V_OFFSET])+Double.parseDouble(parts[PZT_V_MIN]);
		
		FOVStruct retval = new FOVStruct();
		retval.crsMaxV = Double.parseDouble(parts[CRS_MAX_V_OFFSET]);
		retval.crsMinV =Double.parseDouble(parts[CRS_MIN_V_OFFSET]);
		retval.rasterfovy = maxY - minY;
		retval.rasterfovx = Double.parseDouble(parts[PZT_H_MAX])-Double.parseDouble(parts[PZT_H_MIN]);
		// The SJI x extent is taken as an absolute value; the y extent and the raster x extent
		// keep their sign.
		retval.sjifovx = Math.abs(Double.parseDouble(parts[SJI_FOV_XMAX])-Double.parseDouble(parts[SJI_FOV_XMIN]));
		retval.sjifovy = Double.parseDouble(parts[SJI_FOV_YMAX])-Double.parseDouble(parts[SJI_FOV_YMIN]);
		retval.descstr = parts[DESC];
		
		return retval;
	}
	
	
	public String prepIdlArg(Object any)
	{
		// Both quote kinds are stripped before the value is wrapped in single quotes, so the
		// result is always one IDL string literal; for example a'b becomes 'ab'.
		String str = any.toString();
		str = str.replaceAll("\'", "").replaceAll("\"", "");
		return "'" + str + "'";
	}
	
	public String makePathsTime(String timeHcr) throws ParseException
	{
		// Example: "2025-03-04 12:00:00" becomes imgBasepath plus "2025/03/04/", and that
		// directory tree is created if absent.
		String datePart = nestedDir.format(hcrFormat.parse(timeHcr));
		
		String fullPath = imgBasepath + datePart;
		File f = new File(fullPath);
		f.mkdirs();
		return fullPath;
	}	

	
	/**
	 * Positions within the "**"-split metadata line read by getFovFromMetadata.
	 */
	public static final int PZT_V_MAX = 14;
	public static final int PZT_V_MIN = 13;
	public static final int PZT_H_MAX = 12;
	public static final int PZT_H_MIN = 11;
	
	
	public static final int CRS_MIN_V_OFFSET = 16;
	public static final int CRS_MAX_V_OFFSET = 17;
	
	public static final int SJI_FOV_XMIN = 18;
	public static final int SJI_FOV_XMAX = 19;
	public static final int SJI_FOV_YMIN = 20;
	public static final int SJI_FOV_YMAX = 21;
	
	public static final int DESC = 1;

	/**
	 * Set by continuousMakePointing when nulls reappear; once true, every later call to it stops
	 * before its first event.
	 */
	private boolean foundNulls = false;
	private boolean newOnly = false;
	

	/**
	 * If there are null pointings, runs them in parallel threads.  Otherwise runs each wavelength
	 * sequentially on a single bridge (first null, then not null pointings), and relaunches the
	 * parallel threads if nulls showed up meanwhile.  Finally cleans superseded pointing images.
	 * @param args "newonly" to exit when there are no null pointings
	 */
	public static void main(String [] args)
	{
		// Any exception ends the run with a stack trace; worker threads already started keep
		// running.
		try {
			HCRConsts.initDateFormats();
			Date now = new Date();
			System.out.println("MakePointingImages starting at " + now);
			MakePointingImages mpi = new MakePointingImages();

			
			boolean newOnly = false;
			// Only an exact single argument "newonly", in any letter case, enables the mode.
			if(args.length == 1 && args[0].equalsIgnoreCase("newonly"))
			{
				mpi.setNewOnly();
				newOnly = true;
			}
			
			List<Integer> nullKeys = mpi.getNulls();
			if(nullKeys.size() > 0) // lots of existing nulls, all are potentially slow so run parallel
			{
				// HOURSBACK must be filled before workers build commands, since getCmdPtgNew reads
				// it.
				mpi.updateHoursback();
				System.out.println("all null keys: " + nullKeys);
				mpi.launchParallelJobs(nullKeys);				
			}
			else // switch to sequential on the single master bridge
			{				
				if(newOnly)
				{
					System.out.println("in new-only mode, no nulls, so exiting");
					// With no nulls in new-only mode the run ends here, so neither the refresh
					// pass nor cleanup happens.
					System.exit(0);
				}
				
				// The master bridge is only created on this path; workers each create their own.
				mpi.makeBridge();				
				mpi.updateHoursback();
	
				// Null pointings are filled first for every wavelength, then existing ones are
				// redone in the second loop.
				for(int i = 0; i < WAVES_PRIORITY.length; i++)
				 mpi.continuousMakePointing(true, i);
	
				//now run the not null case
				mpi.updateHoursback();
				for(int i = 0; i < WAVES_PRIORITY.length; i++)
				 mpi.continuousMakePointing(false, i);				
				
				//re-get current nulls again
				nullKeys = mpi.getNulls();
				if(nullKeys.size() > 0)
				{
					mpi.launchParallelJobs(nullKeys);
				}				
			}
			// In the parallel path this runs right after the threads start, while they may still
			// be working; with the static defaults it covers days -4 through 8.
			mpi.cleanSupersededPointings(maxBackClean);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	
	private void makeBridge() throws UnknownHostException
	{
		bridgeMaster = MakePointingImages.getBridge("imagepointer_master");
	}
	
	private void setNewOnly()
	{
		newOnly = true;		
	}
	
	/**
	 * keysPending holds the current batch's keys not yet finished; keysTriedThisRun holds the ones
	 * that have finished and is reset at each launch.
	 */
	private HashSet<Integer> keysPending = new HashSet();
	private HashSet<Integer> keysTriedThisRun;
	/**
	 * Caps a batch; keys beyond the first eight wait for the relaunch in rerunParallelThing.
	 */
	public static final int NUM_PARALLEL = 8;
	
	private void launchParallelJobs(List<Integer> nullKeys)
	{		
		// Only one batch can run at a time: hasLaunchedParallel is set at launch and cleared when the
		// last worker of the batch is done, so a second launch while a batch runs exits with status 1.
		if(hasLaunchedParallel)
		{
			System.out.println("detected that launching multiple batches (multiple submits?) - going to abort and let next cron go");
			System.exit(1);
		}
		
		// Cleared per batch, so rerunParallelThing judges only the batch that just ended.
		keysTriedThisRun = new HashSet();
		
		// Takes keys in getNulls order, so those missing the highest-priority wavelengths are
		// started first.
		int stopIndex = Math.min(NUM_PARALLEL, nullKeys.size());
		for(int i = 0; i < stopIndex; i++)
		{
			keysPending.add(nullKeys.get(i));
			PointingThread pt = new PointingThread(nullKeys.get(i), this);
			pt.start();			
		}
		hasLaunchedParallel = true;
	}
	
	

	/**
	 * This is called by each worker thread after it completes.  If it is the last one done (remaining keys pending empty)
	 * then this determines if more should be run, and runs them if so.
	 * @param key
	 */
	public synchronized void registerDone(int key)
	{
		// Synchronized so workers finishing together update the sets one at a time; the relaunch
		// then runs on the thread of the last worker to finish.
		keysPending.remove(key);
		keysTriedThisRun.add(key);
		if(keysPending.isEmpty())
		{			
			// Cleared before the relaunch so launchParallelJobs does not treat the next batch as a
			// duplicate.
			hasLaunchedParallel = false;
			try 
			{
				rerunParallelThing();
			} 
			catch (UnknownHostException ue) {ue.printStackTrace();} catch (SQLException se){se.printStackTrace();} 
			catch (ParseException pe) {pe.printStackTrace();}
		}		
	}
	

	
	//called after last thread to report done finishes. Will determine if any nulls are still left to process
	private void rerunParallelThing() throws UnknownHostException, SQLException, ParseException
	{		
		System.out.println("** In New Method to keep respawning parallel threads till all events have first pointing**");
		// Fresh query, so events that arrived while the batch ran are included.
		List<Integer> nullKeys = getNulls();		
		
		//see if 2 or more of the keys we just tried are still null
		int numTriedStillNull = 0;
		// Counts how many keys from the finished batch still lack some pointing.
		for(int n : nullKeys)		
		{
			if(keysTriedThisRun.contains(n))
				numTriedStillNull++;
		}
		
		// Stop rule: 2 or more of the keys just tried are still null. For example, with 8 tried
		// and 2 still null it stops; with 1 still null plus new keys it relaunches, and with only
		// that 1 left it stops.
		if(numTriedStillNull >= 2)
		{
			System.out.println("** see " + numTriedStillNull + " that we just tried still missing pointings.  Exiting, assuming bad quality time or some other issue\n");
		}		
		else if(nullKeys.size() > numTriedStillNull)
		{
			System.out.println("all null keys: " + nullKeys);
			launchParallelJobs(nullKeys);
		}
	}
	
	/**
	 * Handles one event across all wavelengths with its own database connection and its own bridge
	 * named after the event key, then reports back through registerDone.
	 */
	private class PointingThread extends Thread
	{
		private int ekey;
		private Connection dbConn;
		private Statement threadHcr;
		private JIDLObject bridgeThread;

		private MakePointingImages parent;
		
		public PointingThread(int key, MakePointingImages mpi)
		{
			super();
			System.out.println("in parallel thread maker for event key " + key);
			ekey = key;
			parent = mpi;
		}
		
		public void run()
		{
			try {
				// Workers pause five seconds before opening connections or bridges.
				Thread.sleep(5000);				
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			System.out.println("done init sleep for parallel thread for event key " + ekey);
			try {
				// If connecting fails the statement stays null; the per-wavelength calls then fail
				// inside their own try blocks and are printed.
				dbConn = HCRConsts.connectHCR();
				threadHcr = dbConn.createStatement();
			} catch (SQLException e) {e.printStackTrace(); }
			
			try {
				bridgeThread = MakePointingImages.getBridge("imagepointer" + ekey);
			} catch (Exception e) {e.printStackTrace();}
			
			
			// Each wavelength is tried on its own, so a failure on one does not skip the rest.
			for(int i = 0; i < WAVES_PRIORITY.length; i++)
			 try {
				doOneNewPointingThread(ekey, i, threadHcr, bridgeThread);
			} catch (Exception e) {
				e.printStackTrace();
			}				
			
			try {
				if(threadHcr != null)
					threadHcr.close();
				if(dbConn != null)
					dbConn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}		
			
			// Reached in every case because all exceptions above are caught, so the batch count
			// always drains.
			parent.registerDone(ekey);				
		}
		
		private void doOneNewPointingThread(int key, int waveIndex, Statement hcr, JIDLObject bridge) throws Exception
		{
			String cmd = getCmdPtgNew(key, waveIndex);			
			Date now = new Date();
			
			System.out.println("Running " + cmd + " at time " + now);
			try {
				// destpath is reset first so a path left by an earlier command is never written
				// for this event.
				bridge.executeString("destpath = ''");
				bridge.executeString(cmd);
			}
			catch(JIDLException e)
			{				
				// These two IDL messages are tolerated: diagnostics are printed and destpath is
				// still read; any other IDL error ends this wavelength without an update.
				if(e.getMessage().contains("WSHOW: Routine is not defined") || e.getMessage().contains("Program caused arithmetic error: Floating illegal operand"))
				{
					//this is sometimes ok depending on time diff between prediction and last AIA
					System.out.println("got expected but maybe significant error:");
					System.out.println(e.getMessage());
					bridge.executeString("help, /last_message, output=errors");
					bridge.executeString("print, errors");
					bridge.executeString("help, calls=stack");
					bridge.executeString("print, stack");					
				}				
				else
				{
					System.out.println("Unexpected IDL error: ");
					System.out.println(e.getMessage());
					return;			
				}
			}
			

			try 
			{		
				String destpath = "";
				Object obj = bridge.getIDLVariable("destpath");			
				destpath = ((JIDLString)obj).stringValue();			
				if(destpath != null && destpath.length() > 0)
				{
					// The local image root is replaced by the public web root so the column stores
					// a browsable link.
					String link = destpath.replace("/irisa/ops/", "https://iris.solarlab.example/health-safety/");
					link = link.replace("/data1/idl_output/", "https://iris.solarlab.example/health-safety/");
					
					String update = "update voevents set pointing_" + WAVES_PRIORITY[waveIndex] + " = '" + link + "'";				
					update += " where \"eventKey\" = " + key;
	
					System.out.println(update);
					hcr.executeUpdate(update);
				}
				else
				{
					// An empty destpath means no image was made; the last IDL message and call
					// stack are printed and the column stays null.
					bridge.executeString("help, /last_message, output=errors");
					bridge.executeString("print, errors");
					bridge.executeString("help, calls=stack");
					bridge.executeString("print, stack");
				}
			}  catch (Exception x)
			{
				x.printStackTrace();
			}			
		}
	}
	
	/**
	 * Guards against a second batch while one is running; set in launchParallelJobs, cleared in
	 * registerDone.
	 */
	private boolean hasLaunchedParallel = false;
	/**
	 * Only set by makeBridge, so it is used only on the sequential path.
	 */
	private JIDLObject bridgeMaster;
	
	
	/**
	 * Returns distinct keys of predictions that lack a pointing in at least one wavelength,
	 * grouped by wavelength priority and then by start time.
	 */
	private List<Integer> getNulls() throws UnknownHostException, SQLException, ParseException
	{
		List<Integer> keys = new ArrayList();

		String descStrMaybe = "";
		String host = InetAddress.getLocalHost().getHostName();

		//on these hosts the newest events are looked up first
		if (host.toLowerCase().contains("solserv") || host.toLowerCase().contains("yale") || host.toLowerCase().contains("alta") || host.toLowerCase().contains("irisplan"))
			descStrMaybe = " desc";

		Date nowAIAish = new Date();
		// Seven days is 604800000 ms back from now.
		nowAIAish.setTime(nowAIAish.getTime() - 7 * 86400000L);
		Date giveUpTime = HCRConsts.timeFormatDB.parse(GIVE_UP_RECEIPT_TIME);	//don't consider things before this time
		// The cutoff is the later of seven days ago and the give-up time; for example, three days
		// after the give-up time the cutoff is the give-up time.
		if(giveUpTime.after(nowAIAish))
			nowAIAish.setTime(giveUpTime.getTime());

		String timeStr = hcrFormat.format(nowAIAish);
		Connection conn = HCRConsts.connectHCR();
		Statement s  = conn.createStatement();

		for(String w : WAVES_PRIORITY)
		{
			String ptgCol = "pointing_" + w;
			String q = "select \"eventKey\" from voevents ";
			q += "where instrument = 'IRIS' and role = 'prediction' and \"startTime\" > '" + timeStr + "'";
			q += " and " + ptgCol + " is null";

			q += " order by \"startTime\" " + descStrMaybe;
			System.out.println(q);
			ResultSet rs = s.executeQuery(q);

			while(rs.next())
			{
				int key = rs.getInt(1);
				// A key already found for an earlier wavelength keeps its earlier position.
				if(!keys.contains(key))
					keys.add(key);
			}			
		}

		s.close();
		conn.close();
		
		return keys;
		
	}

	/**
	 * For each wavelength, estimates how many hours back the newest usable AIA data lies and
	 * stores it in HOURSBACK for the IDL command.
	 */
	private void updateHoursback() throws ParseException, SQLException
	{		

		for(int waveI = 0; waveI  < WAVES_PRIORITY.length; waveI++)
		{
			String fitsFlag = WAVES_PRIORITY[waveI] + ".fits";

			//GOAL here - kind of fast way to find what is the latest  AIA data that exists.

			SimpleDateFormat dirFormatOut = new SimpleDateFormat("yyyy/MM/dd/'H'HH'00'");
			dirFormatOut.setTimeZone(TimeZone.getTimeZone("UTC"));

			// An hourly directory counts as usable once it holds four matching files, or one when
			// the flag contains 4500.
			int countNeeded = 4;
			if(fitsFlag.contains("4500"))
				countNeeded = 1;

			String dirBase = "/cache/sdo/AIA/lev1p5/";		
	
			// Example: the current hour has too few files and the previous hour has four, so
			// numHoursTried is 1 and hoursBack becomes 2. If no directory qualifies, hoursBack
			// stays at its default of 2.
			int numHoursTried = 0, hoursFromFile = 0, hoursBack = 2;
			Date timeTry = new Date();
	
			EndFilter filter = new EndFilter(fitsFlag);
			
			while(true)
			{
				boolean foundEnough = false;
	
				String dirTry = dirBase + dirFormatOut.format(timeTry);
	
				File d = new File(dirTry);
	
				if(d.exists())
				{				
					String [] fNames = d.list(filter);
	
					if(fNames != null && fNames.length >= countNeeded)
						foundEnough = true;
	
					System.out.println("found " + fNames.length + " matching " + fitsFlag + " in " + dirTry);
				}
	
				if(foundEnough)
				{
					hoursBack = numHoursTried + 1 + hoursFromFile;					
					break;
				}
				else
				{
					numHoursTried++;					
					// Steps back one hour; the loop gives up after 121 hourly directories.
					timeTry.setTime(timeTry.getTime() - 3600000L);
				}
				
				if(numHoursTried > 120)
				{
					System.out.println("can't find any AIA data 5 days old.  Giving up.");
					break;
				}
			}
			

			//Adjust up if timeline has null ones little earlier 
			try
			{				
				// Finds the newest receipt time among predictions still missing this wavelength.
				String q = "select max(\"receiptTime\") from voevents where instrument = 'IRIS' and role = 'prediction' and pointing_" + WAVES_PRIORITY[waveI] + " is null and \"receiptTime\" > '" + GIVE_UP_RECEIPT_TIME + "'";
				System.out.println(q);
				Connection conn = HCRConsts.connectHCR();
				Statement s  = conn.createStatement();
				ResultSet rs = s.executeQuery(q);
				if(rs.next())
				{
					String timeStr = rs.getString(1);						
					if(timeStr != null)
					{
						Date d = HCRConsts.timeFormatDB.parse(rs.getString(1));
						rs.close();							
						Date compare1 = new Date();
						Date compare2  = new Date();
						compare1.setTime(compare1.getTime()  - 30000);
						compare2.setTime(compare2.getTime()  - 60000);
						
						// A null submitted over 30 seconds ago adds 6 hours; over 60 seconds ago
						// it adds another 44, so 50 in total.
						if(d.before(compare1))
						{
							System.out.println("Adding 6 hrs due to null pointing for " + WAVES_PRIORITY[waveI] + " submittted at time " + d);
							hoursBack += 6;
						}
						if(d.before(compare2))
						{
							System.out.println("Adding 50 hrs due to very late null pointing for " + WAVES_PRIORITY[waveI] + " submittted at time " + d);
							hoursBack += 44;
						}
					}
				}				
				s.close();
				conn.close();				
			}
			catch(Exception e)
			{
				System.err.println("barf on finding extra for " + WAVES_PRIORITY[waveI]);
				e.printStackTrace();
			}

			// Stored by wavelength index; getCmdPtgNew reads it for every later command.
			HOURSBACK[waveI] = hoursBack;

		}
		System.out.println("HOURSBACK by wave");
		for(int i = 0; i < WAVES_PRIORITY.length; i++)
			System.out.println(WAVES_PRIORITY[i]  + " : " + HOURSBACK[i]);
		
	}
	
	
	/**
	 * Order sets processing priority; a name's index is the waveIndex passed to IDL and used for
	 * HOURSBACK and doneKeysByWave.
	 */
	public static final String [] WAVES_PRIORITY = {"1600","304","cont","171","blos","193","94"};
	
	/**
	 * Has eight entries to match the eight pointing columns the cleanup query selects; only file
	 * names are collected, so column order does not matter.
	 */
	public static final String [] WAVES_PRIORITY_CLEAN = {"1600","304","cont","171","blos","193","94","4500"};
	
	private int [] HOURSBACK = new int[WAVES_PRIORITY.length];	

	private  List<TreeSet<Integer>> doneKeysByWave;
	/**
	 * Keyed by observation ID. A null lookup result is stored but reads back as null, so that ID
	 * is fetched again next time.
	 */
	private TreeMap<Long, FOVStruct> obsMetaCache = new TreeMap();
	
	//sequential pointing loop for one wavelength, stops once new null pointings show up
	public  void continuousMakePointing(boolean nullField, int waveIndex) throws Exception
	{		
		Connection conn;		
		Statement s;		
		Date nowAIAish = new Date();
		// Only events starting later than one hour ago are polled.
		nowAIAish.setTime(nowAIAish.getTime() - 3600000); // object is now an hour early, just for polling time, adjust to have some buffer here		
		String timeStr = hcrFormat.format(nowAIAish);		
		String nullStr = "is null";
		ResultSet rs;
		String q;
		
		if(! nullField )
			nullStr = "is not null";

		String ptgCol = "pointing_" + WAVES_PRIORITY[waveIndex];

		q = "select * from voevents where instrument = 'IRIS' and role = 'prediction' and \"startTime\" > '";
		q += timeStr + "'";
		q += " and " + ptgCol + " " + nullStr ;
		q += "  order by \"startTime\"";
		System.out.println(q);

		List<Integer> orderedKeys = new ArrayList();
		
		conn = HCRConsts.connectHCR();
		s  = conn.createStatement();
		rs = s.executeQuery(q);

		// Keys are collected first because the same statement is reused for the null check inside
		// the loop, which would close this result set.
		while(rs.next())
			orderedKeys.add(rs.getInt("eventKey"));

		rs.close();
		for(int k : orderedKeys)
		{	
			if(foundNulls)
				break;

			
			doOneNewPointing(k, waveIndex, bridgeMaster);

			// The recheck always looks for nulls. During the null pass it also sees rows still
			// queued in orderedKeys, so the pass ends after one event unless that event was the
			// last null.
			nullStr = " is null";
			q = "select * from voevents where instrument = 'IRIS' and role = 'prediction' and \"startTime\" > '";
			q += timeStr + "'";
			q += " and " + ptgCol + " " + nullStr ;
			q += "  order by \"startTime\"";
			rs = s.executeQuery(q);
			if(rs.next())
			{
				System.out.println("Found nulls during run, aborting/switching to parallel mode");
				foundNulls = true;
			}
			rs.close();

		}		
		s.close();
		conn.close();		
	}
	
	private void doOneNewPointing(int key, int waveIndex, JIDLObject bridge) throws Exception
	{
		// An empty command from getCmdPtgNew still goes through the same execute and read-back
		// steps.
		String cmd = getCmdPtgNew(key, waveIndex);
		Date now = new Date();
		System.out.println("Running " + cmd + " at time " + now);
		try {
			bridge.executeString("destpath = ''");
			bridge.executeString(cmd);
		}
		catch(JIDLException e)
		{			
			// These two messages are accepted silently and destpath is still read; other IDL
			// errors end this event.
			if(e.getMessage().contains("WSHOW: Routine is not defined") || e.getMessage().contains("Program caused arithmetic error: Floating illegal operand"))
			{
				//this is sometimes ok depending on time diff between prediction and last AIA		
			}
			
			else
			{
				System.out.println("Unexpected IDL error: ");
				System.out.println(e.getMessage());
				return;			
			}
		}
		
		try 
		{		
			String destpath = "";
			Object obj = bridge.getIDLVariable("destpath");			
			destpath = ((JIDLString)obj).stringValue();			
			if(destpath != null && destpath.length() > 0)
			{
				String link = destpath.replace("/irisa/ops/", "https://iris.solarlab.example/health-safety/");
				link = link.replace("/data1/idl_output/", "https://iris.solarlab.example/health-safety/");				
				String update = "update voevents set pointing_" + WAVES_PRIORITY[waveIndex] + " = '" + link + "'";				
				update += " where \"eventKey\" = " + key;

				System.out.println(update);

				// Records the key for this wavelength before the update runs.
				doneKeysByWave.get(waveIndex).add(key);

				// Each update opens and closes its own connection.
				Connection conn = HCRConsts.connectHCR();
				Statement s  = conn.createStatement();
				s.executeUpdate(update);
				s.close();
				conn.close();
			}		
		}  catch (Exception x)
		{
			x.printStackTrace();
		}
		

	}

	/**
	 * Synchronized, so worker threads never use the obsMetaCache TreeMap at the same time. Returns
	 * "" when the key has no row, its start time does not parse, or its metadata is empty.
	 */
	public synchronized String getCmdPtgNew(int evKey, int waveind) throws Exception
	{
		// Returns at most one row because only the first result is read.
		String q = "select * from voevents where \"eventKey\" = " + evKey;
		
		Connection conn = HCRConsts.connectHCR();
		Statement s  = conn.createStatement();
		ResultSet rs = s.executeQuery(q);
		
		String cmd = "";

		if(rs.next())
		{
			double planx = rs.getDouble("xcen");
			double plany = rs.getDouble("ycen");

			String startTimeHcr = rs.getString("startTime");
			// Parsed to a long so it can key obsMetaCache.
			long obs = Long.parseLong(rs.getString("obsId"));
			
			FOVStruct fov = obsMetaCache.get(obs);
			if(fov == null)
			{
				String metadataUrl = METADATA_CALL_BASE + obs;				
				fov = getFovFromMetadata(metadataUrl);				
				obsMetaCache.put(obs, fov);				
			}

			try {
				String imgFolder = makePathsTime(startTimeHcr);				

				{

					String fitsFlag = WAVES_PRIORITY[waveind] + ".fits";
					// Without metadata no command is built and cmd stays empty.
					if(fov != null)
						cmd = makeCmdStringNew(startTimeHcr,  planx,  plany, fov.rasterfovx, fov.rasterfovy, fov.sjifovx, fov.sjifovy, rs.getDouble("roll_angle"), rs.getString("obsId"), fov.descstr, imgFolder, waveind, fitsFlag, HOURSBACK[waveind]);
				}
			}
			catch(ParseException pe)
			{
				System.out.println("parsing barf on " + startTimeHcr);
				pe.printStackTrace();
			}
		}
		
		rs.close();
		s.close();
		conn.close();

		return cmd;
	}
	
	
	public String makeCmdStringNew(String plandate, double planx, double plany, double rasterfovx, double rasterfovy, double sjifovx, double sjifovy,
			double rollAngle, String obsidstr, String descstr, String path, int waveind, String fitsFlag, int hoursBack) throws ParseException
			{	

		Date now = new Date();
		Date plan = hcrFormat.parse(plandate);
		// Example: plan 5.5 hours ago with hoursBack 2 gives extra 5, so 7 hours are passed.
		if ( plan.before(now))
		{
			long msDiff = now.getTime() - plan.getTime();
			long extra = msDiff / 3600000; //get how many hours past plan in ms, go that many hours further back
			hoursBack += extra;
		}

		//solar radius in arcsec, default used if the DB lookup fails
		double solarR = 960.0;
		try
		{
			// Takes the radius from the first pbzeror row dated after the plan time; the 960
			// default stays if there is no row or the query fails.
			String rQuery = "select * from pbzeror where date > '" + plandate + "' order by date limit 1";
			Connection conn = HCRConsts.connectHCR();
			Statement s  = conn.createStatement();
			ResultSet rs = s.executeQuery(rQuery);
			if(rs.next())
			{
				solarR = rs.getDouble("r");
				System.out.println("got radius " + solarR + " from DB");
			}
			rs.close();
			s.close();
			conn.close();
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage() + " in getting real solar r");
		}

		int rotate = 1;
		// Rotation is turned off only for targets east of -300 that lie outside the disk; for
		// example x -1000, y 0 with radius 960 gives 1000000 > 921600, so rotate is 0.
		if(planx < -300.0)
		{
			double rSq = planx * planx + plany * plany;
			if(rSq > solarR * solarR)
			{
				System.out.println("turning off rotation for off-east-limb case");
				rotate = 0;
			}
		}

				// The hour count is passed negated, and the IDL result is assigned to destpath,
				// which both callers read back after running the string.
				String cmdString =          "destpath = iris_planning_pointing_singlewave("  + prepIdlArg(plandate) 
											 + ", " + planx + ", " + plany
											 + ", " + rasterfovx + ", " + rasterfovy 
											 + ", " + sjifovx + ", " + sjifovy
											 + ", " + rollAngle
											 + ", " + prepIdlArg(obsidstr)
											 + ", " + prepIdlArg(descstr)
											 + ", " + prepIdlArg(path)
											 + ","  + waveind
											 + ", -" + hoursBack
											 + ", " + rotate
											 + ")";


		
		return cmdString;
			}
	

	//cleans superseded pointings window by window, far back in time
	public void bigLongClean()
	{
		// Works through 400 windows, each 13 days long and 5 days further back than the one
		// before; the last covers days 1991 to 2003, and the static bounds keep those values
		// afterwards.
		minBackClean = -4;
		maxBackClean = 8;
		for(int window = 0;  window < 2000; window += 5)
		{
			minBackClean = -4 + window;
			maxBackClean = 8 + window;
			
			try {
				cleanSupersededPointings(maxBackClean);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static, so bigLongClean's changes also affect later cleanups in the same process; a negative
	 * value means days in the future.
	 */
	public static int minBackClean = -4;
	public static int maxBackClean = 8;
	
	/**
	 * Gathers the file names linked by any pointing column of predictions starting within the
	 * window, then removes unlinked new-style images from each dated directory in it.
	 */
	public void cleanSupersededPointings(int maxBackCleanUse) throws SQLException
	{
		// The window can only grow, never shrink, across calls.
		maxBackClean = Math.max(maxBackCleanUse, maxBackClean);
				
		TreeSet<String> liveLastX = new TreeSet();
		
		
		Date cur = new Date();					
		Date hcrMin = new Date();
		// Two extra days of events are included so images for events near the window's far end
		// stay linked.
		hcrMin.setTime(hcrMin.getTime() - 86400000L * (maxBackClean+2));

		String q =" select pointing_cont, pointing_94, pointing_171,  pointing_193, pointing_304, pointing_1600, pointing_4500, pointing_blos from voevents where instrument = 'IRIS' and role = 'prediction'";
		
		q += " and \"startTime\" > '" + hcrFormat.format(hcrMin) + "'";
		Connection conn = HCRConsts.connectHCR();
		Statement s  = conn.createStatement();
		ResultSet rs = s.executeQuery(q);
		
		while(rs.next())
		{
			for(int i = 1; i <= WAVES_PRIORITY_CLEAN.length; i++)
			{
				String img = rs.getString(i);
				if(img != null)
				{
					int index = img.lastIndexOf("/");
					// Keeps only the part after the last slash, so matching against files is by
					// name alone.
					if(index > 0)
					{						
						liveLastX.add(img.substring(index + 1));
					}
				}
			}
		}
		rs.close();
		s.close();
		conn.close();
		
		for(int daysBack = minBackClean;  daysBack <= maxBackClean; daysBack++)
		{			
			Date dir = new Date();
			dir.setTime(cur.getTime() - 86400000L * daysBack);
			
			String path = imgBasepath + nestedDir.format(dir);
			purgeDirNotLinked(path, liveLastX);			
		}
	}
	
	private void purgeDirNotLinked(String path, TreeSet<String> liveLastX)
	{
		File dir = new File(path);
		if(! dir.exists())
			return;
		// Files whose names do not contain the new-style marker are never touched.
		File [] candidates = dir.listFiles(new NewStyleFilter());
		
		int countKept = 0;
		for(File c : candidates)
		{
			if(! liveLastX.contains(c.getName()))
			{
				System.out.println("would delete " + c.getAbsolutePath());
				// Any matching file whose name no event links to is deleted.
				c.delete();
			}
			else			
				countKept++;			
		}
		System.out.println("kept " + countKept + " for " + path);
		
	}
	
	/**
	 * Only prints one insert statement per WAVES_PRIORITY entry, seven in all; nothing is
	 * executed.
	 */
	public static void makeFieldUpdates()
	{
		for(String s : WAVES_PRIORITY)
		{
			String colname = "'pointing_" + s + "'";
			String q = "insert into field_descriptions VALUES (" + colname + ", 'voevents', " + colname + ", "  + colname + ", " + colname +");";
			System.out.println(q);
		}
	}
	
	public class NewStyleFilter implements FileFilter //new-style pointing image names
	{

		@Override
		public boolean accept(File file)
		{
			// Matches by substring anywhere in the file name, not only as a prefix.
			return file.getName().contains("IRIS_pointing_at");
		}
		
	}
}
