/*
 * Runs FetchCutoutVOEShouldMatch over yesterday's jobids in ssw_cutout_retries and today's local
 * cutout logs. It then checks the verdict on each jobid, the three redo scripts the run writes,
 * and the row it stores in good_cutouts_track_table. A good job has a request file, ten 171 fts
 * files for MAX_FRAMES=10, and both index pages. A gone job has no folder, and a bad job is listed
 * in ssw_cutout_ignorebad.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.GenUtil;
import com.telrevia.Jobs;
import com.telrevia.solarb.HCRConsts;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import org.junit.jupiter.api.Test;

class FetchCutoutVOEShouldMatchTest
{
  @Test
  void checksRecentCutoutsAndScriptsRedos() throws Exception
  {
    HCRConsts.initDateFormats();
    Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
    // Jobids carry yesterday's sswJobidFormat stamp, so they count as recent, and the cleanup
    // deletes by this prefix.
    String day = "ssw_service_" + HCRConsts.sswJobidFormat.format(yesterday);
    String good = day + "_1", gone = day + "_2", bad = day + "_3";
    String data = "/ariel/triton2/ssw/ssw_client/data/";
    String req = "https://h.example/ssw?STARTTIME=2025/06/01%2010:00:00&ENDTIME=2025/06/01%2011:00:00&WAVES=171&MAX_FRAMES=10";
    // Logs are looked for under a folder named for today in dayFormatSummary form.
    String logs = "/Users/cutoutuser/DesktopCron/LocalCutout/" + HCRConsts.dayFormatSummary.format(new Date()) + "/";
    String scripts = "/sanhome/cutoutuser/";
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      m.dir("/home/cutoutuser");
      m.later(FetchCutoutVOEShouldMatch.GOOD_LOGS_LISTFILE);
      m.dir(scripts);
      // All three scripts sit in one folder, and each is handed to m.later before the run.
      for (String s : new String[] {"MoveNotFinishedCutoutScript", "CopyStagingCutoutScript", "ResubmitMissedCutoutScript"})
        m.later(scripts + s);
      m.file(GenUtil.REQUEST_DIRS[0] + good, req + "\n");
      // Ten fts files match MAX_FRAMES=10 in req for the one 171 wave.
      for (int i = 0; i < 10; i++)
        m.file(data + good + "/ssw_cutout_" + i + "_AIA_171_.fts", "");
      m.file(data + good + "/index.html", "");
      m.file(data + good + "/www/index.html", "");
      // a log of a request that never got a jobid: its request is to be sent again
      m.file(logs + "cutout_1.log", "start\ncalling cutout service with: https://h.example/ssw?WAVES=193&MAX_FRAMES=5\nerror\n");
      // This URL holds double quotes; the expected curl line keeps them inside single quotes.
      m.file(logs + "cutout_2.log", "start\ncalling cutout service with: https://h.example/ssw?TITLE=\"AR 12297\"\nerror\n");
      // The scan total of 3 counts all three rows, but only gone counts as missing: good has its
      // files and bad is skipped.
      c.createStatement().execute("insert into ssw_cutout_retries values ('" + good + "', 1, '" + req + "'), ('" + gone + "', 2, '" + req + "'), ('" + bad + "', 1, '" + req + "')");
      c.createStatement().execute("insert into ssw_cutout_ignorebad values ('" + bad + "')");
      try
      {
        // a day count that is no number is ignored
        String out = Jobs.output(() -> FetchCutoutVOEShouldMatch.main(new String[] {"ten"}));
        assertTrue(out.contains(data + good + " looks fine"), out);
        assertTrue(out.contains("*** no fits dir: " + data + gone), out);
        assertTrue(out.contains("skipping " + bad + " because known bad in database already"), out);
        assertTrue(out.contains("total retry DB scan of 3 found 1 that are missing"), out);
        // gone appears in both the move and the copy script, each staging it into
        // StagingRedoSSWLE.
        assertEquals("mv /archive/ssw/ssw_service/queue/finished/" + gone + " /sanhome/cutoutuser/StagingRedoSSWLE/\n",
            Files.readString(new File(scripts + "MoveNotFinishedCutoutScript").toPath()));
        assertEquals("cp /sanhome/cutoutuser/failed_ssw_service_with_HMI/" + gone + " /sanhome/cutoutuser/StagingRedoSSWLE/\n",
            Files.readString(new File(scripts + "CopyStagingCutoutScript").toPath()));
        // The resubmit script lists cutout_2's request before cutout_1's, with a sleep 5 after
        // each curl.
        assertEquals("curl 'https://h.example/ssw?TITLE=\"AR 12297\"'\nsleep 5\ncurl 'https://h.example/ssw?WAVES=193&MAX_FRAMES=5'\nsleep 5\n",
            Files.readString(new File(scripts + "ResubmitMissedCutoutScript").toPath()));
        // Only good is expected to be recorded as a tracked good cutout.
        ResultSet rs = c.createStatement().executeQuery("select jobid from good_cutouts_track_table where jobid like '" + day + "%'");
        assertTrue(rs.next());
        assertEquals(good, rs.getString(1));
      } finally
      {
        c.createStatement().execute("delete from good_cutouts_track_table where jobid like '" + day + "%'");
        c.createStatement().execute("delete from ssw_cutout_retries where jobid like '" + day + "%'");
        c.createStatement().execute("delete from ssw_cutout_ignorebad where jobid like '" + day + "%'");
      }
    }
  }
}
