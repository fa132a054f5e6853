package com.telrevia.heliokb.util;

import com.google.common.io.CharStreams;
import com.telrevia.DBInst;
import com.telrevia.DBInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;



/**
 * <p>This class contains constants shared across the package.</p>
 * 
 *
 */
public class Constants {

	public static final String IVORNBASE = "ivo://helio-informatics.org/"; 

	private static String RAW_VOSPEC = "https://www.solar-lab.example/hek/software/herconfig/VOEvent_Spec.txt";
	private static String TEST_VOSPEC = "file:///Users/someuser/workspace/HEK/scripts/VOEvent_Spec_Changed_20250929.txt";

	
	public static String VO_MAPPING = 
			"https://www.solar-lab.example/hek/software/herconfig/VOEvent_Mapping.txt"; 
	
	public static String VO_MAPPING_TEST = 
			"https://www.solar-lab.example/~someuser/VOEvent_Mapping.txt"; 

	/** Returns the URL of the VOEvent spec file */
	public static String getSpecFileURL()
	{
		return RAW_VOSPEC;		
	}
	
	/** Gets a Spec File Reader for the spec file URL */
	public static SpecFileReader getSpecFileReader() throws IOException 
	{
		// The reader is closed right after construction, so SpecFileReader must take everything it
		// needs in its constructor.
		BufferedReader br = WebFileReader.getFileReader( Constants.getSpecFileURL());
		SpecFileReader sfr = new SpecFileReader(br);
		br.close();
		return sfr;
	}
	
	/** Gets a mapping Reader for the mapping file URL */
	public static VOEventMappingReader getVMR() throws IOException 
	{
		// The reader is closed right after construction, so VOEventMappingReader must read it
		// fully there.
		BufferedReader br = WebFileReader.getFileReader( Constants.VO_MAPPING);
		VOEventMappingReader vmr = new VOEventMappingReader(br);
		br.close();
		return vmr;
	}
	
	public static String sqlUser = "hkb";
	
	/**
	 * Checks run in order and the last match wins. An unlisted instance stays on localhost.
	 */
	public static String getSqlURL()
	{
		// Default is the localhost
		String tempSqlURL = "jdbc:postgresql://127.0.0.1:5432/heliokb";		
		if (DBInst.DB_INST == DBInstance.HELIODB2)
	 		tempSqlURL = "jdbc:postgresql://172.20.2.153:6543/heliokb"; // heliodb2 port 6543		
		if (DBInst.DB_INST == DBInstance.HELIODB3)
			tempSqlURL = "jdbc:postgresql://172.20.2.242:5432/heliokb";  // heliodb3 port 5432			
		if (DBInst.DB_INST == DBInstance.HELIODB4)
			tempSqlURL = "jdbc:postgresql://172.20.2.141:5432/heliokb"; 			
		if (DBInst.DB_INST == DBInstance.KYOTO)
			tempSqlURL = "jdbc:postgresql://172.20.2.239/heliokb";
		return DBInst.dbURL(tempSqlURL);
	}
	
	public static String getSqlPassword()
	{
		String pass = "<default-db-password>";
		if (DBInst.DB_INST == DBInstance.HELIODB4 || DBInst.DB_INST == DBInstance.HELIODB3)
			pass = "<heliodb-password>";
		return pass;
	}
	
	public static String sqlDriver = "org.postgresql.Driver"; // PostgreSQL Driver
	public static boolean sqlAutoCommit = true;
	public static int sqlMinConnections = 10; // Minimum number of connections
	public static int sqlMaxConnections = 60; // Maximum number of connections
	public static int sqlIdleTimeout = 1000;
	public static int sqlConnectTimeout = 10000;
	/**
	 * These values must match the cases in Arcsec2Hel.get. Any other IDL_SERVICE value makes it
	 * return null.
	 */
	public static final int WEB_MODE = 0;
	public static final int IDL_MODE = 1;
	public static final int GDL_MODE = 2;
	/**
	 * Determines whether the coordinate transforms will be computed with the Web Service, IDL Native or GDL.
	 */
	public static int IDL_SERVICE = WEB_MODE;
	/**
	 * If false, extra log messages might be generated during processing.
	 */
	public static final boolean QUIET = true;

	// Relation names
	public static final String REFERENCE_EDGE_NAME = "edge";
	public static final String EDGE_TYPE_FOLLOWS	= "follows";	          // time follows an event or observation
	public static final String EDGE_TYPE_SPLITS	= "splits_from";      // time splits from an event
	public static final String EDGE_TYPE_MERGE	= "merges_from";      // time merges from an event
	public static final String EDGE_TYPE_MEMBER	= "has_member";	      // feature has a member
	public static final String EDGE_TYPE_HYP_MEMBER    = "has_hypothesis_member";
	public static final String EDGE_TYPE_HYP_CAUSE	= "has_hypothesis_cause";
	public static final String EDGE_TYPE_ASSOCIATED    = "is_associated_with";
	public static final String EDGE_TYPE_CAUSES	= "causes";	          // forecast causes a consequence
	public static final String EDGE_TYPE_CONTAINS	= "contains";	      // observation contains a feature or event

	//Used for Gold Standard identification
	public static final List<String> GS_IMAGE_TAGS = Arrays.asList("Module Image","SSW Context Image", "Event Image");
	public static final List<String> GS_THUMB_TAGS = Arrays.asList("Module Image","SSW Context Thumbnail", "Event Image");
	public static final List<String> GS_MOVIE_TAGS = Arrays.asList("SDO Movie", "SDO/AIA Movies", "Movie");

	public static final int MAX_EVENT_LENGTH_DAYS = 16;
	/**
	 * Computed in int before widening: 16 * 86400000 = 1382400000 fits. 25 days or more would
	 * exceed Integer.MAX_VALUE unless a factor is long.
	 */
	public static final long MAX_EVENT_LENGTH_MILLIS = MAX_EVENT_LENGTH_DAYS * 24 * 60 * 60 * 1000;

	public static final boolean USE_LOCAL_ONLAPTOP = false;

	public static Connection initializeDBConnection() throws IOException {
		return initializeDBConnection(null);
	}

	/**
	 * True only when ISLAPTOP equals yes, ignoring case, and the host name starts with one of the
	 * two prefixes. A failed host lookup gives false.
	 */
	public static boolean determineLaptop()
	{
		if (System.getenv("ISLAPTOP") == null)
			return false;
		if (!System.getenv("ISLAPTOP").equalsIgnoreCase("yes"))
			return false;

		try
		{
			// A selected machine is one on VPN or with a known development hostname
			String host = InetAddress.getLocalHost().getHostName();
			if (host.startsWith("vpn") || host.startsWith("devhost"))
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Connect to the database
	 * 
	 * @param log - optional logger for progress messages, may be null
	 * @return a connection object.
	 * @throws IOException if the connection could not be established.
	 */
	public static Connection initializeDBConnection(Logger log) throws IOException {
		Connection theConn = null;

		// Making sure the database IPs are listed in the "socksNonProxyHosts" system property
		///////////////////////////////////////////////////////////////////////////////////////

		String nonsocks = System.getProperty("socksNonProxyHosts");
		// These database hosts must bypass any SOCKS proxy so that JDBC connects directly.
		String sockStr = "172.20.2.153|"+ // heliodb2						
						"172.20.2.242|" + // heliodb3 
						"172.20.2.239|" + // kyoto
						"172.20.2.141|" + // heliodb4
						"127.0.0.1"; // localhost

		// Your socksNonProxyHosts property was empty, 
		// so we'll just set it to contain necessary addresses
		if ( nonsocks == null)
			nonsocks = "";
		// Appended only when the whole list is not already present, so repeated calls don't grow
		// the property. Existing entries are kept and joined with '|'.
		if (   !nonsocks.contains(sockStr))
		{
			if(nonsocks.length()>0)
				nonsocks += "|";

			System.setProperty("socksNonProxyHosts", nonsocks + sockStr); 
		}

		try {
			Class.forName("org.postgresql.Driver");
			// This DriverManager setting is process-wide: login attempts give up after 10 seconds.
			DriverManager.setLoginTimeout(10); // seconds
			if (log != null)
				log.info("Attempting to open connection with database...");
			theConn = DriverManager.getConnection(getSqlURL(), sqlUser, getSqlPassword()); // connect			
			// Every statement on this connection commits by itself.
			theConn.setAutoCommit(true); 
			if (log != null)
				log.info("Successfully opened connection with database at " + getSqlURL());
		} 
		catch (Exception e) {
		  System.out.println("Exception: " + e.getMessage());
			// Any failure, including a missing driver class, surfaces as IOException.
			throw new IOException("Could not connect to database: " + e.getMessage());
		}

		return theConn;
	}

	/**
	 * Deletes all test events uploaded by a particular archivist
	 * (MEANT ONLY FOR TEST ARCHIVIST ACCOUNTS!)
	 * 
	 * @throws IOException
	 */
	public static void deleteAllTestEvents(String archivist) throws IOException{
		// Dependent tables are cleared before voevents_general because each of their deletes
		// selects ids from it. Clearing it first would leave them matching nothing. Only rows for
		// this archivist with event_testflag 't' are touched.
		try (Connection conn = initializeDBConnection(); Statement s = conn.createStatement()) {

			// escape quotes so the archivist name stays a string literal
			archivist = archivist == null ? null : archivist.replace("'", "''");

			// EDGES table
			s.execute("delete from voevents_edges where id1 in (select event_id from voevents_general where kb_archivist = '" + 
					archivist + "' and event_testflag = 't'  );");
			s.execute("delete from voevents_edges where id2 in (select event_id from voevents_general where kb_archivist = '" + 
					archivist + "' and event_testflag = 't' );");

			//ratings table
			s.executeUpdate("delete from voevents_ratings where event_id in (select event_id from voevents_general where kb_archivist = '" + 
					archivist + "' and event_testflag = 't'  );");

			//comments table
			s.executeUpdate("delete from voevents_comments where event_id in (select event_id from voevents_general where kb_archivist = '" + 
					archivist + "' and event_testflag = 't'  );");

			//references table
			s.executeUpdate("delete from voevents_references where event_id in (select event_id from voevents_general where kb_archivist = '" + 
					archivist + "' and event_testflag = 't'  );");

			// Each code names a per-type table, so FL becomes voevents_fl.
			String[] eventTypeArr ={"AR", "BP", "CD", "CE", "CH", "CJ", "CW", "EF", "FA", "FE", "FI", "FL", "NR", "OS", "OT", "PG", "SG", "SP", "SS", "TO"};

			for  (String eventType : eventTypeArr){
				s.executeUpdate("delete from voevents_" + eventType.toLowerCase()+ " " + 
						"where event_id in (select event_id from voevents_general where  kb_archivist = '" + archivist + "' and event_testflag = 't');");
			}

			// finally delete the test general test events
			s.executeUpdate("delete from voevents_general where  kb_archivist = '" + archivist + "' and event_testflag = 't';");

		} catch (SQLException e) {
			// Errors are printed, not rethrown. Deletes already run stay committed under
			// autocommit.
			e.printStackTrace();
		}
	}

	public static String runCmdGetOutput(String cmd) throws IOException, InterruptedException
	{
		// Runtime.exec(String) splits the command on whitespace and runs it without a shell.
		// Standard error is drained on a separate thread while standard output is read, and the
		// exit status is not checked.
		Process p = Runtime.getRuntime().exec(cmd);
		// drain the error stream
		Thread errDrain = new Thread(() -> {
			try {
				CharStreams.toString(new InputStreamReader(p.getErrorStream()));
			} catch (IOException e) {
			}
		});
		errDrain.start();
		String result = CharStreams.toString(new InputStreamReader(p.getInputStream()));
		errDrain.join();
		return result;


	}

	/**
	 * Check whether the database supports a table or not.
	 *
	 * @param s the statement used to run the check
	 * @param name the name of the table to check
	 * @return true if the table exists, false otherwise
	 */
	 public static boolean tableExists(Statement s, String name) 
	 {
		 // Lowercased to match how PostgreSQL names unquoted tables in its error text.
		 name = name.toLowerCase();

		 try {
			 s.execute("select * from " + name + " limit 1");
			 return true;
		 } catch (Exception e) {
			 // Only the "does not exist" message means absent; any other failure returns true.
			 String testline = "relation \"" + name + "\" does not exist";
			 return !e.toString().contains(testline);
		 }
	 }
	 /**
	  * Same check as above, on a statement created from the connection.
	  */
	 public static boolean tableExists(Connection c, String name) 
	 {
		 name = name.toLowerCase();
		 Statement s = null;
		 try {
			 s = c.createStatement();
			 s.execute("select * from " + name + " limit 1");
			 try {s.close();} catch (Exception e2) {}
			 return true;
		 } catch (Exception e) {
			 try {s.close();} catch (Exception e2) {}
			 String testline = "relation \"" + name + "\" does not exist";
			 return !e.toString().contains(testline);
		 }
	 }

}
