/*
 * Keeps a file by its name alone and case-sensitively, so a name ending in .LOG fails and the
 * directory is never looked at.
 */
package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names ending in .log.
 */
public class LogFilter implements FilenameFilter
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
