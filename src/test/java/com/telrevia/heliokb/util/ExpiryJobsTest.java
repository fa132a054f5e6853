package com.telrevia.heliokb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import com.telrevia.heliokb.HerWeb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ExpiresDeactivate and BumpRevisionExpires: only active events with an expiry in the past are touched. */
class ExpiryJobsTest
{
  @BeforeEach
  void rows() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Every row starts at revision 1, so any bump shows up as 2 in state().
      s.executeUpdate("insert into voevents_general (kb_archivid, active, revision, event_expires) values "
          + "('ivo://test/Expiry_old', true, 1, '2020-01-01'), ('ivo://test/Expiry_future', true, 1, '2999-01-01'), "
          + "('ivo://test/Expiry_none', true, 1, null), ('ivo://test/Expiry_inactive', false, 1, '2020-01-01')");
    }
  }

  @AfterEach
  void cleanup() throws Exception
  {
    HerWeb.deleteEvents("ivo://test/Expiry_%");
  }

  static String state() throws Exception
  {
    String res = "";
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      ResultSet rs = s.executeQuery("select kb_archivid, active, revision from voevents_general "
          + "where kb_archivid like 'ivo://test/Expiry_%' order by kb_archivid");
      while (rs.next())
        res += rs.getString(1).substring(18) + " " + rs.getBoolean(2) + rs.getInt(3) + " ";
    }
    return res;
  }

  @Test
  void expiresDeactivate() throws Exception
  {
    Jobs.output(() -> ExpiresDeactivate.main(new String[0]));
    // Rows come in archive-id order (future, inactive, none, old); only the active row with the
    // past expiry is deactivated.
    assertEquals("future true1 inactive false1 none true1 old false1 ", state());
  }

  @Test
  void bumpRevisionExpires() throws Exception
  {
    Jobs.output(() -> BumpRevisionExpires.main(new String[0]));
    // Here the same row stays active but goes from revision 1 to 2.
    assertEquals("future true1 inactive false1 none true1 old true2 ", state());
  }
}
