package com.telrevia.javacoord;

/**
 * A point rotated by RotXYApprox: xy holds {x, y} in arcsec from disk centre.
 */
public class RotateAnswer {
	public double[] xy;
}
