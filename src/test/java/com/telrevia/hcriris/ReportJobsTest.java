/*
 * Each test builds the files or table state one reporting job reads, runs the job, and checks its
 * printed summary, the mail it sends or the files it leaves. SearchLogExtract runs in this
 * process. MachinePinger runs as a child process with MAIL and HOME pointed at a temporary
 * mailbox. RotationTester runs in a separate JVM given the test database URL, so its exit code and
 * full log can be read. Files at fixed paths are removed in finally.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.DBInst;
import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/**
 * The jobs that read logs and status files and report: web log statistics, the machine pinger's
 * mails, and the IDL pb0r table fill.
 */
class ReportJobsTest
{
  /**
   * Access-log prefix up to "event-id="; each line appends an id, request end, status and size.
   */
  static final String LINE = "10.1.2.3 - - [01/Dec/2024:00:00:00 -0800] \"GET /hek/hcr?cmd=view-event&event-id=";

  @Test
  void searchLogExtractCountsDistinctEventsAndDownloadRanges() throws Exception
  {
    String dir = SearchLogExtract.SCRATCHBASE_ANALYZE;
    try
    {
      TestFiles.put(CountIPDomainsAWS.FILE, "\"ip\"\n\"10.9.9.9\"\n\"10.1.2.3\"\n");
      // The same IRIS ivorn appears once raw and once URL-encoded, followed by an empty id.
      TestFiles.put(dir + "IrisHCRObsPage202412.txt",
          LINE + "ivo://sot.telrevia.com/VOEvent#VOEvent_IRIS_20241201_000000_3600000001_2024-12-01T00:00:00.xml HTTP/1.1\" 200 5000\n"
          + LINE + "ivo%3A%2F%2Fsot.telrevia.com%2FVOEvent%23VOEvent_IRIS_20241201_000000_3600000001_2024-12-01T00%3A00%3A00.xml HTTP/1.1\" 200 5000\n"
          + LINE + " HTTP/1.1\" 200 10\n");
      // A file with the SSL_ prefix is read as well, adding a second distinct IRIS ivorn.
      TestFiles.put(dir + "SSL_IrisHCRObsPage202501.txt", LINE + "VOEvent_IRIS_20250101_000000_3600000002_2025.xml HTTP/1.1\" 200 5000\n");
      // a month outside the statistics range is passed over
      TestFiles.put(dir + "IrisHCRObsPage202502.txt", LINE + "VOEvent_IRIS_20250201_000000_3600000003_2025.xml HTTP/1.1\" 200 5000\n");
      TestFiles.put(dir + "AIAHCRObsPage202412.txt", LINE + "VOEvent_ssw_cutout_1.xml HTTP/1.1\" 200 5000\n");
      String get = " - - [01/Dec/2024:00:00:00 -0800] \"GET /solarsoft/irisa/data/level2_compressed/a.tar.gz HTTP/1.1\" ";
      // small or failed downloads are not counted
      TestFiles.put(dir + "L2_Compressed_Downloads202412.txt", "10.1.2.3" + get + "200 3000000\n" + "10.1.2.7" + get + "200 3000000\n"
          + "10.4.2.8" + get + "200 3000000\n" + "10.5.2.5" + get + "200 1000\n" + "10.6.2.6" + get + "404 3000000\n");

      new File(SearchLogExtract.DESTBASE).mkdirs();
      String out = Jobs.output(() -> SearchLogExtract.main(new String[0]));
      assertTrue(out.contains("more access_log.202512* | grep "), out);
      // every status-200 download is in the totals and in the copy under DESTBASE
      assertTrue(out.endsWith("4 requests\n9001000 bytes\n"), out);
      assertEquals(4, Files.readAllLines(new File(SearchLogExtract.DESTBASE + "L2_Compressed_Downloads202412.txt").toPath()).size());
      assertFalse(out.contains("will run on IrisHCRObsPage202502.txt"), out);
      assertTrue(out.contains("number distinct IRIS ivorns: 2\n"), out);
      assertTrue(out.contains("number distinct AIA/HMI cutout ivorns: 1\n"), out);
      assertTrue(out.contains("3 distinct 3-group IPs\n4 total accesses\nmajor users:\n10.1.2.xxx : 2\n"), out);
      assertFalse(out.contains("10.5.2.xxx") || out.contains("10.6.2.xxx"), out);
    } finally
    {
      TestFiles.remove(dir);
      TestFiles.remove(CountIPDomainsAWS.FILE);
      TestFiles.remove(SearchLogExtract.DESTBASE);
    }
  }

  @Test
  void machinePingerMailsProblemsAndRestorations() throws Exception
  {
    String base = "/Users/cronuser/DesktopCron/";
    String nfs = "/net/pingtest/Volumes/";
    File mbox = File.createTempFile("mbox", "");
    try
    {
      // The "#" line is not a host, and ghost has no uptime file.
      TestFiles.put(base + "HostListLive.txt", "sdowww\ndune\nghost\n# not a host\n");
      TestFiles.put(base + "NFSListLive.txt", "pingtest\n");
      // dune was dead before this run and has an uptime file now.
      TestFiles.put(base + "CurDeadHosts.txt", "dune\n");
      // sdowww shows uptime in hours with no days, which is reported as a recent reboot.
      TestFiles.put(base + "uptime_sdowww.txt", " 10:00:00 up 3:25,  2 users,  load average: 0.10, 0.20, 0.30\n");
      TestFiles.put(base + "uptime_dune.txt", " 10:00:00 up 12 days,  3:25,  2 users,  load average: 0.10, 0.20, 0.30\n");
      new File(base + "Lockfiles").mkdirs();
      // Each row is a host followed by the volumes made under it; sedna has only viz.
      String[][] volumes = {{"mimas", "sdo", "ssw-new", "archive1"}, {"ariel", "ssw", "sanhome1", "triton2"}, {"eros", "iris", "sdotc"},
          {"janus", "cache", "sanhome"}, {"vesta", "archive1", "ssw", "viz"}, {"sedna", "viz"}};
      for (String[] v : volumes)
        for (int i = 1; i < v.length; i++)
          new File(nfs + v[0] + "/" + v[i]).mkdirs();

      // MAIL sends mail to the temporary mailbox, and HOME is set to its folder.
      String out = TestFiles.run(Map.of("MAIL", mbox.getPath(), "HOME", mbox.getParent()), MachinePinger.class.getName());
      assertTrue(out.contains("done at "), out);
      String mail = Files.readString(mbox.toPath());
      assertTrue(mail.contains("Subject: FixedReport\n"), mail);
      assertTrue(mail.contains("server dune appears to be back up"), mail);
      assertTrue(mail.contains("Subject: BrokenReport\n"), mail);
      assertTrue(mail.contains("WEB SERVER REBOOTED RECENTLY sdowww"), mail);
      assertTrue(mail.contains("can't find " + base + "uptime_ghost.txt"), mail);
      // A missing volume on sedna reports that host as pingtest-sedna.
      assertTrue(mail.contains("ls -l  " + nfs + "sedna/ did not find ssw\nmissing some of bits [viz, ssw] on reply from host pingtest-sedna"), mail);
      assertFalse(mail.contains("mimas/ did not find"), mail);
      // The dead list is rewritten with only the newly dead host; dune is dropped.
      assertEquals("pingtest-sedna\n", Files.readString(new File(base + "CurDeadHosts.txt").toPath()));
      assertFalse(new File(MachinePinger.LOCKFILE).exists());
    } finally
    {
      TestFiles.remove("/Users/cronuser");
      TestFiles.remove("/net/pingtest");
      TestFiles.remove(mbox.getPath());
    }
  }

  @Test
  void rotationTesterStepsThroughEveryHourWithoutIDLsAnswer() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.execute("delete from pbzeror");
      File log = File.createTempFile("rotation", ".log");
      try
      {
        // A separate JVM is given the test database URL, so its exit code and whole output can be
        // checked.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-D" + DBInst.DB_URL_PROPERTY + "=" + DBInst.dbURL(null),
            "-cp", System.getProperty("java.class.path"), RotationTester.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
        assertEquals(0, p.waitFor());
        // pb0r is IDL's own: with no IDL the bridge gives no x, and each hour's failure is caught
        try (Stream<String> lines = Files.lines(log.toPath()))
        {
          // Each hour stepped through logs one caught failure line, so this count is the number of
          // hours.
          assertEquals(105120, lines.filter(l -> l.endsWith("because \"jarr\" is null")).count());
        }
      } finally
      {
        log.delete();
      }
      ResultSet rs = s.executeQuery("select count(*) from pbzeror");
      rs.next();
      // With every hour failing, pbzeror gets no rows.
      assertEquals(0, rs.getInt(1));
    }
  }
}
