/*
 * Turns each data row of a CSV file into a VOEvent and writes it as XML, one file per event. main
 * reads the rows, and makeFromKBSpreadsheetRow fills an event built with the fixed fields from
 * euiShellConstants. After makeProperIvorn, the event's eventId names the output file. Header rows
 * and malformed rows come back as null and are skipped.
 */
package com.telrevia.hcrextension;

import com.telrevia.solarb.Group;
import com.telrevia.solarb.HCRConsts;
import com.telrevia.solarb.StringPair;
import com.telrevia.solarb.VOEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

public class MakeEUIVOEvents {

    public static final String SRC_FILE = "/Users/user1/workspace/IRIS_RPTSVNDoc/1_car_rot2255_update.csv";
    public static final String DESTDIR = "/Users/user1/workspace/IRIS_RPTSVNDoc/EUI_TestEvents/";

    public static final void main(String[] args) {
        // Date formats are set up first because euiShellConstants formats the current time with
        // one of them.
        HCRConsts.initDateFormats();
        try (BufferedReader br = new BufferedReader(new FileReader(SRC_FILE))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                VOEvent voe = makeFromKBSpreadsheetRow(line);
                if (voe != null) {
                    voe.makeProperIvorn();
                    String filename = DESTDIR + VOEvent.properIvornToFilename(voe.eventId);
                    // A write failure is printed and the loop moves on to the next row; an
                    // exception outside this block, such as an unparsable number in a row, ends
                    // the whole run through the outer catch.
                    try (BufferedWriter bw = new BufferedWriter( new FileWriter(filename))) {
                        bw.write( voe.getXmlString());
                        bw.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds an event carrying the instrument, observatory, type, role and coordinate system
     * shared by every row, stamped with the current time.
     */
    public static VOEvent euiShellConstants() {
        VOEvent voe = new VOEvent();
        voe.instrument = "HRI_EUV";
        voe.telescope = "EUI";
        voe.observatory = "Solar Orbiter";
        voe.eventType = 1000;
        voe.role = "utility";
        voe.coordinateSystem = "UTC-HGC-TOPO";
        voe.date = HCRConsts.timeFormatVOeventUtilAndMartinLog.format( new Date());
        return voe;
    }
    
    /**
     * Maps one CSV row onto a VOEvent and returns null for the header row and for any row that
     * does not split into exactly 17 fields.
     */
    public static VOEvent makeFromKBSpreadsheetRow( String row){
        if ( row.contains("date_obs_st"))
            return null;

        // String.split drops trailing empty fields, so a row whose last columns are blank yields
        // fewer than 17 parts and is skipped.
        String parts [] = row.split(",");
        if ( parts.length != 17)
            return null;

        VOEvent voe = euiShellConstants();
        voe.startTime = parts[1];
        voe.stopTime = parts[2];
        // The parseInt, parseDouble and parseFloat calls on columns 3, 5, 7 and 8 are not guarded,
        // so a non-numeric value there throws out of this method.
        int nmatches = Integer.parseInt( parts[3]); // not used
        double hgcLonMax = Double.parseDouble( parts[5]); // not used
        String meanExptime = parts[6];
        voe.hgcLonCen = Float.parseFloat( parts[7]);
        voe.hgcLatCen = Float.parseFloat( parts[8]);

        boolean allGood = true;
        // Columns 9 to 16 fill the eight bounding values; if any of them is blank or unparsable,
        // the array is not attached and hgcChainCode stays unset.
        double[] hgcBBox = new double[8];
        for (int i = 0; i < 8; i++) {
            String src = parts[i+9];
            if ( src.equals("") ){
                allGood = false;
                continue;
            }
            try {
                hgcBBox[i] = Double.parseDouble(src);
            } catch (NumberFormatException pe) {
                pe.printStackTrace();
                allGood = false;
            }

        }

        if ( allGood)
            voe.hgcChainCode = hgcBBox;

        // The group keeps the raw text of start, stop, match count and exposure time next to the
        // parsed fields.
        Group g = new Group( "HRI_EUV_174");
        g.addParam( new StringPair("START_TIME", parts[1]));
        g.addParam( new StringPair("STOP_TIME", parts[2]));
        g.addParam( new StringPair("NMATCHES", parts[3]));
        g.addParam( new StringPair("MEAN_EXPTIME", meanExptime));
        voe.groups.add( g);

        return voe;
    }

}
