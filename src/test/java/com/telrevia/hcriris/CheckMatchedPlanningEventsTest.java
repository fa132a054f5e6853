/*
 * Drives CheckMatchedPlanningEvents in its default mode and in its pointing, ssw and limbscan
 * modes. Each run uses voevents rows, citations and directories made for it, and the test checks
 * both the printed report and the rows left behind. The default run uses a day two days before
 * now, an NRT and a final level2 observation that start two seconds apart and cite one plan, and
 * an observation whose directory does not exist. The second test shares one connection across all
 * three modes and removes every directory it created in finally.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class CheckMatchedPlanningEventsTest
{
  /**
   * This URL prefix is used by the parentUrl values; the expected "no path" message shows the job
   * maps it onto the /irisa/data/ directories on disk.
   */
  static final String DATA = "http://www.solar.example/solarsoft/irisa/data/";

  @Test
  void defaultRunFindsOverlapsAndNrtFinalPairsAndExpiresObservationsGoneFromDisk() throws Exception
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd/yyyyMMdd");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Formatting with yyyy/MM/dd/yyyyMMdd and splitting on slashes gives four parts: year, month,
    // day and the compact yyyyMMdd form used in obsshort names.
    String[] day = f.format(new Date(System.currentTimeMillis() - 2 * 86400000L)).split("/");
    String path = day[0] + "/" + day[1] + "/" + day[2] + "/";
    // This is the same day in the yyyy-MM-dd form that the SQL timestamp literals need.
    String db = day[0] + "-" + day[1] + "-" + day[2];
    String nrt = "/irisa/data/level2_nrt/" + path + day[3] + "_100000_3620000401/";
    String fin = "/irisa/data/level2/" + path + day[3] + "_100002_3620000401/";
    // mkdirs returns true only when it created the directory, so finally deletes the home only if
    // this test made it.
    boolean madeHome = new File("/sanhome/someuser").mkdirs();
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      new File(nrt + "www").mkdirs();
      new File(fin + "www").mkdirs();
      // cmp_plan starts ten seconds before cmp_nrt. cmp_nrt and cmp_fin start two seconds apart,
      // which is the collision the job must report. No directory is ever made for cmp_gone.
      s.execute("insert into voevents (\"eventId\", instrument, role, iris_processed, iris_obsshort, \"startTime\", \"stopTime\", \"parentUrl\", iris_prep_version) values "
          + "('cmp_plan', 'IRIS', 'prediction', false, null, '" + db + " 09:59:50', '" + db + " 11:00:00', null, null), "
          + "('cmp_nrt', 'IRIS', 'utility', true, '" + day[3] + "_100000_3620000401', '" + db + " 10:00:00', '" + db + " 11:00:00', '"
          + DATA + "level2_nrt/" + path + day[3] + "_100000_3620000401/www/a.html', '1.8'), "
          + "('cmp_fin', 'IRIS', 'utility', true, '" + day[3] + "_100002_3620000401', '" + db + " 10:00:02', '" + db + " 11:00:00', '"
          + DATA + "level2/" + path + day[3] + "_100002_3620000401/www/a.html', '1.8'), "
          + "('cmp_gone', 'IRIS', 'utility', true, '" + day[3] + "_140000_3620000402', '" + db + " 14:00:00', '" + db + " 15:00:00', '"
          + DATA + "level2/" + path + day[3] + "_140000_3620000402/www/a.html', '1.8')");
      s.execute("insert into citations (\"citedVOEventId\", \"citingVOEventId\") values ('cmp_plan', 'cmp_nrt'), ('cmp_plan', 'cmp_fin')");

      String out = Jobs.output(() -> CheckMatchedPlanningEvents.main(new String[0]));
      assertTrue(out.contains("collision between " + day[3] + "_100000_3620000401 and " + day[3] + "_100002_3620000401"), out);
      assertTrue(out.contains("erasing " + nrt + " for NRT replaced by close-final L2"), out);
      assertTrue(out.contains("total of 1 multi matches"), out);
      // The job writes one rm -rf line for the NRT directory into a cleanup script under the home
      // directory; the space before the newline is part of the expected text.
      assertEquals("rm -rf " + nrt + " \n", Files.readString(new File("/sanhome/someuser/CleanupIRISNRTScript3").toPath()));
      assertTrue(out.contains("no path: /irisa/data/level2/" + path + day[3] + "_140000_3620000402/www for event cmp_gone"), out);
      ResultSet rs = s.executeQuery("select string_agg(\"eventId\", ',' order by \"eventId\") from voevents where \"eventId\" like 'cmp%'");
      rs.next();
      // cmp_gone is absent from the list, so the default run removed its row after finding no
      // directory, while all three matched events survive.
      assertEquals("cmp_fin,cmp_nrt,cmp_plan", rs.getString(1));
      s.execute("delete from citations where \"citedVOEventId\" = 'cmp_plan'");
      s.execute("delete from voevents where \"eventId\" like 'cmp%'");
    } finally
    {
      TestFiles.remove(nrt);
      TestFiles.remove(fin);
      TestFiles.remove("/sanhome/someuser/CleanupIRISNRTScript3");
      if (madeHome)
        TestFiles.remove("/sanhome/someuser");
    }
  }

  @Test
  void pointingSswAndLimbscanModes() throws Exception
  {
    // Paths that this test creates and deletes; ssw is the directory that cmq_movieonly's
    // parentUrl maps to once base is replaced.
    String ssw = "/ariel/triton2/ssw/ssw_client/data/ssw_service_261201_000001_1";
    String base = "http://www.telrevia.com/solarsoft/archive/sdo/media/ssw/ssw_client/data/";
    String limb = "/irisa/data/level2/2022/05/10/20220510_100000_3640511704";
    String limb2 = "/irisa/data/level2/2022/05/10/20220510_100003_3640511704";
    String nrtLimb = "/irisa/data/level2_nrt/2022/05/11/20220511_100000_3640511704";
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Against the plan's (100, 0), cmq_1 and cmq_2 are off by (5, 3) and (7, 5), which gives the
      // expected means of 6 and 4 and a printed spread of 1 on each axis. cmq_far is 50 off in x
      // and must be discarded before the statistics.
      s.execute("insert into voevents (\"eventId\", instrument, role, iris_processed, obswheel1, roll_angle, rotation_tracking, sji_fovy, \"startTime\", \"xCen\", \"yCen\") values "
          + "('cmq_1', 'IRIS', 'utility', true, 1, 0, true, 60, '2022-07-10 10:00', 105, 3), ('cmq_2', 'IRIS', 'utility', true, 1, 0, true, 60, '2022-07-11 10:00', 107, 5), "
          + "('cmq_far', 'IRIS', 'utility', true, 1, 0, true, 60, '2022-07-12 10:00', 150, 0), ('cmq_plan', 'IRIS', 'prediction', false, null, 0, false, 0, '2022-07-10 10:00', 100, 0)");
      s.execute("insert into citations (\"citedVOEventId\", \"citingVOEventId\") values ('cmq_plan', 'cmq_1'), ('cmq_plan', 'cmq_2'), ('cmq_plan', 'cmq_far')");
      String out = Jobs.output(() -> CheckMatchedPlanningEvents.main(new String[] {"pointing"}));
      assertTrue(out.contains("discarding http://www.telrevia.com/hek/hcr?cmd=view-event&event-id=cmq_far as too far off"), out);
      assertTrue(out.contains("number checked: 2\nMean X, Y ---  StDev X, Y: 6 , 4 --- 1, 1"), out);

      new File(ssw + "/www").mkdirs();
      // Only cmq_movieonly's directory exists. cmq_gone maps to a directory that is not on disk,
      // and cmq_funky's parentUrl lacks the base prefix, so it is reported as funky.
      s.execute("insert into voevents (\"eventId\", instrument, role, \"parentUrl\", date, \"startTime\") values "
          + "('cmq_movieonly', 'AIA', 'utility', '" + base + "ssw_service_261201_000001_1/www/a.html', now() - interval '1 minute', now()), "
          + "('cmq_gone', 'AIA', 'utility', '" + base + "ssw_service_261201_000002_1/www/a.html', now() - interval '1 minute', now()), "
          + "('cmq_funky', 'AIA', 'utility', 'http://elsewhere.example/ssw_service_261201_000003_1/www/a.html', now() - interval '1 minute', now())");
      out = Jobs.output(() -> CheckMatchedPlanningEvents.main(new String[] {"ssw"}));
      assertTrue(out.contains("funky pUrl: http://elsewhere.example/ssw_service_261201_000003_1/www/a.html"), out);
      assertTrue(out.contains("would log " + ssw + " as gone"), out);
      ResultSet rs = s.executeQuery("select string_agg(\"eventId\" || moviesonly, ',' order by \"eventId\") from voevents where \"eventId\" in ('cmq_movieonly', 'cmq_gone', 'cmq_funky')");
      rs.next();
      // cmq_gone adds nothing to the list: either its row is gone or its moviesonly is null, since
      // the concatenation is then null and string_agg skips nulls.
      assertEquals("cmq_funkyfalse,cmq_movieonlytrue", rs.getString(1));

      new File(limb).mkdirs();
      new File(limb2).mkdirs();
      // This directory holds only an empty iris_coverage.gif, and the limbscan run is expected to
      // throw it away as mostly empty.
      TestFiles.put(nrtLimb + "/iris_coverage.gif", "");
      // The second row has a null third column, and the expected warning names the obsshort just
      // before it.
      s.execute("insert into obsshorts_for_limb_scan_numbering values ('20220510_100000_3640511704', 1, '20220510_100000_3640511704'), ('20220511_100000_3640511704', 3, null)");
      out = Jobs.output(() -> CheckMatchedPlanningEvents.main(new String[] {"limbscan"}));
      assertTrue(out.contains("got funny line in obsshort query just after 20220510_100000_3640511704"), out);
      // limb and limb2 share an obs id and start three seconds apart; both paths must be printed
      // as one collision.
      assertTrue(out.contains("collision:\n" + limb + "\n" + limb2 + "\n"), out);
      assertTrue(out.contains("throw away mostly empty " + nrtLimb), out);

      s.execute("delete from obsshorts_for_limb_scan_numbering where obsshort like '202205%'");
      s.execute("delete from cutout_movieonly_parent_urls where parent_url like '" + base + "%'");
      s.execute("delete from citations where \"citedVOEventId\" = 'cmq_plan'");
      s.execute("delete from voevents where \"eventId\" like 'cmq%'");
    } finally
    {
      TestFiles.remove(ssw);
      TestFiles.remove(limb);
      TestFiles.remove(limb2);
      TestFiles.remove(nrtLimb);
    }
  }
}
