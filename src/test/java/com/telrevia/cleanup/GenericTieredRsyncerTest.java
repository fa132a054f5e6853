/*
 * Checks that GenericTieredRsyncer writes one "rsync -av" line per jobid folder in SRCBASE to
 * SCRIPTFILE.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

class GenericTieredRsyncerTest
{
  @Test
  void scriptsOneRsyncPerJob() throws Exception
  {
    try (Made m = new Made())
    {
      m.later(GenericTieredRsyncer.SCRIPTFILE);
      m.dir("/sanhome/jdoe");
      // SRCBASE is checked before the folders below create it, so this branch runs only where it
      // does not yet exist.
      if (!new File(GenericTieredRsyncer.SRCBASE).exists())
      {
        // no source folder: the error is printed and the script stays empty
        GenericTieredRsyncer.main(new String[0]);
        assertEquals(0, new File(GenericTieredRsyncer.SCRIPTFILE).length());
      }
      m.dir(GenericTieredRsyncer.SRCBASE + "ssw_service_160101_101010_1/www");
      // One folder holds only a subfolder and the other only a file; both count as jobs.
      m.file(GenericTieredRsyncer.SRCBASE + "ssw_service_160102_101010_2/a.fts", "");
      GenericTieredRsyncer.main(new String[0]);
      List<String> lines = Files.readAllLines(new File(GenericTieredRsyncer.SCRIPTFILE).toPath());
      // The lines are compared as sets, so their order in the script is free. Each line is
      // SRCBASE, a slash, the jobid, then DESTBASE with a slash.
      assertEquals(new TreeSet<>(List.of(
          "rsync -av " + GenericTieredRsyncer.SRCBASE + "/ssw_service_160101_101010_1 " + GenericTieredRsyncer.DESTBASE + "/",
          "rsync -av " + GenericTieredRsyncer.SRCBASE + "/ssw_service_160102_101010_2 " + GenericTieredRsyncer.DESTBASE + "/")),
          new TreeSet<>(lines));
    }
  }
}
