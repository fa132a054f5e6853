/*
 * Holds one moment in time and a position for it in several heliospheric frames, all as public
 * mutable fields, and toString prints them together. The only link between fields that the code
 * itself keeps is in the HEE values: scaleCoord3 overwrites the solar-radii fields from the AU
 * fields, so the AU values must be set before it is called.
 */
package com.telrevia.heliokb.util.heliosphere;

import java.util.Date;

/**
 * Simple class for managing heliosphere coordinates.
 */
public class HeliosphericCoordContainer {
    public final static double RSUN_KM = 695700.0;        
    public final static double RSUN_PER_AU = 215.03215567054764;
    
    public Date time; 
    public double hgsLat, hgsLon, hgsCoord3RSun; 
    public double hgcLat, hgcLon, hgcCoord3RSun; 
    public double heeX_AU, heeY_AU, heeZ_AU;
    public double heeX_RSun, heeY_RSun, heeZ_RSun;
    public double hpcX_arcsec, hpcY_arcsec;    
    
    @Override
    public String toString() {
        return "Coords for time " + time + " have HGS lon/lat/rsun as ("
            + hgsLon + ", " + hgsLat + ", " + hgsCoord3RSun + ") "
            + " and HEE (RSun) x/y/z as (" + heeX_RSun + ", "
            + heeY_RSun + ", " + heeZ_RSun + ") "
            + "and  HGC as (" + hgcLon + ", " + hgcLat + ", "
            + hgcCoord3RSun + ") " + "and HPC as (" + hpcX_arcsec + ", "
            + hpcY_arcsec + ")";
    }
    
    /**
     * Multiplies each AU component by RSUN_PER_AU. For example, heeX_AU of 0.5 gives heeX_RSun of
     * about 107.52; any earlier RSun values are replaced.
     */
    public void scaleCoord3() {
        heeX_RSun = RSUN_PER_AU * heeX_AU;
        heeY_RSun = RSUN_PER_AU * heeY_AU;
        heeZ_RSun = RSUN_PER_AU * heeZ_AU;
    }
}
