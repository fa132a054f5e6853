/*
 * Finds IRIS observations whose AWS sync failed and resets their sync state in the HCR database so
 * they are processed again. analyzeMasterLog scans one combined log for error blocks after a
 * cut-off instance start. recurseCheckLogs instead walks a directory tree and reads only the
 * latest sync log in each directory. Both collect obsshorts into a sorted TreeSet, so each is
 * reset once, and clear aws_sync_started and aws_sync_done in voevents; recurseCheckLogs also
 * deletes matching rows from two URL tables. main chooses the route by host name, and analyze is a
 * single-file variant that main does not call.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class AWSAnalyze {


    public static void main(String[] args) throws IOException {
        String fileScan = "/Users/user1/workspace/IRIS_RPTSVNDoc/AWSErrors033122.txt";
        try {
            AWSAnalyze analyzer = new AWSAnalyze();
            String host = InetAddress.getLocalHost().getHostName();
            // Hosts whose name contains either substring scan the master log; any other host walks
            // the sync-log directories.
            if ( host.contains( "alta") || host.contains( "senja")) {
                try {
                    analyzeMasterLog("/home/user1/IrisCron/logs/aws_csh_logtry.txt");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                analyzer.recurseCheckLogs();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts calls to recurseFindLastSyncErrorDirs across the whole walk, so a progress line
     * prints on calls 0, 200, 400 and so on.
     */
    private int printCounter = 0;

    /**
     * Gathers failed obsshorts from the sync-log tree first, then for each one removes URL rows
     * that mention it and clears its sync flags.
     */
    public void recurseCheckLogs() throws SQLException, IOException {
        TreeSet<String> obsshorts = new TreeSet<>();
        recurseFindLastSyncErrorDirs(new File("/irisa/data/aws_sync_logs/"), obsshorts);
        try (Connection hcr = HCRConsts.connectHCR();
        PreparedStatement deleteBcd = hcr.prepareStatement("delete from cleaned_parent_urls_bcd where gif_done ilike ?");
        PreparedStatement deleteBw = hcr.prepareStatement("delete from cleaned_parent_urls where bw_gif_done ilike ?");
        PreparedStatement resetSync = hcr.prepareStatement("update voevents set aws_sync_started = false, aws_sync_done = false where iris_obsshort = ?")) {
        System.out.println( "found " + obsshorts.size() + " to reset from aws_sync_logs");
        for ( String o : obsshorts) {
            // The surrounding % wildcards make ilike a case-insensitive substring match, so every
            // row whose gif_done text contains the obsshort is deleted.
            deleteBcd.setString(1, "%" + o + "%");
            deleteBcd.executeUpdate();
            deleteBw.setString(1, "%" + o + "%");
            deleteBw.executeUpdate();
            // lastUpdate is only printed; the statement that actually runs is resetSync with the
            // obsshort bound as a parameter.
            String lastUpdate = "update voevents set aws_sync_started = false, aws_sync_done = false where iris_obsshort = '" + o + "'";
            resetSync.setString(1, o);
            resetSync.executeUpdate();
            System.out.println( lastUpdate);
            System.out.println( "did all resets for " + o);
        }
        }
    }


    /**
     * Reads the master log line by line and collects obsshorts and mosaic lines found inside error
     * blocks. It then resets each obsshort and prints what it could not reset automatically.
     */
    public static void analyzeMasterLog(String file) throws IOException, ParseException {
        String startFlag = "error stream:";
        String endFlag = "end error stream:";
        HCRConsts.initDateFormats();
        Date startCareDate = HCRConsts.irisObsdirFormat.parse( "20251130_120000");
        String lastDateSeenLine = "";
        BufferedReader read = new BufferedReader(new FileReader(file));
        boolean pastBookmarkStartReading = false; // lines are ignored until an instance start after startCareDate is seen
        boolean inErrorBlock = false;
        boolean foundObsshortOrMosaicThisBlock = false;
        String line;
        TreeSet<String> allObsshortsReset = new TreeSet<>();
        TreeSet<String> mosaicLines = new TreeSet<>();
        List<String> errorBlocksWithoutObsshorts = new ArrayList<>();
        String curStartBlockLine = null;
        while (true) {
            line = read.readLine();
            if (line == null) {
                break;
            }
            if (line.contains( "AWS instance started at ")) {
                lastDateSeenLine = line;
                if ( !pastBookmarkStartReading) {
                    String part = line.replace("AWS instance started at ", "");
                    try {
                        // After the prefix is removed, the 24 characters starting at index 4 are
                        // parsed as the timestamp; a short or unparsable line is reported and
                        // reading stays paused.
                        String timeStr = part.substring( 4, 28);
                        Date thisTime = HCRConsts.awsLogFormat.parse(timeStr);
                        // Once any instance start is later than startCareDate, reading stays on
                        // for the rest of the file.
                        if ( thisTime.after(startCareDate)) {
                            System.out.println("found starting to examine line of " + line);
                            pastBookmarkStartReading = true;
                        }
                    } catch (Exception e) {
                        System.out.println("error on trying to get date out of line " + line);
                    }
                }
            }

            if ( ! pastBookmarkStartReading)
                continue;

            // The end flag is tested before the start flag because "end error stream:" also
            // contains "error stream:"; in the other order every end line would open a new block.
            if ( line.contains( endFlag)) {
                System.out.println(line);
                inErrorBlock = false;
                if ( ! foundObsshortOrMosaicThisBlock) {
                    // If an end line arrives without a new start line, curStartBlockLine still
                    // holds the previous block's text, or null if no block has begun.
                    errorBlocksWithoutObsshorts.add( curStartBlockLine);
                }
                continue;
            } else if ( line.contains( startFlag)) {
                curStartBlockLine = "start error block after " + lastDateSeenLine;
                System.out.println("\n\n\n" + curStartBlockLine );
                inErrorBlock = true;
                foundObsshortOrMosaicThisBlock = false;
            }


            // The start line falls through to here, so it is printed and scanned like the rest of
            // the block.
            if ( inErrorBlock) {
                System.out.println(line);
                if (line.contains( "irisa/data/mosaic") || line.contains( "Mosaic/")) {
                    mosaicLines.add( line);
                    foundObsshortOrMosaicThisBlock = true;
                }
                String parts[] = line.split( "/");
                // Only lines with more than three slash-separated parts, such as "a/b/c/d", are
                // searched for an obsshort.
                if ( parts.length > 3) {
                    String obsshortMaybe = tryExtractObsshort( parts);
                    // This continue only ends work on the current line; the block stays open.
                    if ( obsshortMaybe == null)
                        continue;
                    foundObsshortOrMosaicThisBlock = true;
                    allObsshortsReset.add( obsshortMaybe);
                }
            }

        }
        read.close();



        try (Connection hcr = HCRConsts.connectHCR();
             PreparedStatement reset = hcr.prepareStatement("update voevents set aws_sync_started = false, aws_sync_done = false where iris_obsshort = ?")) {
            System.out.println( "\nfound obsshorts associated with errors (auto-resetting):\n");
            for ( String o : allObsshortsReset) {
                System.out.println( o);
                reset.setString(1,o);
                System.out.println(reset);
                // executeUpdate returns the number of voevents rows changed, so zero means the
                // obsshort has no row in HCR.
                int numFound = reset.executeUpdate();
                if ( numFound == 0) {
                    System.out.println( "did not find obsshort "+  o + " in HCR");
                }
            }
        } catch ( SQLException e) {
            e.printStackTrace();
        }

        System.out.println( "\nAll Mosaic lines (not auto-reset):\n");
        for ( String m : mosaicLines) {
            System.out.println( m);
        }

        System.out.println( "\nAll error blocks w/o obvious obsshorts:");
        for ( String line1 : errorBlocksWithoutObsshorts) {
            System.out.println( line1);
        }



    }

    /**
     * Returns the first path segment that splits on "_" into exactly three pieces, where the first
     * two rejoined parse with irisObsdirFormat and the third is a long from 1 to 4299999999;
     * otherwise returns null. A segment whose third piece is "0" or is not a number is skipped.
     */
    private static String tryExtractObsshort(String[] parts) {
        for ( String p : parts) {
            String subParts[] = p.split( "_");
            if ( subParts.length != 3) continue;
            String timeStr = subParts[0] + "_" + subParts[1];
            try {
                Date d = HCRConsts.irisObsdirFormat.parse(timeStr);
                long obsid = Long.parseLong( subParts[2]);
                if (obsid > 0 && obsid < 4300000000L) {
                    System.out.println( "think have obsshort " + p + " as has time " + d + " and obsid " + obsid);
                    return p;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return null;
    }


    /**
     * Keeps lines containing "got exit value of 1" as failure times, and takes the third part of
     * any other line with exactly four slash-separated parts as an obsshort. For
     * "/logs/OBS/sync.txt" the parts are "", "logs", "OBS" and "sync.txt", which gives "OBS". Each
     * obsshort found is then reset.
     */
    public static void analyze( String file) throws IOException, SQLException {
        BufferedReader read = new BufferedReader(new FileReader(file));
        String line;
        TreeSet<String> obsshorts = new TreeSet<>();
        TreeSet<String> times = new TreeSet<>();
        while (true) {
            line = read.readLine();
            if (line == null)
                break;

            if ( line.contains( "got exit value of 1")) {
                times.add(line);
                continue;
            }
            String parts[] = line.split( "/");
            if ( parts.length == 4)
                obsshorts.add( parts[2]);
        }
        read.close();

        for ( String o : obsshorts)
            System.out.println( o);

        System.out.println( "\n\n");

        for ( String l : times)
            System.out.println( l);

        try (Connection hcr = HCRConsts.connectHCR();
             PreparedStatement reset = hcr.prepareStatement("update voevents set aws_sync_started = false, aws_sync_done = false where iris_obsshort = ?")) {
        for ( String o : obsshorts) {
            reset.setString(1,o);
            System.out.println(reset);
            reset.executeUpdate();
        }
        }

    }

    /**
     * Walks the tree depth-first; in each directory that holds files accepted by AWSSyncLogFilter,
     * it reads only the last name in sort order and records the directory name as an obsshort if
     * that log shows a failed exit.
     */
    public void recurseFindLastSyncErrorDirs( File topPath, TreeSet<String> obsshorts) throws IOException {
        if ( printCounter % 200 == 0)
            System.out.println("recursion on " + topPath.getAbsolutePath());
        printCounter++;
        String filenames[] = topPath.list( new AWSSyncLogFilter());
        if ( filenames != null && filenames.length > 0) {
            // TreeSet orders names as text, so last() picks the name that sorts highest, not the
            // newest file by modification time.
            TreeSet<String> awsLogNames = new TreeSet<>();
            for (String fn : filenames) {
                awsLogNames.add(fn);
            }
            String lastAbsPath = topPath + File.separator + awsLogNames.last();
            BufferedReader read = new BufferedReader(new FileReader(lastAbsPath));
            String line;
            boolean foundErr = false;
            while (true) {
                line = read.readLine();
                if (line == null) {
                    break;
                }

                // Any "got exit value" line other than exit 0 marks an error; "got exit value of
                // 10" also matches this first test, because it contains "got exit value of 1".
                if (line.contains("got exit value of 1")) {
                    foundErr=true;
                    continue;
                } else if ( line.contains( "got exit value")) {
                    if (!line.contains( "got exit value of 0")) {
                        System.out.println("different exit value in " + lastAbsPath);
                        foundErr = true;
                    }
                }

            }
            read.close();

            if ( foundErr) {
                System.out.println("Error sync in " + lastAbsPath);
                // The obsshort is the name of the directory holding the log: for
                // "/data/OBS/sync.log" the second-to-last part is "OBS".
                String parts[] = lastAbsPath.split( File.separator);
                if ( parts.length > 1) {
                    String obsshort = parts[parts.length-2];
                    System.out.println( "extracted " + obsshort);
                    obsshorts.add( obsshort);
                }
            }
        }
        // Children are walked whether or not this directory held logs, so nested directories are
        // always searched.
        File[] children = topPath.listFiles();
        if ( children != null)
        for ( File f : children) {
            if ( f.isDirectory())
                recurseFindLastSyncErrorDirs( f, obsshorts);
        }
    }




}
