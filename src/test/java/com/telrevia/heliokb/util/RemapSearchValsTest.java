package com.telrevia.heliokb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import com.telrevia.heliokb.HerWeb;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class RemapSearchValsTest
{
  @Test
  void fillsSearchColumnsFromTheMappings() throws Exception
  {
    File dir = new File(RemapSearchVals.MAPFOLDER);
    boolean made = !new File("/home/hekuser").exists();
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      dir.mkdirs();
      Files.writeString(new File(dir, "GeneralMapping.txt").toPath(),
          "# general mapping\nSSW Latest Events---SSWLE\nSDO---SDO\nAIA---AIA\n");
      Files.writeString(new File(dir, "obs_channelid_mapping.txt").toPath(), "AIA 171---171\n");
      s.executeUpdate("insert into voevents_general (event_id, kb_archivid, frm_name, obs_instrument, obs_channelid, "
          + "obs_observatory, hpc_coord) values (11631000, 'ivo://test/Remap_1', 'SSW Latest Events', 'AIA', "
          + "'AIA 171', 'SDO', 'POINT(3 4)'), (11631001, 'ivo://test/Remap_2', 'Unknown FRM', 'AIA', 'AIA 171', "
          + "'SDO', 'POINT(6 8)')");
      Jobs.output(() -> RemapSearchVals.main(new String[0]));
      ResultSet rs = s.executeQuery("select search_frm_name, search_instrument, search_channelid, search_observatory, "
          + "hpc_radius, sum_overlap_scores from voevents_general where kb_archivid like 'ivo://test/Remap_%' order by 1");
      String res = "";
      while (rs.next())
        res += rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|"
            + rs.getDouble(5) + "|" + rs.getDouble(6) + " ";
      // SSW Latest Events AIA rows get the fixed channel list; the unknown FRM name stays unmapped
      assertEquals("SSWLE|AIA|131,171,193,211,304|SDO|5.0|0.0 null|AIA|171|SDO|10.0|0.0 ", res);
    } finally
    {
      HerWeb.deleteEvents("ivo://test/Remap_%");
      for (File f : dir.listFiles())
        f.delete();
      dir.delete();
      if (made)
      {
        new File("/home/hekuser").delete();
      }
    }
  }
}
