package com.telrevia.solarb;

import com.telrevia.pod.GalleryStorage;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

public class SotSqlQuerier implements GalleryStorage 
{
	/*****************************
        Data Member Section
     *****************************/
    /** Contains field-mapping information for Voevent objects */
    private HashMap voeventFields = null;

	/**
	 * SimpleDateFormat for ISO 8601 date/time strings, used for the start and
	 * stop times written into the feeds
	 */
	public static SimpleDateFormat df8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Random-number generator, recreated by each feed builder
     */
    private Random random = null;


    /**
     * Search for SOLARB observations which match a given search phrase and event type.
	 * @param phrase String to search for
	 * @param eventType event type to restrict the search to
	 * @param startIdx SQL OFFSET into a potentially large set
	 * @param maxCount SQL LIMIT into a potentially large set
	 * @param sortInfo SortOrder object indicating how to sort the results; newest start time first if null or empty
	 * @return Vector containing HashMap objects containing information about the matching Voevent objects
	 * @throws Exception if anything goes wrong connecting to, searching, or extracting data from the underlying data source
     */	
    public Vector searchObservations(String phrase, int eventType, int startIdx, int maxCount, SortOrder sortInfo) throws Exception
    {
        Vector temp_Vec = new Vector();
        temp_Vec = new Vector();
		String methodName = "searchObservations('" + phrase + "')";
        log(methodName);
		
		String whereStr = "SELECT voevents.* ";
        whereStr += searchString(phrase, eventType);
        
        if(sortInfo != null && sortInfo.size() > 0)
        {
            whereStr += " ORDER BY " + sortInfo.sqlSortString();
        }
        else
        {
            whereStr += " ORDER BY " + "\"startTime\"" + " DESC";
        }
        
		whereStr +=	" OFFSET " + startIdx +
					" LIMIT " + maxCount + 
					";";
	
		String queryStr = whereStr;
		
		methodName += " --> '" + queryStr + "'";
		log(methodName);

        temp_Vec = mapResults(queryStr, voeventFields);

        return temp_Vec;
    }
	
    /**
	 * Convenience method providing access to skip typing eventType parameter explicitly
     */
    public Vector searchObservations(String phrase, int startIdx, int maxCount, SortOrder sortInfo) throws Exception
    {
		return searchObservations(phrase, 0, startIdx, maxCount, sortInfo);
	}

    /**
     * Get a count of all entries matching the search phrase and event type;
     * -1 if the query returns no row
     */
    public int getSearchObservationCount(String phrase, int eventType) throws Exception
    {
		int count = -1;
        String whereStr = "SELECT COUNT(*) " + searchString(phrase, eventType) + ";";
		
		Connection tempConn = getConn();
        BoundStatement pstmt = new BoundStatement(tempConn, whereStr);
        ResultSet prs = pstmt.executeQuery();

        while (prs.next())
		{
			count = prs.getInt("COUNT");
        }

        pstmt.close();
		tempConn.close();

		return count;
    }

	/**
	 * Convenience method, used when eventType isn't specified
	 */
    public int getSearchObservationCount(String phrase) throws Exception
    {
		return getSearchObservationCount(phrase, 0);
	}


    /**
     * Make an RSS revision 2.0 string from the Vector of Voevents provided by this class.
     * 
     * @param channelTitle Title of this RSS feed
     * @param description description of this RSS feed
     * @param voevents Vector of HashMap objects describing Voevents
     * @return RSS as a String
     */    
    public String getRSS(String channelTitle, String description, Vector voevents) throws UnsupportedEncodingException
    {
		SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");

        StringBuffer rss = new StringBuffer();
        rss.ensureCapacity(16384);
        random = new Random();

        rss.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        rss.append("<rss version=\"2.0\">\n");
        rss.append("    <channel>\n");
        rss.append("        <title>" + channelTitle + "</title>\n");
        rss.append("        <language>en</language>\n");
        rss.append("        <description>" + description + "</description>\n");
        rss.append("        <link>http://data.observatory.example/</link>\n");

        HashMap h;
        for(int i=0; i<voevents.size(); i++)
        {
            h = (HashMap) voevents.elementAt(i);
			Date startTime = (Date) h.get("startTime");
			Date stopTime = (Date) h.get("stopTime");

			String start = SotSqlQuerier.df8601.format(startTime);
			String stop = SotSqlQuerier.df8601.format(stopTime);

			String catUrl = "http://www.observatory.example/cgi-ssw/sot_time2form.sh?start_time=" + start + "&stop_time=" + stop + "&obs_type=*";
			String kbUrl = "http://data.observatory.example/sot-data?cmd=submit-search-events&searchStr=" + URLEncoder.encode((String) h.get("eventId"), "UTF-8") + "&submit=Search";

			long durationMs = stopTime.getTime() - startTime.getTime();
			Date duration = new Date(durationMs);
			String durationStr = hms.format(duration);

			String linkStr = kbUrl.replaceAll("&","&amp;");

            rss.append("\n");
            rss.append("        <item>\n");
            rss.append("            <guid isPermaLink=\"false\">"+(String) h.get("eventId")+"</guid>\n");
            rss.append("            <title><![CDATA[Hinode Observation - "+(String) h.get("obsTitle")+" - "+start+"]]></title>\n");
            rss.append("            <description><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\">\n");
            rss.append("                         Hinode Observation - "+start+"<br>\n");
            rss.append("                         Chief observer: "+(String) h.get("chiefObserver")+"<br>\n");
            rss.append("                         Chief planner:  "+(String) h.get("chiefPlanner")+"<br>\n");
            rss.append("                         Goal:           "+(String) h.get("goal")+"<br>\n");
            rss.append("                         Purpose:        "+(String) h.get("purpose")+"<br>\n");
            rss.append("                         Target:         "+(String) h.get("target")+"<br>\n");
            rss.append("                         (xcen, ycen):   ("+(String) h.get("xCen")+", "+(String) h.get("yCen")+")<br>\n");
            rss.append("                         (xfov, yfov):   ("+(String) h.get("xFov")+", "+(String) h.get("yFov")+")<br>\n");
            rss.append("                         Duration:       "+durationStr+"<br>\n");
            rss.append("                         <br>\n");
            rss.append("                         Links:          <a href=\""+kbUrl+"\">to Knowledgebase</a><br>\n");
            rss.append("                                         <a href=\""+catUrl+"\">to Catalog</a><br>\n");
            rss.append("            ]]></description>\n");
            rss.append("            <pubDate>"+start+"</pubDate>\n");
            rss.append("            <link>"+linkStr+"</link>\n");
            rss.append("            <author>"+(String) h.get("contactEmail")+"</author>\n");
            rss.append("            <comments>"+linkStr+"</comments>\n");
            rss.append("            <enclosure  url=\""+(String) h.get("thumbnail")+"\" type=\"image/jpeg\" />\n");
            rss.append("        </item>\n");
            rss.append("\n");
        }

        rss.append("    </channel>\n");
        rss.append("</rss>\n");

        return rss.toString();
    }


    /**
     * Make an iTunes podcast RSS string from the Vector of Voevents provided by this class.
     */
    public String getITunes(String channelTitle, String description, Vector voevents) throws UnsupportedEncodingException 
    {
		SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
	    SimpleDateFormat itunesTime = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");

        StringBuffer itunesSB = new StringBuffer();
        itunesSB.ensureCapacity(16384);

		String nowStr = itunesTime.format(new Date(System.currentTimeMillis()));
        random = new Random();

        itunesSB.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        itunesSB.append("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" version=\"2.0\">\n");
        itunesSB.append("    <channel>\n");
        itunesSB.append("        <title>"+channelTitle+"</title>\n");
        itunesSB.append("        <link>http://data.observatory.example</link>\n");
        itunesSB.append("        <language>en</language>\n");
        itunesSB.append("        <generator>VOEventToITunes</generator>\n");
        itunesSB.append("        <docs>http://www.rssboard.org/rss-specification</docs>\n");
        itunesSB.append("        <copyright>Copyright 2006, Sunward Research Group. All images may be used without royalties, but please acknowledge the Solar Optical Telescope Team.</copyright>\n");
        itunesSB.append("        <managingEditor>editor@observatory.example</managingEditor>\n");
        itunesSB.append("        <webMaster>webmaster@observatory.example</webMaster>\n");
        itunesSB.append("        <lastBuildDate>"+nowStr+"</lastBuildDate>\n");
        itunesSB.append("        <description>"+description+"</description>\n");
        itunesSB.append("        <itunes:summary>Channel for reporting Hinode observations from SOT and XRT instruments.  New observations will be posted to this channel automatically.</itunes:summary>\n");
        itunesSB.append("\n");
        itunesSB.append("        <itunes:category text=\"Science &amp; Medicine\" >\n");
        itunesSB.append("            <itunes:category text=\"Astronomy\"/>\n");
        itunesSB.append("        </itunes:category>\n");
        itunesSB.append("\n");
        itunesSB.append("        <itunes:author>Jordan Reyes</itunes:author>\n");
        itunesSB.append("        <itunes:image href=\"http://www.observatory.example/images/solarb.jpg\" />\n");
        itunesSB.append("        <itunes:subtitle>Hinode data from the Sunward Research Group</itunes:subtitle>\n");
        itunesSB.append("\n");
        itunesSB.append("        <itunes:owner>\n");
        itunesSB.append("            <itunes:name>Jordan Reyes</itunes:name>\n");
        itunesSB.append("            <itunes:email>editor@observatory.example</itunes:email>\n");
        itunesSB.append("        </itunes:owner>\n");
        itunesSB.append("\n");
        itunesSB.append("        <itunes:explicit>no</itunes:explicit>\n");
        itunesSB.append("        <itunes:keywords>Hinode, SOT, XRT, observation, image, data</itunes:keywords>\n");

        HashMap h;
        for(int i=0; i<voevents.size(); i++)
        {
            h = (HashMap) voevents.elementAt(i);

			Date startTime = (Date) h.get("startTime");
			Date stopTime = (Date) h.get("stopTime");

			String start = SotSqlQuerier.df8601.format(startTime);
			String stop = SotSqlQuerier.df8601.format(stopTime);

			String catUrl = "http://www.observatory.example/cgi-ssw/sot_time2form.sh?start_time=" + start + "&stop_time=" + stop + "&obs_type=*";
			String kbUrl = "http://data.observatory.example/sot-data?cmd=submit-search-events&searchStr=" + URLEncoder.encode((String) h.get("eventId"), "UTF-8") + "&submit=Search";

			long durationMs = stopTime.getTime() - startTime.getTime();
			Date duration = new Date(durationMs);
			String durationStr = hms.format(duration);

			String linkStr = kbUrl.replaceAll("&","&amp;");

            itunesSB.append("\n");
            itunesSB.append("        <item>\n");
            itunesSB.append("            <title><![CDATA[Hinode/"+(String) h.get("instrument")+" Observation - "+(String) h.get("obsTitle")+" - "+start+"]]></title>\n");
            itunesSB.append("            <itunes:author>"+(String) h.get("chiefObserver")+"</itunes:author>\n");
            itunesSB.append("            <itunes:subtitle>Hinode/"+(String) h.get("instrument")+" observation - "+start+"</itunes:subtitle>\n");
            itunesSB.append("            <itunes:summary>Hinode/"+(String) h.get("instrument")+" observation - "+start+"</itunes:summary>\n");
            itunesSB.append("            <enclosure  url=\"http://movies.observatory.example/POD/movies/T1600_20041110_02_X2.mov\" type=\"video/mov\" />\n");
            itunesSB.append("            <guid isPermaLink=\"false\">"+(String) h.get("eventId")+"</guid>\n");
            itunesSB.append("            <pubDate>"+start+"</pubDate>\n");
            itunesSB.append("            <itunes:explicit>no</itunes:explicit>\n");
            itunesSB.append("\n");
            itunesSB.append("            <itunes:category text=\"Science &amp; Medicine\" >\n");
            itunesSB.append("                <itunes:category text=\"Astronomy\"/>\n");
            itunesSB.append("            </itunes:category>\n");
            itunesSB.append("\n");
            itunesSB.append("            <itunes:duration>"+durationStr+"</itunes:duration>\n");
            itunesSB.append("            <itunes:keywords>Hinode, "+(String) h.get("instrument")+", Observation, Image, Astronomy, Data</itunes:keywords>\n");
            itunesSB.append("            <link>"+linkStr+"</link>\n");
            itunesSB.append("            <comments>"+linkStr+"</comments>\n");
            itunesSB.append("\n");
            itunesSB.append("            <!-- description for non-itunes ipod readers -->\n");
            itunesSB.append("            <description><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\">\n");
            itunesSB.append("                         Hinode Observation - "+start+"<br>\n");
            itunesSB.append("                         Chief observer: "+(String) h.get("chiefObserver")+"<br>\n");
            itunesSB.append("                         Chief planner:  "+(String) h.get("chiefPlanner")+"<br>\n");
            itunesSB.append("                         Goal:           "+(String) h.get("goal")+"<br>\n");
            itunesSB.append("                         Purpose:        "+(String) h.get("purpose")+"<br>\n");
            itunesSB.append("                         Target:         "+(String) h.get("target")+"<br>\n");
            itunesSB.append("                         (xcen, ycen):   ("+(String) h.get("xCen")+", "+(String) h.get("yCen")+")<br>\n");
            itunesSB.append("                         (xfov, yfov):   ("+(String) h.get("xFov")+", "+(String) h.get("yFov")+")<br>\n");
            itunesSB.append("                         <br>\n");
            itunesSB.append("                         Links:          <a href=\""+kbUrl+"\">to Knowledgebase</a><br>\n");
            itunesSB.append("                                         <a href=\""+catUrl+"\">to Catalog</a><br>\n");
            itunesSB.append("            ]]></description>\n");
            itunesSB.append("        </item>\n");
            itunesSB.append("\n");
            itunesSB.append("\n");
            itunesSB.append("\n");
        }

        itunesSB.append("    </channel>\n");
        itunesSB.append("</rss>\n");

        return itunesSB.toString();
    }       


    /**
     * Make a KML string with one placemark per Voevent, placed at its position2D.
     */
    public String getKML(String title, String description, Vector voevents) throws UnsupportedEncodingException 
    {
		SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");

        StringBuffer kml = new StringBuffer();
        kml.ensureCapacity(16384);
        random = new Random();

        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        kml.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
        kml.append("<Folder>\n");
        kml.append("    <name>"+title+"</name>\n");
        kml.append("    <description>"+description+"</description>\n");

        HashMap h;
        for(int i=0; i<voevents.size(); i++)
        {
            h = (HashMap) voevents.elementAt(i);
			Date startTime = (Date) h.get("startTime");
			Date stopTime = (Date) h.get("stopTime");

			String start = SotSqlQuerier.df8601.format(startTime);
			String stop = SotSqlQuerier.df8601.format(stopTime);

			String catUrl = "http://www.observatory.example/cgi-ssw/sot_time2form.sh?start_time=" + start + "&stop_time=" + stop + "&obs_type=*";
			String kbUrl = "http://data.observatory.example/sot-data?cmd=submit-search-events&searchStr=" + URLEncoder.encode((String) h.get("eventId"), "UTF-8") + "&submit=Search";

			long durationMs = stopTime.getTime() - startTime.getTime();
			Date duration = new Date(durationMs);
			hms.format(duration);

			kbUrl.replaceAll("&","&amp;");

			// position2D holds two numbers separated by commas and/or whitespace
			String position2D = (String) h.get("position2D");

			position2D = position2D.trim();
			String[] pos2D = position2D.split("[, \t]+");

			Double latD = new Double(pos2D[0]);
			Double lonD = new Double(pos2D[1]);

			double lat = latD.doubleValue();
			double lon = lonD.doubleValue();

            kml.append("\n");                                                
            kml.append("        <Placemark>");
            kml.append("            <name>" + (String) h.get("obsTitle") + "</name>");
			
            kml.append("            <description>");
            kml.append("                <![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            kml.append("                         Hinode Observation - "+start+"<br>");
            kml.append("                         Chief observer: "+(String) h.get("chiefObserver")+"<br>");
            kml.append("                         Goal:           "+(String) h.get("goal")+"<br>");
            kml.append("                         Purpose:        "+(String) h.get("purpose")+"<br>");
            kml.append("                         Target:         "+(String) h.get("target")+"<br>");
            kml.append("                         (xcen, ycen):   ("+(String) h.get("xCen")+", "+(String) h.get("yCen")+")<br>");
            kml.append("                         (xfov, yfov):   ("+(String) h.get("xFov")+", "+(String) h.get("yFov")+")<br>");
            kml.append("                         <br>");
            kml.append("                         Links:          <a href=\""+kbUrl+"\">to Knowledgebase</a><br>");
            kml.append("                                         <a href=\""+catUrl+"\">to Catalog</a><br>");
            kml.append("                         ]]>");
            kml.append("            </description>");
			
            kml.append("            <LookAt>");
            kml.append("                <longitude>" + lon + "</longitude>");
            kml.append("                <latitude>" + lat + "</latitude>");
            kml.append("                <range>500000.0</range>");
            kml.append("                <tilt>0.0</tilt>");
            kml.append("                <heading>0.0</heading>");
            kml.append("            </LookAt>");

            kml.append("\n");
            kml.append("            <Point>");
            kml.append("                <coordinates>" + lon + ", " + lat + ", 0</coordinates>");
            kml.append("            </Point>");
            kml.append("        </Placemark>");
            kml.append("\n");
            kml.append("\n");
        }
        kml.append("</Folder>\n");
        kml.append("</kml>\n");

        return kml.toString();
    }       
}
