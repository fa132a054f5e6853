package com.telrevia.hcriris.pipeline;

import com.telrevia.DBInst;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs java CLASS ARGS in its own JVM as the user USER (CubeCounter reads the USER variable, which
 * a test JVM cannot set for itself), with the test run's class path and database, and with the
 * given hosts file (or none); returns stdout and stderr together.
 */
class UserJob
{
  static String run(String user, File hostsFile, String mainClass, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-D" + DBInst.DB_URL_PROPERTY + "=" + DBInst.dbURL(null), "-cp", System.getProperty("java.class.path")));
    if (hostsFile != null)
      cmd.add("-Djdk.net.hosts.file=" + hostsFile);
    cmd.add(mainClass);
    cmd.addAll(List.of(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    pb.environment().put("USER", user);
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }
}
