package com.telrevia.heliokb.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.LocalWeb;
import com.telrevia.heliokb.HerWeb;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The coordinate demo jobs and the spec reader, against the coordinate services LocalWeb stands
 * for (see HerWeb for their answers); each also once with a service that answers nothing useful.
 */
class CoordinateJobsTest
{
  static LocalWeb web;

  @BeforeAll
  static void start() throws Exception
  {
    web = HerWeb.start();
  }

  @AfterAll
  static void stop()
  {
    web.close();
  }

  @Test
  void arcsec2Hel() throws Exception
  {
    String out = web.runJob(Arcsec2Hel.class.getName());
    // the converted pair, then the off-disk test of (946", 0"): both scales give the same answer
    assertTrue(out.contains(" 10.5 -20.25\n") && out.endsWith("true\n"), out);
    // latitudes without longitudes
    web.put(HerWeb.HOSTS[0], "/cgi-ssw/ssw_service_arcmin2hel.sh", "<param name=\"PARAM1\">1.0,2.0</param>\n");
    out = web.runJob(Arcsec2Hel.class.getName());
    assertTrue(out.contains("Arcsec2Hel webservice is down"), out);
    HerWeb.serve(web);
  }

  @Test
  void hel2Arcsec() throws Exception
  {
    String out = web.runJob(Hel2Arcsec.class.getName());
    assertTrue(out.contains(" -330.0 195.0"), out);
    web.put(HerWeb.HOSTS[1], "/cgi-ssw/ssw_service_hel2arcmin.sh", "<param name=\"PARAM1\">1.0</param>\n");
    out = web.runJob(Hel2Arcsec.class.getName());
    assertTrue(out.contains("Hel2Arcsec web service is down"), out);
    HerWeb.serve(web);
  }

  @Test
  void tim2Carr() throws Exception
  {
    assertTrue(web.runJob(Tim2Carr.class.getName()).contains("123.5"));
    // no offset in the answer gives 0
    web.put(HerWeb.HOSTS[2], "/cgi-ssw/ssw_service_tim2carr.sh", "nothing\n");
    assertTrue(web.runJob(Tim2Carr.class.getName()).endsWith("0.0\n"));
    HerWeb.serve(web);
  }

  @Test
  void solarCoordinate() throws Exception
  {
    String out = web.runJob(SolarCoordinate.class.getName());
    // HPC->HGS; HGC->HGS takes the Carrington offset off the longitude; HGC->HPC in arcsec
    assertTrue(out.contains("10.5,-20.25\n10.0,36.5\n-330.0,195.0"), out);
  }

  @Test
  void specFileReader() throws Exception
  {
    String out = web.runJob(SpecFileReader.class.getName());
    assertTrue(out.contains("rawr\n"), out);
    assertTrue(out.contains("\nstring\ntrue\ntrue\n[AR, BP, CC"), out);
    assertTrue(out.contains("activeregion") && out.contains("[AR, SS]"), out);
  }

  @Test
  void specRowEndingInBlankCells() throws Exception
  {
    String spec = new String(HerWeb.resource("/herconfig/VOEvent_Spec.txt"));
    web.put(HerWeb.HOSTS[0], "/hek/software/herconfig/VOEvent_Spec.txt", spec + "Max_Pressure,o,param,none,float,-,5,5,5,5,,,,,,,,,,,,,,,,,,,,,,,,,,,,,\n");
    String out = web.runJob(SpecFileReader.class.getName());
    HerWeb.serve(web);
    assertTrue(out.endsWith("[AR, BP, CC, CD]\n"), out);
  }
}
