package com.telrevia.cleanup;

import java.io.File;
import java.io.IOException;

/**Code to pick out any entries in the SWPC working dir that, based on filenaming, sort after a fixed cutoff name, and copy them to the upload dir.*/
public class GOESSelectiveCopy {
	public static final String SRCDIR ="/data1/opsuser/SWPCWorkingDir/";
	public static final String DESTDIR = "/data1/opsuser/TestUpload/";
	
	public static void main(String[] args) throws InterruptedException, IOException{
		File srcDir = new File(SRCDIR);
		for (String n : srcDir.list()){
			System.out.println("on " + n);
			if (n.length() <= 50) //only long names are considered
				continue;
			// String order matches time order only for names with the cutoff's prefix and digit
			// layout.
			boolean recent = n.compareTo("FL_SWPC_20211112_175655") > 0;
			if (recent){
				String[] copyCmd = {"cp", SRCDIR + n, DESTDIR};
				// Copies run one at a time; the exit status is ignored.
				Runtime.getRuntime().exec(copyCmd).waitFor();
			}
		}
	}
}
