/*
 * Runs EclipsePassFinder on ground schedules and eclipse tables written at fixed paths through
 * Made, then checks what it prints and the eclipse-marked schedule it writes to AttachmentSend.
 * The job picks the latest schedule version and an eclipse file that covers its week.
 * GroundScheduleChecker.GND_INPUT is saved first and restored in finally, so a change made during
 * the run does not reach other tests.
 */
package com.telrevia.hcriris.fdtcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.Made;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

class EclipsePassFinderTest
{
  @Test
  void marksEachPassWithItsEclipseFraction() throws Exception
  {
    String sched = "/Users/opsuser/LocalGroundSchedules/";
    String out = "/Users/opsuser/AttachmentSend/IRIS_gnd_schedule_eclipse_marked_20260105.V02.txt";
    String gndInput = GroundScheduleChecker.GND_INPUT;
    try (Made m = new Made())
    {
      m.dir("/Users/opsuser/AttachmentSend");
      m.later(out);
      // An older version of the same week; the job is expected to analyze V02 instead.
      m.file(sched + "IRIS_gnd_schedule_20260105.V01.txt", "12345|2026:005:10:05:00|2026:005:10:15:00|1|SG1|X|A|a|b|c\n");
      // the header and the pass with an unknown status code are skipped
      m.file(sched + "IRIS_gnd_schedule_20260105.V02.txt", "Orbit|AOS|LOS|Status|SATX|SATS|Row|XmitTime|x|y\n"
          + "12345|2026:005:10:05:00|2026:005:10:15:00|1|SG1|X|A|a|b|c\n"
          + "12346|2026:005:10:15:00|2026:005:10:25:00|1|AS1|X|A|a|b|c\n"
          + "12347|2026:005:12:00:00|2026:005:12:10:00|1|WG1|S|S|a|b|c\n"
          + "12348|2026:005:14:00:00|2026:005:14:10:00|1|WG1|X|Z|a|b|c\n");
      // One penumbra from 10:00 to 10:20. Pass 12345 (10:05 to 10:15) lies wholly inside it,
      // giving 1, and 12346 (10:15 to 10:25) half inside, giving 0.5. 12347 at 12:00 gets NE, and
      // 12348 has the unknown row code Z. So the average is (1 + 0.5) / 2 = 0.75, taken over the
      // eclipsed passes only.
      m.file("/net/orbit/iris1/ops/fdt/output/IRIS_eclipse_20260101.V01.txt", "Start Time (UTCG)  Stop Time (UTCG)  Duration (sec)\n"
          + "05 Jan 2026 10:00:00.000  05 Jan 2026 10:20:00.000   1200.000  Earth  IRIS  Sun  Penumbra  Penumbra  0.5\n");
      String printed = Jobs.output(() -> EclipsePassFinder.main(new String[0]));
      assertTrue(printed.contains("analyzing IRIS_gnd_schedule_20260105.V02.txt\n"), printed);
      assertTrue(printed.contains("bad passcode - 12348|"), printed);
      assertTrue(printed.contains("average eclipe fraction: 0.75\n"), printed);
      List<String> lines = Files.readAllLines(new File(out).toPath());
      // The first line names both inputs used; the passes start at line index 3.
      assertEquals("Created from IRIS_gnd_schedule_20260105.V02.txt and IRIS_eclipse_20260101.V01.txt", lines.get(0));
      // Output fields are orbit, AOS, LOS, the sixth and seventh input fields, the station, then
      // the fraction; for 12345 the input "1|SG1|X|A" becomes "X|A|SG1|1".
      assertEquals(List.of("12345|2026:005:10:05:00|2026:005:10:15:00|X|A|SG1|1", "12346|2026:005:10:15:00|2026:005:10:25:00|X|A|AS1|0.5",
          "12347|2026:005:12:00:00|2026:005:12:10:00|S|S|WG1|NE"), lines.subList(3, 6));
      // AS stations also get their own sorted list, whose first pass is two lines below the
      // heading.
      assertEquals("12346|2026:005:10:15:00|2026:005:10:25:00|X|A|AS1|0.5", lines.get(lines.indexOf("Sorted List for AS passes:") + 2));
    } finally
    {
      GroundScheduleChecker.GND_INPUT = gndInput;
    }
  }

  @Test
  void aWeekWithNoEclipseFileDoesNotStopTheNextWeeks() throws Exception
  {
    String sched = "/Users/opsuser/LocalGroundSchedules/";
    // The output named for the second week is the one expected from this run.
    String out = "/Users/opsuser/AttachmentSend/IRIS_gnd_schedule_eclipse_marked_20260112.V01.txt";
    String gndInput = GroundScheduleChecker.GND_INPUT;
    try (Made m = new Made())
    {
      m.dir("/Users/opsuser/AttachmentSend");
      m.later(out);
      m.file(sched + "IRIS_gnd_schedule_20260105.V01.txt", "12345|2026:005:10:05:00|2026:005:10:15:00|1|SG1|X|A|a|b|c\n");
      m.file(sched + "IRIS_gnd_schedule_20260112.V01.txt", "12445|2026:012:10:05:00|2026:012:10:15:00|1|SG1|X|A|a|b|c\n");
      // the only eclipse file for the first week ends too early
      m.file("/net/orbit/iris1/ops/fdt/output/IRIS_eclipse_20251201.V01.txt", "Start Time (UTCG)  Stop Time (UTCG)  Duration (sec)\n");
      // Covers the second week, so that week is analyzed even though the first week finds no
      // usable eclipse file.
      m.file("/net/orbit/iris1/ops/fdt/output/IRIS_eclipse_20260110.V01.txt", "Start Time (UTCG)  Stop Time (UTCG)  Duration (sec)\n");
      String printed = Jobs.output(() -> EclipsePassFinder.main(new String[0]));
      assertTrue(printed.contains("analyzing IRIS_gnd_schedule_20260112.V01.txt\n"), printed);
      assertEquals("Created from IRIS_gnd_schedule_20260112.V01.txt and IRIS_eclipse_20260110.V01.txt",
          Files.readAllLines(new File(out).toPath()).get(0));
    } finally
    {
      GroundScheduleChecker.GND_INPUT = gndInput;
    }
  }
}
