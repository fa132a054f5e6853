package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the level2 error log of an obs directory: names containing errlog or errorlog.
 */
public class ErrorlogFilter implements FilenameFilter
{
    public boolean accept(File dir, String name)
    {
        if(name.contains("errlog") || name.contains("errorlog"))
        {
                return true;
        }
        return false;
    }
}
