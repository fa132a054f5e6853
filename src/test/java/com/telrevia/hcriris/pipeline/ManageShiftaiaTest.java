/*
 * Covers ManageShiftaia's shiftvoe, compreset and aiacorr_reproc modes. shiftvoe reads the
 * AIA-correlation shifts from the HISTORY lines of each obs's level-2 SJI files. It adds them to
 * the VOEvent centres, keeps a backup copy and writes rm and TapSdoVOE lines into the cube script.
 * Obs whose VOE it updated are flagged in iris_aiacorr_track. compreset flags tracked obs whose
 * correction was not applied. aiacorr_reproc sorts finished_l2 markers into a reset list or a move
 * script, from the SJI HISTORY and the voevents dates. Fixtures are written with FitsInput.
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

class ManageShiftaiaTest
{
  /**
   * Two obs; their level-2 folders follow the year/month/day layout.
   */
  static final String A = "20240201_101010_3620000011", B = "20240202_101010_3620000012";
  static final String L2A = "/irisa/data/level2/2024/02/01/" + A + "/", L2B = "/irisa/data/level2/2024/02/02/" + B + "/";

  @Test
  void shiftvoeMovesTheVoeCentersBySjiShiftAndResetsCubesThenCompresetResetsFailedObs() throws Exception
  {
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.dir("/sanhome/opsuser");
      t.track(CubeCounterTest.CUBES_SCRIPT);
      t.dir(L2A + "www");
      // Shift HISTORY lines: 1400 gives x 1.5 and y -2.25, 1330 gives x 0.5 and y 0.25.
      FitsInput.sji(new File(L2A + "iris_l2_" + A + "_SJI_1400_t000.fits"), "Pointing corr. w/AIA correl (solar x,y): 1.5 -2.25");
      FitsInput.sji(new File(L2A + "iris_l2_" + A + "_SJI_1330_t000.fits"), "Pointing corr. w/AIA correl (solar x,y): 0.5 0.25");
      String voe = L2A + "www/VOEvent_IRIS_" + A + ".xml";
      // The VOE has a top-level xCen and a YCEN in the 1400 group.
      t.file(voe, "<voe>\n  <telrevia:xCen>100.5</telrevia:xCen>\n  <Group name=\"1400\">\n"
          + "    <Param name=\"YCEN\" value=\"-20\" />\n  </Group>\n</voe>\n");
      // The _sdo VOE is not counted as a second VOE of A.
      t.file(L2A + "www/VOEvent_IRIS_" + A + "_sdo.xml", "");
      // harmless mistake: B has two non-SDO VOEs, so it is skipped
      t.file(L2B + "www/VOEvent_IRIS_" + B + ".xml", "");
      t.file(L2B + "www/VOEvent_IRIS_" + B + "_v2.xml", "");
      s.executeUpdate("delete from voevents");
      s.executeUpdate("delete from iris_aiacorr_track");
      s.executeUpdate("insert into voevents (iris_obsshort, iris_datalinked) values ('" + A + "', true), ('" + B + "', true)");
      s.executeUpdate("insert into iris_aiacorr_track (iris_obsshort, shiftaia, aiacorr_applied) values "
          + "('" + A + "', true, true), ('" + B + "', true, true), ('20240203_101010_3620000013', true, false)");
      String out = UserJob.run("opsuser", null, ManageShiftaia.class.getName(), "shiftvoe");
      assertTrue(out.contains("weird obs: " + GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", B)), out);
      // xCen 100.5 plus 0.5 gives 101; the 1400 group's YCEN -20 plus -2.25 gives -22.25.
      assertEquals("<voe>\n  <telrevia:xCen>101</telrevia:xCen>\n  <Group name=\"1400\">\n"
          + "    <Param name=\"YCEN\" value=\"-22.25\" />\n  </Group>\n</voe>\n", TestTree.read(new File(voe)));
      // Exactly one backup copy of the VOE is left in the www folder.
      assertEquals(1, new File(L2A + "www").list((d, n) -> n.contains(".shiftaia_backup_")).length);
      ResultSet rs = s.executeQuery("select iris_obsshort from iris_aiacorr_track where voe_updated and cube_reset");
      assertTrue(rs.next());
      assertEquals(A, rs.getString(1));
      // A's SDO VOEs are queued for removal in the cube script.
      assertTrue(TestTree.read(new File(CubeCounterTest.CUBES_SCRIPT)).contains("rm " + GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", A) + "/www/VOE*_sdo.xml\n"));

      // compreset flags only the tracked obs whose aiacorr_applied is false.
      Jobs.output(() -> ManageShiftaia.main(new String[] {"compreset"}));
      rs = s.executeQuery("select t.iris_obsshort from iris_aiacorr_track t where compression_reset");
      assertTrue(rs.next());
      assertEquals("20240203_101010_3620000013", rs.getString(1));
    }
  }

  @Test
  void shiftvoeRecordsTheVoesItShiftedWhenALaterObsOfTheBatchFails() throws Exception
  {
    // A tracked obs with no level-2 folder, placed after A in the batch.
    String c4 = "20240204_101010_3620000014";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.dir("/sanhome/opsuser");
      t.track(CubeCounterTest.CUBES_SCRIPT);
      t.dir(L2A + "www");
      FitsInput.sji(new File(L2A + "iris_l2_" + A + "_SJI_1400_t000.fits"), "Pointing corr. w/AIA correl (solar x,y): 1.5 -2.25");
      String voe = L2A + "www/VOEvent_IRIS_" + A + ".xml";
      t.file(voe, "<voe>\n  <telrevia:xCen>100.5</telrevia:xCen>\n</voe>\n");
      // the next obs of the batch has no level-2 folder yet
      s.executeUpdate("delete from voevents");
      s.executeUpdate("delete from iris_aiacorr_track");
      s.executeUpdate("insert into voevents (iris_obsshort, iris_datalinked) values ('" + A + "', true), ('" + c4 + "', true)");
      s.executeUpdate("insert into iris_aiacorr_track (iris_obsshort, shiftaia, aiacorr_applied) values ('" + A + "', true, true), ('" + c4 + "', true, true)");
      UserJob.run("opsuser", null, ManageShiftaia.class.getName(), "shiftvoe");
      // A's TapSdoVOE line is written even though the later obs fails.
      assertTrue(TestTree.read(new File(CubeCounterTest.CUBES_SCRIPT)).contains("TapSdoVOE " + GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", A)));
      // A second run must not shift A again.
      UserJob.run("opsuser", null, ManageShiftaia.class.getName(), "shiftvoe");
      // shifted once, not once per run
      assertEquals("<voe>\n  <telrevia:xCen>102</telrevia:xCen>\n</voe>\n", TestTree.read(new File(voe)));
    }
  }

  @Test
  void aiacorrReprocListsCorrelatedObsForNewCubesAndMovesOthersDone() throws Exception
  {
    // Pool whose finished_l2 markers aiacorr_reproc sorts.
    String pool = "/sanhome/data_ops/obspool_recorrelate_shiftaia/";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.dir(L2A);
      t.dir(L2B);
      FitsInput.sji(new File(L2A + "iris_l2_" + A + "_SJI_1400_t000.fits"), "Pointing corr. w/AIA correl (solar x,y): 1.5 -2.25");
      // B's HISTORY says the correlation was requested but not applied.
      FitsInput.sji(new File(L2B + "iris_l2_" + B + "_SJI_1400_t000.fits"), "Pointing corr. w/AIA requested but not applied");
      t.file(pool + "finished_l2/" + A, "");
      t.file(pool + "finished_l2/" + B, "");
      // The third obs's cube log time is later than its level-2 run time.
      t.file(pool + "finished_l2/20171201_101010_3620000014", "");
      t.file("/sanhome/obsuser/MissingCorrProcessed062122.txt", "START\n/irisa/data/level2/" + B + "/x\n");
      t.dir("/Users/obsuser/workspace/IRIS_RPTSVNDoc");
      t.track("/Users/obsuser/workspace/IRIS_RPTSVNDoc/ResetList100523.txt");
      t.track("/sanhome/data_ops/MoveFinishedRecubeScript");
      s.executeUpdate("delete from voevents");
      s.executeUpdate("insert into voevents (iris_obsshort, martinaia_logdate, iris_l12l2_rundate) values ('" + A + "', null, null),"
          + "('" + B + "', null, null), ('20171201_101010_3620000014', '2018-01-05 00:00:00', '2017-12-02 00:00:00')");
      Jobs.output(() -> ManageShiftaia.main(new String[] {"aiacorr_reproc"}));
      // Only A, whose correlation was applied, goes to the reset list.
      assertEquals(A + "\n", TestTree.read(new File("/Users/obsuser/workspace/IRIS_RPTSVNDoc/ResetList100523.txt")));
      String mv = TestTree.read(new File("/sanhome/data_ops/MoveFinishedRecubeScript"));
      // B's marker moves to finished_newcube; the expected line has two spaces before the target.
      assertTrue(mv.contains("mv " + pool + "finished_l2/" + B + "  " + pool + "finished_newcube/\n"), mv);
      assertTrue(mv.contains("finished_l2/20171201_101010_3620000014 "), mv);
      // Two move lines in all: B and the third obs.
      assertEquals(2, mv.split("\n").length);
    }
  }
}
