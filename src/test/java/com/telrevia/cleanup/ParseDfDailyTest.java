/*
 * Checks that ParseDfDaily prints only the du listing lines whose path has at most six segments.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class ParseDfDailyTest
{
  @Test
  void printsPathsUpToSixDeep() throws Exception
  {
    try (Made m = new Made())
    {
      // the seven-deep path is left out
      m.file("/Users/jdoe/workspace/IRIS_RPTSVNDoc/DuFolder/MimasDu050925.txt",
          "12G\t/mimas/ssw\n3.1T\t/mimas/ssw/ssw_client/data/ssw_service_1/www\n1K\t/mimas/ssw/ssw_client/data/ssw_service_1/www/a.gif\n");
      String out = Jobs.output(() -> ParseDfDaily.main(new String[0]));
      // The www path has six segments and is printed; a.gif below it makes seven.
      assertEquals("12G\t/mimas/ssw\n3.1T\t/mimas/ssw/ssw_client/data/ssw_service_1/www\n", out);
    }
  }
}
