package com.telrevia.heliokb.util;

import java.sql.Timestamp;

/**
 * One event as returned by a search: id, type, position and time span.
 */
public class VoeVector {
	public int id;
	public String type;
	public double x;
	public double y;
	public Timestamp start;
	public Timestamp end;
	public String ivorn;

	public VoeVector(int id, String type, double x, double y, Timestamp start, Timestamp end, String ivorn) {
		this.id = id;
		this.type = type;
		this.x = x;
		this.y = y;
		this.start = start;
		this.end = end;
		this.ivorn = ivorn;
	}

	public int getID() {
		return id;
	}
}
