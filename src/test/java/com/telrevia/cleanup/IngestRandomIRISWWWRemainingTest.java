/*
 * Checks IngestRandomIRISWWWRemaining: it reads jobids from a to-ingest listing and looks up each
 * request URL in GenUtil.REQUEST_DIRS. It then writes a tcsh script that runs coverage_ingest.jar
 * on each www folder whose request asked for HCR.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.GenUtil;
import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class IngestRandomIRISWWWRemainingTest
{
  @Test
  void scriptsIngestOfRequestedMovies() throws Exception
  {
    try (Made m = new Made())
    {
      m.later(IngestRandomIRISWWWRemaining.IMPORTSCRIPT);
      m.dir("/sanhome/jdoe");
      m.file("/Users/jdoe/workspace/IRIS_RPTSVNDoc/WWWToIngestTemp.txt",
          "/ariel/triton2/ssw/ssw_client/data/ssw_service_250601_101010_1/www/index.html\n"
              + "ssw_service_250601_101010_2\nssw_service_250601_101010_3/www\nnothing here\n");
      // Request files may sit in any of the REQUEST_DIRS; this one is in the first and the next in
      // the second.
      m.file(GenUtil.REQUEST_DIRS[0] + "ssw_service_250601_101010_1", "https://host.example/ssw?WAVES=171&HCR=1\n");
      // this request asked for no HCR entry; the third has no request at all
      m.file(GenUtil.REQUEST_DIRS[1] + "ssw_service_250601_101010_2", "https://host.example/ssw?WAVES=171&HCR=0\n");
      String out = Jobs.output(() -> IngestRandomIRISWWWRemaining.main(new String[0]));
      // The skip is the only printed line; the job with no request file drops out without a
      // message.
      assertEquals("skipping ingest of ssw_service_250601_101010_2 as not asked for\n", out);
      assertEquals("#!/bin/tcsh\njava -jar /sanhome/jdoe/coverage_ingest.jar /ariel/triton2/ssw/ssw_client/data/ssw_service_250601_101010_1/www/\n",
          Files.readString(new File(IngestRandomIRISWWWRemaining.IMPORTSCRIPT).toPath()));
      // The request folder is expected to remain a directory after the run.
      assertTrue(new File(GenUtil.REQUEST_DIRS[0]).isDirectory());
    }
  }
}
