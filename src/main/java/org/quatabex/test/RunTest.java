/*
 * Checks that the top five 2-second speeds read from one SBP file in the test root match fixed
 * knot values within 0.006 knots each.
 */
package org.quatabex.test;

import java.io.File;
import java.io.IOException;

import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedResults;
import org.quatabex.gui.actions.OpenAction;
import org.junit.Assert;
import org.junit.Test;

public class RunTest extends JUGpsTest {
	public static final String RUN_ERROR_DRIVE3_FILENAME = "17 feb cartest3 GW52.sbp";

	public void testEquals() {
		Assert.assertEquals("not equal...", 1L, 2L);
	}

	/** Car test drive 3; the 2-second speeds must match the expected results. */
	@Test
	public void testRunErrorDrive3() throws IOException {
		File testFile = getTestFile(RUN_ERROR_DRIVE3_FILENAME);
		SpeedData speedData = OpenAction.getAction().readFile(testFile);
		// Ranks 1 to 5 in knots: a computed first rank of 45.565 passes, while 45.567 fails.
		double[] expected2SecResults = new double[] {45.56, 45.09, 44.07, 43.64, 43.55};
		double maxDiff = 0.006;
		assertSpeedsMatch(speedData, SpeedResults.TIMED_SPEED, 2, expected2SecResults, maxDiff);
	}
}
