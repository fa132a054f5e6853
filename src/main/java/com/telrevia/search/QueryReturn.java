package com.telrevia.search;

/** The SQL a search became, or null with the reason in errorMsg; errorMsg also names search terms that were left out
 */
public class QueryReturn
{
    public String query;
    public String errorMsg;
}
