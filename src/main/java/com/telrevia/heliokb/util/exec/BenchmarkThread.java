/*
 * Runs a concurrent load test of one event query and prints timings. main builds
 * numReps*numConcurrent (40*20 = 800) queries over random five-day windows, then one worker per
 * concurrent user, each opening its connection and statements before timing starts. Started
 * together, the workers take queries from the shared array in turn under the class lock. A fair
 * semaphore lets main wait until every worker has finished, then it reports average times overall
 * and per worker.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.heliokb.util.Constants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class BenchmarkThread implements Runnable {

	private static String theSqlUrl =  "jdbc:postgresql://benchdb.example:6543/bm3";
	
	private static String theSqlUser = Constants.sqlUser;
	private static String theSqlPasswd = Constants.getSqlPassword();

	private static Integer numCompleted = 0;

	private static int nextTest = 0;

	private static int numConcurrent = 20;
	private static int numReps = 40;

	/**
	 * Starts with one permit per worker. main takes one as each worker is built, leaving none, so
	 * its later acquire of numConcurrent permits returns only after every worker has released one.
	 */
	private static Semaphore threadsDone = new Semaphore(numConcurrent,true);
	
	private Connection conn;
	
	private ArrayList<Statement> stmts = new ArrayList<Statement>();
	
	private static String[] tests = new String[numReps*numConcurrent];
	
	private int threadNum;
	
	/**
	 * Chooses a start day uniformly between two fixed days and returns the event query for the
	 * five days from it, limited to 200 rows.
	 */
	public static String generateTestStatement() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cdr = Calendar.getInstance();
		// Calendar months count from zero, so 6 here is July and 7 below is August; the time of
		// day stays at the current clock time.
		cdr.set(Calendar.YEAR, 1994);
		cdr.set(Calendar.MONTH, 6);
		cdr.set(Calendar.DAY_OF_MONTH, 11);
		long val1 = cdr.getTimeInMillis();
		
		cdr.set(Calendar.YEAR, 2009);
		cdr.set(Calendar.MONTH, 7);
		cdr.set(Calendar.DAY_OF_MONTH, 1);
		long val2 = cdr.getTimeInMillis();
		
		Random r = new Random();
		long randomTS = (long) (r.nextDouble()*(val2-val1)) + val1;
		
		Date d1 = new Date(randomTS);
		// The end is 5 * 86400000 ms, five days, after the start; formatting to yyyy-MM-dd drops
		// the time of day from both.
		Date d2 = new Date(randomTS + 86400000L*5L);
		
		return "SELECT voevents_general.Event_ID,voevents_general.Event_Type, " + 
				"voevents_general.Event_StartTime, voevents_general.Event_EndTime, " + 
				"ST_X(voevents_general.hpc_coord) AS hpc_x, ST_Y(voevents_general.hpc_coord) AS hpc_y, " +
				"voevents_general.KB_ArchivID " + 
		"FROM voevents_general, voevents_fl " +
		"WHERE " + 
	"(voevents_general.eventtype = eventtype2id('FL') OR " +
	"  voevents_general.eventtype = eventtype2id('AR') OR " +
	"  voevents_general.eventtype = eventtype2id('CH')) " +
	"AND voevents_fl.Event_ID = voevents_general.Event_ID " +
	"AND " +
	" (" +
	"(voevents_general.Event_StartTime >= '" + sdf.format(d1) +
	"' AND voevents_general.Event_EndTime <= '" + sdf.format(d2) + "'" +
	" AND voevents_general.active = true" +
	" AND voevents_general.hpc_coord && ST_GeomFromText('POLYGON((-5000 -5000,5000 -5000,5000 5000,-5000 5000,-5000 -5000))')" +
	" AND ( KB_ArchivDate < '2009-09-11 18:30:00.000000'" +
	")))" +
	" ORDER BY event_starttime" +
	" LIMIT 200 OFFSET 0;";
		
	}
	
	public void initConnection() throws IOException {
		conn =  Constants.initializeDBConnection();
	}

	public void endConnection() {
		try {
			conn.close();
		}catch(Exception e) {}
	}
	
	/**
	 * One statement per repetition, since run closes each one after its single query;
	 * scroll-insensitive results let run jump to the last row. A failed creation stops the loop,
	 * and run then catches and prints an error for each missing statement.
	 */
	public void initTests() {
		try {
			for(int j = 0; j< numReps;j++)
				stmts.add( conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE) );
		}catch(Exception e) {
			
		}
	}
	
	public BenchmarkThread(int i) throws IOException {
		this.threadNum=i;
		initConnection();
		initTests();
	}

	@Override
	public void run() {
		int i = 0;
		long t1 = System.nanoTime();
		for(int j=0;j < numReps; j++) {
			String test="";
			
			// A shared counter hands out the next pre-built query, so each query in the tests
			// array runs exactly once.
			synchronized(BenchmarkThread.class) {
				test = tests[nextTest++];
			}
			Statement s;
			try {
				s = stmts.get(i++);
				ResultSet rs = s.executeQuery(test);
				// last() moves to the final row, whose number is the row count, at most 200
				// because of the query's LIMIT; an empty result returns false and prints nothing.
				if(rs.last())
					System.out.println("[" + threadNum+"][" +(j+1) + "] " + rs.getRow());
				rs.close();
				s.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
			synchronized(BenchmarkThread.class) {
				numCompleted++;
			}
		}
		// Elapsed ns / 1e6 gives ms, which is divided by numReps; for example 4000 ms over 40
		// queries prints 100.
		System.out.println("== [" + threadNum + "] " + (((System.nanoTime() - t1)/1000000.)/numReps) + " ms / query");
		threadsDone.release();
		destroy();
}
	
	public void destroy() {
		this.endConnection();
		conn=null;
	}
	
	public static void main(String[] args) throws Exception {

		ArrayList<Thread> nts = new ArrayList<>();
		
		for(int i=0;i<numReps*numConcurrent;i++) {
			tests[i] = generateTestStatement();
		}		
		
		for(int i=0;i<numConcurrent;i++) {
			nts.add( new Thread(new BenchmarkThread(i+1)) );
			threadsDone.acquire();
		}		
		
		long ot1 = System.nanoTime();
		for(Thread t : nts) t.start();
		
		threadsDone.acquire(numConcurrent);
		long ot2 = System.nanoTime();
		// Wall time over all 800 queries, then over the 40 each worker ran; for example 8000 ms
		// prints 10 and then 200.
		System.out.println("Overall System: " + (((ot2 - ot1)/1000000.)/(numReps*numConcurrent)) + " ms / query" );
		System.out.println("Overall Per User: " + (((ot2 - ot1)/1000000.)/(numReps)) + " ms / query" );
	}
}
