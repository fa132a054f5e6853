package com.telrevia.solarb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class HCRConstsTest
{
  @Test
  void printsFieldDescriptionInsert() throws Exception
  {
    String out = Jobs.output(() -> HCRConsts.main(new String[0]));
    assertEquals("insert into field_descriptions VALUES ('cruiser_json', 'voevents', 'cruiser_json', 'cruiser_json', 'cruiser_json');", out.trim());
  }
}
