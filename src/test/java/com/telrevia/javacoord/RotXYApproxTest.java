package com.telrevia.javacoord;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import org.junit.jupiter.api.Test;

class RotXYApproxTest
{
  static final long T0 = 1893456000000L; // 2030-01-01 00:00:00 UTC
  static final long DAY = 86400000L;

  @Test
  void rotatesDiskPointsAndLeavesOthers() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      s.executeUpdate("insert into pbzeror values ('2030-01-01 00:00:00', -2.0, 0.0, 960.0), ('2030-01-02 00:00:00', -2.5, 0.0, 960.0),"
          + " ('2030-06-01 00:00:00', 10.0, 5.0, 950.0), ('2030-06-02 00:00:00', 10.0, 5.0, 950.0)");
      try
      {
        // disk centre at b0 = 0 moves one day of equatorial synodic rotation (13.7274 deg) west
        RotateAnswer ra = RotXYApprox.rotate(0, 0, new Date(T0), new Date(T0 + DAY), "");
        assertEquals(960 * Math.sin(Math.toRadians(14.713 - 0.9856)), ra.xy[0], 1e-6);
        assertEquals(0, ra.xy[1], 1e-6);
        // no time passed: a point comes back where it was, whatever b0
        Date june = new Date(T0 + 151 * DAY + DAY / 2);
        assertArrayEquals(new double[] {-300, 420}, RotXYApprox.rotate(-300, 420, june, june, "").xy, 1e-6);
        // off the disk, or outside the pbzeror rows: not moved
        assertArrayEquals(new double[] {1000, 0}, RotXYApprox.rotate(1000, 0, new Date(T0), new Date(T0 + DAY), "").xy);
        assertArrayEquals(new double[] {10, 20}, RotXYApprox.rotate(10, 20, new Date(T0), new Date(T0 + 400 * DAY), "").xy);
      } finally
      {
        s.executeUpdate("delete from pbzeror where date >= '2030-01-01'");
      }
    }
  }
}
