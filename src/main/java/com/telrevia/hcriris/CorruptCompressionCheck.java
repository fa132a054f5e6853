/*
 * Tests compressed archives for corruption by running a tar listing or a gunzip test on each one,
 * and counts any stderr output as a failure. One entry point walks day by day from a start date to
 * now and turns each day into a folder path. It then recurses through every file below those
 * folders via checkFile, collecting bad paths in memory and appending them to a cache file as they
 * are found. A second entry point reads such report files, deletes each listed file and its
 * copies, resets the matching database flags, and writes an ls -l script of what it touched.
 */
package com.telrevia.hcriris;

import com.telrevia.solarb.HCRConsts;
import com.telrevia.solarb.OutputErrorSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * checks on files that produce errors when computation is attempted on them - gzip and tar check - likely
 * the results from corrupt or truncated moves or compressions - just check for errors, and record the
 * results in an output report - may give a few false positives for weird legitimate reasons
 */
public class CorruptCompressionCheck
{

   /**
    * Report file that each bad path is appended to while liveCacheMode is true; checkFile reopens
    * it for every failure instead of holding it open.
    */
   private String fileCacheResults;
   public CorruptCompressionCheck(String cacheFile)
   {
	   fileCacheResults = cacheFile;
   }
	
   /**
    * Only skipTimeoutCheckList clears this, and nothing sets it back, so every later check on the
    * same instance stops appending to the cache file.
    */
   private boolean liveCacheMode = true;
	
   public static final boolean DCV_MOVIES_ONLY = false;
   
   /**
    * Each day from startDate through now is formatted with pathFormatMonth and joined to the
    * level2_compressed root. The TreeSet keeps one copy of each resulting folder, so days that
    * format to the same folder collapse into one scan, and folders are visited in sorted order.
    * initDateFormats runs first because both formats are used here.
    */
   public void recurseMonthsFromDate(String startDate ) throws ParseException, InterruptedException, IOException
   {
      HCRConsts.initDateFormats();
      TreeSet<String> monthsToDo = new TreeSet<String>();
      Date cur = HCRConsts.irisObsdirFormat.parse(startDate);
      do {
         String folder = new StringBuilder().append("/irisa/data/level2_compressed/").append(HCRConsts.pathFormatMonth.format(cur)).toString();
         monthsToDo.add(folder);
         // Moves the parsed Date forward in place by 86400000 ms; because the test follows the
         // body, a start date later than now still adds its own folder once.
         cur.setTime(cur.getTime()+86400000L); //one day
      } while (!cur.after(new Date()));
      
      for (String folder : monthsToDo) recursePath(new File(folder));
      
   }
   
   
   public static void main(String[] args)
   {
      // Two arguments scan from a start date and then print the bad files; one argument is treated
      // as a directory of earlier reports and runs the correction pass instead.
      if (args.length != 2 && args.length != 1)
      {
         System.out.println("need one or two args - month to start from like 20171015_120000, file to cache bad results");
         System.exit(1);
      }
      if (args.length == 2)
      {
         CorruptCompressionCheck checker = new CorruptCompressionCheck(args[1]);

         try {
            checker.recurseMonthsFromDate(args[0]);
            checker.allPrint();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (args.length == 1)
      {
         // args[0] serves as both the cache file and the report directory here; the correction
         // pass never calls checkFile, so the cache file is not written.
         CorruptCompressionCheck checker = new CorruptCompressionCheck(args[0]);
         try {
            checker.correctFirstPassFiles(args[0]);
         } catch (Exception e) {
            e.printStackTrace();
         }
         
      }
      
   }
   
   
   /*
    * rechecks the files listed in an earlier report, with a long timeout and without appending to the cache file
    */
   private void skipTimeoutCheckList(final String srcFile) throws IOException, InterruptedException
   {
      // Turned off before rechecking so that files already listed in a report are not appended
      // again; it stays off for the rest of this instance's life.
      this.liveCacheMode = false;
      String line;
      BufferedReader read = new BufferedReader(new FileReader(srcFile));
      while (true)
      {
         line = read.readLine();
         if (line == null) break;
         if (line.contains("/irisa"))
         {
            // Everything before the first /irisa/ is dropped, so a report line with leading text
            // still yields the bare path.
            String absPath = line.substring(line.indexOf("/irisa/"));
            System.out.println("rechecking file "+absPath);
            // Uses a timeout of 3600 rather than the 180 passed by the folder scans.
            checkFile(absPath,3600);            
         }
      }
      read.close();
      
   }

   private void allPrint()
   {
	   System.out.println("all bad files: ");
	   for (String b : allBadFiles) System.out.println(b);
	   
   }
   
   /**
    * Grows across every checkFile call on this instance and is never cleared; allPrint dumps the
    * whole list.
    */
   private List<String> allBadFiles = new ArrayList<String>();
   
   public static final boolean DRYRUN = false; 

   public void recursePath(final File dir) throws InterruptedException, IOException
   {
      File [] parts = dir.listFiles(); 
      // listFiles gives null when the path is missing or is not a directory, so an absent folder
      // ends that branch quietly.
      if (parts == null) return;      
      for (File p : parts)
      {
         if (p.isDirectory())
         {
            recursePath(p);
         }
         else
         {
            // Depth-first: each subdirectory is finished before its later siblings are checked.
            checkFile(p.getAbsolutePath(),180);
         }
      }
   }
   
   public void checkFile(final String absPath, int timeout) throws InterruptedException, IOException
   {
	  String cmd = "";
      // tar.gz must be tested before .gz, since x.tar.gz also ends in .gz and would otherwise get
      // only a gzip test rather than a tar listing. Any name not ending in tar.gz, .tgz, .gz or
      // .tar returns without running a command.
      if (absPath.endsWith("tar.gz") || absPath.endsWith(".tgz"))
      {
         cmd = "tar -tzvf "+absPath;
      }
      else if (absPath.endsWith(".gz"))
      {
         cmd = "gunzip -t "+absPath;
      }
      else if (absPath.endsWith(".tar"))
      {
         cmd = "tar -tvf "+absPath;
      }
      else
      {
         return;
      }

      System.out.println("trying "+cmd);
      Date t1 = new Date();

      OutputErrorSet result = HCRConsts.runCmdGetOutputAndError(cmd, timeout);
      
      // Any stderr line at all marks the file bad, so harmless warnings printed by the tool also
      // count.
      if (!result.errList.isEmpty())
      {
         System.out.println("errs on "+absPath);
         for (String e : result.errList) System.out.println(e);
         allBadFiles.add(absPath);
         if (liveCacheMode)
         {
             // Opened in append mode and closed after each bad file, so the cache keeps every
             // result found before a crash or kill.
             BufferedWriter bw = new BufferedWriter(new FileWriter(fileCacheResults,true));
             bw.write(absPath+"\n");
             bw.close();
         }
      }
      else
      {
         // A timeout with neither stderr nor listing output is only printed as questionable; it
         // still falls through to the clean message and is not recorded.
         if (result.cmdTimedOut && result.outputList.isEmpty())
         {
            System.out.println("questionable: (timeout abort?)  "+absPath);
         }
         Date t2 = new Date();
         System.out.println("clean: "+absPath+" in "+(t2.getTime()-t1.getTime())+" millis");
      }         

      
   }
   
   /*
    * update db and remove the bad files - so data flow can retry to compress them
    */
   public void correctFirstPassFiles(String path)  throws SQLException, IOException, InterruptedException
   {


      // Overwritten on each run, with one ls -l line per file handled, then made executable at the
      // end.
      String LsLFile = "/sanhome/data_ops/ListBadCorruptCompressScript";
       
      String line;
      String user = System.getenv("USER");
      // Returns before the database or the script file is opened whenever USER is not data_ops.
      if (!"data_ops".equals(user))
      {
         System.err.println("the correction must run as data_ops - need to erase files and reset compression flags in DB together");
         return;
      }
      
      Connection conn = HCRConsts.connectHCR();
      try {
      BufferedWriter bw = new BufferedWriter(new FileWriter(LsLFile));
      try {
      
      // Clears every compression-started flag for one observation, matched on iris_obsshort.
      PreparedStatement ps = conn.prepareStatement("update voevents set movies_tarstarted = false, iris_compressionstarted = false, "+
            "martinsot_compstarted = false, martinaia_compstarted = false, "+
            " philsp_compstarted = false, "+
            " martinxrt_compstarted = false, martinsp_compstarted = false where iris_obsshort = ?");

      // ilike matches without regard to case, and the leading % lets any stored URL directory
      // match as long as the URL ends with the file name.
      PreparedStatement psSot = conn.prepareStatement("update voevents set philsp_compstarted = false where philsp_compurl ilike ? ");

      System.out.println("looking in path "+path);
      File [] srcFiles = new File(path).listFiles();
      if (srcFiles == null)
      {
         System.out.println("no path exists?: "+path);
      }
      else
      {
         for (File f : srcFiles)
         {
            // Every entry in the report directory is read as a text report, and each reader is
            // closed in the finally even if a line fails.
            BufferedReader read = new BufferedReader(new FileReader(f));
            try {
            while (true)
            {
               line = read.readLine();
               if (line == null) break;
               if (line.startsWith("/irisa/data/level2_compressed"))
               {
                  
                  bw.write("ls -l "+line+"\n");
                  
                  List<String> rmCmds = new ArrayList<String>();
                  
                  // With -f, rm stays quiet and succeeds when the file is already gone.
                  rmCmds.add("rm -f "+line); //covers movies file

                  //other movies stuff we need to remove
                  if (line.endsWith("movies.tar"))
                  {
                     //tarball copy
                     rmCmds.add("rm -f "+line.replace("level2_compressed", "movie_tarballs")); 
                  }
                  
                  if (line.endsWith("SDO.tar.gz"))
                  {
                     rmCmds.add("rm -f "+line.replace("level2_compressed", "sdocubes_compressed")); 
                  }
                  
                  {
                     // The observation id is the name of the file's parent folder. For example,
                     // with /irisa/data/level2_compressed/a/b/obsX/f.tar, folderPath ends in
                     // /obsX, the last-separator substring gives /obsX, and removing the separator
                     // leaves obsX.
                     String folderPath = line.substring(0,line.lastIndexOf(File.separator));
                     String obsshort = folderPath.substring(folderPath.lastIndexOf(File.separator)).replace(File.separator,"");
                     ps.setString(1, obsshort);
                                       
                     // Each rm is waited on before the update runs, so the flags are reset only
                     // after the deletes finish.
                     for (String cmd : rmCmds)
                     {
                        Runtime.getRuntime().exec(cmd).waitFor();
                     }
                     
                     ps.execute();
                     
                     System.out.println(ps.toString());
                     
                  }

                  
               }
               else if (line.startsWith("/mars/archive1/hinode/sot/spcubes_compressed/") ||
                        line.startsWith("/archive1/hinode/sot/spcubes_compressed/"))
               {

                  bw.write("ls -l "+line+"\n");
                  
                  List<String> rmCmds = new ArrayList<String>();
                  rmCmds.add("rm -f "+line);
                  
                  {
                     // Only the name after the last separator is kept; for example,
                     // /archive1/hinode/sot/spcubes_compressed/x/y.tgz gives y.tgz and the pattern
                     // %y.tgz.
                     String endPart = line.substring(line.lastIndexOf(File.separator)+1);
                     //match on the file name only, since the stored url's directory differs
                     psSot.setString(1, "%"+endPart);
                                                         
                     for (String cmd : rmCmds)
                     {
                        Runtime.getRuntime().exec(cmd).waitFor();
                     }
                     
                     psSot.execute();
                     
                     System.out.println(psSot.toString());
                     
                  }
                  
               }
               else
               {
                  System.err.println("unexpected line so skipping: "+line);
               }
            }         
            } finally {
            read.close();
            }
         }         
      }
      } finally {
      // Closing before chmod ensures the script is fully written.
      bw.close();
      }
      
      Runtime.getRuntime().exec("chmod 755 "+LsLFile);
      
      System.out.println(LsLFile);
      } finally {
         // The connection is closed even if reading, deleting or an update fails.
         conn.close();
      }

   }
   
  
   /*
    * rechecks every folder that held a file listed in the earlier reports
    */
   public void recheckSecondPassFiles(String path) throws IOException, InterruptedException
   {
      // A sorted set, so each folder is rescanned once however many bad files it held.
      TreeSet<String> pathsToCheck = new TreeSet<String>();
      
      String line;
      for (File f : new File(path).listFiles())
      {
         BufferedReader read = new BufferedReader(new FileReader(f));
         while (true)
         {
            line = read.readLine();
            if (line == null) break;
            // Accepts the same three path prefixes that the correction pass handles.
            if (line.startsWith("/irisa/data/level2_compressed")|
                  line.startsWith("/archive1/hinode/sot/spcubes_compressed/")|
                  line.startsWith("/mars/archive1/hinode/sot/spcubes_compressed/")
                  )
            {
               // Keeps the parent folder of the listed file, so the whole folder is rescanned and
               // not just that file.
               String folder = line.substring(0,line.lastIndexOf(File.separator));
               pathsToCheck.add(folder);
            }
         }         
         read.close();
      }         
      
      for (String p : pathsToCheck)
      {
         System.out.println("would check "+p);
         // The folder really is scanned: checkFile runs on every file below it with the 180
         // timeout, and failures are appended to the cache file while liveCacheMode is on.
         recursePath(new File(p));
      }
      
      
   }

}
