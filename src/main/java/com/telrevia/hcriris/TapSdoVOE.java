/*
 * Passes command-line arguments to AddJobidToVOE: a single argument picks a tap routine by whether
 * it contains "www", and "unlink" with a path removes a job-id link.
 */
package com.telrevia.hcriris;

import java.io.IOException;

public class TapSdoVOE {

    public static void main(String[] args) throws IOException
    {
        if (args.length == 1) {
            if (args[0].contains("www")) 
                AddJobidToVOE.justTapDate(args[0]);
            else
                AddJobidToVOE.justTapDateObsshort(args[0]);
        }
        if (args.length == 2 && args[0].equals("unlink")) 
            AddJobidToVOE.removeSSWJobidLink(args[1]);
    }

}
