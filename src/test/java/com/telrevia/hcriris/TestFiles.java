package com.telrevia.hcriris;

import com.telrevia.DBInst;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Input files a test makes where a job looks for them (hard-coded paths), and their removal:
 * the tree made, then each parent folder left empty below the top-level one, so other runs' files stay. Jobs that need
 * environment variables or the commands of stubs/bin run as their user would run them.
 */
class TestFiles
{
  static File put(String path, String content) throws IOException
  {
    File f = new File(path);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), content);
    return f;
  }

  static void remove(String path) throws IOException
  {
    File f = new File(path);
    if (f.exists())
    {
      try (Stream<java.nio.file.Path> all = Files.walk(f.toPath()))
      {
        all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
    File parent = f.getParentFile();
    while (parent != null && parent.getParentFile() != null && parent.getParentFile().getParentFile() != null && parent.delete())
      parent = parent.getParentFile();
  }

  /**
   * Runs java CLASS ARGS with the test run's class path and database, stubs/bin first on the
   * PATH and the given environment; returns stdout and stderr together.
   */
  static String run(Map<String, String> env, String mainClass, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-D" + DBInst.DB_URL_PROPERTY + "=" + DBInst.dbURL(null), "-cp", System.getProperty("java.class.path"), mainClass));
    cmd.addAll(List.of(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
    pb.environment().putAll(env);
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }
}
