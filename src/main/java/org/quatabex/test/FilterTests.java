/*
 * Interactive diagnostics for the speed filters. Apart from folderTest, each test asks the user to
 * pick a folder through OpenDialog, reads every file there that ReaderFactory accepts as GPS data
 * through OpenAction, and prints sdop statistics instead of asserting. Each of them saves the old
 * SpeedFilters settings, changes them, and puts the old values back in a finally block.
 * findHighSdopAboveSpeed counts points by speed and sdop through findPointsAbove.
 * findMaxSdopInTopSpeeds gathers the sdop of each file's top results through maxSdopInTopSpeeds.
 * testSdopOnlyFilter adds up counters that SpeedFilters exposes as static fields after each read.
 */
package org.quatabex.test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.SpeedData;
import org.quatabex.data.SpeedFilters;
import org.quatabex.data.SpeedRecord;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;
import org.quatabex.gui.OpenDialog;
import org.quatabex.gui.actions.OpenAction;
import org.quatabex.io.ReaderFactory;
import org.junit.Test;

public class FilterTests extends JUGpsTest {
	@Test
	public void folderTest() throws IOException {
		// The working directory printed here is the one that relative file paths resolve against.
		System.out.println( "user.home = " + System.getProperty("user.home"));
		System.out.println( "user.dir = " + System.getProperty("user.dir"));
	}
	
	
	
	/**
	 * Find files where there are points with high sdop and speeds above
	 * 20 knots
	 * @throws IOException
	 */
	@Test
	public void findHighSdopAboveSpeed() throws IOException {
		SpeedFilters speedFilters = new SpeedFilters();
		boolean oldUseFilters = speedFilters.isUseFilters();
		boolean oldUseDefaults = speedFilters.isUseDefaults() ;
		
		try {
			SpeedData.showSelectSessionsDialog = false;
		// Defaults and filters are both turned on for the whole folder scan.
		speedFilters.setUseDefaults(true);
		speedFilters.setUseFilters(true);
		
		String folder = OpenDialog.selectDirectory();
		String folderName = new File(folder).getName();
		System.out.println(folderName);
		
		  File testFolder =  new File(folder);
		  File[] files = testFolder.listFiles();
		  // listFiles returns null when the path is not a readable directory. In that case the
		  // test returns without failing.
		  if ( files == null ) {
				System.out.println("No files in " + testFolder);
				return;
			}
		  int numFiles = 0;
		  double overallMaxSdop = 0d;
		  File maxSdopFile = null;
		  ArrayList<Double> mxVals = new ArrayList<Double>(files.length);
		  
		  int filesAbove = 0;
		  int pointsAbove = 0;

		  for (File file : files) {
		    // Only regular files that ReaderFactory recognises as GPS data are counted and read.
		    if (file.isFile() && ReaderFactory.isGpsFile(file)) {
		      numFiles++;
		      try {
		        SpeedData speedData = OpenAction.getAction().readFile(file);
		        
		        // The thresholds are 20 knots of speed and 1.0 knot of sdop, since findPointsAbove
		        // converts both values to knots before comparing.
		        int above = findPointsAbove(speedData, 20d, 1.0, file.getName());
		     
		        // A result of -1 means no unfiltered point exceeded 20 knots, so this file is
		        // taken back out of numFiles.
		        if ( above < 0 ) {
		        	// no points above the minimum speed
		        	numFiles--;
		        } else if (above > 0 ) {
		        	filesAbove++;
		        	pointsAbove += above;
		        }

		      } catch (Throwable e) {
				// A file that fails to read or analyse is reported and skipped, and the loop
				// continues with the next file.
				System.out.println( " ** Exception during analysis: " + e );
				e.printStackTrace();
			}
		    }
		  }
		  System.out.println(numFiles + " files , " + filesAbove + " above SdOp, "  + pointsAbove + " pointsAbove");
		} finally {
			speedFilters.setUseFilters(oldUseFilters);
			speedFilters.setUseDefaults(oldUseDefaults);
		}
	}


	
	/**
	 * find the highest sdop in the top speed results for each file
	 * 
	 * @throws IOException
	 */
	@Test
	public void findMaxSdopInTopSpeeds() throws IOException {
		SpeedFilters speedFilters = new SpeedFilters();
		boolean oldUseFilters = speedFilters.isUseFilters();
		boolean oldUseDefaults = speedFilters.isUseDefaults() ;
		int filteredTotal = 0;
		int sdopOnlyTotal = 0;
		int sdopOnlyAbove10 = 0;

		
		try {
			SpeedData.showSelectSessionsDialog = false;
		speedFilters.setUseDefaults(true);
		speedFilters.setUseFilters(true);
		
		String folder = OpenDialog.selectDirectory();
		String folderName = new File(folder).getName();
		System.out.println(folderName);
		
		  File testFolder =  new File(folder);
		  File[] files = testFolder.listFiles();
		  if ( files == null ) {
				System.out.println("No files in " + testFolder);
				return;
			}
		  int numFiles = 0;
		  double overallMaxSdop = 0d;
		  File maxSdopFile = null;
		  ArrayList<Double> mxVals = new ArrayList<Double>(files.length);
		  
		  int filesAbove = 0;
		  int pointsAbove = 0;

		  for (File file : files) {
		    if (file.isFile() && ReaderFactory.isGpsFile(file)) {
		      numFiles++;
		      try {
		        SpeedData speedData = OpenAction.getAction().readFile(file);
		        // These static counters are read right after each readFile, so each addition picks
		        // up the values left by that file's read.
		        filteredTotal += SpeedFilters.numFiltered;
		        sdopOnlyTotal += SpeedFilters.numSDOPOnly;
		        sdopOnlyAbove10 += SpeedFilters.numSDOPOnly10;
		        double maxSDOPinTopSpeeds = maxSdopInTopSpeeds(speedData.speedResults, 0.1, file.getName());
		        
		        // Every file read without an exception adds exactly one value, so the average and
		        // standard deviation below are taken over those files.
		        mxVals.add(maxSDOPinTopSpeeds);
		        if ( maxSDOPinTopSpeeds > overallMaxSdop ) {
		        	overallMaxSdop = maxSDOPinTopSpeeds;
		        	maxSdopFile = file;
		        }

		      } catch (Throwable e) {
				System.out.println( " ** Exception during analysis: " + e );
				e.printStackTrace();
			}
		    }
		  }
		  // Sdop values are kept in the data's own units and converted to knots only when printed.
		  System.out.println("Max\n " + Util.format3(Util.speedInKnots(overallMaxSdop)));
		  double ave = Util.average(mxVals);
		  System.out.println("Average\n " + Util.format3(Util.speedInKnots(ave)));
		  double stdDev = Util.populationStdDev(mxVals);
		  System.out.println("std dev\n " + Util.format3(Util.speedInKnots(stdDev)));

		  if ( maxSdopFile != null ) {
			  System.out.println("\n" +maxSdopFile.getName());
		  }
		  System.out.println(numFiles + " files , " + (overallMaxSdop) + " max. SDoP " 
		  + sdopOnlyTotal + " SDoP only, " + sdopOnlyAbove10 + ", > 10 knots");
		  
		} finally {
			speedFilters.setUseFilters(oldUseFilters);
			speedFilters.setUseDefaults(oldUseDefaults);
			
		}
	}

	
	/**
	 * Returns -1 when no unfiltered, non-null record is faster than minSpeed. Otherwise it returns
	 * how many such records also have sdop above minSDOP. For example, records of 25 kn with sdop
	 * 1.5, 22 kn with 0.5, and 10 kn with 3.0 give 1, because the third record is below the speed
	 * limit.
	 */
	private int findPointsAbove(SpeedData speedData, double minSpeed, double minSDOP, String fileName) {
		int aboveSdop = 0;
		int aboveSpeed = 0;
		double mxSpeed = 0d;
		double mxSdop = 0d;
		
		// index of the point with the highest sdop
		int p = 0;
		// mxP is the position in getSpeedRecords, counting null and filtered entries too, because
		// p advances for every record.
		int mxP = 0;
		
		
		for ( SpeedRecord sr: speedData.getSpeedRecords()) {
			if ( sr != null 
					// ignore a minimum value for speed when calculating which files to check
					&& !sr.isFilteredIgnoringMinSpeed())
			{
				double speed = Util.speedInKnots(sr.dopplerSpeed);
				double sdop = Util.speedInKnots(sr.sdop);
				if ( speed > minSpeed) {
					aboveSpeed++;
					if ( sdop > minSDOP){
						aboveSpeed++;
						if ( sdop > mxSdop) {
							mxSpeed = speed;
							mxSdop = sdop;
							mxP = p;
						}
						aboveSdop++;
					}
				}
			}
			p++;
		}
		
		// A line is printed only when at least one point passed both thresholds, since mxSpeed is
		// set only inside the sdop branch.
		if ( mxSpeed > 0d) {
			System.out.println(Util.format3(mxSpeed) 
					+ ", " + Util.format3(mxSdop)  
					+ ",  " + mxP 
					
					+ ",  " + fileName);
		}
		if (aboveSpeed == 0) {
			return -1;
		}
		return aboveSdop;
	}
	
	
	/**
	 * find how many sdop only excluded points for files
	 * 
	 * @throws IOException
	 */
	@Test
	public void testSdopOnlyFilter() throws IOException {
		SpeedFilters speedFilters = new SpeedFilters();
		boolean oldUseFilters = speedFilters.isUseFilters();
		boolean oldUseDefaults = speedFilters.isUseDefaults() ;
		int filteredTotal = 0;
		int sdopOnlyTotal = 0;
		int sdopOnlyAbove10 = 0;


		try {
			SpeedData.showSelectSessionsDialog = false;
			// Only the defaults setting is changed, and the filter on/off setting is left as
			// found. Both values are still restored afterwards.
			speedFilters.setUseDefaults(true);
			int maxNumResults = 1;


			String folderName = OpenDialog.selectDirectory();
			System.out.println("Folder: " + folderName);
			File testFolder = new File(folderName);
			File[] files = testFolder.listFiles();
			// This counts every entry in the folder, including directories and files that are not
			// read as GPS data.
			int numFiles = files == null ? 0 : files.length;
			
			if ( files == null ) {
				System.out.println("No files in " + testFolder);
				return;
			}
			
			for ( File file : files ) {
				if ( file.isFile() && ReaderFactory.isGpsFile(file)) {

					try {

					// The returned data is not used. The counters are read from SpeedFilters
					// immediately after each read.
					OpenAction.getAction().readFile(file);
					GPS_Speedreader.message("Analyzing " + file);
					filteredTotal += SpeedFilters.numFiltered;
					sdopOnlyTotal += SpeedFilters.numSDOPOnly;
					sdopOnlyAbove10 += SpeedFilters.numSDOPOnly10;
					
				} catch (Throwable e) {
					System.out.println( " ** Exception during analysis: " + e );
					e.printStackTrace();
				}
				}
			}

			System.out.println(numFiles + " files , " + (filteredTotal) + " filtered points, " 
			+ sdopOnlyTotal + " SDoP only, " + sdopOnlyAbove10 + ", > 10 knots");
		} finally {

			speedFilters.setUseFilters(oldUseFilters);
			speedFilters.setUseDefaults(oldUseDefaults);
		}

	}


	/** 
	 * Find the maximum sdop in the top 2 second and 5x10 second results.
	 */
	private double maxSdopInTopSpeeds(SpeedResults speedResults, double printAbove, String fileName) {
		// The 2-second category is checked for its top result only, while the 10-second category
		// is checked across five results, matching 5x10.
		double twoSecs = speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 2).getMaxSdop(1);
		double tenSecs = speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 10).getMaxSdop(5);
		// The results of these three calls are discarded. Only the 2-second and 10-second values
		// decide the return value; for example, 0.4 and 0.7 give 0.7.
		speedResults.getCategoryResult(SpeedResults.ALPHA, 500).getMaxSdop(1);
		speedResults.getCategoryResult(SpeedResults.DISTANCE_SPEED, 1852).getMaxSdop(1);
		speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 3600).getMaxSdop(1);

		return Math.max(twoSecs, tenSecs);
	}


}
