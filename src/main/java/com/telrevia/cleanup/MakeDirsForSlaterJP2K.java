/*
 * Builds shell commands for nine days, from three days ahead back to five days ago. For each day
 * it creates AIA and HMI day directories under a fixed JP2 tree and sets their owner and group. It
 * then gives the AIA day, month and year directories mode 775 plus group write and setgid; the HMI
 * directories get no chmod. Every command is printed, but commands are executed only when the
 * hostname contains "thor" or "senja"; on any other host this is a dry run.
 */
package com.telrevia.cleanup;

import com.telrevia.solarb.HCRConsts;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MakeDirsForSlaterJP2K {

	public static void main(String[] args) {
		boolean realRun  = false;
		
		if( HCRConsts.getHostname().contains("thor") || HCRConsts.getHostname().contains("senja") ) realRun = true;
		
		int numToDo = 5;
		
		Date now = new Date();
		HCRConsts.initDateFormats();
		
		for( int i = -3; i <= numToDo; i++ ) {
			Date cur = new Date();
			// The day offset is subtracted, so i = -3 gives now plus three days and i = 5 gives
			// now minus five days; the long casts keep the millisecond product out of int range.
			cur.setTime(now.getTime() - ( i*  ( long )24 * ( long )3600  * 1000L ) );
			
			String dayPath = HCRConsts.pathFormatDay.format(cur);
			String path1 = "/viz2/media/hv_jp2kwrite/v0.8/jp2/AIA/"+dayPath;
			String path2 = "/viz2/media/hv_jp2kwrite/v0.8/jp2/HMI/"+dayPath;
			
			List<String> cmds = new ArrayList<>();
		
			cmds.add( "mkdir -p  " + path1 );
			cmds.add( "chown data_ops " + path1 );
			cmds.add( "chgrp users " + path1 );
			
			cmds.add( "mkdir -p  " + path2 );
			cmds.add( "chown data_ops " + path2 );
			cmds.add( "chgrp users " + path2 );

			cmds.add( "chmod 775 " + path1 );
			File dayDirAIA = new File(path1);
			// Walking up from the day directory treats its parent as the month level and the
			// grandparent as the year level that also get group permissions.
			File monthDirAIA = dayDirAIA.getParentFile();
			cmds.add( "chmod 775 " + monthDirAIA.getAbsolutePath() );
			File yearDirAIA = monthDirAIA.getParentFile();
			cmds.add( "chmod 775 " + yearDirAIA.getAbsolutePath() );

			cmds.add( "chmod g+ws " + path1 );
			cmds.add( "chmod g+ws " + monthDirAIA.getAbsolutePath() );
			cmds.add( "chmod g+ws " + yearDirAIA.getAbsolutePath() );
			
			
			for( String c : cmds ) {
				System.out.println(c);
				if( realRun ) {
					try {
						// exec(String) splits on whitespace without a shell, so the double space
						// after -p is harmless; waitFor makes each command finish before the next,
						// and a failure is only printed before the loop moves on.
						Process p = Runtime.getRuntime().exec(c);
						p.waitFor();
						p.getInputStream().close();
						p.getErrorStream().close();
						p.getOutputStream().close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
