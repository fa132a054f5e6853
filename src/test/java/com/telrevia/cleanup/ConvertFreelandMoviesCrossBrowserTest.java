/*
 * Runs ConvertFreelandMoviesCrossBrowser over the jobid folders under SRCDIR and checks the batch
 * it writes to BIGSCRIPTFILE. The batch is expected to hold one block per in-range jobid whose www
 * folder exists, with an ffmpeg_video2h264 call for each plain mp4 in it.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class ConvertFreelandMoviesCrossBrowserTest
{
  @Test
  void writesH264ConversionBatch() throws Exception
  {
    String www = "/ariel/triton2/ssw/ssw_client/data/ssw_service_251201_101010_1/www/";
    try (Made m = new Made())
    {
      m.later(ConvertFreelandMoviesCrossBrowser.BIGSCRIPTFILE);
      m.dir("/sanhome/hcruser");
      m.dir(ConvertFreelandMoviesCrossBrowser.SRCDIR + "ssw_service_251201_101010_1");
      // out of the jobid range, and a job whose www is gone
      m.dir(ConvertFreelandMoviesCrossBrowser.SRCDIR + "ssw_service_251101_101010_9");
      m.dir(ConvertFreelandMoviesCrossBrowser.SRCDIR + "ssw_service_251202_101010_2");
      m.file(www + "ssw_cutout_171.mp4", "");
      // An mp4 already ending in _h264_ and a gif sit beside the source movie; only
      // ssw_cutout_171.mp4 is expected in the batch.
      m.file(www + "ssw_cutout_171_h264_.mp4", "");
      m.file(www + "ssw_cutout_171.gif", "");
      String out = Jobs.output(() -> ConvertFreelandMoviesCrossBrowser.main(new String[0]));
      // Three folders are found and the jobid range keeps two of them. Of those two, the _2 job
      // has no www folder and is only reported.
      assertTrue(out.contains("got 3 total jobids\ngot 2 to do\n"), out);
      assertTrue(out.contains("path gone already: /ariel/triton2/ssw/ssw_client/data/ssw_service_251202_101010_2/www/"), out);
      assertEquals("print, ('running this jobid ' + 'ssw_service_251201_101010_1')\n"
          + "h264=ffmpeg_video2h264('" + www + "ssw_cutout_171.mp4', /in_situ,/replace )\n\nend\n",
          Files.readString(new File(ConvertFreelandMoviesCrossBrowser.BIGSCRIPTFILE).toPath()));
    }
  }
}
