/*
 * Drives VOEventCrawler in its own JVM across many modes, against level2, prep, NRT and compressed
 * folders built under the absolute paths it reads, plus rows in the shared database. The tests
 * check the redo scripts, shell commands and database flags each mode yields. Each test calls
 * redoDirs before making obs folders, builds its tree through a TestTree that removes it on close,
 * and deletes its inserted rows in a finally block.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.DBInst;
import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class VOEventCrawlerTest
{
  static final String L2 = "/irisa/data/level2/2015/03/05/";
  /**
   * Three observation names with the same obsid and day, told apart by start time; each test gives
   * them a different mix of products.
   */
  static final String A = "20150305_010203_3620106129", B = "20150305_050000_3620106129", D = "20150305_130000_3620106129";
  /**
   * Folders the crawler writes its .pro redo scripts into, read by the assertions.
   */
  static final String L2_REDOS = "/sanhome/irisuser/irislev2redos/", COV_REDOS = "/sanhome/irisuser/iriscovredos/",
      RAST_REDOS = "/sanhome/irisuser/irisRastMovRedos/";

  /** java VOEventCrawler ARGS as an operator runs it (USER set, as the redo check reads it); stdout and stderr */
  static String run(String... args) throws Exception
  {
    // The child gets the test run's class path and database URL so it reads the same tables the
    // test fills.
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-D" + DBInst.DB_URL_PROPERTY + "=" + DBInst.dbURL(null), "-cp", System.getProperty("java.class.path"),
        VOEventCrawler.class.getName()));
    cmd.addAll(List.of(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    // A JVM cannot change its own environment, so USER is set for the child only.
    pb.environment().put("USER", "opsuser");
    Process p = pb.start();
    // Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
    // arrives here too through redirectErrorStream.
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  /** the redo folders, the running-job listings and the pipeline folder every check reads */
  static void redoDirs(TestTree t) throws Exception
  {
    // Made outside the TestTree so they already exist when t.dir runs: it records only the topmost
    // folder it had to create, so close removes the subfolders but leaves these two roots.
    new File("/sanhome").mkdirs();
    new File("/irisa").mkdirs();
    for (String d : new String[] {L2_REDOS, COV_REDOS, RAST_REDOS, "/sanhome/irisuser/irislev2nrtredos/",
        "/sanhome/irisuser/irisDCVredos/", "/sanhome/irisuser/irismp4redos/", "/sanhome/data_ops/lsof_redotrack/",
        "/irisa/data/level122_pipeline/manual_redos/"})
      t.dir(d);
  }

  /** a level2 obs dir with its pipeline info, level2 log, first raster file and prep folders */
  static String obs(TestTree t, String base, String name, String prepVersion) throws Exception
  {
    String d = base + name + "/";
    // The prep version is the one field the callers vary; the host line and pipeline version are
    // fixed.
    t.file(d + "l12l2_pipeline.info", "l12l2_pipeline_version: 1.98\niris_prep_version: " + prepVersion + "\nHost Name: kona x\n");
    t.file(d + "iris_l2_" + name + ".log", "Version: L12-2015-06-24\nrecieved files: 100\nexpected files: 100\n");
    t.file(d + "iris_l2_" + name + "_raster_t000_r00000.fits", "fits");
    // The prep folder mirrors the level2 path with level2 swapped for prep, so
    // .../level2/<day>/<name>/ becomes .../prep/<day>/<name>/.
    String prep = d.replace("level2", "prep");
    t.file(prep + "obsfits.genx", "genx");
    // Each prep subfolder gets a file, since file() creates its folder on the way.
    for (String s : new String[] {"aiacorr", "wavecorr", "fid"})
      t.file(prep + s + "/a.txt", "x");
    return d;
  }

  @Test
  void newAndReprocSortObsDirsIntoRedoScripts() throws Exception
  {
    // Resources close in reverse order, so the statement and connection close before the TestTree
    // deletes the files.
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      redoDirs(t);
      // A is complete with no VOEvent file; the coverage redo checked below is expected for it.
      obs(t, L2, A, "2.90");
      // B's errorlog marks a crashed level2 run, which should yield a level2 redo script.
      t.file(obs(t, L2, B, "2.90") + "iris_l2_" + B + ".errorlog", "crash\n");
      t.file(obs(t, L2, D, "2.90") + "www/VOEvent_IRIS_" + D + ".xml",
          "<voe:VOEvent id=\"ivo://sot.example/VOEvent#" + D + "\">\n<Date>2015-03-06T00:00:00.000</Date>\n</voe:VOEvent>\n");
      // inside a bad-data window, and a dir name without obsid
      obs(t, "/irisa/data/level2/2015/01/15/", "20150115_150000_3620106129", "2.90");
      // No obsid in this name; the run is expected to report it as a bad path.
      t.dir(L2 + "20150305_200000_junk");
      // Three utility events: B, the obs inside the bad-data window, and an NRT event whose level2
      // folder is never made.
      s.executeUpdate("insert into voevents (instrument, role, \"startTime\", \"parentUrl\", iris_obsshort, iris_processed, iris_datalinked) values "
          + "('IRIS', 'utility', '2015-03-05 05:00', 'http://www.telrevia.com/solarsoft/irisa/data/level2/2015/03/05/" + B + "/www/', '" + B + "', true, true),"
          + "('IRIS', 'utility', '2015-01-15 15:00', 'http://www.telrevia.com/solarsoft/irisa/data/level2/2015/01/15/20150115_150000_3620106129/www/', '20150115_150000_3620106129', true, true),"
          // an NRT event not yet made final: its level2 dir is missing
          + "('IRIS', 'utility', '2015-03-05 17:00', 'http://www.telrevia.com/solarsoft/irisa/data/level2_nrt/2015/03/05/20150305_170000_3620106129/www/', '20150305_170000_3620106129', false, false)");
      // a permanent Sam raster fail: only Phil's raster movie is redone
      s.executeUpdate("insert into permanent_raster_fails_freeland values ('" + D + "', 'TV: Value of image coordinates is out of allowed range')");
      // The finally block removes the inserted rows even when an assertion fails, since the
      // database outlives the test.
      try
      {
        // Mode new over a range given as two yyyyMMdd_HHmmss stamps, with nossh.
        String out = run("new", "20150101_000000", "20150310_000000", "nossh");
        assertTrue(new File(L2_REDOS + "redol2_" + B + ".pro").exists(), out);
        // The NRT event gets a level2 redo although no folder for it exists.
        assertTrue(new File(L2_REDOS + "redol2_20150305_170000_3620106129.pro").exists(), out);
        // L2Script is expected to hold one ssw_batch line pairing B's .pro with its .log.
        assertTrue(TestTree.read(new File(L2_REDOS + "L2Script")).contains("ssw_batch redol2_" + B + ".pro redol2_" + B + ".log"));
        // The expected coverage window runs from one minute before to one minute after the
        // 01:02:03 start in A's name.
        assertTrue(TestTree.read(new File(COV_REDOS + "redocov_" + A + ".pro")).contains("iris_hcr_time2coverage,'2015/03/05 01:01:03','2015/03/05 01:03:03'"));
        // With D listed as a permanent raster fail, only the redophilmovie script is expected, not
        // redorastermovies.
        assertTrue(new File(RAST_REDOS + "redophilmovie_" + D + ".pro").exists(), out);
        assertFalse(new File(RAST_REDOS + "redorastermovies_" + D + ".pro").exists(), out);
        // The obs inside the bad-data window is printed for removal, and its iris_baddata flag is
        // then expected to be set.
        assertTrue(out.contains("rm -rf /irisa/data/level2/2015/01/15/20150115_150000_3620106129"), out);
        assertTrue(out.contains("bad path name: /irisa/data/level2/2015/03/05/20150305_200000_junk"), out);
        assertTrue(out.contains("REPROC logs to check:"), out);
        ResultSet rs = s.executeQuery("select iris_baddata from voevents where iris_obsshort = '20150115_150000_3620106129'");
        rs.next();
        assertTrue(rs.getBoolean(1));

        // reproc with justprint over a narrower range; the day folder holding the test obs is
        // expected in the list.
        out = run("reproc", "20150301_000000", "20150310_000000", "justprint", "nossh");
        assertTrue(out.contains("days to do for reproc based on iris_prep versions: \n\n/irisa/data/level2/2015/03/05\n"), out);
      } finally
      {
        // Rows go by obsshort; the permanent fail row goes by D.
        s.executeUpdate("delete from voevents where iris_obsshort in ('" + B + "', '20150115_150000_3620106129', '20150305_170000_3620106129')");
        s.executeUpdate("delete from permanent_raster_fails_freeland where iris_obsshort = '" + D + "'");
      }
    }
  }

  @Test
  void obsshortListModesCheckTheirObs() throws Exception
  {
    // C gets every product the checks look for, so it should raise no redo.
    String C = "20150305_090000_3620106129";
    // Pools hold empty marker files named by obsshort, in subfolders named by state such as
    // finished and checked_all_good.
    String pool = "/sanhome/data_ops/obspool_vocrun/", dcv = "/sanhome/data_ops/obspool_dcv_coverage/";
    try (TestTree t = new TestTree())
    {
      redoDirs(t);
      t.file(obs(t, L2, B, "2.90") + "iris_l2_" + B + ".errorlog", "crash\n");
      // C has all its products: www with VOE, both raster movies
      String www = obs(t, L2, C, "2.90") + "www/";
      String url = "http://www.example/solarsoft/irisa/data/level2/2015/03/05/" + C + "/www/";
      // The VOEvent carries the URLs of the raster page and one raster movie; the files below
      // exist at those places.
      t.file(www + "VOEvent_IRIS_" + C + ".xml", "<voe:VOEvent id=\"ivo://sot.example/VOEvent#" + C + "\">\n<Date>2015-03-06T00:00:00.000</Date>\n"
          + "<Param name=\"URL_JAVASCRIPT\" value=\"" + url + "raster/iris_rast_" + C + ".html\"/>\n"
          + "<Param name=\"URL_MP4_Mg_II_k_2796\" value=\"" + url + "irm_raster/PS_raster_" + C + "_MgIIk2796.mp4\"/>\n</voe:VOEvent>\n");
      // Ten frame images beside the raster mp4.
      for (int i = 0; i < 10; i++)
        t.file(www + "raster/f" + i + ".png", "p");
      t.file(www + "raster/iris_rast_" + C + ".mp4", "m");
      t.file(www + "irm_raster/PS_raster_" + C + "_MgIIk2796.mp4", "movie\nOBS_DESC x\n");
      for (String e : new String[] {"_animated.gif", "_MgIIk2796_thumbnail.png", "_MgIIk2796_thumbnail_big.png"})
        t.file(www + "irm_raster/PS_raster_" + C + e, "g");

      // The list holds B and a trailing blank line.
      t.file("/sanhome/irisuser/FUVBackTesting/ObsshortList.txt", B + "\n\n");
      // testset checks each listed obs: B gets a level2 redo, and C, not listed, is never checked.
      String out = run("testset", "nossh");
      assertTrue(out.contains("ssw_batch redol2_" + B + ".pro"), out);
      assertFalse(out.contains("on " + L2 + C), out);

      // the DCV coverage pool: C is done and gets marked good, B was checked already
      for (String sub : new String[] {"finished/", "error/", "current/", "checked_all_good/"})
        t.dir(dcv + sub);
      // Only C waits in finished; B sits in checked_all_good, so the single obs to check is C.
      t.file(dcv + "finished/" + C, "");
      t.file(dcv + "checked_all_good/" + B, "");
      out = run("dcv", "nossh");
      assertTrue(out.contains("got total of 1 to check from DCV obspool finished"), out);
      assertTrue(out.contains("would mark dcv-good:  " + C), out);
      // Polls up to 50 times at 100 ms, about five seconds, for C's marker to show up in
      // checked_all_good.
      for (int i = 0; i < 50 && !new File(dcv + "checked_all_good/" + C).exists(); i++)
        Thread.sleep(100);
      // track registers the marker so close removes it too.
      assertTrue(t.track(dcv + "checked_all_good/" + C).exists(), out);

      // a pool folder: what is requested already is left out, the rest is checked and the run ends
      t.file(pool + "finished/" + B, "");
      // C is already requested, so the run should leave it out.
      t.file(pool + "requested/" + C, "");
      t.dir(pool + "current");
      // obspool_vocrun with new: B is checked and touched, C skipped, and no normal cron end line
      // is printed.
      out = run("obspool_vocrun", "new", "nossh");
      assertTrue(out.contains("on " + L2 + B), out);
      assertFalse(out.contains("on " + L2 + C), out);
      assertTrue(out.contains("touch " + B), out);
      assertFalse(out.contains("set normal cron end"), out);

      // a pool name with no folder is dropped; the list file gone: the run stops
      t.track("/sanhome/irisuser/FUVBackTesting/ObsshortList.txt").delete();
      // The pool name with no folder is dropped, and testset then fails to read the list.
      out = run("obspool_nosuchpool", "testset", "nossh");
      assertTrue(out.contains("FileNotFoundException: /sanhome/irisuser/FUVBackTesting/ObsshortList.txt"), out);
    }
  }

  @Test
  void nrtAndDatabaseModesWriteTheirRedos() throws Exception
  {
    String nrt = "/irisa/data/level2_nrt/2021/03/05/20210305_010203_3620106129/";
    String comp = "/irisa/data/level2_compressed/2015/03/05/" + B + "/";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      redoDirs(t);
      // an NRT run with an NRT-era prep version that crashed
      t.file(nrt + "l12l2_pipeline.info", "l12l2_pipeline_version: 1.98\niris_prep_version: 1.83\n");
      t.file(nrt + "iris_l2_20210305_010203_3620106129_raster_t000_r00000.fits", "fits");
      t.file(nrt + "iris_l2_20210305_010203_3620106129.log", "Version: L12-2021\nrecieved files: 10\nexpected files: 10\n");
      t.file(nrt + "iris_l2_20210305_010203_3620106129.errorlog", "crash\n");
      String out = run("nrt", "nossh");
      assertFalse(out.contains("redo old iris_prep"), out);
      assertTrue(TestTree.read(new File("/sanhome/irisuser/irislev2nrtredos/NRTScript"))
          .contains("ssw_batch redol2_nrt_20210305_010203_3620106129.pro"), out);

      // A prediction with an obsId and no obs folder; its start time as yyyyMMdd_HHmmss followed
      // by the obsId forms the folder name expected below.
      s.executeUpdate("insert into voevents (\"eventId\", instrument, role, \"startTime\", \"obsId\") values "
          + "('ivo://sot.example/VOEvent#IRIS_plan_20140310', 'IRIS', 'prediction', '2014-03-10 12:00', '3893012099')");
      // B with iris_mpfourlinked at -1, for the mp4 mode to redo.
      s.executeUpdate("insert into voevents (instrument, role, \"startTime\", \"parentUrl\", iris_obsshort, iris_datalinked, iris_mpfourlinked) values "
          + "('IRIS', 'utility', '2015-03-05 05:00', 'http://www.telrevia.com/solarsoft/irisa/data/level2/2015/03/05/" + B + "/www/', '" + B + "', true, -1)");
      // D marked with aiacorr applied and cube reset; shiftaia_voe_regen should write its coverage
      // redo with the keeppsr variant.
      s.executeUpdate("insert into iris_aiacorr_track (iris_obsshort, aiacorr_applied, cube_reset) values ('" + D + "', true, true)");
      t.file(comp + "linked.tar", "t");
      // The unlinked tarball is dated six days back, 6 × 86400000 ms.
      t.file(comp + "unlinked.tar.gz", "t").setLastModified(System.currentTimeMillis() - 6L * 86400000L);
      // Only linked.tar is referenced by a group row, keyed -9 so cleanup can find it.
      s.executeUpdate("insert into groups_new (event_key, group_name, comp_data_url) values (-9, 'Raster', 'http://www.example/solarsoft/irisa/data/level2_compressed/2015/03/05/" + B + "/linked.tar')");
      try
      {
        // a plan with no obs dir: level2 is made for it
        out = run("unmatched", "nossh");
        assertTrue(out.contains("make l2 for absent path: /irisa/data/level2/2014/03/10/20140310_120000_3893012099"), out);
        assertTrue(new File(L2_REDOS + "redol2_20140310_120000_3893012099.pro").exists(), out);

        out = run("mp4", "nossh");
        // The mp4 mode writes this script into a folder that was already there, so it is tracked
        // for removal.
        t.track("/sanhome/data_ops/IrisMp4RedoScript");
        assertTrue(new File("/sanhome/irisuser/irismp4redos/redomp4_" + B + ".pro").exists(), out);

        out = run("shiftaia_voe_regen", "nossh");
        assertTrue(TestTree.read(new File(COV_REDOS + "redocov_" + D + ".pro")).contains("iris_hcr_time2coverage_keeppsr,"), out);

        // uc scans the compressed tree from the given year folder.
        out = run("uc", "/irisa/data/level2_compressed/2015/", "nossh");
        String script = TestTree.read(t.track("/sanhome/data_ops/ClearUnlinkedIRISCompressedScript"));
        assertTrue(script.contains("rm -rf " + comp + "unlinked.tar.gz"), out);
        // The check ends in a newline because unlinked.tar.gz also contains linked.tar; only a
        // line ending in linked.tar would name the linked file.
        assertFalse(script.contains("linked.tar\n"), script);
        // B's iris_datalinked is expected to be cleared by the uc run.
        ResultSet rs = s.executeQuery("select iris_datalinked from voevents where iris_obsshort = '" + B + "'");
        rs.next();
        assertFalse(rs.getBoolean(1));
      } finally
      {
        // The plan row has no obsshort, so it is matched by eventId.
        s.executeUpdate("delete from voevents where iris_obsshort = '" + B + "' or \"eventId\" = 'ivo://sot.example/VOEvent#IRIS_plan_20140310'");
        s.executeUpdate("delete from iris_aiacorr_track where iris_obsshort = '" + D + "'");
        s.executeUpdate("delete from groups_new where event_key = -9");
      }
    }
  }
}
