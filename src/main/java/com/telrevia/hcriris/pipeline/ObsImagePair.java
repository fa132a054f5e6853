package com.telrevia.hcriris.pipeline;

/**
 * data container struct for the frame-row and image counts of an OBS, per repeat and in total
 */
public class ObsImagePair {

	public int totFramerows;
	public int framerowsPerRpt;
	public int imagesPerRpt;
	public int totImages;

}
