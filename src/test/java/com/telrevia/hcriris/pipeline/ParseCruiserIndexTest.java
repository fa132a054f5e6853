/*
 * Runs the index-parsing job with its web requests answered by a LocalWeb that serves pages for
 * three hosts, plus a local list file. It then checks which voevent rows got an archive folder
 * link, an ALMA tar link or a viewer JSON link. It also checks that a parameter row was stored.
 * Rows are matched by IRIS obs id or, for the SOT row, by start time.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class ParseCruiserIndexTest
{
  @Test
  void linksBBSOSalsaAndCruiserData() throws Exception
  {
    String iris = "20170422_153050_3620108076";
    // LocalWeb serves the pages put below for the three named hosts, and runJob runs the job
    // against them.
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement();
        LocalWeb web = new LocalWeb("www.bbso.njit.edu", "sdc.uio.no", "cruiser.telrevia.com"))
    {
      s.executeUpdate("delete from voevents");
      s.executeUpdate("delete from groupless_params");
      // Ordered by start time later, these rows come back as SOT 2015, IRIS 2017, then IRIS 2021.
      s.executeUpdate("insert into voevents (\"eventId\", iris_obsshort, instrument, role, \"startTime\") values "
          + "('ivo://sot.telrevia.com/VOEvent#VOEvent_IRIS_20210924_170000_3620108077_2021-09-24T17:00:00.xml', '20210924_170000_3620108077', 'IRIS', 'utility', '2021-09-24 17:00:00'),"
          + "('ivo://sot.telrevia.com/VOEvent#VOEvent_IRIS_" + iris + "_x.xml', '" + iris + "', 'IRIS', 'utility', '2017-04-22 15:30:50'),"
          + "('ivo://sot.telrevia.com/VOEvent#VOEvent_SOT_1.xml', null, 'SOT', 'utility', '2015-01-01 12:00:10')");
      String hcrLink = "https://www.telrevia.com/hek/hcr?cmd=view-event&event-id=ivo%3A%2F%2Fsot.telrevia.com%2FVOEvent%23VOEvent";
      // The archive folder line comes just before the event link for the 2021 obs, and that folder
      // ends up in the 2021 row's archive column.
      web.put("www.bbso.njit.edu", "/~nstuser/NST_catalog/2021/gst_iris_09-2021.log",
          "http://www.bbso.njit.edu/pub/archive/2021/09/24/\n" + hcrLink + "_IRIS_20210924_170000_3620108077_2021-09-24T17%3A00%3A00.xml\n");
      // a link the parser cannot cut is reported and passed over
      t.file("/Users/hcruser/workspace/HCRDB/CoordGroundBasedLists/gst_iris.txt",
          "http://www.bbso.njit.edu/pub/archive/2016/\n" + hcrLink.replace("%23VOEvent", "%23Other") + "\n");
      // The tar link comes before the event link that names the 2017 obs, and it ends up in that
      // row's ALMA column.
      web.put("sdc.uio.no", "/salsa/index.html", "<a href=\"http://sdc.uio.no/salsa/downloads/alma_2017_a.tar\">a</a>\n"
          + "<a href=\"https://www.telrevia.com/hek/hcr?event-id=VOEvent_IRIS_" + iris + "_2017\">IRIS</a>\n");
      // The relative path ../data/... becomes data/... under observatory/hinode in the viewer
      // link. The SOT row starts 10 s after the time in the path and is still linked.
      web.put("cruiser.telrevia.com", "/observatory/hinode/metadata/cindex_hinode.json",
          "{\"observations\":[{\"filePath\":\"../data/cruiser_sot_obs_20150101_120000/cruiser.json\"}]}");
      web.put("cruiser.telrevia.com", "/observatory/iris_195_frames/metadata/cindex_iris_195_frames.json",
          "{\"observations\":[{\"filePath\":\"../data/" + iris + "/cruiser.json\"}]}");
      // The job's printed output is kept, both to check the progress line and as the failure
      // message for the archive link.
      String out = web.runJob(ParseCruiserIndex.class.getName());
      ResultSet rs = s.executeQuery("select iris_obsshort, instrument, coordinated_url_bbso, coordinated_url_alma, cruiser_json"
          + " from voevents order by \"startTime\"");
      // The first row is the SOT observation from 2015, the earliest start.
      rs.next();
      assertEquals("https://cruiser.telrevia.com/?data=observatory/hinode/data/cruiser_sot_obs_20150101_120000/cruiser.json", rs.getString(5));
      rs.next();
      assertEquals("http://sdc.uio.no/salsa/downloads/alma_2017_a.tar", rs.getString(4));
      assertEquals("https://cruiser.telrevia.com/?data=observatory/iris_195_frames/data/" + iris + "/cruiser.json", rs.getString(5));
      rs.next();
      assertEquals("http://www.bbso.njit.edu/pub/archive/2021/09/24/", rs.getString(3), out);
      // SALSA_URL_1 is the first name in the parameter table after the run.
      rs = s.executeQuery("select name, value from groupless_params");
      rs.next();
      assertEquals("SALSA_URL_1", rs.getString(1));
      assertTrue(out.contains("done with cindex_iris_195_frames.json"), out);
    }
  }
}
