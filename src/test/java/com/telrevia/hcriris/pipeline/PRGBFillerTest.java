/*
 * Checks the fill job that finds hours of composite images needing a redo. It builds AIA and
 * composite folders for hours counted back from now in UTC, then reads the IDL batch file and the
 * clearing shell script the job writes. The default mode judges an hour by its file counts. The
 * "checkdates" mode compares composite file times with the AIA files.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class PRGBFillerTest
{
  /**
   * Builds the dated hour folder that hoursAgo points to. For example, 10 hours before 2025-01-01
   * 05:30 UTC gives 2024/12/31/H1900. Fixing UTC keeps the path independent of the host's time
   * zone.
   */
  static String hourDir(long hoursAgo)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd/'H'HH'00'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
  }

  @Test
  void writesRedosForHoursWithTooFewPRGBImages() throws Exception
  {
    try (TestTree t = new TestTree())
    {
      // The full hour gets 300 AIA files and no composite images, so it is redone. The thin hour
      // gets 10 AIA files, so it is skipped as incomplete.
      String full = hourDir(10);
      String thin = hourDir(20);
      t.dir(PRGBFiller.PRGB_BASE + full);
      t.dir(PRGBFiller.PRGB_BASE + thin);
      for (int i = 0; i < 300; i++)
        t.file(PRGBFiller.AIA_BASE + full + "/" + i + "_0171.fits", "");
      // an hour whose AIA is not complete is left alone
      for (int i = 0; i < 10; i++)
        t.file(PRGBFiller.AIA_BASE + thin + "/" + i + "_0171.fits", "");
      t.dir("/sanhome/jdoe");
      t.track("/sanhome/jdoe/prgb_redo_cron10.pro");
      t.track("/sanhome/jdoe/ClearPartialPRGBScript");
      String out = Jobs.output(() -> PRGBFiller.main(new String[0]));
      assertTrue(out.contains("only 10 in AIA dir, not complete enough to bother"), out);
      String pro = TestTree.read(new File("/sanhome/jdoe/prgb_redo_cron10.pro"));
      // The batch file has four lines in all, the last being "end". One of them asks for the 94,
      // 335, 193 and blos set with 3.
      assertEquals(4, pro.split("\n").length, pro);
      assertTrue(pro.contains("['94', '335', '193', 'blos'], 3") && pro.endsWith("end\n"), pro);
      // The clearing script removes partial files of the 304-211-171 set in the full hour only.
      assertTrue(TestTree.read(new File("/sanhome/jdoe/ClearPartialPRGBScript"))
          .contains("rm -f " + PRGBFiller.PRGB_BASE + full + "/*304-211-171*"));
    }
  }

  @Test
  void checkdatesRedoesHoursWithNewerAIAWithoutBlosWhereAIAHasNone() throws Exception
  {
    try (TestTree t = new TestTree())
    {
      String hour = hourDir(10);
      for (int i = 0; i < 300; i++)
        t.file(PRGBFiller.AIA_BASE + hour + "/" + i + "_0171.fits", "");
      // Three sets of 24 images each are stamped a day back, so they are older than the AIA files
      // just written.
      for (String b : new String[] {"304-211-171", "94-335-193", "211-193-171"})
        for (int i = 0; i < 24; i++)
          t.file(PRGBFiller.PRGB_BASE + hour + "/" + i + "_" + b + "_.png", "").setLastModified(System.currentTimeMillis() - 86400000L);
      t.dir("/sanhome/jdoe");
      t.track("/sanhome/jdoe/prgb_redo_cron10.pro");
      t.track("/sanhome/jdoe/ClearPartialPRGBScript");
      Jobs.output(() -> PRGBFiller.main(new String[] {"checkdates"}));
      String pro = TestTree.read(new File("/sanhome/jdoe/prgb_redo_cron10.pro"));
      // Both AIA-based sets are redone. No blos set is requested, because this hour's AIA folder
      // holds only 0171 files.
      assertTrue(pro.contains("['304', '211', '171'], 3") && pro.contains("['94', '335', '193'], 3") && !pro.contains("blos"), pro);
    }
    finally
    {
      // The static flag is put back to false in finally, so count mode holds for other tests even
      // if an assertion fails.
      PRGBFiller.CHECK_TIMESTAMPS_AIA = false;
    }
  }
}
