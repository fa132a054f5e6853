/*
 * Accepts only file names that start with aia_l2_ and end with .log; the directory argument is
 * ignored.
 */
package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

public class MartinAIALogFilter implements FilenameFilter
{
    public boolean accept(File dir, String name)
    {
        if(name.startsWith("aia_l2_") && name.endsWith(".log"))
        {
                return true;
            
        }
        return false;
    }
}
