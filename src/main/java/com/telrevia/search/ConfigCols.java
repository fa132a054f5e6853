package com.telrevia.search;

/** The fields of a row of the search config file, in file order
 */
public enum ConfigCols
{
    inUrlName,
    dbtable,
    dbcolname,
    pgtype,
    groupname,
    instrument,
    searchCriteria
}
