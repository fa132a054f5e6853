/*
 * Checks the two jobs of GshuttleRsyncMaker's script. Obs with enough cubes that are not already
 * in the movie pool get an rsync of their aia folder to gshuttle. Finished markers of obs whose
 * www AIA movie is done and whose parent URL is in cleaned_parent_urls_bcd get a touch line in
 * copied_movies_xsan. A finished obs with no done time is printed as a lookup query. A folder
 * argument narrows the finished scan to that folder.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class GshuttleRsyncMakerTest
{
  @Test
  void movesNewCubesToGshuttleAndDoneMoviesBack() throws Exception
  {
    // Movie pool root and the path of the script the run writes.
    String pool = GshuttleRsyncMaker.MOVIEPOOL_DIR, script = GshuttleRsyncMaker.SCRIPTWRITE;
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.dir("/sanhome/data_ops");
      t.track(script);
      // The marker in requested is what makes the second cube obs skip.
      t.file(pool + "requested/20240102_000000_3620108077", "");
      t.file(pool + "finished/20231201_000000_3620108077", "");
      t.file(pool + "finished/20231202_000000_3620108077", "");
      // A marker outside finished, seen only by the argument run.
      t.file(pool + "other/20231203_000000_3620108077", "");
      t.dir(pool + "copied_movies_xsan");
      s.executeUpdate("delete from voevents");
      s.executeUpdate("delete from cleaned_parent_urls_bcd");
      // the second is already in the movie pool, the third has too few cubes
      s.executeUpdate("insert into voevents (iris_obsshort, martinaia_compurl, iris_martinaia_mpfourlinked, martinaia_numcubes, "
          + "martinaia_logdate) values ('20240101_000000_3620108077', 'c', 0, 9, now()), "
          + "('20240102_000000_3620108077', 'c', 0, 9, now()), ('20240103_000000_3620108077', 'c', 0, 5, now())");
      // Movie rows: obs 1201 is done with a cleaned URL, obs 1202 has no done time, and obs 1203
      // is done and cleaned but lies in the other folder.
      s.executeUpdate("insert into voevents (iris_obsshort, \"parentUrl\", martinaia_wwwaiadone) values "
          + "('20231201_000000_3620108077', 'p1', now()), ('20231202_000000_3620108077', 'p2', null), "
          + "('20231203_000000_3620108077', 'p3', now())");
      s.executeUpdate("insert into cleaned_parent_urls_bcd values ('p1'), ('p3')");

      String out = Jobs.output(() -> GshuttleRsyncMaker.main(new String[0]));
      assertTrue(out.contains("skipping b/c in pool: 20240102_000000_3620108077"), out);
      // The not-done obs is printed inside a gif_done lookup query.
      assertTrue(out.contains("gif_done ilike '%20231202_000000_3620108077%'"), out);
      String sc = TestTree.read(new File(script));
      assertTrue(sc.startsWith("#total obs to gshuttle: 1 and total wwwaia to XSAN: 1\n"), sc);
      // The rsync copies the aux_products aia folder into the matching level-2 path on gshuttle1.
      assertTrue(sc.contains("rsync -av /irisa/data/aux_products/level2//2024/01/01/20240101_000000_3620108077/aia/ "
          + "/gshuttle1/ssw/irisa/data/level2//2024/01/01/20240101_000000_3620108077/aia/\n"), sc);
      // Only the finished, done and cleaned obs gets a copied marker.
      assertTrue(sc.contains("touch " + pool + "copied_movies_xsan/20231201_000000_3620108077\n"), sc);
      assertFalse(sc.contains("20240103"), sc);

      // one argument: only that folder is scanned
      Jobs.output(() -> GshuttleRsyncMaker.main(new String[] {pool + "other/"}));
      // The script is rewritten, so the default run's touch line is gone.
      sc = TestTree.read(new File(script));
      assertTrue(sc.contains("touch " + pool + "copied_movies_xsan/20231203_000000_3620108077\n"), sc);
      assertFalse(sc.contains("copied_movies_xsan/20231201"), sc);
    }
    finally
    {
      // Puts FINISHED_DIRS back to the default finished folder so the folder-argument run does not
      // carry into other tests.
      GshuttleRsyncMaker.FINISHED_DIRS = new String[] {GshuttleRsyncMaker.MOVIEPOOL_DIR + "finished/"};
    }
  }
}
