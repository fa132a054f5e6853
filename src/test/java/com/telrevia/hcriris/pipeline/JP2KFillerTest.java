/*
 * Checks JP2KFiller's erase script for gapfill jobs, and PRGBFiller.checkJpeg2000. For each
 * wavelength with a template, the latter compares AIA FITS counts with JP2K counts per hour after
 * the last done time. For a short hour it fills the template's time markers into a numbered job
 * file and writes copy and run scripts.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.solarb.HCRConsts;
import java.io.File;
import java.util.Date;
import org.junit.jupiter.api.Test;

class JP2KFillerTest
{
  @Test
  void writesTheGapfillEraseScriptOnOtherHosts() throws Exception
  {
    try (TestTree t = new TestTree())
    {
      t.dir("/sanhome/jdoe");
      // The erase script the default run writes.
      File script = t.track("/sanhome/jdoe/EraseJP2KGapfillJobs");
      Jobs.output(() -> JP2KFiller.main(new String[0]));
      String s = TestTree.read(script);
      // 12 × 700 rm lines, one for each job number of each wavelength, starting with wave 94 job
      // 1.
      assertEquals(12 * 700, s.split("\n").length);
      assertTrue(s.startsWith("rm /home/asmith/soft/idl/idl_startup/go_jp2k_fill_gaps_94_1.pro\n"), s.substring(0, 80));
    }
  }

  /** what JP2KFiller runs on alta, vail and thor */
  @Test
  void backfillsHoursMissingJP2K() throws Exception
  {
    try (TestTree t = new TestTree())
    {
      HCRConsts.initDateFormats();
      // The hour folder used by PRGBFillerTest; ten AIA files per wavelength are put in it.
      String hour = PRGBFillerTest.hourDir(8);
      // The last-done time is 12 h back, so the hour folder lies after it and is checked.
      t.file("/sanhome/jdoe/JP2KAllDone.txt",
          HCRConsts.irisObsdirFormat.format(new Date(System.currentTimeMillis() - 12 * 3600000L)) + "\n");
      for (int i = 0; i < 10; i++)
        t.file(PRGBFiller.AIA_BASE + hour + "/" + i + "_171.fits", "");
      t.file("/sanhome/jdoe/JP2KBackfillTemplates/go_jp2k_fill_gaps_171.pro.template",
          "jp2k_fill, STARTTIME, ENDTIME, '171'\nend\n");
      // a 193 template without the time markers: its job gets no run command
      t.file("/sanhome/jdoe/JP2KBackfillTemplates/go_jp2k_fill_gaps_193.pro.template", "jp2k_fill, '193'\nend\n");
      for (int i = 0; i < 10; i++)
        t.file(PRGBFiller.AIA_BASE + hour + "/" + i + "_193.fits", "");
      t.track("/sanhome/jdoe/RunJP2KBackfills1");
      t.track("/sanhome/jdoe/CopyJP2KBackfills");
      String out = Jobs.output(() -> new PRGBFiller().checkJpeg2000());
      // 171 has ten AIA files and no JP2K, so its hour is flagged.
      assertTrue(out.contains("flagging count  of 10 for AIA and 0 for jp2k wave 171"), out);
      assertTrue(out.contains("can't find right template time marker in /sanhome/jdoe/JP2KBackfillTemplates/go_jp2k_fill_gaps_193"), out);
      String job = TestTree.read(new File("/sanhome/jdoe/JP2KBackfillTemplates/go_jp2k_fill_gaps_171_1.pro"));
      // STARTTIME and ENDTIME become quoted times that are whole hours.
      assertTrue(job.matches("jp2k_fill, '\\d\\d-\\w{3}-\\d\\d \\d\\d:00', '\\d\\d-\\w{3}-\\d\\d \\d\\d:00', '171'\nend\n"), job);
      // The copy script sends the single job file to the jp2kbackfills folder.
      assertEquals("cp /sanhome/jdoe/JP2KBackfillTemplates/go_jp2k_fill_gaps_171_1.pro /janus/sanhome/data_ops/jp2kbackfills/\n",
          TestTree.read(new File("/sanhome/jdoe/CopyJP2KBackfills")));
      assertTrue(TestTree.read(new File("/sanhome/jdoe/RunJP2KBackfills1")).contains("go_jp2k_fill_gaps_171_1_special.log time"));
    }
  }
}
