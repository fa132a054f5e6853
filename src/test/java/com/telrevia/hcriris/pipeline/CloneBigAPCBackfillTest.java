/*
 * Writes the 20241003 IDL template into DIR and runs the job, which makes one copy per day. Each
 * copy has the procedure name and t0 date replaced and every other line unchanged. The test also
 * checks the sswidl command the job prints for a day.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import org.junit.jupiter.api.Test;

class CloneBigAPCBackfillTest
{
  @Test
  void clonesTheTemplateOncePerDay() throws Exception
  {
    try (TestTree t = new TestTree())
    {
      String dir = CloneBigAPCBackfill.DIR;
      t.dir(dir);
      t.file(dir + CloneBigAPCBackfill.SRCFILE,
          "pro auto_param_check_flight_20241003\nt0 = '00:00 03-oct-2024'\nprint, 'unchanged'\nend\n");
      String out = Jobs.output(() -> CloneBigAPCBackfill.main(new String[0]));
      File last = new File(dir + "auto_param_check_flight_20241229.pro");
      File first = new File(dir + "auto_param_check_flight_20241124.pro");
      assertTrue(first.exists() && last.exists());
      // The month is written as "Dec" in the copy, while the template had "oct".
      assertEquals("pro auto_param_check_flight_20241229\nt0 = '00:00 29-Dec-2024'\nprint, 'unchanged'\nend\n",
          TestTree.read(last));
      assertTrue(out.contains("sswidl -e auto_param_check_flight_20241124 >& apc241124part.log"), out);
      // 24 to 30 November is 7 days and 1 to 29 December is 29, giving 36 copies plus the
      // template.
      assertEquals(36 + 1, new File(dir).list().length);
    }
  }
}
