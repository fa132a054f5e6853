/*
 * Converts heliographic latitude/longitude points for a given time into coordinate pairs, through
 * the backend chosen by Constants.IDL_SERVICE: 0 calls a web CGI service, 1 calls
 * IDL_CoordinateTransform, 2 talks to a GDL session over a socket. All backends return a flat
 * array of pairs, x0, y0, x1, y1, two entries per point. Web mode splits the input into chunks of
 * at most 100 points, one HTTP request each. GDL mode keeps a single socket in static fields,
 * checks it with a ping before each call and reconnects when needed; its method is synchronized
 * because the socket is shared.
 */
package com.telrevia.heliokb.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Hel2Arcsec {
	
    /**
     * Web mode sends at most this many points per HTTP request.
     */
    private static int MAX_COORDS_PER_QUERY = 100;

    private static String cgiAddr = "https://www.telrevia.com/cgi-ssw/ssw_service_hel2arcmin.sh";
	/**
	 * Opened lazily by _init_gdlmode and reused by every later GDL call.
	 */
	private static Socket gdlSock;
	private static BufferedReader gdlIn;
	private static PrintWriter gdlOut;
	
	/**
	 * No zone is set, so GDL dates use the JVM's default zone, while web mode formats in UTC.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private static void _init_gdlmode() throws IOException{
		try{
			gdlSock = new Socket("gdlhost.example",1111);
			gdlIn = new BufferedReader(new InputStreamReader(gdlSock.getInputStream()));
			gdlOut = new PrintWriter(gdlSock.getOutputStream(),true);
		}catch(Exception e){
			throw new IOException("Error while connecting to GDL host: "+e.getMessage());
		}
	}
	
	private static boolean _ping_gdlmode() {
		// Sends a print and expects the same text back; any other reply, or a read error, closes
		// all three streams and returns false so the caller reconnects.
		gdlOut.println("PRINT, 'ABCDEFG'");
		String ret = null;
		try{
			ret = gdlIn.readLine();
		}catch(Exception e){}
		if("ABCDEFG".equals(ret==null?null:ret.trim())){
			return true;
		}
		try{gdlOut.close();}catch(Exception e){}
		try{gdlIn.close();}catch(Exception e){}
		try{gdlSock.close();}catch(Exception e){}
		return false;
	}

	public static double[] get(double latitude, double longitude, Date dt) throws IOException{
		double[] lat = {latitude};
		double[] lon = {longitude};
		return get(lat, lon, dt);
	}
	public static double[] get(double latitude[], double longitude[], Date dt) throws IOException {
		
		switch(Constants.IDL_SERVICE){
		
		case 0:
			return _get_webmode(latitude, longitude, dt);
		case 1:
			return _get_idlmode(latitude, longitude, dt);
		case 2:
			return _get_gdlmode(latitude, longitude, dt);
		}
		
		// Any IDL_SERVICE value other than 0, 1 or 2 yields null.
		return null;
	}

	private static synchronized double[] _get_gdlmode(double[] latitude, double[] longitude, Date dt) throws IOException {
		if(gdlSock==null || !_ping_gdlmode()) _init_gdlmode();
		while (gdlIn.ready()) gdlIn.readLine();
		String latitudes = "";
		String longitudes = "";
		String dts = sdf.format(dt);
		double[] ret = new double[latitude.length*2];
		for (double d:latitude)
			latitudes+=","+d;
		for (double d:longitude)
			longitudes+=","+d;
		// Latitudes {10.0, 20.0} and longitudes {-5.0, 3.0} give "print,
		// hel2arcmin([10.0,20.0],[-5.0,3.0],date='...');", with substring(1) dropping each leading
		// comma; this needs at least one point, since substring(1) on an empty string throws.
		String cmd = "print, hel2arcmin(["+latitudes.substring(1)+"],["+longitudes.substring(1)+"],date='"+dts+"');";
		gdlOut.println(cmd);
		// Expects one reply line per point holding exactly two whitespace-separated numbers.
		for (int i=0;i<latitude.length;i++){
			String ln = gdlIn.readLine();
			if (ln==null) throw new IOException("Error while reading GDL coordinate transforms");
			ln=ln.trim();
			String[] coords = ln.split("\\s+");
			if (coords.length!=2) throw new IOException("Error while reading GDL coordinates");
			ret[2*i] = Double.parseDouble(coords[0]);
			ret[2*i+1] = Double.parseDouble(coords[1]);
		}
		return ret;
	}

	private static double[] _get_webmode(double[] latitude, double[] longitude, Date dt) throws IOException {

        if (latitude.length != longitude.length) {
            throw new IllegalArgumentException();
        }

		ArrayList<Double> results = new ArrayList<Double>();

        // Pragmatic approach is to impose a maximum number of coords per service call, then divide and conquer

        int numSubGets = latitude.length / MAX_COORDS_PER_QUERY;
        
        for (int i = 0; i < numSubGets; i++) {
        	
            double[] subLatitude = new double[MAX_COORDS_PER_QUERY];
            double[] subLongitude = new double[MAX_COORDS_PER_QUERY];
            System.arraycopy(latitude, i * MAX_COORDS_PER_QUERY, subLatitude, 0, MAX_COORDS_PER_QUERY);
            System.arraycopy(longitude, i * MAX_COORDS_PER_QUERY, subLongitude, 0, MAX_COORDS_PER_QUERY);

            for (double d : _subget_webmode(subLatitude, subLongitude, dt)) {
                results.add(new Double(d));
            }
            
        }

        double[] subLatitude = new double[latitude.length % MAX_COORDS_PER_QUERY];
        double[] subLongitude = new double[latitude.length % MAX_COORDS_PER_QUERY];

        System.arraycopy(latitude, numSubGets * MAX_COORDS_PER_QUERY, subLatitude, 0, subLatitude.length);
        System.arraycopy(longitude, numSubGets * MAX_COORDS_PER_QUERY, subLongitude, 0, subLatitude.length);

        for (double d : _subget_webmode(subLatitude, subLongitude, dt)) {
            results.add(new Double(d));
        }
        
        double[] primitiveResults = new double[latitude.length * 2];

        for (int i = 0; i < primitiveResults.length; i++) {
            primitiveResults[i] = results.get(i).doubleValue();
        }
        
        return primitiveResults;

    }
	
	private static double[] _subget_webmode(double latitude[], double longitude[], Date dt) throws IOException{
		
		// Sized lat+lon, which is two entries per point because the lengths match.
		double[] result = (double[]) Array.newInstance(double.class, latitude.length + longitude.length);
		if(latitude.length==0) return result;
		
		String[] splitX = null;
		String[] splitY = null;
		
		
		// The request carries comma-joined latitudes as param1, longitudes as param2 and the time
		// in UTC as date.
		String urlString = cgiAddr+"?cosec_mode=2&param1=";
		
		String latList = "";
		String lonList = "";
		
		for (double lat : latitude) {
            latList=latList+","+lat;
		}
        for (double lon : longitude) {
            lonList=lonList+","+lon;
		}
		
		urlString = urlString+latList.substring(1);
		
	    urlString=urlString+"&param2=";
	     
	    urlString=urlString+lonList.substring(1);
	    
	    urlString=urlString+"&date=";
	    
	    // Formatted in UTC, like the date parsed in main.
	    SimpleDateFormat urlFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    urlFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
	    urlString=urlString+urlFmt.format(dt);
	
		/*	<param name="PARAM1">
			-1153.44749999999999090505
			</param>
			<param name="PARAM2">
			-214.47500000000000786303
			</param>
		*/

		URL url  = new URL(urlString);

		    // create connection
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStreamReader instream = null;
		BufferedReader rd = null;
		try {
		instream = new InputStreamReader(conn.getInputStream());
		rd = new BufferedReader(instream);

		String ln; 
		
		while ((ln = rd.readLine())!=null) {
            // A list is taken only from a line holding a whole PARAM1 or PARAM2 element with
            // non-empty content, split on commas.
            if (ln.startsWith("<param name=\"PARAM1\">") && ln.endsWith("</param>") && ln.length()>"<param name=\"PARAM1\">".length()+"</param>".length()){
               splitX = ln.substring("<param name=\"PARAM1\">".length(), ln.length()-"</param>".length()).split(",");
            }
            if (ln.startsWith("<param name=\"PARAM2\">") && ln.endsWith("</param>") && ln.length()>"<param name=\"PARAM2\">".length()+"</param>".length()){
                splitY = ln.substring("<param name=\"PARAM2\">".length(), ln.length()-"</param>".length()).split(",");
            }
		}
		// A missing, empty or mismatched list raises IOException instead of returning zeros.
		if (splitX==null || splitY==null || splitX.length==0 || splitY.length==0 || splitX.length!=splitY.length) {
			throw new IOException("Hel2Arcsec web service is down!  Cannot do coordinate transforms");
		}
		// Interleaves the two lists into x, y pairs.
		for (int i=0;i<splitX.length;i++){
			result[2*i] = Double.parseDouble(splitX[i]);
			result[2*i+1] = Double.parseDouble(splitY[i]);
		}
		
		} finally {
		// Closes the streams and disconnects on success or failure.
		if (rd != null) rd.close();
		if (instream != null) instream.close();
		conn.disconnect();
		}
		
		return result;
	}
	
	public static double[] _get_idlmode(double[] latitude, double[] longitude, Date dt){
		
		if(latitude.length!=longitude.length){
			throw new IllegalArgumentException();
		}
		if (latitude.length==0)
			return new double[0];
		
		// Formatted in the JVM's default zone, unlike web mode.
		String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
		
		return IDL_CoordinateTransform.hel2Arcmin(latitude,longitude,dateString);
		
	}

	public static double[] get(double[] coords, Date dt) throws IOException {
		// Input is interleaved latitude, longitude: {154.82, -2.84} gives lats {154.82} and lons
		// {-2.84}.
		double[] lats = new double[coords.length/2];
		double[] lons = new double[coords.length/2];
		for (int i=0;i<coords.length;i++){
			if (i%2==0)
				lats[i/2]=coords[i];
			else 
				lons[(i-1)/2]=coords[i];
		}
		return get(lats,lons,dt);
	}
	
	public static void main(String[] args) throws IOException, ParseException {
		double[] coords = {154.82,-2.84};
		// Forces web mode for this test run.
		Constants.IDL_SERVICE=0;
		SimpleDateFormat forTest = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		forTest.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date testTime = forTest.parse("2023-10-08 15:20");
		System.out.println(testTime);
		double[] conv = get(coords,testTime);
		for (int i=0;i<conv.length;i++)
			System.out.print(" "+60*conv[i]);
	}

}
