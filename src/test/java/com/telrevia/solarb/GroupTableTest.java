/*
 * Tests the migration of per-event groups, and their name/value params, from the groups and params
 * tables into the wide groups_new table. The migration is driven by a group config CSV that
 * GroupTable reads through populateConfigInfo. Each migration test inserts its own voevents,
 * groups and params rows, runs migrateAllNonIRISGroups, reads groups_new back, and deletes the
 * rows it made in finally. The static CONFIG_FILE is set before populateConfigInfo is called. A
 * third test runs main in a child JVM and checks that it exits with status 1.
 */
package com.telrevia.solarb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.DBInst;
import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

class GroupTableTest
{
  @Test
  void migratesGroupsOfNonIrisEventsIntoGroupsNew() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Three events: an SOT event with two groups, an IRIS event that the migration must skip,
      // and an EIS event.
      s.executeUpdate("insert into voevents (\"eventKey\", \"eventId\", role, instrument, \"startTime\", \"stopTime\") values "
          + "(5200001, 'ivo://test/sot_1', 'utility', 'SOT', '2015-03-01 10:00:00', '2015-03-01 11:00:00'),"
          + "(5200002, 'ivo://test/iris_2', 'utility', 'IRIS', '2015-03-01 10:00:00', '2015-03-01 11:00:00'),"
          + "(5200003, 'ivo://test/eis_3', 'utility', 'EIS', '2015-03-02 10:00:00', '2015-03-02 11:00:00')");
      // Group 950002 gets no params; only 950001, the group that has params, is expected in
      // groups_new for event 5200001.
      s.executeUpdate("insert into groups (\"groupId\", \"eventKey\", \"groupName\") values (950001, 5200001, 'FG_CaII'),"
          + " (950002, 5200001, 'SS_Intervals'), (950003, 5200002, 'SJI_1400'), (950004, 5200003, 'EIS_window')");
      // Param names come in mixed case (xcen, YCEN) and include DQREJECT and a TWAVE1 of 'x'. The
      // checks below need xcen, wavelnth and naxis1 stored as numbers. For event 5200003, the NaN
      // wavelength must be left null while EXPTIME 60 is kept.
      s.executeUpdate("insert into params (\"eventKey\", \"groupId\", \"paramName\", \"paramValue\") values "
          + "(5200001, 950001, 'xcen', '120.5'), (5200001, 950001, 'YCEN', '-30'), (5200001, 950001, 'WAVELNTH', '3968'),"
          + "(5200001, 950001, 'NAXIS1', '2048'), (5200001, 950001, 'DQREJECT', '1'), (5200001, 950001, 'TWAVE1', 'x'),"
          + "(5200003, 950004, 'WAVELNTH', 'NaN'), (5200003, 950004, 'EXPTIME', '60'), (5200003, 950004, 'SLIT', '2')");
      try
      {
        GroupTable grouper = new GroupTable();
        // Set before populateConfigInfo reads the config; it is a static field, so it stays set
        // for later tests in the same JVM.
        GroupTable.CONFIG_FILE = "src/main/resources/ConfigFiles/GroupConfig.csv";
        grouper.populateConfigInfo(new ArrayList<String>());
        // Output is captured while the assertion on the returned count runs inside the lambda, so
        // the printed lines can be checked afterwards.
        String out = Jobs.output(() -> assertEquals(2, grouper.migrateAllNonIRISGroups()));
        assertTrue(out.contains("migrating eKey 5200001 and group ids [950001]"), out);
        ResultSet rs = s.executeQuery("select * from groups_new where event_key = 5200001");
        assertTrue(rs.next());
        assertEquals("FG_CaII", rs.getString("group_name"));
        assertEquals("SOT", rs.getString("instrument"));
        assertEquals("2015-03-01 10:00:00", rs.getString("start_time"));
        // The text param '120.5' is stored as a number in the xcen column.
        assertEquals(120.5, rs.getDouble("xcen"));
        assertEquals(3968, rs.getDouble("wavelnth"));
        assertEquals(2048, rs.getInt("naxis1"));
        // No param feeds fovx, so reading it must report SQL null through wasNull.
        rs.getDouble("fovx");
        assertTrue(rs.wasNull());
        // There is only one row for event 5200001, so group 950002 produced none.
        assertFalse(rs.next());
        // a NaN wavelength is left null, an unknown param is skipped
        rs = s.executeQuery("select wavelnth, exptime from groups_new where event_key = 5200003");
        assertTrue(rs.next());
        rs.getDouble(1);
        assertTrue(rs.wasNull());
        assertEquals(60, rs.getDouble(2));
        // The IRIS event must gain no rows.
        rs = s.executeQuery("select count(*) from groups_new where event_key = 5200002");
        rs.next();
        assertEquals(0, rs.getInt(1));
      } finally
      {
        s.executeUpdate("delete from voevents where \"eventKey\" between 5200001 and 5200003");
        s.executeUpdate("delete from groups where \"groupId\" between 950001 and 950004");
        s.executeUpdate("delete from params where \"groupId\" between 950001 and 950004");
        s.executeUpdate("delete from groups_new where event_key between 5200001 and 5200003");
      }
    }
  }

  @Test
  void migratesAColumnTypedFloat() throws Exception
  {
    File config = File.createTempFile("groupconfig", ".csv");
    // Three placeholder lines come before the header row; xcen maps from the param XCEN with type
    // float, and the test checks that it is written as a number.
    Files.writeString(config.toPath(), "h\nh\nh\nDESTNAME,PARAMNAME,GENERALNAME,TYPESHORT\ninstrument,,instrument,text\nxcen,XCEN,,float\n");
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.executeUpdate("insert into voevents (\"eventKey\", \"eventId\", role, instrument) values (5200004, 'ivo://test/sot_4', 'utility', 'SOT')");
      s.executeUpdate("insert into groups (\"groupId\", \"eventKey\", \"groupName\") values (950005, 5200004, 'FG_CaII')");
      s.executeUpdate("insert into params (\"eventKey\", \"groupId\", \"paramName\", \"paramValue\") values (5200004, 950005, 'XCEN', '120.5')");
      try
      {
        GroupTable grouper = new GroupTable();
        GroupTable.CONFIG_FILE = config.getPath();
        grouper.populateConfigInfo(new ArrayList<String>());
        // The output is used only as the failure message if no row was written.
        String out = Jobs.output(() -> grouper.migrateAllNonIRISGroups());
        ResultSet rs = s.executeQuery("select xcen from groups_new where event_key = 5200004");
        assertTrue(rs.next(), out);
        assertEquals(120.5, rs.getDouble(1));
      } finally
      {
        s.executeUpdate("delete from voevents where \"eventKey\" = 5200004");
        s.executeUpdate("delete from groups where \"groupId\" = 950005");
        s.executeUpdate("delete from params where \"groupId\" = 950005");
        s.executeUpdate("delete from groups_new where event_key = 5200004");
        // Rows in error_event_migrate_keys for this event are cleared as well.
        s.executeUpdate("delete from error_event_migrate_keys where event_key = 5200004");
        config.delete();
      }
    }
  }

  @Test
  void mainStopsOnUnknownHost() throws Exception
  {
    // Runs main in a separate JVM so that its exit status can be checked.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-D" + DBInst.DB_URL_PROPERTY + "=" + DBInst.dbURL(null), "-cp", System.getProperty("java.class.path"),
        "com.telrevia.solarb.GroupTable").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    // Exit status 1 and the two printed lines show that main stopped on a host it is not set up
    // for.
    assertEquals(1, p.waitFor());
    assertTrue(out.contains("Disabled until DB reconfig done reminder\nnot set up to find group config on this machine"), out);
  }
}
