/*
 * Compares two saved 'ps -f' snapshots for each host and user to find process chains whose CPU
 * time did not advance, and prints kill commands for them without running any. readFile parses a
 * snapshot into PSLine rows, which a PSChainMap groups into PSChain objects by pid and ppid.
 * compareLookForStucksNew pairs every old chain with every new chain, and
 * PSChain.compareDecideKill returns a StuckJobKillReturn that asks for a kill, a kill after
 * inspection, or a progress message. main reads existing Earlier/Now files under BASEDIR, while
 * doAllQueriesOld rotates its files and captures fresh output over ssh before comparing.
 */
package com.telrevia.hcriris.pipeline;

import com.telrevia.GenUtil;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The Class StuckJobFinder finds and prints out IDs of apparently stuck jobs to kill, by comparing
 * two snapshots of 'ps' output for each host and user.
 * 
 * Jobs whose command is in the {@link #CMDS_CANKILL_WITHCHECK} list require manual inspection 
 * before they are killed.
 */
public class StuckJobFinder {

	/**
	 * The Class PSLine represents a single 
	 * 
	 * 'ps' command output line
	 */
	private class PSLine implements Comparable<PSLine>{
		
		/**
		 * Fields come from fixed 'ps -f' columns: user, pid, ppid, start time (column 4) and
		 * cumulative CPU time (column 6), with columns 7 onward joined into cmd.
		 */
		public String user, sTimeStr, timeStr, cmd;
		public int pid,ppid;
		public boolean defunct = false;
		
		public PSLine(String rawLine) {
			
			// A line needs at least seven tokens with numeric columns 1 and 2, or this throws,
			// which is why readFile skips the header line.
			String[] parts = GenUtil.whitespaceSplit(rawLine);			
			user = parts[0];
			pid = Integer.parseInt(parts[1]);
			ppid = Integer.parseInt(parts[2]);
			sTimeStr = parts[4];
			timeStr = parts[6];
			cmd = "";
			// Each token is followed by a space, so "java -jar x" becomes "java -jar x "; the
			// command lists match with contains, so the trailing space is harmless.
			for(int i = 7; i < parts.length; ++i){
				cmd += parts[i] + " ";
				if(parts[i].equals("<defunct>"))
					defunct = true;
			}			
		}
		
		//SORTS BACKWARDS!
		public int compareTo(PSLine o){
			// Higher pids sort first: pid 10 compared with pid 20 returns 10.
			return o.pid - this.pid;
		}
		
		public String toString(){
			return user + " --- " +pid + " --- " + ppid + " --- " + sTimeStr + " --- " + timeStr + " --- " + cmd;
		}
	}	
	
	/**
	 * Every host is paired with every user, and main reads host+"Earlier.txt" and host+"Now.txt"
	 * from BASEDIR.
	 */
	public static final String[] HOSTS = {"alpha.example", "bravo.example", "charlie.example", "delta.example", "echo.example", "foxtrot.example", "golf.example", "hotel.example"};
	public static final String[] USERS = {"asmith", "bjones", "data_ops", "cwhite", "dgreen", "ebrown"};
	
	/**
	 * In compareDecideKill a match here clears the kill flag gathered so far in the chain and
	 * records a veto message.
	 */
	public static final String[] CMDS_NEVERKILL = {"jenkins"};
	
	//if any of these match and the chain hasn't progressed, go ahead and kill
	public static final String[] CMDS_CANKILL = {"java", 
		"bin.linux.x86_64/idl /archive/ssw/gen/bin/idl_batch_run",
		"/sanhome/dgreen/bin/ffconcat",
		"mirror"};

	//if one of these matches, we could kill, but need to do a manual check first.
	public static final String[] CMDS_CANKILL_WITHCHECK = {"/usr/local/exelis/idl85/bin/bin.linux.x86_64/idl",
		"/usr/local/exelis/idl84/bin/bin.linux.x86_64/idl",
		"IrisCompress", "IrisUpdate",
		"/usr/local/exelis/idl/bin/bin.linux.x86_64/idl"};
	
	public static final String BASEDIR = "/Users/asmith/DesktopCron/"; 
	
	public static void main(String[] args) {
		StuckJobFinder jobby = new StuckJobFinder();
		// Both files for a host are read once per user, and readFile keeps only that user's rows.
		// An IOException for one pair is printed and the loops continue.
		System.out.println("\n\n*Starting at "+new Date());
		for(String h : HOSTS){
			
			String fnOld = BASEDIR + h + "Earlier.txt";
			String fnNew = BASEDIR + h + "Now.txt";
			
			System.out.println("on "+h);
			for(String u:USERS){
				try {
					jobby.compareLookForStucksNew(h, u, fnOld, fnNew);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		
		System.out.println("\n\n*Ending at "+new Date());
		
	}
	
	/**
	 * Every whitespace token that parses as an int yields "kill pid" without -9. Non-numeric
	 * tokens print a stack trace and are skipped, so "123 abc 456" gives two kill lines.
	 */
	public static void printKillsEchoOutput(String filepath) throws IOException{
		BufferedReader read = new BufferedReader(new FileReader(filepath));
		String line;
		int pid;
		while( (line = read.readLine()) != null){
			String[] parts = GenUtil.whitespaceSplit(line);
			for(String p: parts){
				try{
					pid = Integer.parseInt(p);
					System.out.println("kill "+pid);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		read.close();
		
	}
	
	/**
	 * Lines with at least eight tokens whose columns 1 and 2 both parse are treated as ps rows.
	 * Parsing ppid only checks the column is numeric. A header such as "UID PID PPID ..." fails
	 * and is echoed as skipped.
	 */
	public static void printKillsSpecificFile(String filepath) throws IOException{
		BufferedReader read = new BufferedReader(new FileReader(filepath));
		String line;
		int pid, ppid;
		boolean foundPid;
		while( (line = read.readLine()) != null){
			
			String[] parts = GenUtil.whitespaceSplit(line);
			foundPid = false;
			if(parts.length >= 8){
				try{
					pid = Integer.parseInt(parts[1]);
					ppid = Integer.parseInt(parts[2]);
					System.out.println("kill -9 "+pid);
					foundPid = true;
				}catch(Exception e){}
			}
			if(!foundPid)
				System.out.println("skipping line: "+line);
		}
		read.close();
		
	}
	
	
	
	
	/**
	 * Compares pid and CPU time only, with no user filter or chaining. A pid in both files with an
	 * identical time string is reported stuck, a changed time is progress, and pids only in the
	 * now file are ignored. The lists are cleared per host so output is grouped by host.
	 */
	public static void oldMain(){
		List<String> stucks = new ArrayList<String>();
		List<String> kills = new ArrayList<String>();
		List<String> progressReports = new ArrayList<String>();
		
		for(String h:HOSTS){
			try{
				String nowFile = "/Users/asmith/DesktopCron/"+h+"Now.txt";
				String earlierFile = "/Users/asmith/DesktopCron/"+h+"Earlier.txt";
				
				Map<String, String> nowMap = getPidTimes(nowFile);
				Map<String, String> prevMap = getPidTimes(earlierFile);
				
				String nowTime, prevTime;
				for(String pid:nowMap.keySet()){
					nowTime = nowMap.get(pid);
					prevTime = prevMap.get(pid);
					if(prevTime != null && prevTime.equals(nowTime)){
						stucks.add("Apparently stuck on "+h+" : PID "+pid+ " with running time "+nowTime);
						kills.add("kill -9 "+pid);
					}else if (prevTime != null){
						progressReports.add("progress on host "+h+": PID "+pid+ " - "+prevTime+"  -->  "+nowTime);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		
			if(stucks.size()>0){
				System.out.println("\nStucks:\n");
				for(String s: stucks){
					System.out.println(s);
					System.err.println(s);
				}
				System.out.println("all kill commands");
				for(String k: kills){
					System.out.println(k);
				}
			}
			for(String p: progressReports){
				System.out.println(p);
			}
			stucks.clear();
			kills.clear();
			progressReports.clear();
			
			
		}
	}
	
	/**
	 * Maps the pid column text to the CPU time column for lines with more than seven tokens. A
	 * repeated pid keeps its last line.
	 */
	public static Map<String, String> getPidTimes(String filename) throws IOException{
		Map<String, String> jobs = new HashMap<String, String>();
		
		BufferedReader read = new BufferedReader(new FileReader(filename));
		String line;
		while( (line = read.readLine()) != null){
			String[] parts = GenUtil.whitespaceSplit(line);
			if(parts.length > 7){
				jobs.put(parts[1], parts[6]);
			}
		}
		read.close();
		
		return jobs;
	}
	
	
	/**
	 * Order matters: New is moved to Old first, so the previous capture becomes the old snapshot
	 * before fresh ssh output overwrites New. A missing file makes readFile throw, and the
	 * exception is printed before the next user.
	 */
	public void doAllQueriesOld(){
		
		for(String h:HOSTS){
			for(String u:USERS){
				
				try{
					String fileNameOld = BASEDIR + h+u+"Old.txt";
					String fileNameNew = BASEDIR + h+u+"New.txt";
					
					String mvCmd = "mv "+ fileNameNew + " " + fileNameOld;
					Process mvProc = java.lang.Runtime.getRuntime().exec(mvCmd);
					mvProc.waitFor();
					// Closing the child's streams after waitFor releases the handles held for the
					// finished mv process.
					mvProc.getInputStream().close();
					mvProc.getErrorStream().close();
					mvProc.getOutputStream().close();
					
					// Builds "ps -fu" followed directly by the user name, e.g. "ps -fuasmith".
					String cmd = "ssh "+h+" ps -f"+"u"+u;
					String output = HCRConsts.runCmdGetOutput(cmd);
					
					//write these results to the (now new) fileNameNew
					BufferedWriter bw = new BufferedWriter(new FileWriter(fileNameNew));
					bw.write(output+"\n");
					bw.close();
					
					//do analysis - look for PIDs that haven't changed name
					//and have same run time.
					compareLookForStucksNew(h, u, fileNameOld, fileNameNew);
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * The nested loops are quadratic, but compareDecideKill returns an empty result unless both
	 * chains hold the same set of pid and ppid values. Output goes in a fixed order: inspections,
	 * kills, defunct kills, ok messages, then the kill total.
	 */
	private void compareLookForStucksNew(String h, String u, String fileNameOld,
			String fileNameNew) throws IOException {
		
		
		
		PSChainMap oldMap = readFile(fileNameOld, u, h);
		PSChainMap newMap = readFile(fileNameNew, u, h);

		List<String> inspects = new ArrayList<String>();
		List<String> kills = new ArrayList<String>();
		List<String> oks = new ArrayList<String>();
		
		//compare each old chain against each new chain
		StuckJobKillReturn checkVal;
		for(PSChain oldM : oldMap.getChains()){
			for(PSChain newM : newMap.getChains()){
				checkVal = oldM.compareDecideKill(newM);
				
				if(checkVal.canKill){
					
					// A chain that set both a plain-kill pid and a check-kill pid is printed only
					// as a plain kill.
					if(checkVal.pidToKill > 0){	//do normal kill
						
						kills.add("kill -9 "+checkVal.pidToKill);
					}
					else if (checkVal.pidToKillWithCheck > 0){ //do manual check for kill
						inspects.add("**After inspect can ** kill -9 "+checkVal.pidToKillWithCheck);
					}
				}else if (checkVal.okMessage != null){
					oks.add(checkVal.okMessage);
				}
			}//end for each new chain
		}//end for each old chain
		
		
		for(String s : inspects)
			System.out.println(s);
		
		for(String s : kills)
			System.out.println(s);

		
		
		// Only the new snapshot is used. Every process in a chain holding any defunct entry is
		// listed. The TreeSet drops repeated lines and sorts them as strings, so "kill -9 100"
		// comes before "kill -9 99".
		TreeSet<String> defunctKills = new TreeSet<String>();
		for(PSChain newM : newMap.getChains()){
			if(newM.containsDefunct()){
				defunctKills.addAll(newM.getDefunctKills());
			}
		}
		
		if(! defunctKills.isEmpty()){
			System.out.println("all chain-kills for defunct process: ");
			for(String d : defunctKills)
				System.out.println(d);
		}
		for(String s: oks)
			System.out.println(s);
		if(kills.size() > 0){
			System.out.println("total of " + kills.size() + " for "+h+"-"+u);
		}
	}

	/**
	 * One blank or malformed line after the header throws out of this method.
	 * NumberFormatException is unchecked, so main's IOException handler does not catch it.
	 */
	private PSChainMap readFile(String fileName, String u, String h) throws IOException {
		PSChainMap map = new PSChainMap(h, u);
		BufferedReader read = new BufferedReader(new FileReader(fileName));
		String line;
		PSLine ps;
		//throw away title
		read.readLine();
		while( (line = read.readLine())!= null){
			ps = new PSLine(line);
			if(ps.user.equals(u))
				map.addPSLine(ps);
		}
		read.close();

		
		return map;
	}
	
	/**
	 * Only the first line of each chain is keyed, under both its pid and its ppid, so one chain
	 * can sit under two keys. getChains collects them into a HashSet, which drops that repeat by
	 * object identity.
	 */
	private class PSChainMap{
		
		private Map<Integer, PSChain> map = new TreeMap<Integer, PSChain>();
		private String host, user;
		
		public PSChainMap(String h, String u){
			this.host = h;
			this.user = u;
		}
		
		public HashSet<PSChain> getChains(){
			HashSet<PSChain> vals = new HashSet<PSChain>();
			vals.addAll(map.values());
			return vals;
		}
		/**
		 * ppid 1 is not used as a key, so unrelated children of that parent do not join one chain.
		 * If the found chain has no parent or child of the line, addPS drops it. For example,
		 * after A (pid 5, ppid 3), sibling B (pid 6, ppid 3) finds A's chain under key 3 but is
		 * not added.
		 */
		public void addPSLine(PSLine newLine){
			PSChain chain;
			if(! map.keySet().contains(newLine.pid)
					&& ! map.keySet().contains(newLine.ppid)){
				PSChain newChain = new PSChain(newLine, host);
				map.put(newLine.pid, newChain);
				if(newLine.ppid != 1){
					map.put(newLine.ppid, newChain);
				}
			}
			else{
				chain = map.get(newLine.pid);
				if(chain == null)
					chain = map.get(newLine.ppid);
				chain.addPS(newLine);
			}
		}
	}
	
	
	

	private class PSChain{
		List<PSLine> procs = new ArrayList<PSLine>();
		private String host;
		
		public PSChain(PSLine newLine, String h){
			procs.add(newLine);
			host = h;
		}
		
		public boolean containsDefunct(){
			for(PSLine psl : procs){
				if(psl.defunct)
					return true;
			}
			return false;
		}
		
		/**
		 * A parent line is added once per child, so siblings repeat it; the caller's TreeSet
		 * removes the repeats.
		 */
		public List<String> getDefunctKills(){
			
			
			ArrayList<String> allKills = new ArrayList<String>();
			
			// Both the process and its parent, when the parent is in the chain, are listed, because
			// a defunct entry stays until its parent reaps it or exits.
			for(PSLine psl : procs){
				allKills.add("kill -9 "+psl.pid);
				for(PSLine parent : procs){
					if(parent.pid == psl.ppid)
						allKills.add("kill -9 "+psl.ppid);
				}
			}
			
			return allKills;
		}
		
		/**
		 * Summing pid plus ppid makes the hash independent of process order.
		 */
		public int hashCode(){
			int code = 0;
			for(PSLine p : procs){
				code += p.pid+p.ppid;
			}
			return code;
		}
		
		/**
		 * Compares the sets of all pid and ppid values. Because the parameter is PSChain rather
		 * than Object, collections such as HashSet never call it.
		 */
		public boolean equals(PSChain other){
			TreeSet<Integer> allPids = new TreeSet<Integer>(), allOtherPids = new TreeSet<Integer>();
			for(PSLine us : procs){
				allPids.add(us.pid);
				allPids.add(us.ppid);
			}
			for(PSLine them: other.procs){
				allOtherPids.add(them.pid);
				allOtherPids.add(them.ppid);				
			}
			
			if(allPids.size() != allOtherPids.size())
				return false;
			
			allPids.removeAll(allOtherPids);
			
			return allPids.isEmpty();
		}
		
		//return true if match (aka child found)
		public boolean addPS(PSLine nextPs){
			
			boolean match = false;
			for(PSLine ps: procs){
				if(ps.pid == nextPs.ppid){
					match = true;
				}
				if(ps.ppid == nextPs.pid){
					match = true;
				}
			}
			if(match)
				procs.add(nextPs);
			
			return match;
					
		}
		
		/**
		 * Processes are compared by position, so both snapshots must list them in the same order,
		 * and any pid mismatch returns an empty result. For example, a java process at "00:05:12"
		 * in both snapshots with no other time change gives canKill, while "00:05:12" to
		 * "00:05:40" gives a progress message instead.
		 */
		public StuckJobKillReturn compareDecideKill(PSChain other){
			
			StuckJobKillReturn retval = new StuckJobKillReturn();
			if(! other.equals(this))
				return retval;
			
			//default assume is okay; flip if we see a chain that was updated - therefore healthy
			boolean vetoBudged = false;
			
			//default assume initially not okay to kill; flip to okay 
			//if we see any of our killable cmds
			boolean okCmdType = false;
			
			PSLine psA, psB ;
			int pidForPrint = -1;
			String printBlurb = null;
			for(int i = 0;  i< procs.size(); ++i){
				psA = procs.get(i);
				psB = other.procs.get(i);
				if(psA.pid != psB.pid){
					System.err.println("order not right - bailing...");
					return retval;
				}
				
				if(! psA.timeStr.equals(psB.timeStr))
					vetoBudged = true;
				
				for(String c: CMDS_CANKILL){
					if(psA.cmd.contains(c)){
						okCmdType = true;
						retval.pidToKill = psA.pid;
						pidForPrint = psA.pid;
						printBlurb = psA.timeStr +" ---> "+psB.timeStr;
					}
				}
				for(String c: CMDS_CANKILL_WITHCHECK){
					if(psA.cmd.contains(c)){
						okCmdType = true;
						retval.pidToKillWithCheck = psA.pid;
						pidForPrint = psA.pid;
						printBlurb = psA.timeStr +" ---> "+psB. timeStr;
					}
				}
				
				// The veto message uses the pid of the last killable match seen so far, or -1 if
				// none. It is printed at once as well as stored.
				for(String c: CMDS_NEVERKILL){
					if(psA.cmd.contains(c)){
						retval.okMessage = "vetoing kill of host "+host+", PID "+pidForPrint+": restricted can't-kill cmd";
						System.out.println(retval.okMessage);
						okCmdType = false;
					}
				}
			}
			
			// With progress, the message replaces any veto text. canKill is set only when a
			// killable command was seen and no CPU time changed. pidToKill can stay set without
			// canKill, so callers must check canKill first.
			if(okCmdType && vetoBudged){
				retval.okMessage = "progress on host "+this.host+", PID "+pidForPrint+": "+printBlurb;
			}
			if(okCmdType && !vetoBudged){
				retval.canKill = true;
				retval.host = this.host;
			}
			
			return retval;
		}
		
		public String toString(){
			String val = "";
			for(PSLine p : procs){
				val += p.toString()+"\n";
			}
			return val;
		}
	}
	
	/**
	 * Any line with more than three tokens whose second token parses as an int yields "kill -9"
	 * for it. Other lines are silently ignored.
	 */
	public static void goFromListOld(String filename) throws IOException{
		BufferedReader read = new BufferedReader(new FileReader(filename));
		String line;
		while( (line = read.readLine())!=null){
			String[] parts = GenUtil.whitespaceSplit(line);
			if(parts.length > 3){
				try{
					Integer testInt = Integer.parseInt(parts[1]);
					System.out.println("kill -9 "+testInt);
				}catch(Exception e){}
			}
		}
		read.close();
	}
	
}
