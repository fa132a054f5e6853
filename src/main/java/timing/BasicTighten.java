package timing;

/**
 * Helpers for the BART default tables.
 */
public class BasicTighten
{
    /** The special FRM of an OBS carries the OBS's own id (FRM-N.xml beside OBS-N.xml). */
    public static boolean specialFrm(String fid, String obsid)
    {
        return Long.parseLong(fid.trim()) == Long.parseLong(obsid.trim());
    }
}
