/*
 * Finds observation events in the event database whose data products still need packaging, builds
 * gzip or tar archives for them with shell commands, links the archives where they can be served,
 * and writes the resulting URLs and sizes back to the event rows. main first gates each run on the
 * host name and on a ps count of copies already running. It then loops: with some probability it
 * handles one near-real-time or final IRIS level2 event, and otherwise it walks a chain of other
 * products (mosaics, SOTSP, AIA, movies, SP cubes, level3, SOT FG). The compress methods share one
 * pattern: candidates are rows whose started flag is false, that flag is set before the slow work,
 * an archive newer than its inputs is reused, and absent inputs are recorded as size -1. The
 * boolean each method returns tells main whether to loop again (true) or stop (false); setupDB
 * must run before any database call, and each compress method opens its own append log, which
 * note() writes to.
 */
package com.telrevia.hcriris;

import com.idl.javaidl.JIDLObject;
import com.idl.javaidl.JIDLShort;
import com.idl.javaidl.JIDLString;
import com.telrevia.GenUtil;
import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;
import com.telrevia.hcriris.pipeline.JSEditChecker;
import com.telrevia.hcriris.pipeline.PipelineObs;
import com.telrevia.hcriris.pipeline.VOEIrisFilter;
import com.telrevia.hcriris.pipeline.VOEventCrawler;
import com.telrevia.idlutil.IDL_API;
import com.telrevia.solarb.HCRConsts;
import com.telrevia.solarb.OutputErrorSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eso.fits.FitsException;

public class IRISDataCompManage {

	/**
	 * Matched as a plain substring against each line of ps output to count running copies; main
	 * replaces it on some hosts, and that must happen before checkJobsWithTimeout reads it, or the
	 * count looks for the wrong jar path.
	 */
	public static String THIS_CMDFLAG = "java -jar /home/opsuser/IrisCron/iris_compress.jar";
	/**
	 * checkJobsWithTimeout exits when this many or more ps lines contain THIS_CMDFLAG; if this
	 * process was itself started with that command line it is one of them, so six other copies
	 * plus this one reach the limit.
	 */
	public static final int NUMJOBS = 7;
	/**
	 * Cutoff read only by genKillOldScript: events whose AIA cube date is earlier than this get
	 * purge commands written to its script.
	 */
	public static final String PURGE_MARTINAIA_TIME = "2017-03-15 00:00:00";
	public static final long TIMEOUT = 45000;// ms
	public static final String FIXED_FUV2_FLAG = "FUV2 wavelengths corrected post-level1to2";
	/**
	 * A host whose name contains any of these substrings runs the compression loop; on every other
	 * host main only prints queue sizes and the in-progress listing, then exits.
	 */
	public static final String[] HOSTS_COMPRESS_ON = { "thor", "karmeliet", "kona", "alta", "vail", "arend", "senja" };

	public static void main(String[] args) {
		try {
			System.out.println(new Date());
			// InetAddress.toString gives the host name and address joined by a slash, so the
			// contains() checks below can match either part.
			String hostname = InetAddress.getLocalHost().toString();
			// Chance of taking a random IRIS event instead of the first one in the queue; it is
			// applied only when a queue holds more than 10 events.
			double doRandomOrderIrisPct = .7;
			// IRIS work is tried only when a uniform roll exceeds this value, so at 0.4 about 60%
			// of passes try IRIS first and the rest go straight to the other products.
			double skipIrisDoOtherPct = .4;
			// On these hosts IRIS picks are always random and the jar path used for the ps count
			// changes, which is why this block runs before checkJobsWithTimeout.
			if (hostname.contains("kyoto") || hostname.contains("karmeliet") || hostname.contains("alta") || hostname.contains("kona")) {
				doRandomOrderIrisPct = 1.0;
				THIS_CMDFLAG = "java -jar /sanhome/opsuser/IrisCron/iris_compress.jar";

				if (hostname.contains("alta") || hostname.contains("kona"))
					Thread.sleep(30000);

			} else {
				if (hostname.contains("thor")) {
					Thread.sleep(20000);
				}
			}
			IRISDataCompManage update = new IRISDataCompManage();
			/*
			 * if we have NUMJOBS or more running, stop, no need to pile on
			 */

			update.checkJobsWithTimeout();

			// The database is connected only after the job count, so a run that is over the limit
			// exits without opening a connection.
			update.setupDB();
			// Starts true and is cleared when the host name contains any entry of
			// HOSTS_COMPRESS_ON.
			boolean onNonRunHost = true;
			for (String h : HOSTS_COMPRESS_ON)
				if (hostname.contains(h))
					onNonRunHost = false;

			// Report-only path: with diagnostic mode on, the finder queries drop their limit
			// clauses, so the printed counts are full totals rather than capped at 100; it ends
			// with the in-progress listing and exits without compressing anything.
			if (onNonRunHost) {
				boolean debugging = hostname.contains("xema");
				debugging = true;
				update.setDiagnosticOnly(debugging);
				List<Integer> evIdsIRIS_NRT = update.getIRISEventsNeedingDataCompressNRT();
				System.out.println("total of " + evIdsIRIS_NRT.size() + " awaiting IRIS NRT compress");
				List<Integer> evIdsIRIS = update.getIRISEventsNeedingDataCompress();
				System.out.println("total of " + evIdsIRIS.size() + " awaiting IRIS compress");
				Map<Integer, String> idsPathsSotFG = update.getEventsNeedingMartinsotCompress();
				Map<Integer, String> idsPathsAIA = update.getEventsNeedingMartinAIACompress();
				TreeMap<Integer, String> idsPathsSotSP = update.getEventsNeedingMartinSPCompress();
				TreeMap<Integer, String> idsPathsPhilSP = update.getEventsNeedingPhilCompress();
				TreeMap<Integer, String> idsPathsMovies = update.getEventsNeedingMovieCompress();
				Map<Integer, String> idsObsshortsSST = update.getEventsNeedingLevel3Compress();
				System.out.println("total of " + idsPathsSotFG.size() + " awaiting SOTFG compress");
				System.out.println("total of " + idsPathsAIA.size() + " awaiting AIA compress");
				System.out.println("total of " + idsPathsSotSP.size() + " awaiting IRIS-SOTSP compress");
				System.out.println("total of " + idsPathsPhilSP.size() + " awaiting Phil-SOTSP compress");
				System.out.println("total of " + idsPathsMovies.size() + " awaiting movie tar");
				System.out.println("total of " + idsObsshortsSST.size() + " awaiting SST/level3 packaging");

				interrogateInProgress();
				System.exit(0);
			}

			// Each pass handles one IRIS event or one round of the other-product chain; exitDone
			// decides whether another pass follows or the run ends.
			Random r = new Random();
			while (true) {
				boolean exitDone = false;
				// some of the time skip IRIS so the other products also get compressed
				double rollForSkipIris = (r.nextDouble());

				// Both IRIS queues are reread every pass, so events taken by this or another copy
				// in the meantime drop out; near-real-time events take precedence over final ones.
				List<Integer> evIdsIRIS_NRT = update.getIRISEventsNeedingDataCompressNRT();
				List<Integer> evIdsIRIS = update.getIRISEventsNeedingDataCompress();
				if ((!evIdsIRIS_NRT.isEmpty()) && (rollForSkipIris > skipIrisDoOtherPct)) {
					int indexUse = 0;
					// Example: with 25 queued events and doRandomOrderIrisPct 0.7, about 70% of
					// picks use a random index from 0 to 24 and the rest use index 0, the latest
					// start time given the query order; with 10 or fewer, index 0 is always used.
					if (evIdsIRIS_NRT.size() > 10) {
						if (r.nextDouble() < doRandomOrderIrisPct)
							indexUse = r.nextInt(evIdsIRIS_NRT.size());
					}

					int keyToDo = evIdsIRIS_NRT.get(indexUse);
					System.out.println("doing event key (IRIS NRT) " + keyToDo);
					// The NRT method returns true when every archive was reused, so the loop goes
					// on; false means real compression ran and the run ends after this pass.
					if (!update.compressAndLink_IRISNRT(keyToDo))
						exitDone = true;
				} else {
					if ((!evIdsIRIS.isEmpty()) && (rollForSkipIris > skipIrisDoOtherPct)) {
						int indexUse = 0;
						if (evIdsIRIS.size() > 10) {
							if (r.nextDouble() < doRandomOrderIrisPct)
								indexUse = r.nextInt(evIdsIRIS.size());
						}

						int keyToDo = evIdsIRIS.get(indexUse);

						System.out.println("doing event key (IRIS final) " + keyToDo);
						// Same exit rule as the NRT case, except that the final method also counts
						// a pass that ran only deconvolved commands as quick.
						if (!update.compressAndLink_IRIS(keyToDo))
							exitDone = true;
					} else {

						// Chain rule: each product's queue is queried only when the previous
						// product's map stayed empty, so a handled product blocks the next query.
						// Example: a mosaic is found and done, the SOTSP map stays empty, so AIA
						// is queried; if AIA has work it runs, movies are not queried, and the SP
						// cube queue is queried next. Every block that runs overwrites exitDone,
						// so the last one decides.
						boolean didAnything = false;
						Map<Integer, String> idsIvornsMosaics = update.getMosaicsNeedingDataCompress();

						TreeMap<Integer, String> idsPathsSotFG = new TreeMap<Integer, String>();
						TreeMap<Integer, String> idsPathsSotSP = new TreeMap<Integer, String>();
						TreeMap<Integer, String> idsPathsAIA = new TreeMap<Integer, String>();
						TreeMap<Integer, String> idsPathsMovies = new TreeMap<Integer, String>();
						TreeMap<Integer, String> idsObsshortsSST = new TreeMap<Integer, String>();
						TreeMap<Integer, String> idsPathsPhilSP = new TreeMap<Integer, String>();

						if (!idsIvornsMosaics.isEmpty()) {
							// The mosaic map is a TreeMap, so the smallest event key is taken; a
							// successful mosaic sets exitDone, though a later block in this same
							// pass can overwrite it.
							Map.Entry<Integer, String> first = idsIvornsMosaics.entrySet().iterator().next();
							try {
								update.compressAndLinkMosaic(first.getKey(), first.getValue());
								didAnything = true;
								exitDone = true;
							} catch (Exception e) {
								// A failure closes the current log and lets the chain continue;
								// the event's started flag stays as the method left it, so
								// interrogateInProgress can list it later.
								System.err.println("error on IRIS mosaic compress for " + first.getKey() + " - " + first.getValue());
								update.closeLog();
								e.printStackTrace();
							}
						} else {
							idsPathsSotSP = update.getEventsNeedingMartinSPCompress();
						}

						if (!idsPathsSotSP.isEmpty()) {
							System.out.println("got " + idsPathsSotSP.size());
							if (!idsPathsSotSP.isEmpty()) {
								// The finder already returns up to 100 rows in random order, and
								// the pick is random again because the TreeMap sorts those rows by
								// key.
								int keyToDo = sampleRandomKey(idsPathsSotSP.keySet());
								try {
									// The product methods return true when the work was quick
									// (reused, marked absent, or a favourable random roll), which
									// makes exitDone false so the loop continues.
									exitDone = !update.compressAndLinkMartinSP(keyToDo, idsPathsSotSP.get(keyToDo));
									didAnything = true;
									update.note("exit done now " + exitDone);
								} catch (Exception e) {
									System.err.println("error on SotSP for " + keyToDo + " - " + idsPathsSotSP.get(keyToDo));
									update.closeLog();
									e.printStackTrace();
								}
							}
						} else {
							idsPathsAIA = update.getEventsNeedingMartinAIACompress();
						}

						if (!idsPathsAIA.isEmpty()) {
							int keyToDo = sampleRandomKey(idsPathsAIA.keySet());
							try {
								exitDone = !update.compressAndLinkMartinAIA(keyToDo, idsPathsAIA.get(keyToDo));
								didAnything = true;
							} catch (Exception e) {
								System.err.println("error on AIA for " + keyToDo + " - " + idsPathsAIA.get(keyToDo));
								update.closeLog();
								e.printStackTrace();
							}
						} else {
							idsPathsMovies = update.getEventsNeedingMovieCompress();
						}

						if (!idsPathsMovies.isEmpty()) {
							int keyToDo = sampleRandomKey(idsPathsMovies.keySet());
							try {
								exitDone = !update.tarAndLinkMovies(keyToDo, idsPathsMovies.get(keyToDo));
								didAnything = true;
							} catch (Exception e) {
								System.err.println("error on movie-tar for " + keyToDo + " - " + idsPathsMovies.get(keyToDo));
								update.closeLog();
								e.printStackTrace();
							}
						} else {
							idsPathsPhilSP = update.getEventsNeedingPhilCompress();
						}

						if (!idsPathsPhilSP.isEmpty()) {
							// Unlike the other products, the SP cube queue takes its largest event
							// key instead of a random one.
							Map.Entry<Integer, String> first = idsPathsPhilSP.lastEntry();
							try {
								exitDone = !update.compressAndLinkPhilSP(first.getKey(), first.getValue());
								didAnything = true;
							} catch (Exception e) {
								System.err.println("error on Phil-SP for " + first.getKey() + " - " + first.getValue());
								update.closeLog();
								e.printStackTrace();
							}
						} else {
							idsObsshortsSST = update.getEventsNeedingLevel3Compress();
						}

						if (!idsObsshortsSST.isEmpty()) {
							int keyToDo = sampleRandomKey(idsObsshortsSST.keySet());
							try {
								exitDone = !update.compressAndLinkLevel3SST(keyToDo, idsObsshortsSST.get(keyToDo));
								update.note("exit done now " + exitDone);
								didAnything = true;
							} catch (Exception e) {
								System.err.println("error on Level3/SST for " + keyToDo + " - " + idsObsshortsSST.get(keyToDo));
								update.closeLog();
								e.printStackTrace();
							}
						} else {
							idsPathsSotFG = update.getEventsNeedingMartinsotCompress();
						}

						if (!idsPathsSotFG.isEmpty()) {
							System.out.println("got " + idsPathsSotFG.size());
							if (!idsPathsSotFG.isEmpty()) {
								int keyToDo = sampleRandomKey(idsPathsSotFG.keySet());
								try {
									exitDone = !update.compressAndLinkMartinSot(keyToDo, idsPathsSotFG.get(keyToDo));
									update.note("exit done now " + exitDone);
									didAnything = true;
								} catch (Exception e) {
									System.err.println("error on SotFG for " + keyToDo + " - " + idsPathsSotFG.get(keyToDo));
									update.closeLog();
									e.printStackTrace();
								}
							}
						}

						// No queue had anything to do, so the run ends.
						if (!didAnything) {
							exitDone = true;
						}

					}
				}

				if (exitDone) {
					System.out.println("Done at: " + new Date());
					// Before exiting, JSEditChecker's main runs with an empty argument list.
					JSEditChecker.main(new String[0]);
					System.exit(0);
				} else {
					System.out.println("got a fast do , so looping again");
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Marks IRIS–Hinode overlap rows as having their product made when the IRIS event's registered
	 * Hinode file names point to a Hinode utility event. It only acts when inst1 is IRIS, and
	 * inst2 selects SOTSP or SOT name handling.
	 */
	public void checkUsedIrisHinodeEdges(String inst1, String inst2) throws SQLException {
		if (!inst1.equals("IRIS"))
			return;
		// Keyed by the first event key, so when an IRIS event has several unmade overlap rows only
		// the last one read survives; only the keys are used below.
		TreeMap<Integer, Integer> evKeysInvestigate = new TreeMap<Integer, Integer>();
		PreparedStatement findEdges = conn.prepareStatement(
				"select * from overlap_obs where overlap_product_made = false and instrument_1 = ? and  instrument_2 = ?");
		findEdges.setString(1, inst1);
		findEdges.setString(2, inst2);
		ResultSet rs = findEdges.executeQuery();
		while (rs.next()) {
			evKeysInvestigate.put(rs.getInt("eventkey_1"), rs.getInt("eventkey_2"));
		}
		rs.close();
		findEdges.close();
		PreparedStatement ps = null;
		PreparedStatement psMarkGood = conn
				.prepareStatement("update overlap_obs set overlap_product_made = true where eventkey_1 = ? and eventkey_2 = ?");
		if (inst2.equals("SOTSP"))
			ps = conn.prepareStatement("select * from groupless_params where name ilike 'sotsp_l2%index.fits' and event_key = ?");
		if (inst2.equals("SOT"))
			ps = conn.prepareStatement("select * from groupless_params where name ilike 'sot_l2%.fits' and event_key = ?");
		// For each IRIS event: collect the pieces of its registered file names, look each piece up
		// as a substring of a utility event's parentUrl, and mark the overlap row for each event
		// found.
		for (int key1 : evKeysInvestigate.keySet()) {
			ps.setInt(1, key1);
			psMarkGood.setInt(1, key1);
			TreeSet<String> piecesUsed = new TreeSet<String>();
			TreeSet<Integer> toMarkGood = new TreeSet<Integer>();
			rs = ps.executeQuery();
			while (rs.next()) {
				String filename = rs.getString("name");
				String[] parts = filename.split("_");
				if (inst2.equals("SOTSP")) {
					// Example: a name with nine underscore-separated fields such as
					// a_b_c_d_e_F_G_h_i yields the piece F_G; names with any other field count are
					// ignored.
					if (parts.length == 9) {
						String spPiece = parts[5] + "_" + parts[6];
						piecesUsed.add(spPiece);
					}
				} else if (inst2.equals("SOT") && parts.length == 8) {
					String part = parts[5];
					// The sixth field is split after its eighth character, so a field abcdefghijkl
					// becomes abcdefgh_ijkl; a field shorter than 12 characters makes substring
					// throw.
					String fgPiece = part.substring(0, 8) + "_" + part.substring(8, 12);
					piecesUsed.add(fgPiece);
				}
			}
			rs.close();
			for (String piece : piecesUsed) {
				String q = "select \"eventKey\" from voevents where role = 'utility' and instrument = 'SOTSP' and \"parentUrl\" ilike '%"
						+ piece + "%';";
				if (inst2.equals("SOT"))
					q = "select \"eventKey\" from voevents where role = 'utility' and instrument = 'SOT' and \"parentUrl\" ilike '%"
							+ piece + "%';";
				// Only the first matching row is used, so a piece that occurs in several
				// parentUrls marks a single event.
				rs = hcr.executeQuery(q);
				if (rs.next()) {
					toMarkGood.add(rs.getInt(1));
					System.out.println("got sot event " + rs.getInt(1) + " for iris event " + key1);
				}
				rs.close();
			}
			// psMarkGood already holds key1 as its first parameter; an update only changes a row
			// if the overlap table pairs key1 with this event.
			for (int i : toMarkGood) {
				psMarkGood.setInt(2, i);
				psMarkGood.executeUpdate();
			}
		}
	}

	/**
	 * Stores in sp_used_in_iris_cube the parentUrl of each SOTSP utility event whose piece appears
	 * in a registered SOTSP index file name and is not yet recorded there.
	 */
	public void checkUsedSotSP() throws SQLException {
		String q = "select * from groupless_params where name ilike 'sotsp_l2%index.fits'";
		ResultSet rs = hcr.executeQuery(q);
		TreeMap<String, Integer> spPiecesToMarkUsed = new TreeMap<String, Integer>();
		while (rs.next()) {
			String filename = rs.getString("name");
			String[] parts = filename.split("_");
			if (parts.length == 9) {
				String spPiece = parts[5] + "_" + parts[6];
				// Same nine-field piece rule as in checkUsedIrisHinodeEdges; a piece seen for
				// several events keeps the last event key, but only the piece keys are used later.
				spPiecesToMarkUsed.put(spPiece, rs.getInt("event_key"));
			}
		}
		rs.close();
		System.out.println("got " + spPiecesToMarkUsed.size() + " pieces");
		// A stored URL's last path segment is compared with the pieces; String.split drops
		// trailing empty strings, so a URL ending in a slash still yields its last folder name.
		rs = hcr.executeQuery("select * from sp_used_in_iris_cube");
		while (rs.next()) {
			String pUrl = rs.getString(1);
			if (pUrl != null) {
				String[] parts = pUrl.split("/");
				if (parts != null && parts.length > 0)
					spPiecesToMarkUsed.remove(parts[parts.length - 1]);
			}
		}
		System.out.println("now have got " + spPiecesToMarkUsed.size() + " pieces");
		// The parentUrl of the matched event is stored, not the piece itself, and that stored URL
		// is what the removal step above compares against on the next run.
		PreparedStatement ps = conn.prepareStatement("insert into sp_used_in_iris_cube VALUES ( ? )");
		int num = 0;
		for (String piece : spPiecesToMarkUsed.keySet()) {
			if (num % 100 == 0)
				System.out.println("on piece number " + num);
			num++;
			q = "select \"parentUrl\" from voevents where role = 'utility' and instrument = 'SOTSP' and \"parentUrl\" ilike '%"
					+ piece + "%';";
			rs = hcr.executeQuery(q);
			if (rs.next()) {
				ps.setString(1, rs.getString(1));
				// Insert failures such as duplicates are ignored so the remaining pieces are still
				// processed.
				try {
					ps.executeUpdate();
				} catch (Exception e) {
					// insert failures are skipped
				}
			}
			rs.close();
		}
	}

	/**
	 * tars the published level3 folder of an obsshort and links the tarball into that folder
	 * 
	 * @return always false
	 */
	private boolean compressAndLinkLevel3SST(int keyToDo, String obsshort)
			throws IOException, InterruptedException, SQLException {
		// Source folder, tarball in a parallel compressed tree, and a symlink to the tarball
		// placed inside the source folder under the same local name.
		String level3Path = "/irisa/data/level3_published/" + obsshort;
		String compfileLocal = "iris_l3_" + obsshort + "_all.tgz";
		String compfile = "/irisa/data/level3_compressed/" + obsshort + File.separator + compfileLocal;
		String symlinkFile = level3Path + File.separator + compfileLocal;
		String logfile = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/compressionLogs/", obsshort)
				+ "/compressSST.log";
		// Appends to a per-observation log; like the other compress methods, this replaces
		// logwrite and closes it before returning.
		this.logwrite = new BufferedWriter(new FileWriter(logfile, true));
		note("starting at " + new Date() + " on host " + InetAddress.getLocalHost().getHostName());
		List<String> l3FilesRelative = new ArrayList<String>();
		long latestL3File = 0;
		// The folder must exist: listFiles returns null otherwise and the loop throws.
		File[] l3Files = new File(level3Path).listFiles();
		for (File f : l3Files) {
			// The symlink to the tarball lives in this folder, so it is left out of both the file
			// list and the newest-time check, or the tarball would include a link to itself.
			if (!f.getAbsolutePath().equals(symlinkFile)) {
				l3FilesRelative.add(f.getName());
				latestL3File = Math.max(latestL3File, f.lastModified());
			}
		}
		File existingCompfile = new File(compfile);
		boolean skipCompress = false;
		// Example: files last changed at time 100 with a tarball at 150 means reuse; a tarball at
		// 90 means rebuild, and the old symlink is removed first so ln can create it again.
		if (existingCompfile.exists()) {
			if (existingCompfile.lastModified() > latestL3File)
				skipCompress = true;
			else
				Runtime.getRuntime().exec("rm " + symlinkFile);
		}
		// Set before the tar runs so the level3 finder, which only returns rows with this flag
		// false, stops offering the event to other copies.
		hcr.executeUpdate("update voevents set sst_compstarted = true where \"eventKey\" = " + keyToDo);
		if (!skipCompress) {
			existingCompfile.getParentFile().mkdirs();
			String command = "tar -czf " + compfile;
			// Names are relative because the tar command runs with level3Path as its working
			// folder.
			for (String ff : l3FilesRelative) {
				command += (" " + ff);
			}
			note("liverun command: " + command);
			OutputErrorSet errCheck = HCRConsts.runCmdGetOutputAndError(command, new File(level3Path));
			if (errCheck.errList.size() > 0) {
				System.err.println("error on obsshort " + obsshort);
				for (String err : errCheck.errList)
					System.err.println(err);
			}
		}
		// Runs whether or not the tar was rebuilt; on a reuse the link normally already exists.
		String symlink = "ln -s " + compfile + "  " + symlinkFile;
		note("running symlink command: " + symlink);
		Process p = Runtime.getRuntime().exec(symlink);
		p.waitFor();
		existingCompfile = new File(compfile);
		// Size is whole megabytes by integer division: 5,500,000 bytes gives 5.
		int sizeMb = (int) (existingCompfile.length() / (1024 * 1024));
		String destUrl = "https://www.telrevia.com/solarsoft" + symlinkFile;
		String destFolder = "https://www.telrevia.com/solarsoft" + level3Path + File.separator;
		// Besides the URL, size and folder, the update clears the sync flags and iris_processed so
		// the row reads as changed.
		PreparedStatement ps = conn.prepareStatement(
				"update voevents set aws_sync_started = false, aws_sync_done = false, sst_compurl = ?, sst_compsize_mb = ?, sst_folder = ?, iris_processed = false  where \"eventKey\" = ?");
		ps.setString(1, destUrl);
		ps.setInt(2, sizeMb);
		ps.setString(3, destFolder);
		ps.setInt(4, keyToDo);
		note("liverun: " + ps.toString());
		ps.executeUpdate();
		ps.close();
		note("done at " + new Date());
		logwrite.close();
		return false;
	}

	/**
	 * Uniform pick from the set; the set must be non-empty because Random.nextInt(0) throws, and
	 * each caller checks isEmpty first.
	 */
	private static int sampleRandomKey(Set<Integer> keySet) {
		ArrayList<Integer> forPlucking = new ArrayList<Integer>();
		forPlucking.addAll(keySet);
		Random r = new Random();
		int index = r.nextInt(forPlucking.size());
		return forPlucking.get(index);
	}

	/**
	 * Watchdog for the ps call: sleeps MS_WAIT and then ends the whole JVM if the enclosing
	 * instance has not yet set psCheckDone. As an inner class it reads that field of the instance
	 * that started it.
	 */
	private class JobTimeoutThread extends Thread {

		public static final long MS_WAIT = 30000;

		@Override
		public void run() {
			try {
				Thread.sleep(MS_WAIT);
				// The flag still false after the wait means the ps poll never returned, so the
				// process exits with status 0.
				if (!psCheckDone) {
					System.out.println(THIS_CMDFLAG + " did not return after " + MS_WAIT + " ms, so exiting");
					System.exit(0);
				} else {
					System.out.println("ps check thread passed at " + new Date());
				}
			} catch (InterruptedException e) {
				// fine
			}

		}
	}

	/**
	 * Written by the main thread once the ps output is counted, and read by JobTimeoutThread.
	 */
	private boolean psCheckDone = false;
	/**
	 * When true, the finder queries run without their limit clause.
	 */
	private boolean diagnosticOnly;
	/**
	 * conn and hcr stay null until setupDB runs, so every database method requires it first.
	 */
	private Connection conn;
	/**
	 * Shared statement for ad hoc SQL; under JDBC each new execute on it closes the ResultSet it
	 * returned before, so its results must be fully read or closed before it is used again.
	 */
	private Statement hcr;
	/**
	 * Current per-event log; each compress method opens a new one in append mode and note() writes
	 * to whichever is current.
	 */
	private BufferedWriter logwrite;
	/**
	 * Used only for the return roll of the SP cube method.
	 */
	private Random rand;
	/**
	 * Parameter names under which updateEvent stores each archive's URL and size.
	 */
	public static final String DATALINK = "COMP_DATA_URL";
	public static final String DATASIZE = "COMP_DATA_SIZE_MB";
	public static final String PHIL_URL_BASE = "http://sot.telrevia.com/data/sot/spcubes/";
	public static final String PHIL_URL_BASE_COMPRESSED = "http://sot.telrevia.com/data/sot/spcubes_compressed/";
	public static final String PHIL_FILE_BASE = "/archive1/hinode/sot/spcubes/";
	public static final String PHIL_FILE_BASE_COMPRESSED = "/archive1/hinode/sot/spcubes_compressed/";

	/**
	 * Starts the watchdog, lists this user's processes with ps, counts the lines containing
	 * THIS_CMDFLAG and exits the JVM when the count reaches NUMJOBS.
	 */
	private void checkJobsWithTimeout() throws IOException, InterruptedException {
		String user = "data_ops";
		String cmdFlag = THIS_CMDFLAG;
		// Started before the ps call so a hung ps still ends the run after 30 s.
		JobTimeoutThread jtt = new JobTimeoutThread();
		jtt.start();
		String poll = "ps -fu" + user;
		String pList = HCRConsts.runCmdGetOutput(poll);
		String[] pieces = pList.split("\\n");
		int numJobs = 0;
		for (String p : pieces) {
			System.out.println(p);
			if (p.contains(cmdFlag))
				numJobs++;
		}

		System.out.println("got " + numJobs + " from checkJobCount");
		// Set as soon as the count is known and before the limit check, so the watchdog only
		// prints its pass message.
		psCheckDone = true;
		if (numJobs >= NUMJOBS) {
			System.out.println("too many compressions running, skipping");
			System.exit(0);
		}
	}

	private void setDiagnosticOnly(boolean b) {
		diagnosticOnly = b;

	}

	/**
	 * Writes, without running it, a shell script with rm commands for the AIA tarballs and cube
	 * folders of events whose cube date is before the purge cutoff, plus a plain list of their
	 * base paths; it opens its own connection.
	 */
	private static void genKillOldScript() throws SQLException, IOException {
		String q = "select * from voevents where martinaia_cubedate is not null and martinaia_cubedate < '" + PURGE_MARTINAIA_TIME + "'";

		Statement st = HCRConsts.connectHCR().createStatement();
		ResultSet rs = st.executeQuery(q);
		String purgeScript = "/sanhome/opsuser/PurgeOldMartinAIAScript";
		BufferedWriter bw = new BufferedWriter(new FileWriter(purgeScript));
		BufferedWriter justPathWriter = new BufferedWriter(new FileWriter("/sanhome/opsuser/AIAPurgedPathsSmallCubes042717.txt"));
		while (rs.next()) {
			String compUrl = rs.getString("martinaia_compurl");
			String basePath = VOEventCrawler.pUrlToBasePathIRIS(rs.getString("parentUrl"));
			justPathWriter.write(basePath + "\n");
			String rmTarCmd = "";
			String rmTarCmd2 = "";
			// With no stored URL the two tarball lines are written as empty lines; the folder rm
			// line is written in all cases.
			if (compUrl != null) {
				// The URL becomes a local path by removing its web prefix; the second command
				// targets the same file name under the sdocubes_compressed tree, where the AIA
				// method keeps the real tarball.
				rmTarCmd = "rm -f " + compUrl.replace("http://www.telrevia.com/solarsoft", "");
				rmTarCmd2 = rmTarCmd.replace("/irisa/data/level2_compressed/", "/kale/iris/data/sdocubes_compressed/");
			}
			String rmAiaContents = "rm -fv " + basePath + "aia/*";
			bw.write(rmTarCmd + "\n");
			bw.write(rmTarCmd2 + "\n");
			bw.write(rmAiaContents + "\n");
		}
		bw.close();
		justPathWriter.close();
		// Makes the script executable; it is not run here.
		Runtime.getRuntime().exec("chmod 755 " + purgeScript);
	}

	/**
	 * Lists, per product, events that were started but never finished, and prints reset statements
	 * for them instead of running them. Unfinished means the started flag is true while the size
	 * column is still null (for IRIS, neither data-linked nor NRT-compressed), the state a
	 * compress method leaves if it dies between marking and its final update.
	 */
	private static void interrogateInProgress() throws SQLException {
		System.out.println("In progress or dead (key - start time - receiptTime)  ");

		String q2 = "select * from voevents where iris_processed = true and iris_compressionstarted = true and iris_datalinked = false and iris_nrt_compressed = false";
		Statement s = HCRConsts.connectHCR().createStatement();
		ResultSet rs = s.executeQuery(q2);
		List<String> redos = new ArrayList<String>();
		while (rs.next()) {
			System.out.println("IRIS: " + rs.getString("eventKey") + " --- " + rs.getString("startTime") + " --- " + rs.getString("receiptTime"));
			// Each listed event gets an update that clears its started flag so the finder queries
			// offer it again.
			redos.add("update voevents set iris_compressionstarted = false, iris_datalinked = false where \"eventKey\" = " + rs.getString("eventKey") + ";");
		}

		System.out.println("checked IRIS compressed");

		q2 = "select * from voevents where iris_processed = true and martinsot_compstarted = true and martinsot_compsize_mb is null";
		rs = s.executeQuery(q2);
		while (rs.next()) {
			System.out.println("SOTFG: " + rs.getString("eventKey") + " --- " + rs.getString("startTime") + " --- " + rs.getString("receiptTime"));
			redos.add("update voevents set martinsot_compstarted = false where \"eventKey\" = " + rs.getString("eventKey") + ";");
		}
		rs.close();
		System.out.println("checked IRIS-SOTFG");

		q2 = "select * from voevents where iris_processed = true and martinaia_compstarted = true and martinaia_compsize_mb is null";
		rs = s.executeQuery(q2);
		while (rs.next()) {
			System.out.println("AIA: " + rs.getString("eventKey") + " --- " + rs.getString("startTime") + " --- " + rs.getString("receiptTime"));
			redos.add("update voevents set martinaia_compstarted = false where \"eventKey\" = " + rs.getString("eventKey") + ";");
		}
		rs.close();
		System.out.println("checked IRIS-AIA");

		q2 = "select * from voevents where iris_processed = true and martinsp_compstarted = true and martinsp_compsize_mb is null";
		rs = s.executeQuery(q2);
		while (rs.next()) {
			System.out.println("SOTSP-IRIS: " + rs.getString("eventKey") + " --- " + rs.getString("startTime") + " --- " + rs.getString("receiptTime"));
			redos.add("update voevents set martinsp_compstarted = false where \"eventKey\" = " + rs.getString("eventKey") + ";");
		}
		rs.close();
		System.out.println("checked IRIS-SOTSP");

		q2 = "select * from voevents where instrument = 'SOT' and philsp_compstarted = true and philsp_compsize_mb is null";
		rs = s.executeQuery(q2);
		while (rs.next()) {
			System.out.println("SOTSP-Phil: " + rs.getString("eventKey") + " --- " + rs.getString("startTime") + " --- " + rs.getString("receiptTime"));
			redos.add("update voevents set philsp_compstarted = false where \"eventKey\" = " + rs.getString("eventKey") + ";");
		}
		rs.close();
		System.out.println("checked Phil-SPCubes");

		q2 = "select * from voevents where instrument = 'IRIS' and movies_tarstarted = true and movies_tarsize_mb is null";
		rs = s.executeQuery(q2);
		while (rs.next()) {
			System.out.println("IRIS-MoviesTar: " + rs.getString("eventKey") + " --- " + rs.getString("startTime") + " --- " + rs.getString("receiptTime"));
			redos.add("update voevents set movies_tarstarted = false where \"eventKey\" = " + rs.getString("eventKey") + ";");
		}
		System.out.println("checked IRIS-MoviesTar");

		// A blanket IRIS reset is printed first, then the per-event statements as an alternative.
		if (redos.size() > 0) {
			System.out.println("\n\nreset for compression - do all...");
			System.out.println(
					"update voevents set iris_compressionstarted = false where iris_compressionstarted = true and iris_datalinked = false; \n\nOr...\n");
			for (String r : redos) {
				System.out.println(r);
			}
		}
		rs.close();
	}

	/**
	 * tars the AIA cubes of an IRIS event and records the result on the event
	 * 
	 * @param eventId
	 * @param eventPath
	 *            - the level2 folder of the IRIS event
	 * @return true if the compression was skipped or the cube is marked absent
	 * @throws SQLException
	 * @throws IOException
	 * @throws ParseException
	 * @throws InterruptedException
	 */
	public boolean compressAndLinkMartinAIA(Integer eventId, String eventPath) throws SQLException, IOException, ParseException, InterruptedException {
		// The doubled slash from the separator plus a path already ending in a slash is collapsed.
		String aiaPath = eventPath + File.separator + "aia/";
		aiaPath = aiaPath.replaceAll("//", "/");
		note("on path " + aiaPath);
		List<String> fitsFiles = new ArrayList<String>();
		String martinDateUTC_DBformat = null;
		// String.replace changes every occurrence of level2 in the path, not only the first.
		String compPath = eventPath.replace("level2", "level2_compressed");
		File destDir = new File(compPath);
		if (!destDir.exists())
			destDir.mkdirs();
		String filePart = destDir.getName();
		// The log goes in the matching compressionLogs folder, which is not created here;
		// FileWriter throws if that folder is missing.
		String logFile = (compPath.replace("level2_compressed", "compressionLogs") + File.separator + "compressAIA.log");
		this.logwrite = new BufferedWriter(new FileWriter(logFile, true));
		note("starting at " + new Date() + " on host " + InetAddress.getLocalHost().getHostName());
		File dir = new File(aiaPath);
		boolean noMartin = false;
		boolean markNeg1 = false;
		String jobidUsed = null;
		long mostRecentFitsTime = 0;
		if (dir.exists()) {
			File[] contents = dir.listFiles();
			// A .log file supplies the run date, the job id and the bad-data fraction; with
			// several logs the last one listed wins.
			for (File f : contents) {
				if (f.getName().endsWith(".log")) {
					martinDateUTC_DBformat = getRunDateFromMartinCubeLog(f);
					jobidUsed = getSSWJobidFromAIALog(f);
					double badDataFrac = getBadDataFractionAIALog(f);
					// More than 99% bad files marks the cube absent even though it exists, and its
					// observation name is added to the ignore table; a failed insert, such as a
					// duplicate, is ignored.
					if (badDataFrac > .99) {
						markNeg1 = true;
						note("marking cube for " + dir
								+ " as missing; it's there but almost all bad QUALITY per Martin log.");

						try {
							// The observation name is the last path segment; split drops a
							// trailing empty piece, so a path ending in a separator still gives
							// the folder name.
							String[] pathParts = eventPath.trim().split(File.separator);
							String obsshort = pathParts[pathParts.length - 1];
							String update = "insert into iris_aia_ignorecube_quality VALUES ( '" + obsshort + "')";
							hcr.executeUpdate(update);
						} catch (Exception e) {

						}

					}
				}
				if (f.getName().endsWith(".fits")) {
					fitsFiles.add(f.getName());
					mostRecentFitsTime = Math.max(mostRecentFitsTime, f.lastModified());
				}
			}
		} else {
			noMartin = true;
		}
		// The cube counts as absent when there is no aia folder, no readable date in any log, or
		// no fits files.
		if (martinDateUTC_DBformat == null || martinDateUTC_DBformat.length() == 0 || noMartin) {
			note("no martin AIA folder for " + eventPath + " - marking as absent");
			markNeg1 = true;
		}
		if (fitsFiles.isEmpty())
			markNeg1 = true;

		// Absent case: the log date is stored if known, the size becomes -1 with the started flag
		// true and the cube URL cleared. The finder excludes -1 rows, so the event is not offered
		// again until the retry method clears those values; returning true keeps main looping.
		if (markNeg1) {
			if (martinDateUTC_DBformat != null && martinDateUTC_DBformat.length() != 0) {
				Date fitsDate = new Date();
				fitsDate.setTime(mostRecentFitsTime);
				HCRConsts.timeFormatDB.format(fitsDate);
				String update = "update voevents set martinaia_logdate = '" + martinDateUTC_DBformat + "' where \"eventKey\" = " + eventId;
				System.out.println("liverun: " + update);
				hcr.executeUpdate(update);
			}
			String u2 = "update voevents set aws_sync_started = false, aws_sync_done = false, martinaia_compstarted = true, martinaia_compsize_mb = -1, url_sdo_cubes = NULL where \"eventKey\" = "
					+ eventId;
			hcr.executeUpdate(u2);
			System.out.println("liverun: " + u2);
			logwrite.close();
			return true;
		}

		// The public link lives in level2_compressed while the real tarball goes in
		// sdocubes_compressed; the URL is built from the link path.
		String destSymlink = compPath + File.separator + "iris_l2_" + filePart + "_SDO.tar.gz";
		destSymlink = destSymlink.replaceAll("//", "/");
		String destUrl = destSymlink.replace("/irisa/data/", "http://www.telrevia.com/solarsoft/irisa/data/");
		boolean skipCompress = false;

		// do the cube date here:
		Date cubeDate = null;
		try {
			// The cube date is the earliest DATE keyword; a FitsException leaves it null.
			cubeDate = getMinDateKW(fitsFiles, aiaPath);
		} catch (FitsException e1) {
			e1.printStackTrace();
		}

		File destFile = new File(destSymlink.replace("level2_compressed", "sdocubes_compressed"));
		String destPath = destFile.getAbsolutePath();
		String destFolder = destFile.getParent();
		new File(destFolder).mkdirs();
		note("checking dest file: " + destPath);
		// Reuse rule: an existing tarball modified after the log's run date is kept. The date is
		// non-empty here, because the absent case returned earlier.
		if (destFile.exists()) {
			long timeFile = destFile.lastModified();
			Date martinLogTime;
			martinLogTime = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
			if (martinLogTime.getTime() < timeFile) {
				note("compressed file is newer than Martin Log, so skipping recompress.  (IRIS reproc?)");

				int sizeMb = (int) (destFile.length() / (1024 * 1024));
				skipCompress = true;
				hcr.executeUpdate("update voevents set martinaia_compstarted = true where \"eventKey\" = " + eventId);
			}
		}

		if (!skipCompress) {
			String command = "tar -czf " + destPath;
			for (String ff : fitsFiles) {
				command += (" " + ff);
			}
			note("liverun command: " + command);
			// The size is cleared before tar starts, so a crash leaves started true with a null
			// size, the state interrogateInProgress reports.
			hcr.executeUpdate(
					"update voevents set martinaia_compstarted = true, martinaia_compsize_mb = null where \"eventKey\" = "
							+ eventId);

			// tar runs inside the aia folder, so the relative fits names resolve.
			OutputErrorSet errCheck = HCRConsts.runCmdGetOutputAndError(command, new File(aiaPath));
			if (errCheck.errList.size() > 0) {
				System.err.println("error on destdir " + destPath);
				for (String err : errCheck.errList)
					System.err.println(err);
			}

			// now make the symlink
			String symlink = "ln -s " + destPath + "  " + destSymlink;
			// The link is only made after a fresh tar; a reused tarball keeps whatever link it
			// already has.
			Process p = Runtime.getRuntime().exec(symlink);
			p.waitFor();
		}

		// Size of the real tarball in whole megabytes; 0 if the tar produced nothing.
		int sizeMb = (int) (destFile.length() / (1024 * 1024));

		// Final record: log date, URL, size, cube date, newest fits time, fits count and job id
		// (null when no log line matched); it also resets the sync flags and sets the mp4-linked
		// flag to 0.
		PreparedStatement ps = conn.prepareStatement(
				"update voevents set aws_sync_started = false, aws_sync_done = false, martinaia_logdate = ?, martinaia_compurl = ?, martinaia_compsize_mb = ?, martinaia_cubedate = ?, martinaia_fitsdone = ?, martinaia_numcubes = ?, martinaia_jobid_used = ?, iris_martinaia_mpfourlinked = 0 where \"eventKey\" = ?");

		Date martinLogDate;
		martinLogDate = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
		HCRConsts.doTimestamp(1, martinLogDate, ps);
		ps.setString(2, destUrl);
		ps.setInt(3, sizeMb);
		HCRConsts.doTimestamp(4, cubeDate, ps);
		Date fitsDate = new Date();
		fitsDate.setTime(mostRecentFitsTime);
		HCRConsts.doTimestamp(5, fitsDate, ps);
		ps.setInt(6, fitsFiles.size());
		if (jobidUsed != null)
			ps.setString(7, jobidUsed);
		else
			ps.setNull(7, Types.VARCHAR);
		ps.setInt(8, eventId);

		note("liverun: " + ps.toString());
		ps.executeUpdate();
		ps.close();

		note("done at " + new Date());
		logwrite.close();
		// True only when an existing tarball was reused, so main keeps looping; a fresh tar
		// returns false.
		return skipCompress;
	}

	/**
	 * Reads the received and bad file counts from a cube log and returns bad/received. Example: a
	 * bad line of 29 (56.9) with 50 received gives 29/50 = 0.58. A missing or zero received count,
	 * unparsable lines or an unreadable file give 0, so a cube is never marked bad for lack of
	 * data.
	 */
	private double getBadDataFractionAIALog(File f) {
		try {
			BufferedReader read = new BufferedReader(new FileReader(f));
			int received = 0;
			int bad = 0;
			while (true) {
				String line = read.readLine();
				if (line == null)
					break;
				// The prefixes must match the log text exactly, including its spelling and the run
				// of spaces before the colon.
				if (line.startsWith("recieved files     :")) {
					try {
						String piece = line.replace("recieved files     :", "").trim();
						received = Integer.parseInt(piece);
					} catch (Exception e) {
					}
				}
				if (line.startsWith("bad files          :")) {
					try {
						String piece = line.replace("bad files          :", "").trim();
						// take off the parentheses too, may look like
						// "29 (56.9)"
						if (piece.contains("(")) {
							piece = piece.substring(0, piece.indexOf("(")).trim();
						}
						bad = Integer.parseInt(piece);
					} catch (Exception e) {
					}
				}
			}
			read.close();
			note("found " + bad + " / " + received + " bad files from the martin log");
			if (received == 0)
				return 0;
			return 1.0 * bad / received;
		} catch (Exception e) {
		}
		return 0;// can't check cube without martin log.
	}

	/**
	 * reads the DATE keyword of all the fits files and keeps the earliest one; null if none could be read
	 * 
	 * @param fitsFiles
	 * @param eventPath
	 * @return
	 * @throws IOException
	 * @throws FitsException
	 */
	private Date getMinDateKW(List<String> fitsFiles, String eventPath) throws IOException, FitsException {

		// Starts at the current time, so a DATE later than now never becomes the minimum but still
		// counts as found; if every parsed date is in the future, the current time is returned.
		Date min = new Date();
		int numDatesFound = 0;
		for (String ff : fitsFiles)
			{
			String filepath = eventPath + File.separator + ff;
			try {
				// A file whose header can't be read is printed and skipped; an unparsable DATE
				// value is skipped silently.
				HashMap<String, String> keywords = FitsKW.getKeywordMap(filepath, 0);

				String dStr = keywords.get("DATE");
				if (dStr != null)
					try {
						Date cur = HCRConsts.dayFormatSummary.parse(dStr);
						if (cur.before(min))
							min = cur;
						numDatesFound++;
					} catch (Exception e) {
						// fine
					}
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("error on file " + filepath);
			}
		}
		if (numDatesFound == 0)
			return null;
		return min;
	}

	/**
	 * Same flow as the AIA method for the hinode folder: find the log date and fits files, mark
	 * absent with size -1, register each fits size, tar unless a newer tarball exists, and record
	 * URL and size. Here the tarball is written straight into level2_compressed with no separate
	 * link, and after a fresh tar a 90% roll still returns true.
	 */
	public boolean compressAndLinkMartinSot(Integer eventId, String eventPath) throws SQLException, IOException, ParseException, InterruptedException {
		String hinodePath = eventPath + File.separator + "hinode/";
		hinodePath = hinodePath.replaceAll("//", "/");
		note("on path " + hinodePath);
		List<String> fitsFiles = new ArrayList<String>();
		Map<String, Double> sizeMapMbUc = new HashMap<String, Double>();
		String martinDateUTC_DBformat = null;
		String compPath = eventPath.replace("level2", "level2_compressed");
		File destDir = new File(compPath);
		if (!destDir.exists())
			destDir.mkdirs();
		String filePart = destDir.getName();
		this.logwrite = new BufferedWriter(
				new FileWriter(compPath.replace("level2_compressed", "compressionLogs") + File.separator + "compressSOT.log", true));
		note("starting at " + new Date() + " on host " + InetAddress.getLocalHost().getHostName());
		File dir = new File(hinodePath);
		boolean noMartin = false;
		long totalHinodeSizeBytes = 0;
		if (dir.exists()) {
			File[] contents = dir.listFiles();
			for (File f : contents) {
				if (f.getName().endsWith(".log")) {
					martinDateUTC_DBformat = getRunDateFromMartinCubeLog(f);
				}
				if (f.getName().endsWith(".fits")) {
					fitsFiles.add(f.getName());
					// Uncompressed size in MB as a fraction: 3,145,728 bytes gives 3.0.
					sizeMapMbUc.put(f.getName(), (double) (f.length()) / (1024 * 1024));
				}
			}
		} else {
			noMartin = true;
		}
		boolean markNeg1 = false;
		if (martinDateUTC_DBformat == null || martinDateUTC_DBformat.length() == 0 || noMartin) {
			note("no martin SOT(FG) folder for " + eventPath + " - marking as absent");
			markNeg1 = true;
		}

		if (fitsFiles.isEmpty())
			markNeg1 = true;

		if (markNeg1) {
			if (martinDateUTC_DBformat != null && martinDateUTC_DBformat.length() != 0) {
				PreparedStatement logdater = conn
						.prepareStatement("update voevents set martinsot_logdate = ? where \"eventKey\" = ?");
				Date martinDate = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
				logdater.setTimestamp(1, new Timestamp(martinDate.getTime()));
				logdater.setInt(2, eventId);
				System.out.println("liverun: " + logdater.toString());
				logdater.executeUpdate();
				logdater.close();
			}

			String u2 = "update voevents set aws_sync_started = false, aws_sync_done = false, martinsot_compstarted = true, martinsot_compsize_mb = -1, url_sot_cubes = NULL where \"eventKey\" = "
					+ eventId;
			hcr.executeUpdate(u2);
			System.out.println("liverun: " + u2);
			logwrite.close();
			return true;
		}

		// preload this by K/V to groupless params
		PreparedStatement paramInsert = conn
				.prepareStatement("insert into groupless_params (event_key, name, value) VALUES (?,?,?)");
		paramInsert.setInt(1, eventId);

		// One groupless_params row per fits file; a duplicate-key error from an earlier run is
		// ignored, other errors are printed and that file is skipped.
		for (String fits : sizeMapMbUc.keySet()) {
			paramInsert.setString(2, fits);
			paramInsert.setString(3, "" + sizeMapMbUc.get(fits));
			try {
				note(paramInsert.toString());
				paramInsert.executeUpdate();
			} catch (Exception e) {
				if (!e.getMessage().contains("duplicate"))
					System.err.println("error with registering SOTFG fits file " + fits);
			}
		}
		paramInsert.close();

		String dest = compPath + File.separator + "iris_l2_" + filePart + "_SOTFG.tar.gz";
		dest = dest.replaceAll("//", "/");
		String destUrl = dest.replace("/irisa/data/", "http://www.telrevia.com/solarsoft/irisa/data/");
		boolean skipCompress = false;
		File destFile = new File(dest);
		// On reuse the size is written at once, and written again by the final update below.
		if (destFile.exists()) {
			long timeFile = destFile.lastModified();
			Date martinLogTime;
			martinLogTime = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
			if (martinLogTime.getTime() < timeFile) {
				note("compressed file is newer than Martin Log, so skipping recompress.  (IRIS reproc?)");

				int sizeMb = (int) (destFile.length() / (1024 * 1024));
				skipCompress = true;
				hcr.executeUpdate(
						"update voevents set martinsot_compstarted = true, martinsot_compsize_mb = " + sizeMb
								+ " where \"eventKey\" = " + eventId);
			}
		}

		if (!skipCompress) {
			String command = "tar -czf " + dest;
			for (String ff : fitsFiles) {
				command += (" " + ff);
			}
			note("liverun command: " + command);
			// The started flag is set before tar; the size keeps its old value until the final
			// update.
			hcr.executeUpdate("update voevents set martinsot_compstarted = true where \"eventKey\" = " + eventId);

			OutputErrorSet errCheck = HCRConsts.runCmdGetOutputAndError(command, new File(hinodePath));
			if (errCheck.errList.size() > 0) {
				System.err.println("error on destdir " + dest);
				for (String err : errCheck.errList)
					System.err.println(err);
			}

		}

		destFile = new File(dest);
		int sizeMb = (int) (destFile.length() / (1024 * 1024));
		// now get the SOTFG folder
		String pUrl = "";
		ResultSet rs = hcr.executeQuery("select * from voevents where \"eventKey\" = " + eventId);
		rs.next();
		pUrl = rs.getString("parentUrl");
		rs.close();
		String urlSotCubes = pUrl;
		// The cube URL is the parentUrl cut at its last www plus hinode/: a URL ending in obs/www/
		// becomes one ending in obs/hinode/. A URL without www just gets hinode/ appended.
		if (urlSotCubes.contains("www")) {
			urlSotCubes = urlSotCubes.substring(0, urlSotCubes.lastIndexOf("www"));
		}
		urlSotCubes += "hinode/";

		PreparedStatement ps = conn.prepareStatement(
				"update voevents set aws_sync_started = false, aws_sync_done = false, martinsot_logdate = ?, martinsot_compurl = ?, martinsot_compsize_mb = ?, url_sot_cubes = ? where \"eventKey\" = ?");

		Date martinDate = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
		ps.setTimestamp(1, new Timestamp(martinDate.getTime()));
		ps.setString(2, destUrl);
		ps.setInt(3, sizeMb);
		// A tarball under 1 MB, or none at all, stores an empty cube URL instead of the folder
		// URL.
		if (sizeMb > 0)
			ps.setString(4, urlSotCubes);
		else
			ps.setString(4, "");
		ps.setInt(5, eventId);
		note("liverun: " + ps.toString());
		ps.executeUpdate();
		ps.close();

		// After a fresh tar, 90% of calls still return true so main loops on; the other 10% return
		// false and end the run.
		if (!skipCompress) {
			Random r = new Random();
			if (r.nextDouble() < 0.9) {
				skipCompress = true;
			}
		}

		note("done at " + new Date() + " and returning " + skipCompress);
		logwrite.close();
		return skipCompress;
	}

	/**
	 * Same flow as the hinode method, applied to the sotsp folder with its own columns, log file
	 * name and tarball suffix.
	 */
	private boolean compressAndLinkMartinSP(int keyToDo, String eventPath)
			throws IOException, ParseException, SQLException, InterruptedException {
		String spPath = eventPath + File.separator + "sotsp/";
		spPath = spPath.replaceAll("//", "/");
		note("on path " + spPath);
		List<String> fitsFiles = new ArrayList<String>();
		Map<String, Double> sizeMapMbUc = new HashMap<String, Double>();
		String martinDateUTC_DBformat = null;
		String compPath = eventPath.replace("level2", "level2_compressed");
		File destDir = new File(compPath);
		if (!destDir.exists())
			destDir.mkdirs();
		String filePart = destDir.getName();
		this.logwrite = new BufferedWriter(new FileWriter(
				compPath.replace("level2_compressed", "compressionLogs") + File.separator + "compressSOTSP.log", true));
		note("starting at " + new Date() + " on host " + InetAddress.getLocalHost().getHostName());
		File dir = new File(spPath);
		boolean noMartin = false;
		long totalSpSizeBytes = 0;

		if (dir.exists()) {
			File[] contents = dir.listFiles();
			for (File f : contents) {
				if (f.getName().endsWith(".log")) {
					martinDateUTC_DBformat = getRunDateFromMartinCubeLog(f);
				}
				if (f.getName().endsWith(".fits")) {
					fitsFiles.add(f.getName());
					sizeMapMbUc.put(f.getName(), (double) f.length() / (1024 * 1024));
				}
			}

		} else {
			noMartin = true;
		}

		boolean markNeg1 = false;
		if (martinDateUTC_DBformat == null || martinDateUTC_DBformat.length() == 0 || noMartin) {
			note("no martin SOTSP folder for " + eventPath + " - marking as absent");
			markNeg1 = true;
		}

		if (fitsFiles.isEmpty())
			markNeg1 = true;

		if (markNeg1) {
			if (martinDateUTC_DBformat != null && martinDateUTC_DBformat.length() != 0) {
				PreparedStatement logdater = conn
						.prepareStatement("update voevents set martinsp_logdate = ? where \"eventKey\" = ?");
				Date martinDate = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
				logdater.setTimestamp(1, new Timestamp(martinDate.getTime()));
				logdater.setInt(2, keyToDo);
				System.out.println("liverun: " + logdater.toString());
				logdater.executeUpdate();
				logdater.close();
			}

			String u2 = "update voevents set aws_sync_started = false, aws_sync_done = false, martinsp_compstarted = true, martinsp_compsize_mb = -1, url_sotsp_cubes = NULL where \"eventKey\" = "
					+ keyToDo;
			hcr.executeUpdate(u2);
			System.out.println("liverun: " + u2);
			logwrite.close();
			return true;
		}

		// preload this by K/V to groupless params
		PreparedStatement paramInsert = conn
				.prepareStatement("insert into groupless_params (event_key, name, value) VALUES (?,?,?)");
		paramInsert.setInt(1, keyToDo);

		for (String fits : sizeMapMbUc.keySet()) {
			paramInsert.setString(2, fits);
			paramInsert.setString(3, "" + sizeMapMbUc.get(fits));
			try {
				note(paramInsert.toString());
				paramInsert.executeUpdate();
			} catch (Exception e) {
				if (!e.getMessage().contains("duplicate"))
					System.err.println("error with registering SOTSP fits file " + fits);
			}
		}
		paramInsert.close();

		String dest = compPath + File.separator + "iris_l2_" + filePart + "_SOTSP.tar.gz";
		dest = dest.replaceAll("//", "/");
		String destUrl = dest.replace("/irisa/data/", "http://www.telrevia.com/solarsoft/irisa/data/");
		boolean skipCompress = false;
		File destFile = new File(dest);
		if (destFile.exists()) {
			long timeFile = destFile.lastModified();
			Date martinLogTime;
			martinLogTime = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
			if (martinLogTime.getTime() < timeFile) {
				note("compressed file is newer than Martin Log, so skipping recompress.  (IRIS reproc?)");

				int sizeMb = (int) (destFile.length() / (1024 * 1024));
				skipCompress = true;
				hcr.executeUpdate(
						"update voevents set martinsp_compstarted = true, martinsp_compsize_mb = " + sizeMb
								+ " where \"eventKey\" = " + keyToDo);
			}
		}

		if (!skipCompress) {
			String command = "tar -czf " + dest;
			for (String ff : fitsFiles) {
				command += (" " + ff);
			}
			note("liverun command: " + command);
			// As in the other cube methods, only the started flag is set here; the size is written
			// by the final update.
			hcr.executeUpdate("update voevents set martinsp_compstarted = true where \"eventKey\" = " + keyToDo);

			OutputErrorSet errCheck = HCRConsts.runCmdGetOutputAndError(command, new File(spPath));
			if (errCheck.errList.size() > 0) {
				System.err.println("error on destdir " + dest);
				for (String err : errCheck.errList)
					System.err.println(err);
			}

		}

		destFile = new File(dest);
		int sizeMb = (int) (destFile.length() / (1024 * 1024));
		// now get the SOTSP folder
		String pUrl = "";
		ResultSet rs = hcr.executeQuery("select * from voevents where \"eventKey\" = " + keyToDo);
		rs.next();
		pUrl = rs.getString("parentUrl");
		rs.close();
		String urlSpCubes = pUrl;
		// Cube URL example: a parentUrl ending in obs/www/ becomes one ending in obs/sotsp/.
		if (urlSpCubes.contains("www")) {
			urlSpCubes = urlSpCubes.substring(0, urlSpCubes.lastIndexOf("www"));
		}
		urlSpCubes += "sotsp/";

		PreparedStatement ps = conn.prepareStatement(
				"update voevents set aws_sync_started = false, aws_sync_done = false, martinsp_logdate = ?, martinsp_compurl = ?, martinsp_compsize_mb = ?, url_sotsp_cubes = ? where \"eventKey\" = ?");

		Date martinDate = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
		ps.setTimestamp(1, new Timestamp(martinDate.getTime()));
		ps.setString(2, destUrl);
		ps.setInt(3, sizeMb);
		if (sizeMb > 0)
			ps.setString(4, urlSpCubes);
		else
			ps.setString(4, "");
		ps.setInt(5, keyToDo);
		note("liverun: " + ps.toString());
		ps.executeUpdate();
		ps.close();

		// After a fresh tar, 90% of calls still return true so main loops on.
		if (!skipCompress) {
			Random r = new Random();
			if (r.nextDouble() < 0.9) {
				skipCompress = true;
			}
		}

		note("done at " + new Date() + " and returning " + skipCompress);
		logwrite.close();
		return skipCompress;
	}

	/**
	 * Collects mp4 files from four movie subfolders, tars them uncompressed into the
	 * movie_tarballs tree and links the tar into level2_compressed. Returns true when the
	 * observation name is missing, no movies exist, the tar was reused, or on a 90% roll after a
	 * fresh tar; false after a fresh tar otherwise or when tar saw a file change.
	 */
	private boolean tarAndLinkMovies(int keyToDo, String eventPath) throws SQLException, IOException, InterruptedException {
		String obsshort = "";
		ResultSet rsshort = hcr.executeQuery("select iris_obsshort from voevents where \"eventKey\" = " + keyToDo);
		// Without an observation name nothing is written and no log is opened.
		if (rsshort.next()) {
			obsshort = rsshort.getString(1);
			eventPath = eventPath.replaceAll("//", "/");
			note("on path " + eventPath + " on host " + InetAddress.getLocalHost().getHostName());

			List<String> movieFilesRelative = new ArrayList<String>();
			String[] movieSubFolders = new String[] { "www/", "wwwaia/", "www/raster/", "www/irm_raster/" };

			// Both the NRT and final level2 roots map to the same movie_tarballs tree:
			// /irisa/data/level2/A/ becomes /irisa/data/movie_tarballs/A/.
			String compFolder = eventPath.replace("/irisa/data/level2_nrt/", "/irisa/data/movie_tarballs/")
					.replace("/irisa/data/level2/", "/irisa/data/movie_tarballs/");
			String compPath = compFolder + "iris_l2_" + obsshort + "_movies.tar";

			String linkFolder = eventPath.replace("level2_nrt/", "level2_compressed/").replaceAll("level2/",
					"level2_compressed/");
			// mkdir -p runs as a process and is waited for, so the link folder exists before ln
			// runs.
			Runtime.getRuntime().exec("mkdir -p " + linkFolder).waitFor();

			String linkPath = linkFolder + "iris_l2_" + obsshort + "_movies.tar";

			File destDir = new File(compFolder);
			if (!destDir.exists())
				destDir.mkdirs();
			String logFile = linkFolder + File.separator + "tarMovies.log";
			logFile = logFile.replace("level2_compressed", "compressionLogs");
			this.logwrite = new BufferedWriter(new FileWriter(logFile, true));

			note("starting at " + new Date() + " on host " + InetAddress.getLocalHost().getHostName());
			for (String f : movieSubFolders) {
				String path = eventPath + f;
				File dir = new File(path);
				String[] mp4s = dir.list(new Mp4Filter());
				if (mp4s != null) {
					for (String s : mp4s) {
						// Relative names keep their subfolder, such as www/ plus separator plus
						// x.mp4, because tar runs with eventPath as its working folder.
						movieFilesRelative.add(f + File.separator + s);
					}
				}
			}

			boolean markNeg1 = false;

			if (movieFilesRelative.size() == 0) {
				note("no movies folder for " + eventPath + " - marking as absent");
				markNeg1 = true;
			}
			if (markNeg1) {
				// No movies: started true, size -1 and URL null, so the finder drops the event;
				// the log is closed before returning.
				String u2 = "update voevents set movies_tarstarted  = true, movies_tarsize_mb = -1, movies_tarurl = NULL where \"eventKey\" = "
						+ keyToDo;
				hcr.executeUpdate(u2);
				System.out.println("liverun: " + u2);
				logwrite.close();
				return true;
			}

			/*
			 * latest modification time over all movies, and also the irm_raster folder
			 */
			Date latestMovieMade = new Date();
			long latestMovieTimestamp = 0;
			for (String s : movieFilesRelative) {
				File movie = new File(eventPath + s);
				latestMovieTimestamp = Math.max(latestMovieTimestamp, movie.lastModified());
			}
			latestMovieMade.setTime(latestMovieTimestamp);
			note("latest movie time is " + latestMovieMade);
			String irmRasterFolder = null;
			for (String s : movieSubFolders) {
				if (s.contains("irm_raster")) {
					irmRasterFolder = eventPath + s;
					note("for movie case also going to check " + irmRasterFolder);
				}
			}
			// The irm_raster folder's own modification time also counts, since adding or removing
			// a file there changes it even when every mp4 inside is older.
			if (irmRasterFolder != null) {
				File irmRasterPath = new File(irmRasterFolder);
				if (irmRasterPath.exists()) {
					long rasterFolderStamp = irmRasterPath.lastModified();
					if (rasterFolderStamp > latestMovieTimestamp) {
						note("got later mod time delta of "
								+ (rasterFolderStamp - latestMovieTimestamp)
								+ " of " + irmRasterFolder + " over any particular one");
						latestMovieTimestamp = rasterFolderStamp;
					}
				}
			}

			compPath = compPath.replaceAll("//", "/");
			linkPath = linkPath.replaceAll("//", "/");
			String destUrl = linkPath.replace("/irisa/data/", "http://www.telrevia.com/solarsoft/irisa/data/");
			boolean skipCompress = false;
			File destFile = new File(compPath);
			if (destFile.exists()) {
				long timeFile = destFile.lastModified();
				Date tempDate = new Date();
				tempDate.setTime(destFile.lastModified());
				note("file " + destFile.getAbsolutePath() + " has mod date " + tempDate);
				// Reuse needs a tar newer than every movie and the raster folder and larger than
				// 1000 bytes; a smaller file is rebuilt. On reuse the size and URL are written at
				// once.
				if (latestMovieTimestamp < timeFile && destFile.length() > 1000) {
					note("tar file is newer than latest movie, so skipping recompress.  (cube operation?)");

					int sizeMb = (int) (destFile.length() / (1024 * 1024));
					skipCompress = true;
					hcr.executeUpdate("update voevents set movies_tarstarted = true, movies_tarsize_mb = " + sizeMb
							+ ", movies_tarurl = '" + destUrl + "'  where \"eventKey\" = " + keyToDo);
				}
			}

			if (!skipCompress) {
				// -cf writes the tar without compression, unlike the other products.
				String command = "tar -cf " + compPath;
				for (String ff : movieFilesRelative) {
					command += (" " + ff);
				}
				note("liverun command: " + command);
				hcr.executeUpdate("update voevents set movies_tarstarted = true where \"eventKey\" = " + keyToDo);

				OutputErrorSet errCheck = HCRConsts.runCmdGetOutputAndError(command, new File(eventPath));
				boolean sawAnyChangedFiles = false;
				if (errCheck.errList.size() > 0) {
					System.err.println("error on destdir " + destDir.getAbsolutePath());
					for (String err : errCheck.errList) {
						System.err.println(err);
						// tar reports this message when a movie is still being written while it
						// reads.
						if (err.contains("file changed as we read it"))
							sawAnyChangedFiles = true;
					}
				}

				// The partial tar is deleted when the JVM exits, which main does right after
				// because this returns false; the started flag stays true with a null size, so
				// interrogateInProgress lists the event.
				if (sawAnyChangedFiles) {
					System.err.println("aborting this run, check the 'stuck' ones later'");
					destFile.deleteOnExit();
					System.err.println("optional expire to just retry everything: ");
					System.err.println(
							"update voevents set expires = '2022-01-01' where \"eventKey\" = " + keyToDo + " ; ");
					logwrite.close();
					return false;
				}

				// now make the symlink
				String symlink = "ln -s " + compPath + "  " + linkPath;
				Process p = Runtime.getRuntime().exec(symlink);
				p.waitFor();

			}
			destFile = new File(compPath);
			int sizeMb = (int) (destFile.length() / (1024 * 1024));

			// Besides URL and size, clears iris_processed and the sync flags.
			PreparedStatement ps = conn.prepareStatement(
					"update voevents set aws_sync_started = false, aws_sync_done = false, movies_tarurl = ?, movies_tarsize_mb = ?, iris_processed = false  where \"eventKey\" = ?");

			ps.setString(1, destUrl);
			ps.setInt(2, sizeMb);
			ps.setInt(3, keyToDo);
			note("liverun: " + ps.toString());
			ps.executeUpdate();
			ps.close();

			if (!skipCompress) {
				Random r = new Random();
				if (r.nextDouble() < 0.9) {
					skipCompress = true;
				}
			}

			note("done at " + new Date() + " and returning " + skipCompress);
			logwrite.close();
			return skipCompress;
		} else {
			System.err.println("cannot find obsshort for " + keyToDo + " - " + eventPath);
			return true;
		}

	}

	/**
	 * Returns the run date from the last line starting with Date and holding a colon, in DB
	 * format, or an empty string when no such line exists or the file can't be read; an unparsable
	 * date throws ParseException after closing the reader. The text after the first colon is used,
	 * so colons inside the time survive: a line Date: 12:30:00 keeps 12:30:00.
	 */
	private String getRunDateFromMartinCubeLog(File f) throws ParseException {
		String martinDate = "";
		try {
			BufferedReader read = new BufferedReader(new FileReader(f));
			while (true) {
				String line = read.readLine();
				if (line == null)
					break;
				if (line.startsWith("Date") && line.contains(":")) {
					int index = line.indexOf(":") + 1;
					String temp = line.substring(index).trim();
					Date tempD;
					try {
						tempD = HCRConsts.timeFormatVOeventUtilAndMartinLog.parse(temp);
					} catch (ParseException pe) {
						read.close();
						throw pe;
					}
					martinDate = HCRConsts.timeFormatDB.format(tempD);
				}
			}
			read.close();
		} catch (IOException e) {
		}
		return martinDate;
	}

	/**
	 * Returns the text after the first colon of the last SSW_JobID line whose value starts with
	 * ssw_service, or null when none does or the file can't be read.
	 */
	private String getSSWJobidFromAIALog(File f) throws ParseException {
		String returnVal = null;
		try {
			BufferedReader read = new BufferedReader(new FileReader(f));
			while (true) {
				String line = read.readLine();
				if (line == null)
					break;
				if (line.startsWith("SSW_JobID") && line.contains(":")) {
					int index = line.indexOf(":") + 1;
					String temp = line.substring(index).trim();
					if (temp.startsWith("ssw_service"))
						returnVal = temp;
				}
			}
			read.close();
		} catch (IOException e) {
		}
		return returnVal;
	}

	/**
	 * Clears every AIA -1 marker and started flag so the AIA finder offers those events again on
	 * the next run.
	 */
	public void retryAllPendingMartinAIA() {
		try {
			hcr.executeUpdate(
					"update voevents set martinaia_compsize_mb =  NULL, martinaia_compstarted = false where martinaia_compsize_mb = -1");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Date formats must be initialised before any method parses or formats dates; the database is
	 * connected separately by setupDB.
	 */
	public IRISDataCompManage() {
		HCRConsts.initDateFormats();
		rand = new Random();
	}

	/**
	 * One Statement is shared by all ad hoc queries of this instance.
	 */
	public void setupDB() throws SQLException {
		conn = HCRConsts.connectHCR();
		hcr = conn.createStatement();
	}

	/**
	 * Maps event key to eventId for mosaic utility events not yet started; main passes the eventId
	 * to compressAndLinkMosaic, which uses it to find the XML row.
	 */
	public TreeMap<Integer, String> getMosaicsNeedingDataCompress() throws SQLException {
		String findQ = "select * from voevents where instrument = 'IRIS' and role = 'utility' and iris_compressionstarted = false and iris_baddata = false and (\"parentUrl\" ilike '%mosaic%')";
		System.out.println(findQ);
		TreeMap<Integer, String> idsIvorns = new TreeMap<Integer, String>();
		ResultSet rs = hcr.executeQuery(findQ);
		while (rs.next()) {
			idsIvorns.put(rs.getInt("eventKey"), rs.getString("eventId"));
			System.out.println(rs.getString(2));
		}
		rs.close();
		return idsIvorns;
	}

	public TreeMap<Integer, String> getEventsNeedingMartinsotCompress() throws SQLException {
		// Returns up to 100 random events, key to level2 base path, that are processed and
		// data-linked, start before a fixed cutoff, are not full-disk mosaics, and were neither
		// started nor marked -1. In diagnostic mode the text from limit on is cut, which drops the
		// trailing semicolon as well.
		String findQ = "select \"eventKey\", \"parentUrl\" from voevents where iris_processed = true and iris_datalinked = true and \"startTime\" < '2016-03-01' and martinsot_compstarted = false and purpose != 'Full Disk Mosaic' and (martinsot_compsize_mb != -1 OR martinsot_compsize_mb IS NULL) order by random() limit 100;";
		if (diagnosticOnly)
			findQ = findQ.substring(0, findQ.indexOf("limit"));

		System.out.println(findQ);
		TreeMap<Integer, String> ids = new TreeMap<Integer, String>();
		ResultSet rs = hcr.executeQuery(findQ);
		while (rs.next()) {
			// The TreeMap reorders the random rows by key; the random order only decides which 100
			// rows come back.
			ids.put(rs.getInt("eventKey"), VOEventCrawler.pUrlToBasePathIRIS(rs.getString("parentUrl")));
		}
		rs.close();
		return ids;
	}

	/**
	 * call for SST folder tarball creation
	 * 
	 * @return
	 * @throws SQLException
	 */
	private TreeMap<Integer, String> getEventsNeedingLevel3Compress() throws SQLException {
		// Events with a published level3 observation and no level3 tarball started, key to
		// observation name; no limit is applied.
		String findQ = "select \"eventKey\", iris_obsshort from voevents where iris_processed = true and iris_datalinked = true and iris_obsshort in (select iris_obsshort from iris_with_published_sst) and sst_compstarted = false order by random()";

		System.out.println(findQ);
		TreeMap<Integer, String> ids = new TreeMap<Integer, String>();
		ResultSet rs = hcr.executeQuery(findQ);
		while (rs.next()) {
			ids.put(rs.getInt("eventKey"), rs.getString("iris_obsshort"));
		}
		rs.close();
		return ids;
	}

	private TreeMap<Integer, String> getEventsNeedingMartinSPCompress() throws SQLException {
		// Same selection as the hinode finder, on the SOTSP columns and without the start-time
		// cutoff.
		String findQ = "select \"eventKey\", \"parentUrl\" from voevents where iris_processed = true and iris_datalinked = true and martinsp_compstarted = false and purpose != 'Full Disk Mosaic' and (martinsp_compsize_mb != -1 OR martinsp_compsize_mb IS NULL) order by random() limit 100;";
		if (diagnosticOnly)
			findQ = findQ.substring(0, findQ.indexOf("limit"));

		System.out.println(findQ);
		TreeMap<Integer, String> ids = new TreeMap<Integer, String>();
		ResultSet rs = hcr.executeQuery(findQ);
		while (rs.next()) {
			ids.put(rs.getInt("eventKey"), VOEventCrawler.pUrlToBasePathIRIS(rs.getString("parentUrl")));
		}
		rs.close();
		return ids;
	}

	public Map<Integer, String> getEventsNeedingMartinXRTCompress() throws SQLException {
		// Same selection as the SOTSP finder, on the XRT columns.
		String findQ = "select \"eventKey\", \"parentUrl\" from voevents where iris_processed = true and iris_datalinked = true and martinxrt_compstarted = false and purpose != 'Full Disk Mosaic' and (martinxrt_compsize_mb != -1 OR martinxrt_compsize_mb IS NULL) order by random() limit 100;";
		if (diagnosticOnly)
			findQ = findQ.substring(0, findQ.indexOf("limit"));

		System.out.println(findQ);
		Map<Integer, String> ids = new TreeMap<Integer, String>();
		ResultSet rs = hcr.executeQuery(findQ);
		while (rs.next()) {
			ids.put(rs.getInt("eventKey"), VOEventCrawler.pUrlToBasePathIRIS(rs.getString("parentUrl")));
		}
		rs.close();
		return ids;
	}

	/**
	 * tars the XRT cubes of an IRIS event and records the result on the event
	 * 
	 * @param eventId
	 * @param eventPath
	 *            - the level2 folder of the IRIS event
	 * @return true if the compression was skipped or the cube is marked absent
	 * @throws SQLException
	 * @throws IOException
	 * @throws ParseException
	 * @throws InterruptedException
	 */
	public boolean compressAndLinkMartinXrt(Integer eventId, String eventPath)
			throws SQLException, IOException, ParseException, InterruptedException {
		// Same flow as the hinode method for the xrt folder, with two differences: on reuse the
		// size column is set to null until the final update writes it, and after a fresh tar the
		// return roll is 67% rather than 90%.
		String xrtPath = eventPath + File.separator + "xrt/";
		xrtPath = xrtPath.replaceAll("//", "/");
		note("on path " + xrtPath);
		List<String> fitsFiles = new ArrayList<String>();
		Map<String, Double> sizeMapMbUc = new HashMap<String, Double>();
		String martinDateUTC_DBformat = null;
		String compPath = eventPath.replace("level2", "level2_compressed");
		File destDir = new File(compPath);
		if (!destDir.exists())
			destDir.mkdirs();
		String filePart = destDir.getName();
		this.logwrite = new BufferedWriter(
				new FileWriter(compPath.replace("level2_compressed", "compressionLogs") + File.separator + "compressXRT.log",
						true));
		note("starting at " + new Date());
		File dir = new File(xrtPath);
		boolean noMartin = false;
		long totalXRTSizeBytes = 0;

		if (dir.exists()) {
			File[] contents = dir.listFiles();
			for (File f : contents) {
				if (f.getName().endsWith(".log")) {
					martinDateUTC_DBformat = getRunDateFromMartinCubeLog(f);
				}
				if (f.getName().endsWith(".fits")) {
					fitsFiles.add(f.getName());
					sizeMapMbUc.put(f.getName(), f.length() / (1024.0 * 1024.0));
				}

			}
		} else {
			noMartin = true;
		}

		boolean markNeg1 = false;
		if (martinDateUTC_DBformat == null || martinDateUTC_DBformat.length() == 0 || noMartin) {
			note("no martin XRT folder for " + eventPath + " - marking as absent");
			markNeg1 = true;
		}

		if (fitsFiles.isEmpty())
			markNeg1 = true;

		if (markNeg1) {
			if (martinDateUTC_DBformat != null && martinDateUTC_DBformat.length() != 0) {
				PreparedStatement logdater = conn
						.prepareStatement("update voevents set martinxrt_logdate = ? where \"eventKey\" = ?");
				Date martinDate = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
				logdater.setTimestamp(1, new Timestamp(martinDate.getTime()));
				logdater.setInt(2, eventId);
				System.out.println("liverun: " + logdater.toString());
				logdater.executeUpdate();
				logdater.close();
			}

			String u2 = "update voevents set aws_sync_started = false, aws_sync_done = false, martinxrt_compstarted = true, martinxrt_compsize_mb = -1, url_xrt_cubes = NULL where \"eventKey\" = "
					+ eventId;
			hcr.executeUpdate(u2);
			System.out.println("liverun: " + u2);
			logwrite.close();
			return true;
		}

		// preload this by K/V to groupless params
		PreparedStatement paramInsert = conn
				.prepareStatement("insert into groupless_params (event_key, name, value) VALUES (?,?,?)");
		paramInsert.setInt(1, eventId);

		for (String fits : sizeMapMbUc.keySet()) {
			paramInsert.setString(2, fits);
			paramInsert.setString(3, "" + sizeMapMbUc.get(fits));
			try {
				note(paramInsert.toString());
				paramInsert.executeUpdate();
			} catch (Exception e) {
				if (!e.getMessage().contains("duplicate"))
					System.err.println("error with registering XRT fits file " + fits);
			}
		}
		paramInsert.close();

		String dest = compPath + File.separator + "iris_l2_" + filePart + "_XRT.tar.gz";
		dest = dest.replaceAll("//", "/");
		String destUrl = dest.replace("/irisa/data/", "http://www.telrevia.com/solarsoft/irisa/data/");
		boolean skipCompress = false;
		File destFile = new File(dest);
		if (destFile.exists()) {
			long timeFile = destFile.lastModified();
			Date martinLogTime;
			martinLogTime = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
			if (martinLogTime.getTime() < timeFile) {
				note("compressed file is newer than Martin Log, so skipping recompress.  (IRIS reproc?)");

				int sizeMb = (int) (destFile.length() / (1024 * 1024));
				skipCompress = true;
				hcr.executeUpdate(
						"update voevents set martinxrt_compstarted = true, martinxrt_compsize_mb = null where \"eventKey\" = "
								+ eventId);
			}
		}

		if (!skipCompress) {

			String command = "tar -czf " + dest;
			for (String ff : fitsFiles) {
				command += (" " + ff);
			}
			note("liverun command: " + command);
			hcr.executeUpdate(
					"update voevents set martinxrt_compstarted = true where \"eventKey\" = " + eventId);

			OutputErrorSet errCheck = HCRConsts.runCmdGetOutputAndError(command, new File(xrtPath));
			if (errCheck.errList.size() > 0) {
				System.err.println("error on destdir " + dest);
				for (String err : errCheck.errList)
					System.err.println(err);
			}

		}

		destFile = new File(dest);
		int sizeMb = (int) (destFile.length() / (1024 * 1024));
		// now get the XRT folder
		String pUrl = "";
		ResultSet rs = hcr.executeQuery("select * from voevents where \"eventKey\" = " + eventId);
		rs.next();
		pUrl = rs.getString("parentUrl");
		rs.close();
		String urlXrtCubes = pUrl;
		// Cube URL example: a parentUrl ending in obs/www/ becomes one ending in obs/xrt/.
		if (urlXrtCubes.contains("www")) {
			urlXrtCubes = urlXrtCubes.substring(0, urlXrtCubes.lastIndexOf("www"));
		}
		urlXrtCubes += "xrt/";

		PreparedStatement ps = conn.prepareStatement(
				"update voevents set aws_sync_started = false, aws_sync_done = false, martinxrt_logdate = ?, martinxrt_compurl = ?, martinxrt_compsize_mb = ?, url_xrt_cubes = ? where \"eventKey\" = ?");

		Date martinDate = HCRConsts.timeFormatDB.parse(martinDateUTC_DBformat);
		ps.setTimestamp(1, new Timestamp(martinDate.getTime()));
		ps.setString(2, destUrl);
		ps.setInt(3, sizeMb);
		if (sizeMb > 0)
			ps.setString(4, urlXrtCubes);
		else
			ps.setString(4, "");
		ps.setInt(5, eventId);
		note("liverun: " + ps.toString());
		ps.executeUpdate();
		ps.close();

		if (!skipCompress) {
			Random r = new Random();
			if (r.nextDouble() < 0.67) {
				skipCompress = true;
			}
		}

		note("done at " + new Date() + " and returning " + skipCompress);
		logwrite.close();
		return skipCompress;
	}

	public TreeMap<Integer, String> getEventsNeedingMartinAIACompress() throws SQLException {

		// Also requires a stored SDO job id; limit 100 is appended only outside diagnostic mode.
		String findQ = "select \"eventKey\", \"parentUrl\" from voevents where iris_processed = true and iris_datalinked = true and martinaia_compstarted = false and sdo_ssw_jobid is not null  and (martinaia_compsize_mb != -1 OR martinaia_compsize_mb IS NULL) order by random() ";
		if (!diagnosticOnly)
			findQ += (" limit 100");

		System.out.println(findQ);
		TreeMap<Integer, String> ids = new TreeMap<Integer, String>();
		ResultSet rs = hcr.executeQuery(findQ);
		while (rs.next()) {
			ids.put(rs.getInt("eventKey"), VOEventCrawler.pUrlToBasePathIRIS(rs.getString("parentUrl")));
		}
		rs.close();
		return ids;
	}

	private TreeMap<Integer, String> getEventsNeedingMovieCompress() throws SQLException {

		java.util.Date threshDate = new java.util.Date();
		// Threshold two hours before now: an event qualifies once its raster group has an mp4 or
		// it was received more than two hours ago, and parentUrls listed in wwwaia_not_xsan are
		// excluded.
		threshDate.setTime(threshDate.getTime() - 2 * 60 * 60 * 1000);
		String dbThreshUTNoSam = HCRConsts.timeFormatDB.format(threshDate);
		String findQ = "select \"eventKey\", \"parentUrl\" from voevents where iris_processed = true and purpose != 'Full Disk Mosaic' and  iris_datalinked = true   and movies_tarstarted = false and \"parentUrl\" not in (select parent_url from wwwaia_not_xsan) and (\"eventKey\" in (select event_key from groups_new where group_name = 'Raster' and url_mp4 is not null) OR   \"receiptTime\" < '"
				+ dbThreshUTNoSam + "' ) order by random() ";

		if (!diagnosticOnly)
			findQ += (" limit 100");

		System.out.println(findQ);
		TreeMap<Integer, String> ids = new TreeMap<Integer, String>();

		ResultSet rs = hcr.executeQuery(findQ);
		while (rs.next()) {
			ids.put(rs.getInt("eventKey"), VOEventCrawler.pUrlToBasePathIRIS(rs.getString("parentUrl")));
		}
		rs.close();
		return ids;
	}

	private List<Integer> getIRISEventsNeedingDataCompressNRT() throws SQLException {
		// Unstarted, not-bad IRIS utility events under the level2_nrt tree that were received more
		// than five minutes ago, newest start time first.
		String findQ = "select \"eventKey\", \"parentUrl\" from voevents where instrument = 'IRIS' and role = 'utility' and iris_compressionstarted = false and iris_baddata = false and (\"parentUrl\" ilike '%/irisa/data/level2_nrt/%') ";
		Date fiveMinAgo = new Date();
		fiveMinAgo.setTime(fiveMinAgo.getTime() - 1000 * 60 * 5);
		String db5MinUT = HCRConsts.timeFormatDB.format(fiveMinAgo);
		findQ += (" and  \"receiptTime\" < '" + db5MinUT + "' ");
		findQ += " order by \"startTime\" desc";
		if (!diagnosticOnly)
			findQ += " limit 100";
		System.out.println(findQ);
		List<Integer> ids = new ArrayList<Integer>();
		ResultSet rs = hcr.executeQuery(findQ);
		while (rs.next()) {
			ids.add(rs.getInt("eventKey"));
		}
		rs.close();
		return ids;
	}

	public List<Integer> getIRISEventsNeedingDataCompress() throws SQLException {
		// Same as the NRT query for the final level2 tree, also excluding full-disk mosaics.
		String findQ = "select \"eventKey\", \"parentUrl\" from voevents where instrument = 'IRIS' and role = 'utility' and iris_compressionstarted = false and iris_baddata = false and (\"parentUrl\" ilike '%/irisa/data/level2/%') ";
		findQ += " and purpose != 'Full Disk Mosaic' ";
		String findAllQ = findQ;
		Date fiveMinAgo = new Date();
		fiveMinAgo.setTime(fiveMinAgo.getTime() - 1000 * 60 * 5);
		String db5MinUT = HCRConsts.timeFormatDB.format(fiveMinAgo);
		findQ += (" and  \"receiptTime\" < '" + db5MinUT + "' ");

		findQ += " order by \"startTime\" desc";

		if (!diagnosticOnly) {
			findQ += " limit 100";
		}
		System.out.println(findQ);
		List<Integer> ids = new ArrayList<Integer>();
		ResultSet rs = hcr.executeQuery(findQ);
		while (rs.next()) {
			ids.add(rs.getInt("eventKey"));
		}

		rs.close();

		return ids;
	}

	/**
	 * Compresses one mosaic: its folder comes from the loc column of the event's XML row, each
	 * window image is gzipped and also tarred with the others, the remaining fits go into one SDO
	 * tar, and updateEvent records the results as final data.
	 */
	public void compressAndLinkMosaic(int evKey, String ivorn) throws SQLException, IOException, InterruptedException,
			ParseException {

		PreparedStatement xmlQuery = conn.prepareStatement("select * from voevents_xml where \"eventId\" = ?");
		xmlQuery.setString(1, ivorn);
		System.out.println(xmlQuery.toString());
		ResultSet rs = xmlQuery.executeQuery();

		rs.next();
		String catLink = rs.getString("loc");
		String rootDir = catLink.replace("http://www.telrevia.com/solarsoft", "");

		DateFormat dayOnlyMosaic = new SimpleDateFormat("yyyyMMdd");
		dayOnlyMosaic.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The first eight characters after the mosaic prefix are parsed as yyyyMMdd in UTC and
		// reformatted as yyyy/MM/dd, so a segment YYYYMMDD gives the folder
		// YYYY/MM/DD/YYYYMMDDMosaic/ under level2_compressed.
		String dateSeg = rootDir.replace("/irisa/data/mosaic/", "").substring(0, 8);
		DateFormat folderFormat = new SimpleDateFormat("yyyy'/'MM'/'dd");
		folderFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String destDir = "/irisa/data/level2_compressed/" + folderFormat.format(dayOnlyMosaic.parse(dateSeg)) + "/"
				+ dateSeg + "Mosaic/";
		File dd = new File(destDir);
		// These notes run before this method opens its own log, so their file copy goes to the
		// previous writer if it is still open; note() ignores write errors, so they are at least
		// printed.
		note("startng at " + new Date() + " on host " + InetAddress.getLocalHost().getHostName());
		List<String> tarCommands = makeCommandsMosaic(rootDir, destDir);
		note("cmds:");
		for (String c : tarCommands)
			note(c);

		if (!dd.exists())
			dd.mkdirs();
		String logDir = destDir.replace("level2_compressed", "compressionLogs");
		File ld = new File(logDir);
		if (!ld.exists())
			ld.mkdirs();
		this.logwrite = new BufferedWriter(new FileWriter(logDir + File.separator + "compress.log", true));

		// execAndTimeIris marks the event started and returns the size of every file in the
		// destination folder.
		Map<String, Long> dataSizes = execAndTimeIris(tarCommands, rootDir, destDir, evKey);
		updateEvent(evKey, dataSizes, false);
	}

	/**
	 * Compresses one near-real-time IRIS event: marks it started, builds gzip and tar commands for
	 * its level2_nrt folder, drops commands whose archives are still newer than their inputs, runs
	 * the rest, and records links and sizes as NRT data. Returns true when nothing had to be
	 * compressed.
	 */
	private boolean compressAndLink_IRISNRT(int evKey) throws SQLException, IOException, FitsException, InterruptedException {

		// Marked started first so the NRT finder, which filters on this flag, stops offering the
		// event to other copies.
		hcr.executeUpdate("update voevents set iris_compressionstarted = true where \"eventKey\" = " + evKey);

		String q = "select \"parentUrl\" from voevents where \"eventKey\" = " + evKey;
		note(q);
		ResultSet rs = hcr.executeQuery(q);

		rs.next();
		String pUrl = rs.getString(1);
		rs.close();

		// rootDir is the parentUrl path up to its www folder.
		String rootDir = pUrlToDir(pUrl);
		String hostStr = "unknown DNS error";
		// If the local host lookup fails, the log shows the placeholder text instead.
		try {
			hostStr = InetAddress.getLocalHost().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		File[] voe = (new File(rootDir + "www")).listFiles(new VOEIrisFilter());
		long latestVoeTimestamp = 0;
		long latestSdoVoeTimestamp = 0;
		for (File f : voe) {
			long timestamp = f.lastModified();
			latestVoeTimestamp = Math.max(latestVoeTimestamp, timestamp);
		}

		// Archives go in the matching level2_nrt_compressed folder and the log in the
		// compressionLogs folder beside it.
		String destDir = compDestDirIRISNRT(rootDir);
		File dd = new File(destDir);

		if (!dd.exists())
			dd.mkdirs();
		String logDir = destDir.replace("level2_nrt_compressed", "compressionLogs");
		File ld = new File(logDir);
		if (!ld.exists())
			ld.mkdirs();
		this.logwrite = new BufferedWriter(new FileWriter(logDir + File.separator + "compress.log", true));
		CompressionStruct cs = makeCommands(rootDir, destDir);

		note("on iris dir: " + rootDir + " from host " + hostStr + " at time " + new Date() + " on host "
				+ InetAddress.getLocalHost().getHostName());

		// Archives newer than their inputs are reused; null from checkExistingDir, which happens
		// when the pipeline log date is unknown, means nothing is reused.
		Map<String, Long> dataSizesAlready = checkExistingDir(cs.destFilePaths, rootDir, cs.firstRaster, cs.lastRaster);
		if (dataSizesAlready == null)
			dataSizesAlready = new HashMap<String, Long>();
		Map<String, Long> dataSizesCompress = new HashMap<String, Long>();
		note("transferred " + dataSizesAlready.size() + " links from existing compressed data, it's all here/newer than the l2 log");
		List<String> tarCommands = cs.fullCommands;

		List<String> cmdsSkip = new ArrayList<String>();
		// A command is dropped when its text contains a reused archive's path, which works because
		// each command names its destination path.
		for (String tc : tarCommands) {
			for (String k : dataSizesAlready.keySet()) {
				if (tc.contains(k)) {
					note("removing a cmd due to dataSizesAlready having it for " + k);
					cmdsSkip.add(tc);
				}
			}
		}
		tarCommands.removeAll(cmdsSkip);

		note("cmds:");
		for (String c : tarCommands)
			note(c);

		dataSizesCompress = execAndTimeIris(tarCommands, rootDir, destDir, evKey);
		HashMap<String, Long> dataSizesMerged = new HashMap<String, Long>();
		// Entries from dataSizesAlready are put last, so they override entries for the same path
		// from the folder listing.
		dataSizesMerged.putAll(dataSizesCompress);
		dataSizesMerged.putAll(dataSizesAlready);

		try {
			// A database error here is printed and the method carries on.
			updateEvent(evKey, dataSizesMerged, true);
		} catch (SQLException e) {
			System.out.println("db error on updateEvent for key " + evKey + " --- " + rootDir);
		}

		// doFuvFixed starts true and makeCommands leaves it, so the FUV header flag is set on each
		// pass that gets here.
		if (cs.doFuvFixed) {
			String update = "update voevents set iris_fuv12_headerfixed = true where \"eventKey\" = " + evKey;
			hcr.executeUpdate(update);
		}

		// True when every archive was reused, telling main to loop again.
		return tarCommands.isEmpty();
	}

	/**
	 * Compresses one final level2 IRIS event the same way as the NRT method, writing into
	 * level2_compressed and recording the links as data-linked. It also removes a stale _sdo.xml
	 * and rethrows database errors from updateEvent.
	 */
	public boolean compressAndLink_IRIS(int evKey) throws SQLException, IOException, InterruptedException, FitsException {

		hcr.executeUpdate("update voevents set iris_compressionstarted = true where \"eventKey\" = " + evKey);

		String q = "select \"parentUrl\", iris_prep_version,  iris_fuv12_headerfixed from voevents where \"eventKey\" = " + evKey;
		note(q);
		ResultSet rs = hcr.executeQuery(q);

		rs.next();
		String pUrl = rs.getString(1);
		rs.close();

		String rootDir = pUrlToDir(pUrl);

		String hostStr = "unknown DNS error";
		try {
			hostStr = InetAddress.getLocalHost().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		File[] voe = (new File(rootDir + "www")).listFiles(new VOEIrisFilter());
		File sdoXml = null;
		long latestVoeTimestamp = 0;
		long latestSdoVoeTimestamp = 0;
		for (File f : voe) {
			long timestamp = f.lastModified();
			latestVoeTimestamp = Math.max(latestVoeTimestamp, timestamp);
			// The newest _sdo.xml is tracked separately; when it is older than the newest VOE xml
			// in www it is deleted.
			if (f.getName().endsWith("_sdo.xml")) {
				sdoXml = f;
				latestSdoVoeTimestamp = Math.max(latestSdoVoeTimestamp, timestamp);
			}
		}

		if (sdoXml != null && latestSdoVoeTimestamp < latestVoeTimestamp) {
			Date d = new Date();
			d.setTime(latestSdoVoeTimestamp);
			Date d2 = new Date();
			d2.setTime(latestVoeTimestamp);
			System.out.println("heads up erasing " + sdoXml.getAbsolutePath() + " because its date of " + d
					+ " is before latest VOE date of " + d2);
			sdoXml.delete();
		}

		// level2 is replaced by level2_compressed to get the archive folder.
		String destDir = compDestDirIRISFinal(rootDir);
		File dd = new File(destDir);

		if (!dd.exists())
			dd.mkdirs();
		String logDir = destDir.replace("level2_compressed", "compressionLogs");
		File ld = new File(logDir);
		if (!ld.exists())
			ld.mkdirs();
		this.logwrite = new BufferedWriter(new FileWriter(logDir + File.separator + "compress.log", true));

		CompressionStruct cs = makeCommands(rootDir, destDir);

		note("on iris dir: " + rootDir + " from host " + hostStr + " at time " + new Date());

		Map<String, Long> dataSizesAlready = checkExistingDir(cs.destFilePaths, rootDir, cs.firstRaster, cs.lastRaster);
		if (dataSizesAlready == null)
			dataSizesAlready = new HashMap<String, Long>();
		Map<String, Long> dataSizesCompress = new HashMap<String, Long>();
		note("transferred " + dataSizesAlready.size() + " links from existing compressed data, it's all here/newer than the l2 log");
		List<String> tarCommands = cs.fullCommands;

		List<String> cmdsSkip = new ArrayList<String>();
		for (String tc : tarCommands) {
			for (String k : dataSizesAlready.keySet()) {
				if (tc.contains(k)) {
					note("removing a cmd due to dataSizesAlready having it for " + k);
					cmdsSkip.add(tc);
				}
			}
		}
		tarCommands.removeAll(cmdsSkip);

		note("cmds:");
		for (String c : tarCommands)
			note(c);

		dataSizesCompress = execAndTimeIris(tarCommands, rootDir, destDir, evKey);
		HashMap<String, Long> dataSizesMerged = new HashMap<String, Long>();
		dataSizesMerged.putAll(dataSizesCompress);
		dataSizesMerged.putAll(dataSizesAlready);

		try {
			updateEvent(evKey, dataSizesMerged, false);
		} catch (SQLException e) {
			System.err.println("db error on updateEvent for key " + evKey + " --- " + rootDir);
			// Unlike the NRT path, a database error here is rethrown, so main's outer catch ends
			// the run.
			throw new SQLException(e);
		}

		if (cs.doFuvFixed) {
			String update = "update voevents set iris_fuv12_headerfixed = true where \"eventKey\" = " + evKey;
			hcr.executeUpdate(update);
		}

		// One specific folder always counts as done.
		if (rootDir.contains("3640511704"))
			return true;
		if (tarCommands.isEmpty())
			return true;
		// not done if any command besides the deconvolved ones was run
		for (String t : tarCommands) {
			if (t.contains("deconvolved")) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * collects the sizes of already compressed files that are new enough to be reused
	 * 
	 * @param destFilePaths
	 * @param rootDir
	 * @param firstRaster
	 * @param lastRaster
	 * @return the reusable files and their sizes, or null if the pipeline log can't be read
	 */
	private Map<String, Long> checkExistingDir(List<String> destFilePaths, String rootDir, String firstRaster, String lastRaster) {
		try {
			Map<String, Long> sizes = new HashMap<String, Long>();
			PipelineObs po = new PipelineObs(new File(rootDir));
			// Without a pipeline log time nothing is reused.
			if (po.l2LogTimestamp == null) {
				note("error in gettign PipelineObs, defaulting to old method");
				return null;// defaults to old method of doing all
			}
			long logStamp = po.l2LogTimestamp.getTime();
			long firstRasterTime = 0;
			long lastRasterTime = 0;
			// Raster times come from the first and last raster fits by sorted name; a null raster
			// leaves 0, so that part of the raster check always passes.
			if (firstRaster != null)
				firstRasterTime = (new File(firstRaster)).lastModified();
			if (lastRaster != null)
				lastRasterTime = (new File(lastRaster)).lastModified();
			File[] l2SJI = new File(rootDir).listFiles(new SJIL2Filter());
			for (String path : destFilePaths) {
				File targz = new File(path);
				// A missing archive is left out of the map, so its command still runs.
				if (!targz.exists()) {
					note("nothing there for " + path + ", defaulting to old method");
					continue;
				} else {
					if (targz.getName().contains("SJI")) {
						boolean forceSJIRecomp = false;
						for (File l : l2SJI) {
							// An SJI archive pairs with the level2 fits of the same name without
							// .gz, such as X_SJI_1400.fits.gz with X_SJI_1400.fits; an archive
							// older than that fits is rebuilt.
							if (targz.getName().replace(".gz", "").equals(l.getName())) {
								System.out.println("comparing timestamps of " + targz.getAbsolutePath() + " and " + l.getAbsolutePath());
								if (targz.lastModified() < l.lastModified()) {
									note(path + " is older than l2 fits, defaulting to old method");
									forceSJIRecomp = true;
								}
							}
						}
						if (forceSJIRecomp)
							continue;
					}

					// A raster tarball is rebuilt when it is older than either the first or the
					// last raster fits.
					if (targz.getName().contains("raster") && (targz.lastModified() < firstRasterTime || targz.lastModified() < lastRasterTime)) {
						note(path + " is older than its fits file (raster only check for FUV wavelength header fix) so recompressing");
						continue; // redo this operation
					}

					note("data for " + path + " is new enough to not recompress");
					sizes.put(path, targz.length());
				}
			}
			return sizes;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * catches up the db from the files already in the compressed folder
	 * 
	 * @param evKey
	 * @param compDataPath
	 * @throws SQLException
	 */
	private void forceUpdateEvent(int evKey, String compDataPath) throws SQLException {
		// Every file in the folder is passed with its full path; updateEvent skips the names it
		// does not link.
		Map<String, Long> dataSizes = new HashMap<String, Long>();
		File dest = new File(compDataPath);
		File[] goals = dest.listFiles();
		for (File g : goals) {
			note(g.getAbsolutePath() + " - " + g.length());
			dataSizes.put(g.getAbsolutePath(), g.length());
		}
		updateEvent(evKey, dataSizes, false);
	}

	/**
	 * Replaces the event's URL and size params with one pair per linked archive, then marks the
	 * event NRT-compressed or data-linked and clears iris_processed and the sync flags; it also
	 * closes the current log. A missing event row returns before any change.
	 */
	private void updateEvent(int evKey, Map<String, Long> dataSizes, boolean irisNRT) throws SQLException {
		ResultSet rrs = hcr.executeQuery("select * from voevents where \"eventKey\" = " + evKey);
		boolean abort = false;
		if (!rrs.next()) {
			abort = true;
		}
		rrs.close();

		if (abort) {
			return;
		}

		// Old link and size params are deleted first, so a rerun does not add duplicate rows.
		PreparedStatement pClear = conn.prepareStatement("delete from params where \"eventKey\" = ? and \"paramName\" = ?");
		pClear.setString(2, DATALINK);
		pClear.setInt(1, evKey);
		pClear.execute();
		pClear.setString(2, DATASIZE);
		pClear.execute();
		PreparedStatement pAdd = conn.prepareStatement(
				"INSERT INTO params (\"eventKey\", \"groupId\", \"paramName\", \"paramValue\") VALUES (?, ?, ?, ?);");
		pAdd.setInt(1, evKey);

		// Product tarballs, logs and index pages are skipped here; their URLs live in columns of
		// the event row instead.
		for (String absPath : dataSizes.keySet()) {
			if (absPath.endsWith(".log"))
				continue;
			if (absPath.endsWith("index.html"))
				continue;
			if (absPath.endsWith("SOTFG.tar.gz"))
				continue;
			if (absPath.endsWith("SOTSP.tar.gz"))
				continue;
			if (absPath.endsWith("movies.tar"))
				continue;
			if (absPath.endsWith("SDO.tar.gz"))
				continue;
			String groupName = null;
			/* get group name and id */
			if (absPath.endsWith("raster.tar.gz")) {
				groupName = "Raster";
			} else if (absPath.contains("SJI_")) {
				int iS = absPath.indexOf("SJI_");
				// The four characters after SJI_ give the group: ..._SJI_1400_t000.fits.gz gives
				// 1400, or 1400_deconvolved when the path mentions deconvolved.
				groupName = absPath.substring(iS + 4, iS + 8);
				if (absPath.contains("deconvolved")) {
					groupName = groupName + "_deconvolved";
				}
			} else if (absPath.contains("AllWindows")) {
				groupName = "AllWindows";
			} else if (absPath.contains("AllSDOMaps") || absPath.contains("AllSDO")) {
				groupName = "AllSDOMaps";
			} else {
				// Otherwise the mosaic window names are tried in order and the last match wins.
				for (int i = 0; i < MosaicEventMaker.GROUP_IMG_NAMES.length; i++) {
					String flag = MosaicEventMaker.GROUP_IMG_NAMES[i];
					if (absPath.contains(flag)) {
						groupName = MosaicEventMaker.GROUPNAMES[i];
					}
				}

			}

			// Files with no group are skipped; the message is suppressed on NRT runs.
			if (groupName == null) {
				if (!irisNRT)
					System.err.println("group name barf for " + absPath);
				continue;
			}
			int groupId;
			// The group must already exist for this event; when the lookup fails the file is
			// skipped, silently on NRT runs.
			try {
				String q = "select * from groups where \"eventKey\" = " + evKey + " and \"groupName\" = '" + groupName
						+ "'";
				note(q);
				ResultSet rs = hcr.executeQuery(q);
				rs.next();
				groupId = rs.getInt("groupId");
				rs.close();
				pAdd.setInt(2, groupId);
			} catch (Exception e) {
				if (!irisNRT) {
					System.err.println("choke on get groupid for " + absPath);
				}
				continue;
			}

			String url = absPath.replace("/irisa/data/", "http://www.telrevia.com/solarsoft/irisa/data/");
			// Size in whole MB by long division: 3,500,000 bytes gives 3.
			String sizeMbStr = "" + dataSizes.get(absPath) / (1024 * 1024);
			pAdd.setString(3, DATALINK);
			pAdd.setString(4, url);
			pAdd.executeUpdate();
			pAdd.setString(3, DATASIZE);
			pAdd.setString(4, sizeMbStr);
			pAdd.executeUpdate();
		}
		pAdd.close();

		if (irisNRT) {
			hcr.executeUpdate("update voevents set aws_sync_started = false, aws_sync_done = false, iris_nrt_compressed = true, iris_processed = false where \"eventKey\" = "
					+ evKey);
		} else {
			hcr.executeUpdate("update voevents set aws_sync_started = false, aws_sync_done = false, iris_datalinked = true, iris_processed = false where \"eventKey\" = "
					+ evKey);
		}

		try {
			this.logwrite.close();
		} catch (Exception e) {

		}

	}

	/**
	 * Builds shell commands, run from rootDir with relative file names, that gzip each fits
	 * matching a mosaic window name, tar all those window files into AllWindows.tar.gz, and tar
	 * every other fits into AllSDOMaps.tar.gz.
	 */
	private List<String> makeCommandsMosaic(String rootDir, String destDir) {
		System.out.println("looking in root dir: " + rootDir);
		File base = new File(rootDir);
		String[] names = base.list();
		List<String> cmds = new ArrayList<String>();
		List<String> allSG = new ArrayList<String>();
		TreeSet<String> allSDO = new TreeSet<String>();
		for (String fname : names) {
			if (fname.endsWith("fits")) {
				boolean foundWindowGroup = false;
				for (String shortName : MosaicEventMaker.GROUP_IMG_NAMES) {
					// A file matching several window names gets one gzip command and one tar entry
					// per match.
					if (fname.contains(shortName)) {
						// gzip each window image on its own
						String destLocal = fname + ".gz";

						String gzipC = "gzip -c " + fname + " > " + destDir + destLocal;

						cmds.add(gzipC);
						allSG.add(fname);
						foundWindowGroup = true;
					}

				}

				// The SDO names are held in a TreeSet, so they are sorted and each appears once.
				if (!foundWindowGroup) {
					allSDO.add(fname);
				}
			}
		}

		String destSG = destDir + "AllWindows.tar.gz";
		String sgCmd = "tar -czf " + destSG;
		for (String sgn : allSG) {
			sgCmd += (" " + sgn);
		}
		cmds.add(sgCmd);

		String destSDO = destDir + "AllSDOMaps.tar.gz";
		String sdoCmd = "tar -czf " + destSDO;
		for (String sdon : allSDO) {
			sdoCmd += (" " + sdon);
		}
		cmds.add(sdoCmd);

		return cmds;
	}

	/**
	 * Result of makeCommands: the shell commands, the archive path each one writes (SJI files in
	 * listing order, the raster tar last), and the first and last raster fits paths used by
	 * checkExistingDir.
	 */
	private class CompressionStruct {
		public List<String> fullCommands;
		public List<String> destFilePaths;
		/**
		 * Starts true and makeCommands does not change it.
		 */
		public boolean doFuvFixed = true;
		public String firstRaster;
		public String lastRaster;

	}

	/**
	 * Lists rootDir: each SJI fits gets its own gzip into destDir, all raster fits are tarred
	 * together, and any other fits is only logged. The raster tar name is the first raster name up
	 * to and including raster plus .tar.gz, so A_raster_t000_r00000.fits gives A_raster.tar.gz,
	 * which updateEvent recognises by its raster.tar.gz ending.
	 */
	private CompressionStruct makeCommands(String rootDir, String destDir) throws IOException, FitsException {
		System.out.println("looking in root dir: " + rootDir);
		File base = new File(rootDir);
		// list returns null if rootDir is not a folder, and the loop then throws.
		String[] names = base.list();
		TreeSet<String> rasterNames = new TreeSet<String>();
		CompressionStruct retval = new CompressionStruct();
		retval.destFilePaths = new ArrayList<String>();

		List<String> cmds = new ArrayList<String>();
		for (String fname : names) {
			if (fname.endsWith("fits")) {
				if (fname.contains("raster")) {
					rasterNames.add(fname);
				} else if (fname.contains("SJI")) {
					String destLocal = fname + ".gz";

					String gzipC = "gzip -c " + fname + " > " + destDir + destLocal;
					cmds.add(gzipC);
					retval.destFilePaths.add(destDir + destLocal);
				} else {
					note("unrecognized FITS file: " + rootDir + File.separator + fname);
				}

			}
		}
		// for rasters, tar them together
		if (!rasterNames.isEmpty()) {
			// TreeSet order makes first and last the alphabetically lowest and highest raster
			// names.
			String tempRas = rasterNames.first();
			int endI = tempRas.indexOf("raster") + 6;
			String destRasterZip = destDir + tempRas.substring(0, endI) + ".tar.gz";
			String fRaster = rootDir + File.separator + rasterNames.first();
			retval.firstRaster = fRaster;
			retval.lastRaster = rootDir + File.separator + rasterNames.last();

			String rasCmd = "tar -czf " + destRasterZip;
			retval.destFilePaths.add(destRasterZip);
			for (String raster : rasterNames) {
				rasCmd += (" " + raster);
			}
			cmds.add(rasCmd);
		}

		retval.fullCommands = cmds;
		return retval;
	}

	/**
	 * Runs each command with fromDir as its working folder, printing any stderr lines and logging
	 * the seconds each command took and the total.
	 */
	private void runCompressCommands(List<String> commands, String fromDir, String destDir)
			throws IOException, InterruptedException {
		File dest = new File(destDir);
		if (!dest.exists())
			dest.mkdirs();
		File cmdBase = new File(fromDir);
		double tot = 0;
		for (String cmd : commands) {
			long ts = System.currentTimeMillis();
			note("running " + cmd);
			if (cmd.startsWith("gzip")) {
				// the gzip commands use output redirection, so run them through a shell
				String[] cmds = new String[3];
				cmds[0] = "/bin/tcsh";
				cmds[1] = "-c";
				cmds[2] = cmd;
				OutputErrorSet errCheck = HCRConsts
						.runCmdGetOutputAndError(cmds, cmdBase);
				if (errCheck.errList.size() > 0) {
					System.err.println("error on destdir " + destDir);
					for (String err : errCheck.errList)
						System.err.println(err);
				}
			} else {
				// Other commands go to the helper as one string and carry no redirection.
				OutputErrorSet errCheck = HCRConsts
						.runCmdGetOutputAndError(cmd, cmdBase);
				if (errCheck.errList.size() > 0) {
					System.err.println("error on destdir " + destDir);
					for (String err : errCheck.errList)
						System.err.println(err);
				}
			}

			long te = System.currentTimeMillis();
			double seconds = (te - ts) / 1000.0;
			note("took " + seconds);
			tot += seconds;
		}
		note("took " + tot + " seconds total to compress");
		long te = System.currentTimeMillis();
	}

	/**
	 * Marks the event started again, runs the commands and returns the size of every file now in
	 * destDir, including archives that were reused or left from earlier runs.
	 */
	private Map<String, Long> execAndTimeIris(List<String> commands, String fromDir, String destDir, int evKey)
			throws IOException, InterruptedException, SQLException {
		hcr.executeUpdate("update voevents set iris_compressionstarted = true where \"eventKey\" = " + evKey);
		runCompressCommands(commands, fromDir, destDir);
		HashMap<String, Long> retval = new HashMap<String, Long>();
		File[] goals = (new File(destDir)).listFiles();
		for (File g : goals) {
			note(g.getAbsolutePath() + " - " + g.length());
			retval.put(g.getAbsolutePath(), g.length());
		}
		return retval;
	}

	/**
	 * Prints to stdout and appends to the current log; a null or closed writer only loses the file
	 * copy. The writer is buffered, so text reaches the file when it is closed.
	 */
	private void note(String string) {
		System.out.println(string);
		try {
			this.logwrite.write(string + "\n");
		} catch (Exception e) {

		}
	}

	/**
	 * Closing twice or with no log open is harmless here; errors are ignored.
	 */
	private void closeLog() {
		try {
			if (this.logwrite != null)
				this.logwrite.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Each whitespace-separated token in the file resets the started flag of SP cube events whose
	 * parentUrl contains it; a failure on one token is printed and the rest continue.
	 */
	public void resetPhilSPListFromFile(String filename) throws SQLException, IOException {
		BufferedReader read = new BufferedReader(new FileReader(filename));
		PreparedStatement reset = conn.prepareStatement(
				"update voevents set philsp_compstarted = false where  philsp_compstarted = true and \"parentUrl\" ilike ?");
		while (true) {
			String line = read.readLine();
			if (line == null)
				break;
			String[] parts = GenUtil.whitespaceSplit(line.trim());
			for (String p : parts) {
				try {
					reset.setString(1, "%" + p + "%");
					System.out.println(reset.toString());
					reset.executeUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		read.close();
	}

	/**
	 * Example: a URL with path /irisa/data/level2/A/www/index gives /irisa/data/level2/A/. A URL
	 * without /irisa makes substring(-1) throw, and one without www after it makes substring(0,
	 * -1) throw.
	 */
	private static String pUrlToDir(String pUrl) {
		int startI = pUrl.indexOf("/irisa");
		String temp = pUrl.substring(startI);
		int endI = temp.indexOf("www");
		return temp.substring(0, endI);
	}

	private static String compDestDirIRISNRT(String l2Dir) {
		// Swaps the NRT tree for its compressed counterpart.
		return l2Dir.replace("level2_nrt", "level2_nrt_compressed");
	}

	private static String compDestDirIRISFinal(String l2Dir) {
		// Replaces every occurrence of level2 with level2_compressed.
		return l2Dir.replace("level2", "level2_compressed");
	}

	/**
	 * Reads the last Start time and End time lines of a SOT log, converts them to the gap-check
	 * format, and asks a named IDL bridge to restore a saved routine and run gap_check on the two
	 * times; the IDL short result is returned as a boolean. A log missing either line throws
	 * IOException.
	 */
	public boolean determineGregGap(File sotlog) throws IOException, ParseException {
		BufferedReader read = new BufferedReader(new FileReader(sotlog));
		String startStr = null;
		String endStr = null;
		while (true) {
			String line = read.readLine();
			if (line == null)
				break;
			if (line.contains("Start time"))
				startStr = extractTime(line);
			else if (line.contains("End time"))
				endStr = extractTime(line);
		}
		read.close();
		if (startStr != null && endStr != null) {
			// format for the IDL gap_check call
			String startIdl = HCRConsts.gregSotGapCallFormat
					.format(HCRConsts.martinSotlogSotimeFormat.parse(startStr));
			String endIdl = HCRConsts.gregSotGapCallFormat
					.format(HCRConsts.martinSotlogSotimeFormat.parse(endStr));
			String savFile = "/sanhome/opsuser/gap_check.sav";
			String idlName = "idlName";
			JIDLObject bridge = IDL_API.getNamedBridge("timelinepointer");
			bridge.setIDLVariable(idlName, new JIDLString(savFile));
			bridge.executeString("RESTORE, idlName");
			// The two times are spliced into the IDL source as quoted strings.
			bridge.executeString("b_arr=['" + startIdl + "','" + endIdl + "']");
			bridge.executeString("t_arr=anytim(b_arr)");
			bridge.executeString("ans = gap_check(t_arr)");
			Object o = bridge.getIDLVariable("ans");
			JIDLShort s = (JIDLShort) o;
			return s.booleanValue();
		} else
			throw new IOException("can't get times from logfile " + sotlog.getAbsolutePath());
	}

	/**
	 * Splits on space-colon-space exactly; a line with no such separator or with more than one
	 * gives null. Start time : 12:00 gives 12:00, since the inner colon has no spaces around it.
	 */
	private String extractTime(String line) {
		String[] parts = line.split(" : ");
		if (parts.length != 2)
			return null;
		return parts[1].trim();
	}

	/**
	 * For each event with a positive SOT tarball size and no gap value, runs the gap check on each
	 * .log in its hinode folder and writes the answer; with several logs the last write stays.
	 * Updates go through a second connection while hcr holds the event rows, and a failing gap
	 * check stops the whole method.
	 */
	public void bulkFindGap() throws SQLException, IOException, ParseException {
		PreparedStatement ps = HCRConsts.connectHCR()
				.prepareStatement("update voevents set sot_corr_gap = ? where \"eventKey\" = ? ");
		ResultSet rs = hcr
				.executeQuery("select * from voevents where martinsot_compsize_mb is not null and martinsot_compsize_mb > 0 and sot_corr_gap is null");
		while (rs.next()) {
			String pUrl = rs.getString("parentUrl");
			File dir = new File(VOEventCrawler.pUrlToBasePathIRIS(pUrl) + "/hinode/");
			File[] contents = dir.listFiles();
			for (File f : contents) {
				if (f.getName().endsWith(".log")) {
					boolean gap = determineGregGap(f);
					ps.setInt(2, rs.getInt("eventKey"));
					ps.setBoolean(1, gap);
					System.out.println("for " + pUrl + " would run\n" + ps.toString());
					ps.executeUpdate();
				}
			}
		}
	}

	/**
	 * Prints, without running them, reset statements and rm commands for the SOT tarballs of
	 * data-linked events whose parentUrl contains any of the listed folder names.
	 */
	public void forceRedoSome() throws SQLException {
		String[] folderShorts = { "20141101_133122_3820259192", "20141101_115428_3820259192",
				"20130917_080943_4003007165", "20131026_112938_3823259409", "20140418_123338_3820259153",
				"20141116_224339_3820259353", "20131025_183428_3860511642", "20140417_231823_3864255603",
				"20140504_070936_3800258458" };

		String q = "select * from voevents where iris_datalinked = true";
		ResultSet rs = hcr.executeQuery(q);
		List<String> dbUpdates = new ArrayList<String>();
		while (rs.next()) {
			String pUrl = rs.getString("parentUrl");
			for (String f : folderShorts) {
				if (pUrl.contains(f)) {
					dbUpdates.add(
							"update voevents set martinsot_compstarted = false,  martinsot_compsize_mb = NULL where \"eventKey\" = "
									+ rs.getInt("eventKey") + ";");
					String compUrl = rs.getString("martinsot_compurl");
					if (compUrl != null) {
						System.out.println("rm -f " + compUrl.replace("http://www.telrevia.com/solarsoft", ""));
					}
				}
			}
		}
		rs.close();
		for (String d : dbUpdates) {
			System.out.println(d);
		}
	}

	/**
	 * Up to 100 random unstarted SOTSP utility events (all of them in diagnostic mode), key to the
	 * part of parentUrl after level1d with SP3D/ removed; events marked absent drop out because
	 * that marking sets their started flag.
	 */
	public TreeMap<Integer, String> getEventsNeedingPhilCompress() throws SQLException {
		TreeMap<Integer, String> result = new TreeMap<Integer, String>();
		String q = "select * from voevents where instrument = 'SOTSP' and role = 'utility' and philsp_compstarted = false order by random() limit 100";
		if (diagnosticOnly)
			q = q.substring(0, q.indexOf("limit"));
		System.out.println(q);
		ResultSet rs = hcr.executeQuery(q);
		while (rs.next()) {
			int key = rs.getInt("eventKey");
			String pUrl = rs.getString("parentUrl");
			// keep the part after "level1d", without "SP3D/"
			try {
				// Example: a URL ending in level1d/SP3D/X/Y/ gives /X/Y/; a URL without level1d
				// makes substring throw, and it is printed and skipped.
				String pathPart = pUrl.substring(pUrl.indexOf("level1d"));
				pathPart = pathPart.replace("level1d", "").replace("SP3D/", "");
				result.put(key, pathPart);
			} catch (Exception e) {
				System.err.println("Error parsing parent url " + pUrl);
			}
		}

		rs.close();
		return result;
	}

	/**
	 * Looks for the cube under the 3D tree, then the 2D tree; with neither, or no fits files, it
	 * records size -1. Otherwise it tars the fits folder unless a newer tarball exists, stores
	 * size, URL and newest input time, then records the movie, javascript page and image URLs
	 * found beside the cube.
	 */
	public boolean compressAndLinkPhilSP(int eventKey, String pathPart) throws SQLException, IOException, InterruptedException {

		boolean markNeg1 = false;
		System.out.println("trying pathPart " + pathPart);
		String pathToUse = "/archive1/hinode/sot/spcubes/3D/" + pathPart;
		String[] pieces = pathPart.split("/");
		// The cube tag is the last path segment; split drops a trailing empty piece, so X/Y/ gives
		// Y.
		String tagForCube = pieces[pieces.length - 1];
		File check = new File(pathToUse);
		if (!check.exists() || !check.isDirectory()) {
			System.out.println("nothing in " + pathToUse);
			pathToUse = "/archive1/hinode/sot/spcubes/2D/" + pathPart;
			check = new File(pathToUse);
			if (!check.exists() || !check.isDirectory()) {
				markNeg1 = true;
				System.out.println("nothing in " + pathToUse);
			}
		}
		if (!markNeg1) {
			File testf = new File(pathToUse + "/fits/");
			File[] tfs = testf.listFiles(new FitsFilter());
			if (tfs == null || tfs.length == 0) {
				markNeg1 = true;
			}

		}

		if (markNeg1) {
			String update = "update voevents set philsp_compurl = NULL, philsp_compsize_mb = -1, philsp_compstarted = true where \"eventKey\"  = "
					+ eventKey;
			System.out.println("liverun: " + update);
			hcr.executeUpdate(update);
			return true;
		}

		File fitsFolder = new File(pathToUse + "/fits/");
		File[] fitsFiles = fitsFolder.listFiles(new FitsFilter());
		// the newest of the fits folder and its fits files decides if a recompress is needed
		List<File> timestampsToCheck = new ArrayList<File>();
		timestampsToCheck.add(fitsFolder);
		for (File ff : fitsFiles) {
			timestampsToCheck.add(ff);
		}

		boolean skipCompress = false;
		if (fitsFiles != null && fitsFiles.length > 0) {
			long filetimestamp = 0;
			for (File ff : timestampsToCheck) {
				filetimestamp = Math.max(filetimestamp, ff.lastModified());
			}

			// Example: .../spcubes/3D/X/Y/ becomes .../spcubes_compressed/3D/X/Y/spcubes_Y.tar.gz.
			String destPath = pathToUse.replace("/archive1/hinode/sot/spcubes/",
					"/archive1/hinode/sot/spcubes_compressed/") + "spcubes_" + tagForCube + ".tar.gz";

			File destFile = new File(destPath);
			if (destFile.exists()) {
				long compTimestamp = destFile.lastModified();
				// Reuse only when the tarball is strictly newer than the fits folder and every
				// fits file in it.
				if (compTimestamp > filetimestamp) {
					skipCompress = true;
				}
			}

			if (!skipCompress) {
				File folderMake = new File(destPath.substring(0, destPath.lastIndexOf(File.separator)));
				folderMake.mkdirs();
				String command = "tar -czf " + destPath;
				for (File ff : fitsFiles) {
					command += (" " + ff.getName());
				}
				System.out.println("liverun command: " + command);
				hcr.executeUpdate(
						"update voevents set philsp_compstarted = true, philsp_compsize_mb = null where \"eventKey\" = "
								+ eventKey);

				OutputErrorSet errCheck = HCRConsts.runCmdGetOutputAndError(command, fitsFolder);
				if (errCheck.errList.size() > 0) {
					System.err.println("error on destdir " + destPath);
					for (String err : errCheck.errList)
						System.err.println(err);
				}
			}
			destFile = new File(destPath);
			int sizeMb = (int) (destFile.length() / (1024 * 1024));

			// The logdate column stores the newest input time, not a date read from any log.
			Date philspLogdate = new Date();
			philspLogdate.setTime(filetimestamp);

			String update = "update voevents set philsp_compsize_mb = " + sizeMb + ", philsp_compurl = '"
					+ destPath.replace("/archive1/hinode/sot/spcubes_compressed/",
							"http://sot.telrevia.com/data/sot/spcubes_compressed/")
					+ "', philsp_logdate = '" + HCRConsts.timeFormatDB.format(philspLogdate)
					+ "', philsp_compstarted = true where \"eventKey\" = " + eventKey;
			System.out.println(update);
			hcr.executeUpdate(update);
		}

		// NOW, also check the movies etc:
		String imageUrl = null;
		String jsUrl = null;
		String mp4Url = null;
		// In the movie folder the last mp4 and last j.html listed win and the largest gif becomes
		// the image; without it, the last gif in the image folder is used. Anything not found is
		// written as null.
		File movieFolder = new File(pathToUse + "movie");
		if (movieFolder.exists()) {
			File[] contents = movieFolder.listFiles();
			long largestGifSize = 0;
			for (File c : contents) {
				String path = c.getAbsolutePath();
				String url = path.replace("/archive1/hinode/sot/spcubes/", "http://sot.telrevia.com/data/sot/spcubes/");
				if (path.endsWith(".mp4"))
					mp4Url = url;
				if (path.endsWith("j.html"))
					jsUrl = url;
				if (path.endsWith(".gif")) {
					if (c.length() > largestGifSize) {
						largestGifSize = c.length();
						imageUrl = url;
					}
				}
			}

		} else {
			File imageFolder = new File(pathToUse + "image");
			if (imageFolder.exists()) {
				File[] contents = imageFolder.listFiles();
				for (File c : contents) {
					String path = c.getAbsolutePath();
					System.out.println("potential image: " + path);
					String url = path.replace("/archive1/hinode/sot/spcubes/", "http://sot.telrevia.com/data/sot/spcubes/");
					if (path.endsWith(".gif")) {
						imageUrl = url;
					}
				}
			}
		}
		PreparedStatement linkUpdate = conn.prepareStatement(
				"update voevents set philsp_movieurl_js = ?, philsp_movieurl_mp4 = ?, philsp_imageurl = ? where \"eventKey\" = "
						+ eventKey);
		if (imageUrl != null)
			linkUpdate.setString(3, imageUrl);
		else
			linkUpdate.setNull(3, Types.VARCHAR);
		if (jsUrl != null)
			linkUpdate.setString(1, jsUrl);
		else
			linkUpdate.setNull(1, Types.VARCHAR);
		if (mp4Url != null)
			linkUpdate.setString(2, mp4Url);
		else
			linkUpdate.setNull(2, Types.VARCHAR);
		System.out.println("liverun: " + linkUpdate.toString());
		linkUpdate.executeUpdate();
		linkUpdate.close();

		if (skipCompress)
			return true;
		else {
			// After a fresh tar, 95% of calls still return true so main loops again.
			if (rand.nextDouble() < .95) {
				return true;
			} else
				return false;
		}
	}

	/**
	 * Reads a list of file names, takes the observation name from each sot_l2_ line as its first
	 * three underscore fields after the prefix (sot_l2_A_B_C_rest gives A_B_C, and lines with
	 * fewer fields are skipped), and loads every distinct IRIS observation name from the database
	 * for comparison.
	 */
	public static void scanHinodeListForMissingObs() throws IOException, SQLException {
		String file = "/Users/opsuser/workspace/IRIS_RPTSVNDoc/DuFolder/AllHinodeFits.txt";
		TreeSet<String> allHinodeObsshorts = new TreeSet<String>();
		BufferedReader read = new BufferedReader(new FileReader(file));
		while (true) {
			String line = read.readLine();
			if (line == null)
				break;
			if (line.startsWith("sot_l2_")) {
				String part = line.replace("sot_l2_", "");
				String[] parts = part.split("_");
				if (parts.length < 3)
					continue;
				String obsshort = parts[0] + "_" + parts[1] + "_" + parts[2];
				allHinodeObsshorts.add(obsshort);
			}
		}
		read.close();

		Statement temp = HCRConsts.connectHCR().createStatement();
		ResultSet rs = temp.executeQuery("select distinct iris_obsshort from voevents");
		TreeSet<String> allIrisObsshorts = new TreeSet<String>();
		while (rs.next()) {
			String obsshort = rs.getString(1);
			if (obsshort != null)
				allIrisObsshorts.add(obsshort);
		}
		rs.close();
		for (String s : allHinodeObsshorts) {
			if (allIrisObsshorts.contains(s)) {
			}
		}
	}

	/**
	 * Positional count rather than an insertion-aware distance: the length difference plus
	 * mismatches at the same index over the shorter length. Example: abcd against abxdef gives 2
	 * plus 1 mismatch at index 2, so 3.
	 */
	public static int editDist(String s1, String s2) {

		int valDiff = 0;
		valDiff = Math.abs(s1.length() - s2.length());
		int numCheck = Math.min(s1.length(), s2.length());
		for (int i = 0; i < numCheck; i++) {
			if (s1.charAt(i) != s2.charAt(i))
				valDiff++;
		}

		return valDiff;

	}

	public static void scanForMissingSpcubeEvents() {
		String baseFolder = "/triton/hinode/sot/spcubes/";
		String baseFolderCompressed = "/triton/hinode/sot/spcubes_compressed/";
		TreeSet<String> relToComp = new TreeSet<String>();
		TreeSet<String> relToFolders = new TreeSet<String>();
	}

}
