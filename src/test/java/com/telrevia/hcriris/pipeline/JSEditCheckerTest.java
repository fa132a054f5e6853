/*
 * Checks that JSEditChecker sets js_aws_fixed only for an obs whose j-suffixed SJI pages all carry
 * the ssw_jsmovie_modify marker; the test also expects a printed line for the obs that has no www
 * pages.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class JSEditCheckerTest
{
  @Test
  void marksObsFixedOnlyWhenEveryJsPageWasModified() throws Exception
  {
    String done = "20240301_000000_3620108077", nrt = "20240302_000000_3620108077", none = "20240303_000000_3620108077";
    // The edit marker that counts as a fix.
    String mod = "<!-- Modified: 2024-03-04 by ssw_jsmovie_modify -->\n";
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      String www = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", done) + "www/";
      // Both j pages of the done obs carry the marker.
      t.file(www + "iris_sji_1400j.html", mod);
      t.file(www + "iris_sji_2796j.html", mod);
      // A page without the j suffix is left unedited, and the obs is still marked fixed.
      t.file(www + "iris_sji_2796.html", "no edit\n");
      // The nrt obs has a page in level2_nrt edited by hand; it is not marked.
      t.file(GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2_nrt/", nrt) + "www/iris_sji_1400j.html",
          "<!-- Modified: 2024-03-04 by hand -->\n");
      s.executeUpdate("delete from voevents");
      s.executeUpdate("insert into voevents (iris_obsshort, iris_processed, js_aws_fixed, purpose) values "
          + "('" + done + "', true, false, 'QS'), ('" + nrt + "', true, false, 'AR'), ('" + none + "', true, false, 'AR')");
      String out = Jobs.output(() -> JSEditChecker.main(new String[0]));
      assertTrue(out.contains("on obsshort " + none), out);
      // Only the done obs ends with js_aws_fixed true.
      ResultSet rs = s.executeQuery("select iris_obsshort from voevents where js_aws_fixed");
      assertTrue(rs.next());
      assertEquals(done, rs.getString(1));
      assertTrue(!rs.next());
    }
  }
}
