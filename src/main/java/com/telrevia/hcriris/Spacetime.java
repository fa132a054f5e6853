package com.telrevia.hcriris;

import java.util.Date;

import math.geom2d.polygon.SimplePolygon2D;

/**
 * Where and when one HCR event looked, in helioprojective arcsec: its field of view at the start
 * (boundbox) and, for an event that tracks solar rotation, the same box rotated to the stop time
 * (srtBoundbox, else null). The inner boxes are the IRIS raster's own field of view. Built by
 * EdgeTable.getSTS.
 */
public class Spacetime {
	public int ekey;
	public String eventId;
	public String instrument;
	public Date start;
	public Date stop;
	public SimplePolygon2D boundbox;
	public SimplePolygon2D srtBoundbox;
	public SimplePolygon2D boundboxInner;
	public SimplePolygon2D srtBoundboxInner;
}
