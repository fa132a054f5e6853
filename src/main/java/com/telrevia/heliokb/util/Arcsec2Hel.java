package com.telrevia.heliokb.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Utility for transforming arcminute coordinates with arcmin2hel at a particular Date.
 * 
 * The transform is computed by a web service, IDL or GDL, depending on {@link Constants#IDL_SERVICE}.
 *
 */
public class Arcsec2Hel
{
    private static Logger log = LogManager.getLogger(Arcsec2Hel.class);

    /**
     * The web service gets at most this many coordinate pairs per request. Larger inputs are split
     * into blocks of this size.
     */
    private static int MAX_COORDS_PER_QUERY = 100;

    private static String cgiAddr = "https://www.solar-lab.example/cgi-ssw/ssw_service_arcmin2hel.sh";

    /**
     * GDL connection state is shared by all callers. It is opened lazily and reopened when a ping
     * fails, always from within synchronized _get_gdlmode.
     */
    private static Socket gdlSock;
    private static BufferedReader gdlIn;
    private static PrintWriter gdlOut;

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Performs the necessary coordinate transformation
     * 
     * @param xycens the original coordinates, these should be the arcsecond measurements cast to arcminutes.  They should be interlaced like so: [x1, y1, x2, y2, x3, y3, ... ]
     * @param dt
     * @return the transformed coordinates, interlaced like the input.
     * @throws IOException
     */
    public static double[] get(double[] xycens, Date dt) throws IOException
    {
        // Expects an even length in [x1, y1, x2, y2, ...] order. A length of 6 yields three x and
        // three y values.
        double[] xcens = new double[xycens.length / 2];
        double[] ycens = new double[xycens.length / 2];

        for (int i = 0; i < xycens.length; i++)
        {
            if (i % 2 == 0)
            {
                xcens[i / 2] = xycens[i];
            }
            else
            {
                // Odd index i holds the y of pair (i - 1) / 2, so index 3 goes to ycens[1].
                ycens[(i - 1) / 2] = xycens[i];
            }
        }
        return get(xcens, ycens, dt);
    }
    
    /**
     * Transforms a single coordinate pair at the specified time
     * 
     * @param xcen: the x position (in arcsecond, converted to arcminute)
     * @param ycen: the y position
     * @param dt: the time of the transform
     * @return the transformed coordinate pair
     * @throws IOException
     */
    public static double[] get(double xcen, double ycen, Date dt) throws IOException
    {
        double[] xcens =   {xcen};
        double[] ycens =   {ycen};

        return get(xcens, ycens, dt);
    }

    /**
     * This is the method everything calls
     * 
     * @param xcens - array of x-coordinates
     * @param ycens - array of y-coordinates, same length as xcens
     * @param dt - the time at which the coordinates are being requested
     * @return the transformed coordinates, interlaced as [x1, y1, x2, y2, ... ], or null for an unknown service mode
     * @throws IOException
     */
    public static double[] get(double[] xcens, double[] ycens, Date dt) throws IOException
    {
        // The mode is read on every call, so changing Constants.IDL_SERVICE at runtime redirects
        // later calls. Any value other than the three modes returns null.
        switch (Constants.IDL_SERVICE)
        {
            case Constants.WEB_MODE:
                return _get_webmode(xcens, ycens, dt);
            case Constants.IDL_MODE:
                return _get_idlmode(xcens, ycens, dt);
            case Constants.GDL_MODE:
                return _get_gdlmode(xcens, ycens, dt);
        }
        return null;
    }

    /**
     * Replaces the shared socket, reader and writer; the writer autoflushes on println. Any
     * failure surfaces as an IOException that carries only the original message.
     */
    private static void _init_gdlmode() throws IOException
    {
        try
        {
            log.trace("Connecting to GDL host...");
            gdlSock = new Socket("gdl-host.example", 1111);
            gdlIn = new BufferedReader(new InputStreamReader(gdlSock.getInputStream()));
            gdlOut = new PrintWriter(gdlSock.getOutputStream(), true);
            log.trace("Successfully connected to GDL host");
        }
        catch (Exception e)
        {
            throw new IOException("Error while connecting to GDL host: " + e.getMessage());
        }
    }

    /**
     * Sends a PRINT of a marker string and expects that exact string back on the next line. A read
     * error or closed stream leaves ret null, which counts as failure. On failure all three
     * resources are closed, so the caller reconnects.
     */
    private static boolean _ping_gdlmode()
    {
        log.trace("Pinging GDL");
        gdlOut.println("PRINT, 'ABCDEFG'");
        String ret = null;
        try
        {
            ret = gdlIn.readLine();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (ret == null || !ret.trim().equals("ABCDEFG"))
        {
            try
            {
                gdlOut.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                gdlIn.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                gdlSock.close();
            }
            catch (Exception e)
            {
            }
            return false;
        }
        return true;
    }

    /**
     * Synchronized because each command and its reply lines share one socket. Interleaved callers
     * would read each other's results.
     */
    private static synchronized double[] _get_gdlmode(double[] xcens, double[] ycens, Date dt) throws IOException
    {
        // Connects on first use. Short-circuit evaluation ensures the ping never runs before a
        // socket exists.
        if (gdlSock == null || !_ping_gdlmode())
        {
            _init_gdlmode();
        }

        // Clear the buffer, in case it has stuff left over from a previous query
        while (gdlIn.ready())
        {
            gdlIn.readLine();
        }

        // Each list gets a leading comma that substring(1) removes, so 1.5, 2.0 becomes "1.5,2.0".
        // At least one coordinate is therefore required.
        String xcenss = "";
        String ycenss = "";
        String dts = sdf.format(dt);
        double[] ret = new double[xcens.length * 2];

        for (double d : xcens)
        {
            xcenss += "," + d;
        }
        for (double d : ycens)
        {
            ycenss += "," + d;
        }

        String cmd = "print, arcmin2hel([" + xcenss.substring(1) + "],[" + ycenss.substring(1) + "],date='" + dts + "');";
        gdlOut.println(cmd);
        gdlOut.flush();
        // Expects exactly one reply line per input pair, holding two whitespace-separated numbers.
        // For example, "  12.3   -4.5" fills ret[2i] and ret[2i+1]. A closed stream or any other
        // token count aborts with IOException.
        for (int i = 0; i < xcens.length; i++)
        {
            log.trace("LNWAIT...");
            String ln = gdlIn.readLine();
            if (ln == null)
                throw new IOException("Error while reading GDL coordinate transforms");
            ln = ln.trim();
            System.out.println("LN: " + ln);

            String[] coords = ln.split("\\s+");
            if (coords.length != 2)
                throw new IOException("Error while reading GDL coordinates");

            ret[2 * i] = Double.parseDouble(coords[0]);
            ret[2 * i + 1] = Double.parseDouble(coords[1]);
        }

        return ret;
    }

    /**
     * performs the same task, using IDL_Native
     * 
     * @param xcens - array of x-coordinates
     * @param ycens - array of y-coordinates, same length as xcens
     * @param dt - the time at which the coordinates are being requested
     * @return the transformed coordinates
     */
    private static double[] _get_idlmode(double[] xcens, double[] ycens, Date dt)
    {
        // Mismatched lengths are rejected. Empty input returns an empty array without calling the
        // native transform.
        if (xcens.length != ycens.length)
        {
            throw new IllegalArgumentException();
        }
        if (xcens.length == 0)
        {
            return new double[0];
        }

        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
        return IDL_CoordinateTransform.arcmin2Hel(xcens, ycens, dateString);

    }

    /**
     * Performs the transform through the web service, splitting the queries up
     * into a number of small queries rather than one enormous query
     * 
     * @param xcens
     * @param ycens
     * @param dt
     * @return the transformed coordinates, interlaced as [x1, y1, x2, y2, ... ]
     */
    private static double[] _get_webmode(double[] xcens, double[] ycens, Date dt) throws IOException
    {
        if (xcens.length != ycens.length)
        {
            throw new IllegalArgumentException();
        }

        ArrayList<Double> results = new ArrayList<Double>();
        double[] subXcens, subYcens;

        // Respect MAX_COORDS_PER_QUERY
        int numSubGets = xcens.length / MAX_COORDS_PER_QUERY;

        // Perform sub-queries, using complete equally-sized blocks
        for (int i = 0; i < numSubGets; i++)
        {
            // Full blocks come first: 250 pairs give numSubGets = 2, covering indices 0-99 and
            // 100-199.
            subXcens = new double[MAX_COORDS_PER_QUERY];
            subYcens = new double[MAX_COORDS_PER_QUERY];
            System.arraycopy(xcens, i * MAX_COORDS_PER_QUERY, subXcens, 0, MAX_COORDS_PER_QUERY);
            System.arraycopy(ycens, i * MAX_COORDS_PER_QUERY, subYcens, 0, MAX_COORDS_PER_QUERY);
            log.trace("Processing " + (i * MAX_COORDS_PER_QUERY) + " ~ " + ((i + 1) * MAX_COORDS_PER_QUERY));
            for (double d : _subget_webmode(subXcens, subYcens, dt))
            {
                results.add(new Double(d));
            }
        }

        // Perform a query using the numbers remaining after the full-size queries.
        subXcens = new double[xcens.length % MAX_COORDS_PER_QUERY];
        // The remainder block holds indices 200-249 for 250 pairs. For an exact multiple of the
        // block size it is empty, and _subget_webmode then returns an empty array.
        subYcens = new double[xcens.length % MAX_COORDS_PER_QUERY];

        System.arraycopy(xcens, numSubGets * MAX_COORDS_PER_QUERY, subXcens, 0, subXcens.length);
        // subXcens.length also serves for y, which holds because both inputs have equal length.
        System.arraycopy(ycens, numSubGets * MAX_COORDS_PER_QUERY, subYcens, 0, subXcens.length);
        for (double d : _subget_webmode(subXcens, subYcens, dt))
        {
            results.add(new Double(d));
        }

        // Assemble the results
        double[] primitiveResults = new double[xcens.length * 2];
        // Blocks were appended in order, so results holds the interlaced pairs in input order.
        for (int i = 0; i < primitiveResults.length; i++)
        {
            primitiveResults[i] = results.get(i);
        }

        return primitiveResults;

    }

    private static double[] _subget_webmode(double[] xcens, double[] ycens, Date dt) throws IOException
    {
        double[] result = new double[xcens.length + ycens.length];

        // Catch zero length queries (which are possible based on how the above method handles splitting big queries to small chunks)
        if (xcens.length == 0)
        {
            return result;
        }

        String[] splitX =  {""};// Coordinates arrive from the remote side wrapped in <param> lines.
        String[] splitY = {""};
        String ln = null;

        // Perform url construction
        String urlString = cgiAddr + "?cosec_mode=2&param1=";

        String xcenList = "";
        String ycenList = "";

        for (double xcen : xcens)
        {
            xcenList += "," + xcen;
        }
        for (double ycen : ycens)
        {
            ycenList += "," + ycen;
        }

        // param1 carries the x values and param2 the y values, each comma-joined.
        urlString += xcenList.substring(1); // Chop off leading ','
        urlString += "&param2=";
        urlString += ycenList.substring(1); // Chop off leading ','
        urlString += "&date=";
        // The date uses '+' instead of a space because '+' decodes to a space in a URL query.
        SimpleDateFormat urlFmt = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        urlFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        urlString += urlFmt.format(dt);
        System.out.println(urlString);
        log.trace(urlString);

        // Parse out the coordinates
        java.net.URL url = new java.net.URL(urlString);
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
        java.io.InputStreamReader instream = new java.io.InputStreamReader(conn.getInputStream());
        java.io.BufferedReader rd = new java.io.BufferedReader(instream);
        while ((ln = rd.readLine()) != null)
        {
            // 21 is the length of the opening <param name="PARAM1"> tag and 8 is the length of
            // </param>. Requiring more than 29 characters guarantees a non-empty value between
            // them. A later matching line overwrites an earlier one.
            if (ln.startsWith("<param name=\"PARAM1\">") && ln.endsWith("</param>") && ln.length() > 29)
            {
                splitX = ln.substring(21, ln.length() - 8).split(",");
            }
            if (ln.startsWith("<param name=\"PARAM2\">") && ln.endsWith("</param>") && ln.length() > 29)
            {
                splitY = ln.substring(21, ln.length() - 8).split(",");
            }
        }
        // Both lists must be present and pair up one-to-one; otherwise the service counts as
        // unavailable.
        if (splitX.length == 0 || splitY.length == 0 || splitX.length != splitY.length)
        {
            throw new IOException("Arcsec2Hel webservice is down.  Cannot compute coordinates.");
        }

        // Assemble the result
        for (int i = 0; i < splitX.length; i++)
        {
            result[i * 2] = Double.parseDouble(splitX[i]);
            result[i * 2 + 1] = Double.parseDouble(splitY[i]);

            result[i * 2 + 1] = SolarCoordinate.clampLong(result[i * 2 + 1]);
        }

        // Close Streams
        rd.close();
        instream.close();
        conn.disconnect();

        // Send the result
        return result;
    }

    public static void main(String[] args) throws Exception
    {
        double[] origArcMin =  {20., 20.};
        // This sets the mode for the whole process, not just this demo.
        Constants.IDL_SERVICE = Constants.WEB_MODE;
        double[] conv = Arcsec2Hel.get(origArcMin, (new SimpleDateFormat("yyyy-MM-dd")).parse("2016-12-15"));
        for (int i = 0; i < conv.length; i++)
        {
            System.out.print(" " + conv[i]);
        }
        System.out.println("\n");

        Date time = (new SimpleDateFormat("yyyy-MM-dd")).parse("2016-08-15");
        double[] testCoordsArcsec =   {946.,0.};
        System.out.println(isAnyPointOffdiskArcsec(testCoordsArcsec,time));
    }

    /**
     * Input is interlaced arcsecond pairs. Null, odd-length or empty input returns false.
     */
    public static boolean isAnyPointOffdiskArcsec(double[] hpcCoordArcsec, Date time) throws IOException
    {
        if (hpcCoordArcsec == null) return false;
        if (hpcCoordArcsec.length % 2 != 0) 
        {
            System.err.println("should have even number of points");
            return false;
        }

        double rSq;


        for (int i=0; i<hpcCoordArcsec.length;i+=2)
        {
            double x = hpcCoordArcsec[i]; 
            double y = hpcCoordArcsec[i+1];
            rSq = x*x+y*y;
            // Squared radii avoid a square root: 940² = 883600 and 980² = 960400.
            if (rSq < 940*940) continue; // definitely inside disk; skip ahead
            if (rSq > 980*980) // definitely outside disk, stop looking
            {
                return true;
            } 
            else
            {
                // coord must be between 940 and 980, convert at two different scales and compare
                double[] arcMinCoords = {x/60.,y/60.};
                // x/60 converts arcseconds to arcminutes and x/30 doubles that, so 946 arcsec
                // gives 15.767 and 31.533. Each point in the band costs two transform calls.
                double[] arcMinCoords2x = {x/30.,y/30.};

                double[] hgsOne = Arcsec2Hel.get(arcMinCoords, time);
                double[] hgsTwo = Arcsec2Hel.get(arcMinCoords2x, time);

                // nearly identical results at both scales mean the point is off disk
                double totDiff = Math.abs(hgsOne[0] - hgsTwo[0])+ Math.abs(hgsOne[1] - hgsTwo[1]);
                // The threshold applies to the summed absolute difference of both returned values.
                if (totDiff < .01)
                {
                    return true;

                }
            }

        }
        // Reached only when every point lies inside 940 arcsec or differed at the two scales.
        return false;
    }
}
