/*
 * Holds the GPS track of one session as a list of SpeedRecord objects and turns it into speed
 * results. Records come in through the add methods, which also watch for clock rollbacks. After
 * loading, calcAllSpeeds (or calcCombinedSessionSpeeds for merged sessions) analyzes the time
 * steps, may keep just one session, fills in missing points and then calls recalcSpeeds.
 * recalcSpeeds gets positions, cumulative distances and accelerations from calcDistances, applies
 * SpeedFilters, and computes timed, distance and alpha averages for each record index, keeping up
 * to numTopSpeeds separated best results per category in speedResults. The steps share the record
 * list, typicalDt and largeTimeGaps, so analyzeTimeDifferences must run before anything that reads
 * typicalDt, and calcDistances before anything that reads dopplerDistance or x/y.
 */
package org.quatabex.data;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.quatabex.GPS_Speedreader;
import org.quatabex.io.GPSFileHeader;

/**
 * Internal speeds are in micrometres per millisecond (mm/s), because posSpeed is 1e6 times metres
 * over milliseconds; cumulative distances are in micrometres, because each step adds milliseconds
 * times internal speed.
 */
public class SpeedData {

	public static final double LAT_LONG_SCALE_FACTOR = 1e-7; // convert to decimal degrees
	/**
	 * Equals 10,000,000, the factor from decimal degrees back to the stored integer latitude and
	 * longitude.
	 */
	public static final int LAT_LONG_DOUBLE_TO_INT = (int) (1 / LAT_LONG_SCALE_FACTOR);
	
	/**
	 * When false, selectSessionToUse skips the dialog and analyzes the last session.
	 */
	public static boolean showSelectSessionsDialog = true;
	
	/**
	 * Static, so it applies to every SpeedData filled through add(): with downSampleFreq 1 only
	 * records in tenth-of-a-second slot 0 are kept, and any other value keeps the even tenths.
	 */
	public static boolean downSample = false;
	public static int downSampleFreq = 5;
	
	private int smoothFactor = 2;
	/**
	 * Half-width last passed to smooth(); 0 until smooth runs.
	 */
	private int smoothed = 0;
	/**
	 * False places records by UTM conversion of latitude and longitude; true dead-reckons each
	 * position from speed, course and dt in calcDistances.
	 */
	private boolean useDopplerPositions = false;
	
	// accept a shorter last hour if the session is less than an hour long
	private static boolean allowHourToBeShort = true; 

	// Maximum number of points to fill in
	private static final int MAX_POINTS_TO_FILL_IN = 60*60*10; // 10 points per sec for an hour
	
	private SpeedFilters speedFilters;
	
	/**
	 * When true, categories below 3600 (seconds or metres) keep only one top result per run; see
	 * removeSecondaryMaxima.
	 */
	private static boolean onePerRun = true;
	
	/**
	 * A record slower than this that follows a faster one can start a new run in defineRuns.
	 */
	private static int lowSpeedForRuns = 4155; // internal speed units

	private static int minAlphaSpeed = 2572; // lowest speed assumed when bounding the duration of an alpha

	/**
	 * A run must last longer than this many milliseconds before defineRuns can start another.
	 */
	private static int minMsBetweenRuns = 1000;  // used for defining fixed runs	

	protected static int minDirectionChange = 9000; // used for defining fixed runs: 90 degrees (in 1/100 of a degree)
	
	/**
	 * Util.STD_TO_KNOTS (0.00194384449) converts internal speed to knots, so this is
	 * 4/0.00194384449 = 2057.
	 */
	private static final int defaultSdopForMissingPoints = (int) (Math.round(4.0) / Util.STD_TO_KNOTS); // 4 knots

	/**
	 * Set to 0 by analyzeTimeDifferences when the track has no usable sdop values; used as sdop
	 * for filler points.
	 */
	private int sDopForMissingPoints = defaultSdopForMissingPoints;

	/**
	 * Can hold null entries, which most loops skip. Trimming, filling and downsampling replace the
	 * list object, so a reference taken earlier from getSpeedRecords can stop reflecting later
	 * changes.
	 */
	List <SpeedRecord> speedRecords = new ArrayList<SpeedRecord>(5000);

	private Filtercounts filtercounts;
	/**
	 * Both maxima are rebuilt by the second pass of calcDistances, from the records that are used
	 * for distance.
	 */
	private int maxSpeed = 0;  // internal format
	private double maxPosSpeed = 0.0; // internal format
	/**
	 * Larger side of the x/y bounding box, in the same metres as the UTM offsets.
	 */
	private double maxExtendXY;

	private boolean hasSats = false;
	private boolean hasSdop = false;
	private boolean hasDopplerSpeeds = false;
	private boolean hasCourse = false;	
	/**
	 * UTM easting and northing of the first record; every x/y is stored relative to this origin.
	 */
	private double x0;
	private double y0;

	/**
	 * Replaced by calcAllSpeeds and calcCombinedSessionSpeeds, and cleared by recalcSpeeds.
	 */
	public SpeedResults speedResults = new SpeedResults();

	int numTopSpeeds = 20;  // results for the 20 fastest runs
	public final int maxMsecsGap = 60 * 60 * 8 * 1000; // msecs in 8 hours: large time change is probably bogus
	/**
	 * Index of the first record after a gap longer than maxMsecsGap, mapped to that gap's dt.
	 * Rebuilt by each analyzeTimeDifferences and used to split the track into sessions.
	 */
	private HashMap<Integer,Integer> largeTimeGaps = new LinkedHashMap<Integer,Integer>();
	/**
	 * -1 until analyzeTimeDifferences has run; getTypicalDt computes it on demand.
	 */
	private int typicalDt = -1;

	private File file; // source file
	private String combinedFileName;
	/**
	 * Counts records that addSbpRecord dropped for lying at 0,0; reported in
	 * correctTimesForRollbacks.
	 */
	private int zeroLatLongRecords = 	0;

	private GPSFileHeader fileHeader;

	private boolean isUblox = false;
	private boolean isGpx = false; // true => isGPX
	
	
	public SpeedData(){
		speedFilters = new SpeedFilters();
	}

	/**
	 * Starts at Long.MIN_VALUE, so the first checkForTimeRollback call can never report a
	 * rollback, and lastDt is set before it is ever read.
	 */
	private long lastTime = Long.MIN_VALUE;
	
	/**
	 * Index of each record that jumped back in time, mapped to the negative jump in ms, in the
	 * order found.
	 */
	private Map <Integer,Long>timeRollbackMsMap = new LinkedHashMap<Integer,Long>();
	private int negativeDtIndex =0;
	private static Logger logger = Logging.getDefaultLogger();


	/**
	 * Records at exactly 0,0 are counted and dropped. Others are stored with a 3D fix.
	 */
	public boolean addSbpRecord(DateTime dateTime, int groundSpeed, int course, int sdop,
			int hdop, int numSats, int latitude, int longitude,
			int svidList, int altitude, int climbRate, int reserved) {
		if(latitude == 0 && longitude == 0){
			zeroLatLongRecords++;
			return false;
		}
		SpeedRecord speedRecord = new SpeedRecord(dateTime, groundSpeed, course, sdop,
				hdop, numSats, latitude, longitude,
				SpeedRecord.FIX_3D,
				svidList, altitude, climbRate, reserved);
		// The rollback check runs only for stored records, so the index it saves matches a
		// position in the list.
		boolean added = add(speedRecord);
		if(added)
			checkForTimeRollback(dateTime);
		return added;
	}

	/**
	 * The unix time in ms becomes the record time; combineFitRecord also falls back to this
	 * method.
	 */
	public boolean addMotionRecord(long unixTime, int speed, int course, 
			int sAcc, int hAcc, int pAcc, int numSats, int latitude, int longitude,
			byte fix) {
		DateTime dateTime = new DateTime(unixTime); // interval in ms since 1970-01-01 
		SpeedRecord speedRecord = new SpeedRecord(dateTime, speed, course, sAcc,
				hAcc, pAcc, numSats, latitude, longitude, fix);
		boolean added = add(speedRecord);
		if(added)
			checkForTimeRollback(dateTime);
		return added;
	}

	/**
	 * Same as addMotionRecord, except that 0 and hdop go where addMotionRecord passes hAcc and
	 * pAcc.
	 */
	public boolean addCompactRecord(int hdop, long unixTime, int speed, int sAcc, 
			int latitude, int longitude, int course, int numSats, byte fix) {
		DateTime dateTime = new DateTime(unixTime); // interval in ms since 1970-01-01 
		SpeedRecord speedRecord = new SpeedRecord(dateTime, speed, course, sAcc,
				0, hdop, numSats, latitude, longitude, fix);
		boolean added = add(speedRecord);
		if(added)
			checkForTimeRollback(dateTime);
		return added;
	}

	// Merges a record with the same timestamp as the last record into that record.
	// This method returns true if a record was actually added
	public boolean combineFitRecord(long unixTime, int speed, int course, 
			int sAcc, int hAcc, int pAcc, int numSats,
			int latitude, int longitude,
			byte fix) {
		// An empty list has nothing to merge into, so the record is added normally.
		if(size() == 0)
			return addMotionRecord(unixTime, speed, course, 
					sAcc, hAcc, pAcc, numSats, latitude, longitude, fix);
		SpeedRecord rec = speedRecords.get(speedRecords.size()-1);
		DateTime dateTime = new DateTime(unixTime); // interval in ms since 1970-01-01 
		// On a matching timestamp the values merge into the last record, where the larger speed,
		// satellite count and sdop are kept.
		if(!rec.dateTime.equals(dateTime))
			return addMotionRecord(unixTime, speed, course, 
					sAcc, hAcc, pAcc, numSats, latitude, longitude, fix);
		else{
			// combine entries
			rec.dopplerSpeed = Math.max(speed, rec.dopplerSpeed);
			rec.numSats = Math.max(numSats, rec.numSats);
			rec.sdop = Math.max(sAcc, rec.sdop);
			// Only non-zero coordinates replace the stored ones. Zero values keep the earlier
			// record's position.
			rec.latitude = latitude != 0 ? latitude : rec.latitude;
			rec.longitude = longitude != 0 ? longitude : rec.longitude;
		}
		return false; // nothing was actually added
	}
	
	// Returns true if record should be added, otherwise false.

	public boolean add(SpeedRecord speedRecord){
		boolean useRecord;
		if(downSample){
			int ms = speedRecord.dateTime.getMs();
			// Only the millisecond part decides: (ms + 40) / 100 rounds to the nearest tenth of a
			// second. At divisor 10, ms 960 gives 10 and is kept. At divisor 2, ms 200 gives 2 and
			// is kept, while ms 100 gives 1 and is dropped.
			int firstDigit = (ms + 40) / 100; 
			int divisor = (downSampleFreq == 1) ? 10 : 2;
			useRecord =  ( (firstDigit % divisor) == 0);
		}
		else{
			useRecord = true;
		}
		if(useRecord){
			speedRecords.add(speedRecord);
			// These flags are set to true here and in analyzeTimeDifferences and are never reset
			// to false.
			if(speedRecord.dopplerSpeed != 0)
				hasDopplerSpeeds = true;
			if (speedRecord.course!=0)
				hasCourse = true;

		}
		return useRecord;
	}
	private int highSdops = 0;
	DateTime lastDt;
	static double highestAcc = 0.0;
	/**
	 * Returns the stored record, or null when add() dropped it during downsampling, so callers can
	 * tell whether it was kept.
	 */
	public SpeedRecord addUbxRecord(DateTime dateTime, int groundSpeed, int course, int sdop,
			int hAcc, int hdop, int numSats, int latitude, int longitude,
			int velN, int velE, int velD, 
			byte gnssFix) {
		SpeedRecord speedRecord = new SpeedRecord(dateTime, groundSpeed, course, sdop,
				hAcc, hdop, numSats, latitude, longitude,
				velN, velE, velD,
				gnssFix);
		boolean added = add(speedRecord);
		if(added)
			checkForTimeRollback(dateTime);
		return (added) ? speedRecord : null;
	}

	// Used if combining multiple files/sessions to trim left and right
	public void addSpeedData(SpeedData speedData) {
		// Appends the other session's record objects themselves. No rollback check is made and no
		// flag or derived value is updated here.
		for(int i = 0; i < speedData.size(); i++)
			this.speedRecords.add(speedData.speedRecords.get(i));		
	}

	/**
	 * Writes runNr into every non-null record, starting at run 0, and returns the last run number.
	 * Without Doppler course, calcDistances first derives course from positions. A new run starts
	 * at a record more than minMsBetweenRuns after the current run's first record when its course
	 * differs from the run's initial course by more than minDirectionChange, or when its speed has
	 * just dropped below lowSpeedForRuns. The list must not be empty.
	 */
	public int defineRuns(){
		if(!hasCourse){ // e.g. FIT file
			calcDistances(); // will set course
		}
		short currentRun = 0;
		int lastRunStart = 0;
		SpeedRecord previousRunStartRecord = speedRecords.get(0);
		previousRunStartRecord.runNr = currentRun;
		boolean lastSpeedLow = getSpeed(previousRunStartRecord) < lowSpeedForRuns;
		
		CourseForRun courseForRun = new CourseForRun(this, previousRunStartRecord);

		for(int i = 1; i < speedRecords.size(); i++){ // startIdx new run will never be record 0
			SpeedRecord thisRecord = speedRecords.get(i);
			if(thisRecord != null){
				boolean lowSpeed = getSpeed(thisRecord) < lowSpeedForRuns;
				long runLengthMs = thisRecord.dateTime.timeDifference(previousRunStartRecord.dateTime);
				int courseAtRunStart = courseForRun.getInitialCourse();
				int directionChange = calcDirectionChange(courseAtRunStart, thisRecord.course);
				if( (runLengthMs > minMsBetweenRuns) &&
						(directionChange > minDirectionChange || (lowSpeed && !lastSpeedLow)) ){
					currentRun++;
					logger.log(Level.FINE,i + " => run " + currentRun + " start  lowSpeed " + lowSpeed );
					previousRunStartRecord = thisRecord;
					// The new run gets a fresh CourseForRun seeded with its first record, so later
					// direction changes are measured against this run.
					courseForRun = new CourseForRun(this, thisRecord);
				}
				else{
					courseForRun.addPoint(thisRecord);
				}
				thisRecord.runNr = currentRun;
				lastSpeedLow = lowSpeed;
			}
		}
		return currentRun;
	}

	public String getSessionDateString() {
		String dateTime = speedRecords.get(0).dateTime.shortDateTimeString();
		dateTime += " - " + speedRecords.get(speedRecords.size()-1).dateTime.shortTimeString();
		// The warning is added when no UTC offset is set while the default offset is more than an
		// hour either way.
		if( (Util.getUTCOffset() == 0) &&
				(Math.abs(Util.getDefaultUTCOffsetInMin()) > 60) ){
			dateTime += " (WARNING: You may need to adjust the time offset in the preferences!)";
		} 
		return dateTime;
	}
	
	public String startDateStringForGPSTC() {
		return speedRecords.get(0).dateTime.dateForGPSTC();
	}

	public SpeedFilters getSpeedFilters() {
		return speedFilters;
	}

	public List<SpeedRecord> getSpeedRecords(){
		return speedRecords;
	}

	// Returns maximum speed in internal format
	public int getMaxSpeed() {
		if(hasDopplerSpeeds)
			return maxSpeed;
		else{
			// Without Doppler speeds, the highest position-derived speed is used, rounded to
			// internal units.
			return (int) Math.round(maxPosSpeed);
		}
	}

	public boolean hasSats() {
		return hasSats;
	}

	public boolean hasSdop() {
		return hasSdop;
	}

	public boolean hasDopplerSpeeds() {
		return hasDopplerSpeeds;
	}


	public double getMaxExtendXY() {
		return maxExtendXY;
	}

	/**
	 * Called with the time of each record that was just stored. A backwards step shorter than
	 * maxMsecsGap counts as a clock rollback and is saved against the index of that record (size -
	 * 1), for correctTimesForRollbacks to repair. A longer backwards step is only reported.
	 * lastTime and lastDt are updated in every case.
	 */
	public void checkForTimeRollback(DateTime dateTime) {
		long thisTime = dateTime.msSince2000();
		if(thisTime < lastTime){
			long rollBack = thisTime - lastTime;
			if(Math.abs(rollBack) < maxMsecsGap){
				String msg = "Clock rollback by " + rollBack +
						" ms from " +  lastDt.dateTimeString() + 
						" -> " + dateTime.dateTimeString() + " at record # " + speedRecords.size();
				GPS_Speedreader.message(msg);					
				negativeDtIndex = speedRecords.size()-1;
				timeRollbackMsMap.put(negativeDtIndex,rollBack);
			}
			else{
				String msg = "Large negative time change (" + 
							rollBack/1000 + " s - sessions out of order?) from " +  lastDt.dateTimeString() + 
							" -> " + dateTime.dateTimeString() + " at record # " + speedRecords.size();
				GPS_Speedreader.message(msg);
			}
		}
		lastTime = thisTime;
		lastDt = dateTime;
	}

	/**
	 * Shifts the records before each rollback so they end one typical step before the record that
	 * jumped back. Example: previous record at T, rollback record at T - 1000, typical dt 200
	 * gives adjustment -1000 - 200 = -1200, so the previous record moves to T - 1200. The shift
	 * covers records from the latest large gap before the rollback (or from record 0) up to the
	 * record before it. Reading typicalDt runs analyzeTimeDifferences if it has not run yet.
	 */
	public void correctTimesForRollbacks() {
		if(zeroLatLongRecords > 0){
			GPS_Speedreader.message("Ignored " + zeroLatLongRecords + " invalid record" + 
					((zeroLatLongRecords==1) ? "" : "s")  + " with latitude & longitude 0.0000");				
		}
		if(timeRollbackMsMap.size() == 0)
			return;
		Set<Integer> rollBackIndices = timeRollbackMsMap.keySet();
		int tdt = getTypicalDt();
		for(Integer rbi : rollBackIndices){
			int adjustment = (int) (timeRollbackMsMap.get(rbi) - tdt);
			int startAdjustIdx = sessionStartIndexBefore(rbi);
			GPS_Speedreader.message("Adjusting time for records " + (startAdjustIdx+1) + 
					"-" + rbi + " by " + adjustment + " ms.");
			for(int i = startAdjustIdx; i < rbi; i++) {
				SpeedRecord sr = speedRecords.get(i);
				if (sr == null)
					System.out.println("000 null record at " + i);
				else
					sr.dateTime.adjustByMs(adjustment);
			}
		}
	}

	/**
	 * Returns the largest large-gap index below rollbackIdx, which is the start of the session
	 * holding the rollback, or 0 when there is no such gap.
	 */
	private int sessionStartIndexBefore(int rollbackIdx) {
		if(largeTimeGaps == null || largeTimeGaps.size() == 0)
			return 0;
		int startIdx = 0;
		Set<Integer> largeGapIndices = largeTimeGaps.keySet();
		for(Integer thisSessionStart : largeGapIndices){
			if(thisSessionStart < rollbackIdx){
				startIdx = Math.max(startIdx, thisSessionStart);
			}
		}
		return startIdx;
	}

	/**
	 * True unless one track ends before the other starts; both tracks need at least one record.
	 */
	public boolean overlaps(SpeedData otherSession) {
		SpeedRecord firstRecord = speedRecords.get(0);
		SpeedRecord firstOther = otherSession.speedRecords.get(0);
		SpeedRecord lastRecord = speedRecords.get(speedRecords.size()-1);
		SpeedRecord lastOther = otherSession.speedRecords.get(otherSession.speedRecords.size()-1);
		return !(lastRecord.dateTime.before(firstOther.dateTime) |
				firstRecord.dateTime.after(lastOther.dateTime));
	}

	public void setFileHeader(GPSFileHeader fileHeader) {
		this.fileHeader = fileHeader;		
	}

	public GPSFileHeader getFileHeader() {
		return fileHeader;
	}
	
	public double getX0() {
		return x0;
	}

	public double getY0() {
		return y0;
	}
	
	/**
	 * Moves all x/y from this session's origin (x0, y0) onto the given origin, so tracks from
	 * different sessions share one frame; x0 and y0 themselves keep their values.
	 */
	public void adjustOffset(double xOrig, double yOrig) {
		double dx = xOrig - x0;
		double dy = yOrig - y0;
		for(SpeedRecord speedRecord:speedRecords){
			if(speedRecord != null){
				speedRecord.setX(speedRecord.getX()-dx);;
				speedRecord.setY(speedRecord.getY()-dy);;				
			}
		}		
	}

	/**
	 * Replaces speeds with a centred moving average over 2*dx+1 records, leaving null records out
	 * of the average. The averages go into a separate array first, so each window sees unsmoothed
	 * values. The first and last dx records keep their speeds. The result is written to
	 * dopplerSpeed even when getSpeed reads posSpeed.
	 */
	public void smooth(int dx){
		int[] speedSmoothed = new int[speedRecords.size()];;
		for(int i = dx; i < speedRecords.size()-dx; i++){
			speedSmoothed[i] = averageDopplerSpeed(i-dx,i+dx);
		}		
		for(int i = dx; i < speedRecords.size()-dx; i++){
			SpeedRecord sr = speedRecords.get(i);
			if(sr != null)
				sr.dopplerSpeed = speedSmoothed[i];
		}
		smoothed = dx;
	}

	/**
	 * Keeps every factor-th record. Missing points are filled first so that stepping by index also
	 * steps evenly in time. Sampling starts at the first of the first factor records lying within
	 * 20 ms after a full second, or at index factor if none does. Time steps are re-analyzed
	 * afterwards because typicalDt changes.
	 */
	public void downSample(int factor) {
		List<SpeedRecord> sampled = new ArrayList<SpeedRecord>(speedRecords.size()/factor + 1);
		// Makes sure typicalDt is set before the gaps are counted.
		this.getTypicalDt();
		int numPointsMissing = lookForMissingPoints(this.typicalDt);
		if(numPointsMissing > 0)
			fillInTimeErrors( numPointsMissing);
		// find the first point close to a full second boundary
		int first;
		for(first = 0; first < factor; first++){
			SpeedRecord sr = speedRecords.get(first);
			if(sr != null && sr.dateTime.getMs() < 20){
				break;
			}
		}
		for(int i = first; i < speedRecords.size(); i+= factor){
			sampled.add(speedRecords.get(i));
		}
		speedRecords = sampled;
		analyzeTimeDifferences();
	}

	/**
	 * Mean of getSpeed over from..last inclusive, skipping nulls; 0 if every record in the range
	 * is null.
	 */
	private int averageDopplerSpeed(int from, int last) {
		double sum = 0;
		int np = 0;
		for(int i = from; i <= last; i++){
			SpeedRecord sr = speedRecords.get(i);
			if(sr != null){
				sum += getSpeed(sr);
				np++;
			}
		}
		if(np == 0)
			return 0;
		return (int) Math.round(sum/np);
	}

	/**
	 * Doppler speed when the track has any, otherwise the position-derived speed rounded; a null
	 * record counts as 0.
	 */
	int getSpeed(SpeedRecord sr) { 
		if(sr == null)
			return 0;
		return (hasDopplerSpeeds) ? sr.dopplerSpeed : (int) Math.round(sr.posSpeed); 
	}

	public boolean hasCourse() {
		return hasCourse;
	}

	// returns true if some problem
	public boolean calcAllSpeeds()  {	
		// The first analysis finds typicalDt and large gaps. With gaps, only one session is kept
		// and the analysis is repeated, because indices, gaps and typicalDt can all change.
		TimeDiffs timeDiffTable = analyzeTimeDifferences();	
		if(largeTimeGaps.size() > 0){
			trimToOneSession();	
			timeDiffTable = analyzeTimeDifferences();		
		}

		// Print a table info about the time errors
		timeDiffTable.showDtDistribution();

		// Filling uses the typicalDt of the kept session.
		int numPointsMissing = lookForMissingPoints(typicalDt);
		if(numPointsMissing > 0)
			fillInTimeErrors( numPointsMissing);
		speedResults = new SpeedResults();
		recalcSpeeds();
		boolean problem = false;
		return problem;
	}

	/**
	 * For merged sessions. Unlike calcAllSpeeds, it keeps every session and defines runs before
	 * computing speeds.
	 */
	public void calcCombinedSessionSpeeds() {
		analyzeTimeDifferences();		
		int numPointsMissing = lookForMissingPoints(typicalDt);
		if(numPointsMissing > 0)
			fillInTimeErrors( numPointsMissing);
		speedResults = new SpeedResults();
		defineRuns();
		recalcSpeeds();		
	}


	public void recalcSpeeds() {
		clearFilterFlags();
		// Must come first: every category reads the dopplerDistance, x/y and filter flags it sets.
		AverageSpeed totalDistanceAveSpeed = calcDistances(); //  & checks & marks filtered data according to allFilters
		speedResults.clear();
		boolean justOne = false; // use this for quickly testing w/o running all categories
		if(justOne){
			calcSpeeds(1852, SpeedResults.DISTANCE_SPEED,false);
			addTotalDistance(totalDistanceAveSpeed);
		}
		else{
			AverageSpeed[]tenSecSpeeds = calcSpeeds(10, SpeedResults.TIMED_SPEED, false);
			// The ten-second averages are also handed to speedResults as the per-point averages.
			speedResults.addAverageSpeeds(tenSecSpeeds, 10);
			calcSpeeds(3600, SpeedResults.TIMED_SPEED, false); 
			calcSpeeds(1852, SpeedResults.DISTANCE_SPEED, false);
			addTotalDistance(totalDistanceAveSpeed);
			calcSpeeds(500, SpeedResults.ALPHA, false);
			calcSpeeds(500, SpeedResults.ALPHA60, false);
			calcSpeeds(500, SpeedResults.ALPHA70, false);
			calcSpeeds(500, SpeedResults.DISTANCE_SPEED, false);

			calcSpeeds(2, SpeedResults.TIMED_SPEED, true); // insert at beginning of list
		}
	}
	
	public AverageSpeed[] analyzeTurns() {
		return new TurnAnalyzer(this).analyzeTurns();
	}	

	/**
	 * Stores the session distance as the only filled entry of a numTopSpeeds-long array, in
	 * category DISTANCE.
	 */
	private void addTotalDistance(AverageSpeed totalDistanceAveSpeed) {
		AverageSpeed[] distances = emptyAverageSpeeds(numTopSpeeds);
		distances[0] = totalDistanceAveSpeed;
		speedResults.add(distances, SpeedResults.DISTANCE, 0, false);
	}

	/**
	 * Splits the track at each large-gap index, where the record after the gap starts a new
	 * session, and keeps only the chosen one. Example: 400 records with gaps at 100 and 250 give
	 * sessions 0-99, 100-249 and 250-399.
	 */
	private void trimToOneSession() {
		Set<Integer> largeGapIndices = largeTimeGaps.keySet();
		List<Session> sessions = new ArrayList<Session>(largeGapIndices.size()+1);
		int lastGap = 0;
		for(Integer gapIdx : largeGapIndices){
			sessions.add(new Session(lastGap, gapIdx-1));
			lastGap = gapIdx;
		}
		sessions.add(new Session(lastGap, speedRecords.size()-1));
		Session toKeep = selectSessionToUse(sessions);
		int remaining = (toKeep.endIdx - toKeep.startIdx) + 1;
		List<SpeedRecord> lastSessionRecords = new ArrayList<SpeedRecord>(remaining);
		for(int i = toKeep.startIdx; i <= toKeep.endIdx; i++)
			lastSessionRecords.add(speedRecords.get(i));
		speedRecords = lastSessionRecords;
	}

	/**
	 * Offers the sessions in a dialog with the last one preselected. A cancelled or closed dialog
	 * returns null, and that case, like a disabled dialog, falls back to the last session.
	 */
	private Session selectSessionToUse(List<Session> sessions) {
		Object[] possibilities = sessions.toArray();
		Object initialValue = possibilities[possibilities.length-1];
		Object selected = null;
		if(showSelectSessionsDialog)
			selected = JOptionPane.showInputDialog(null, 
					"The file contains multiple sesssions.\nPlease select a session to analyze:",
					"Select Session", 
					JOptionPane.QUESTION_MESSAGE, 
					null, 
					possibilities, 
					initialValue);
		if(selected == null)
			selected = initialValue;
		GPS_Speedreader.message("File contains " + sessions.size() + " sessions; analyzing session from " +
					selected);
		return (Session) selected;
	}

	// from one pause to the next
	private class Session {
		/**
		 * Inclusive index range into speedRecords; toString gives the start date that the
		 * selection dialog shows.
		 */
		int startIdx;
		int endIdx;
		String dateString;

		private Session(int startIdx, int endIdx) {
			this.startIdx = startIdx;
			this.endIdx = endIdx;
			dateString = speedRecords.get(startIdx).dateTime.shortDateTimeString();
		}		

		public String toString(){
			return dateString;
		}
	}	




	/**
	 * Rebuilds the list with filler records for gaps, unless the settings allow time errors. A
	 * step counts as a gap when it exceeds typicalDt by more than a tenth of typicalDt, and the
	 * record after it is flagged as a time error. Example with typicalDt 200: dt 220 passes; dt
	 * 300 is flagged but adds nothing; dt 400 adds one point, interpolated if typicalDt is within
	 * the interpolation limit; dt 1000 adds four zero-speed points. Gaps needing more than
	 * MAX_POINTS_TO_FILL_IN points are flagged but not filled. Null records are not copied.
	 */
	private void fillInTimeErrors(int totalMissingPoints) {
		if(Settings.allowTimeErrors())
			return;
		List<SpeedRecord> newSpeedRecords = new ArrayList<SpeedRecord>(speedRecords.size()+totalMissingPoints);
		SpeedRecord lastSpeedRecord = speedRecords.get(0);
		newSpeedRecords.add(lastSpeedRecord);
		long lastMs = lastSpeedRecord.dateTime.msSince2000();
		int added = 0;
		int allowedDtDifference = typicalDt/10;
		for(int srIdx = 1; srIdx < speedRecords.size(); srIdx++){
			SpeedRecord speedRecord = speedRecords.get(srIdx);
			if(speedRecord != null){
				long now = speedRecord.dateTime.msSince2000();
				int dt = (int) (now - lastMs);
				if( (dt - typicalDt) > allowedDtDifference){
					int missingPoints = missingPoints(dt, typicalDt);
					if(missingPoints <= MAX_POINTS_TO_FILL_IN){
						if(missingPoints == 1 && typicalDt <= Settings.maxTypicalDtToAllowInterpolation) {
							// a single missing point at 500 ms or faster: interpolate
							newSpeedRecords.add(makeInterpolatedPoint(lastSpeedRecord, speedRecord));
							added++;
						}
						else{
							// Zero-speed fillers take the run number of the record before the gap
							// in the old list.
							addZeroSpeedMissingPoints(speedRecords.get(srIdx-1).runNr,
									lastSpeedRecord, missingPoints, newSpeedRecords);
							added += missingPoints;
						}
					}
					speedRecord.setTimeErrorFlag();
				}
				newSpeedRecords.add(speedRecord);
				// lastMs moves only with real records, so each gap is measured from the last real
				// point.
				lastMs = now;
				lastSpeedRecord = speedRecord;
			}
		}
		GPS_Speedreader.message("Added " + added + " missing points");
		speedRecords = newSpeedRecords;
	}

	/**
	 * Builds one record one typical step after the previous one. Speed, velocities, hAcc and, if
	 * the settings say so, sdop are averaged from both neighbours. Course, hdop, satellites,
	 * position and fix come from the previous record, and sdop is otherwise sDopForMissingPoints.
	 * The record is flagged interpolated and stays in the previous record's run.
	 */
	private SpeedRecord makeInterpolatedPoint(SpeedRecord lastSpeedRecord, SpeedRecord speedRecord) {
		DateTime lastTime = lastSpeedRecord.dateTime;
		DateTime missingTime = lastTime.similarDate(lastTime, typicalDt);
		int groundSpeed = Math.round( (getSpeed(lastSpeedRecord) + (getSpeed(speedRecord)))/2);
		int course = lastSpeedRecord.course;
		int hdop = lastSpeedRecord.hdop;
		int numSats = lastSpeedRecord.numSats;
		long latitude = lastSpeedRecord.latitude;
		long longitude = lastSpeedRecord.longitude;
		int velN = Math.round( (lastSpeedRecord.velN + speedRecord.velN)/2);
		int velE = Math.round( (lastSpeedRecord.velE + speedRecord.velE)/2);
		int velD = Math.round( (lastSpeedRecord.velD + speedRecord.velD)/2);
		byte gnssFix =  lastSpeedRecord.gnssFix ;
		int sdop;
		if(Settings.interpolateSdopForMissingPoints()){
			sdop = Math.round( (lastSpeedRecord.sdop + speedRecord.sdop)/2);
		}
		else{
			sdop =  sDopForMissingPoints;
		}
		int hAcc = Math.round( (lastSpeedRecord.hAcc + speedRecord.hAcc)/2);
		SpeedRecord missingRecord = new SpeedRecord(missingTime, groundSpeed, course, sdop, hAcc, hdop, numSats, 
				(int) latitude, (int) longitude,
				velN, velE, velD,				  
				gnssFix);
		missingRecord.setInterpolatedFlag();
		missingRecord.runNr = lastSpeedRecord.runNr;
		return missingRecord;
	}

	/**
	 * Adds numMissing records at +1, +2, ... typical steps after lastSpeedRecord. Each has zero
	 * speed, course, velocities and accuracy values, the last known position, sDopForMissingPoints
	 * as sdop and the MISSING_RECORD fix. Each is flagged interpolated and assigned to runNr.
	 */
	private void addZeroSpeedMissingPoints(short runNr, SpeedRecord lastSpeedRecord, int numMissing, List<SpeedRecord> newSpeedRecords) {
		for(int mp = 0; mp < numMissing; mp++){
			DateTime lastTime = lastSpeedRecord.dateTime;
			int offsetMs = (mp+1)*typicalDt;
			DateTime missingTime = lastTime.similarDate(lastTime, offsetMs);
			int groundSpeed = 0;
			int course = 0;
			int hdop = 0;
			int numSats = 0;
			long latitude = lastSpeedRecord.latitude;
			long longitude = lastSpeedRecord.longitude;
			int velN = 0;
			int velE = 0;
			int velD = 0;
			int hAcc = 0;
			SpeedRecord missingRecord = new SpeedRecord(missingTime, groundSpeed, course, sDopForMissingPoints, hAcc, hdop, numSats, 
					(int) latitude, (int) longitude,
					velN, velE, velD,				  
					SpeedRecord.MISSING_RECORD);
			newSpeedRecords.add(missingRecord);
			missingRecord.setInterpolatedFlag();
			missingRecord.runNr = runNr;
		}
	}

	/**
	 * Keeps the records between startTime and endTime; earlier and later ones are counted and
	 * dropped. calcAllSpeeds is rerun only if something was dropped, and it again offers a session
	 * choice if large gaps remain.
	 */
	public void trimTo(DateTime startTime, DateTime endTime) {
		List <SpeedRecord> trimmed = new ArrayList<SpeedRecord>(5000);
		int startTrimmed = 0;
		int endTrimmed = 0;
		for(SpeedRecord speedRecord : speedRecords){
			if(speedRecord.dateTime.before(startTime)){
				startTrimmed++;
			}
			else if(speedRecord.dateTime.after(endTime)){
				endTrimmed++;
			}
			else{
				trimmed.add(speedRecord);
			}
		}
		if(startTrimmed > 0 || endTrimmed > 0){
			GPS_Speedreader.message("Trimmed " + startTrimmed + 
					" points at start & " + endTrimmed + " points at end, now " + trimmed.size() + " points");
			speedRecords = trimmed;
			calcAllSpeeds();
		}
	}

	/**
	 * Runs analyzeTimeDifferences only on first use; later changes to the list need an explicit
	 * re-analysis to update typicalDt.
	 */
	public int getTypicalDt(){
		if(typicalDt < 0){
			analyzeTimeDifferences();
		}
		return typicalDt;
	}

	public static class BadDataException extends RuntimeException{
		public BadDataException(String s){
			super(s);
		}
	}

	@SuppressWarnings("unused")
	private boolean checkForProblems() {
		int nSecs = 10; int numToCheck = 1000; double minSpeed = 10.0; double maxError = 1.4;
		boolean problemsFound = topSpeedMaxErrorAbove(nSecs, maxError, numToCheck, minSpeed);
		nSecs = 10; numToCheck = 5; 
		double maxAcc = 6.0;
		problemsFound = problemsFound || maxAccerationInTopSpeedAbove(maxAcc, nSecs, numToCheck);
		return problemsFound;
	}

	@SuppressWarnings("unused")
	private boolean maxAccerationInTopSpeedAbove(double maxAllowed, int nSecs, int numToCheck) {
		OneCategoryResult categoryResult = speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, nSecs);
		double maxAcc = 0.0;
		for(int i = 0; i < numToCheck; i++){
			AverageSpeed topSpeed =	categoryResult.topSpeed(i);
			int p1 = topSpeed.getFromIdx();
			int p2 = topSpeed.getToIdx();
			for(int p = p1; p  <= p2; p++)
				{
				double acceleration = Util.accelerationInMS2(speedRecords.get(p).acceleration);
				maxAcc = Math.max(maxAcc, acceleration);
				
				if(acceleration > maxAllowed)
					System.out.println("Run " + (i+1) + " point " + p + " acc. " + Util.format3(maxAcc));
				}
		}
		boolean above = maxAcc > maxAllowed;
		highestAcc = Math.max(highestAcc,  maxAcc);
		System.out.println("Max acceleration in " + numToCheck + " " + nSecs + "-sec runs: " 
				+ Util.format3(maxAcc) 
				+ " => " + above + " highest " + Util.format3(highestAcc));
		return above;
	}

	@SuppressWarnings("unused")
	private boolean topSpeedMaxErrorAbove(int nSecs, double maxError, int numToCheck, double minSpeed) {
		int foundAverageAbove = 0; int numChecked = 0;
		double maxObservedError = 0.0;
		OneCategoryResult categoryResult = speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, nSecs);
		for(int i = 0; i < numToCheck && i < categoryResult.topSpeeds.length; i++){
			AverageSpeed topSpeed =	categoryResult.topSpeed(i);
			if(topSpeed != null && topSpeed.getSpeed() >= minSpeed){
				numChecked++;
				double averageErrorKnots = topSpeed.getMaxError() * Util.STD_TO_KNOTS;
				maxObservedError = Math.max(maxObservedError, averageErrorKnots);
				if(averageErrorKnots > maxError){
					foundAverageAbove++;
				}
			}
		}
		System.out.println("topSpeedMaxErrorAbove: " + foundAverageAbove + " top speedruns of " + numChecked 
				+ " have max error > " + maxError + "; max observed: " + maxObservedError);		

		return foundAverageAbove > 0;
	}

	@SuppressWarnings("unused")
	private boolean topSpeedErrorAveragesAbove(int nSecs, double maxError, int numToCheck, double minSpeed) {

		boolean foundAverageAbove = false;
		OneCategoryResult categoryResult = speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, nSecs);
		for(int i = 0; i < numToCheck; i++){
			AverageSpeed topSpeed =	categoryResult.topSpeed(i);
			if(topSpeed != null && topSpeed.getSpeed() >= minSpeed){
				double averageErrorKnots = topSpeed.getAverageError() * Util.STD_TO_KNOTS;
				if(averageErrorKnots > maxError){
					String msg = "*** Top " + nSecs + "sec speed # " + (i+1) + " has average error > " + 
							Util.format3(  maxError) + ": " + Util.format3(averageErrorKnots);
					System.out.println(msg);
					foundAverageAbove = true;
				}
			}
		}
		return foundAverageAbove;
	}

	@SuppressWarnings("unused")
	private boolean checkForLarge2to10SecDifferences(double maxDiff) {
		OneCategoryResult categoryResult = speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 2);
		AverageSpeed topSpeed =	categoryResult.topSpeed(0);
		double top2secs = Util.STD_TO_KNOTS * topSpeed.getSpeed();
		categoryResult = speedResults.getCategoryResult(SpeedResults.TIMED_SPEED, 10);
		topSpeed =	categoryResult.topSpeed(0);
		double top10secs = Util.STD_TO_KNOTS * topSpeed.getSpeed();	
		double speedDiff = top2secs - top10secs;
		String msg = " speed difference: " + Util.format3(speedDiff) + "\n 2sec: " + Util.format3(top2secs) +
					"\n 10sec: " + Util.format3(top10secs);
		System.err.println(msg);
		if(speedDiff > maxDiff){
			msg = "\n*** Large speed difference: \n 2sec: " + Util.format3(top2secs) + "\n 10sec: " + Util.format3(top10secs);
			System.err.println(msg);
			JOptionPane.showMessageDialog(null, msg);
			return true;
		}
		return false;
	} 

	// counts how often each time difference occurs: (key) dt and (value) count
	private class TimeDiffs extends TreeMap<Integer, Integer> {
		/**
		 * TreeMap keeps dt values in ascending order, so a tie in typicalDt goes to the smaller
		 * dt.
		 */
		public void addEntry(int dt){
			Integer count = get(dt);
			if(count == null)
				put(dt, 1);
			else
				put(dt, count+1);
		}
		/**
		 * Returns the most frequent dt, or 1000 when the table is empty (a single record).
		 * Example: counts {200: 900, 400: 30, 1000: 5} give 200.
		 */
		int typicalDt(){
			int maxCount = 0;
			int typicalDt = 1000;
			for(Integer dt : keySet()){
				int count = get(dt);
				if(count > maxCount){
					typicalDt = dt;
					maxCount = count;
				}
			}
			GPS_Speedreader.message("");
			return typicalDt;
		}
		void showDtDistribution(){
			GPS_Speedreader.message("Observed time distribution (in ms): ");
			for(Integer dt : keySet()){
				int count = get(dt);
				GPS_Speedreader.message(dt + " " + count);
			}
			GPS_Speedreader.message("");
		}
	}

	// sets hasCourse, hasDopplerSpeeds, hasSats, hasSdop
	private TimeDiffs analyzeTimeDifferences() {
		// Walks consecutive non-null records from index 1, counting each dt and setting the
		// data-presence flags. A step longer than maxMsecsGap in either direction goes into
		// largeTimeGaps under the index of the later record; shorter negative steps are only
		// reported. Ends by setting typicalDt to the most common dt.
		TimeDiffs timeDiffTable = new TimeDiffs();
		largeTimeGaps.clear();
		SpeedRecord speedRecord;
		speedRecord = speedRecords.get(0);
		long lastMs = speedRecord.dateTime.msSince2000();
		for(int i = 1; i < speedRecords.size(); i++){
			speedRecord = speedRecords.get(i);
			if(speedRecord != null){
				if(speedRecord.numSats > 0)
					hasSats = true;
				if(speedRecord.course > 0)
					hasCourse = true; 
				// An sdop of exactly 10 is not taken as real accuracy data.
				if((speedRecord.sdop > 0) && !hasSdop &&
						(speedRecord.sdop != 10)) // ignore a fixed sdop of 10
					hasSdop = true;
				if((getSpeed(speedRecord) > 0) && !hasDopplerSpeeds && 
						(speedRecord.dopplerSpeed > 0))
					hasDopplerSpeeds = true; 


				long now = speedRecord.dateTime.msSince2000();
				int dt = (int) (now - lastMs);
				timeDiffTable.addEntry(dt);
				if(dt < 0){
					GPS_Speedreader.message(dt + " ms at " + i + " " + speedRecord.dateTime.timeString());
					if(Math.abs(dt) > maxMsecsGap){
						GPS_Speedreader.message("----- large negative gap " + " of " + dt + " ms at " + i + " " + 
								speedRecord.dateTime.timeString());
						largeTimeGaps.put(i,dt);
					}
				}
				else if(dt > maxMsecsGap){
					GPS_Speedreader.message("----- large gap " + " of " + dt + " ms at " + i + " " + 
							speedRecord.dateTime.timeString());
					largeTimeGaps.put(i,dt);
				}		    					
				lastMs = now;
			}
		}
		typicalDt = timeDiffTable.typicalDt();
		// Without accuracy data, filler points get sdop 0 too.
		if(!hasSdop)
			sDopForMissingPoints = 0;
		return timeDiffTable;
	}

	private void clearFilterFlags() {
		// Every record must be non-null here.
		for(int i = 0; i < speedRecords.size(); i++)
			speedRecords.get(i).clearFilterFlags();
	}

	// Calculates positions, distances and accelerations,
	// checks & marks filtered data according to allFilters
	// Returns AverageSpeed holding the total distance: startTime and endTime are
	// start & end of session. 
	private AverageSpeed calcDistances() {
		// Works in two passes. The first sets x/y in metres relative to the first record,
		// posSpeed, derived course and a first acceleration. SpeedFilters then marks records. The
		// second pass builds the cumulative dopplerDistance, the maxima and the final
		// accelerations, using only records accepted by useForDistance. The first pass's distance
		// sum is thrown away.
		maxSpeed = 0;
		maxPosSpeed = 0.0;
		long totalDistance = 0;
		SpeedRecord speedRecord = speedRecords.get(0);
		long lastSpeed = getSpeed(speedRecord);
		speedRecord.dopplerDistance = totalDistance;

		long lastMs = speedRecords.get(0).dateTime.msSince2000();
		long lat0 = speedRecord.latitude;
		long long0 = speedRecord.longitude; 
		// The first record's UTM point is the origin, unless positions are dead-reckoned, in which
		// case the origin is 0,0.
		Point2D origin = new CoordinateConversion().latLon2UTM(lat0*LAT_LONG_SCALE_FACTOR, long0*LAT_LONG_SCALE_FACTOR);
		if(useDopplerPositions){
			x0 = 0; y0 = 0;
		}
		else{
			x0 = origin.getX();
			y0 = origin.getY();
		}
		speedRecord.setX(0);
		speedRecord.setY(0);
		double lastPosX = 0;
		double lastPosY = 0;
		double minX =  Integer.MAX_VALUE;
		double maxX =  Integer.MIN_VALUE;
		double minY =  Integer.MAX_VALUE;
		double maxY =  Integer.MIN_VALUE;
		for(int i = 1; i < speedRecords.size(); i++){
			speedRecord = speedRecords.get(i);
			if(speedRecord != null){

				long now = speedRecord.dateTime.msSince2000();
				long dt = now - lastMs;

				long lat1 = speedRecord.latitude;
				long long1 = speedRecord.longitude;
				// This is converted to decimal degrees in latLon2UTM.
				double latD = lat1*LAT_LONG_SCALE_FACTOR;
				double longD = long1*LAT_LONG_SCALE_FACTOR;
				Point2D converted = new CoordinateConversion().latLon2UTM( latD, longD);
				if (useDopplerPositions){
					// Dead reckoning: milliseconds times internal speed gives micrometres, and
					// dividing by 1e6 gives metres along the course.
					long distance =  Math.abs(dt*getSpeed(speedRecord));
					double courseRadians = Math.toRadians(speedRecord.course/100.0);
					double dx = (distance*Math.cos(courseRadians))/1e6;
					double dy = (distance*Math.sin(courseRadians))/1e6;
					speedRecord.setX(lastPosX + dx);
					speedRecord.setY(lastPosY + dy);
				}
				else{
					speedRecord.setX(converted.getX()-x0);
					speedRecord.setY(converted.getY()-y0);
				}
				minX = Math.min(minX, speedRecord.getX());
				maxX = Math.max(maxX, speedRecord.getX());
				minY = Math.min(minY, speedRecord.getY());
				maxY = Math.max(maxY, speedRecord.getY());
				// Only forward steps update posSpeed, course and the previous position, so a zero
				// or negative dt never divides.
				if(dt > 0){
					double dpx = speedRecord.getX()-lastPosX;
					double dpy = speedRecord.getY()-lastPosY;
					double posDistance = Math.sqrt(dpx*dpx + dpy*dpy);
					lastPosX = speedRecord.getX();
					lastPosY = speedRecord.getY();
					if(! speedRecord.isDeleted())
						speedRecord.posSpeed = 1e6*posDistance/dt;
					if(!hasCourse){
						// atan2(dx, dy) measures clockwise from north (y); the angle is moved into
						// 0..2π and stored in hundredths of a degree. A step due east (dpx 1, dpy
						// 0) gives 9000.
						double headingRadians = Math.atan2(dpx, dpy);
						if(headingRadians < 0)
							headingRadians += 2*Math.PI;
						double degrees = Math.toDegrees(headingRadians);
						int course = (int) (100 * degrees);
						speedRecord.course = course;
					}
				}


				if(dt < 0) {
					System.out.println("\n***** NEGATIVE DT: " + dt + " ms at " + i + " " + 
							speedRecord.dateTime.timeString() + "*********\n");
				}
				else if(dt <= typicalDt*MAX_POINTS_TO_FILL_IN){
					long distance = dt*getSpeed(speedRecord);
					totalDistance += distance;
				}				
				// Ignore missing points; don't interpolate speed, just use typical DT 	
				if(!speedRecord.isMissingAndNotInterpolated())
					lastMs = now;
				// Acceleration is the internal speed change per second; steps that do not move
				// forward or are longer than the fill-in bound give 0. A time-error record takes
				// its acceleration across the gap, measured from the last non-interpolated record.
				if(dt > 0 && dt <= typicalDt*MAX_POINTS_TO_FILL_IN){
					if(speedRecord.isTimeError())
						speedRecord.acceleration = accelerationAtTimeError(speedRecord, i);
					else
						speedRecord.acceleration = (getSpeed(speedRecord) - lastSpeed)*1000/dt;
				}
				else
					speedRecord.acceleration = 0;
				lastSpeed = getSpeed(speedRecord);
				
				
			}
		}
		// Filters run between the passes because they need the positions, speeds and accelerations
		// from the first pass.
		this.filtercounts = speedFilters.checkFilters(speedRecords, typicalDt, hasDopplerSpeeds, hasSdop, hasSats, isUblox());
		totalDistance = 0;
		speedRecord = speedRecords.get(0);
		DateTime startTime = speedRecord.dateTime;
		DateTime endTime = speedRecord.dateTime;
		lastSpeed = getSpeed(speedRecord);
		speedRecord.dopplerDistance = totalDistance;
		lastMs = speedRecords.get(0).dateTime.msSince2000();
		for(int i = 1; i < speedRecords.size(); i++){
			speedRecord = speedRecords.get(i);
			if(speedRecord != null){
				long now = speedRecord.dateTime.msSince2000();
				long dt = (int) (now - lastMs);
				// Same bound as the first pass: negative steps and gaps beyond the fill-in limit
				// add no distance.
				if(dt>=0 && dt <= typicalDt*MAX_POINTS_TO_FILL_IN){
						if(useForDistance(speedRecord)){							
							long distance = dt*getSpeed(speedRecord);
							totalDistance += distance;
							maxSpeed = Math.max(maxSpeed, getSpeed(speedRecord));
							maxPosSpeed = Math.max(maxPosSpeed, speedRecord.posSpeed);
						}
					}
				// Every record gets the running total, so the difference between two records'
				// dopplerDistance is the distance covered between them; all later speed and search
				// methods use these differences.
				speedRecord.dopplerDistance = totalDistance;
				lastMs = now;
				// Time-error records keep the acceleration from the first pass.
				if(!speedRecord.isTimeError())
					speedRecord.acceleration = dt==0? 0 : 
						(getSpeed(speedRecord) - lastSpeed)*1000/dt;
				lastSpeed = getSpeed(speedRecord);
				endTime = speedRecord.dateTime; // so this gets the last time
			}
		}
		AverageSpeed totalDistanceAveSpeed = new AverageSpeed();
		totalDistanceAveSpeed.setStartTime(startTime);
		totalDistanceAveSpeed.setEndTime(endTime);
		// The total distance in metres is stored as the speed value, together with the first and
		// last record times.
		totalDistanceAveSpeed.setSpeed(Util.internalDistanceToMeters(totalDistance));

		maxExtendXY = Math.max(maxX - minX, maxY - minY);
		if(!hasCourse)
			GPS_Speedreader.message("\nNo doppler headings - calculated heading from positions.");
		return totalDistanceAveSpeed;
	}

	public boolean isUblox() {
		return isUblox;
	}

	public void setIsUblox(boolean ubx) {
		this.isUblox = ubx;
	}

	public boolean isGpx() {
		return isGpx;
	}

	public void setIsGpx(boolean gpx) {
		this.isGpx = gpx;
	}

	/**
	 * Steps back over interpolated records to the last real one, or to record 0, and divides the
	 * speed change by the real time between them, giving internal speed per second.
	 */
	private long accelerationAtTimeError(SpeedRecord speedRecord, int srIdx) {
		SpeedRecord previousRecord = speedRecords.get(--srIdx);
		while(previousRecord.isInterpolated() && srIdx > 0){
			previousRecord = speedRecords.get(--srIdx);	
		}
		long dt = speedRecord.dateTime.msSince2000() - previousRecord.dateTime.msSince2000();
		return ((getSpeed(speedRecord) - getSpeed(previousRecord))*1000)/dt; 
	}

	private boolean useForDistance(SpeedRecord speedRecord) {
		// Records without a 3D fix never add distance; with filters on, filtered records don't
		// either.
		if(!speedRecord.has3DFGnssFix())
			return false;
		if(speedFilters.isUseFilters())
			return !speedRecord.isFiltered();
		else{
			return true;
		}
	}

	/**
	 * Number of records missing in a step of dt: zero below two typical steps, otherwise (dt -
	 * typicalDt) / typicalDt in integer division. Example: typicalDt 200 with dt 700 gives 2, and
	 * dt 1000 gives 4.
	 */
	private int missingPoints(int dt, int typicalDt) {
		if(dt >= 2*typicalDt){
			return Math.round( (dt - typicalDt)/typicalDt);
		}
		return 0;
	}


	/**
	 * Counts the steps that differ from typicalDt and sums the missing points they imply, printing
	 * up to 100 of those at 5 knots or faster. The sum sizes the new list in fillInTimeErrors.
	 */
	private int lookForMissingPoints(int typicalDt) {
		int numMissingToPrint = 100;
		double minSpeed = 5.0;
		int numPrinted = 0;
		int timeErrors = 0;
		int errorsAtSpeed = 0;
		SpeedRecord speedRecord;
		speedRecord = speedRecords.get(0);
		long lastMs = speedRecord.dateTime.msSince2000();
		int missingPoints = 0;
		for(int i = 1; i < speedRecords.size(); i++){
			speedRecord = speedRecords.get(i);
			if(speedRecord != null){
				long now = speedRecord.dateTime.msSince2000();
				int dt = (int) (now - lastMs);
				if(dt != typicalDt){
					timeErrors++;
					missingPoints += missingPoints(dt, typicalDt);
					double speed = Util.speedInKnots(getSpeed(speedRecord));
					if(speed >= minSpeed ){
						errorsAtSpeed++;
						if(numPrinted < numMissingToPrint){
							if(numPrinted == 0)
								GPS_Speedreader.message("Points with untypical dt (and speed > " + Util.format1(minSpeed) + " knots):");
							numPrinted++;
							GPS_Speedreader.message(numPrinted + "  " + dt + " ms at #" + i + " " + speedRecord.dateTime.timeString()  +
									" speed: " + Util.speedAsString(getSpeed(speedRecord)) + " sAcc: " + Util.speedAsString(speedRecord.sdop));
						}
					}						
				}		    					
				lastMs = now;
			}
		}
		GPS_Speedreader.message(timeErrors + " time errors (" + errorsAtSpeed + " above " + Util.format1(minSpeed)
				+ " knots), about " + missingPoints + " missing points");
		return missingPoints;
	}

	public void setCombinedFileName(String fileName) { this.combinedFileName = fileName  ;
	}

	public void setFile(File file) { this.file = file;

	}
	public File getFile() { return file;

	}

	/**
	 * The combined name, if set, takes precedence over the source file name.
	 */
	public String getFileName() {
		if(combinedFileName != null)
			return combinedFileName;
		else
			return file.getName();
	}


	/**
	 * Computes one average per record index for the category, leaves only up to numTopSpeeds
	 * separated best ones valid, sorts the array and adds it to speedResults.
	 */
	private AverageSpeed[] calcSpeeds(int secsOrDistance, int categoryType, boolean insertAtFront) {
		AverageSpeed[] averageSpeeds;
		if(categoryType == SpeedResults.TIMED_SPEED) // speedAtTime
			averageSpeeds = calcSpeedAverages(secsOrDistance);
		else if (categoryType == SpeedResults.ALPHA)
			averageSpeeds = calcAlphas(secsOrDistance, 50);
		else if (categoryType == SpeedResults.ALPHA60)
			averageSpeeds = calcAlphas(secsOrDistance, 60);
		else if (categoryType == SpeedResults.ALPHA70)
			averageSpeeds = calcAlphas(secsOrDistance, 70);
		else
			averageSpeeds = distanceSpeeds(secsOrDistance);
		// then weed out secondary speed maxima:
		removeSecondaryMaxima(averageSpeeds, secsOrDistance, numTopSpeeds, categoryType);
		// Sorting comes after invalidation, which works on record indices; after this, array
		// positions no longer match record indices.
		Arrays.sort(averageSpeeds);
		// 1 = time, 2 = distance, 3/7/8 = alpha
		speedResults.add(averageSpeeds, categoryType, secsOrDistance, insertAtFront);
		return averageSpeeds;
	}
	
	// assumes directions degrees *100
		int calcDirectionChange(int courseAtRunStart, int currentCourse) {
			// Angles are in hundredths of a degree, and differences over 180 degrees are measured
			// the short way round. Example: 100 and 35000 differ by 34900, so the result is 100 +
			// 36000 - 35000 = 1100, which is 11 degrees.
			int diff = Math.abs(courseAtRunStart - currentCourse);
			if(diff > 18000)
				diff = Math.abs(Math.min(courseAtRunStart, currentCourse) + 36000) - Math.max(courseAtRunStart, currentCourse);
			return diff;
		}

	// Average speed over secs seconds ending at each point
	private AverageSpeed[] calcSpeedAverages(int secs) {
		// Walks end indices from the last record down. Each non-null record gets the average over
		// the secs-long window ending at it, stored at its own index. The walk stops at the first
		// end whose window would reach before record 0. Index 0 stays empty.
		AverageSpeed[] ave = emptyAverageSpeeds();
		for(int endIdx = ave.length-1; endIdx > 0; endIdx--){
			if(speedRecords.get(endIdx) != null){
				int startIdx = findStartIdxNearest(endIdx, secs);
				if(startIdx < 0){
					if(allowHourToBeShort && 
							(secs == 60*60) &&
							(endIdx == ave.length-1)){
						// For the hour, a track shorter than an hour still gives the last record
						// an average, from record 0, divided by a full hour's milliseconds.
						ave[endIdx] = calcAverageSpeed(0, endIdx, secs*1000);
						speedRecords.get(endIdx).setAverageSpeed(ave[endIdx].getSpeed(), secs );
					}
					return ave;
				}
				ave[endIdx] = calcAverageSpeed(startIdx, endIdx, secs*1000);
				speedRecords.get(endIdx).setAverageSpeed(ave[endIdx].getSpeed(), secs );
			}
		}
		return ave;
	}

	private AverageSpeed[] emptyAverageSpeeds() {
		return emptyAverageSpeeds(speedRecords.size());
	}
	
	private AverageSpeed[] emptyAverageSpeeds(int numSpeeds) {
		AverageSpeed[] ave = new AverageSpeed[numSpeeds];
		for(int i = 0; i < ave.length; i++)
			ave[i] = new AverageSpeed();
		return ave;
	}

	/**
	 * For each start index in turn, finds the end index where the cumulative distance reaches the
	 * target and stores the average at that end index. A later start reaching the same end
	 * overwrites the earlier entry with a shorter run. An end that falls short of the distance,
	 * because the track ran out, stores an empty average. The loop stops when no start is left or
	 * the end reaches the end of the list.
	 */
	private AverageSpeed[] distanceSpeeds(int distance)  {
		AverageSpeed[] ave = emptyAverageSpeeds();
		int prevStartIdx = -1;
		int prevEndIdx = -1;
		int endIdx = -1;
		int startIdx;
		do{
			// find first non-skipped index after previous start
			startIdx = nextGoodIdx(prevStartIdx + 1);		
			if(startIdx >= 0){
				if(startIdx != (prevStartIdx + 1))
					System.out.println("\n**** Problem: startIdx != prevStartIdx + 1: " + startIdx + ", " + prevStartIdx);
				endIdx = findIdxNearestDistanceAfter(startIdx, distance);
				// findIdxNearestDistanceAfter returns size() when no end fits.
				if(endIdx < ave.length){
					double actualDistance = Util.internalDistanceToMeters(speedRecords.get(endIdx).dopplerDistance
							- speedRecords.get(startIdx).dopplerDistance);
					if(actualDistance >= distance){
						int actualMilliSecs = (int) speedRecords.get(endIdx).dateTime.timeDifference(speedRecords.get(startIdx).dateTime);
						ave[endIdx] = calcAverageSpeed(startIdx, endIdx, actualMilliSecs);
				    	speedRecords.get(endIdx).setAverageSpeed(ave[endIdx].getSpeed(), distance );
					}
					else{
						ave[endIdx] = new AverageSpeed();						
					}
				}
				prevStartIdx = startIdx;
				prevEndIdx = endIdx;
			}
		} while(startIdx >= 0 && startIdx < ave.length && endIdx < ave.length && endIdx > 0);
		return ave;
	}
	
	long inner = 0;
	static int findNearestProblemPrints = 0;

	static {
		// All log output of this class, such as the run messages in defineRuns, is switched off.
		logger.setLevel(Level.OFF);
	}

	/**
	 * Alpha: for each end record, finds the fastest start such that the run covers between 2 *
	 * gateWidth and maxDistance metres and ends within gateWidth of its start, stored at the end
	 * index. The look-back is limited to the points a run at minAlphaSpeed over maxDistance could
	 * span: for 500 m, 500,000,000 / 2572 = 194,401 ms, so 1 + 194401 / 200 = 973 points at a 200
	 * ms typical step. The walk ends at the first end record whose cumulative distance is below
	 * the minimum.
	 */
	AverageSpeed[] calcAlphas(int maxDistance, int gateWidth ) {
		System.currentTimeMillis();
		if(gateWidth > maxDistance/2)
			throw new RuntimeException("Gatewidth (" + gateWidth + " m) is too large for alpha" + maxDistance);
		int minDistance = 2*gateWidth; // e.g. 100 m for alpha 50
		long minDistanceInMicrons = 
				Util.metersToInternalDistance(minDistance);
		AverageSpeed[] ave = emptyAverageSpeeds();
		double gateWidthSquared = gateWidth * gateWidth;
		int outer = 0;
		inner = 0;
		int maxAlphaMs = (1000 * 1000 * maxDistance)/minAlphaSpeed;
		int typicalDt = getTypicalDt();		
		int maxAllowedPoints = 1+maxAlphaMs/typicalDt;
		// start with last point
		for(int endIdx = speedRecords.size()-1; endIdx > 0; endIdx--){
			outer++;
			SpeedRecord endRecord = speedRecords.get(endIdx);
			if(endRecord != null){
				if(endRecord.dopplerDistance < minDistanceInMicrons)
					return ave;
				double bestAlphaSpeed = -1.0;
				int bestStartIdx = -1;
				int bestEndIdx = -1;
				int lastAllowedPoint = Math.max(0, endIdx-maxAllowedPoints);
				// find last point fulfilling at least minDistance
				int firstBefore = firstPointBefore(endIdx, minDistance, maxAllowedPoints);
				
				// Starts at the nearest point at least minDistance back and moves further back,
				// ending once the run exceeds maxDistance or leaves the allowed window. A
				// firstBefore of -1 ends the loop at once.
				for(int startIdx = firstBefore; startIdx >= lastAllowedPoint; startIdx--){
					inner++;
					if(startIdx < 0)
						break;
					SpeedRecord startRecord = speedRecords.get(startIdx);
					if(startRecord == null)
						continue;
					double runLength = Util.internalDistanceToMeters(endRecord.dopplerDistance -
							startRecord.dopplerDistance);
					if(runLength > maxDistance){
						break;
					}
					
					// Cheap per-axis checks reject most starts before the squared 2D distance is
					// compared.
					if(Math.abs(endRecord.getX() - startRecord.getX()) > gateWidth)
						continue;
					if(Math.abs(endRecord.getY() - startRecord.getY()) > gateWidth)
						continue;
					double distance2D =    (endRecord.getX() - startRecord.getX())*(endRecord.getX() - startRecord.getX()) 
							+ (endRecord.getY() - startRecord.getY())*(endRecord.getY() - startRecord.getY());
					if(!(distance2D <= gateWidthSquared))
						continue;
					
			    	double alphaSpeedInMeters = runLength/
			    			endRecord.dateTime.timeDifference(startRecord.dateTime);
			    	double runLengthInternal  = endRecord.dopplerDistance - startRecord.dopplerDistance;
					// Micrometres over milliseconds gives internal speed.
					double alphaSpeedInternal = runLengthInternal/
							endRecord.dateTime.timeDifference(startRecord.dateTime);
					double alphaSpeed = alphaSpeedInternal;
		    		if(alphaSpeed > bestAlphaSpeed){
		    			bestAlphaSpeed = alphaSpeed;
		    			bestStartIdx = startIdx;
		    			bestEndIdx = endIdx;
		    		}
					
				}
				// for secondary maxima:
				if(bestStartIdx >= 0){
					// Unlike calcAverageSpeed, fromIdx is the start record itself.
					AverageSpeed averageSpeed = new AverageSpeed();
				    averageSpeed.setSpeed(bestAlphaSpeed);
					averageSpeed.setFromIdx(bestStartIdx);
					averageSpeed.setToIdx(bestEndIdx);
					averageSpeed.setStartTime(speedRecords.get(bestStartIdx).dateTime);
					averageSpeed.setEndTime(speedRecords.get(bestEndIdx).dateTime);
	    			averageSpeed.setRunNrFrom(speedRecords.get(bestStartIdx).runNr);
	    			averageSpeed.setRunNrTo(speedRecords.get(bestEndIdx).runNr);
					ave[endIdx] = averageSpeed; 
				}
			}
		}
		return ave;
	}
		
	/**
	 * Returns the nearest index before endIdx whose cumulative distance lies at least minDistance
	 * behind endIdx, looking back at most maxAllowedPoints records; returns -1 when none does.
	 */
	private int firstPointBefore(int endIdx, int minDistance, int maxAllowedPoints) {
		long minDistanceInMicrons = 
				Util.metersToInternalDistance(minDistance);
		int firstBefore = -1;
		long endDistance = speedRecords.get(endIdx).dopplerDistance;
		int lastPossible = Math.max(0, endIdx-maxAllowedPoints);
		
		// nothing to find if even the earliest allowed point is too close
		SpeedRecord speedRecord = speedRecords.get(lastPossible);
		if(speedRecord != null){
			long distance = endDistance - speedRecord.dopplerDistance;
			if(distance < minDistanceInMicrons)
				return firstBefore;
		}
		
		for(int i = endIdx-1; 
				firstBefore < 0 && i >= lastPossible; i--){
			inner++;
			speedRecord = speedRecords.get(i);
			if(speedRecord != null){
				long distance = endDistance - speedRecord.dopplerDistance;
				if(distance >= minDistanceInMicrons)
					firstBefore = i;
			}
		}	
		return firstBefore;
	}	


	/**
	 * Speed is the difference of cumulative distances over milliSecs, in internal units. fromIdx
	 * is startIdx + 1 because each record's distance covers the step into it, so the distance
	 * belongs to records startIdx+1..endIdx. The start time is still that of startIdx.
	 */
	private AverageSpeed calcAverageSpeed(int startIdx, int endIdx, int milliSecs) {			
		AverageSpeed averageSpeed = new AverageSpeed();
		averageSpeed.setFromIdx(startIdx+1);
		averageSpeed.setStartTime(speedRecords.get(startIdx).dateTime);
		averageSpeed.setToIdx(endIdx);
		averageSpeed.setEndTime(speedRecords.get(endIdx).dateTime);
		averageSpeed.setRunNrFrom(speedRecords.get(startIdx).runNr);
		averageSpeed.setRunNrTo(speedRecords.get(endIdx).runNr);
		double distance = speedRecords.get(endIdx).dopplerDistance - speedRecords.get(startIdx).dopplerDistance; 
		averageSpeed.setSpeed(distance/milliSecs);

		return averageSpeed;
	}
	
	// max, ave, and 2sigma errors; maxError skips filtered points
	private void calcAverageError(int startIdx, int endIdx, AverageSpeed averageSpeed) {
		// Averages use every record in the range. Example of the two-sigma value: sdops 3 and 4
		// give 2 * sqrt(9 + 16) / 2 = 5.
		double maxError = 0.0;
		double errorSum = 0.0;
		double sumErrorSquared = 0.0;
		int nPoints = 0;
		for(int i = startIdx; i <= endIdx; i++){
			double error = speedRecords.get(i).sdop;
			errorSum += error;
			sumErrorSquared += error*error;
			nPoints++;
			if(!speedRecords.get(i).isFilteredIgnoringMinSpeed())
				maxError = Math.max(maxError, error);
		}
		double twoSigmaError = 0.0;
		double averageError = 0.0;
		if(nPoints > 0){
			// 2*sqrt( (a_1^2 + a_2^2 + ... + a+n^2) / n^2)
			twoSigmaError = 2 * Math.sqrt(sumErrorSquared)/nPoints;
			averageError = errorSum/nPoints;
		}
		averageSpeed.setMaxError(maxError);
		averageSpeed.setAverageError(averageError); 
		averageSpeed.setTwoSigmaError(twoSigmaError);
	}

	/**
	 * Returns the start of a secs-long window ending at endIdx: an exact match if there is one,
	 * otherwise the earliest start whose window is shorter than secs. Returns -1 when the track
	 * does not reach back far enough or the first guess spans more than four hours. It guesses
	 * endIdx - secs*1000/typicalDt, moves forward while the span is too long, then back while it
	 * is too short. Example: typicalDt 200, secs 10 and endIdx 500 guess 450; with one point
	 * missing, 450 spans 10200 ms and 451 is the exact match.
	 */
	private int findStartIdxNearest(int endIdx, int secs) {
		int notFound = -1;
		int nearestIdx = notFound; 

		// find most distant start point that needs to be checked
		int normalIdxDiff = (secs*1000)/typicalDt;
		int checkAt = Math.max(0, endIdx - normalIdxDiff);
		long dt = speedRecords.get(endIdx).dateTime.timeDifference(speedRecords.get(checkAt).dateTime);
		if(dt == secs*1000)
			nearestIdx = checkAt;
		else if(dt > 4*60*60*1000)
			; // too big
		else{
			int above = 0;
			int below = 0;
			while(!(nearestIdx >= 0) && (dt > secs*1000) && checkAt < endIdx){
				above++;
				checkAt++;
				dt = speedRecords.get(endIdx).dateTime.timeDifference(speedRecords.get(checkAt).dateTime);
				if(dt == secs*1000)
					nearestIdx = checkAt;
			}
			while(!(nearestIdx >= 0) && (dt < secs*1000) && checkAt > 0){ 
				below++;
				checkAt--;
				dt = speedRecords.get(endIdx).dateTime.timeDifference(speedRecords.get(checkAt).dateTime);
				if(dt == secs*1000)
					nearestIdx = checkAt;
				else if(dt > secs*1000)
					nearestIdx = checkAt + 1;
			}
			if((above > 1000) || (below > 1000)){
				if(findNearestProblemPrints++ < 0){
					System.out.println("** slow findStartIdxNearest above = " + above + " below = " + below + " endIdx " + endIdx + " nearestIdx " + nearestIdx);
					System.out.println("normalIdxDiff = " + normalIdxDiff + " typicalDt " + typicalDt + " act. diff. " + (nearestIdx-endIdx));
				}
			}
		}
		return nearestIdx;
	}


	private int findIdxNearest(int startIdx, int secs) {
		int notFound = -1;
		int nearestIdx = notFound; 

		// find most distant point that needs to be checked
		int normalIdxDiff = (secs*1000)/typicalDt;
		int checkAt = Math.min(startIdx + normalIdxDiff, speedRecords.size()-1); 
		if(checkAt <= startIdx)
			return notFound;

		int above = 0; // points *above* desired time
		int below = 0;
		long dt = speedRecords.get(checkAt).dateTime.timeDifference(speedRecords.get(startIdx).dateTime);
		if(dt == secs*1000)
			nearestIdx = checkAt;
		else if(dt > 10*secs*1000){ 
			// don't include large time diffs
			if(findNearestProblemPrints++ < 10)
			{
			}
		}
		else{
			while(!(nearestIdx >= 0) && (dt > secs*1000) && checkAt > startIdx+1){
				above++;
				checkAt--;
				dt = speedRecords.get(checkAt).dateTime.timeDifference(speedRecords.get(startIdx).dateTime);
				if(dt == secs*1000)
					nearestIdx = checkAt;
			}
			while(!(nearestIdx >= 0) && (dt < secs*1000) && checkAt < speedRecords.size()-1){
				below++;
				checkAt++;
				dt = speedRecords.get(checkAt).dateTime.timeDifference(speedRecords.get(startIdx).dateTime);
				if(dt == secs*1000)
					nearestIdx = checkAt;
				else if(dt > secs*1000)
					nearestIdx = checkAt - 1;
			}
			if((above > 1000) || (below > 1000)){
				if(findNearestProblemPrints++ < 0){
					System.out.println("** slow findIdxNearest above = " 
							+ above + " below = " + below + " startIdx " + startIdx + " nearestIdx " + nearestIdx);
					System.out.println("normalIdxDiff = " + normalIdxDiff + " typicalDt " + typicalDt + " act. diff. " + (nearestIdx-startIdx));
				}
			}
		}
		boolean allowShorterTimes = false;
		if(allowShorterTimes && nearestIdx < 0 && checkAt >= speedRecords.size()-1 &&
				(secs >= 60*60) && (dt >= secs*500) && (startIdx == 0)){
			nearestIdx = speedRecords.size()-1;
		}
		return nearestIdx;
	}

	/**
	 * Returns an end index near where the distance beyond startIdx first reaches distanceInMeters,
	 * or the last index if it never does; returns size() when startIdx is the last record. A
	 * halving step (n/2, n/4, ...) moves toward the target until it is exact or the step reaches
	 * 1, and closestIdxGoingRight then settles the index. This depends on dopplerDistance not
	 * decreasing along the list.
	 */
	int findIdxNearestDistanceAfter(int startIdx, int distanceInMeters) {
		if(startIdx >= speedRecords.size()-1)
			return speedRecords.size();
		long startDistance = speedRecords.get(startIdx).dopplerDistance;
		long distance = Util.metersToInternalDistance(distanceInMeters);
		int numValsBehind = speedRecords.size()-startIdx;
		int di = numValsBehind/2;
		int idx = startIdx + di;
		long curDistance = speedRecords.get(idx).dopplerDistance - startDistance;
		long distDiff = curDistance - distance;
		// binary search for the requested distance
		while( (distDiff != 0) && (di > 1)){
			di /= 2;
			int sign = curDistance > distance ? -1 : 1;
			idx += sign*di;
			curDistance = speedRecords.get(idx).dopplerDistance - startDistance;
			distDiff = curDistance - distance;			
		}
		int result;
		if(distDiff == 0)
			result = idx;
		else
			result = closestIdxGoingRight(idx, startDistance, distance);
		return result;
	}

	/**
	 * Mirror of findIdxNearestDistanceAfter, looking back from endIdx. Returns -1 when the track
	 * up to endIdx is shorter than the distance, and size() when endIdx is the last record.
	 */
	int findIdxNearestDistanceBefore(int endIdx, int distanceInMeters) {
		if(endIdx >= speedRecords.size()-1)
			return speedRecords.size();
		long endDistance = speedRecords.get(endIdx).dopplerDistance;
		if(Util.internalDistanceToMeters(endDistance) < distanceInMeters)
			return -1;
		long distance = Util.metersToInternalDistance(distanceInMeters);
		int di = endIdx/2;
		int idx = endIdx - di;
		long curDistance = endDistance - speedRecords.get(idx).dopplerDistance;
		long distDiff = curDistance - distance;			
		while( (distDiff != 0) && (di >1)){
			di /= 2;
			int sign = curDistance > distance ? 1 : -1;
			idx += sign*di;
			curDistance = endDistance - speedRecords.get(idx).dopplerDistance;
			distDiff = curDistance - distance;			
		}
		int result;
		if(distDiff == 0)
			result = idx;
		else{
			result = closestIdxGoingLeft(idx, endDistance, distance);
		}

		return result;
	}


	/**
	 * Below the target, steps right until reaching it or the last index. At or above it, steps
	 * left while the distance still exceeds the target.
	 */
	private int closestIdxGoingRight(int closeIdx, long startDistance, long desiredDistance) {
		int idx = closeIdx;
		long currentDistance = speedRecords.get(idx).dopplerDistance - startDistance;
		if(currentDistance < desiredDistance) {
			while((currentDistance < desiredDistance) && (idx < speedRecords.size()-1)){
				idx++;
				currentDistance = speedRecords.get(idx).dopplerDistance - startDistance;
			}
			return idx;
		}
		// else is overshot
		while( (currentDistance > desiredDistance) && (idx > 0)){
			idx--;
			currentDistance = speedRecords.get(idx).dopplerDistance - startDistance;
		}
		// now return the next one (even if the current one was exact)
		return idx+1;
	}
	
	/**
	 * Mirror of closestIdxGoingRight, measuring back from endDistance.
	 */
	private int closestIdxGoingLeft(int closeIdx, long endDistance, long desiredDistance) {
		int idx = closeIdx;
		long currentDistance = endDistance - speedRecords.get(idx).dopplerDistance;
		if(currentDistance < desiredDistance) {
			while((currentDistance < desiredDistance) && (idx > 0)){
				idx--;
				currentDistance = endDistance - speedRecords.get(idx).dopplerDistance;
			}
			return idx;
		}
		// else is overshot
		while( (currentDistance > desiredDistance) && (idx < speedRecords.size()-1)){
			idx++;
			currentDistance = endDistance - speedRecords.get(idx).dopplerDistance;
		}
		// now return the previous one (even if the current one was exact)
		return idx-1;
	}


	private void fillMissingPointAve(AverageSpeed[] ave, int start, int end) {
		for(int i = start; i < end && i < ave.length; i++){
			if(i > 0 && ave[i] != null && ave[i].getSpeed() != 0.0){
				System.out.println("fillMissingPointAve: trying to set point " + i + " to null, but speed is " + ave[i].getSpeed());
				throw new RuntimeException();
			}
			ave[i] = new AverageSpeed();
		}
	}



	/**
	 * First non-null index at or after from, or -1 if there is none.
	 */
	private int nextGoodIdx(int from) {
		for(int idx = from; idx < speedRecords.size(); idx++)
			if(speedRecords.get(idx) != null)
				return idx;
			else if(idx < 10)
				System.out.println("nextGoodIdx from " + from + " idx " + idx + " is null " + speedRecords.get(idx));
		return -1;
	}	


	/**
	 * Repeatedly takes the fastest remaining valid average, computes its sdop error figures, and
	 * invalidates the averages it competes with. These are overlapping alphas; or others in the
	 * same run; or, for 3600 and above or with onePerRun off, those within secs in time. Makes up
	 * to numTopSpeeds picks, then marks every other entry invalid, both in the array and on its
	 * record.
	 */
	private void removeSecondaryMaxima(AverageSpeed[] averageSpeeds, int secsOrDistance, int numTopSpeeds, int categoryType) {
		Vector<Integer> topSpeedIndices = new Vector<Integer>(numTopSpeeds);
		double maxSpeed = 0.0;
		double maxError = 0.0;
		double maxTwoSigmaError = 0.0;
		double maxAverageError = 0.0;
		for(int i = 0; i < numTopSpeeds; i++){
			int nextTopSpeedIdx = findNextTopSpeed(averageSpeeds, topSpeedIndices, secsOrDistance, categoryType);
			if(nextTopSpeedIdx < 0)
				break;
			AverageSpeed aveSp = averageSpeeds[nextTopSpeedIdx];
			calcAverageError(aveSp.getFromIdx(), aveSp.getToIdx(), aveSp);
			maxSpeed = Math.max(maxSpeed, aveSp.getSpeed());
			maxError = Math.max(maxError, aveSp.getMaxError());
			maxAverageError = Math.max(maxAverageError, aveSp.getAverageError());
			maxTwoSigmaError = Math.max(maxTwoSigmaError, aveSp.getTwoSigmaError());

			topSpeedIndices.add(nextTopSpeedIdx);
			
			if(isAlphaCategory(categoryType))
				removeOverlappingAlphas(averageSpeeds, nextTopSpeedIdx, secsOrDistance);
			else if (onePerRun && secsOrDistance < 3600){
				removeOthersInRun(averageSpeeds, nextTopSpeedIdx);
			}
			else{
				removeCloseSpeeds(averageSpeeds, nextTopSpeedIdx, secsOrDistance);
			}
		}
		markAsNotTopSpeed(averageSpeeds, topSpeedIndices);
	}

	private boolean isAlphaCategory(int categoryType) {
		return (categoryType == SpeedResults.ALPHA) || (categoryType == SpeedResults.ALPHA60)  || (categoryType == SpeedResults.ALPHA70);
	}

	/**
	 * Invalidates every index that was not picked, on the AverageSpeed and on the record at the
	 * same index.
	 */
	private void markAsNotTopSpeed(AverageSpeed[] averageSpeeds,
			Vector<Integer> topSpeedIndices) {
		for(int i = 0; i < averageSpeeds.length; i++){
			if(topSpeedIndices.contains(i))	
				;
			else{
				averageSpeeds[i].markAsInvalid();
				speedRecords.get(i).markAverageAsInvalid();
			}
		}
	}
	
	// Removes the other averages that belong to the same run(s) or overlap the top speed
	private void removeOthersInRun(AverageSpeed[] averageSpeeds, int topSpeedIdx ) {
		// Walks left, then right, from the top speed. It stops at a valid entry lying wholly in
		// earlier runs, or at any entry starting in a later run. On the way it invalidates entries
		// that share the top speed's first or last run, or whose start or end index falls inside
		// the top speed's index range.
		int startRun = averageSpeeds[topSpeedIdx].getRunNrFrom();
		int endRunNr = averageSpeeds[topSpeedIdx].getRunNrTo();
		int topStartIdx = averageSpeeds[topSpeedIdx].getFromIdx();
		int topEndIdx =   averageSpeeds[topSpeedIdx].getToIdx();
		int[]dirs = new int[] {-1,1};
		for(int dir : dirs){
			int firstRemoved = 999999;
			int lastRemoved = -1;
			boolean keepGoing = true;
			for(int i = topSpeedIdx + dir; (i < averageSpeeds.length) && (i >= 0)  && keepGoing; i+=dir){
				int thisRunStart = averageSpeeds[i].getRunNrFrom(); 
				int thisRunEnd   = averageSpeeds[i].getRunNrTo();
				boolean validPoint = thisRunStart != -1; 
				int thisStartIdx = averageSpeeds[i].getFromIdx();
				int thisEndIdx =   averageSpeeds[i].getToIdx();
				boolean startOverlaps = (thisStartIdx >= topStartIdx) && (thisStartIdx <= topEndIdx);
				boolean endOverlaps = (thisEndIdx >= topStartIdx) && (thisEndIdx <= topEndIdx);
				boolean after = thisRunStart > endRunNr;
				boolean before = thisRunEnd < startRun; 
				if(validPoint && before || after){ 
					// not on same run, and can't overlap => we're in a new part
					keepGoing = false;
				} 
				else{
					boolean markAsInvalid = ((thisRunStart == startRun) || (thisRunEnd == endRunNr)) || startOverlaps || endOverlaps;  						
					if(markAsInvalid){
						averageSpeeds[i].markAsInvalid();
						speedRecords.get(i).markAverageAsInvalid();
						firstRemoved = Math.min(firstRemoved, i);
						lastRemoved = Math.max(lastRemoved, i);
					}
				} 
			} 

		} 
	}




	/**
	 * Invalidates neighbours in both directions whose record time is less than secs seconds from
	 * the top speed's record, stopping in each direction at the first one that is not.
	 */
	private void removeCloseSpeeds(
			AverageSpeed[] averageSpeeds, int topSpeedIdx, int secs) {
		int maxMs = secs*1000;
		int[]dirs = new int[] {-1,1};
		for(int dir : dirs){
		    boolean keepGoing = true;
		    int first = Integer.MAX_VALUE;
		    int last = Integer.MIN_VALUE;
		    for(int i = topSpeedIdx + dir; (i < averageSpeeds.length) && (i >= 0)  && keepGoing; i+=dir){
		    	long ms = Math.abs(speedRecords.get(i).dateTime.timeDifference(
		    			speedRecords.get(topSpeedIdx).dateTime));
		    
		    	if(ms < maxMs){
		    		try{
		    			averageSpeeds[i].markAsInvalid();
		    			first = Math.min(first, i);
		    			last = Math.max(last, i);
		    		}
		    		catch(RuntimeException e){
		    			e.printStackTrace();
		    			System.out.println(" at i = 1");
		    			throw(e);
		    		}
		    		speedRecords.get(i).markAverageAsInvalid();
		    	}
		    	else{
		    		keepGoing = false;
		    	}
		    }
		}
	}
	
	// invalidates alphas overlapping the top alpha
	private void removeOverlappingAlphas(
			AverageSpeed[] averageSpeeds, 	int topSpeedIdx, int alphaDistance) {
		// Invalidates the entries from the middle of the top alpha up to its end, then the later
		// entries whose own start is at or before one past that middle. Example: a top alpha
		// spanning 100-200 invalidates 150-199 and any later alpha starting at 151 or earlier.
		AverageSpeed topSpeed = averageSpeeds[topSpeedIdx];
		int first = topSpeed.getFromIdx(); 
		int last = topSpeed.getToIdx();
		// remove second half
		first += (last-first)/2;
		for(int i= first; i < last; i++){
			averageSpeeds[i].markAsInvalid();
			speedRecords.get(i).markAverageAsInvalid();
		}
		int firstAllowed = first + 1;
		first = topSpeed.getToIdx() + 1;
		last = averageSpeeds.length;
		for(int i= first; i < last; i++){
			AverageSpeed otherAlpha = averageSpeeds[i];
			if(otherAlpha.getFromIdx() <= firstAllowed){
				averageSpeeds[i].markAsInvalid();
				speedRecords.get(i).markAverageAsInvalid();
				}
			else {
				// stop once the other alpha starts more than alphaDistance away
				long distanceMicroMeters = speedRecords.get(otherAlpha.getFromIdx()).dopplerDistance - 
						speedRecords.get(topSpeedIdx).dopplerDistance;
				if(Util.internalDistanceToMeters(distanceMicroMeters) > alphaDistance)
					last = i;
			}
		}	
	}

	public int size() {	
		// Returns 0 when the list is null.
		return speedRecords == null ? 0 : speedRecords.size();
	}

	/**
	 * Index of the highest speed above 0, from index 1 on, that is neither filtered nor already
	 * picked; -1 if there is none.
	 */
	private int findNextTopSpeed(AverageSpeed[] averageSpeeds, Vector<Integer> topSpeedIndices, int secsOrDistance, int categoryType) {
		double max = 0.0;
		int maxIdx = -1;
		for(int i = 1; i < averageSpeeds.length; i++){
			try{
				if(averageSpeeds[i].getSpeed() > max && !isFiltered(averageSpeeds[i], secsOrDistance, categoryType) &&
						!topSpeedIndices.contains(i)){
					max = averageSpeeds[i].getSpeed();
					maxIdx = i;
				}
			}
			catch(RuntimeException e){
				System.out.println(e + " at  i= " + i + " length: " + averageSpeeds.length);
				throw e;
			}
		}
		return maxIdx;
	}

	private boolean isFiltered(AverageSpeed averageSpeed, int secsOrDistance, int categoryType) {
		// Filters apply only to timed and distance windows below 1852; such a window counts as
		// filtered if any record in it is, as judged by isFilteredIgnoringMinSpeed.
		if(!speedFilters.isUseFilters())
			return false;
		if( (secsOrDistance >= 1852) || 
				isAlphaCategory(categoryType)){
			return false;
		}
		else {
	    for(int i = averageSpeed.getFromIdx(); i <= averageSpeed.getToIdx(); i++){
	    	if(speedRecords.get(i).isFilteredIgnoringMinSpeed())
	    		return true;
	    }
	    return false;
		}
	}

}
