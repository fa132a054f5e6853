package com.telrevia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test input made where a job's code names it (hard-coded paths), removed again on close: the
 * files made, the paths handed to later (job output), then each folder made here if it is empty.
 */
public class Made implements AutoCloseable
{
  private final List<File> dirs = new ArrayList<>();
  private final List<File> files = new ArrayList<>();

  public File dir(String path)
  {
    File d = new File(path);
    List<File> created = new ArrayList<>();
    for (File p = d; p != null && !p.exists(); p = p.getParentFile())
      created.add(0, p);
    d.mkdirs();
    dirs.addAll(created);
    return d;
  }

  public File file(String path, String content) throws IOException
  {
    File f = new File(path);
    dir(f.getParent());
    if (!f.exists())
      files.add(f);
    Files.writeString(f.toPath(), content);
    return f;
  }

  /** Also removed on close, with anything below it. */
  public File later(String path)
  {
    File f = new File(path);
    files.add(f);
    return f;
  }

  /** Runs the job in its own JVM (for jobs that end with System.exit); stdout and stderr together. */
  public static String runJvm(String mainClass, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-D" + DBInst.DB_URL_PROPERTY + "=" + DBInst.dbURL(null), "-cp", System.getProperty("java.class.path"), mainClass));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  private static void delete(File f)
  {
    File[] kids = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
    if (kids != null)
      for (File k : kids)
        delete(k);
    f.delete();
  }

  @Override
  public void close()
  {
    for (int i = files.size() - 1; i >= 0; i--)
      delete(files.get(i));
    for (int i = dirs.size() - 1; i >= 0; i--)
    {
      String[] left = dirs.get(i).list();
      if (left != null && left.length == 0)
        dirs.get(i).delete();
    }
  }
}
