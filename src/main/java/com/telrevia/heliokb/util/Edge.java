package com.telrevia.heliokb.util;

import java.util.Date;

/**
 * A stored edge between two events: its type, strength, and who made it when.
 */
public class Edge {
	public VoeVector first;
	public VoeVector second;
	public String typeName;
	public double strength;
	public String username;
	public Date date;

	public Edge(VoeVector first, VoeVector second, String typeName, double strength, String username, Date date) {
		this.first = first;
		this.second = second;
		this.typeName = typeName;
		this.strength = strength;
		this.username = username;
		this.date = date;
	}
}
