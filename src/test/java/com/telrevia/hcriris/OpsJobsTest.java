/*
 * Each test makes the input files and voevents rows for one operations job, runs it, checks what
 * it printed and what changed on disk or in the database, and removes its files and rows in
 * finally. Jobs run either in this process through Jobs.output, which captures standard output, or
 * as a child process through TestFiles.run. TestFiles.run takes an environment map, which is how
 * the USER check in CorruptCompressionCheck is driven. AutoPhilMovieRedoer runs twice, and the
 * second run depends on the first run's launched script having written its log.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The operations jobs that start redo scripts, check compressed products, kick the AWS indexer
 * and repair planning titles, each on its input made here.
 */
class OpsJobsTest
{
  @Test
  void autoPhilMovieRedoerStartsOnePendingL2Redo() throws Exception
  {
    // Paths come from the job's own constants so the test writes where the job looks.
    String dir = AutoPhilMovieRedoer.REDO_L2_DIR;
    String cov = AutoPhilMovieRedoer.REDO_MOVIEDIR;
    try
    {
      // A .pro with no matching .log counts as pending; the stale log is removed so this one is.
      TestFiles.put(cov + "redocov_a.pro", "cov");
      TestFiles.remove(cov + "redocov_a.log");
      TestFiles.put(dir + "redol2_a.pro", "print, 1\n");
      // a redo that has its log already is not run again
      TestFiles.put(dir + "redol2_b.pro", "print, 2\n");
      // Pre-existing log marks redol2_b as already run.
      TestFiles.put(dir + "redol2_b.log", "done\n");
      // a pending coverage redo goes first, on hosts that skip the phil redos too
      String out = TestFiles.run(Map.of(), AutoPhilMovieRedoer.class.getName());
      // Launch line has the form "ssw_batch <script> <log>".
      assertTrue(out.contains("ssw_batch " + cov + "redocov_a.pro " + cov + "redocov_a.log"), out);
      // Polls at most 50 × 100 ms = 5 s for the launched coverage redo to write its log; otherwise
      // the next run would still see it pending.
      for (int i = 0; i < 50 && !new File(cov + "redocov_a.log").exists(); i++)
        Thread.sleep(100);
      // Now the coverage script has its log, so the only candidate left is redol2_a.
      out = TestFiles.run(Map.of(), AutoPhilMovieRedoer.class.getName());
      assertTrue(out.contains("candidates for Coverage redos: 0"), out);
      assertTrue(out.contains("candidates for full L2 redos: 1"), out);
      assertTrue(out.contains("ssw_batch " + dir + "redol2_a.pro " + dir + "redol2_a.log"), out);
      File log = new File(dir + "redol2_a.log");
      // The batch runs on its own, so wait up to 5 s for its log to get content.
      for (int i = 0; i < 50 && log.length() == 0; i++)
        Thread.sleep(100);
      assertTrue(Files.readString(log.toPath()).contains("print, 1"));
      // redol2_b's log keeps exactly its original text, showing it was not rerun.
      assertEquals("done\n", Files.readString(new File(dir + "redol2_b.log").toPath()));
    } finally
    {
      // Removes both scripts and any logs the launched redos wrote.
      for (String f : new String[] {"redol2_a.pro", "redol2_a.log", "redol2_b.pro", "redol2_b.log"})
        TestFiles.remove(dir + f);
      TestFiles.remove(cov + "redocov_a.pro");
      TestFiles.remove(cov + "redocov_a.log");
    }
  }

  @Test
  void corruptCompressionCheckFindsBadFilesThenResetsTheirObservation() throws Exception
  {
    // Observation short name; the folder under level2_compressed is built from its year and month.
    String obs = "20250301_000000_3600000123";
    String dir = "/irisa/data/level2_compressed/2025/03/" + obs + "/";
    // Cache file that the first mode fills with one corrupt path per line.
    File cache = File.createTempFile("badcomp", ".txt");
    File reports = Files.createTempDirectory("badcompreports").toFile();
    // Script the correction writes; it is removed in finally.
    String script = "/sanhome/data_ops/ListBadCorruptCompressScript";
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      File good = TestFiles.put(dir + "good.fits.gz", "");
      // A real gzip stream is written through the shell so good.fits.gz passes the check.
      Process gz = new ProcessBuilder("sh", "-c", "echo hello | gzip > " + good).start();
      gz.waitFor();
      TestFiles.put(dir + "bad.fits.gz", "not gzip");
      TestFiles.put(dir + "bad_movies.tar", "not a tar");
      // A .txt file is outside the checked suffixes and must appear nowhere in the output.
      TestFiles.put(dir + "notes.txt", "not checked");
      // Clears any row left from an earlier run before inserting.
      s.execute("delete from voevents where iris_obsshort = '" + obs + "'");
      // All three started flags begin true so the reset is visible later.
      s.execute("insert into voevents (\"eventId\", iris_obsshort, movies_tarstarted, iris_compressionstarted, martinaia_compstarted) values "
          + "('ccc_1', '" + obs + "', true, true, true)");

      // First mode: a timestamp and the cache path, run in this process.
      String out = Jobs.output(() -> CorruptCompressionCheck.main(new String[] {"20250331_120000", cache.getPath()}));
      assertTrue(out.contains("clean: " + dir + "good.fits.gz"), out);
      assertFalse(out.contains("notes.txt"), out);
      String bad = Files.readString(cache.toPath());
      // Both bad files are listed, each ending in a newline.
      assertTrue(bad.contains(dir + "bad.fits.gz\n") && bad.contains(dir + "bad_movies.tar\n"), bad);
      assertFalse(bad.contains("good"), bad);

      // Report file in the directory the second mode takes as its only argument.
      TestFiles.put(reports + "/first.txt", dir + "bad.fits.gz\n" + dir + "bad_movies.tar\n");
      // Makes the folder that holds the correction script.
      new File("/sanhome/data_ops").mkdirs();
      // the correction is only for data_ops: nothing is erased or reset
      String log = TestFiles.run(Map.of("USER", "opsuser"), CorruptCompressionCheck.class.getName(), reports.getPath());
      assertTrue(log.contains("the correction must run as data_ops"), log);
      assertTrue(new File(dir + "bad.fits.gz").exists());

      // Run as a child process so the USER value in its environment takes effect.
      log = TestFiles.run(Map.of("USER", "data_ops"), CorruptCompressionCheck.class.getName(), reports.getPath());
      assertFalse(new File(dir + "bad.fits.gz").exists(), log);
      assertFalse(new File(dir + "bad_movies.tar").exists(), log);
      assertTrue(new File(dir + "good.fits.gz").exists());
      // The script gets one "ls -l" line per reported path, in report order.
      assertEquals("ls -l " + dir + "bad.fits.gz\nls -l " + dir + "bad_movies.tar\n", Files.readString(new File(script).toPath()));
      ResultSet rs = s.executeQuery("select movies_tarstarted, iris_compressionstarted, martinaia_compstarted from voevents where iris_obsshort = '" + obs + "'");
      rs.next();
      // Every one of the three flags is now false.
      assertFalse(rs.getBoolean(1) || rs.getBoolean(2) || rs.getBoolean(3));
    } finally
    {
      // A fresh connection is used, since the try's own connection is already closed here.
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        s.execute("delete from voevents where iris_obsshort = '" + obs + "'");
      }
      TestFiles.remove(dir);
      TestFiles.remove(cache.getPath());
      TestFiles.remove(reports.getPath());
      TestFiles.remove(script);
    }
  }

  @Test
  void mosaicKickAWSIndexerReindexesStaleFoldersAndResetsTheirSync() throws Exception
  {
    // stale has a.gz and no index.html, so it needs indexing.
    String stale = "/irisa/data/level2_compressed/2025/04/01/mosaic_mk1/";
    // fresh has an index.html newer than its b.gz, which is set an hour back, so nothing is needed
    // for it.
    String fresh = "/irisa/data/level2_compressed/2025/04/01/mosaic_mk2/";
    String sst = "/irisa/data/level3_published/20250401_000000_3600000777/";
    String indexer = "/sanhome/data_ops/indexer/indexer.py";
    // A fake indexer is only written when its folder is absent, so an existing indexer is never
    // overwritten; the "indexed" check below depends on this.
    boolean madeIndexer = !new File(indexer).getParentFile().exists();
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      TestFiles.put(stale + "a.gz", "a");
      File old = TestFiles.put(fresh + "b.gz", "b");
      old.setLastModified(System.currentTimeMillis() - 3600000L);
      TestFiles.put(fresh + "index.html", "b.gz");
      TestFiles.put(sst + "c.tar.gz", "c");
      if (madeIndexer)
        TestFiles.put(indexer, "import os, sys\nopen(os.path.join(sys.argv[1], 'index.html'), 'w').write('indexed')\n");
      s.execute("delete from voevents where \"eventKey\" in (9101, 9102, 9103)");
      s.execute("delete from groups_new where event_key in (9101, 9102)");
      // 9101 and 9102 are processed mosaics, both with sync flags true; 9103 is matched through
      // sst_compurl and an obsshort equal to the level3_published folder name.
      s.execute("insert into voevents (\"eventKey\", \"eventId\", iris_processed, purpose, sst_compurl, iris_obsshort, aws_sync_started, aws_sync_done) values "
          + "(9101, 'mk_1', true, 'Full Disk Mosaic', null, null, true, true), (9102, 'mk_2', true, 'Full Disk Mosaic', null, null, true, true), "
          + "(9103, 'mk_3', false, null, 'x.tar.gz', '20250401_000000_3600000777', true, true)");
      // URLs end in the folder paths on disk; the extra null URL for 9102 checks that a row
      // without a URL does not stop the job.
      s.execute("insert into groups_new (event_key, comp_data_url) values (9101, 'https://data.example" + stale + "a.gz'), "
          + "(9102, 'https://data.example" + fresh + "b.gz'), (9102, null)");

      String out = Jobs.output(() -> MosaicKickAWSIndexer.main(new String[0]));
      // "for for" is matched exactly as the job prints it.
      assertTrue(out.contains("nothing needed for for 9102 - " + fresh), out);
      // The SST folder is indexed by running python3 on it.
      assertTrue(out.contains("python3 " + indexer + " " + sst), out);
      if (madeIndexer)
        assertEquals("indexed", Files.readString(new File(stale + "index.html").toPath()));
      // Only rows whose folders were reindexed get both sync flags reset: 9101 and 9103, while
      // 9102 keeps true.
      ResultSet rs = s.executeQuery("select \"eventKey\" from voevents where \"eventKey\" in (9101, 9102, 9103) and not aws_sync_started and not aws_sync_done order by 1");
      assertTrue(rs.next());
      assertEquals(9101, rs.getInt(1));
      assertTrue(rs.next());
      assertEquals(9103, rs.getInt(1));
      assertFalse(rs.next());
    } finally
    {
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        s.execute("delete from voevents where \"eventKey\" in (9101, 9102, 9103)");
        s.execute("delete from groups_new where event_key in (9101, 9102)");
      }
      TestFiles.remove(stale);
      TestFiles.remove(fresh);
      TestFiles.remove(sst);
      if (madeIndexer)
        TestFiles.remove(indexer);
    }
  }

  @Test
  void fixSplitPlanningEventsCarriesTheLastNumberedTitleOverRepeats() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // The job scans every IRIS prediction row, so any others left over would change which title
      // is carried over.
      s.execute("delete from voevents where instrument = 'IRIS' and role = 'prediction'");
      // a repeat before any numbered title has nothing to take its text from
      s.execute("insert into voevents (\"eventId\", instrument, role, \"startTime\", \"obsTitle\", descriptions, purpose, \"sciObjectives\") values "
          + "('fs_0', 'IRIS', 'prediction', '2024-01-01 00:00', '----- Orphan 01/65', '----- Orphan', '----- Orphan', '----- Orphan'), "
          + "('fs_1', 'IRIS', 'prediction', '2024-01-01 01:00', 'Flare watch 12/65', 'Flare watch 12/65 d', 'Flare watch', 'Flare watch AR'), "
          + "('fs_2', 'IRIS', 'prediction', '2024-01-01 02:00', '----- Coarse 03/65', '----- Coarse 03/65 d', 'o''clock', '----- Coarse x')");
      String out = Jobs.output(() -> FixSplitPlanningEvents.main(new String[0]));
      // The part before the " NN/65" count is swapped: "----- Coarse " from fs_2 for "Flare watch
      // " from fs_1.
      assertTrue(out.contains("would replace ----- Coarse  with Flare watch "), out);
      ResultSet rs = s.executeQuery("select \"obsTitle\", descriptions, purpose, \"sciObjectives\" from voevents where \"eventId\" like 'fs_%' order by \"eventId\"");
      rs.next();
      assertEquals("----- Orphan 01/65", rs.getString(1));
      rs.next();
      // A numbered title is left as it is.
      assertEquals("Flare watch 12/65", rs.getString(1));
      rs.next();
      // "----- Coarse 03/65" becomes "Flare watch 03/65", keeping its own count.
      assertEquals("Flare watch 03/65", rs.getString(1));
      assertEquals("Flare watch 03/65 d", rs.getString(2));
      // 'o''clock' is stored as o'clock; it lacks the old prefix, so it stays unchanged.
      assertEquals("o'clock", rs.getString(3));
      // "----- Coarse x" becomes "Flare watch x".
      assertEquals("Flare watch x", rs.getString(4));
    } finally
    {
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        s.execute("delete from voevents where \"eventId\" like 'fs_%'");
      }
    }
  }

  @Test
  void fixSplitPlanningEventsRepairsRepeatsWithEmptyColumns() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.execute("delete from voevents where instrument = 'IRIS' and role = 'prediction'");
      // Same order as before but with null columns, including an all-null fs_0.
      s.execute("insert into voevents (\"eventId\", instrument, role, \"startTime\", \"obsTitle\", descriptions, purpose, \"sciObjectives\") values "
          + "('fs_0', 'IRIS', 'prediction', '2024-01-01 00:00', null, null, null, null), "
          + "('fs_1', 'IRIS', 'prediction', '2024-01-01 01:00', 'Flare watch 12/65', null, null, null), "
          + "('fs_2', 'IRIS', 'prediction', '2024-01-01 02:00', '----- Coarse 03/65', null, null, '----- Coarse x')");
      Jobs.output(() -> FixSplitPlanningEvents.main(new String[0]));
      ResultSet rs = s.executeQuery("select \"obsTitle\", purpose, \"sciObjectives\" from voevents where \"eventId\" = 'fs_2'");
      rs.next();
      assertEquals("Flare watch 03/65", rs.getString(1));
      // A null purpose stays null instead of failing the replace.
      assertEquals(null, rs.getString(2));
      assertEquals("Flare watch x", rs.getString(3));
    } finally
    {
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        s.execute("delete from voevents where \"eventId\" like 'fs_%'");
      }
    }
  }
}
