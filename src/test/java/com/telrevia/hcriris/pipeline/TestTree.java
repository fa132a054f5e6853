package com.telrevia.hcriris.pipeline;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Makes a job's input under the absolute paths its code names and removes, on close, what it
 * made: every folder it had to create (with all inside) and every file it wrote or was told of.
 */
class TestTree implements AutoCloseable
{
  private final List<File> made = new ArrayList<>();

  File dir(String path) throws IOException
  {
    File d = new File(path);
    File top = null;
    for (File f = d; f != null && !f.exists(); f = f.getParentFile())
      top = f;
    Files.createDirectories(d.toPath());
    if (top != null)
      made.add(top);
    return d;
  }

  File file(String path, String content) throws IOException
  {
    File f = new File(path);
    dir(f.getParent());
    Files.writeString(f.toPath(), content);
    made.add(f);
    return f;
  }

  /** a file the job writes into a folder that was there already */
  File track(String path)
  {
    File f = new File(path);
    made.add(f);
    return f;
  }

  static String read(File f) throws IOException
  {
    return Files.readString(f.toPath());
  }

  @Override
  public void close() throws IOException
  {
    for (int i = made.size() - 1; i >= 0; i--)
    {
      File f = made.get(i);
      if (!f.exists())
        continue;
      try (Stream<java.nio.file.Path> s = Files.walk(f.toPath()))
      {
        s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
  }
}
