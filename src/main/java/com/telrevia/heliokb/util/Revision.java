package com.telrevia.heliokb.util;

import java.sql.Date;

/**
 * One revision of an event: who archived it, and when.
 */
public class Revision {
	public String archivist;
	public String ivorn;
	public int revision;
	public Date date;

	public Revision(String archivist, String ivorn, int revision, Date date) {
		this.archivist = archivist;
		this.ivorn = ivorn;
		this.revision = revision;
		this.date = date;
	}
}
