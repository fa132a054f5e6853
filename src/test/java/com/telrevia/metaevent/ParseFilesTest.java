package com.telrevia.metaevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.LocalWeb;
import com.telrevia.heliokb.HerWeb;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class ParseFilesTest
{
  @Test
  void mergesTheEventsOfADirectory() throws Exception
  {
    Path dir = Files.createTempDirectory("meta");
    File events = dir.resolve("events").toFile();
    events.mkdir();
    Files.writeString(new File(events, "a.xml").toPath(), HerWeb.flare("ivo://helio-informatics.org/FL_Meta_a",
        "2011-02-14T00:00:00", "2011-02-14T03:00:00", "2011-02-16T00:00:00", "M1.0"));
    Files.writeString(new File(events, "b.xml").toPath(), HerWeb.flare("ivo://helio-informatics.org/FL_Meta_b",
        "2011-02-15T01:44:00", "2011-02-15T23:59:00", "2011-02-16T00:00:00", "X2.2"));
    // a file that is no VOEvent is reported and skipped
    Files.writeString(new File(events, "notes.xml").toPath(), "not xml\n");
    File out = dir.resolve("meta.xml").toFile();
    File input = dir.resolve("input.txt").toFile();
    Files.writeString(input.toPath(), "-starttime_mode\nleast\n-endtime_mode\ngreatest\n-outfile\n" + out + "\n");
    try (LocalWeb web = HerWeb.start())
    {
      String log = web.runJob("com.telrevia.metaevent.ParseFiles", "-type", "FL", "-dir", events.getPath(), "-input",
          input.getPath());
      assertTrue(log.contains("Start Time: 2011-02-14T00:00:00\n  End Time: 2011-02-15T23:59:00\n Mean Wave: 171.0"), log);
      assertTrue(log.contains("Could not parse XML: Content is not allowed in prolog"));
      // the two events' same publication is listed once
      assertEquals("\t</Citations>\n\n\t<Reference name=\"Publication\" type=\"html\" uri=\"https://www.example.org/flare.html\"/>\n\n</voe:VOEvent>",
          Files.readString(out.toPath()));
    } finally
    {
      for (File f : events.listFiles())
        f.delete();
      events.delete();
      out.delete();
      input.delete();
      dir.toFile().delete();
    }
  }
}
