/*
 * Writes a tcsh script holding one rsync command per day, for DAYS_BACK days counting back from
 * now, then makes it executable without running it. Day paths come from HCRConsts.pathFormatDay,
 * and fixed-length prefixes of each path pick the source day folder and the target month folder.
 * When the span crosses a month boundary, a whole-month command is built and printed, but it is
 * not written to the script.
 */
package com.telrevia.bgimg;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class JP2K_Rsyncer {

    /**
     * Overridden only when exactly one argument is given and it parses to at least 1. Otherwise this default
     * stays.
     */
    public static int DAYS_BACK = 10;
    /**
     * Overwritten on every run.
     */
    public static final String SCRIPT_FILE =  "/home/obsuser/RunJP2KRsyncScript";

     public static void main (String[] args) throws IOException {
         HCRConsts.initDateFormats();
         System.out.println("starting at " + new Date());
         System.out.println("by default syncing back " + DAYS_BACK + " days; provide an int argument to change that");


         // With no arguments or more than one, the default lookback stays.
         if (args.length == 1) {
             try {
                 int parsedDays = Integer.parseInt(args[0]);
                 if (parsedDays < 1) {
                     throw new NumberFormatException("lookback must be at least 1 day: " + parsedDays);
                 }
                 DAYS_BACK = parsedDays;
                 System.out.println("set lookback to " + DAYS_BACK + " days");
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }

         Date rsyncDate = new Date(); //start with now, and back from here.
         int daysBack = 0;
         String firstDayString = null;
         String lastDayString = null;
         BufferedWriter scriptWrite = new BufferedWriter(new FileWriter(SCRIPT_FILE));
         scriptWrite.write("#!/bin/tcsh\n");
         scriptWrite.write("source /home/obsuser/.ssh/agentout\n");
         while (daysBack < DAYS_BACK) {
             String  pathStr = HCRConsts.pathFormatDay.format(rsyncDate);
             if (firstDayString == null) {
                 firstDayString = pathStr;
             }
             lastDayString = pathStr;
             System.out.println(pathStr);

             // If the path format is yyyy/mm/dd/, the first 10 characters name the day folder and
             // the first 8 name the month folder with its trailing slash.
             String thruDayStr = pathStr.substring(0, 10);
             String thruMonthStr = pathStr.substring(0, 8);
             String rsyncCmd = "rsync -av /ariel/triton2/viz2/media/hv_jp2kwrite/v0.8/jp2/AIA/"
                     + thruDayStr + "  obsuser@mirror.example:/home/jsoc/aia/images/" + thruMonthStr;

             System.out.println("would run:\n");
             System.out.println(rsyncCmd);
             scriptWrite.write(rsyncCmd + "\n");

             daysBack++;
             // Steps back exactly 86400000 ms, which is 24 hours.
             rsyncDate.setTime(rsyncDate.getTime() - (long)86400000);



         }

         // The first string is today and the last is the oldest day; DAYS_BACK is at least 1, so
         // the loop ran and both are set.
         String firstMonthString = firstDayString.substring(0, 8);
         String lastMonthString = lastDayString.substring(0, 8);
         System.out.println("comparing first/last month "  + firstMonthString + " --- " + lastMonthString);
         if (!firstMonthString.equals(lastMonthString)) {
             System.out.println("since over month boundary, also sending the whole new month");
             // Under the same pattern, 7 characters give the month without its slash and 5 give
             // the year with its slash.
             String thruNewMonthStr = firstMonthString.substring(0, 7);
             String thruYearStr = firstMonthString.substring(0,5);

             String rsyncCmd = "rsync -av /viz2/media/hv_jp2kwrite/v0.8/jp2/AIA/"
                     + thruNewMonthStr + "  obsuser@mirror.example:/home/jsoc/aia/images/" + thruYearStr;

             System.out.println("would run (debug print - not actually live yet):\n");
             System.out.println(rsyncCmd);
         }
        scriptWrite.close();
         // The chmod process is not waited on.
         Runtime.getRuntime().exec("chmod 755 " + SCRIPT_FILE);
         System.out.println("\n\nending at " + new Date());


     }
}
