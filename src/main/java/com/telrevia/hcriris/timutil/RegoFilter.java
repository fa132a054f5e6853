/*
 * Accepts only names beginning with "iris_rego_", including the trailing underscore.
 */
package com.telrevia.hcriris.timutil;

import java.io.File;
import java.io.FilenameFilter;

public class RegoFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String name)
    {
        return name.startsWith("iris_rego_");
    }
}
