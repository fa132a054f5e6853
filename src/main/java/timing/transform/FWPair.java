package timing.transform;

/**
 * The filter wheel positions before and after a framerow that does not move the wheel.
 */
public class FWPair {
	public int beforeFW;
	public int afterFW;
}
