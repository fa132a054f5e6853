/*
 * Checks that InterpolateTemps fills bad temperature samples with the value one orbit earlier and
 * writes the result to its destination folder. It also records in missing_temp_list the level-2
 * folder of each obs whose time span holds a filled sample. The orbit length comes from the
 * ORB_PERIOD command of that day's science timeline, or a default if none exists. tempFile builds
 * samples whose values are easy to interpolate by hand. The test points the job's static folder
 * fields at the fixture and restores them in finally.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class InterpolateTempsTest
{
  /** two hours of samples every 40 s, column c = t/100 + c; column 3 is missing at t = 6800 s */
  static String tempFile(String day) throws Exception
  {
    // Stamps are formatted in UTC to match t0, which is midnight UTC of the given day.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The "+0000" suffix parsed with Z makes t0 midnight UTC, whatever the default zone.
    long t0 = new SimpleDateFormat("yyyyMMddZ").parse(day + "+0000").getTime();
    StringBuilder b = new StringBuilder("time and 51 temperatures\n");
    // 180 samples 40 s apart, from 0 s to 7160 s.
    for (int i = 0; i < 180; i++)
    {
      b.append(f.format(new Date(t0 + i * 40000L)));
      for (int c = 0; c < 51; c++)
        b.append(String.format(" %.2f", i == 170 && c == 3 ? -300.0 : i * 0.4 + c));
      // A garbled line follows sample 20, so the file has 182 lines: header, samples and that
      // line.
      b.append(i == 20 ? "\ngarbled line\n" : "\n");
    }
    return b.toString();
  }

  @Test
  void fillsMissingTemperaturesFromTheNeighbourOrbit() throws Exception
  {
    String src = InterpolateTemps.SRCDIR, dest = InterpolateTemps.DESTDIR, from = InterpolateTemps.DOFROM;
    // Yesterday's date in the default time zone, the day the cron mode is expected to pick up.
    String cronDay = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
    try (TestTree t = new TestTree(); Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      t.file(src + "20240110_iris_temp.txt", tempFile("20240110"));
      // the next day's file starts with a garbled line
      t.file(src + "20240111_iris_temp.txt", tempFile("20240111").replaceFirst("\n", "\ngarbled line\n"));
      t.dir(dest);
      // The timeline gives an orbit of 5810 s for the first day's file.
      t.file("/irisa/ops/timeline/iris_tim_archive/2024/01/10/IRIS_science_timeline_20240110.V00.txt",
          "2024:010:00:00:00 CMD I_SQ_SET_REG REG_ID=ORB_PERIOD, REG_VALUE1=5810, REG_VALUE2=0\n");
      s.executeUpdate("delete from voevents");
      s.executeUpdate("delete from missing_temp_list");
      // Only the first obs (01:30 to 02:30) covers the bad sample at 01:53:20.
      s.executeUpdate("insert into voevents (iris_datalinked, \"startTime\", \"stopTime\", \"parentUrl\") values "
          + "(true, '2024-01-10 01:30:00', '2024-01-10 02:30:00', 'https://a.example/irisa/data/level2/2024/01/10/20240110_013000_3620108077/www/'),"
          + "(true, '2024-01-10 05:00:00', '2024-01-10 06:00:00', 'https://a.example/irisa/data/level2/2024/01/10/20240110_050000_3620108077/www/')");
      String out = Jobs.output(() -> InterpolateTemps.main(new String[0]));
      assertTrue(out.contains("looked up orbit time 5810"), out);
      // 5810 s before 01:53:20 lies between the samples at 960 s and 1000 s: 9.90 + 3
      String fixed = TestTree.read(new File(dest + "20240110_iris_temp.txt"));
      assertTrue(fixed.contains("2024-01-10T01:53:20     68.00     69.00     70.00     12.90     72.00"), fixed);
      // One fewer than the 182 source lines, so one line is dropped while the filled line is kept.
      assertEquals(181, fixed.split("\n").length);
      fixed = TestTree.read(new File(dest + "20240111_iris_temp.txt"));
      // The next day's file is filled the same way, giving 12.90 again, despite its extra garbled
      // line right after the header.
      assertTrue(fixed.contains("2024-01-11T01:53:20     68.00     69.00     70.00     12.90     72.00"), fixed);
      // One row only: the level-2 folder of the obs that spans the filled sample, taken from its
      // parent URL.
      ResultSet rs = s.executeQuery("select path from missing_temp_list");
      assertTrue(rs.next());
      assertEquals("/irisa/data/level2/2024/01/10/20240110_013000_3620108077", rs.getString(1));
      assertTrue(!rs.next());

      // cron: the last 18 days of the prep temperatures; with no timeline the default orbit is used
      t.file("/irisa/data/prep/aux/temp/" + cronDay + "_iris_temp.txt", tempFile(cronDay));
      // An empty, old file that the cron run must not mention.
      t.file("/irisa/data/prep/aux/temp/20200101_iris_temp.txt", "");
      t.dir("/irisa/data/prep/aux/temp_interpolated");
      out = Jobs.output(() -> InterpolateTemps.main(new String[] {"cron"}));
      assertTrue(out.contains("looked up orbit time 5845"), out);
      assertTrue(!out.contains("20200101"), out);
      fixed = TestTree.read(new File("/irisa/data/prep/aux/temp_interpolated/" + cronDay + "_iris_temp.txt"));
      // The default orbit of 5845 s puts the source at 955 s, between 920 s and 960 s, so column 3
      // becomes 9.55 + 3 = 12.55.
      assertTrue(fixed.contains("T01:53:20     68.00     69.00     70.00     12.55"), fixed);
    }
    finally
    {
      // Restores the static folder fields that the runs read, so that other tests see the
      // defaults.
      InterpolateTemps.SRCDIR = src;
      InterpolateTemps.DESTDIR = dest;
      InterpolateTemps.DOFROM = from;
    }
  }
}
