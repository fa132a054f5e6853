package com.telrevia.solarb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test input under fixed paths: makes folders and files, remembering what it made (and any
 * output the test names), and on close removes them again, newest first, folders only once empty.
 */
public class MadeFiles implements AutoCloseable
{
  private final List<File> made = new ArrayList<File>();

  public File dir(String path)
  {
    File d = new File(path);
    if (!d.exists())
    {
      dir(d.getParent());
      d.mkdir();
      made.add(d);
    }
    return d;
  }

  public File file(String path, String content) throws IOException
  {
    File f = new File(path);
    dir(f.getParent());
    Files.writeString(f.toPath(), content);
    return made(f);
  }

  /** A file the job writes, removed on close. */
  public File made(File f)
  {
    made.add(f);
    return f;
  }

  @Override
  public void close()
  {
    for (int i = made.size() - 1; i >= 0; i--)
      made.get(i).delete();
  }
}
