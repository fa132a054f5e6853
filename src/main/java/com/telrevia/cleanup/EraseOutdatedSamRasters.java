/*
 * Handles each voevents row with the given obswheel10 value. It finds that observation's level-2
 * www/raster folder and deletes the whole folder when any entry in it was last modified before a
 * fixed threshold. Deletions run one at a time, and each is waited for before the next row.
 */
package com.telrevia.cleanup;

import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;
import com.telrevia.solarb.HCRConsts;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;

/**
 * Erases SAM raster folders that contain files older than the threshold date.
 */
public class EraseOutdatedSamRasters{
    public static void main(String[] args) throws SQLException, ParseException, InterruptedException, IOException{
        HCRConsts.initDateFormats();
        Statement hcr=HCRConsts.connectHCR().createStatement();
        String query="select iris_obsshort from voevents where obswheel10 = 3400000000";
        ResultSet rs=hcr.executeQuery(query);
        Date threshDate=HCRConsts.irisObsdirFormat.parse("20250718_120000");
        long threshLong=threshDate.getTime();
        while(rs.next()){
            boolean foundAnyOld=false;
            String obsshort=rs.getString(1);
            // Rows with no obsshort have no folder to build.
            if(obsshort==null){
                continue;
            }
            String path=GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/",obsshort);
            String samRasterPath=path+"/www/raster/";
            System.out.println("would scan "+samRasterPath);
            File[] contents = new File(samRasterPath).listFiles();
            // A missing or unlistable folder gives null and is skipped.
            if(contents==null){
                continue;
            }
            for(File c : contents){
                // One old entry is enough. The scan stops there, and the whole folder is removed,
                // newer files included.
                if(c.lastModified()<threshLong){
                    foundAnyOld=true;
                    break;
                }
            }
            if(foundAnyOld){
                System.out.println("would erase: "+samRasterPath);
                String cmd="rm -rf "+samRasterPath;
                Runtime.getRuntime().exec(cmd).waitFor();
            }
        }
    }
}
