/*
 * Seeds voevents_edges and checks the chain that SingleEventChain prints from main and returns
 * from getEventIds. The chain is walked through follows (type 7) and splits (type 6) edges, and
 * the type 2 edge is not followed.
 */
package com.telrevia.metaevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;

class SingleEventChainTest
{
  @Test
  void printsChainThroughFollowsAndSplitEdges() throws Exception
  {
    try (Connection c = Jobs.db(); Statement s = c.createStatement())
    {
      // 3653520 -> 3653533 -> 3653540 (follows), 3653533 -> 3653541 (split), 3653540 -> 3653550 (type 2, not followed)
      s.executeUpdate("insert into voevents_edges (id1, id2, type) values (3653520, 3653533, 7), (3653533, 3653540, 7),"
          + " (3653533, 3653541, 6), (3653540, 3653550, 2)");
      try
      {
        String out = Jobs.output(() -> SingleEventChain.main(new String[0]));
        assertTrue(out.contains("allowing multiple merges/splits; event 3653533 has more than one 'follows/splits into'"), out);
        // The chain runs through 3653520, 3653533 and then both children of 3653533. 3653550 is
        // absent because its edge is type 2.
        assertTrue(out.endsWith("SingleEventChain:\n3653520; 3653533; 3653540; 3653541; \n"), out);
        // without splits/merges only the first follower is taken, with a warning
        s.executeUpdate("insert into voevents_edges (id1, id2, type) values (3653533, 3653542, 7)");
        // Built from the middle event 3653533, the list still begins at 3653520, so the chain is
        // traced back to its head. With the second follower 3653542 added, the walk stops with a
        // warning.
        out = Jobs.output(() -> assertEquals(List.of(3653520, 3653533), new SingleEventChain(3653533).getEventIds().subList(0, 2)));
        assertTrue(out.contains("WARNING: event 3653533 has more than one 'follows/splits into'; exiting"), out);
      } finally
      {
        // The range also covers 3653542, which was inserted after the first check.
        s.executeUpdate("delete from voevents_edges where id1 between 3653520 and 3653550");
      }
    }
  }
}
