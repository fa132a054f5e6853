/*
 * Checks that DBConnectionTest prints the database instance name and the later timestamp of each
 * seeded pair from voevents and voevents_general.
 */
package com.telrevia.cleanup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import org.junit.jupiter.api.Test;

class DBConnectionTestTest
{
  @Test
  void printsInstanceAndNewestDates() throws Exception
  {
    try (Connection c = Jobs.db())
    {
      // Each insert pairs a later timestamp with an older one; the asserts below look only for the
      // later value of each pair.
      c.createStatement().execute("insert into voevents (\"eventId\", \"receiptTime\") values ('t1', '2021-03-04 05:06:07'), ('t2', '2020-01-01')");
      c.createStatement().execute("insert into voevents_general (kb_archivdate) values ('2022-08-09 10:11:12'), ('2019-01-01')");
      String out = Jobs.output(() -> DBConnectionTest.main(new String[0]));
      assertTrue(out.contains("our DB INST is HELIODB4"), out);
      assertTrue(out.contains("2021-03-04 05:06:07"), out);
      assertTrue(out.contains("2022-08-09 10:11:12"), out);
      c.createStatement().execute("delete from voevents where \"eventId\" in ('t1', 't2')");
      c.createStatement().execute("delete from voevents_general where kb_archivdate in ('2022-08-09 10:11:12', '2019-01-01')");
    }
  }
}
