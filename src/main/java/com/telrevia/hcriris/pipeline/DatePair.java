package com.telrevia.hcriris.pipeline;

import java.util.Date;

/**
 * data container struct: a start and an end time
 */
public class DatePair {

	public Date start;
	public Date end;

}
