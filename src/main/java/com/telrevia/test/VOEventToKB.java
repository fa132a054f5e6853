/*
 * Collects VOEvent XML files named on the command line, reads each one as UTF-8 text, escapes bare
 * ampersands, and hands the texts to a SotSqlQuerier for ingestion. Path arguments are scanned
 * recursively into the shared fileList. main reads and clears that list after each path argument,
 * then makes one addVOEvents call for everything gathered. IrisUpload is a separate entry point
 * that takes a File array and a Logger and uploads each file in its own call. The date, set and
 * filename helpers are independent utilities.
 */
package com.telrevia.test;

import com.telrevia.solarb.SotSqlQuerier;
import com.telrevia.solarb.VOEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.Logger;

/**
   Reads VOEvent XML files given on the command line (files or
   directories) and uploads their contents through SotSqlQuerier.
 */

public class VOEventToKB {
  /**
   * Built lazily on the first parseDate call and shared by all later calls; parseDate sets all
   * three together, keyed only on this field being null.
   */
  public static SimpleDateFormat dateFormat = null;
  public static SimpleDateFormat ddMmYyyyFormat = null;
  public static SimpleDateFormat ddMmYyFormat = null;
  
  /**
   * Replaced with a new instance by each main run and each IrisUpload call.
   */
  private static SotSqlQuerier querier = null;
  /**
   * Holds the File objects found by importFileDirectory; main reads and clears it after each path
   * argument, so entries never carry over to the next argument.
   */
  private static Vector fileList = new Vector();

  /**
   * Tries the three formats in a fixed order and returns the first successful parse. It returns
   * null only when all three throw ParseException, and each failure prints to stderr.
   */
  public static Date parseDate(String dateStr) {
    if(dateFormat == null) {
      dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      ddMmYyyyFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
      ddMmYyFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
    }
    
		Date dt = null;
		try {
		  dt = dateFormat.parse(dateStr);
		} catch(ParseException e) {
      System.err.println("Could not parse date string='" + 
                          dateStr + "', with ISO-8601 date format.  Trying alternate.");
    }

    // Reached only when the previous parse threw, since a successful parse leaves dt non-null.
    if(dt == null) {
      try {
        dt = ddMmYyyyFormat.parse(dateStr);
      } catch(ParseException e) {
        System.err.println("Could not parse date string='" +
                          dateStr + "', with alternate date format.");
      }
    }
    if(dt == null) {
      try {
        dt = ddMmYyFormat.parse(dateStr);
      } catch(ParseException e) {
        System.err.println("Could not parse date string='" +
                          dateStr + "', with alternate date format.");
      }
    }
    
		return dt;
	}

  /**
     Return unique comma-separated field text
   */
  public static String uniqueSet(String orig) {
    if(orig == null) return null;
    
	// Splits on commas and swallows any spaces around them, so "a , b,a" gives the parts a, b, a.
	String[] parts = orig.split("\\s*,\\s*");
    // The map keys remove duplicates. Output order follows HashMap iteration, not input order, so
    // "a, b, a" may come back as "a, b" or "b, a".
    HashMap map = new HashMap();

    for(int idx=0; idx<parts.length; idx++) {
      map.put(parts[idx], new Integer(1));
	}
    Set keys = map.keySet();
    Iterator iter = keys.iterator();

    String result = null;
    while(iter.hasNext()) {
      if(result == null) {
		result = new String((String)iter.next());
	  } else {
		result = result + ", " + ((String)iter.next());
	  }
    }
    return result;
  }

  public static boolean endsWithIgnoreCase(String full, String end) {
    // This guard keeps the substring start from going negative when the suffix is longer than the
    // name.
    if(full.length() < end.length()) return false;
    String t = full.substring(full.length() - end.length());
    return t.equalsIgnoreCase(end);
  }

  public static String[] getFilenames(String dirName, final String endsWith) {
		File parentDir = new File(dirName);
		// File.list returns null, not an empty array, when dirName is not a readable directory, so
		// callers get null in that case.
		String[] filenames = parentDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return VOEventToKB.endsWithIgnoreCase(name, endsWith);
			}
		});	  
	  return filenames;
	}
  
  public static String[] getDatFilenames(String dirName) {
	  return getFilenames(dirName, ".dat");
  }
  
  /**
   @param path the path of a directory full of files, or a specific
   file.
  */
  public static void importFileDirectory(String path) {
    File scanFile = new File(path);

    if(!scanFile.exists()) {
      System.err.println("cannot find file argument: " + path);
      return;
    }
	
	if(scanFile.isDirectory()) {
	  importDirectory(scanFile);
	} else {
	  if(scanFile.isFile() && scanFile.getName().endsWith(".xml") && !scanFile.getName().startsWith("._")) {
	  	System.out.println("found valid file to ingest: " + scanFile);
        fileList.add(scanFile);
	  }
	}
  }

  /**
   * Same acceptance rule as the String overload, but a missing path returns without printing; used
   * for entries found while recursing.
   */
  public static void importFileDirectory(File path) {
    File scanFile = path;

    if(!scanFile.exists()) {
      return;
    }
	
	if(scanFile.isDirectory()) {
		importDirectory(scanFile);
	} else {
      if(scanFile.isFile() && scanFile.getName().endsWith(".xml") && !scanFile.getName().startsWith("._")) {
      	System.out.println("found valid file to ingest: " + scanFile.getAbsolutePath());
        fileList.add(scanFile);
      }
	}
  }

private static void importDirectory(File scanFile) {
	File[] listing = scanFile.listFiles();

	for(File listFile : listing) {
		importFileDirectory(listFile);
	}
}
  
  // authentication is currently disabled; every user is accepted
  private static boolean authenticateUser(int maxRetries,
		String user, String pw) {
    boolean result = true;
    return result;
  }
  
 /**
  * Uploads each file separately with lint and followup both false and the fixed user label
  * "uploader1". An exception on one file is logged, and the loop goes on to the next file. The
  * outer catch is reached only when building the querier or opening a stream fails, and that ends
  * the remaining uploads.
  */
 public static void IrisUpload(File[] voeXmls,Logger log) {
   try {
     querier = new SotSqlQuerier();
     querier.setLogger(log);
     for(File voeXml: voeXmls) {
       FileInputStream fis = new FileInputStream(voeXml);
       
       // available() is used as the byte count to allocate; a value of 0 or less skips the file.
       int fileSize = fis.available();
       if(fileSize <= 0) {
         log.error("file " + voeXml.getAbsolutePath() + " is zero length or other problem");
         fis.close();
	continue;
       }

       byte[] fileBytes = new byte[fileSize];

       try {
	fis.read(fileBytes);
	fis.close();

	String content = new String(fileBytes, "UTF-8");
	// Replaces every match of the VOEvent.BARE_AMPERSAND pattern with the XML entity, so a stray
	// "&" does not break XML parsing later.
	content = content.replaceAll(VOEvent.BARE_AMPERSAND,"&amp;");
	String[] eventArr = {content};
        log.info("uploading " + voeXml.getAbsolutePath());
        querier.addVOEvents(eventArr, false, false, "uploader1");
       } catch(Exception e) {
	 log.error("problem with event " + voeXml.getAbsolutePath());
		 log.error(e);
         } finally {
           fis.close();
         }
     }
   } catch(Exception e) {
     log.error("some other IrisUpload exception ");
     log.error(e);
   }
 }
  
/**
 * Arguments are handled in order, but uploading waits until all of them are processed, so a flag
 * applies to every file wherever it appears. Any argument that is not a known flag is treated as a
 * file or directory path.
 */
public static void main(String[] args) throws Exception {
  System.out.println("HCR VOEvent Ingest started at " + new Date() + " with " + args.length + " args ");
  for(String arg : args) {
  	System.out.println(arg);
  }
  boolean lintMode = false;
  boolean followup = false;
  String dbase = "pgsql";
  Vector argVector = new Vector();
  String uname  = "";
  String pwd  = "";
  boolean noReplace = false;
    
  for(int ii=0; ii<args.length; ii++) {
    if(args[ii].equalsIgnoreCase("-lint")) {
      lintMode = true;
    } else if(args[ii].equalsIgnoreCase("-followup")) {
      followup = true;
    } else if(args[ii].equalsIgnoreCase("-mysql")) {
      System.err.println("the database args (-mysql/-pgsql) are deprecated, ignoring");
      dbase = "mysql";
    } else if(args[ii].equalsIgnoreCase("-pgsql")) {
      System.err.println("the database args (-mysql/-pgsql) are deprecated, ignoring");
      dbase = "pgsql";
    } else if(args[ii].equalsIgnoreCase("-both")) {
      dbase = "both";
    } else if(args[ii].equalsIgnoreCase("-noreplace")) {
      noReplace = true;
    }
    else if(args[ii].equalsIgnoreCase("-username")) {
      // Takes the next argument as the value and skips over it; if this flag is the last argument,
      // args[++ii] is out of bounds and throws.
      uname = args[++ii];
    }
    else if(args[ii].equalsIgnoreCase("-password")) {
      pwd = args[++ii];
    } else {
      System.out.println("importing " + args[ii]);
      importFileDirectory(args[ii]);
      // fileList is cleared after every path argument, so an empty list here means this argument
      // alone produced no .xml files.
      if (fileList.size() < 1) {
	System.out.println("No files found! Remember, files must be in format: ^.*VOE.*.xml");
	continue;
      }
      for (int jj = 0; jj < fileList.size(); jj++) {
	FileInputStream fis = new FileInputStream(fileList.get(jj).toString());
    
	int fileSize = fis.available();
	System.out.println("size " + fileSize + " for " + fileList.get(jj).toString());
	if(fileSize <= 0) {
	  System.err.println("got zero or worse file size for " + fileList.get(jj).toString() +
			     " measured size via FileInputStream is " + fileSize);
	  fis.close();
	  continue;
	}
	byte[] fileBytes = new byte[fileSize];
	fis.read(fileBytes);
	fis.close();

	String content = new String(fileBytes, "UTF-8");
      
	content = content.replaceAll(VOEvent.BARE_AMPERSAND,"&amp;");
      
	// Contents from all path arguments build up here and are sent together in one addVOEvents call
	// at the end.
	argVector.add(content);
      }
      fileList.clear();
    }
  }
  
  String[] argFiles = new String[argVector.size()];
  argVector.toArray(argFiles);

  querier = new SotSqlQuerier();
  querier.setNoReplace(noReplace);

  // authenticateUser as written returns true, so this branch always runs the upload.
  if(authenticateUser(1, uname, pwd)) {
    querier.addVOEvents(argFiles, lintMode, followup, uname);
  } else {    
    System.out.println("Error: Authentication failed. Please correct username and/or password.");			
  }
  
  }
}
