/*
 * Runs the pool-making job three times in a row against a temporary file tree and the test
 * database, and each later run sees the files the earlier ones left. With no arguments it queues
 * new cutout jobs taken from voevent rows. With "retry" it writes one batch file for each errored
 * job that has a log. With a pool base it writes a cleanup script. The tree is seeded with pool
 * folders and logs, and the database with five voevent rows and one already-cleaned job.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class ObspoolMakerTest
{
  @Test
  void queuesNewCutoutJobsRetriesErrorsAndCleansDuplicates() throws Exception
  {
    String pool = ObspoolMaker.OBSPOOL_BASE, retries = "/sanhome/usera/obspool_error_retries/";
    String me = "/sanhome/" + System.getenv("USER") + "/";
    String url = "http://www.solar.example/solarsoft/archive/sdo/media/ssw/ssw_client/data/ssw_service_2501";
    String fresh = "ssw_service_250101_000000_111", err = "ssw_service_240909_000000_999";
    // The tree, connection and statement are closed in reverse order when the block ends,
    // including when an assertion fails.
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.dir(me);
      t.dir(ObspoolMaker.TEMPLOC);
      // Paths the job writes are registered with the tree before it runs.
      for (String f : new String[] {ObspoolMaker.JOBFILE, ObspoolMaker.TEMPLOC + fresh, ObspoolMaker.SRCFILE_FOR_POOL,
          ObspoolMaker.CLEANPOOLSCRIPT, me + "ReRequestObspool"})
        t.track(f);
      // There is one single-job script per thread, named by putting "_i" before ".pro". Thread 0
      // writes the "_0.pro" file read below.
      for (int i = 0; i < ObspoolMaker.NUMTHREADS; i++)
        t.track(ObspoolMaker.SINGLESCRIPT_BASE_WRITE.replace(".pro", "_" + i + ".pro"));
      t.file(pool + "finished/ssw_service_250104_000000_444", "");
      t.file(pool + "error/" + err, "");
      t.file(pool + "requested/" + err, "");
      t.dir(pool + "current");
      t.file(pool + "logs/ssw_client_js2mp4_" + err + ".log", "Execution halted\n");
      t.file(retries + "old.pro", "");
      s.executeUpdate("delete from voevents");
      s.executeUpdate("delete from cleaned_sdo_cutout_movies");
      // The job id is built from the parent URL: url plus "01_000000_111" gives
      // ssw_service_250101_000000_111. Only that row must end up in the job file. The 222 row is
      // in the cleaned table, the 333 row is not titled cutout, the 444 row is already finished in
      // the pool, and the 2026 row is passed over as well.
      s.executeUpdate("insert into voevents (instrument, role, date, \"parentUrl\", \"obsTitle\") values "
          + "('AIA', 'utility', '2025-01-01', '" + url + "01_000000_111/www/', 'cutout'),"
          + "('HMI', 'utility', '2025-01-02', '" + url + "02_000000_222/www/', 'cutout'),"
          + "('AIA', 'utility', '2025-01-03', '" + url + "03_000000_333/www/', 'Cruiser Annotation'),"
          + "('AIA', 'utility', '2025-01-04', '" + url + "04_000000_444/www/', 'cutout'),"
          + "('AIA', 'utility', '2026-01-01', '" + url + "05_000000_555/www/', 'cutout')");
      s.executeUpdate("insert into cleaned_sdo_cutout_movies values ('ssw_service_250102_000000_222')");

      // none: only the new job is queued; the one already finished in the pool gets an optional redo move
      String out = Jobs.output(() -> ObspoolMaker.main(new String[0]));
      assertTrue(out.contains("skipping ssw_service_250104_000000_444 since current pool already has it"), out);
      assertEquals(fresh + "\n", TestTree.read(new File(ObspoolMaker.JOBFILE)));
      // Thread 0's script calls the IDL routine on the one queued id and then ends.
      assertEquals("ssw_client_js2mp4,'" + fresh + "'\nend\n",
          TestTree.read(new File(ObspoolMaker.SINGLESCRIPT_BASE_WRITE.replace(".pro", "_0.pro"))));
      assertEquals("mv " + pool + "/finished/ssw_service_250104_000000_444 " + pool + "/requested/\n",
          TestTree.read(new File(me + "ReRequestObspool")));
      // The temporary copy can appear after main returns, so this polls up to 50 times at 100 ms,
      // about five seconds.
      for (int i = 0; i < 50 && !new File(ObspoolMaker.TEMPLOC + fresh).exists(); i++)
        Thread.sleep(100);
      assertTrue(new File(ObspoolMaker.TEMPLOC + fresh).exists());

      // retry: a batch file for each errored job with a log, old ones removed
      Jobs.output(() -> ObspoolMaker.main(new String[] {"retry"}));
      // After the retry run the old batch file is gone and only the file for the errored job is
      // left.
      assertEquals("[error_retry_ssw_client_js2mp4_" + err + ".pro]", java.util.Arrays.toString(new File(retries).list()));

      // a pool base: a job both requested and in error is moved back to requested
      Jobs.output(() -> ObspoolMaker.main(new String[] {pool}));
      // The errored job sits in both error and requested, so the cleanup script moves it from
      // error back to requested.
      assertTrue(TestTree.read(new File(ObspoolMaker.CLEANPOOLSCRIPT)).contains(
          "mv " + pool + "/error/" + err + " " + pool + "/requested/\n"));
    }
  }
}
