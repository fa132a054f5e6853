/*
 * Compares the HEK and SWPC-file flare lists over a date range, with the HEK map passed as the
 * first set. The default range is a one-year span, and two arguments replace it.
 */
package com.telrevia.cleanup;

import com.telrevia.solarb.HCRConsts;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.TreeMap;

public class CompareGOESEventsDriver{
    public static void main(String[] args) throws SQLException, ParseException{
        CompareGOESEventUtils compare = new CompareGOESEventUtils(); 
        // The date formats are set up here, before any parsing below.
        HCRConsts.initDateFormats();
        Date start = HCRConsts.irisObsdirFormat.parse("20240101_000000");
        Date end = HCRConsts.irisObsdirFormat.parse("20250101_000000");

        if(args.length==2){
            try{
                start = HCRConsts.timDateFormat.parse(args[0]);
                end = HCRConsts.timDateFormat.parse(args[1]);
            }catch(Exception e){
                System.out.println("supply start/end dates in yyyyMMdd format");
            }
        }

        TreeMap<Date, GOESFlareStruct> hekMap=compare.getFromHEKActive(start, end);

        TreeMap<Date, GOESFlareStruct> swpcTextMap=compare.getFromSWPCFiles(start, end);

        System.out.println("comparing HEK results to SWPC text results:");
        compare.compareTwoLists(hekMap, swpcTextMap);
    }
}
