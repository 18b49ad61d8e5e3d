package org.quatabex.data;

/**
 * A class that represents a record of data downloaded from device.
 * Overloaded so can also store averages if data is summed.
 *
 */
public class SpeedRecord {

	/** Define to convert lattiude and longitude to radians
	 * (Basically, divide by 1e7 to get degrees and then
	 * multiply by PI / 180).
	 */
	private static final double LAT_LONG2RAD = 1.7453292519943295e-09;
	/** Average to track factor */
	private static final int AVERAGE_TO_TRACK = 1852;
	/** Byte to represent a 3D GNSS-fix in the UBX protocol */
	public static final byte FIX_3D = 3;
	/** Value used to represent GNSS for bytes downloaded where we didn't have 
	 * a valid record, to differentiate missing records from Dead-Reckoning fixes. */
	public static final byte MISSING_RECORD = 99;


	public DateTime dateTime;
	public int dopplerSpeed;        // speed from Doppler shift
	public int velN;
	public int velE;
	public int velD;
	public int course;              // i.e. direction over ground, in hundredths of a degree
	public int courseAcc;           // estimated direction (i.e. heading) accuracy I think. Given in same units as course I assume
	public int sdop;                // speed "accuracy" estimate
	public int hAcc;                // horizontal "accuracy" estimate
	public long dopplerDistance;
	public double posSpeed;         // speed from  position changes
	public long acceleration;
	/**
	 * Latitude and longitude are in units of 1e-7 degrees, so 515000000 is 51.5 degrees. They are
	 * long, although the constructors take int, so that addData can sum many records before
	 * divideBy.
	 */
	public long latitude;
	public long longitude;
	private double x;
	private double y;
	public int hMSL;
	public int svidList;              // 32-bit list of Space Vehicle Identifier, i.e. the GPS satelites used
	public int altitude;
	public int climbRate;
	public byte gnssFix = FIX_3D;
	public int reservedSbp;

	String filterFlags;
	public int hdop;
	public int numSats;      // number of satelites recorded this second. If 0, we have a dead record

	short runNr;

	private double averageSpeed;

	double averageSigma;


	/**
	 * Copy constructor used when combining into timeslots.
	 * @param toCopy
	 * @param useSpeeds
	 */
	public SpeedRecord(SpeedRecord toCopy, boolean useSpeeds) {
		// Without useSpeeds the speed fields stay 0, and addData with the same flag leaves them at
		// 0. Only position, altitude and climb rate are then averaged.
		dateTime = toCopy.dateTime;
		if(useSpeeds) {
			dopplerSpeed = toCopy.dopplerSpeed;
			velN = toCopy.velN;
			velE = toCopy.velE;
			velD = toCopy.velD;
			sdop = toCopy.sdop;
			dopplerDistance = toCopy.dopplerDistance;
			posSpeed = toCopy.posSpeed;
			course = toCopy.course;
			hAcc = toCopy.hAcc;
			acceleration = toCopy.acceleration;
			hdop = toCopy.hdop;
			numSats = toCopy.numSats;
		}
		latitude = toCopy.latitude;
		longitude = toCopy.longitude;
		x = toCopy.x;
		y = toCopy.y;
		svidList = toCopy.svidList;
		altitude = toCopy.altitude;
		climbRate = toCopy.climbRate;
		gnssFix = toCopy.gnssFix;
		reservedSbp = toCopy.reservedSbp;
	}

	/**
	 * For filling in data used to sort up and combine records into 1 second slots
	 * @param toCopy
	 * @param useSpeeds
	 */
	public void addData(SpeedRecord toCopy, boolean useSpeeds, int numSpeeds, int recNum) {
		// Fields are summed here and turned back into averages by divideBy. Speed fields are
		// divided by numSpeeds and position fields by numRecords.
		if(useSpeeds) {
			dopplerSpeed += toCopy.dopplerSpeed;
			velN += toCopy.velN;
			velE += toCopy.velE;
			velD += toCopy.velD;
			sdop += toCopy.sdop;
			dopplerDistance += toCopy.dopplerDistance;
			posSpeed += toCopy.posSpeed;
			addCourse(toCopy.course, numSpeeds - 1, recNum); //numSpeeds already counts the record being added
			hAcc += toCopy.hAcc;
			acceleration += toCopy.acceleration;
			hdop += toCopy.hdop;
			numSats += toCopy.numSats;
			// If the summed numSats is still 0, no record so far had satellites, so the time,
			// svidList and reservedSbp are taken from the latest record.
			if(numSats == 0) {
				dateTime = toCopy.dateTime;
				svidList = toCopy.svidList;
				gnssFix = toCopy.gnssFix;
				reservedSbp = toCopy.reservedSbp;
			}
		}
		latitude += toCopy.latitude;
		longitude += toCopy.longitude;
		x += toCopy.x;
		y += toCopy.y;
		altitude += toCopy.altitude;
		climbRate += toCopy.climbRate;
	}

	/**
	 * Add up the courses, taking into account the angle can be over 360degs (i.e. 36000)
	 * or under 0. This only really matters when do the average course to do something like a 10 sec average.
	 *  
	 * @param courseToAdd
	 */
	private void addCourse(int courseToAdd, int numAlready, int recNum) {
		// Course holds a running sum of numAlready values, so the first value replaces whatever
		// was there.
		if(numAlready == 0) {
			course = courseToAdd;
		}
		else {
			// Compares against the current average, in hundredths of a degree. A gap over 18000
			// (180 degrees) is treated as a wrap. With an average of 35900 and a new value of 300,
			// the diff is -35600, so 300 becomes 36300 and the sum stays near 360 degrees.
			int oldCourse = course / numAlready;
			int courseDiff = courseToAdd - oldCourse;
			if(Math.abs(courseDiff) > 360 * 50) {
				//the course has wrapped round 0/360, so shift it so averaging works
				if(courseDiff < 0)
					courseToAdd += 360 * 100;
				else
					courseToAdd -= 360 * 100;
			}
			course += courseToAdd;
		}
	}

	/**
	 * For converting summed data back into averages
	 * @param numRecords
	 * @param numSpeeds
	 */
	public void divideBy(int numRecords, int numSpeeds) {
		// numSpeeds and numRecords must be non-zero. Dividing dopplerSpeed by 0 throws
		// ArithmeticException before any field has changed. The integer fields truncate toward
		// zero.
		dopplerSpeed /= numSpeeds;
		velN /= numSpeeds;
		velE /= numSpeeds;
		velD /= numSpeeds;
		sdop /= numSpeeds;
		dopplerDistance /= numSpeeds;
		posSpeed /= numSpeeds;
		// Wraps the average back into range. For example, 35900 and 36300 sum to 72200, average to
		// 36100, and become 100.
		course /= numSpeeds;
		if(course < 0) //averaged course is -ve
			course += 360*100;
		else if(course > 360*100) //averaged course is >360
			course -= 360*100;

		hAcc /= numSpeeds;
		acceleration /= numSpeeds;
		hdop /= numSpeeds;
		numSats /= numSpeeds;

		latitude /= numRecords;
		longitude /= numRecords;
		x /= numRecords;
		y /= numRecords;
		altitude /= numRecords;
		climbRate /= numRecords;
	}


	/**
	 * Constructor that takes a full set of parameters
	 * @param dateTime
	 * @param groundSpeed
	 * @param course
	 * @param sdop
	 * @param hdop
	 * @param numSats
	 * @param latitude
	 * @param longitude
	 * @param gnssFix
	 * @param svidList
	 * @param altitude
	 * @param climbRate
	 * @param reservedSbp
	 */
	public SpeedRecord(DateTime dateTime, int groundSpeed, int course, int sdop,
			int hdop, int numSats, int latitude, int longitude, byte gnssFix, 
			int svidList, int altitude, int climbRate, int reservedSbp) {
		this.dateTime = dateTime;
		this.dopplerSpeed = groundSpeed;
		this.course = course;
		this.sdop = sdop;
		this.hdop = hdop;
		this.numSats = numSats;
		this.latitude = latitude;
		this.longitude = longitude;
		this.gnssFix = gnssFix;
		this.svidList = svidList;
		this.altitude = altitude;
		this.climbRate = climbRate;
		this.reservedSbp = reservedSbp;
	}
	
	/**
	 * Constructor without the sbp fields
	 * @param dateTime
	 * @param groundSpeed
	 * @param course
	 * @param sdop
	 * @param hAcc
	 * @param hdop
	 * @param numSats
	 * @param latitude
	 * @param longitude
	 * @param gnssFix
	 */
	public SpeedRecord(DateTime dateTime, int groundSpeed, int course, int sdop,
			int hAcc, int hdop, int numSats, int latitude, int longitude, byte gnssFix) {
		this.dateTime = dateTime;
		this.dopplerSpeed = groundSpeed;
		this.course = course;
		this.sdop = sdop;
		this.hAcc = hAcc;
		this.hdop = hdop;
		this.numSats = numSats;
		this.latitude = latitude;
		this.longitude = longitude;
		this.gnssFix = gnssFix;
	}	

	/**
	 * Constructor that also takes the velocity components
	 */
	public SpeedRecord(DateTime dateTime, int groundSpeed, int course,
			int sdop, int hAcc, int hdop, int numSats, int latitude,
			int longitude, int velN, int velE, int velD, byte gnssFix) {
		this.dateTime = dateTime;
		this.dopplerSpeed = groundSpeed;
		this.course = course;
		this.sdop = sdop;
		this.hAcc = hAcc;
		this.hdop = hdop;
		this.numSats = numSats;
		this.latitude = latitude;
		this.longitude = longitude;
		this.velN = velN;
		this.velE = velE;
		this.velD = velD;
		this.gnssFix = gnssFix;
	}

	/**
	 * Constructor for creating default SpeedRecords with only a position.
	 */
	public SpeedRecord(int latitude, int longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Mainly for test/debug
	 */
	public String descriptionInKnots() {
		return dateTime.description() + ", " + Util.speedAsString(dopplerSpeed) + ",  " + Util.speedAsString(sdop);
	}

	public void markAverageAsInvalid() {
		// Stores -|averageSpeed|, so repeated calls keep it negative. An average of 0 cannot be
		// marked this way.
		averageSpeed = Math.min(averageSpeed, -averageSpeed);
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(double averageSpeed, int secsOrDistance) {
		this.averageSpeed = averageSpeed;
	}

	public boolean isFiltered() {
		if(filterFlags == null)
			return false;
		// Two or more flags count as filtered, including duplicates added by setFilterFlag. A
		// single '-' or 'T' does not. The setters here never leave filterFlags empty, so charAt(0)
		// has a character to read.
		if(filterFlags.length() > 1)
			return true;
		char filter = filterFlags.charAt(0);
		return (filter != '-' && filter != 'T');
	}

	public boolean isDeleted() {
		if(filterFlags == null)
			return false;
		return(filterFlags.indexOf('D') >= 0);
	}

	/**
	 * Same as isFiltered, except that a single 'V' flag also counts as unfiltered.
	 */
	public boolean isFilteredIgnoringMinSpeed() {
		if(filterFlags == null)
			return false;
		if(filterFlags.length() > 1)
			return true;
		char filter = filterFlags.charAt(0);
		return (filter != '-' && filter != 'T' && filter != 'V');
	}

	/**
	 * Return true if there is a time difference that is too high between the previous and current
	 * record and we should ignore the speed.
	 *
	 */
	public boolean isTimeError() {
		return (filterFlags != null && filterFlags.contains("T"));
	}

	/**
	 * Appends without checking for duplicates, unlike setInterpolatedFlag and setTimeErrorFlag.
	 */
	public void setFilterFlag(char filterFlag) {
		if(filterFlags == null)
			filterFlags = "";
		filterFlags += filterFlag;
	}

	public boolean has3DFGnssFix() {
		return gnssFix == FIX_3D;
	}

	/**
	 * Only '-', 'T' and 'D' survive, in that order whatever order they were added. If none are
	 * left the flags become null, which every check here reads as unfiltered.
	 */
	public void clearFilterFlags() {
		if(filterFlags != null) {
			boolean keepingFilter = false;
			String flagsKept = "";
			//the - is marking filling in missing records
			if(filterFlags.indexOf('-') >= 0) {
				flagsKept += '-';
				keepingFilter = true;
			}
			if(filterFlags.indexOf('T') >= 0) {
				flagsKept += 'T';
				keepingFilter = true;
			}
			if(filterFlags.indexOf('D') >= 0) {
				flagsKept += 'D';
				keepingFilter = true;
			}
			if(keepingFilter)
				filterFlags = flagsKept;
			else
				filterFlags = null;
		}
	}

	public boolean isInterpolated() {
		return (filterFlags != null && filterFlags.indexOf('-') >= 0);
	}

	/**
	 * Requires the '-' flag as well, so any record true here is also isInterpolated.
	 */
	public boolean isMissingAndNotInterpolated() {
		return (filterFlags != null && filterFlags.indexOf('-') >= 0 && dopplerSpeed == 0
				&& numSats == 0 && hdop == 0); // a missing record is filled in with 0s
	}

	/**
	 * Mark the record as interpolated, if not already marked.
	 */
	public void setInterpolatedFlag() {
		if(filterFlags == null)
			filterFlags = "";
		if(filterFlags.indexOf('-') < 0)
			filterFlags += '-';
	}

	public void setTimeErrorFlag() {
		if(filterFlags == null)
			filterFlags = "";
		if(filterFlags.indexOf('T') < 0)
			filterFlags += 'T';
	}


	/**
	 * Return value in decimal degrees
	 */
	public double getLatitude() {
		return latitude * SpeedData.LAT_LONG_SCALE_FACTOR;
	}

	/**
	 * @return latitude in radians
	 */
	public double getLatitudeRadians() {
		// LAT_LONG2RAD combines the 1e-7 scale and PI/180 into one factor.
		return latitude * LAT_LONG2RAD;
	}


	/**
	 * @return longitude in decimal degrees
	 */
	public double getLongitude() {
		return longitude * SpeedData.LAT_LONG_SCALE_FACTOR;
	}

	/**
	 * @return longitude in radians
	 */
	public double getLongitudeRadians() {
		return longitude * LAT_LONG2RAD;
	}


	public String latitudeString() {
		// The cast keeps only the low 32 bits, so the value must be within int range, as a single
		// record or an average is.
		return latLongString((int)latitude);
	}

	public String longitudeString() {
		return latLongString((int)longitude);
	}

	private String latLongString(int llInt) {
		double latOrLong = llInt * SpeedData.LAT_LONG_SCALE_FACTOR;
		// Seven decimal places match the 1e-7 degree resolution.
		return Util.format(latOrLong, 7);
	}
	public double getY() {
		return y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}
	
	/**
	 * Return true of most times. Interpolated, missing and deleted records are not written.
	 */
	public boolean shouldWrite() {
		// A record marked '-' is never written, whatever its other flags are.
		boolean write = true;
		if(isInterpolated())
			write = false;
		else if(isMissingAndNotInterpolated())
			write = false;
		else if(isDeleted())
			write = false;
		return write;
	}

}
