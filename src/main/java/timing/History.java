package timing;

import model.ReadoutData;

/**
 * The instrument state one framerow leaves to the next: mechanism positions (-9999 while
 * unknown), readout and DCHRI work still running, the last readouts loaded, and the crop tables
 * the DCHRI holds.
 */
public class History
{
    /** The DCHRI keeps this many crop tables. */
    public static final int CROP_TABLE_SLOTS = 4;

    public static class CropTableSlot
    {
        public String id = "";
        public int framerowsSinceUse = 0;
    }

    public CropTableSlot[] cropTablesInDCHRI;
    public int prevFW = -9999;
    public int prevFocus = -9999;
    public int prevReadoutHangoverTime = 0;
    public double prevDCHRI_TotalHangover = 0;
    public double prevDCHRI_NSHangover = 0;
    public ReadoutData prevFuvReadout;
    public ReadoutData prevNSReadout;

    public History()
    {
        cropTablesInDCHRI = new CropTableSlot[CROP_TABLE_SLOTS];
        for (int i = 0; i < CROP_TABLE_SLOTS; i++)
            cropTablesInDCHRI[i] = new CropTableSlot();
    }

    public History(History copy)
    {
        cropTablesInDCHRI = new CropTableSlot[copy.cropTablesInDCHRI.length];
        for (int i = 0; i < cropTablesInDCHRI.length; i++)
        {
            cropTablesInDCHRI[i] = new CropTableSlot();
            cropTablesInDCHRI[i].id = copy.cropTablesInDCHRI[i].id;
            cropTablesInDCHRI[i].framerowsSinceUse = copy.cropTablesInDCHRI[i].framerowsSinceUse;
        }
        prevFW = copy.prevFW;
        prevFocus = copy.prevFocus;
        prevReadoutHangoverTime = copy.prevReadoutHangoverTime;
        prevDCHRI_TotalHangover = copy.prevDCHRI_TotalHangover;
        prevDCHRI_NSHangover = copy.prevDCHRI_NSHangover;
        prevFuvReadout = copy.prevFuvReadout;
        prevNSReadout = copy.prevNSReadout;
    }

    /** One more framerow has passed for every crop table held. */
    public void incrementCropTableHistory()
    {
        for (CropTableSlot s : cropTablesInDCHRI)
            s.framerowsSinceUse++;
    }
}
