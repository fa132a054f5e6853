package com.telrevia.heliokb.ingest;

import java.sql.Timestamp;

/**
 * A reference of an event (a row of voevents_references): name, type and URL, with who added it
 * and when.
 */
public class Reference {
	private String name;
	private String type;
	private String url;
	private String username;
	private Timestamp date;

	public Reference(String name, String type, String url, String username, Timestamp date) {
		this.name = name;
		this.type = type;
		this.url = url;
		this.username = username;
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return url;
	}
}
