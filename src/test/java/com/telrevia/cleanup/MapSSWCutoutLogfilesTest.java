/*
 * Checks MapSSWCutoutLogfiles: it keeps the well-formed lines of MAPFILE and scans recent doq logs
 * under ROOT_LOGPARENT for "Processing JobID >> ... <<" lines. For each match it adds a "jobid ---
 * logpath" line.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class MapSSWCutoutLogfilesTest
{
  @Test
  void addsJobidsOfRecentLogsToMap() throws Exception
  {
    String logs = MapSSWCutoutLogfiles.ROOT_LOGPARENT;
    try (Made m = new Made())
    {
      // the malformed saved line is dropped
      m.file(MapSSWCutoutLogfiles.MAPFILE, "ssw_service_250101_1 --- /archive/ssw/site/logs/doq/a/old.log\nbroken line\n");
      // One log with two JobID lines yields two map lines, both pointing at that log.
      m.file(logs + "doq1/go_ssw_service_doq.log_alta_251216",
          "start\nProcessing JobID >> ssw_service_251216_101010_7 <<\nProcessing JobID >> ssw_service_251216_111111_8 <<\n");
      // eds logs and logs older than three days are not scanned
      m.file(logs + "doq1_eds/go.log", "Processing JobID >> ssw_service_251216_1_eds <<\n");
      File old = m.file(logs + "doq1/old.log", "Processing JobID >> ssw_service_240101_1 <<\n");
      // Five days back places this log outside the scanned window.
      old.setLastModified(System.currentTimeMillis() - 5L * 24 * 3600 * 1000);
      Jobs.output(() -> MapSSWCutoutLogfiles.main(new String[0]));
      String log = logs + "doq1/go_ssw_service_doq.log_alta_251216";
      // The kept saved line comes first, and the new lines follow in the order they appear in the
      // log.
      assertEquals("ssw_service_250101_1 --- /archive/ssw/site/logs/doq/a/old.log\n"
          + "ssw_service_251216_101010_7 --- " + log + "\nssw_service_251216_111111_8 --- " + log + "\n",
          Files.readString(new File(MapSSWCutoutLogfiles.MAPFILE).toPath()));
    }
  }
}
