package com.telrevia.hcriris.timutil;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * A simple pass over the filesystem timeline directory, day by day, reporting each tim file
 * whose first SAAO command has no SAAI command before it, i.e. an SAA passage that spans
 * the file boundary.
 * 
 * This is based on the assumption that every SAAO is preceded by a corresponding SAAI.
 */
public class FindSAAOnTimelineBoundary
{
    public static final String BASEDIR = "/eros/iris/ops/timeline/iris_tim_archive/";
    
    public static void main(String[] args) throws ParseException, IOException
    {
        HCRConsts.initDateFormats();
        
        // Starting at noon keeps the formatted day right even if a fixed 24-hour step gains or
        // loses an hour.
        Date runDate = HCRConsts.irisObsdirFormat.parse("20130801_120000");
        Date afterDate = new Date();
        // The loop runs through today, since afterDate is the time at launch.
        while (runDate.before(afterDate))
        {
            String rundayStr = HCRConsts.pathFormatDay.format(runDate);
            String timelineDir = FindSAAOnTimelineBoundary.BASEDIR + rundayStr;
            File tldir = new File(timelineDir);
            
            if (!tldir.exists() || !tldir.isDirectory())
            {
                /* Skip missing days */
            }
            else
            {
                File[] tims = tldir.listFiles(new IrisTimFilter());
                for (File f : tims)
                {
                    BufferedReader br = new BufferedReader(new FileReader(f));
                    System.out.println("reading tim file " + f.getAbsolutePath());
                    String line = null;
                    // This is reset for each file, so an SAAI in an earlier file never covers an
                    // SAAO in a later one.
                    boolean foundSAAStart = false;
                    while ((line = br.readLine()) != null)
                    {
                        // This is a plain substring test, so any line holding the text counts.
                        if (line.contains("SAAI"))
                        {
                            foundSAAStart = true;
                        }
                        if (line.contains("SAAO"))
                        {
                            if (!foundSAAStart)
                            {
                                System.out.println("found SAA boundary in " + f.getAbsolutePath());
                            }
                            // Only the first SAAO in a file is judged, and later lines are never
                            // read.
                            break;
                        }
                    }
                    br.close();
                }
            }
            // 86400000 ms is 24 hours.
            runDate.setTime(runDate.getTime() + 86400000);
        }
    }

}
