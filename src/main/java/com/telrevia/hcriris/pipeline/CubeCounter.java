/*
 * Decides which IRIS observations (obsshorts) and SDO cutout jobs (jobids) need AIA cutouts, Level
 * 2 processing, cubes or movies. It reads the HCR database tables and cutout directories on disk,
 * then writes dated list files, and when run as data_ops it touches request files in the obspool
 * directories. In the checkL2 path, goMain runs getObsshortsMissingCutouts, checkAllTimestamps,
 * checkForL2Fits and detailAllLevelCheck first; these fill the shared sets obsshortsReadyCubes,
 * jobidsReadyL2, jobidsNeedingWork and obsshortsAIAMovieRedos, and writeOutObspoolLists then reads
 * them. Most queries go through the one Statement hcr opened in the constructor. The many one-off
 * methods mostly print shell commands or write scripts to run later by hand, and killBadJobIDs
 * also clears database rows as soon as it runs.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
import com.telrevia.harp.JSOCJSONQuery;
import com.telrevia.harp.SHARPConsts;
import com.telrevia.hcriris.MovFilter;
import com.telrevia.hcriris.TapSdoVOE;
import com.telrevia.heliokb.util.migrate.SSWRequestStruct;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * code for doing automated system-level handling for reporting cube needs and obspool lists
 * 
 * also hosts a bunch of one-off code
 * 
 */
public class CubeCounter
{

    /**
     * Parsed with irisObsdirFormat in goMain as a floor on the old-data threshold, so new cutouts
     * are never requested for observations that stopped before this moment.
     */
    public static final String KNOWN_GOOD_DATE = "20260119_000000";
    
    /**
     * Holds the same path as CUBEPOOL; the code below builds its cube-pool paths from CUBEPOOL.
     */
    public static final String CURRENT_AIACUBEPOOL = "/sanhome/data_ops/obspool_aiap6_justcubes/";
    /**
     * Root of the movie pool. The trailing slash matters because paths are built by appending
     * "finished/" or "requested/" directly, and killBadCubes clears obsshort entries from each of
     * its state directories.
     */
    public static final String MOVIEPOOL = "/sanhome/data_ops/obspool_aiap6_cubemovies/";
    /**
     * Pool where an obsshort file under requested/ asks for a cutout jobid to be made. goMain
     * touches files here, and killBadJobIDs and killBadCubes remove finished markers and logs.
     */
    public static final String MAKE_JOBIDS_POOL = "/sanhome/data_ops/obspool_makejobids/";
    /**
     * SSW client data root on the ariel volume; the cutout checks below spell out the same base
     * path literally.
     */
    public static final String MOVIEBASE = "/ariel/triton2/ssw/ssw_client/data/";

    //TODO get rid of these for good files
    public static String READY_FOR_CUBES = "/sanhome/data_ops/CubeStats/ReadyForMartinCubeList.txt";
    public static String READY_FOR_L2CUTOUT = "/sanhome/data_ops/CubeStats/ReadyForAIAL2Cutout.txt";
    /**
     * Read with the same date-tag substitution as above; writeOutObspoolLists writes
     * jobidsNeedingWork here, one per line.
     */
    public static final String NEED_L1CUTOUT_REDONE="/sanhome/data_ops/CubeStats/NeedAIAL1CutoutRedone.txt";
    /**
     * The ".txt" is replaced by "_" plus the date tag with no extension, and the result is
     * chmodded so it can run as a script of mv commands.
     */
    public static final String QUEUE_L1CUTOUT_REDOS="/sanhome/data_ops/CubeStats/StageL1CutoutRedoes.txt";
    /**
     * Like the queue file, gets the date tag with no extension; it receives the movie-redo
     * obsshorts that are not held back as too recently ingested.
     */
    public static final String MOVIE_REDO_BASE="/sanhome/data_ops/CubeStats/RunWWWAIAMovies.txt";
    public static final String NEED_L1CUTOUT_DONE="/sanhome/data_ops/CubeStats/NeedAIAL1CutoutDone.txt";

    /**
     * The full nine-wavelength set. getAIAWaves returns this very array outside its special
     * window, and the count 9 is what rewriteJobIdsForFewerAIAWaves and the cube-count queries
     * treat as complete.
     */
    public String []AIAWAVES = new String []{"94","131","171","193","211","304","335","1600","1700"};

    /**
     * Pool where a jobid file under requested/ queues Level 2 processing of a cutout.
     * writeOutObspoolLists touches jobids here, and killBadJobIDs removes them from the four state
     * directories.
     */
    public static final String L1L2OBSPOOL =  "/sanhome/data_ops/obspool_1p522/";
    /**
     * Cube pool, addressed by obsshort. writeOutObspoolLists enqueues here under the
     * MAX_AIA_CUBES_PENDING cap, and detailAllLevelCheck skips obs found in its current/
     * directory.
     */
    public static final String CUBEPOOL =  "/sanhome/data_ops/obspool_aiap6_justcubes/";

    
    /**
     * Filled by detailAllLevelCheck when every cube exists but a movie is missing, is stale, or is
     * linked more than once. writeOutObspoolLists reads it afterwards, and the TreeSet keeps
     * entries unique and date-sorted.
     */
    private TreeSet<String> obsshortsAIAMovieRedos = new TreeSet<String>();

    /**
     * Used by killBadCubes as the script path in place of the opsuser path when the USER variable
     * equals data_ops, ignoring case.
     */
    public static final String RESET_SCRIPT_DATAOPS = "/sanhome/data_ops/ResetIrisShiftaiaCubesScript";

    /**
     * Written by prepPartialCalRedos with one obsshort per line and meant to be fed back into
     * killBadCubesFromFile.
     */
    public static final String OBSSHORTS_PARTIAL_CUBES = "/sanhome/data_ops/CubeStats/PartialCalRedos.txt";
    public static final String OBSSHORTS_WRONG_NRT = "/sanhome/data_ops/CubeStats/March28PreRoll.txt";
    public static final String OBSSHORTS_BAD_CUTOUT_RESET_TEST = "/sanhome/data_ops/CubeStats/BadCubesDeletingL1List.txt";
    public static final String OBSSHORTS_RESET_TEXFILE = "/Users/opsuser/workspace/IRIS_RPTSVNDoc/ResetList100523.txt";
    /**
     * One obsshort per line; read by rewriteJobIdsForFewerAIAWaves, which trims each line.
     */
    public static final String OBSSHORTS_CONVERT_JOBIDS_FEWERWAVES="/sanhome/opsuser/ATA3AnomalyNov2021.txt";

    /**
     * Cap on outstanding cube requests. writeOutObspoolLists subtracts the count already
     * requested, so with 30 pending only 5 new touches happen; with 40 pending the budget is -5
     * and nothing new is touched.
     */
    public static final int MAX_AIA_CUBES_PENDING = 35;
    
    /**
     * Dispatches on the first argument: "checkL2" runs the full check and list writing,
     * "checkSOTSP" queues SP jobs, and anything else, including no argument, runs
     * killBadJobIDs(true), which changes database rows and writes deletion scripts. Every
     * exception is only printed.
     */
    public static void main(String[] args)
    {
        // Runs before the constructor and before the branches, several of which format or parse
        // dates with HCRConsts formats.
        HCRConsts.initDateFormats();
        try
        {
            CubeCounter cc = new CubeCounter();
            if (args.length>0 && args[0].equalsIgnoreCase("checkL2"))
            {
                // The flag must be set before goMain, because goMain and checkAllTimestamps read
                // it to choose between L1 and L2 checks.
                cc.setCheckL2(true);
                cc.goMain();
            }
            else if (args.length>0 && args[0].equalsIgnoreCase("checkSOTSP"))
            {
                cc.goSOTSP();
            }
            else
            {
                cc.killBadJobIDs(true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * prints mv commands to requeue wwwaia movies for obs whose movies are not done
     * @throws SQLException
     */
    private void requeueMoviesOnly() throws SQLException
    {
        // Takes linked obs with no movie-done time whose obsid is below 4200000000 or inside one
        // of the two listed obsid ranges, and leaves out obs in the ignore and unsolved-crash
        // tables.
        String query = "select iris_obsshort, martinaia_compsize_mb from voevents where iris_datalinked = true and "
                 + " ( iris_obsid < 4200000000 or "
                 + " ( iris_obsid >= 4204700126 and iris_obsid <= 4204700143 ) or "
                 + " ( iris_obsid >= 4204700235 and iris_obsid <= 4204700243 ))  " 
                 + " and   martinaia_wwwaiadone is null and iris_obsshort not  in ( select * from iris_aia_ignorecube_quality) and iris_obsshort not in (select * from iris_aia_unsolvedcrash ) order by iris_obsshort;";
      
        ResultSet rs = hcr.executeQuery(query);
        while (rs.next())
        {
            int compsize =rs.getInt(2);
            // getInt gives 0 for SQL NULL, so obs with no compressed size, as well as size 0, get
            // no mv command.
            if (compsize > 0)
            {
                String obsshort = rs.getString(1);
                // The command is only printed. Moving the finished marker back to requested/ lets
                // the movie pool pick the obs up again.
                String cmd = "mv "+MOVIEPOOL+"/finished/"+obsshort+" "+
                        MOVIEPOOL+"/requested/";
                System.out.println(cmd);
            }
        }
        rs.close();
    }

    /**
     * Re-taps the SDO VOE of each obs whose cutout jobid falls in the jobid range and finished
     * Level 2 before the cutoff date, then deletes that cutout row so the cutout is tracked
     * afresh.
     */
    private void tapEventsRerun1p522() throws SQLException, IOException
    {
        // The jobid bounds compare as strings; a full jobid such as
        // ssw_service_220510_081117_24800 sorts between the two date prefixes because
        // ssw_service_YYMMDD sorts by date.
        String q = "select * from iris_aia_cutouts where sdo_ssw_jobid > 'ssw_service_220502' and sdo_ssw_jobid < 'ssw_service_220602' and irisaia_cutout_level2_doneat < '2022-06-01' ";
        ResultSet rs = hcr.executeQuery(q);
        List<String> jobids = new ArrayList<>();
        
        while (rs.next())
        {
            System.out.println("would reset "+rs.getString("sdo_ssw_jobid"));
            jobids.add(rs.getString("sdo_ssw_jobid"));
        }
        rs.close();
        
        // Both statements are prepared once and reused for every jobid in the loop.
        PreparedStatement ps = HCRConsts.connectHCR().prepareStatement("select iris_obsshort from voevents where sdo_ssw_jobid = ?");
        PreparedStatement ps2 = HCRConsts.connectHCR().prepareStatement("delete from iris_aia_cutouts where sdo_ssw_jobid = ?");
        
        for (String job:jobids)
        {
            ps.setString(1, job);
            rs = ps.executeQuery();
            // A jobid with no voevent row or a null obsshort keeps its cutout row, because the
            // delete only follows a re-tap.
            if (rs.next())
            {
                String obsshort =rs.getString(1);
                if (obsshort != null)
                {
                    TapSdoVOE.main( new String [] {obsshort});
                    ps2.setString(1, job);
                    ps2.execute();
                }
            }
        }
    }
    
    /**
     * Only prints jobids to add to the bad-jobid list by hand; the database is not changed.
     */
    public void generateResetListMarch18() throws SQLException
    {
        //jobids in the range that are known to be good
        String goodOnes = "ssw_service_220318_081117_24800  ssw_service_220318_081119_24831  ssw_service_220318_081132_25130  ssw_service_220318_081134_25455"
                + "  ssw_service_220318_081138_26022  ssw_service_220318_081155_26154  ssw_service_220318_081210_26426  ssw_service_220318_164108_31741";
        String firstObs = "20220312_013543_4204700139";
        String lastObs = "20220312_194810_4204700135";
        // Range on obsshort strings works because obsshorts begin with yyyyMMdd_HHmmss and so sort
        // by time.
        String query = "select sdo_ssw_jobid from voevents where iris_obsshort >= '"+firstObs+"' and iris_obsshort <= '"+lastObs+"';";
        ResultSet rs = hcr.executeQuery(query);
        List<String>toKill = new ArrayList<>();
        while (rs.next())
        {
            String jobid = rs.getString(1);
            if (jobid == null) continue;
            if (goodOnes.contains(jobid))
            {
                System.out.println("found "+jobid+" in the good list");
                continue;
            }
            
            // Jobids later than the cutoff are kept; for example ssw_service_220318_164108_31741
            // is greater than ssw_service_220318_160000 and passes.
            if (jobid.compareTo("ssw_service_220318_160000") > 0)
            {
                System.out.println("passing "+jobid+" as it is new enough");
                continue;
            }
            
            toKill.add(jobid);
        }
        rs.close();
        
        System.out.println("put on bad jobid list: ");
        for (String s:toKill)
        {
            System.out.println(s);
        }
    }

    /**
     * Compares two AIA correlation stat files keyed by obsshort plus a field. Lines that match
     * exactly count as matched, while differing lines mark the obs for a cube reset unless both
     * give solar x,y within 0.035 of each other. Obs whose cube log date is later than the manual
     * cutoff are dropped, and the rest go to killBadCubes, which only writes a script.
     */
    public void resetCubesDiffCorrelations(String file1,String file2) throws IOException, SQLException
    {
        // Compared as a string against the database date text, so the database value must start
        // with year-month-day in the same layout for the ordering to hold.
        String maxCubeResetTime = "2024-04-08";
        
        HashMap<String, String> corrOne = readAIACorrStatsFile(file1);
        HashMap<String, String> corrTwo = readAIACorrStatsFile(file2);

        
        TreeSet<String>onlyInOneSet = new TreeSet<>();
        HashSet<String>obsshortsReset = new HashSet<>();
        
        TreeSet<String>matchedObsshorts = new TreeSet<>();
        for (String key:corrOne.keySet())
        {
            if (corrTwo.containsKey(key))
            {
                if (corrOne.get(key).equals(corrTwo.get(key)))
                {
                    //got exact match
                    String[] parts = GenUtil.whitespaceSplit(key);
                    // The obsshort is the first whitespace-separated token of the combined key.
                    String obsshort = parts[0].trim();
                    matchedObsshorts.add(obsshort);
                }
                else
                {
                    System.out.println("did not get exact match for "+key);
                    String[] parts = GenUtil.whitespaceSplit(key);
                    String obsshort = parts[0].trim();
                    String corrLineOne = corrOne.get(key);
                    String corrLineTwo = corrTwo.get(key);
                    
                    System.out.println(corrLineOne);
                    System.out.println(corrLineTwo);

                    //solar x,y positions within the threshold do not need a redo
                    boolean goodSmallThresh = false;
                    // Example: x1=100.010, x2=100.040 and y1=-50.000, y2=-50.020 differ by 0.030
                    // and 0.020, both within 0.035, so the obs is not reset.
                    double thresh = 0.035; 
                    if (corrLineOne.contains("(solar x,y)") && corrLineTwo.contains("(solar x,y)"))
                    {
                        String [] partsOne= GenUtil.whitespaceSplit(corrLineOne);   
                        String [] partsTwo= GenUtil.whitespaceSplit(corrLineTwo);   
                        try
                        {
                            // The last two tokens of each line are taken as x and y; a non-numeric
                            // token throws, goodSmallThresh stays false, and the obs is reset.
                            double x1 = Double.parseDouble(partsOne [partsOne.length-2]);
                            double y1 = Double.parseDouble(partsOne [partsOne.length-1]);
                            
                            double x2 = Double.parseDouble(partsTwo [partsTwo.length-2]);
                            double y2 = Double.parseDouble(partsTwo [partsTwo.length-1]);
                            
                            if ( ( Math.abs(x1-x2) <= thresh ) && ( Math.abs(y1-y2) <= thresh ))
                            {
                                System.out.println(obsshort+" is close enough not to redo");
                                goodSmallThresh = true;
                            }
                        }
                        catch (NumberFormatException nfe)
                        {
                            //skip the compare, previous line output was presented
                        }
                    }
                    
                    if (!goodSmallThresh)
                    {
                        obsshortsReset.add(obsshort);
                    }
                }
            }
            else
            {
                // Keys found in only one file are reported but never reset.
                onlyInOneSet.add(key);
            }
        }
        
        for (String key:corrTwo.keySet())
        {
            if (! corrOne.containsKey(key) )
            {
                onlyInOneSet.add(key);
            }
        }
        
        System.out.println("all only in one AIAcorr file: (total of "+onlyInOneSet.size()+")");
        for (String key: onlyInOneSet)
        {
            System.out.println(key);
        }
        
        System.out.println("\n\nTotal number obsshorts with exact match: "+matchedObsshorts.size());
        System.out.println("They are:\n ");
        for(String mo: matchedObsshorts)
        {
            System.out.println(mo);
        }
        
        System.out.println("could reset "+obsshortsReset.size()+" cubes ");
        if (maxCubeResetTime != null)
        {
            // Obs whose cube log date is later than the cutoff are taken out of the reset set on
            // the assumption that they were already rerun.
            List<String> obsshortsSkipNewCubes = new ArrayList<>();
            Connection conn = HCRConsts.connectHCR();
            PreparedStatement ps = conn.prepareStatement("select martinaia_logdate from voevents where iris_obsshort = ? ");
            for (String o:obsshortsReset)
            {
                ps.setString(1,o);
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                {
                    String dbCubeTime = rs.getString(1);
                    if (dbCubeTime != null)
                    {
                        // String comparison: "2024-05-01 10:00:00" is greater than "2024-04-08"
                        // and is skipped, and so is any time on 2024-04-08 itself, because the
                        // longer string with the same prefix compares greater.
                        if (dbCubeTime.compareTo(maxCubeResetTime) > 0)
                        {
                            obsshortsSkipNewCubes.add(o);
                        }
                    }
                }
            }
            
            System.out.println("skipping "+obsshortsSkipNewCubes.size()+" for having too-new cubes (already reset/rerun?) (REMEMBER THIS IS MANUAL THRESHOLD)");

            
            obsshortsReset.removeAll(obsshortsSkipNewCubes);
        }
        System.out.println("would reset cubes for: ");
        for (String o:obsshortsReset)
        {
            System.out.println(o);
        }
        
        List<String>forInterface = new ArrayList<>();
        forInterface.addAll(obsshortsReset);
        // Copies the set into a list because killBadCubes takes a List; nothing is deleted until
        // the written script is run.
        killBadCubes(forInterface);
    }
    
    /**
     * Splits each line on "---" and keeps only lines with exactly five fields, keying field 0
     * joined with field 3 to field 4. For example "A---b---c---D---E" maps "AD" to "E". A later
     * line with the same key replaces the earlier one, and String.split drops trailing empty
     * fields, so a line ending in "---" is ignored.
     */
    private HashMap<String,String> readAIACorrStatsFile(String file) throws IOException
    {
        BufferedReader read = new BufferedReader(new FileReader(file));
        HashMap<String, String> retval = new HashMap<>();
        while (true)
        {
            String line = read.readLine();
            if (line == null) break;
            String parts[] = line.split("---");
            if (parts.length == 5)
            {
                String key= parts[0]+parts[3];
                retval.put(key,parts[4]);
            }
        }
        read.close();
        return retval;
    }
    
    /**
     * Queues IRIS obs that overlap a SOT-SP observation that already has a compressed cube, that
     * lack their own SP cube, and that started inside the look-back window. Each is touched under
     * the SP pool's requested/ unless it is already somewhere in that pool.
     */
    private void goSOTSP() throws SQLException
    {
        Date earliestStart = new Date();
        earliestStart.setTime(earliestStart.getTime() - 10540800000L);  //122 days earlier
        // Together the two rewinds start the window 3407 days before now.
        earliestStart.setTime(earliestStart.getTime() - 283824000000L); //rewind a further 3285 days
        
        List<String>cmds = new ArrayList<>();
        TreeSet<String>ignoreInPool=ObspoolMaker.getInObspoolAlready(OBSPOOL_BASE);
        String query = "select iris_obsshort from voevents where "+
 
        "\"eventKey\" in (select eventkey_1 from overlap_obs where instrument_1 = 'IRIS' "+
        "and instrument_2 = 'SOTSP' and eventkey_2 in (select \"eventKey\" from voevents where philsp_compurl is not null)) "+
        "and (martinsp_compurl is null ) and (  \"startTime\" > '"+HCRConsts.timeFormatDB.format(earliestStart)+"')"
;    
        System.out.println(query);
        ResultSet rs = hcr.executeQuery(query);
        while (rs.next())
        {
            String job = rs.getString(1);
            if (job == null) continue;
            // Obs already present in any state of the SP pool are left alone so they are not
            // queued twice.
            if (ignoreInPool.contains(job)) continue;

            cmds.add("touch /sanhome/data_ops/obspool_martinsp/requested/"+job);
        }
        rs.close();
        
        System.out.println("going to enqueue "+cmds.size());
        for (String c: cmds)
        {
            try
            {
                // Runtime.exec runs touch directly without a shell and returns without waiting. A
                // failing command is printed, and the loop goes on with the rest.
                Runtime.getRuntime().exec(c);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Pulls obsshorts out of wrapper log names listed in a text file and writes mv commands that
     * move their movie-pool markers from finished/ back to requested/, into a script that is
     * chmodded and printed for a manual run.
     */
    private void redoCommandsGshuttleMovies() throws IOException
    {
        String filename = "/Users/opsuser/workspace/IRIS_RPTSVNDoc/ObsToRemovieOnGshuttle.txt";
        BufferedReader read = new BufferedReader(new FileReader(filename));
        String script ="/sanhome/opsuser/MoveResetCubemovie";
        BufferedWriter write = new BufferedWriter(new FileWriter(script));
        while (true)
        {
            String line = read.readLine();
            if (line==null) break;
            
            String flag1 = "iris_obspoolwrapper_make_wwwmovies2_aia_";
            if (line.contains(flag1))
            {
                // Example: a line ending
                // "iris_obspoolwrapper_make_wwwmovies2_aia_20220312_013543_4204700139.log" leaves
                // part "20220312_013543_4204700139".
                String part = line.substring(line.indexOf(flag1));
                part = part.replace(flag1, "");
                part = part.replace(".log","");
                // MOVIEPOOL ends in a slash, so the state directory names are appended directly.
                String cmd = "mv "+MOVIEPOOL+"finished/"+part+" "+MOVIEPOOL+"requested/";
                System.out.println(cmd);
                write.write(cmd+"\n");
            }
        }
        read.close();
        write.close();
        Runtime.getRuntime().exec("chmod 755 "+script);
        System.out.println(script);
    }
    
    
    /**
     * Writes the cube-reset script for every obs in PrepLevel2TestSet.TEST_OBS.
     */
    private void killBadCubesIrisAlignAIASet() throws IOException, SQLException
    {
        List<String> obsshorts = new ArrayList<>();
        
        for (String o: PrepLevel2TestSet.TEST_OBS)
        {
            obsshorts.add(o);
        }
        
        killBadCubes(obsshorts);
    }
    
    /**
     * Resets cubes for any processed obs whose obsshort appears as a whole path segment in the
     * listing file.
     */
    private void killBadCubesStillGshuttle() throws IOException, SQLException
    {
        TreeSet<String> validObsshorts = new TreeSet<>();
        
        ResultSet rs = hcr.executeQuery("select iris_obsshort from voevents where iris_processed = true");
        while (rs.next())
        {
            String o = rs.getString(1);
            if (o != null)
            {
                validObsshorts.add(o);
            }
        }
        rs.close();
        
        TreeSet<String>toReset = new TreeSet<>();

        String filename = "/Users/opsuser/workspace/IRIS_RPTSVNDoc/GshuttleParseOutList.txt";
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(filename));
            while (true)
            {
                String line = br.readLine();
                if (line == null) break;
                
                // Splitting on "/" means each directory name must equal a known obsshort exactly;
                // partial names do not match.
                String [] parts = line.split("/");
                for (String p: parts)
                {
                    if (validObsshorts.contains(p))
                    {
                        System.out.println("found match: "+p);
                        toReset.add(p);
                    }
                }
            }
            br.close();
        }
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        }
        System.out.println("resetting "+toReset.size()+" cubes");
        
        List<String>resetList = new ArrayList<>();
        resetList.addAll(toReset);
        killBadCubes(resetList);
    }
    
    /**
     * Prints the latest available record time JSOC reports for each of the two AIA series;
     * SHARPConsts.setup runs first, as in goMain before the same query.
     */
    private void checkEndTimes()
    {
        SHARPConsts.setup();
        String [] series = new String [] {"aia.lev1_euv_12s","aia.lev1_uv_24s"};
        for (String s: series)
        {
            System.out.println(JSOCJSONQuery.getMaxTRecAIASlotted(s));
        }
    }
    
    /**
     * Compares directory listings of the uncompressed and compressed SP cube trees. If either
     * listing file is missing it prints the find commands that create them, but the reads below
     * then throw FileNotFoundException, so those commands must be run first and the method rerun.
     */
    public void comparePhilSPPaths() throws IOException
    {
        String base = "/archive1/hinode/sot/spcubes/";
        String baseComp = "/archive1/hinode/sot/spcubes_compressed/";
        String list1 = "/sanhome/opsuser/PhilFolderListUncomp.txt";
        String list2 = "/sanhome/opsuser/PhilFolderListComp.txt";
        
        File f1 = new File(list1);
        File f2= new File (list2);
        
        if ((! f1.exists())||(! f2.exists() ))
        {
            System.out.println("cd "+base);
            System.out.println("find . -type d > "+list1+"\n\n");
            System.out.println("cd "+baseComp);
            System.out.println("find . -type d > "+list2+"\n\n");
            
        }
        
        TreeSet<String> uncomp = new TreeSet<>();
        TreeSet<String> comp = new TreeSet<>();
            
        BufferedReader read = new BufferedReader(new FileReader(f1));
        while (true)
        {
            String line = read.readLine();
            if (line == null) break;
            // Keeps only names containing an underscore and none of image, fits or movie, so that
            // only dataset directories take part in the comparison.
            if ( line.contains("_"))
            {
                if ( (! line.contains("image"))  && (!line.contains("fits")) && (! line.contains("movie"))   )
                {
                    uncomp.add(line.trim());
                }
            }
        }
        read.close();

        read = new BufferedReader(new FileReader(f2));
        while (true)
        {
            String line = read.readLine();
            if (line == null) break;
            if ( line.contains("_"))
            {
                if ( (! line.contains("image"))  && (!line.contains("fits")) && (! line.contains("movie"))   )
                {
                    comp.add(line.trim());
                }
            }
        }
        read.close();

        TreeSet<String> inUncompNotComp = new TreeSet<>();
        TreeSet<String> inCompNotUncomp = new TreeSet<>();

        // Set differences in both directions; both sizes are printed, compressed-only first, but
        // only the uncompressed-only names are listed.
        inUncompNotComp.addAll(uncomp);
        inUncompNotComp.removeAll(comp);

        inCompNotUncomp.addAll(comp);
        inCompNotUncomp.removeAll(uncomp);
        
        System.out.println(inCompNotUncomp.size());
        System.out.println(inUncompNotComp.size());
        
        for (String s: inUncompNotComp)
        {
            System.out.println(s);
        }
        
    }
    
    /**
     * A single-obs wrapper; killBadCubes still rewrites the whole script file, replacing any
     * earlier contents.
     */
    private void killBadCube(String singleObsshort) throws IOException, SQLException
    {
        List<String> obs = new ArrayList<>();
        obs.add(singleObsshort);
        killBadCubes(obs);
    }
    
    /**
     * Prints touch commands that request movies for obs in the wwwaia_not_xsan table that are not
     * already in any state of the movie pool; nothing is executed.
     */
    private void shakeWwwAiaNotXsan() throws SQLException
    {
        TreeSet<String> curFinished = ObspoolMaker.getInObspoolAlready("/sanhome/data_ops/obspool_aiap6_cubemovies/");
        String q = "select iris_obsshort from wwwaia_not_xsan";
        ResultSet rs = hcr.executeQuery(q);
        while (rs.next())
        {
            String obsshort = rs.getString(1);
            if (!curFinished.contains(obsshort))
            {
                System.out.println("touch /sanhome/data_ops/obspool_aiap6_cubemovies//requested/"+obsshort);
            }
        } 
    }
    
    /**
     * Runs three checks on cubes. A cube older than its Level 2 cutout is reset, a cube whose log
     * names a different jobid is only reported, and a cube set with fewer than nine wavelengths is
     * reset. The collected obs then go to killBadCubes.
     */
    private void killCubesOutdated() throws SQLException, IOException
    {
        List<String> obsshorts = new ArrayList<>();
        
        String q1 =  "select sdo_ssw_jobid, martinaia_logdate, iris_obsshort from voevents where martinaia_compurl is not null and \"startTime\" > '2018-03-24 16:00:00' and sdo_ssw_jobid > 'ssw_service_180614_00000'";
        ResultSet rs = hcr.executeQuery(q1);
        PreparedStatement getL2DoneTime  = HCRConsts.connectHCR().prepareStatement("select * from iris_aia_cutouts where sdo_ssw_jobid = ?");
        while (rs.next())
        {
            String jobid = rs.getString(1);
            String cubeTime = rs.getString(2);
            String obsshort = rs.getString(3);
            
            getL2DoneTime.setString(1, jobid);
            ResultSet rs2 = getL2DoneTime.executeQuery();
            if (rs2.next())
            {
                String l2CutoutTime = rs2.getString("irisaia_cutout_level2_doneat");
                if (l2CutoutTime != null)
                {
                    // Timestamps compare as strings; for example an L2 done time of "2018-07-02
                    // 10:00" is later than a cube date of "2018-07-01 09:00", so that cube is
                    // reset.
                    if (l2CutoutTime.compareTo(cubeTime) > 0 )
                    {
                        System.out.println("for "+obsshort+"-"+jobid + "; the cutout time "+l2CutoutTime+" is after the cube date of "+cubeTime);
                        obsshorts.add(obsshort);
                    }
                }
            }
            rs2.close();
        }
        rs.close();
        
        
        //report cubes whose log used a different jobid than the linked one
        String q2 = "select * from voevents where martinaia_compurl is not null and martinaia_jobid_used is not null and martinaia_jobid_used != sdo_ssw_jobid and \"startTime\" > '2018-03-04 16:00:00'";
        rs = hcr.executeQuery(q2);
        while (rs.next())
        {
            String obsshort = rs.getString("iris_obsshort");
            String jobidLinked = rs.getString("sdo_ssw_jobid");
            String jobidUsed = rs.getString("martinaia_jobid_used");
            System.out.println("for "+obsshort+"-"+jobidLinked + "; the jobid in the cube log is "+jobidUsed+" but may wait until l2 fits done to reset");
        }
        rs.close();
        
        //cubes with fewer than nine wavelengths
        String q3 = "select iris_obsshort from voevents where martinaia_compurl is not null and martinaia_numcubes < 9";
        rs = hcr.executeQuery(q3);
        while (rs.next())
        {
            String obsshort = rs.getString("iris_obsshort");
            System.out.println("for "+obsshort+" not enough cubes");
            // obsshorts is a list, so an obs caught by both the first and third checks is added
            // twice and its commands appear twice in the script.
            obsshorts.add(obsshort);

        }
        rs.close();
        
        killBadCubes(obsshorts);
    }
    
    /**
     * Inserts every processed obs after the start date into the ignore table. Duplicate-key
     * failures are recognised by the word "duplicate" in the message and stay silent, while any
     * other failure is printed and the loop continues.
     */
    private void addNRTCubesToBadList() throws SQLException
    {
        List<String> updates = new ArrayList<>();
        String q1 = "select iris_obsshort from voevents where iris_processed = true and iris_obsshort is not null and \"startTime\" > '2018-04-25 20:00:00'";
        ResultSet rs = hcr.executeQuery(q1);
        while(rs.next())
        {
            updates.add(rs.getString(1));
        }
        rs.close();
        PreparedStatement insert = hcr.getConnection().prepareStatement("insert into iris_aia_ignorecube_quality VALUES (?)");
        for (String u: updates)
        {
            try
            {
                insert.setString(1, u);
                insert.executeUpdate();
            }
            catch (Exception e)
            {
                if (!e.getMessage().contains("duplicate"))
                {
                    System.err.println(e);
                }
            }
        }
    }
    
    private void killBadCubesFromFile(String filename) throws IOException, SQLException
    {
        List<String>badCubesPartialCals = new ArrayList<>();
        
        BufferedReader read = new BufferedReader(new FileReader(filename));
        while (true)
        {
            String line = read.readLine();
            if (line == null) break;
            
            // Every non-blank line is passed on trimmed as an obsshort.
            if (line.trim().isEmpty()) continue;
            badCubesPartialCals.add(line.trim());
        }
        read.close();
        killBadCubes(badCubesPartialCals);
    }
    
    /**
     * Reads lines of "obsshort okStartTime". Lines starting with # and lines without exactly two
     * tokens are skipped. For each obs it writes rm and re-tap commands to a script, stages a
     * resubmitted cutout request through prepOnePartialCalRedo, and records the obs in
     * OBSSHORTS_PARTIAL_CUBES, then prints the order in which the outputs must be used.
     */
    public void prepPartialCalRedos(String file) throws IOException, ParseException, SQLException
    {
        BufferedWriter scriptWrite = new BufferedWriter(new FileWriter("/sanhome/opsuser/PartailCalRemoveSDOVOEScript"));
        List<String>jobidsToKill = new ArrayList<>();
        BufferedWriter otherWrite = new BufferedWriter(new FileWriter(OBSSHORTS_PARTIAL_CUBES));
        BufferedReader read = new BufferedReader(new FileReader(file));
        
        while (true)
        {
            String line = read.readLine();
            if (line ==null) break;
            if (line.startsWith("#")) continue;
            
            String [] parts = GenUtil.whitespaceSplit(line);
            
            if (parts.length == 2)
            {
                String obsshort =parts[0];
                // The www folder under the Level 2 tree is where the obs's SDO VOE files live;
                // both script lines act on it.
                String wwwPath = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort)+"/www/";
                
                String rmSdoCmd = "rm -f "+wwwPath+"VOE*sdo.xml*";
                String tapCmd =  "java -cp /sanhome/opsuser/coverage_ingest.jar com.telrevia.hcriris.TapSdoVOE "+wwwPath;
                
                scriptWrite.write(rmSdoCmd+"\n");
                scriptWrite.write(tapCmd+"\n");
                
                // Adds the obs's old jobid to jobidsToKill and writes the new request file.
                prepOnePartialCalRedo(obsshort,parts[1],jobidsToKill);
                
                otherWrite.write(obsshort+"\n");
            }
        }
        read.close();
        scriptWrite.close();
        otherWrite.close();
        // chmod runs without waiting, so the script may not yet be executable when the method
        // returns.
        Runtime.getRuntime().exec("chmod 755 /sanhome/opsuser/PartailCalRemoveSDOVOEScript");
        
        System.out.println("order of ops: ");
        System.out.println("1.add these to bad-jobids and run CC.kill bad jobs\n\n");
        for (String j: jobidsToKill)
        {
            System.out.println(j);
        }
        System.out.println("\n\n2. run cc.killBadCubesFromFile(OBSSHORTS_PARTIAL_CUBES)");
        System.out.println("\n\n3. run /sanhome/opsuser/PartailCalRemoveSDOVOEScript");
        System.out.println("\n\n4 as data ops, \n");
        System.out.println("cp /sanhome/opsuser/StageResubmitL1Cutouts/* ~/StageResubmitL1Cutouts/");
        
        
    }
    
    /**
     * Looks up the obs's current jobid and, if it has at least five characters, adds it to
     * jobidsToKill. It then copies the original request text with its STARTTIME parameter replaced
     * by okStartTime, and writes the copy under a new jobid in the staging directory.
     */
    public void prepOnePartialCalRedo(String obsshort,String okStartTime,List<String>jobidsToKill) throws ParseException, SQLException, IOException
    {
        String origJobid ="";
        PreparedStatement getJobid = hcr.getConnection().prepareStatement("select sdo_ssw_jobid from voevents where iris_obsshort = ?");
        getJobid.setString(1, obsshort);
        ResultSet rs = getJobid.executeQuery();
        if (rs.next())
        {
            origJobid = rs.getString(1);
        }
        rs.close();
        getJobid.close();
        
        // No row leaves the empty default and a NULL gives null; both fail this check and the obs
        // is skipped with a message.
        if ((origJobid!=null) && (origJobid.length())>=5)
        {
            jobidsToKill.add(origJobid);
            String origContents = GenUtil.getRequestContents(origJobid);
            Date okStartTimeDate = HCRConsts.irisObsdirFormat.parse(okStartTime);
            
            Date newTime = new Date();
            // The id is the current formatted time plus a fixed suffix, so two calls in the same
            // formatted time would share a name; the pause at the end keeps consecutive calls
            // apart.
            String newRequestId = "ssw_service_"+HCRConsts.sswJobidFormat.format(newTime)+"_12345";
            
            //STARTTIME=2018%2F01%2F02+04%3A00%3A01+PST
            String startTimeBit = "&STARTTIME="+HCRConsts.sswReqFullEscapedFormat.format(okStartTimeDate);
            
            // Precondition: the request must contain "&STARTTIME=" followed later by another "&"
            // parameter, otherwise the substring bounds are invalid and it throws. Starting the
            // search at startIdx+3 skips the parameter's own leading "&".
            int startIdx = origContents.indexOf("&STARTTIME=");
            int endIdx = origContents.indexOf("&",startIdx+3);
            
            String toReplaceBit = origContents.substring(startIdx,endIdx);
            
            // Example: "...&STARTTIME=2018%2F01%2F02+04%3A00%3A01+PST&ENDTIME=..." has its start
            // time replaced by the okStartTime value in the same escaped form; replace changes
            // every identical occurrence.
            String newContents = origContents.replace(toReplaceBit, startTimeBit);
            
            BufferedWriter write = new BufferedWriter(new FileWriter("/sanhome/opsuser/StageResubmitL1Cutouts/"+newRequestId));
            write.write(newContents);
            write.close();
            
            try
            {
                Thread.sleep(2000);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            System.err.println("cannot find jobid for "+obsshort+", skipping");
        }
        
    }

    /**
     * For linked jobids with no cube yet, an obs whose voevent date string is earlier than its
     * Level 1 cutout done time gets has_sdo_voe set to false. The SQL text is printed for the log,
     * and the updates run afterwards through a prepared statement.
     */
    private void specialOutdatedSdoVOEQuery() throws SQLException
    {
        String rowFetch = "select date, sdo_ssw_jobid, iris_obsshort from voevents where sdo_ssw_jobid is not null and martinaia_compurl is null";
        ResultSet rs = hcr.executeQuery(rowFetch);
        
        PreparedStatement ps = HCRConsts.connectHCR().prepareStatement("select irisaia_cutout_level1_doneat from iris_aia_cutouts where sdo_ssw_jobid = ? ");
        
        List<String> updates = new ArrayList<>();
        while (rs.next())
        {
            String voeDate = rs.getString(1);
            String jobid = rs.getString(2);
            ps.setString(1, jobid);
            ResultSet rs2 = ps.executeQuery();
            if (rs2.next())
            {
                String cutoutDate = rs2.getString(1);
                // rs2 is closed only when a row came back.
                rs2.close();
                if (cutoutDate != null)
                {
                    // String comparison: a VOE date of "2018-03-01" is before a cutout done time
                    // of "2018-03-05 12:00", so that VOE is marked as outdated.
                    if (voeDate.compareTo(cutoutDate) < 0)
                    {
                        String u = "update voevents set has_sdo_voe = false where iris_obsshort = '"+rs.getString(3)+"'";
                        System.out.println(u);
                        updates.add(rs.getString(3));
                    }
                }
            }
        }
        rs.close();
        
        PreparedStatement update = hcr.getConnection().prepareStatement("update voevents set has_sdo_voe = false where iris_obsshort = ?");
        for (String u: updates)
        {
            update.setString(1, u);
            update.executeUpdate();
        }
        update.close();
    }
    
    /**
     * Scans a crash list for the halt marker. The line after each marker names a log whose
     * obsshort is extracted, and the method prints the obs's jobid with its Level 2 done time.
     */
    private void parseCrashesForMemCrashes() throws IOException, SQLException
    {
        String file = "/Users/opsuser/workspace/IRIS_RPTSVNDoc/AllCrashList_031418.txt";
        BufferedReader read = new BufferedReader(new FileReader(file));
        
        Connection conn = HCRConsts.connectHCR();
        PreparedStatement getVoe = conn.prepareStatement("select * from voevents where iris_obsshort = ?");
        PreparedStatement getCutout = conn.prepareStatement("select * from iris_aia_cutouts where sdo_ssw_jobid = ?");
        System.out.println("if you see a done time before 3/9/18 rerun 1p522");
        
        boolean parseThis = false;
        while(true)
        {
            String line = read.readLine();
            if (line==null) break;
            
            if (parseThis)
            {
                String part = line.trim();
                part = part.replace(".log", "");
                // replaceAll takes a regex, so the leading "." matches any one character,
                // including the "." of "./".
                String obsshort = part.replaceAll("./iris_cutout2aia_justcubes_", "");
                parseThis = false;
                try
                {
                    getVoe.setString(1, obsshort);
                    ResultSet rs = getVoe.executeQuery();
                    // The result of next() is not checked; with no row, getString throws, and the
                    // catch below prints it and moves to the next crash.
                    rs.next();
                    String jobid = rs.getString("sdo_ssw_jobid");
                    rs.close();
                    
                    getCutout.setString(1, jobid);
                    rs = getCutout.executeQuery();
                    rs.next();
                    System.out.println(jobid+"   ---    "+rs.getString("irisaia_cutout_level2_doneat"));
                    rs.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            // The flag is set after the current line is handled, so it is the following line that
            // gets parsed.
            if (line.contains("halted at:  IRIS_L1TO2AIA     257"))
            {
                parseThis = true;
            }
        }
        read.close();
    }
    
    /**
     * Loads Level 2 done times after the date, keyed by jobid. Every processed obs on one of those
     * jobids whose cube log date is earlier than the L2 done time is written to a list file, and
     * the method then prints the follow-up call to make with that file.
     */
    private void specialOutdatedCubeQuery() throws SQLException, IOException
    {
        String q1 = "select * from iris_aia_cutouts where irisaia_cutout_level2_doneat is not null and irisaia_cutout_level2_doneat  > '2018-03-01'";
        TreeMap<String,String> doneTimesL2 = new TreeMap<>();
        Connection c = HCRConsts.connectHCR();
        ResultSet rs = c.createStatement().executeQuery(q1);
        while (rs.next())
        {
            doneTimesL2.put(rs.getString("sdo_ssw_jobid"),rs.getString("irisaia_cutout_level2_doneat"));
        }
        rs.close();
        
        
        
        PreparedStatement ps = c.prepareStatement("select * from voevents where iris_processed = true and sdo_ssw_jobid = ? ");
        BufferedWriter bw = new BufferedWriter(new FileWriter("/sanhome/data_ops/CubeStats/SpecialOutdatedCubes.txt"));
        int numFound=0;
        for (String jobid:doneTimesL2.keySet())
        {
            ps.setString(1, jobid);
            rs = ps.executeQuery();
            if (rs.next())
            {
                String mDate = rs.getString("martinaia_logdate");
                String obsshort = rs.getString("iris_obsshort");
                
                if ( (mDate!=null)   )
                {
                    //check to see if cutout created after cube dir made
                    if (mDate.compareTo(doneTimesL2.get(jobid)) < 0) 
                    {
                        System.out.println("for job "+jobid+" seems that "+obsshort+" started cubes at "+mDate+" but L2 (re?)done at " +doneTimesL2.get(jobid));
                        bw.write(obsshort+"\n");
                    }
                }
            }
        }
        bw.close();
        
        System.out.println("run Obspool Maker main - prepListForJustCubesVelaCombo(\"/sanhome/data_ops/CubeStats/SpecialOutdatedCubes.txt\" );");
    }
    

    /**
     * Treats every path segment containing an underscore as an obsshort and deletes its row from
     * the notvela table. The string-built SQL is only printed; the prepared statement does the
     * delete.
     */
    private void doVelaDirParse()
    {
        String file = "/Users/opsuser/workspace/IRIS_RPTSVNDoc/VelaDirList_020218_1440PST.txt";
        try
        {
            BufferedReader read = new BufferedReader(new FileReader(file));
            TreeSet<String>toClear = new TreeSet<String>();
            while (true)
            {
                String line = read.readLine();
                if (line == null) break;
                
                String [] parts = line.split("/");
                for (String p:parts)
                {
                    if (p.contains("_"))
                    {
                        toClear.add(p);
                    }
                }
            }
            read.close();
            
            PreparedStatement delete = hcr.getConnection().prepareStatement("delete from martinaia_combo_notvela where iris_obsshort = ?");
            for (String o: toClear)
            {
                String update = "delete from martinaia_combo_notvela where iris_obsshort = '"+o+"'"; 
                System.out.println(update);
                delete.setString(1, o);
                delete.executeUpdate();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Handles every obs in the ignore table. It writes the cube-reset script, writes rm and re-tap
     * commands for each obs's SDO VOE into the same script path that prepPartialCalRedos uses, and
     * gathers their jobids for killBadJobIDs without a second cube reset.
     */
    private void doKillBadCubesDB() throws IOException, SQLException
    {
        TreeSet<String>obsshorts = new TreeSet<>();
        String dbq = "select iris_obsshort from iris_aia_ignorecube_quality";
        TreeSet<String>jobids = new TreeSet<>();
        ResultSet rs = hcr.executeQuery(dbq);
        while (rs.next()) obsshorts.add(rs.getString(1));
        rs.close();
        
        BufferedWriter scriptWrite = new BufferedWriter(new FileWriter("/sanhome/opsuser/PartailCalRemoveSDOVOEScript"));

        
        List<String> obsshortsToKill = new ArrayList<>();
        obsshortsToKill.addAll(obsshorts);
        // Runs before the jobid lookups below; killBadCubes only writes a script, so the database
        // still holds the jobids that are queried next.
        killBadCubes(obsshortsToKill);
        
        PreparedStatement getJobid = hcr.getConnection().prepareStatement("select sdo_ssw_jobid from voevents where iris_obsshort = ?");
        for (String o: obsshorts)
        {
            getJobid.setString(1, o);
            rs = getJobid.executeQuery();
            // The commands are written for each obs even when no jobid row is found.
            String wwwPath = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", o)+"/www/";
            String rmSdoCmd = "rm -f "+wwwPath+"VOE*sdo.xml*";
            String tapCmd =  "java -cp /sanhome/opsuser/coverage_ingest.jar com.telrevia.hcriris.TapSdoVOE "+wwwPath;

            scriptWrite.write(rmSdoCmd+"\n");
            scriptWrite.write(tapCmd+"\n");

            if (rs.next())
            {
                String jobid = rs.getString(1);
                if (jobid != null)
                {
                    jobids.add(jobid);
                }
            }
            rs.close();
        }
        scriptWrite.close();

        System.out.println("would kill jobids with:  " +jobids);
        // killBadJobIDs also reads this same ignore table itself, so these jobids are listed twice
        // and their commands and updates repeat.
        killBadJobIDs(jobids,false);
    }

    /**
     * writes a script that erases the cubes and movies of the given obs and re-taps their SDO VOEs
     * @param obsshorts
     * @throws IOException 
     * @throws SQLException 
     */
    public void killBadCubes(List<String> obsshorts) throws IOException, SQLException
    {
        String scriptFile = "/sanhome/opsuser/EraseBadIrisCubesScript";
        // The script file is overwritten on each call; data_ops writes to the shared reset path
        // and any other user writes to the opsuser path.
        if (System.getenv("USER").equalsIgnoreCase("data_ops"))
        {
            scriptFile = RESET_SCRIPT_DATAOPS;
        }
        
        BufferedWriter write = new BufferedWriter(new FileWriter(scriptFile));
        
        write.write("#!/bin/tcsh\n");
        write.write("setenv CLASSPATH /sanhome/opsuser/coverage_ingest.jar\n");
        
        List<String>tapVOECmds=new ArrayList<>();
        List<String>delCmds=new ArrayList<>();
        

        TreeSet<String> allInDbWithLinked= new TreeSet<String>();
        ResultSet rs = hcr.executeQuery("select iris_obsshort from voevents where sdo_ssw_jobid is not null");
        while (rs.next())
        {
            String obs = rs.getString(1);
            if (obs != null)
            {
                if (obs.length() > 5)
                {
                    allInDbWithLinked.add(obs);
                }
            }
        }
        rs.close();

        
        for (String obsshort:obsshorts)
        {
            // Each obs's folders are derived from several roots by the same path helper, covering
            // the Level 2 tree, compressed SDO cubes, compressed IRIS data, aux products and the
            // gshuttle copy.
            String mainFolder = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort);

            String wwwFolder =mainFolder+"/www/";

            String compFolder = GshuttleRsyncMaker.fullPathForObsshort("/kale/iris/data/sdocubes_compressed/", obsshort);
            String irisCompFolder = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2_compressed/", obsshort);

            //re-tap the sdo VOE from the www folder
            tapVOECmds.add("java  com.telrevia.hcriris.TapSdoVOE "+wwwFolder);
            String xsanDir = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/aux_products/level2/", obsshort);
            delCmds.add("rm -rfv "+compFolder);
            delCmds.add("rm -rfv "+xsanDir+"aia");
            delCmds.add("rm -rfv "+xsanDir+"wwwaia");
            delCmds.add("rm "+mainFolder+"aia");
            delCmds.add("rm "+mainFolder+"wwwaia");
            delCmds.add("rm "+irisCompFolder+"*SDO.tar.gz");
            String gshWwwaia =GshuttleRsyncMaker.fullPathForObsshort("/gshuttle1/ssw/irisa/data/level2/", obsshort)+"/wwwaia/";
            delCmds.add("rm -rf "+gshWwwaia);
            
            // Removes the obs's marker from all five state directories of the cube, movie and
            // make-jobids pools, so no pool treats it as done or pending.
            delCmds.addAll(getDeleteFromPoolCmds(CUBEPOOL,obsshort));
            delCmds.addAll(getDeleteFromPoolCmds(MOVIEPOOL,obsshort));
            delCmds.addAll(getDeleteFromPoolCmds(MAKE_JOBIDS_POOL,obsshort));

            delCmds.add("rm "+MAKE_JOBIDS_POOL+"logs/*"+obsshort+"*");

            delCmds.add("rm "+mainFolder+"/www/VOE*_sdo.xml");

            
        }

        // All deletion commands for every obs are written before any re-tap command, so the VOE
        // files are removed everywhere before TapSdoVOE runs.
        for (String c:delCmds)
        {
            write.write(c+"\n");
        }
        
        for (String c: tapVOECmds)
        {
            write.write(c+"\n");
        }
        
        write.close();
        // The script is only made executable and printed; it must be run by hand as data_ops.
        Runtime.getRuntime().exec("chmod 755 "+ scriptFile);
        System.out.println("run as data_ops: "+scriptFile);

        
    }

    /**
     * Runs with no extra jobids, so only the ignore table and the jobid file supply them.
     */
    private void killBadJobIDs(boolean alsoKillCubes) throws IOException, SQLException
    {
        killBadJobIDs( new ArrayList<String>(),alsoKillCubes);
    }
    
    /**
     * Gathers jobids from the caller, from obs in the ignore table and from a text file. It
     * optionally resets their cubes and writes per-jobid rm commands to a root script. It then
     * clears the jobid from voevents and deletes the cutout rows at once, so the database changes
     * take effect now while the file removals wait for the script.
     */
    private void killBadJobIDs(Collection <String> extraFromCaller,boolean alsoKillCubes) throws IOException, SQLException
    {
        List<String> jobidsAllSources  = new ArrayList<>();
        // Caller jobids are taken as they are; only the database and file sources pass the length
        // filter below.
        jobidsAllSources.addAll(extraFromCaller);
        
        ResultSet rs = hcr.executeQuery(" select sdo_ssw_jobid from voevents where iris_obsshort in (select * from iris_aia_ignorecube_quality )");
        while (rs.next())
        {
            String j = rs.getString(1);
            if (j!=null)
            {
                // A full id passes, but a bare date prefix such as ssw_service_220318 has exactly
                // 18 characters and is rejected.
                if (j.contains("_") && (j.length() > 18))
                {
                    jobidsAllSources.add(j);
                }
            }
        }
        rs.close();
        
        String jobidFile = "/Users/opsuser/workspace/IRIS_RPTSVNDoc/SDOJobidsKillBadIRISCalibObs.txt";
        String scriptFile = "/sanhome/opsuser/EraseBadIrisCutoutsScript";

        BufferedReader read = new BufferedReader(new FileReader(jobidFile));
        BufferedWriter write = new BufferedWriter(new FileWriter(scriptFile));
        
        List<String> updates = new ArrayList<>();

        while (true)
        {
            String line = read.readLine();
            if (line == null) break;
            
            String jobid = line.trim();
            if (jobid.contains("_") && (jobid.length() > 18))
            {
                jobidsAllSources.add(jobid);
            }
        }
        read.close();
        List<String> cubesKill = new ArrayList<>();
        
        
        Map<String,String> jobidsToObsshorts = new HashMap<>();
        
        // The obsshort lookup has to come before the updates below, which set sdo_ssw_jobid to
        // null; afterwards the query would find nothing.
        if (alsoKillCubes)
        {
            Connection psConn = HCRConsts.connectHCR();
            PreparedStatement ps = psConn.prepareStatement("select iris_obsshort from voevents where sdo_ssw_jobid = ?");
            for (String jobid :jobidsAllSources)
            {
                try
                {
                    ps.setString(1, jobid);

                    rs = ps.executeQuery();
                    // With no row, getString throws and the message is printed; the jobid is then
                    // left out of the cube reset but is still cleared below.
                    rs.next();

                    String obsshort = rs.getString(1);

                    if (obsshort != null)
                    {
                        cubesKill.add(obsshort);
                        jobidsToObsshorts.put(jobid, obsshort);
                    }

                    rs.close();
                }
                catch (Exception e)
                {
                    System.err.println("choke on getting cube for "+jobid);
                }
            }
            ps.close();
            psConn.close();

            // Writes the separate cube-reset script for the resolved obs.
            killBadCubes(cubesKill);
        }

        
        
        for (String jobid :jobidsAllSources)
        {
            
            write.write("rm -rfv /ariel/triton2/ssw/ssw_client/data/"+jobid+"\n");
            write.write("rm -rfv /mimas/ssw/ssw_client/data/"+jobid+"\n");
            write.write("rm -rfv /vesta/ssw/ssw_client/data/"+jobid+"\n");
            write.write("rm -rfv /eros/ssw/ssw_client/data/"+jobid+"\n");
            write.write("rm -f /ariel/triton2/ssw/ssw_client/data/"+ jobid+"\n");
            write.write("rm -rf "+L1L2OBSPOOL+"requested/" + jobid+"\n");
            write.write("rm -rf "+L1L2OBSPOOL+"error/" + jobid+"\n");
            write.write("rm -rf "+L1L2OBSPOOL+"current/" + jobid+"\n");
            write.write("rm -rf "+L1L2OBSPOOL+"finished/" + jobid+"\n");
            
            String obsshort = jobidsToObsshorts.get(jobid);
            // Obs-level cleanup and the VOE re-tap are written only for jobids that resolved to an
            // obsshort, which happens only when alsoKillCubes is true.
            if (obsshort != null)
            {
                write.write("rm -rf "+MAKE_JOBIDS_POOL+"finished/" + obsshort+"\n");
                write.write("rm -rf "+MAKE_JOBIDS_POOL+"logs/iris_time2ssw_cutout_shortmovie_"+obsshort+".log\n");

                String wwwPath = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort)+"/www/";
                String rmSdoCmd = "rm -f "+wwwPath+"VOE*sdo.xml*";
                String tapCmd =  "java -cp /sanhome/opsuser/coverage_ingest.jar com.telrevia.hcriris.TapSdoVOE "+wwwPath;
                write.write(rmSdoCmd+"\n");
                write.write(tapCmd+"\n");
            }
        }
        
        write.close();
        PreparedStatement clearJobid = hcr.getConnection().prepareStatement("update voevents set sdo_ssw_jobid = null, sdo_cutout_eventkey = null where sdo_ssw_jobid = ?");
        PreparedStatement deleteCutout = hcr.getConnection().prepareStatement("delete from iris_aia_cutouts where sdo_ssw_jobid = ?");
        // Each jobid's voevent link is cleared and its cutout row deleted; a jobid listed twice
        // just runs the same update twice.
        for (String jobid :jobidsAllSources)
        {
            clearJobid.setString(1, jobid);
            System.out.println(clearJobid);
            clearJobid.executeUpdate();
            deleteCutout.setString(1, jobid);
            System.out.println(deleteCutout);
            deleteCutout.executeUpdate();
        }
        clearJobid.close();
        deleteCutout.close();
        System.out.println("run as root: "+scriptFile);
        
        if (alsoKillCubes)
        {
            System.out.println("optional - put old obsshorts back in the first pool, run these later:\n");
            for (String obs: cubesKill)
            {
                System.out.println("touch /sanhome/data_ops/obspool_makejobids/requested/"+obs);
            }
        }
    }
    
    /**
     * Requests missing cutouts for recent obs, prints counts, collects jobids lacking cubes or
     * Level 2, and then either runs the slow per-obs check or writes the pool lists directly.
     * checkAllTimestamps follows, and with checkL2 the L2 fits check and a second list write come
     * last.
     */
    private void goMain() throws SQLException, IOException, InterruptedException, ParseException
    {
        // q1 and q2 count cubes made since the date, with and without a linked mp4. q3 finds
        // eligible jobids whose cube is missing or older than the date. q350 finds cutouts done at
        // Level 1 but not at Level 2.
        String q1 = "select count(*) from voevents where martinaia_compurl is not null and martinaia_logdate > '2017-07-01' and iris_martinaia_mpfourlinked >= 1;";
        String q2 = "select count(*) from voevents where martinaia_compurl is not null and martinaia_logdate > '2017-07-01'";
        String q3 = "select sdo_ssw_jobid from voevents where (martinaia_compurl is null or martinaia_logdate < '2017-07-01') and sdo_ssw_jobid is not null "
        + "and sdo_ssw_jobid > 'ssw_service_170516' and has_sdo_voe = true and iris_baddata = false and iris_obsshort not in (select * from iris_aia_ignorecube_quality) and iris_obsshort not in (select * from iris_aia_unsolvedcrash); ";
        String q350 = "select sdo_ssw_jobid from iris_aia_cutouts where irisaia_cutout_level1_doneat is not null and irisaia_cutout_level2_doneat is null";

        Date tooNew = new Date();
        tooNew.setTime(tooNew.getTime()-86400000L);
        // Cubes logged within the last day are left out of q4, so cubes still being finished are
        // not flagged for missing files.
        String recentCutoffMartinAIA=HCRConsts.timeFormatDB.format(tooNew);
        
        String q4 ="select *  from voevents where martinaia_compurl is not null and martinaia_logdate > '2017-07-01'  and iris_martinaia_mpfourlinked < 1 and martinaia_logdate < '"+recentCutoffMartinAIA+"' order by martinaia_logdate desc";
        
        List<String> needL1CutoutQueries = new ArrayList<>();
        
        //find the latest AIA time JSOC has for both series
        SHARPConsts.setup();
        String [] series = new String [] {"aia.lev1_euv_12s","aia.lev1_uv_24s"};
        
        Date latestSafe = HCRConsts.timeFormatDB.parse("2019-01-01 16:00:00");
        Date jsocDate = null;
        // Keeps the earlier of the two series' end times, so the window only covers data both
        // series have; a null result from either series is ignored.
        for (String s: series)
        {
            Date temp =JSOCJSONQuery.getMaxTRecAIASlotted(s);
            System.out.println("got endtime "+temp+ " for series "+s);
            if (temp != null)
            {
                if ( jsocDate == null)
                {
                    jsocDate = temp;
                }
                else if (jsocDate.after(temp))
                {
                    jsocDate = temp;
                }
            }
        }
        
        // latestSafe stays at the fixed floor unless JSOC reports a later time. For example, JSOC
        // at 12:00 gives latestSafe 11:30. latestSafe and jsocDate are the same Date object here.
        if ( (jsocDate != null) && (jsocDate.after(latestSafe)))
        {
            latestSafe = jsocDate;
            latestSafe.setTime(latestSafe.getTime() - 1800000L); //subtract half an hour of lag
        }

        Date latestReceiptTimeRecentData= new Date();
        latestReceiptTimeRecentData.setTime(latestReceiptTimeRecentData.getTime()-9000000L); //2h30m ago
                
        
        Date twoWeeksThresholdOldData=new Date();
        // Two weeks before latestSafe; for example, a latestSafe of 2026-02-20 11:30 gives
        // 2026-02-06 11:30.
        twoWeeksThresholdOldData.setTime(latestSafe.getTime()-(2*7*86400000L));
        
        Date completeDate = HCRConsts.irisObsdirFormat.parse(KNOWN_GOOD_DATE);
        // Example: a latestSafe of 2026-01-25 minus two weeks gives 2026-01-11, which is before
        // the known good date, so the threshold is raised to 2026-01-19 00:00:00.
        if (completeDate.after(twoWeeksThresholdOldData))
        {
            twoWeeksThresholdOldData.setTime(completeDate.getTime());
            System.out.println("adjusted threshold for earliest time to make new cutouts for to: "+twoWeeksThresholdOldData);
        }

        
        Date latestReceiptTimeOldData= new Date();
        latestReceiptTimeOldData.setTime(latestReceiptTimeOldData.getTime()-(43200000L)); //12 hours ago
        
        // Linked obs with no jobid that are not held for NaN, were received more than 2.5 hours
        // ago, and stopped between the old-data threshold and latestSafe.
        String baseL1Q = "select iris_obsshort from voevents where iris_datalinked = true and  sdo_ssw_jobid is null "
                + " and iris_obsshort not in (select iris_obsshort from holdcubes_nan) and \"receiptTime\" < '"+HCRConsts.timeFormatDB.format(latestReceiptTimeRecentData)
                + "' and \"stopTime\" < '"+HCRConsts.timeFormatDB.format(latestSafe)
                + "' and \"stopTime\" > '"+ HCRConsts.timeFormatDB.format(twoWeeksThresholdOldData)+"'";
        
        
        needL1CutoutQueries.add(baseL1Q);
        
        System.out.println("query for new cutout generation:");
        System.out.println(baseL1Q);

        String baseL2Q ="select iris_obsshort from voevents where iris_datalinked = true and  sdo_ssw_jobid is null "
                + " and iris_obsshort not in (select iris_obsshort from holdcubes_nan) "
                + "and \"receiptTime\" < '"+HCRConsts.timeFormatDBLocalTZ.format(latestReceiptTimeOldData)+"'"
                + " and \"stopTime\" < '"+HCRConsts.timeFormatDB.format(twoWeeksThresholdOldData)+"';";
        


        
        TreeSet<String> listForNeedCutoutAtAll = new TreeSet<>();
        
        for (String q: needL1CutoutQueries)
        {
            // The TreeSet merges the results of all queries without duplicates and in date order.
            listForNeedCutoutAtAll.addAll(getObsshortsMissingCutouts(q));
        }

        // Obs in the ignore table never get a new cutout request.
        ResultSet rs = hcr.executeQuery("select * from iris_aia_ignorecube_quality ");
        while (rs.next()) listForNeedCutoutAtAll.remove(rs.getString(1));
        rs.close();
        
        Date now = new Date();
        String datetag= HCRConsts.irisObsdirFormat.format(now);
        
       
        TreeSet<String>skipInPoolMakeJobids = ObspoolMaker.getInObspoolAlready(MAKE_JOBIDS_POOL);
        BufferedWriter write = new BufferedWriter(new FileWriter(NEED_L1CUTOUT_DONE.replace(".txt","_"+datetag+".txt")));
        for (String e: listForNeedCutoutAtAll)
        {
            write.write(e+"\n");
            if (isDataOps)
            {
                // An obs not yet in the pool gets a request file; the touch is not waited on.
                if (! skipInPoolMakeJobids.contains(e))
                {
                    Runtime.getRuntime().exec("touch "+ MAKE_JOBIDS_POOL+"/requested/"+e );
                }
                else
                {
                    // An obs already in the pool has its logs scanned; a bad-flag line removes the
                    // finished marker so a later run can request it again.
                    File [] logfiles = new File(MAKE_JOBIDS_POOL+"logs").listFiles(new MakeIrisCutoutIDFilter(e));
                    for (File f:logfiles)
                    {
                        final String [] badFlags = new String [] {"no files found in OBS directory"};
                        
                        //TODO log if is doing the right thing
                        try
                        {
                            BufferedReader read = new BufferedReader(new FileReader(f));
                            boolean foundBadFlag = false;
                            while (true)
                            {
                                String line =read.readLine();
                                if (line == null) break;
                                for (String bf:badFlags)
                                {
                                    if (line.contains(bf))
                                    {
                                        System.out.println("found bad flag "+bf+" in "+f.getAbsolutePath());
                                        foundBadFlag = true;
                                    }
                                }
                            }
                            read.close();
                            
                            if (foundBadFlag)
                            {
                                String rmObsshort = "rm "+MAKE_JOBIDS_POOL+"/finished/"+e;
                                System.out.println("found bad flag so I am removing this: \n"+rmObsshort);
                                Runtime.getRuntime().exec(rmObsshort);
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        
                    }

                }
            }
        }
        write.close();

        
        quickCount(q1);
        quickCount(q2);
        
                
        TreeSet<String> jobids = new TreeSet<>();
        // The jobid set is filled from q3 and q350 without duplicates, but only the checkL2 path
        // below uses it.
        rs = hcr.executeQuery(q3);
        while (rs.next())
        {
            jobids.add(rs.getString(1));
        }
        rs.close();

        
       
        System.out.println(q3);
        
        System.out.println("found total of "+jobids.size()+" cutouts");


        rs = hcr.executeQuery(q350);
        while (rs.next())
        {
            jobids.add(rs.getString(1));
        }
        System.out.println(q350);
        System.out.println("now found total of "+jobids.size()+" cutouts");

        // Without checkL2 the lists are written straight away, from whatever the shared sets hold
        // at this point.
        if (checkL2)
        {
            detailAllLevelCheck(q4);  //this is slow
        }
        else
        {
            writeOutObspoolLists();
        }
        
        // Records volumes and done times from disk and adds jobids with unreadable cutout
        // directories to jobidsNeedingWork.
        checkAllTimestamps();
        if (checkL2)
        {
            List<String> jobidsAsList = new ArrayList<>();
            jobidsAsList.addAll(jobids);
            // With more than ten jobids, checkForL2Fits first takes every L2-done jobid from the
            // database, and the lists are written again with the filled sets.
            checkForL2Fits(jobidsAsList);
            writeOutObspoolLists();

        }
    }
 
    /**
     * rewrites the cutout requests of the listed obs with their reduced AIA wavelength set
     */
    private void rewriteJobIdsForFewerAIAWaves() throws SQLException, IOException
    {
        BufferedReader read = new BufferedReader(new FileReader(OBSSHORTS_CONVERT_JOBIDS_FEWERWAVES));
        TreeSet<String>jobidsToPurge = new TreeSet<>();
        String destDir = "/sanhome/data_ops/TempAIACutoutRewrites/"; 
        PreparedStatement getJobid = hcr.getConnection().prepareStatement("select sdo_ssw_jobid from voevents where iris_obsshort = ?");
        while (true)
        {
            String obsshort = read.readLine();
            if (obsshort== null) break;
            
            obsshort =obsshort.trim();
            getJobid.setString(1, obsshort);
            // An obsshort with no voevent row is skipped with no message.
            ResultSet rs = getJobid.executeQuery();
            if (rs.next())
            {
                String jobid = rs.getString(1);
                String contents = GenUtil.getRequestContents(jobid);
                
                String [] curWaves = getAIAWavesForObsshort(obsshort);
                // Nine is the length of the full wavelength set, so those requests need no
                // rewrite.
                if (curWaves.length == 9)
                {
                    System.out.println("got full set of AIA waves for "+obsshort+" so skipping it");
                }
                else
                {
                    System.out.println("rewriteing ssw id "+jobid);
                    
                    jobidsToPurge.add(jobid);
                    
                    // The replacement only works when the request holds this exact full list;
                    // otherwise the unchanged text is still written under the new id.
                    String oldWaveString = "WAVES=94,131,171,193,211,304,335,1600,1700";
                    String newWaveString ="WAVES=";
                    for (String c:curWaves)
                    {
                        newWaveString += c+",";
                    }
                    // Drops the trailing comma; the six-wave set becomes
                    // "WAVES=94,131,193,211,304,335".
                    newWaveString = newWaveString.substring(0, newWaveString.length()-1);
                    
                    String newContents=contents.replace(oldWaveString,newWaveString);
                    System.out.println("for jobid orig "+jobid+" got new contents "+newContents);
                    
                    Date now = new Date();
                    String newJobidTime= HCRConsts.sswJobidFormat.format(now);
                    String []origParts = jobid.split("_");
                    // Keeps the original's last underscore field; ssw_service_220318_081117_24800
                    // becomes ssw_service_ followed by the current time and _24800.
                    String newJobId = "ssw_service_"+newJobidTime+"_"+origParts[origParts.length-1];
       
                    String dest = destDir+newJobId;
                    
                    BufferedWriter write = new BufferedWriter(new FileWriter(dest));
                    write.write(newContents);
                    write.close();
                }
            }
        }
        read.close();
        
        System.out.println("jobids to reset with reset-cubes:");
        for (String j:jobidsToPurge)
        {
            System.out.println(j);
        }
        
        System.out.println("look in "+destDir+" and copy to staging");
    }
    
    /**
     * Joins the first two underscore fields into the yyyyMMdd_HHmmss key;
     * "20211119_010000_4204700139" gives "20211119_010000", which falls in the window and yields
     * six waves. An obsshort with no underscore throws ArrayIndexOutOfBoundsException.
     */
    public String[] getAIAWavesForObsshort(String irisObsshort)
    {
        String [] parts = irisObsshort.split("_");

        return getAIAWaves(parts[0]+"_"+parts[1]);
    }
    
    /**
     * Takes the start date from the parsed request; if anything fails, the full nine-wave set is
     * returned.
     */
    public String[] getAIAWavesJobid(String sswJobId)
    {
        try
        {
            SSWRequestStruct reqStruct = GenUtil.parseRequestContents(sswJobId);
            return getAIAWaves(reqStruct.datesAsDates.start);
        }
        catch (Exception e)
        {
            //TODO log
            return AIAWAVES;
        }
    }
    
    public String[] getAIAWaves(String obsshortTimeFormat)
    {
        // Both bounds are exclusive; "20211118_230000" gets six waves, while "20211119_200000"
        // itself gets the full set.
        if (obsshortTimeFormat.compareTo("20211118_220000") > 0 && obsshortTimeFormat.compareTo("20211119_200000") < 0)
        {
            return new String [] {"94","131","193","211","304","335"};
        }
        else
        {
            return AIAWAVES;
        }
    }
    
    public String[] getAIAWaves(Date time)
    {
        return getAIAWaves(HCRConsts.irisObsdirFormat.format(time));
    }
    
    /**
     * Copies level 1 and level 2 done times from voevents into new iris_aia_cutouts rows. The
     * times are written into each insert's text and the jobid is bound as a parameter. The two
     * lists stay aligned by index, and any insert that fails, duplicates included, is skipped.
     */
    private void portAllTimestamps() throws SQLException
    {
        String q = "select sdo_ssw_jobid, irisaia_cutout_level1_doneat, irisaia_cutout_level2_doneat from voevents where sdo_ssw_jobid is not null";
        ResultSet rs = hcr.executeQuery(q);
        List<String> updateJobids = new ArrayList<>();
        
        Connection c = HCRConsts.connectHCR();
        
        List<String> updates = new ArrayList<>();
        
        while (rs.next())
        {
            updateJobids.add(rs.getString("sdo_ssw_jobid"));
            String u = "insert into iris_aia_cutouts VALUES (?, ";
            String l1time =  rs.getString("irisaia_cutout_level1_doneat");
            if (l1time == null)
            {
                u += " null, ";
            }
            else
            {
                u += " '"+l1time+"', ";
            }
            
            String l2time =  rs.getString("irisaia_cutout_level2_doneat");
            if (l2time == null)
            {
                u += " null) ";
            }
            else
            {
                u += " '"+ l2time + "')";
            }
            updates.add(u);
        }
        
        for (int i = 0; i < updates.size(); i++)
        {
            try
            {
                PreparedStatement insert = c.prepareStatement(updates.get(i));
                insert.setString(1, updateJobids.get(i));
                insert.executeUpdate();
                insert.close();
            }
            catch (Exception e)
            {
                //skip dupes expected
            }
        }
    }
    
    private void checkAllTimestamps() throws SQLException
    {
        // Each volume is listed once and the names are held in sets, so membership checks do not
        // touch the disk again.
        String []inMimas = new File("/mimas/ssw_just_ssw_client/ssw_client/data").list();
        String [] inVesta = new File("/vesta/ssw/ssw_client/data/").list();
        String [] inEros = new File("/eros/ssw/ssw_client/data/").list();
        
        TreeSet<String> mimasSet = new TreeSet<>();
        for (String m:inMimas) mimasSet.add(m);
        
        
        TreeSet<String> vestaSet = new TreeSet<>();
        for (String m:inVesta) vestaSet.add(m);
        
        TreeSet<String> erosSet = new TreeSet<>();
        for (String m:inEros) erosSet.add(m);
        
        // Fills in missing volumes. The order of checks sets priority when a jobid is on more than
        // one volume: mimas, then vesta, then eros, with ariel whenever none lists it.
        ResultSet rs = hcr.executeQuery("select sdo_ssw_jobid from iris_aia_cutouts where volume is null");
        PreparedStatement ps = HCRConsts.connectHCR().prepareStatement("update iris_aia_cutouts set volume = ? where sdo_ssw_jobid = ?");
        while (rs.next())
        {
            String jobid = rs.getString(1);
            ps.setString(2, jobid);

            if (mimasSet.contains(jobid))
            {
                ps.setString(1, "mimas");
            }
            else if (vestaSet.contains(jobid))
            {
                ps.setString(1, "vesta");
            }
            else if (erosSet.contains(jobid))
            {
                ps.setString(1, "eros");
            }
            else
            {
                ps.setString(1, "ariel");
            }
            
            System.out.println(ps);
            ps.executeUpdate();

        }
        rs.close();
        
        // With checkL2 the rows still lacking a Level 2 time are checked, otherwise those lacking
        // a Level 1 time; both only after the jobid prefix.
        String q = "select sdo_ssw_jobid from iris_aia_cutouts where irisaia_cutout_level1_doneat is null and sdo_ssw_jobid is not null and sdo_ssw_jobid > 'ssw_service_170513'";
        if (checkL2)
        {
           q = "select sdo_ssw_jobid from iris_aia_cutouts where irisaia_cutout_level2_doneat is null and sdo_ssw_jobid is not null and sdo_ssw_jobid > 'ssw_service_170513'";
        }
        
        System.out.println(q);

        rs = hcr.executeQuery(q);

        List<String> allToDo = new ArrayList<>();
        while (rs.next())
        {
            allToDo.add(rs.getString(1));
        }
        System.out.println("got total of "+allToDo.size()+" to check");
        
        
        // Jobids with a request file in the L1L2 pool's requested/ are removed, because those are
        // already queued.
        String [] allReqPaths=new String [] {L1L2OBSPOOL+"/requested/"};    
        for (String dd:allReqPaths)
        {
            File reqDir = new File(dd);
            for (String s:reqDir.list())
            {
                allToDo.remove(s);
            }
        }
        for (String c: allToDo)
        {
            try
            {


                // Only the ariel copy of the cutout directory is inspected here, whatever volume
                // was recorded above.
                File dir = new File("/ariel/triton2/ssw/ssw_client/data/"+c);
                System.out.println( "checking "+ dir.getAbsolutePath());
                if (dir.exists())
                {
                    String [] listFiles = dir.list(new CutoutListFilter());
                    boolean allListFilesHere = true;
                    
                    List<String>expectedWaveBits = new ArrayList<>();
                    // Expects a list file such as "171_.list" for each wavelength; a list name
                    // only has to contain that text.
                    for (String w:getAIAWavesJobid(c)) expectedWaveBits.add(w+"_.list");
                    for (String w:expectedWaveBits)
                    {
                        boolean found = false;
                        for (String l:listFiles)
                        {
                            if (l.contains(w))
                            {
                                found = true;
                            }
                        }                    
                        if (!found)
                        {
                            System.out.println("Cutout path "+dir.getAbsolutePath()+" missing cutout lists for "+w);
                            allListFilesHere = false;
                        }
                    }
                    
                    File indexHtml = new File("/ariel/triton2/ssw/ssw_client/data/"+c+File.separator+"index.html");
                    File [] l2Fits = dir.listFiles(new L2FitsFilter(null));
                    File [] l2Lists = dir.listFiles(new L2ListFilter());
                    File [] l1Fits = dir.listFiles(new CutoutAIAL1FitsFilter());    

                    if (l1Fits != null)
                    {
                        // With more than 10 L1 fits, index.html present and all lists found, the
                        // L1 time is index.html's modification time. The L2 time is the newest L2
                        // fits file, taken only when the L2 and L1 counts are equal: 120 and 120
                        // set both, while 120 and 119 set only L1.
                        if (l1Fits.length > 10)
                        {
                            if(indexHtml.exists() && allListFilesHere)
                            {
                                long l1Time = indexHtml.lastModified();
                                Date toMark = new Date();
                                toMark.setTime(l1Time);


                                String u = "update iris_aia_cutouts set irisaia_cutout_level1_doneat = '"+HCRConsts.timeFormatDB.format(toMark)+"' ";
                                if ( l2Fits.length == l1Fits.length )
                                {
                                    long l2Done = 0;
                                    for (File f: l2Fits)
                                    {
                                        l2Done = Math.max(l2Done, f.lastModified());
                                    }
                                    toMark.setTime(l2Done);
                                    u+= ", irisaia_cutout_level2_doneat = '"+HCRConsts.timeFormatDB.format(toMark)+"' ";
                                }
                                u+=" where sdo_ssw_jobid = ?";
                                try
                                {
                                    PreparedStatement update = hcr.getConnection().prepareStatement(u);
                                    update.setString(1, c);
                                    update.executeUpdate();
                                    update.close();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    
                    
                    
                    //older jobids without L1 fits: take the L2 done time from the L2 lists
                    if (l1Fits != null)
                    {
                        if (l1Fits.length == 0)
                        {
                            if(indexHtml.exists() && allListFilesHere)
                            {
                                // For jobids before the prefix that have no L1 fits, more than 7
                                // L2 list files count as Level 2 done, timed by the newest list.
                                if (c.compareTo("ssw_service_211210") < 0)
                                {
                                    long l1Time = indexHtml.lastModified();
                                    Date toMark = new Date();
                                    toMark.setTime(l1Time);


                                    String u = "update iris_aia_cutouts set irisaia_cutout_level1_doneat = '"+HCRConsts.timeFormatDB.format(toMark)+"' ";
                                    if ( l2Lists.length > 7 )
                                    {
                                        long l2Done = 0;
                                        for (File f: l2Lists)
                                        {
                                            l2Done = Math.max(l2Done, f.lastModified());
                                        }
                                        toMark.setTime(l2Done);
                                        u+= ", irisaia_cutout_level2_doneat = '"+HCRConsts.timeFormatDB.format(toMark)+"' ";
                                    }
                                    u+=" where sdo_ssw_jobid = ?";
                                    try
                                    {
                                        PreparedStatement update = hcr.getConnection().prepareStatement(u);
                                        update.setString(1, c);
                                        update.executeUpdate();
                                        update.close();
                                    }
                                    catch (Exception e)
                                    {

                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // listFiles returns null when the path is not a readable directory; a jobid
                    // still linked to an obs then goes to jobidsNeedingWork.
                    if (l1Fits == null)
                    {
                        System.out.println("null dir");
                        String getMatchedQ = "select iris_obsshort from voevents where sdo_ssw_jobid = ?";
                        PreparedStatement getMatched = hcr.getConnection().prepareStatement(getMatchedQ);
                        getMatched.setString(1, c);
                        ResultSet rs2 = getMatched.executeQuery();
                        if (rs2.next())
                        {
                            if (rs2.getString(1)!=null)
                            {
                                jobidsNeedingWork.add(c);
                            }
                        }
                        rs2.close();
                        getMatched.close();
                    }
                }
                else
                {
                    System.out.println(c+" is gone");
                }
            }
            catch (Exception ioe)
            {
                ioe.printStackTrace();
            }
        }
        
    }
    
    private void writeOutObspoolLists() throws IOException, SQLException, InterruptedException
    {
        Date now = new Date();
        String datetag = HCRConsts.irisObsdirFormat.format(now);
        
        // Obs with a cube of at least nine wavelengths, or with no recorded count, are already
        // done and are dropped from the ready set, as are ignored, crashed and bad-data obs below.
        String alreadyDoneCubesQ = "select iris_obsshort from voevents where martinaia_compurl is not null and martinaia_logdate > '2017-07-01' and (martinaia_numcubes >= 9 OR martinaia_numcubes is null) ";
        ResultSet rs = hcr.executeQuery(alreadyDoneCubesQ);
        while (rs.next())
        {
            obsshortsReadyCubes.remove(rs.getString(1));
        }
        rs.close();
        
        rs = hcr.executeQuery("select * from iris_aia_ignorecube_quality ");
        while (rs.next()) obsshortsReadyCubes.remove(rs.getString(1));
        rs.close();

        rs = hcr.executeQuery("select * from iris_aia_unsolvedcrash ");
        while (rs.next()) obsshortsReadyCubes.remove(rs.getString(1));
        rs.close();
        
        
        rs = hcr.executeQuery("select iris_obsshort from voevents where iris_obsshort is not null and iris_baddata = true");
        while (rs.next()) obsshortsReadyCubes.remove(rs.getString(1));
        rs.close();
        
        
        System.out.println("total needing cubes after filtering out bad data cases: "+obsshortsReadyCubes.size());
        
        TreeSet<String> skipInPoolL2 = new TreeSet<>();
        TreeSet<String> skipInPoolCube = new TreeSet<>();
        TreeSet<String> skipInPoolMakeJobids = new TreeSet<>();

        // Pool contents are read only for data_ops; other users skip all pool actions and just
        // write the list files.
        if (isDataOps)
        {
            skipInPoolL2 = ObspoolMaker.getInObspoolAlready(L1L2OBSPOOL);
            skipInPoolCube = ObspoolMaker.getInObspoolAlready(CUBEPOOL);
            skipInPoolMakeJobids = ObspoolMaker.getInObspoolAlready(MAKE_JOBIDS_POOL);

            
            //move pending cutout requests into the staging dir
            File [] requests = new File("/archive/ssw/ssw_service/queue_iris/requested/").listFiles();
            List<String> mvCommands = new ArrayList<String>();
            for (File r:requests)
            {
                if (r.getName().startsWith("ssw_service"))
                {
                    //add only old enough to move
                    if (r.lastModified() < now.getTime()-60000)
                    {
                        mvCommands.add("mv "+r.getAbsolutePath()+" /sanhome/data_ops/StageResubmitL1Cutouts/");
                    }
                }
            }
            System.out.println("running "+mvCommands.size()+" moves ");
            for (String mv:mvCommands)
            {
                Process p = Runtime.getRuntime().exec(mv);
                // Each mv is waited on, so the staging listing below includes the files just
                // moved.
                p.waitFor();
            }
            File stagingDir = new File("/sanhome/data_ops/StageResubmitL1Cutouts/");
            requests = stagingDir.listFiles();
            System.out.println("staging dir "+stagingDir.getAbsolutePath()+" now has "+requests.length+" level1 cutout requests");
            for (File r:requests)
            {
                try
                {
                    BufferedReader read = new BufferedReader(new FileReader(r.getAbsolutePath()));
                    // Only the first line is read, and only that line is written back. Example:
                    // "...HCR=1&MOVIE=1&MAX_MOVIE_FRAMES=10..." becomes "...HCR=0&MOVIE=0...".
                    String request = read.readLine();
                    read.close();

                    String newReq =  request.replaceAll("HCR=1", "HCR=0");
                    newReq = newReq.replaceAll("MOVIE=1", "MOVIE=0");
                    newReq = newReq.replaceAll("&MAX_MOVIE_FRAMES=10","");

                    // Files needing no change are not rewritten.
                    if (!newReq.equals(request))
                    {
                        System.out.println("taking movie out of "+r.getAbsolutePath());
                        BufferedWriter write = new BufferedWriter(new FileWriter(r.getAbsolutePath()));
                        write.write(newReq);
                        write.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        Date obsIngestedTooRecent = new Date();
        // 32400000 ms is 9 hours, the ingest window used for holding obs back.
        obsIngestedTooRecent.setTime(obsIngestedTooRecent.getTime() - 32400000L);
        
        Date obsIngestedTooRecentAIACorrCase = new Date();
        obsIngestedTooRecent.setTime(obsIngestedTooRecentAIACorrCase.getTime() - 32400000L);

        Date twoishWeeksAgo = new Date();
        // 18 days, written as 1000 ms times 86400 s times 18.
        twoishWeeksAgo.setTime(twoishWeeksAgo.getTime() - (1000L*86400L*18L));
        
        Connection c=HCRConsts.connectHCR();
        
        //matches obs older than ~18 days that were ingested in the last 9 hours and lack a recent L2 cutout
        PreparedStatement coolHeelsOldObs =c.prepareStatement("select * from voevents where iris_obsshort = ? and \"startTime\" < '"+HCRConsts.timeFormatDB.format(twoishWeeksAgo)+"' "
        + "and \"receiptTime\" > '"+HCRConsts.timeFormatDB.format(obsIngestedTooRecent)+"' and sdo_ssw_jobid is not null "
        + "and sdo_ssw_jobid not in (select sdo_ssw_jobid from iris_aia_cutouts where irisaia_cutout_level2_doneat > '"+HCRConsts.timeFormatDB.format(twoishWeeksAgo) +"')");

        
        BufferedWriter write = new BufferedWriter(new FileWriter(READY_FOR_CUBES.replace(".txt","_"+datetag+".txt")));
        List<String> optionalClearFinished = new ArrayList<>();
        
        
        // Budget for new cube touches, equal to the cap minus what the pool already has requested.
        int numCubesCanEnqueue = MAX_AIA_CUBES_PENDING - ObspoolMaker.getCurrentRequestedSum(CUBEPOOL);
        int numCubesEnqueued = 0;
        int numSkippedIngestTooRecent=0;
        // Goes from the largest obsshort down, so the newest obs are enqueued first, because
        // obsshorts sort by their date prefix.
        for (String obsshort: obsshortsReadyCubes.descendingSet())
        {
            boolean skipOldOne=false;
            
            PreparedStatement psToRun = coolHeelsOldObs;
            psToRun.setString(1,obsshort);
            ResultSet rs2 = psToRun.executeQuery();
            if (rs2.next())
            {
                skipOldOne = true;
                numSkippedIngestTooRecent++;
            }
            rs2.close();
            
            if ( ! skipOldOne)
            {
                // Every obs not held back goes in the list file, including obs already in the pool
                // and obs beyond the touch budget, up to the break.
                write.write(obsshort+"\n");
                
                if (isDataOps)
                {
                    if (! skipInPoolCube.contains(obsshort))
                    {
                        if (numCubesEnqueued < numCubesCanEnqueue)
                        {
                            Runtime.getRuntime().exec("touch "+ CUBEPOOL+"/requested/"+obsshort );
                            numCubesEnqueued ++;
                        }
                    }
                    else
                    {
                        System.out.println("skipping an obsshort already in pool: "+obsshort);
                        optionalClearFinished.add("rm "+ CUBEPOOL+"/finished/"+obsshort);
                    }
                }
            }
            // Checked after each obs; when the budget is zero or less the loop ends after the
            // first obs.
            if (numCubesEnqueued >= numCubesCanEnqueue) 
            {
                System.out.println("hit limit of "+numCubesCanEnqueue+" to throw on the pile, skipping the rest (had "+obsshortsReadyCubes.size()+" total)");
                break;
            }
        }
        write.close();
        System.out.println("skipped total of "+numSkippedIngestTooRecent+" cubes for ingested too recently");
        
        
        write = new BufferedWriter(new FileWriter(READY_FOR_L2CUTOUT.replace(".txt","_"+datetag+".txt")));
        
        if (optionalClearFinished.size() > 0)
        {
            System.out.println("optionally clear finished of cubes if think there might have been bugs:");
            for (String o:optionalClearFinished)
            {
                System.out.println(o);
            }
        }

        // Every L2-ready jobid is listed, but one is touched only when it is not already in the
        // pool and has a volume; the touch always goes to L1L2OBSPOOL.
        for (String jobid : jobidsReadyL2.keySet())
        {
            
            write.write(jobid+"\n");
            if (isDataOps)
            {
                
                if (! skipInPoolL2.contains(jobid))
                {
                    String volumeDB = jobidsReadyL2.get(jobid);
                    if (volumeDB == null) continue;
                    String volumeWrite = L1L2OBSPOOL;
                    
                    Runtime.getRuntime().exec("touch "+volumeWrite+ "/requested/"+ jobid);
                }
            }
        }
        write.close();
        
        
        write = new BufferedWriter(new FileWriter(NEED_L1CUTOUT_REDONE.replace(".txt","_"+datetag+".txt")));
        for (String jobid:jobidsNeedingWork)
        {
            write.write(jobid+"\n");
        }
        write.close();
        
        // The ".txt" is replaced by the date tag alone, giving an extensionless mv script that
        // moves each jobid from the finished queue back to staging.
        String queueFile = QUEUE_L1CUTOUT_REDOS.replace(".txt","_"+datetag);
        write = new BufferedWriter(new FileWriter(queueFile));
        for (String jobid:jobidsNeedingWork)
        {
            write.write("mv /archive/ssw/ssw_service/queue_iris/finished/" + jobid + " /sanhome/data_ops/StageResubmitL1Cutouts/\n");
        }
        write.close();
        Runtime.getRuntime().exec("chmod 755 "+queueFile);
        
        
        String movieFile=MOVIE_REDO_BASE.replace(".txt",  "_"+datetag);
        write = new BufferedWriter(new FileWriter(movieFile));
        int numMoviesSkipped=0;
        // The same recent-ingest hold applies to movies; held-back obs are only counted.
        for (String obsshort: obsshortsAIAMovieRedos)
        {
            boolean skipOldOne=false;
            
            coolHeelsOldObs.setString(1,obsshort);
            
            ResultSet rs2 = coolHeelsOldObs.executeQuery();
            if (rs2.next())
            {
                skipOldOne = true;
            }
            rs2.close();
            
            if ( skipOldOne) 
            {
                numMoviesSkipped++;
            }
            else
            {
                write.write(obsshort+"\n");
            }
        }
        write.close();
        System.out.println("skipping total of "+numMoviesSkipped +" movies for obs ingested too recent");
        
        Runtime.getRuntime().exec("chmod 744 "+movieFile);
        
        ResultSet stillGshuttle=hcr.executeQuery("select count(*) from wwwaia_not_xsan ");
        stillGshuttle.next();
        int stillGS=stillGshuttle.getInt(1);
        stillGshuttle.close();
        System.out.println(" total of "+stillGS+" in wwwaia_not_xsan");
        c.close();
    }
    
    /**
     * Gives one rm per pool state directory. For CUBEPOOL and obsshort X this includes "rm
     * /sanhome/data_ops/obspool_aiap6_justcubes//requested/X", with a double separator because the
     * pool path already ends in a slash.
     */
    public List<String> getDeleteFromPoolCmds(String poolbase,String jobStr)
    {
        ArrayList<String> cmds = new ArrayList<>();
        
        for (String s:new String [] {"copied_movies_xsan","requested","finished","current","error"})
        {
            cmds.add("rm "+poolbase+File.separator+s+File.separator+jobStr);
        }
        
        return cmds;
    }
    
    /**
     * this is slow - run only if needed
     * @param q4
     * @throws SQLException
     */
    private void detailAllLevelCheck(String q4) throws SQLException
    {
        List<String> obsshortsIgnoreInProgress = new ArrayList<>();

        //skip obs whose cubes are currently being made
        try
        {
            // Obs in the cube pool's current/ directory are skipped; if the listing is null, the
            // loop throws, the error is printed, and nothing is skipped.
            File currentDir = new File(CUBEPOOL +  "current/");
            currentDir.list();
            new File(CUBEPOOL + "requested/");
            String [] runningSoon = currentDir.list();
            for (String r:runningSoon) obsshortsIgnoreInProgress.add(r);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        ResultSet rs = hcr.executeQuery(q4);
        while (rs.next())
        {
            boolean missingAnyMovie = false;
            boolean missingAnyCube = false;
            String obsshort = rs.getString("iris_obsshort");
            
            if (obsshortsIgnoreInProgress.contains(obsshort))
            {
                System.out.println("skipping "+obsshort+" as still in current folder");
                continue;
            }
            
            // The obs's base path comes from its parentUrl, and the wwwaia and aia folders below
            // are checked under it.
            String path = VOEventCrawler.pUrlToBasePathIRIS(rs.getString("parentUrl"));
            String jobid = rs.getString("sdo_ssw_jobid");

            System.out.println("\n\n***checking per-wavelength AIA for "+obsshort + " and "+ jobid);

            String moviePath = path+File.separator+"wwwaia";
            String [] mp4s = new String[0];

            File tempFile = new File(moviePath);
            if (tempFile.exists())
            {
                mp4s = tempFile.list(new MovFilter());
            }

            List<String>expectedWaveBits = new ArrayList<>();
            // Movie names must contain "_171_" and similar for each expected wave, and cube names
            // "_171.fits"; the underscores are stripped only for printing.
            for (String w: getAIAWavesForObsshort(obsshort)) expectedWaveBits.add("_"+w+"_");
            for (String w:expectedWaveBits)
            {
                boolean found = false;
                for (String m:mp4s)
                {
                    if (m.contains(w))
                    {
                        found = true;
                    }
                }                    
                if (!found)
                {
                    System.out.println("Movie path "+moviePath+" missing MP4 for "+w.replaceAll("_", ""));
                    missingAnyMovie  = true;
                }
            }

            String cubePath = path+File.separator+"aia";
            String []cubes = new String [] {};

            tempFile = new File(cubePath);
            if (tempFile.exists())
            {
                cubes = tempFile.list();
            }

            expectedWaveBits.clear();
            for (String w: getAIAWavesForObsshort(obsshort)) expectedWaveBits.add("_"+w+".fits");
            for (String w:expectedWaveBits)
            {
                boolean found = false;
                for (String c:cubes)
                {
                    if (c.contains(w))
                    {
                        found = true;
                    }
                }                    
                if (!found)
                {
                    System.out.println("Cube path "+cubePath+" missing fits for "+w.replaceAll("_", ""));
                    missingAnyCube = true;
                }
            }
            
                
            // A movie redo is queued only when every cube exists, because movies cannot be remade
            // without them.
            if (!missingAnyCube)
            {
                if (missingAnyMovie) 
                {
                    obsshortsAIAMovieRedos.add(obsshort); 
                }
            }
            
            List<String> singleton = new ArrayList<>();
            singleton.add(jobid);
            // A one-element list never reaches the bulk database branch, which needs more than 10,
            // or the summary printout, which needs more than 1.
            checkForL2Fits(singleton);
        }
        rs.close();
        
        //movies older than their cubes
        String oldWWWWAIAQ = "select iris_obsshort, martinaia_fitsdone, martinaia_wwwaiadone from voevents where martinaia_wwwaiadone is not null and martinaia_fitsdone > martinaia_wwwaiadone";
        rs = hcr.executeQuery(oldWWWWAIAQ);
        while (rs.next())
        {
            obsshortsAIAMovieRedos.add(rs.getString(1));
        }
        rs.close();
        
        //obs with more than one linked mp4 set
        String multiWWWAIAQ = "select iris_obsshort from voevents where  iris_martinaia_mpfourlinked > 1";
        rs = hcr.executeQuery(multiWWWAIAQ);
        while (rs.next())
        {
            obsshortsAIAMovieRedos.add(rs.getString(1));
        }
        rs.close();
   }
    
    /**
     * Prepared in the constructor on the main connection; selects the obsshort and prep version
     * for a jobid and is reused by checkForL2Fits.
     */
    private PreparedStatement getObsshortForJobid;
    
    /**
     * this is slow - run once every so often
     * @param jobids
     * @throws SQLException
     */
    private void checkForL2Fits(List<String> jobids) throws SQLException
    {
        // Opened on first use and kept for the object's lifetime.
        if (l2FitsCheckConn==null)
        {
            l2FitsCheckConn = HCRConsts.connectHCR();
        }
        
        // A separate Statement is needed because detailAllLevelCheck is still reading a ResultSet
        // from hcr when it calls this, and running another query on hcr would close that
        // ResultSet.
        Statement hcr2= l2FitsCheckConn.createStatement();
        
        if (jobids.size() > 10) //if checking everything assume have used the DB directly
        {
            
            ResultSet rs = hcr2.executeQuery("select * from iris_aia_cutouts where irisaia_cutout_level2_doneat is not null");
            while (rs.next())
            {
                String jobid = rs.getString("sdo_ssw_jobid");
                if (jobid != null)
                {
                    // Jobids already recorded as L2-done are removed from the caller's own list,
                    // so they are not checked on disk again; their obsshorts go straight into the
                    // ready set.
                    jobids.remove(jobid);
                    
                    //skip jobids older than ssw_service_170510
                    if (jobid.compareTo("ssw_service_170510") < 0)
                    {
                        continue;
                    }
                 
                    getObsshortForJobid.setString(1,jobid);
                    ResultSet rs2 = getObsshortForJobid.executeQuery();
                    if (rs2.next())
                    {
                        String obsshort_temp= rs2.getString(1);
                        if (obsshort_temp == null)
                        {
                            System.err.println("null iris_obsshort for "+jobid);
                        }
                        else
                        {
                            obsshortsReadyCubes.add(obsshort_temp);
                        }
                    }
                    rs2.close();

                }
            }
            rs.close();
        }
        int withL2=0;
        int withoutL2 = 0;
        int missingSomeWaves = 0;
        
            PreparedStatement getVolume = l2FitsCheckConn.prepareStatement("select volume from iris_aia_cutouts where sdo_ssw_jobid = ?");
        
        for (String c: jobids)
        {
            try
            {

                // Jobids before ssw_service_170510 are not checked.
                if (c.compareTo("ssw_service_170510") < 0)
                {
                    continue;
                }

                File dir = new File("/ariel/triton2/ssw/ssw_client/data/"+c);
                // A missing directory makes list return null, and the loops below throw; the outer
                // catch prints the jobid and moves on.
                String [] l2s = dir.list(new L2FitsFilter(null));
                String [] allFits = dir.list(new CutoutAIAFitsFilter());
                String [] listFiles = dir.list(new CutoutListFilter());
                boolean l1LooksDone = true;
                
                List<String>expectedWaveBits = new ArrayList<>();
                for (String w:getAIAWavesJobid(c)) expectedWaveBits.add(w+"_.list");
                for (String w:expectedWaveBits)
                {
                    boolean found = false;
                    for (String l:listFiles)
                    {
                        if (l.contains(w)) found = true;
                    }                    
                    if (!found)
                    {
                        if (l1LooksDone) System.out.println("***");
                        System.out.println("Cutout path "+dir.getAbsolutePath()+" missing cutout lists for "+w);
                        l1LooksDone = false;
                    }
                }
                
                if (!l1LooksDone)
                {
                    // Incomplete lists in a directory written more than an hour ago mark the jobid
                    // as needing work; newer ones are taken to be still in progress.
                    long timeDiff =new Date().getTime() - dir.lastModified();
                    if (timeDiff > 3600000)
                    {
                        jobidsNeedingWork.add(c);
                        missingSomeWaves++;
                    }
                    else
                    {
                        System.out.println("incomplete but ignoring "+dir.getAbsolutePath()+" because recent writes");
                    }
                }
                int l2Count = l2s.length;
                // L1 count is all fits minus L2 fits; for example 200 fits with 100 L2 gives 100
                // L1.
                int l1Count = allFits.length-l2Count;
                
                //TODO - cleanup some duplicated code here
                String message = c + " is missing L2 Fits";
                if (l2Count>0)
                {
                    message+= ", has "+l2Count+"/"+l1Count;
                }
                
                // 99 percent rule: 100 L1 fits give a threshold of 99.0, so 99 L2 fits count as
                // done. A directory with no fits at all also passes, since 0 >= 0.
                double l1CountThresh = l1Count * 0.99;
                if ( l2Count  >= l1CountThresh)
                {
                    message=c + " has its L2 fits";
                    withL2++;
                    if (l1LooksDone)
                    {
                        try
                        {
                            getObsshortForJobid.setString(1, c);
                            ResultSet rs2 = getObsshortForJobid.executeQuery();
                            // With no row, getString throws and the catch below prints it, leaving
                            // the obs out of the ready set.
                            rs2.next();
                            String obsshort = rs2.getString(1);

                            obsshortsReadyCubes.add(obsshort);
                        }
                        catch (SQLException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    withoutL2++;
                    try
                    {
                        if (l1LooksDone)
                        {
                            getVolume.setString(1, c);
                            ResultSet rs = getVolume.executeQuery();
                            rs.next();
                            // A null volume is stored as it is, and writeOutObspoolLists later
                            // skips touching that jobid.
                            jobidsReadyL2.put(c, rs.getString(1));
                            rs.close();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        System.err.println("error checking volume etc for  " +c);
                    }
                }
                        
                // Only partial results have the "/" from the count text, so full successes and
                // complete misses are not printed.
                if (message.contains("/"))//only report partially done L2
                {
                    System.out.println(message);
                }
            }
            catch (Exception e)
            {
                System.err.println("some exception looking at jobid "+c);
                e.printStackTrace();
            }
        }
        if ( jobids.size() > 1)
        {
            System.out.println(withL2 + " with all L2Fits newly discovered, total including those already in DB is "+obsshortsReadyCubes.size());
            System.out.println(withoutL2 + " needing L2Fits");
            System.out.println(missingSomeWaves + " missing some wavelengths");
        }
        hcr2.close();
        getVolume.close();
    }
    
    /**
     * Prints the query and then the integer in the first column of its first row.
     */
    private void quickCount(String query) throws SQLException
    {
        System.out.println(query);
        ResultSet rs = hcr.executeQuery(query);
        rs.next();
        System.out.println(rs.getInt(1));
        rs.close();        
    }
    
    /**
     * Runs the query and returns its obsshorts, dropping nulls and calibration obs. A calibration
     * obs is a three-part obsshort whose 10-digit third part starts with 42033, 42034 or 42055 or
     * equals 4204000008; for example "20220312_013543_4203312345" is skipped.
     */
    private List<String> getObsshortsMissingCutouts(String query) throws SQLException
    {
        System.out.println(query);
        ResultSet rs = hcr.executeQuery(query);
        ArrayList<String> obsshorts = new ArrayList<String>();
        int calsSkipped = 0;
        while (rs.next())
        {
            String obsshort = "";
            try
            {
                boolean include = true;
                obsshort = rs.getString("iris_obsshort");
                if (obsshort == null) 
                {
                    include = false;
                }
                else
                {
                    String[] parts = obsshort.split("_");
                    if (parts.length == 3)
                    {
                        if (parts[2].length() == 10)
                        {
                            if ( (parts[2].startsWith("42033")) || (parts[2].startsWith("42034")) || (parts[2].startsWith("42055")) || (parts[2].equals("4204000008"))  )
                            {
                                System.out.println("skipping cal "+obsshort);
                                calsSkipped++;
                                include = false;
                            }
                        }
                    }
                }
                if (include)
                {
                    obsshorts.add(obsshort);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.err.println("error on parsing "+ obsshort);
            }
        }
        rs.close();
        System.out.println("skipped "+calsSkipped+" calibration obs");
        return obsshorts;
        
    }
    
    /**
     * Set once in the constructor. Every touch, mv and marker removal in goMain and
     * writeOutObspoolLists depends on it; without it only list files are written.
     */
    private boolean isDataOps=false;
    
    public CubeCounter() throws SQLException
    {
        // The connection stays open for the object's life; hcr and getObsshortForJobid both run on
        // it.
        Connection conn =HCRConsts.connectHCR();
        hcr=conn.createStatement();
        getObsshortForJobid  = conn.prepareStatement("select iris_obsshort, iris_prep_version from voevents where sdo_ssw_jobid = ?");
        
        // contains matches any USER value that includes data_ops, while killBadCubes needs an
        // exact, case-insensitive match; a missing USER variable makes getenv return null and this
        // throws.
        if (System.getenv("USER").contains("data_ops"))
        {
            System.out.println("am data ops");
            isDataOps = true;
        }
    }
    
    /**
     * Obsshorts whose cutouts have Level 2 fits; filled by checkForL2Fits, filtered and enqueued
     * by writeOutObspoolLists.
     */
    private TreeSet<String> obsshortsReadyCubes = new TreeSet<String>();
    /**
     * Jobids whose Level 1 is complete but Level 2 is not, mapped to their recorded volume; a null
     * volume blocks the pool touch.
     */
    private TreeMap<String,String> jobidsReadyL2 = new TreeMap<String,String>();
    /**
     * Jobids whose cutout lists or directories need redoing; filled by checkAllTimestamps and
     * checkForL2Fits and written out as a list and a mv script.
     */
    private TreeSet<String> jobidsNeedingWork = new TreeSet<String>();
    
    /**
     * When true, goMain runs the slow per-obs and L2 fits checks, and checkAllTimestamps looks for
     * missing Level 2 times instead of Level 1.
     */
    private boolean checkL2=false;
    private void setCheckL2(boolean val)
    {
        checkL2=val;
    }
    
    private static final boolean CHECK_MISSING_AIA = false;

    /**
     * Shared by most methods; running a new query on it closes any ResultSet it returned before,
     * so calls that nest open their own statements.
     */
    private Statement hcr;
    private Connection l2FitsCheckConn;
    /**
     * SP pool root; goSOTSP skips obs already in any of its state directories.
     */
    public static final String OBSPOOL_BASE = "/sanhome/data_ops/obspool_martinsp/";
    public static final String METHOD_NAME = "iris_sotsp_all";
    public static final String SRCFILE_FOR_POOL = "/sanhome/opsuser/SPUnusedList.txt";
    /**
     * Same overlap query as goSOTSP but with a fixed start date in place of the computed look-back
     * window.
     */
    public static final String   MAIN_DB_QUERY = 
            "select iris_obsshort from voevents where "+

            "\"eventKey\" in (select eventkey_1 from overlap_obs where instrument_1 = 'IRIS' "+
            "and instrument_2 = 'SOTSP' and eventkey_2 in (select \"eventKey\" from voevents where philsp_compurl is not null)) "+
            "and (martinsp_compurl is null ) and (  \"startTime\" > '2020-05-01')"
;    



    
    /**
     * The same path that prepPartialCalRedos and doKillBadCubesDB write and chmod literally.
     */
    public static final String KILL_VOE_SCRIPT = "/sanhome/opsuser/PartailCalRemoveSDOVOEScript";
    
   
}
