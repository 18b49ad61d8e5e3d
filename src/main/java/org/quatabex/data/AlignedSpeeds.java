package org.quatabex.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.quatabex.GPS_Speedreader;
import org.quatabex.gui.PolarPlot;

/** 
 * This class holds a list of speed and several other data, and matches them as closely as possible.
 */
public class AlignedSpeeds {
	/**
	 * When averages are created, index 0 is the combined dataset and the loaded sessions follow
	 * it.
	 */
	public SpeedData[] speedData;
	// one row per time point, with one record (or null) per session/file
	Vector<SpeedRecord[]> timeSorted;
	
	private int numDatasets;
	/**
	 * One flag per dataset, set by analyzeTypicalDts.
	 */
	private boolean[] lowerHzRates; 

	private int minDt;
	private int maxDt;
	private double maxExtendXY;
	private int maxSpeed;
	private int maxSDOP;
	private boolean trimmed = false;
	/**
	 * This is static, so the setting applies to every instance built afterwards.
	 */
	private static boolean createAverages = false;

	/**
	 * This is read once per instance at construction; later changes to the setting do not affect
	 * existing instances.
	 */
	boolean useLastForMissing = Settings.useLastPointForMissingInGraphs();

	/**
	 * Align the row of speeds in the given files with the same times, to the extent that is
	 * possible. Trim to the overlap.
	 * Then build a vector data structure with one element per timepoint that contains references 
	 * to individual speeds.
	 */
	public AlignedSpeeds(Vector<SpeedData> speedDataVector) {
		this(speedDataVector, true);
	}

	/**
	 * Align the row of speeds in the given files with the same times, to the extent that is
	 * possible. 
	 * Then build a vector data structure with one element per timepoint that contains references 
	 * to individual speeds.
	 * If averages are to be created and the sessions overlap, a combined dataset is added as the
	 * first dataset, holding one combined speed record per time point.
	 * 
	 * @param speedDataVector speeds in this data frame
	 * @param trimToOverlap if true, the datasets are trimmed to the time range in which they all
	 * 			overlap. If they do not overlap, the entire sessions are used.
	 */
	public AlignedSpeeds(Vector<SpeedData> speedDataVector, boolean trimToOverlap) {
		speedData = speedDataVector.toArray(new SpeedData[speedDataVector.size()]);
		numDatasets = speedData.length;
		
		DateTime startTime = null;
		DateTime endTime = null;
		if (trimToOverlap) {
			// These are computed before any combined dataset is prepended, so they come from the
			// loaded sessions only.
			startTime = findLatestStartTime(speedData);
			endTime = findEarliestEndTime(speedData);
			if (!sessionsOverlap(speedData)) {
				// Without overlap, the union of all session times is used below instead.
				trimToOverlap = false;
				GPS_Speedreader.showWarningDialog("No time overlap", "The sessions are from different dates, so they\n" +
						"cannot be trimmed to the same time points.\nTherefore, the entire sessions will be shown.", new
						String[] {"OK"}, 0);
			} else {
				// The combined dataset exists only if averages are switched on, the sessions are
				// trimmed and they overlap. It becomes index 0, and every real session moves up
				// one index.
				if (createAverages) {
					SpeedData[] sdWithAve = new SpeedData[speedData.length + 1];
					StringBuilder sb = new StringBuilder("Ave. ");
					boolean isUblox = false;
					for (int i=0; i<speedData.length; i++) {
						sdWithAve[i+1] = speedData[i];
						// The combined dataset counts as u-blox if any source session is.
						isUblox|= speedData[i].isUblox();
						sb.append(speedData[i].getFileName());
						if (i < speedData.length - 1)
							sb.append(" & ");
					}
					sdWithAve[0] = new SpeedData();
					sdWithAve[0].setCombinedFileName(sb.toString());
					sdWithAve[0].setIsUblox(isUblox);
					speedData = sdWithAve;
					numDatasets++;
				}
			}
		}
		
		if (!trimToOverlap) {
			startTime = findEarliestStartTime(speedData);
			endTime = findLatestEndTime(speedData);
		}
		
		GPS_Speedreader.message("Start: " + startTime.description() +  " end: " + endTime.description());
		// Every dataset is cut to the chosen range before rows are built, so no row lies outside
		// it.
		trimTo(startTime, endTime, speedData);
	
		buildTimeSortedRows(startTime, endTime, createAverages && trimToOverlap);
		// All tracks are shifted to the origin of dataset 0 so that they overlay in one plot.
		if (numDatasets > 1)
			adjustXYOffsets();
	}

	/**
	 * Do the time ranges of all sessions overlap?
	 * @param speedData
	 * @return true if the latest start time is not after the earliest end time
	 */
	public static boolean sessionsOverlap(SpeedData[] speedData) {
		// Equal start and end times count as overlap. data[0] must be non-null and every dataset
		// must hold at least one record.
		DateTime startTime = findLatestStartTime(speedData);
		DateTime endTime = findEarliestEndTime(speedData);
		
		if (startTime.after(endTime))
			return false;
		return true;
	}

	/**
	 * Move the X, Y coordinates of all sessions to the common origin of the first dataset.
	 */
	public void adjustXYOffsets() {
		SpeedData speedData0 = speedData[0];
		double xOrig = speedData0.getX0();
		double yOrig = speedData0.getY0();
		
		for (int i = 1; i < speedData.length; i++) {
			speedData[i].adjustOffset(xOrig, yOrig);
		}
	}

	/**
	 * Build a vector with timeSorted rows. In each row, the respective records from all sessions that are
	 * at the same time, if there are any. 
	 * @param startTime if null, no rows are added.
	 * @param endTime
	 * @param addCombinedSpeeds
	 */
	public void buildTimeSortedRows(DateTime startTime, DateTime endTime, boolean addCombinedSpeeds) {
		// These are reset here because recordsAtTime raises them while the rows are built.
		maxSpeed = 0;
		maxSDOP = 0;
		int numRows = speedData[0].getSpeedRecords().size();  // initial capacity only
		timeSorted = new Vector<SpeedRecord[]>(numRows);
		
		int[] idxs = new int[speedData.length];
		DateTime now = startTime;
		
		// This is a merge over all datasets. idxs holds one cursor per dataset, each row takes the
		// earliest record time not yet consumed, and 'now' becomes null once every record is used.
		while (now != null && !now.after(endTime)) { // until we have considered all track points 
			SpeedRecord[] records = new SpeedRecord[speedData.length];
			now = recordsAtTime(now, speedData, idxs, records);
			if (addCombinedSpeeds)
				buildCombinedRecord(records);
			timeSorted.add(records);
		}
		
		analyzeTypicalDts();
		// Runs and speeds of the combined dataset can only be derived once all of its averaged
		// records exist.
		if (addCombinedSpeeds) {
			speedData[0].defineRuns();
			speedData[0].recalcSpeeds();
		}
	}

	/**
	 * Build a combined speed record from the records with a 3D fix; only speeds with an SDOP
	 * close to the best SDOP are used.
	 * @param records
	 */
	private void buildCombinedRecord(SpeedRecord[] records) {
		double maxSdopFactor = 1.5;
		Util.knotsToInternal(0.4);
		
		int numRecords = 0;
		int numSpeeds = 0;
		int numNotFiltered = 0;
		int bestSDOP = Integer.MAX_VALUE;
		
		for (SpeedRecord sr: records) {
			if (sr != null) {
				if (sr.has3DFGnssFix())
					bestSDOP = Math.min(bestSDOP, sr.sdop);
			}
		}
		// Records with SDOP above this still join the average but do not contribute speed.
		// Example: best SDOP 40 gives round(60) = 60, so a record with SDOP 61 is used without its
		// speed. With no 3D fix, bestSDOP stays Integer.MAX_VALUE and the int cast saturates, but
		// no record reaches the test below.
		int maxSdop = (int) Math.max(1.8, Math.round(bestSDOP*maxSdopFactor));
		SpeedRecord ave = null;
		// Index 0 is the combined dataset's own slot, so only the real sessions feed the average;
		// the first qualifying record seeds it and later ones are added in.
		for (int i=1; i<records.length; i++) { // skip the first entry, as that will be the one for the combined dataset
			SpeedRecord sr = records[i];
			if (sr != null && sr.has3DFGnssFix()) {
				boolean useSpeeds = sr.sdop <= maxSdop;
				if (useSpeeds)
					numSpeeds++;
				if (numRecords++ == 0)
					ave = new SpeedRecord(sr, useSpeeds);
				else
					ave.addData(sr, useSpeeds, numSpeeds, timeSorted.size());
				if (!sr.isFiltered())
					numNotFiltered++;
			}
		}
		
		// This fallback never counts unfiltered records, so its doppler speed is always set to 0
		// further down.
		if (numRecords == 0) { // no entries with a 3D fix, use the first real one
			for (int i=1; numRecords == 0 && i<records.length; i++) { // skip the first entry, as that will be the one for the combined dataset
				SpeedRecord sr = records[i];
				if (sr != null) {
					ave = new SpeedRecord(sr, false);
					numRecords = 1;
					numSpeeds = 1;
				}
			}
		}
		// With a single contributing record there is nothing to divide.
		if (numRecords > 1) {
			ave.divideBy(numRecords, numSpeeds);
		}
		if (numNotFiltered == 0) {
			ave.dopplerSpeed = 0; // all filtered
		}
		// The averaged record goes both into this row and onto the combined dataset, so that
		// dataset receives one record per row, in time order.
		records[0] = ave;
		speedData[0].add(ave);
	}

	public void recalculateSpeeds() {
		for (SpeedData sd: speedData)
			sd.recalcSpeeds();
	}

	private void analyzeTypicalDts() {
		int[] typicalDts = new int[speedData.length];
		minDt = Integer.MAX_VALUE;
		maxDt = 0;
		maxExtendXY = Integer.MIN_VALUE;
		
		for (int i=0; i<speedData.length; i++) {
			typicalDts[i] = speedData[i].getTypicalDt();
			minDt = Math.min(minDt, typicalDts[i]);
			maxDt = Math.max(maxDt, typicalDts[i]);
			maxExtendXY = Math.max(maxExtendXY, speedData[i].getMaxExtendXY());
		}
			
		lowerHzRates = new boolean[speedData.length];
		for (int i=0; i<lowerHzRates.length; i++) {
			// True marks datasets whose typical interval is longer than the shortest one, that is,
			// datasets logged at a lower rate.
			lowerHzRates[i] = typicalDts[i] > minDt;
		}
	}

	/**
	 * Leaves all data unset; the row accessors need timeSorted, which buildTimeSortedRows creates.
	 */
	public AlignedSpeeds() {
	}

	public String[] getFileNames() {
		String[] fileNames = new String[numDatasets];
		for (int i=0; i<numDatasets; i++) {
			fileNames[i] = speedData[i].getFileName();
		}
		return fileNames;
	}

	/**
	 * Get rid of speeds before startTime or after endTime to ensure only points during the event are returned.
	 * @param startTime
	 * @param endTime
	 * @param speedDataArray
	 */
	public void trimTo(DateTime startTime, DateTime endTime, SpeedData[] speedDataArray) {
		for (SpeedData speedData: speedDataArray) {
			speedData.trimTo(startTime, endTime);
		}
	}


	public void zeroSpeeds(int first, int last) {
		for (int dataSet=0; dataSet<numDatasets; dataSet++) {
			int nulls = 0;
			int zeroed = 0;
			// The range is inclusive. Rows outside the table throw from the Vector, are caught and
			// are counted as missing.
			for (int row= first; row<=last; row++) {
				SpeedRecord speedRecord = null;
				try {
				speedRecord = getSpeedRecord(dataSet, row);
				} catch (RuntimeException e) {
				}
				if (speedRecord == null)
					nulls++;
				else {
					speedRecord.dopplerSpeed = 0;
					speedRecord.sdop = 0;
					// The 'D' flag marks the record as deleted by the user.
					speedRecord.setFilterFlag('D');
					zeroed++;
				}
			}
		}
		
		// Speeds and the maximum speed are rebuilt from the datasets because zeroed records can
		// lower them.
		recalculateSpeeds();
		maxSpeed = 0;
		for (SpeedData sd: speedData)
			maxSpeed = Math.max(maxSpeed, sd.getMaxSpeed());
	}
	
	public int zeroFilteredSpeeds() {
		int zeroed = 0;
		int last = size();
		SpeedRecord[] lastGoodRecords = new SpeedRecord[numDatasets];
		for (int row=0; row<last; row++) {
			for (int dataSet= 0; dataSet<numDatasets; dataSet++) {
				SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
				if (speedRecord != null) {
					// Both speed kinds are zeroed so that neither the doppler nor the positional
					// view keeps a filtered value.
					if (speedRecord.isFilteredIgnoringMinSpeed()) {
						speedRecord.dopplerSpeed = 0;
						speedRecord.posSpeed = 0.0;
						zeroed++;

						speedRecord.setFilterFlag('D');
					} else {
						lastGoodRecords[dataSet] = speedRecord;	
					}
				}

				
			}
		}
			
		// Recalculation is skipped when nothing changed.
		if (zeroed > 0) {
			recalculateSpeeds();

			maxSpeed = 0;
			for (SpeedData sd: speedData)
				maxSpeed = Math.max(maxSpeed, sd.getMaxSpeed());
		}
		// Returns the number of records zeroed over all datasets.
		return zeroed;
	}

	private void adjustCoordinates(SpeedRecord speedRecord, SpeedRecord lastGoodRecord) {
		if (lastGoodRecord != null) {
			speedRecord.latitude = lastGoodRecord.latitude;
			speedRecord.longitude = lastGoodRecord.longitude;
		} 
			
	}

	public int typicalDt(int ds) {
		return speedData[ds].getTypicalDt();
	}

	private double averageSpeedAtPoint(int p, double[] speed) {
		double[] sorted = new double[numDatasets];
		
		double average = 0.0;
		int nds = 0;
		boolean missingData = false;
		for (int ds=0; ds<numDatasets; ds++) {
			SpeedRecord speedRecord = getSpeedRecord(ds, p);
			if (speedRecord == null) {
				speed[ds] = 0.0;
				missingData = true;
			} else {
				speed[ds] = Math.abs(speedRecord.getAverageSpeed());
				sorted[ds] = speed[ds];
				average += speed[ds];
				nds++;
			}
		}
		// With more than four datasets the lowest and highest speeds are dropped. Example: sorted
		// 10, 12, 13, 14, 30 gives (12 + 13 + 14) / 3 = 13.
		if (numDatasets <= 4)
			average /= nds;
		else {
			// average without the lowest and the highest speed
			Arrays.sort(sorted);
			average = sorted[1];
			int np = 1;
			for (int i=2; i<numDatasets-1; i++) {
				average += sorted[i];
				np++;
			}
			average /= np;
		}
		// Any missing dataset makes the result 0, although speed[] still holds the per-dataset
		// values, with 0 for the missing ones.
		if (missingData)
			return 0.0;
		else
			return average;
	}
	
	private double averageSaccAtPoint(int p) {
		
		double average = 0.0;
		int nds = 0;
		for (int ds=0; ds<numDatasets; ds++) {
			SpeedRecord speedRecord = getSpeedRecord(ds, p);
			if (speedRecord != null) {
				average += speedRecord.sdop;
				nds++;
			}
		}
		// With no records this returns 0 instead of dividing by zero.
		average /= Math.max(nds, 1);
		return average;
	}

	private void showDifferences() {
		double minBadDiff = 514.444445090358;
		double minSpeed = 6173.333341084297; // ignore all points where the average speed is slower than this

		double[] speed = new double[numDatasets];
		double[] totalDs = new double[numDatasets];
		double[] totalAbsDs = new double[numDatasets];
		double[] maxDs = new double[numDatasets];
		int[] pMax = new int[numDatasets];
		int[] badDiffs = new int[numDatasets];
		
		int np = size();
		int pointsUsed = 0;
		for (int p=0; p<np; p++) {
			double average = averageSpeedAtPoint(p, speed);
			if (average >= minSpeed) {
				pointsUsed++;
				System.out.print(p + ",");
				System.out.print(Util.speedAsString(average) + ",");
				System.out.print(Util.speedAsString(averageSaccAtPoint(p)) + ",");
				for (int ds=0; ds<numDatasets; ds++) {
					double delta = average - speed[ds];
					System.out.print(Util.speedAsString(delta) + ",");
					totalDs[ds] += delta;
					double absDelta = Math.abs(delta);
					totalAbsDs[ds] += absDelta;
					if (absDelta >= minBadDiff)
						badDiffs[ds]++;
					if (absDelta > maxDs[ds]) {
						maxDs[ds] = absDelta;
						pMax[ds] = p;
					}
				}
				System.out.println();
			}
		}
		System.out.println("\nAverage delta,absolute ave delta, max delta, at, #bad (of " + pointsUsed + " points used)");
		for (int ds=0; ds<numDatasets; ds++) {
			System.out.println(Util.speedAsString(totalDs[ds]/pointsUsed) + "," + 
				Util.speedAsString(totalAbsDs[ds]/pointsUsed) + "," +
				Util.speedAsString(maxDs[ds]) + "," +
				pMax[ds] + "," +
				badDiffs[ds]);
		}
	}

	/**
	 * Returns a Vector with one array of speeds per point in time, with one speed per dataset.
	 * Doppler speeds are used where the dataset has them, positional speeds otherwise.
	 * For a missing record, the last speed of that dataset is used if useLastForMissing is true,
	 * otherwise 0.
	 * 
	 * @return
	 */
	public Vector<int[]> getDopplerSpeeds() {
		Vector<int[]> speedArray = new Vector<int[]>(size());
		
		// Carried values start at zero, so rows before a dataset's first record report 0 even when
		// useLastForMissing is set.
		int[] last = new int[getNumDatasets()];
		
		for (int r = 0; r<size(); r++) {
			SpeedRecord[] speedRecords = timeSorted.get(r);
			int[] speeds = new int[speedRecords.length];
			for (int dataset = 0; dataset<speedRecords.length; dataset++) {
				if (speedRecords[dataset] == null) {
					if (useLastForMissing)
						speeds[dataset] = last[dataset];
					else
						speeds[dataset] = 0;
				} else {
					if (speedData[dataset].hasDopplerSpeeds())
						speeds[dataset] = speedRecords[dataset].dopplerSpeed;
					else
						speeds[dataset] = (int) Math.round(speedRecords[dataset].posSpeed);
					last[dataset] = speeds[dataset];
				}
			}
			speedArray.add(speeds);
		}
		return speedArray;
	}

	public List<int[]> getSortedSpeeds() {
		ArrayList<int[]> sortedSets = new ArrayList<int[]>(numDatasets);
		for (int dataset = 0; dataset<numDatasets; dataset++) {
			int[] sp = new int[this.size()];
			// Each dataset's speeds are sorted on their own, so an index no longer means a time
			// row. Missing records stay -1 and sort to the front.
			Arrays.fill(sp, -1);
			sortedSets.add(sp);
			for (int r = 0; r<size(); r++) {
				SpeedRecord[] speedRecords = timeSorted.get(r);
				if (speedRecords[dataset] != null) {
					if (speedData[dataset].hasDopplerSpeeds())
						sp[r] = speedRecords[dataset].dopplerSpeed;
					else
						sp[r] = (int) Math.round(speedRecords[dataset].posSpeed);
				}
			}
			Arrays.sort(sp);
		}

		return sortedSets;
	}

	public Vector<int[]> getPositionalSpeeds() {
		Vector<int[]> speedArray = new Vector<int[]>(size());
		
		int[] last = new int[getNumDatasets()];
 		
		for (int r = 0; r<size(); r++) {
			SpeedRecord[] speedRecords = timeSorted.get(r);
			int[] speeds = new int[speedRecords.length];
			for (int dataset = 0; dataset<speedRecords.length; dataset++) {
				if (speedRecords[dataset] == null) {
					if (useLastForMissing)
						speeds[dataset] = last[dataset];
					else
						speeds[dataset] = 0;
				} else {
					speeds[dataset] = (int) Math.round(speedRecords[dataset].posSpeed);
					last[dataset] = speeds[dataset];
				}
			}
			speedArray.add(speeds);
		}
		return speedArray;
	}
	
	/**
	 * Vector with one array per point in time, holding the number of satellites of each dataset
	 * (0 for a missing record).
	 * 
	 * @return Vector of the satellite counts
	 */
	public Vector<int[]> getSats() {
		// Satellite counts are never carried forward; a missing record always gives 0.
		Vector<int[]> speedArray = new Vector<int[]>(size());
		for (int r = 0; r<size(); r++) {
			SpeedRecord[] speedRecords = timeSorted.get(r);
			int[] speeds = new int[speedRecords.length];
			for (int i = 0; i<speedRecords.length; i++) {
				if (speedRecords[i] == null) {
					speeds[i] = 0;
				} else {
					speeds[i] = speedRecords[i].numSats;
				}
			}
			speedArray.add(speeds);
		}
		return speedArray;
	}

	public Vector<int[]> getSDOPs() {
		Vector<int[]> sdopArray = new Vector<int[]>(size());
		int[] last = new int[getNumDatasets()];
		for (int r = 0; r<size(); r++) {
			SpeedRecord[] speedRecords = timeSorted.get(r);
			int[] speeds = new int[speedRecords.length];
			for (int dataset = 0; dataset<speedRecords.length; dataset++) {
				if (speedRecords[dataset] == null) {
					if (useLastForMissing && last != null)
						speeds[dataset] = last[dataset];
					else
						speeds[dataset] = 0;
				} else {
					speeds[dataset] = speedRecords[dataset].sdop;
					last[dataset] = speeds[dataset];
				}
			}
			sdopArray.add(speeds);
		}
		return sdopArray;
	}
	
	public Vector<Trackpoints> getTracks() {
		Vector<Trackpoints> tracksVector = new Vector<Trackpoints>(numDatasets);
		int numTimePoints = size();
	
		for (int ds=0; ds<numDatasets; ds++) {
			Trackpoints trackpoints = new Trackpoints(numTimePoints);
			tracksVector.add(trackpoints);
			
			for (int r = 0; r<numTimePoints; r++) {
				SpeedRecord speedRecord = timeSorted.get(r)[ds];
				// Missing or deleted points still add an entry, with speed Integer.MIN_VALUE, so
				// that track indices stay equal to row indices.
				if (speedRecord == null || speedRecord.isDeleted())
					trackpoints.add(0.0, 0.0, Integer.MIN_VALUE);
				else
					trackpoints.add(speedRecord.getX(), speedRecord.getY(), getSpeed(ds, r));
			}
		}
		return tracksVector;
	}
	
	private void print(SpeedRecord[] records) {
		DateTime time = null;
		for (int i=0; time == null && i<records.length; i++)
			if (records[i] != null)
				time = records[i].dateTime;
				
		StringBuilder sb = new StringBuilder();
		double lastSpeed = Double.MIN_VALUE;
		for (SpeedRecord record: records) {
			if (record == null) {
				sb.append("-,");
			} else {
				double speed = Util.speedInKnots(record.dopplerSpeed);
				sb.append(Util.speedAsString(record.dopplerSpeed)).append(",");
				if (lastSpeed != Double.MIN_VALUE) {
					double diff = lastSpeed - speed;
					sb.append(Util.format3(diff));
				}
				lastSpeed = speed;
			}
		}
		GPS_Speedreader.message(sb.toString());
		
	}
	/**
	 * Go through data, and return the earliest time of the records that follow the last ones used
	 * @param data
	 * @param idxs
	 * @return the next time, or null, if there are none left after
	 */
	private DateTime nextTime(SpeedData[] data, int[] idxs) {
		// Returns the earliest time of the next unconsumed record across all datasets, or null
		// when all cursors are past their ends.
		DateTime next = null;
		for (int f=0; f<data.length; f++) {
			if (data[f] != null) {
				List<SpeedRecord> speedRecords = data[f].getSpeedRecords();
				if (idxs[f] < speedRecords.size()) {
					DateTime thisTime = speedRecords.get(idxs[f]).dateTime;
					if (next == null || next.after(thisTime))
						next = thisTime;
				}
			}
		}
		return next;
	}

	/**
	 * Find the earliest Timestamp, typically in the first line. In case one dataset started late,
	 * go through all datasets. 
	 * @param data
	 * @return
	 */
	private static DateTime findEarliestStartTime(SpeedData[] data) {
		// Uses the first record of each dataset, so each list must be non-empty and sorted by
		// time. Only datasets after index 0 may be null.
		int earlierstToUse = 0;
		
		DateTime startTime = data[0].getSpeedRecords().get(earlierstToUse).dateTime;
		for (int i=1; i<data.length; i++) {
			if (data[i] != null)
				startTime = DateTime.min(startTime, data[i].getSpeedRecords().get(earlierstToUse).dateTime);
		}
		return startTime;
	}
	
	private static DateTime findLatestStartTime(SpeedData[] data) {
		int earliestToUse = 0;
		
		DateTime startTime = data[0].getSpeedRecords().get(earliestToUse).dateTime;
		for (int i=1; i<data.length; i++) {
			if (data[i] != null) {
				DateTime thisTime = data[i].getSpeedRecords().get(earliestToUse).dateTime;
				startTime = DateTime.max(startTime, thisTime);
			}
		}
		return startTime;
	}

	/**
	 * Match up speed records in the different sessions/files: for each session, take the record at
	 * the time 'now', if there is one. If the Hz rates are not the same, some sessions have no record
	 * in a row.
	 * @param now
	 * @param data
	 * @param idxs
	 * @param records
	 * @return the next time to look at, or null if there are no records left
	 */
	private DateTime recordsAtTime(DateTime now, SpeedData[] data, int[] idxs, SpeedRecord[] records) {
		int maxAllowedDiffMs = 1; // to make sure we don't miss close values

		int numRecords = 0;
		for (int f=0; f<data.length; f++) {
			SpeedRecord record = null;
			if (data[f] != null) {
				List<SpeedRecord> speedRecords = data[f].getSpeedRecords();
				// increase index until we have a record on or after 'now' start looking there.
				while (idxs[f] < speedRecords.size() && now.after(speedRecords.get(idxs[f]).dateTime))
					idxs[f]++;
				if (idxs[f] < speedRecords.size()) {
					DateTime thisRecordTime = speedRecords.get(idxs[f]).dateTime;
					// A record joins the row only if it is within 1 ms of 'now'. Sessions at lower
					// Hz rates get null in rows between their own samples.
					if (Math.abs(now.timeDifference(thisRecordTime)) <= maxAllowedDiffMs) {
						record = speedRecords.get(idxs[f]); 
						// The cursor moves past the matched record so that it is never matched
						// again.
						idxs[f]++;
						numRecords++;
						// The maximum uses the same speed kind that getDopplerSpeeds reports for
						// this dataset.
						if (data[f].hasDopplerSpeeds()) {
							if (record.dopplerSpeed > maxSpeed)
								maxSpeed = record.dopplerSpeed;
						} else
							maxSpeed = Math.max(maxSpeed, (int) Math.round(record.posSpeed));
						if (record.sdop > maxSDOP)
							maxSDOP = record.sdop;
					}
				}
			}
			records[f] = record;
		}
		return nextTime(data, idxs);
	}
	
	/**
	 * Find the earliest last ending, typically in the last line.
	 * @param data
	 * @return
	 */
	private static DateTime findEarliestEndTime(SpeedData[] data) {
		int omitAtEnd = 0;
		List<SpeedRecord> speedRecords = data[0].getSpeedRecords();
		DateTime endTime = speedRecords.get(speedRecords.size() - 1 - omitAtEnd).dateTime;
		for (int i=1; i<data.length; i++) {
			if (data[i] != null) {
				speedRecords = data[i].getSpeedRecords();
				endTime = DateTime.min(endTime, speedRecords.get(speedRecords.size() - 1 - omitAtEnd).dateTime);
			}
		}
		return endTime;
	}

	/**
	 * Find the latest end time over all datasets.
	 * @param data
	 * @return
	 */
	private DateTime findLatestEndTime(SpeedData[] data) {
		int omitAtEnd = 0;
		List<SpeedRecord> speedRecords = data[0].getSpeedRecords();
		DateTime endTime = speedRecords.get(speedRecords.size() - 1 - omitAtEnd).dateTime;
		for (int i=1; i<data.length; i++) {
			if (data[i] != null) {
				speedRecords = data[i].getSpeedRecords();
				endTime = DateTime.max(endTime, speedRecords.get(speedRecords.size() - 1 - omitAtEnd).dateTime);
			}
		}
		return endTime;
	}

	public int size() {
		return timeSorted.size();
	}

	public int getNumDatasets() {
		return numDatasets;
	}

	public String getDopplerSpeedString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.speedAsString(speedRecord.dopplerSpeed);
	}
	
	public String getDopplerHeadingString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.format(speedRecord.course/100.0, 0);
	}

	public String getAngleString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		
		int c = (int) Math.round(speedRecord.course/100.0);
		// The course is held in hundredths of a degree and is shown relative to the wind
		// direction.
		return "" + Util.headingIn180Degrees(PolarPlot.getWindDirection() - c);
	}

	public String getVelNSpeedString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.speedAsString(speedRecord.velN);
	}
	
	public String getVelESpeedString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.speedAsString(speedRecord.velE);
	}
	
	public String getVelDSpeedString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.speedAsString(speedRecord.velD);
	}
	
	/**
	 * -1 marks a missing record, distinct from a real speed of 0; getSDOP and getCourse follow the
	 * same rule.
	 */
	public int getDopplerSpeed(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return -1;
		return speedRecord.dopplerSpeed;
	}

	public int getSpeed(int dataSet, int row) {
		SpeedData sd = speedData[dataSet];
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		return sd.getSpeed(speedRecord);
	}
	
	public int getSDOP(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return -1;
		return speedRecord.sdop;
	}

	public String getAccelerationString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.accelerationInMS2String(speedRecord.acceleration);
	}

	public String getFilterString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		String filters = speedRecord.filterFlags;
		return filters == null ? "" : filters;
	}

	/**
	 * Returns null where the dataset has no record at this time; a row outside the table throws.
	 */
	public SpeedRecord getSpeedRecord(int dataSet, int row) {
		SpeedRecord[] speedRecords = timeSorted.get(row);
		return speedRecords[dataSet];
	}

	public String getErrorSpeedString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.speedAsString(speedRecord.sdop);
	}
	
	public String getLatitudeString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return speedRecord.latitudeString();
	}
	
	public String getLongitudeString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return speedRecord.longitudeString();
	}
	
	public double getAverageSpeed(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return 0.0;
		return speedRecord.getAverageSpeed();
	}
	
	public String getAverageSpeedString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.speedAsString(speedRecord.getAverageSpeed());
	}
	
	public String getAverageSigma(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.speedAsString(speedRecord.averageSigma);
	}
	
	public int getCourse(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return -1;
		return (int) Math.round(speedRecord.course/100.0);
	}
	
	public int getMaxSpeed() {
		return maxSpeed;
	}
	
	public int getMaxSDOP() {
		return maxSDOP;
	}
	
	public String getRun(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "0";
		return "" + speedRecord.runNr;
	}
	
	public long getTotalDistance(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return 0;
		return speedRecord.dopplerDistance;
	}

	public String getTotalDistanceString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		double distanceInMeters = Util.internalDistanceToMeters(speedRecord.dopplerDistance);
		return Util.format1(distanceInMeters);
	}
	 

	public String getXString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.format(speedRecord.getX(), 2);
	}

	public String getYString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.format(speedRecord.getY(), 2);
	}

	public String getHMSLString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.format(speedRecord.hMSL/1000.0, 2);
	}

	public String getPosSpeed(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.format(Util.speedInKnotsD(speedRecord.posSpeed), 2);
	}

	public String getDopplerPosSpeedDiff(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return Util.format(Util.speedInKnotsD(speedRecord.dopplerSpeed - speedRecord.posSpeed), 2);
	}

	public String getPointDistanceString(int dataSet, int row) {
		long previousDistance = 0;
		// A dataset that lacks the previous row, as at a lower Hz rate, may look back one row
		// further. If both rows are missing, 0.0 is returned.
		if (row > 0) {
			try {
				SpeedRecord previous = getSpeedRecord(dataSet, row-1);
				if (previous == null && row > 1)
					previous = getSpeedRecord(dataSet, row-2);
				if (previous == null)
					return "0.0";
				
				previousDistance = previous.dopplerDistance;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "0.0";
		
		// For row 0 the previous distance is 0, so the whole recorded distance is shown. The value
		// is in centimeters.
		double distanceInCentiMeters = 100*Util.internalDistanceToMeters(speedRecord.dopplerDistance-previousDistance);
		return Util.format1(distanceInCentiMeters);
	}

	public String getNumSats(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return "" + speedRecord.numSats;
	}

	public String getHDOPString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return "" + Util.format(speedRecord.hdop/100.0, 1);
	}

	public String getFixString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return "" + speedRecord.gnssFix;
	}

	public String getHAccString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return "" + Util.format(speedRecord.hAcc/1000.0, 2);
	}

	public String getCourseAccString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		return "" + Util.format(speedRecord.courseAcc/100.0, 2);
	}

	public String getSVIDString(int dataSet, int row) {
		SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
		if (speedRecord == null)
			return "";
		int svid = speedRecord.svidList;
		// Example: 11 gives "3 (11): 1011", that is, the number of set bits, the decimal value and
		// the binary form.
		return Integer.bitCount(svid) + " (" + svid + "): " + Integer.toBinaryString(svid);
	}

	public long getTimeMs(int row) {
		// The time comes from the first dataset that has a record in this row; with none, 0 is
		// returned.
		for (int i=0; i<numDatasets; i++) {
			SpeedRecord speedRecord = getSpeedRecord(i, row);
			if (speedRecord != null)
				return speedRecord.dateTime.msSince2000();
		}
		return 0;
	}

	public DateTime getDateTime(int row) {
		for (int i=0; i<numDatasets; i++) {
			SpeedRecord speedRecord = getSpeedRecord(i, row);
			if (speedRecord != null)
				return speedRecord.dateTime;
		}
		return null;
	}
	
	public int rowForTime(DateTime time) {
		if (time == null)
			return -1;
		
		int dataSet = 0; // better use the one with the smallest Hz rate!
		for (int row=0; row<size(); row++) {
			SpeedRecord speedRecord = getSpeedRecord(dataSet, row);
			// Returns the first row at or after the given time, or -1 if dataset 0 has no such
			// record.
			if (speedRecord != null) {
				if (speedRecord.dateTime.afterOrEqual(time))
					return row;
			}
		}
		return -1;
	}

	public String getTime(int row) {
		for (int i=0; i<numDatasets; i++) {
			SpeedRecord speedRecord = getSpeedRecord(i, row);
			if (speedRecord != null)
				return speedRecord.dateTime.timeString();
		}
		return "?";
	}

	public String getDate(int row) {
		for (int i=0; i<numDatasets; i++) {
			SpeedRecord speedRecord = getSpeedRecord(i, row);
			if (speedRecord != null)
				return speedRecord.dateTime.dateForGPSTC();
		}
		return "?";
	}

	public boolean[] getLowerHzRates() {
		return lowerHzRates;
	}

	public double getMaxExtendXY() {
		return maxExtendXY;
	}

	public void setTrimmed(boolean trimmed) {
		this.trimmed = trimmed;
	}

	public boolean isTrimmed() {
		return trimmed;
	}

	/**
	 * For GPSTC, all results in the screened table are based on the first file only.
	 * @return
	 */
	public SpeedResults speedResultsForGPSTC() {
		// When a combined dataset has been added, index 0 is that combined dataset.
		return speedData[0].speedResults;
	}
	
	/**
	 * Get a list of the speed results, one per data set loaded.
	 * @return
	 */
	public List<SpeedResults> getSpeedResultList() {
		int numSpeedResults = getNumDatasets();
		if (numSpeedResults > 1)
			numSpeedResults++;
		List<SpeedResults> speedResultsList = new Vector<SpeedResults>(numSpeedResults);
		// The list holds one entry per dataset, including any combined dataset.
		for (SpeedData sd: speedData)
			speedResultsList.add(sd.speedResults);
		return speedResultsList;
	}

	private SpeedResults resultAverages(List<SpeedResults> speedResultsList) {
		SpeedResults aveResults = new SpeedResults();
		
		SpeedResults first = speedResultsList.get(0);
		int cat = 0;
		for (OneCategoryResult categoryResult: first) {
			int numResults = categoryResult.numValidResults();
			AverageSpeed[] topSpeedAveArray = new AverageSpeed[numResults];
			for (int i=0; i<numResults; i++) {
				AverageSpeed ave = new AverageSpeed(categoryResult.topSpeeds[i]);
				int valids = 1;
				for (int ds=1; ds<speedResultsList.size(); ds++) {
					SpeedResults sr = speedResultsList.get(ds);
					AverageSpeed speed = sr.getCategoryResult(cat).topSpeed(i);
					if (speed != null && !speed.isEmpty()) {
						ave.add(speed);
						valids++;
					}
				}
				if (valids > 1)
					ave.divideBy(valids);
				topSpeedAveArray[i] = ave;
			}
			OneCategoryResult averageResult = new OneCategoryResult(topSpeedAveArray, categoryResult.getType(), categoryResult.getSecsOrDistance());
			aveResults.add(averageResult);
			cat++;
		}
		return aveResults;
	}

	public static boolean isCreateAverages() {
		return createAverages;
	}

	public static void setCreateAverages(boolean v) {
		createAverages = v;
	}
}
