/*
 * Checks that the symlink job writes a shell script of cd and ln -s lines for the 193 context
 * images of jobs listed in sswle_cleanup_table. A link is written only for a standard name that
 * does not yet exist in the job's www folder. Folders and files under the fixed data path are made
 * with Made, and the script path is registered for removal on close.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import org.junit.jupiter.api.Test;

class AddSymlinksContextImage193Test
{
  @Test
  void scriptsLinksOnlyForMissingNames() throws Exception
  {
    String data = "/ariel/triton2/ssw/ssw_client/data/";
    try (Made m = new Made(); Connection c = Jobs.db())
    {
      // Registered before its folder is made, so close deletes the script first and can then drop
      // the folder if it is left empty.
      m.later(AddSymlinksContextImage193.SCRIPTFILE);
      m.dir(new File(AddSymlinksContextImage193.SCRIPTFILE).getParent());
      String a = "ssw_service_190101_101010_1", b = "ssw_service_190102_101010_2";
      // The 0800 image is expected as the target of the full link and the 0180 image as the target
      // of the thumb link.
      m.file(data + a + "/www/aia_193_20190101_context_0800.gif", "");
      m.file(data + a + "/www/aia_193_20190101_context_0180.gif", "");
      // b already has the thumb name; the third row's folder does not exist, the fourth's jobid is too short
      m.file(data + b + "/www/aia_193_20190102_context_0800.gif", "");
      m.file(data + b + "/www/aia_193_20190102_context_0180.gif", "");
      m.file(data + b + "/www/ssw_cutout_193_context_thumb.gif", "");
      c.createStatement().execute("insert into sswle_cleanup_table (ivorn, shouldbe_jobid, good_already, bad_wrong_movieparams) values "
          + "('sym-1', '" + a + "', false, false), ('sym-2', '" + b + "', false, false), ('sym-3', 'ssw_service_190103_0', false, false), ('sym-4', 'ssw', false, false)");
      try
      {
        AddSymlinksContextImage193.main(new String[0]);
        String script = Files.readString(new File(AddSymlinksContextImage193.SCRIPTFILE).toPath());
        // Only a and b get blocks. b's block has just the full link because its thumb name exists,
        // and the two other rows add nothing.
        assertEquals("cd " + data + a + "/www/\n"
            + "ln -s aia_193_20190101_context_0180.gif ssw_cutout_193_context_thumb.gif\n"
            + "ln -s aia_193_20190101_context_0800.gif ssw_cutout_193_context_full.gif\n"
            + "cd " + data + b + "/www/\n"
            + "ln -s aia_193_20190102_context_0800.gif ssw_cutout_193_context_full.gif\n", script);
      } finally
      {
        c.createStatement().execute("delete from sswle_cleanup_table where ivorn like 'sym-%'");
      }
    }
  }
}
