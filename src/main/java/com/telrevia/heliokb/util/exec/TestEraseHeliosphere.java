/*
 * Sets event_testflag on a fixed list of events, matched by exact kb_archivid, and then runs
 * CleanupUtils.deleteMostTestEvents. Each IVORN gets its own update through one Statement, which
 * is closed before the cleanup call.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.heliokb.util.Constants;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

public class TestEraseHeliosphere {
    /**
     * Each string is compared for equality with kb_archivid, so it must match the stored archive
     * id exactly.
     */
    public static final String[] TEST_IVORNS_REDO = {"ivo://helio-informatics.org/JaneRoe_STEREO_ICME_20100120_202000_20251015_015113",
            "ivo://helio-informatics.org/JaneRoe_STEREO_ICME_20130324_052000_20251015_015124",
            "ivo://helio-informatics.org/JaneRoe_STEREO_ICME_20130529_122000_20251015_015122",
            "ivo://helio-informatics.org/JaneRoe_SEPs_spase_hpevent_20140925_043000_20251014_212757",
            "ivo://helio-informatics.org/JaneRoe_SEPs_spase_hpevent_20230729_003000_20251014_212755",
            "ivo://helio-informatics.org/JaneRoe_SEPs_spase_hpevent_20240129_053000_20251014_212755",
            "ivo://helio-informatics.org/JaneRoe_STEREO_ICME_20110921_012712_20251015_013334",
            "ivo://helio-informatics.org/JaneRoe_STEREO_ICME_20120430_080000_20251015_013337",
            "ivo://helio-informatics.org/JaneRoe_STEREO_ICME_20140806_123500_20251015_013343"};

    public static void main(String[] args) throws SQLException, IOException {
        Statement testflagger = Constants.initializeDBConnection().createStatement();
        for(String ivo : TEST_IVORNS_REDO) {
            // An IVORN with no matching row updates nothing and raises no error, so the loop still
            // reaches the cleanup call.
            String update = "update voevents_general set event_testflag = 't' where kb_archivid = '" + ivo + "'";
            testflagger.executeUpdate(update);
        }
        testflagger.close();
        CleanupUtils.deleteMostTestEvents();
    }
}
