/*
 * Runs five jobs that only read and write files and checks what each prints (captured by
 * Jobs.output) and what it writes. Input files go to the hard-coded paths the jobs read, and tests
 * that put files there remove them in finally. ScanAAZDiffs gets no input here; its test checks
 * only its printed orbit pairs.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.solarb.HCRConsts;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

/**
 * The jobs that only read and write files, each on its input made here.
 */
class SmallJobsTest
{
  @Test
  void countIPDomainsAWSCountsReducedRangesAndSkipsJunk() throws Exception
  {
    try
    {
      // A quoted header line, then three IPv4 addresses (two share their first three parts), one
      // address with a part above 255, and two IPv6 forms. The job's total for these lines is
      // expected to be 3.
      TestFiles.put(CountIPDomainsAWS.FILE, "\"ip\"\n\"10.1.2.3\"\n\"10.1.2.99\"\n\"10.1.3.4\"\n\"300.1.2.3\"\n"
          + "\"2001:db8:1:2:3:4:5:6\"\n\"2001::6\"\n");
      String out = Jobs.output(() -> CountIPDomainsAWS.main(new String[0]));
      assertTrue(out.contains("total Ip ranges: 3"), out);
    } finally
    {
      TestFiles.remove(CountIPDomainsAWS.FILE);
    }
  }

  @Test
  void processStatsSavesOnePsSnapshotOnlyWhenPolled() throws Exception
  {
    // mkdirs returns true only when it created the folder, so the finally block removes only a
    // folder this test made, never one already on the machine.
    boolean made = new File(ProcessStats.DESTDIR).mkdirs();
    try
    {
      // "status" must save nothing; only "poll" writes a snapshot.
      ProcessStats.main(new String[] {"status"});
      assertEquals(0, new File(ProcessStats.DESTDIR).list().length);
      ProcessStats.main(new String[] {"poll"});
      String[] saved = new File(ProcessStats.DESTDIR).list();
      assertEquals(1, saved.length);
      // The saved name starts with this host's name followed by "_stats_".
      assertTrue(saved[0].startsWith(HCRConsts.getHostname() + "_stats_"), saved[0]);
    } finally
    {
      if (made)
        TestFiles.remove("/sanhome/staffuser/ProcessStats");
    }
  }

  @Test
  void rename60SecondFilesWritesMovesToTheNextMinuteOrHour() throws Exception
  {
    // The job's date formats need initialising before it runs.
    HCRConsts.initDateFormats();
    SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd/");
    day.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The day three days before now in UTC (86400000 ms per day), giving dayPath like
    // "2024/01/05/" and dayName "20240105".
    String dayPath = day.format(new Date(System.currentTimeMillis() - 3L * 86400000));
    String dayName = dayPath.replace("/", "");
    String base = Rename60SecondFiles.FILE_BASE + dayPath;
    try
    {
      // The time part 04236000 reads as 04:23:60.00 and is renamed to 04240000 in the same hour
      // folder. The nuv file is already valid and gets no line. 05596000 rolls into 06000000 under
      // H0600, and 23596000 would cross into the next day, so it is only reported.
      TestFiles.put(base + "H0400/iris" + dayName + "_04236000_sji.fits", "");
      TestFiles.put(base + "H0400/iris" + dayName + "_04240000_nuv.fits", "");
      TestFiles.put(base + "H0500/iris" + dayName + "_05596000_fuv.fits", "");
      TestFiles.put(base + "H2300/iris" + dayName + "_23596000_fuv.fits", "");
      new File("/sanhome/staffuser").mkdirs();
      // "all" is not "doall", so the job prints a hint. The rename script is still written, since
      // the next lines read it.
      String out = Jobs.output(() -> Rename60SecondFiles.main(new String[] {"all"}));
      assertTrue(out.contains("add 'doall' argument"), out);
      String script = Files.readString(new File(Rename60SecondFiles.RENAME_SCRIPT).toPath());
      assertEquals("mv " + base + "H0400/iris" + dayName + "_04236000_sji.fits " + base + "H0400/iris" + dayName + "_04240000_sji.fits\n"
          + "mv " + base + "H0500/iris" + dayName + "_05596000_fuv.fits " + base + "H0600/iris" + dayName + "_06000000_fuv.fits\n", script);
      assertTrue(out.contains("Found a rollover case: " + base + "H2300/"), out);
    } finally
    {
      TestFiles.remove(base);
      TestFiles.remove(Rename60SecondFiles.RENAME_SCRIPT);
    }
  }

  @Test
  void scanAAZDiffsPrintsEightOrbitPairs() throws Exception
  {
    String out = Jobs.output(() -> ScanAAZDiffs.main(new String[0]));
    // The -1 limit keeps trailing empty parts, so parts minus one counts each occurrence even when
    // a word ends the output.
    assertEquals(8, out.split("Decreasing", -1).length - 1, out);
    assertEquals(8, out.split("Increasing", -1).length - 1, out);
    // This date depends on data built into the job, not on anything made here.
    assertTrue(out.contains("15 Feb 2026 03:37"), out);
  }

  @Test
  void writeOneDriveTelemSyncsWritesBothScripts() throws Exception
  {
    try
    {
      // The third field chooses the target. "laptop rsync" and "team" give a whole-folder line on
      // the laptop script, and "Team folder" gives a 2024032* glob into its own subfolder there.
      // Empty gives a desktop line only, "other" gives a whole-folder laptop line plus a desktop
      // glob, and "xema rsync" gives a line on both.
      TestFiles.put(WriteOneDriveTelemSyncs.CSVFILE, "status,folder,sync,note\n"
          + "x,./apid_01,laptop rsync\n"
          + "x,./apid_02,Team folder\n"
          + "x,./apid_03,team,reconciled\n"
          + "x,./apid_04,,\n"
          + "x,./apid_05,other\n"
          + "x,./apid_06,xema rsync\n");
      new File(WriteOneDriveTelemSyncs.DESKTOP_SCRIPT).getParentFile().mkdirs();
      String out = Jobs.output(() -> WriteOneDriveTelemSyncs.main(new String[0]));
      // The job echoes the CSV, header first, before writing the scripts.
      assertTrue(out.startsWith("status,folder,sync,note"), out);
      String script = Files.readString(new File(WriteOneDriveTelemSyncs.LAPTOP_SCRIPT).toPath());
      String src = WriteOneDriveTelemSyncs.SRCDIR_BASE;
      String dest = WriteOneDriveTelemSyncs.DESTDIR_BASE;
      assertEquals("#!/bin/tcsh\n"
          + "rsync -av " + src + "apid_01' " + dest + "\n"
          + "rsync -av " + src + "apid_02/2024032*' " + dest + "apid_02/\n"
          + "rsync -av " + src + "apid_03' " + dest + "\n"
          + "rsync -av " + src + "apid_05' " + dest + "\n"
          + "rsync -av " + src + "apid_06' " + dest + "\n", script);
      assertFalse(script.contains("apid_04"));
      assertEquals("#!/bin/tcsh\n"
          + "rsync -av " + src + "apid_04' " + dest + "\n"
          + "rsync -av " + src + "apid_05/2024032*' " + dest + "apid_05/\n"
          + "rsync -av " + src + "apid_06' " + dest + "\n",
          Files.readString(new File(WriteOneDriveTelemSyncs.DESKTOP_SCRIPT).toPath()));
    } finally
    {
      TestFiles.remove(WriteOneDriveTelemSyncs.CSVFILE);
      TestFiles.remove(WriteOneDriveTelemSyncs.LAPTOP_SCRIPT);
      TestFiles.remove(WriteOneDriveTelemSyncs.DESKTOP_SCRIPT);
    }
  }
}
