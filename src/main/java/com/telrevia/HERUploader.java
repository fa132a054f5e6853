/*
 * Uploads VOEvent XML into the knowledge base from files, directories or strings, using a
 * background thread that drains three pairs of queues: open, closed and revision.
 * addAllInDirectory checks each file against the database to decide whether to queue it for import
 * or revision, or skip it. go starts RunThread, which on each pass drains the open pair, then the
 * closed pair, then the revision pair. Failures are written as stack-trace files under ERROR_DIR.
 * setUsername, setSuccesDestdir and setRmCmdsOnlyDups must be called before go, and
 * setKillWhenDone lets the thread exit once the queues drain.
 */
package com.telrevia;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.KBVOEventImporter2;
import com.telrevia.heliokb.ingest.VOEventsParser;
import com.telrevia.heliokb.ingest.VOEventsParserDOM;
import com.telrevia.heliokb.util.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.ParserConfigurationException;

import net.ivoa.xml.voEvent.v11.VOEventDocument;

public class HERUploader
{
  /**
   * Filenames and strings are routed to the open or closed queue by their content. The revision
   * queues are filled only by addAllInDirectory, and anything taken from them is always revised
   * rather than imported.
   */
  ConcurrentLinkedQueue<String> filenameOpenQueue;
  ConcurrentLinkedQueue<String> filenameClosedQueue;
  
  ConcurrentLinkedQueue<String> stringOpenQueue;
  ConcurrentLinkedQueue<String> stringClosedQueue;

  ConcurrentLinkedQueue<String> filenameReviseQueue;
  ConcurrentLinkedQueue<String> stringReviseQueue;

  RunThread run;
  KBVOEventImporter2 kbvoei;

  /**
   * Once set, RunThread returns at the first check that finds the file queues and the open and
   * closed string queues empty, so all work must be queued before the thread reaches that check.
   */
  private boolean killWhenDone=false;

  public final static String LOGFILE="VOEventUploadLog.txt";
  private boolean LOGGING = false;
  public final static int LOG_FREQ=25;
  private String logdir ;

  public static int UPLOAD_INTERVAL=200;
  public final static boolean TIME_UPLOADS = false;

  private Map<String,Long> times;
  /**
   * Ivorns imported during this run, shared by every queue; a later event with the same ivorn is
   * revised instead of imported.
   */
  private Set<String> openedIvorns;
  private String destdir;

  private boolean rmCmdsOnlyDuplicates=false;

  private String username;
  
  public static final String SUPERSEDE_SUGGEST = "Did you mean to supersede?";

  
  public static final int WAIT_PERIOD = 500;


  public
  HERUploader(){
    filenameOpenQueue = new ConcurrentLinkedQueue<String>();
    filenameClosedQueue = new ConcurrentLinkedQueue<String>();

    stringOpenQueue = new ConcurrentLinkedQueue<String>();
    stringClosedQueue = new ConcurrentLinkedQueue<String>();

    filenameReviseQueue = new ConcurrentLinkedQueue<String>();
    stringReviseQueue = new ConcurrentLinkedQueue<String>();
    openedIvorns = new HashSet<String>();
    try{
    kbvoei = new KBVOEventImporter2();
    }catch(IOException ioe){ioe.printStackTrace();}
    
    // The error directory depends on the host name; otherwise the static default relative path is
    // used. Because ERROR_DIR is static, the choice applies to every instance.
    String host = GenUtil.getHostname();
    
    
    
    if(host.contains("irisplan")){
      ERROR_DIR="/Users/web/FailedUploads/";
    }
    if(host.contains("xema")){
      ERROR_DIR="/Users/uploader/FailedUploads/";      
    }

    if(host.contains("eltoro")){
      ERROR_DIR="/home/uploader/FailedUploads/";
    }

    if(host.contains("ultra")){
      ERROR_DIR="/home/uploader/FailedUploads/";
    }

    if(host.contains("solserv")){
      ERROR_DIR="/home/uploader/FailedUploads/";
    }
    
    File errDir = new File(ERROR_DIR);
    if(!errDir.exists()){
      errDir.mkdirs();
    }
    
    if(!errDir.isDirectory()){
      System.err.println("cannot make/access error directory "+ERROR_DIR);
    }
    

    
  }

  public void setRmCmdsOnlyDups(boolean value){
    this.rmCmdsOnlyDuplicates=value;
  }

  public void
  go(){
    this.run = new RunThread();
    // The thread falls back to the USER environment variable when no name was set before this
    // point.
    if(username!=null){
    	run.setUser(username);
    }
    run.start();
  }
    
  public void
  addFilenameForUpload(String filename){
    // A filename containing "Open" or "open" anywhere in its path, not just in the file name, goes
    // to the open queue, which is processed first on each pass.
    if(filename.contains("Open")||filename.contains("open")){
      filenameOpenQueue.add(filename);
    }else{
      filenameClosedQueue.add(filename);
    }
  }

  public void
  addFilenameFromFilename(String prefix,String filename){
    try(BufferedReader read = new BufferedReader(new FileReader(filename))){
      for(;;){
        String line = read.readLine();
        if(line==null){break;}
        // No separator is added, so prefix "/data/" with line "a.xml" gives "/data/a.xml", while
        // prefix "/data" gives "/dataa.xml".
        addFilenameForUpload(prefix+line);
      }
    }catch(IOException e)
    {e.printStackTrace();}
  }

  public void
  addFilenamesForUpload(Collection<String> filenames){
    for(String f:filenames){
      addFilenameForUpload(f);
    }
  }

  /**
   * Adds filenames to the upload queue, which will then be committed.
   *
   *@param dir the directory to proocess
   *@param firstDepth true if this is the first run of the method, false indicates recursion
   *@param doRecurse true if you also want to recurse into subdirectories
   */
  public void
  addAllInDirectory(File dir,boolean firstDepth,boolean doRecurse){
    String baseDir = dir.getAbsolutePath();

    if(LOGGING){
      if(firstDepth){
        logdir=baseDir;
      }
    }
    // Subdirectories are queued depth-first before this directory's own files.
    if(doRecurse){
      dir.listFiles();
      for(File dirMaybe : dir.listFiles()){
        if(dirMaybe.isDirectory()){
          addAllInDirectory(dirMaybe,false,doRecurse);
        }
      }
    }
    String [] filenames = dir.list();
    System.out.println("found "+filenames.length+" filenames");
    
    // The TreeSet gives lexicographic upload order within a directory and drops only exact
    // duplicate names.
    TreeSet<String> sorter = new TreeSet<String>();
    for(String f : filenames){
      if(f.endsWith(".xml")){
        sorter.add(f);
      }
    }
    int count=0;
    for(String f : sorter){
      try{
        String fullPath = baseDir+"/"+f;
        EventStatus stat =checkForObsoletedByHEK(fullPath);
         switch(stat){
        case NEW:
          addFilenameForUpload(fullPath);
          break;
        case REVISE:
          System.out.println("revision case for "+fullPath);
          addFilenameForRevise(fullPath);
          break;
        case OBSOLETE:
          System.out.println("newer version of "+fullPath+" is in HEK, ignoring this one (if made revision, update Who: Date)");
          break;
        default :break;
        }
        count++;
        if((count%500)==0){
          System.out.println(count);
        }
      }catch(Exception e){e.printStackTrace();
        // A failed database check writes an error file and skips this file without stopping the
        // rest of the directory.
        genErrorForFilename(baseDir+"/"+f,e);}
    }
  }
  
  private void
  addFilenameForRevise(String fullPath){
    filenameReviseQueue.add(fullPath);
  }

  public void
  setKillWhenDone(){
    killWhenDone = true;
  }

  public void 
  addXMLStringForUpload(String xmltext){
    // Any XML containing the text "expires" anywhere counts as open.
    if(xmltext.contains("expires")){
      stringOpenQueue.add(xmltext);
    }else{
      stringClosedQueue.add(xmltext);
    }
  }
  
  private
  class RunThread
  extends Thread{
	  private Set<String> rmCmds = new HashSet<String>();
	  private String usernameRT;
	  /**
	   * This always returns false, so the UPLOAD_INTERVAL sleep in the upload loop is skipped.
	   */
	  public boolean timeToWait(){
		  Calendar.getInstance();
		  return false;  		  
	  }
	  
	  public void
	  setUser(String name){
		  usernameRT=name;
	  }
	  
    public void
    processPriorityLevelOfQueues(ConcurrentLinkedQueue<String> filenameQueue,ConcurrentLinkedQueue<String> stringQueue)
    throws InvalidXmlException,IOException
    {
    	if(usernameRT==null){
    		usernameRT = System.getenv("USER");
    	}
    	// if its succesful put a mv command in here
      while(!filenameQueue.isEmpty())
      {
        int size = filenameQueue.size();
        System.out.println("\n\n\nFileQueueSize is "+size+"\n\n\n");
        // The file is only peeked here and stays at the head until it has been processed, so
        // waitForEmpty does not return while the last file is still uploading.
        String filename = filenameQueue.peek();
        System.out.println("Attempting file "+filename);
        
        //to avoid opening the file twice, first peek for the ivorn id
        String ivorn="";
        try{
        	// If this parse fails, ivorn stays empty and the import is still attempted.
        	VOEventDocument vod = VOEventDocument.Factory.parse(new File(filename));
        	ivorn = vod.getVOEvent().getIvorn();
        }catch(Exception e){e.printStackTrace();}


        if(LOGGING){
        if((size%LOG_FREQ)==0){
          
          String logFilename = logdir+"/"+LOGFILE;
          try{
            BufferedWriter bw = new BufferedWriter(new FileWriter(logFilename));
            bw.write(filename+"\n");
            bw.write(size+" files to go");
            bw.close();
          }catch(IOException ioe){ioe.printStackTrace();}
        }
        }

    
        try{
          long time1 = 0;
          
//        if ivorn exists we know this is a revision
          if(
        	openedIvorns.contains(ivorn)
        	||
        	filenameReviseQueue==filenameQueue
        ){
        	  // An ivorn already imported in this run, or any file from the revision queue, is
        	  // revised; all other files are imported.
        	  kbvoei.reviseFile(new File(filename),usernameRT);
          }else{
        	  kbvoei.importFile(new File(filename),usernameRT);
        	  // The placeholder ivorn is not recorded, so events that carry it are always imported
        	  // rather than revised.
        	  if(!ivorn.equalsIgnoreCase("Reserved for KB archivist: KB entry id")){
        		  openedIvorns.add(ivorn);
        	  }
          }
          // Successful import: the file is dequeued and then moved into destdir, replacing any
          // file of the same name there. A failed move is only printed, and the upload still
          // counts as done.
          filenameQueue.poll();
          if(destdir!=null){
            try{
              Path source = Paths.get(filename);
              Files.move(source, Paths.get(destdir).resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }catch(Exception moveErr){moveErr.printStackTrace();}
          }
        }catch(Exception e)
        {e.printStackTrace();
        // Dequeuing on failure keeps the loop from retrying the same head file forever.
        rmCmds.add("rm "+filenameQueue.poll().replace("./",""));
        genErrorForFilename(filename,e);
        }

        if(timeToWait()){
        	 try{Thread.sleep(UPLOAD_INTERVAL);}
          catch(Exception e){e.printStackTrace();}
        }

      }

      while(!stringQueue.isEmpty())
      {
        // Unlike files, strings are dequeued before processing, and the import uses the USER
        // variable rather than the archivist name.
        String xml = stringQueue.poll();
        System.out.println("\n\n\nStringQueueSize is "+stringQueue.size()+"\n\n\n");
    
        //to avoid opening the file twice, first peek for the ivorn id
        String ivorn="";
        try{
        	VOEventDocument vod = VOEventDocument.Factory.parse(xml);
        	ivorn = vod.getVOEvent().getIvorn();
        }catch(Exception e){e.printStackTrace();}
        
    
        try{
          long time1 = 0;
          if(
          	openedIvorns.contains(ivorn)
          	||
          	stringReviseQueue==stringQueue	
          ){
          	  kbvoei.reviseString(xml,System.getenv("USER"));
            }else{
        	  kbvoei.importString(xml,System.getenv("USER"));
        	  if(!ivorn.equalsIgnoreCase("Reserved for KB archivist: KB entry id")){
        		  openedIvorns.add(ivorn);
        	  }
            }
        }catch(Exception e)
        {e.printStackTrace();
        try{
          // Failed XML text is saved to a temporary string*.xml file in ERROR_DIR, so that
          // genErrorForFilename can name its error report after that file.
          Path saved = Files.createTempFile(Paths.get(ERROR_DIR), "string", ".xml");
          Files.writeString(saved, xml);
          genErrorForFilename(saved.toString(), e);
        }catch(IOException ioe){ioe.printStackTrace();}
        }
      }
    }

    @Override
    public void
    run(){
      for(;;){
        try{
          // The sleep runs before the exit check on every pass, so the thread waits WAIT_PERIOD
          // even when work is already queued.
          Thread.sleep(WAIT_PERIOD);
          if(
          (filenameOpenQueue.isEmpty()&&
           filenameClosedQueue.isEmpty())
          &&(filenameReviseQueue.isEmpty())
          &&
          (stringOpenQueue.isEmpty()&&
           stringClosedQueue.isEmpty())
          &&
          killWhenDone
          ){
            return;
          }

          // Open, then closed, then revision queues are drained on each pass. A revision queued
          // while the closed queue drains waits until the current closed call returns, then runs
          // on this same pass.
          processPriorityLevelOfQueues(filenameOpenQueue,stringOpenQueue);
          processPriorityLevelOfQueues(filenameClosedQueue,stringClosedQueue);
          processPriorityLevelOfQueues(filenameReviseQueue,stringReviseQueue);
        }catch (Exception ie)
        {ie.printStackTrace();}

      }
    }
  }
  public static String ERROR_DIR="./FailedUploads/";

  public void
  genErrorForFilename(String filename,Exception e){
    try{
      // Only the last path segment is kept: "dir/ev1.xml" becomes ERROR_DIR plus
      // "ev1.xmlError.txt", and removing ".xml" gives "ev1Error.txt". Each write overwrites
      // earlier reports of the same name.
      String[] parts = filename.split("/");
      filename=parts[parts.length-1];
      String storeFile = ERROR_DIR+filename+"Error.txt";
      storeFile = storeFile.replace(".xml","");
      BufferedWriter write = new BufferedWriter(new FileWriter(storeFile));
      write.write(filename+"\n");
      PrintWriter pw = new PrintWriter(write);
      e.printStackTrace(pw);
      pw.close();
      write.close();
    }catch(IOException ioe){ioe.printStackTrace();}
  }

  public void
  waitForEmpty(){
    // The loop polls every 500 ms until all six queues are empty. A string being uploaded has
    // already left its queue, so this can return before that upload finishes.
    while(
           (!filenameOpenQueue.isEmpty()||
            !stringClosedQueue.isEmpty())
           ||
           (!filenameClosedQueue.isEmpty()||
            !stringOpenQueue.isEmpty())
           ||
           (!filenameReviseQueue.isEmpty()||
            !stringReviseQueue.isEmpty())
           )
      {try{Thread.sleep(500);}
      catch(Exception e){e.printStackTrace();}
      }
  }
  
  public static void
  main(String[] args){
	  printUsage();
	  // Only 1, 3 or 5 arguments are accepted: the source directory plus up to two flag/value
	  // pairs. This odd count guarantees that args[index+1] exists for every flag.
	  if(args.length<1||args.length>5){
		return;  
	  }
	  if(args.length%2!=1){
		  return;
	  }
	  HERUploader upload = new HERUploader();
	  File dir = new File(args[0]);
	  if(!dir.exists()||!dir.isDirectory()){
		  System.out.println("Bad directory argument - aborting: "+args[0]);
		  return;
	  }
	  if(args.length>1){
		  for(int index=1;index<args.length;index+=2){
			  if(args[index].equals("-archivist")){
				  upload.setUsername(args[index+1]);
			  }else if(args[index].equals("-destdir")){
				  File testDestDir = new File(args[index+1]);
				  if(!testDestDir.exists()){
					  testDestDir.mkdirs();
				  }
				  if(!testDestDir.isDirectory()){
					  System.err.println("cannot create/write to "+args[index+1]+", aborting");
					  return;
				  }
				  upload.setSuccesDestdir(args[index+1]);
			  }else{
				  System.err.println("unrecognized option flag "+args[index]+", aborting");
				  return;
			  }
		  }
	  }
	  // Only the top directory is scanned, not its subdirectories, and every file is queued before
	  // the thread starts, so setKillWhenDone makes the thread stop once they are processed.
	  upload.addAllInDirectory(dir,true,false);
	  upload.setKillWhenDone();
	  upload.go();
  }

  private void
  setUsername(String name){
	  this.username=name;
  }
  private static void
  printUsage(){
	 String manual ="Syntax: "+" java -jar HERUpload.jar <sourceDir> <option> <option>\n";
	  manual+="sourceDir required, will attempt to upload/revise all xmls in directory.\n";
	  manual+="options choose from:\n";
  	  manual+="-archivist <name> : set kb_archivist to next argument; if not set will use $USER environment variable\n";
	  manual+="-destdir <directory> : if provided, move all events to a destination directory if they upload correctly\n";
	  System.out.println(manual);
  }
  private void
  setSuccesDestdir(String path){
	  this.destdir=path;
  }

  public int
  getSize(){
    // Only the open and closed queues are counted; the revision queues are not included.
    return filenameOpenQueue.size()+filenameClosedQueue.size()+stringOpenQueue.size()+stringClosedQueue.size();
  }
  private DateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private DateFormat voeventFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * The database statement and parser are created on the first check and reused for every later
   * file.
   */
  private Statement heliodb;
  private VOEventsParser parser;

  /**
   * Check to see if there is a newer version of xml in HEK - this is not always the case.
   * Returns NEW if the ivorn is not in the database, OBSOLETE if the database holds a newer
   * version, and REVISE otherwise.
   *
   *@param filename the xml to check
   */
  public EventStatus
  checkForObsoletedByHEK(String filename)
  throws IOException, ParserConfigurationException, InvalidXmlException,SQLException ,ParseException
  {
    if(heliodb==null){
      heliodb = Constants.initializeDBConnection().createStatement();
    }
    if(parser==null){
      parser=new VOEventsParserDOM();
    }

    parser.parse(new File(filename));
    String ivorn = parser.getValue("kb_archivid");
    // escape quotes so the ivorn cannot break out of the SQL string literal
    String quotedIvorn = ivorn==null ? null : ivorn.replace("'","''");
    String date = parser.getValue("kb_archivdate");
    boolean anyInDb = false;
    {
      // Any row with this ivorn, active or not, means the event already exists.
      String q1 = "select event_id from voevents_general where kb_archivid = '"+quotedIvorn+"'";
      ResultSet rs=  heliodb.executeQuery(q1);
      if(rs.next()){
        anyInDb=true;
      }
      rs.close();
    }
    
    if(!anyInDb)
    {
      return EventStatus.NEW;
    }
    String q2 ="select kb_archivdate from voevents_general where kb_archivid = '"+quotedIvorn+"' and active = 't'";
    boolean getMaxDateInstead = false;
    // The active row's date is preferred. Only when no active row exists is the latest
    // kb_archivdate across all rows for the ivorn used instead.
    Date dbDate = dbFormat.parse("1900-01-01 00:00:00");
    {
      ResultSet rs  = heliodb.executeQuery(q2);
      if(!rs.next()){
    	  getMaxDateInstead=true;
      }else{
      dbDate = dbFormat.parse(rs.getString(1));
      }
      rs.close();
	}
    if(getMaxDateInstead){
    	String q3 = "select max(kb_archivdate) from voevents_general where kb_archivid = '"+quotedIvorn+"'";
    	ResultSet rs = heliodb.executeQuery(q3);
    	if(!rs.next()){
    		throw new IOException("error - no date for any event for ivorn "+ivorn);
    	}
    	 dbDate = dbFormat.parse(rs.getString(1));
    	rs.close();
    }
    Date eventDate = voeventFormat.parse(date);
    // The comparison is strict, so equal timestamps give REVISE. For example, a database date one
    // hour later than the file's kb_archivdate gives OBSOLETE, while the same time or an earlier
    // one gives REVISE.
    if(dbDate.after(eventDate)){
      return EventStatus.OBSOLETE;
    }
    return EventStatus.REVISE;
  }
}
