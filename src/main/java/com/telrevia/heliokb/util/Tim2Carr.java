/*
 * Returns a date-dependent offset, which SolarCoordinate adds to or subtracts from longitudes. get
 * chooses one of three back ends from Constants.IDL_SERVICE. The first is an HTTP service whose
 * answers are cached per Date, and the second is a call through IDL_CoordinateTransform. The third
 * is a GDL interpreter on a socket kept in static fields and pinged before each use. The GDL path
 * is synchronized because it writes a command and reads the next line on that one shared
 * connection.
 */
package com.telrevia.heliokb.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Tim2Carr {
	private static Logger log = LogManager.getLogger(Arcsec2Hel.class);
	/**
	 * The web path reads and fills this cache, the IDL path only fills it, and the GDL path does
	 * not use it.
	 */
	private static HashMap<Date, Double> carrington = new HashMap<Date, Double>();
	private static String cgiAddr = "https://www.solarlab.example/cgi-ssw/ssw_service_tim2carr.sh";
	/**
	 * Connection state shared by the GDL helpers; it stays null until the first GDL request.
	 */
	private static Socket gdlSock;
	private static BufferedReader gdlIn;
	private static PrintWriter gdlOut;

	/**
	 * No time zone is set, so the GDL command formats dates in the JVM default zone.
	 */
	private static SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	// 0 = web service, 1 = IDL, 2 = GDL
	public static double get(Date dt) throws IOException {
		switch(Constants.IDL_SERVICE) {
		case 0:
			return _get_webmode(dt);
		case 1:
			return _get_idlmode(dt);
		case 2:
			return _get_gdlmode(dt);
		default:
			// Any other mode value fails before a lookup is attempted.
			throw new IOException("Could not determine type of idl service to use");
		}
	}
	
	/**
	 * Opens the fixed host and port and wraps both streams; the writer flushes on each println,
	 * and any failure, such as an unknown host, becomes an IOException carrying the cause's
	 * message.
	 */
	private static void _init_gdlmode() throws IOException {
		try {
			log.trace("Connecting to GDL host...");
			gdlSock = new Socket("gdlhost.solarlab.example", 1111);
			gdlIn = new BufferedReader(new InputStreamReader(gdlSock.getInputStream()));
			gdlOut = new PrintWriter(gdlSock.getOutputStream(), true);
			log.trace("Successfully connected to GDL host");
		} catch(Exception e) {
			throw new IOException("Error while connecting to GDL host: "+e.getMessage());
		}
	}
	
	/**
	 * Sends a print of a fixed marker and expects that text back as the next line; on any other
	 * reply, end of stream or read error, it closes the writer, reader and socket, ignoring close
	 * errors, and returns false so the caller reconnects.
	 */
	private static boolean _ping_gdlmode() {
		String ret;
		log.trace("Pinging GDL");
		gdlOut.println("PRINT, 'ABCDEFG'");
	    ret = null;
	    try {
	    	ret = gdlIn.readLine();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
		if(ret != null && ret.trim().equals("ABCDEFG"))
			return true;
		
		try {
			gdlOut.close();
		} catch(Exception e) {
			
		}
		try {
			gdlIn.close();
		} catch(Exception e) {
			
		}
		try {
			gdlSock.close();
		} catch(Exception e) {
			
		}
		return false;
	}
	
	private static synchronized double _get_gdlmode(Date dt) throws IOException {
	    // Reconnects when no socket exists yet or when the ping fails.
	    if(gdlSock == null || !_ping_gdlmode())
	    	_init_gdlmode();
	    // discard any pending output before sending the command
	    while(gdlIn.ready())
	    	gdlIn.readLine();
	    
	    String cmd = "print, tim2carr('"+sdf.format(dt)+"');";
	    gdlOut.println(cmd);
	    gdlOut.flush();
	    log.trace("LNWAIT...");
	    String ln = gdlIn.readLine();
	    if(ln == null)
	    	throw new IOException("Error while reading GDL coordinate transforms");
	    ln = ln.trim();
	    System.out.println("LN: "+ln);
	    // The reply line must hold only a number; anything else makes parseDouble throw
	    // NumberFormatException rather than IOException.
	    return Double.parseDouble(ln);
	}
	
	private static double _get_idlmode(Date dt) {
		// Uses a new formatter in the default zone on each call and stores the result without
		// checking the cache first.
		double val = IDL_CoordinateTransform.tim2Carr(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt));
		carrington.put(dt, val);
		return val;
	}
	
	private static double _get_webmode(Date dt) throws IOException {
		// Cached dates skip the request; Date keys match by their millisecond value.
		if(carrington.containsKey(dt)) {
			return carrington.get(dt);
		}

        HttpURLConnection conn = null;
        BufferedReader rd = null;
        try {
        	// Stays 0, and nothing is cached, when no matching line arrives.
        	double retval=0;
        	// The '+' in the query stands for the space between date and time. Formatted in UTC,
        	// like the dates it is given.
        	SimpleDateFormat urlFmt = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        	urlFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        	URL url = new URL(cgiAddr+"?cosec_mode=2&param1=" + urlFmt.format(dt));

                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader instream = new InputStreamReader(conn.getInputStream());
                rd = new BufferedReader(instream);
                String ln;
                while ((ln = rd.readLine()) != null) {
                        // Takes the first line that is a whole PARAM1 param element; 21 and 8 are
                        // the lengths of its opening and closing tags, so the substring is the
                        // text between them.
                        if (ln.startsWith("<param name=\"PARAM1\">") && ln.endsWith("</param>")) {
                                String offset = ln.substring(21, ln.length() - 8);
                                carrington.put(dt, Double.parseDouble(offset));
                                retval = Double.parseDouble(offset);
                                break;
                        }

                }
                rd.close();
                instream.close();
                conn.disconnect();
                return retval;
        } catch (Exception e) {
                // Any failure, including a malformed number, is printed and then rethrown as an
                // IOException with no message.
                e.printStackTrace();
                throw new IOException();
        } finally {
                // Closing again here covers the exits through the exception; on success these were
                // already closed.
                if (rd != null) {
                        try {
                                rd.close();
                        } catch (IOException e) {
                        }
                }
                if (conn != null)
                        conn.disconnect();
        }
  }

	public static void main(String[] args) throws IOException {
		// Selects the web back end before the lookup and prints the offset for one date.
		Constants.IDL_SERVICE = 0;
		System.out.println(get(FlexibleDateParser.parse("2025-11-03")));
		
	}

}
