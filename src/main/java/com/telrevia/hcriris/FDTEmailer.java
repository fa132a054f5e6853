/*
 * Builds a status message about the newest FDT output and emails it. main picks the newest dated
 * directory under SRCDIR and warns if it is older than MAXDIFF. It then reads that directory's
 * single TLE report for the acceptance phrase, both TLE dates and the distance lines, and checks
 * that the cron log is recent and carries a finished marker. Each check appends a ** tagged line
 * and may set warn, which adds _WARNING to the subject; an exception also becomes a message line,
 * so a mail goes out on every run.
 */
package com.telrevia.hcriris;

import com.telrevia.GenUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * checks on latest fdt products to make sure they are reasonable, then 
 * sends status out
 */
public class FDTEmailer {

   /**
    * One hour in milliseconds (3600*1000 = 3,600,000), used as the age limit for both the newest
    * directory and the cron log.
    */
   public static final long MAXDIFF = 3600*1000;
   public static final String SRCDIR = "/net/orbit/iris1/ops/fdt/output/";
   public static final String OUTFILE = "/net/orbit/iris1/ops/fdt/output/cron/latest.out";
   
   public static final boolean HACK_NOROLL = false;
   public static final int HACK_NOROLL_DAYS = 21;

   /**
    * Shared by getLatestFDTDirPath and main; main sets its time zone first, so directory names are
    * read in that zone.
    */
   public static DateFormat dirFormat = new SimpleDateFormat("ddMMMyyyy_HHmmss");
   public static File getLatestFDTDirPath()
   {
      // Only directories dated strictly after this baseline can win; if none does, the method
      // returns null.
      Date latest = null;
      try {
         latest = dirFormat.parse("01Jan2013_120000");
      } catch (ParseException e1) {
         e1.printStackTrace();
      }
      File latestFile = null;
      for (File dir : new File(SRCDIR).listFiles(new DirFilter()))
      {
         try {
            // Names that do not fit ddMMMyyyy_HHmmss throw and are skipped; because after() is
            // strict, the first of two equal dates is kept.
            Date cur = dirFormat.parse(dir.getName());
            if (cur.after(latest))
            { 
               latest = cur;
               latestFile = dir;
            }
         } catch (Exception e)
         {
            continue;
         }
      }
      return latestFile;
   }
   
   public static void main(String args[]) throws ParseException, IOException
   {
      
      String msgContent = ""; 
      boolean warn = false;
 
      //WARNING - time zone has to match that that was printed out by fdt - currently assumed PDT/PT
      try {


         // Must come before getLatestFDTDirPath, whose parsing depends on the zone.
         dirFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
         File latest = getLatestFDTDirPath();

         
         //make sure freshly generated FDTs
         if (latest != null)
         {
            Date time = dirFormat.parse(latest.getName());
            Date now = new Date();
            // Latency is milliseconds times 0.001; for example, a gap of 5,400,000 ms prints
            // 5400.0 sec and, being above MAXDIFF, also flags the directory as stale.
            msgContent+="**Latency of dirTime to now: "+(0.001*(now.getTime()-time.getTime()))+" sec;";
            if (now.getTime()-time.getTime() > MAXDIFF)
            {
               msgContent+="**ERROR - FDT stale ("+latest.getAbsolutePath()+")";
               warn = true;
            }
         }
         else
         {
            msgContent+="**ERROR - no dated FDT output directory found in "+SRCDIR;
            warn = true;
         }
         
         // Exactly one report is required; zero, several, or no directory at all fall to the error
         // branch below.
         File [] tlefiles = latest == null ? null : latest.listFiles(new TLERepFilter());
         if (tlefiles != null && tlefiles.length == 1)
         {
            DateFormat tleDateF = new SimpleDateFormat("dd-MMM-yyyy");
                        
            String flag = "New TLE is acceptable, will use new TLE";
            String distFlag = "Distance between TLEs at";
            boolean foundFlag = false;
            String line;
            BufferedReader read = new BufferedReader(new FileReader(tlefiles[0]));
            
            String  d1 = null, d2 = null;
            String df1 = "TLE 1 date:",df2="TLE 2 date:";
            while (true)
            {
                 line = read.readLine();
                 if (line == null) break;
    
                 // The acceptance phrase is matched without regard to case. For the dates, a later
                 // line carrying the same label overwrites an earlier one, and only the label text
                 // is removed from the stored line.
                 if (line.toLowerCase().contains(flag.toLowerCase())) foundFlag = true;
                 if (line.contains(df1)) d1 = line.replace(df1,"");
                 if (line.contains(df2)) d2 = line.replace(df2,"");
                 if (line.contains(distFlag))
                 {
                    // Distance lines are copied into the message as they are.
                    msgContent+="\n**"+line+"**\n";
                 }
            }            
            read.close();

            if (d1 == null || d2 == null)
            {
               msgContent+="**WARN - Missing TLE dates";
               warn = true;            
            }
            else
            {
               // Equal date strings warn, but the recency check below still runs.
               if (d1.equals(d2))
               {
                  msgContent+="**WARN - TLE dates same, no update?";
                  warn = true;
               }
               try
               {
                  Date second = tleDateF.parse(d2);
                  Date yesterday = new Date();
                  // The cutoff is 1000*3600*24*5 = 432,000,000 ms, five days before now, which
                  // still fits in an int. A second TLE dated before it warns, and a date that
                  // fails to parse warns through the catch.
                  yesterday.setTime(yesterday.getTime()-1000*3600*24*5);
                  if (yesterday.after(second))
                  {
                     msgContent+="**WARN - second TLE date not recent";
                     warn = true;            
                  }
               } catch (Exception e)
               {
                  msgContent+="**WARN - error parsing/comparing TLE dates";
                  warn = true;                           
               }
            }
            
            // A missing acceptance phrase is reported as a rejection.
            if (foundFlag)
            {
               msgContent+="**CHECK - TLE accepted";
            }
            else
            {
               msgContent+="**WARN - TLE rejected";
               warn = true;            
            }

         }
         else
         {
            msgContent+="**ERROR - tle report not found (or too many) in "+(latest == null ? SRCDIR : latest.getAbsolutePath());
            warn = true;
         }
      
         
         //make sure finished
         File cronout = new File(OUTFILE);
         if (cronout.exists())
         {
            Date now = new Date();
            // The log must have been modified within MAXDIFF. The done marker needs both "finished
            // in" and "seconds" on one line, matched without regard to case.
            if (now.getTime()-cronout.lastModified() <= MAXDIFF)
            {
               String line;
               boolean foundDone = false;
               BufferedReader read = new BufferedReader(new FileReader(cronout));
               while (true)
               {
                  line = read.readLine();
                  if (line == null) break;
                  if (line.toLowerCase().contains("finished in") && line.toLowerCase().contains("seconds")   ) foundDone = true;
               }            
               read.close();
               if (!foundDone)
               {
                  msgContent+="**ERROR - "+OUTFILE+" missing the done marker";
                  warn = true;            
               }
               else
               {
                  msgContent+="**CHECK - "+OUTFILE+" reports done";                  
               }
            }
            else
            {
               msgContent+="**ERROR - cronout stale ("+OUTFILE+")";
               warn = true;
            }
         }
         else
         {
            msgContent+="**ERROR - can't find cron output at "+OUTFILE;
            warn = true;
         }
      }
      catch (Exception exc)
      {
         // Any exception in the checks above becomes a message line and a warning instead of
         // stopping the run, so the mail is still sent.
         msgContent+="**EXCEPTION IN CHECK PROGRAM: "+exc.getMessage();
         warn = true;            
      }

      
      List<String> emails = new ArrayList<String>();
      emails.add("recipient1@mail.example");
      emails.add("recipient2@lab.example");
      emails.add("recipient3@lab.example");
      
      String niceHost = System.getenv("HOST");
      // The fallback keeps substring from failing on an empty value. For example, HOST abc becomes
      // Abc and the subject FDT_Check_Abc, or FDT_Check_Abc_WARNING.
      if (niceHost == null || niceHost.isEmpty()) niceHost = "unknown";
      niceHost = niceHost.substring(0,1).toUpperCase()+niceHost.substring(1);
      String subject = "FDT_Check_"+niceHost;
      if (warn)
      {
         subject+="_WARNING";
      }

      //drop the message into a temp file
      File mailTemp = new File("/home/someuser/fdtMailTemp.txt");
      // The temp file is overwritten each run and then handed to GenUtil.sendmail along with the
      // subject and recipients.
      BufferedWriter bw = new BufferedWriter(new FileWriter(mailTemp));
      bw.write(msgContent+"\n");
      bw.close();
      GenUtil.sendmail(subject, mailTemp, emails);
      
      System.out.println("should have sent email like:");
      System.out.println(subject+"\n");
      System.out.println(msgContent);
      System.out.println("to: "+emails);
   }
   
   public static void VetoRolls(String basepath)
   {
      File dir = new File(basepath);
      String [] starFiles = dir.list(new StarFileFilter());
      // Names are sorted in a TreeSet so that last() gives the lexicographically greatest one.
      TreeSet<String> sf = new TreeSet<String>();
      for (String f : starFiles)
      {
         sf.add(f);
      }
      String mostRecent = sf.last();
      if (mostRecent != null)
      {
         if (mostRecent.contains(".V"))
         {
            mostRecent.substring(mostRecent.indexOf(".V")).replace(".V","");
         }
         
      }
      
   }
   
   
}
