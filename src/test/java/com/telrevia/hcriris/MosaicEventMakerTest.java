/*
 * Checks that MosaicEventMaker turns the newest mosaic's FITS headers and a plan-tool reply into
 * one new voevents row, while passing over an already catalogued mosaic whose folder is not on
 * disk. The test writes one FITS file per group image name under one day's folder. It registers a
 * "**"-joined reply on a LocalWeb for the plan-tool path and inserts the older mosaic row. It then
 * runs the job through the web, checks the printed lines and the stored row, and removes the day
 * folder and the XML file in finally.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.fitsutil.FitsFiles;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class MosaicEventMakerTest
{
  /**
   * Day folder under the job's own HOMEDIR, so the job finds the files; its fits subfolder gets
   * the images and the whole folder is removed at the end.
   */
  static final String DIR = MosaicEventMaker.HOMEDIR + "20251008/";

  @Test
  void makesTheNewestMosaicsEventFromItsFitsAndObsmeta() throws Exception
  {
    // Resources close in reverse order: statement, connection, then the web.
    try (LocalWeb web = new LocalWeb("www.solarlab.example"); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Every group image gets the same DATE_OBS and DATE_END, so the event id checked below
      // carries 20251008_090000-20251008_210000 whichever file is read; the three third-axis
      // keywords give reference value, step and length.
      for (String img : MosaicEventMaker.GROUP_IMG_NAMES)
        FitsFiles.write(new File(DIR + "fits/IRISMosaic_20251008_" + img + ".fits"), new String[][] {
            {"DATE_OBS", "2025-10-08 09:00:00"}, {"DATE_END", "2025-10-08 21:00:00"},
            {"CRVAL3", "2796.35"}, {"CDELT3", "0.05"}, {"NAXIS3", "9"}}, new String[0], false);
      // the fields read: 1 goal, 11 and 12 the x range, 22 the step cadence, 24 the raster length
      String[] meta = new String[25];
      // Every field not set below stays "0"; the 25 fields joined give 24 "**" separators.
      java.util.Arrays.fill(meta, "0");
      meta[1] = "Full disk mosaic of MgII";
      meta[11] = "-100";
      meta[12] = "20";
      meta[22] = "30";
      meta[24] = "120";
      // The reply is one line of fields joined by "**", ending in a newline.
      web.put("www.solarlab.example", "/iris_science/irissciapp/irisplantoolserver", String.join("**", meta) + "\n");
      // the mosaic before it is catalogued already, newer than its files (none here): skipped
      s.execute("insert into voevents (\"eventId\", purpose, loc, date) values ('mosaic_old', 'Full Disk Mosaic', '"
          + MosaicEventMaker.URL_BASE + "20251001/fits/', now())");

      String out = web.runJob("com.telrevia.hcriris.MosaicEventMaker");
      assertTrue(out.contains("total of " + MosaicEventMaker.DIRNAMES.length + " expected mosaics"), out);
      // mosaic_old's loc is URL_BASE plus 20251001/fits/, and the job reports it under HOMEDIR
      // because no such folder was made.
      assertTrue(out.contains("path DNE?: " + MosaicEventMaker.HOMEDIR + "20251001/fits/"), out);
      // Excluding mosaic_old leaves only the row the job inserted.
      ResultSet rs = s.executeQuery("select \"eventId\", goal, \"startTime\", \"obsId\" from voevents where purpose = 'Full Disk Mosaic' and \"eventId\" <> 'mosaic_old'");
      assertTrue(rs.next(), out);
      // The id holds the start and end from the FITS header, joined by a dash.
      assertEquals("ivo://sot.solarlab.example/VOEvent#VOEvent_IRIS_FDM_20251008_090000-20251008_210000_OBS3481608162", rs.getString(1));
      assertEquals("Full disk mosaic of MgII", rs.getString(2));
      // Deletes both mosaic rows, including the one the test inserted.
      s.execute("delete from voevents where purpose = 'Full Disk Mosaic'");
    } finally
    {
      TestFiles.remove(DIR);
      // Removes any XML left at this fixed path so later runs start without it.
      new File("/tmp/MosaicVOE.xml").delete();
    }
  }
}
