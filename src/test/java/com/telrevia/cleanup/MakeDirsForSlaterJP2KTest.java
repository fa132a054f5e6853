/*
 * Runs MakeDirsForSlaterJP2K and checks the mkdir and chgrp commands it prints for today's jp2
 * folders, per instrument, and that nothing is created on disk.
 */
package com.telrevia.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import com.telrevia.solarb.HCRConsts;
import java.io.File;
import java.util.Date;
import org.junit.jupiter.api.Test;

class MakeDirsForSlaterJP2KTest
{
  @Test
  void onlyPrintsOnOtherHosts() throws Exception
  {
    // this machine is not thor or senja, so the commands are only printed
    String out = Jobs.output(() -> MakeDirsForSlaterJP2K.main(new String[0]));
    // today uses pathFormatDay, the same form as the day part of the printed paths.
    String today = HCRConsts.pathFormatDay.format(new Date());
    assertTrue(out.contains("mkdir -p  /viz2/media/hv_jp2kwrite/v0.8/jp2/AIA/" + today + "\n"), out);
    assertTrue(out.contains("chgrp users /viz2/media/hv_jp2kwrite/v0.8/jp2/HMI/" + today + "\n"), out);
    // 9 × 12 = 108 printed lines are expected, no more and no fewer.
    assertEquals(9 * 12, out.split("\n").length);
    assertFalse(new File("/viz2/media/hv_jp2kwrite").exists());
  }
}
