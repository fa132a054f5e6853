package com.telrevia.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/** A search's keywords after cleanSearchMap, with the required and optional correlated instruments
 */
public class CorrSearchParams
{
    public Map<String, String> cleanParams;
    public String error;
    public boolean noLimit = false;
    public Collection<String> reqCorr = new ArrayList<String>();
    public Collection<String> optCorr = new ArrayList<String>();
}
