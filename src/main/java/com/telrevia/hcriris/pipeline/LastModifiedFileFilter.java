package com.telrevia.hcriris.pipeline;

import com.telrevia.heliokb.util.exec.LastModFilter;

import java.util.Date;

/**
 * Accepts only files modified strictly after thresh.
 */
public class LastModifiedFileFilter extends LastModFilter {

	public LastModifiedFileFilter(Date thresh) {
		super(thresh.getTime());
	}

}
