/*
 * Imports event files with several worker threads that pull from one static queue. main fills the
 * queue from a list file, one path per line and optionally starting at a given line, and then
 * starts the requested number of threads. Each worker takes the next file, derives a numeric id
 * from its name and hands the file to its own KBVOEventImporter2, stopping when the queue is
 * empty. A directory-based getNext picks the oldest file in a tree and moves it into WORK_DIR.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.KBVOEventImporter2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

/** 
 * Imports the files listed in a queue file, using several worker threads
 * that share one static queue.
 */
public class ImportQueue implements Runnable {
	
	/**
	 * Replaced by the thread-count argument in main before any thread is created.
	 */
	public static int REGULAR_QUEUES = 5;
	public static int PRIORITY_QUEUES = 0;
		
	public static String REGULAR_QUEUE_DIR = "/tmp/queues/regular";
	public static String PRIORITY_QUEUE_DIR = "/tmp/queues/priority";
	public static String WORK_DIR = "/tmp/queues/work";
	public static String SUCCESS_OUTPUT_DIR = "/tmp/queues/success";
	public static String FAILURE_OUTPUT_DIR = "/tmp/queues/failure";
	
	public String watchDir = null;
    public KBVOEventImporter2 kbvoei = null;
    /**
     * A plain LinkedList is not thread-safe. Workers reach it only through the synchronized
     * getNext(), while readQueueFile and scanDirectory add to it without locking and so must
     * finish before the workers start.
     */
    public static Queue<File> importQueue = new LinkedList<File>();

    
	/**
	 * This is synchronized so that only one thread can call it at a time, otherwise
	 * we can get files returned multiple times.
	 */
    public static synchronized File getNext(String dirName) throws IOException {
    	// Walks the directory tree level by level, keeping the file with the smallest
    	// lastModified. That file is moved into WORK_DIR under its own name and the new location
    	// is returned, or null if the tree holds no files.
    	File ret = null;
    	File dir = new File(dirName);
    	File oldestFile = null;
    	long oldestTime = 0;
    	// perform a breadth-first search for the oldest file
    	if (dir.isDirectory()) {
    		Queue<File> dirQueue = new LinkedList<File>(); 
    		while(dir != null) {
	    		for (File f: dir.listFiles()) {
	    			if(f.isFile()) {
		    			// oldestTime 0 stands for "nothing found yet", so the first file seen is
		    			// always taken.
		    			if (oldestTime == 0 || oldestTime > f.lastModified()) {
		    				oldestFile = f;
		    				oldestTime = f.lastModified();
		    			}
	    			}
	    			else if (f.isDirectory()){
						dirQueue.offer(f);
	    			}	    			
	    		}
	    		// poll returns null once no subdirectories are left, which ends the walk.
	    		dir = dirQueue.poll();
	    		System.out.println("Checking subdirectory: " + dir);
    		}
    	} else {
    		throw new IOException("Is not a directory");
    	}
    	
    	if (oldestFile == null) {
    		return null;
    	}
    	
    	ret = new File(WORK_DIR, oldestFile.getName());
    	// Moving the chosen file out of the watched tree is what keeps a later call from returning
    	// it again.
    	oldestFile.renameTo(ret);
    	
    	return ret;
    }
    
    public static synchronized File getNext() {
    	// Returns null once the queue is empty, and each worker stops on that null.
    	return importQueue.poll();
    }
    	
    public static synchronized void saveDone(String message) throws IOException {
    }

    /**
     * Moves the work file into dir, keeping its file name.
     */
    public static synchronized void saveDone(String dir, File workFile) throws IOException {    	
    	File outFile = new File(dir, workFile.getName());
    	workFile.renameTo(outFile);
    }
    
    public ImportQueue(String dir) throws IOException {
    	watchDir = dir;
    	kbvoei = new KBVOEventImporter2();
    }
    
    /**
     * Each worker loops until the shared queue runs dry.
     */
    @Override
    public void run() {
    	while (true) {
	    	File next = null;
	    	try {				
	    		next = ImportQueue.getNext();
	    		if (next == null) {
	    			break;
	    		}
				System.out.println(next);
				
				// Names shorter than five characters are skipped, so the id below always keeps at
				// least one character before the four removed ones; "a.xml" gives "a".
				if (next.getName().length() < 5) {
					continue;
				}
				
				Integer id = null;
				try {
					// Drops the last four characters, e.g. "12345.xml" gives 12345; a name that is
					// not a number leaves id null, and the file is still imported.
					id = Integer.parseInt(next.getName().substring(0, next.getName().length()-4));
				} catch (NumberFormatException e) {	}
				
				System.out.println("Processing: " + next + " id = " + id);
				kbvoei.importFile(next, "mbrown", id);
				ImportQueue.saveDone("SUCCESS: " + next);
				System.out.println("Done processing: " + next);
			}  catch (IOException e) {
				try {
					ImportQueue.saveDone("FAILURE: " + next);
				} catch (IOException e1) {
					//SKIP
				}
				e.printStackTrace();
			} catch (InvalidXmlException e) {
				try {
					ImportQueue.saveDone("FAILURE: " + next);
				} catch (IOException e1) {
					//SKIP
				}
				e.printStackTrace();
			}
    	}
    }
	
	
	/**
	 * Queues each line as a file path. With upto null every line is queued; otherwise lines are
	 * skipped until one equals upto exactly, and that line and all later ones are queued. A
	 * missing path or a directory queues nothing.
	 */
	public static void readQueueFile(String path, String upto) throws IOException {
		File f = new File(path);
		if (f.exists() && f.isFile()) {
			BufferedReader br = new BufferedReader(new FileReader(f));
			boolean start;
			if (upto == null) {
				start = true;
			} else {
				start = false;
			}
			String ln;
			while ((ln = br.readLine()) != null) {
				if (upto != null && !start && ln.equals(upto)) {
					start = true; 
				}				
				
				if(start) {
					File t = new File(ln);
					importQueue.offer(t);
					System.out.println(t);
				}
			}
			br.close();
		}
	}
	
	/**
	 * Recursively adds every file under f to the queue, descending into each subdirectory as it is
	 * met.
	 */
	public static void scanDirectory(File f) throws IOException {
		if (f.exists() && f.isDirectory()) {
			System.out.println("Continuing to scan directory " + f);
			for (File sf : f.listFiles()) {
				if (sf.isFile()) {
					importQueue.add(sf);
				} else if (sf.isDirectory()) {
					scanDirectory(sf);
				}
			}
		}
	}
	
    public static void main(String[] args) throws IOException {
    	if (args.length != 3 && args.length != 2) {
    		System.err.println("USAGE: <program> QUEUEFILE NUMTHREADS [STARTFILE]");
    		System.exit(1);
    	}
    	
    	String queueFile = args[0];
    	// A non-numeric thread count makes parseInt throw before any thread is created.
    	REGULAR_QUEUES = Integer.parseInt(args[1]);
    	String startFile = null;
    	if (args.length == 3) {
    		startFile = args[2];
    	}
    	Thread[] rqs = new Thread[REGULAR_QUEUES];    	
    	for (int i = 0 ; i < rqs.length; i++) {
    		// Each worker gets its own importer instance, and the directory argument is only
    		// stored in watchDir.
    		rqs[i] = new Thread(new ImportQueue(REGULAR_QUEUE_DIR));
    	}
    	
    	System.out.println("Prescanning import directory");
    	// The queue is filled completely before any thread starts, as the unsynchronized adds
    	// require.
    	readQueueFile(queueFile, startFile);
    	System.out.println("There are " + importQueue.size() + " files on the queue");
    	
    	for (int i = 0 ; i < rqs.length; i++) {
    		rqs[i].start();
    	}
    }
    
}
