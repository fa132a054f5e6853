package com.telrevia.heliokb.util.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import com.telrevia.heliokb.HerWeb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs that flag, reassign and delete test events: CleanupUtils, FixKbArchivist,
 * TestEraseHeliosphere.
 */
class ArchivistJobsTest
{
  @AfterEach
  void cleanup() throws Exception
  {
    HerWeb.deleteEvents("ivo://test/Arch_%");
    HerWeb.deleteEvents(TestEraseHeliosphere.TEST_IVORNS_REDO[0]);
    HerWeb.deleteEvents(TestEraseHeliosphere.TEST_IVORNS_REDO[1]);
  }

  static void insert(String values) throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.executeUpdate("insert into voevents_general (kb_archivid, kb_archivist, frm_name, event_testflag, event_type, "
          + "event_starttime, kb_archivdate) values " + values);
    }
  }

  static String rows(String like) throws Exception
  {
    String res = "";
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      ResultSet rs = s.executeQuery("select kb_archivid, kb_archivist, event_testflag from voevents_general "
          + "where kb_archivid like '" + like + "' order by kb_archivid");
      while (rs.next())
        res += rs.getString(1).replaceAll(".*_", "") + ":" + rs.getString(2) + ":" + rs.getBoolean(3) + " ";
    }
    return res;
  }

  @Test
  void cleanupUtilsDeletesTestEventsOfTheTestArchivists() throws Exception
  {
    // Three cases: a test event and a non-test event of the same archivist, and a test event of a
    // different archivist.
    insert("('ivo://test/Arch_a', 'jdoe', 'F', true, 'FL', '2011-01-01', now()), "
        + "('ivo://test/Arch_b', 'jdoe', 'F', false, 'FL', '2011-01-01', now()), "
        + "('ivo://test/Arch_c', 'someone', 'F', true, 'FL', '2011-01-01', now())");
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Every seeded event gets a voevents_fl row and only a gets a reference row, so the delete
      // has detail rows to deal with.
      s.executeUpdate("insert into voevents_fl (event_id, fl_goescls) select event_id, 'C1' from voevents_general "
          + "where kb_archivid like 'ivo://test/Arch_%'");
      s.executeUpdate("insert into voevents_references (event_id, reference_name) select event_id, 'x' "
          + "from voevents_general where kb_archivid = 'ivo://test/Arch_a'");
      Jobs.output(() -> CleanupUtils.main(new String[0]));
      // Only a is gone, the test-flagged event of the archivist the job cleans up.
      assertEquals("b:jdoe:false c:someone:true ", rows("ivo://test/Arch_%"));
      ResultSet rs = s.executeQuery("select count(*) from voevents_fl f join voevents_general g using (event_id) "
          + "where kb_archivid like 'ivo://test/Arch_%'");
      rs.next();
      // The join counts only flare rows whose general row still exists, so 2 means the rows of b
      // and c are kept.
      assertEquals(2, rs.getInt(1));
    }
  }

  @Test
  void cleanupUtilsKeepsOneTypeAndDeletesTheOthersWithTheirDetailRows() throws Exception
  {
    insert("('ivo://test/Arch_a', 'jdoe', 'F', true, 'FL', '2011-01-01', now()), "
        + "('ivo://test/Arch_b', 'jdoe', 'F', true, 'CC', '2011-01-01', now())");
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.executeUpdate("insert into voevents_cc (event_id) select event_id from voevents_general where kb_archivid = 'ivo://test/Arch_b'");
      // Called directly with the type to keep and the archivist, instead of through main.
      Jobs.output(() -> CleanupUtils.deleteAllTestEventsExceptOneType("FL", "jdoe"));
      // The CC event is deleted even though it has a voevents_cc row; the FL event of the same
      // archivist stays.
      assertEquals("a:jdoe:true ", rows("ivo://test/Arch_%"));
    }
  }

  @Test
  void fixKbArchivistReassignsByFrm() throws Exception
  {
    insert("('ivo://test/Arch_a', 'jsmith', 'SWPC', false, 'FL', '2011-01-01', '2011-01-01'), "
        + "('ivo://test/Arch_b', 'jsmith', 'SSW Latest Events', false, 'FL', '2011-01-01', '2011-01-01'), "
        + "('ivo://test/Arch_c', 'jsmith', 'Other FRM', false, 'FL', '2011-01-01', '2011-01-01'), "
        + "('ivo://test/Arch_d', 'jsmith', 'SWPC', false, 'FL', '2009-01-01', '2009-01-01')");
    Jobs.output(() -> FixKbArchivist.main(new String[0]));
    // SWPC and SSW Latest Events each map to their own archivist, and an unknown FRM keeps its
    // archivist. d, a SWPC event with earlier start and archive dates, is also left unchanged.
    assertEquals("a:autosubmission_swpc:false b:doe_jane:false c:jsmith:false d:jsmith:false ",
        rows("ivo://test/Arch_%"));
  }

  @Test
  void testEraseHeliosphereFlagsListedEvents() throws Exception
  {
    String[] iv = TestEraseHeliosphere.TEST_IVORNS_REDO;
    // iv[0] and the Arch_x row share an archivist; only iv[0] is in the job's list.
    insert("('" + iv[0] + "', 'jdoe', 'F', false, 'IC', '2010-01-20', now()), "
        + "('" + iv[1] + "', 'janeroe', 'F', false, 'IC', '2013-03-24', now()), "
        + "('ivo://test/Arch_x', 'jdoe', 'F', false, 'IC', '2013-03-24', now())");
    Jobs.output(() -> TestEraseHeliosphere.main(new String[0]));
    // flagged and deleted for jdoe; flagged but kept for an archivist the clean-up does not cover
    assertEquals("", rows(iv[0]));
    assertEquals("015124:janeroe:true ", rows(iv[1]));
    // Arch_x is neither flagged nor deleted although its archivist matches that of iv[0], so the
    // job acts only on the listed ivorns.
    assertEquals("x:jdoe:false ", rows("ivo://test/Arch_%"));
  }
}
