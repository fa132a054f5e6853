package com.telrevia.hcriris.pipeline;

/**
 * data container struct: a file count and a disk write time (epoch millis)
 */
public class CountTime {

	public int count;
	public long timestamp;

}
