/*
 * Reads a comma-separated status file and builds rsync commands from its second column. Its third
 * and fourth columns decide whether a folder goes to the laptop list, the desktop list or both, in
 * full or as a partial copy. Each list is then written as a tcsh script and made executable. Both
 * lists are filled during the single read pass and written only afterward.
 */
package com.telrevia.hcriris;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WriteOneDriveTelemSyncs {
    public static final String DESKTOP_SCRIPT = "/sanhome/jdoe/XemaOneDriveTelemScript";
    public static final String LAPTOP_SCRIPT = "/Users/jdoe/LaptopOneDriveTelemScript";
    public static final String CSVFILE = "/Users/jdoe/workspace/IRIS_RPTSVNDoc/VC2Status.csv";
    /**
     * The opening single quote is closed after the folder name, so the remote path reaches the
     * shell quoted.
     */
    public static final String SRCDIR_BASE = "jdoe@archive.example:'/irisa/moc/hk_archive-in/packets/vc2/";
    /**
     * Spaces are backslash-escaped for the shell, since this path is written into the scripts
     * unquoted.
     */
    public static final String DESTDIR_BASE = "/Users/jdoe/Library/CloudStorage/OneDrive-SharedLibraries-ExampleOrg/US-IRIS_Telemetry_Users\\ -\\ Documents/IRIS_Telemetry_Packets/vc2/";
    

    
    
    public static void main(String[] args) throws IOException 
    {
        
        List<String> desktopSyncs = new ArrayList<String>();
        List<String> laptopSyncs = new ArrayList<String>();
        
        BufferedReader read = new BufferedReader(new FileReader(CSVFILE));
        try {
        // The header line is echoed and skipped.
        String header = read.readLine();
        System.out.println(header);
        while (true) {
            String line = read.readLine();
            if (line == null)
                break;
            // A line without a comma makes parts[1] throw, which ends the run before any script is
            // written; split also drops trailing empty fields, so "a,b," counts as two parts.
            String parts[] = line.split(",");
            String folderName = parts[1].replace("./", "");
            String fullRsyncCmd = "rsync -av " + SRCDIR_BASE + folderName + "' "; 
            fullRsyncCmd += DESTDIR_BASE;
            // A folder with no third column goes only to the desktop.
            if (parts.length == 2) {
                desktopSyncs.add(fullRsyncCmd);
            }
            else if (parts.length >= 3) {

                // These matches are case-sensitive; only the "team" check below lowercases the
                // field first.
                if (parts[2].contains("xema") && parts[2].contains("rsync")) {
                    desktopSyncs.add(fullRsyncCmd);
                    laptopSyncs.add(fullRsyncCmd);
                }
                else if (parts[2].contains("laptop") && parts[2].contains("rsync")){
                    laptopSyncs.add(fullRsyncCmd);
                }
                else if (parts[2].toLowerCase().contains("team")) {
                    boolean fixed = false;

                    // A fourth column containing "reconciled" restores the full folder on the
                    // laptop.
                    if (parts.length >= 4 && parts[3].contains("reconciled")) {
                        System.out.println("putting teams back in for Reconciled: " + line);
                        laptopSyncs.add(fullRsyncCmd);
                    }
                    else {
                        // only the recent files of this folder
                        String recentCmd = "rsync -av " + SRCDIR_BASE + folderName + "/2024032*' "; 
                        // The destination is the folder's own subdirectory with a trailing slash,
                        // while the full command copies the folder into the base.
                        recentCmd += DESTDIR_BASE + folderName + "/";
                        laptopSyncs.add(recentCmd);
                    }
                }
                else {
                    // recent files for the desktop, the full folder for the laptop
                    String recentCmd = "rsync -av " + SRCDIR_BASE + folderName + "/2024032*' "; 
                    recentCmd += DESTDIR_BASE + folderName + "/";
                    // Matched files go to the desktop and the whole folder to the laptop.
                    desktopSyncs.add(recentCmd);
                    laptopSyncs.add(fullRsyncCmd);
                }
            }
        }// line loop

        
        } finally {
            read.close();
        }
        
        String[] scripts = {LAPTOP_SCRIPT, DESKTOP_SCRIPT};
        // Index i of this list matches scripts[i], so the two lists must keep this order.
        List<List<String>> scriptSyncs = List.of(laptopSyncs, desktopSyncs);
        for (int i = 0; i < scripts.length; i++) {
            // now write the laptop script, then the desktop script
            BufferedWriter write = new BufferedWriter(new FileWriter(scripts[i]));
            write.write("#!/bin/tcsh\n");
            for (String s: scriptSyncs.get(i)) {
                System.out.println(s);
                write.write(s + "\n");
            }
            write.close();
            // exec starts chmod without waiting for it, so the path is printed whether or not the
            // mode has changed yet.
            Runtime.getRuntime().exec("chmod 755 " + scripts[i]);
            System.out.println(scripts[i]);
        }
    }

}
