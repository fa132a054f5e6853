package com.telrevia.hcriris.pipeline;

import java.io.File;

/**
 * Accepts the L2 fits/fts cutouts of one AIA wave (names containing _WAVE_), or of every wave
 * when wave is null.
 */
public class L2FitsFilter extends L2GeneralFitsFilter {

	private String wave;

	public L2FitsFilter(String wave) {
		this.wave = wave;
	}

	@Override
	public boolean accept(File dir, String name) {
		if(!super.accept(dir, name))
			return false;
		return wave == null || name.contains("_" + wave + "_");
	}

}
