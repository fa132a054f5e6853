package com.telrevia.hcriris;

/**
 * Fields of view of one IRIS OBS, from the plan tool's obsmeta line (arcsec): raster and slit-jaw
 * extents, the coarse-offset range in v, and the OBS description.
 */
public class FOVStruct {
	public double crsMaxV;
	public double crsMinV;
	public double rasterfovx;
	public double rasterfovy;
	public double sjifovx;
	public double sjifovy;
	public String descstr;
}
