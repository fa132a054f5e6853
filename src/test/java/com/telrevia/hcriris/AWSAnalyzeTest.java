/*
 * Checks that AWSAnalyze, given sync logs under one day's directory and two voevents rows marked
 * as synced, clears aws_sync_done only for the observation whose latest aws_started log ends in a
 * nonzero exit value, and leaves one of the two cleaned_parent_urls rows. The test writes the logs
 * with TestFiles and inserts the rows. It then captures what the job prints through Jobs.output
 * and checks both the messages and the table state. The finally block removes the whole log tree,
 * even when an assertion fails first.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class AWSAnalyzeTest
{
  /**
   * Directory for one day of logs; each observation's logs sit in a subdirectory named by its
   * iris_obsshort value.
   */
  static final String LOGS = "/irisa/data/aws_sync_logs/2024/01/02/";

  @Test
  void resetsObservationsWhoseLastSyncLogFailed() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // the failed one's last log ends in error; the other's earlier failure was synced again
      TestFiles.put(LOGS + "20240102_030000_3620000001/aws_started_20240102_040000.log", "sync www\ngot exit value of 0\n");
      TestFiles.put(LOGS + "20240102_030000_3620000001/aws_started_20240102_050000.log", "sync www\ngot exit value of 2\n");
      // This file is not an aws_started log, so its exit value of 0 must not count as the
      // observation's last result; otherwise nothing would be reset.
      TestFiles.put(LOGS + "20240102_030000_3620000001/notes.txt", "got exit value of 0\n");
      TestFiles.put(LOGS + "20240102_090000_3620000002/aws_started_20240102_100000.log", "got exit value of 1\n");
      TestFiles.put(LOGS + "20240102_090000_3620000002/aws_started_20240102_110000.log", "got exit value of 0\n");
      s.execute("insert into voevents (\"eventId\", iris_obsshort, aws_sync_started, aws_sync_done) values "
          + "('awsa1', '20240102_030000_3620000001', true, true), ('awsa2', '20240102_090000_3620000002', true, true)");
      s.execute("insert into cleaned_parent_urls_bcd values ('/x/20240102_030000_3620000001/www/a.gif')");
      s.execute("insert into cleaned_parent_urls values ('/x/20240102_030000_3620000001/www/b.gif'), ('/x/20240102_090000_3620000002/www/b.gif')");

      String out = Jobs.output(() -> AWSAnalyze.main(new String[0]));
      assertTrue(out.contains("found 1 to reset from aws_sync_logs"), out);
      assertTrue(out.contains("different exit value in " + LOGS + "20240102_030000_3620000001/aws_started_20240102_050000.log"), out);

      // Rows are ordered by obsshort, so the first is awsa1, expected reset to false, and the
      // second is awsa2, which stays true.
      ResultSet rs = s.executeQuery("select iris_obsshort, aws_sync_done from voevents where \"eventId\" like 'awsa%' order by 1");
      rs.next();
      assertEquals(false, rs.getBoolean(2));
      rs.next();
      assertEquals(true, rs.getBoolean(2));
      rs = s.executeQuery("select count(*) from cleaned_parent_urls");
      rs.next();
      assertEquals(1, rs.getInt(1));
      s.execute("delete from voevents where \"eventId\" like 'awsa%'");
      s.execute("delete from cleaned_parent_urls");
      s.execute("delete from cleaned_parent_urls_bcd");
    } finally
    {
      TestFiles.remove("/irisa/data/aws_sync_logs");
    }
  }
}
