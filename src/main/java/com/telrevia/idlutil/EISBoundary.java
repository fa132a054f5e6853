package com.telrevia.idlutil;

/**
 * Range of EIS timeline ids (TL_ID) still to be checked for new observations: the lowest recent
 * one and the highest that may have been triggered since.
 */
public class EISBoundary
{
	public int maxNoTriggered;
	public int minNoTriggered;
}
