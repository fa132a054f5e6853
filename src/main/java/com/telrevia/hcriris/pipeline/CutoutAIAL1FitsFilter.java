package com.telrevia.hcriris.pipeline;

import java.io.File;

/**
 * Accepts the AIA fits/fts files of a cutouts directory that are not L2.
 */
public class CutoutAIAL1FitsFilter extends CutoutFitsL1OnlyFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.contains("_AIA_") && super.accept(dir, name);
	}

}
