/*
 * Starts at most one pending IDL batch redo script per run. It counts running idl_batch_run
 * processes in the ps listing for user data_ops and quits when there are more than MAX_IRIS_JOBS.
 * A .pro script counts as pending while no .log file with the same name sits beside it. Pending
 * scripts are tried by tier: phil (only when the host name matches one of three names), then sam,
 * then coverage, all from REDO_MOVIEDIR. The first non-empty tier runs one random script and main
 * returns. Full L2 redos from REDO_L2_DIR run only when every earlier tier is empty and the job
 * count is below MAX_IRIS_JOBS_FOR_L2.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;
import com.telrevia.solarb.OutputErrorSet;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.TreeSet;

public class AutoPhilMovieRedoer {

	public static final int MAX_IRIS_JOBS = 12;
	/**
	 * L2 redos need two more free slots than other redos: with 12 as the cap, they start only
	 * while fewer than 10 jobs are counted.
	 */
	public static final int MAX_IRIS_JOBS_FOR_L2 = MAX_IRIS_JOBS - 2;
	
	public static final String REDO_MOVIEDIR = "/irisa/data/level122_pipeline/manual_redos/coverage/";
	public static final String REDO_L2_DIR = "/irisa/data/level122_pipeline/manual_redos/";

	public static void main(String[] args) throws InterruptedException, IOException {
		boolean doPhil = false;
		boolean doSam = true;
		boolean doCov = true;
		boolean doL2 = true;
		// A failed host lookup is swallowed and leaves doPhil false.
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			
			if (localhost.getHostName().contains("host-one.example") 
					|| localhost.getHostName().contains("host-two.example")
					|| localhost.getHostName().contains("host-three.example") )
				doPhil = true;
				
		} catch (Exception e) {

		}
		

		OutputErrorSet psSet = HCRConsts.runCmdGetOutputAndError("ps -fudata_ops", 30);
		// If the ps poll times out, nothing is started because the job count would be unknown.
		if (psSet.cmdTimedOut) {
			System.out.println("timeout on ps poll, aborting");
			return;
		}
		int jobCount = 0;
		// count running IDL batch jobs
		for (String s : psSet.outputList) {
			System.out.println(s);
			// A line is counted once if it holds idl_batch_run under any of the three install
			// prefixes.
			if (s.contains("/usr/local/exelis") && s.contains("idl_batch_run"))
				jobCount++;
			else if (s.contains("/usr/local/harris") && s.contains("idl_batch_run"))
				jobCount++;
			else if (s.contains("/usr/local/nv5") && s.contains("idl_batch_run"))
				jobCount++;			
		}
		System.out.println("estimating "+jobCount+" current IDL jobs");
		
		
		// The test is strictly greater, so a run that counts exactly 12 jobs still starts one
		// more.
		if (jobCount > MAX_IRIS_JOBS) {
			System.out.println("too many, quitting");
			System.exit(0);
		}
		
		String [] dirContents = new File(REDO_MOVIEDIR).list();
		TreeSet<String> philPros = new TreeSet<String>();
		TreeSet<String> philLogs = new TreeSet<String>();
		TreeSet<String> samPros = new TreeSet<String>();
		TreeSet<String> samLogs = new TreeSet<String>();
		TreeSet<String> covPros = new TreeSet<String>();
		TreeSet<String> covLogs = new TreeSet<String>();
		TreeSet<String> l2Pros = new TreeSet<String>();
		TreeSet<String> l2Logs = new TreeSet<String>();
		
		// When doPhil is false phil scripts are skipped, but sam and coverage candidates are
		// still collected.
		for (String fn : dirContents) {
			if (fn.startsWith("redophil")) {				
				if (doPhil == false)
					continue;
				if (fn.endsWith(".pro"))
					philPros.add(fn);
				if (fn.endsWith(".log"))
					philLogs.add(fn);
			} else if (fn.startsWith("redorastermoviesam")) {
				if (fn.endsWith(".pro"))
					samPros.add(fn);
				if (fn.endsWith(".log"))
					samLogs.add(fn);
			} else if (fn.startsWith("redocov")) {
				if (fn.endsWith(".pro"))
					covPros.add(fn);
				if (fn.endsWith(".log"))
					covLogs.add(fn);				
			}
		}
		
		
		TreeSet<String> philProsSansLogs = new TreeSet<String>();
		for (String pro: philPros) {
			// For example, redocov_a.pro is pending unless redocov_a.log is in the same listing.
			String log = pro.replace(".pro", ".log");
			if (philLogs.contains(log) == false)
				philProsSansLogs.add(pro);
		}

		TreeSet<String> samProsSansLogs = new TreeSet<String>();
		for (String pro: samPros) {
			String log = pro.replace(".pro", ".log");
			if (samLogs.contains(log) == false)
				samProsSansLogs.add(pro);
		}
		
		TreeSet<String> covProsSansLogs = new TreeSet<String>();
		for (String pro: covPros) {
			String log = pro.replace(".pro", ".log");
			if (covLogs.contains(log) == false)
				covProsSansLogs.add(pro);
		}
		System.out.println("found counts: ");
		System.out.println("candidates for Phil redos: "+philProsSansLogs.size());
		System.out.println("candidates for Sam redos: "+samProsSansLogs.size());
		System.out.println("candidates for Coverage redos: "+covProsSansLogs.size());
		
		// The early returns keep it to one launch per run, in the priority order phil, sam,
		// coverage.
		if (!philProsSansLogs.isEmpty()) {
			runOneJob(philProsSansLogs, REDO_MOVIEDIR);
			return;
		}
		
		if (!samProsSansLogs.isEmpty()) {
			runOneJob(samProsSansLogs, REDO_MOVIEDIR);
			return;
		}
		
		if (!covProsSansLogs.isEmpty()) {
			runOneJob(covProsSansLogs, REDO_MOVIEDIR);
			return;
		}
		
		
		// For example, 10 counted jobs skip L2 redos, while 9 allow one.
		if (jobCount < MAX_IRIS_JOBS_FOR_L2) {
			dirContents = new File(REDO_L2_DIR).list();
			for (String fn : dirContents) {
				if (fn.startsWith("redol2")) {				
					if (fn.endsWith(".pro"))
						l2Pros.add(fn);
					if (fn.endsWith(".log"))
						l2Logs.add(fn);
				} 
			}
			
			TreeSet<String> l2ProsSansLogs = new TreeSet<String>();
			for (String pro: l2Pros) {
				String log = pro.replace(".pro", ".log");
				if (l2Logs.contains(log) == false)
					l2ProsSansLogs.add(pro);
			}
			System.out.println("candidates for full L2 redos: "+l2ProsSansLogs.size());
			// runOneJob returns without action when the set is empty.
			runOneJob(l2ProsSansLogs, REDO_L2_DIR);
			
		}

	}

	// runs one randomly chosen pending .pro file, logging next to it
	private static void runOneJob(TreeSet<String> prosSansLogs, String basedir) throws IOException {
		if (prosSansLogs.isEmpty())
			return;
		// Math.random is in [0,1), so the index is in range: with 3 candidates, 0.7 gives 2.1,
		// which truncates to 2.
		int randToDo = (int) (Math.random()* prosSansLogs.size());
		System.out.println("would try position "+randToDo);
		String [] inOrder = prosSansLogs.toArray(new String [0]);
		String selPro = inOrder[randToDo];
		System.out.println("would run "+selPro);
		// The .log path passed here is the one later runs check, so a .pro counts as pending only
		// while that file is absent.
		String cmd = "ssw_batch "+basedir+selPro+" "+basedir+selPro.replace(".pro", ".log");
		System.out.println(cmd);
		// The process is not waited on, so main ends while the job keeps running.
		Runtime.getRuntime().exec(cmd);
	}

}
