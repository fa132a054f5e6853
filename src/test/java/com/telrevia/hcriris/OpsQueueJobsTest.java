/*
 * Each test puts voevents and related rows in place, runs one queue job, checks its printed
 * commands or counts and the rows it changed, then deletes its rows by eventId prefix or key. Jobs
 * run in this process through Jobs.output, as child processes through TestFiles.run, or through
 * LocalWeb.runJob. With LocalWeb.runJob, hostName is set first so the job takes a host's branch:
 * vail for compressing, yale for the database updater. On yale the updater reads a copied group
 * config, a "**"-joined plan-tool reply and level2 files written through Made, and the results are
 * read back row by row.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.Made;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The cron jobs that work through queues of voevents rows. On this machine (no production host
 * name) IRISAWSSync and IRISDataCompManage take their diagnostic branch and IrisDBUpdater stops
 * at the group config; under a host name it knows (yale) IrisDBUpdater does its work.
 */
class OpsQueueJobsTest
{
  /**
   * URL prefix that the jobs map to /irisa/data/level2/ on disk, as the sync commands below show.
   */
  static final String L2 = "http://www.solar.example/solarsoft/irisa/data/level2/";

  @Test
  void awsSyncPrintsTheCommandsForWaitingObservationsAndKickstuckResetsStuckOnes() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // All three are processed and linked. awss_wait has not started syncing, awss_stuck started
      // but never finished, and awss_notcleaned has not started.
      s.execute("insert into voevents (\"eventId\", instrument, role, iris_processed, iris_baddata, iris_datalinked, purpose, \"parentUrl\", "
          + "iris_obsshort, aws_sync_started, aws_sync_done, \"receiptTime\") values "
          + "('awss_wait', 'IRIS', 'utility', true, false, true, 'obs', '" + L2 + "2024/01/05/20240105_120000_3620000201/www/a.html', "
          + "'20240105_120000_3620000201', false, false, now()), "
          + "('awss_stuck', 'IRIS', 'utility', true, false, true, 'obs', '" + L2 + "2024/01/06/20240106_120000_3620000202/www/a.html', "
          + "'20240106_120000_3620000202', true, false, now()), "
          + "('awss_notcleaned', 'IRIS', 'utility', true, false, true, 'obs', '" + L2 + "2024/01/07/20240107_120000_3620000203/www/a.html', "
          + "'20240107_120000_3620000203', false, false, now())");
      // Only the first two parentUrls enter cleaned_parent_urls_bcd (column gif_done), so
      // awss_notcleaned is not queued.
      s.execute("insert into cleaned_parent_urls_bcd select \"parentUrl\" from voevents where \"eventId\" in ('awss_wait', 'awss_stuck')");

      String out = Jobs.output(() -> IRISAWSSync.main(new String[0]));
      // Only awss_wait counts: awss_stuck has already started and awss_notcleaned is not in the
      // cleaned table.
      assertTrue(out.contains("total of 1 awaiting AWS-IRIS sync"), out);
      // The www folder and the level2_compressed folder of the same observation map to the same
      // relative paths in the bucket.
      assertTrue(out.contains("aws s3 sync /irisa/data/level2/2024/01/05/20240105_120000_3620000201/www/ "
          + "s3://iris.aws.example/data/level2/2024/01/05/20240105_120000_3620000201/www/"), out);
      assertTrue(out.contains("aws s3 sync /irisa/data/level2_compressed/2024/01/05/20240105_120000_3620000201/ "
          + "s3://iris.aws.example/data/level2_compressed/2024/01/05/20240105_120000_3620000201/"), out);
      // no wwwaia folder on disk: skipped, not synced
      assertTrue(out.contains("no WWWAIA yet for " + L2 + "2024/01/05/20240105_120000_3620000201/www/a.html so skipping"), out);
      assertFalse(out.contains("20240107_120000_3620000203/www/ s3:"), out);

      // The kickstuck argument is run as a child process.
      out = TestFiles.run(Map.of(), "com.telrevia.hcriris.IRISAWSSync", "kickstuck");
      assertTrue(out.contains("20240106_120000_3620000202   -   "), out);
      ResultSet rs = s.executeQuery("select count(*) from voevents where \"eventId\" like 'awss%' and aws_sync_started");
      rs.next();
      // Zero rows remain started: awss_stuck was reset, and the first run only printed commands
      // without marking awss_wait.
      assertEquals(0, rs.getInt(1));
      // The cleaned rows are found by their URL prefix.
      s.execute("delete from cleaned_parent_urls_bcd where gif_done like '" + L2 + "%'");
      s.execute("delete from voevents where \"eventId\" like 'awss%'");
    }
  }

  @Test
  void sstPublisherRecordsTheNewObservationOnceAndPrintsTheCommands() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Nothing is inserted first; the observation is whatever the job finds itself.
      String out = Jobs.output(() -> SSTPublisher.main(new String[0]));
      assertTrue(out.contains("ln -s /irisa/data/level3/2023/05/03/20230503_072923_4204700135/ "
          + "/irisa/data/level3_published/20230503_072923_4204700135"), out);
      assertTrue(out.contains("aws s3 ls s3://archive.example/data/level3_published/20130906_081104_4003004168/"), out);
      // The reset is printed as SQL text.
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
      // Two runs still leave a single row for the observation.
      assertEquals(1, rs.getInt(1));
      s.execute("delete from iris_with_published_sst where iris_obsshort = '20230503_072923_4204700135'");
    }
  }

  @Test
  void dataCompManageCountsTheQueuesAndReportsStuckJobs() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // insert … returning gives the new eventKeys as a result set; the second row read is taken
      // as dcm_stuck's key.
      ResultSet rs = s.executeQuery("insert into voevents (\"eventId\", instrument, role, iris_processed, iris_baddata, iris_datalinked, purpose, \"parentUrl\", "
          + "\"startTime\", \"receiptTime\", iris_compressionstarted, sdo_ssw_jobid, martinaia_compstarted) values "
          + "('dcm_wait', 'IRIS', 'utility', true, false, true, 'obs', '" + L2 + "2024/01/05/20240105_120000_3620000301/www/a.html', "
          + "'2024-01-05 12:00', now() - interval '1 hour', false, 'ssw_service_240106_1', false), "
          + "('dcm_stuck', 'IRIS', 'utility', true, false, false, 'obs', '" + L2 + "2024/01/06/20240106_120000_3620000302/www/a.html', "
          + "'2024-01-06 12:00', now() - interval '1 hour', true, null, false) returning \"eventKey\"");
      rs.next();
      rs.next();
      int stuck = rs.getInt(1);
      // Run as a child process, which takes the diagnostic branch on this machine.
      String out = TestFiles.run(Map.of(), "com.telrevia.hcriris.IRISDataCompManage");
      // dcm_wait is linked and not yet compressed, so it counts once for IRIS; with an ssw job id
      // set and AIA not started, it also counts once for AIA.
      assertTrue(out.contains("total of 1 awaiting IRIS compress"), out);
      assertTrue(out.contains("total of 1 awaiting AIA compress"), out);
      // dcm_stuck started compressing an hour ago and is not linked, so it is reported as "IRIS:
      // <key> --- <startTime>".
      assertTrue(out.contains("IRIS: " + stuck + " --- 2024-01-06 12:00:00"), out);
      // The fix is printed as an update that resets both flags for that key.
      assertTrue(out.contains("update voevents set iris_compressionstarted = false, iris_datalinked = false where \"eventKey\" = " + stuck + ";"), out);
      s.execute("delete from voevents where \"eventId\" like 'dcm%'");
    }
  }

  @Test
  void dataCompManageOnACompressHostTarsAPublishedSSTObservation() throws Exception
  {
    String obs = "20240107_120000_3620000303";
    // Archive expected after the vail branch tars the published folder.
    String tgz = "/irisa/data/level3_compressed/" + obs + "/iris_l3_" + obs + "_all.tgz";
    try (Connection c = Jobs.db(); Statement s = c.createStatement(); LocalWeb web = new LocalWeb("vail"))
    {
      TestFiles.put("/irisa/data/level3_published/" + obs + "/a.fits", "a");
      // The dated compression log folder is made for the job to use.
      new File("/irisa/data/compressionLogs/2024/01/07/" + obs).mkdirs();
      // Marks the observation as having published SST data.
      s.execute("insert into iris_with_published_sst values ('" + obs + "')");
      s.execute("insert into voevents (\"eventId\", iris_obsshort, iris_processed, iris_datalinked) values ('dcm_sst', '" + obs + "', true, true)");
      // Set before runJob so the job takes vail's branch.
      web.hostName = "vail";
      String out = web.runJob("com.telrevia.hcriris.IRISDataCompManage");
      assertTrue(new File(tgz).exists(), out);
    } finally
    {
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        s.execute("delete from voevents where \"eventId\" = 'dcm_sst'");
        s.execute("delete from iris_with_published_sst where iris_obsshort = '" + obs + "'");
      }
      TestFiles.remove("/irisa/data/level3_published/" + obs);
      TestFiles.remove("/irisa/data/level3_compressed/" + obs);
      TestFiles.remove("/irisa/data/compressionLogs/2024/01/07/" + obs);
    }
  }

  @Test
  void dbUpdaterStopsWithoutTheGroupConfigOfAProductionHost() throws Exception
  {
    // Runs once with no argument and once with doallquill; both stop at the same point.
    for (String mode : new String[] {"", "doallquill"})
    {
      String out = mode.isEmpty() ? TestFiles.run(Map.of(), "com.telrevia.hcriris.IrisDBUpdater")
          : TestFiles.run(Map.of(), "com.telrevia.hcriris.IrisDBUpdater", mode);
      assertTrue(out.contains("got 0 from checkJobCount"), out);
      // The group config message must be the last line printed.
      assertTrue(out.endsWith("not set up to find group config on this machine\n"), out);
    }
  }

  @Test
  void dbUpdaterOnYaleFillsAPredefinedAndASpecialObsAndEnds() throws Exception
  {
    // Fields after splitting on "**": 1 title, 2 9000, 11–14 -10 10 -5 5, 16–21 -20 to 40, 22 0.33
    // and 23 0.01.
    String meta = "x**Medium sit-and-stare**9000**x**x**x**x**x**x**x**x**-10**10**-5**5**z**-20**20**-30**30**-40**40**0.33**0.01";
    // Appends fields 24 to 33, each holding its own index as value.
    for (int i = 24; i < 34; i++)
      meta += "**" + i;
    try (Connection c = Jobs.db(); Statement s = c.createStatement(); Made m = new Made(); LocalWeb web = new LocalWeb("www.solarlab.example", "yale"))
    {
      // The group config from resources is copied to the path the yale branch reads.
      m.file("/home/hcruser/IrisCron/ConfigFiles/GroupConfig.csv", Files.readString(Path.of("src/main/resources/ConfigFiles/GroupConfig.csv")));
      web.put("www.solarlab.example", "/iris_science/irissciapp/irisplantoolserver", meta + "\n");
      for (String o : new String[] {"2024/01/05/20240105_120000_3620258102", "2024/01/06/20240106_120000_4204700137"})
      {
        // For "2024/01/05/20240105_120000_3620258102": n is "20240105_120000_3620258102", day is
        // "2024-01-05", and n.substring(16) is the obsId "3620258102".
        String d = "/irisa/data/level2/" + o + "/", n = o.substring(11), day = o.substring(0, 10).replace('/', '-');
        // 98 received of 100 expected gives the 0.98 data fraction checked below.
        m.file(d + "iris_l2_" + n + ".log", "Version: M-1.2\nexpected files: 100\nrecieved files: 98\n");
        // Supplies the pipeline version S-3.4, prep version 1.83 and machine name alta checked
        // below.
        m.file(d + "l12l2_pipeline.info", "l12l2_pipeline_version: S-3.4\niris_prep_version: 1.83\nUT Time: 05-Jan-24  12:30:00\nHost Name: alta\n");
        m.file(d + "cruiser/c1/" + n + ".json", "{}");
        m.file(d + "www/" + n + "_sdo.xml", "<x/>");
        // One SJI mp4 is expected to give iris_mpfourlinked 1 and one URL_MP4 param.
        m.file(d + "www/iris_l2_" + n + "_SJI_1400_t000.mp4", "");
        // Each observation gets a planning row carrying its obsId and a utility row whose
        // parentUrl points at its level2 www folder.
        s.execute("insert into voevents (\"eventId\", instrument, role, \"obsId\", purpose, iris_processed, iris_mpfourlinked, \"startTime\", \"stopTime\", "
            + "\"parentUrl\", date) values ('dbu_plan_" + n + "', 'IRIS', 'planning', '" + n.substring(16) + "', null, null, null, '" + day + " 12:00', '"
            + day + " 13:00', null, now()), ('dbu_" + n + "', 'IRIS', 'utility', null, 'obs', false, 0, '" + day + " 12:00', '" + day + " 13:00', '"
            + "http://www.solarlab.example/solarsoft/irisa/data/level2/" + o + "/www/index.html', now())");
      }
      // Cites each utility row's planning row by swapping the "dbu_" prefix for "dbu_plan_".
      s.execute("insert into citations (\"eventKey\", \"citedVOEventId\") select \"eventKey\", replace(\"eventId\", 'dbu_', 'dbu_plan_') from voevents "
          + "where \"eventId\" like 'dbu_2%'");
      // Each utility row gets groups named Raster and 1400.
      s.execute("insert into groups (\"eventKey\", \"groupName\") select \"eventKey\", g from voevents, unnest(array['Raster', '1400']) g "
          + "where \"eventId\" like 'dbu_2%'");
      // Only the Raster groups get the TWMIN1 and TWMAX1 params.
      s.execute("insert into params (\"eventKey\", \"groupId\", \"paramName\", \"paramValue\") select \"eventKey\", \"groupId\", p, v from groups, "
          + "(values ('TWMIN1', '1330'), ('TWMAX1', '1360')) pv(p, v) where \"groupName\" = 'Raster' and \"eventKey\" in (select \"eventKey\" from voevents "
          + "where \"eventId\" like 'dbu_2%')");

      // The yale branch does the real update.
      web.hostName = "yale";
      String out = web.runJob("com.telrevia.hcriris.IrisDBUpdater");
      assertTrue(out.contains("number mp4 matched or exceeded for event") && out.contains("done at: "), out);
      ResultSet rs = s.executeQuery("select concat_ws(' ', obswheel1, obswheel2, obswheel3, obswheel4, obswheel5, obswheel6, obswheel7, obswheel8, obswheel9, "
          + "obswheel10) from voevents where \"eventId\" = 'dbu_20240105_120000_3620258102'");
      rs.next();
      // The ten obswheel columns, space-joined, as the job fills them for obsId 3620258102.
      assertEquals("2 100 8000 0 250000 0 0 0 20000000 3600000000", rs.getString(1));
      // The first column is the same for both rows, so ordering by cruiser_json puts 2024/01/05
      // first, matching the loop.
      rs = s.executeQuery("select concat_ws(' ', iris_level1to2_version, iris_l12l2_version, iris_prep_version, iris_l2_machine, data_fraction_found, "
          + "iris_mpfourlinked), cruiser_json, (select count(*) from params p where p.\"eventKey\" = v.\"eventKey\" and \"paramName\" = 'URL_MP4') "
          + "from voevents v where \"eventId\" like 'dbu_2%' order by 1, 2");
      for (String o : new String[] {"2024/01/05/20240105_120000_3620258102", "2024/01/06/20240106_120000_4204700137"})
      {
        assertTrue(rs.next());
        assertEquals("M-1.2 S-3.4 1.83 alta 0.98 1", rs.getString(1));
        assertEquals("/irisa/data/level2/" + o + "/cruiser/c1/" + o.substring(11) + ".json", rs.getString(2));
        assertEquals(1, rs.getInt(3));
      }
    } finally
    {
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        // Child rows are deleted first, while their eventKeys can still be selected from voevents.
        s.execute("delete from params where \"eventKey\" in (select \"eventKey\" from voevents where \"eventId\" like 'dbu_2%')");
        s.execute("delete from groups_new where event_key in (select \"eventKey\" from voevents where \"eventId\" like 'dbu_2%')");
        s.execute("delete from groups where \"eventKey\" in (select \"eventKey\" from voevents where \"eventId\" like 'dbu_2%')");
        s.execute("delete from citations where \"eventKey\" in (select \"eventKey\" from voevents where \"eventId\" like 'dbu_2%')");
        s.execute("delete from voevents where \"eventId\" like 'dbu_%'");
      }
    }
  }
}
