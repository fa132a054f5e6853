/*
 * Runs FDTEmailer three times over a set of FDT output files and a temporary mbox named by the
 * MAIL environment variable, then checks the subject and body it mails. The first run sees a fresh
 * TLE report and a finished cron output. The second run lacks the done line, and the subject gains
 * a warning. The third run has an empty HOST and falls back to Unknown. Everything written under
 * SRCDIR and the home directory, and the mbox itself, is removed in finally.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class FDTEmailerTest
{
  @Test
  void mailsTheCheckOfTheLatestFDTRun() throws Exception
  {
    // Run directories are named in Los Angeles local time; this one is ten minutes old, so it is
    // newer than the other dated directory, and notadate must be skipped.
    SimpleDateFormat dir = new SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US);
    dir.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
    SimpleDateFormat tle = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
    String latest = FDTEmailer.SRCDIR + dir.format(new Date(System.currentTimeMillis() - 600000));
    File mbox = File.createTempFile("mbox", "");
    boolean homeMade = new File("/home/someuser").mkdirs();
    try
    {
      TestFiles.put(FDTEmailer.SRCDIR + "01Jan2013_120000/iris_tle_report.txt", "old");
      new File(FDTEmailer.SRCDIR + "notadate").mkdirs();
      // The report gives TLE dates of two days ago and today and accepts the new TLE; the mail
      // must wrap the distance line in double asterisks.
      TestFiles.put(latest + "/iris_tle_report.txt", "TLE 1 date: " + tle.format(new Date(System.currentTimeMillis() - 2 * 86400000L))
          + "\nTLE 2 date: " + tle.format(new Date()) + "\nDistance between TLEs at epoch: 1.2 km\nNew TLE is acceptable, will use new TLE\n");
      TestFiles.put(FDTEmailer.OUTFILE, "fdt run finished in 42 seconds\n");

      String out = TestFiles.run(Map.of("HOST", "opshost", "MAIL", mbox.getPath()), "com.telrevia.hcriris.FDTEmailer");
      assertTrue(out.contains("FDT_Check_Opshost\n"), out);
      assertTrue(out.contains("**CHECK - TLE accepted"), out);
      assertTrue(out.contains("reports done"), out);
      String mail = Files.readString(mbox.toPath());
      assertTrue(mail.contains("To: recipient3@lab.example\nSubject: FDT_Check_Opshost\n"), mail);
      assertTrue(mail.contains("**Distance between TLEs at epoch: 1.2 km**"), mail);

      // the cron output lost its done line: the subject warns
      TestFiles.put(FDTEmailer.OUTFILE, "fdt run still going\n");
      out = TestFiles.run(Map.of("HOST", "opshost", "MAIL", mbox.getPath()), "com.telrevia.hcriris.FDTEmailer");
      assertTrue(out.contains("FDT_Check_Opshost_WARNING"), out);
      assertTrue(out.contains("missing the done marker"), out);

      // without a host name the check is still mailed
      out = TestFiles.run(Map.of("HOST", "", "MAIL", mbox.getPath()), "com.telrevia.hcriris.FDTEmailer");
      assertTrue(Files.readString(mbox.toPath()).contains("Subject: FDT_Check_Unknown_WARNING\n"), out);
    } finally
    {
      TestFiles.remove(FDTEmailer.SRCDIR);
      if (homeMade)
        TestFiles.remove("/home/someuser");
      else
        TestFiles.remove("/home/someuser/fdtMailTemp.txt");
      mbox.delete();
    }
  }
}
