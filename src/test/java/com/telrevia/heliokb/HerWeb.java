package com.telrevia.heliokb;

import com.telrevia.Jobs;
import com.telrevia.LocalWeb;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Test helpers for the HER jobs: a LocalWeb serving the VOEvent spec and mapping files and small
 * answers of the coordinate services, a sample flare VOEvent, and removal of test events.
 */
public class HerWeb
{
  public static final String[] HOSTS = {"www.solar-lab.example", "www.telrevia.com", "www.solarlab.example",
      "www.kb-host.example"};

  /** arcmin2hel gives latitude 10.5, longitude -20.25; hel2arcmin gives (-5.5, 3.25) arcmin; tim2carr 123.5. */
  public static LocalWeb start() throws Exception
  {
    LocalWeb web = new LocalWeb(HOSTS);
    serve(web);
    return web;
  }

  /** Puts the spec, the mapping and the service answers on the web server. */
  public static void serve(LocalWeb web) throws Exception
  {
    web.put(HOSTS[0], "/hek/software/herconfig/VOEvent_Spec.txt", resource("/herconfig/VOEvent_Spec.txt"));
    web.put(HOSTS[0], "/hek/software/herconfig/VOEvent_Mapping.txt", resource("/herconfig/VOEvent_Mapping.txt"));
    web.put(HOSTS[0], "/cgi-ssw/ssw_service_arcmin2hel.sh",
        "<param name=\"PARAM1\">10.5</param>\n<param name=\"PARAM2\">-20.25</param>\n");
    web.put(HOSTS[1], "/cgi-ssw/ssw_service_hel2arcmin.sh",
        "<param name=\"PARAM1\">-5.5</param>\n<param name=\"PARAM2\">3.25</param>\n");
    web.put(HOSTS[2], "/cgi-ssw/ssw_service_tim2carr.sh", "<param name=\"PARAM1\">123.5</param>\n");
  }

  public static byte[] resource(String name) throws Exception
  {
    try (InputStream in = HerWeb.class.getResourceAsStream(name))
    {
      return in.readAllBytes();
    }
  }

  /** A flare VOEvent in HPC coordinates (200.5, -220), AIA 171, from the SSW Latest Events FRM. */
  public static String flare(String ivorn, String start, String end, String whoDate, String goesCls) throws Exception
  {
    return flare(ivorn, start, end, whoDate, goesCls, "SSW Latest Events");
  }

  public static String flare(String ivorn, String start, String end, String whoDate, String goesCls, String frm)
      throws Exception
  {
    return new String(resource("/com/telrevia/heliokb/flare.xml")).replace("@IVORN@", ivorn).replace("@START@", start)
        .replace("@END@", end).replace("@WHODATE@", whoDate).replace("@GOESCLS@", goesCls).replace("@FRMNAME@", frm);
  }

  /** Removes the events whose ivorn is like the pattern, with their rows in the other HER tables. */
  public static void deleteEvents(String ivornLike) throws Exception
  {
    String ids = "(select event_id from voevents_general where kb_archivid like ?)";
    try (Connection c = Jobs.db())
    {
      for (String sql : new String[] {"delete from voevents_fl where event_id in " + ids,
          "delete from voevents_references where event_id in " + ids,
          "delete from voevents_ratings where event_id in " + ids,
          "delete from voevents_edges where id1 in " + ids + " or id2 in " + ids,
          "delete from voevents_general where kb_archivid like ?"})
      {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++)
          ps.setString(i, ivornLike);
        ps.executeUpdate();
      }
    }
  }
}
