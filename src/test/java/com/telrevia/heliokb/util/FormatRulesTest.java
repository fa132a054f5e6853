/*
 * Each test calls the static helpers directly, with no database or web. The round trips between
 * unpolygonify and polygonify show which output form each integer selector produces.
 */
package com.telrevia.heliokb.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** How chain codes, dates and numbers written in VOEvents are read. */
class FormatRulesTest
{
  @Test
  void chainCodesBecomeClosedPolygonsAndPolylines()
  {
    // Commas and spaces are both accepted as separators, even mixed, and the values are flattened
    // into consecutive x,y pairs.
    double[] cc = Polygonifier.unpolygonify(2, "1, 2 3,4,5 6");
    assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6}, cc);
    // Selector 0 closes the ring by repeating the first point; 4 gives an open polyline and 2 a
    // plain comma list.
    assertEquals("POLYGON((1.0 2.0,3.0 4.0,5.0 6.0,1.0 2.0))", Polygonifier.polygonify(0, cc));
    assertEquals("LINESTRING(1.0 2.0,3.0 4.0,5.0 6.0)", Polygonifier.polygonify(4, cc));
    assertEquals("1.0,2.0,3.0,4.0,5.0,6.0", Polygonifier.polygonify(2, cc));
    // Dropping the repeated closing point from the POLYGON text lets it parse back to the original
    // six values.
    assertArrayEquals(cc, Polygonifier.unpolygonify(2, Polygonifier.polygonify(0, cc).replace(",1.0 2.0))", "))")));
    assertNull(Polygonifier.unpolygonify(2, ""));
  }

  @Test
  void datesAreReadInTheirUsualFormsAsUtc()
  {
    long t = FlexibleDateParser.parse("2011-02-15 01:44:00").getTime();
    assertEquals(1297734240000L, t);
    assertEquals(t, FlexibleDateParser.parse("2011-02-15T01:44:00Z").getTime());
    // A one-digit fraction is read as tenths of a second, so .5 adds 500 ms.
    assertEquals(t + 500, FlexibleDateParser.parse("2011-02-15T01:44:00.5").getTime());
    // Digits beyond milliseconds are dropped: .123456 gives 123 ms.
    assertEquals(t + 123, FlexibleDateParser.parse("2011-02-15 01:44:00.123456").getTime());
    // A date alone means midnight: 6240000 ms is 1 h 44 min, the time part of the first string.
    assertEquals(t - 6240000L, FlexibleDateParser.parse("2011/02/15").getTime());
    assertNull(FlexibleDateParser.parse("-  -  T  :  :  Z"));
    // An impossible day yields null instead of rolling over into the next month.
    assertNull(FlexibleDateParser.parse("2011-02-30"));
  }

  @Test
  void flagsAndNumbers()
  {
    // Surrounding spaces are ignored for flags and numbers alike.
    assertEquals(true, FlexibleBoolParser.parseBoolean(" T"));
    assertEquals(false, FlexibleBoolParser.parseBoolean("F"));
    assertEquals(Double.NEGATIVE_INFINITY, FlexibleFloatParser.parseFloat("-inf"));
    assertEquals(Double.NaN, FlexibleFloatParser.parseFloat(""));
    assertEquals(1.5e3, FlexibleFloatParser.parseFloat(" 1.5e3 "));
  }
}
