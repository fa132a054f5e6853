/*
 * Runs CommaCount on currentSchemas/VOEvent_Spec.txt relative to the working directory, first
 * without the file and then with the bundled spec plus one short row appended, and checks that it
 * reports that row by its line number and comma count.
 */
package com.telrevia.heliokb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import com.telrevia.heliokb.HerWeb;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CommaCountTest
{
  @Test
  void printsLinesWithAnotherCommaCount() throws Exception
  {
    File dir = new File("currentSchemas");
    File spec = new File(dir, "VOEvent_Spec.txt");
    try
    {
      // without the file only the heading is printed
      assertEquals("expecting modal of 38 commas\n", Jobs.output(() -> CommaCount.main(new String[0])));
      dir.mkdirs();
      Files.write(spec.toPath(), HerWeb.resource("/herconfig/VOEvent_Spec.txt"));
      // Two commas against the expected 38 make this the one odd line; as the last line its number
      // equals the file's line count, which gives lines + "_2".
      Files.writeString(spec.toPath(), "Broken_Param,o,what\n", java.nio.file.StandardOpenOption.APPEND);
      int lines = Files.readAllLines(spec.toPath()).size();
      assertEquals("expecting modal of 38 commas\n" + lines + "_2\n", Jobs.output(() -> CommaCount.main(new String[0])));
    } finally
    {
      // dir.delete succeeds only once the spec file is gone, so the file is removed first.
      spec.delete();
      dir.delete();
    }
  }
}
