package com.telrevia.cleanup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 *
 * Finds SWPC xml files that are functionally identical to another one
 * and writes a script with an rm command for each duplicate.
 *
 */
public class CleanupDuplicateSWPC {

  public static String READ_DIR =
      "/data2/jdoeWork/Working_SWPC_XML_Checkdir";

  public static String DELETE_DIR =
      "/janus/sanhome/data_ops/HEK/SolarSoft_to_HEK/hpkb/xml_files/goes_v2/";

  public static String DELETE_SCRIPT = "/sanhome/jdoe/CleanSWPCXMLScript";

  /**
   * Given two files, compare their contents as text and say if they only vary
   * by the events ids or the publication time but are otherwise identical, i.e.
   * functionally identical.
   * 
   * @param eddsXML1 File to compare
   * @param eddsXML2 File to compare
   * 
   * @return true if only the ignorable things differ
   *     false if some other non-ignorable related stuff differs
   *     
   * @throws IOException if IO issue reading both files
   */
  public static boolean functionallySame(File eddsXML1, File eddsXML2) throws IOException {
    BufferedReader readOne = new BufferedReader(new FileReader(eddsXML1));
    BufferedReader readTwo = new BufferedReader(new FileReader(eddsXML2));

    ArrayList<String> contentsOne = new ArrayList<String>();
    ArrayList<String> contentsTwo = new ArrayList<String>();

    // Lines whose trimmed text starts with one of these prefixes may differ.
    final String[] OK_PREFIXES_DIFFS =
    {"<voe:VOEvent ivorn=", "<AuthorIVORN>", "<Date>"};

    while (true) {
      String line = readOne.readLine();

      if (line == null) {
        break;
      }
      contentsOne.add(line);
    }
    readOne.close();

    while (true) {
      String line = readTwo.readLine();

      if (line == null) {
        break;
      }
      contentsTwo.add(line);
    }
    readTwo.close();

    // Files with different line counts are never treated as the same, even if the extra lines are
    // ignorable.
    if (contentsOne.size() != contentsTwo.size()) {
      return false;
    }

    for (int i = 0; i < contentsOne.size(); i++) {
      String a = contentsOne.get(i);
      String b = contentsTwo.get(i);

      if (!a.equals(b)) {
        boolean foundGoodPrefixA = false;
        boolean foundGoodPrefixB = false;

        for (String pre : OK_PREFIXES_DIFFS) {
          if (a.trim().startsWith(pre)) {
            foundGoodPrefixA = true;
          }

          if (b.trim().startsWith(pre)) {
            foundGoodPrefixB = true;
          }
        }

        // A differing pair is tolerated only when both lines have an allowed
        // prefix.
        if (!foundGoodPrefixA || !foundGoodPrefixB) {
          return false;
        }
      }
    }

    return true;
  }

  public static void main(String[] args) throws IOException {
    File[] xmls = (new File(READ_DIR)).listFiles();

    BufferedWriter bw = new BufferedWriter(new FileWriter(DELETE_SCRIPT));

    // bucket the files by the last 18 characters of their names

    TreeMap<String, List<File>> suffixToFiles =
        new TreeMap<String, List<File>>();

    for (File f : xmls) {
      // Files are grouped by the last 18 characters of their names. A name shorter than 18
      // characters throws and ends the run.
      String suffix = f.getName().substring(f.getName().length() - 18);
      if (!suffixToFiles.containsKey(suffix)) {
        suffixToFiles.put(suffix, new ArrayList<File>());
      }

      suffixToFiles.get(suffix).add(f);
    }

    for (String suffix : suffixToFiles.keySet()) {

      List<File> allFiles = suffixToFiles.get(suffix);

      // compare each file with the next one in its bucket:
      for (int i = 0; i < allFiles.size() - 1; i++) {
        // Only neighbours in listing order are compared. In a bucket of a, b and c, the pairs a-b
        // and b-c are checked but a-c never is.
        File one = allFiles.get(i);
        File two = allFiles.get(i + 1);

        try {
          if (CleanupDuplicateSWPC.functionallySame(one, two)) {
            System.out.println("found match: " + one.getAbsolutePath()
                + " and " + two.getAbsolutePath());

            // we mark for deletion the one modified earlier
            String toDeleteName = one.getName();

            // The file modified earlier is removed. On equal times, the first of the pair is
            // removed.
            if (two.lastModified() < one.lastModified()) {
              toDeleteName = two.getName();
            }

            // Files are compared in READ_DIR but removed by name from DELETE_DIR. The script
            // assumes the same names exist there.
            String delCmd = "rm " + DELETE_DIR + toDeleteName;
            System.out.println(delCmd);

            bw.write(delCmd + "\n");

          } else {
            System.out.println("NO MATCH: " + one.getAbsolutePath() + " and "
                + two.getAbsolutePath());
          }
        } catch (IOException io) {
          io.printStackTrace();
        }

      }
    }

    bw.close();

    // This program deletes nothing itself. The rm commands only take effect when the script is
    // run.
    Runtime.getRuntime().exec("chmod 755 " + DELETE_SCRIPT);
  }

}
