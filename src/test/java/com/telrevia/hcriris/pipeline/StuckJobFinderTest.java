/*
 * Checks that StuckJobFinder, given an earlier and a current ps snapshot for one host, prints a
 * kill for a process whose CPU time stayed put and only reports progress for one whose time
 * advanced.
 */
package com.telrevia.hcriris.pipeline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class StuckJobFinderTest
{
  @Test
  void killsChainsWhoseCpuTimeDidNotMove() throws Exception
  {
    try (TestTree t = new TestTree())
    {
      // Header line of ps -ef output; each snapshot file starts with it.
      String head = "UID PID PPID C STIME TTY TIME CMD\n";
      String base = StuckJobFinder.BASEDIR + "alpha.example";
      // data_ops: a stuck java chain and a moving idl chain; the other hosts have no snapshots
      t.file(base + "Earlier.txt", head
          + "data_ops 200 1 0 10:00 ? 00:01:00 /bin/tcsh -c java -jar x.jar\n"
          + "data_ops 201 200 0 10:00 ? 00:05:00 java -jar x.jar\n"
          + "data_ops 300 1 0 10:00 ? 00:00:01 /bin/tcsh run\n"
          + "data_ops 301 300 0 10:00 ? 00:02:00 /usr/local/exelis/idl/bin/bin.linux.x86_64/idl\n");
      // Same four processes as the earlier snapshot: only the idl process 301 moves, from 00:02:00
      // to 00:03:00, while java 201 stays at 00:05:00.
      t.file(base + "Now.txt", head
          + "data_ops 200 1 0 10:00 ? 00:01:00 /bin/tcsh -c java -jar x.jar\n"
          + "data_ops 201 200 0 10:00 ? 00:05:00 java -jar x.jar\n"
          + "data_ops 300 1 0 10:00 ? 00:00:01 /bin/tcsh run\n"
          + "data_ops 301 300 0 10:00 ? 00:03:00 /usr/local/exelis/idl/bin/bin.linux.x86_64/idl\n");
      String out = Jobs.output(() -> StuckJobFinder.main(new String[0]));
      // The trailing newline keeps a longer PID starting with 201 from matching.
      assertTrue(out.contains("kill -9 201\n"), out);
      assertTrue(out.contains("progress on host alpha.example, PID 301: 00:02:00 ---> 00:03:00"), out);
      assertFalse(out.contains("kill -9 301"), out);
      // The tally for the host-user pair is expected to read one.
      assertTrue(out.contains("total of 1 for alpha.example-data_ops"), out);
      assertTrue(out.contains("*Ending at"), out);
    }
  }
}
