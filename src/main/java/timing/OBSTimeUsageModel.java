package timing;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing of an OBS: the least TR of each obsrow, the cadences, data volume and readout averages,
 * or an error.
 */
public class OBSTimeUsageModel
{
    public String error;
    public List<Integer> minTRS = new ArrayList<Integer>();
    public List<Integer> cadences = new ArrayList<Integer>();
    public List<String> skipMessages = new ArrayList<String>();
    public int lowestNextTR;
    public int overallCadence;
    public long perRepeatDataBits;
    public long perRepeatFUVPixels;
    public long perRepeatNUVPixels;
    public long perRepeatSJIPixels;
    public History finalHist;
    public double avgFUVReadout;
    public double avgNSReadout;
}
