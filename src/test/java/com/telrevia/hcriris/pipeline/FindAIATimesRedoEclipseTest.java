/*
 * Checks that FindAIATimesRedoEclipse resets cutouts of obs that overlap an eclipse window but
 * were made before the fix date. It writes a chown setup line for each one's data folder, lists
 * its obsshort for a cube redo and clears its level-2 done time. An obs in the window whose cutout
 * came after the fix is reported and left alone.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class FindAIATimesRedoEclipseTest
{
  @Test
  void resetsCutoutsDoneBeforeTheFixInEclipseWindows() throws Exception
  {
    String dir = "/sanhome/data_ops/CubeStats/";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.dir(dir);
      // The three CubeStats files the run writes.
      t.track(dir + "AIAEclipse1p522Setup");
      t.track(dir + "AIAEclipse1p522.txt");
      t.track(dir + "AIAEclipseCubeRedos.txt");
      s.executeUpdate("delete from voevents");
      s.executeUpdate("delete from iris_aia_cutouts");
      // both overlap the 04:20-06:10 window of 2017-08-20; only the first was done before the fix
      s.executeUpdate("insert into voevents (iris_obsshort, sdo_ssw_jobid, \"startTime\", \"stopTime\") values "
          + "('20170820_050000_3600000001', 'ssw_service_170901_000000_1', '2017-08-20 05:00:00', '2017-08-20 05:30:00'),"
          + "('20170820_051000_3600000002', 'ssw_service_170901_000000_2', '2017-08-20 05:10:00', '2017-08-20 05:40:00'),"
          + "('20170820_120000_3600000003', 'ssw_service_170901_000000_3', '2017-08-20 12:00:00', '2017-08-20 12:30:00')");
      // Each cutout row gives its done time last; job 2's is the later one, after the fix.
      s.executeUpdate("insert into iris_aia_cutouts values ('ssw_service_170901_000000_1', null, '2017-09-01 00:00:00'),"
          + "('ssw_service_170901_000000_2', null, '2018-03-01 00:00:00'), ('ssw_service_170901_000000_3', null, '2017-09-01 00:00:00')");
      // Job 3's obs falls later in the day, outside the window, and is not counted.
      String out = Jobs.output(() -> FindAIATimesRedoEclipse.main(new String[0]));
      assertTrue(out.contains("passing on ssw_service_170901_000000_2 as it was run after fix date"), out);
      assertTrue(out.contains("got total of 1 that could be redone"), out);
      // The setup script has one line: the chown for job 1's ariel data folder.
      assertEquals("chown -R data_ops /ariel/triton2/ssw/ssw_client/data/ssw_service_170901_000000_1\n",
          TestTree.read(new java.io.File(dir + "AIAEclipse1p522Setup")));
      assertEquals("20170820_050000_3600000001\n", TestTree.read(new java.io.File(dir + "AIAEclipseCubeRedos.txt")));
      // Only job 1's level-2 done time is cleared.
      ResultSet rs = s.executeQuery("select sdo_ssw_jobid from iris_aia_cutouts where irisaia_cutout_level2_doneat is null");
      assertTrue(rs.next());
      assertEquals("ssw_service_170901_000000_1", rs.getString(1));
    }
  }
}
