/*
 * Runs searches against database rows that the class inserts once before all tests and deletes
 * after them. The rows are three voevents, two groups_new rows tied to the two IRIS events, and
 * one overlap_obs row linking an IRIS event to the SOT one. One test runs Search.main, first
 * without and then with its config files copied under a fixed absolute folder, and checks the
 * printed group rows. The other builds a Search from the repository's resource CSVs and checks the
 * JSON results, the generated SQL, the errors and the counts. Cleanup deletes by the key ranges
 * 930001-930003 and 940001-940002, so any new rows must stay inside them.
 */
package com.telrevia.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchTest
{
  /**
   * The absolute folder Search.main is expected to read its config from; the test creates it and
   * copies the resource CSVs into it.
   */
  static final File CONFIG_DIR = new File("/Users/jdoe/workspace/HCRDB/ConfigFiles");
  /**
   * Holds CONFIG_DIR when the folder three levels above it did not exist before the test, and null
   * otherwise.
   */
  static File made;

  @BeforeAll
  static void rows() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // 930002 has xCen -400, so a minxcen of 0 excludes it; only 930001 has a loc value, which
      // the JSON reports as catalogLink.
      s.executeUpdate("insert into voevents (\"eventKey\", \"eventId\", role, instrument, iris_processed, iris_baddata, \"startTime\", \"stopTime\", \"xCen\", \"yCen\", \"obsTitle\", loc) values "
          + "(930001, 'ivo://test/iris_a', 'utility', 'IRIS', true, false, '2020-05-01 10:00:00', '2020-05-01 11:00:00', 100, 200, 'Large coarse raster', 'https://archive.example/a'),"
          + "(930002, 'ivo://test/iris_b', 'utility', 'IRIS', true, false, '2020-05-02 10:00:00', '2020-05-02 11:00:00', -400, 0, 'Sit and stare', null),"
          + "(930003, 'ivo://test/sot_c', 'utility', 'SOT', null, null, '2020-05-01 10:30:00', '2020-05-01 10:40:00', 110, 190, 'FG run', null)");
      // Both exptimes, 8 and 2, are under the maxexptime of 10 used below; main is expected to
      // list 940002, whose times are later, before 940001.
      s.executeUpdate("insert into groups_new (group_id, event_key, group_name, instrument, exptime, start_time, stop_time) values "
          + "(940001, 930001, 'SJI_1400', 'IRIS', 8, '2020-05-01 10:00:00', '2020-05-01 11:00:00'),"
          + "(940002, 930002, 'SJI_1400', 'IRIS', 2, '2020-05-02 10:00:00', '2020-05-02 11:00:00')");
      // This single overlap row, with score_alpha 0.8, is expected back as the correlation score
      // in the JSON test.
      s.executeUpdate("insert into overlap_obs (eventkey_1, eventkey_2, ivorn_1, ivorn_2, instrument_1, instrument_2, score_alpha) values "
          + "(930001, 930003, 'ivo://test/iris_a', 'ivo://test/sot_c', 'IRIS', 'SOT', 0.8)");
    }
  }

  @AfterAll
  static void cleanup() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // Deletes by the same key ranges inserted in rows().
      s.executeUpdate("delete from voevents where \"eventKey\" between 930001 and 930003");
      s.executeUpdate("delete from groups_new where group_id between 940001 and 940002");
      s.executeUpdate("delete from overlap_obs where eventkey_1 = 930001");
    }
  }

  @Test
  void mainPrintsNewestIrisGroups() throws Exception
  {
    // without its config files the search reports the read errors and still runs
    if (!CONFIG_DIR.exists())
    {
      // Runs only when the folder is absent; even without config, the output must still show group
      // 940002.
      String out = Jobs.output(() -> Search.main(new String[0]));
      assertTrue(out.contains("group_id : 940002"), out);
    }
    // Checks whether the folder three levels up exists before mkdirs creates the tree.
    made = CONFIG_DIR.getParentFile().getParentFile().getParentFile().exists() ? null : CONFIG_DIR;
    CONFIG_DIR.mkdirs();
    for (String f : new String[] {"SearchConfig.csv", "JSONConfig.csv"})
      Files.copy(new File("src/main/resources/ConfigFiles", f).toPath(), new File(CONFIG_DIR, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
    // The copied files and the created folders are removed in finally, even when an assertion
    // fails.
    try
    {
      String out = Jobs.output(() -> Search.main(new String[0]));
      // The first printed line names the absolute SearchConfig.csv path, which shows that main
      // read its config from CONFIG_DIR.
      assertTrue(out.startsWith("reading search config from /Users/jdoe/workspace/HCRDB/ConfigFiles/SearchConfig.csv"), out);
      // Newest first: group 940002 must appear before 940001.
      assertTrue(out.indexOf("group_id : 940002") < out.indexOf("group_id : 940001"));
      // The newline after the value makes the match exact, so a longer group name or an exptime
      // such as 8.5 would not pass.
      assertTrue(out.contains("group_name : SJI_1400\n"));
      assertTrue(out.contains("exptime : 8\n"));
    } finally
    {
      new File(CONFIG_DIR, "SearchConfig.csv").delete();
      new File(CONFIG_DIR, "JSONConfig.csv").delete();
      // Walks up from CONFIG_DIR deleting each folder in turn; the loop stops at the first folder
      // that cannot be deleted, such as one that still holds other files, or once the folder just
      // deleted is /Users.
      for (File f = CONFIG_DIR; f != null && f.delete() && !f.getPath().equals("/Users"); f = f.getParentFile())
        ;
    }
  }

  @Test
  void searchJsonTurnsUrlTermsIntoSql() throws Exception
  {
    // The paths are relative to the working directory, so the test must run from the project root.
    Search s = new Search("src/main/resources/ConfigFiles/SearchConfig.csv", "src/main/resources/ConfigFiles/JSONConfig.csv");
    Map<String, String> params = new HashMap<String, String>();
    params.put("instrument", "IRIS");
    params.put("starttime", "2020-04-30 00:00:00");
    params.put("minxcen", "0");
    params.put("maxexptime", "10");
    // With instrument IRIS, a start bound, minxcen 0 and maxexptime 10, only event 930001 passes;
    // the SOT list argument brings in 930003 through the overlap row.
    JSONObject res = new JSONObject(s.searchJson(params, null, new String[] {"SOT"}, true, false, false, SelectLevel.FULL, null));
    // the IRIS match, then the SOT observation it overlaps
    assertEquals(2, res.getJSONArray("Events").length());
    JSONObject ev = res.getJSONArray("Events").getJSONObject(0);
    assertEquals(930001, ev.getInt("eventKey"));
    assertEquals(930003, res.getJSONArray("Events").getJSONObject(1).getInt("eventKey"));
    // startTime is expected as plain text in exactly this form, with no fractional seconds or time
    // zone.
    assertEquals("2020-05-01 10:00:00", ev.getString("startTime"));
    // The loc column is exposed under the JSON name catalogLink, matching the overlay getter
    // checked in the config test.
    assertEquals("https://archive.example/a", ev.getString("catalogLink"));
    // hpc_geom is left out of the event JSON.
    assertFalse(ev.has("hpc_geom"));
    assertEquals("SJI_1400", ev.getJSONArray("groups").getJSONObject(0).getString("group_name"));
    // score_alpha from overlap_obs appears as score in the Correlations array.
    assertEquals(0.8, res.getJSONArray("Correlations").getJSONObject(0).getDouble("score"));

    // quotes are dropped before the query is built; an unknown term is named in the error
    params.put("obstitle", "x' or 1=1");
    params.put("nosuchterm", "1");
    // At the COUNT level a count(*) query is built; the unknown term is reported in errorMsg while
    // the query is still built from the other terms.
    QueryReturn qr = s.searchUrlToSql(SearchConfig.cleanSearchMap(params, null, null), null, SelectLevel.COUNT, null);
    assertEquals("Problems with the following search terms: nosuchterm", qr.errorMsg);
    // The query is expected to begin with the instrument condition.
    assertTrue(qr.query.startsWith("SELECT count(*) from voevents WHERE instrument = 'IRIS'"), qr.query);
    // searchCount gives 1 for these terms.
    assertEquals(1, s.searchCount(params, null));
    params.put("instrument", "XRT");
    // It gives -1 once the instrument is one that cleanSearchMap rejects.
    assertEquals(-1, s.searchCount(params, null));
  }
}
