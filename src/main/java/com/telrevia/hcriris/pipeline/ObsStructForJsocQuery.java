package com.telrevia.hcriris.pipeline;

import java.util.Date;

/**
 * data container struct for one observation whose JSOC delay is to be queried
 */
public class ObsStructForJsocQuery {

	public int eventKey;
	public long obsid;
	public Date startTime;
	public Date endTime;
	public boolean nrt = false;

}
