/*
 * Checks that ReplaceObspoolContents reads tokens from its list file and prints a touch command
 * only for tokens dated October 2018.
 */
package com.telrevia.cleanup;

import com.telrevia.Made;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class ReplaceObspoolContentsTest
{
  @Test
  void touchesOctober2018Tokens() throws Exception
  {
    try (Made m = new Made())
    {
      // tokens of other months are not touched
      m.file(ReplaceObspoolContents.LISTFILE, "20181003_101010_3620258102  20181105_000000_1\n\n20181031_2\n");
      // Blank lines print nothing, and 20181031_2 is still accepted despite its short suffix.
      String out = Jobs.output(() -> ReplaceObspoolContents.main(new String[0]));
      assertEquals("touch 20181003_101010_3620258102\ntouch 20181031_2\n", out);
    }
  }
}
