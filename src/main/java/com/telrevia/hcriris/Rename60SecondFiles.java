/*
 * Writes, but does not run, a shell script of mv commands that move level-1 files whose names end
 * in a minute plus "6000_" to the next minute with "0000_". It walks hourly folders from a start
 * time up to now, printing each command. It writes the script to RENAME_SCRIPT and marks it
 * executable. The script is then run by hand as data_ops.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.TreeSet;

public class Rename60SecondFiles {
    public static final String RENAME_SCRIPT = "/sanhome/staffuser/RenameSixtySecondLev1Files";
    public static final String FILE_BASE = "/irisa/data/level1/";
    /**
     * Each suffix is preceded in the file name by a two-digit minute.
     */
    public static final String[] FINDS = {"6000_sji.fits", "6000_nuv.fits", "6000_fuv.fits"};

    public static void main(String[] args) throws IOException, SQLException {
        boolean doAll = false;
        if(args.length == 1 && args[0].equalsIgnoreCase("doAll")) {
            doAll = true;
        } else {
            System.out.println("add 'doall' argument for whole mission (but whole mission should be done as of May 2020)");
        }
        HCRConsts.initDateFormats();
        TreeSet<String> filenamesToCheckL2ReprocessFor = new TreeSet<String>();
        TreeSet<String> badPathSet = new TreeSet<String>();
        try {
            // Default start; the argument "doAll" (any case) moves it back to 2013-06-01.
            Date start = HCRConsts.timeFormatDB.parse("2025-07-01 01:30:00");
            if(doAll) {
                start = HCRConsts.timeFormatDB.parse("2013-06-01 01:30:00");
            }
            System.out.println("starting at " + start);
            Date now = new Date();
            // Opening the writer truncates any previous script.
            BufferedWriter write = new BufferedWriter(new FileWriter(RENAME_SCRIPT));
            while (start.before(now)) {
                String path = FILE_BASE + HCRConsts.pathFormatHour.format(start);
                String[] fits = new File(path).list();
                // The hour is advanced before the missing-folder check, so an absent folder cannot
                // stall the loop.
                start.setTime(start.getTime() + 3600 * 1000);
                if (fits == null) {
                    continue;
                }
                for (String f : fits) {
                    for (int k = 0; k < FINDS.length; k++) {
                        if (f.endsWith(FINDS[k])) { //+exposure_minute+FINDS[k]
                            // endBit is the two minute digits plus the suffix. Example: a name
                            // ending "146000_sji.fits" gives minute 14, so replace becomes "15"
                            // plus "0000_sji.fits" and the ending becomes "150000_sji.fits".
                            String endBit = f.substring(f.length() - FINDS[k].length() - 2);
                            int min = Integer.parseInt(endBit.substring(0, 2));
                            // Minute 59 would become 60, so it is handled as an hour rollover
                            // instead.
                            if (min < 59) {
                                String replace = (min + 1) + "";
                                if (replace.length() < 2) {
                                    replace = "0" + replace;
                                }
                                replace += FINDS[k].replaceAll("6000_", "0000_");
                                String newName = f.replace(endBit, replace);
                                String mvCmd = "mv " + path + f + " " + path + newName;
                                System.out.println(mvCmd);
                                write.write(mvCmd + "\n");
                                filenamesToCheckL2ReprocessFor.add(newName);
                            } else {
                                //handle rollover
                                System.out.println("Found a rollover case: " + path + f);
                                // The hour is read from fixed characters 31–32 of the folder path,
                                // so this depends on FILE_BASE and the pathFormatHour layout
                                // keeping that position.
                                int hour = Integer.parseInt(path.substring(31, 33));
                                if (hour < 23) { //else, hour 23 is left alone
                                    int newHour = hour + 1;
                                    String newHourStr = newHour+"";
                                    if(newHour < 10) {
                                        newHourStr = "0" + newHour;
                                    }
                                    String newPath = path.substring(0, 31) + newHourStr + path.substring(33);
                                    // Characters 13 to 20 of the name are replaced by the new hour
                                    // followed by "000000"; the rest of the name is kept from
                                    // character 21.
                                    String newFile = f.substring(0, 13) + newHourStr + "000000" + f.substring(21);
                                    String cmd = "mv " + path + f + " " + newPath + newFile;
                                    System.out.println(cmd);
                                    write.write(cmd + "\n");
                                    filenamesToCheckL2ReprocessFor.add(newFile);
                                }
                            }
                        }
                    }
                }
            }
            write.close();
            // Makes the generated script executable so it can be run by its path.
            Runtime.getRuntime().exec("chmod 755 " + RENAME_SCRIPT);
            System.out.println("run as data_ops:");
            System.out.println(RENAME_SCRIPT);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
}
