package com.telrevia.heliokb.ingest;

/**
 * An edge read from a VOEvent, waiting to be stored: firstID relates to secondID as type says
 * (e.g. secondID "follows" firstID, secondID "has_member" firstID).
 */
public class EdgeIngest {
	public int firstID;
	public int secondID;
	public String type;
	public double strength;

	public EdgeIngest(int firstID, int secondID, String type, double strength) {
		this.firstID = firstID;
		this.secondID = secondID;
		this.type = type;
		this.strength = strength;
	}
}
