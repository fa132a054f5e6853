package com.telrevia.search;

import java.util.ArrayList;
import java.util.Collection;

/** One searchable URL term from the search config: the column and table it searches and how
 */
public class SearchTerm
{
    public String column;
    public String urlTerm;
    public String table;
    public String pgType;
    public String groupname;
    public SearchType searchType;
    public Collection<String> insts = new ArrayList<String>();

    /** A term with no instruments listed may be used with any primary instrument
     */
    public boolean supportsInst(String inst)
    {
        if (insts.isEmpty())
            return(true);
        for (String i : insts)
        {
            if (i.equalsIgnoreCase(inst))
                return(true);
        }
        return(false);
    }
}
