/*
 * Detects newly arrived ground-schedule files, compares the passes of the latest this-week and
 * next-week schedules against the versions recorded on the previous run, and grades each added or
 * removed pass by urgency for a report. needRun reads the recorded name list, lists the input
 * directory and rewrites the record when new names appear. It then loads passes through addPass,
 * gets the urgency window from doNextTimelineLogic, classifies the changes, writes the report to
 * EMAIL_FILE and launches a mail script. badStationLines and intervalCareString are instance state
 * that the parsing and window methods fill and needRun reads afterwards, so those calls must come
 * first. setup must run before needRun because it can redirect every path and set testXema.
 */
package com.telrevia.hcriris.fdtcheck;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Path settings are mutable statics so setup can prefix them. The per-instance lists only grow
 * over the instance's life, so each check run uses a new instance.
 */
public class GroundScheduleChecker
{
  // LOCATIONS OF THINGS 
  public static String FDT_OUTPUT = "/iris1/ops/fdt/output/";
  /**
   * Directory scanned with GndSchedFilter; addPass resolves bare file names against it.
   */
  public static String GND_INPUT = "/iris1/ops/fdt/transfer/moc2ops/gnd_sched-in/";
  /**
   * Holds one file name per line: the schedule names seen on the previous run. needRun reads it as
   * its baseline and overwrites it with the current listing whenever a new name appears. If it
   * cannot be read, needRun stops before doing anything else.
   */
  public static String GND_CONTENTS = "/iris1/ops/fdt/transfer/moc2ops/gndSchedInContents.txt";
  /**
   * needRun overwrites this report on every run that gets past its early returns, whether or not
   * mail is sent.
   */
  public static String EMAIL_FILE = "/iris1/ops/fdt/lockdir/emailReport.txt";

  /**
   * setup sets this from the host name. When true, needRun skips the signal file and the mail, and
   * carries on even when no new file arrived. doNextTimelineLogic also prints its candidate times.
   */
  public static boolean testXema = false;


  /**
   * Placed at the front of the report only when an urgent run survives the off-hours downgrade.
   * Bad-station lines are inserted later at index 0, so they appear above it.
   */
  public static final String URGENT_HEADER =
      "This email indicates there has been a ground schedule/pass change affecting today's timeline.\nPlanners please contact Alex Smith (asmith@mail.example, 555-0100) for more info or Jane (jdoe@mail.example, 555-0101 or 555-0102).\nIf you do not hear further, download new FDT from \nhttps://fdt.example/operations/planning/fdt/FDTIrisCurrent.tgz\n in 30 minutes; the job has started already  Check that the \"IRIS_rollview_<YYYYMMDD>_V<##>\" file is newer date/version than the old one.\nReload timeline with new FDT, checking the memory carefully to see impact of passes added/subtracted.\nThen do “Final submit” of timeline and let ops@mail.example know about the new version.\nBelow is more detail on what changed.\n\n";

  /**
   * Raw schedule lines whose parsed pass has badStation set, appended by both parse methods and
   * never cleared here. Any entry forces a report mail and selects the bad-station script.
   */
  private List<String> badStationLines = new ArrayList<>();
  /**
   * Dry run of needRun's classification on two absolute schedule paths. It prints its verdicts
   * instead of writing a report, and it tracks no S-band flag and launches nothing.
   */
  public void printTestCompares(String schedOne, String schedTwo)
  {
    TreeSet<GroundSchedPass> oldPasses = new TreeSet<>();
    TreeSet<GroundSchedPass> newPasses = new TreeSet<>();
    try
    {
      addPassAbsPath(oldPasses, schedOne);
      addPassAbsPath(newPasses, schedTwo);
      System.out.println(oldPasses.size() + " old passes " + newPasses.size() + " new ones");
      TreeSet<GroundSchedPass> brandNew = new TreeSet<>();
      brandNew.addAll(newPasses);
      brandNew.removeAll(oldPasses);
      TreeSet<GroundSchedPass> disappeared = new TreeSet<>();
      // Removed passes are drawn only from old passes with usedPass set, so an unused pass
      // dropping out is ignored, while every new pass can count as added. TreeSet set differences
      // match passes by GroundSchedPass ordering.
      addAllActive(disappeared, oldPasses);
      disappeared.removeAll(newPasses);
      
      boolean emailRunTest = false;
      boolean emailMediumRunTest = false;
      boolean emailUrgentRunTest = false;
      List<String> emailContentsTest = new ArrayList<>();
      if (brandNew.size() > 0 || disappeared.size() > 0)
      {
        System.out.println("doing a run");
        emailRunTest = true;
      }
      // A null argument makes the window use the current clock.
      IntervalCare ic = doNextTimelineLogic(null);
      for (GroundSchedPass p : brandNew)
      {
        //the pass overlaps the interval of care
        if (p.utcEnd.after(ic.start) && p.utcStart.before(ic.end))
        {
          // An X-band pass inside the window is urgent unless it is an SG antenna swap that
          // nonUrgentSGSwap accepts.
          if (p.type.equals("X"))
          {
            if (nonUrgentSGSwap(p, disappeared, true))
            {
              emailContentsTest.add("**SG antenna change marked non urgent for this appeared:");
              emailContentsTest.add(p.toString());
              continue;
            }
            emailUrgentRunTest = true;
            emailContentsTest.add("doing urgent run because this appeared:");
            emailContentsTest.add(p.toString());
            continue;
          } else
          {
            emailMediumRunTest = true;
            emailContentsTest.add("doing medium priority run because this S band appeared - are we expecting SBand changes?:");
            emailContentsTest.add(p.toString());
            continue;
          }
        } else if (p.type.equals("S") && p.utcStart.before(ic.end))
        {
          emailMediumRunTest = true;
          emailContentsTest.add("doing medium priority run because this S band appeared - are we expecting SBand changes?:");
          emailContentsTest.add(p.toString());
          continue;
        }
        // Any remaining added pass is reported but raises no priority flag.
        emailContentsTest.add("doing low priority run because this appeared:");
        emailContentsTest.add(p.toString());
      }
      for (GroundSchedPass p : disappeared)
      {
        // Removed passes have no S-band-before-end branch, so anything outside the window is low
        // priority.
        if (p.utcEnd.after(ic.start) && p.utcStart.before(ic.end))
        {
          if (p.type.equals("X"))
          {
            if (nonUrgentSGSwap(p, brandNew, false))
            {
              emailContentsTest.add("**SG antenna change marked non urgent for this disappeared:");
              emailContentsTest.add(p.toString());
              continue;
            }
            emailUrgentRunTest = true;
            emailContentsTest.add("doing urgent run because this disappeared:");
            emailContentsTest.add(p.toString());
            continue;
          } else
          {
            emailMediumRunTest = true;
            emailContentsTest.add("doing low priority run because this disappeared - BUT are we expecting SBand changes?:");
            emailContentsTest.add(p.toString());
            continue;
          }
        } else
        {
          emailContentsTest.add("doing low priority run because this disappeared:");
          emailContentsTest.add(p.toString());
        }
      }
      System.out.println("would have done " + emailRunTest + " and urgent = " + emailUrgentRunTest + " with message");
      for (String s : emailContentsTest)
      {
        System.out.println(s);
      }

    } catch (IOException e)
    {
      e.printStackTrace();
    }

  }
  
  /**
   * True only when p is at an SG-prefixed station and the other set holds any SG-prefixed pass on
   * the same orbit number, whatever the antenna.
   */
  private boolean differentSGMatch(GroundSchedPass p, TreeSet<GroundSchedPass> oppositeAppearDisappear)
  {
    if (!p.station.startsWith("SG"))
      return false;
    for (GroundSchedPass d: oppositeAppearDisappear)
    {
      //if it is a different antenna on the same orbit
      if (d.station.startsWith("SG") && d.orbitNum == p.orbitNum)
      {
          return true;
      }
    }
    return false;
  }

  /**
   * 
   * @param changed this one was deleted or added
   * @param oppositeAppearDisappear if pass added, set search on disappeared
   * @param changedPassAppeared true if the changed pass was added, false if it disappeared
   * @return if an SG pass on the same orbit was swapped for one at a station with a longer dump time
   */
  private boolean nonUrgentSGSwap(GroundSchedPass changed, TreeSet<GroundSchedPass> oppositeAppearDisappear, boolean changedPassAppeared)
  {
    if (!changed.station.startsWith("SG"))
      return false;
    // Station names match by exact string equality, so SG6 and SG64 are distinct entries.
    String[] sgStationsAscendingDumpTimes = new String[] { "SG22", "SG64", "SG6", "SG1", "SG3"};
    for (GroundSchedPass opp : oppositeAppearDisappear)
    {
      //if it is a different antenna on the same orbit
      if (opp.station.startsWith("SG") && opp.orbitNum == changed.orbitNum)
      {
        int indexChanged = -1;
        int indexOpposite = -1;
        for (int i = 0; i < sgStationsAscendingDumpTimes.length; i++)
        {
          if (sgStationsAscendingDumpTimes[i].equals(changed.station))
            indexChanged = i;
          if (sgStationsAscendingDumpTimes[i].equals(opp.station))
            indexOpposite = i;
        }
        System.out.println("changed pass has appeared (not disappeared): " + changedPassAppeared);
        System.out.println("index of changed pass " + changed.toString() + " is " + indexChanged + " and index of equiv pass " + opp.toString() + " is " + indexOpposite + " with higher meaning longer pass");
          if (indexChanged >= 0 && indexOpposite >= 0)
          {
            if (changedPassAppeared)
            {
              //an added pass is not urgent only if it dumps longer than the one it replaced
              if (indexChanged > indexOpposite)
                return true;
              return false;
            }
            //a removed pass is not urgent only if its replacement dumps longer
              if (indexChanged < indexOpposite)
                return true;
              return false;          
          }
        // A same-orbit SG pass at an unlisted station ends the search with false rather than
        // trying later matches.
        return false;
      }
    }
    return false;

  }

  /**
   * Main check. It first lists one fixed user's processes and quits if a listing line mentions the
   * run script while none mentions the other flag text. A failure of that command is printed and
   * the check carries on.
   */
  public void needRun() throws IOException
  {
    String cmd = "ps -fujdoe";
    try
    {
      String output = HCRConsts.runCmdGetOutput(cmd);
      String fdtFlag = "cronfdf_script";
      String starFlag = "stars";
      if (output.contains(fdtFlag) && !output.contains(starFlag))
      {
        System.out.println("found a jdoe job in:\n " + output);
        System.out.println("\n so exiting straightaway");
        return;
      }
    } catch (IOException e1)
    {
      e1.printStackTrace();
    } catch (InterruptedException e1)
    {
      e1.printStackTrace();
    }

    boolean emailRun = false;
    boolean emailUrgentRun = false;
    boolean emailMediumRun = false;
    List<String> emailContents = new ArrayList<>();

    // Reading the baseline is a precondition. A missing or unreadable record file aborts before
    // any report is written.
    TreeSet<String> oldFilenames = new TreeSet<>();
    try
    {
      BufferedReader read = new BufferedReader(new FileReader(GND_CONTENTS));
      while (true)
      {
        String line = read.readLine();
        if (line == null)
          break;
        oldFilenames.add(line);
      }
      read.close();
    } catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    TreeSet<String> curFilenames = new TreeSet<>();
    try
    {
      // File.list returns null when the directory cannot be read; the loop then throws and the
      // method aborts.
      String[] names = (new File(GND_INPUT)).list(new GndSchedFilter());
      for (String n : names)
      {
        curFilenames.add(n);
      }
    } catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    // Only names not seen before count as differences; files that vanished from the directory are
    // not reported.
    TreeSet<String> diffs = new TreeSet<>();
    diffs.addAll(curFilenames);
    diffs.removeAll(oldFilenames);
    try
    {
      if (!diffs.isEmpty())
      {
        System.out.println("found some diffs:");
        for (String d : diffs)
        {
          System.out.println(d);
        }

        // The record is rewritten before the passes are compared, so the next run treats these
        // names as old even if the comparison below fails.
        BufferedWriter write = new BufferedWriter(new FileWriter(GND_CONTENTS));
        for (String gs : curFilenames)
        {
          write.write(gs + "\n");
        }
        System.out.println("wrote " + curFilenames.size() + " new");
        write.close();
      } else
      {
        System.out.println("no new ground schedules");
        // With no new names the method returns before any report is written, unless testXema is
        // set.
        if (!testXema)
          return;
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }

    // Each pick is the highest-sorting name at or below a probe built from a date and version V99.
    String thisWeekLatest = pickThisWeek(curFilenames);
    String nextWeekLatest = pickNextWeek(curFilenames);
    System.out.println("looking for diffs in this/next week: " + thisWeekLatest + " " + nextWeekLatest);
    boolean anySBandChanges = false;
    // Passes are compared only when one of the two picked names is itself new. A new file for some
    // other week updates the record but triggers nothing.
    if (diffs.contains(thisWeekLatest) || diffs.contains(nextWeekLatest) || testXema)
    {
      System.out.println("change in near future, investigating further");
      String thisWeekOld = pickThisWeek(oldFilenames);
      String nextWeekOld = pickNextWeek(oldFilenames);
      String compareStr = "comparing ";
      // Only the weeks whose picked file changed are named in the summary line.
      if (!thisWeekLatest.equals(thisWeekOld))
        compareStr += thisWeekOld + " to " + thisWeekLatest;
      if (!nextWeekLatest.equals(nextWeekOld))
        compareStr += nextWeekOld + " to " + nextWeekLatest;
      System.out.println(compareStr);
      emailContents.add("FDT check run at " + new Date());
      emailContents.add(compareStr);

      TreeSet<GroundSchedPass> oldPasses = new TreeSet<>();
      TreeSet<GroundSchedPass> newPasses = new TreeSet<>();
      try
      {
        // Old and new sets each merge two weeks of files. A pass present in both files of one side
        // appears once, by ordering.
        addPass(oldPasses, thisWeekOld);
        addPass(oldPasses, nextWeekOld);
        addPass(newPasses, thisWeekLatest);
        addPass(newPasses, nextWeekLatest);
        System.out.println(oldPasses.size() + " old passes " + newPasses.size() + " new ones");
        TreeSet<GroundSchedPass> brandNew = new TreeSet<>();
        brandNew.addAll(newPasses);
        brandNew.removeAll(oldPasses);
        TreeSet<GroundSchedPass> disappeared = new TreeSet<>();
        addAllActive(disappeared, oldPasses);
        disappeared.removeAll(newPasses);
        // Any addition or removal creates a world-writable signal file through a shell, outside
        // test mode. It also marks the report for mailing even if every change turns out low
        // priority.
        if (brandNew.size() > 0 || disappeared.size() > 0)
        {
          System.out.println("doing a run");
          if (!testXema)
          {
            cmd = "touch /iris1/ops/fdt/lockdir/.fdtSignal; chmod 777 /iris1/ops/fdt/lockdir/.fdtSignal";
            Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
          }
          emailRun = true;
        }
        // This call also refreshes intervalCareString, which is read on the next line, so the
        // order matters.
        IntervalCare ic = doNextTimelineLogic(null);
        //this string has relevant info about start/end of next TL
        emailContents.add(intervalCareString);


        for (GroundSchedPass p : brandNew)
        {
          //the pass overlaps the interval of care
          if (p.utcEnd.after(ic.start) && p.utcStart.before(ic.end))
          {
            if (p.type.equals("X"))
            {
              if (nonUrgentSGSwap(p, disappeared, true))
              {
                emailContents.add("**SG antenna change marked non urgent for this appeared:");
                emailContents.add(p.toString());
                continue;
              }
              emailUrgentRun = true;
              emailContents.add("doing urgent run because this appeared:");
              emailContents.add(p.toString());
              continue;
            } else
            {
              emailMediumRun = true;
              emailContents.add("doing medium priority run because this S band appeared - are we expecting SBand changes?:");
              emailContents.add(p.toString());
              anySBandChanges = true;
              continue;
            }
          } else if (p.type.equals("S") && p.utcStart.before(ic.end))
          {
            emailMediumRun = true;
            emailContents.add("doing medium priority run because this S band appeared - are we expecting SBand changes?:");
            emailContents.add(p.toString());
            anySBandChanges = true;
            continue;
          }
          emailContents.add("doing low priority run because this appeared:");
          emailContents.add(p.toString());
        }
        for (GroundSchedPass p : disappeared)
        {
          // Removed passes follow the same window test as added ones, with the SG swap check
          // searching the added set instead.
          if (p.utcEnd.after(ic.start) && p.utcStart.before(ic.end))
          {
            if (p.type.equals("X"))
            {
              if (nonUrgentSGSwap(p, brandNew, false))
              {
                emailContents.add("**SG antenna change marked non urgent for this disappeared:");
                emailContents.add(p.toString());
                continue;
              }
              emailUrgentRun = true;
              emailContents.add("doing urgent run because this disappeared:");
              emailContents.add(p.toString());
              continue;
            } else
            {
              emailMediumRun = true;
              emailContents.add("doing medium priority run because this S band disappeared - are we expecting SBand changes?:");
              emailContents.add(p.toString());
              anySBandChanges = true;
              continue;
            }
          } else
          {
            emailContents.add("doing low priority run because this disappeared:");
            emailContents.add(p.toString());
          }
        }
        //MAKE SURE YOU GO THROUGH THIS CAREFULLY IF YOU CHANGE THE LOGIC OF THE FIRST TWO LOOPS
        //now compare equivalent passes in old and new and report any whose end times shifted
        try
        {
          //these are equivalent pass in old and new
          TreeSet<GroundSchedPass> common = new TreeSet<>();
          // disappeared holds only used passes, so common also keeps unused old passes that
          // vanished. Those find no new instance and are skipped below.
          common.addAll(oldPasses);
          common.removeAll(disappeared);
          for (GroundSchedPass p : common)
          {
            GroundSchedPass oldInstance = null;
            GroundSchedPass newInstance = null;
            // Instances are found by equals with a linear scan, and the last match wins. Two
            // passes judged equivalent can still carry different end times, which is what this
            // loop reports.
            for (GroundSchedPass q : oldPasses)
            {
              if (q.equals(p))
                oldInstance = q;
            }
            for (GroundSchedPass q : newPasses)
            {
              if (q.equals(p))
                newInstance = q;
            }
            if (oldInstance == null || newInstance == null) continue;
            // Example: an old end of 10:00:00 against a new end of 10:00:04 is 4000 ms and is not
            // reported; against 10:00:06 it is 6000 ms and is reported. These lines are
            // informational and set no priority flag.
            if (Math.abs(oldInstance.utcEnd.getTime() - newInstance.utcEnd.getTime()) > 5000) //anything more than 5 seconds matters
            {
              emailContents.add("Pass with endtime shift only (marked as equivalent):\n");
              emailContents.add(oldInstance + "\n");
              emailContents.add(newInstance + "\n");
            }
          }
        } catch (Exception e)
        {
          e.printStackTrace();
          emailContents.add("problem on compare old/new for the end timeshift");
        }

      } catch (IOException e1)
      {
        e1.printStackTrace();
      }
      // The banner goes to index 0, ahead of every line added so far.
      if (anySBandChanges)
        emailContents.add(0, "***This report has S-band changes***");

    }
    //during off hours (23:00 to 12:00 UTC) downgrade urgent to medium
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    int hour = c.get(Calendar.HOUR_OF_DAY);
    // Off-hours cover UTC hours 23 through 11. At hour 22 the run stays urgent; at hour 11 it
    // becomes medium.
    if (emailUrgentRun && (hour >= 23 || hour < 12))
    {
      emailContents.add("turned urgent -> medium because of current time of day (off-hours schedule release?)");
      emailUrgentRun = false;
      emailMediumRun = true;
    }
    System.out.println("email Run " + emailRun);
    System.out.println("xema " + testXema);
    BufferedWriter write = new BufferedWriter(new FileWriter(EMAIL_FILE));
    if (emailUrgentRun)
    {
      //prepend the instructions for planners
      emailContents.add(0, URGENT_HEADER);
    } 
    // Each bad-station line is inserted at index 0, so they end up in reverse order above
    // everything else, including the urgent header.
    if (badStationLines != null && badStationLines.size() > 0)
    {
      emailRun = true;
      for (String bsl: badStationLines)
        emailContents.add(0, "did not recognize station: " + bsl);
    }
    for (String s : emailContents)
    {
      System.out.println(s);
      write.write(s + "\n");
    }
    write.close();
    // Script precedence is bad station, then urgent, then medium, then normal. The script is
    // started without waiting for it to finish.
    if (emailRun && !testXema)
    {
      String mailcmd = "/iris1/ops/fdt/lockdir/NormalMailScript";
      if (emailUrgentRun)
      {
        mailcmd = "/iris1/ops/fdt/lockdir/UrgentMailScript";
      } else if (emailMediumRun)
        mailcmd = "/iris1/ops/fdt/lockdir/MediumMailScript";
      if (badStationLines != null && badStationLines.size() > 0)
      {
        mailcmd = "/iris1/ops/fdt/lockdir/BadStationMailScript";
      }
      try
      {
        System.out.println("sending mail");
        System.out.println(mailcmd);
        Runtime.getRuntime().exec(mailcmd);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }

  }

  /**
   * Copies into the target only those passes whose usedPass flag is set.
   */
  private void addAllActive(TreeSet<GroundSchedPass> disappeared, TreeSet<GroundSchedPass> oldPasses)
  {
    for (GroundSchedPass pass : oldPasses)
    {
      if (pass.usedPass)
        disappeared.add(pass);
    }
  }

  /**
   * Day-of-year numbers per year that doNextTimelineLogic treats as holidays. A year with no table
   * gets an empty list, which means no holidays.
   */
  public static final int[] MOC_HOLIDAYS_2025 = new int[] { 1, 20, 48, 146, 170, 185, 244, 286, 315, 331, 332, 357, 358, 359, 363, 365 };
  public static final int[] MOC_HOLIDAYS_2026 = new int[] { 1, 2, 19, 47, 145, 170, 184, 250, 285, 315, 330, 331 };
  public static final int[] MOC_HOLIDAYS_2027 = new int[] { 1, 18, 46, 151, 169, 186, 249, 284, 315, 329, 330, 358, 365 };

  /**
   * Set by every doNextTimelineLogic call and read by needRun right after that call.
   */
  private String intervalCareString = "";

  /**
   * 
   * @return start and end of the timeline interval where changes are urgent
   */
  public IntervalCare doNextTimelineLogic(Date testNow)
  {
    TreeMap<Integer, List<Integer>> hdayMap = new TreeMap<>();
    for (int y = 2025; y <= 2027; y++)
    {
      List<Integer> hdays = new ArrayList<>();
      if (y == 2025)
      {
        for (int h : MOC_HOLIDAYS_2025)
          hdays.add(h);
      }
      if (y == 2026)
      {
        for (int h : MOC_HOLIDAYS_2026)
          hdays.add(h);
      }
      if (y == 2027)
      {
        for (int h : MOC_HOLIDAYS_2027)
          hdays.add(h);
      }
      hdayMap.put(y, hdays);
    }
    Date now = new Date();
    if (testNow != null)
      now = testNow;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTimeInMillis(now.getTime());
    // Only the hour, minute and second are reset, so every candidate keeps the current
    // millisecond.
    c.set(Calendar.HOUR_OF_DAY, 4);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    // Today's date is saved so the later loops can rewind c after this loop has advanced it 15
    // days.
    int startDayYear = c.get(Calendar.DAY_OF_YEAR);
    int startYear = c.get(Calendar.YEAR);
    TreeSet<Date> nextTLStarts = new TreeSet<>();
    for (int i = 0; i < 15; i++)
    {
      //next timeline start is a future 04:00 UTC, skipping the day after a holiday and Sundays/Mondays
      if (c.getTime().after(now))
      {
        boolean addThis = true;
        int year = c.get(Calendar.YEAR);
        int doy = c.get(Calendar.DAY_OF_YEAR);
        Calendar prev = (Calendar) c.clone();
        prev.add(Calendar.DAY_OF_YEAR, -1);
        // The holiday test looks at the previous day, so a start right after a holiday is skipped.
        // Calendar arithmetic carries the year back across the first day of a year.
        if (hdayMap.getOrDefault(prev.get(Calendar.YEAR), new ArrayList<>()).contains(prev.get(Calendar.DAY_OF_YEAR)))
          addThis = false;
        int day = c.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.MONDAY || day == Calendar.SUNDAY)
        {
          addThis = false;
        }
        if (addThis)
          nextTLStarts.add(c.getTime());
      }
      c.add(Calendar.DAY_OF_YEAR, 1);
    }
    //MOC cutoffs are 23:00 UTC on weekdays that are not holidays
    TreeSet<Date> nextMocCutoffs = new TreeSet<>();
    // The hour is changed and the date rewound to today. DAY_OF_YEAR is set last, so it decides
    // the date.
    c.set(Calendar.HOUR_OF_DAY, 23);
    c.set(Calendar.YEAR, startYear);
    c.set(Calendar.DAY_OF_YEAR, startDayYear);
    for (int i = 0; i < 15; i++)
    {
      if (c.getTime().after(now))
      {
        boolean addThis = true;
        int year = c.get(Calendar.YEAR);
        int doy = c.get(Calendar.DAY_OF_YEAR);
        // Unlike timeline starts, cutoffs are skipped when the day itself is a holiday.
        if (hdayMap.getOrDefault(year, new ArrayList<>()).contains(doy))
          addThis = false;
        int day = c.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY)
        {
          addThis = false;
        }
        if (addThis)
          nextMocCutoffs.add(c.getTime());
      }
      c.add(Calendar.DAY_OF_YEAR, 1);
    }
    TreeSet<Date> nextFDTNormal = new TreeSet<>();
    // These 8 days always include at least one Monday after today, so nextFDTNormal is never
    // empty. Holidays are not considered here.
    c.set(Calendar.HOUR_OF_DAY, 15);
    c.set(Calendar.YEAR, startYear);
    c.set(Calendar.DAY_OF_YEAR, startDayYear);
    for (int i = 0; i < 8; i++)
    {
      //normal FDT runs are at a future 15:00 UTC on Monday, Wednesday or Friday
      if (c.getTime().after(now))
      {
        int day = c.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.MONDAY || day == Calendar.FRIDAY || day == Calendar.WEDNESDAY)
        {
          nextFDTNormal.add(c.getTime());
        }
      }
      c.add(Calendar.DAY_OF_YEAR, 1);
    }
    if (testXema)
    {
      System.out.println("\n\n**all FDT normal:");
      for (Date fdt : nextFDTNormal)
      {
        System.out.println(fdt);
      }
      System.out.println("\n\n**all MOC Cutoffs:");
      for (Date moc : nextMocCutoffs)
      {
        System.out.println(moc);
      }
      System.out.println("\n\n**all TL Starts:");
      for (Date tl : nextTLStarts)
      {
        System.out.println(tl);
      }
    }
    //urgency spans from the first moc cutoff to endMoc
    Date firstMoc = nextMocCutoffs.first();
    //urgency end is the last moc cutoff at or before the next normal FDT
    Date endMoc = nextMocCutoffs.floor(nextFDTNormal.first());
    //if there is no such cutoff, or it is the first one, use the following cutoff
    if (endMoc == null || endMoc.equals(firstMoc))
    {
      // higher returns the cutoff after the first one.
      endMoc = nextMocCutoffs.higher(firstMoc);
    }
    // Both window ends snap forward to the first timeline start at or after their cutoff.
    Date startCare = nextTLStarts.ceiling(firstMoc);
    Date endCare = nextTLStarts.ceiling(endMoc);
    //if FDT normal happens before the next moc cutoff, e.g. during a holiday
    if (firstMoc.after(nextFDTNormal.first()))
    {
      System.out.println("special (holiday?) case where next moc upload is after FDT so cancelling all urgency");
      // A zero-length window leaves only a pass spanning that exact instant inside it.
      endCare = startCare;
    }
    System.out.println("moc cutoffs: " + firstMoc + " " + endMoc);
    intervalCareString = "relevant times for urgent run would be between: " + startCare + " and " + endCare;
    System.out.println(intervalCareString);
    IntervalCare ic = new IntervalCare();
    ic.end = endCare;
    ic.start = startCare;
    return ic;
  }

  /**
   * Reads an absolute path line by line. Lines that parsePass rejects with null are skipped. A
   * pass equal by ordering to one already present is not added again, but its line is still
   * recorded if its station was unrecognised.
   */
  public void addPassAbsPath(TreeSet<GroundSchedPass> set, String fileName) throws IOException
  {
    BufferedReader read = new BufferedReader(new FileReader(fileName));
    while (true)
    {
      String line = read.readLine();
      if (line == null)
        break;
      GroundSchedPass p = GroundSchedPass.parsePass(line);
      if (p != null)
      {
        if (p.badStation)
          badStationLines.add(line);
        set.add(p);
      }
    }
    read.close();

  }

  /**
   * Same parsing as addPassAbsPath, for a bare file name inside GND_INPUT.
   */
  public void addPass(TreeSet<GroundSchedPass> set, String fileNameLocal) throws IOException
  {

    BufferedReader read = new BufferedReader(new FileReader(GND_INPUT + File.separator + fileNameLocal));
    while (true)
    {
      String line = read.readLine();
      if (line == null)
        break;
      GroundSchedPass p = GroundSchedPass.parsePass(line);
      if (p != null)
      {
        if (p.badStation)
          badStationLines.add(line);
        set.add(p);
      }
    }
    read.close();

  }

  /**
   * Date formats are initialised first because the pick methods format dates with them. needRun
   * still runs if setup failed, leaving the default paths and testXema false.
   */
  public static void main(String[] args) throws ParseException
  {
    GroundScheduleChecker check = new GroundScheduleChecker();
    System.out.println(new Date());
    try
    {
      HCRConsts.initDateFormats();
      setup();
      if (testXema)
      {
        check.printTestCompares("/irisa/moc/gnd_sched-in/IRIS_gnd_schedule_20251215.V07.txt",
            "/irisa/moc/gnd_sched-in/IRIS_gnd_schedule_20251215.V10.txt");
      }
    } catch (UnknownHostException e1)
    {
      e1.printStackTrace();
    } catch (IOException e)
    {
      e.printStackTrace();
    }

    try
    {
      check.needRun();
    } catch (IOException e)
    {
      e.printStackTrace();
    }

  }

  /**
   * Hosts whose name contains either marker get network-mounted paths, a local report file and
   * test mode.
   */
  private static void setup() throws UnknownHostException
  {
    if (InetAddress.getLocalHost().getHostName().contains("xema") || InetAddress.getLocalHost().getHostName().contains("vpn"))
    {
      GroundScheduleChecker.FDT_OUTPUT = "/net/orbit" + GroundScheduleChecker.FDT_OUTPUT;
      GroundScheduleChecker.GND_INPUT = "/net/orbit" + GroundScheduleChecker.GND_INPUT;
      GroundScheduleChecker.GND_CONTENTS = "/net/orbit" + GroundScheduleChecker.GND_CONTENTS;
      //NOTE THE EMAIL IS HARD CODED SO IF YOU GET RID OF TESTXEMA, GET RID OF THIS OVERRIDE OF EMAIL FILE AND THE NEEDRUN BOOLEAN
      GroundScheduleChecker.EMAIL_FILE = "/Users/asmith/sampleEmail.txt";
      GroundScheduleChecker.testXema = true;
      System.out.println("is xema");
    } else
    {
      testXema = false;
    }

  }

  /**
   * File names are split on dots; only names with exactly three parts count, and their middle part
   * is collected. The greatest by string order is printed, and an empty set makes last throw.
   */
  public static void maxVersionNumber()
  {
    String dir = "/net/orbit/iris1/ops/fdt/transfer/moc2ops/gnd_sched-in";
    String[] list = new File(dir).list();
    TreeSet<String> vs = new TreeSet<>();
    for (String s : list)
    {
      String[] parts = s.split("\\.");
      if (parts.length == 3)
      {
        vs.add(parts[1]);
      }
    }
    System.out.println(vs.last());
  }

  /**
   * floor returns the greatest name not above the probe. Example: if both V03 and V07 names carry
   * today's date part, V07 is returned, since both sort below V99. With no such names, an
   * earlier-sorting name is returned, and null when nothing sorts below.
   */
  public String pickThisWeek(TreeSet<String> gScheds)
  {
    String testName = "IRIS_gnd_schedule_" + HCRConsts.gSchedFileFormat.format(new Date()) + ".V99.txt";
    return gScheds.floor(testName);
  }

  public String pickNextWeek(TreeSet<String> gScheds)
  {
    Date nextWeek = new Date();
    //one week in ms
    nextWeek.setTime(nextWeek.getTime() + 604800000L);
    String testName = "IRIS_gnd_schedule_" + HCRConsts.gSchedFileFormat.format(nextWeek) + ".V99.txt";
    return gScheds.floor(testName);
  }

  /**
   * Steps a probe forward one week at a time from a fixed parsed instant, collecting each week's
   * pick in order. It stops at the first pick already collected, including a repeated null.
   */
  public List<String> pickAllCurrentLatestVersions(TreeSet<String> gScheds) throws ParseException
  {
    Date toCheck = new Date();
    //fixed start date
    toCheck = HCRConsts.irisObsdirFormat.parse("20260105_1200000");
    List<String> results = new ArrayList<>();
    while (true)
    {
      String testName = "IRIS_gnd_schedule_" + HCRConsts.gSchedFileFormat.format(toCheck) + ".V99.txt";
      String curBest = gScheds.floor(testName);
      // Once the probe passes the newest file the floor repeats, which ends the loop. Two
      // consecutive weeks picking the same file also end it early.
      if (results.contains(curBest))
        return results;
      results.add(curBest);
      toCheck.setTime(toCheck.getTime() + 604800000L);
    }
  }

  /**
   * If listing the directory fails, the set stays empty and every pick is null.
   */
  public List<String> pickAllCurrentLatestVersions() throws ParseException
  {
    TreeSet<String> curFilenames = new TreeSet<>();
    try
    {
      String[] names = (new File(GND_INPUT)).list(new GndSchedFilter());
      for (String n : names)
      {
        curFilenames.add(n);
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return pickAllCurrentLatestVersions(curFilenames);
  }

  /**
   * A non-static inner class, so it needs an enclosing instance. It accepts names with the
   * schedule prefix and the .txt suffix, case-sensitively.
   */
  public class GndSchedFilter implements FilenameFilter
  {

    @Override
    public boolean accept(File dir, String name)
    {
      if (name.startsWith("IRIS_gnd_schedule_") && name.endsWith(".txt"))
        return true;
      return false;
    }

  }

  /**
   * Offline analysis. It loads every file in a fixed directory, keeps only X-band passes within an
   * orbit range, and loads a frame report. It then prints the scheduled passes with no report
   * entry on the same orbit at the same station, where any SG station counts as a match. Finally
   * it drops SG stations other than SG1 from both sets and prints the counts.
   */
  public void findOnesNotDumped() throws IOException, ParseException
  {
    int minOrbit = 36007;
    int maxOrbit = 36464;
    TreeSet<GroundSchedPass> gndSchedSet = new TreeSet<GroundSchedPass>();
    TreeSet<GroundSchedPass> frameReportSet = new TreeSet<GroundSchedPass>();

    String schedDir = "/Users/asmith/GroundSchedulesParseMarch2020/";
    String[] schedsEnd = new File(schedDir).list();
    for (String fn : schedsEnd)
    {
      String schedFilePath = schedDir + fn;
      addPassAbsPath(gndSchedSet, schedFilePath);
    }
    System.out.println("found total of " + gndSchedSet.size() + " in all ground schedules (before month trim)");
    List<GroundSchedPass> trimOut = new ArrayList<>();
    for (GroundSchedPass p : gndSchedSet)
    {
      if (p.orbitNum < minOrbit || p.orbitNum > maxOrbit)
        trimOut.add(p);
      // A pass that is both out of range and not X-band is queued twice; removeAll tolerates the
      // duplicate.
      if (!p.type.equals("X"))
        trimOut.add(p);
    }
    gndSchedSet.removeAll(trimOut);

    BufferedReader br = new BufferedReader(new FileReader("/Users/asmith/xband_frame_count_2020_03.log"));
    while (true)
    {
      String line = br.readLine();
      if (line == null)
        break;
      GroundSchedPass p = GroundSchedPass.parseFrameReport(line);
      if (p != null)
        frameReportSet.add(p);
    }
    br.close();

    System.out.println("found total of " + gndSchedSet.size() + " and " + frameReportSet.size());
    List<GroundSchedPass> marginRejects = new ArrayList<>();
    for (GroundSchedPass p : gndSchedSet)
    {
      System.out.println("GroundSchedSet record: " + p);
      boolean foundMatch = false;
      // Each scheduled pass is checked against the whole report set, so the cost is the product of
      // the two set sizes.
      for (GroundSchedPass fp : frameReportSet)
      {
        if (p.orbitNum == fp.orbitNum)
        {
          if (p.station.equals(fp.station))
          {
            foundMatch = true;
          }
          if (p.station.startsWith("SG") && fp.station.startsWith("SG"))
          {
            foundMatch = true;
          }
        }
      }
      if (!foundMatch)
      {
        marginRejects.add(p);

      }
    }
    System.out.println(marginRejects.size() + " in margin rejects");
    for (GroundSchedPass p : marginRejects)
    {
      System.out.println(p);
    }

    // This trim happens after the unmatched list is printed, so it affects only the final counts.
    trimOut.clear();
    for (GroundSchedPass p : gndSchedSet)
    {
      if (p.station.startsWith("SG") && !p.station.equals("SG1"))
        trimOut.add(p);
    }
    gndSchedSet.removeAll(trimOut);
    trimOut.clear();
    for (GroundSchedPass p : frameReportSet)
    {
      if (p.station.startsWith("SG") && !p.station.equals("SG1"))
        trimOut.add(p);
    }
    frameReportSet.removeAll(trimOut);
    System.out.println("found total of " + gndSchedSet.size() + " and " + frameReportSet.size());

  }

  /**
   * Keeps filtered names containing the given text anywhere, and returns them in sorted order
   * because they pass through a TreeSet.
   */
  public List<String> pickAllVersionsForDate(String datePart)
  {

    TreeSet<String> curFilenames = new TreeSet<>();
    try
    {
      String[] names = (new File(GND_INPUT)).list(new GndSchedFilter());
      for (String n : names)
      {
        if (n.contains(datePart))
          curFilenames.add(n);
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    ArrayList<String> retval = new ArrayList<String>();
    for (String n : curFilenames)
    {
      retval.add(n);
    }
    return retval;
  }

}
