/*
 * Tests three jobs against one observation's www folder under /irisa and the rows for it in the
 * voevents and params tables. Each test writes the IRIS VOEvent with putVoe and then imports it,
 * or writes an _sdo copy by hand. It then sets SDO columns with SQL, runs the job, and checks the
 * files left in the folder and the stored row. All tests share the hard-coded paths and the
 * eventIds IVORN and 'sdo_old', so each one ends with cleanDb and removes the observation folder
 * in finally.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

/**
 * AddJobidToVOE and TapSdoVOE on an observation's www folder holding its IRIS VOEvent, which they
 * edit and import.
 */
class SdoVoeJobsTest
{
  /**
   * Observation short name: date, time and obsid. It appears in every path, in the IVORN, and as
   * the iris_obsshort value the tests store.
   */
  static final String OBS = "20240105_120000_3620000101";
  static final String WWW = "/irisa/data/level2/2024/01/05/" + OBS + "/www/";
  /**
   * The jobs' SDO copy is this name with ".xml" replaced by "_sdo.xml", and the tests find it the
   * same way.
   */
  static final String VOE = WWW + "VOEvent_IRIS_" + OBS + "_2024-01-05T12:00:00.xml";
  /**
   * Must match the ivorn attribute that putVoe writes, since it becomes the eventId of the
   * imported row that every update and query selects.
   */
  static final String IVORN = "ivo://sot.telrevia.com/VOEvent#VOEvent_IRIS_" + OBS + "_2024-01-05T12:00:00.xml";

  /**
   * Fills the ivorn and URLParent with IVORN and OBS. The Who/Date value 2024-01-05T13:00:00 is
   * the marker the tests use to tell this original from a rewritten copy. The jobs' new Params are
   * expected right after the URLParent line.
   */
  static void putVoe() throws Exception
  {
    TestFiles.put(VOE, """
        <?xml version="1.0" encoding="UTF-8"?>
        <VOEvent xmlns:telrevia="http://www.telrevia.com/helioInformatics/telreviaV11" xmlns:crd="urn:nvo-coords" ivorn="%s" role="utility" version="1.1">
            <Who>
                <Contact><Name>IRIS Team</Name></Contact>
                <PublisherID>ivo://sot.telrevia.com/</PublisherID>
                <Date>2024-01-05T13:00:00</Date>
                <telrevia:Telescope>IRIS</telrevia:Telescope>
                <telrevia:Instrument>IRIS</telrevia:Instrument>
            </Who>
            <What>
                <telrevia:obsId>3620000101</telrevia:obsId>
                <Param name="URLParent" value="http://www.example.org/data/iris/2024/01/05/%s/" />
            </What>
            <WhereWhen>
                <ObservationLocation>
                    <crd:AstroCoords coord_system_id="UTC-HPC-TOPO">
                        <crd:Time><crd:TimeInterval>2024-01-05T12:00:00Z 2024-01-05T13:00:00Z</crd:TimeInterval></crd:Time>
                    </crd:AstroCoords>
                </ObservationLocation>
            </WhereWhen>
        </VOEvent>
        """.formatted(IVORN, OBS));
  }

  /**
   * Params go first because they are found through the voevents eventKey; deleting the voevents
   * rows first would empty the subquery and leave those params behind.
   */
  static void cleanDb(Statement s) throws Exception
  {
    s.execute("delete from params where \"eventKey\" in (select \"eventKey\" from voevents where \"eventId\" in ('" + IVORN + "', 'sdo_old'))");
    s.execute("delete from voevents where \"eventId\" in ('" + IVORN + "', 'sdo_old')");
  }

  @Test
  void addsTheJobidAndCubeParamsToAnSdoCopyAndImportsIt() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      putVoe();
      // Compressed tarball URL under level2_compressed. The cube URL expected below has the same
      // date and observation path under level2, ending in aia/ instead of the file name.
      String comp = "https://www.lmsal.com/solarsoft/irisa/data/level2_compressed/2024/01/05/" + OBS + "/iris_l2_" + OBS + "_SDO.tar.gz";
      // Imports the VOEvent so that a voevents row with eventId IVORN exists for the update below.
      Jobs.output(() -> com.telrevia.test.VOEventToKB.main(new String[] {WWW}));
      s.execute("update voevents set iris_obsshort = '" + OBS + "', sdo_ssw_jobid = 'ssw_service_240106_000123_1', "
          + "martinaia_compurl = '" + comp + "' where \"eventId\" = '" + IVORN + "'");
      // A second row with has_sdo_voe false and an older jobid, for an observation that has no
      // folder here; the run is expected to report skipping it.
      s.execute("insert into voevents (\"eventId\", iris_obsshort, sdo_ssw_jobid, has_sdo_voe, \"receiptTime\") values "
          + "('sdo_old', '20240105_130000_3620000102', 'ssw_service_160101_1', false, now())");

      // a mistaken day count is reported and the default kept
      String out = Jobs.output(() -> AddJobidToVOE.main(new String[] {"eighty"}));
      assertTrue(out.contains("use one integer arg for number of days back"), out);
      assertTrue(out.contains("skipping jobid ssw_service_160101_1"), out);
      // The job writes the copy beside the original, which stays in place.
      String sdo = Files.readString(new File(VOE.replace(".xml", "_sdo.xml")).toPath());
      // Both Params must follow URLParent in this order and with its eight-space indentation,
      // since the text block keeps the indent relative to the VOEvent element.
      assertTrue(sdo.contains("<Param name=\"URLParent\" value=\"http://www.example.org/data/iris/2024/01/05/" + OBS + "/\" />\n"
          + "        <Param name=\"sdo_ssw_jobid\" value=\"ssw_service_240106_000123_1\" />\n"
          + "        <Param name=\"URLParent_SDO_Cubes\" value=\"https://www.lmsal.com/solarsoft/irisa/data/level2/2024/01/05/" + OBS + "/aia/\" />"), sdo);
      // The copy no longer carries the original Date, so the job rewrote it.
      assertFalse(sdo.contains("2024-01-05T13:00:00</Date>"), sdo);
      // Exactly three entries remain in the folder; anything more or less that the job writes
      // there changes this count.
      assertEquals(3, new File(WWW).list().length);

      ResultSet rs = s.executeQuery("select sdo_ssw_jobid, url_sdo_cubes from voevents where \"eventId\" = '" + IVORN + "'");
      rs.next();
      assertEquals("ssw_service_240106_000123_1", rs.getString(1));
      // Only the suffix is checked, so the host part of url_sdo_cubes may change without breaking
      // the test.
      assertTrue(rs.getString(2).endsWith("/level2/2024/01/05/" + OBS + "/aia/"), rs.getString(2));
      cleanDb(s);
    } finally
    {
      // WWW minus its five-character "/www/" tail is the observation folder; removing it also
      // deletes the parent folders it leaves empty.
      TestFiles.remove(WWW.substring(0, WWW.length() - 5));
    }
  }

  @Test
  void rewritesAnSdoVoeThatNamesAnotherJobid() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      putVoe();
      Jobs.output(() -> com.telrevia.test.VOEventToKB.main(new String[] {WWW}));
      File sdo = new File(VOE.replace(".xml", "_sdo.xml"));
      // A stale SDO copy naming jobid ssw_service_240101_000001_1, placed before the obsId
      // element.
      Files.writeString(sdo.toPath(), Files.readString(new File(VOE).toPath())
          .replace("<telrevia:obsId>", "<Param name=\"sdo_ssw_jobid\" value=\"ssw_service_240101_000001_1\" />\n<telrevia:obsId>"));
      // The row now names a newer jobid than the file, which is the mismatch the job must rewrite.
      s.execute("update voevents set iris_obsshort = '" + OBS + "', sdo_ssw_jobid = 'ssw_service_240106_000123_1' where \"eventId\" = '" + IVORN + "'");

      // No argument, so the job uses its default number of days back.
      Jobs.output(() -> AddJobidToVOE.main(new String[0]));
      // the old one is moved aside and a new one names the new jobid
      assertEquals(3, new File(WWW).list().length);
      assertTrue(Files.readString(sdo.toPath()).contains("<Param name=\"sdo_ssw_jobid\" value=\"ssw_service_240106_000123_1\" />"));
      cleanDb(s);
    } finally
    {
      TestFiles.remove(WWW.substring(0, WWW.length() - 5));
    }
  }

  @Test
  void tapsTheSdoVoeOrUnlinksIt() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      putVoe();
      // The SDO copy already names the jobid the row is expected to get; nothing has been imported
      // yet.
      Files.writeString(new File(VOE.replace(".xml", "_sdo.xml")).toPath(), Files.readString(new File(VOE).toPath())
          .replace("<telrevia:obsId>", "<Param name=\"sdo_ssw_jobid\" value=\"ssw_service_240106_000123_1\" />\n<telrevia:obsId>"));

      // an unknown command does nothing
      TapSdoVOE.main(new String[] {"unlnk", OBS});
      // The misspelled "unlnk" leaves both files, the original and the _sdo copy.
      assertEquals(2, new File(WWW).list().length);

      // With only the observation name, the job imports the _sdo copy, so the row takes that
      // copy's jobid while the original file keeps its Date.
      Jobs.output(() -> TapSdoVOE.main(new String[] {OBS}));
      ResultSet rs = s.executeQuery("select sdo_ssw_jobid from voevents where \"eventId\" = '" + IVORN + "'");
      rs.next();
      assertEquals("ssw_service_240106_000123_1", rs.getString(1));
      assertTrue(Files.readString(new File(VOE).toPath()).contains("2024-01-05T13:00:00</Date>"));

      Thread.sleep(1100); // the stored Date has whole seconds: the next import must be newer
      // "unlink" is expected to remove the _sdo copy, rewrite the original's Date and re-import
      // it.
      Jobs.output(() -> TapSdoVOE.main(new String[] {"unlink", OBS}));
      assertEquals(1, new File(WWW).list().length);
      assertFalse(Files.readString(new File(VOE).toPath()).contains("2024-01-05T13:00:00</Date>"));
      // Aggregates return one row even when nothing matches. A count of 1 shows the re-import
      // replaced the row, and the null max shows the jobid was cleared.
      rs = s.executeQuery("select count(*), max(sdo_ssw_jobid) from voevents where \"eventId\" = '" + IVORN + "'");
      rs.next();
      assertEquals(1, rs.getInt(1));
      assertEquals(null, rs.getString(2));
      cleanDb(s);
    } finally
    {
      TestFiles.remove(WWW.substring(0, WWW.length() - 5));
    }
  }
}
