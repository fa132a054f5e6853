/*
 * Static helpers that other classes share. It splits text on whitespace, keeps five UTC date
 * formats for reading time strings, opens a PostgreSQL connection, and runs an external command to
 * capture its output. The date formats are static fields that stay null until initDateFormats
 * runs, so parseHinodeTime depends on that call coming first. connectHCR adds its host list to the
 * socksNonProxyHosts system property before it connects.
 */
package com.telrevia.javacoord;

import com.telrevia.DBInst;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HCRConstsCopy {
	
	
	public static boolean LOG_SRT = true; 
	
	
	public static String HEAD_NODE_HOST = "headnode.example";

	/**
	 * Trimming first keeps split from producing an empty leading element, and removeEmpties
	 * handles blank input. For example, "  a  b " becomes ["a","b"], and "   " becomes a
	 * zero-length array rather than [""].
	 */
	public static String[] whitespaceSplit(String str) {
		str = str.trim();
		String[] parts = str.split("\\s+");
		return removeEmpties(parts);
	}

	/**
	 * Uses two passes: the first counts non-empty strings so the output array can be sized
	 * exactly, and the second copies them in their original order.
	 */
	public static String[] removeEmpties(String[] in) {
		int numNonEmpty = 0;
		for (String s: in) {
			if (s.length() > 0) {
				numNonEmpty++;
			}
		}
		String[] out = new String[numNonEmpty];
		int outCur = 0;
		for (int i=0; i<in.length; i++) {
			if (in[i].length() > 0) {
				out[outCur] = in[i];
				outCur++;
			}
		}
		return out;
	}

	// ----------  start all this date parsing foolishness ----------
	
	public static DateFormat timeFormatVOEventPlan;
	public static DateFormat timeFormatDB;
	public static DateFormat pathFormat;
	public static DateFormat sotTimeFileFormat;
	public static DateFormat timeFormatVOeventUtil;

	public static final String postgresUnamePwd = "<DB_PASSWORD>";

	/**
	 * Must run before parseHinodeTime, because until then every format is null.
	 */
	public static void initDateFormats() {
		timeFormatVOEventPlan = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		timeFormatDB = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
		pathFormat = new SimpleDateFormat("yyyy/MM/dd/");
		sotTimeFileFormat = new SimpleDateFormat("'SOT-'yyyyMMdd");
		timeFormatVOeventUtil = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		timeFormatDB.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormatVOEventPlan.setTimeZone(TimeZone.getTimeZone("UTC"));
		pathFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		sotTimeFileFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormatVOeventUtil.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Tries each format in turn, and the first one that parses wins. "2010-01-02T03:04:05Z"
	 * matches the first format, "2010-01-02 03:04:05" fails on the missing 'T' and matches the DB
	 * format, and "SOT-20100102" reaches the fourth. Input that no format accepts, or any call
	 * made before initDateFormats, yields the current time.
	 */
	public static Date parseHinodeTime(String time) {
		Date val = null;
		try {
			val = timeFormatVOEventPlan.parse(time);
		} catch (Exception e) {
			try {
				val = timeFormatDB.parse(time);
			} catch (Exception e1) {
				try {
					val = pathFormat.parse(time);
				} catch (Exception e2) {
					try {
						val = sotTimeFileFormat.parse(time);
					} catch (Exception e3) {
						System.err.println("no time format found for " + time + ", returning now");
						val = new Date();
					}
				}
			}
		}
		return val;
	}
	
	public static String thePSqlUrl = "jdbc:postgresql://172.20.2.242:5432/heliokb";

	public static Connection connectHCR() {
		return connectHCR(false);
	}
	
	/**
	 * The host list is appended with a "|" separator only when the exact string is not already in
	 * the property, so repeated calls don't grow it.
	 */
	public static Connection connectHCR(boolean testInst) {
		
		
		// ---- set socks non-proxy hosts -------
		String nonsocks = System.getProperty("socksNonProxyHosts");
		String sockStr = "172.20.2.153|172.20.2.242|172.20.2.141|127.0.0.1";
		if (nonsocks == null) {
			nonsocks = "";
		}
		if ( ! nonsocks.contains(sockStr)) {
			if (nonsocks.length() > 0) {
				nonsocks = nonsocks + "|";
			}
			nonsocks = nonsocks + sockStr;
			System.setProperty("socksNonProxyHosts", nonsocks);
		}
		
		String url = DBInst.dbURL(thePSqlUrl);
		try {
			Class.forName("org.postgresql.Driver");
			return DriverManager.getConnection(url, "hkb", "<DB_PASSWORD>");
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Callers receive null when the driver or connection fails; the stack trace is only
		// printed.
		return null;
	}
	

	/**
	 * Output lines are joined with "\n" and have no trailing newline. The error stream is read
	 * alongside and dropped.
	 */
	public static String runCmdGetOutput(String cmd) throws IOException, InterruptedException {
		// exec(String) splits the command on whitespace and starts it without a shell, so quoting
		// and pipes are not interpreted.
		Process p = Runtime.getRuntime().exec(cmd);
		InputStream err = p.getErrorStream();
		// Draining stderr at the same time keeps the child from blocking on a full error pipe
		// while stdout is read to its end.
		Thread drain = new Thread(() -> { try { err.transferTo(OutputStream.nullOutputStream()); } catch (IOException e) { } });
		drain.setDaemon(true);
		drain.start();

		InputStream is = p.getInputStream();
		BufferedReader read = new BufferedReader(new InputStreamReader(is));

		String line;
		String result = "";
		while ((line = read.readLine()) != null) {
			if (result.length() > 0)
				result = result + "\n";
			result = result + line;
		}

		read.close();
		// Waits only after stdout reaches EOF. The exit status is not checked, so a failing
		// command still returns whatever it printed.
		p.waitFor();
		p.getErrorStream().close();
		p.getInputStream().close();
		p.getOutputStream().close();

		return result;
	}
	
}
