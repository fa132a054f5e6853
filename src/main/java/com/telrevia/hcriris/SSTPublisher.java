/*
 * Prints shell and SQL commands for publishing SST data for two fixed lists of obsshorts. For the
 * old list, it prints S3 listing commands and queues updates clearing sst_compstarted and
 * aws_sync_started. For the new list, it prints ln -s and mkdir commands into SYMLINK_BASE and
 * COMPRESSED_BASE and queues a combined update. The only statements sent to the database are
 * inserts of the new obsshorts into iris_with_published_sst. The queued updates are only printed,
 * to be run by hand after the symlinks exist.
 */
package com.telrevia.hcriris;

import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;
import com.telrevia.solarb.HCRConsts;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SSTPublisher {

    public static final String[] GOOD_OBSSHORTS_OLD = {
            "20130906_081104_4003004168",
            "20130910_080943_4003007165",
            "20130922_073430_4004007147",
            "20140611_073631_3820256197",
            "20140614_072931_3820256197",
            "20140615_072931_3820256197",
            "20140621_073138_3820259497",
            "20140905_080604_3820255167",
            "20140906_080537_3820255167",
            "20140909_075943_3860256865",
            "20140915_074941_3860256865",
            "20150626_070915_3630105426",
            "20150917_073915_3630104144",
            "20160429_074917_3620106129",
            "20160904_074446_3625503135"
    };

    public static final String[] GOOD_OBSSHORTS_NEW = {
            "20230503_072923_4204700135",
    };

    public static final String SYMLINK_BASE = "/irisa/data/level3_published/";
    public static final String COMPRESSED_BASE = "/irisa/data/level3_compressed/";

    public static void main(String[] args) {
        try {
            SSTPublisher.genSymlinkCommandsAndSetup();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



    public static void genSymlinkCommandsAndSetup() throws SQLException {
        List<String> dbCmds = new ArrayList<>();
        for(String obsshort : GOOD_OBSSHORTS_OLD) {
            dbCmds.add("update voevents set sst_compstarted = false where iris_obsshort = '" + obsshort + "';");
            System.out.println("aws s3 ls s3://archive.example/data/level3_published/" + obsshort + "/");
        }
        // A second loop over the same list, so all sst_compstarted updates print before the
        // aws_sync_started ones.
        for(String obsshort : GOOD_OBSSHORTS_OLD) {
            dbCmds.add("update voevents set aws_sync_started = false where iris_obsshort = '" + obsshort + "';");
        }
        for(String obsshort : GOOD_OBSSHORTS_NEW) {
            // Link target is the full level3 path that fullPathForObsshort returns for this
            // obsshort.
            String dest = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level3", obsshort);
            String cmd = "ln -s " + dest + " " + SYMLINK_BASE + obsshort;
            System.out.println(cmd);
            cmd = "mkdir " + COMPRESSED_BASE + obsshort;
            System.out.println(cmd);
            dbCmds.add("update voevents set aws_sync_started = false, sst_compstarted = false where iris_obsshort = '" + obsshort + "';");
        }

        Connection conn = HCRConsts.connectHCR();
        Statement hcr = conn.createStatement();
        for(String obsshort : GOOD_OBSSHORTS_NEW) {
            try {
                // A message containing "duplicate" is ignored, so rerunning with obsshorts already
                // inserted prints no error for them.
                hcr.executeUpdate("insert into iris_with_published_sst VALUES ('" + obsshort + "')");
            } catch (Exception e) {
                if(!e.getMessage().contains("duplicate")) {
                    e.printStackTrace();
                }
            }
        }
        hcr.close();
        conn.close();

        System.out.println("after making symlinks, run this:");
        System.out.println("update voevents set sst_compstarted = false where sst_compstarted = true;");
        System.out.println("or if more specific, individual ones:\n\n");
        for(String s : dbCmds) {
            System.out.println(s);
        }
    }
}
