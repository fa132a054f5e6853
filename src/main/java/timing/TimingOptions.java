package timing;

/**
 * Settings of one timing run. The obs-level flags are set per obsrow by calcTimeUseOBS.
 */
public class TimingOptions
{
    public CropTableMode cropMode = CropTableMode.ASSUME_CACHED;
    public boolean obsFlushFlag = false;
    public boolean obsInhibitSkipFlag = false;
    public boolean staggerReadout = false;
    public boolean obsLevel = false;
    public int safetyMargin = CalculateTimesUsage.defaultSafetyMargin;
    // with no known previous position, assume the worst filter wheel move and no focus move
    public int assumedInitFWSteps = 3;
    public int assumedInitFocusMoves = 0;
}
