/*
 * Mutable record of a named body's HEE position at one time, in solar radii and AU.
 */
package com.telrevia.heliokb.util.heliosphere;

import java.util.Date;

public class OrbitPositionStruct {
    public String bodyName;
    public String timeStr;
    public Date time;
    public double heeX_RSun, heeY_RSun, heeZ_RSun;
    public double heeX_AU, heeY_AU, heeZ_AU;
}
