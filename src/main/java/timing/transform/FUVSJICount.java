package timing.transform;

/**
 * Per repeat of an OBS: framerows whose filter wheel sits at an FUV slit-jaw position but take
 * no SJI image, and those that do take one.
 */
public class FUVSJICount {
	public int badNotTakenPerObsRepeat;
	public int actualTakenPerObsRepeat;
}
