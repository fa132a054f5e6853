/*
 * Cross-checks a list of AIA correlation logs against the HCR database and the current files on
 * disk. go parses the input list into a sorted map from log path to its error lines. It then
 * removes paths under asample_year and paths with no obsshort, no voevent row, a row in the
 * ignorecube quality table, or an obsshort in the known-issues file. For each remaining obsshort
 * it compares the original error count with the current logs and data in its aiacorr folder. The
 * constructor opens the database statement that go relies on, and a separate recursive walk over
 * the yearly prep directories prints log lines that match no known error type.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.eso.fits.FitsException;

/**
 * Reads a text file of AIA correlator log paths, each followed by its error messages, filters out
 * logs with no matching voevent, logs in the ignorecube quality list and obs listed as known issues,
 * then inspects the current aiacorr folder of each remaining obs.
 *
 */
public class ScanAIACorrLogs
{
	/**
	 * Path lines start with "./". Each path is mapped to the lines that follow it, up to the next
	 * path line. Lines before the first path are dropped, and a repeated path keeps only its last
	 * list.
	 */
	public static final String INPUT_FILE = "/sanhome/jdoe/AIACorrErrorB090622.txt";
	/**
	 * Each line of this file is one obsshort, matched by exact equality with no trimming.
	 */
	public static final String KNOWN_AIACORR_ISSUE_FILE = "/sanhome/jdoe/KnownAiacorrIssues.txt";
	
	/**
	 * Only this message is left out when counting current errors in an aiacorr folder, although
	 * KNOWN_ERR_TYPES lists more.
	 */
	public static final String ERR_IGNORE = "HMI lev1 data not available with full header";
	
	public static void main(String[] args) throws IOException, SQLException
	{	
		ScanAIACorrLogs scanner = new ScanAIACorrLogs();
		
		scanner.go();
	}
	
	/**
	 * searches the yearly prep directories for AIA correlator log lines that are not known error types
	 */
	private void recurseFindAllErrorMessages()
	{
		File baseDir = new File("/irisa/data/prep/");
		for(File f : baseDir.listFiles()) 
		{
			if(f.isDirectory())
			{
				try
				{
					// Only subdirectories whose names parse as a year strictly between 2000 and
					// 2050 are walked; a non-numeric name throws NumberFormatException, which the
					// empty catch swallows along with any IOException from the walk.
					int yearCheck = Integer.parseInt(f.getName());
					if(yearCheck > 2000 && yearCheck < 2050)
					{
						System.out.println("recursing on "+f.getAbsolutePath());
						recurseFindAllErrorMessages(f);
					}
				}
				catch(Exception e){}
			}
		}
	}
	
	private void recurseFindAllErrorMessages(File f) throws IOException
	{
		File[] logs = f.listFiles(new AiacorrLogFilter());
		if(logs != null)
		{
			for(File l : logs)
			{
				// The log's path is printed once, just before its first unknown line, so a log
				// holding only known errors prints nothing.
				boolean havePrintedFn = false;
				BufferedReader read = new BufferedReader(new FileReader(l));
				while(true)
				{
					String line = read.readLine();
					if(line == null) break;
					boolean skipKnown = false;
					for(String known : KNOWN_ERR_TYPES) if(line.contains(known)) skipKnown = true;
					if(!skipKnown) 
					{
						if(!havePrintedFn)
						{
							System.out.println("\nin "+l.getAbsolutePath());
							havePrintedFn = true;
						}
						System.out.println(line);
					}
				}
				read.close();
			}
		}
		// listFiles returns null for a path it cannot list, which ends that branch; otherwise
		// every subdirectory is walked, so logs at any depth are scanned.
		File[] subParts = f.listFiles();
		if(subParts == null) return;
		for(File sp : subParts)
		{
			if(sp.isDirectory()) recurseFindAllErrorMessages(sp);
		}
	}
	
	public static final String[] KNOWN_ERR_TYPES={"HMI lev1 data not available with full header",
			"No SDO images close enough in time to IRIS image. Returning without correlation.",
			"Could not read JSOC DRMS. Returning without correlation."};
	
	/**
	 * Opened by the constructor; go reaches its connection to prepare both lookup queries.
	 */
	private Statement hcr;
	
	public ScanAIACorrLogs() throws SQLException
	{
		this.hcr = HCRConsts.connectHCR().createStatement();
	}
	
	private void go() throws IOException, SQLException
	{
		TreeMap<String,List<String>> filesToErrMessages = new  TreeMap<String,List<String>>();
		BufferedReader read = new BufferedReader(new FileReader(INPUT_FILE));
		List<String> vals = new ArrayList<String>();
		while(true)
		{
			String line = read.readLine();
			if(line == null) break;
			// Each path line starts a fresh list that the following lines fill, so "./a" followed
			// by two messages maps ./a to two entries; lines before the first path go into a list
			// that is never stored.
			if( line.startsWith("./"))
			{
				vals = new ArrayList<String>();
				filesToErrMessages.put(line, vals);
				continue;
			}
			vals.add(line);
		}
		System.out.println("found total of "+filesToErrMessages.size()+" logs with err messages");
		
		read.close();
		
		List<String> filesFilterOut = new ArrayList<String>();
		PreparedStatement checkInHCR = this.hcr.getConnection().prepareStatement("select * from voevents where iris_obsshort = ?");
		PreparedStatement badQualCheck = this.hcr.getConnection().prepareStatement("select * from iris_aia_ignorecube_quality where iris_obsshort = ?");
		for(String file : filesToErrMessages.keySet())
		{
			// A path can land in filesFilterOut twice, e.g. with no voevent row and also a
			// bad-quality row; removing it a second time has no effect.
			if(file.contains("asample_year"))
			{
				filesFilterOut.add(file);
				continue;
			}
			String obsshort = getObsshortFromFilepath(file);
			if(obsshort == null) 
			{
				filesFilterOut.add(file);
				continue;				
			}
			
			checkInHCR.setString(1, obsshort);
			ResultSet rs = checkInHCR.executeQuery();
			if(!rs.next()) filesFilterOut.add(file);
			rs.close();
			
			badQualCheck.setString(1, obsshort);
			rs = badQualCheck.executeQuery();
			if(rs.next()) filesFilterOut.add(file);
			rs.close();
		}
		checkInHCR.close();
		badQualCheck.close();
		for(String key : filesFilterOut) filesToErrMessages.remove(key);
		System.out.println("found total of "+filesToErrMessages.size()+" logs after filters");
		
		// obsshorts listed in the known issues file are skipped
		List<String> obsshortsIgnore = new ArrayList<String>();
		// filesFilterOut is reused here, so entries already removed by the database checks are
		// removed again with no effect.
		read = new BufferedReader(new FileReader(KNOWN_AIACORR_ISSUE_FILE));
		while(true)
		{
			String line = read.readLine();
			if(line == null) break;
			obsshortsIgnore.add(line);
		}
		read.close();
		for(String file : filesToErrMessages.keySet())
		{
			String obsshort = getObsshortFromFilepath(file);
			if(obsshortsIgnore.contains(obsshort)) filesFilterOut.add(file);
		}
		for(String key : filesFilterOut) filesToErrMessages.remove(key);
		System.out.println("found total of "+filesToErrMessages.size()+" logs after taking out known-permanent cases");
		for(String file : filesToErrMessages.keySet())
		{
			String obsshort = getObsshortFromFilepath(file);
			String corrFolder = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/prep/", obsshort)+"/aiacorr/";
			
			System.out.println("would inspect "+corrFolder);
			printInvestigateAiacorrFolder(corrFolder, filesToErrMessages.get(file), obsshort);
		}
		
		return;
	}
	
	private String getObsshortFromFilepath(String filepath)
	{
		// Returns the first path segment that splits into three parts on underscores, e.g.
		// ./2014/05/A_B_C/aiacorr/x.log gives A_B_C; null means no segment matched.
		String[] parts = filepath.split("/");
		for(String p : parts)
		{
			if(p.contains("_") && p.split("_").length == 3)
			{
				return p;
			}
		}
		return null;
	}
	
	/**
	 * prints the current state of an aiacorr folder compared to the original error count
	 * @param corrFolder
	 * @param origErrs
	 * @throws IOException 
	 */
	private void printInvestigateAiacorrFolder(String corrFolder,
			List<String> origErrs, String obsshort) throws IOException
	{
		File dir = new File(corrFolder);
		if(!dir.exists() || !dir.isDirectory()) 
		{
			System.out.println("can't find "+corrFolder);
			return;
		}
		File[] dataFiles = dir.listFiles(new AiacorrDatFilter());
		File[] logFiles = dir.listFiles(new AiacorrLogFilter());
		// Starts at the current time and is lowered to the oldest modification time among the dat
		// and log files, so a folder with neither prints the current time.
		Date earliestTimestamp = new Date();
		int numErrOrig = origErrs.size();
		int numErrCur = 0;
		int numDataCur = 0;
		for(File f : dataFiles)
		{
			if(earliestTimestamp.getTime() > f.lastModified()) earliestTimestamp.setTime( f.lastModified());
			BufferedReader read = new BufferedReader(new FileReader(f));
			while(true)
			{
				String line = read.readLine();
				if(line == null) break;
				// Data lines of 20 characters or fewer are not counted, which excludes blank and
				// short lines.
				if(line.length() > 20) numDataCur++;
			}
			read.close();
		}
		for(File f : logFiles)
		{
			BufferedReader read = new BufferedReader(new FileReader(f));
			if(earliestTimestamp.getTime() > f.lastModified()) earliestTimestamp.setTime( f.lastModified());
			while(true)
			{
				String line = read.readLine();
				if(line == null) break;
				// Every log line not containing ERR_IGNORE counts toward the current error total.
				if(!line.contains(ERR_IGNORE))
				{
					numErrCur++;
				}
			}
			read.close();
		}
		System.out.println("last run about "+earliestTimestamp);
		// A folder with no log files, or with only ignored lines, reports good; otherwise the
		// three counts are printed and the obs statistics are shown, with a FitsException printed
		// rather than thrown.
		if(numErrCur==0)
		{
			System.out.println("looks good");
		}
		else
		{
			System.out.println("found counts of (orig err - cur err - cur data): "+numErrOrig+" --- "+numErrCur+" --- "+numDataCur);
			try {
				ManageShiftaia.singlePrintStats(obsshort);
			} catch (FitsException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Accepts files named iris_aia_corr*.dat, whose lines are the data counted in the folder
	 * check.
	 */
	private class AiacorrDatFilter implements FilenameFilter
	{		
		@Override
		public boolean accept(File dir, String name)
		{
			if(!name.startsWith("iris_aia_corr")) return false;
			if(!name.endsWith(".dat")) return false;
			return true;
		}
	}
	/**
	 * Accepts files named iris_aia_corr*.log; used both for the folder check and for the recursive
	 * prep walk.
	 */
	private class AiacorrLogFilter implements FilenameFilter
	{		
		@Override
		public boolean accept(File dir, String name)
		{
			if(!name.startsWith("iris_aia_corr")) return false;
			if(!name.endsWith(".log")) return false;
			return true;
		}
	}

}
