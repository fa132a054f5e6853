package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts IDL batch files: names ending in .pro.
 */
public class ProFilter implements FilenameFilter
{
    public boolean accept(File dir, String name)
    {
        if(name.endsWith(".pro"))
        {
                return true;
        }
        return false;
    }
}
