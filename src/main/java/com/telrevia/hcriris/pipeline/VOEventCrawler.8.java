package com.telrevia.hcriris.pipeline;

import com.telrevia.hcriris.FitsFilter;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

public class VOEventCrawler
{
	private static boolean TEMP_TEST = false;
    private static String					FINAL_SCRIPT;

    private static String NRT_SCRIPT; 
    public static String L2_REDO_DIR = "/sanhome/pipeuser/irislev2redos/";
    private static String NRT_REDO_DIR = "/sanhome/pipeuser/irislev2nrtredos/";
    private static String DCV_REDO_DIR = "/sanhome/pipeuser/irisDCVredos/";

    public static String CURDIRNAME = "/irisa/data/level122_pipeline/manual_redos/";

    public static DateFormat dirFormat = new SimpleDateFormat("yyyy'/'MM'/'dd'/'");

    private Connection conn;
    
	private BufferedWriter unifedAutoScriptWriter;


	public DateFormat startFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	
	
	public static final String[] ROUTINES_COMPILE = { "IRISSIM_XML2STRUCT__DEFINE", "IRISSIM_CONSTANTS__DEFINE", "iris_level1to2_driver2", "iris_hcr_time2coverage", "iris_logs2xml", 
													  "ssw_coverage_ingest", "IRIS_LEVEL1TO2", "IRIS_DATA__DEFINE", "IRIS_AUX__DEFINE", "IRIS_CAL__DEFINE", "iris_time2rast2www",
													  "irissim_instrument__define" };
	public static final String[] FUNCTIONS_COMPILE = { "IRISL12_MOSTCOMMONVALUE" };

	
    public static String getCompileSpiel()
	{
		String ans = "";
		return ans;
	}
	
	
    /**
     * fuvBackReprocMode drops the coverage and XML step and adds /keep_irm to the www step.
     * TEMP_TEST writes output under outparent and skips every post-driver step. STARTTIME and
     * ENDTIME stay literal placeholders here.
     */
    public String makeL2FinalBaseContents( boolean fuvBackReprocMode )
	{
		String baseContents = "iris_set_gse,/vc2\n\nset_plot,'z'\n";
		baseContents += "set_logenv,'IRIS_DATA','/irisa/data'\n";
		baseContents += "which,'irisl12_getkeywords'\nset_logenv,'iris_jsoc_time2fsn_ds','iris.lev1' ; override historical level0\n";
		baseContents += getCompileSpiel();
		
		// The "$" ends an IDL line, so the command continues on the next line.
		String driverStr = "iris_level1to2_driver2,'STARTTIME','ENDTIME',/noshell,/uncomp_delete,ds='iris.lev1', /l12l2_direct, /timeline, /use_shared, maxdeviation=800, $\n   /shift_wave,/shift_fid,/update_roll,/PIPELINE,REPROC={L1P5_VERSION:1.49,L2_VERSION:'L12-2015-06-24',L12L2_PIPELINE_VERSION:1.98}, /FORCE_REPROC\n";
		if( TEMP_TEST )
			driverStr = "iris_level1to2_driver2,'STARTTIME','ENDTIME',outparent='/irisa/temp_interp_data',/noshell,/uncomp_delete,ds='iris.lev1', /l12l2_direct, /timeline, /use_shared, maxdeviation=800, $\n   /shift_wave,/shift_fid,/update_roll,/PIPELINE,REPROC={L1P5_VERSION:1.49,L2_VERSION:'L12-2015-06-24',L12L2_PIPELINE_VERSION:1.98}, /FORCE_REPROC\n";
		baseContents += driverStr;
		if( !TEMP_TEST )
		{
			String keepPhilFlag = "";
			if( fuvBackReprocMode )
				keepPhilFlag = ",/keep_irm";
					baseContents += "; 30-jan-2015 - add $iris_colorize & iris_scale, inhibit mp4 (now done via iris_hcr_time2coverage via ffmpeg)\n";
					baseContents += "set_logenv,'iris_dustbust','1'\n";
					baseContents += "set_logenv,'iris_colorize','iris' ; use Sam Keller iris_lct wave->rgb \n";
					baseContents += "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; \"backwards\" index,data use Sam Keller scaling function\n";
					if( !fuvBackReprocMode )
						baseContents += "iris_hcr_time2coverage,'STARTTIME','ENDTIME',prelim=prelim\niris_logs2xml,xml\n";
		
					baseContents += "   iris_time2rast2www,'STARTTIME','ENDTIME'"+keepPhilFlag+"\n";
				}
        // "end" closes the IDL main-level program, so it must come last.
        baseContents += "end\n";
		return baseContents;
	}
    
    private void makeL2Redos( TreeSet<String> needL2, List<String> extraDunes ) throws IOException, SQLException
    {
		Map<String, String> estForFiles = new HashMap<>();
		System.out.println( "\nLevel2 to redo:\n" );
		
		PreparedStatement ps = conn.prepareStatement( "select iris_totframes from voevents where \"parentUrl\" ilike ? and iris_obsid = ?" );
		for( String l : needL2 )
		{
			// The obsid is the text after the last underscore, with slashes and underscores
			// stripped; for example "..._3620258102/" gives 3620258102. A non-numeric tail throws
			// NumberFormatException out of this method.
			String endObsid = l.substring( l.lastIndexOf("_"));
			endObsid = endObsid.replace( "/", "" ).replace( "_", "" );
			ps.setString( 1, "%"+l+"%" );
			ps.setLong( 2, Long.parseLong( endObsid ) );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				if( rs.getInt(1) > 0 )
				{
					// Estimate is 2.5 files per frame: 400 frames gives "1000.0_images". Rows with
					// zero frames add nothing, and when several rows match, the last positive one
					// wins.
					double numImages = 2.5 * rs.getInt(1);
					estForFiles.put( l, numImages+"_images" );
				}
			}
			if( !estForFiles.containsKey( l ) )
			{ //look for the same obs under level2_nrt
				String nrt = l.replace( "level2", "level2_nrt" );
				// Only the first parameter is rebound here, so the obsid bound as parameter 2
				// above still applies to the level2_nrt lookup.
				ps.setString( 1, "%"+nrt+"%" );
				rs = ps.executeQuery();
				while( rs.next() )
				{
					if( rs.getInt(1) > 0 )
					{
						double numImages = 2.5 * rs.getInt(1);
						estForFiles.put( l, numImages+"_images" );
					}
				}
				rs.close();
			}
		}
		ps.close();
		if( !needL2.isEmpty() )
		{
			System.out.println( "\n\n\n"+needL2.size()+" total to do; as data_ops on node1.example/node2.example/node3.example/node4.example/node5.example/node6.example/node7.example:\n" );
            System.out.println( "cd "+CURDIRNAME+"/" );
            System.out.println( "cp " + L2_REDO_DIR +"/*pro ." );
            System.out.println( "source $SSW/gen/setup/setup.ssw /quiet" ); 
            if( unifedAutoScriptWriter != null )
            {
            	unifedAutoScriptWriter.write( "cd "+CURDIRNAME+"/ \n" );
            	unifedAutoScriptWriter.write( "cp " + L2_REDO_DIR +"/*pro . \n" );
            }
			BufferedWriter write = new BufferedWriter( new FileWriter( FINAL_SCRIPT ) );
			System.out.println( "need L2 contents:" );
			boolean inFUVReprocRange = false;
			// A single observation whose directory name sorts before 20190601_000000 switches the
			// whole batch to the lean FUV mode. The plain string compare works because the names
			// start with fixed-width yyyyMMdd_HHmmss.
			for( String n: needL2 )
			{
				String[] parts = n.split( "/" );
				String obsshort = parts[parts.length - 1];
				if( obsshort.compareTo( "20190601_000000" ) < 0 )
					inFUVReprocRange = true;
			  
			}
			if( inFUVReprocRange )
			{
				System.out.println( "trying leaner redos skipping coverage for 2025 FUV background project" );
			}
            commonRedoMaker( needL2, null, write, L2_REDO_DIR, makeL2FinalBaseContents( inFUVReprocRange) , "redol2_", estForFiles, extraDunes, 10 );
        }
	  else
			System.out.println( "Level2 looks good" );
	}
    
  /**
   * The obsshorts are the last path components, the values that fill 'OBSSHORT'. The redo maker
   * runs even for an empty set and gets no writer.
   */
  private void makeDCVRedos(TreeSet<String> needDCVMade, boolean nrt) throws IOException
    {
      String baseContents = "iris_deconvolve_l2, 'OBSSHORT'";
      if(nrt)
        baseContents = "iris_deconvolve_l2_nrt, 'OBSSHORT'";
      baseContents = baseContents + "\nend\n";
      TreeSet<String> obsshorts = new TreeSet<>();
      if(!needDCVMade.isEmpty()) {
        System.out.println("\n\n\n" + needDCVMade.size() + " total to do; as data_ops on node1.example/node2.example/node3.example/node4.example/node5.example/node6.example/node7.example:\n");
        System.out.println("cd /irisa/data/level122_pipeline/manual_redos/deconvolve/");
        System.out.println("cp " + DCV_REDO_DIR + "/*pro .");
        System.out.println("source $SSW/gen/setup/setup.ssw /quiet");
        for( String fullPath: needDCVMade )
        {
          File dir = new File(fullPath);
          obsshorts.add(dir.getName());
        }
      }
      commonRedoMaker( needDCVMade, obsshorts, null, DCV_REDO_DIR, baseContents, "redo_dcv_", null, null, 10 );
    }

    /**
     * The NRT script file is created, or truncated, even when nothing needs redoing.
     */
    private void makeNRTRedos( TreeSet<String> needNRT ) throws IOException
    {
		if( !needNRT.isEmpty() )
		{
			System.out.println( "\n\n\n"+needNRT.size()+" total to do; as data_ops on node1.example/node2.example/node3.example/node4.example/node5.example/node6.example/node7.example:\n" );
            System.out.println( "cd /irisa/data/level122_pipeline_nrt/manual_redos/" );
            System.out.println( "cp " + NRT_REDO_DIR +"/*pro ." );
            System.out.println( "source $SSW/gen/setup/setup.ssw /quiet" );
			
			if( unifedAutoScriptWriter != null )
			{
				unifedAutoScriptWriter.write( "cd /irisa/data/level122_pipeline_nrt/manual_redos/\n" );
				unifedAutoScriptWriter.write( "cp " + NRT_REDO_DIR +"/*pro . \n" );
			
				unifedAutoScriptWriter.write( "source $SSW/gen/setup/setup.ssw /quiet \n" );
			}
        }
	  else
			System.out.println( "Level2NRT looks good" );
		BufferedWriter write = new BufferedWriter( new FileWriter( NRT_SCRIPT ) );
		commonRedoMaker( needNRT, null, write, NRT_REDO_DIR, makeNRTBaseContents(), "redol2_nrt_", null, null, 10 );
	}
	

	/**
	 * Looks up the newest prediction starting before d plus 30 s. It returns that start minus 30 s
	 * only when its obsNum equals obsLong; otherwise, or on any parse error, it returns null. For
	 * example, d 12:00:00 and a plan at 12:00:10 give 11:59:40.
	 */
	private Date getStartFromPlannedEvent( Date d, long obsLong )
	{
		try
		{
			Date qDate = new Date();
			qDate.setTime( d.getTime() + 30000 );
			String q = "select * from voevents where instrument = 'IRIS' and role = 'prediction' and \"startTime\" < '" + HCRConsts.timeFormatDB.format( qDate ) + "' order by \"startTime\" desc limit 1";
			ResultSet rs = conn.createStatement().executeQuery( q );
			if( rs.next() )
			{
				String planDbStart = rs.getString( "startTime" );
				long dbObsid = 0;
				try
				{
					dbObsid = Long.parseLong( rs.getString( "obsNum" ) );
					if( dbObsid == obsLong )
					{
						Date retVal = HCRConsts.timeFormatDB.parse( planDbStart );
						retVal.setTime( retVal.getTime() - 30000 );
						return retVal;
					}
				} catch( Exception e )
				{
					rs.close();
					return null;
				}
			}
			rs.close();
		} catch( SQLException e )
		{
			System.err.println( "error getting planned start for " + d + ", " + obsLong );
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * 86,400,000 ms.
	 */
	private static final long	MILLIS_DAY					= 1000l * 60l * 60l * 24l;

	/**
	 * Five days: 432,000,000 ms.
	 */
	public static final long	VOEVENT_NEW_THRESHOLD		= 1000l * 60l * 60l * 24l * 5l;

	
	/**
	 * Reading stops once both the <Date> line and an id=" attribute are found. Each must sit whole
	 * on one line. Returns null if either is missing or the date does not parse. dbDate stays null
	 * when the ivorn has no database row. Each call opens and closes its own connection.
	 */
	public static PipelineObs makeStructOldVoeOnly( File vof ) throws IOException, SQLException, ParseException
    {
		BufferedReader read = new BufferedReader( new FileReader( vof ) );
		String line;
		String flag1 = "<Date>";
		String flag2 = "</Date>";
		String idFlag = "id=\"";
		
		String ourDate = null;
		String ourIvorn = null;
		int idStart;
		do
		{
			line = read.readLine();
			if( line != null )
			{
				line = line.trim();
				if( line.contains( flag1 ) && line.contains( flag2 ) )
					ourDate = line.replace( flag1, "" ).replace( flag2, "" );
				if( line.contains( idFlag ) )
				{
					idStart = line.indexOf( idFlag ) + idFlag.length();
					String part = line.substring( idStart );
					// The id=" line must also hold the closing quote, or substring throws.
					ourIvorn = part.substring( 0, part.indexOf( "\"" ) );
				}
			}
		}while( line != null && (ourDate == null || ourIvorn == null) );
		read.close();
		if( ourDate == null || ourIvorn == null )
		{
			return null;
		}
		PipelineObs bs = new PipelineObs();
		bs.voeDiskTimestamp = new Date();
		bs.voeDiskTimestamp.setTime( vof.lastModified() );
		try
		{
			bs.fileDateInDbFormat = HCRConsts.timeFormatDB.format( HCRConsts.timeFormatVOeventUtilAndMartinLog.parse( ourDate ) );
		}catch( ParseException pe )
		{
			return null;
		}
		bs.ivorn = ourIvorn;
		bs.voevent = vof;
		Connection temp = HCRConsts.connectHCR();
		PreparedStatement getDate = temp.prepareStatement( "select date, \"parentUrl\" from voevents where \"eventId\" = ?" );
		getDate.setString( 1, bs.ivorn );
		ResultSet rs = getDate.executeQuery();
		if( rs.next() )
		{
			bs.dbDate = rs.getString( 1 );
			bs.dbParentUrl = rs.getString( 2 );
		}
		rs.close();
		getDate.close();
		
		temp.close();
		return bs;
	}
	
	private static String	DESTDIR	= "/Users/pipeuser/IrisEventsRelease/Regular/";
	
	/**
	 * The last 7 days of level2_nrt are always scanned, up to and including today, with
	 * recentlyMadeOnly forced true. Only the level2 scan uses startTime, endTime and the caller's
	 * flag.
	 */
	public void doCronModeIngestNew( Date startTime, Date endTime, boolean recentlyMadeOnly )throws IOException, SQLException, ParseException, InterruptedException
    {
        List<File> found = new ArrayList<File>();
        Date nrtDate = new Date();
        nrtDate.setTime(nrtDate.getTime()-1000L*60L*60L*24L*7L);
        Date now = new Date();
        System.out.println(now);
        while(! nrtDate.after(now)) {
          found.addAll(getVoevents("/irisa/data/level2_nrt/", nrtDate, true));
          nrtDate.setTime(nrtDate.getTime()+86400000L);
        }
		Date curDate = startTime;
		if( curDate == null )
			curDate = startFormat.parse( "20130714_120000" );
		if(endTime == null) {
		endTime = new Date();
		}
		int count = 0;
		while( curDate.before( endTime ) )
		{
			found.addAll(getVoevents("/irisa/data/level2/", curDate, recentlyMadeOnly));
			// This advances the caller's startTime Date object in place.
			curDate.setTime( curDate.getTime() + MILLIS_DAY );
			if( ++count % 30 == 0 )
				System.out.println( "have finished " + count + " days" );
          }
		System.out.println("found "+found.size()+" total in the l2 directory");
		checkAndIngestVOE(found);
	}

	private void checkAndIngestVOE(List<File> found) throws IOException, SQLException, ParseException, InterruptedException 
    {
		int numAlreadyIn = 0;
		int numIngested = 0;
		int countPrint = 0;
		System.out.println("\n\nNow running ingest scan...");
		for( File f : found )
		{
			try
			{
				if( countPrint % 50 == 0 )
					System.out.println( "on file number " + countPrint + ":" + f.getAbsolutePath() + " at " + new Date() );
				countPrint++;
				PipelineObs bs = makeStructOldVoeOnly( f );
				if( bs == null )
					continue;
				
				if( bs.dbDate == null )
				{
					System.out.println( "found one that has never been ingested in any form: " + bs.ivorn );
					String cmd = "cp " + f.getAbsolutePath() + " " + DESTDIR;
					System.out.println( cmd );
					Runtime.getRuntime().exec( new String[]{ "cp", f.getAbsolutePath(), DESTDIR } ).waitFor();
					numIngested++;
				} else if( bs.dbDate.compareTo( bs.fileDateInDbFormat ) < 0 )
				{
					System.out.println( "found one newer not ingested yet: " + bs.ivorn );
					Runtime.getRuntime().exec( new String[]{ "cp", f.getAbsolutePath(), DESTDIR } ).waitFor();
					
					numIngested++;
				} else
				{
					numAlreadyIn++;
				}
				// A path without "www" throws here, after the counters above were already updated.
				// The exception is caught below and the file is skipped.
				String folderpath = f.getAbsolutePath().substring(0, f.getAbsolutePath().indexOf("www"));
                File fitsDir = new File(folderpath);
                fitsDir.listFiles(new FitsFilter());
                new Random();
                } catch (Exception e) {
					System.err.println( "some error on " + f.getAbsolutePath() );
					e.printStackTrace();
				}
            
        }
		System.out.println( "Going to ingest " + numIngested + " and pass on " + numAlreadyIn );
		// The ingest runs on whatever is in DESTDIR. The VOE files there are deleted afterwards
		// even when the ingest threw.
		try
		{
			com.telrevia.test.VOEventToKB.main( new String[]{ DESTDIR } );
		} catch( Exception e )
		{
			e.printStackTrace();
		}
		
		File f = new File( DESTDIR );
		File[] ingested = f.listFiles( new VOEIrisFilter() );
		if( ingested != null )
		{
			for( File file : ingested )
			{
				file.delete();
			}
		}
	}




	/**
	 * Builds one CopyStruct per observation directory under base2/yyyy/MM/dd/. info, martinLog and
	 * voe stay null when nothing matches. When several files match, the first one listed is kept,
	 * and listing order is not defined.
	 */
	private static Map<String, CopyStruct> getCopyStuff( String base2, Date time )
	{
		HashMap<String, CopyStruct> retval = new HashMap<String, CopyStruct>();
		String path1 = base2 + dirFormat.format( time );
		File f1 = new File( path1 );
		if( !f1.exists() )
			return retval;
		String[] obsdirNames = f1.list();
		if( obsdirNames == null )
			return retval;
		
		for( String obsdirName : obsdirNames )
		{
			CopyStruct cs = new CopyStruct();
			cs.yymmdd = dirFormat.format( time );
			cs.localName = obsdirName;

			File obsdir = new File( path1 + File.separator + obsdirName );
			File[] infos = obsdir.listFiles( new PipelineInfoFilter() );
			if( infos != null && infos.length > 0 )
			{
				cs.info = infos[0];
			} 
			File[] logs = obsdir.listFiles( new MartinLogFilter() );
			if( logs != null && logs.length > 0 )
			{
				cs.martinLog = logs[0];
			}
			
			String www = path1 + File.separator + obsdirName + "/www/";
			File wwwf = new File( www );
			File[] voes = wwwf.listFiles( new VOEIrisFilter() );
			if( voes != null && voes.length > 0 )
			{
				cs.voe = voes[0];
			}
			retval.put( obsdirName, cs );
		}

		return retval;
	}
	
	/**
	 * Results are keyed by directory name, and rows come newest first. When two rows share a name,
	 * the older row overwrites the newer one. It creates the archive directory for every row as a
	 * side effect.
	 */
	private static Map<String, CopyStruct> getCopyStuffDBbackfill() throws SQLException, ParseException
	{
		Connection closeme = HCRConsts.connectHCR();
		Statement hcr = closeme.createStatement();
		HashMap<String, CopyStruct> retval = new HashMap<String, CopyStruct>();
		String query = "select *  from voevents where iris_datalinked = true and iris_prep_version != '1.42' and \"startTime\" > '2015-03-29' order by date desc;";
		ResultSet rs = hcr.executeQuery( query );
		while( rs.next() )
		{
			CopyStruct cs = new CopyStruct();
			String fullPath = pUrlToBasePathIRIS( rs.getString( "parentUrl" ) );
			File obsdir = new File( fullPath );
			cs.localName = obsdir.getName();
			
			String destPath = fullPath.replace( "level2", "level2_compressed_archive030414" );
			File dest = new File( destPath );
			dest.mkdirs();
			
			fullPath.replace( "level2", "level2_compressed" );
			
			File[] infos = obsdir.listFiles( new PipelineInfoFilter() );
			if( infos != null && infos.length > 0 )
			{
				cs.info = infos[0];
			} 
			File[] logs = obsdir.listFiles( new MartinLogFilter() );
			if( logs != null && logs.length > 0 )
			{
				cs.martinLog = logs[0];
			}
			
			String www = fullPath + "/www/";
			File wwwf = new File( www );
			File[] voes = wwwf.listFiles( new VOEIrisFilter() );
			if( voes != null && voes.length > 0 )
			{
				cs.voe = voes[0];
			}
			cs.yymmdd = HCRConsts.pathFormatDay.format( HCRConsts.timeFormatDB.parse( rs.getString( "startTime" ) ) );
			retval.put( cs.localName, cs );
		}
		hcr.close();
		closeme.close();

		return retval;
	}
	

	/**
	 * Collects every matching log from every observation directory of that day. A missing day
	 * directory gives an empty list.
	 */
	private static List<File> getMartinLogs( String base2, Date time )
	{
		List<File> retval = new ArrayList<File>();
		String path1 = base2 + dirFormat.format( time );
		File f1 = new File( path1 );
		if( !f1.exists() )
			return retval;
		
		File[] obsdirs = f1. listFiles();
		if( obsdirs == null )
			return retval;
		
		for( File obsdir : obsdirs )
		{
			File[] logs = obsdir.listFiles( new MartinLogFilter() );
			if( logs != null )
			{
				for( File l : logs )
					retval.add( l );
			}
		}

		return retval;
	}
}
