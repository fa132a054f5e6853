/*
 * Writes a shell script that, for each month of 2025 and 2026, creates limits and configMonitor
 * year/month folders under reports-in. For each month it also copies that month's matching
 * top-level report files into those folders, using find piped to rsync --files-from. Only the
 * chmod that makes the script executable is run here.
 */
package com.telrevia.cleanup;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ReportsInRsyncer {
	/**
	 * "yyyy" and "MM" are placeholders filled per month; each pattern uses find -maxdepth 1, so
	 * only files directly in reports-in are picked up.
	 */
	public static String[] TEMPLATE_CMDS = { "mkdir -p /iris/iris_hk_data/reports-in/limits/yyyy/MM/" ,"( cd /iris/iris_hk_data/reports-in &&  find . -maxdepth 1 -type f -name \"IRIS_limits_VC2_yyyyMM*\" ) | rsync -av --files-from=- /iris/iris_hk_data/reports-in/   /iris/iris_hk_data/reports-in/limits/yyyy/MM/"  , "( cd /iris/iris_hk_data/reports-in &&  find . -maxdepth 1 -type f -name \"IRIS_limits_yyyyMM*\" ) | rsync -av --files-from=- /iris/iris_hk_data/reports-in/   /iris/iris_hk_data/reports-in/limits/yyyy/MM/" , "mkdir -p /iris/iris_hk_data/reports-in/configMonitor/yyyy/MM/" ,  "( cd /iris/iris_hk_data/reports-in &&  find . -maxdepth 1 -type f -name \"IRIS_cfgmon_VC2_yyyyMM*\" ) | rsync -av --files-from=- /iris/iris_hk_data/reports-in/   /iris/iris_hk_data/reports-in/configMonitor/yyyy/MM/"  , "( cd /iris/iris_hk_data/reports-in &&  find . -maxdepth 1 -type f -name \"IRIS_cfgmon_yyyyMM*\" ) | rsync -av --files-from=- /iris/iris_hk_data/reports-in/   /iris/iris_hk_data/reports-in/configMonitor/yyyy/MM/" };
	public static final String SCRIPT = "/home/jdoe/SortReportsInScriptIrisplan";
	public static void main(String[] args) {
		try {
			BufferedWriter write = new BufferedWriter( new FileWriter(SCRIPT) );
			

			for( int y = 2025 ; y <= 2026; y++ ) {
				String year = y + "";
				for( int m = 1; m <= 12; m++ ) {
					String month = m + "";
					// The month is zero-padded so it matches file names, e.g. y = 2025, m = 3
					// gives "limits/2025/03/" and "IRIS_limits_202503*".
					if( month.length() == 1 ) month = "0" + month;

					for( String cmd : TEMPLATE_CMDS ) {
						// The year is replaced first; a four-digit year contains no "MM", so the
						// second replacement only hits the month placeholders.
						String cmdDate = cmd.replaceAll("yyyy", year);
						cmdDate = cmdDate.replaceAll("MM", month);
						write.write( cmdDate + "\n" );
					}

				}
			}
			write.close();
			Runtime.getRuntime().exec( "chmod 755 " + SCRIPT );
			System.out.println(SCRIPT );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
