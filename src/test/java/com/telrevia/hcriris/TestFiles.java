package com.telrevia.hcriris;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Input files a test makes where a job looks for them (hard-coded paths), and their removal:
 * the tree made, then each parent folder left empty, so other runs' files stay.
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
    while (parent != null && parent.getParentFile() != null && parent.delete())
      parent = parent.getParentFile();
  }
}
