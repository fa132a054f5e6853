/*
 * Checks that the duplicate-request job finds request files with equal contents in a queue folder,
 * reports all but the highest jobid as duplicates, and deletes them only when asked. It also
 * prints cp lines for sswle_cleanup_table rows, and a row whose good_after_fix is true is expected
 * to get none.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CleanDuplicateSSWJobsTest
{
  /**
   * File.list gives no set order, so the names are sorted before they are compared.
   */
  private static String[] left(String dir)
  {
    String[] names = new File(dir).list();
    Arrays.sort(names);
    return names;
  }

  @Test
  void keepsHighestJobidOfEqualRequests() throws Exception
  {
    String dir = "/Users/jdoe/LocalSSWQueue/SSWLEAll";
    // The same request text goes into jobs 1 and 3, so job 1 is the reported duplicate and job 3
    // stays.
    String req = "https://host.example/ssw?DESCRIPTION=AR%2013664&WAVES=171\n";
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      m.file(dir + "/ssw_service_250101_101010_1", req);
      m.file(dir + "/ssw_service_250301_101010_3", req);
      m.file(dir + "/ssw_service_250201_101010_2", "https://host.example/ssw?DESCRIPTION=other&WAVES=193\n");
      // The .html file is not counted among the three requests checked.
      m.file(dir + "/ssw_service_250301_101010_3.html", "<html/>\n");
      c.createStatement().execute("insert into sswle_cleanup_table (ivorn, current_jobid, bad_not_xsan, good_after_fix) values "
          + "('dup-1', 'ssw_service_250601_101010_9', true, null), ('dup-2', 'ssw_service_250602_101010_9', true, true),"
          + "('dup-3', 'ssw_service_240101_101010_9', true, null)");
      try
      {
        // without arguments it is a dry run on the default folder
        String out = Jobs.output(() -> CleanDuplicateSSWJobs.main(new String[0]));
        assertTrue(out.contains("checking total of 3 job requests for duplicates"), out);
        assertTrue(out.contains("found total of 1\nall duplicate ones:\nssw_service_250101_101010_1\n"), out);
        // The unique request is printed with its URL split: the part before "?", then one "NAME =
        // value" line for each parameter.
        assertTrue(out.contains("ssw_service_250201_101010_2 :    https://host.example/ssw\nDESCRIPTION = other\nWAVES = 193\n"), out);
        assertTrue(out.contains("cp /Users/jdoe/LocalSSWQueue/queue/finished/ssw_service_250601_101010_9 /sanhome/jdoe/StagingRedoSSWLE/"), out);
        assertTrue(!out.contains("cp /Users/jdoe/LocalSSWQueue/queue/finished/ssw_service_250602_101010_9"), out);
        // The dry run leaves all four files in place.
        assertArrayEquals(new String[] {"ssw_service_250101_101010_1", "ssw_service_250201_101010_2", "ssw_service_250301_101010_3",
            "ssw_service_250301_101010_3.html"}, left(dir));

        // Given a folder and "true", the job deletes the duplicate, here
        // ssw_service_250101_101010_1.
        Jobs.output(() -> CleanDuplicateSSWJobs.main(new String[] {dir, "true"}));
        assertArrayEquals(new String[] {"ssw_service_250201_101010_2", "ssw_service_250301_101010_3", "ssw_service_250301_101010_3.html"}, left(dir));
      } finally
      {
        c.createStatement().execute("delete from sswle_cleanup_table where ivorn like 'dup-%'");
      }
    }
  }
}
