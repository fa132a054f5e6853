package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the level2 log of an obs directory: names ending in .log.
 */
public class MartinLogFilter implements FilenameFilter
{
    public boolean accept(File dir, String name)
    {
        if(name.endsWith(".log"))
        {
                return true;
        }
        return false;
    }
}
