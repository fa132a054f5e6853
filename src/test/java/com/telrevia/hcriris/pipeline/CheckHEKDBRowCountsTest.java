/*
 * Writes Activity files ending in "(N rows)" lines into SRCDIR, runs the job, and checks the
 * printed "count: path" ranking, largest first. A file not starting with Activity is not listed,
 * nor is one whose count does not parse.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class CheckHEKDBRowCountsTest
{
  @Test
  void ranksActivityFilesByRowCount() throws Exception
  {
    try (TestTree t = new TestTree())
    {
      String dir = CheckHEKDBRowCounts.SRCDIR;
      t.file(dir + "ActivityFlares.txt", "select\n(70 rows)\n");
      t.file(dir + "ActivitySpots.txt", "select\n(3 rows)\n");
      // a count that does not parse is reported and the rest still ranked
      t.file(dir + "ActivityBroken.txt", "(many rows)\n");
      t.file(dir + "Other.txt", "(999 rows)\n");
      String out = Jobs.output(() -> CheckHEKDBRowCounts.main(new String[0]));
      // Positions in the output show the order: 70 must come before 3.
      int flares = out.indexOf("70: " + dir + "ActivityFlares.txt");
      int spots = out.indexOf("3: " + dir + "ActivitySpots.txt");
      assertTrue(flares >= 0 && spots > flares, out);
      assertFalse(out.contains("999"), out);
      assertFalse(out.contains("Broken"), out);
    }
  }
}
