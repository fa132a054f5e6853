/*
 * Tests that ObsDecomp.main prints eight tab-separated lines of wheel values, none of them -1, and
 * that decompObsWheel gives -1 for obsids outside its range.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevia.Jobs;
import org.junit.jupiter.api.Test;

class ObsDecompTest
{
	@Test
	void printsWheelsOfTheTestObsids() throws Exception
	{
		String out = Jobs.output(() -> ObsDecomp.main(new String[0]));
		String[] lines = out.split("\n");
		assertEquals(8, lines.length);
		assertEquals("5\t200\t0\t0\t500000\t0\t0\t10000000\t0\t3800000000\t", lines[0]);
		assertTrue(!out.contains("-1"), out);
	}

	@Test
	void obsidOutsideBartRangeHasNoWheels()
	{
		// Both obsids fall outside the decomposable range, so wheels 4 and 11 give -1.
		assertEquals(-1, ObsDecomp.decompObsWheel(4, 4200000001L));
		assertEquals(-1, ObsDecomp.decompObsWheel(11, 3810500205L));
	}
}
