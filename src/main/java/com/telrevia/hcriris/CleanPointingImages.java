/*
 * main runs clean, which builds a MakePointingImages and calls cleanSupersededPointings with 320.
 * check maps each pointing_1600 URL from a fixed start-time window to two local paths and prints
 * which files exist with their modification times. It then reports how many rows it found and how
 * many have files in both places.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;

import java.io.File;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class CleanPointingImages {

	public static void main(String[] args) throws UnknownHostException, SQLException {
		clean();
	}
	
	private static void check() throws SQLException {
		HCRConsts.initDateFormats();
		Statement hcr = HCRConsts.connectHCR().createStatement();
		ResultSet rs = hcr.executeQuery("select pointing_1600 from voevents where pointing_1600 is not null and \"startTime\" > '2022-03-01' and \"startTime\" < '2022-04-01'");
		int totFound = 0;
		int bothFound = 0;
		while (rs.next()) {
			String url = rs.getString(1);
			totFound++;
			// The path is built by swapping the URL prefix. A URL without that prefix stays
			// unchanged and will not match a file.
			String localPath = url.replace("https://iris.telrevia.com/health-safety/timeline/", "/data1/idl_output/timeline/");
			String xsanPath = url.replace("https://iris.telrevia.com/health-safety/timeline/", "/irisa/ops/timeline/");
			File localFile = new File(localPath);
			File xsanFile = new File(xsanPath);
			if (localFile.exists()) {
				Date d = new Date();
				d.setTime(localFile.lastModified());
				System.out.println(""+localPath+" exists with time "+d);
			}
			if (xsanFile.exists()) {
				Date d = new Date();					
				d.setTime(xsanFile.lastModified());
				System.out.println(""+xsanPath+" exists with time "+d);
				// totFound counts every row, while bothFound counts only rows whose file exists
				// under both roots.
				if (localFile.exists())
					bothFound++;
				
			}

		}
		System.out.println("\nTotal of "+totFound+" entries with "+bothFound+" in both source dirs");
	}

	
	public static void clean() throws SQLException, UnknownHostException {
		HCRConsts.initDateFormats();
		Date now = new Date();
		System.out.println("MakePointingImages starting at "+now);
		MakePointingImages mpi = new MakePointingImages();
		mpi.cleanSupersededPointings(320);
	}
}
