/*
 * Splits a BART obsid, a number within MIN_BART and MAX_BART, into ten wheel values using
 * mixed-radix place values, then maps the third wheel to an exposure time and checks wheels four
 * and five for summing. decompObsWheel does the core work and the other methods build on it, with
 * -1 for out-of-range ids or wheel numbers.
 */
package util;

public class ObsDecomp {
	/*
	 * Decomposes BART obsids into their per-wheel values.
	 */

	public static final long[] BART_OBSWHEELS = { 1L, 100L, 2000L, 20000L, 250000L, 1000000L, 5000000L, 10000000L,
			20000000L, 200000000L };

	/**
	 * Strips every place above the wheel by taking remainders from the largest place down, then
	 * rounds down to the wheel's own place; for example, 3810500205 at wheel 2 reduces to 205,
	 * giving 200.
	 */
	public static long decompObsWheel(int wheelnum, long obsid) {
		long valTemp;
		valTemp = obsid;

		/**
		 * ****************************************************
		 * Check that the obsid is in the BART range *
		 *****************************************************/
		if ((obsid < MIN_BART) || (obsid > MAX_BART)) {

			return -1L;
		} else {
			// Wheel 10 has no higher place, so only rounding is needed: 3810500205 gives
			// 3800000000.
			if (wheelnum == 10)
				return (((obsid / BART_OBSWHEELS[9]) * BART_OBSWHEELS[9]));

			if ((wheelnum < 1) || (wheelnum > 10)) {

				return -1;
			} else {
				/**********************************************************
				 * Now that we've checked the inputs, let's do the work... *
				 *************************************************************/

				for (int j = 9; j >= wheelnum; j--) { // 1st decrement negligible
														// wheels
					valTemp %= BART_OBSWHEELS[j]; // decrement pos'ns by finding
													// remainder
				}
				long wheelVal = ((valTemp / BART_OBSWHEELS[wheelnum - 1]) * BART_OBSWHEELS[wheelnum - 1]);
				return wheelVal;

			}// end valid wheel number case
		}// end valid obsid case
	}

	public static long decompObsWheelBaseMutliple(int wheelnum, long obsid) {
		if ((wheelnum < 1) || (wheelnum > 10)) {

			return -1;
		} else {
			if (decompObsWheel(wheelnum, obsid) < 0)
				return -1;// failed
			// Dividing by the place value gives the digit itself, so wheel 2 of 3810500205 returns
			// 2.
			return (((decompObsWheel(wheelnum, obsid)) / BART_OBSWHEELS[wheelnum - 1]));
		}
	}

	public static final String[] MAXEXPS = { "1", "0.5", "2", "4", "8", "15", "30" };

	public static final int[] MAXEXPS_MS = { 1000, 500, 2000, 4000, 8000, 15000, 30000, 60000 };

	public static int getBartExpMs(long obsid) {
		int wheel = (int) decompObsWheelBaseMutliple(3, obsid);
		// A multiple past the table, such as 8 or 9, also gives -1; for 3810500205 wheel 3 is 0,
		// so the result is 1000 ms.
		if (wheel == -1 || wheel >= MAXEXPS_MS.length)
			return -1;
		return MAXEXPS_MS[wheel];
	}

	public static boolean hasAnyPredefSumming(long obsid) {
		if ((obsid < MIN_BART) || (obsid > MAX_BART)) {
			// not a BART obsid
			return false;
		} else {
			// Any nonzero value on wheel 4 or 5 counts as summing.
			if (decompObsWheel(4, obsid) > 0)
				return true;
			if (decompObsWheel(5, obsid) > 0)
				return true;
		}
		return false;

	}

	public static void testPrint(long obsid) {
		String outStr = "";
		for (int i = 1; i <= 10; i++) {
			outStr += decompObsWheel(i, obsid) + "\t";
		}
		System.out.println(outStr);
	}

	public static final long[] TESTIDS = {
			3810500205L,
			3821091501L,
			3842294027L,
			3870251687L,
			3883007301L,
			4000042010L, 4041754110L, 4182080215L };

	public static final long MIN_BART = 3400000000L;

	public static final long MAX_BART = 4200000000L;

	public static void main(String[] args) {
		for (long id : TESTIDS) {
			testPrint(id);
		}
	}
}
