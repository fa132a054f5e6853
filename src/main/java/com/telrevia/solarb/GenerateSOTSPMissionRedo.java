/*
 * Finds sotsp scans whose derived products are missing from the archive trees or older than their
 * inputs, and turns them into operator actions: rm scripts, one-command .pro batch jobs, obspool
 * input lists and database flag resets. Most checks walk a source tree with recurseGetScanIDs, map
 * each scan ID to its destination folder with fullPathForScanID, and compare file modification
 * times in findScanIDsOutdated. Generated files go under REDO_TEMP_DIR or the user's home area,
 * and the shell steps that use them are printed, not run; only chmod is executed. The static
 * knownBad set is loaded by fullMissionLevel1Run and read by findLevel1ToRerun, so that loading
 * must happen first. HCRConsts date formats must be initialised before any parsing or formatting.
 */
package com.telrevia.solarb;

import com.telrevia.GenUtil;
import com.telrevia.hcriris.FitsFilter;
import com.telrevia.hcriris.pipeline.SortHinodeErases;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class GenerateSOTSPMissionRedo {
    
    /**
     * Built once at class load from the USER environment variable; if USER is unset, string
     * concatenation puts the text null into the path. The method that checks the level2
     * sotsp/original tarballs overwrites this file with one obsshort per line.
     */
    public static final String SRCFILE_FOR_POOL_MARTINSP = "/sanhome/"+System.getenv("USER")+"/SPOutdatedList.txt";
    
    /**
     * main calls only fullMissionLevel1Run, with date comparison on, so months whose checks all
     * pass are skipped. The date formats are initialised first because every later step parses or
     * formats through the shared HCRConsts formats.
     */
    public static void main(String[] args) throws ParseException,  IOException, SQLException {

        HCRConsts.initDateFormats();

        System.out.println("GenerateSOTSPMissionRedo starting at "+new Date());
        
        GenerateSOTSPMissionRedo sotsper = new GenerateSOTSPMissionRedo();

        sotsper.fullMissionLevel1Run(true);

        System.out.println("\n\n");
        
    }
    
    /**
     * For each log that RecentWriteFilter accepts and whose name is
     * sp_make_cube_obspool_<scan>.log, clears the compression-started flag on voevents rows whose
     * parentUrl contains the scan text. A failing update is printed and the loop goes on to the
     * next log. No startTime window narrows the match, unlike the two compressed-case methods
     * below.
     */
    private void resetPhilCubeCompressions() throws SQLException {
        
        String logDir = "/sanhome/data_ops/obspool_philsp/logs/";
        // listFiles returns null when the directory cannot be read, so the log directory has to
        // exist for the loop below.
        File[] recentlyDoneLogs = new File(logDir).listFiles(new RecentWriteFilter());
        Statement hcr = HCRConsts.connectHCR().createStatement();
        for (File f : recentlyDoneLogs) {
            String logName = f.getName();
            if (logName.startsWith("sp_make_cube_obspool_") && logName.endsWith(".log")) {
                // Example: sp_make_cube_obspool_X.log becomes X, which is then matched by
                // substring inside parentUrl.
                String scan = f.getName().replace("sp_make_cube_obspool_", "").replace(".log", "");
                System.out.println("would reset for "+scan);
                String update = "update voevents set philsp_compstarted = false where philsp_compstarted = true and \"parentUrl\" ilike '%"+scan+"%'";
                System.out.println(update);
                try {
                    hcr.executeUpdate(update);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Closing the connection obtained from the statement also releases the statement.
        hcr.getConnection().close();
        
    }
    
    /**
     * Collects the obsshort folders under the level2 tree whose sotsp/original tarballs predate
     * the matching compressed cube tarball. It writes them one per line to the pool source file,
     * truncating any earlier list, then prints how to feed that file to ObspoolMaker with database
     * querying off.
     */
    private void doMartinIRISCase() throws ParseException, IOException {
        
        TreeSet<String> outdatedObsshort = findObsshortsOutdatedMartinSP("/ariel/ssw/irisa/data/level2/");
        BufferedWriter bw = new BufferedWriter(new FileWriter(SRCFILE_FOR_POOL_MARTINSP));
        for (String o : outdatedObsshort) {
            bw.write(o+"\n");
        }
        bw.close();
        
        System.out.println("run ObspoolMaker with the martin-sp , DB_QUERY false, and from file "+SRCFILE_FOR_POOL_MARTINSP);
        System.out.println("probably is mostly /sanhome/"+System.getenv("USER")+"/ReRequestObspool ");
    }
    
    /**
     * For each obsshort that has a sotsp subfolder, looks in sotsp/original for files named
     * spcubes_<scanID>.tar.gz and compares each one's modification time with the compressed cube
     * tarball for the same scan. The obsshort is flagged when any such compressed tarball is
     * newer. A scan with no compressed tarball in either tree is neither flagged nor reported. The
     * TreeSet keeps each obsshort once, in sorted order.
     */
    private TreeSet<String> findObsshortsOutdatedMartinSP(String topdir) throws ParseException {

        TreeMap<String, String> obsshortsToSrcPaths = recurseGetObsshortsWithSotsp(topdir);
        TreeSet<String> obsshortsRerun = new TreeSet<>();
        for (String obsshort : obsshortsToSrcPaths.keySet()) {
            String srcPath = obsshortsToSrcPaths.get(obsshort);
            System.out.println("checking for sotsp: " + srcPath);
            // Obsshorts without sotsp/original are skipped silently, even though they were found
            // to have a sotsp folder.
            File origDir = new File(srcPath + File.separator + "sotsp" + File.separator + "original");
            if (!origDir.exists()) {
                continue;
            }
            for (File src : origDir.listFiles()) {
                Date srcMartinSpTimestamp = new Date();
                srcMartinSpTimestamp.setTime(src.lastModified());
                String name = src.getName();
                if (name.startsWith("spcubes_")) {
                    // Example: spcubes_S.tar.gz yields scan ID S. If the remainder does not parse
                    // as a scan ID, fullPathForScanID throws ParseException, which ends the whole
                    // search.
                    String scanID = name.replace("spcubes_", "").replace(".tar.gz", "");
                    String src2D = fullPathForScanID("/archive1/hinode/sot/spcubes_compressed/2D/", scanID);
                    String src3D = fullPathForScanID("/archive1/hinode/sot/spcubes_compressed/3D/", scanID);
                    // If several .tar.gz files sit in one folder, the last one listed wins, and
                    // File.listFiles does not promise any order. A 3D tarball replaces a 2D one,
                    // and the message below is printed once for each 3D tarball found after a 2D
                    // match.
                    File compareTo = null;
                    File tarball2DFolder = new File(src2D);
                    if (tarball2DFolder.exists() && tarball2DFolder.isDirectory()) {
                        for (File f : tarball2DFolder.listFiles()) {
                            if (f.getName().endsWith(".tar.gz")) {
                                compareTo = f;
                            }
                        }
                    }
                    File tarball3DFolder = new File(src3D);
                    if (tarball3DFolder.exists() && tarball3DFolder.isDirectory()) {
                        for (File f : tarball3DFolder.listFiles()) {
                            if (f.getName().endsWith(".tar.gz")) {
                                if (compareTo != null) {
                                    System.out.println("weird - got contents in both "+tarball2DFolder+" and "+tarball3DFolder);
                                }
                                compareTo = f;
                            }
                        }
                    }
                    if (compareTo != null) {
                        Date origTarballTimestamp = new Date();
                        origTarballTimestamp.setTime(compareTo.lastModified());
                        // Only a strictly newer compressed tarball flags the obsshort; equal
                        // timestamps count as up to date.
                        if (origTarballTimestamp.after(srcMartinSpTimestamp)) {
                            System.out.println("flagging scanID " + " due to time diff " + srcMartinSpTimestamp + " for "
                                    + src.getAbsolutePath() + " and " + origTarballTimestamp + " for " + compareTo.getAbsolutePath());
                            obsshortsRerun.add(obsshort);
                        } else {
                            System.out.println("passing on " + src.getAbsolutePath());
                        }
                    }
                }
            }
        }
        
        return obsshortsRerun;
        
    }

    private void doLevel1dCase() {
    }
    
    // go check level2.1 if it's in level2d
    // then go clear out level2d if bad
    // then figure out which months to rerun
    private void doLevel2d21Case() throws ParseException, IOException {
     
        // Compares level2.1hao scans against level2d. For this source and destination pair,
        // findScanIDsOutdated also turns on the fixed-cutoff test and the disambiguated-index
        // test.
        System.out.println("doing level2.1hao -> level2d checks");
        TreeMap<String, String> notPresentLevel2d = new TreeMap<>();
        // Scans with no level2d folder go into notPresentLevel2d, keyed by scan ID with the
        // expected level2d path as value. Scans whose level2d is older or fails the extra tests
        // come back in the list.
        List<String> outdatedLevel2d = findScanIDsOutdated("/archive1/hinode/sot/level2.1hao/", "/archive1/hinode/sot/level2d/", null, notPresentLevel2d);
        
        System.out.println("\n\n\nNot in Level2d:");
        for (String s : notPresentLevel2d.keySet()) {
            String l2dPath = notPresentLevel2d.get(s);
            // The third column turns the level2d path into the matching level2.1hao path by plain
            // text replacement.
            System.out.println(s+" --- "+l2dPath+" --- "+l2dPath.replace("level2d", "level2.1hao"));
        }

        if (!outdatedLevel2d.isEmpty()) {
            // The erase script is written but not run. It holds rm -rfv lines for outdated scans
            // only, because missing scans have nothing to delete, and each run overwrites it.
            String delscript = "/sanhome/"+System.getenv("USER")+"/EraseOldLevel2dScript";
            BufferedWriter bw = new BufferedWriter(new FileWriter(delscript));
            for (String scan : outdatedLevel2d) {
                String rmCmd = "rm -rfv "+fullPathForScanID("/archive1/hinode/sot/level2d/", scan);
                bw.write(rmCmd+"\n");
            }
            bw.close();
            // chmod runs as a separate process, and exec returns without waiting for it.
            Runtime.getRuntime().exec("chmod 755 "+delscript);
            System.out.println("run as data_ops: \n"+delscript);
        } else {
            System.out.println("no old level2d to clear out");
        }
        
        // Missing scans join the rerun set only after the erase script is written, so they get
        // month jobs but no rm lines.
        outdatedLevel2d.addAll(notPresentLevel2d.keySet());
        if (outdatedLevel2d.isEmpty()) {
            System.out.println("no months of level2d to rerun");
            return;
        }
        System.out.println("found total of "+outdatedLevel2d.size()+" scanIDs to run + rerun");
        
        // Keyed by job file name, so many scans from one month collapse into a single job, and the
        // jobs come out in month order.
        TreeMap<String, String> monthCmds = new TreeMap<>();
        for (String scan : outdatedLevel2d) {
            // Keeps the first six characters, swaps characters 6 and 7 for 01 and reattaches
            // everything from index 8. The rebuilt ID differs from the scan ID only there, and
            // irisObsdirFormat must still parse it.
            String monthFirst = scan.substring(0, 6)+"01";
            String scanDummyFirst = monthFirst + scan.substring(8);
            Date thisOne = HCRConsts.irisObsdirFormat.parse(scanDummyFirst);
            Date nextMonth = new Date();
            // 86400 × 38 × 1000 = 3,283,200,000 ms, which is 38 days. Counted from the first of a
            // month, 38 days lands between the 8th of the next month (after a 31-day month) and
            // the 11th (after a 28-day month), never two months on. The lines below trim that date
            // back to the 1st.
            nextMonth.setTime(thisOne.getTime() + 86400L * 38L * 1000L);
            String fn = "go_sotsp_level2dsummary_month_"+monthFirst+"_0000.pro"; 
            // The arguments are rebuilt as year/month/day text with a midnight time from the
            // eight-character prefix. The end bound is the first of the following month, so each
            // job spans one calendar month.
            String cmd = "sotsp_level2dsummary_month,'"+monthFirst.substring(0,4)+"/"+monthFirst.substring(4,6)+"/"+monthFirst.substring(6,8) +" 00:00:00',";
            String nextMonthFirst = HCRConsts.irisObsdirFormat.format(nextMonth);
            nextMonthFirst = nextMonthFirst.substring(0,6)+"01";
            cmd += "'"+nextMonthFirst.substring(0,4)+"/"+nextMonthFirst.substring(4,6)+"/"+nextMonthFirst.substring(6,8) +" 00:00:00'";
            monthCmds.put(fn, cmd);
        }
        
        System.out.println("***\n\n\n\n***");
        System.out.println("as data_ops anywhere:\n");
        System.out.println("cp /sanhome/"+System.getenv("USER")+"/SOTSPRedos/go_sotsp*.pro /archive/ssw/site/logs/sotsp_jobs/");
        System.out.println("setenv IDL_DIR /usr/local/exelis/idl");
        System.out.println("cd /archive/ssw/site/logs/sotsp_jobs/\n\n");
        System.out.println("source $SSW/gen/setup/setup.ssw /quiet\n\n");

        for (String fn : monthCmds.keySet()) {
            // FileWriter does not create missing directories, so REDO_TEMP_DIR must already exist.
            // Each file holds the one command followed by end, the form that the printed ssw_batch
            // lines run.
            BufferedWriter bw = new BufferedWriter(new FileWriter(REDO_TEMP_DIR+fn));
            bw.write(monthCmds.get(fn)+"\n");
            bw.write("end\n");
            bw.close();
            // Printed only: the operator runs these after copying the .pro files as the
            // instructions above describe.
            String runCmd = "ssw_batch "+fn+" "+fn+".log";
            System.out.println(runCmd);
        }
        
    }
    
    /**
     * Same flow as the level2.1hao check above, but sourced from level2hao. With this source path
     * findScanIDsOutdated applies only the timestamp comparison, so scans are flagged only for
     * being missing or older than their level2hao inputs.
     */
    private void doLevel2dCase() throws ParseException, IOException {
        
        System.out.println("doing level2hao -> level2d checks");
        TreeMap<String, String> notPresentLevel2d = new TreeMap<>();
        List<String> outdatedLevel2d = findScanIDsOutdated("/archive1/hinode/sot/level2hao/", "/archive1/hinode/sot/level2d/", null, notPresentLevel2d);
        
        System.out.println("\n\n\nNot in Level2d:");
        for (String s : notPresentLevel2d.keySet()) {
            String l2dPath = notPresentLevel2d.get(s);
            System.out.println(s+" --- "+l2dPath+" --- "+l2dPath.replace("level2d", "level2hao"));
        }

        if (!outdatedLevel2d.isEmpty()) {
            String delscript = "/sanhome/"+System.getenv("USER")+"/EraseOldLevel2dScript";
            BufferedWriter bw = new BufferedWriter(new FileWriter(delscript));
            for (String scan : outdatedLevel2d) {
                String rmCmd = "rm -rfv "+fullPathForScanID("/archive1/hinode/sot/level2d/", scan);
                bw.write(rmCmd+"\n");
            }
            bw.close();
            Runtime.getRuntime().exec("chmod 755 "+delscript);
            System.out.println("run as data_ops: \n"+delscript);
        } else {
            System.out.println("no old level2d to clear out");
        }
        
        outdatedLevel2d.addAll(notPresentLevel2d.keySet());

        if (outdatedLevel2d.isEmpty()) {
            System.out.println("no months of level2d to rerun");
            return;
        }
        
        TreeMap<String, String> monthCmds = new TreeMap<>();
        // Month grouping works as in the level2.1hao variant: one job per distinct month, each
        // ending at the first of the next month.
        for (String scan : outdatedLevel2d) {
            String monthFirst = scan.substring(0, 6)+"01";
            String scanDummyFirst = monthFirst + scan.substring(8);
            Date thisOne = HCRConsts.irisObsdirFormat.parse(scanDummyFirst);
            Date nextMonth = new Date();
            nextMonth.setTime(thisOne.getTime() + 86400L * 38L * 1000L);
            String fn = "go_sotsp_level2dsummary_month_"+monthFirst+"_0000.pro"; 
            String cmd = "sotsp_level2dsummary_month,'"+monthFirst.substring(0,4)+"/"+monthFirst.substring(4,6)+"/"+monthFirst.substring(6,8) +" 00:00:00',";
            String nextMonthFirst = HCRConsts.irisObsdirFormat.format(nextMonth);
            nextMonthFirst = nextMonthFirst.substring(0,6)+"01";
            cmd += "'"+nextMonthFirst.substring(0,4)+"/"+nextMonthFirst.substring(4,6)+"/"+nextMonthFirst.substring(6,8) +" 00:00:00'";
            monthCmds.put(fn, cmd);
        }
        
        System.out.println("***\n\n\n\n***");
        System.out.println("as data_ops anywhere");
        System.out.println("cp /sanhome/"+System.getenv("USER")+"/SOTSPRedos/go_sotsp*.pro /archive/ssw/site/logs/sotsp_jobs/");
        System.out.println("setenv IDL_DIR /usr/local/exelis/idl");
        System.out.println("cd /archive/ssw/site/logs/sotsp_jobs/\n\n");
        System.out.println("source $SSW/gen/setup/setup.ssw /quiet\n\n");

        for (String fn : monthCmds.keySet()) {
            BufferedWriter bw = new BufferedWriter(new FileWriter(REDO_TEMP_DIR+fn));
            bw.write(monthCmds.get(fn)+"\n");
            bw.write("end\n");
            bw.close();
            String runCmd = "ssw_batch "+fn+" "+fn+".log";
            System.out.println(runCmd);
        }
        
    }

    /**
     * Takes scan IDs from recent activity instead of walking the archive: the names of entries in
     * the finished job directory, and the scan part of sp_make_cube_obspool_ log names, both
     * modified within the last daysThresh days. For each one it clears the compression-started
     * flag on voevents rows whose startTime is within one day either side of the scan time and
     * whose parentUrl contains the scan ID.
     */
    private void doPhilCompressedCaseJustObspool() throws SQLException, ParseException {

        System.out.println("doing philsp -> philsp_compressed checks from /sanhome/data_ops/obspool_philsp/finished/");
        HCRConsts.initDateFormats();
        TreeSet<String> scanIDSReset = new TreeSet<>();
        
        int daysThresh = 6;
        
        File dir = new File("/sanhome/data_ops/obspool_philsp/finished/");
        File[] jobs = dir.listFiles();
        Date dateThresh = new Date();
        // 6 × 3600 × 24 × 1000 = 518,400,000 ms back from now. The long literals keep the product
        // in long arithmetic. Only strictly later modification times count.
        dateThresh.setTime(dateThresh.getTime() - daysThresh * 3600L * 24L * 1000L);
        for (File j : jobs) {
            if (j.lastModified() > dateThresh.getTime()) {
                // The raw entry name is used as a scan ID. A name that does not parse makes the
                // later parse throw, which stops the resets midway; the finally block still closes
                // the connection.
                scanIDSReset.add(j.getName());
            }
        }
        
        File[] logs = new File("/sanhome/data_ops/obspool_philsp/logs/").listFiles();
        for (File l : logs) {
            if (l.lastModified() > dateThresh.getTime()) {
                String fname = l.getName();
                if (fname.startsWith("sp_make_cube_obspool_")) {
                    // Unlike the log-directory reset above, the .log suffix is not required here;
                    // replace removes it only if it is present.
                    scanIDSReset.add(fname.replace("sp_make_cube_obspool_", "").replace(".log", ""));
                }
            }
        }
        
        Statement hcr = HCRConsts.connectHCR().createStatement();
        // The finally block closes the connection even when a parse or an update fails part-way.
        // Under the driver's default auto-commit, the updates already made stay applied.
        try {
        
        System.out.println("would run " + scanIDSReset.size() + " compression resets");
        
        for (String scan : scanIDSReset) {
            // Example: for a scan time T the window is startTime strictly between T − 86,400,000
            // ms and T + 86,400,000 ms, each bound formatted with timeFormatDB.
            Date timeBase = HCRConsts.irisObsdirFormat.parse(scan);
            Date dayBefore = new Date();
            dayBefore.setTime(timeBase.getTime() - 86400L * 1000L);
            Date dayAfter = new Date();
            dayAfter.setTime(timeBase.getTime() + 86400L * 1000L);
            String update
                    = "update voevents set philsp_compstarted = false where philsp_compstarted = true and \"startTime\" > '"
                    + HCRConsts.timeFormatDB.format(dayBefore) + "' and \"startTime\" < '"
                    + HCRConsts.timeFormatDB.format(dayAfter) + "' and \"parentUrl\" ilike '%" + scan + "%'";
            // Despite the wording, the update on the next line is executed.
            System.out.println("would run: " + update);
            hcr.executeUpdate(update);
        }
        } finally {
            hcr.getConnection().close();
        }
        
        System.out.println("ran " + scanIDSReset.size() + " compression resets");
        
    }
    
    /**
     * Archive-walking variant. It compares the 2D and 3D spcubes trees against their compressed
     * counterparts and resets the flag for every scan that is missing or outdated in either. The
     * TreeSet removes duplicates, so a scan that appears in several lists is reset once.
     */
    private void doPhilCompressedCase() throws SQLException, ParseException, IOException {

        System.out.println("doing philsp -> philsp_compressed checks");
        HCRConsts.initDateFormats();
        TreeSet<String> scanIDSReset = new TreeSet<>();
        
        TreeMap<String, String> notPresent2DTarballs = new TreeMap<>();
        TreeMap<String, String> notPresent3DTarballs = new TreeMap<>();
        // No exemptions are passed, so every file in both trees counts toward the timestamp
        // comparison. spcubes paths get no SP3D level in fullPathForScanID.
        List<String> outdated2DTarballs = findScanIDsOutdated("/archive1/hinode/sot/spcubes/2D/", "/archive1/hinode/sot/spcubes_compressed/2D/", null, notPresent2DTarballs);
        List<String> outdated3DTarballs = findScanIDsOutdated("/archive1/hinode/sot/spcubes/3D/", "/archive1/hinode/sot/spcubes_compressed/3D/", null, notPresent3DTarballs);

        scanIDSReset.addAll(notPresent3DTarballs.keySet());
        scanIDSReset.addAll(notPresent2DTarballs.keySet());
        scanIDSReset.addAll(outdated3DTarballs);
        scanIDSReset.addAll(outdated2DTarballs);
        
        Statement hcr = HCRConsts.connectHCR().createStatement();
        try {
        
        System.out.println("would run " + scanIDSReset.size() + " compression resets");
        
        for (String scan : scanIDSReset) {
            Date timeBase = HCRConsts.irisObsdirFormat.parse(scan);
            Date dayBefore = new Date();
            dayBefore.setTime(timeBase.getTime() - 86400L * 1000L);
            Date dayAfter = new Date();
            dayAfter.setTime(timeBase.getTime() + 86400L * 1000L);
            // Uses the same ±1 day startTime window and parentUrl substring match as the
            // recent-activity variant.
            String update = "update voevents set philsp_compstarted = false where philsp_compstarted = true and \"startTime\" > '"+HCRConsts.timeFormatDB.format(dayBefore)+"' and \"startTime\" < '"+HCRConsts.timeFormatDB.format(dayAfter)+"' and \"parentUrl\" ilike '%"+scan+"%'";
            System.out.println("would run: "+update);
            hcr.executeUpdate(update);
        }
        } finally {
            hcr.getConnection().close();
        }
        
        System.out.println("ran " + scanIDSReset.size() + " compression resets");
        
    }
    
    /**
     * Compares level2hao against the 2D and 3D spcubes trees, ignoring names that contain
     * level2.log, thumbnails or images. Outdated cubes in either tree get an rm -rfv line in the
     * erase script and a line in the reprocess list. Scans missing from both trees get only a
     * reprocess line. A scan missing from just one tree is neither deleted nor listed, and a scan
     * outdated in both trees appears twice in the reprocess list.
     */
    private void doPhilCubeCase() throws ParseException, IOException {

        System.out.println("doing level2hao -> philsp checks");
        TreeMap<String, String> notPresent2DCubes = new TreeMap<>();
        TreeMap<String, String> notPresent3DCubes = new TreeMap<>();
        List<String> exemptionsPhilCube = new ArrayList<>();
        // Exemptions match by substring on each entry name, and a matching directory is skipped
        // along with everything inside it.
        exemptionsPhilCube.add("level2.log");
        exemptionsPhilCube.add("thumbnails");
        exemptionsPhilCube.add("images");

        TreeMap<String, String> scanIDsToSrcPathsReuse = new TreeMap<>();
        // The first call walks level2hao and copies its scan map into scanIDsToSrcPathsReuse, so
        // the 3D check reuses that map without a second walk.
        List<String> outdated2DCubes = findScanIDsOutdated("/archive1/hinode/sot/level2hao/", "/archive1/hinode/sot/spcubes/2D/", exemptionsPhilCube, notPresent2DCubes, scanIDsToSrcPathsReuse);
        List<String> outdated3DCubes = findScanIDsOutdated(scanIDsToSrcPathsReuse, "/archive1/hinode/sot/spcubes/3D/", exemptionsPhilCube, notPresent3DCubes, "/archive1/hinode/sot/level2hao/");

        List<String> missingCubeBoth = new ArrayList<>();
        for (String miss : notPresent3DCubes.keySet()) {
            if (notPresent2DCubes.containsKey(miss)) {
                missingCubeBoth.add(miss);
            }
        }

        if (!missingCubeBoth.isEmpty()) {
            System.out.println("\n\n\nNot in either Phil cube folder:");
            for (String mm : missingCubeBoth) {
                System.out.println(mm);
            }
        } else {
            System.out.println("\n\nNo scans absent from both Phil trees");
        }

        // Both output files are opened, and so truncated, whenever anything needs reprocessing,
        // even if the erase script ends up with no lines.
        if (missingCubeBoth.isEmpty() && outdated2DCubes.isEmpty() && outdated3DCubes.isEmpty()) {
            System.out.println("no outdated Phil cubes to clear out");
        } else {
            String delscript = "/sanhome/" + System.getenv("USER") + "/EraseOldPhilCubesScript";
            BufferedWriter bw = new BufferedWriter(new FileWriter(delscript));
            String fileForObspool = "/sanhome/" + System.getenv("USER") + "/PhilSPReprocList.txt";
            BufferedWriter obspoolWrite = new BufferedWriter(new FileWriter(fileForObspool));
            boolean anyDeletes = false;
            for (String scan : outdated2DCubes) {
                String rmCmd = "rm -rfv " + fullPathForScanID("/archive1/hinode/sot/spcubes/2D/", scan);
                bw.write(rmCmd + "\n");
                obspoolWrite.write(scan + "\n");
                anyDeletes = true;
            }
            for (String scan : outdated3DCubes) {
                String rmCmd = "rm -rfv " + fullPathForScanID("/archive1/hinode/sot/spcubes/3D/", scan);
                bw.write(rmCmd + "\n");
                obspoolWrite.write(scan + "\n");
                anyDeletes = true;
            }
            for (String scan : missingCubeBoth) {
                obspoolWrite.write(scan + "\n");
            }
            obspoolWrite.close();
            bw.close();
            // chmod and the run instruction are issued only when at least one rm line was written.
            // When only missing-both scans exist, the erase script stays empty.
            if (anyDeletes) {
                Runtime.getRuntime().exec("chmod 755 " + delscript);
                System.out.println("run as data_ops: \n" + delscript);
            }
            System.out.println("feed " + fileForObspool + " to ObspoolMaker with obspool_philsp, USE_DB_QUERY = false");
        }

    }
    
    /**
     * Walks the level2d tree for leaf folders that are empty or lack index.html and prints both
     * lists. For each index-less leaf it writes a single-folder summary command into
     * go_do_singlefolders.pro under the redo directory, closed by end. A write failure is printed,
     * not rethrown.
     */
    private static void doRecurseFindMissingLevel2d() {

        HCRConsts.initDateFormats();
        TreeSet<String> emptyDirs = new TreeSet<>();
        TreeSet<String> noIndexDirs = new TreeSet<>();
        
        File path = new File("/archive1/hinode/sot/level2d/");
        TreeSet<String> cmds = new TreeSet<>();
        recurseFindMissingLevel2d(path, emptyDirs, noIndexDirs, cmds);
        
        System.out.println("all empty: ");
        for (String e : emptyDirs) {
            System.out.println(e);
        }
        System.out.println("\n\nno index.html: ");
        for (String ni : noIndexDirs) {
            System.out.println(ni);
        }
        System.out.println("\n\nfix commands:");
        for (String c : cmds) {
            System.out.println(c);
        }
        
        try {
            String scriptFile = "/sanhome/"+System.getenv("USER")+"/SOTSPRedos/go_do_singlefolders.pro";
            BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile));
            for (String c : cmds) {
                bw.write(c+"\n");
            }
            bw.write("end\n");
            bw.close();
            System.out.println(scriptFile);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }
    
    /**
     * A folder counts as a leaf when it has no subdirectories; files alone do not make it a
     * parent. Folders whose names end in _old are skipped with their whole subtree. An empty leaf
     * is only listed. A leaf with files but no index.html is listed and, if its name parses with
     * irisObsdirFormat, gets a summary command for that time; otherwise the stack trace is printed
     * and no command is made. cmds is a TreeSet, so a repeated time gives one command.
     */
    private static void recurseFindMissingLevel2d(File path, TreeSet<String> emptyDirs, TreeSet<String> noIndexDirs, TreeSet<String> cmds) {
        
        if (path.getName().endsWith("_old")) {
            return;
        }
        boolean isLeaf = true;
        boolean hasIndex = false;
        File[] subs = path.listFiles();
        for (File s : subs) {
            if (s.isDirectory()) {
                isLeaf = false;
                recurseFindMissingLevel2d(s, emptyDirs, noIndexDirs, cmds);
            }
            // index.html is checked for every entry, but the result matters only if the folder
            // turns out to be a leaf.
            if (s.getName().equals("index.html")) {
                hasIndex = true;
            }
        }
        if (isLeaf) {
            if (subs.length == 0) {
                emptyDirs.add(path.getAbsolutePath());
            } else if (!hasIndex) {
                noIndexDirs.add(path.getAbsolutePath());
                String timeName = path.getName();
                try {
                    Date time = HCRConsts.irisObsdirFormat.parse(timeName);
                    String cmdSingle = "sotsp_level2dsummary_single, '"+HCRConsts.timeFormatDB.format(time)+"'";
                    cmds.add(cmdSingle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    /**
     * For each year, counting down from the loop's upper bound, prints four quarterly level2d
     * summary commands; nothing is written or run. YYYY is replaced first, and NNYY survives that
     * step because it holds only two Y characters. NNYY then becomes the following year, so the
     * last quarter ends at the start of the next year.
     */
    public static void threeMonthChunkInterativeLevel2Run() {
        
        String[] templates = new String[] {
            
                "sotsp_level2dsummary_month, 'YYYY/01/01 00:00:00','YYYY/04/01 00:00:00'",
                "sotsp_level2dsummary_month, 'YYYY/04/01 00:00:00','YYYY/07/01 00:00:00'",
                "sotsp_level2dsummary_month, 'YYYY/07/01 00:00:00','YYYY/10/01 00:00:00'",
                "sotsp_level2dsummary_month, 'YYYY/10/01 00:00:00','NNYY/01/01 00:00:00'"
            
        };
        
        for (int year=2019; year>=2006; year--) {
            for (String t : templates) {
                String cmd = t.replaceAll("YYYY", ""+year);
                int nextYear = year + 1;
                cmd = cmd.replaceAll("NNYY", ""+nextYear);
                System.out.println(cmd);
            }
            System.out.println("\n\n");
        }
    }
    
    /**
     * Reads a saved report of findLevel1ToRerun output. For each line carrying the split-timestamp
     * message, it writes an rm -rfv line for every whitespace-separated token that contains
     * level1d. In that message the level1d folder is followed by a semicolon, which is stripped;
     * the level1hao path on the same line does not contain level1d and is left alone. The script
     * is made executable and printed for an operator to run.
     */
    public static void justKillSplitTimes() throws IOException {

        String filename = "/Users/exampleuser/workspace/IRIS_RPTSVNDoc/ForEraseNotWorthRedoing.txt";
        BufferedReader read = new BufferedReader(new FileReader(filename));

        String killScript = "/sanhome/exampleuser/EraseSplitTimesSOTSPWeb";
        BufferedWriter write = new BufferedWriter(new FileWriter(killScript));
        
        while (true) {
            String line = read.readLine();
            if (line == null) {
                break;
            }
            // This text must match the message findLevel1ToRerun prints for split folders, or no
            // line will match.
            String flag = "is split with some older";
            if (line.contains(flag)) {
                for (String p : GenUtil.whitespaceSplit(line)) {
                    if (p.contains("level1d")) {
                        String cmd = "rm -rfv " + p.replace(";", "");
                        System.out.println(cmd);
                        write.write(cmd + "\n");
                    }
                }
            }
            
        }
        
        read.close();
        write.close();
        Runtime.getRuntime().exec("chmod 755 "+killScript);
        System.out.println("run as root:\n\n"+killScript);
        
    }
    
    
    
    /**
     * Built at class load. The .pro job files below are written here, and the directory must
     * already exist because FileWriter does not create it.
     */
    public static final String REDO_TEMP_DIR = "/sanhome/"+System.getenv("USER")+"/SOTSPRedos/";
    /**
     * Two run-all scripts: one pauses 30 seconds after each batch job, the other has no pauses.
     */
    public static final String RUN_ALL_LEVEL2D = "/sanhome/"+System.getenv("USER")+"/RunAllSOTSP_Level2d";
    public static final String RUN_ALL_LEVEL2D_NOSLEEP = "/sanhome/"+System.getenv("USER")+"/RunAllSOTSP_Level2d_nosleep";
    
    /**
     * From a fixed mission start up to now, writes one level2d month-summary job per step. It then
     * writes a run-all script that launches each job in turn with a 30-second pause, plus a copy
     * without pauses. Only the paused script is made executable and printed, with a trailing & for
     * running in the background.
     */
    public static void fullMissionLevel2Run() throws ParseException,  IOException {
        
        String filenameLocal;
        List<String> l2Cmds = new ArrayList<>();
        Date start = HCRConsts.irisObsdirFormat.parse("20061015_120000");
        Date end = new Date();
        
        while (start.before(end)) {
            // The file name uses start before it is advanced. The command runs from
            // pathFormatMonth of start plus 01 to pathFormatMonth of the advanced start plus 01.
            filenameLocal = "go_sotsp_level2d_mission_" + HCRConsts.sotMonthCmdFormat.format(start) + ".pro";
            String cmd = "sotsp_level2dsummary_month, '"+HCRConsts.pathFormatMonth.format(start)+"01 00:00:00','";
            // step ahead about 30.4 days
            start.setTime(start.getTime() + 2626560000L);
            // 2,626,560,000 ms ÷ 86,400,000 ms = 30.4 days, so the day of month of start shifts a
            // little from step to step instead of staying fixed.
            cmd += HCRConsts.pathFormatMonth.format(start)+"01 00:00:00'";
            System.out.println(cmd);
            
            // Overwrites any earlier job file with the same name.
            BufferedWriter write = new BufferedWriter(new FileWriter(REDO_TEMP_DIR+filenameLocal));
            write.write(cmd + "\nend\n");
            write.close();
            l2Cmds.add("ssw_batch "+filenameLocal+ " "+filenameLocal+".log");
        }    
        
        System.out.println("***\n\n\n\n***");
        System.out.println("as data_ops anywhere");
        System.out.println("cp /sanhome/"+System.getenv("USER")+"/SOTSPRedos/go_sotsp*.pro /archive/ssw/site/logs/sotsp_jobs/");
        System.out.println("setenv IDL_DIR /usr/local/exelis/idl");
        System.out.println("cd /archive/ssw/site/logs/sotsp_jobs/\n\n");
        System.out.println("source $SSW/gen/setup/setup.ssw /quiet\n\n");
        
        BufferedWriter bw = new BufferedWriter(new FileWriter(RUN_ALL_LEVEL2D));
        BufferedWriter nosleep = new BufferedWriter(new FileWriter(RUN_ALL_LEVEL2D_NOSLEEP));
        for (String l2 : l2Cmds) {
            bw.write(l2+"\n");
            nosleep.write(l2+"\n");
            // The sleep follows every job, the last one included.
            bw.write("sleep 30\n");
        }
        bw.close();
        nosleep.close();
        // Only the paused script gets chmod here.
        Runtime.getRuntime().exec("chmod 755 "+RUN_ALL_LEVEL2D);
        System.out.println(RUN_ALL_LEVEL2D+" &");

    }
    
    public static void fullMissionCheckPhilRun() {
    }
    
    private class TimestampStructSOTSP {
        
        String scanid;
        Date level1dTime;
        Date level2dTime;
        Date philspTime;
        Date philspCompTime;
        String philspPath;
        String philspCompPath;
        Date level1haoTime;
        Date level2haoTime;
        
        Map<String, Date> irisobsshortDates;
        
    }
    
    /**
     * Loads the known-bad level1 list into knownBad and clears old go_sotsp_mission_l1_ job files
     * from the redo directory. It then steps from the mission start until 90 days before now. Each
     * step formats a start/end pair one day apart and advances the cursor by that day. When
     * doDateComparison is on, it asks allCompareOK about the month of the advanced cursor and
     * skips a month that passes. Each failing month gets a one-command .pro job and a printed
     * ssw_batch line.
     */
    public void fullMissionLevel1Run(boolean doDateComparison) throws ParseException, IOException, SQLException {
        
        knownBad = SortHinodeErases.getKnownBadLines();
        
        // Deleting only files with this prefix leaves other jobs in the shared redo directory
        // alone. It also stops stale level1 jobs from being picked up by the printed go_sotsp*.pro
        // copy step along with the new ones.
        for (File old : new File(REDO_TEMP_DIR).listFiles()) {
            if (old.getName().endsWith(".pro") && old.getName().startsWith("go_sotsp_mission_l1_")) {
                old.delete();
            }
        }
        Date start = HCRConsts.irisObsdirFormat.parse("20061015_120000");
        Date end = new Date();
        // 90 × 86,400,000 ms = 7,776,000,000 ms; the product stays in long arithmetic because the
        // first factor is long.
        end.setTime(end.getTime() - 86400L * 1000L * 90);
        List<String> l1Cmds = new ArrayList<>();
        while (start.before(end)) {
            
            String startTimeStr = HCRConsts.sotspIdlJobFormat.format(start);
            // The cursor moves one day before the file name and the comparison read it, so both
            // refer to the day after startTimeStr.
            start.setTime(start.getTime() + 86400L * 1000L);
            String endTimeStr = HCRConsts.sotspIdlJobFormat.format(start);
            String localFilenameL1 = "go_sotsp_mission_l1_" + HCRConsts.sotMonthCmdFormat.format(start)+".pro";
            
            if (doDateComparison && allCompareOK(start)) {
                // One day plus 29.4 days gives the same 30.4-day stride as the level2 run, whether
                // the month is skipped or not. 29.4 × 86,400,000 is about 2,540,160,000 ms, and
                // the cast drops any fraction.
                start.setTime((long) (start.getTime()+29.4 * 86400L * 1000L));
                continue;
            }
            
            start.setTime((long) (start.getTime()+29.4 * 86400L * 1000L));
            String l1Cmd = "sotsp_level1dsummary_month,'"+startTimeStr+"','"+endTimeStr+"'";
            String l1Filename = REDO_TEMP_DIR + localFilenameL1;
            BufferedWriter script1 = new BufferedWriter(new FileWriter(l1Filename));
            script1.write(l1Cmd+"\nend\n");
            script1.close();
            l1Cmds.add("ssw_batch "+localFilenameL1+ " "+localFilenameL1+".log");
        }
        // When no month needs a rerun, the method returns before printing the setup instructions.
        if (l1Cmds.isEmpty()) {
            System.out.println("No old level1d months to rerun");
            return;
        }        
        System.out.println("***\n\n\n\n***");
        System.out.println("as data_ops anywhere");
        System.out.println("cp /sanhome/"+System.getenv("USER")+"/SOTSPRedos/go_sotsp*.pro /archive/ssw/site/logs/sotsp_jobs/");
        System.out.println("setenv IDL_DIR /usr/local/exelis/idl");
        System.out.println("cd /archive/ssw/site/logs/sotsp_jobs/\n\n");
        System.out.println("source $SSW/gen/setup/setup.ssw /quiet\n\n");
        for (String l1 : l1Cmds) {
            System.out.println(l1);
        }
    }
    
    /**
     * Rechecks every path in the known-bad list against level1d without any database comparison
     * and prints those still flagged. If knownBad was loaded from the same list, a path whose
     * level1d folder is missing or sparse is reported as a known crash and not returned. Only
     * FITS-count and timestamp failures then come back.
     */
    private void checkJustHistoricalBadL1() throws IOException, SQLException {
        
        Set<String> badL1Paths = SortHinodeErases.getKnownBadLines();
        List<File> pathsCheck = new ArrayList<>();
        for (String p : badL1Paths) {
            pathsCheck.add(new File(p));
        }
        List<String> trulyStillBad = findLevel1ToRerun(pathsCheck, null);
        System.out.println("actually missing/old ones: ");
        for (String s : trulyStillBad) {
            System.out.println(s);
        }
        
    }
    
    /**
     * Checks each level1hao leaf folder against its level1d twin, found by replacing /level1hao/
     * with /level1d/ in the absolute path, and returns the level1hao paths that need a rerun. A
     * path is added again for each check it fails, so callers should only test for emptiness or
     * tolerate repeats. When scanIdsInHCR is given, it also collects scans whose database entry is
     * absent or dated before the newest level1hao file. It prints the commands to regenerate their
     * events, with one mkdir per output folder.
     */
    private List<String> findLevel1ToRerun(List<File> pathsCheck, TreeMap<String, java.util.Date> scanIdsInHCR) throws SQLException {
        
        List<String> badLev1Hao = new ArrayList<>();
        TreeMap<String, String> scanIdBadVOE = new TreeMap<>();
        for (File path : pathsCheck) {
            
            File l1dPath = new File(path.getAbsolutePath().replace("/level1hao/", "/level1d/"));
            if (path == null || !path.exists()) {
                System.out.println("skipping not-here l1 hao "+path.getAbsolutePath());
                continue;
            }
            // A level1d folder with fewer than 5 entries counts as missing. Paths in knownBad are
            // skipped so known crashes are not retried; knownBad must be loaded before this point.
            if (!(l1dPath.exists()) || l1dPath.listFiles().length < 5) {
                System.out.println("missing l1d equiv to "+path.getAbsolutePath()+" but check if it's a weird format first?");
                if (knownBad.contains(path.getAbsolutePath())) {
                    System.out.println("but skipping as it is a known crash");
                } else {
                    badLev1Hao.add(path.getAbsolutePath());
                }
                continue;
            }
            long mostRecentHAO = 0;
            // The starting values are chosen so that any real timestamp replaces them: 0 for the
            // maxima, Long.MAX_VALUE for the minimum.
            long earliestLevel1d = Long.MAX_VALUE;
            long latestLevel1d = 0;
            
            int numFitsLevel1d = 0;
            
            for (File hao : path.listFiles()) {
                mostRecentHAO = Math.max(hao.lastModified(), mostRecentHAO);
            }
            for (File d : l1dPath.listFiles()) {
                // The earliest level1d time ignores sotsp_longi and _context_ files, but the
                // latest time includes them, so those files can make a folder look split rather
                // than wholly older.
                if (!(d.getName().contains("sotsp_longi")) && ! d.getName().contains("_context_")) {
                    earliestLevel1d = Math.min(earliestLevel1d, d.lastModified());
                }
                latestLevel1d = Math.max(latestLevel1d, d.lastModified());
                if (d.getName().startsWith("sotsp_") && d.getName().endsWith(".fits")) {
                    numFitsLevel1d ++;
                }
            }
            // Only names that start with sotsp_ and end with .fits are counted. Fewer than 4 flags
            // the path, but the timestamp checks still run.
            if (numFitsLevel1d < 4) {
                System.out.println(path.getAbsolutePath()+" only has "+numFitsLevel1d+" of the expected 4 FITS files");
                badLev1Hao.add(path.getAbsolutePath());
            }
            // Example: newest hao at 100 with level1d spanning 50 to 200 is a split folder;
            // level1d spanning 50 to 90 is wholly older. Both are flagged and only the message
            // differs. justKillSplitTimes later searches for the split message.
            if (mostRecentHAO > earliestLevel1d) {
                Date haoForMessage = new Date();
                haoForMessage.setTime(mostRecentHAO);
                Date l1dForMessageEarly = new Date();
                l1dForMessageEarly.setTime(earliestLevel1d);
                if (mostRecentHAO > latestLevel1d) {
                    System.out.println(path.getAbsolutePath()+" looks newer than "+l1dPath+ "   comparing "+haoForMessage+" to "+l1dForMessageEarly);
                    badLev1Hao.add(path.getAbsolutePath());
                } else {
                    System.out.println(path.getAbsolutePath()+" is split with some older and newer than "+l1dPath+"; for now will try it");
                    badLev1Hao.add(path.getAbsolutePath());                    
                }
            }
            
            // A scan missing from the database is flagged for rerun and also queued for a new
            // event. A scan whose database date is older than the newest level1hao file is queued
            // for a new event but not flagged.
            if (scanIdsInHCR != null) {
                String scanIdFilesystem = path.getName();
                if (!scanIdsInHCR.containsKey(scanIdFilesystem)) {
                    System.out.println("DB query not finding "+scanIdFilesystem);
                    scanIdBadVOE.put(scanIdFilesystem, l1dPath.getAbsolutePath());
                    badLev1Hao.add(path.getAbsolutePath());
                } else {
                    java.util.Date dbDate = scanIdsInHCR.get(scanIdFilesystem);
                    if (dbDate.getTime() < mostRecentHAO) {
                        System.out.println("flagging "+scanIdFilesystem+" as it is before HAO");
                        scanIdBadVOE.put(scanIdFilesystem, l1dPath.getAbsolutePath());
                    }
                }
            }
            
        }
        for (String pathVOE : scanIdBadVOE.values()) {
            System.out.println("would re-VOE for "+pathVOE);
        }
        TreeSet<String> mkdirCmds = new TreeSet<>();
        for (String scanId : scanIdBadVOE.keySet()) {
            String pathVOE = scanIdBadVOE.get(scanId);
            // The first six characters of the scan ID name the event output folder. The mkdir
            // lines go into a TreeSet, so each folder appears once.
            String voeFolderPart = scanId.substring(0, 6);
            String voeFolder = "/archive/sswdb/hinode/sotsp_voe_"+voeFolderPart;
            mkdirCmds.add("mkdir "+voeFolder);
            System.out.println("voe = sotsp_l12voe('"+pathVOE+"', /ingest, outdir = '"+voeFolder+"')");
        }
        for (String mk : mkdirCmds) {
            System.out.println(mk);
        }
        return badLev1Hao;
    }
    /**
     * Builds scan ID maps for the level1hao, level2hao, level1d and level2d trees and loads the
     * set of distinct scan IDs in voevents. It then narrows the database IDs to those present in
     * all four trees.
     */
    private void allWayCompareScanids() throws SQLException {

        TreeMap<String, String> scanIdsLev1Hao = recurseGetScanIDs("/archive1/hinode/sot/level1hao");
        TreeMap<String, String> scanIdsLev2Hao = recurseGetScanIDs("/archive1/hinode/sot/level2hao");
        TreeMap<String, String> scanIdsLev1d = recurseGetScanIDs("/archive1/hinode/sot/level1d");
        TreeMap<String, String> scanIdsLev2d = recurseGetScanIDs("/archive1/hinode/sot/level2d");
        
        TreeSet<String> scanIdsHCR = new TreeSet<>();
        String dbq1 = "select distinct sotsp_scan_id from voevents";
        Statement hcr = HCRConsts.connectHCR().createStatement();
        ResultSet rs = hcr.executeQuery(dbq1);
        while (rs.next()) {
            scanIdsHCR.add(rs.getString(1));
        }
        rs.close();
        
        String dbq2 = "select \"parentUrl\" from voevents where role = 'utility' and instrument = 'SOTSP' and sotsp_scan_id is null";
        rs = hcr.executeQuery(dbq2);
        while (rs.next()) {
            String parent = rs.getString(1);
        }
        rs.close();
        hcr.getConnection().close();
        
        TreeSet<String> commonSet = new TreeSet<>();
        
        commonSet.addAll(scanIdsHCR);
        TreeSet<String> notCommonSet = new TreeSet<>();
        
        // An ID missing from any of the four trees goes into notCommonSet only once, because it is
        // a set.
        for (String scanId : commonSet) {
            if (!scanIdsLev1Hao.containsKey(scanId)) {
                notCommonSet.add(scanId);
            }
            if (!scanIdsLev2Hao.containsKey(scanId)) {
                notCommonSet.add(scanId);
            }
            if (!scanIdsLev1d.containsKey(scanId)) {
                notCommonSet.add(scanId);
            }
            if (!scanIdsLev2d.containsKey(scanId)) {
                notCommonSet.add(scanId);
            }
        }
        
        commonSet.removeAll(notCommonSet);
        
    }
    
    /**
     * Checks one month. It finds every leaf level1hao folder holding FITS files under the month
     * path, loads the SOTSP utility events whose start and stop fall within 32 days either side of
     * start, and runs findLevel1ToRerun against them. Returns true only when nothing needs a
     * rerun; the event commands found along the way are printed as a side effect.
     */
    private boolean allCompareOK(Date start) throws SQLException {
        
        String baseDir = "/archive1/hinode/sot/level1hao/"+HCRConsts.pathFormatMonth.format(start);
        System.out.println("got date to run on: "+start+"; checking all paths in "+baseDir+" at time "+new Date());
        
        List<File> pathsCheck = new ArrayList<>();
        findSOTSPPaths(pathsCheck, new File(baseDir));
        
        Date startForScanIDQ = new Date();
        // 32 × 86,400,000 = 2,764,800,000 ms in each direction. Any instant in start's calendar
        // month lies within 31 days of start, so this window covers it.
        startForScanIDQ.setTime(start.getTime() - 86400L * 1000L * 32L);
        Date endForScanIDQ = new Date();
        endForScanIDQ.setTime(start.getTime() + 86400L * 1000L * 32L);
        TreeMap<String, java.util.Date> scanIdsInHCR = new TreeMap<>();
        String query = "select * from voevents where instrument = 'SOTSP' and role = 'utility' and \"startTime\" > '" 
            + HCRConsts.timeFormatDB.format(startForScanIDQ)+"' and \"stopTime\" < '" + HCRConsts.timeFormatDB.format(endForScanIDQ)+"'";
        Statement hcr = HCRConsts.connectHCR().createStatement();
        ResultSet rs = hcr.executeQuery(query);
        while (rs.next()) {
            // The scan ID is the last slash-separated part of parentUrl; for example .../D/S gives
            // S. A later row with the same scan ID replaces the earlier date.
            String pUrl = rs.getString("parentUrl");
            if (pUrl != null) {
                String[] parts = pUrl.split("/");
                String scanId = parts[parts.length-1];
                try {
                    // A date that fails to parse is printed and the row is dropped, so
                    // findLevel1ToRerun later treats that scan as absent from the database.
                    java.util.Date d = HCRConsts.timeFormatDB.parse(rs.getString("date"));
                    scanIdsInHCR.put(scanId, d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        rs.close();
        hcr.getConnection().close();
        
        List<String> badL1Hao = findLevel1ToRerun(pathsCheck, scanIdsInHCR);
        
        return (badL1Hao.isEmpty());
    }

    /**
     * Adds a folder when it has no subdirectories and holds at least one .fits file; unreadable
     * folders are skipped. A folder holding both subdirectories and FITS files is not added
     * itself, but its subfolders are still searched.
     */
    private static void findSOTSPPaths(List<File> paths, File curDir) {
        boolean foundDir = false;
        boolean foundFits = false;
        File[] subs = curDir.listFiles();
        if (subs == null) {
            return;
        }
        for (File s : subs) {
            if (s.isDirectory()) {
                foundDir = true;
                findSOTSPPaths(paths, s);
            }
            if (s.getName().endsWith(".fits")) {
                foundFits = true;
            }
        }
        if (!foundDir && foundFits) {
            paths.add(curDir);
        }
    }
    
    /**
     * Walks srcPathBase for scan folders and compares each one against destPathBase.
     */
    public List<String> findScanIDsOutdated(String srcPathBase, String destPathBase, List<String> fnExemptions, TreeMap<String, String> notPresentInDestScansToPaths) throws ParseException, IOException {
        TreeMap<String, String> scanIDsToSrcPaths = recurseGetScanIDs(srcPathBase);
        return findScanIDsOutdated(scanIDsToSrcPaths, destPathBase, fnExemptions, notPresentInDestScansToPaths, srcPathBase);
    }
    
    /**
     * Same as the overload above, but also copies the scan map it finds into
     * scanIDsToSrcPathsReuse, so a second comparison against another destination can skip the
     * walk.
     */
    public List<String> findScanIDsOutdated(String srcPathBase, String destPathBase, List<String> fnExemptions, TreeMap<String, String> notPresentInDestScansToPaths, TreeMap<String, String> scanIDsToSrcPathsReuse ) throws ParseException, IOException {
        TreeMap<String, String> scanIDsToSrcPaths = recurseGetScanIDs(srcPathBase);
        scanIDsToSrcPathsReuse.putAll(scanIDsToSrcPaths);
        return findScanIDsOutdated(scanIDsToSrcPaths, destPathBase, fnExemptions, notPresentInDestScansToPaths, srcPathBase);
    }
    
    /**
     * For each scan, a missing destination folder goes into notPresentInDestScansToPaths and is
     * not returned. Otherwise the scan is returned when its oldest destination file is older than
     * its newest source file. For a level2.1hao source with a level2d destination, two more tests
     * apply: destination files older than a fixed cutoff, and any index.html without the word
     * disambiguated. Exempt names are skipped on both sides. An empty destination folder leaves
     * oldestDestTime at Long.MAX_VALUE, so it never fails the time test.
     */
    public List<String> findScanIDsOutdated(TreeMap<String, String> scanIDsToSrcPaths, String destPathBase, List<String> fnExemptions, TreeMap<String, String> notPresentInDestScansToPaths, String srcPathBase ) throws ParseException, IOException {
        
        List<String> results = new ArrayList<>();
        
        if (fnExemptions == null) {
            fnExemptions = new ArrayList<>();
        }
        
        System.out.println("checking scanIDs against dest path "+destPathBase);
        
        // Long.MIN_VALUE keeps the cutoff test below false unless the level2.1hao case sets a
        // cutoff.
        long minDestTime = Long.MIN_VALUE;
        String minDestTimeString = null;
        boolean lookForDisambig = false;
        if (destPathBase.contains("level2d") && srcPathBase.contains("level2.1hao")) {
            minDestTimeString = "20221225_120000";
            minDestTime = HCRConsts.irisObsdirFormat.parse(minDestTimeString).getTime();
            lookForDisambig = true;
        }
        
        for (String scanID : scanIDsToSrcPaths.keySet()) {
            boolean flagForNoDisambiguated = false;
            File srcPath = new File( scanIDsToSrcPaths.get(scanID));
            String destPathStr = fullPathForScanID(destPathBase, scanID );
            File destPath = new File( destPathStr );
            if (!destPath.exists()) {
                notPresentInDestScansToPaths.put(scanID, destPathStr );
                continue;
            } 
            long mostRecentSrcTime = 0;
            long oldestDestTime = Long.MAX_VALUE;
            String absPathNewestSource = "";
            String absPathOldestDest = "";
            List<File> srcToCheck = new ArrayList<>();
            // Source and destination are walked with the same exemption list.
            fillFilesRecursive(srcPath, srcToCheck, fnExemptions);
            for (File f : srcToCheck) {
                // The comparison is strict, so on a tie the first file seen keeps the name; the
                // name is used only in the message.
                if (f.lastModified() > mostRecentSrcTime) {
                    absPathNewestSource = f.getAbsolutePath();
                }
                mostRecentSrcTime = Math.max(mostRecentSrcTime, f.lastModified());
            }
            List<File> destToCheck = new ArrayList<>();
            fillFilesRecursive(destPath, destToCheck, fnExemptions);
            for (File f : destToCheck) {
                if (f.lastModified() < oldestDestTime) {
                    absPathOldestDest = f.getAbsolutePath();
                }
                oldestDestTime = Math.min(oldestDestTime, f.lastModified());
                // Each index.html is read to the end. Any one of them without the word anywhere
                // flags the whole scan.
                if (lookForDisambig && f.getName().equals("index.html")) {
                    BufferedReader readIndex = new BufferedReader(new FileReader(f));
                    boolean foundDisambiguated = false;
                    while (true) {
                        String line = readIndex.readLine();
                        if (line == null) {
                            break;
                        }
                        if (line.contains("disambiguated")) {
                            foundDisambiguated = true;
                        }
                    }
                    readIndex.close();
                    if (!foundDisambiguated) {
                        flagForNoDisambiguated = true;
                    }
                }
            }
            // The tests run in order and only the first match is reported. Example: newest source
            // at 200 and oldest destination at 150 flags the scan; an oldest destination at 250
            // passes unless the cutoff or index test fails.
            if (oldestDestTime < mostRecentSrcTime) {
                System.out.println("flagging "+scanID+" because "+absPathOldestDest+" is older than "+absPathNewestSource);
                results.add(scanID);
            } else if (minDestTime > oldestDestTime)  {
                System.out.println("flagging "+scanID+" because "+absPathOldestDest+" is older than "+minDestTimeString+" (level2d for level2.1 hao case)");
                results.add(scanID);
            } else if (flagForNoDisambiguated) {
                System.out.println("flagging "+scanID+" because missing the 'disambiguated' line in index.html indicating it includes the level 2.1 items");
                results.add(scanID);
            } else {
                System.out.println(scanID+" looks OK");
            }
        }
        return results;
    }

    /**
     * Collects regular files under srcPath depth-first. Any entry whose name contains an exemption
     * string is skipped, and for a directory that skips its whole subtree.
     */
    private void fillFilesRecursive(File srcPath, List<File> srcToCheck, List<String> fnExemptions) {
        for (File f : srcPath.listFiles()) {
            boolean skipExempt = false;
            for (String exempt : fnExemptions) {
                if (f.getName().contains(exempt)) {
                    skipExempt = true;
                }
            }
            if (!skipExempt) {
                if (f.isDirectory()) {
                    fillFilesRecursive(f, srcToCheck, fnExemptions);
                } else {
                    srcToCheck.add(f);
                }
            }
        }
    }

    /**
     * Shared static state: fullMissionLevel1Run assigns it and findLevel1ToRerun reads it, so it
     * is null until that method has run.
     */
    public static Set<String> knownBad;

    /**
     * Maps the folder name to its absolute path for every folder under parent that has a direct
     * sotsp subfolder. A same-named folder found later replaces the earlier entry.
     */
    public TreeMap<String, String> recurseGetObsshortsWithSotsp(String parent) {
        
        TreeMap<String,String> obsshortsToSrcPaths = new TreeMap<>();
        recurseGetObsshortsHelper(new File(parent), obsshortsToSrcPaths);

        return obsshortsToSrcPaths;

    }
    
    /**
     * A listing failure, whether an exception or a null result, is reported on both streams and
     * ends only this branch. Subfolders whose names contain aia are not searched, while sotsp
     * folders are searched further.
     */
    private void recurseGetObsshortsHelper(File file, TreeMap<String, String> obsshortsToSrcPaths) {
        
        File[] subparts = new File[0];
        try {
            subparts = file.listFiles();
        } catch (Exception e) {
            String msg = "Error listing inside of "+file.getAbsolutePath();
            System.out.println(msg);
            System.err.println(msg);
            return;
        }
        if (subparts == null) {
            String msg = "Null result from listing inside of "+file.getAbsolutePath();
            System.out.println(msg);
            System.err.println(msg);
            return;
        }        
        for (File s : subparts) {
            if (s.isDirectory()) {
                if (s.getName().equals("sotsp")) {
                    obsshortsToSrcPaths.put(file.getName(), file.getAbsolutePath());
                }
                if (!s.getName().contains("aia")) {
                    recurseGetObsshortsHelper(s, obsshortsToSrcPaths);
                }
            }
        }
        
    }
    
    /**
     * Maps each scan ID found under parent to its folder. When the parent path contains 2.1, scan
     * folders with no file accepted by FitsFilter are then dropped.
     */
    public TreeMap<String, String> recurseGetScanIDs(String parent) {
        TreeMap<String,String> scanIDsToSrcPaths = new TreeMap<>();
        recurseGetScanIDHelper(new File(parent), scanIDsToSrcPaths);
        
        if (parent.contains("2.1")) {
            List<String> scanIDsRemoveNoFits = new ArrayList<>();
            for (String scanID : scanIDsToSrcPaths.keySet()) {
                
                File dir = new File(scanIDsToSrcPaths.get(scanID));
                File[] fitsFiles = dir.listFiles(new FitsFilter());
                if (fitsFiles==null || fitsFiles.length == 0) {
                    System.out.println("removing scanID "+scanID+" for no fits file");
                    scanIDsRemoveNoFits.add(scanID);
                    continue;
                }
            }
            
            // Removal happens in a second loop because removing from a TreeMap while iterating its
            // keySet would throw ConcurrentModificationException.
            for (String scanID : scanIDsRemoveNoFits) {
                scanIDsToSrcPaths.remove(scanID);
            }
            
            return scanIDsToSrcPaths;        
        } else {
            return scanIDsToSrcPaths;
        }
    }
    
    /**
     * A folder whose name parses with irisObsdirFormat is taken as a scan folder and is not
     * searched further; other folders are searched. If the same scan ID appears in two places, the
     * folder visited later wins, and listing order is not specified.
     */
    private void recurseGetScanIDHelper(File file, TreeMap<String, String> scanIDsToSrcPaths) {
        
        File[] subparts = new File[0];
        try {
            subparts = file.listFiles();
        } catch (Exception e) {
            String msg = "Error listing inside of "+file.getAbsolutePath();
            System.out.println(msg);
            System.err.println(msg);
            return;
        }
        if (subparts == null) {
            String msg = "Null result from listing inside of "+file.getAbsolutePath();
            System.out.println(msg);
            System.err.println(msg);
            return;
        }
        for (File s : subparts) {
            if (s.isDirectory()) {
                boolean recurse = true;
                String isScanID = s.getName();
                try {
                    HCRConsts.irisObsdirFormat.parse(isScanID);
                    scanIDsToSrcPaths.put(isScanID, s.getAbsolutePath());
                    System.out.println("added "+s.getAbsolutePath());
                    recurse = false;
                }
                catch (ParseException e) {}
                if (recurse) {
                    recurseGetScanIDHelper(s, scanIDsToSrcPaths);
                }
            }
        }
        
    }

    /**
     * Builds parent/<day text>/[SP3D/]<scanID>/, where the day text is pathFormatDay applied to
     * the parsed scan time. The SP3D level is added for every parent whose text lacks spcubes. An
     * unparseable scan ID throws ParseException, which stops the caller's loop. The result always
     * ends with a separator.
     */
    public static String fullPathForScanID(String parent, String scanID ) throws ParseException {
        Date time = HCRConsts.irisObsdirFormat.parse(scanID);
        String yyyyMMdd = HCRConsts.pathFormatDay.format(time);
        String dest = parent + File.separator + yyyyMMdd + File.separator;
        if (!(parent.contains("spcubes"))) {
            dest += "SP3D"+File.separator;
        }
        dest += scanID + File.separator;
        return dest;
    }
    
}
