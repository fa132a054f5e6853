/*
 * Writes shell backup scripts and prints IDL commands for rerunning level-2 processing on the
 * fixed observation list in TEST_OBS. Each prep method walks TEST_OBS in array order and adds
 * every obs to a sorted set, which it hands to VOEventCrawler.commonRedoMaker together with the
 * IDL base contents for the redo. The backup methods look up each obs's voevents row to get start
 * and stop times, which name the ccdstat and dose files. Commands are collected in a list, written
 * one per line to a fixed script path and made executable with chmod, then left for the operator
 * to run. main calls HCRConsts.initDateFormats and then only prints the IDL pointing-comparison
 * commands.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class PrepLevel2TestSet {
	
	public static final String TEST_CODEDIR = "/sanhome/pipeuser/aiacorr/";
	public static final String TEST_RUNDIR = "/irisa/data/level122_pipeline/tests_May20_round3/";
	
	/**
	 * Observation short ids, used both for fullPathForObsshort paths and for the voevents
	 * iris_obsshort lookup; a duplicate entry would collapse in the TreeSet but repeat its backup
	 * commands.
	 */
	public static final String[] TEST_OBS = {
		"20191117_015654_3610108077", 
		"20191117_051228_3882010194",
		"20191117_082744_3893012099", 
		"20191117_114138_3610108077", 
		"20191117_145633_3610108077", 
		"20191117_181127_3610108077",
		"20191117_212622_3610108077",
		"20191117_033421_3610108077", 
		"20191117_064923_3893010094", 
		"20191117_100424_3610108077", 
		"20191117_131905_3610108077", 
		"20191117_164452_3610108077", 
		"20191117_194855_3610108077", 
		"20191117_230349_3610108077", 
		"20191220_005256_3690108077", 
		"20191220_054538_3645602856",
		"20191220_090012_3640604077", 
		"20191220_121501_3690108077",
		"20191220_153025_3645602856",
		"20191220_184449_3690108077", 
		"20191220_215952_3640604077",
		"20191220_023102_3645602856",
		"20191220_072242_3690108077", 
		"20191220_103743_3640604077",
		"20191220_135252_3645602856", 
		"20191220_170751_3645602856",
		"20191220_202218_3640604077", 
		"20191220_233718_3640604077", 
		"20200606_024731_3620108077", 
		"20200606_044716_3880012095",
		"20200606_070943_3620106831", 
		"20200606_131038_3620258076", 
		"20200606_163251_3640009423",
		"20200606_041852_3882010194", 
		"20200606_055738_3620108077", 
		"20200606_121047_3620258076", 
		"20200606_145229_3620258076",
		"20200606_231234_3620110077", 
		"20200607_020832_3620110077", 
		"20200607_042931_3893010094", 
		"20200607_051947_3880012095",
		"20200607_120920_3620110077", 
		"20200607_202938_3640009423",
		"20200607_034525_3882010194", 
		"20200607_045951_3893012099",
		"20200607_070943_3620106831", 
		"20200607_153938_3640009423", 
		"20200607_232018_3620258076"
	};
	
	
	public static final String REAL_PREP = "/irisa/data/prep/";
	public static final String BACKUP_PREP = "/irisa/data/prep_backup_202006_aiacorr_231test/";
	public static final String REAL_L2 = "/irisa/data/level2/";
	public static final String BACKUP_L2 = "/irisa/data/202006_aiacorr_231test/";
	public static final String SHIFTPATH_L2 = "/irisa/data/level2_experiment_202003_iris_shift_aia/";
	/**
	 * Both prepForRedoL2InTestDir and prepForFullRedoL2InPlace write to this same path, so running
	 * one replaces the script written by the other.
	 */
	public static final String RSYNC_PREP_SCRIPT = "/sanhome/pipeuser/BackupPrepTestObsScript";
	public static final String RSYNC_L2_SCRIPT = "/sanhome/pipeuser/BackupL2TestObsScript";
	
	/**
	 * Output parent that prepForRedoL2InTestDir passes to makeL2FinalBaseContentsTest, keeping the
	 * test rerun out of REAL_L2.
	 */
	public static final String L2_TEST = "/irisa/data/level2test_201811_iris_align_aia/";

	
	/**
	 * Builds redo inputs for an in-place level-2 rerun and prints one IDL shiftaia wrapper call
	 * per obs, each pointing at that obs's directory under SHIFTPATH_L2.
	 */
	public static void prepForShiftAIAInPlace() throws IOException, SQLException, ParseException{

		List<String> cmds = new ArrayList<String>();
		// TreeSet gives commonRedoMaker the obs ids sorted and without duplicates, whatever the
		// TEST_OBS order.
		TreeSet<String> forRedoMaking = new TreeSet<String>();
		
		List<String> shiftaiacmds = new ArrayList<String>();
		for (String o: TEST_OBS){
			forRedoMaking.add(o);

			String origL2 = GshuttleRsyncMaker.fullPathForObsshort(REAL_L2, o);
			
			// IDL command to shift AIA for this obs
			String shiftL2 = GshuttleRsyncMaker.fullPathForObsshort(SHIFTPATH_L2, o);
			// The path sits in single quotes as an IDL string literal, so a path containing a
			// quote would break the command.
			shiftaiacmds.add("IRISl12_shiftaia_wrapper, '" + shiftL2 + "'");
			

		}
		
		// no backup commands are collected here, so the L2 backup script is written empty
		BufferedWriter write = new BufferedWriter(new FileWriter(RSYNC_L2_SCRIPT));
		for (String cmd : cmds) {
			write.write(cmd + "\n");
		}
		write.close();
		// Runtime.exec starts chmod without waiting for it, so the messages below may print before
		// the mode change finishes.
		Runtime.getRuntime().exec("chmod 755 " + RSYNC_L2_SCRIPT);
		System.out.println("backup scripts to run: ");
		System.out.println(RSYNC_L2_SCRIPT);
		
		// These setup steps are only printed for the operator to run; nothing here executes them.
		System.out.println("cd /irisa/data/level122_pipeline/manual_redos/");
		System.out.println("cp /sanhome/pipeuser/irislev2redos/*pro . ");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet\n\n");
		
		VOEventCrawler crawl = new VOEventCrawler();
		// Hands over the sorted obs set, the L2 redo directory, base contents from
		// makeL2FinalBaseContents(false) and the "redol2_" prefix, with null for the other
		// arguments.
		crawl.commonRedoMaker(forRedoMaking, null, null, VOEventCrawler.L2_REDO_DIR, crawl.makeL2FinalBaseContents(false), "redol2_", null, null, 3);

		// Separator so the shiftaia calls printed next stand apart from the redo maker's output.
		System.out.println("***\n\n\n");
		for (String s: shiftaiacmds)
			System.out.println(s);
		
	}
	
	/**
	 * Prep the TEST L2 rerun into L2_TEST, run from TEST_RUNDIR,
	 * and write a script that backs up the prep data for the test obs
	 * (prep obs folders, ccdstat and dose files) to BACKUP_PREP,
	 * which you can manually execute
	 * 
	 * @throws ParseException 
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public static void prepForRedoL2InTestDir() throws ParseException, SQLException, IOException
	{
		// try-with-resources keeps the connection and statement open for the whole method,
		// including script writing and redo making, and closes both on exit or on any exception.
		try (Connection c = HCRConsts.connectHCR();
				PreparedStatement ps = c.prepareStatement("select * from voevents where iris_obsshort = ?")) {
		
		List<String> cmds = new ArrayList<String>();
		
		TreeSet<String> forRedoMaking = new TreeSet<String>();
		for (String o: TEST_OBS){
			forRedoMaking.add(o);
			
			// The single prepared statement is reused for every obs by rebinding its one
			// parameter.
			ps.setString(1, o);
			
			String prepObsdir = GshuttleRsyncMaker.fullPathForObsshort(REAL_PREP, o);
			// Dropping the final slash makes rsync copy the obs directory itself into BACKUP_PREP
			// rather than only its contents; for example "…/obs/" becomes "…/obs".
			if (prepObsdir.endsWith("/"))
				prepObsdir = prepObsdir.substring(0, prepObsdir.lastIndexOf("/"));
			cmds.add("rsync -av " + prepObsdir + " " + BACKUP_PREP );
			
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is used; an obs with no voevents row gets just the prep
			// directory rsync and no ccdstat or dose lines.
			if (rs.next()){
				// A time that does not match timeFormatDB throws ParseException and ends the
				// method before any script is written, since the file is written only after the
				// loop.
				Date start = HCRConsts.timeFormatDB.parse(rs.getString("startTime"));
				Date end = HCRConsts.timeFormatDB.parse(rs.getString("stopTime"));
				cmds.add("rsync -av " + REAL_PREP + "ccdstat/" + HCRConsts.timDateFormat.format(start)  + "_ccdstat.txt " + BACKUP_PREP);
				// The trailing "*" is left unquoted, so the shell expands it into all dose files
				// starting with the formatted time when the script runs.
				cmds.add("rsync -av " + REAL_PREP + "dose/" + HCRConsts.timDateFormat.format(start) + "* " + BACKUP_PREP);
				cmds.add("rsync -av " + REAL_PREP + "ccdstat/" + HCRConsts.timDateFormat.format(end)  + "_ccdstat.txt " + BACKUP_PREP);
				cmds.add("rsync -av " + REAL_PREP + "dose/" + HCRConsts.timDateFormat.format(end) + "* " + BACKUP_PREP);
			}
		}
		
		// FileWriter truncates any existing script, so the file holds only this run's commands.
		BufferedWriter write = new BufferedWriter(new FileWriter(RSYNC_PREP_SCRIPT));
		for (String cmd : cmds) {
			write.write(cmd + "\n");
		}
		write.close();
		Runtime.getRuntime().exec("chmod 755 " + RSYNC_PREP_SCRIPT);
		System.out.println("backup scripts to run IF NEEDED: ");
		System.out.println(RSYNC_PREP_SCRIPT);
		
		System.out.println("\n\n");
		System.out.println("cd " + TEST_RUNDIR);
		System.out.println("cp /sanhome/pipeuser/irislev2redos/*pro . ");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");
		System.out.println("\n\n");
		
		VOEventCrawler crawl = new VOEventCrawler();
		
		// IDL ssw_path call that prepends TEST_RUNDIR to the SSW path, so the .pro files copied
		// there, as the printed steps instruct, are found first.
		String extraCompiles = "ssw_path,'" + TEST_RUNDIR + "',/prepend\n ";
		
		// Uses the test base contents so the driver writes under L2_TEST, and tags the generated
		// redo files with the "testl2_" prefix.
		crawl.commonRedoMaker(forRedoMaking, null, null, VOEventCrawler.L2_REDO_DIR, extraCompiles + "\n" +
							makeL2FinalBaseContentsTest(L2_TEST) , "testl2_", null, null, 3);
		
		}
	}
	
	/**
	 * Prep the inplace L2 rerun in /irisa/data/level2/,
	 * and write a script that backs up the prep data for the test obs to BACKUP_PREP
	 * and the old L2 (including the aia, wwwaia, hinode and sotsp cubes) to BACKUP_L2,
	 * which you can manually execute
	 * 
	 * @throws ParseException 
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public static void prepForFullRedoL2InPlace() throws ParseException, SQLException, IOException
	{
		try (Connection c = HCRConsts.connectHCR();
				PreparedStatement ps = c.prepareStatement("select * from voevents where iris_obsshort = ?")) {
		
		List<String> cmds = new ArrayList<String>();
		
		TreeSet<String> forRedoMaking = new TreeSet<String>();
		for (String o: TEST_OBS){
			forRedoMaking.add(o);
			
			
			ps.setString(1, o);
			
			String prepObsdir = GshuttleRsyncMaker.fullPathForObsshort(REAL_PREP, o);
			if (prepObsdir.endsWith("/"))
				prepObsdir = prepObsdir.substring(0, prepObsdir.lastIndexOf("/"));
			cmds.add("rsync -av " + prepObsdir + " " + BACKUP_PREP );
			
			ResultSet rs = ps.executeQuery();
			// The L2 backup commands below are inside this check too, so an obs without a voevents
			// row gets neither its prep-time files nor its L2 backed up.
			if (rs.next()){
				Date start = HCRConsts.timeFormatDB.parse(rs.getString("startTime"));
				Date end = HCRConsts.timeFormatDB.parse(rs.getString("stopTime"));
				cmds.add("rsync -av " + REAL_PREP + "ccdstat/" + HCRConsts.timDateFormat.format(start)  + "_ccdstat.txt " + BACKUP_PREP);
				cmds.add("rsync -av " + REAL_PREP + "dose/" + HCRConsts.timDateFormat.format(start) + "* " + BACKUP_PREP);
				cmds.add("rsync -av " + REAL_PREP + "ccdstat/" + HCRConsts.timDateFormat.format(end)  + "_ccdstat.txt " + BACKUP_PREP);
				cmds.add("rsync -av " + REAL_PREP + "dose/" + HCRConsts.timDateFormat.format(end) + "* " + BACKUP_PREP);
			
				// backup the L2 for this obs
				String origL2 = GshuttleRsyncMaker.fullPathForObsshort(REAL_L2, o);
				String backupL2 = GshuttleRsyncMaker.fullPathForObsshort(BACKUP_L2, o);
				// mkdir -p creates every missing parent, since rsync creates only the last level
				// of a destination path.
				cmds.add("mkdir -p " + backupL2);
				cmds.add("rsync -av " + origL2 + " " + backupL2 );
				
				String oberonCubes = GshuttleRsyncMaker.fullPathForObsshort("/oberon/ssw/irisa/data/level2/", o);
				// The aia, wwwaia, hinode and sotsp names are appended straight to the path from
				// fullPathForObsshort, and each is passed without a trailing slash, so the
				// directory itself lands inside backupL2.
				cmds.add("rsync -av " + oberonCubes + "aia " + backupL2 );
				cmds.add("rsync -av " + oberonCubes + "wwwaia " + backupL2);
				cmds.add("rsync -av " + oberonCubes + "hinode " + backupL2);
				cmds.add("rsync -av " + oberonCubes + "sotsp " + backupL2);
				
			}
		}
		
		BufferedWriter write = new BufferedWriter(new FileWriter(RSYNC_PREP_SCRIPT));
		for (String cmd : cmds) {
			write.write(cmd + "\n");
		}
		write.close();
		Runtime.getRuntime().exec("chmod 755 " + RSYNC_PREP_SCRIPT);
		System.out.println("backup scripts to run IF NEEDED: ");
		System.out.println(RSYNC_PREP_SCRIPT);
		
		System.out.println("\n\n");
		// The same run directory is printed here as for the test rerun, even though this rerun
		// writes in place.
		System.out.println("cd " + TEST_RUNDIR);
		System.out.println("cp /sanhome/pipeuser/irislev2redos/*pro . ");
		System.out.println("source $SSW/gen/setup/setup.ssw /quiet");
		System.out.println("\n\n");
		
		VOEventCrawler crawl = new VOEventCrawler();
		
		// Left empty, so no SSW path prepend comes before the standard base contents from
		// makeL2FinalBaseContents(false).
		String extraCompiles = "";
		
		crawl.commonRedoMaker(forRedoMaking, null, null, VOEventCrawler.L2_REDO_DIR, extraCompiles + "\n" +
							crawl.makeL2FinalBaseContents(false) , "testl2_", null, null, 3);
		
		}
	}
	
	
	/**
	 * Only the date formats are set up and the IDL comparison commands printed; none of the prep
	 * methods is called from here.
	 */
	public static void main(String[] args) throws ParseException, SQLException, IOException
	{
		HCRConsts.initDateFormats();

		genIDLCommands();
	}
	
	/**
	 * For each obs, prints IDL lines that read the same SJI file from the level2 tree and the
	 * compare_pointing_pre234 tree, then print the older file's iprpver and the xcenix and ycenix
	 * differences.
	 */
	private static void genIDLCommands() {
		for (String obsshort: TEST_OBS){
			
			String fullpath_234 = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/level2/", obsshort);
			String fullpath_pre_234 = GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/compare_pointing_pre234/", obsshort);
			
			List<String> cmds1400 = new ArrayList<String>();	
			List<String> cmds1330 = new ArrayList<String>();	
			
			// The file path is the directory plus "/iris_l2_", the obsshort and
			// "_SJI_1400_t000.fits"; for an obs "O" this gives ".../iris_l2_O_SJI_1400_t000.fits".
			cmds1400.add("read_iris_l2, '" + fullpath_234 + "/iris_l2_" + obsshort + "_SJI_1400_t000.fits', index234, data234" );
			cmds1400.add("read_iris_l2, '" + fullpath_pre_234 + "/iris_l2_" + obsshort + "_SJI_1400_t000.fits', indexpre_234, datapre_234" );
			cmds1400.add("print, indexpre_234.iprpver");
			// The difference is taken as current level2 minus the pre234 copy, so a positive value
			// means the current center is larger.
			cmds1400.add("print, index234.xcenix - indexpre_234.xcenix");
			cmds1400.add("print, index234.ycenix - indexpre_234.ycenix");
			
			cmds1330.add("read_iris_l2, '" + fullpath_234 + "/iris_l2_" + obsshort + "_SJI_1330_t000.fits', index234, data234" );
			cmds1330.add("read_iris_l2, '" + fullpath_pre_234 + "/iris_l2_" + obsshort + "_SJI_1330_t000.fits', indexpre_234, datapre_234" );
			cmds1330.add("print, indexpre_234.iprpver");
			cmds1330.add("print, index234.xcenix - indexpre_234.xcenix");
			cmds1330.add("print, index234.ycenix - indexpre_234.ycenix");

			
			System.out.println("\n\n");
			for (String c: cmds1400)
				System.out.println(c);
			System.out.println("\n\n");
		}
		
	}

	/**
	 * Returns IDL program text: setup lines, then one driver call whose outparent is the given
	 * directory, then "end"; STARTTIME and ENDTIME stay as literal tokens in the returned text.
	 */
	public static String makeL2FinalBaseContentsTest (String outparentDir){
		
		String baseContents = "iris_set_gse,/vc2\n\nset_plot,'z'\n";
		baseContents += "set_logenv,'IRIS_DATA','/irisa/data'\n";
		baseContents += "which,'irisl12_getkeywords'\nset_logenv,'iris_jsoc_time2fsn_ds','iris.lev1' ; override historical level0\n";

		String driverStr = "iris_level1to2_driver2,'STARTTIME','ENDTIME'," + 
				"outparent='" + outparentDir + "',/noshell,/uncomp_delete,ds='iris.lev1', /l12l2_direct, /timeline, /use_shared, maxdeviation=800, $\n";
		driverStr += "   /shift_wave,/shift_fid,/update_roll,/PIPELINE,REPROC={L1P5_VERSION:1.49,L2_VERSION:'L12-2015-06-24',L12L2_PIPELINE_VERSION:1.98}, /FORCE_REPROC\n";
		baseContents += driverStr;
		// "end" closes the IDL main-level program that the preceding lines form.
		baseContents += "end\n";
		return baseContents;
	}

	
	
}
