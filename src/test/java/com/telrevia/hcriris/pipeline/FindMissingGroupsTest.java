/*
 * Checks that FindMissingGroups compares each processed IRIS obs's group names with the expected
 * set. It prints what is missing and what is extra, and for a missing Raster it writes a coverage
 * redo script. The voevents and groups rows are inserted without clearing the tables first, so
 * finally deletes them by obsshort prefix.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class FindMissingGroupsTest
{
  @Test
  void reportsMissingGroupsAndAsksCoverageForMissingRaster() throws Exception
  {
    // Parent URL of the obs under test, printed in each report line.
    String url = "http://www.telrevia.com/solarsoft/irisa/data/level2/2013/11/05/20131105_010000_3620106129/www/";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      new File("/sanhome").mkdirs();
      t.dir("/sanhome/irisuser/iriscovredos/");
      s.executeUpdate("insert into voevents (instrument, role, purpose, date, \"startTime\", \"parentUrl\", iris_obsshort, iris_obsid, iris_processed) values "
          + "('IRIS', 'utility', 'Science', '2016-05-01', '2013-11-05 01:00', '" + url + "', '20131105_010000_3620106129', 3620106129, true),"
          // no parent URL: reported, then passed over
          + "('IRIS', 'utility', 'Science', '2016-05-01', '2013-11-05 02:00', null, '20131105_020000_3620106129', 3620106129, true)");
      // Cross join: adds two group rows for the first obs, 1400 and Foo.
      s.executeUpdate("insert into groups (\"eventKey\", \"groupName\") select \"eventKey\", g from voevents, (values ('1400'), ('Foo')) v(g)"
          + " where iris_obsshort = '20131105_010000_3620106129'");
      // Cleanup sits in finally because other rows in these tables are kept, and a failed
      // assertion must not leave these rows behind.
      try
      {
        String out = Jobs.output(() -> FindMissingGroups.main(new String[0]));
        // The other four expected groups are missing; the made-at time comes from the row's date
        // column.
        assertTrue(out.contains("groups 2832 2796 Raster 1330  missing for event " + url + " made at 2016-05-01 00:00:00"), out);
        assertTrue(out.contains("groups Foo  EXTRAS for event " + url), out);
        assertTrue(out.contains("skipping a null"), out);
        // The missing Raster leads to an ssw_batch line for a redocov .pro named after the
        // obsshort.
        assertTrue(TestTree.read(new File("/sanhome/irisuser/iriscovredos/CoverageScript0"))
            .contains("ssw_batch redocov_20131105_010000_3620106129.pro"), out);
        assertTrue(out.contains("without raster movie"), out);
      } finally
      {
        // groups rows are removed before their voevents rows, because the subquery finds them
        // through voevents.
        s.executeUpdate("delete from groups where \"eventKey\" in (select \"eventKey\" from voevents where iris_obsshort like '20131105_0%')");
        s.executeUpdate("delete from voevents where iris_obsshort like '20131105_0%'");
      }
    }
  }
}
