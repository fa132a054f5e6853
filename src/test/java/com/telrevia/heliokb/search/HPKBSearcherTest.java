package com.telrevia.heliokb.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.heliokb.HerWeb;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class HPKBSearcherTest
{
  @Test
  void printsTheRequestedDetailsOfTheEvent() throws Exception
  {
    try (LocalWeb web = HerWeb.start(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // no such event: nothing is printed
      String out = web.runJob(HPKBSearcher.class.getName());
      // Before the event exists, the output must carry no event_id line at all.
      assertTrue(!out.contains("event_id"), out);
      s.executeUpdate("insert into voevents_general (event_id, kb_archivid, event_type, hpc_coord, frm_name) "
          + "values (874892, 'ivo://test/Searcher_1', 'FL', 'POINT(120.5 -340)', 'F')");
      s.executeUpdate("insert into voevents_fl (event_id, fl_goescls) values (874892, 'M2')");
      out = web.runJob(HPKBSearcher.class.getName());
      // The lines are sorted before the comparison so that the check does not depend on the order
      // in which the job prints fields.
      String[] lines = out.trim().split("\n");
      java.util.Arrays.sort(lines);
      // Only event_id and hpc_x are expected, hpc_x being the x of the inserted POINT, so the
      // other inserted columns and the GOES class must not be printed.
      assertEquals("event_id: 874892|hpc_x: 120.5", String.join("|", lines), out);
    } finally
    {
      HerWeb.deleteEvents("ivo://test/Searcher_%");
    }
  }

  @Test
  void referencesAreThoseOfTheEventAsked() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.executeUpdate("insert into voevents_general (event_id, kb_archivid, event_type) values "
          + "(874893, 'ivo://test/Searcher_2', 'FL'), (874894, 'ivo://test/Searcher_3', 'FL')");
      s.executeUpdate("insert into voevents_references (event_id, reference_name, reference_type, reference_url) values "
          + "(874893, 'Publication', 'html', 'https://a.example/'), (874894, 'Publication', 'html', 'https://b.example/')");
      HPKBSearcher searcher = new HPKBSearcher(c, null);
      assertEquals("https://a.example/", searcher.getReferences(874893).iterator().next().getValue());
      // Two events with one reference each show that the lookup filters by the event id given
      // rather than returning the first reference stored.
      assertEquals("https://b.example/", searcher.getReferences(874894).iterator().next().getValue());
    } finally
    {
      HerWeb.deleteEvents("ivo://test/Searcher_%");
    }
  }
}
