package com.telrevia.idlutil;

/**
 * One program start read from a Hinode timeline or planning file. Programs are ordered, and
 * matched between the two sources, by start time and then program number.
 */
public class ProgStart implements Comparable<ProgStart>
{
	public String startTime;
	public String endTime;
	public String progNum;
	public String progDesc;
	public String type;
	public String sourceFilePath;
	public String lastComment;
	public int pntX;
	public int pntY;
	public String tohbans;
	public String planner;
	public String observer;

	public int compareTo(ProgStart o)
	{
		int c = compare(startTime, o.startTime);
		if (c != 0)
			return c;
		return compare(progNum, o.progNum);
	}

	private static int compare(String a, String b)
	{
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}

	public boolean equals(Object o)
	{
		return (o instanceof ProgStart) && compareTo((ProgStart) o) == 0;
	}

	public int hashCode()
	{
		return (startTime + "_" + progNum).hashCode();
	}

	public String toString()
	{
		return type + " prog " + progNum + " at " + startTime + " (" + sourceFilePath + ")";
	}
}
