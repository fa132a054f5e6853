package timing.transform;

import util.ObsDecomp;

/**
 * AEC choices for an OBS, read from its BART obsid: the exposure class from the exposure wheel
 * (3), binning from the FUV spectral rebin wheel (5). The FUV AEC stays on 1330 unless flipFuvAEC
 * is set.
 */
public class AECFlipStruct {
	public ExpCaseAEC expCase;
	public boolean binnedCase;
	public boolean flipFuvAEC = false;

	public AECFlipStruct(long obsid) {
		expCase = ExpCaseAEC.FromExposure(ObsDecomp.getBartExpMs(obsid));
		binnedCase = ObsDecomp.decompObsWheel(5, obsid) > 0;
	}
}
