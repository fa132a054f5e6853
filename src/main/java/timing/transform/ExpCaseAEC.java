package timing.transform;

/**
 * Exposure classes that pick the AEC table of a cloned framelist.
 */
public enum ExpCaseAEC {
	SHORT, MEDIUM, LONG, EXTRALONG;

	/** Under 2 s is SHORT, under 8 s MEDIUM, under 30 s LONG, longer EXTRALONG. */
	public static ExpCaseAEC FromExposure(int expMs) {
		if (expMs < 2000) return SHORT;
		if (expMs < 8000) return MEDIUM;
		if (expMs < 30000) return LONG;
		return EXTRALONG;
	}
}
