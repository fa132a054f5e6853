/*
 * Selects jobids from iris_aia_cutouts that have a level-2 done time and sort after a fixed jobid,
 * newest first. It then writes a shell script of rm commands for their folders. The script is made
 * executable but not run here; its path is printed for the operator.
 */
package com.telrevia.cleanup;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a shell script that removes the level-1 AIA FITS files from IRIS-AIA cutout job folders.
 */
public class EraseL1IRIS_AIACutouts{
    public static final String DESTSCRIPT="/sanhome/hcruser/EraseL1OnlyIrisCutoutsScript";
    public static void main(String[] args){
        List<String> jobids=new ArrayList<String>();
        try{
            // Prints the output of id, which shows the user the process runs as.
            System.out.println(HCRConsts.runCmdGetOutput("id"));
            Statement hcr=HCRConsts.connectHCR().createStatement();
            ResultSet rs=hcr.executeQuery("select sdo_ssw_jobid from iris_aia_cutouts where irisaia_cutout_level2_doneat is not null and sdo_ssw_jobid > 'ssw_service_240501_114208_24197' order by sdo_ssw_jobid desc");
            while(rs.next()){
                jobids.add(rs.getString(1));
            }
            rs.close();
            writeScript(jobids);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * For each job, writes an echo of the folder, then one rm for each listed number that matches
     * files ending in that number followed by _.fts. -f keeps a pattern with no matches from
     * failing, and -v lists each file removed.
     */
    public static void writeScript(List<String> jobids) throws IOException{
        String folder;
        BufferedWriter write=new BufferedWriter(new FileWriter(DESTSCRIPT));
        for(String j : jobids){
            folder="/ariel/triton2/ssw/ssw_client/data/"+j+"/";
            write.write("echo \"on folder: "+folder+"\"\n");
            write.write("rm -fv "+folder+"*304_.fts\n");
            write.write("rm -fv "+folder+"*335_.fts\n");
            write.write("rm -fv "+folder+"*131_.fts\n");
            write.write("rm -fv "+folder+"*94_.fts\n");
            write.write("rm -fv "+folder+"*171_.fts\n");
            write.write("rm -fv "+folder+"*211_.fts\n");
            write.write("rm -fv "+folder+"*193_.fts\n");
            write.write("rm -fv "+folder+"*1600_.fts\n");
            write.write("rm -fv "+folder+"*1700_.fts\n");
        }
        write.close();
        // Runs after the writer is closed, so the mode is set on the complete script.
        Runtime.getRuntime().exec("chmod 755 "+DESTSCRIPT);
        System.out.println(DESTSCRIPT);
    }

    public static void diagnoseVolumesShiftaia() throws SQLException{
        Connection conn=HCRConsts.connectHCR();
        String q1="select * from iris_aiacorr_track  where shiftaia and aiacorr_applied";
        conn.createStatement();

    }
}
