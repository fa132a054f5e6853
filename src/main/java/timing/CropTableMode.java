package timing;

/**
 * How the timing model charges crop table generation: never (tables cached), always, or as the
 * crop table history of the framerows says.
 */
public enum CropTableMode
{
    ASSUME_CACHED, ASSUME_GEN, USE_HISTORY
}
