/*
 * Estimates how long each framerow of a framelist takes, and chains framerows and obsrows into
 * minimum relative TR values and cadences. calcFramerowTime times one framerow from several
 * parallel groups: mechanism moves, flush and command overheads, exposure plus shutter settling,
 * crop-table generation, readout-table load, CCD readout and the HR stages. It returns the offset
 * of the earliest next take-pic and stores the hangovers in the History it was given.
 * calcFRMTimeUse runs that over every framerow, handing the History on from row to row.
 * calcTimeUseOBS first fetches every framelist and primes a History, then times each obsrow and
 * its repeats. It retries with shrunken hangovers whenever findViolation finds computed row
 * spacing longer than the saved TR spacing. The History is changed in place, so callers copy it
 * before any trial run they may throw away.
 */
package timing;

import com.telrevia.iris.CRSDocument;
import com.telrevia.iris.FDBDocument;
import com.telrevia.iris.FRAMELISTDocument;
import com.telrevia.iris.OBSDocument;

import fetching.SeqFetch;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;

import model.ReadoutData;

import rules.FDBChecks;
import rules.ReadoutCalc;

import util.Constants;
import util.IrisID;

/**
 * Has no instance fields. All per-call state travels in History and TimingOptions arguments, and
 * the timing constants below are static fields in milliseconds unless noted.
 */
public class CalculateTimesUsage
{
    /**
     * Readout-table load time, indexed by the number of regions in a readout that differs from the
     * previous one, so a changed readout may have at most 8 regions. For example, a new two-region
     * readout costs 91 ms.
     */
    public static int[] cebReadoutTableLoadTimes    = new int[] { 0, 53, 91, 129, 167, 205, 243, 281, 319 };
    /**
     * Charged instead of the table above when the History holds no previous readout for that
     * channel, as on the first framerow with a blank History.
     */
    public static int   fullLoadReadoutTime         = 368;
    /**
     * Per-channel crop load time in the HR sequence when no crop table was generated.
     * yesLoadCropTime replaces it when one was.
     */
    public static double noLoadCropOverhad = 7.8;
    public static double yesLoadCropTime   = 70.3;

    /**
     * Skip time is unsummedRowShift per skipped unsummed row plus this overhead per skipped
     * region. For example, 100 rows in 2 regions give 0.1*100 + 0.314*2 = 10.628 ms.
     */
    public static double   setupRundownOverhead = .314;
    public static double   unsummedRowShift     = .1;

    // indexed by spatial summing: 0 = 1x, 1 = 2x, 2 = 4x
    public static double   spatSummingReadoutTime[] = new double[] { .274, .1781, .13015 };

    // indexed by spectral summing: 0 = 1x, 1 = 2x, 2 = 4x, 3 = 8x
    public static double   specSummingReadoutTime[] = new double[] { .1, .2, .4, .8 };

    /**
     * Packets per channel are ceil(pixels * bits per pixel / bitsPerPacket), each costing
     * hr8_msPerPacket of HR-8 time. For example, 1,600,000 bits give ceil(115.07) = 116 packets,
     * or 24.418 ms.
     */
    public static int      bitsPerPacket            = 13904;
    public static double   hr8_msPerPacket          = .2105;
    
    public static int      defaultSafetyMargin      = 90; // ms

    // extra HR-8 time for every channel that is not sent first
    public static int extraHR8IfNotFirst = 47;

    private static final boolean     DOUBLECOUNT_MARGIN      = true;
    public static final boolean       CEB_HEADER_PAD          = true;

    /**
     * Filter-wheel time is the initial move plus fwAdditionalStepMove for each further step. Three
     * steps give 255 + 2*177 = 609 ms, and zero steps give 0.
     */
    public static final int fwInitialStepMove   = 255;
    public static final int fwAdditionalStepMove = 177;
    /**
     * Charged per focus step, so 4 steps give 128 ms.
     */
    public static final int focusStep = 32;

    /**
     * Group 1B starts with this overhead, adds flushTime when a flush applies, then adds
     * sendCEBHdr_CA8 and the previous readout hangover.
     */
    public static final int startFlush_CA4 = 44;
    public static final int flushTime = 242;

    /**
     * overhead_CA17 is added to the readout start. overhead_CA18 and overhead_CA20_21 are added to
     * the take-pic end; the latter once for NUV and once for FUV, never for SJI.
     */
    public static final int sendCEBHdr_CA8 = 24;
    public static final int overhead_CA17 = 30;
    public static final int overhead_CA18 = 32;
    public static final int overhead_CA20_21 = 16;

    /**
     * Added at the start of each present channel's HR stage, with overhead_HR9 added at its end.
     */
    public static final int overhead_HR3_6 = 51;
    
    /**
     * Added to the NUV HR stage when SJI is present, and to the FUV HR stage when exactly one of
     * NUV or SJI is present.
     */
    public static final int extra_overhead_HR5_loadReadoutCollide = 35;

    public static final int overhead_HR9 = 20;
    
    /**
     * Crop-table generation costs this much per counted skip or take. For example, a total of 40
     * gives 10.24 ms.
     */
    public static final double msPerCropTableRow = .256;

    public static final int shutterSettling = 100;

    /**
     * Added once for each channel whose readout table was reloaded, but only on framerows where
     * inhibit-skip is off.
     */
    public static final int extraLoadReadoutIfNoInhibitSkip = 8; // ms
    
    public static final double TICK_MS = 7.8125;

    // selects the brassboard FUV shutter settling time instead of the flight one
    public static final boolean ON_BRASSBOARD = false;       

    /**
     * getShutterSettling takes the largest of these over the channels present. FUV with SJI gives
     * 156 ms, and a row with no channel gives 0.
     */
    public static final int shutterBB = 90;
    public static final int shutterFUV = 156;
    public static final int shutterNUV = 94;
    public static final int shutterSJI = 82;
    
    /**
     * Prints at most three decimals and drops trailing zeros, so 10.6280 prints as 10.628 and 2.0
     * as 2.
     */
    public static NumberFormat nf = new DecimalFormat("#.###");
    
    //****************************
    private boolean genCropTable(String id, History hist, CropTableMode cropMode) 
    {
        // The two fixed modes skip the cache model entirely. Only the remaining mode, USE_HISTORY,
        // simulates the crop-table slots in hist.cropTablesInDCHRI and changes them.
        if (cropMode == CropTableMode.ASSUME_CACHED)  return false;
        if (cropMode == CropTableMode.ASSUME_GEN)  return true;
        //else, compute from the history whether the table has to be generated
        
        boolean added=true;
        // Tracks the slot with the largest framerowsSinceUse among slots that do not hold this id,
        // which is the least recently used one. calcFramerowTime ages all slots before these
        // lookups.
        int idxToReplace=-1;
        int numUses = -1;
        
        for (int ii=0; ii < hist.cropTablesInDCHRI.length; ii++) 
        {
            // Matching ignores case. If the id sits in several slots, each of them is refreshed to
            // age 1.
            if (id.equalsIgnoreCase(hist.cropTablesInDCHRI[ii].id)) {
                //the table was just referenced
                hist.cropTablesInDCHRI[ii].framerowsSinceUse = 1;
                added = false;
            }
            else { //candidate for replacement
                // The strict comparison keeps the lowest index on ties. For example, ages [3,5,5]
                // with no match choose slot 1.
                if (hist.cropTablesInDCHRI[ii].framerowsSinceUse > numUses) {
                    numUses = hist.cropTablesInDCHRI[ii].framerowsSinceUse;
                    idxToReplace = ii;
                }
                
            }
        }
    
        // A miss overwrites the chosen slot and returns true, so the caller charges generation
        // time for this table.
        if (added) 
        {
            hist.cropTablesInDCHRI[idxToReplace].id = id;
            hist.cropTablesInDCHRI[idxToReplace].framerowsSinceUse = 1;
        }
        
        return added;
    }
    //****************************
    public static CRSDocument.CRS getCRSFromFDB(String fdbId) {
        // Uses the CRS id of the FDB's first data row and the FDB's info type. Lookup exceptions
        // propagate, and calcFramerowTime catches them per channel.
        FDBDocument.FDB fdb = SeqFetch.getFDB(fdbId);
        return SeqFetch.getCRS(fdb.getDataArray(0).getCrsId(), fdb.getInfo().getType());
    }
    //****************
    public OBSTimeUsageModel calcTimeUseOBS(OBSDocument obsdoc, boolean clearFRMCache, History histToUse, boolean doPrints, TimingOptions obsOptions) 
    {
        // On any lookup failure the partly filled result is returned with error set. Callers must
        // check error before using the other fields.
        OBSTimeUsageModel toreturn = new OBSTimeUsageModel();
        
        // These totals weight each framelist's average readout by rows times repeats. For example,
        // 2 rows at an average of 10 repeated 3 times, plus 4 rows at 20 once, average (60+80)/10
        // = 14 per executed framerow.
        double runningTotNS = 0;//usual accumulation for calculating average FUV/NUVSJI readoutT for a row of the OBS
        double runningTotFUV = 0;
        int runningTotFramerows = 0;
        
        // Forces each framelist to be fetched again instead of reusing cached copies.
        if (clearFRMCache) SeqFetch.clearAllFrms();
        
        //first pass: check the FRMs exist and prime the history
        HashSet<String> cropTableIds = new HashSet<String>();
        boolean cropsThrash=false;
        // Starts with FW and focus at -9999, which the loop below treats as not yet set.
        History primedHist = new History();
        for (OBSDocument.OBS.Data obsrow : obsdoc.getOBS().getDataArray()) 
        {
            String id = obsrow.getFID();
            FRAMELISTDocument.FRAMELIST curFrm=null;
            try {
                // Both a null result and an exception end the whole calculation, so the second
                // pass only runs when every obsrow's framelist was found here.
                curFrm = SeqFetch.getFRM(id);
                if (curFrm == null) {
                    toreturn.error = "Cannot get framelist with id: " + id;
                    return toreturn;
                }
            }
            catch (Exception e) {
                toreturn.error = "Cannot get framelist with id: " + id;
                return toreturn;
            }
            
            // With a caller-supplied History, framelists are still checked for existence, but no
            // priming or crop counting happens, so cropsThrash stays false and the mode below
            // becomes ASSUME_CACHED.
            if (histToUse != null) continue; //a history was given, no priming needed
            
            for (FRAMELISTDocument.FRAMELIST.Data framerow : curFrm.getDataArray()) 
            {
                
                //the first specified filter wheel and focus positions prime the history
                if (primedHist.prevFW == -9999) {
                    // A position of 9999 is skipped, so the first framerow that gives a real
                    // position primes the History.
                    if (framerow.getFW().intValue() != 9999) primedHist.prevFW = framerow.getFW().intValue();
                }

                if (primedHist.prevFocus == -9999) {
                    if (framerow.getFocus().intValue() != 9999) primedHist.prevFocus = framerow.getFocus().intValue();
                }
                
                if (!cropsThrash)
                {
                    // Once countCropTable reports true for any channel id, the break leaves this
                    // framelist's rows. The guard then stops counting for every later row.
                    CropTableIdSet idSet = TimeUtils.findCropTableIdsFramerow(framerow);
                    
                    cropsThrash = TimeUtils.countCropTable(idSet.fuvId, primedHist, cropTableIds);
                    if (cropsThrash) break;
                    cropsThrash = TimeUtils.countCropTable(idSet.nuvId, primedHist, cropTableIds);
                    if (cropsThrash) break;
                    cropsThrash = TimeUtils.countCropTable(idSet.sjiId, primedHist, cropTableIds);
                }
                
            }//for each framerow..        
        }//for each obsrow..
        
        // The chosen mode is written into the caller's options object and stays there after this
        // method returns.
        if (cropsThrash) obsOptions.cropMode = CropTableMode.USE_HISTORY;
        else obsOptions.cropMode = CropTableMode.ASSUME_CACHED;
        
        History curHist = histToUse;
        // A supplied History is used and changed directly, so the caller sees its final state.
        if (curHist == null) curHist = primedHist;
        
        //second pass: the actual timing
        OBSDocument.OBS.Data[] obsRows = obsdoc.getOBS().getDataArray();

        // Pre-fills one zero per obsrow so that later rows can be set by index. The first obsrow
        // always starts at TR 0.
        for (int obsIdx = 0; obsIdx < obsRows.length; obsIdx++) {
            toreturn.minTRS.add(0);
        }
        for (int obsIdx = 0; obsIdx < obsRows.length; obsIdx++) 
        {
            OBSDocument.OBS.Data curRow = obsRows[obsIdx];
            String frmId = curRow.getFID();
            FRAMELISTDocument.FRAMELIST curFrm = null;
            try {
                curFrm = SeqFetch.getFRM(frmId);
            }
            catch (Exception e) {
                toreturn.error = "Cannot find FRM " + frmId;
                return toreturn;
            }
            // These row-level flags matter only to framerows whose own flush or inhibit-skip field
            // is -1. A tag of "1" turns on staggered readout.
            obsOptions.obsFlushFlag = (curRow.getFlush().intValue() == 1);
            obsOptions.obsInhibitSkipFlag = (curRow.getInhibitSkip().intValue() == 1);
            obsOptions.staggerReadout = curRow.getTag().equals("1");
            int curRepeats = curRow.getRepeat().intValue();

            //calculate this orow's framelist for the first repeat and set the state at the OBS level
            //then calculate this orow's framelist for the subsequent repeats and set the state at the OBS level
            //then calculate the "real" cadence as the max of the two
            //then finally set the OBS state given the real cadence
            
            History backupHist = new History(curHist);
            FRMTimeUsageModel curFrmTimeUsage = calcFRMTimeUse(curFrm, curHist, obsOptions, doPrints);
            
            if (curFrmTimeUsage.error != null) {
                toreturn.error = curFrmTimeUsage.error;
                return toreturn;
            }
            
            // Returns the first positive shortfall between computed and saved spacing of
            // consecutive framerows, or 0 if there is none.
            int delta = this.findViolation(curFrm, curFrmTimeUsage, obsdoc.getOBS().getHeader().getId(), false);
            
            if (delta > 0) {
                // The first obsrow cannot be delayed, so only a message is recorded. curHist keeps
                // the state from the violating run.
                if (obsIdx == 0) {
                    toreturn.skipMessages.add("Problem with first repeat of first obsrow!!!  Since we assume priming, perhaps your safety margin is too large compared to what the first FRM used?");
                }
                else {
                    // Starting this obsrow delta ms later lets that much of each hangover expire
                    // first, with each clamped at zero. For example, a hangover of 120 with delta
                    // 50 becomes 70, and with delta 200 it becomes 0.
                    backupHist.prevReadoutHangoverTime = Math.max(0, backupHist.prevReadoutHangoverTime -delta);
                    backupHist.prevDCHRI_TotalHangover = Math.max(0.0, backupHist.prevDCHRI_TotalHangover -delta);
                    backupHist.prevDCHRI_NSHangover = Math.max(0.0, backupHist.prevDCHRI_NSHangover -delta);
                    
                    // The obsrow's own minimum TR grows by the same delta that was taken off the
                    // hangovers.
                    toreturn.minTRS.set(obsIdx, (toreturn.minTRS.get(obsIdx) + delta));
                    
                    curFrmTimeUsage = calcFRMTimeUse(curFrm, backupHist, obsOptions, doPrints);
                    curHist = backupHist;
                    
                    // This second check runs with printing on, so any remaining shortfall is
                    // reported to stdout.
                    int delta2 = this.findViolation(curFrm, curFrmTimeUsage, obsdoc.getOBS().getHeader().getId(), true);
                    
                    if (delta2 != 0) {
                        toreturn.skipMessages.add("Problem with first appearance of obsrow (0-indexed) " + obsIdx + " not solved by padding TR_OBS.\n" + "Either your safety margin is too large or the OBS history violated a FRM assumption. ");
                    }
                }
            }
            
            int frmRows = curFrm.getDataArray().length;
            // One repeat's cadence is the saved TR of the last framerow plus the computed time
            // from that row's start to the next take-pic. For example, 4000 + 1200 gives 5200.
            int lastrowFRMSavedTR = curFrm.getDataArray(frmRows-1).getTr().intValue();
            int firstRptCadence = lastrowFRMSavedTR + curFrmTimeUsage.lastrowTakepicTime;
            
            int curCadence = firstRptCadence;
            
            // Repeats start from the History left by the first repeat, so this run models the
            // steady state between repeats.
            if (curRepeats > 1)
            {
                backupHist = new History(curHist);
                curFrmTimeUsage = calcFRMTimeUse(curFrm, curHist, obsOptions, doPrints);
                
                delta = this.findViolation(curFrm, curFrmTimeUsage, obsdoc.getOBS().getHeader().getId(), false);
                
                int subsequentRptCadence = lastrowFRMSavedTR + curFrmTimeUsage.lastrowTakepicTime;

                //on a violation, recalculate with reduced hangovers and pad the cadence by the violation
                if (delta > 0) {

                    // As for the first repeat, each hangover shrinks by the violation. Here the
                    // delta is added to the repeat cadence instead of the obsrow TR.
                    backupHist.prevReadoutHangoverTime = Math.max(0, backupHist.prevReadoutHangoverTime -delta);
                    backupHist.prevDCHRI_TotalHangover = Math.max(0.0, backupHist.prevDCHRI_TotalHangover -delta);
                    backupHist.prevDCHRI_NSHangover = Math.max(0.0, backupHist.prevDCHRI_NSHangover -delta);

                    curFrmTimeUsage = calcFRMTimeUse(curFrm, backupHist, obsOptions, doPrints);

                    subsequentRptCadence = lastrowFRMSavedTR + curFrmTimeUsage.lastrowTakepicTime + delta;
                    
                    curHist = backupHist;
                    
                    int delta2 = this.findViolation(curFrm, curFrmTimeUsage, obsdoc.getOBS().getHeader().getId(), true);
                    
                    if (delta2 != 0) {
                        toreturn.skipMessages.add("Problem with repeats of obsrow (0-indexed) " + obsIdx + " not solved by padding cadence.\n" + "Either your safety margin is too large or the OBS history violated a FRM assumption. ");
                    }
                }//if there were framerow violations, recalc FRM, add cadence
                
                
                //the cadence is at least as long as the first repeat's
                curCadence = Math.max(firstRptCadence, subsequentRptCadence);
            }//if repeat>1...
            
            int curTR = toreturn.minTRS.get(obsIdx);
            // The next obsrow may start after all earlier repeats at the cadence plus one final
            // repeat. For example, TR 0, 3 repeats, cadence 5200 and a final repeat of 5200 give
            // 15600.
            int nextTR = curTR + (curRepeats-1)*curCadence + (lastrowFRMSavedTR + curFrmTimeUsage.lastrowTakepicTime);
            
            if (obsIdx < obsRows.length - 1) {
                //minimum TR of the next obsrow
                toreturn.minTRS.set(obsIdx+1, nextTR);
            }
            else {
                // For the last obsrow both values are set to the end of the whole OBS.
                toreturn.lowestNextTR = nextTR;
                toreturn.overallCadence = nextTR;
            }
            toreturn.cadences.add(curCadence);

            
            // Per-framelist totals are multiplied by the obsrow's repeat count.
            toreturn.perRepeatDataBits += curRepeats * curFrmTimeUsage.overallDataBits;
            
            toreturn.perRepeatFUVPixels += curRepeats * curFrmTimeUsage.perRepeatFUVPixels;
            toreturn.perRepeatNUVPixels += curRepeats * curFrmTimeUsage.perRepeatNUVPixels;
            toreturn.perRepeatSJIPixels += curRepeats * curFrmTimeUsage.perRepeatSJIPixels;

            runningTotNS += frmRows * curRepeats * curFrmTimeUsage.avgNSReadout;
            runningTotFUV += frmRows * curRepeats * curFrmTimeUsage.avgFUVReadout;
            runningTotFramerows += frmRows * curRepeats;
        }//for each obsrow

        // The History after the last calculation, which the caller can chain into another OBS.
        toreturn.finalHist = curHist;
        
        // With no framerows at all, both averages are 0.0 divided by 0, which gives NaN.
        toreturn.avgFUVReadout = runningTotFUV / runningTotFramerows;
        toreturn.avgNSReadout = runningTotNS / runningTotFramerows;
        
        return toreturn;
    }//calcTimeUseOBS

    //****************************************************************************
    private int findViolation(FRAMELISTDocument.FRAMELIST curFrm, FRMTimeUsageModel calcResult, String parentObsId, boolean paddedAlready)
    {
        // calcResult.minTRS holds one entry per framerow, so single-row framelists always return
        // 0. For example, computed offsets 0,1500 against saved TRs 0,1400 give delta 100. Rows
        // after the first violation are not checked.
        for (int i=0; i < (curFrm.getDataArray().length -1) ; i++) 
        {
            int framerowTimeCalc = calcResult.minTRS.get(i+1) - calcResult.minTRS.get(i);
            int framerowTimeSaved = curFrm.getDataArray(i+1).getTr().intValue() - curFrm.getDataArray(i).getTr().intValue();
            
            int delta = framerowTimeCalc - framerowTimeSaved;
            
            if (delta > 0) {
                if (paddedAlready) {
                    System.out.println("OBS POSTPAD TIMING FAIL of " + delta + " ms diff between row " + i + " and " + (i+1) +
                            " in OBS/FRM " + parentObsId + " - " + curFrm.getHeader().getId() + 
                            ", calc/saved was " + framerowTimeCalc + ", " + framerowTimeSaved);
                }
                return delta;
            }
        }
        return 0;
    }
    
    //*****************************
    public FRMTimeUsageModel calcForSingleFRM(FRAMELISTDocument.FRAMELIST curFrm, TimingOptions fromGui) 
    {
        // A blank History means no filter-wheel, focus, readout or hangover state is carried in.
        // The three-argument overload also turns printouts on.
        History blankHist = new History();
        return calcFRMTimeUse(curFrm, blankHist, fromGui);
    }
    
    
    public FRMTimeUsageModel calcFRMTimeUse(FRAMELISTDocument.FRAMELIST curFrm, History hist, TimingOptions options)
    {
        return calcFRMTimeUse(curFrm, hist, options, true);
    }
    //***************************************************
    public FRMTimeUsageModel calcFRMTimeUse(FRAMELISTDocument.FRAMELIST curFrm, History hist, TimingOptions options, boolean doPrintouts)
    {
        String interimCalcs = "";
        FRMTimeUsageModel toreturn = new FRMTimeUsageModel();
        
        // Entries are relative to this framelist's first row. Each later entry is the previous one
        // plus that row's startTakePic2, so rows giving 1500 and 1700 produce [0, 1500, 3200].
        toreturn.minTRS.add(0);
        
        FRAMELISTDocument.FRAMELIST.Data[] frameData = curFrm.getDataArray();
        
        FramerowTimeData rowTime = null;
        
        double totNSR = 0;
        double totFUVR = 0;
        
        for (int rowIdx=0; rowIdx < frameData.length; rowIdx++) 
        {
            // calcFramerowTime may set error on a filter-wheel problem and still return a full
            // result, but this loop treats any error as failure.
            rowTime = calcFramerowTime(frameData[rowIdx], hist, options, curFrm.getHeader().getId(), rowIdx, doPrintouts);
            
            if (rowTime.error != null) {
                toreturn.error = rowTime.error;
                return toreturn;
            }
            toreturn.overallDataBits += rowTime.rowDataSizeBits;
            
            toreturn.perRepeatFUVPixels += rowTime.perRepeatFUVPixels;
            toreturn.perRepeatNUVPixels += rowTime.perRepeatNUVPixels;
            toreturn.perRepeatSJIPixels += rowTime.perRepeatSJIPixels;

            totNSR += rowTime.nsReadout;
            totFUVR += rowTime.fuvReadout;
            
            if (rowIdx < frameData.length -1) 
            {
                // The last row's offset is not appended. It goes to lastrowTakepicTime instead,
                // which calcTimeUseOBS adds to the last saved TR to get a cadence.
                toreturn.minTRS.add( toreturn.minTRS.get(rowIdx) + rowTime.startTakePic2);
            }
            
            // calcFramerowTime returns the same History object it changed, so the caller's History
            // is updated in place as rows are processed.
            hist = rowTime.newHist;
        }
        
        toreturn.lastrowTakepicTime = rowTime.startTakePic2;
        toreturn.lastDCHRI = hist.prevDCHRI_TotalHangover;
        toreturn.lastReadout = hist.prevReadoutHangoverTime;
        
        // Averages are per framerow of one pass. Rows without a channel add 0 for that channel.
        toreturn.avgFUVReadout = totFUVR / frameData.length;
        toreturn.avgNSReadout = totNSR / frameData.length;

        return toreturn;
    }//calcFRMTimeUse

    
    //******************************
    private class ReadoutTimesCCD
    {
        /**
         * totSkipped counts unsummed rows skipped, and totRead counts postsummed rows read.
         */
        public int totSkipped;
        public int totRead;
        //details, to enable detail-printing, expected packets
        public int numRegionsSkipped;
        public double readTime;
        public double skipTime;
    }

    //***************************************** 
    private ReadoutTimesCCD calcReadoutTime(ReadoutData data, boolean inhibitSkip) 
    {
        ReadoutTimesCCD result = new ReadoutTimesCCD();
        
        //mirror for the skip time
        ReadoutData mirror = data.mirrorImage();
        
        // The regions of the mirror image are counted as the skipped regions.
        result.numRegionsSkipped = mirror.regions.size();
        if (inhibitSkip) { 
            // With inhibit-skip on, when the last read region ends before Constants.halfrows, the
            // final skip is dropped from both the region count and the skipped rows.
            if (result.numRegionsSkipped > 0) {
                //if the last region ends in the first half of the CCD, the final skip is not done
                if (data.regions.last().endRow < Constants.halfrows) {
                    --result.numRegionsSkipped;
                    mirror.regions.remove(mirror.regions.last());
                }
            }
        }

        result.totSkipped = mirror.getPresummedRows();
        
        // For example, 100 skipped rows in 2 regions take 10 + 0.628 = 10.628 ms.
        result.skipTime = unsummedRowShift * result.totSkipped + setupRundownOverhead * result.numRegionsSkipped;
        
        result.totRead = data.getPostsummedRows();
        
        // Summing values not in the tables fall back to index 0, the 1x rate.
        int specSumIndex=0;
        switch (data.specSum) {
            case 1:
                specSumIndex=0; 
                break;
            case 2:
                specSumIndex=1; 
                break;
            case 4:
                specSumIndex=2; 
                break;
            case 8:
                specSumIndex=3; 
                break;
            default:
                specSumIndex=0;
                break;
        }
        int spatSumIndex=0;
        switch (data.spatSum) 
        {
            case 1:
                spatSumIndex=0; 
                break;
            case 2:
                spatSumIndex=1; 
                break;
            case 4:
                spatSumIndex=2; 
                break;
            default:
                spatSumIndex=0;
                break;
        }
                
        // The per-row cost is the spectral entry plus the spatial entry. For example, 500 rows at
        // 1x by 1x take 500*(0.1+0.274) = 187 ms.
        result.readTime = result.totRead * (specSummingReadoutTime[specSumIndex] + spatSummingReadoutTime[spatSumIndex]);

        return result;
    }

    //**********************************
    private class CRSStats
    {
        public int specSumming;
        public int spatSumming;
        public int totCRSPixelsPostsum;
    }
    //*******************
    private CRSStats getRegions(CRSDocument.CRS crs) 
    {
        CRSStats retval = new CRSStats();
        
        retval.specSumming = crs.getHeader().getSpectral().intValue();
        retval.spatSumming = crs.getHeader().getSpatial().intValue();

        for (int rowIdx=0; rowIdx < crs.getDataArray().length; rowIdx++) 
        {
            int startrow = crs.getDataArray(rowIdx).getStartRow().intValue();
            int endrow = crs.getDataArray(rowIdx).getEndRow().intValue();
            int startcol = crs.getDataArray(rowIdx).getStartCol().intValue();
            int endcol = crs.getDataArray(rowIdx).getEndCol().intValue();
            
            // Integer division drops remainders per region. For example, rows 0..99 at spectral 4
            // and columns 0..1023 at spatial 2 give 25*512 = 12800 pixels.
            retval.totCRSPixelsPostsum += ((endrow-startrow + 1)/retval.specSumming)*((endcol-startcol + 1)/retval.spatSumming);
        }
        
        return retval;
    }
    
    //*****************************
    private class FramerowTimeData
    {
        /**
         * The same History object that was passed in, after all of this row's updates.
         */
        public History newHist;
        /**
         * Milliseconds from this row's take-pic start to the earliest next take-pic, including the
         * safety margin.
         */
        public int startTakePic2;

        public long rowDataSizeBits;

        public int nsReadout=0;
        public int fuvReadout=0;
        
        public long perRepeatSJIPixels=0;
        public long perRepeatNUVPixels=0;
        public long perRepeatFUVPixels=0;

        public String error;
    }
    //*****************************
    private FramerowTimeData calcFramerowTime(FRAMELISTDocument.FRAMELIST.Data data, History hist, TimingOptions options, String frmid, int curRow, boolean doPrintouts)
    {
        // A channel counts as absent when its FDB id is null or "0". Each present channel must
        // fetch both its FDB and its CRS, or the row fails.
        String fuvFdbId = data.getFUV();
        String nuvFdbId = data.getNUV();
        String sjiFdbId = data.getSJI();
        
        // The id "0", or no id, marks a channel that is absent from this framerow.
        boolean rowHasFUV = fuvFdbId != null && !fuvFdbId.equals("0");       
        boolean rowHasNUV = nuvFdbId != null && !nuvFdbId.equals("0");
        boolean rowHasSJI = sjiFdbId != null && !sjiFdbId.equals("0");
        
        String interimCalcs = "CalcTime for FRM " + frmid + " and row " + (curRow+1) + "\n" + "Using ";
        
        FramerowTimeData retval = new FramerowTimeData();
        
        CRSDocument.CRS fuvCrs = null;
        CRSDocument.CRS nuvCrs = null;
        CRSDocument.CRS sjiCrs = null;
        
        FDBDocument.FDB fuvFdb = null;
        FDBDocument.FDB nuvFdb = null;
        FDBDocument.FDB sjiFdb = null;

        if (rowHasFUV) {
            try 
            {
                // A lookup failure returns before the History is touched, so the caller's state is
                // left unchanged.
                fuvFdb = SeqFetch.getFDB(fuvFdbId);
                fuvCrs = getCRSFromFDB(fuvFdbId);
                interimCalcs += "FUV FDB-CRS " + fuvFdbId + "-" + fuvCrs.getHeader().getId() + "...";
            }
            catch (Exception e) 
            { 
                retval.error = "Error looking up the FUV data: " + e.getMessage();
                return retval;
            }
        }
        if (rowHasNUV) {
            try 
            {
                nuvFdb = SeqFetch.getFDB(nuvFdbId);
                nuvCrs = getCRSFromFDB(nuvFdbId);
                interimCalcs += "NUV FDB-CRS " + nuvFdbId + "-" + nuvCrs.getHeader().getId() + "...";
            }
            catch (Exception e) { 
                retval.error = "Error looking up the NUV data: " + e.getMessage();
                return retval;
            }
        }
        if (rowHasSJI) {
            try 
            {
                sjiFdb = SeqFetch.getFDB(sjiFdbId);
                sjiCrs = getCRSFromFDB(sjiFdbId);
                interimCalcs += "SJI FDB-CRS " + sjiFdbId + "-" + sjiCrs.getHeader().getId() + "...";
            }
            catch (Exception e) { 
                retval.error = "Error looking up the SJI data: " + e.getMessage();
                return retval;
            }
        }
        
        interimCalcs += "\n";
        
        //print out the history that came as an input to this
        
        interimCalcs += "Prev DCHRI-Total-Hangover this frame: " + printDouble(hist.prevDCHRI_TotalHangover) + "\n";
        interimCalcs += "Prev DCHRI-NS-Hangover this frame: " + printDouble(hist.prevDCHRI_NSHangover) + "\n";
        
        int focusMoveTime=0;
        int fwMoveTime=0;

        // If findFWSteps throws, the worst case of 3 steps is used and timing continues.
        // calcFRMTimeUse still rejects the row because error is set.
        int fwsteps = 3;
        
        try {
            fwsteps = TimeUtils.findFWSteps(hist.prevFW, data.getFW().intValue(), options.assumedInitFWSteps);
        } catch (Exception e) {
            //keep the worst case of 3 steps
            retval.error = "Problem in FW calculation, assumed worst of 3 steps for safety: " + e.getMessage();
        }
        
        interimCalcs += "FW Steps: " + fwsteps + "\n";

        if (fwsteps > 0) fwMoveTime = fwInitialStepMove + ((fwsteps - 1) * fwAdditionalStepMove);
        interimCalcs += "FW Time: " + fwMoveTime + "\n";

        // Unlike the filter-wheel lookup, an exception here is not caught and leaves this method.
        int focussteps = TimeUtils.findFocusSteps(hist.prevFocus, data.getFocus().intValue(), options.assumedInitFocusMoves);

        interimCalcs += "Focus Steps: " + focussteps + "\n";

        focusMoveTime = focussteps * focusStep;
        
        interimCalcs += "Focus Time: " + focusMoveTime + "\n";

        //*************************************************
        //group 1: mechanism moves (1A) in parallel with flush and command overheads (1B)
        
        int group1ATime, group1BTime, group1Time;
        
        // Mechanism moves and the flush/overhead chain run in parallel, so group 1 ends at the
        // later one. For example, a 609 ms FW move against 44+242+24+0 = 310 gives 609.
        group1ATime = Math.max(focusMoveTime , fwMoveTime);
        
        group1BTime = startFlush_CA4;

        int flag = data.getFlush().intValue();
        // A framerow flush flag of 1 forces a flush, -1 defers to the obsrow flag, and any other
        // value means no flush.
        if ( (flag == 1) || ( (flag == -1) && options.obsFlushFlag ) ) {
            group1BTime += flushTime;
            interimCalcs += "Used flush, Flush Time: " + flushTime + "\n";
        }
        
        group1BTime += sendCEBHdr_CA8 + hist.prevReadoutHangoverTime;
        group1BTime = (int) Math.ceil(group1BTime);
        
        interimCalcs += "Previous Readout: " + hist.prevReadoutHangoverTime + "\n";
        interimCalcs += "Mech Move Time (Group 1A): " + group1ATime + "\n";
        interimCalcs += "PrevReadout/Flush/overheads CA4,8 (Group 1B): " + (group1BTime) + "\n";

        group1Time = Math.max(group1ATime, group1BTime);
        
        interimCalcs += "EndGroup 1: " + group1Time + "\n";

        int group2CTime=0;
        
        // Starting minimum and maximum at the opposite bounds lets the first present channel set
        // both.
        int minExp = Constants.fdbexpdurationmax;
        int maxExp = Constants.fdbexpdurationmin;
        
        if (rowHasFUV)
        {
            // Only the first data row's maximum exposure is used. A negative value aborts the row.
            int fuvexptime = fuvFdb.getDataArray(0).getMaxExposure().intValue();
            if ((fuvexptime < 0)) {
                retval.error = "Unable to get exposure time for FUV FDB with id: " + fuvFdbId;
                return retval;
            }
            interimCalcs += "FUV exptime: " + fuvexptime + "\n";

            minExp = Math.min(minExp, fuvexptime);
            maxExp = Math.max(maxExp, fuvexptime);
        }

        if (rowHasNUV)
        {   
            int nuvexptime = nuvFdb.getDataArray(0).getMaxExposure().intValue();
            if ( (nuvexptime < 0)) {
                retval.error = "Unable to get exposure time for NUV FDB with id: " + nuvFdbId;
                return retval;
            }

            interimCalcs += "NUV exptime: " + nuvexptime + "\n";
            
            minExp = Math.min(minExp, nuvexptime);
            maxExp = Math.max(maxExp, nuvexptime);
        }

        if (rowHasSJI)
        {
            int sjiexptime = sjiFdb.getDataArray(0).getMaxExposure().intValue();
            if ( (sjiexptime < 0)) {
                retval.error = "Unable to get exposure time for SJI FDB with id: " + sjiFdbId;
                return retval;
            }

            interimCalcs += "SJI exptime: " + sjiexptime + "\n";
            
            minExp = Math.min(minExp, sjiexptime);
            maxExp = Math.max(maxExp, sjiexptime);
        }

        // Group 2C ends after the longest exposure and the longest shutter settling of the present
        // channels.
        group2CTime = group1Time + maxExp + getShutterSettling(rowHasFUV, rowHasNUV, rowHasSJI);
        // For example, exposures of 2000 and 500 start CA-13 1500 ms after group 1 ends.
        int startCA13Time = group1Time + (maxExp - minExp);

        interimCalcs += "End Group2C (Exposure + ShutterSettle): " + group2CTime + "\n";

        boolean genfuvcrop = false;
        boolean gennuvcrop = false;
        boolean gensjicrop = false;
        boolean gennuvsjicrop=false;
        boolean gensjinuvcrop=false;

        // Ages every crop-table slot once per framerow, before the lookups below refresh the ones
        // this row uses.
        if (options.cropMode == CropTableMode.USE_HISTORY) hist.incrementCropTableHistory();
        
        if (rowHasFUV) 
        {
            String crsIdCropTable = IrisID.makeID(fuvCrs).justNumAsString();
            genfuvcrop = genCropTable(crsIdCropTable, hist, options.cropMode);
        }

        // SJI gets its own table only without NUV. With NUV, both concatenation orders of the pair
        // are looked up and each can take a slot.
        if (rowHasSJI && !rowHasNUV) {
            String crsIdCropTable = IrisID.makeID(sjiCrs).justNumAsString();
            gensjicrop = genCropTable(crsIdCropTable, hist, options.cropMode);
        }

        if (rowHasNUV)
        {
            if (rowHasSJI) {
                //combined crop table ids in both orders
                String comboIdCropTable1 = IrisID.makeID(nuvCrs).justNumAsString() + IrisID.makeID(sjiCrs).justNumAsString();
                String comboIdCropTable2 = IrisID.makeID(sjiCrs).justNumAsString() + IrisID.makeID(nuvCrs).justNumAsString();

                gensjinuvcrop = genCropTable(comboIdCropTable2, hist, options.cropMode);
                gennuvsjicrop = genCropTable(comboIdCropTable1, hist, options.cropMode);
            }
            else {
                String crsIdCropTable = IrisID.makeID(nuvCrs).justNumAsString();
                gennuvcrop = genCropTable(crsIdCropTable, hist, options.cropMode);
            }
        }

        ReadoutData fuvReadout=null;
        ReadoutData nuvsjiReadout=null;

        try {
            if (rowHasFUV) {
                // FUV is read out alone. NUV and SJI share one readout object, merged by
                // processCombo when both are present.
                fuvReadout = ReadoutCalc.processSingleCRS(fuvCrs, false);
                interimCalcs += fuvReadout.getPresummedRows() + " presummed rows in FUV readout; " + fuvReadout.regions.size() + " regions" + "\n";
            }
        }
        catch (Exception e) {
            retval.error = "Error doing merge/readout for FUVFDB " + fuvFdbId;
            return retval;
        }
        try {
            if (rowHasNUV && rowHasSJI) {
                nuvsjiReadout = ReadoutCalc.processCombo(nuvCrs,sjiCrs);
            }
            else if (rowHasNUV)
            {
                nuvsjiReadout = ReadoutCalc.processSingleCRS(nuvCrs, false);
            }
            else if (rowHasSJI) {
                nuvsjiReadout = ReadoutCalc.processSingleCRS(sjiCrs, false);
            }
            
            if (nuvsjiReadout != null) {
                interimCalcs += nuvsjiReadout.getPresummedRows() + " presummed rows in NUV/SJI readout; " + nuvsjiReadout.regions.size() + " regions" + "\n";
            }
        }
        catch (Exception e) {
            retval.error = "Error doing merge/readout for NUV and/or SJI  (FDB) " + nuvFdbId + " , " + sjiFdbId;
            return retval;
        }

        double cropTableGen = 0;
        // Generation time is charged on a cache miss, from the skip and take counts in the
        // readout's crop statistics.
        if (genfuvcrop) {
            //FUV crop table generation time
            double cropTableTime = msPerCropTableRow * (fuvReadout.cropstat.leftSkips + fuvReadout.cropstat.rightSkips + fuvReadout.cropstat.leftTakes + fuvReadout.cropstat.rightTakes);
            interimCalcs += "Time from the CropTableStats for FUV CRS " + fuvCrs.getHeader().getId() + ": "
                    + fuvReadout.cropstat + " = " + printDouble(cropTableTime) + " ms\n";
            cropTableGen += cropTableTime;
        }

        // NUV/SJI generation is charged once even when several of these flags are set.
        if (gennuvcrop || gensjicrop || gennuvsjicrop || gensjinuvcrop) {
            //NUV/SJI crop table generation time; the readout may be NUV only, SJI only or combined
            double cropTableTime = msPerCropTableRow * (nuvsjiReadout.cropstat.leftSkips + nuvsjiReadout.cropstat.rightSkips + nuvsjiReadout.cropstat.leftTakes + nuvsjiReadout.cropstat.rightTakes);

            String nuvprintid = "   ";
            String sjiprintid = "   ";
            if (nuvCrs != null) nuvprintid = nuvCrs.getHeader().getId();
            if (sjiCrs != null) sjiprintid = sjiCrs.getHeader().getId();
            
            interimCalcs += "Time from the CropTableStats for NUV CRS " + nuvprintid + " and SJI CRS " + sjiprintid + ": " + nuvsjiReadout.cropstat
                    + " = " + printDouble(cropTableTime) + " ms\n";
            cropTableGen += cropTableTime;
        }

        interimCalcs += "Crop Table Gen: " + cropTableGen + "\n";
        
        // The crop-table time is rounded up and added after the CA-13 start.
        int group2BTime = startCA13Time + (int) Math.ceil(cropTableGen);

        interimCalcs += "End group 2B (Crop table): " + group2BTime + "\n";

        //readout table load time (CA-16)
        
        double readoutLoadTimeTemp=0;
        
        boolean didFuvReadoutChange=false;
        boolean didNSReadoutChange=false;
        
        // The first readout of a channel costs a full load, and a readout that differs by equals
        // costs the per-region load. An equal readout costs nothing. The History records the new
        // readout in every case.
        if (rowHasFUV)
        {
            if (hist.prevFuvReadout == null)
            {
                readoutLoadTimeTemp += fullLoadReadoutTime;
                didFuvReadoutChange = true;
            }
            else if ( !hist.prevFuvReadout.equals(fuvReadout) )
            {
                readoutLoadTimeTemp += cebReadoutTableLoadTimes[fuvReadout.regions.size()];
                didFuvReadoutChange = true;
            }
            else {
                interimCalcs += "FUV readout matched previous frame, no CA-16 time" + "\n";
            }
            //set the readout
            hist.prevFuvReadout = fuvReadout;
        }//if FUV in this row

        if (rowHasNUV || rowHasSJI)
        {
            if (hist.prevNSReadout == null)
            {
                readoutLoadTimeTemp+=fullLoadReadoutTime;
                didNSReadoutChange = true;
            }
            else if ( !hist.prevNSReadout.equals(nuvsjiReadout ))
            {
                readoutLoadTimeTemp+=cebReadoutTableLoadTimes[nuvsjiReadout.regions.size()];
                didNSReadoutChange = true;
            }
            else {
                interimCalcs += "N/S readout matched previous frame, no CA-16 time" + "\n";
            }
            //set the readout
            hist.prevNSReadout = nuvsjiReadout;
        }//if SJI/NUV in this row
        
        // Same rule as flush: 1 forces inhibit-skip, -1 takes the obsrow flag, and other values
        // leave it off.
        boolean inhibitSkipThisFrame = false;
        if (data.getInhibitSkip().intValue() == 1) inhibitSkipThisFrame = true;
        else if  (data.getInhibitSkip().intValue() == -1) inhibitSkipThisFrame = options.obsInhibitSkipFlag;

        if (!inhibitSkipThisFrame)
        {
            if (didFuvReadoutChange) readoutLoadTimeTemp += extraLoadReadoutIfNoInhibitSkip;
            if (didNSReadoutChange) readoutLoadTimeTemp += extraLoadReadoutIfNoInhibitSkip;
        }

        if (cropTableGen > 0) {
            // For example, a full load of 368 plus 8 becomes 481.28 and is rounded up to 482.
            readoutLoadTimeTemp *= 1.28;
        }

        int readoutLoadTime = (int)Math.ceil(readoutLoadTimeTemp);
        
        interimCalcs += "Readout Load Time: " + readoutLoadTime + "\n";
        
        // The table load follows group 1B, not the mechanism moves.
        int group2ATime = group1BTime + readoutLoadTime;
        
        interimCalcs += "End Group2A (readout load): " + group2ATime + "\n";
        
        // Readout begins when table load, crop generation and exposure are all done.
        int startCA17Time = Math.max(Math.max(group2ATime, group2BTime), group2CTime);
        
        interimCalcs += "Start CA-17 (begin readout) - winner of load-readout, exposure, cropTableGeneration: " + startCA17Time + "\n";
        
        interimCalcs += "prevDCHRI: " + printDouble(hist.prevDCHRI_TotalHangover) + "\n";

        //don't start the readout before the previous SJI/NUV DCHRI work is done
        if (hist.prevDCHRI_NSHangover > startCA17Time) {
            startCA17Time = (int)Math.ceil(hist.prevDCHRI_NSHangover);
            interimCalcs += "Delaying start CA-17 for previous SJI/NUV DCHRI stuff: " + startCA17Time + "\n";
        }

        // Unlike the NS hangover above, a total DCHRI hangover past the readout start is only
        // logged, not waited for.
        if (hist.prevDCHRI_TotalHangover >= startCA17Time) {
            interimCalcs += "DCHRI READOUT CONFLICT:  prevDCHRI: " + printDouble(hist.prevDCHRI_TotalHangover) + "\n";
        }


        int endCA17Time = startCA17Time + overhead_CA17;
        
        int fuvReadoutTime=0;
        int nsReadoutTime=0;
        
        int endNuvSjiReadout = endCA17Time;
        
        ReadoutTimesCCD nsReadTimes=null;
        
        if (rowHasNUV || rowHasSJI)
        {
           // Only computed when NUV or SJI is present, so nsReadoutTime stays 0 otherwise.
           nsReadTimes = calcReadoutTime(nuvsjiReadout, inhibitSkipThisFrame);
           nsReadoutTime = (int) Math.ceil( nsReadTimes.readTime + nsReadTimes.skipTime);
           
           interimCalcs += "Net NUV/SJI Readout time = " + nsReadoutTime + "\n";

           retval.nsReadout = nsReadoutTime; 
        }

        //staggered: the FUV readout starts after the NUV/SJI readout
        if (options.staggerReadout) {
            // When staggered, FUV readout waits for the NUV/SJI readout plus a CRS-dependent
            // delta. For example, 1000 + 300 + 80 gives 1380 for both the NUV/SJI end and the FUV
            // start.
            endCA17Time += nsReadoutTime + kludgeStaggeredReadoutDelta(nuvCrs);
            endNuvSjiReadout = endCA17Time;
        }
        else {
            endNuvSjiReadout += nsReadoutTime;
        }

        interimCalcs += "NUV/SJI Readout ends at " + endNuvSjiReadout + "\n";

        // In staggered mode endCA17Time already includes the NUV/SJI readout, so FUV readout
        // starts after it.
        int endFuvReadout = endCA17Time;

        ReadoutTimesCCD fuvReadTimes=null;
        
        if (rowHasFUV)
        {
            fuvReadTimes = calcReadoutTime(fuvReadout, inhibitSkipThisFrame);
            fuvReadoutTime = (int) Math.ceil( fuvReadTimes.readTime + fuvReadTimes.skipTime);
            
            retval.fuvReadout = fuvReadoutTime;
            interimCalcs += "Net FUV Readout time = " + fuvReadoutTime + "\n";

            endFuvReadout += fuvReadoutTime;
            
            if (options.staggerReadout) interimCalcs += "Staggered Case: ";
            interimCalcs += "FUV Readout ends at " + endFuvReadout + "\n";
        }

        
        // This uses the possibly stagger-shifted endCA17Time, so staggering delays the end of
        // take-pic too.
        int endTakePicTime = endCA17Time + overhead_CA18;
        
        if (rowHasNUV) endTakePicTime += overhead_CA20_21;
        if (rowHasFUV) endTakePicTime += overhead_CA20_21;

        
        interimCalcs += "End Take Pic Time (end group1+2): " + endTakePicTime + "\n";
        
        
        //**************************************************
        //compute HR(s)

        double loadfuvcropTime = noLoadCropOverhad;
        // NUV and SJI are charged the full crop load only for their own table, or when both
        // combined orders were generated.
        double loadnuvcropTime = noLoadCropOverhad;
        double loadsjicropTime = noLoadCropOverhad;

        if (genfuvcrop) { loadfuvcropTime = yesLoadCropTime; }
        if (gennuvcrop || 
        			( gennuvsjicrop && gensjinuvcrop ) )
        { loadnuvcropTime = yesLoadCropTime; }
        
        if (gensjicrop || 
        		( gennuvsjicrop && gensjinuvcrop) )
        { loadsjicropTime = yesLoadCropTime; }

        double safeNextTakePic_HRBugCase = 0.0;
        // HR stages run in sequence SJI, NUV, FUV, starting when CA-17 ends. doneNS_HR stays at
        // that value when the row has neither NUV nor SJI.
        double doneNS_HR = endCA17Time;
        
        double runningHR = endCA17Time;

        int sjiPackets=0;
        int nuvPackets=0;
        int fuvPackets=0;
        
        int totalFuvPixels=0;
        int totalNuvPixels=0;
        int totalSjiPixels=0;
        
        int compFact = 1;

        if (rowHasFUV) {
            CRSStats fuvStats = getRegions(fuvCrs); 
            totalFuvPixels = fuvStats.totCRSPixelsPostsum;
        }
        if (rowHasNUV) 
        {
            CRSStats nuvStats = getRegions(nuvCrs);
            totalNuvPixels = nuvStats.totCRSPixelsPostsum;
        }
        if (rowHasSJI) 
        {
            CRSStats sjiStats = getRegions(sjiCrs);
            totalSjiPixels = sjiStats.totCRSPixelsPostsum;
        }


        // Each channel uses uncompressed bits per pixel unless FDBChecks reports its FDB as
        // compressed.
        int bppFuv = Constants.bppUncomp;
        int bppNuv = Constants.bppUncomp;
        int bppSji = Constants.bppUncomp;

        if (rowHasFUV && !FDBChecks.isUncompressed(fuvFdb)) {
            bppFuv = Constants.bppLosslessFUV;
        }

        if (rowHasNUV && !FDBChecks.isUncompressed(nuvFdb)) {
            bppNuv = Constants.bppLosslessNUV;
        }

        if (rowHasSJI && !FDBChecks.isUncompressed(sjiFdb)) {
            bppSji = Constants.bppLosslessSJI;
        }
        
        sjiPackets = (int) Math.ceil( (double) totalSjiPixels * bppSji / bitsPerPacket);
        nuvPackets = (int) Math.ceil( (double) totalNuvPixels * bppNuv / bitsPerPacket);
        fuvPackets = (int) Math.ceil( (double) totalFuvPixels * bppFuv / bitsPerPacket);
        
        double sjiHR8 = sjiPackets*hr8_msPerPacket;
        double nuvHR8 = nuvPackets*hr8_msPerPacket;
        // A penalty is added for each channel that is not sent first: NUV after SJI, and FUV after
        // either of them.
        if (rowHasSJI) nuvHR8 += extraHR8IfNotFirst;
        
        double fuvHR8 = fuvPackets*hr8_msPerPacket;
        if (rowHasSJI || rowHasNUV) fuvHR8 += extraHR8IfNotFirst;

        interimCalcs += "HR-8 expected packets: SJI: " + sjiPackets + " --NUV: " + nuvPackets + " --FUV: " + fuvPackets + "\n"; 

        interimCalcs += "HR-8 stats, SJI/NUV/FUV: " + totalSjiPixels + " pix " + printDouble(sjiHR8) + " msec " + 
                totalNuvPixels + " pix " + printDouble(nuvHR8) + " msec " + 
                totalFuvPixels + " pix " + printDouble(fuvHR8) + " msec\n"; 

        // SJI stage: crop load and HR3-6, a wait until the NUV/SJI readout ends, then packet time
        // and HR9.
        if (rowHasSJI) 
        {
            runningHR += loadsjicropTime;
            runningHR += overhead_HR3_6;
            if (endNuvSjiReadout > runningHR) {
                interimCalcs += "SJI HR7 (wait readout) is " + printDouble(endNuvSjiReadout - runningHR) + "\n";
            }
            runningHR = Math.max(runningHR, endNuvSjiReadout);

            runningHR += sjiHR8;  
            runningHR += overhead_HR9;
            
            interimCalcs += "End HR states for SJI: " + printDouble(runningHR) + "\n";
            
            safeNextTakePic_HRBugCase = runningHR;
            doneNS_HR = runningHR;
        }
        
        if (rowHasNUV) 
        {
            runningHR += loadnuvcropTime;
            runningHR += overhead_HR3_6;
            
            // With SJI ahead, NUV does not wait for readout. It adds the collision overhead and a
            // fixed 8 ms instead.
            if (rowHasSJI) {
                interimCalcs += "NUV HR5 is longer (likely next-frame load readout collision)";
                runningHR += extra_overhead_HR5_loadReadoutCollide;

                interimCalcs += "NUV HR7 is 8ms (with SJI, 'single tick' case)\n";

                runningHR += 8.0;
            }
            else {
                if (endNuvSjiReadout > runningHR) {
                    interimCalcs += "NUV HR7 (wait readout) is " + printDouble(endNuvSjiReadout - runningHR) + "\n";
                }
                runningHR = Math.max(runningHR, endNuvSjiReadout);
            }

            runningHR += nuvHR8;
            runningHR += overhead_HR9;  
            
            interimCalcs += "End HR states for NUV: " + printDouble(runningHR) + "\n";
            
            safeNextTakePic_HRBugCase = runningHR;
            doneNS_HR = runningHR;
        }
        
        if (rowHasFUV) 
        {
            runningHR += loadfuvcropTime;
            runningHR += overhead_HR3_6;

            // The extra overhead applies when exactly one of SJI or NUV is in the row.
            if ( (rowHasSJI && !rowHasNUV) || 
                 (!rowHasSJI && rowHasNUV) ) 
            {
                interimCalcs += "FUV HR5 is longer (likely next-frame load readout collision)";
                runningHR += extra_overhead_HR5_loadReadoutCollide;
            }
            
            if (endFuvReadout > runningHR) {
                interimCalcs += "FUV HR7 (wait readout) is " + printDouble(endFuvReadout - runningHR) + "\n";
            }
            else {
                interimCalcs += "FUV HR7 is 0, done by time we get there\n";
            }
            
            runningHR = Math.max(runningHR, endFuvReadout);

            runningHR += fuvHR8;  
            runningHR += overhead_HR9;  
            
            interimCalcs += "End HR states for FUV: " + printDouble(runningHR) + "\n";
            
            safeNextTakePic_HRBugCase = runningHR;
        }
        
        interimCalcs += "Overall end-HR states: " + printDouble(runningHR) + "\n";

        // The HR stages do not delay the next take-pic here. Their end is carried forward as DCHRI
        // hangover, and only an older hangover can push this start later.
        int nextStartNoSafety = (int)Math.ceil(Math.max(endTakePicTime, hist.prevDCHRI_TotalHangover));

        interimCalcs += "prevDCHRI hangover: " + printDouble(hist.prevDCHRI_TotalHangover) + "\n";
        
        interimCalcs += "Start Next TakePic (w/o margin, No HR BUG): " + nextStartNoSafety + "\n";

        // The margin is added only to the returned offset. Hangovers below are measured from the
        // start without margin.
        int startTime = nextStartNoSafety + options.safetyMargin;
        
        retval.startTakePic2 = startTime;

        interimCalcs += "Start Next TakePic (with margin): " + startTime + "\n";

        // The part of the readouts that runs past the next start is clamped at zero and added to
        // the next row's group 1B. For example, readouts ending at 1800 with a next start of 1500
        // leave 300.
        hist.prevReadoutHangoverTime = Math.max(endNuvSjiReadout, endFuvReadout) - nextStartNoSafety;
        hist.prevReadoutHangoverTime = Math.max(hist.prevReadoutHangoverTime, 0);

        retval.rowDataSizeBits =        bppFuv * totalFuvPixels +
                                          bppNuv * totalNuvPixels +
                                          bppSji * totalSjiPixels;

        retval.perRepeatFUVPixels = totalFuvPixels;
        retval.perRepeatNUVPixels = totalNuvPixels;
        retval.perRepeatSJIPixels = totalSjiPixels;

        // A position of 9999 leaves the previous position in the History.
        if (data.getFW().intValue() != 9999) hist.prevFW = data.getFW().intValue();
        if (data.getFocus().intValue() != 9999) hist.prevFocus = data.getFocus().intValue();

        // For example, HR stages ending at 2100.5 with a next start of 1500 store 600.5, which the
        // next row compares against its own times.
        hist.prevDCHRI_TotalHangover = runningHR - nextStartNoSafety;
        hist.prevDCHRI_TotalHangover = Math.max(hist.prevDCHRI_TotalHangover, 0);
        interimCalcs += "Storing DCHRI-total-hangover for next framerow: " + printDouble(hist.prevDCHRI_TotalHangover) + "\n";

        // If the row has no NUV or SJI, doneNS_HR is the CA-17 end, so this usually clamps to 0.
        hist.prevDCHRI_NSHangover = doneNS_HR - nextStartNoSafety;
        hist.prevDCHRI_NSHangover= Math.max(hist.prevDCHRI_NSHangover, 0);
        interimCalcs += "Storing DCHRI-NS-hangover for next framerow: " + printDouble(hist.prevDCHRI_NSHangover) + "\n";
        
        retval.newHist = hist;
        
        if (doPrintouts) {
            System.out.println("********************************");
            System.out.println("********** Start Interim Calculations **********");
            System.out.println(interimCalcs);
            System.out.println("********** End Interim Calculations **********");
        }
        
        return retval;

    }//calcFramerowTime

    //*****
    private int kludgeStaggeredReadoutDelta(CRSDocument.CRS nuvCrs) {
        //this is the delta that will get added onto the staggered NUV/SJI readout time
        if (nuvCrs == null) return 0;
        // With no NUV CRS, or spatial summing 1, the delta is 0. Summing 2 gives 80 and any other
        // value gives 100. The CRS id must parse as an integer, or Integer.parseInt throws
        // NumberFormatException.
        int amount = 0;
        int spatSum = nuvCrs.getHeader().getSpatial().intValue();
        if (spatSum== 1) return amount;
        if (spatSum == 2) amount=80;
        else amount = 100;

        //CRS ids in this range get a larger delta
        int idInt = Integer.parseInt(nuvCrs.getHeader().getId());
        // Inside this id range 40 is added, because spatial summing here is always above 1. For
        // example, summing 4 with id 1600 gives 140.
        if (idInt >= 1538 && idInt < 1729) 
        {
            amount += 20;
            if (spatSum > 1) amount += 20;
        }
        
        return amount;
    }
    
    //*****
    private int getShutterSettling(boolean rowHasFUV, boolean rowHasNUV, boolean rowHasSJI)
    {
        int time = 0;
        
        if (rowHasFUV) {
            // ON_BRASSBOARD is false, so the flight FUV value is used.
            if (ON_BRASSBOARD) time = Math.max(time, shutterBB);
            else time = Math.max(time, shutterFUV);
        }
        
        if (rowHasNUV) time = Math.max(time, shutterNUV);
        
        if (rowHasSJI) time = Math.max(time, shutterSJI);
        
        return time;
    }
    
    //*****
    private String getCRSId(String fdbId)
    {
        // Any failure prints the stack trace and returns null instead of throwing.
        try {
            FDBDocument.FDB fdb = SeqFetch.getFDB(fdbId);
            return fdb.getDataArray(0).getCrsId();   
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //*****
    public static String printDouble(double d)
    {
        // Formats with the shared nf pattern for the interim printouts.
        return nf.format(d);
    }
    
} //class CalculateTimesUsage
