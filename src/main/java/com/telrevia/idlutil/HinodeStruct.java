package com.telrevia.idlutil;

/**
 * A timeline program with the end time the timeline gives it.
 */
public class HinodeStruct
{
	public ProgStart start;
	public String endTime;

	public HinodeStruct(ProgStart start, String endTime)
	{
		this.start = start;
		this.endTime = endTime;
	}
}
