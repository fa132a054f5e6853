/*
 * Seeds the params table under eventKey -77, runs RemoveDupParams and checks that rows which are
 * exact duplicates are cut to one copy each.
 */
package com.telrevia.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class RemoveDupParamsTest
{
  @Test
  void keepsOneCopyOfEachParam() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Two pairs are identical, one of them with a null groupId, and two rows differ in value or
      // group, so 6 rows should become 4.
      s.execute("insert into params (\"eventKey\", \"groupId\", \"paramName\", \"paramValue\") values "
          + "(-77, 5, 'EXPMAX', '0.3'), (-77, 5, 'EXPMAX', '0.3'), (-77, null, 'EXPMAX', '0.3'), (-77, null, 'EXPMAX', '0.3'), "
          + "(-77, 5, 'EXPMAX', '0.15'), (-77, 6, 'EXPMAX', '0.3')");
      new RemoveDupParams().go();
      ResultSet rs = s.executeQuery("select count(*) from params where \"eventKey\" = -77");
      rs.next();
      assertEquals(4, rs.getInt(1));
      s.execute("delete from params where \"eventKey\" = -77");
    }
  }
}
