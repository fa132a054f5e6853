package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The cron jobs that work through queues of voevents rows. On this machine (no production host
 * name) IRISAWSSync and IRISDataCompManage take their diagnostic branch and IrisDBUpdater stops
 * at the group config.
 */
class OpsQueueJobsTest
{
  static final String L2 = "http://www.solar.example/solarsoft/irisa/data/level2/";

  @Test
  void awsSyncPrintsTheCommandsForWaitingObservationsAndKickstuckResetsStuckOnes() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.execute("insert into voevents (\"eventId\", instrument, role, iris_processed, iris_baddata, iris_datalinked, purpose, \"parentUrl\", "
          + "iris_obsshort, aws_sync_started, aws_sync_done, \"receiptTime\") values "
          + "('awss_wait', 'IRIS', 'utility', true, false, true, 'obs', '" + L2 + "2024/01/05/20240105_120000_3620000201/www/a.html', "
          + "'20240105_120000_3620000201', false, false, now()), "
          + "('awss_stuck', 'IRIS', 'utility', true, false, true, 'obs', '" + L2 + "2024/01/06/20240106_120000_3620000202/www/a.html', "
          + "'20240106_120000_3620000202', true, false, now()), "
          + "('awss_notcleaned', 'IRIS', 'utility', true, false, true, 'obs', '" + L2 + "2024/01/07/20240107_120000_3620000203/www/a.html', "
          + "'20240107_120000_3620000203', false, false, now())");
      s.execute("insert into cleaned_parent_urls_bcd select \"parentUrl\" from voevents where \"eventId\" in ('awss_wait', 'awss_stuck')");

      String out = Jobs.output(() -> IRISAWSSync.main(new String[0]));
      assertTrue(out.contains("total of 1 awaiting AWS-IRIS sync"), out);
      assertTrue(out.contains("aws s3 sync /irisa/data/level2/2024/01/05/20240105_120000_3620000201/www/ "
          + "s3://iris.aws.example/data/level2/2024/01/05/20240105_120000_3620000201/www/"), out);
      assertTrue(out.contains("aws s3 sync /irisa/data/level2_compressed/2024/01/05/20240105_120000_3620000201/ "
          + "s3://iris.aws.example/data/level2_compressed/2024/01/05/20240105_120000_3620000201/"), out);
      // no wwwaia folder on disk: skipped, not synced
      assertTrue(out.contains("no WWWAIA yet for " + L2 + "2024/01/05/20240105_120000_3620000201/www/a.html so skipping"), out);
      assertFalse(out.contains("20240107_120000_3620000203/www/ s3:"), out);

      out = TestFiles.run(Map.of(), "com.telrevia.hcriris.IRISAWSSync", "kickstuck");
      assertTrue(out.contains("20240106_120000_3620000202   -   "), out);
      ResultSet rs = s.executeQuery("select count(*) from voevents where \"eventId\" like 'awss%' and aws_sync_started");
      rs.next();
      assertEquals(0, rs.getInt(1));
      s.execute("delete from cleaned_parent_urls_bcd where gif_done like '" + L2 + "%'");
      s.execute("delete from voevents where \"eventId\" like 'awss%'");
    }
  }

  @Test
  void sstPublisherRecordsTheNewObservationOnceAndPrintsTheCommands() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      String out = Jobs.output(() -> SSTPublisher.main(new String[0]));
      assertTrue(out.contains("ln -s /irisa/data/level3/2023/05/03/20230503_072923_4204700135/ "
          + "/irisa/data/level3_published/20230503_072923_4204700135"), out);
      assertTrue(out.contains("aws s3 ls s3://archive.example/data/level3_published/20130906_081104_4003004168/"), out);
      assertTrue(out.contains("update voevents set aws_sync_started = false, sst_compstarted = false where iris_obsshort = '20230503_072923_4204700135';"), out);
      // a second run meets the row already there and says nothing of it
      String err = Jobs.output(() -> {
        java.io.PrintStream old = System.err;
        System.setErr(System.out);
        try
        {
          SSTPublisher.main(new String[0]);
        } finally
        {
          System.setErr(old);
        }
      });
      assertFalse(err.contains("Exception"), err);
      ResultSet rs = s.executeQuery("select count(*) from iris_with_published_sst where iris_obsshort = '20230503_072923_4204700135'");
      rs.next();
      assertEquals(1, rs.getInt(1));
      s.execute("delete from iris_with_published_sst where iris_obsshort = '20230503_072923_4204700135'");
    }
  }

  @Test
  void dataCompManageCountsTheQueuesAndReportsStuckJobs() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      ResultSet rs = s.executeQuery("insert into voevents (\"eventId\", instrument, role, iris_processed, iris_baddata, iris_datalinked, purpose, \"parentUrl\", "
          + "\"startTime\", \"receiptTime\", iris_compressionstarted, sdo_ssw_jobid, martinaia_compstarted) values "
          + "('dcm_wait', 'IRIS', 'utility', true, false, true, 'obs', '" + L2 + "2024/01/05/20240105_120000_3620000301/www/a.html', "
          + "'2024-01-05 12:00', now() - interval '1 hour', false, 'ssw_service_240106_1', false), "
          + "('dcm_stuck', 'IRIS', 'utility', true, false, false, 'obs', '" + L2 + "2024/01/06/20240106_120000_3620000302/www/a.html', "
          + "'2024-01-06 12:00', now() - interval '1 hour', true, null, false) returning \"eventKey\"");
      rs.next();
      rs.next();
      int stuck = rs.getInt(1);
      String out = TestFiles.run(Map.of(), "com.telrevia.hcriris.IRISDataCompManage");
      assertTrue(out.contains("total of 1 awaiting IRIS compress"), out);
      assertTrue(out.contains("total of 1 awaiting AIA compress"), out);
      assertTrue(out.contains("IRIS: " + stuck + " --- 2024-01-06 12:00:00"), out);
      assertTrue(out.contains("update voevents set iris_compressionstarted = false, iris_datalinked = false where \"eventKey\" = " + stuck + ";"), out);
      s.execute("delete from voevents where \"eventId\" like 'dcm%'");
    }
  }

  @Test
  void dbUpdaterStopsWithoutTheGroupConfigOfAProductionHost() throws Exception
  {
    for (String mode : new String[] {"", "doallquill"})
    {
      String out = mode.isEmpty() ? TestFiles.run(Map.of(), "com.telrevia.hcriris.IrisDBUpdater")
          : TestFiles.run(Map.of(), "com.telrevia.hcriris.IrisDBUpdater", mode);
      assertTrue(out.contains("got 0 from checkJobCount"), out);
      assertTrue(out.endsWith("not set up to find group config on this machine\n"), out);
    }
  }
}
