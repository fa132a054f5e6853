package timing;

/**
 * The crop tables a framerow uses, one per readout; null where the framerow reads no such CCD.
 */
public class CropTableIdSet
{
    public String fuvId;
    public String nuvId;
    public String sjiId;
}
