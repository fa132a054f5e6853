/*
 * When run with the single argument "poll" (any case), writes a ps listing of the data_ops user's
 * processes to a file in DESTDIR. The file is named by host name, "_stats_" and the current time;
 * a file of the same name is overwritten.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class ProcessStats {
    public static final String DESTDIR = "/sanhome/staffuser/ProcessStats/";



    public static void main(String[] args) throws IOException {
        if(args.length == 1 && args[0].equalsIgnoreCase("poll")) {
            try {
                ProcessStats.doPoll();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static void doPoll() throws IOException, InterruptedException {
        String cmd = "ps -Fudata_ops";
        Date d = new Date();
        HCRConsts.initDateFormats();
        String curTimeStr = HCRConsts.sotPUrlPartFormat.format(d);
        System.out.println(cmd);
        String out = HCRConsts.runCmdGetOutput(cmd);
        String destFile = DESTDIR + HCRConsts.getHostname() + "_stats_" + curTimeStr;
        BufferedWriter bw = new BufferedWriter(new FileWriter(destFile));
        bw.write(out + "\n");
        bw.close();
    }
}
