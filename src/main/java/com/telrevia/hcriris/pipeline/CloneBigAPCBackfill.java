/*
 * Makes one copy per day of a dated parameter-check script, stepping back a day at a time from
 * ENDTIME until just after STARTTIME. Each copy is made with cp, then read back and rewritten with
 * the source date replaced by that day's date. For each day it prints, without running them, an
 * sswidl command and an rsync command.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * clones auto_param_check_flight_20241003 for a backfill
 *
 */
public class CloneBigAPCBackfill {

	public static final String DIR = "/home/exampleuser/workspace/IrisCron/AutoParamCheck/";
	public static final String SRCFILE = "auto_param_check_flight_20241003.pro";
	public static final String STARTTIME = "20241124_120000";
	public static final String ENDTIME = "20241229_130000";
	
	public static void main(String[] args) throws ParseException, InterruptedException, IOException {
		HCRConsts.initDateFormats();
		// d starts at ENDTIME and steps back towards start, which holds STARTTIME.
		Date d = HCRConsts.irisObsdirFormat.parse(ENDTIME);
		Date start = HCRConsts.irisObsdirFormat.parse(STARTTIME);
		// With the shown times, d stays at 13:00, so 20241124 13:00 still passes and 20241123 does
		// not, giving 36 days from 20241229 down to 20241124.
		while(d.after(start)) {
			String dateStr = HCRConsts.irisObsdirFormat.format(d).substring(0,8); //trim off time
			String destFilename = SRCFILE.replace("20241003", dateStr);
			String copyCmd = "cp " + DIR + SRCFILE + " " + DIR + destFilename;
			// waitFor blocks until cp finishes, so the copy exists before it is opened for reading
			// below.
			Runtime.getRuntime().exec(copyCmd).waitFor();
			
			BufferedReader read = new BufferedReader(new FileReader(DIR + destFilename));
			ArrayList<String> contents = new ArrayList<String>();
			while(true) {
				String line = read.readLine();
				if(line == null) {
					break;
				}
				if(line.contains("20241003")) {
					line = line.replace("20241003", dateStr);
				}
				if(line.contains("'00:00 03-oct-2024'")) {
					line = line.replace("03-oct-2024", HCRConsts.apcGenFormatB.format(d));
				}
				contents.add(line);
			}
			read.close();
			
			BufferedWriter write = new BufferedWriter(new FileWriter(DIR + destFilename));
			for(String c : contents) {
				write.write(c + "\n");
			}
			write.close();
			
			String cmd1 = "sswidl -e auto_param_check_flight_20241115 >& apc241115part.log";
			String cmd2 = "rsync -av " + DIR + "mission/dailylogs/parcheck*txt /sanhome/exampleuser/ParcheckSolserv/";
			
			// For dateStr 20241229 this gives auto_param_check_flight_20241229 and
			// apc241229part.log; the second replace only touches the log name, because the first
			// has already removed the full date.
			cmd1 = cmd1.replace("20241115", dateStr).replace("241115", dateStr.substring(2));
			System.out.println(cmd1);
			System.out.println(cmd2);
			d.setTime(d.getTime() - 24*60*60*1000L);
		}
	}

}
