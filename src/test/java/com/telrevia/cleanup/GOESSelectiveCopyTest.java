/*
 * Checks that GOESSelectiveCopy copies an XML file from SRCDIR to DESTDIR only when its name is
 * long enough and the date part of the name lies after a cutoff.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class GOESSelectiveCopyTest
{
  @Test
  void copiesOnlyLongNamesAfterCutoff() throws Exception
  {
    try (Made m = new Made())
    {
      String recent = "FL_SWPC_20211201_101010_goes16_xrs_flare_event_v2.xml";
      String old = "FL_SWPC_20211101_101010_goes16_xrs_flare_event_v2.xml";
      m.file(GOESSelectiveCopy.SRCDIR + recent, "<voe/>\n");
      m.file(GOESSelectiveCopy.SRCDIR + old, "<voe/>\n");
      // a short name is skipped whatever it sorts as
      m.file(GOESSelectiveCopy.SRCDIR + "FL_SWPC_2022.xml", "<voe/>\n");
      m.dir(GOESSelectiveCopy.DESTDIR);
      String out = Jobs.output(() -> GOESSelectiveCopy.main(new String[0]));
      // Each name visited is printed after "on", including the short one that is then skipped.
      assertTrue(out.contains("on " + recent) && out.contains("on FL_SWPC_2022.xml"), out);
      String[] copied = new File(GOESSelectiveCopy.DESTDIR).list();
      // The copied file is handed to m.later only after DESTDIR has been listed.
      m.later(GOESSelectiveCopy.DESTDIR + recent);
      Arrays.sort(copied);
      // Only recent is copied: old falls before the cutoff and the short name fails on length.
      assertArrayEquals(new String[] {recent}, copied);
    }
  }
}
