package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the l12l2_pipeline.info file of an obs directory.
 */
public class PipelineInfoFilter implements FilenameFilter
{
    public boolean accept(File dir, String name)
    {
        if(name.endsWith("l12l2_pipeline.info"))
        {
                return true;
        }
        return false;
    }
}
