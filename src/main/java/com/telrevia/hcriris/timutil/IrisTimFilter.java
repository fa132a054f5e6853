/*
 * Accepts file names starting with "iris_tim_", except those ending in ".html", for use as a
 * listFiles filter.
 */
package com.telrevia.hcriris.timutil;

import java.io.File;
import java.io.FilenameFilter;

public class IrisTimFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String name)
    {
        if (name.startsWith("iris_tim_") && !name.endsWith(".html"))
        {
            return true;
        }
        return false;
    }
}
