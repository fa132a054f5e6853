/*
 * Checks that HCRConsts.main prints one SQL insert for a field description, and that the command
 * helpers finish and return every line when a command writes more than a pipe buffer holds. The
 * first two command runs are wrapped in a timeout, so a blocked read fails the test instead of
 * hanging it.
 */
package com.telrevia.solarb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.io.File;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class HCRConstsTest
{
  @Test
  void printsFieldDescriptionInsert() throws Exception
  {
    String out = Jobs.output(() -> HCRConsts.main(new String[0]));
    assertEquals("insert into field_descriptions VALUES ('cruiser_json', 'voevents', 'cruiser_json', 'cruiser_json', 'cruiser_json');", out.trim());
  }

  @Test
  void commandsWithLongOutputFinish() throws Exception
  {
    // more output than a pipe holds
    String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> HCRConsts.runCmdGetOutput("seq 20000"));
    // The returned text ends with the last number and has no trailing newline.
    assertTrue(out.endsWith("\n20000"));
    OutputErrorSet set = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> HCRConsts.runCmdGetOutputAndError("seq 20000", new File(".")));
    assertEquals(20000, set.outputList.size());
    // The overload with an int limit must not report a timeout for this short command, and must
    // still return all 20000 lines.
    set = HCRConsts.runCmdGetOutputAndError("seq 20000", 10);
    assertFalse(set.cmdTimedOut);
    assertEquals(20000, set.outputList.size());
  }
}
