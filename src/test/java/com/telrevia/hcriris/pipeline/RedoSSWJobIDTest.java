/*
 * Covers four modes of the job-id redo tool. "cron" links new cutout requests to voevent rows by
 * obs tag, or by a tag a few seconds off, swaps in newer equivalent requests, and writes a purge
 * script for old cutout folders. "parse" reads a killed run's log and restages the jobs that did
 * not finish. "enqueue" moves staged jobs to the request folder. No arguments scans cutouts of
 * near-real-time jobs. Each test builds its own file tree, and the database tests reset voevents
 * first.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class RedoSSWJobIDTest
{
  static final String CUTOUTS = RedoSSWJobID.MOVIEBASE_OBERON, REQUESTS = com.telrevia.GenUtil.REQUEST_DIRS[1];

  /**
   * Builds a one-line request URL whose description holds the obs tag and whose queue name is
   * given. For tag o1 and q1 it carries "DESCRIPTION=IRIS%20<o1>%20obs" and "QUEUE_NAME=q1".
   */
  static String req(String obsTag, String queue)
  {
    return "http://x/ssw_service?STARTTIME=2026/12/01%2010:00:00&DESCRIPTION=IRIS%20" + obsTag
        + "%20obs&MAX_FRAMES=1000000&QUEUE_NAME=" + queue + "\n";
  }

  @Test
  void cronLinksNewRequestsByTagOrTimeShiftSwapsInEquivalentNewerOnesAndPurgesOldOnes() throws Exception
  {
    // The three obs are one day apart, each at 10:00:00 and each with its own id.
    String src = RedoSSWJobID.SRCDIR, o1 = "20261201_100000_3620000061", o2 = "20261202_100000_3620000062",
        o3 = "20261203_100000_3620000063";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.dir("/sanhome/data_ops");
      t.track(RedoSSWJobID.PURGESCRIPT);
      t.track(RedoSSWJobID.INGESTSCRIPT);
      // This request's tag matches o1 exactly, and its cutout folder holds an index page.
      t.file(src + "ssw_service_261201_000000_1", req(o1, "q1"));
      t.file(CUTOUTS + "ssw_service_261201_000000_1/index.html", "");
      // the request's tag is 5 s off the obs
      t.file(src + "ssw_service_261202_000000_2", req("20261202_100005_3620000062", "q1"));
      t.dir(CUTOUTS + "ssw_service_261202_000000_2");
      // o3 is linked to ..._9; ..._3 is a newer request alike but for its queue; ..._4 an old one
      for (String j : new String[] {"ssw_service_261203_000000_3", "ssw_service_261130_000000_9"})
      {
        t.file(src + j, req(o3, j.endsWith("9") ? "q1" : "q2"));
        t.file(REQUESTS + j, req(o3, j.endsWith("9") ? "q1" : "q2"));
        t.file(CUTOUTS + j + "/index.html", "");
      }
      // This 2017 request is for o3 too; it is the one whose folder ends up in the purge script.
      t.file(src + "ssw_service_170101_000000_4", req(o3, "q1"));
      t.dir(CUTOUTS + "ssw_service_170101_000000_4");
      // harmless mistake: a description without the obs tag's end
      t.file(src + "ssw_service_261204_000000_5", "http://x/?DESCRIPTION=IRIS%20nothing&MAX_FRAMES=1000000\n");
      t.dir(CUTOUTS + "ssw_service_261204_000000_5");
      s.executeUpdate("delete from voevents");
      // Only o3 starts with a job id. After the run it must point to the newer _3 instead of _9.
      s.executeUpdate("insert into voevents (iris_obsshort, iris_processed, sdo_ssw_jobid) values ('" + o1 + "', true, null),"
          + "('" + o2 + "', true, null), ('" + o3 + "', true, 'ssw_service_261130_000000_9')");
      String out = Jobs.output(() -> RedoSSWJobID.main(new String[] {"cron"}));
      assertTrue(out.contains("looks funky: ssw_service_261204_000000_5"), out);
      // Rows the run links are flagged not processed. Ordered by obs id they hold _1, _2 and _3,
      // so the 5 s tag offset on o2 still links.
      ResultSet rs = s.executeQuery("select sdo_ssw_jobid from voevents where not iris_processed order by iris_obsshort");
      for (String j : new String[] {"ssw_service_261201_000000_1", "ssw_service_261202_000000_2", "ssw_service_261203_000000_3"})
      {
        assertTrue(rs.next());
        assertEquals(j, rs.getString(1));
      }
      // Each purge is written as an echo of the command followed by the command. The replaced _9
      // folder is not purged.
      assertEquals("echo \"rm -rfv " + CUTOUTS + "ssw_service_170101_000000_4\"\nrm -rfv " + CUTOUTS + "ssw_service_170101_000000_4\n",
          TestTree.read(new File(RedoSSWJobID.PURGESCRIPT)));
    }
  }

  @Test
  void parseRestagesTheJobsOfACrashedRunAndEnqueueMovesThemToRequested() throws Exception
  {
    String cur = RedoSSWJobID.CURRENT_DIR, stage = RedoSSWJobID.L1_STAGING_DIR, j = "ssw_service_261210_000000_a";
    try (TestTree t = new TestTree())
    {
      for (String n : new String[] {"1", "2", "3"})
        t.file(cur + j + n, "http://x/?STARTTIME=2026/12/01%2010:00:00\n");
      t.dir(stage);
      t.dir(RedoSSWJobID.REQUEST_DIR);
      t.dir(CUTOUTS + j + "2");
      t.track(CUTOUTS + j + "3");
      // The run log lists three jobs but has started only the first two, and it has no crash or
      // death line yet.
      String log = "Jobs to process this run:\n " + j + "1 " + j + "2\n " + j + "3\nProcessing JobID " + j + "1\nProcessing JobID " + j + "2\n";
      // harmless mistake: a run that is still going is left alone
      File alive = t.file("/tmp/d2_alive_ssw.log", log);
      // Without a death line, parse reports that and moves nothing.
      assertTrue(Jobs.output(() -> RedoSSWJobID.main(new String[] {"parse", alive.getPath()})).contains("did not find a crash/death line"));
      File dead = t.file("/tmp/d2_dead_ssw.log", log + "Killed\n");
      // With "Killed" added, job 1 stays in current, while the unfinished job 2 and the
      // never-started job 3 go to staging.
      Jobs.output(() -> RedoSSWJobID.main(new String[] {"parse", dead.getPath()}));
      // The moves can finish after main returns, so the checks below wait for the last one first.
      waitFor(new File(stage + j + "3"));
      assertTrue(new File(stage + j + "2").exists() && new File(cur + j + "1").exists());

      Jobs.output(() -> RedoSSWJobID.main(new String[] {"enqueue", "5", "triton"}));
      waitFor(new File(RedoSSWJobID.REQUEST_DIR + j + "3"));
      waitFor(new File(RedoSSWJobID.REQUEST_DIR + j + "2"));
      waitFor(new File(CUTOUTS + j + "2"));
      // Enqueue empties staging into the request folder and gives job 2 a new, empty cutout
      // folder.
      assertEquals(0, new File(stage).list().length);
      // the cutout folder is cleared and made anew, empty
      assertEquals(0, new File(CUTOUTS + j + "2").list().length);
    }
  }

  @Test
  void parseRestagesAllJobsOfARunKilledBeforeItsFirstJob() throws Exception
  {
    String cur = RedoSSWJobID.CURRENT_DIR, stage = RedoSSWJobID.L1_STAGING_DIR, j = "ssw_service_261211_000000_b";
    try (TestTree t = new TestTree())
    {
      t.dir(stage);
      for (String n : new String[] {"1", "2"})
      {
        t.file(cur + j + n, "http://x/?STARTTIME=2026/12/01%2010:00:00\n");
        t.track(stage + j + n);
      }
      // The run dies before any "Processing JobID" line, so every listed job counts as unfinished.
      File dead = t.file("/tmp/d2_early_ssw.log", "Jobs to process this run:\n " + j + "1 " + j + "2\nKilled\n");
      Jobs.output(() -> RedoSSWJobID.main(new String[] {"parse", dead.getPath()}));
      waitFor(new File(stage + j + "1"));
      waitFor(new File(stage + j + "2"));
      assertTrue(new File(stage + j + "1").exists() && new File(stage + j + "2").exists());
    }
  }

  @Test
  void logScanInspectsNrtCutoutJobsAndFindsTheNrtQualityBit() throws Exception
  {
    String j5 = "ssw_service_261206_000000_5", dir = CUTOUTS + j5 + "/", logs = "/archive/ssw/ssw_service/queue_iris/logs_data_ops/";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.dir(dir);
      // The four cutouts are: 171 at 09:59:50, before the 10:00 start; 171 at 11:00:10 with
      // quality 1073741825; 193 at 10:05:00, after the start; and 193 at 11:00:10 with quality
      // 1073741823.
      FitsInput.cutout(new File(dir + "ssw_cutout_20261206_095950_AIA_171_L2.fits"), 0);
      FitsInput.cutout(new File(dir + "ssw_cutout_20261206_110010_AIA_171_L2.fits"), 1073741825);
      FitsInput.cutout(new File(dir + "ssw_cutout_20261206_100500_AIA_193_L2.fits"), 0);
      FitsInput.cutout(new File(dir + "ssw_cutout_20261206_110010_AIA_193_L2.fits"), 1073741823);
      // The run log's "_nrt" line for job 5 is what marks its cutouts for the near-real-time
      // checks.
      t.file(logs + "go_ssw_service_4.log", "Jobs to process this run:\n " + j5 + "\nProcessing JobID " + j5 + "\n"
          + "| Endtime later than slotted/default( aia.lev1_euv_12s) series end; using _nrt |\n");
      s.executeUpdate("delete from voevents");
      s.executeUpdate("insert into voevents (iris_obsshort, sdo_ssw_jobid, \"startTime\", \"stopTime\") values "
          + "('20261206_100000_3620000071', '" + j5 + "', '2026-12-06 10:00:00', '2026-12-06 11:00:00')");
      String out = Jobs.output(() -> RedoSSWJobID.main(new String[0]));
      // Only the 171 file at 11:00:10 is reported with the NRT bit, while the 193 one at the same
      // time is not.
      assertTrue(out.contains("got NRT bit for QUALITY in " + dir + "ssw_cutout_20261206_110010_AIA_171_L2.fits"), out);
      assertTrue(!out.contains("got NRT bit for QUALITY in " + dir + "ssw_cutout_20261206_110010_AIA_193"), out);
      assertTrue(out.contains("first cutout ssw_cutout_20261206_100500_AIA_193_L2.fits is after start of OBS"), out);
      // The job is listed at the end as one whose id could be reset.
      assertTrue(out.contains("if want to just reset all jobids put these in \n" + j5 + "\n"), out);
    }
  }

  /**
   * Polls up to 50 times at 100 ms and returns without failing. The assertions after each call
   * catch a file that never appeared.
   */
  static void waitFor(File f) throws InterruptedException
  {
    for (int i = 0; i < 50 && !f.exists(); i++)
      Thread.sleep(100);
  }
}
