/*
 * Holds one time together with its p, b0 and r values in public fields.
 */
package com.telrevia.javacoord;

import java.util.Date;

public class PBZeroRContainer {
	public Date time;
	public double p;
	public double b0;
	public double r;
}
