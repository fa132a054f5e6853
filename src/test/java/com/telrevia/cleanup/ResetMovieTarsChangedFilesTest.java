/*
 * Checks that ResetMovieTarsChangedFiles turns the entries of its source file into a script of rm
 * commands for their movie tarballs, and resets the tar columns of the matching voevents rows.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

class ResetMovieTarsChangedFilesTest
{
  @Test
  void scriptsTarRemovalAndClearsTarFlags() throws Exception
  {
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      m.later(ResetMovieTarsChangedFiles.DELSCRIPT);
      m.dir("/sanhome/jdoe");
      // a short line and an obsshort that is not in the catalogue are skipped
      m.file(ResetMovieTarsChangedFiles.SRC_FILE, "Raster_Position_0_20240301_1010_m.mp4\n20240302_101010_3620258102\nabc\n20240303_101010_1\n");
      c.createStatement().execute("insert into voevents (\"eventId\", iris_obsshort, movies_tarstarted, movies_tarurl) values "
          + "('tar-1', '20240301_101010_3620258102', true, 'https://x.example/a.tar'), ('tar-2', '20240302_101010_3620258102', true, 'https://x.example/b.tar')");
      try
      {
        Jobs.output(() -> ResetMovieTarsChangedFiles.main(new String[0]));
        // Each path is the tarball root, then year/month/day cut from the obsshort (20240301 gives
        // 2024/03/01), then the obsshort itself.
        assertEquals("rm -f /sedna/ssw/irisa/data/movie_tarballs//2024/03/01/20240301_101010_3620258102/*movies.tar\n"
            + "rm -f /sedna/ssw/irisa/data/movie_tarballs//2024/03/02/20240302_101010_3620258102/*movies.tar\n",
            Files.readString(new File(ResetMovieTarsChangedFiles.DELSCRIPT).toPath()));
        ResultSet rs = c.createStatement().executeQuery("select count(*) from voevents where \"eventId\" like 'tar-%' and not movies_tarstarted and movies_tarurl is null");
        rs.next();
        assertEquals(2, rs.getInt(1));
      } finally
      {
        // This runs in finally, so the tar- rows are removed even when an assertion fails.
        c.createStatement().execute("delete from voevents where \"eventId\" like 'tar-%'");
      }
    }
  }
}
