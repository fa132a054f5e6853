/*
 * Runs CleanupIRISTimeshifts against prep, level2 and level2_compressed folders and some database
 * rows, then checks what it prints and the two shell scripts it writes. The obsshort folders under
 * prep are the candidates. The test seeds four: one expected in both scripts, one with a processed
 * voevents row, one that already has a level2 folder, and a recent one that exists only in
 * all_ever_seen_obsshorts.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.solarb.HCRConsts;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Date;
import org.junit.jupiter.api.Test;

class CleanupIRISTimeshiftsTest
{
  @Test
  void scriptsRemovalOfObsshortsNoLongerProcessed() throws Exception
  {
    String gone = "20250105_101010_3620258102", kept = "20250106_101010_3620258102", hasL2 = "20250107_101010_3620258102";
    HCRConsts.initDateFormats();
    // Built from the obsdir format two days before now, so the "too recent" branch is reached
    // whatever day the test runs.
    String recent = HCRConsts.irisObsdirFormat.format(new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000)) + "_3620258102";
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      m.dir("/home/jdoe");
      m.dir("/sanhome/jdoe");
      m.later("/home/jdoe/ClearTimeshiftAWSScript");
      m.later("/sanhome/jdoe/ClearTimeshiftLocalScript");
      m.dir("/irisa/data/prep/2025/01/05/" + gone + "/aiacorr");
      m.dir("/irisa/data/prep/2025/01/06/" + kept);
      m.dir("/irisa/data/prep/2025/01/07/" + hasL2);
      // A prep folder whose name lacks the obsshort shape; neither script is expected to mention
      // it.
      m.dir("/irisa/data/prep/2025/01/07/not_an_obsshort");
      m.dir("/irisa/data/level2/2025/01/07/" + hasL2);
      m.dir("/irisa/data/level2_compressed/2025/01/05/" + gone);
      // recent has no folder, yet the run reports removing it as too recent, so names from this
      // table also join the candidate set.
      c.createStatement().execute("insert into all_ever_seen_obsshorts values ('" + recent + "')");
      c.createStatement().execute("insert into voevents (\"eventId\", iris_obsshort, iris_processed) values ('ts-1', '" + kept + "', true)");
      try
      {
        String out = Jobs.output(() -> CleanupIRISTimeshifts.main(new String[0]));
        assertTrue(out.contains("added obsshort " + gone), out);
        assertTrue(out.contains("removing obsshort " + recent + " because too recent"), out);
        assertTrue(out.contains("removing obsshort " + hasL2 + " because /irisa/data/level2/2025/01/07/" + hasL2 + " exists"), out);
        // Only gone reaches the scripts. The AWS script removes both its level2 and its
        // level2_compressed prefix; the local script removes only the compressed folder. The
        // doubled slash is part of the expected text.
        assertEquals("/usr/local/bin/aws s3 rm s3://iris-archive.example/data/level2/2025/01/05/" + gone + "/\n"
            + "/usr/local/bin/aws s3 rm s3://iris-archive.example/data/level2_compressed//2025/01/05/" + gone + "/\n",
            Files.readString(new File("/home/jdoe/ClearTimeshiftAWSScript").toPath()));
        assertEquals("rm -rfv /irisa/data/level2_compressed//2025/01/05/" + gone + "/\n",
            Files.readString(new File("/sanhome/jdoe/ClearTimeshiftLocalScript").toPath()));
      } finally
      {
        c.createStatement().execute("delete from voevents where \"eventId\" = 'ts-1'");
        // The delete also covers gone, kept and hasL2, which the run may itself store in
        // all_ever_seen_obsshorts, so a rerun starts from the same table.
        c.createStatement().execute("delete from all_ever_seen_obsshorts where iris_obsshort in ('" + gone + "', '" + kept + "', '" + hasL2 + "', '" + recent + "')");
      }
    }
  }
}
