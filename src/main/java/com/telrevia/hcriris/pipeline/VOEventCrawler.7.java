package com.telrevia.hcriris.pipeline;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * Builds redo scripts for the coverage, raster movie and mp4 products of the pipeline. It prints
 * the shell steps to run them by hand, and appends some steps to unifedAutoScriptWriter when that
 * writer is set.
 */
public class VOEventCrawler {

	private static String BASEDIR = "/sanhome/data_ops/";
	private static String COVERAGE_SCRIPT_BASE;
	private static String RASTER_MOVIE_SCRIPT_BASE;
	private static String PHIL_RASTER_MOVIE_SCRIPT_BASE;
	private static String MP4_SCRIPT;
	private static String COV_REDO_DIR = "/sanhome/pipeuser/iriscovredos/";
	private static String RASTMOV_REDO_DIR = "/sanhome/pipeuser/irisRastMovRedos/";
	private static String MP4_REDO_DIR = "/sanhome/pipeuser/irismp4redos/";
	public static String CURDIRNAME = "/irisa/data/level122_pipeline/manual_redos/";

	private Connection conn;

	private List<String> eraseWrongObsshortPhilMovies = new ArrayList<String>();

	private BufferedWriter unifedAutoScriptWriter;

	/**
	 * Writes one poke script covering every directory passed in. Directories are reduced to their
	 * obsshort names first.
	 */
	private void makeRasterMoviePhilPokes(TreeSet<String> needPhilRasterPoke,
			boolean nrts) throws IOException {
		// Uppercase tokens such as OBSSHORT stay literal here and are handed to commonRedoMaker
		// inside baseContents.
		String baseContents = "iris_raster_movies3,'OBSSHORT',/online,/update_VOE_entry_only \n";
		baseContents += "end\n";

		// A set, so several directories that end in the same obsshort produce a single entry.
		TreeSet<String> obsshorts = new TreeSet<String>();
		for (String dir : needPhilRasterPoke) {
			String[] parts = dir.split("/");

			// the last path component longer than four characters is the obsshort
			for (int i = parts.length - 1; i >= 0; i--) {
				if (parts[i].length() > 4) {
					obsshorts.add(parts[i]);
					break;
				}
			}
		}
		TreeSet<String> dummyForCRM = new TreeSet<String>();
		dummyForCRM.addAll(needPhilRasterPoke);

		System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
		System.out.println("cp " + RASTMOV_REDO_DIR + "* .");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

		System.out.println("\n./PhilPokeScript  &");

		System.out
				.println("\n\nor, separate job method");

		System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
		System.out.println("cp " + RASTMOV_REDO_DIR + "*pro .");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

		// The unified script only gets the directory change and the copy of the pro files, not the
		// commands that run them.
		if (unifedAutoScriptWriter != null) {
			unifedAutoScriptWriter.write("\n\ncd " + CURDIRNAME
					+ "/coverage/ \n");
			unifedAutoScriptWriter
					.write("cp " + RASTMOV_REDO_DIR + "*pro . \n");
		}

		String scriptPath = BASEDIR + "/irisRastMovRedos/PhilPokeScript";
		BufferedWriter scriptWrite = new BufferedWriter(new FileWriter(
				scriptPath));
		commonRedoMaker(dummyForCRM, obsshorts, scriptWrite, RASTMOV_REDO_DIR,
				baseContents, "pokephilmovie_", null, null, 15);
		Runtime.getRuntime().exec("chmod 755 " + scriptPath);

		System.out.println("\n\n");
	}

	/**
	 * Splits the directories into up to 20 scripts by obsshort, lists any queued erase commands,
	 * and prints how to launch each script in the background.
	 */
	private void makeRasterMovieJustPhilRedos(
			ArrayList<String> needRasterMovJustPhil, boolean nrts)
			throws IOException {
		System.out.println("\nTotal of " + needRasterMovJustPhil.size()
				+ " to do Phil rasters; as data_ops on "
				+ "host1.example/host2.example/host3.example/host4.example/host5.example/host6.example/host7.example:\n");

		if (eraseWrongObsshortPhilMovies.size() > 0) {
			System.out
					.println("\n\nErase erroneous Phil movies/obsshorts:\n");
			for (String s : eraseWrongObsshortPhilMovies) {
				System.out.println(s);
			}
		}

		String baseContents = "set_logenv,'iris_dustbust','1'\n";
		baseContents += "set_logenv,'iris_colorize','iris' ; use Alex Carter iris_lct "
				+ "wave->rgb\n";

		baseContents += "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; "
				+ "\"backwards\" index,data use Alex Carter scaling function\n";

		baseContents += getCompileSpiel();

		baseContents += "iris_raster_movies3,'OBSSHORT',staging_dir='/sanhome/data_ops/iris_raster_movies_build/',/online \n";
		baseContents += "end\n";

		ArrayList<String> obsshorts = new ArrayList<String>();
		for (String dir : needRasterMovJustPhil) {
			String[] parts = dir.split("/");

			// the last path component longer than four characters is the obsshort
			for (int i = parts.length - 1; i >= 0; i--) {
				if (parts[i].length() > 4) {
					obsshorts.add(parts[i]);
					break;
				}
			}
		}
		TreeSet<String> dummyForCRM = new TreeSet<String>();
		dummyForCRM.addAll(needRasterMovJustPhil);
		System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
		System.out.println("cp " + RASTMOV_REDO_DIR + "* .");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

		int maxScripts = 20;
		// One script per 10 entries plus one, capped at 20. An empty list still gives 1 script
		// with numPerScript 0, so that script gets no obsshorts.
		int numScripts = Math.min(maxScripts,
				(needRasterMovJustPhil.size() / 10) + 1);
		BufferedWriter[] scriptwriters = new BufferedWriter[numScripts];
		int numPerScript = (int) (Math.ceil(needRasterMovJustPhil.size() * 1.0 / numScripts));

		for (int i = 0; i < numScripts; i++) {
			System.out.println("\n./PhilRastMovScript" + i + " &");
		}

		for (int i = 0; i < numScripts; i++) {
			scriptwriters[i] = new BufferedWriter(new FileWriter(
					PHIL_RASTER_MOVIE_SCRIPT_BASE + i));
		}

		System.out
				.println("\n\nor, separate job method");

		System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
		System.out.println("cp " + RASTMOV_REDO_DIR + "*pro .");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

		if (unifedAutoScriptWriter != null) {
			unifedAutoScriptWriter.write("\n\ncd " + CURDIRNAME
					+ "/coverage/ \n");
			unifedAutoScriptWriter
					.write("cp " + RASTMOV_REDO_DIR + "*pro . \n");
		}

		for (int i = 0; i < numScripts; i++) {

			TreeSet<String> subsetRasterMovPhil = new TreeSet<String>();

			// The size comes from the input directories, but indexing is bounded by obsshorts,
			// which skips any directory without a component longer than four characters. Trailing
			// scripts can therefore come out short or empty.
			for (int k = i * numPerScript; k < (i + 1) * numPerScript
					&& k < obsshorts.size(); k++) {
				subsetRasterMovPhil.add(obsshorts.get(k));
			}

			// Each script gets the same subset as both the directory set and the obsshort set.
			// This replaces whatever the shared set held from the previous iteration.
			dummyForCRM.clear();
			dummyForCRM.addAll(subsetRasterMovPhil);

			commonRedoMaker(dummyForCRM, subsetRasterMovPhil,
					scriptwriters[i], RASTMOV_REDO_DIR, baseContents,
					"redophilmovie_", null, null, 5);
			Runtime.getRuntime().exec(
					"chmod 755 " + PHIL_RASTER_MOVIE_SCRIPT_BASE + i);
		}

		System.out.println("\n\n");

	}

	/**
	 * Splits the directories into several scripts that rebuild both raster products for each time
	 * range.
	 */
	public void makeDualRasterMovieRedos(ArrayList<String> needRasterMov,
			boolean nrt, boolean justSam) throws IOException {
		String baseContents = "set_logenv,'iris_dustbust','1'\n";
		baseContents += "set_logenv,'iris_colorize','iris' ; use Alex Carter iris_lct "
				+ "wave->rgb\n";

		baseContents += "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; "
				+ "\"backwards\" index,data use Alex Carter scaling function\n";

		baseContents += getCompileSpiel();

		String keepPhilFlag = "";
		// justSam keeps existing irm output and appends a VOE-entry-only update, which needs the
		// obsshort of each directory.
		if (justSam) {
			keepPhilFlag = ",/keep_irm";
		}
		baseContents += "   iris_time2rast2www,'STARTTIME','ENDTIME'"
				+ keepPhilFlag + " \n";
		if (justSam) {
			baseContents += "iris_raster_movies3,'OBSSHORT',/online,/update_VOE_entry_only \n";
		}
		baseContents += "end\n";

		int maxScripts = 10;
		if (needRasterMov.size() > 80) {
			maxScripts = 20;
		}
		// Scripts are capped at 10, or at 20 when there are more than 80 entries, with roughly one
		// script per 10 entries. For 45 entries, min(10, 45/10+1) = 5 scripts, each taking
		// ceil(45/5) = 9. For 250 entries, min(20, 26) = 20 scripts of ceil(250/20) = 13, and the
		// last gets 3.
		int numScripts = Math.min(maxScripts, (needRasterMov.size() / 10) + 1);
		BufferedWriter[] scriptwriters = new BufferedWriter[numScripts];
		int numPerScript = (int) (Math.ceil(needRasterMov.size() * 1.0 / numScripts));

		for (int i = 0; i < numScripts; i++) {
			scriptwriters[i] = new BufferedWriter(new FileWriter(
					RASTER_MOVIE_SCRIPT_BASE + i));
		}

		if (!needRasterMov.isEmpty()) {
			System.out.println("\nTotal of " + needRasterMov.size()
					+ " to do both rasters; as data_ops on  "
					+ "host2.example/host3.example/host4.example/host5.example/host6.example:\n");

			System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
			System.out.println("cp " + RASTMOV_REDO_DIR + "* .");
			System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

			for (int i = 0; i < numScripts; i++) {
				System.out.println("\n./RastMovScript" + i + " &");
			}

			System.out
					.println("\n\nor, separate job method: PRO's only if a big RastMovScript already going\n");

			System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
			System.out.println("cp " + RASTMOV_REDO_DIR + "*pro .");
			System.out.println("source $SSW/gen/setup/setup.ssw /quiet\n\n");

			if (unifedAutoScriptWriter != null) {
				unifedAutoScriptWriter.write("\n\ncd " + CURDIRNAME
						+ "/coverage/ \n");
				unifedAutoScriptWriter.write("cp " + RASTMOV_REDO_DIR
						+ "*pro . \n");
			}

			System.out.println();
			if (needRasterMov.size() > 0) {
				for (int i = 0; i < numScripts; i++) {

					TreeSet<String> subsetRasterMov = new TreeSet<String>();
					TreeSet<String> obsshortsSet = new TreeSet<String>();
					for (int k = i * numPerScript; k < (i + 1) * numPerScript
							&& k < needRasterMov.size(); k++) {
						subsetRasterMov.add(needRasterMov.get(k));
					}

					String proNameBase = "redorastermovies_";

					// Only the justSam template has an OBSSHORT token, so only this branch passes
					// obsshorts. It also uses its own pro name prefix.
					if (justSam) {
						proNameBase = "redorastermoviesam_";
						for (String n : subsetRasterMov) {
							// String.split drops trailing empty strings, so a path ending in a
							// separator still yields its last named component as the obsshort.
							String[] parts = n.split(File.separator);
							String obsshort = parts[parts.length - 1];
							obsshortsSet.add(obsshort);
						}

						commonRedoMaker(subsetRasterMov, obsshortsSet,
								scriptwriters[i], RASTMOV_REDO_DIR,
								baseContents, proNameBase, null, null, 5);
					} else {
						commonRedoMaker(subsetRasterMov, null, scriptwriters[i],
								RASTMOV_REDO_DIR, baseContents, proNameBase,
								null, null, 5);
					}
					Runtime.getRuntime().exec(
							"chmod 755 " + RASTER_MOVIE_SCRIPT_BASE + i);
				}
			}
		} else {
			System.out.println("Coverage looks good");
		}
	}

	/**
	 * Writes one coverage script per slice of needCov. An empty set only prints that coverage
	 * looks good.
	 */
	public void makeCovRedos(TreeSet<String> needCov, boolean nrt,
			boolean tryKeepPhil) throws IOException {

		String baseContents = "set_logenv,'iris_dustbust','1'\n";
		baseContents += "set_logenv,'iris_colorize','iris' ; use Alex Carter iris_lct "
				+ "wave->rgb\n";

		baseContents += "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; "
				+ "\"backwards\" index,data use Alex Carter scaling function\n";
		
		baseContents+=getCompileSpiel();
		
		// NRT takes precedence over tryKeepPhil. With both set, the plain NRT coverage call is
		// used and no keep flags are added.
		if (nrt) {
			baseContents += "iris_hcr_time2coverage,'STARTTIME','ENDTIME',prelim="
					+ "prelim, /NRT\n";
		} else if (tryKeepPhil) {
			baseContents += "iris_hcr_time2coverage_keeppsr,'STARTTIME','ENDTIME',"
					+ "prelim=prelim";
			baseContents += ", /no_irmclean\n";
		} else {
			baseContents += "iris_hcr_time2coverage,'STARTTIME','ENDTIME',prelim="
					+ "prelim\n";
		}
		baseContents += "iris_logs2xml,xml\n";

		// Matches the branch above: /keep_irm is used only when the keep-psr coverage call was
		// chosen.
		if (tryKeepPhil && !nrt) {
			baseContents += "   iris_time2rast2www,'STARTTIME','ENDTIME', /keep_irm  \n";
		} else {
			baseContents += "   iris_time2rast2www,'STARTTIME','ENDTIME' \n";
		}
		baseContents += "end\n";

		if (!needCov.isEmpty()) {

			System.out.println("\n\n\n" + needCov.size()
					+ " total to do; as data_ops on "
					+ "host1.example/host2.example/host3.example/host4.example/host5.example/host6.example/host7.example:\n");
			System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
			System.out.println("cp " + COV_REDO_DIR + "* .");

			System.out.println("source $SSW/gen/setup/setup.ssw /quiet");
			if (unifedAutoScriptWriter != null) {
				unifedAutoScriptWriter.write("\n\ncd " + CURDIRNAME
						+ "/coverage/ \n");
				unifedAutoScriptWriter.write("cp " + COV_REDO_DIR + "* . \n");
			}

			int maxScripts = 10;
			int numScripts = Math
					.min(maxScripts, (needCov.size() / 10) + 1);
			BufferedWriter[] scriptwriters = new BufferedWriter[numScripts];
			int numPerScript = (int) (Math.ceil(needCov.size() * 1.0 / numScripts));

			ArrayList<String> needCovForSubsetting = new ArrayList<String>();
			// The TreeSet is copied to a list for index access, so slices follow the set's sorted
			// order.
			needCovForSubsetting.addAll(needCov);

			if (needCov.isEmpty()) {
				numScripts = 0;
			}
			for (int i = 0; i < numScripts; i++) {
				System.out.println("\n./CoverageScript" + i + " &");
			}
			System.out
					.println("\n\nOR (old way)\n\n");

			System.out.println("\n\ncd " + CURDIRNAME + "/coverage/");
			System.out.println("cp " + COV_REDO_DIR + "*pro .");
			System.out.println("source $SSW/gen/setup/setup.ssw /quiet");
			for (int i = 0; i < numScripts; i++) {
				scriptwriters[i] = new BufferedWriter(new FileWriter(
						COVERAGE_SCRIPT_BASE + i));

				TreeSet<String> subsetCov = new TreeSet<String>();

				// Slices [i*n, (i+1)*n) of the sorted copy never overlap. With 23 entries and 3
				// scripts (n = 8), they hold 8, 8 and 7.
				for (int k = i * numPerScript; k < (i + 1) * numPerScript
						&& k < needCovForSubsetting.size(); k++) {
					subsetCov.add(needCovForSubsetting.get(k));
				}

				commonRedoMaker(subsetCov, null, scriptwriters[i],
						COV_REDO_DIR, baseContents, "redocov_", null, null, 5);

				Runtime.getRuntime().exec(
						"chmod 755 " + COVERAGE_SCRIPT_BASE + i);
			}
			return;
		} else {
			System.out.println("Coverage looks good");
		}
	}

	/**
	 * Builds a single mp4 redo script from the voevents table. It needs conn to be open.
	 */
	private void makeBigMp4Script() throws SQLException, IOException {
		// The redo directory is emptied first, so the rsync printed below copies only files from
		// this run.
		File[] toDelete = new File(MP4_REDO_DIR).listFiles();
		for (File f : toDelete) {
			f.delete();
		}

		// Datalinked events whose mp4 link field is -1 or 0, newest first.
		String q = "select * from voevents where iris_datalinked = true and ( "
				+ "iris_mpfourlinked = -1 or iris_mpfourlinked = 0 ) order by \"startTime\" desc";

		List<String> pUrls = new ArrayList<String>();

		ResultSet rs = conn.createStatement().executeQuery(q);

		while (rs.next()) {
			pUrls.add(rs.getString("parentUrl"));
			System.out.println(rs.getString("parentUrl"));
		}
		rs.close();

		TreeSet<String> dirList = new TreeSet<String>();

		for (String p : pUrls) {
			// Only URLs containing "www/" are used. The prefix before it is kept, so "a/b/www/c"
			// gives "a/b/", and events sharing a directory collapse into one set entry.
			if (!p.contains("www/")) {
				continue;
			}
			dirList.add(p.substring(0, p.indexOf("www/")));
		}

		String baseContents = "set_logenv,'iris_dustbust','1'\n";
		baseContents += "set_logenv,'iris_colorize','iris' ; use Alex Carter iris_lct "
				+ "wave->rgb\n";

		baseContents += "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; "
				+ "\"backwards\" index,data use Alex Carter scaling function\n";

		baseContents += "iris_hcr_time2coverage,'STARTTIME','ENDTIME',prelim="
				+ "prelim\n";
		baseContents += "iris_logs2xml,xml\n";

		baseContents += "   iris_time2rast2www,'STARTTIME','ENDTIME' ; inhibited for now\n";

		baseContents += "end\n";

		if (!dirList.isEmpty()) {
			System.out.println("on any linux server : ");
			System.out
					.println("\n\ncd /irisa/data/level122_pipeline/mp4_mission_redos/");
			System.out.println("cp " + MP4_SCRIPT + " . ");
			System.out.println("rsync -av " + MP4_REDO_DIR + " .");
			System.out.println("source $SSW/gen/setup/setup.ssw /quiet");

			BufferedWriter scriptwrite = new BufferedWriter(new FileWriter(
					MP4_SCRIPT));
			commonRedoMaker(dirList, null, scriptwrite, MP4_REDO_DIR,
					baseContents, "redomp4_", null, null, 5);

			Runtime.getRuntime().exec("chmod 755 " + MP4_SCRIPT);

			scriptwrite.close();

		} else {
			System.out.println("Coverage looks good");
		}
	}

	/**
	 * Reads a listing file, one entry per line, and builds L2 redos for the
	 * entries.
	 */
	private void doRedosFromListing(String listingPath)
			throws IOException, SQLException {

		BufferedReader read = new BufferedReader(new FileReader(listingPath));
		TreeSet<String> list = new TreeSet<String>();
		// Every line, blank ones included, goes into a sorted set, so duplicates collapse. An
		// empty file passes an empty set on to makeL2Redos.
		while (true) {
			String line = read.readLine();
			if (line == null) {
				break;
			}
			list.add(line);
		}
		read.close();
		makeL2Redos(list, null);
		
	}

	private Date parseDateObsdir(String obsdir) throws ParseException {
		// Only one trailing slash is removed, so the last path component is the observation
		// directory name.
		if (obsdir.endsWith("/")) {
			obsdir = obsdir.substring(0, obsdir.length() - 1);
		}

		String[] parts = obsdir.split("/");
		String fullname = parts[parts.length - 1];
		// Everything before the last underscore is parsed as the date. A name with no underscore
		// makes substring(0, -1) throw StringIndexOutOfBoundsException.
		String justDate = fullname.substring(0, fullname.lastIndexOf("_"));
		String justTime = fullname.substring(fullname.lastIndexOf("_") + 1);

		Date d = HCRConsts.irisObsdirFormat.parse(justDate);

		return d;
	}

	/**
	 * NRT template: level-1 to level-2 processing on the lev1_nrt series, then NRT coverage for
	 * the same time range.
	 */
	private String makeNRTBaseContents() {
		String arg= "iris_set_gse,/vc2\n";
		arg+= "recompile,'isnumeric' ; ? why do I need to do this...?\n";
 
		arg+= "set_logenv,'IRIS_DATA','/irisa/data'\n" + getCompileSpiel();
		arg+= "set_logenv,'iris_dustbust','1'\n";
				arg+= "set_logenv,'iris_colorize','iris' ; use Alex Carter iris_lct " + "wave->rgb \n";

				arg+= "set_logenv,'iris_scale','sdata=iris_intscale(data,index)' ; "
						+ "\"backwards\" index,data use Alex Carter scaling function \n";

				arg+= "iris_level1to2_driver2,'STARTTIME','ENDTIME',/noshell,/uncomp_delete,"
						+ "ds='iris.lev1_nrt' , /timeline, /use_shared, /l12l2_direct, maxdeviation=800, $\n";
				arg+= "    /shift_wave, /shift_fid, /NRT_PIPELINE,REPROC={L1P5_VERSION:1.49,"
						+ "L2_VERSION:'L12-2015-06-24',L12L2_PIPELINE_VERSION:1.98},/FORCE_REPROC \n";

				arg+= "iris_hcr_time2coverage,'STARTTIME','ENDTIME',prelim=" + "prelim, /NRT\n";
				arg+= "end\n";
				return arg;
	}
}
