package timing;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing of one pass through a framelist: the least TR of each framerow, the time from the last
 * framerow to the next takepic, data volume and readout averages, or an error.
 */
public class FRMTimeUsageModel
{
    public String error;
    public List<Integer> minTRS = new ArrayList<Integer>();
    public int lastrowTakepicTime;
    public long overallDataBits;
    public long perRepeatFUVPixels;
    public long perRepeatNUVPixels;
    public long perRepeatSJIPixels;
    public double lastDCHRI;
    public int lastReadout;
    public double avgFUVReadout;
    public double avgNSReadout;
}
