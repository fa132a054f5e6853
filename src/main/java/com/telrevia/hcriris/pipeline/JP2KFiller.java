/*
 * Chooses a task by host name: on a host whose name contains "alta", "vail" or "thor" it runs
 * PRGBFiller's JPEG 2000 check, and on any other host it writes a shell script of rm commands and
 * makes it executable.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;

public class JP2KFiller {
	
	public static void main(String[] args) {
		
		String hostname = HCRConsts.getHostname();
		
		if(hostname.contains("alta") || hostname.contains("vail") || hostname.contains("thor")){
			PRGBFiller fill = new PRGBFiller();
			try {			
				fill.checkJpeg2000();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			try {
				makeDeleteGapfillScript();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	public static final String[] AIA_WAVES = new String[]{
		"094","131","171","193","211","304","335","1600","1700","4500","blos","cont"
	};
	
	/**
	 * Writes 12 wave names times 700 numbers, which is 8400 rm lines, and echoes each one. "094"
	 * appears as "94" in the file names. chmod runs through exec and is not waited on.
	 */
	public static void makeDeleteGapfillScript() throws IOException{
		
		int maxNum = 700;
		
		String delScript = "/sanhome/jdoe/EraseJP2KGapfillJobs";
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(delScript));
		
		
		String filename;
		
		String cmd;
		String wave;
		for(String w : AIA_WAVES){
			wave = w;
			if(w.equals("094")) wave = "94";
			for(int  num = 1; num <= maxNum; num++){
				filename = "/home/asmith/soft/idl/idl_startup/go_jp2k_fill_gaps_" + wave + "_" + num + ".pro";
				cmd = "rm " + filename;
				System.out.println(cmd);
				bw.write(cmd + "\n");
			}
		}
		
		bw.close();
		
		Runtime.getRuntime().exec("chmod 755 " + delScript);
		
		System.out.println(delScript);
	}
	
}
