/*
 * Finds data folders whose index.html is missing or older than their data files, runs an external
 * Python indexer on each, and then resets the AWS sync flags of the matching voevents row. There
 * are two passes: full disk mosaics, with folders cut from compressed-data URLs in groups_new, and
 * published SST folders built from iris_obsshort. Each pass first collects every event key and
 * folder into a TreeMap, then tests the folders in ascending key order. The constructor opens the
 * shared statement used by both queries and picks the Python interpreter by host name.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class MosaicKickAWSIndexer {
    /**
     * Used only for the two select queries; doIndexerAWSOneDataPath opens its own connection for
     * the update.
     */
    private Statement hcr;
    /**
     * Interpreter prefix for the indexer command, replaced with an absolute path on hosts whose
     * name contains "thor".
     */
    private String cmdBase = "python3";
    /**
     * Lower bound on "startTime", compared as a string literal; only bruteForceOldMain uses it.
     */
    public static final String MIN_RESET_DATE = "2022-01-01";

    public static void main(String[] args) throws SQLException {
        MosaicKickAWSIndexer mosaicIndexer = new MosaicKickAWSIndexer();
        try {
            // Both passes share one try, so an exception in the mosaic pass skips the SST pass.
            mosaicIndexer.findMosaicsNeedingAWS();

            mosaicIndexer.findSSTNeedingAWS();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public MosaicKickAWSIndexer() throws SQLException {
        hcr = HCRConsts.connectHCR().createStatement();
        String host = HCRConsts.getHostname();
        if(host.contains("thor")) {
            cmdBase = "/usr/local/anaconda3/bin/python3";
        }
    }

    /**
     * Builds its own statement and is not called from main.
     */
    public static void bruteForceOldMain() throws SQLException { //reset ALL full disk mosaics to start over
        Statement hcr = HCRConsts.connectHCR().createStatement();
        hcr.executeUpdate("update voevents set aws_sync_started = false where purpose = 'Full Disk Mosaic' and \"startTime\" > '" + MIN_RESET_DATE + "'");
    }

    public void findSSTNeedingAWS() throws SQLException, InterruptedException, IOException {
        TreeMap<Integer, String> eventKeysToDataPaths = new TreeMap<>();
        String query = "select \"eventKey\", iris_obsshort from voevents where sst_compurl is not null";
        ResultSet rs = hcr.executeQuery(query);
        while(rs.next()) {
            String obsshort = rs.getString(2);
            String path = "/irisa/data/level3_published/" + obsshort + "/";
            // A repeated event key keeps the path from the last row read.
            eventKeysToDataPaths.put(rs.getInt(1), path);
        }
        for(int evKey : eventKeysToDataPaths.keySet()) {
            String dataPath = eventKeysToDataPaths.get(evKey);
            // Staleness is judged by needsKickSST, so every file in this folder is compared
            // with index.html.
            if(needsKickSST(dataPath)) {
                System.out.println("did need kick for " + evKey + " - " + dataPath);
                doIndexerAWSOneDataPath(evKey, dataPath);
            } else {
                System.out.println("nothing needed for for " + evKey + " - " + dataPath);

            }
        }
    }

    public void findMosaicsNeedingAWS() throws SQLException, InterruptedException, IOException {
        TreeMap<Integer, String> mosaicKeysToCompPaths = new TreeMap<>();
        String query = "select event_key, comp_data_url from groups_new where event_key in (select \"eventKey\" from voevents where iris_processed and purpose = 'Full Disk Mosaic')";
        ResultSet rs = hcr.executeQuery(query);
        while(rs.next()) {
            String url = rs.getString(2);
            // Rows with a null URL, or a URL outside level2_compressed, are dropped.
            if(url == null || !url.contains("/irisa/data/level2_compressed")) {
                continue;
            }
            // Example: ".../irisa/data/level2_compressed/2023/a/f.tar.gz" becomes
            // "/irisa/data/level2_compressed/2023/a/f.tar.gz" here and
            // "/irisa/data/level2_compressed/2023/a/" on the next line, so the path ends in a
            // slash ready for appending "index.html".
            String filePath = url.substring(url.indexOf("/irisa/data/level2_compressed"));
            filePath = filePath.substring(0, filePath.lastIndexOf("/")) + "/";
            mosaicKeysToCompPaths.put(rs.getInt(1), filePath);
        }
        for(int evKey : mosaicKeysToCompPaths.keySet()) {
            String compPath = mosaicKeysToCompPaths.get(evKey);
            if(needsKick(compPath)) {
                System.out.println("did need kick for " + evKey + " - " + compPath);
                doIndexerAWSOneDataPath(evKey, compPath);
            } else {
                System.out.println("nothing needed for for " + evKey + " - " + compPath);

            }
        }
    }

    /**
     * Returns true when index.html is missing, or when it is less than ten minutes newer than the
     * newest other entry in the folder. Example: newest file at 12:00 and index at 12:05 gives
     * 12:10 > 12:05, so true; index at 12:15 gives false.
     */
    public boolean needsKickSST(String l3PublishedPath) {
        File indexFile = new File(l3PublishedPath + "index.html");
        if(!indexFile.exists()) {
            return true;
        }
        long indexTimestamp = indexFile.lastModified();
        File dir = new File(l3PublishedPath);
        File[] fits = dir.listFiles();
        // Starting at zero means an empty folder yields 600000 ms, which is below any real index
        // time, so the result is false.
        long maxFileTimestamp = 0;
        for(File f : fits) {
            // Skips any name containing "index.html", not just the exact file.
            if(!f.getName().contains("index.html")) {
                maxFileTimestamp = Math.max(maxFileTimestamp, f.lastModified());
            }
        }
        // 10*60*1000 is 600000 ms, ten minutes.
        if(maxFileTimestamp + 10*60*1000 > indexTimestamp) {
            return true;
        }
        return false;
    }

    /**
     * Same ten-minute rule as needsKickSST, but only files ending in ".gz" count toward the newest
     * timestamp.
     */
    public boolean needsKick(String mosaicCompPath) {
        File indexFile = new File(mosaicCompPath + "index.html");
        if(!indexFile.exists()) {
            return true;
        }
        long indexTimestamp = indexFile.lastModified();
        File dir = new File(mosaicCompPath);
        File[] fits = dir.listFiles(new GzFilter());
        long maxGzTimestamp = 0;
        for(File gz : fits) {
            maxGzTimestamp = Math.max(maxGzTimestamp, gz.lastModified());
        }
        if(maxGzTimestamp + 10*60*1000 > indexTimestamp) {
            return true;
        }
        return false;
    }

    private class GzFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".gz");
        }
    }

    public void doIndexerAWSOneDataPath(int eventKey, String dataFolderPath) throws InterruptedException, IOException, SQLException { //also updates db
        // Arguments are the interpreter, the indexer script and the folder.
        String cmd = cmdBase + " /sanhome/data_ops/indexer/indexer.py " + dataFolderPath;
        System.out.println(cmd);
        // Waits at most 30 seconds. The DB reset below runs only if the script finished with exit
        // status 0. The command is split on spaces, so the path must contain none.
        Process indexer = new ProcessBuilder(cmd.split(" ")).inheritIO().start();
        // If the timeout passes, the short-circuit skips exitValue, which would throw on a running
        // process; the process is then destroyed.
        if(!indexer.waitFor(30, TimeUnit.SECONDS) || indexer.exitValue() != 0) {
            indexer.destroy();
            System.out.println("indexer did not complete for " + eventKey + " - " + dataFolderPath);
            return;
        }
        // Clears both aws_sync_started and aws_sync_done for this event only.
        String dbUpdate = "update voevents set aws_sync_started = false, aws_sync_done = false where \"eventKey\" = " + eventKey;
        System.out.println(dbUpdate);
        // Only the statement is closed here; the connection is left open.
        Statement hcr = HCRConsts.connectHCR().createStatement();
        hcr.executeUpdate(dbUpdate);
        hcr.close();
    }
}
