/*
 * Checks the health of a fixed set of machines and network-mounted volumes in one run, then mails
 * error, restoration and escalation reports. main touches a lockfile, flags stale or odd files in
 * a lockfile log directory, reads each host's uptime output file in turn, and starts one listing
 * process per NFS host and volume pair, each watched by a CmdTimeoutThread. Every result path adds
 * to one shared set of accumulating strings, a pending set and the persisted deadHosts set, all
 * guarded by this instance's lock. When the last pending check clears, report() sends the mails,
 * rewrites the dead-host file, deletes the lockfile and exits the JVM.
 */
package com.telrevia.hcriris;

import com.telrevia.GenUtil;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * checks uptime output files for a list of hosts and "ls -l" listings of XSan volumes over NFS, mails error and restoration reports
 * config files live in /Users/cronuser/DesktopCron/
 *
 */
public class MachinePinger {
	
	public static final String[] DEFAULT_HOST_SET = {"solserv", "ssw1", "sdowww", "sdowww1", "eltoro", "grinder", "rsync", "prism", "dune", "heliodb3"};
	public static final String[] DEFAULT_NFS_SET = {"vela", "kinvara"};
	public static final String[] DEFAULT_XSAN_LOCS = {"mimas", "ariel", "eros", "janus", "vesta", "sedna"};
	public static final String DOWN_HOSTS_FILE="/Users/cronuser/DesktopCron/CurDeadHosts.txt";
	public static final String HOST_LIST_FILE="/Users/cronuser/DesktopCron/HostListLive.txt";
	public static final String NFS_LIST_FILE="/Users/cronuser/DesktopCron/NFSListLive.txt";
	
	public static final String REBOOT_FILE="/Users/cronuser/DesktopCron/LastKnownWebserverRebootUTC.txt";
	public static final String LOCKFILE="/Users/cronuser/DesktopCron/.mplock";
	
	public static final boolean YELL_IRISPLAN=true; 

	public static final String THIS_CMDFLAG="MachinePinger";

	private boolean urgentIssues=false;

	
	public static final long LOCKFILE_HRS=2;
	
	public static final String LOCKFILE_DIR="/Users/cronuser/DesktopCron/Lockfiles/";
	
	/**
	 * Returns the trimmed lines of a list file, skipping lines that are empty or start with "#";
	 * the TreeSet sorts them and collapses duplicates, and a missing or unreadable file prints a
	 * trace and yields an empty set.
	 */
	public static TreeSet<String> readFile(String fPath){
		TreeSet<String> result=new TreeSet<String>();
		try{
			BufferedReader read=new BufferedReader(new FileReader(fPath));
			while(true){
				String line=read.readLine();
				if(line==null){
					break;
				}else{
					if(!(line.startsWith("#") || line.length()==0)){
						result.add(line.trim());
					}
				}
			}
			read.close();
		}catch(Exception e){e.printStackTrace();}
		return result;
	}
	
	public static void main(String[] args){
		MachinePinger mp=new MachinePinger();
		HCRConsts.initDateFormats();
		try{
			// The lockfile is touched at the start of each run and deleted when the last check,
			// done or timed out, ends the run.
			Runtime.getRuntime().exec("touch "+LOCKFILE);
		}catch(IOException e){e.printStackTrace();}
		
		// Lockfile-log problems go into the same error and deadHosts state as the host checks, so
		// they appear in the one final report.
		mp.doLockfileTimeChecks();
		
		
		// An empty result, including one from a missing list file, falls back to DEFAULT_HOST_SET;
		// these uptime files are read synchronously, before any NFS thread starts.
		TreeSet<String> hosts=readFile(HOST_LIST_FILE);
		if(!hosts.isEmpty()){
			for(String host:hosts){
				try {
					mp.readPingThreadOutput(host);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else{
			for(String host:DEFAULT_HOST_SET){
				try {
					mp.readPingThreadOutput(host);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Every NFS host is paired with every volume, so the defaults give 2 × 6 = 12 pending
		// listing checks, and the run only ends when all of them have cleared.
		TreeSet<String> nfss=readFile(NFS_LIST_FILE);
		if(nfss.isEmpty()){
			for(String nfsHost:DEFAULT_NFS_SET){
				nfss.add(nfsHost);
			}
		}
		for(String nfs:nfss){
			for(String v:DEFAULT_XSAN_LOCS){
				mp.nfsCheckThread(nfs, v);	
			}
		}
		
		String cmd="ls -l /SUMxx";
		String[] expectedParts=new String[0];
	}
	
	/**
	 * Reads the first line of each non-empty file in LOCKFILE_DIR as an "ls -l" style line and
	 * flags it if its timestamp is older than LOCKFILE_HRS or more than six hours ahead, or if it
	 * fails to parse.
	 */
	private void doLockfileTimeChecks(){
		File[] filesCheck=new File(LOCKFILE_DIR).listFiles();
		Date cutoffTime=new Date();
		// 2 hours × 3,600,000 ms = 7,200,000 ms before now; anything stamped earlier counts as
		// stale.
		cutoffTime.setTime(cutoffTime.getTime()-(LOCKFILE_HRS*60*60*1000));
		Date nearFutureTime=new Date();
		// Six hours (21,600,000 ms) of slack ahead of now; a later stamp is taken as a misparsed
		// year.
		nearFutureTime.setTime(nearFutureTime.getTime()+(6*60*60*1000));
		for(File f:filesCheck){
			boolean foundProblem=false;
			String curErrStr="";
			try{
				if(f.length()>0){
					BufferedReader read=new BufferedReader(new FileReader(f));
					String line=read.readLine();
					String[] parts=line.split("/");
				
					read.close();
					
					// The text before the first "/" is the listing's prefix up to the path; its
					// trimmed last 12 characters are treated as the month, day and time columns.
					String outputPiece=parts[0].trim();
					String datePart=outputPiece.substring(outputPiece.length()-12);
					try{						
						Calendar timeCal=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						// The listing carries no year, so the current UTC year is put in front
						// before parsing with the year-bearing format.
						datePart=timeCal.get(Calendar.YEAR)+" "+datePart;						
						
						
						Date time=HCRConsts.timeFormatLsL_PacificWithYear.parse(datePart);
						if(time.before(cutoffTime)){
							curErrStr+="Lockfile log "+f.getAbsolutePath()+" is stale\n";
							curErrStr+=line+"\n";
							foundProblem=true;
						}
						// This case records the file in deadHosts and allError at once, so the
						// check below finds it already present and does not add its text a second
						// time.
						if(time.after(nearFutureTime)){
							curErrStr+="Lockfile log "+f.getAbsolutePath()+" is fishy ahead of 'now' (possible year change?)\n";
							curErrStr+=line+"\n";
							deadHosts.add(f.getName());
							allError += curErrStr;
							numErrorParts += 1;
							foundProblem=true;
						}
						// A problem on a log whose path contains "Irisplan" raises urgentIssues,
						// which forces the secondary alert in report().
						if(foundProblem){
							if(f.getAbsolutePath().contains("Irisplan")){
								urgentIssues=true;
								allError += "IRISPLAN LOCKFILE HAS PROBLEM\n";
							}															
						}
					}catch(Exception e){
						// A first-format parse failure is only an error if the second format also
						// fails; a successful alternate parse leaves the file unflagged.
						try{
							System.out.println("trying alternate parse of "+datePart);
							Date altTime=HCRConsts.timeFormatLsL_PacificWithoutHM.parse(datePart);
							System.out.println("letting it go, got a valid date from it: "+altTime+"\n");												
						}catch(Exception ee){
							allError += "Lockfile log "+f.getAbsolutePath()+" has parse error\n";												
							numErrorParts += 1;							
							deadHosts.add(f.getName());
							foundProblem=true;							
						}
					}
				}
			}catch(Exception e1){e1.printStackTrace();}
			
			// Error text is added only when the file first enters deadHosts, so a lockfile that
			// stays bad is reported once, not every run.
			if(foundProblem){
				if(!deadHosts.contains(f.getName())){
					deadHosts.add(f.getName());
					allError += curErrStr;
					numErrorParts += 1;							
				}
			}else{
				// A clean file that had been in deadHosts produces a restoration line and leaves
				// the set.
				if(deadHosts.remove(f.getName())){
					allRestore += "Lockfile log "+f.getAbsolutePath()+" has returned to ok";
				}					
			}
		}
		
	}
	
	/**
	 * Mails a fixed stack-up warning to two addresses through the string form of sendmail.
	 */
	private static void sendImmediateErr() throws IOException{
		String message="multiple MachinePinger instances seen via lockfile; check xema nfs/process overrun";
		String[] emails={"ops.alerts@corp.example", "ops.pager@mail.example"};
		MachinePinger.sendmail("MachinePingerStackup", message, emails);
	}
	
	/**
	 * Parses the single line of REBOOT_FILE; set to UTC in the constructor so the stored stamp is
	 * read as UTC.
	 */
	private DateFormat rebootFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
	private Date rebootDate;
	private TreeSet<String> deadHosts;
	
	public static final String LOGFILE="/Users/cronuser/DesktopCron/pingLog.txt";
	
	/**
	 * deadHosts is seeded from the previous run's DOWN_HOSTS_FILE, which is what lets checks tell
	 * a new failure from a repeated one and report restorations.
	 */
	public MachinePinger(){
		deadHosts=readFile(DOWN_HOSTS_FILE);
		allOutput=new Date().toString()+"\n";
		pending=new HashSet<String>();
		rebootFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try{
			// Any failure reading or parsing the reboot file is swallowed and leaves rebootDate
			// null, which only suppresses the "got reboot date" log lines.
			BufferedReader read=new BufferedReader(new FileReader(REBOOT_FILE));
			String line=read.readLine();
			rebootDate=rebootFormat.parse(line.trim());
			read.close();
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Appends the run's output to LOGFILE, mails restorations and errors, persists deadHosts for
	 * the next run, and escalates when needed; any exception is printed and the rest of the steps
	 * are skipped.
	 */
	private void report(){
		try{			
			BufferedWriter write=new BufferedWriter(new FileWriter(LOGFILE, true));
			write.write(allOutput+"\n");
			write.close();
			// A restoration mail is sent only when some host or lockfile came back this run, and
			// it lists the hosts still in deadHosts.
			if(allRestore.length()>0){
				write=new BufferedWriter(new FileWriter(RESTOREMAIL));
				write.write("Restoration report made at "+new Date()+"\n");
				write.write(allRestore);				
				if(!deadHosts.isEmpty()){
					write.write("problem hosts still include:\n");
					for(String d:deadHosts){
						write.write(d+", ");
					}
					write.write("\n");
				}
				write.close();
				File f=new File(RESTOREMAIL);
				String[] emails={"ops.alerts@corp.example"};
				String subject="FixedReport";
				// When nothing remains dead, the subject gains "_ALL_CLEAR" and a one-line note
				// also goes to the secondary address.
				if(deadHosts.isEmpty()){
					subject+="_ALL_CLEAR";
					write=new BufferedWriter(new FileWriter(RESTOREMAIL_GMAIL));
					write.write("Restoration report made at "+new Date()+"\n");
					write.close();
					File gf=new File(RESTOREMAIL_GMAIL);
					String[] gmails={"ops.pager@mail.example"};
					sendmail(subject, gf, gmails);
				}
				sendmail(subject, f, emails);
			}
			// Reboot notices collected from uptime files are placed ahead of all other errors in
			// the error mail.
			allError=allRebootError+allError;
			if(allError.length()>0){
				System.out.println("got some error: \n"+allError);
				write=new BufferedWriter(new FileWriter(ERRMAIL));
				write.write("Error report made at "+new Date()+"\n");
				write.write(allError);
				write.close();
				File f=new File(ERRMAIL);
				String[] emails={"ops.alerts@corp.example"};
				sendmail("BrokenReport", f, emails);	
			}
			// Rewritten every run, so the next run's constructor starts from exactly this set.
			BufferedWriter deadHostWrite=new BufferedWriter(new FileWriter(DOWN_HOSTS_FILE));
			for(String d:deadHosts){
				deadHostWrite.write(d+"\n");
			}
			deadHostWrite.close();
			// For example, six error entries, six dead hosts or any urgent flag sends the
			// secondary alert, which carries only a header line while the full text goes to the
			// primary address.
			if(numErrorParts>5 || deadHosts.size()>5 || urgentIssues){
				//many or urgent problems also alert the secondary address
				write=new BufferedWriter(new FileWriter(ERRMAIL_GMAIL));	
				write.write("Significant error report made at "+new Date()+"\n");
				write.close();
				File gf=new File(ERRMAIL_GMAIL);				
				String[] gmails={"ops.pager@mail.example"};
				sendmail("BrokenReport", gf, gmails);	
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static String ERRMAIL="/Users/cronuser/DesktopCron/pingErr.txt";
	public static String ERRMAIL_GMAIL="/Users/cronuser/DesktopCron/pingErrGmail.txt";
	public static String RESTOREMAIL="/Users/cronuser/DesktopCron/pingBack.txt";	
	public static String RESTOREMAIL_GMAIL="/Users/cronuser/DesktopCron/pingBackGmail.txt";
	public static final String UPTIME_FLAG="load average";
	/**
	 * 30,000 ms that each CmdTimeoutThread sleeps before looking at its process.
	 */
	public static final long TIMEOUT=1000*30;
	/**
	 * Plain log of every reply read, prefixed by the start time, appended to LOGFILE in report().
	 */
	private String allOutput;
	private String allError="";
	private String allRestore="";
	/**
	 * Counts separate error entries; more than 5 triggers the secondary alert.
	 */
	private int numErrorParts=0;
	private String allRebootError="";
	/**
	 * Tags of checks whose result has not been handled yet; report() runs only once it is empty.
	 */
	private HashSet<String> pending;
	private synchronized void addPending(String h){
		pending.add(h);
	}
	/**
	 * Judges one host from the uptime output file written for it, adding to the shared error,
	 * restore and deadHosts state rather than returning a result.
	 */
	private void readPingThreadOutput(String host) throws IOException {
		long curTime=System.currentTimeMillis();		
		File outputFile=new File("/Users/cronuser/DesktopCron/uptime_"+host+".txt");
		String errString="";
		boolean foundProblemThisTime=false;
		if(outputFile.exists()){
			// A file untouched for over 10 minutes (600,000 ms) is reported each run, but
			// staleness alone does not put the host into deadHosts.
			if(curTime-outputFile.lastModified()>(10*60*1000)){
				Date d=new Date();
				d.setTime(outputFile.lastModified());
				errString+=outputFile+" is stale, last written at "+d+"\n";				
			}
			
			BufferedReader read=new BufferedReader(new FileReader(outputFile));
			String outputResultBase=host+":  ";
			String outputResult=outputResultBase;
			while(true){
				String line=read.readLine();
				if(line==null){
					break;
				}else{
					outputResult+=line+"\n";
					// For these hosts a recent reboot is checked on every line of output.
					if(host.equals("sdowww") || host.equals("irisplan") || host.equals("irisplan2") || host.equals("heliodb4") || host.equals("web1") || host.equals("prism") || host.equals("orbit") || host.equals("dune") || host.equals("10g-new")){
						if(rebootDate!=null){
							allOutput+="got reboot date of "+rebootDate+" from "+REBOOT_FILE+" - possibly obsolete\n";
						}
						// A line with "up" but no "day" means uptime under a day, so the box has
						// rebooted recently.
						if(line.contains("up") && !line.contains("day")){
							boolean isFixed=false;
							try{
								// Commas are removed and the text from "up" split on whitespace;
								// for "up 3:25, 2 users" parts[1] is "3:25", giving 3 × 3,600,000
								// + 25 × 60,000 = 12,300,000 ms since reboot.
								String[] parts=GenUtil.whitespaceSplit(line.substring(line.indexOf("up")).replaceAll(",", ""));
								String timepiece=parts[1];
								if(timepiece.contains(":")){
									String[] parts2=timepiece.split(":");
									long msSinceReboot=Integer.parseInt(parts2[0])*60*60*1000;
									msSinceReboot+=Integer.parseInt(parts2[1])*60*1000;
									File fixFile=new File("/Users/cronuser/DesktopCron/"+host+"Fixed.txt");
									if(fixFile.exists()){
										long msSinceFix=(new Date()).getTime()-fixFile.lastModified();
										// The reboot counts as handled only if the host's Fixed
										// file was touched after it, that is less time ago than
										// the uptime; an uptime without a colon, such as "40
										// mins", is never treated as fixed.
										if(msSinceFix<msSinceReboot){
											isFixed=true;
										}
									}
								}
								
							}catch(Exception e){
								allOutput+=e.getMessage();
							}
							// Unhandled reboots go to allRebootError, not allError, so report()
							// puts them first, and they always raise urgentIssues.
							if(!isFixed){
								urgentIssues=true;
								allRebootError+="WEB SERVER REBOOTED RECENTLY "+host+" "+line+"\n";
								
								allRebootError+="fix server, then....\ntouch /Users/cronuser/DesktopCron/"+host+"Fixed.txt\n";
								if(host.equalsIgnoreCase("irisplan")){
									allRebootError+="since irisplan, check on green rsynclock, web rsynclock (both of them!   /home/web/IrisplanNewRsync , /home/web/SunInTimeRsyncXsan), and planning server, and apache server\n";									
								}
								if(host.equalsIgnoreCase("sdowww")){
									allRebootError+="since sdowww, check on start_cvfs.sh, apache, tomcat, and idl webservices\n";									
								}
								if(host.equalsIgnoreCase("irisplan2")){
									allRebootError+="since irisplan2, check on cronuser rsyncs/logins for mirroring from primary server\n";									
								}
								if (host.startsWith("10g")){
									allRebootError+="since 10g, check 10g-new for ssh key for JSOC JPEG2000 rsync\n";
								}
							}							
						}
					}
				}
			}
			read.close();
			// deadHosts.add returns false for a host already down, so the detailed text appears
			// only on the first failing run while foundProblemThisTime still blocks a restore.
			if(outputResult.toLowerCase().contains("timeout") || outputResult.toLowerCase().contains("timed out")){
				foundProblemThisTime=true;
				if(deadHosts.add(host)){
					errString+="output error case on "+host+": "+outputResult+"\n";
				}
			}
			// A reply with "load average" must also contain every EXPECTED_UPTIME_REPLY_BITS
			// entry; one without it counts as no uptime stats.
			if(outputResult.contains(UPTIME_FLAG)){
				boolean foundAllExpected=true;
				for(String s:EXPECTED_UPTIME_REPLY_BITS){
					if(!outputResult.contains(s)){
						foundAllExpected=false;
					}
				}
				if(!foundAllExpected){
					foundProblemThisTime=true;
					
					if(deadHosts.add(host)){
						errString+="missing some of bits "+Arrays.toString(EXPECTED_UPTIME_REPLY_BITS)+" on reply from host "+host;
					}
				}
				if(host.equals("sdowww")){
					try{
						// The text after "load average:" is split on commas and each value parsed;
						// any value above 50 adds a warning, and a parse failure marks the host
						// dead and counts an error.
						String loadBit=outputResult.substring(outputResult.indexOf("load average:")).replace("load average:","");
						String[] loadParts=loadBit.split(",");
						for(String l:loadParts){
							Double loadNumeric=Double.parseDouble(l);
							if(loadNumeric>50){
								//arbitrary limit, watching for saturating loads
								errString+=host+" has worrying load of "+loadNumeric+"; consider reboot?\n";
							}
						}
					}catch(Exception e){
						allError+=" issue parsing load for "+host+"\n";
						e.printStackTrace();
						allError+=e.getMessage()+"\n";
						deadHosts.add(host);
						numErrorParts+=1;
					}
				}
			}else{
				foundProblemThisTime=true;
				if(deadHosts.add(host)){
					errString+="no uptime stats for "+host+"\n";
				}
			}
			allOutput+=outputResult;
		}else{
			errString+="can't find "+outputFile+"\n";
			// A missing output file is always an error; for these hosts it also raises
			// urgentIssues.
			if(host.equals("sdowww") || host.equals("irisplan") || host.equals("heliodb4") || host.equals("web1")){
				//SCREAM if any of these are gone!
				urgentIssues=true;
			}
		}			
		// A host leaves deadHosts only on a run with no error text and no problem found.
		if(errString.length()>0){
			allError+=errString+"\n";
			numErrorParts+=1;
		}else{
			if(!foundProblemThisTime){
				if(deadHosts.remove(host)){
					allRestore+="server "+host+" appears to be back up";
				}
			}
		}
	}
	
	/**
	 * Handles a finished or still-running process for one pending tag, then ends the whole run if
	 * it was the last one; being synchronized with timeoutClearPending, only one result is
	 * processed at a time.
	 */
	private synchronized void returnClearPending(String host, Process p, String origCmd, String[] expectedOutputBits) {
		pending.remove(host);
		String errString="";
		boolean readStreams = false;
		try{
			int status=0;
			try{
				// exitValue throws if the process is still running, and then its streams are not
				// read at all.
				status = p.exitValue();
				if(status!=0){
					errString+="nonzero exit status on "+host+"\n";
				}
				readStreams = true;
			}catch(IllegalThreadStateException i){
				errString+="uptime not done after timeout on "+host+"\n";
			}
			boolean gotUptime = false;
			// The stdout reboot check mirrors readPingThreadOutput but writes to allError and does
			// not raise urgentIssues.
			if(readStreams){
				InputStream is=p.getInputStream();
				BufferedReader read=new BufferedReader(new InputStreamReader(is));
				String outputResultBase=host+":  ";
				String outputResult=outputResultBase;
				while(true){
					String line=read.readLine();
					if(line==null){
						break;
					}else{
						outputResult+=line+"\n";
						if(host.equals("sdowww") || host.equals("irisplan") || host.equals("heliodb4") || host.equals("web1") || host.equals("prism") || host.equals("orbit") || host.equals("dune")){
							if(rebootDate!=null){
								allOutput+="got reboot date of "+rebootDate+" from "+REBOOT_FILE+" - possibly obsolete\n";
							}
							if(line.contains("up") && !line.contains("day")){
								boolean isFixed=false;
								try{
									String[] parts=GenUtil.whitespaceSplit(line.substring(line.indexOf("up")).replaceAll(",", ""));
									String timepiece=parts[1];
									if(timepiece.contains(":")){
										String[] parts2=timepiece.split(":");
										long msSinceReboot=Integer.parseInt(parts2[0])*60*60*1000;
										msSinceReboot+=Integer.parseInt(parts2[1])*60*1000;
										File fixFile=new File("/Users/cronuser/DesktopCron/"+host+"Fixed.txt");
										if(fixFile.exists()){
											long msSinceFix=(new Date()).getTime()-fixFile.lastModified();
											if(msSinceFix<msSinceReboot){
												isFixed=true;
											}
										}
									}
									
								}catch(Exception e){
									allOutput+=e.getMessage();
								}
								if(!isFixed){
									allError+="WEB SERVER REBOOTED RECENTLY "+host+" "+line+"\n";
									allError+="fix server, then....\n touch /Users/cronuser/DesktopCron/"+host+"Fixed.txt\n";
									if(host.equalsIgnoreCase("irisplan")){
										allError+="since irisplan, check on green rsynclock, and planning server, and apache server\n";									
									}
									numErrorParts+=1;
								}							
							}
						}
					}
				}
				read.close();
				// Stderr lines mentioning "permission denied" are dropped and the rest joined with
				// newlines.
				InputStream es=p.getErrorStream();
				read=new BufferedReader(new InputStreamReader(es));
				String outputError="";
				while(true){
					String line=read.readLine();
					if(line==null){
						break;
					}else{
						if(line.toLowerCase().contains("permission denied")){
							//permission denied lines are skipped
							continue;
						}
						if(outputError.length()>0){
							outputError+="\n";
						}
						outputError+=line;
					}
				}
				// For listings, each expected entry missing from stdout adds an error line.
				if(origCmd.contains("ls -l")){
					//if this, this is NFS
					for(String outBit:expectedOutputBits){
						if(!outputResult.contains(outBit)){
							errString+=origCmd+" did not find "+outBit+"\n";
						}
					}
				}
								
				boolean bypass=false;
				// A timeout in stdout overrides all stderr and expected-entry checks below.
				if(outputResult.toLowerCase().contains("timeout") || outputResult.toLowerCase().contains("timed out")){
					//one or the other should happen but sometimes one, sometimes the other
					errString+="output error case on "+host+": "+outputResult;
				}else{
					if(outputError.length()>0){
						String filenameLog="/Users/cronuser/DesktopCron/RawErrorPing"+host+".txt";
						try{
							BufferedWriter write=new BufferedWriter(new FileWriter(filenameLog));
							write.write(outputError);
							write.close();
						}catch(Exception e){}
						// Raw stderr is saved per host before the known harmless messages in
						// ERROR_IGNORE_BITS are removed from it.
						for(String bit:ERROR_IGNORE_BITS){
							outputError=outputError.replace(bit, "");
						}
						outputError=outputError.trim();
						
						// bypass login banners, near-empty stderr and xauth lock complaints
						bypass=outputError.startsWith("*****") && (outputError.endsWith("******\n") || outputError.endsWith("******")) && outputError.contains("property of Example Corp");
						// What is left after trimming is ignored if it is a framed banner, shorter
						// than 5 characters, or an xauth lock complaint.
						bypass=bypass || outputError.length()<5;
						bypass=bypass || (outputError.startsWith("/usr/bin/xauth:  error in locking authority file") && outputError.endsWith(".Xauthority"));											

						if(!bypass){
							errString+="error on ssh "+host+": "+outputError;
						}
					}else{
						if(outputError.length()==0 && outputResult.equals(outputResultBase)){
							//nothing came back beyond the host prefix
							errString+="no stdout or stderr on update cmd for "+host;
						}else{										
							if((!origCmd.contains("uptime") && !origCmd.contains("UptimeScript")) || outputResult.contains("load average")){
								boolean foundAllExpected=true;
								for(String s:expectedOutputBits){
									if(!outputResult.contains(s)){
										foundAllExpected=false;
									}
								}
								if(!foundAllExpected){
									errString+="missing some of bits "+Arrays.toString(expectedOutputBits)+" on reply from host "+host;
								}
							}else{
								errString+="no uptime stats for "+host;
							}
						}
					}
				}
				// gotUptime is only true for uptime-style commands whose reply has "load average";
				// listing checks never set it.
				if(((origCmd.contains("uptime")) || origCmd.contains("UptimeScript")) && outputResult.contains("load average")){
					gotUptime = true;
				}
				allOutput+=outputResult+"\n";
			}
			p.getErrorStream().close();
			p.getInputStream().close();
			p.getOutputStream().close();
			// On web1 with good uptime output, an error string containing the shell's then/endif
			// complaint is cleared entirely.
			if(host.equals("web1") && gotUptime){				
				if(errString.contains("then: then/endif not found")){
					errString="";
					System.out.println("let weird then/endif error go on web1");
				}
			}		
			if(errString.length()>0){
				// An error is recorded when the host first enters deadHosts, or again when the
				// text starts with "NFS".
				if(!deadHosts.contains(host) || errString.startsWith("NFS")){
					deadHosts.add(host);
					allError+=errString+"\n";
					numErrorParts+=1;
				}
			}else{				
				if(deadHosts.remove(host)){
					allRestore+="server "+host+" appears to be back up";
				}
			}
		}catch(Exception e){
			allError+="exception processing results for "+host+"\n";
			allError+=e.getMessage()+"\n";
			numErrorParts+=1;
		}
		// The last check to clear reports, deletes the lockfile and exits the JVM, which also ends
		// any other threads.
		if(allDone()){
			report();
			File toErase=new File(LOCKFILE);
			toErase.delete();
			System.out.println("done at "+new Date());
			System.exit(0);
		}
	}

	/**
	 * Must be called while holding this instance's lock, as both callers are synchronized.
	 */
	private synchronized boolean allDone(){
		return pending.isEmpty();
	}

	/**
	 * Records the timeout error only if the tag is still pending and not already dead, so a host
	 * stuck across runs is mailed once.
	 */
	private synchronized void timeoutClearPending(String h, Process p, String errMsg) {
		if(pending.contains(h)){
			if(!deadHosts.contains(h)){
				allError+=errMsg+"\n";
				deadHosts.add(h);
				numErrorParts+=1;
			}
			pending.remove(h);
		}
		if(allDone()){
			report();
			File toErase=new File(LOCKFILE);
			toErase.delete();
			System.out.println("done at "+new Date());
			System.exit(0);
		}
	}

	/**
	 * waits TIMEOUT, then hands the process to returnClearPending if done or timeoutClearPending if still running
	 */
	public class CmdTimeoutThread extends Thread{
		
		private String hostkey;
		private Process proc;
		private String origCmd;
		private String errBase;
		private String[] expectedParts;
		/**
		 * @param hostkey tag of the host being checked
		 * @param p process to pick up at 30s
		 * @param cmd command the process runs
		 * @param errBase prefix of the error message on timeout
		 * @param expectedParts expected listing entries
		 */
		public CmdTimeoutThread(String hostkey, Process p, String cmd, String errBase, String[] expectedParts){
			this.hostkey=hostkey;
			proc=p;
			origCmd=cmd;
			this.errBase=errBase;
			this.expectedParts=expectedParts;
		}		
		
		@Override
		public void run(){
			try {
				// An interrupt just ends the wait early; the process is still judged below.
				sleep(TIMEOUT);//30 seconds
			} catch (InterruptedException e) {
			}
			// A process that has exited goes to full result parsing; one still running is
			// destroyed and reported with errBase plus the tag.
			try {
				proc.exitValue();
				//if this passes, the process is done.
				returnClearPending(hostkey, proc, origCmd, expectedParts);
			} catch (IllegalThreadStateException e) {
				proc.destroy();
				String errMsg=errBase+" "+hostkey;
				timeoutClearPending(hostkey,proc,errMsg);
			}
		}
	}
	
	/**
	 * Exact stderr fragments removed before deciding whether an ssh error is real.
	 */
	public static final String[] ERROR_IGNORE_BITS = new String[]{"X11 forwarding request failed on channel 0",
		"initgroups cronuser 20: Operation not permitted",
		"ssh_keysign: no reply",
		"sign using hostkey ecdsa-sha2-nistp256 SHA256:IavbBFB6VKXOio8l6VJJ9I3RUgdWxWXM6C7V44nYZxc failed",
		"fts_read: Connection reset by peer",
	};
	
	public static String[] EXPECTED_SATURN_CONTENTS=new String[]{"trace", "sanhome"};
	/**
	 * expected entries of a sanhome listing
	 */
	public static String[] EXPECTED_SANHOME_CONTENTS=new String[]{"userdir1", "cronuser", "userdir2"};	
	/**
	 * always expected parts of uptime reply
	 */
	public static String[] EXPECTED_UPTIME_REPLY_BITS=new String[]{"up","load","average"};
	
	/**
	 * for checking NFS continuity using "ls -l" against a volume known to exist on the host in question; the result is picked up by a CmdTimeoutThread
	 * @param host NFS home
	 * @param volName volume to list under /net/host/Volumes/
	 */
	public void nfsCheckThread(String host, String volName){
		// For host "vela" and volume "janus" this runs "ls -l  /net/vela/Volumes/janus/" under tag
		// "vela-janus", expecting "cache" and "sanhome".
		String cmd="ls -l  /net/"+host+"/Volumes/"+volName+"/";
		String tag=host+"-"+volName;
		addPending(tag);
		Process p;
		try {
			p = Runtime.getRuntime().exec(cmd);
			// Volumes not matched below are expected to contain EXPECTED_SATURN_CONTENTS; names
			// compare case-insensitively.
			String[] expectedParts=EXPECTED_SATURN_CONTENTS;
			if(volName.equalsIgnoreCase("oberon")){
				expectedParts=new String[]{"viz", "ssw", "sanhome4"};
			}
			if(volName.equalsIgnoreCase("sedna")){
				expectedParts=new String[]{"viz", "ssw"};
			}
			if(volName.equalsIgnoreCase("janus")){
				expectedParts=new String[]{"cache", "sanhome"};
			}
			if(volName.equalsIgnoreCase("ariel")){
				expectedParts=new String[]{"ssw", "sanhome1", "triton2"};
			}
			if(volName.equalsIgnoreCase("mars")){
				expectedParts=new String[]{"sdo", "ssw-new", "archive1"};
			}
			if(volName.equalsIgnoreCase("mimas")){
				expectedParts=new String[]{"sdo", "ssw-new", "archive1"};
			}
			if(volName.equalsIgnoreCase("eros")){
				expectedParts=new String[]{"iris", "sdotc"};
			}
			if(volName.equalsIgnoreCase("vesta")){
				expectedParts=new String[]{"archive1", "ssw", "viz"};
			}
			CmdTimeoutThread ptt=new CmdTimeoutThread(tag, p, cmd, "NFS error on "+cmd, expectedParts);
			ptt.start();
		} catch (Exception e) {
			allError+="SCRIPT ISSUE - starting NFS check for "+host+"\n";
			numErrorParts+=1;
		}	
	}
	
	/**
	 * Writes the text to tempMail.txt under the HOME directory, mails it with the file form, then
	 * deletes the file.
	 */
	public static void sendmail(String subject, String contentStr, String[] addrs) throws IOException{
		String tempFilePath=System.getenv("HOME")+File.separator+"tempMail.txt";
		File tempFile=new File(tempFilePath);
		BufferedWriter bw=new BufferedWriter(new FileWriter(tempFile));
		bw.write(contentStr);
		bw.close();
		sendmail(subject,tempFile,addrs);
		tempFile.delete();
	}
	
	public static void sendmail(String subject, File content, String[] addrs) {
		for(String email:addrs){
			// The subject is passed unquoted to tcsh, so it must be one word, as every subject
			// here is; each address waits for its own mail process.
			String mailcmd="more "+content.getAbsolutePath()+" | mail -s "+subject+" "+email;
			String[] cmdArr=new String[]{"/bin/tcsh", "-c", mailcmd};
			System.out.println(mailcmd);
			try {
				Process p=Runtime.getRuntime().exec(cmdArr);
				p.waitFor();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
