package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * 
 * script to change the .list files written by the ssw service cutout script to have the cutouts volume match the 
 * DB if it differs from the list file
 */
public class ConvertSSWCutoutListFile {

	/**
	 * Any file naming one of these volumes is left unchanged, and its jobid is recorded.
	 */
	public String [] VOLS_SYMLINKABLE = new String [] {"triton"};
	
	//records which jobids we skipped because of one of VOLS_SYMLINKABLE
	private TreeSet<String> skippedSymlinkable = new TreeSet<String>();
	
	/**
	 * One Statement serves every query, so each ResultSet is closed before the statement runs
	 * again. A failed connection makes construction throw.
	 */
	private Statement hcr = HCRConsts.connectHCR().createStatement();
	
	public static final boolean DRYRUN = false;
	
	
	
	
	public static void main(String [] args) {
		try {
			ConvertSSWCutoutListFile converter = new ConvertSSWCutoutListFile();
			converter.go();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void patchReallyTriton() throws SQLException {
		String [] actuallyTriton = new String [] {
				"ssw_service_171020_142524_25839",
				"ssw_service_171020_142734_26269",
				"ssw_service_171020_142801_26334",
				"ssw_service_171020_143228_27154",
				"ssw_service_180223_110725_18877",
				"ssw_service_180223_112210_21733",
				"ssw_service_180409_130812_8108",
				"ssw_service_180409_131626_9249",
				"ssw_service_180409_133853_11480",
				"ssw_service_180409_135059_12913",
				"ssw_service_180409_135621_13366",
				"ssw_service_180409_141016_14347"};
		for(String jobid : actuallyTriton) {
			// Prints only the first matching row, then forces the volume to 'triton' whatever it
			// was.
			ResultSet rs = hcr.executeQuery("select * from iris_aia_cutouts where sdo_ssw_jobid = '" + jobid +"'");
			if(rs.next()) {
				System.out.println(rs.getString("sdo_ssw_jobid") + " --- " + rs.getString("volume"));
			}
			rs.close();
			hcr.executeUpdate("update iris_aia_cutouts set volume = 'triton' where sdo_ssw_jobid = '" + jobid + "'");
		}
    }

	public ConvertSSWCutoutListFile() throws SQLException {
    }
    

	/**
	 * checks a test jobid, then all mimas jobids in the DB, and prints a summary
	 */
	public void go() throws IOException, SQLException, InterruptedException {
		// DRYRUN is never checked, so this test jobid is really rewritten if it mismatches.
		String jobidTest = "ssw_service_171213_165303_22365";
		boolean result = checkJobid(jobidTest);
		System.out.println(result);
		
		//get list of the jobids in the DB on volume mimas
		List<String> toCheck = new ArrayList<String>();
		// Only mimas rows are checked; jobids on other volumes are never visited.
		String query = "select sdo_ssw_jobid from iris_aia_cutouts where volume = 'mimas' "
				+ " order by sdo_ssw_jobid";
		ResultSet rs = hcr.executeQuery(query);
		while(rs.next()) {
			toCheck.add(rs.getString(1));
		}
		rs.close();
		
		//loop thru them all and check
		int numDone = 0;
		for(String jobid : toCheck) {
			result = checkJobid(jobid);
			System.out.println(result);
			if(result) {
				numDone++;
			}
		}
		System.out.println("\n\n\n\nSUMMARY:");
		System.out.println("checked " + toCheck.size());
		System.out.println("skipped " + skippedSymlinkable.size() + " for being oberon/triton");
		System.out.println("did or would have done " + numDone);
	}
	
	
	/**
	 * checks the given jobid to see if the .list files in there need converting
	 * @return true if converted any of them, false otherwise
	 */
	public boolean checkJobid(String jobid) throws IOException, SQLException, InterruptedException {
		//look up JOBID in the db to see what db volume says
		String volumeInDB = null;
		// If several rows share the jobid, the first row's volume is used.
		PreparedStatement ps = hcr.getConnection().prepareStatement("select * from iris_aia_cutouts where sdo_ssw_jobid = ?");
		ps.setString(1, jobid);
		ResultSet rs = ps.executeQuery();
		if(rs.next()) {
			volumeInDB = rs.getString("volume");
		}
		rs.close();
		ps.close();
		// This covers both a missing row and a NULL volume column.
		if(volumeInDB == null) {
			System.err.println("cannot find DB volume for " + jobid + "; skipping this one");
			return false;
		}
		System.out.println("checking " + jobid + " which DB says in volume " + volumeInDB);
		
		//list .list2 files
		String folder = "/" + volumeInDB + "/ssw/ssw_client/data/" + jobid;
		File dataFolder = new File(folder);
		// listFiles gives null when the folder does not exist.
		File [] list2s = dataFolder.listFiles(new L2ListFilter());
		if(list2s == null || list2s.length == 0) { //check for no list2s
			System.err.print("no .list2 files found for " + folder);
			return false;
		}
		
		//for each .list2 file in this directory
		boolean moddedAny = false;
		for(File f : list2s) {
			BufferedReader read = new BufferedReader(new FileReader(f));
			boolean runOnThis = false; //whether we need to rewrite this file
			String oldVolBackupName = null;
			List<String> newContents = new ArrayList<String>();
			boolean skipSymlinkable = false;
			while(true) {
				String line = read.readLine();
				if(line == null) {
					break;
				}
				// Lines not ending in L2.fits are reported and not kept, so a rewrite drops them.
				if(line.endsWith("L2.fits")) {
					// Expects absolute paths: "/mimas/ssw/..." splits to "", "mimas", and so on. A
					// line with no "/" throws.
					String [] parts = line.split("/");
					String volInList = parts[1];
					//skip symlinkable volumes
					for(String v : VOLS_SYMLINKABLE) {
						if(volInList.equals(v)) {
							// Logs once per file; the TreeSet holds each jobid once across files.
							if(!skipSymlinkable) {
								skippedSymlinkable.add(jobid);
								System.out.println("skipping " + jobid + " because it had symlinkable volume "
										+ volInList + " in its list files");
							}
							// Once set, this flag holds for the rest of the file, and the file is
							// not rewritten.
							skipSymlinkable = true;
							break;
						}
					}
					if(!skipSymlinkable && !volInList.equals(volumeInDB)) {
						runOnThis = true;
						// With several mismatched volumes, the backup is named after the last one
						// seen.
						oldVolBackupName = volInList;
						// replace changes every occurrence of the volume text in the line, not
						// only the leading path part.
						newContents.add(line.replace(volInList, volumeInDB));
					} else {
						newContents.add(line);
					}
				} else {
					System.err.println("unexpected line in " + f.getAbsolutePath() + ":\n" + line);
				}
			}
			read.close();
			
			if(runOnThis && !skipSymlinkable) {
				moddedAny = true;
				//backup to oldschool file
				String cpBackupCmd = "cp " + f.getAbsolutePath() + " " + f.getAbsolutePath() + "_" + oldVolBackupName;
				Runtime.getRuntime().exec(cpBackupCmd).waitFor();
				//write out new to regular file
				BufferedWriter write = new BufferedWriter(new FileWriter(f));
				for(int i = 0; i < newContents.size(); i++) {
					String toWrite = newContents.get(i);
					// No newline follows the last line.
					if(i < newContents.size() - 1) {
						toWrite += "\n";
					}
					write.write(toWrite);
				}
				write.close();
			}
		}
		// True if any .list2 file in the folder had a mismatched volume.
		return moddedAny;
	}
}
