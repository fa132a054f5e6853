package com.telrevia.search;

/** How a search term's value is matched against its column (the searchCriteria field of the search config)
 */
public enum SearchType
{
    MULTIOR,
    MINMAX,
    ILIKE,
    SPECIAL,
    MULTIAND
}
