package com.telrevia.hcriris.pipeline;

/**
 * data container struct for the kill decision on one process chain; by default nothing is killed
 */
public class StuckJobKillReturn {

	public boolean canKill = false;
	public int pidToKill = -1;
	public int pidToKillWithCheck = -1;
	public String okMessage = null;
	public String host = null;

}
