/*
 * Walks SRCDIR for files whose names start with "iris_rego" and prints an rsync command copying
 * each one to DEST. When the local host name contains the checked marker, the source and
 * destination paths are switched first and each command is also run: chmod 644, then rsync. On any
 * other host the run only lists the commands.
 */
package com.telrevia.hcriris.timutil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class PopulateScanSRTTests
{

    public static String SRCDIR = "/Users/someuser/NewTimelineSaves/auxData/";
    public static String DEST = "someuser@buildhost.example:/sanhome/someuser/NewTimelineSRTTesting/timelines/";

    public static void main(String[] args) throws IOException, InterruptedException
    {

        ArrayList<String> finalAbsPaths = new ArrayList<String>();
        boolean isIrisplan2 = false;

        try
        {
            InetAddress addr = InetAddress.getLocalHost();
            String hostname = addr.getHostName();
            if (hostname.contains("irisplan2"))
            {
                SRCDIR = "/home/web/TimelineSaves/auxData/";
                DEST = "/net/rsync/Volumes/janus/sanhome/someuser/NewTimelineSRTTesting/timelines/";
                isIrisplan2 = true;
            }
        } catch (Exception exc)
        {
            System.err.println("exception in getting host");
            // The exit status is non-zero on this failure.
            System.exit(1);
        }

        // The walk goes depth first and fills finalAbsPaths in directory listing order, so the
        // commands follow that order.
        recurseFindTimelines(new File(SRCDIR), finalAbsPaths);

        for (String path : finalAbsPaths)
        {
            String secondCommand = "chmod 644 " + path;
            String cmd = "rsync -av " + path + " " + DEST;
            System.out.println(cmd);
            if (isIrisplan2)
            {
                // The waitFor call makes the permission change finish before rsync starts, but
                // rsync itself is not waited on, so copies can run at the same time.
                new ProcessBuilder(secondCommand.split("\\s+")).inheritIO().start().waitFor();
                new ProcessBuilder(cmd.split("\\s+")).inheritIO().start();
            }
        }

    }

    public static void recurseFindTimelines(File curDir, List<String> finalAbsPaths)
    {
        for (File c : curDir.listFiles())
        {
            if (c.isDirectory())
            {
                recurseFindTimelines(c, finalAbsPaths);
            }
            else
            {
                if (c.getName().startsWith("iris_rego"))
                {
                    finalAbsPaths.add(c.getAbsolutePath());
                }
            }
        }
    }

}
