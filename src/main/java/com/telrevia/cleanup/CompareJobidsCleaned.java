/*
 * Loads the first column of cleaned_sdo_cutout_movies into a set, then counts how many lines of a
 * jobid list file are in it and prints the already-done and still-to-do totals. reExpire
 * separately replays update statements from a script file against the same database.
 */
package com.telrevia.cleanup;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.TreeSet;

/**
 * Counts how many jobids listed in a file are already in the cleaned movies table.
 */
public class CompareJobidsCleaned{
    public static final String SRCDIR="/sanhome/hcruser/JobidsToClean/";
    public static final String INGESTSCRIPT="/sanhome/hcruser/IngestJobidsToClean";
    public static final String EXPIRESCRIPT="/sanhome/hcruser/ExpireJobidsToClean";

    public static void main(String[] args) throws SQLException, IOException{
        System.out.println("checking at "+new Date());
        Statement hcr=HCRConsts.connectHCR().createStatement();
        ResultSet rs=hcr.executeQuery("select * from cleaned_sdo_cutout_movies");
        // A TreeSet makes each check in checkSingleFileContents an exact-string lookup.
        TreeSet<String> gifDone = new TreeSet<String>();
        while(rs.next()){
            gifDone.add(rs.getString(1));
        }
        rs.close();
        checkSingleFileContents("/sanhome/hcruser/Mp4PoolRequested061724.txt", gifDone);
    }

    /**
     * Runs each line of EXPIRESCRIPT that starts with "update voevents" as one update and ignores
     * all other lines. try-with-resources closes both the reader and the statement, even when an
     * update throws.
     */
    public static void reExpire() throws SQLException, IOException{
        try(BufferedReader read=new BufferedReader(new FileReader(EXPIRESCRIPT));
            Statement hcr=HCRConsts.connectHCR().createStatement()){
            while(true){
                String line = read.readLine();
                if(line==null){
                    break;
                }
                if(!line.startsWith("update voevents")){
                    continue;
                }else{
                    hcr.executeUpdate(line);
                }
            }
        }

    }

    public static void checkSingleFileContents(String path, TreeSet<String> gifDone) throws IOException{
        BufferedReader br = new BufferedReader(new FileReader(path));
        int countCleaned = 0;
        int countNotCleaned = 0;
        while(true){
            String line = br.readLine();
            if(line==null){
                break;
            }
            // Lines are compared exactly as read, with no trimming. A trailing space or a blank
            // line counts as not cleaned, and duplicate lines are each counted.
            if(gifDone.contains(line)){
                countCleaned++;
            }else{
                countNotCleaned++;
            }
        }
        br.close();
        System.out.println("got counts of "+countCleaned+
                           " already done and "+
                           countNotCleaned+
                           " that should be done");
    }
}
