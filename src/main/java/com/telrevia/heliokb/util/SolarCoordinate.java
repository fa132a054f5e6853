/*
 * Converts flat arrays of coordinate pairs for a given date between the frames named in the method
 * names (HGS, HGC, HPC, HRC). Every conversion clones its input, rejects an odd length and returns
 * a new array, so the caller's array is not written. HGS and HGC differ only by a date-dependent
 * offset from Tim2Carr. HGS and HPC are linked through Hel2Arcsec and Arcsec2Hel with a factor of
 * 60, and HPC and HRC through the radius from PB0R. The other pairs are chained through these
 * steps, so they make the same lookups and can throw IOException from them.
 */
package com.telrevia.heliokb.util;

import java.io.IOException;
import java.util.Date;

public class SolarCoordinate {
	public static String HGS_TOPO="UTC-HGS-TOPO";
	public static String HGC_TOPO="UTC-HGC-TOPO";
	public static String HPC_TOPO="UTC-HPC-TOPO";
	public static String HRC_TOPO="UTC-HRC-TOPO";
	
	//Clamp a (longitude) coordinate to -180 <= x <= 180
	public static double clampLong(double longitude) {
		// Java's % keeps the sign of the dividend, so this leaves a value in (-360, 360) and the
		// branches below fold it once into range; 370 becomes 10, -190 becomes 170, and 540
		// becomes 180, which is kept because only values above 180 are shifted.
		longitude = longitude%360;
		if(longitude > 180) {
			longitude-=360;
		} else if(longitude < -180) {
			longitude+=360;
		}
		return longitude;
	}
	
	
	/**
	 * Adds the offset for dt to the second value of each pair, treated as longitude, and leaves
	 * the first value as it is; with an offset of 350, a longitude of 20 becomes 370 and clampLong
	 * returns 10.
	 */
	public static double[] HGS2HGC(double[] icoords, Date dt) throws IOException,IllegalArgumentException {
		// The loop writes in place, so the clone keeps the caller's array unchanged; an empty
		// array passes the length check and comes back empty.
		double[] coords=icoords.clone();
		if (coords.length%2==1){
			throw new IllegalArgumentException("Odd number of coordinates");
		}
		// Fetched once per call, so every pair in the array uses the same offset.
		double carringtonOffset=Tim2Carr.get(dt);
		for (int i = 0; i < coords.length; i+=2) {
			coords[i+1]=clampLong(coords[i+1]+carringtonOffset);
		}
		return coords;
	}	

	/**
	 * Passes the pairs to Hel2Arcsec for dt and multiplies every value of its result by 60;
	 * HPC2HGS divides by 60 before calling Arcsec2Hel, so the two scalings cancel on a round trip.
	 */
	public static double[] HGS2HPC(double[] icoords, Date dt) throws IOException, IllegalArgumentException{
		double[] coords=icoords.clone();
		if (coords.length%2==1){
			throw new IllegalArgumentException("Odd number of coordinates");
		}
		double[] res= Hel2Arcsec.get(coords, dt);
		for (int i = 0; i < res.length; i++) {
			res[i]=res[i]*60;
		}
		return res;
	}

	/**
	 * Chained through HPC, so a call makes one Hel2Arcsec lookup and one radius lookup for dt.
	 */
	public static double[] HGS2HRC(double[] icoords, Date dt) throws IOException, IllegalArgumentException{
		double[] coords=icoords.clone();
		if (coords.length%2==1){
			throw new IllegalArgumentException("Odd number of coordinates");
		}
		return HPC2HRC(HGS2HPC(coords,dt),dt);
	}
	
	/**
	 * Inverse of HGS2HGC: it subtracts the same offset, so with an offset of 350 a longitude of 10
	 * becomes -340 and clampLong returns 20.
	 */
	public static double[] HGC2HGS(double[] icoords, Date dt)throws IOException,IllegalArgumentException {
		double[] coords=icoords.clone();
		if (coords.length%2==1){
			throw new IllegalArgumentException();
		}
		double carringtonOffset=Tim2Carr.get(dt);
		for (int i = 0; i < coords.length; i+=2) {
			coords[i+1]=clampLong(coords[i+1]-carringtonOffset);
		}
		return coords;
	}

	public static double[] HGC2HPC(double[] icoords, Date dt)throws IOException,IllegalArgumentException {
		double[] coords=icoords.clone();
		if (coords.length%2==1){
			throw new IllegalArgumentException("Odd number of coordinates");
		}
		// Subtracts the offset first and then applies the HGS-to-HPC step, so a call needs both
		// the offset and the Hel2Arcsec lookup for dt.
		return HGS2HPC(HGC2HGS(coords,dt),dt);
	}

	public static double[] HGC2HRC(double[] icoords, Date dt)throws IOException,IllegalArgumentException {
		double[] coords=icoords.clone();
		if (coords.length%2==1){
			throw new IllegalArgumentException("Odd number of coordinates");
		}
		return HGS2HRC(HGC2HGS(coords,dt),dt);
	}

	public static double[] HPC2HGS(double[] icoords, Date dt) throws IOException,IllegalArgumentException {
		double[] coords=icoords.clone();
		if (coords.length%2==1){
			throw new IllegalArgumentException("Odd number of coordinates");
		}
		for (int i = 0; i < coords.length; i++) {
			// Divides every value by 60, undoing the factor that HGS2HPC applies to the Hel2Arcsec
			// result.
			coords[i]=coords[i]/60;
		}
		return Arcsec2Hel.get(coords, dt);
	}
	
	/**
	 * Turns each (x, y) pair into (r, angle): r is in units of the radius from PB0R for dt, and
	 * angle is in degrees, measured from the positive y axis and turning toward negative x.
	 */
	public static double[] HPC2HRC(double[] icoords, Date dt) throws IOException, IllegalArgumentException {
		double[] coords=icoords.clone();
		if (coords.length%2==1){
			throw new IllegalArgumentException("Odd number of coordinates");
		}
		double r_sun=PB0R.GetRSun(dt);
		//Convert to radial coordinates
		//Normalize
		for (int i = 0; i < coords.length; i++) {
			// Dividing both values by r_sun makes r equal to 1 for a point at distance r_sun.
			coords[i]=coords[i]/r_sun;
		}
		for (int i = 0; i < coords.length; i+=2) {
			double r,angle_sin,angle=0;
			r=Math.sqrt(coords[i]*coords[i]+coords[i+1]*coords[i+1]);
			// asin(|x|/r) gives only 0 to 90 degrees, so the branches below pick the quadrant from
			// the signs; for normalized (1, 1), r is sqrt(2), angle_sin is 45, and the x>0, y>0
			// branch gives 315.
			angle_sin=Math.asin(Math.abs(coords[i])/r)*180/Math.PI;
			if(coords[i]<=0) {
				if(coords[i+1]>0) {
					angle=angle_sin;
				} else {
					angle=180-angle_sin;
				}
			} else {
				if(coords[i+1]<=0) {
					angle=180+angle_sin;
				} else if(coords[i+1]>0) {
					angle=360-angle_sin;
				}
			}
			coords[i]=r;
			// At the origin |x|/r is 0/0, which makes angle_sin and angle NaN, so the angle is set
			// to 0 instead.
			if(r==0){
				coords[i+1]=0;
			} else {
				coords[i+1]=angle;
			}
		}
		return coords;
	}

	public static double[] HRC2HPC(double[] icoords, Date dt) throws IOException, IllegalArgumentException {
		double[] coords=icoords.clone();
		if (coords.length%2==1){
			throw new IllegalArgumentException("Odd number of coordinates");
		}
		double r_sun=PB0R.GetRSun(dt);
		for (int i = 0; i < coords.length; i+=2) {
			// cos(angle-270) equals -sin(angle) and sin(angle-270) equals cos(angle), which
			// inverts HPC2HRC; r 1 at angle 90 gives x = -r_sun, y = 0, and HPC2HRC maps that
			// point back to (1, 90).
			double xcen=coords[i]*r_sun*Math.cos((coords[i+1]-270)*Math.PI/180);
			double ycen=coords[i]*r_sun*Math.sin((coords[i+1]-270)*Math.PI/180);
			coords[i]=xcen;
			coords[i+1]=ycen;
		}
		return coords;
	}

	/**
	 * Exchanges the two values of each pair, so {1,2,3,4} becomes {2,1,4,3}; it needs no date and
	 * makes no lookups.
	 */
	public static double[] swapxy(double[] icoords) throws IllegalArgumentException{
		//swaps x and y coordinates
		double[] coords=icoords.clone();
		if (coords.length%2!=0){
			throw new IllegalArgumentException("odd number of coordinates");
		}
		for (int i = 0; i < coords.length; i+=2) {
			double tmp = coords[i];
			coords[i]   = coords[i + 1];
			coords[i + 1] = tmp;
		}
		return coords;
	}
	

	/**
	 * Prints three sample conversions; each call parses its date with FlexibleDateParser and
	 * depends on the offset and transform lookups succeeding.
	 */
	public static void main(String[] args) throws Exception {
		double[] in;
		double[] out;
		
		in=new double[]{-953.09,-102.924};
		out = new double[2];
		out=HPC2HGS(in,FlexibleDateParser.parse("2008-01-01 11:11:31"));
		System.out.println(out[0]+","+out[1]);

		in=new double[]{10,160};
		out = new double[2];
		out = HGC2HGS(in,FlexibleDateParser.parse("2025-11-03"));
		System.out.println(out[0]+","+out[1]);
		
		out = HGC2HPC(in, FlexibleDateParser.parse("2025-11-03"));
		System.out.println(out[0]+","+out[1]);
	}

}
