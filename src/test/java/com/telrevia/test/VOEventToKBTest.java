/*
 * Runs VOEventToKB.main on copies of a plan and an observation VOEvent XML from the test
 * resources, and checks the database rows it creates. The observation is expected to be matched to
 * the plan, to copy fields from it, and to cite it. Other tests vary the input by editing the XML
 * text as it is copied into a temporary folder. Every test removes the rows for the three fixed
 * event ids, the contact row and the temporary folder through clean, so PLAN and OBS must match
 * the ids in the resource files.
 */
package com.telrevia.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import fetching.TableFiles;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class VOEventToKBTest
{
  /**
   * The queries look rows up by these ids, so they must equal the ids inside plan_sot.xml and
   * obs_sot.xml.
   */
  static final String PLAN = "ivo://sot.telrevia.com/VOEvent#VOEvent_PlanS2015-03-01T10:00:00.000";
  static final String OBS = "ivo://sot.telrevia.com/VOEvent#VOEvent_ObsS2015-03-01T10:05:12.000";
  /**
   * The id the followup test produces by changing the observation time in the XML.
   */
  static final String LATER = OBS.replace("10:05:12", "10:30:00");
  /**
   * SQL list of the three ids, which clean uses for every table.
   */
  static final String IDS = "('" + PLAN + "', '" + OBS + "', '" + LATER + "')";

  /**
   * Returns the first column of the first row of a one-value query; the query must return at least
   * one row.
   */
  static int count(Statement s, String q) throws Exception
  {
    ResultSet rs = s.executeQuery(q);
    rs.next();
    return rs.getInt(1);
  }

  @Test
  void ingestsPlanAndMatchingObservation() throws Exception
  {
    Path dir = Files.createTempDirectory("voe");
    File plan = dir.resolve("plan_sot.xml").toFile();
    File obsDir = dir.resolve("obs").toFile();
    obsDir.mkdir();
    Files.copy(new File("src/test/resources/voevents/plan_sot.xml").toPath(), plan.toPath());
    Files.copy(new File("src/test/resources/voevents/obs_sot.xml").toPath(), new File(obsDir, "obs_sot.xml").toPath());
    // A file whose name starts with ._ and holds plan content is placed in the folder; the output
    // must never name it.
    Files.copy(plan.toPath(), new File(obsDir, "._obs_sot.xml").toPath());
    // An empty XML file in the folder must not stop the other files from being ingested.
    Files.writeString(new File(obsDir, "empty.xml").toPath(), "");
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      try
      {
        // The plan file and the observation folder are passed in that order.
        String out = Jobs.output(() -> VOEventToKB.main(new String[] {plan.getPath(), obsDir.getPath()}));
        assertTrue(out.contains("***finished ingest of file with IVORN " + OBS), out);
        assertTrue(!out.contains("._obs_sot.xml"));
        ResultSet rs = s.executeQuery("select * from voevents where \"eventId\" = '" + OBS + "'");
        assertTrue(rs.next());
        int key = rs.getInt("eventKey");
        assertEquals(1000, rs.getInt("eventType"));
        assertEquals("SOT", rs.getString("instrument"));
        assertEquals("2015-03-01 10:05:12", rs.getString("startTime"));
        // fields copied from the matched plan
        assertEquals("AR flare watch", rs.getString("obsTitle"));
        assertEquals("178", rs.getString("jopId"));
        assertEquals(30, rs.getDouble("minCadence"));
        assertEquals(240, rs.getInt("maxImages"));
        // A tolerance is needed because bboxLlX is read as a floating value.
        assertEquals(-356.8, rs.getDouble("bboxLlX"), 1e-4);
        assertEquals("https://sot.example/data/2015/03/01/FG20150301_100512", rs.getString("parentUrl"));
        rs = s.executeQuery("select \"citedVOEventId\" from citations where \"citingVOEventId\" = '" + OBS + "'");
        assertTrue(rs.next());
        assertEquals(PLAN, rs.getString(1));
        // The observation file is expected to give two groups and nine params; the second run
        // below must leave the nine unchanged.
        assertEquals(2, count(s, "select count(*) from groups where \"eventKey\" = " + key));
        assertEquals(9, count(s, "select count(*) from params where \"eventKey\" = " + key));
        assertEquals(1, count(s, "select count(*) from voevents_xml where \"eventId\" = '" + OBS + "'"));
        // The plan and the observation each exist exactly once.
        assertEquals(2, count(s, "select count(*) from voevents where \"eventId\" in ('" + PLAN + "', '" + OBS + "')"));

        // the same file again is not newer than what HCR holds: nothing changes
        out = Jobs.output(() -> VOEventToKB.main(new String[] {new File(obsDir, "obs_sot.xml").getPath()}));
        // The same file carries the same timestamp as the stored event, which counts as not newer.
        assertTrue(out.contains("Event ID collision! id=" + OBS + ", file timestamp=2015-03-02T01:00:00 is NOT newer"), out);
        assertEquals(9, count(s, "select count(*) from params where \"eventKey\" = " + key));
      } finally
      {
        clean(s, dir.toFile());
      }
    }
  }

  static void clean(Statement s, File dir) throws Exception
  {
    // Child tables are cleared first, through a subquery on voevents, so the voevents rows must
    // still exist when these deletes run.
    for (String t : new String[] {"groups", "params", "refs", "citations", "descriptions"})
      s.executeUpdate("delete from " + t + " where \"eventKey\" in (select \"eventKey\" from voevents where \"eventId\" in " + IDS + ")");
    s.executeUpdate("delete from voevents_xml where \"eventId\" in " + IDS);
    s.executeUpdate("delete from voevents where \"eventId\" in " + IDS);
    // Clears the contact row by the name used in the test XML.
    s.executeUpdate("delete from contacts where \"contactName\" = 'Sam Planner'");
    TableFiles.delete(dir);
  }

  @Test
  void newEventTakesNoRatingsFromTheEventItReplacedBefore() throws Exception
  {
    File dir = Files.createTempDirectory("voe").toFile();
    File plan = new File(dir, "plan_sot.xml"), obs = new File(dir, "obs_sot.xml");
    Files.copy(new File("src/test/resources/voevents/plan_sot.xml").toPath(), plan.toPath());
    Files.copy(new File("src/test/resources/voevents/obs_sot.xml").toPath(), obs.toPath());
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // an older, rated and viewed copy of the plan, which the plan file replaces
      s.executeUpdate("insert into voevents (\"eventId\", date, instrument, ranking, \"numRatings\", \"viewCount\") values ('" + PLAN + "', '2015-02-01', 'SOT', 4.5, 3, 7)");
      try
      {
        Jobs.output(() -> VOEventToKB.main(new String[] {plan.getPath(), obs.getPath()}));
        ResultSet rs = s.executeQuery("select \"numRatings\", \"viewCount\" from voevents where \"eventId\" = '" + PLAN + "'");
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertEquals(7, rs.getInt(2));
        rs = s.executeQuery("select \"numRatings\", \"viewCount\" from voevents where \"eventId\" = '" + OBS + "'");
        assertTrue(rs.next());
        assertEquals(0, rs.getInt(1));
        assertEquals(0, rs.getInt(2));
      } finally
      {
        clean(s, dir);
      }
    }
  }

  @Test
  void observationWithoutInstrumentIsIngestedAsSot() throws Exception
  {
    File dir = Files.createTempDirectory("voe").toFile();
    File plan = new File(dir, "plan_sot.xml"), obs = new File(dir, "obs_sot.xml");
    Files.copy(new File("src/test/resources/voevents/plan_sot.xml").toPath(), plan.toPath());
    // The Instrument element is removed from the observation text; the row is still expected to
    // read SOT and to take the plan's title.
    Files.writeString(obs.toPath(), Files.readString(new File("src/test/resources/voevents/obs_sot.xml").toPath())
        .replace("<telrevia:Instrument>SOT/FG</telrevia:Instrument>", ""));
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      try
      {
        Jobs.output(() -> VOEventToKB.main(new String[] {plan.getPath(), obs.getPath()}));
        ResultSet rs = s.executeQuery("select instrument, \"obsTitle\" from voevents where \"eventId\" = '" + OBS + "'");
        assertTrue(rs.next());
        assertEquals("SOT", rs.getString(1));
        assertEquals("AR flare watch", rs.getString(2));
      } finally
      {
        clean(s, dir);
      }
    }
  }

  @Test
  void escapedTextCommaCornersAndAnUntypedCitationAreRead() throws Exception
  {
    File dir = Files.createTempDirectory("voe").toFile();
    File plan = new File(dir, "plan_sot.xml"), obs = new File(dir, "obs_sot.xml");
    // The plan's purpose gets an XML entity, and the stored text must be unescaped to a plain
    // ampersand.
    Files.writeString(plan.toPath(), Files.readString(new File("src/test/resources/voevents/plan_sot.xml").toPath())
        .replace("AR 12297 flares", "AR 12297 &amp; 12298 flares"));
    // The bounding box corners are joined by a comma instead of a space, and a Citations block
    // whose Reference has no type is added after What; the second corner value must still be read.
    Files.writeString(obs.toPath(), Files.readString(new File("src/test/resources/voevents/obs_sot.xml").toPath())
        .replace("-356.8 -226.0", "-356.8,-226.0")
        .replace("</What>", "</What>\n  <Citations><Reference uri=\"https://sot.example/notes\" name=\"notes\"/></Citations>"));
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      try
      {
        Jobs.output(() -> VOEventToKB.main(new String[] {plan.getPath(), obs.getPath()}));
        ResultSet rs = s.executeQuery("select purpose, \"bboxLlY\" from voevents where \"eventId\" = '" + OBS + "'");
        assertTrue(rs.next());
        assertEquals("AR 12297 & 12298 flares", rs.getString(1));
        assertEquals(-226.0, rs.getDouble(2), 1e-4);
      } finally
      {
        clean(s, dir);
      }
    }
  }

  @Test
  void followupObservationCitesTheEarlierObservation() throws Exception
  {
    File dir = Files.createTempDirectory("voe").toFile();
    File plan = new File(dir, "plan_sot.xml"), obs = new File(dir, "obs_sot.xml"), later = new File(dir, "later_sot.xml");
    Files.copy(new File("src/test/resources/voevents/plan_sot.xml").toPath(), plan.toPath());
    Files.copy(new File("src/test/resources/voevents/obs_sot.xml").toPath(), obs.toPath());
    // The later observation differs only in its time, which changes its id to LATER.
    Files.writeString(later.toPath(), Files.readString(obs.toPath()).replace("10:05:12", "10:30:00"));
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      try
      {
        Jobs.output(() -> VOEventToKB.main(new String[] {plan.getPath(), obs.getPath()}));
        // With -followup, the later observation is expected to cite OBS.
        Jobs.output(() -> VOEventToKB.main(new String[] {"-followup", later.getPath()}));
        ResultSet rs = s.executeQuery("select \"citedVOEventId\" from citations where \"citingVOEventId\" = '" + LATER + "'");
        assertTrue(rs.next());
        assertEquals(OBS, rs.getString(1));
      } finally
      {
        clean(s, dir);
      }
    }
  }
}
