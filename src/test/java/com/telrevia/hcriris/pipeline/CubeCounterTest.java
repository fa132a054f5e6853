/*
 * Exercises CubeCounter's three modes by running it as opsuser against a fixture folder tree and
 * the shared database. The default mode reads bad jobids from a kill file and from the quality
 * ignore list. It writes their folders into an erase script and drops them from iris_aia_cutouts
 * and voevents. checkSOTSP enqueues IRIS obs that overlap a SOTSP product. checkL2 lists obs still
 * needing cutouts, using the latest AIA time that a local JSOC reply gives. Each test empties the
 * tables it checks before inserting its own rows, so the assertions see only those rows.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class CubeCounterTest
{
  /**
   * Path of the level-2 cube script. ManageShiftaiaTest checks the TapSdoVOE and rm lines that
   * land in this same file.
   */
  static final String CUBES_SCRIPT = "/sanhome/opsuser/EraseBadIrisCubesScript";

  @Test
  void killsBadJobidsFromFileAndIgnoreListThenCheckSOTSPQueuesMartinspPool() throws Exception
  {
    // The cutout erase script and the SOTSP obs pool; the pool's requested and finished folders
    // hold one empty marker file per obsshort.
    String cutScript = "/sanhome/opsuser/EraseBadIrisCutoutsScript", pool = "/sanhome/data_ops/obspool_martinsp/";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.dir("/sanhome/opsuser");
      t.track(cutScript);
      t.track(CUBES_SCRIPT);
      // harmless mistake: a line too short to be a jobid is dropped
      t.file("/Users/opsuser/workspace/IRIS_RPTSVNDoc/SDOJobidsKillBadIRISCalibObs.txt", "ssw_service_240301_000000_1\nshort_1\n");
      // Emptying all three tables first lets the closing union query count only rows inserted
      // here.
      s.executeUpdate("delete from voevents");
      s.executeUpdate("delete from iris_aia_cutouts");
      s.executeUpdate("delete from iris_aia_ignorecube_quality");
      // Event 1's jobid is in the kill file, event 2's obsshort is in the ignore list and event 3
      // is in neither; event 10 has no IRIS fields but a philsp product URL and is the SOTSP side
      // of the overlaps added later.
      s.executeUpdate("insert into voevents (\"eventKey\", iris_obsshort, sdo_ssw_jobid, \"startTime\", philsp_compurl) values "
          + "(1, '20240301_101010_3620000021', 'ssw_service_240301_000000_1', '2024-03-01 10:10:10', null),"
          + "(2, '20240303_101010_3620000023', 'ssw_service_240303_000000_3', '2024-03-03 10:10:10', null),"
          + "(3, '20240304_101010_3620000024', 'ssw_service_240304_000000_4', '2024-03-04 10:10:10', null),"
          + "(10, null, null, '2024-03-01 10:00:00', 'http://x/p')");
      s.executeUpdate("insert into iris_aia_ignorecube_quality values ('20240303_101010_3620000023')");
      s.executeUpdate("insert into iris_aia_cutouts (sdo_ssw_jobid) values ('ssw_service_240301_000000_1'),"
          + "('ssw_service_240303_000000_3'), ('ssw_service_240304_000000_4')");
      // Default run with no argument: the job writes rm -rfv lines into the erase script and
      // reports that the script must be run as root.
      String out = UserJob.run("opsuser", null, CubeCounter.class.getName());
      assertTrue(out.contains("run as root: " + cutScript), out);
      String script = TestTree.read(new File(cutScript));
      // The two kills land under different data roots; the expected paths differ only in their
      // volume prefix.
      assertTrue(script.contains("rm -rfv /ariel/triton2/ssw/ssw_client/data/ssw_service_240301_000000_1\n"), script);
      assertTrue(script.contains("rm -rfv /mimas/ssw/ssw_client/data/ssw_service_240303_000000_3\n"), script);
      assertTrue(!script.contains("short_1"), script);
      // The obs whose jobid was killed gets a TapSdoVOE line that points at its level-2 www
      // folder.
      assertTrue(TestTree.read(new File(CUBES_SCRIPT)).contains("java  com.telrevia.hcriris.TapSdoVOE /irisa/data/level2//2024/03/01/20240301_101010_3620000021//www/\n"));
      // union all keeps duplicates, so exactly two rows, both for event 3's job, prove that the
      // jobs of events 1 and 2 left both tables while event 3 kept its jobid in each.
      ResultSet rs = s.executeQuery("select sdo_ssw_jobid from iris_aia_cutouts union all select sdo_ssw_jobid from voevents where sdo_ssw_jobid is not null");
      assertTrue(rs.next());
      assertEquals("ssw_service_240304_000000_4", rs.getString(1));
      assertTrue(rs.next());
      assertEquals("ssw_service_240304_000000_4", rs.getString(1));
      assertTrue(!rs.next());

      // checkSOTSP: IRIS obs 1 and 2 overlap a SOTSP obs with a philsp product; 2 is in the pool already
      t.dir(pool + "requested");
      t.file(pool + "finished/20240303_101010_3620000023", "");
      s.executeUpdate("delete from overlap_obs");
      // Both IRIS obs overlap SOTSP event 10, which has a philsp URL.
      s.executeUpdate("insert into overlap_obs (eventkey_1, eventkey_2, instrument_1, instrument_2) values (1, 10, 'IRIS', 'SOTSP'), (2, 10, 'IRIS', 'SOTSP')");
      out = UserJob.run("opsuser", null, CubeCounter.class.getName(), "checkSOTSP");
      // Only event 1 is enqueued, because event 2's marker already sits in finished.
      assertTrue(out.contains("going to enqueue 1"), out);
      // The marker can appear after run returns, so this polls for up to 5 s (50 × 100 ms) before
      // the final check.
      for (int i = 0; i < 50 && !new File(pool + "requested/20240301_101010_3620000021").exists(); i++)
        Thread.sleep(100);
      assertTrue(new File(pool + "requested/20240301_101010_3620000021").exists());
    }
  }

  @Test
  void checkL2ListsObsForNewCutoutsUpToJsocsLatestAIATimeAndCubesForCutoutsWithTheirL2() throws Exception
  {
    // Job j1's cutout folder lies under the ariel root, which the run records as the row's volume.
    String j1 = "ssw_service_261205_000000_1", cutouts = "/ariel/triton2/ssw/ssw_client/data/" + j1 + "/";
    String stats = "/sanhome/data_ops/CubeStats/";
    // LocalWeb answers for the JSOC host with the reply put below.
    try (TestTree t = new TestTree(); LocalWeb web = new LocalWeb("jsoc.stanford.edu");
        Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // The last T_REC value in this reply becomes the end time the run prints for
      // aia.lev1_uv_24s.
      web.put("jsoc.stanford.edu", "/cgi-bin/ajax/jsoc_info", "{\"keywords\":[{\"name\":\"T_REC\",\"values\":[\"2026-12-16T00:00:00Z\"]}]}");
      // The hosts file maps the JSOC host name to the loopback address and is passed to the job,
      // so its lookup goes to LocalWeb.
      File hosts = t.file(web.root + "/jobhosts", "127.0.0.1 localhost jsoc.stanford.edu\n");
      // Creates the other cutout roots, the 1p522 requested pool and the stats folder, all empty.
      for (String d : new String[] {"/mimas/ssw_just_ssw_client/ssw_client/data", "/vesta/ssw/ssw_client/data",
          "/eros/ssw/ssw_client/data", "/sanhome/data_ops/obspool_1p522/requested", stats})
        t.dir(d);
      t.dir(cutouts);
      // One empty .list per AIA wavelength, nine in all.
      for (String w : new String[] {"94", "131", "171", "193", "211", "304", "335", "1600", "1700"})
        t.file(cutouts + "ssw_cutout_20261204_101010_AIA_" + w + "_.list", "");
      // i runs from 10 to 20, giving eleven 171 frames, each with a raw .fts and a matching
      // _L2.fits.
      for (int i = 10; i < 21; i++)
      {
        t.file(cutouts + "ssw_cutout_20261204_1010" + i + "_AIA_171_.fts", "");
        t.file(cutouts + "ssw_cutout_20261204_1010" + i + "_AIA_171_L2.fits", "");
      }
      t.file(cutouts + "index.html", "");
      s.executeUpdate("delete from voevents");
      s.executeUpdate("delete from iris_aia_cutouts");
      // Rows: an obs that ends well before the JSOC time, a calibration obs (obsid 4203300011), an
      // obs that ends after the JSOC time, and the obs that already owns j1, with an SDO VOE and
      // no bad data.
      s.executeUpdate("insert into voevents (iris_obsshort, iris_datalinked, sdo_ssw_jobid, \"receiptTime\", \"stopTime\", has_sdo_voe, iris_baddata) values "
          + "('20261210_101010_3620000041', true, null, '2026-12-10 12:00:00', '2026-12-10 11:00:00', null, null),"
          + "('20261211_101010_4203300011', true, null, '2026-12-11 12:00:00', '2026-12-11 11:00:00', null, null),"
          + "('20261216_101010_3620000042', true, null, '2026-12-16 12:00:00', '2026-12-16 11:00:00', null, null),"
          + "('20261204_101010_3620000051', true, '" + j1 + "', '2026-12-04 12:00:00', '2026-12-04 11:00:00', true, false)");
      s.executeUpdate("insert into iris_aia_cutouts (sdo_ssw_jobid) values ('" + j1 + "')");
      // The checkL2 run is given the hosts file so that its JSOC request resolves locally.
      String out = UserJob.run("opsuser", hosts, CubeCounter.class.getName(), "checkL2");
      assertTrue(out.contains("got endtime Wed Dec 16 00:00:00 UTC 2026 for series aia.lev1_uv_24s"), out);
      assertTrue(out.contains("skipping cal 20261211_101010_4203300011"), out);
      // The stats files get a name suffix not known in advance, so they are matched by prefix
      // after the run and handed to the tree.
      for (String f : new File(stats).list())
        if (f.matches("(NeedAIAL1Cutout|ReadyFor|StageL1CutoutRedoes_|RunWWWAIAMovies).*"))
          t.track(stats + f);
      // the obs ending after JSOC's latest AIA time (less half an hour) waits; the cal obs is skipped
      assertEquals("20261210_101010_3620000041\n", read(stats, "NeedAIAL1CutoutDone_"));
      // The j1 obs, whose cutouts are on disk, is the only one listed as ready for its cube list.
      assertEquals("20261204_101010_3620000051\n", read(stats, "ReadyForMartinCubeList_"));
      // The cutout row gains its volume and both done times from the folder contents.
      ResultSet rs = s.executeQuery("select volume, irisaia_cutout_level1_doneat is not null, irisaia_cutout_level2_doneat is not null from iris_aia_cutouts");
      assertTrue(rs.next());
      assertEquals("ariel", rs.getString(1));
      assertTrue(rs.getBoolean(2) && rs.getBoolean(3));
    }
  }

  /**
   * Returns the text of the first file in dir whose name starts with prefix, or null if none does;
   * listFiles gives no order, so if several match, any one of them may come back.
   */
  private static String read(String dir, String prefix) throws Exception
  {
    for (File f : new File(dir).listFiles())
      if (f.getName().startsWith(prefix))
        return Files.readString(f.toPath());
    return null;
  }
}
