package util;

/**
 * IRIS instrument numbers used by the timing model and the table rules.
 */
public class Constants
{
	/** CCD rows and columns read through one readout, and the row where its second half starts. */
	public static int ccdrows = 1096;
	public static int ccdcols = 2072;
	public static int halfrows = 548;

	/** Allowed FDB exposure durations, in ms. */
	public static int fdbexpdurationmin = 0;
	public static int fdbexpdurationmax = 60000;

	/** Bits per pixel sent down: uncompressed, and after lossless compression per channel. */
	public static int bppUncomp = 16;
	public static int bppLosslessFUV = 7;
	public static int bppLosslessNUV = 8;
	public static int bppLosslessSJI = 8;
}
