/*
 * Checks that HERMigrationAssistEventExport writes the xml_source of each voevents_general
 * revision archived after a cutoff into MIGRATE_DIR. It writes one file per revision, named from
 * the tail of kb_archivid plus _rev and the revision number.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.DBInst;
import com.telrevia.DBInstance;
import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class HERMigrationAssistEventExportTest
{
  @Test
  void writesEachRevisionArchivedAfterCutoff() throws Exception
  {
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      m.dir(HERMigrationAssistEventExport.MIGRATE_DIR);
      // the event archived before the cutoff is not exported
      c.createStatement().execute("insert into voevents_general (kb_archivid, revision, kb_archivdate, xml_source) values "
          + "('ivo://helio-informatics.org/FL_SWPC_20260213_1', 1, '2026-02-13 01:00', '<voe:VOEvent a=\"1\"/>'),"
          + "('ivo://helio-informatics.org/FL_SWPC_20260213_1', 2, '2026-02-14 01:00', '<voe:VOEvent a=\"2\"/>'),"
          + "('ivo://helio-informatics.org/FL_SWPC_20260201_9', 1, '2026-02-01 01:00', '<voe:VOEvent a=\"0\"/>')");
      try
      {
        HERMigrationAssistEventExport.main(new String[0]);
        String[] names = new File(HERMigrationAssistEventExport.MIGRATE_DIR).list();
        Arrays.sort(names);
        for (String n : names)
          m.later(HERMigrationAssistEventExport.MIGRATE_DIR + n);
        // Both revisions of the first event are exported, sorted by name.
        assertArrayEquals(new String[] {"FL_SWPC_20260213_1_rev1.xml", "FL_SWPC_20260213_1_rev2.xml"}, names);
        // The file holds the xml_source text followed by a newline.
        assertEquals("<voe:VOEvent a=\"2\"/>\n", Files.readString(new File(HERMigrationAssistEventExport.MIGRATE_DIR, names[1]).toPath()));
      } finally
      {
        // The instance is set back to HELIODB4 before the cleanup, so the delete and later tests
        // use that database.
        DBInst.DB_INST = DBInstance.HELIODB4;
        c.createStatement().execute("delete from voevents_general where kb_archivid like 'ivo://helio-informatics.org/FL_SWPC_20260%'");
      }
    }
  }
}
