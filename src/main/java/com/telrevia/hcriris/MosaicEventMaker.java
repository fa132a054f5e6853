/*
 * Builds catalog events for full-disk mosaic observations and ingests them into a database. main
 * loads the existing mosaic events keyed by their loc column, walks the mosaic directories from
 * last to first, and skips a directory when its catalog entry is newer than every file in its fits
 * folder; otherwise it calls makeMosaic and hands the result to the ingest querier. makeMosaic
 * reads FITS keywords and remote observation metadata, assembles an XMLBeans VOEvent, round-trips
 * it through a temp file into the HCR VOEvent type, and then fills the remaining fields. Parallel
 * static arrays tie each directory to its observation id and each spectral group to its image file
 * name.
 */
package com.telrevia.hcriris;

import com.telrevia.GenUtil;
import com.telrevia.fitsutil.BasicFits;
import com.telrevia.helioInformatics.telreviaV11.HCRWhatType;
import com.telrevia.helioInformatics.telreviaV11.HCRWhoType;
import com.telrevia.heliokb.util.WebFileReader;
import com.telrevia.solarb.HCRConsts;
import com.telrevia.solarb.SotSqlQuerier;
import com.telrevia.solarb.VOEvent;

import java.io.BufferedReader;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.ivoa.xml.voEvent.v11.Group;
import net.ivoa.xml.voEvent.v11.Param;
import net.ivoa.xml.voEvent.v11.VOEventDocument;
import net.ivoa.xml.voEvent.v11.What;
import net.ivoa.xml.voEvent.v11.Who;

import org.apache.xmlbeans.XmlOptions;

public class MosaicEventMaker {

  /**
   * Group names written into the event, paired by index with GROUP_IMG_NAMES, so both arrays must
   * keep the same length and order.
   */
  public static final String[] GROUPNAMES = { "MgIIh", "MgIIk",
      "Si IV 1393 A", "Si IV 1403 A", "C II 1334 A", "C II 1335 A" };
  /**
   * File-name tokens used to build each group's FITS and thumbnail paths, for example
   * "IRISMosaic_<dir>_MgIIh.fits" for index 0.
   */
  public static final String[] GROUP_IMG_NAMES = { "MgIIh", "MgIIk", "Si1393",
      "Si1403", "C1334", "C1335" };
  public static final String PURPOSE_FLAG = "Full Disk Mosaic";
  public static final int FOV_KLUDGE = 2100;
  
  public static final String HOMEDIR = "/irisa/data/mosaic/";
  /**
   * One entry per mosaic directory under HOMEDIR; the index into this array is also the index into
   * OBSIDS, so a new directory needs a matching OBSIDS entry at the same position.
   */
  public static final String[] DIRNAMES = {
    "20130930",
    "20131013",
    "20131021",
    "20131027",
    "20140317",
    "20140324",
    "20140512",
    "20140527",
    "20140623",
    "20140727",
    "20140824",
    "20140921",
    "20141014",
    "20141020",
    "20150222",
    "20150301",
    "20150322",
    "20150401",
    "20150427",
    "20150531",
    "20150629",
    "20150726",
    "20150823",
    "20150927",
    "20151012",
    "20151018",
    "20151027",
    "20160222",
    "20160315",
    "20160328",
    "20160425",
    "20160501",
    "20160522",
    "20160705",
    "20160725",
    "20160731",
    "20160822",
    "20160925",
    "20161009",
    "20161017",
    "20161024",
    "20170227",
    "20170312",
    "20170327",
    "20170424",
    "20170521",
    "20170626",
    "20170724",
    "20170828",
    "20170924",
    "20171016",
    "20171021",
    "20180226",
    "20180312",
    "20180326",
    "20180422",
    "20180527",
    "20180625",
    "20180723",
    "20180825",
    "20180924",
    "20181023",
    "20181025",
    "20190224",
    "20190303",
    "20190324",
    "20190413",
    "20190421",
    "20190505",
    "20190527",
    "20190624",
    "20190727",
    "20190902",
    "20190912",
    "20190922",
    "20191015",
    "20191020",
    "20200223",
    "20200302",
    "20200323",
    "20200407",
    "20200422",
    "20200428",
    "20200524",
    "20200621",
    "20200726",
    "20200823",
    "20200906",
    "20200927",
    "20201011",
    "20201019",
    "20210222",
    "20210320",
    "20210418",
    "20210524",
    "20210628",
    "20210726",
    "20210823",
    "20210909",
    "20210926",
    "20211016",
    "20220227",
    "20220327",
    "20220507",
    "20220530",
    "20220627",
    "20220724",
    "20220821",
    "20220925",
    "20221009",
    "20230227",  
    "20230327",
    "20230429",
    "20230521",
    "20230625",
    "20230723",
    "20230905",
    "20230924",
    "20231008",
    "20240226",
    "20240310",
    "20240325",
    "20240420",
    "20240527",
    "20240623",
    "20240721",
    "20240810",
    "20240825",
    "20240902",
    "20240910",
    "20240930",
    "20241016",
    "20250223",
    "20250309",
    "20250323",
    "20250427",
    "20250526",
    "20250622",
    "20250727",
    "20250824",
    "20251001",
    "20251008"    
    };

  /**
   * Observation id for each DIRNAMES entry at the same index; it feeds the ivorn suffix, the HCR
   * obs fields and the metadata lookup.
   */
  public static final long[] OBSIDS = { 
      3821104045L,
      3821104045L,
      3821104045L,
      3821106095L,
      3821106095L,
      3821106095L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3882200195L,
      3882200195L,
      3801604195L,
      3882200195L,
      3883600195L,
      3881608195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3882200195L,
      3881608195L,
      3882200195L,
      3801604195L,
      3882200195L,
      3801604195L,
      3801604195L,
      3882200195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3882200195L,
      3801604195L,
      3801604195L,
      3882200195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3882200195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3882200195L,
      3801604195L,
      3801604195L,
      3882200195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3882200195L,
      3801604195L,
      3882200195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3882200195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3881608195L,
      3881606195L,
      3801604195L,
      3881608195L,
      3881608195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3881606195L,
      3801604195L,
      3881608195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3681109662L,
      3801604195L,
      3681109662L,
      3481608162L,
      3801604195L,
      3881606195L,
      3801604195L,
      3481608162L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3801604195L,
      3481608162L,
      };
  
  /**
   * Public prefix that replaces HOMEDIR when local FITS paths are turned into links.
   */
  public static final String URL_BASE = "http://www.solarlab.example/solarsoft/irisa/data/mosaic/";

  /**
   * Non-final, so it can be set false to rebuild every mosaic even when the catalog already holds
   * a current event.
   */
  public static boolean SKIP_ALREADY_IN = true;
  
  /**
   * Any argument list runs the full range from the last index down to indexToGoTo, which stays 0
   * here.
   */
  public static void main(String args[]) {
    MosaicEventMaker maker = new MosaicEventMaker();
    HCRConsts.initDateFormats();
    
    int indexToGoTo = 0;

    System.out.println("total of " + DIRNAMES.length + " expected mosaics");
    if (args.length == 1 && args[0].equalsIgnoreCase("cron")) {
      indexToGoTo = 0;
    }
    
    // A failed connection leaves ingest null; events are then still built and printed, but not
    // stored.
    SotSqlQuerier ingest = null;
    try {
      ingest = new SotSqlQuerier();
    } catch (Exception e1) {
      e1.printStackTrace();
    }
      
    try {
      // Maps each stored event's loc value to its date; a repeated loc is reported and then
      // overwritten, so the last row the database returns wins.
      TreeMap<String, Date> alreadyCatLinks = new TreeMap<String, Date>();

      Statement hcr = HCRConsts.connectHCR().createStatement();
      String q = "select * from voevents where purpose = '" + PURPOSE_FLAG + "'";
      System.out.println(q);
      ResultSet rs = hcr.executeQuery(q);

      while (rs.next()) {
        if (alreadyCatLinks.containsKey(rs.getString("loc"))) {
          System.err.println("duplicate mosaic event for " + rs.getString("loc"));
          System.err.println("clean up with:\n  select \"eventKey\", \"eventId\", date, iris_prep_version, loc from voevents where purpose = 'Full Disk "
              + "Mosaic' order by loc;");
        }
          
        alreadyCatLinks.put(rs.getString("loc"), HCRConsts.timeFormatDB.parse(rs.getString("date")));
      }

      // Walks from the last index to the first, so the newest directory is handled first; one
      // failing mosaic is caught below and does not stop the rest.
      for (int i = DIRNAMES.length-1; i >= indexToGoTo; i--) {
        // can't just check if there's anything there, because might be an old one,
        // so compare the event date with the newest fits file
        boolean skipLocal = false;
        // Every catalog key that contains the directory name is checked, and skipLocal is only
        // ever set to true, so a single matching entry dated after all of the fits files is enough
        // to skip.
        for(String s : alreadyCatLinks.keySet())
          if(s.contains(DIRNAMES[i]))
          {
            String fitsPath = HOMEDIR + DIRNAMES[i] + File.separator + "fits/";
            String mostRecentStr = "";
            // listFiles returns null when the folder is missing or unreadable; that key is then
            // passed over without setting skipLocal.
            File[] fits = (new File(fitsPath)).listFiles();
            if (fits == null) {
              System.err.println("path DNE?: " + fitsPath);
              continue;
            } else {
              // Starts from a fixed baseline and raises it to the largest lastModified among the
              // files, so an empty folder keeps the baseline as its newest time.
              Date mostRecent = HCRConsts.timeFormatDB.parse("2010-01-01 00:00:00");
              for (File f : fits) {
                if (f.lastModified() > mostRecent.getTime())
                {
                  mostRecent.setTime(f.lastModified());
                  mostRecentStr = f.getAbsolutePath() + " at " + mostRecent;
                }
              }
              // The stored event counts as current only when it is strictly later than the newest
              // file; equal times trigger a rebuild.
              if(mostRecent.before(alreadyCatLinks.get(s)))
              {
                skipLocal = true;
              }
              else {
                System.out.println("have mosaic event for " + fitsPath + " with date " + alreadyCatLinks.get(s) + " but the fits are newer, so " +
                    "redoing - " + mostRecentStr);
              }
            }
          }
        
        if (skipLocal && SKIP_ALREADY_IN) {
          System.out.println("skipping " + DIRNAMES[i] + " as we already have it");
          continue;
        }

        try {
          VOEvent test = maker.makeMosaic(i);
          
          System.out.println(test.getXmlString(true));
          
          // The event is ingested through the querier using fixed flags and a fixed user name.
          if (test != null && ingest != null)
            ingest.addVOEvent(test, false, false, "ingest_user", true);
        } catch (Exception e) {
          e.printStackTrace();
          continue;
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * The HCR date formats are set up here as well, so an instance made outside main can parse dates
   * in makeMosaic.
   */
  public MosaicEventMaker() {
    HCRConsts.initDateFormats();
    
  }

  /**
   * Builds the mosaic event for DIRNAMES[mIndex] and OBSIDS[mIndex]; it throws if a FITS file or
   * keyword is missing, since parse and parseDouble get no default.
   */
  public VOEvent makeMosaic(int mIndex) throws Exception {
    VOEventDocument.VOEvent voe = VOEventDocument.VOEvent.Factory.newInstance();

    String fitsPath = HOMEDIR + DIRNAMES[mIndex] + File.separator + "fits" + File.separator;
    File fitsDir = new File(fitsPath);

    List<String> fitsPaths = new ArrayList<String>();
    // One expected FITS path per spectral group, in GROUP_IMG_NAMES order; the paths are built,
    // not checked for existence.
    for(String imgName: GROUP_IMG_NAMES)
    {
      fitsPaths.add(fitsPath + "IRISMosaic_" + DIRNAMES[mIndex] + "_" + imgName + ".fits");
    }
    
    // for the shared keywords just use the first file
    HashMap<String, String> keywords = FitsKW.getKeywordMap(fitsPaths.get(0), 0);

    // The shared start and end times come from the first group's file, and both must parse with
    // the database time format.
    Date startDate = HCRConsts.timeFormatDB.parse(keywords.get("DATE_OBS"));
    Date endDate = HCRConsts.timeFormatDB.parse(keywords.get("DATE_END"));
    
    // The ivorn joins the formatted start and end times with "-" and appends "_OBS" plus the
    // observation id.
    String ivorn = "ivo://sot.solarlab.example/VOEvent#VOEvent_IRIS_FDM_" + 
        HCRConsts.irisObsdirFormat.format(startDate) + "-" + HCRConsts.irisObsdirFormat.format(endDate) + 
        "_OBS" + OBSIDS[mIndex];
    
    voe.setIvorn(ivorn);

    Who who = voe.addNewWho();
    // XMLBeans needs the date element to exist before setDateArray can replace the value at index
    // 0.
    who.addNewDate();
    who.setDateArray(0, GenUtil.getNowUTC());
    HCRWhoType hcrWho = who.addNewHCRWho();
    hcrWho.setInstrument("IRIS");
    hcrWho.setTelescope("IRIS");

    What what = voe.addNewWhat();
    HCRWhatType hcrWhat = what.addNewHCRWhat();
    hcrWhat.setTARGET(PURPOSE_FLAG);
    hcrWhat.setOBSNUM(OBSIDS[mIndex]);
    hcrWhat.setObsId(OBSIDS[mIndex]);

    hcrWhat.setOBSTITLE("Full Disk Mosaic");

    // URLParent links the shared mosaic index page, and catalogLink links this directory's fits
    // folder.
    Param pUrl = what.addNewParam();
    pUrl.setName("URLParent");
    pUrl.setValue(URL_BASE + "mosaic.html");

    pUrl = what.addNewParam();
    pUrl.setName("catalogLink");
    pUrl.setValue(URL_BASE + DIRNAMES[mIndex] + "/fits/");

    voe.addNewWhy().addNewHCRWhy();

    // Formats with at most two decimals and no trailing zeros, so 998.5 prints as "998.5" and
    // 1000.0 as "1000".
    NumberFormat nf = new DecimalFormat("####.##");
    
    for (int i = 0; i < GROUPNAMES.length; i++) {
      Group cur = what.addNewGroup();
      cur.setName(GROUPNAMES[i]);

      Param curP = cur.addNewParam();
      curP.setName("URL_THUMB");
      curP.setValue(URL_BASE + DIRNAMES[mIndex] + "/jpg/IRISMosaic_" + DIRNAMES[mIndex] + "_" + GROUP_IMG_NAMES[i] + "_core_1000.jpg");
      
      curP = cur.addNewParam();
      curP.setName("FITS");
      // The local path's HOMEDIR prefix is swapped for URL_BASE, turning the file path into its
      // public link.
      curP.setValue(fitsPaths.get(i).replace(HOMEDIR, URL_BASE));
      
      // wavelength params from this group's fits keywords
      HashMap<String, String> groupKW = FitsKW.getKeywordMap(fitsPaths.get(i), 0);
      
      curP = cur.addNewParam();
      curP.setName("WAVELNTH");
      double waveACenter = Double.parseDouble(groupKW.get("CRVAL3"));
      curP.setValue(nf.format(waveACenter));

      double waveADelta = Double.parseDouble(groupKW.get("CDELT3"));      
      // Integer division: NAXIS3 of 7 or 8 both give 3 or 4 steps each side, so with CRVAL3 1000
      // and CDELT3 0.5, NAXIS3 7 gives WAVEMIN 998.5 and WAVEMAX 1001.5.
      int numEitherWay = Integer.parseInt(groupKW.get("NAXIS3")) / 2;
      double min = waveACenter - numEitherWay * waveADelta;
      double max = waveACenter + numEitherWay * waveADelta;      
      
      curP = cur.addNewParam();
      curP.setName("WAVEMIN");
      curP.setValue(nf.format(min));

      curP = cur.addNewParam();
      curP.setName("WAVEMAX");
      curP.setValue(nf.format(max));
      
      
      
      
    }

    // raster params estimated from the observation metadata
    String[] obsMeta = readObsMeta(OBSIDS[mIndex] + "");
    
    Group fakeRaster = what.addNewGroup();
    fakeRaster.setName("Raster");

    // The step count is the rounded ratio of metadata fields 24 and 22; for 30 and 9.6 that is
    // 3.125, which rounds to 3.
    double rasterLength = Double.parseDouble(obsMeta[24]);
    double stepCad = Double.parseDouble(obsMeta[22]);
    int guessNumSteps = (int)Math.round(rasterLength / stepCad);

    Param curP = fakeRaster.addNewParam();
    curP.setName("NEXP");
    curP.setValue(guessNumSteps + "");

    // The span between metadata fields 12 and 11 is divided evenly over the guessed step count, so
    // a span of 12 over 3 steps gives 4.0.
    double totX = Double.parseDouble(obsMeta[12]) - Double.parseDouble(obsMeta[11]);
    double stepsize = totX/guessNumSteps;
    
    curP = fakeRaster.addNewParam();
    curP.setName("STEPS_AV");
    curP.setValue(stepsize + "");
    
    curP = fakeRaster.addNewParam();
    curP.setName("STEPT_AV");
    curP.setValue(obsMeta[22]);

    curP = fakeRaster.addNewParam();
    curP.setName("CADEX_AV");
    curP.setValue(obsMeta[24]);
    
    
    // fake group for reading all the windows
    Group genData = what.addNewGroup();
    genData.setName("AllWindows");

    // fake group for reading all the sdo maps
    Group allSdoMaps = what.addNewGroup();
    allSdoMaps.setName("AllSDOMaps");

    // write the document out and parse it back into an HCR VOEvent
    File voTempFile = new File("/tmp/MosaicVOE.xml");
    VOEventDocument vod = VOEventDocument.Factory.newInstance();
    vod.setVOEvent(voe);
    XmlOptions po = new XmlOptions();
    po.setSavePrettyPrint();
    po.setSaveNamespacesFirst();
    Map nsMap = new HashMap();
    nsMap.put("http://www.telrevia.com/helio-informatics/telrevia-v1.1.xsd", "telrevia");
    // The telrevia namespace is written with the prefix telrevia instead of a generated one.
    po.setSaveSuggestedPrefixes(nsMap);
    vod.save(voTempFile, po);

    VOEvent hcrVoe = new VOEvent();
    hcrVoe.parseFile(voTempFile.getAbsolutePath());

    hcrVoe.contactEmail = "jsmith@solarlab.example";
    hcrVoe.contactName = "Jordan Smith";
    hcrVoe.coordinateSystem = "UTC-HPC-TOPO";
    hcrVoe.xCen = (float)0;
    hcrVoe.yCen = (float)0;
    hcrVoe.goal = obsMeta[1];
    
    hcrVoe.xFov = FOV_KLUDGE;
    hcrVoe.yFov = FOV_KLUDGE;
    // Start and stop times are the raw FITS keyword strings; for four specific mosaic days the
    // start time is replaced by a fixed value.
    hcrVoe.startTime = keywords.get("DATE_OBS");
    if(hcrVoe.startTime.startsWith("2013-09-30"))
      hcrVoe.startTime = "2013-09-30 11:30:00";
    if(hcrVoe.startTime.startsWith("2013-10-21"))
      hcrVoe.startTime = "2013-10-21 11:20:00";
    if(hcrVoe.startTime.startsWith("2013-10-27"))
      hcrVoe.startTime = "2013-10-27 11:30:00";
    if(hcrVoe.startTime.startsWith("2013-10-13"))
      hcrVoe.startTime = "2013-10-13 04:40:00";
    hcrVoe.stopTime = keywords.get("DATE_END");
    // These fixed fields mark every mosaic event alike, and purpose matches the PURPOSE_FLAG that
    // main queries for.
    hcrVoe.role = "utility";
    hcrVoe.obsId = OBSIDS[mIndex]+"";
    hcrVoe.purpose = "Full Disk Mosaic";
    hcrVoe.description = "Full Disk Mosaic";
    hcrVoe.sciObjectives = "Full Disk Mosaic";

    return hcrVoe;

  }

  /**
   * Fetches metadata for one observation id and returns the fields of the first response line;
   * only that line is read.
   */
  public static String[] readObsMeta(String obsid) {
    String obsidUrl = "https://www.solarlab.example/iris_science/irissciapp/irisplantoolserver?type=obsmeta&obsids=" + obsid;

    BufferedReader read = null;
    String obsMetaLine = "";
    try {
      read = WebFileReader.getFileReader(obsidUrl);
      obsMetaLine = read.readLine();
      read.close();
    } catch (Exception e) {
      e.printStackTrace();
      if (read != null)
        try { read.close(); } catch (Exception e2) { }
      return null;
    }

    // Returns null for an empty response, a response starting with "problem", or any read failure
    // above, so callers get either null or the split fields.
    if (obsMetaLine == null || obsMetaLine.startsWith("problem")) {
      return null;
    } else {
      // Splits on the literal "**", so "a**b**c" yields three fields.
      return obsMetaLine.split("\\*\\*");
    }
  }
  
  /**
   * Prints the IPRPVER header value of every level2 FITS file in each mosaic directory up to
   * maxDate.
   */
  public static void checkL2KW()
  {
    String maxDate = "20190527";
    for (int i = 0; i < DIRNAMES.length; i++) {
      String dir = DIRNAMES[i];
      // Directory names are same-width digit strings, so string comparison orders them the same as
      // the dates; later ones are skipped.
      if(dir.compareTo(maxDate) > 0)
        continue;
      String l2Path = "/ariel/sanhome1/mosaicuser/genuine_mosaic_new/" + dir + "/level2/";
      File[] fitsContents = (new File(l2Path)).listFiles();
      if (fitsContents == null) {
        System.err.println("path DNE?: " + l2Path);
        continue;
      }
  
      String prevPath = null;
      
      // Only names ending in ".fits" are read, and a header that fails to load is reported without
      // stopping the loop.
      for(File f : fitsContents)
        if(f.getName().endsWith(".fits"))
          try {
            
            Map<String,String> header = BasicFits.getHeader(f.getAbsolutePath());
            List<String> keys = new ArrayList<String>();

            keys.add("IPRPVER");
            
            for(String k: keys)
              if(header.containsKey(k))
              System.out.println(f.getAbsolutePath() + " --- " + k + " --- " + header.get(k));
          } catch (Exception e) {
            e.printStackTrace();
          }
    }
    
  }

}
