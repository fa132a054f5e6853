package com.telrevia.hcriris.fdtcheck;

import java.io.File;
import java.io.FilenameFilter;

public class FDTPatternFilter implements FilenameFilter{
  
    private String pattern;
    
    public FDTPatternFilter(String pattern){
        this.pattern = pattern;
    }

    /**
     * accepts versioned (.V) .txt files starting with the pattern, with
     * 16 characters left after the pattern
     */
    @Override
    public boolean accept(File dir, String name) {
    	// This removes every occurrence of the pattern, not just the prefix. The 16 remaining
    	// characters include ".V" and ".txt".
    	int lengthAfterPattern = name.replace(pattern,"").length();     
        if(name.startsWith(pattern) && name.contains(".V") && name.endsWith(".txt") && lengthAfterPattern == 16){
            return true;
        }
        return false;
    }

}
