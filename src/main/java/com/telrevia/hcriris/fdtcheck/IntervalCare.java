package com.telrevia.hcriris.fdtcheck;

import java.util.Date;

/**
 * holder for the window of time whose pass changes matter for the next timeline
 */
public class IntervalCare {
    public Date start;
    public Date end;
}
