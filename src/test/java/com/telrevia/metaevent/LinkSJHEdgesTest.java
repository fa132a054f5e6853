/*
 * Writes a CSV at the path LinkSJHEdges reads, seeds four jet events, and captures the job's
 * output. It then checks which IVORN matches are reported and how many edge-maker calls are made.
 */
package com.telrevia.metaevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class LinkSJHEdgesTest
{
  @Test
  void matchesJetHunterEventsToJetsBySol() throws Exception
  {
    // made climbs to the highest ancestor of the CSV's directory whose own parent exists. The
    // cleanup loop stops after deleting it, so directories that were already present above it
    // stay.
    File csv = new File(LinkSJHEdges.CSV_FILE);
    File made = csv.getParentFile();
    while (!made.getParentFile().exists())
      made = made.getParentFile();
    csv.getParentFile().mkdirs();
    // SJH_0042 has a jet hunter event in the database. SJH_0099 has only a jet with a matching
    // SOL.
    Files.writeString(csv.toPath(), "sjh_id,n,SOL\n"
        + "SJH_0042,3,SOL2021-04-01T10:00:00L100C050\n"
        + "SJH_0099,1,SOL2021-04-02T11:00:00L200C060\n");
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // 960001 is found by its SJH_0042 ivorn prefix. 960002 and 960003 share SJH_0042's SOL, and
      // 960004 shares SJH_0099's SOL.
      s.executeUpdate("insert into voevents_general (event_id, frm_name, active, kb_archivid, event_type, solar_object_locator) values "
          + "(960001, 'Solar Jet Hunter', true, 'ivo://helio-informatics.org/SJH_0042_20210401', 'CJ', null),"
          + "(960002, 'Jet Finder', true, 'ivo://helio-informatics.org/CJ_0001', 'CJ', 'SOL2021-04-01T10:00:00L100C050'),"
          + "(960003, 'Jet Finder', true, 'ivo://helio-informatics.org/CJMET_0001', 'CJ', 'SOL2021-04-01T10:00:00L100C050'),"
          + "(960004, 'Jet Finder', true, 'ivo://helio-informatics.org/CJ_0002', 'CJ', 'SOL2021-04-02T11:00:00L200C060')");
      try
      {
        String out = Jobs.output(() -> LinkSJHEdges.main(new String[0]));
        assertTrue(out.contains("would try to match: SJH_0042 -  SOL2021-04-01T10:00:00L100C050\n"
            + "got db IVORN SJH match: ivo://helio-informatics.org/SJH_0042_20210401\n"), out);
        // the CJMET event is preferred over the plain one: one link, not two
        assertEquals(1, out.split("calling edge maker SUSPENDED", -1).length - 1);
        // SJH_0099 has no jet hunter event, so nothing is linked for it
        assertTrue(out.contains("got db IVORN SOL match: ivo://helio-informatics.org/CJ_0002"));
        assertFalse(out.contains("SJH match: ivo://helio-informatics.org/SJH_0099"));
      } finally
      {
        s.executeUpdate("delete from voevents_general where event_id between 960001 and 960004");
        csv.delete();
        // The work happens in the condition: it deletes upward, stops at the first failed delete,
        // and stops after deleting made.
        for (File f = csv.getParentFile(); f != null && f.delete() && !f.equals(made); f = f.getParentFile())
          ;
      }
    }
  }
}
