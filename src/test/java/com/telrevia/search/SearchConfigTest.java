/*
 * Exercises the search configuration code in three ways. It runs SearchConfig.main in a child JVM
 * from a chosen working folder and inspects the overlay getters it prints. It feeds readConfig
 * small CSV files and checks which rows become search terms. It passes URL terms to cleanSearchMap
 * along with required and optional instrument lists. The child process gets the same database URL
 * and class path as the test JVM, so only the working folder and its files change between runs.
 * Tests that create temporary files delete them themselves.
 */
package com.telrevia.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.DBInst;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SearchConfigTest
{
  /** Runs SearchConfig as its user does, from a folder that may hold ConfigFiles/JSONConfig.csv. */
  static String run(File dir) throws Exception
  {
    // The child uses the test JVM's own java binary and class path, and sets the DB URL property
    // from DBInst.dbURL(null) so it reaches the same database; the working directory alone decides
    // which relative config path it sees.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-D" + DBInst.DB_URL_PROPERTY + "=" + DBInst.dbURL(null), "-cp", System.getProperty("java.class.path"),
        "com.telrevia.search.SearchConfig").directory(dir).redirectErrorStream(true).start();
    // stderr is merged into stdout, so exception traces such as FileNotFoundException show up in
    // the returned text; reading all output before waitFor keeps the child from blocking on a full
    // pipe.
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  @Test
  void printsOverlayGettersForSearchableColumns() throws Exception
  {
    Path dir = Files.createTempDirectory("searchconfig");
    Files.createDirectories(dir.resolve("ConfigFiles"));
    // After the header come three rows: loc is expected to surface as a catalogLink getter,
    // hpc_geom marked NONE is expected to get no getter, and instrument carries a third NOGROUP
    // field.
    Files.writeString(dir.resolve("ConfigFiles/JSONConfig.csv"),
        "colname,category\nloc,catalogLink\nhpc_geom,NONE\ninstrument,SMALL,NOGROUP\n");
    String out = run(dir.toFile());
    assertTrue(out.contains("making overlay generation for voevents"), out);
    assertTrue(out.contains("public final native int getEventKey() /*-{ return this.eventKey; }-*/;"));
    assertTrue(out.contains("public final native double getXCen() /*-{ return this.xCen; }-*/;"));
    assertTrue(out.contains("public final native String getCatalogLink() /*-{ return this.catalogLink; }-*/;"));
    assertFalse(out.contains("getHpc_Geom()"));
    // NOGROUP drops instrument from groups_new only
    String groups = out.substring(out.indexOf("making overlay generation for groups_new"));
    assertTrue(groups.contains("public final native int getGroup_Id()"));
    assertFalse(groups.contains("getInstrument()"));
    Files.delete(dir.resolve("ConfigFiles/JSONConfig.csv"));
    // run from a folder without the config: the read error is reported and every column printed
    out = run(dir.toFile());
    assertTrue(out.contains("FileNotFoundException"), out);
    assertTrue(out.contains("getHpc_Geom()"));
    Files.delete(dir.resolve("ConfigFiles"));
    Files.delete(dir);
  }

  @Test
  void readConfigKeepsOnlyCompleteRows() throws Exception
  {
    File f = File.createTempFile("searchconfig", ".csv");
    // Of the six data rows, only XCen, goal and obsdesc are expected as keys; the groups_new row,
    // the overlap_obs row and the row with the criteria 'nosuchtype' are absent from the result.
    Files.write(f.toPath(), List.of(
        "inUrlName,dbtable,dbcolname,pgtype,groupname,instrument,searchCriteria",
        "XCen,voevents,xCen,double precision,,,minmax",
        "goal,voevents,goal,text,,SOT-EIS,ilike",
        "exptime,groups_new,exptime,double precision,,IRIS,minmax",
        "other,overlap_obs,score_alpha,double precision,,,minmax",
        "target,voevents,target,text,,,nosuchtype",
        "obsdesc,voevents,,,,IRIS,special"));
    HashMap<String, SearchTerm> map = SearchConfig.readConfig(f.getPath());
    f.delete();
    // Keys are sorted before comparing because HashMap order is not fixed; 'XCen' coming back as
    // 'xcen' shows that keys are lower-cased.
    assertEquals(List.of("goal", "obsdesc", "xcen"), map.keySet().stream().sorted().toList());
    assertEquals(SearchType.MINMAX, map.get("xcen").searchType);
    // The goal row lists SOT-EIS as its instrument and accepts EIS but not IRIS, while the xcen
    // row, with an empty instrument field, accepts IRIS.
    assertTrue(map.get("goal").supportsInst("EIS"));
    assertFalse(map.get("goal").supportsInst("IRIS"));
    assertTrue(map.get("xcen").supportsInst("IRIS"));
  }

  @Test
  void readConfigSkipsAShortRowAndReadsOn() throws Exception
  {
    File f = File.createTempFile("searchconfig", ".csv");
    // The second row has only three fields; it is expected to be skipped while the full row after
    // it is still read.
    Files.write(f.toPath(), List.of(
        "inUrlName,dbtable,dbcolname,pgtype,groupname,instrument,searchCriteria",
        "goal,voevents,goal",
        "XCen,voevents,xCen,double precision,,,minmax"));
    HashMap<String, SearchTerm> map = SearchConfig.readConfig(f.getPath());
    f.delete();
    assertEquals(List.of("xcen"), List.copyOf(map.keySet()));
  }

  @Test
  void cleanSearchMapChecksPrimaryAndCorrelations()
  {
    // setupInsts is called before cleanSearchMap, which checks the instrument term.
    SearchConfig.setupInsts();
    Map<String, String> terms = new HashMap<String, String>();
    terms.put("instrument", "XRT");
    // A rejected instrument yields a null cleanParams and the error text in its place.
    CorrSearchParams bad = SearchConfig.cleanSearchMap(terms, null, null);
    assertNull(bad.cleanParams);
    assertEquals("Invalid or missing 'instrument': XRT", bad.error);

    terms.put("instrument", "IRIS");
    terms.put("tableVersion", "3");
    terms.put("bypasslimit", "TRUE");
    // tableVersion is expected back under the key obswheel10, and bypasslimit TRUE is expected to
    // set noLimit; of the required list {SOT, BOGUS} only SOT is kept, and the optional list {SOT,
    // XRT} yields only XRT.
    CorrSearchParams csp = SearchConfig.cleanSearchMap(terms, new String[] {"SOT", "BOGUS"}, new String[] {"SOT", "XRT"});
    assertEquals("3", csp.cleanParams.get("obswheel10"));
    assertTrue(csp.noLimit);
    assertEquals(List.of("SOT"), List.copyOf(csp.reqCorr));
    assertEquals(List.of("XRT"), List.copyOf(csp.optCorr));
  }
}
