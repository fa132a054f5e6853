package com.telrevia.solarb;

/**
 * A HER event that names an HCR event in a 'Coverage Entry' reference.
 */
public class HEKLink {
	public String archivist;
	public String ivorn;
	public String event_type;
	public String title;
}
