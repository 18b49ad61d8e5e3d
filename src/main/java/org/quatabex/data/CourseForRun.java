/*
 * Estimates an average heading for speed records by adding each point's course as a unit vector
 * weighted by its speed in knots and taking the angle of the sum. Additional points join only when
 * fast enough, and the threshold can rise by perPointIncrease for each point already used. Their
 * weight is capped at maxWeight, and addPoint stops adding once maxPointsToUse is reached. Courses
 * are in hundredths of a degree, and getInitialCourse returns the running result at any time.
 */
package org.quatabex.data;

class CourseForRun {
	private int firstPointCourse; // Course For first point, gotten at constructors
	private int numPointsUsed;
	private int maxPointsToUse = 50;
	private double minSpeedForAdditionalPoints = 4.0;
	private double perPointIncrease = 1.0;
	private double maxWeight = 40.0;
	private double sumX;
	private double sumY;
	/**
	 * Hundredths of a degree, from 0 to 36000.
	 */
	private int averageCourse; // weighted course for the points added so far
	private final SpeedData speedData;
	private boolean debug = false;

	CourseForRun(SpeedData speedData, SpeedRecord firstPoint) {
		this.speedData = speedData;
		this.firstPointCourse = firstPoint.course;

		// The first point always counts with a weight of at least 1, even when stationary, and its
		// weight is not capped by maxWeight.
		double weight = Math.max(1.0, Util.speedInKnots(speedData.getSpeed(firstPoint)));
		addXY(firstPointCourse, weight);
	}

	CourseForRun(SpeedData speedData, SpeedRecord firstPoint, double minSpeedForAdditionalPoints,
			double perPointIncrease) {
		this.speedData = speedData;
		this.minSpeedForAdditionalPoints = minSpeedForAdditionalPoints;
		this.perPointIncrease = perPointIncrease;
		this.firstPointCourse = firstPoint.course;

		double weight = Math.max(1.0, Util.speedInKnots(speedData.getSpeed(firstPoint)));
		weight = Math.max(1.0, weight);
		addXY(firstPointCourse, weight);
	}

	/**
	 * Scans records first to last-1 with a fixed speed threshold and stops after maxPointsToUse
	 * points qualify.
	 */
	CourseForRun(SpeedData speedData, int first, int last, int maxPointsToUse, double minSpeed, double maxWeight) {
		this.speedData = speedData;
		this.maxPointsToUse = maxPointsToUse;
		this.maxWeight = maxWeight;
		this.minSpeedForAdditionalPoints = minSpeed;

		for (int p = first; p < last && numPointsUsed < maxPointsToUse; p++)
			addPointConstantMinSpeed(speedData.speedRecords.get(p));
	}

	public static CourseForRun centeredCourse(SpeedData speedData, int turnCenter, int perSide, int maxPointsToUse,
			double minSpeedToUsePoint, double maxWeight, double perPointIncrease) {
		CourseForRun course = new CourseForRun(speedData, speedData.speedRecords.get(turnCenter));
		course.numPointsUsed = 1;
		for (int dx = 1; dx <= perSide; dx++) {
			// Alternates before and after the center so both sides fill evenly; indices past
			// either end of the list are skipped.
			for (int dir = -1; dir <= 1; dir += 2) {
				int idx = turnCenter + dir * dx;
				if (idx < 0 || idx >= speedData.speedRecords.size())
					continue;
				SpeedRecord speedRecord = speedData.speedRecords.get(idx);
				double speed = Util.speedInKnots(speedData.getSpeed(speedRecord));
				// The threshold rises with the count: with minSpeed 4, an increase of 1 and 3
				// points used, a point needs at least 7 knots.
				if (speed >= minSpeedToUsePoint + course.numPointsUsed * perPointIncrease) {
					double weight = Math.min(speed, maxWeight);
					course.addXY(speedRecord.course, weight);
				}
			}
			// Checked only after both sides of a distance, so the count can exceed maxPointsToUse
			// by one.
			if (course.numPointsUsed >= maxPointsToUse)
				break;
		}
		return course;
	}

	// Adds the course as a weighted unit vector and recomputes the average direction
	private void addXY(int courseX100, double weight) {
		double degrees = courseX100 / 100.0;
		// Shifting to -180..180 leaves the vector unchanged; the atan2 result is moved back into
		// 0-360 below.
		if (degrees > 180.0)
			degrees -= 360.0;
		double radians = Math.toRadians(degrees);
		sumX += Math.cos(radians) * weight;
		sumY += Math.sin(radians) * weight;
		// Vector summing handles the wrap: 350° and 10° at equal weight give 0°, not their
		// arithmetic mean of 180°.
		double sumAngleRad = Math.atan2(sumY, sumX);
		double sumAngleDegrees = Math.toDegrees(sumAngleRad);
		if (sumAngleDegrees < 0)
			sumAngleDegrees += 360.0; // put in 0-360 range
		// Rounded to hundredths, so 45.678° becomes 4568.
		averageCourse = (int) Math.round(100 * sumAngleDegrees);
		numPointsUsed++;
		if (debug)
			System.out.println("Added point; used #" + numPointsUsed + " with degrees = " + Util.format1(degrees)
					+ " weight " + Util.format1(weight) + " => averageCourse = " + averageCourse);
	}

	int getInitialCourse() {
		return averageCourse;
	}

	void addPoint(SpeedRecord speedRecord) {
		if (numPointsUsed >= maxPointsToUse)
			return;
		double speed = Util.speedInKnots(speedData.getSpeed(speedRecord));
		if (speed >= minSpeedForAdditionalPoints + numPointsUsed * perPointIncrease) {
			double weight = Math.min(speed, maxWeight);
			addXY(speedRecord.course, weight);
		}
	}

	private void addPointConstantMinSpeed(SpeedRecord speedRecord) {
		if (numPointsUsed >= maxPointsToUse)
			return;
		double speed = Util.speedInKnots(speedData.getSpeed(speedRecord));
		if (speed >= minSpeedForAdditionalPoints) {
			double weight = Math.min(speed, maxWeight);
			addXY(speedRecord.course, weight);
			debug = false;
		}
	}

	public int getNumPointsUsed() {
		return numPointsUsed;
	}

}
