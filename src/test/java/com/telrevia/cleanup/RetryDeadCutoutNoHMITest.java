/*
 * Tests RetryDeadCutoutNoHMI in two ways: a full run in a separate JVM against its queue folders
 * and the ssw_cutout_retries table, and direct calls to its two URL-rewriting methods. In the
 * first run it backs off while another request waits in the retry folder. Once that request is
 * gone, it copies the stale queued request to the retry folder, records one try and moves the
 * original to the backup folder.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

class RetryDeadCutoutNoHMITest
{
  /**
   * Used as the file name in every folder and as the jobid of the database row.
   */
  static final String JOB = "ssw_service_251216_101010_4242";
  static final String REQ = "https://host.example/ssw?STARTTIME=2025/12/15%2010:00:00&WAVES=171,193&MAX_FRAMES=20";

  @Test
  void resubmitsStalledRequestOnce() throws Exception
  {
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      File queued = m.file(RetryDeadCutoutNoHMI.CURRENT_QUEUE + JOB, REQ + "\n");
      // The queued file is backdated two hours (7,200,000 ms) before any run sees it.
      queued.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L);
      File pending = m.file(RetryDeadCutoutNoHMI.DEST_RETRY + "ssw_service_251216_111111_1", REQ + "\n");
      m.dir(RetryDeadCutoutNoHMI.BACKUP_CURRENT_ORIG);
      m.later(RetryDeadCutoutNoHMI.BACKUP_CURRENT_ORIG + JOB);
      m.later(RetryDeadCutoutNoHMI.DEST_RETRY + JOB);
      try
      {
        // a request already waiting in the requested queue: nothing is done
        String out = Made.runJvm("com.telrevia.cleanup.RetryDeadCutoutNoHMI");
        assertTrue(out.contains("trying to not step on a new request in the queue, exiting"), out);
        assertTrue(queued.exists());
        pending.delete();

        out = Made.runJvm("com.telrevia.cleanup.RetryDeadCutoutNoHMI");
        assertTrue(out.contains("**redid " + JOB + " for the first time"), out);
        assertEquals(REQ + "\n", Files.readString(new File(RetryDeadCutoutNoHMI.DEST_RETRY + JOB).toPath()));
        // The stored request has no trailing newline, unlike the file.
        ResultSet rs = c.createStatement().executeQuery("select numtries, orig_contents from ssw_cutout_retries where jobid = '" + JOB + "'");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals(REQ, rs.getString(2));
        // the original goes to the backup folder (the move is not waited for)
        for (int i = 0; i < 50 && queued.exists(); i++)
          Thread.sleep(100);
        // The loop above polls 50 times at 100 ms, about five seconds, before this check.
        assertFalse(queued.exists());
        assertTrue(new File(RetryDeadCutoutNoHMI.BACKUP_CURRENT_ORIG + JOB).exists());
      } finally
      {
        c.createStatement().execute("delete from ssw_cutout_retries where jobid = '" + JOB + "'");
      }
    }
  }

  @Test
  void rewritesRequestsThatKeepFailing() throws Exception
  {
    // Both rewriters are called on a plain instance, and JOB only names the job. The expected wave
    // lists come back reordered (1700 before 171, 171 before blos), so these checks also fix that
    // order.
    RetryDeadCutoutNoHMI r = new RetryDeadCutoutNoHMI();
    // duplicates and HMI waves go, AIA prefixes are dropped, 1700 needs AEC
    assertEquals("https://h.example/ssw?WAVES=1700,171&MAX_FRAMES=20&AEC=1",
        r.purgeBlosContDups("https://h.example/ssw?WAVES=AIA:171,AIA:171,blos,1700&MAX_FRAMES=20&AEC=0", JOB));
    // a single HMI frame is bumped to two frames and keeps its waves
    assertEquals("https://h.example/ssw?WAVES=171,blos&MAX_FRAMES=2",
        r.purgeBlosContDups("https://h.example/ssw?WAVES=blos,171&MAX_FRAMES=1", JOB));
    // a field of view over the limb is clamped to the 1225 arcsec box
    assertEquals("https://h.example/ssw?xcen=962.5&ycen=0.0&fovx=525.0&fovy=400.0",
        r.fixTooBigFOV("https://h.example/ssw?xcen=1000&ycen=0&fovx=600&fovy=400", JOB));
    // In the example above the view spans x 700 to 1300; its right edge is cut to 1225 and the
    // left edge is kept, which gives fovx 525 and xcen 962.5. A non-numeric xcen leaves the URL
    // unchanged.
    assertEquals("https://h.example/ssw?xcen=abc", r.fixTooBigFOV("https://h.example/ssw?xcen=abc", JOB));
  }
}
