package timing;

import com.telrevia.iris.CRSDocument;
import com.telrevia.iris.FRAMELISTDocument;

import java.util.Set;

import util.IrisID;

/**
 * Helpers of the timing model: crop table ids of a framerow, crop table counting, and
 * mechanism steps.
 */
public class TimeUtils
{
    /** Filter wheel positions 1, 31, 61, 91, 121 and 151, on a wheel that turns both ways. */
    public static final int FW_POSITIONS = 6;
    public static final int FW_SPACING = 30;

    /**
     * The crop table ids as calcFramerowTime makes them: the FUV CRS number, the NUV and SJI
     * CRS numbers together when both are read, or the one that is. An FDB id of "0" is no readout.
     */
    public static CropTableIdSet findCropTableIdsFramerow(FRAMELISTDocument.FRAMELIST.Data framerow)
    {
        CropTableIdSet set = new CropTableIdSet();
        CRSDocument.CRS fuv = crsFor(framerow.getFUV());
        CRSDocument.CRS nuv = crsFor(framerow.getNUV());
        CRSDocument.CRS sji = crsFor(framerow.getSJI());
        if (fuv != null) set.fuvId = IrisID.makeID(fuv).justNumAsString();
        if (nuv != null && sji != null)
        {
            set.nuvId = IrisID.makeID(nuv).justNumAsString() + IrisID.makeID(sji).justNumAsString();
        }
        else
        {
            if (nuv != null) set.nuvId = IrisID.makeID(nuv).justNumAsString();
            if (sji != null) set.sjiId = IrisID.makeID(sji).justNumAsString();
        }
        return set;
    }

    private static CRSDocument.CRS crsFor(String fdbId)
    {
        if (fdbId == null || fdbId.equals("0")) return null;
        try {
            return CalculateTimesUsage.getCRSFromFDB(fdbId);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Notes a crop table id as used. True when the tables used so far no longer fit in the
     * DCHRI, so they will be generated again and again.
     */
    public static boolean countCropTable(String id, History hist, Set<String> seenIds)
    {
        if (id == null) return false;
        seenIds.add(id);
        return seenIds.size() > hist.cropTablesInDCHRI.length;
    }

    /**
     * Steps from prevFW to fw the short way round; 9999 is no move, an unknown previous position
     * costs assumedInit steps. A position not on the wheel throws.
     */
    public static int findFWSteps(int prevFW, int fw, int assumedInit) throws Exception
    {
        if (fw == 9999) return 0;
        checkFW(fw);
        if (prevFW == -9999) return assumedInit;
        checkFW(prevFW);
        int d = Math.abs(fw - prevFW) / FW_SPACING;
        return Math.min(d, FW_POSITIONS - d);
    }

    private static void checkFW(int fw) throws Exception
    {
        if (fw < 1 || fw > 1 + FW_SPACING * (FW_POSITIONS - 1) || (fw - 1) % FW_SPACING != 0)
            throw new Exception("filter wheel position " + fw + " is not on the wheel");
    }

    /** Focus steps from prevFocus to focus; 9999 is no move, an unknown start costs assumedInit. */
    public static int findFocusSteps(int prevFocus, int focus, int assumedInit)
    {
        if (focus == 9999) return 0;
        if (prevFocus == -9999) return assumedInit;
        return Math.abs(focus - prevFocus);
    }
}
