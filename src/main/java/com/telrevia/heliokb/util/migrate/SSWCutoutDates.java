package com.telrevia.heliokb.util.migrate;

import java.util.Date;

/**
 * Start and end time of an SSW cutout request.
 */
public class SSWCutoutDates
{
	public Date start;
	public Date end;
}
