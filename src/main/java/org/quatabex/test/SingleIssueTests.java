/*
 * Regression tests that each read one file from the SingleIssues folder and check a single
 * property. The property is a bound on the top 2-second speed in knots, the session date text, or
 * that DateTime keeps epoch milliseconds independent of the UTC offset set in Util.
 * testOlderAfterNewer and testUtcMillis restore the static state they change in finally blocks.
 */
package org.quatabex.test;

import java.io.File;
import java.io.IOException;

import org.quatabex.data.DateTime;
import org.quatabex.data.OneCategoryResult;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;
import org.quatabex.gui.actions.OpenAction;
import org.junit.Test;

public class SingleIssueTests extends JUGpsTest {
	/** Max 2-sec speed must not exceed the allowed maximum */
	@Test
	public void test2SecRollbackJacko() throws IOException {
		final String fileName = "Rider_168600704_20190628_085349.sbp";
		final String folderName = "SingleIssues/";
		File testFile = getTestFile(folderName + fileName);
		SpeedData speedData = OpenAction.getAction().readFile(testFile);
		OneCategoryResult result = speedData.speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 2);
		// Rank 0 is the highest 2-second speed; getSpeed is converted to knots before the
		// comparison.
		double topSpeed = Util.speedInKnots(result.topSpeed(0).getSpeed());
		double maxAllowed = 26.0;
		// Only an upper bound is checked here; any lower value passes.
		if (topSpeed > maxAllowed)
			throw new AssertionError("Actual 2 sec max speed (" + Util.format1(topSpeed) + " kn) > max allowed (" + Util.format1(maxAllowed) + " kn)");
	}

	/** SBP file with a bad header must still give the minimum 2-sec speed */
	@Test
	public void testBadSBPHeader() throws IOException {
		final String fileName = "Cobblers 9 June 21.sbp";
		final String folderName = "SingleIssues/";
		File testFile = getTestFile(folderName + fileName);
		// Static flag cleared before the read; being static, it is shared with every later read in
		// the same JVM.
		SpeedData.showSelectSessionsDialog = false;
		SpeedData speedData = OpenAction.getAction().readFile(testFile);
		OneCategoryResult result = speedData.speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 2);
		double topSpeed = Util.speedInKnots(result.topSpeed(0).getSpeed());
		double minAllowed = 29.8;
		// Only a lower bound: the file must still yield at least 29.8 knots despite its header.
		if (topSpeed < minAllowed)
			throw new AssertionError("Actual 2 sec max speed (" + Util.format1(topSpeed) + " kn) < min allowed (" + Util.format1(minAllowed) + " kn)");
	}

	/** File with invalid checksums must still give the minimum 2-sec speed */
	@Test
	public void testMotionInvalidChecksum() throws IOException {
		final String fileName = "Checksum0042_2020-07-27-1406.oao";
		final String folderName = "SingleIssues/";
		File testFile = getTestFile(folderName + fileName);
		SpeedData speedData = OpenAction.getAction().readFile(testFile);
		OneCategoryResult result = speedData.speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 2);
		double topSpeed = Util.speedInKnots(result.topSpeed(0).getSpeed());
		double minAllowed = 28.0;
		if (topSpeed < minAllowed)
			throw new AssertionError("Actual 2 sec max speed (" + Util.format1(topSpeed) + " kn) < min allowed (" + Util.format1(minAllowed) + " kn)");
	}

	/** Older records after newer ones must not change the session date */
	@Test
	public void testOlderAfterNewer() throws IOException {
		final String fileName = "OldAfterNewGW60USER_168604990_20200612_174851.sbp";
		final String folderName = "SingleIssues/";
		File testFile = getTestFile(folderName + fileName);
		SpeedData.showSelectSessionsDialog = false;
		try {
			SpeedData speedData = OpenAction.getAction().readFile(testFile);
			// Expect the date to be June 2020
			String sessionDate = speedData.getSessionDateString();
			String expected = "Jun 2020";
			// Substring check, so any day or time within that month passes.
			if (!sessionDate.contains(expected))
				throw new AssertionError("Wrong session date - expected date to contain '" + expected + "' but it is '" + sessionDate + "'");
		} finally {
			SpeedData.showSelectSessionsDialog = true;
		}
	}

	/** Make sure we aren't applying a UTC offset to millis since the epoch */
	@Test
	public void testUtcMillis() {
		DateTime dt0 = new DateTime(0L);
		// This first check runs with whatever offset is already set, so it passes only if
		// getTimeInMillis ignores the offset.
		long actual = dt0.getTimeInMillis();
		System.out.println(dt0.dateTimeString() + " Util.getUTCOffset(): " + Util.getUTCOffset());
		System.out.println("getTimeInMillis: " + actual);
		long expected = 0;
		if (actual != expected)
			throw new AssertionError("Expected " + expected + " but was " + actual);
		// Saved so the finally block restores the global offset for later tests.
		long oldOffset = Util.getUTCOffset();
		try {
			// Test with a -5h UTC offset
			Util.setUTCOffset(-5*60*60*1000);
			actual = dt0.getTimeInMillis();
			System.out.println(dt0.dateTimeString() + " Util.getUTCOffset(): " + Util.getUTCOffset());
			System.out.println("getTimeInMillis: " + actual);
			expected = 0;
			if (actual != expected)
				throw new AssertionError("Expected " + expected + " but was " + actual);
			// local time is 5 hours behind UTC, so 1 Jan 1970 00:00:00 UTC is 31 Dec 1969 19:00:00 local
			String expectedLocalDateTimeString = "31 Dec 1969 19:00:00.000";
			String actualLocalDateTimeString = dt0.dateTimeString();
			if (!actualLocalDateTimeString.equals(expectedLocalDateTimeString))
				throw new AssertionError("Expected " + expectedLocalDateTimeString + " but was " + actualLocalDateTimeString);
		} finally {
			Util.setUTCOffset(oldOffset);
		}
	}

}
