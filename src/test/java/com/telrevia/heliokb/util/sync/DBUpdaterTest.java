/*
 * Tests the job that brings the database tables back in line with a spec file fetched from a local
 * web host. It drops one table and one column, runs the job with the spec missing and then with it
 * served, and compares column lists against a snapshot taken before the drops.
 */
package com.telrevia.heliokb.util.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.heliokb.HerWeb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DBUpdaterTest
{
  /**
   * Returns the table's columns as "name type" pairs joined by ", " and sorted by name, so two
   * snapshots compare as plain strings. string_agg over no rows gives null, which is how a dropped
   * table shows.
   */
  static String columns(Statement s, String table) throws Exception
  {
    ResultSet rs = s.executeQuery("select string_agg(column_name || ' ' || data_type, ', ' order by column_name) from "
        + "information_schema.columns where table_name = '" + table + "'");
    rs.next();
    return rs.getString(1);
  }

  @Test
  void bringsTheTablesBackInLineWithTheSpec() throws Exception
  {
    try (LocalWeb web = HerWeb.start(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      String ce = columns(s, "voevents_ce");
      s.executeUpdate("drop table voevents_ce");
      s.executeUpdate("alter table voevents_fl drop column fl_peakfluxunit");
      // without the spec nothing is changed
      web.put(HerWeb.HOSTS[0], "/hek/software/herconfig/VOEvent_Spec.txt", "");
      new java.io.File(web.root, HerWeb.HOSTS[0] + "/hek/software/herconfig/VOEvent_Spec.txt").delete();
      String out = web.runJob(DBUpdater.class.getName());
      assertTrue(out.contains("Exception"), out);
      assertEquals(null, columns(s, "voevents_ce"));

      // After serve, the second run must recreate voevents_ce with exactly the snapshot's columns
      // and add back fl_peakfluxunit as text.
      HerWeb.serve(web);
      out = web.runJob(DBUpdater.class.getName());
      assertTrue(out.contains("Creating table voevents_ce"), out);
      assertEquals(ce, columns(s, "voevents_ce"));
      assertTrue(columns(s, "voevents_fl").contains("fl_peakfluxunit text"));
      ResultSet rs = s.executeQuery("select eventtype2id('CE')");
      rs.next();
      // The rebuilt lookup maps the type code CE to id 5.
      assertEquals(5, rs.getInt(1));
    }
  }
}
