/*
 * Gathers the newest solar images from several sources into one destination folder, naming each
 * file with a type prefix and a common timestamp format. main first picks the destination and
 * scratch folders from the host name. It then runs the magnetogram, Kanzel and SUVI steps, each
 * inside its own try so that one failing step only prints a trace. Last, it picks and downloads
 * the newest H-alpha JPEG from today's listing. Listings are scanned line by line for href values,
 * and filenames are turned into dates through formats held in HCRConsts, which must be initialised
 * first. The Kanzel step also crops each image and stores its FITS pixel scale in a database
 * table.
 */
package com.telrevia.bgimg;

import com.telrevia.fitsutil.BasicFits;
import com.telrevia.heliokb.util.WebFileReader;
import com.telrevia.solarb.HCRConsts;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.eso.fits.FitsException;

public class DownloadHAlphaPointingTool {

    /**
     * Both folders are mutable because main may replace them before any step runs; every local
     * file name is built from them, so they must be settled before any download method is called.
     */
    public static String DESTDIR = "/Users/obsuser/ptg_tool_images/mostrecent/";
    public static String SCRATCHDIR = "/Users/obsuser/ptg_tool_images/KanzFitsTemp/";
    /**
     * Caps how many of the newest Kanzel images doKanzel handles per run, counting skipped ones
     * too.
     */
    public static final int NUM_LATEST_KANZEL = 2;

    public static void main (String[] args) throws IOException, ParseException {
        HCRConsts.initDateFormats();

        try {
            String host = InetAddress.getLocalHost().getHostName();
            // Plain substring match on the host name; if the lookup throws, the default paths
            // above stay.
            if (host != null && (host.contains("thor") || host.contains("yale") || host.contains("alta") || host.contains("senja"))) {
                DESTDIR = "/home/obsuser/LocalPointingToolImages/mostrecent/";
                SCRATCHDIR = "/home/obsuser/LocalPointingToolImages/KanzFitsTemp/";
            }
            if (host != null && host.contains("irisplan")) {
                DESTDIR = "/data1/idl_output/LocalPointingToolImages/mostrecent/";
                SCRATCHDIR = "/data1/idl_output/LocalPointingToolImages/KanzFitsTemp/";
            }
        } catch (Exception e) {
            // host lookup failed; keep the default paths
        }

        try {
            doGongBLOS();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            doKanzel();
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            doSuviCopy();
        } catch (Exception e) {
            e.printStackTrace();
        }


        Date now = new Date();
        String baseurl = "https://nispdata.nso.edu/ftp/HA/hag/";

        String folderUrl = baseurl + HCRConsts.halphaNsoFolderFormat.format(now);
        System.out.println(folderUrl);
        // The timeout is set only after the three other steps have run, so in this process it
        // covers the H-alpha listing and the final download.
        WebFileReader.connTimeout = 120000;
        BufferedReader read = WebFileReader.getFileReader(folderUrl);
        // Floor for the newest-file search: a file must be later than this to count, and a URL
        // stays null if no matching file beats it.
        Date maxChDate = HCRConsts.irisObsdirFormat.parse("20160101_000000");
        Date maxThDate = HCRConsts.irisObsdirFormat.parse("20160101_000000");
        String maxChUrl = null;
        String maxThUrl = null;
        String line = "";
        while ((line = read.readLine()) != null) {
            if (!line.contains("Ch.jpg") && !line.contains("Th.jpg")) {
                continue;
            }
            String hrefPrefix = "a href=\"";
            int hrefIndex = line.indexOf(hrefPrefix);
            // Cuts from the href onward and ends the name at the next quote, so a line holding a
            // href whose value is NAME followed by a quote yields NAME.
            String piece = line.substring(hrefIndex);
            piece = piece.replace(hrefPrefix, "");
            String name = piece.substring(0, piece.indexOf("\""));

            try {
                // The first 14 characters of the name hold the timestamp; names that fail to parse
                // or are too short are dropped by the catch.
                Date time = HCRConsts.halphaNsoFilenameFormat.parse(name.substring(0, 14));
                if (name.contains("Ch.jpg") && time.after(maxChDate)) {
                    maxChDate = time;
                    maxChUrl = folderUrl + "/" + name;
                }
                if (name.contains("Th.jpg") && time.after(maxThDate)) {
                    maxThDate = time;
                    maxThUrl = folderUrl + "/" + name;
                }

            } catch (Exception e) {
                //something wrong with line, i guess
            }
        }// while line not null

        read.close();
        System.out.println("parsed day, got candidates " + maxThUrl + " and " + maxChUrl);

        String urlToTry = maxChUrl;
        Date dateToUse = maxChDate;

        Date cutoffCompare = new Date();
        // Th is preferred unless Ch is more than ten minutes newer: with Ch at 12:00 the cutoff is
        // 11:50, so Th at 11:55 is used and Th at 11:45 is not.
        cutoffCompare.setTime(maxChDate.getTime() - (60*1000L*10L));//ten minutes
        if (maxChUrl == null || maxThDate.after(cutoffCompare)) {
            urlToTry = maxThUrl;
            dateToUse = maxThDate;

        }
        // Reached when the listing had no Th file, so nothing is downloaded.
        if (urlToTry == null) {
            return;
        }
        String localName = DESTDIR + "2k_halp_" + HCRConsts.irisObsdirFormat.format(dateToUse) + ".jpg";
        System.out.println("Try to DL to " + localName);
        WebFileReader.downloadUrlToFile(urlToTry, localName);


    }

    /**
     * Copies SUVI 2048 PNGs already on local disk into DESTDIR, renamed to a wavelength code plus
     * the common timestamp, through an external cp run per file.
     */
    private static void doSuviCopy()  throws ParseException, InterruptedException, IOException {
        String srcDir = "/mimas/ssw/last_events/";
        File[] pngs = (new File(srcDir)).listFiles();
        for (File png : pngs) {
            //generic format:
            //OR_SUVI-L1b-He303_d20200120_t150520Z_e150525Z_n1296_g05_2log_2048.png
            String name = png.getName();
            if (name.endsWith("2048.png") && png.getName().startsWith("OR_SUVI-L1b-")) {
                name = name.replace("OR_SUVI-L1b-","");
                String newWavelengthName = null;
                if (name.startsWith("Fe195")) {
                    newWavelengthName = "0195";
                } else if (name.startsWith("Fe284")) {
                    newWavelengthName = "0284";
                } else if (name.startsWith("He303")) {
                    newWavelengthName = "0303";
                } else {
                    continue;
                }
                // Offsets 11 to 23 of the prefix-stripped name are handed to the SUVI format,
                // which relies on the name keeping the layout shown above.
                String datePart = name.substring(11,24);
                System.out.println("got date part " + datePart);
                Date time = HCRConsts.suviSamImageFormat.parse(datePart);
                String newDateName = HCRConsts.irisObsdirFormat.format(time);
                String newFullName = DESTDIR + "2k_" + newWavelengthName + "_" + newDateName + ".png";
                String copyCommand = "cp " + png.getAbsolutePath() + " " + newFullName;
                System.out.println(copyCommand);
                // Waiting makes each copy finish before the next starts.
                Runtime.getRuntime().exec(copyCommand).waitFor();
            }
        }
    }

    /**
     * For each of three site prefixes, lists today's folder, keeps the name of the greatest
     * dim-860.jpg file, parses its time and downloads it; each site has its own try, so one
     * failing site does not stop the others.
     */
    public static void doGongBLOS() {
        String baseurl = "https://gong2.nso.edu/oQR/zqa/";

        String sites[] = new String[]{"bbzqa", "ctzqa", "tdzqa"};
        Date now = new Date();
        String folderPart = HCRConsts.blosGongFolderFormat.format(now);
        for (String pre : sites) {
            // The site prefix goes right after the first slash, so a folder part X/Y becomes
            // X/bbzqaY.
            String withSiteName = folderPart.replaceFirst("/","/" + pre);
            String folderUrl = baseurl + withSiteName;
            System.out.println(folderUrl);
            try {
                BufferedReader br = WebFileReader.getFileReader(folderUrl);
                if (br == null) {
                    continue;
                }
                String  line = "";
                String latestJpgName = null;
                while ((line = br.readLine()) != null) {
                    if (!line.contains("dim-860.jpg")) {
                        continue;
                    }
                    String hrefPrefix = "a href=\"";
                    int hrefIndex = line.indexOf(hrefPrefix);
                    String piece = line.substring(hrefIndex);
                    piece = piece.replace(hrefPrefix, "");
                    String name = piece.substring(0, piece.indexOf("\""));

                    if (latestJpgName ==  null) {
                        latestJpgName = name;
                        continue;
                    }
                    // String order stands in for time order, which holds when names differ only in
                    // zero-padded timestamp digits.
                    if (name.compareTo(latestJpgName) > 0) {
                        latestJpgName = name;
                    }
                }// while line not null

                br.close();
                System.out.println("latest source this one: " + latestJpgName);
                // Removing the site prefix leaves the timestamp at the start, and its first 11
                // characters are parsed.
                String datePart = latestJpgName.replace(pre,"");
                datePart = datePart.substring(0,11);
                Date time = HCRConsts.blosGongFilenameFormat.parse(datePart);
                System.out.println("parsed time for it: " + time);
                String fullImageUrl = folderUrl + latestJpgName;
                System.out.println(fullImageUrl);

                String localName = DESTDIR + "2k_GONGmag_" + HCRConsts.irisObsdirFormat.format(time) + ".jpg";
                System.out.println("Try to DL to " + localName);
                WebFileReader.downloadUrlToFile(fullImageUrl, localName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Collects today's Kanzel JPEGs in a map sorted by time, then walks it newest first. For each
     * of up to NUM_LATEST_KANZEL entries it downloads the JPEG unless a large enough copy already
     * exists, crops it, then fetches its FITS header for the pixel scale.
     */
    public static void doKanzel() throws ParseException, IOException, FitsException, InterruptedException, SQLException {
        HCRConsts.initDateFormats();
        Date now = new Date();
        String baseurl = "http://cesar.kso.ac.at/halpha3s/JPEG/normal/";

        String folderUrl = baseurl + HCRConsts.halphaKanzFolderFormat.format(now);
        System.out.println(folderUrl);
        BufferedReader read = WebFileReader.getFileReader(folderUrl);
        String line = "";
        //get all the jpgs available today, then we will pick the top of the list.
        TreeMap<Date, String> latestJpg =  new TreeMap<>();
        while ((line = read.readLine()) != null) {
            if (!line.contains(".jpg")) {
                continue;
            }
            int hrefIndex = line.indexOf("href=\"");
            int kanzIndex = line.lastIndexOf(">kanz");
            // The name lies between the href quote and the last >kanz marker, with any quote
            // characters removed.
            String name = line.substring(hrefIndex, kanzIndex).replace("href=\"","");
            name = name.replace("\"","");
            // Only 33-character names are kept, because characters 14 to 28 must hold the
            // timestamp in the common format.
            if (name.length() != 33) {
                continue;
            }

            try {
                Date time = HCRConsts.irisObsdirFormat.parse(name.substring(14, 29));
                if (name.contains(".jpg")) {
                    // A repeated timestamp replaces the earlier URL.
                    latestJpg.put(time, folderUrl + "/" + name);
                }

            } catch (Exception e) {
                //something wrong with line, i guess
            }
        }// while line not null
        read.close();

        NavigableMap<Date, String> toUse = latestJpg.descendingMap();


        int numDone = 0;
        for (Date d : toUse.keySet()) {
            if (numDone >= NUM_LATEST_KANZEL) {
                break;
            }

            String urlToTry = toUse.get(d);
            Date dateToUse = d;

            String localName = DESTDIR + "2k_Khalp_" + HCRConsts.irisObsdirFormat.format(dateToUse) + ".jpg";

            File checker = new File(localName);
            // A file over 100000 bytes is taken as already complete; numDone still rises, so a
            // skipped image uses up one of the slots.
            if (checker.exists() && checker.length() > 100000) {
                System.out.println("already see " + localName + " so skipping kanzel download");
            } else {
                System.out.println("Try to DL to " + localName);
                WebFileReader.downloadUrlToFile(urlToTry, localName);
                rejiggerImage(localName);
                extractCDELTFromFits(urlToTry, localName);
            }
            numDone++;

        }
    }

    /**
     * Builds the FITS URL by swapping JPEG for FITS and .jpg for .fts.gz. It downloads the file to
     * the scratch folder, gunzips it with an external process and reads its header. A row of URL,
     * FITS file name and scale is inserted only when CDELT1 equals CDELT2.
     */
    private static void extractCDELTFromFits(String urlToTry, String localName) throws IOException, FitsException, InterruptedException, SQLException {
        String fitsUrl = urlToTry.replace("JPEG", "FITS").replace(".jpg", ".fts.gz");
        String localFitsGz = localName.replace(DESTDIR, SCRATCHDIR).replace(".jpg", ".fts.gz");
        WebFileReader.downloadUrlToFile(fitsUrl, localFitsGz);
        Runtime.getRuntime().exec("gunzip " + localFitsGz).waitFor();
        // gunzip drops the .gz suffix, so the file to read is named without it.
        String localFits = localFitsGz.replace(".gz","");
        System.out.println("Local fits file is: " + localFits);
        Map<String, String> kw = BasicFits.getHeader(localFits);
        // If the keyword is absent, parseDouble gets null and throws, and the exception leaves
        // doKanzel.
        double cd1 = Double.parseDouble(kw.get("CDELT1"));
        double cd2 = Double.parseDouble(kw.get("CDELT2"));
        if (cd1 != cd2) {
            System.err.println("got different values from " + localFits + ": " + kw.get("CDELT1") + " " + kw.get("CDELT2"));
        } else {
            PreparedStatement hcr = HCRConsts.connectHCR().prepareStatement("insert into kanz_cdelt VALUES (?, ?, ?)");
            File temp = new File(localFits);
            // This text is only printed; the row itself is written through the bound statement
            // below.
            String insert = "insert into kanz_cdelt VALUES ('" + urlToTry  + "', '" + temp.getName() + "', " + cd1 + ")";
            try {
                System.out.println(insert);
                hcr.setString(1, urlToTry);
                hcr.setString(2, temp.getName());
                hcr.setDouble(3, cd1);
                hcr.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The catch above swallows update failures, so the statement is closed either way.
            hcr.close();
        }

    }

    /**
     * Keeps a 2048 by 2048 region starting 60 pixels down from the top and writes it over the same
     * file; on IOException the file is left as it was.
     */
    private static void rejiggerImage(String localName) {
        BufferedImage img = null;
        try {
            img = ImageIO.read(new File(localName));
            System.out.println(img.getHeight() + ", " + img.getWidth());
            BufferedImage subImage = img.getSubimage(0, 60, 2048, 2048);
            ImageIO.write(subImage, "jpg", new File(localName));
        } catch (IOException e) {
            //let unchanged...
        }
    }

}
