/*
 * Checks that FindRsyncDeaths pairs each rsync timeout in its log with the earlier line bearing
 * the same bracketed pid.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class FindRsyncDeathsTest
{
  @Test
  void pairsTimeoutsWithTheirOpeners() throws Exception
  {
    try (TestTree t = new TestTree())
    {
      // Opener and timeout share pid 792237; the pid-5 line between them is neither.
      String open = "2024/05/02 10:00:00 [792237] rsync on SJI_2796/20140411/ from user@host (203.0.113.5)";
      String dead = "2024/05/02 10:05:00 [792237] rsync error: timeout in data send/receive";
      // a pid that is not a number maps to -1, which no opener has
      String odd = "2024/05/02 10:06:00 [x1] rsync error: timeout in data send/receive";
      t.file(FindRsyncDeaths.LOGFILE, open + "\n2024/05/02 10:01:00 [5] other\n" + dead + "\n" + odd + "\n");
      String out = Jobs.output(() -> FindRsyncDeaths.main(new String[0]));
      // The pair is printed as a header line, the opener, then the timeout.
      assertTrue(out.contains("pair of open/error lines:\n" + open + "\n" + dead), out);
      // The timeout with no matching opener is printed after null.
      assertTrue(out.contains("null\n" + odd), out);
    }
  }
}
