package com.telrevia.search;

/** How much of each event a search fetches, from a bare count up to every column and group.
 * Declared from least to most, so a level after SMALL also fetches groups.
 */
public enum SelectLevel
{
    COUNT,
    QUICK,
    SMALL,
    MEDIUM,
    FULL
}
