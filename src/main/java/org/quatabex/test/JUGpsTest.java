/*
 * Base class for the GPS tests: it reads track files through OpenAction and compares the computed
 * top speeds either with fixed expected arrays or with result files written by other programs. For
 * file comparisons, compareSpeedResults walks every category of the computed results and converts
 * each ranked speed to knots, or divides a distance by 1000. It then feeds each expected/actual
 * pair into a DifferenceDescription, which counts relative differences against the static
 * thresholds array. The folder methods repeat this for each GPS file and catch exceptions per
 * file, so one bad file does not stop the run. An optional csvStringBuilder, when set, receives
 * one CSV row per compared file.
 */
package org.quatabex.test;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quatabex.data.AverageSpeed;
import org.quatabex.data.OneCategoryResult;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;
import org.quatabex.gui.actions.OpenAction;
import org.quatabex.io.GPSARResultsFileReader;
import org.quatabex.io.GPSResultsFileReader;
import org.quatabex.io.ReaderFactory;
import org.quatabex.io.SpeedResultFileReader;
import org.junit.Assert;

public class JUGpsTest {
	/**
	 * Root of all test data; every helper resolves files below it. countDiffsToGPSAR joins it to
	 * folder names by plain string concatenation, so it must end with a separator.
	 */
	protected static final String testDirName = "/Users/tester/Documents/Projects/GPSReader/test/";

	protected static final String GW60_LG_FOLDER = "GW60_LG/";

	/**
	 * Resolves a file directly under testDirName; whether the file exists is not checked.
	 */
	protected static File getTestFile(String filename) {
		return new File(testDirName, filename);
	}

	protected static File getTestFile(String subfolderName, String filename) {
		File subfolder = new File(testDirName, subfolderName);
		return new File(subfolder, filename);
	}

	/**
	 * Checks the first expectedResults.length ranked speeds of one category, converting each to
	 * knots. maxDiff is an absolute tolerance in knots: expected 43.299 with maxDiff 0.006 accepts
	 * 43.293 to 43.305.
	 */
	protected void assertSpeedsMatch(SpeedData speedData, int type, int secsOrDistance, double[] expectedResults, double maxDiff) {
		OneCategoryResult actualResults = speedData.speedResults.getCategoryResult(type, secsOrDistance);
		for (int i = 0; i < expectedResults.length; i++) {
			double expected = expectedResults[i];
			double actual = Util.speedInKnots(actualResults.topSpeed(i).getSpeed());
			Assert.assertEquals(actualResults.description() + " #" + (i + 1) + " does not match: ", expected, actual, maxDiff);
		}
	}

	/**
	 * Tallies relative differences between expected and actual results against the static
	 * thresholds array. aboveCounts is sized when the object is built, so thresholds must not be
	 * swapped while an instance is in use.
	 */
	public static class DifferenceDescription {
		int totalCount;
		int[] aboveCounts = new int[thresholds.length];
		String errorDescription = "";

		/**
		 * The relative error is delta = |expected - actual| / expected. Each threshold it exceeds
		 * gets its count raised, but only the first exceeded threshold (the largest, in the
		 * default descending array) is written to errorDescription. With the defaults, expected 40
		 * and actual 40.5 give delta 0.0125, which exceeds 0.01 and 0.001 but not 0.05, so the
		 * counts become [0,1,1] and the line reports "> 1%". An expected value of 0 makes delta
		 * infinite, or NaN when actual is also 0, and NaN exceeds nothing.
		 */
		boolean addResult(String description, double expected, double actual) {
			totalCount++;
			double delta = Math.abs(expected - actual) / expected;
			boolean hasError = false;
			boolean printed = false;
			for (int i=0; i<thresholds.length; i++) {
				if (delta > thresholds[i]) {
					aboveCounts[i]++;
					if (!printed) {
						errorDescription += (description + " " + Util.format3(expected) + "-" + Util.format3(actual) + "=" + Util.format3(delta * 100) + "% > " + Util.format3(thresholds[i] * 100) + "%\n");
						printed = true;
					}
					// getMaxError is the last threshold; in the default descending array every
					// exceeded threshold is at least that, so any exceedance returns true.
					if (thresholds[i] >= getMaxError())
						hasError = true;
				}
			}
			return hasError;
		}

		/**
		 * Header line followed by one line per result that exceeded any threshold; "problem" takes
		 * no plural only for exactly one.
		 */
		String summary() {
			String s = "Total: " + totalCount + " speed results, " + numErrors() + " problem" + (numErrors() == 1 ? "" : "s") + "\n";
			if (errorDescription.length() > 0)
				s += errorDescription;
			return s;
		}

		double getMaxError() {
			return thresholds[thresholds.length - 1];
		}

		/**
		 * Counts only results above the last threshold, which is the smallest in the default array
		 * and the sole one during folder comparisons.
		 */
		public int numErrors() {
			return aboveCounts[thresholds.length - 1];
		}

		/**
		 * Uses the first threshold not larger than maxError: with the defaults, maxError 0.02
		 * selects 0.01 and reports its count. A maxError below every threshold, e.g. 0.0005,
		 * prints a warning and returns false.
		 */
		public boolean noErrors(double maxError) {
			for (int i=0; i<thresholds.length; i++) {
				if (thresholds[i] <= maxError) {
					System.out.println("Errors above " + Util.format3(thresholds[i] * 100) + "%:  " + aboveCounts[i]);
					return (aboveCounts[i] == 0);
				}
			}
			System.out.println("Bad threshold: " + Util.format3(maxError * 100) + "% ");
			return false;
		}
	}

	/**
	 * The file name goes to the CSV first, so the category columns written by compareSpeedResults
	 * follow it on the same row; all ranks up to maxNumResults are compared.
	 */
	DifferenceDescription countDiffsToGpsResults(File testFile, File resultsFile, int maxNumResults) throws IOException {
		SpeedResults gpsResultsNumbers = new GPSResultsFileReader().readResultFile(resultsFile);
		SpeedData speedData = OpenAction.getAction().readFile(testFile);
		writeToCsv(testFile.getName());
		return compareSpeedResults(gpsResultsNumbers, speedData.speedResults, maxNumResults);
	}

	/**
	 * Stays null unless a caller assigns it; while it is null, both writeToCsv methods do nothing.
	 */
	StringBuilder csvStringBuilder;

	/**
	 * The result folder path is built by string concatenation, so subFolderName needs a trailing
	 * separator. Only the top result of each category is compared, which also sets the minimum
	 * speed to 0.
	 */
	DifferenceDescription countDiffsToGPSAR(String fileName, String subFolderName, String resultsSubFolderName) throws IOException {
		File testFile = getTestFile(subFolderName + fileName);
		SpeedResults gpsResultsNumbers = new GPSARResultsFileReader().readResultFile(testDirName + subFolderName + resultsSubFolderName, fileName);
		SpeedData speedData = OpenAction.getAction().readFile(testFile);
		return compareSpeedResults(gpsResultsNumbers, speedData.speedResults, 1);
	}

	/**
	 * Only reads the file; the results are discarded and any exception goes to the caller.
	 */
	void openFile(String fileName, String subFolderName) throws IOException {
		File testFile = getTestFile(subFolderName + fileName);
		OpenAction.getAction().readFile(testFile);
	}

	/**
	 * Relative error limits in descending order; compareFolderToGPSResults temporarily replaces
	 * this array with a single value.
	 */
	private static double[] thresholds = {0.05, 0.01, 0.001};

	/** Compare all GPS files in the folder with their result files, using maxDiff as the only threshold,
	 * and fail if any file has discrepancies.
	 */
	public void assertFolderMatchesGPSResults(double maxDiff, String folderName, String resultFolderName, String resultFileExtension, int maxNumResults) throws IOException {
		FileAnalysisResults fileAnalysisResults = compareFolderToGPSResults(maxDiff, folderName, resultFolderName, resultFileExtension, maxNumResults, null);
		// description with one file per line for each errors
		System.out.println(fileAnalysisResults.description());
		if (fileAnalysisResults.getNumFailedFiles() > 0) {
			// just a summary of the error count in the exception
			throw new AssertionError(fileAnalysisResults.size() + " files had discrepancies");
		}
	}

	/** Compare all GPS files in the folder with their result files, using maxDiff as the only threshold.
	 * The thresholds are restored afterwards.
	 */
	public FileAnalysisResults compareFolderToGPSResults(double maxDiff, String folderName, String resultFolderName, String resultFileExtension, int maxNumResults,
														 FileAnalysisResults fileAnalysisResults) throws IOException {
		// A copy is kept so the finally block can restore the shared static array even when a read
		// throws.
		double[] oldThresholds = Arrays.copyOf(thresholds, thresholds.length);
		// With a single threshold, numErrors counts results whose relative error exceeds maxDiff;
		// maxDiff 0.001 flags 40.05 against 40.0 (0.125%).
		thresholds = new double[] {maxDiff};
		try {
			// A caller may pass an existing map to gather several folders into one report.
			if (fileAnalysisResults == null) {
				fileAnalysisResults = new FileAnalysisResults();
			}
			File testFolder = new File(testDirName, folderName);
			File[] files = testFolder.listFiles();
			// listFiles returns null when the folder is missing or unreadable; the folder itself
			// is then recorded as a failed entry.
			if (files == null || files.length == 0) {
				// Folder does not exist or is empty
				fileAnalysisResults.put(testFolder, "Empty folder");
			} else {
				for (File file : files) {
					// Non-GPS files are skipped and are not counted in numFilesAnalyzed.
					if (file.isFile() && ReaderFactory.isGpsFile(file)) {
						fileAnalysisResults.numFilesAnalyzed++;
						String fileName = file.getName();
						System.out.print("Checking file " + fileName + " ");
						File resultFile = SpeedResultFileReader.findResultFile(file, resultFolderName, resultFileExtension);
						// A GPS file without a matching result file is recorded as a failure
						// rather than skipped.
						if (resultFile == null) {
							fileAnalysisResults.put(file, "No results file found");
							System.out.println(" - no results file found");
						} else {
							try {
								DifferenceDescription differenceDescription = countDiffsToGpsResults(file, resultFile, maxNumResults);
								System.out.println(differenceDescription.summary());
								if (differenceDescription.numErrors() > 0) {
									fileAnalysisResults.put(file, differenceDescription.numErrors() + " differences " + differenceDescription.summary());
								}
							} catch (Throwable e) {
								fileAnalysisResults.put(file, "Error during analysis " + e);
								System.out.println(" ** Exception during analysis: " + e);
								e.printStackTrace();
							}
						}
					}
				}
			}
		} finally {
			thresholds = oldThresholds;
		}
		return fileAnalysisResults;
	}

	/**
	 * Maps each failed file, or an empty folder, to its message. Passing files get no entry, so
	 * size() equals the failure count, while numFilesAnalyzed counts every checked GPS file.
	 */
	public static class FileAnalysisResults extends HashMap<File,String> {
		int numFilesAnalyzed;

		public String description() {
			StringBuilder sb = new StringBuilder();
			if (size() == 0) {
				sb.append(numFilesAnalyzed).append(" files analyzed. No errors.");
			} else {
				sb.append(numFilesAnalyzed).append(" files analyzed; " + size() + " errors:\n");
				// HashMap iteration order, so the lines come out in no fixed order.
				for (File file : this.keySet()) {
					String fileName = file.getName();
					sb.append(fileName).append(" ").append(get(file)).append("\n");
				}
			}
			return sb.toString();
		}
		public int getNumFailedFiles() {
			return size();
		}
	}

	/**
	 * Same loop as compareFolderToGPSResults, but against result sets read by
	 * GPSARResultsFileReader, using the default thresholds and only the top result. Failures are
	 * printed and then raised as one AssertionError.
	 */
	public void compareFolderToGPSARResults(String folderName, String resultFolderName) throws IOException {
		File testFolder = new File(testDirName, folderName);
		File[] files = testFolder.listFiles();
		// Insertion order keeps the failures listed in directory-listing order.
		Map<String,Integer> failures = new LinkedHashMap<>();
		for (File file : files) {
			if (file.isFile() && ReaderFactory.isGpsFile(file)) {
				String fileName = file.getName();
				System.out.print("Checking file " + fileName + " ");
				int numDiffs = 0;
				try {
					DifferenceDescription differenceDescription = countDiffsToGPSAR(fileName, folderName, resultFolderName);
					numDiffs = differenceDescription.numErrors();
					System.out.println(differenceDescription.summary());
				} catch (Throwable e) {
					// An exception counts as 99 differences, so the file is listed as failed.
					numDiffs = 99;
					System.out.println(" ** Exception during analysis: " + e);
					e.printStackTrace();
				}
				if (numDiffs > 0) {
					failures.put(fileName, numDiffs);
				}
			}
		}
		if (failures.size() > 0) {
			System.out.println("Failed files: ");
			for (String fileName : failures.keySet())
				System.out.println(fileName + " " + failures.get(fileName) + " problems");
			throw new AssertionError(failures.size() + " files had discrepancies");
		}
	}


	/** Open all GPS files in the target folder, without checking results */
	public void openAllFilesInFolder(String folderName) throws IOException {
		// folderName is used as given, not resolved under testDirName.
		File testFolder = new File(folderName);
		File[] files = testFolder.listFiles();
		// A missing folder is reported as 0 files before the early return.
		int numFiles = files == null ? 0 : files.length;
		System.out.println("Analyzing " + numFiles + " files in " + testFolder.getAbsolutePath());
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && ReaderFactory.isGpsFile(file)) {
				try {
					// Smoke read only: exceptions are printed and the loop continues with the next
					// file.
					OpenAction.getAction().readFile(file);
				} catch (Throwable e) {
					System.out.println(" ** Exception during analysis: " + e);
					e.printStackTrace();
				}
			}
		}
	}

	// return DifferenceDescription describing differences above the thresholds
	private DifferenceDescription compareSpeedResults(SpeedResults expected, SpeedResults actual, int maxNumResults) {
		// Results slower than this are still written to the CSV but are not counted. The limit is
		// 0 when only the top result is compared, otherwise 8 in the converted unit (knots, or
		// distance divided by 1000).
		double minSpeed = (maxNumResults == 1 ? 0 : 8);
		DifferenceDescription differenceDescription = new DifferenceDescription();
		// Iterates the computed categories, so categories present only in the expected results are
		// never checked.
		for (OneCategoryResult actualResult : actual) {
			boolean gpstcCategory = isGPSTCCategory(actualResult.getType(), actualResult.getSecsOrDistance());
			OneCategoryResult expectedResult = expected.getCategoryResult(actualResult.getType(), actualResult.getSecsOrDistance());
			// A missing expected category still writes three zero columns for GPSTC categories,
			// which keeps CSV rows aligned across files.
			if (expectedResult == null) {
				if (gpstcCategory)
					writeToCsv("0", "0", "0");
				continue;
			}
			// Limited by the computed valid results, so any extra expected ranks are ignored.
			int numResults = Math.min(maxNumResults, actualResult.numValidResults());
			for (int i = 0; i < numResults; i++) {
				AverageSpeed actualSpeedResult = actualResult.topSpeed(i);
				boolean isDistance = (expectedResult.getType() == SpeedResults.DISTANCE);
				double actualSpeed = (isDistance ? (actualSpeedResult.getSpeed() / 1000.0) : Util.speedInKnots(actualSpeedResult.getSpeed()));
				AverageSpeed expectedSpeedResult = expectedResult.topSpeed(i);
				// A missing expected rank becomes 0, which addResult turns into an infinite
				// relative error when the actual speed is positive.
				double expectedSpeed = (expectedSpeedResult == null ? 0 : (isDistance ? (expectedSpeedResult.getSpeed() / 1000.0) : Util.speedInKnots(expectedSpeedResult.getSpeed())));
				if (gpstcCategory) {
					writeToCsv(Util.format3(expectedSpeed), Util.format3(actualSpeed), Util.format3(expectedSpeed - actualSpeed));
				}
				if (actualSpeed >= minSpeed) {
					String description = expectedResult.description() + " #" + (i + 1) + "  ";
					if (differenceDescription.addResult(description, expectedSpeed, actualSpeed)) {
					}
				}
			}
		}
		// Ends the CSV row that countDiffsToGpsResults began with the file name.
		writeToCsv("\n");
		return differenceDescription;
	}

	/**
	 * Selects the categories that get CSV columns: all DISTANCE, ALPHA and AVERAGE5 results,
	 * DISTANCE_SPEED only at 1852, and TIMED_SPEED only at 2 and 3600.
	 */
	private boolean isGPSTCCategory(int type, int secsOrDistance) {
		if (type == SpeedResults.DISTANCE || type == SpeedResults.ALPHA || type == SpeedResults.AVERAGE5) {
			return true;
		}
		if (type == SpeedResults.DISTANCE_SPEED) {
			return (secsOrDistance == 1852);
		}
		if (type == SpeedResults.TIMED_SPEED) {
			return (secsOrDistance == 2 || secsOrDistance == 3600);
		}
		return false;
	}

	/**
	 * Appends three comma-prefixed columns to the current row.
	 */
	void writeToCsv(String exp, String act, String diff) {
		String separator = ",";
		if (csvStringBuilder != null) {
			csvStringBuilder.append(separator).append(exp);
			csvStringBuilder.append(separator).append(act);
			csvStringBuilder.append(separator).append(diff);
		}
	}

	void writeToCsv(String s) {
		if (csvStringBuilder != null) {
			csvStringBuilder.append(s);
		}
	}
}
