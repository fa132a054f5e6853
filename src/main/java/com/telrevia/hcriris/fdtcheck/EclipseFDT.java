package com.telrevia.hcriris.fdtcheck;

import java.util.Date;

/**
 * holder for eclipse penumbra start and end
 */
public class EclipseFDT {
    public Date startPenumbra;
    public Date endPenumbra;
    /**
     * endPenumbra stays null until a caller sets it.
     */
    public EclipseFDT(Date start) {
        startPenumbra = start;
    }
}
