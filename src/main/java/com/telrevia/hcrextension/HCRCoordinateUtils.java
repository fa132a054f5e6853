/*
 * Fills in the solar coordinate forms a VOEvent lacks from the one its coordinateSystem declares,
 * first for the event centre and then for the boundary chain code. Each branch reads the source
 * values from the event and passes them through swapxy and clampLong. It converts them with
 * SolarCoordinate at the event's parsed start time and writes the derived arrays back onto the
 * same VOEvent, which is the only state the methods share. generateCoordMap runs the centre step
 * before the chain-code step, but the two read different fields, so either can be called alone.
 */
package com.telrevia.hcrextension;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.util.FlexibleDateParser;
import com.telrevia.heliokb.util.SolarCoordinate;
import com.telrevia.solarb.VOEvent;

import java.io.IOException;
import java.util.Date;

public class HCRCoordinateUtils {
	/**
	 * Runs the centre conversion and then the chain-code conversion; no bounding-box conversion
	 * happens here.
	 */
	public static void generateCoordMap( VOEvent voe ) throws IOException, InvalidXmlException{
 
		System.out.println("Generating transforms for event_coord");

        generateEventCoordMap(voe);

		System.out.println("Skpping Generating transforms for event_bbox");

        System.out.println("Generating transforms for event_boundcc");
        genBoundCCCoordmap(voe);

        System.out.println("done coordmaps");
	}
	

    /**
     * Derives the two centre forms the declared system does not supply; a coordinateSystem
     * matching none of the three constants leaves the event untouched apart from the log line.
     */
    public static void  generateEventCoordMap (  VOEvent voe)throws IOException, InvalidXmlException {

        String scs = voe.coordinateSystem;
        // The start time is parsed before the branch is chosen, so it is parsed even when no
        // branch applies.
        Date startTimestamp = FlexibleDateParser.parse(voe.startTime);
        double[] hgs = null, hgc = null, hpc = null;

        if (SolarCoordinate.HGS_TOPO.equals(scs)) {
            voe.hgsCoord = new double[2];
            voe.hgsCoord[0] = voe.hgsLonCen;
            voe.hgsCoord[1] = voe.hgsLatCen;
            hgs = voe.hgsCoord;

            hgs = SolarCoordinate.swapxy(hgs);
            // After swapxy, each odd index is passed through clampLong; for a two-element centre
            // array that is only index 1.
            for (int i =1; i<hgs.length; i+=2){
                hgs[i] = SolarCoordinate.clampLong(hgs[i]);
            }
            // HGC and HPC are both derived from the same clamped HGS array and the same start
            // time.
            hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);

            hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);



            hgs = SolarCoordinate.swapxy(hgs);
            hgc = SolarCoordinate.swapxy(hgc);


            voe.hpcCoord = hpc;
            // xCen and yCen take the first two HPC values narrowed to float, so the projected
            // centre is rewritten whenever HGS or HGC is the source.
            voe.xCen = (float) voe.hpcCoord[0];
            voe.yCen = (float) voe.hpcCoord[1];
            voe.hgcCoord =hgc;
            voe.hpcCoord = hpc;

        } else if (SolarCoordinate.HGC_TOPO.equals(scs)) {
            voe.hgcCoord = new double[2];
            voe.hgcCoord[0] = voe.hgcLonCen;
            voe.hgcCoord[1] = voe.hgcLatCen;
            hgc = voe.hgcCoord;

            hgc = SolarCoordinate.swapxy(hgc);
            for (int i =1; i<hgc.length; i+=2){
                hgc[i] = SolarCoordinate.clampLong(hgc[i]);
            }
            // HPC is reached through HGS, because the only HPC conversion used here starts from
            // HGS.
            hgs = SolarCoordinate.HGC2HGS(hgc, startTimestamp);
            hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);

            hgs = SolarCoordinate.swapxy(hgs);
            hgc = SolarCoordinate.swapxy(hgc);


            voe.hpcCoord = hpc;
            voe.xCen = (float) voe.hpcCoord[0];
            voe.yCen = (float) voe.hpcCoord[1];
            voe.hgsCoord = hgs;

        } else if (SolarCoordinate.HPC_TOPO.equals(scs)) {
            // In the HPC case xCen and yCen are themselves the source, so they are not rewritten;
            // only the HGS and HGC arrays are set.
            voe.hpcCoord = new double[2];
            voe.hpcCoord[0] = voe.xCen;
            voe.hpcCoord[1] = voe.yCen;
            hpc = voe.hpcCoord;
            hgs = SolarCoordinate.HPC2HGS(hpc, startTimestamp);
            hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);


            voe.hgsCoord = SolarCoordinate.swapxy(hgs);
            voe.hgcCoord = SolarCoordinate.swapxy(hgc);

        }

        System.out.println("done with coord map for " + voe.eventId);
    }
    
    /**
     * Same three-way conversion as the centre step, but for chain code arrays; a branch runs only
     * when the chain code for the declared system is non-null, while the backside check below runs
     * in every case.
     */
    public static void genBoundCCCoordmap( VOEvent voe )throws IOException, InvalidXmlException{
        String scs = voe.coordinateSystem;
        Date startTimestamp = FlexibleDateParser.parse(voe.startTime);

        double[] hgs = null, hgc = null, hpc = null;
        if (SolarCoordinate.HPC_TOPO.equals(scs) && voe.hpcChainCode != null) {
            hpc = voe.hpcChainCode;



            hgs = SolarCoordinate.HPC2HGS(hpc, startTimestamp);
            hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);

            hgs = SolarCoordinate.swapxy(hgs);
            hgc = SolarCoordinate.swapxy(hgc);



            voe.hgsChainCode = hgs;
            voe.hgcChainCode = hgc;

        } else if (SolarCoordinate.HGS_TOPO.equals(scs) && voe.hgsChainCode != null) {
            hgs = voe.hgsChainCode;

            hgs = SolarCoordinate.swapxy(hgs);
            for (int i =1; i<hgs.length; i+=2){
                hgs[i] = SolarCoordinate.clampLong(hgs[i]);
            }
            hgc = SolarCoordinate.HGS2HGC(hgs, startTimestamp);
            hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);


            hgs = SolarCoordinate.swapxy(hgs);
            hgc = SolarCoordinate.swapxy(hgc);



            voe.hgcChainCode = hgc;
            voe.hpcChainCode = hpc;

        } else if (SolarCoordinate.HGC_TOPO.equals(scs) && voe.hgcChainCode != null) {
            hgc = voe.hgcChainCode;
            hgc = SolarCoordinate.swapxy(hgc);
            for (int i =1; i<hgc.length; i+=2){
                hgc[i] = SolarCoordinate.clampLong(hgc[i]);
            }
            hgs = SolarCoordinate.HGC2HGS(hgc, startTimestamp);
            hpc = SolarCoordinate.HGS2HPC(hgs, startTimestamp);



            hgs = SolarCoordinate.swapxy(hgs);
            hgc = SolarCoordinate.swapxy(hgc);

            voe.hgsChainCode = hgs;
            voe.hpcChainCode = hpc;

        }
        
        // Even indices of hgsChainCode are tested against -90..90, so a value such as 95 or -120
        // sets anyHPCBackside; values inside the range never clear a flag that is already set.
        if (voe.hgsChainCode !=null){
            for (int i = 0; i < voe.hgsChainCode.length; i+=2) {
                if (voe.hgsChainCode[i] < -90 || voe.hgsChainCode[i] > 90) {
                    voe.anyHPCBackside = true;
                }
            }
        }
        
        System.out.println("done with chaincode convert for " + voe.eventId);
    }

}
