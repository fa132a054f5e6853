package com.telrevia.hcriris.fdtcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.Made;
import com.telrevia.solarb.HCRConsts;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import org.junit.jupiter.api.Test;

class GroundScheduleCheckerTest
{
  @Test
  void recordsNewScheduleFiles() throws Exception
  {
    String in = GroundScheduleChecker.GND_INPUT;
    try (Made m = new Made())
    {
      m.file(GroundScheduleChecker.GND_CONTENTS, "IRIS_gnd_schedule_20200106.V01.txt\n");
      m.file(in + "IRIS_gnd_schedule_20200106.V01.txt", "1|2020:006:10:05:00|2020:006:10:15:00|1|SG1|X|A|a|b|c\n");
      // a schedule for a far week: recorded, but it changes nothing this week or next
      m.file(in + "IRIS_gnd_schedule_20991228.V01.txt", "2|2099:362:10:05:00|2099:362:10:15:00|1|SG1|X|A|a|b|c\n");
      m.dir(new File(GroundScheduleChecker.EMAIL_FILE).getParent());
      m.later(GroundScheduleChecker.EMAIL_FILE);
      String out = Jobs.output(() -> GroundScheduleChecker.main(new String[0]));
      assertTrue(out.contains("found some diffs:\nIRIS_gnd_schedule_20991228.V01.txt\nwrote 2 new\n"), out);
      assertTrue(out.contains("email Run false"), out);
      assertEquals("IRIS_gnd_schedule_20200106.V01.txt\nIRIS_gnd_schedule_20991228.V01.txt\n",
          Files.readString(new File(GroundScheduleChecker.GND_CONTENTS).toPath()));
      assertEquals("", Files.readString(new File(GroundScheduleChecker.EMAIL_FILE).toPath()));

      // nothing new on the second run: no report is written
      new File(GroundScheduleChecker.EMAIL_FILE).delete();
      out = Jobs.output(() -> GroundScheduleChecker.main(new String[0]));
      assertTrue(out.contains("no new ground schedules"), out);
      assertFalse(new File(GroundScheduleChecker.EMAIL_FILE).exists());
    }
  }

  @Test
  void urgentWindowRunsFromNextUploadToTimelineBeforeNormalFDT() throws Exception
  {
    HCRConsts.initDateFormats();
    GroundScheduleChecker gsc = new GroundScheduleChecker();
    // Tuesday 2025-03-04 10:00: MOC cutoff Tue 23:00, next normal FDT Wed 15:00
    IntervalCare ic = gsc.doNextTimelineLogic(HCRConsts.timeFormatDB.parse("2025-03-04 10:00:00"));
    assertEquals("2025-03-05 04:00:00", HCRConsts.timeFormatDB.format(ic.start));
    assertEquals("2025-03-06 04:00:00", HCRConsts.timeFormatDB.format(ic.end));
    // Sunday 2025-03-09 10:00: no cutoff before Monday 23:00, which comes after Monday's FDT
    ic = gsc.doNextTimelineLogic(HCRConsts.timeFormatDB.parse("2025-03-09 10:00:00"));
    assertEquals(ic.start, ic.end);
    assertEquals("2025-03-11 04:00:00", HCRConsts.timeFormatDB.format(ic.start));
    // Thursday 2026-12-31 10:00: the look-ahead reaches 2027, where New Year's Day has no cutoff and no
    // timeline start the day after
    ic = gsc.doNextTimelineLogic(HCRConsts.timeFormatDB.parse("2026-12-31 10:00:00"));
    assertEquals("2027-01-01 04:00:00", HCRConsts.timeFormatDB.format(ic.start));
    assertEquals("2027-01-05 04:00:00", HCRConsts.timeFormatDB.format(ic.end));
    // Monday 2027-12-27 10:00: the look-ahead reaches 2028, which has no holiday table
    ic = gsc.doNextTimelineLogic(HCRConsts.timeFormatDB.parse("2027-12-27 10:00:00"));
    assertEquals("2027-12-28 04:00:00", HCRConsts.timeFormatDB.format(ic.start));
  }

  @Test
  void passLinesKnowTheirStationsAndStatus() throws Exception
  {
    HCRConsts.initDateFormats();
    GroundSchedPass p = GroundSchedPass.parsePass("7|2025:063:10:05:00|2025:063:10:15:00|1|AS3|X|B|a|b|c");
    assertEquals("AS1", p.station);
    assertFalse(p.badStation);
    assertTrue(p.usedPass);
    assertTrue(GroundSchedPass.parsePass("7|2025:063:10:05:00|2025:063:10:15:00|1|WS1|X|S|a|b|c").badStation);
    assertFalse(GroundSchedPass.parsePass("7|2025:063:10:05:00|2025:063:10:15:00|1|WS1|S|S|a|b|c").badStation);
    assertNull(GroundSchedPass.parsePass("7|2025:063:10:05:00|2025:063:10:15:00|1|SG1|X|Q|a|b|c"));
    assertNull(GroundSchedPass.parsePass("7|2025:063:10:05:00|2025:063:10:15:00|1|SG1|X"));
    // a pass moved by 4 s is the same pass, one moved by 5 s is not
    GroundSchedPass moved = GroundSchedPass.parsePass("7|2025:063:10:05:04|2025:063:10:15:30|1|AS1|X|A|a|b|c");
    assertEquals(0, p.compareTo(moved));
    assertTrue(p.compareTo(GroundSchedPass.parsePass("7|2025:063:10:05:05|2025:063:10:15:00|1|AS1|X|A|a|b|c")) < 0);
  }
}
