/*
 * Compares category results for sample track folders against expected GPS Results output files and
 * collects the findings as CSV text. The active test first writes a CSV header into the inherited
 * csvStringBuilder, then switches off speed filters and their defaults. It then runs the inherited
 * folder comparison on five folders with the same tolerance and result count, sharing one
 * FileAnalysisResults between them. The old filter settings are restored in a finally block, the
 * CSV and the summary are printed, and only then does the test fail if any file was marked as
 * failed.
 */
package org.quatabex.test;

import java.io.IOException;

import org.quatabex.data.SpeedFilters;
import org.junit.Test;

/**
 * Check GPSTC category results against GPS Results output files.
 */
public class CompareToGPSResults extends JUGpsTest {



	private static final String SBP_LG1_FILENAME = "sailor2019_02_23.sbp";

	

	private static final String DEFAULT_FOLDER = "Default/";

	private static final String NO_FILTER_FOLDER = "NoFilter/";
	
	private static final String KA72_20190329 = "KA72_20190329";

	private static final String GPSRESULTS = "GPSResults";

	private static final String NO_FILTER_EXT = ".nf.txt";

	private static final String NO_MINSPEED_EXT = ".nms.txt";


	@Test
	public void testNoFilterGPSTCPostings() throws IOException {

		// A new buffer is created and the header is written before any comparison, so the header
		// comes before everything the comparisons append.
		csvStringBuilder = new StringBuilder(4096);
		writeGPSTCCategoryHeader();
		FileAnalysisResults fileAnalysisResults = new FileAnalysisResults();

		SpeedFilters speedFilters = new SpeedFilters();
		// The current settings are saved here so that the finally block can restore them even when
		// a comparison throws.
		boolean oldUseFilters = speedFilters.isUseFilters() ;
		boolean oldUseDefaults = speedFilters.isUseDefaults() ;
		try {

			// With both defaults and filters off, the results match the no-filter expected files,
			// which use the .nf.txt extension and the NoFilter folder.
			speedFilters.setUseDefaults(false );
			speedFilters.setUseFilters(false);


			int maxNumResults = 1;
			double maxDiff = 0.001; // allow very small rounding errors
			// The same fileAnalysisResults is passed to all five comparisons, so the final check
			// covers every folder together.
			compareFolderToGPSResults(maxDiff,"Cocky2_2019", GPSRESULTS, NO_FILTER_EXT, maxNumResults, fileAnalysisResults);

			compareFolderToGPSResults(maxDiff, "GW60_LG/", NO_FILTER_FOLDER, ".txt", maxNumResults, fileAnalysisResults);

			compareFolderToGPSResults(maxDiff, KA72_20190329, GPSRESULTS, NO_FILTER_EXT, maxNumResults, fileAnalysisResults);
			
			compareFolderToGPSResults(maxDiff, "Motion1", GPSRESULTS, NO_FILTER_EXT, maxNumResults, fileAnalysisResults);
			compareFolderToGPSResults(maxDiff, "ka72_tracks_052617_GW60", GPSRESULTS, NO_FILTER_EXT, maxNumResults, fileAnalysisResults);


		} finally {

			speedFilters.setUseFilters(oldUseFilters);
			speedFilters.setUseDefaults(oldUseDefaults);

			// This output is printed on both the normal and the exceptional path, because it sits
			// in the finally block after the settings are restored.
			System.out.println(csvStringBuilder.toString());
			System.out.println(fileAnalysisResults.description());

			// The assertion is raised only after every folder has been compared and all output
			// printed, so a single failure does not hide the others.
			if ( fileAnalysisResults.getNumFailedFiles() > 0) {
				throw new AssertionError(
						fileAnalysisResults.size() 
						+ " files had discrepancies\n" + fileAnalysisResults.description());
			}
		}


	}
	

	/**
	 * Turns filters on, but does not change the defaults setting, and compares against the
	 * .nms.txt expected files.
	 */
	public void testSbpSpeedsNoMinSpeed() throws IOException {
		String resultFileExtension = ".txt";
		csvStringBuilder = new StringBuilder(4096);
		writeGPSTCCategoryHeader();
		SpeedFilters speedFilters = new SpeedFilters();
		boolean oldUseFilters = speedFilters.isUseFilters() ;

		try {

			speedFilters.setUseFilters(true);
			int maxNumResults = 1;
			double maxDiff = 0.001; // allow very small rounding errors
			// This call passes null instead of a results collector, and no failure check follows
			// it.
			compareFolderToGPSResults(maxDiff, "Cocky2_2019", "GPSResults", NO_MINSPEED_EXT, maxNumResults, null);


		} finally {

			speedFilters.setUseFilters(oldUseFilters);

			
		}

	}

	
	// Header line of the GPSTC category comparison CSV
	public void writeGPSTCCategoryHeader() {
		// When no buffer is set, nothing is written. The header has 19 columns: File, then an
		// expected, actual and difference column for each of six categories.
		if ( csvStringBuilder != null) {
			csvStringBuilder.append(
					"File,"
					+ "2s exp.,2s,diff.,"
					+ "5x10 exp.,5x10,diff.,"
					+ "1h exp.,1h,diff.,"
					+ "alpha exp.,alpha,diff.,"
					+ "NM exp.,NM,diff.,"
					+ "distance exp.,distance,diff."
					+ "\n");
		}
	}

}
