package com.telrevia.idlutil;

/**
 * Hinode instruments whose timeline programs are matched to planning events.
 */
public enum Instrument
{
	SOTFG, SOTSP, XRT
}
