/*
 * Runs MakePointingImages three times against two IRIS predictions five days ahead, a pbzeror
 * radius row and a LocalWeb server that answers the field-of-view query. The full run must turn
 * off rotation for the event off the east limb, read the radius from the database, issue one
 * pointing command per event and wave, create the day directory, and still leave both predictions
 * without pointing_1600. The newonly mode then runs twice. With every pointing column set it exits
 * at once. With one null left it respawns for that event but launches no extra batches.
 */
package com.telrevia.hcriris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

/**
 * MakePointingImages on IRIS predictions with no pointing images yet: the obsmeta server (LocalWeb)
 * gives each observation's field of view, and the IDL stand-in is handed one pointing command per
 * event and wave. IDL makes no image here, so the pointings stay empty.
 */
class MakePointingImagesTest
{
  static final String META = "x**Large sit-and-stare**a**b**c**d**e**f**g**h**i**-10**10**-5**5**z**-20**20**-30**30**-40**40";

  @Test
  void newPredictionsGetOnePointingCommandPerWave() throws Exception
  {
    SimpleDateFormat db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    db.setTimeZone(TimeZone.getTimeZone("UTC"));
    SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd/");
    day.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date start = new Date(System.currentTimeMillis() + 5 * 86400000L);
    String dayDir = MakePointingImages.IMG_BASEPATH_USERNET + day.format(start);
    // Records whether the day directory already existed, so finally removes it only when this run
    // created it.
    boolean madeDay = !new File(dayDir).exists();
    try (Connection c = Jobs.db(); Statement s = c.createStatement(); LocalWeb web = new LocalWeb("www.solarlab.example"))
    {
      s.execute("delete from voevents where \"eventId\" like 'mpi_%'");
      // A radius row one minute after the first start, which the job is expected to report as
      // 950.0.
      s.execute("insert into pbzeror values ('" + db.format(new Date(start.getTime() + 60000L)) + "', 0, 0, 950)");
      // mpi_a sits at x -1000 with no roll, beyond a radius of 950, so rotation must be turned off
      // for it. mpi_b starts an hour later at (100, 200) and is rolled by 90 degrees.
      s.execute("insert into voevents (\"eventId\", instrument, role, \"startTime\", \"obsId\", \"xCen\", \"yCen\", roll_angle) values "
          + "('mpi_a', 'IRIS', 'prediction', '" + db.format(start) + "', '3600000001', -1000, 0, 0), "
          + "('mpi_b', 'IRIS', 'prediction', '" + db.format(new Date(start.getTime() + 3600000L)) + "', '3600000001', 100, 200, 90)");
      web.put("www.solarlab.example", "/iris_science/irissciapp/irisplantoolserver", META + "\n");

      String out = web.runJob(MakePointingImages.class.getName());
      assertTrue(out.contains("turning off rotation for off-east-limb case"), out);
      assertTrue(out.contains("got radius 950.0 from DB"), out);
      assertTrue(out.contains("destpath = iris_planning_pointing_singlewave('" + db.format(start) + "', -1000.0, 0.0, 20.0, 50.0, 60.0, 80.0, 0.0, '3600000001', 'Large sit-and-stare', '"
          + dayDir + "',0, -"), out);
      // Fourteen commands: two events times seven waves, matching the seven pointing columns set
      // further down.
      assertEquals(14, out.split("Running destpath = iris_planning_pointing_singlewave", -1).length - 1, out);
      assertTrue(out.contains("see 2 that we just tried still missing pointings"), out);
      assertTrue(new File(dayDir).isDirectory());
      ResultSet rs = s.executeQuery("select count(*) from voevents where \"eventId\" like 'mpi_%' and pointing_1600 is null");
      rs.next();
      assertEquals(2, rs.getInt(1));

      // with every prediction pointed, newonly has nothing to do
      s.execute("update voevents set pointing_1600 = 'p', pointing_304 = 'p', pointing_cont = 'p', pointing_171 = 'p', pointing_blos = 'p', "
          + "pointing_193 = 'p', pointing_94 = 'p' where \"eventId\" like 'mpi_%'");
      // newonly reruns against the same server and rows, so only the state of the pointing columns
      // changes between these runs.
      out = web.runJob(MakePointingImages.class.getName(), "newonly");
      assertTrue(out.contains("in new-only mode, no nulls, so exiting"), out);

      // one prediction still without a pointing after its try: no second batch of the same one
      s.execute("update voevents set pointing_1600 = null where \"eventId\" = 'mpi_b'");
      out = web.runJob(MakePointingImages.class.getName(), "newonly");
      assertTrue(out.contains("In New Method to keep respawning"), out);
      assertFalse(out.contains("launching multiple batches"), out);
    } finally
    {
      try (Connection c = Jobs.db(); Statement s = c.createStatement())
      {
        s.execute("delete from voevents where \"eventId\" like 'mpi_%'");
        s.execute("delete from pbzeror where r = 950");
      }
      if (madeDay)
        TestFiles.remove(dayDir);
    }
  }
}
