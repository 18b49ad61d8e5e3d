/*
 * JUnit tests that read GPX files exported by different programs from the GPX test folder and
 * assert which optional fields (doppler speed, course, satellites, SDOP) the reader found. Each
 * test then compares the top 2-second speeds with fixed knot values within 0.006. The filter test
 * changes two stored preferences before reading and restores them in a finally block.
 */
package org.quatabex.test;

import java.io.File;
import java.io.IOException;

import org.quatabex.data.Settings;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedResults;
import org.quatabex.gui.actions.OpenAction;
import org.junit.Assert;
import org.junit.Test;

public class ReadGpxTests extends JUGpsTest {

	/**
	 * Subfolder under testDirName that holds every file named below.
	 */
	public static final String GPX_FOLDERNAME = "GPX";

	public static final String GPSRESULTS_GPX_FILENAME = "K888_168603881_20220206_151713.gpx";
	public static final String WINDSPORT_GPX_FILENAME = "2022-11-19-Drive_To_Shell_3.gpx"; // From Windsport
	public static final String GPSWIZARD_GPX_FILENAME = "APEX-Pro-Speedsurfing20220206111617GPSWZ.gpx";
	public static final String TRACK_EDITOR_FILENAME = "484222 Sailor@Rosevears_168602484_20211221_172830.gpx";

	/** Test GPX file as exported from GPS Wizard */
	@Test
	public void testGpxFromWGPSWizard() throws IOException {
		File testFile = getTestFile(GPX_FOLDERNAME, GPSWIZARD_GPX_FILENAME);
		SpeedData speedData = OpenAction.getAction().readFile(testFile);
		// Each has* flag reports whether that field was found in the track; this export is
		// expected to lack only SDOP.
		Assert.assertTrue("Speed data from " + testFile + " has no doppler speeds", speedData.hasDopplerSpeeds());
		Assert.assertTrue("Speed data from " + testFile + " has no course data", speedData.hasCourse());
		Assert.assertTrue("Speed data from " + testFile + " has no sats", speedData.hasSats());
		Assert.assertTrue("Speed data from " + testFile + " has no course data", speedData.hasSats());
		Assert.assertFalse("Speed data from " + testFile + " has SDOP", speedData.hasSdop());
		// Five ranked 2-second maxima in knots; each must be within maxDiff of the computed value
		// at the same rank.
		double[] expected2SecResults = new double[] {43.299, 42.7, 42.597, 42.597, 42.494};
		double maxDiff = 0.006;
		assertSpeedsMatch(speedData, SpeedResults.TIMED_SPEED, 2, expected2SecResults, maxDiff);
	}

	/** Test GPX file as exported from Windsport app */
	@Test
	public void testGpxFromWindsport() throws IOException {
		File testFile = getTestFile(GPX_FOLDERNAME, WINDSPORT_GPX_FILENAME);
		SpeedData speedData = OpenAction.getAction().readFile(testFile);
		Assert.assertTrue("Speed data from " + testFile + " has no doppler speeds", speedData.hasDopplerSpeeds());
		Assert.assertTrue("Speed data from " + testFile + " has no course data", speedData.hasCourse());
		Assert.assertFalse("Speed data from " + testFile + " has SDOP", speedData.hasSdop());
		Assert.assertTrue("Speed data from " + testFile + " has no sats", speedData.hasSats());
		Assert.assertTrue("Speed data from " + testFile + " has no course data", speedData.hasSats());
		// Only three ranks are checked for this file.
		double[] expected2SecResults = new double[] {41.385, 13.047, 9.841};
		double maxDiff = 0.006;
		assertSpeedsMatch(speedData, SpeedResults.TIMED_SPEED, 2, expected2SecResults, maxDiff);
	}

	/** Test GPX file exported from GPSResults app, with default and normal filters disabled */
	@Test
	public void testGpx10fromGPSResults() throws IOException {
		File testFile = getTestFile(GPX_FOLDERNAME, GPSRESULTS_GPX_FILENAME);
		// Current values are read with true as the default for a missing key, so the finally block
		// can put them back.
		boolean useDefaults = Settings.getPrefs().getBoolean("UseDefaultFilters", true);
		boolean useFilters = Settings.getPrefs().getBoolean("UseFilters", true);
		try {
			// Disable default and normal filters
			Settings.getPrefs().putBoolean("UseDefaultFilters", false);
			Settings.getPrefs().putBoolean("UseFilters", false);
			// Reading only after both flags are cleared gives the results that the expected values
			// below assume.
			SpeedData speedData = OpenAction.getAction().readFile(testFile);
			Assert.assertTrue("Speed data from " + testFile + " has no doppler speeds", speedData.hasDopplerSpeeds());
			Assert.assertTrue("Speed data from " + testFile + " has no course data", speedData.hasCourse());
			// Unlike the other two exports, this file must carry SDOP.
			Assert.assertTrue("Speed data from " + testFile + " has no SDOPs", speedData.hasSdop());
			Assert.assertTrue("Speed data from " + testFile + " has no sats", speedData.hasSats());
			Assert.assertTrue("Speed data from " + testFile + " has no course data", speedData.hasSats());
			// Expected 2-second max speeds
			double[] expected2SecResults = new double[] {43.569, 43.398, 42.782, 42.364, 42.216};
			double maxDiff = 0.006;
			assertSpeedsMatch(speedData, SpeedResults.TIMED_SPEED, 2, expected2SecResults, maxDiff);

		} finally {
			// Restore flags
			Settings.getPrefs().putBoolean("UseDefaultFilters", useDefaults);
			Settings.getPrefs().putBoolean("UseFilters", useFilters);
		}
	}

}
