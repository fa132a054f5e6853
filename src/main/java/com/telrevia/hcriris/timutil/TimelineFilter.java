package com.telrevia.hcriris.timutil;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts IRIS science timeline files, named like IRIS_science_timeline_20211202.V00.txt.
 */
public class TimelineFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String name)
    {
        return name.startsWith("IRIS_science_timeline_") && name.endsWith(".txt");
    }
}
