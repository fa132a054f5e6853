/*
 * Picks jobid folders in the pool directory whose names fall in an inclusive range. It then writes
 * one IDL batch file that holds, for each job, a progress print and one ffmpeg_video2h264 call per
 * mp4 movie in that job's www folder. The file ends with end, and main prints the .r line that
 * runs it.
 */
package com.telrevia.cleanup;

import com.telrevia.hcriris.Mp4Filter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Writes an IDL batch script that converts the mp4 movies of requested jobids to H.264.
 */
public class ConvertFreelandMoviesCrossBrowser{
    public static final String BIGSCRIPTFILE="/sanhome/hcruser/convert_h264_batch.pro";
    public static final String SRCDIR="/janus/sanhome/hcruser/freeland_jobs/mp4pool/requested/";
    public static final String MINJOB="ssw_service_251129_054920_35157";
    public static final String MAXJOB="ssw_service_260101_054920_35157";
    public static void main(String[] args){
        ConvertFreelandMoviesCrossBrowser cleaner=new ConvertFreelandMoviesCrossBrowser();
        TreeSet<String> jobids=getJobidsObspool();
        System.out.println("got "+jobids.size()+" to do");
        int counter=0;
        try{
            BufferedWriter bw = new BufferedWriter(new FileWriter(BIGSCRIPTFILE));
            for(String jobid : jobids){
                // Progress is printed on every tenth job, counting from zero.
                if(counter %10 ==0)System.out.println("on job number "+counter);
                List<String> cmds=cleaner.getConvertCommands(jobid);
                for(String c : cmds){
                    bw.write(c+"\n");
                }
                counter++;
            }
            bw.write("\nend\n");
            bw.close();
        }catch(IOException e){e.printStackTrace();}
        System.out.println(".r "+BIGSCRIPTFILE);
    }

    private static TreeSet<String> getJobidsEDS(){
        return null;
    }

    private static TreeSet<String> getJobidsObspool(){
        File d=new File(SRCDIR);
        String[] alljobs=d.list();
        System.out.println("got "+alljobs.length+" total jobids");
        TreeSet<String> result=new TreeSet<String>();
        for(String j : alljobs){
            // Names are compared as strings, so the range includes both MINJOB and MAXJOB and
            // relies on the ids sharing a fixed-width layout.
            if(j.compareTo(MINJOB)>=0 && j.compareTo(MAXJOB)<=0){
                result.add(j);
            }
        }
        return result;
    }
    /**
     * Returns the IDL lines for one job, or an empty list when the www folder can't be listed, so
     * a missing job adds nothing to the script.
     */
    private List<String> getConvertCommands(String jobid){
        List<String> cmds=new ArrayList<String>();
        String wwwPath = "/ariel/triton2/ssw/ssw_client/data/"+jobid+"/www/";
        String[] mp4Local=new File(wwwPath).list(new Mp4Filter());
        if(mp4Local==null){
            System.out.println("path gone already: "+wwwPath+"  ?");
            return cmds;
        }
        cmds.add("print, ('running this jobid ' + '"+jobid+"')");
            
        for(String mov : mp4Local){
            // Names containing _h264_ get no command, so files from an earlier conversion are not
            // fed back in.
            if(mov.contains("_h264_"))continue;
            // The jobid and path are embedded in single quotes, and the in_situ and replace
            // keywords are passed to ffmpeg_video2h264 as written.
            String cmd = "h264=ffmpeg_video2h264('"+wwwPath+
                mov+"', /in_situ,/replace )";
            cmds.add(cmd);
        }
        return cmds;
    }
}
