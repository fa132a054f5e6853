package com.telrevia.cleanup;

/** Holder for the people named in a SOT plan file. */
public class SOTPlannerInfo {
	public String tohbans, planner, observer;
}
