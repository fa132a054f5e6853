/*
 * Runs CleanPointingImages on yesterday's pointing image directory. It expects the image still
 * named by a prediction's pointing_171 URL to be kept, the image no longer named to be deleted,
 * and a file not named like a pointing image to be left alone. The voevents row and the directory
 * are removed in finally, on a new connection, because the first one is closed by then.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class CleanPointingImagesTest
{
  @Test
  void deletesPointingImagesNoPredictionLinks() throws Exception
  {
    SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd/");
    day.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Yesterday in UTC, the same day string the pointing URL below uses, so the job can match the
    // file names against the links.
    String dir = MakePointingImages.IMG_BASEPATH_USERNET + day.format(new Date(System.currentTimeMillis() - 86400000L));
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      File live = TestFiles.put(dir + "IRIS_pointing_at_live_171.png", "png");
      File old = TestFiles.put(dir + "IRIS_pointing_at_superseded_171.png", "png");
      File other = TestFiles.put(dir + "notes.txt", "not a pointing image");
      s.execute("insert into voevents (\"eventId\", instrument, role, \"startTime\", pointing_171) values ('cpi_plan', 'IRIS', 'prediction', now(), "
          + "'https://iris.solarlab.example/health-safety/timeline/pointings/" + day.format(new Date(System.currentTimeMillis() - 86400000L)) + "IRIS_pointing_at_live_171.png')");

      String out = Jobs.output(() -> CleanPointingImages.main(new String[0]));
      assertTrue(out.contains("kept 1 for " + dir), out);
      assertTrue(live.exists());
      assertFalse(old.exists());
      assertTrue(other.exists());
    } finally
    {
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        s.execute("delete from voevents where \"eventId\" = 'cpi_plan'");
      }
      TestFiles.remove(dir);
    }
  }
}
