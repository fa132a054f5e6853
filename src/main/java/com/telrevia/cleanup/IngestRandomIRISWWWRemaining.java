/*
 * Reads a text listing and keeps each line that contains "ssw_service", cut from that marker up to
 * before any "/www". It fetches each candidate's request with GenUtil.getRequestContents. A
 * candidate with no request, or one whose request contains "HCR=0", is left out. Each remaining
 * candidate becomes a coverage ingest command on its www folder under MOVIEBASE, and the commands
 * go into a tcsh script that is made executable.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IngestRandomIRISWWWRemaining {

    public static final String IMPORTSCRIPT = "/sanhome/jdoe/ImportHcrMissingScript";
    public static final String MOVIEBASE = "/ariel/triton2/ssw/ssw_client/data/";

    public static void main(String[] args) throws IOException {
        List<String> candidates=new ArrayList<String>(); 
        List<String> imports=new ArrayList<String>(); 
        BufferedReader read=new BufferedReader(new FileReader("/Users/jdoe/workspace/IRIS_RPTSVNDoc/WWWToIngestTemp.txt")); 
        String line; 
        while ((line=read.readLine())!=null) {
            if (line.contains("ssw_service")) {
                // For example, "x/ssw_service/abc/www/y" gives "ssw_service/abc".
                String c=line.substring(line.indexOf("ssw_service")); 
                if (c.contains("/www")) {
                    c=c.substring(0, c.indexOf("/www")); 
                }
                candidates.add(c); 
            }
            
           
        }
        
        read.close();
        for (String c:candidates) {
            String req=GenUtil.getRequestContents(c); 
            // A null request drops the candidate without any message.
            if (req!=null) {
                if (req.contains("HCR=0")) {
                    System.out.println("skipping ingest of "+c+" as not asked for"); 
                } else {
                    imports.add("java -jar /sanhome/jdoe/coverage_ingest.jar "+MOVIEBASE+c+"/www/");
                }    
            }
            
        }
        BufferedWriter write=new BufferedWriter(new FileWriter(IMPORTSCRIPT)); 
        write.write("#!/bin/tcsh\n");
        
        for (String i:imports) {
            write.write(i+"\n");
        }
        write.close(); 
        Runtime.getRuntime().exec("chmod 755 "+IMPORTSCRIPT); 
        
    }
}
