package org.quatabex.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quatabex.gui.PolarPlot;

public class TurnAnalyzer {

	public static final String TYPE = "type";
	public static final String TACK = "tack";
	public static final String JIBE = "jibe";
	public static final String CRASH = "crash";
	public static final String MAX_SPEED_IN = "speed_in";
	public static final String MAX_SPEED_OUT = "speed_out";
	public static final String WIDTH = "width";
	public static final String TURN_NUMBER = "number";
	public static final String SIDE = "side";
	public static final String PORT = "port";
	public static final String STARBOARD = "starboard";
	
	
	/**
	 * Half-length of a turn in meters, compared against distances converted to meters.
	 */
	private static final int turnHalfLen = 50;
	/**
	 * Threshold in knots, compared against Util.speedInKnots values.
	 */
	private double maxSpeedForCrashes = 2;
	
	private Logger logger;
	private final SpeedData speedData;
	double minSpeedBeforeTurn = Util.knotsToInternal(6.0);
	/**
	 * Set as side effects of isNearTurn and read later by findTurnCenterNear. They hold state for
	 * only one candidate turn at a time.
	 */
	int beforeIdx;
	int afterIdx;
	CourseForRun courseIn, courseOut;
	int directionChange;
	
	public TurnAnalyzer(SpeedData speedData) {
		this.speedData = speedData;
		logger = Logging.getDefaultLogger();
		// All logging from this class stays off unless this level is changed.
		logger.setLevel(Level.OFF);
	}

	public AverageSpeed[] analyzeTurns()
	{
		// Used for debugging
		new StopWatch();

		int win_direction = PolarPlot.getWindDirection();

		ArrayList<AverageSpeed> turnsList = new ArrayList<>(50);

		int lastTurnCenter = 0;
		int lastIdxInTurn = 0;
		// Find all turns and the max speeds associated with them
		int jibes = 0, tacks = 0, turn_number = 1;
		// The loop ends when findNextTurnCenter returns -1, meaning no later run start qualifies
		// as a turn.
		do {
			int turnCenter = findNextTurnCenter(lastTurnCenter, turnHalfLen);
			if (turnCenter > 0) {
				int direction = speedData.speedRecords.get(turnCenter).course / 100;
				int angleToWind = Util.headingIn180Degrees(win_direction - direction);
				logger.log(Level.FINE, "Analysing turn at " + turnCenter + " course: " + direction + " wind " + win_direction + " angle to wind: " + angleToWind);
				// An overlap is only logged, and the turn is still analyzed and kept.
				if (turnCenter <= lastIdxInTurn)
					logger.log(Level.FINE, " --- overlaps previous turn ending at " + lastIdxInTurn + " course: " + direction + " angle to wind: " + angleToWind);
				AverageSpeed maxSpeeds = calcTurnSpeeds(turnCenter, turnHalfLen);
				// Rejected turns consume no number, so TURN_NUMBER stays consecutive in detection
				// order.
				if (maxSpeeds != null && ! maxSpeeds.isEmpty()) {
					maxSpeeds.addAttribute(TURN_NUMBER, "" + turn_number);
					turn_number++;
					turnsList.add(maxSpeeds);
					lastIdxInTurn = maxSpeeds.getToIdx();
					if (JIBE.equals(maxSpeeds.getAttribute(TYPE)))
						jibes++;
					else if (TACK.equals(maxSpeeds.getAttribute(TYPE)))
						tacks++;
				}
				else
					logger.log(Level.FINE, "Ignoring invalid turn at " + turnCenter);
			}
			lastTurnCenter = turnCenter;
		} while (lastTurnCenter >= 0);
		
		AverageSpeed[] turns = turnsList.toArray(new AverageSpeed[0]);
		// Sorting uses AverageSpeed's natural order, so after sorting, the turn numbers no longer
		// follow array position.
		Arrays.sort(turns);
		logger.log(Level.FINE, "analyzeTurns found " + (jibes+tacks) + " turns: " + jibes + " jibes and " + tacks + " tacks");

		return turns;
	}

	/**
	 * If the first point examined is already beyond the distance, idx is set but minSpeed and
	 * maxSpeed keep these sentinel values.
	 */
	private class LegInfo {
		int idx;
		int minSpeed = Integer.MAX_VALUE;
		int maxSpeed = Integer.MIN_VALUE;
	}
	
	/**
	 * Find points for a turn that are within a specified distance away from the
	 * presumed center of the turn. In returned information, idx is the starting index if direction is negative
	 * @param turnCenter
	 * @param distance
	 * @param direction negative for points before turnCenter, positive for points after turnCenter
	 * @return info for the turn
	 */
	private LegInfo indexAndSpeedsForDistance(int turnCenter, int distance, int direction) {
		LegInfo legInfo = new LegInfo();
		long centerDistance = speedData.speedRecords.get(turnCenter).dopplerDistance;

		// The scan never reaches index 0 or the last index. If it cannot move at all, idx stays 0.
		for (int i = turnCenter + direction; i > 0 && i < speedData.speedRecords
				.size() - 1; i = i + direction) {
			SpeedRecord r = speedData.speedRecords.get(i);
			double currentDistance = Util
					.internalDistanceToMeters(Math.abs(centerDistance - r.dopplerDistance));
			// idx is set before the distance test, so it ends as the first point beyond the
			// distance, whose speed is not counted. At the data edge it is the last point checked.
			legInfo.idx = i;
			if (currentDistance > distance)
				break;
			int speed = speedData.getSpeed(r);
			if (speed < legInfo.minSpeed)
				legInfo.minSpeed = speed;
			if (speed > legInfo.maxSpeed)
				legInfo.maxSpeed = speed;
		}

		return legInfo;
	}

	
	/**
	 * Calculate minimum and maximum speeds for a specified turn. Assume point
	 * turnCenter is in the middle of the turn, and that the turn extends
	 * turnHalfLen meters before and after it.
	 * @param turnCenter
	 * @param turnHalfLen
	 */
	AverageSpeed calcTurnSpeeds(int turnCenter, int turnHalfLen) {

		AverageSpeed averageSpeed = new AverageSpeed();

		int minSpeed = speedData.getSpeed(speedData.speedRecords.get(turnCenter));
		int maxSpeedIn = 0;
		long centerDistance = speedData.speedRecords.get(turnCenter).dopplerDistance;
		
		SpeedRecord r1 = null; 
		LegInfo startInfo = indexAndSpeedsForDistance(turnCenter, turnHalfLen, -1);
		if (startInfo.idx >= 0) {
			r1 = speedData.speedRecords.get(startInfo.idx);
			averageSpeed.setFromIdx(startInfo.idx);
			averageSpeed.setRunNrFrom(r1.runNr);
			averageSpeed.setStartTime(r1.dateTime);
			maxSpeedIn = startInfo.maxSpeed;
			minSpeed = Math.min(minSpeed, startInfo.minSpeed);
		}

		int maxSpeedOut = 0;
		LegInfo endInfo = indexAndSpeedsForDistance(turnCenter, turnHalfLen, +1);
		int toIdx = endInfo.idx;
		SpeedRecord r2 = speedData.speedRecords.get(toIdx);
		maxSpeedOut = endInfo.maxSpeed;
		averageSpeed.setToIdx(toIdx);
		averageSpeed.setRunNrTo(r2.runNr);
		minSpeed = Math.min(minSpeed, endInfo.minSpeed);
		averageSpeed.setSpeed(minSpeed);
		averageSpeed.setEndTime(r2.dateTime);

		// The two-sigma field holds the minimum speed as a percentage of the entry maximum. For
		// example, min 5 and max 20 give 25.0 before knotsToInternal. Because 100.0 forces
		// floating division, a maxSpeedIn of 0 gives infinity or NaN rather than an exception.
		averageSpeed.setTwoSigmaError(Util.knotsToInternal(100.0 * minSpeed / maxSpeedIn));
		
		averageSpeed.addAttribute(MAX_SPEED_IN, Util.format1(Util.speedInKnots(maxSpeedIn)));
		averageSpeed.addAttribute(MAX_SPEED_OUT, Util.format1(Util.speedInKnots(maxSpeedOut)));
		
		double width = calcTurnWidth(turnCenter, turnHalfLen, r1, r2, averageSpeed);

		characterizeTurn(turnCenter, turnHalfLen, averageSpeed, minSpeed, width);

		return averageSpeed;
	}

	/**
	 * Try moving endpoints in toward the center and keep the largest turn width found
	 * 
	 * @param turnCenter
	 * @param turnHalfLen
	 * @param r1
	 *            initial endpoint 1
	 * @param r2
	 *            initial endpoint 2
	 * @param averageSpeed
	 * @return the calculated width
	 */
	private double calcTurnWidth(int turnCenter, int turnHalfLen, SpeedRecord r1, SpeedRecord r2,
			AverageSpeed averageSpeed) {
		double dx = r2.getX() - r1.getX();
		double dy = r2.getY() - r1.getY();
		double width = Math.sqrt(dx * dx + dy * dy);

		// Check out several positions closer to the center of the turn
		for (int newTurnLen = turnHalfLen / 2; newTurnLen < turnHalfLen; newTurnLen = newTurnLen + 5) {
			LegInfo startInfo = indexAndSpeedsForDistance(turnCenter, newTurnLen, -1);
			LegInfo endInfo = indexAndSpeedsForDistance(turnCenter, newTurnLen, 1);

			r1 = speedData.speedRecords.get(startInfo.idx);
			r2 = speedData.speedRecords.get(endInfo.idx);
			dx = r2.getX() - r1.getX();
			dy = r2.getY() - r1.getY();
			double shorterWidth = Math.sqrt(dx * dx + dy * dy);
			if (shorterWidth > width) {
				width = shorterWidth;
			}
		}
		averageSpeed.addAttribute(WIDTH, Util.format1(width));
		return width;
	}
	
	private int numPointsToUse(int secs) {
		// With getTypicalDt() of 200, multiplier is 5, so 4 seconds give 20 points. Any dt above
		// 500 gives a multiplier of 1. A dt of 0 throws ArithmeticException.
		int multiplier = Math.max(1, 1000 / speedData.getTypicalDt());
		return secs * multiplier;
	}

	/**
	 * Guess the tack if possible, otherwise, make a wild guess.
	 * @param turnCenter
	 * @param turnHalfLen
	 * @param averageSpeed
	 * @param minJibeSpeed 
	 * @param width 
	 */
	private void characterizeTurn(int turnCenter, int turnHalfLen, AverageSpeed averageSpeed, int minJibeSpeed, double width) {
		final int win_direction = PolarPlot.getWindDirection();
		
		// Check course way before center
		int p1 = averageSpeed.getFromIdx();
		int p2 = turnCenter - 1;
		double minSpeedToUsePoint = 2.0;
		double maxWeight = 5.0;
		int maxPointsToUse = numPointsToUse(4);
		CourseForRun courseForApproach = new CourseForRun(speedData, p1, p2, maxPointsToUse, minSpeedToUsePoint, maxWeight);
		int approachCourseDegrees = courseForApproach.getInitialCourse() / 100;
		int approachAngleToWind = Util.headingIn180Degrees(win_direction - approachCourseDegrees);
		int absAngleToWindApproach = Math.abs(approachAngleToWind);
		int approachPointsUsed = courseForApproach.getNumPointsUsed();
		// With no usable approach points the result is always JIBE. Courses within 90 degrees of
		// the wind direction count as TACK.
		String typeFromApproach = (approachPointsUsed > 0 && absAngleToWindApproach < 90 ? TACK : JIBE);
		logger.log(Level.FINEST, Util.format(Util.speedInKnots(minJibeSpeed), 2) + " from approach: " + typeFromApproach + " approachCourseDegrees: " + approachCourseDegrees + " wind: " + win_direction 
				+ " angle to wind: " + absAngleToWindApproach + " #pts: " + approachPointsUsed + " center " + turnCenter + " p1: " + p1 + " p2: " + p2);
		// check out course just after exit
		p2 = Math.min(averageSpeed.getToIdx(), speedData.size()-1);
		// The exit window starts at least two points after the center and spans at most
		// maxPointsToUse points ending at toIdx.
		p1 = Math.max(turnCenter+2, p2 - maxPointsToUse);
		CourseForRun courseForExit = new CourseForRun(speedData, p1, p2, maxPointsToUse, minSpeedToUsePoint, maxWeight);
		int exitCourseDegrees = courseForExit.getInitialCourse() / 100;
		int exitAngleToWind = Util.headingIn180Degrees(win_direction - exitCourseDegrees);

		// check out course near the center
		int perSide = numPointsToUse(4);
		p1 = Math.max(0, turnCenter - perSide);
		p2 = Math.min(turnCenter + perSide, speedData.size()-1);
		CourseForRun courseNearCenter = new CourseForRun(speedData, p1, p2, maxPointsToUse, minSpeedToUsePoint, maxWeight);
		// This fallback runs only when the approach has at least 2*perSide points. The loop stops
		// above fromIdx + perSide, so the new p1 stays after fromIdx.
		if (courseNearCenter.getNumPointsUsed() == 0) {
			int numApproachPoints = turnCenter - averageSpeed.getFromIdx();
			if (numApproachPoints >= perSide * 2) {
				logger.log(Level.FINEST, " --- no points used, looking for new region to use" );
				
				// Look further back for a point fast enough to use, and take perSide points before it
				int oldP1 = p1;
				int oldP2 = p2;
				for (p2 = p1 - 1; p2 > 0 && p2 > averageSpeed.getFromIdx() + perSide; p2--) {
					SpeedRecord r2 = speedData.speedRecords.get(p2);
					double speed = Util.speedInKnots(speedData.getSpeed(r2));
					if (speed >= minSpeedToUsePoint) {
						p1 = p2 - perSide;
						courseNearCenter = new CourseForRun(speedData, p1, p2, maxPointsToUse, minSpeedToUsePoint, maxWeight);
						logger.log(Level.FINEST, "   - recalculated center using " + p1 + "-" + p2 + " instead of " + oldP1 + "-" + oldP2
								+ "; # points used now: " + courseNearCenter.getNumPointsUsed());
						break;
					}
				}
			}

		}
		int centerCourseDegrees = courseNearCenter.getInitialCourse() / 100;
		int absAngleToWindCenter = Math.abs(Util.headingIn180Degrees(win_direction - centerCourseDegrees));
		int numCenterPoints = courseNearCenter.getNumPointsUsed();
		String typeFromCenter = (numCenterPoints > 0 && absAngleToWindCenter < 90 ? TACK : JIBE);
		logger.log(Level.FINEST, Util.format(Util.speedInKnots(minJibeSpeed), 2) + " from center: " + typeFromCenter + " centerCourseDegrees: " + centerCourseDegrees + " wind: " + win_direction 
				+ " angle to wind: " + absAngleToWindCenter + " #pts: " + numCenterPoints + " at pt. " + turnCenter);
		
		String typeToUse;
		// Decide which info to use:
		if (typeFromCenter.equals(typeFromApproach)) {
			typeToUse = typeFromApproach;
			logger.log(Level.FINEST, " ++ same type for center & approach ");
		} else if (numCenterPoints >= perSide/2) {
			logger.log(Level.FINEST, " ?? Using center based on " + numCenterPoints + " points > " + minSpeedToUsePoint + " knots");
			typeToUse = typeFromCenter;
		} else {
			logger.log(Level.FINEST, " ?? Using approach course, only " + numCenterPoints + " center points > " + minSpeedToUsePoint + " knots" );
			typeToUse = typeFromApproach; 				
		}
		// If approach and exit have the same sign of angle to wind, the course never crossed the
		// wind, so the turn is rejected. setEmpty makes analyzeTurns drop it. Two zero angles also
		// count as the same sign.
		if (Math.signum (approachAngleToWind) == Math.signum (exitAngleToWind) ) {
			typeToUse = "INVALID";
			logger.log(Level.FINEST, " ?? INVALID - same sign angle to wind " + approachAngleToWind + " &  " + exitAngleToWind + " ");
			averageSpeed.setEmpty();
		}
			
		averageSpeed.addAttribute(TYPE, typeToUse);

		// Determine when it's port and when it's starboard
		averageSpeed.addAttribute(SIDE, approachAngleToWind > 0 ? STARBOARD : PORT);
		
		// This runs even for turns marked INVALID; analyzeTurns drops those regardless. It may
		// replace TYPE with CRASH.
		if (Util.speedInKnots(averageSpeed.getSpeed()) <= maxSpeedForCrashes)
			checkIfStraightlineCrash(averageSpeed, turnCenter, win_direction);
		
		logger.log(Level.FINE, "  => " + averageSpeed.getAttribute(TYPE));
	}

	private void checkIfStraightlineCrash(AverageSpeed averageSpeed,
			int turnCenter, int windAngle) {

		
		/*
		 * Look for first point <= maxSpeedForCrashes in the turn; then return the first point before that 
		 * point that exceeds half of the entry speed into the turn.
		 */
		int turnStart = averageSpeed.getFromIdx();
		int crashIdx = -1;
		Level logLevel = Level.FINE;
		// The scan runs from turn start to the center inclusive, and stops at the first slow
		// point.
		for (int idx = turnStart; idx <= turnCenter; idx++) {
			SpeedRecord r1 = speedData.speedRecords.get(idx);
			
			if (Util.speedInKnots(speedData.getSpeed(r1)) <= maxSpeedForCrashes) {
				crashIdx = idx;
				break;
			}
		}
		
		if (crashIdx < 0) {
			logger.log(logLevel, " no speed below " + Util.format1(maxSpeedForCrashes) + " found between "
											+ turnStart + "-" + turnCenter);
			return;
		}

		// This parses the formatted knots string stored above, so it relies on Util.format1
		// writing text that Double.parseDouble accepts. An entry of 24.0 knots gives a threshold
		// of 12.0. An entry of 3.0 gives max(2, 1.5) = 2.
		double minSpeedToCheck = Math.max(maxSpeedForCrashes, 0.5 * Double.parseDouble(averageSpeed.getAttribute(MAX_SPEED_IN)));
		logger.log(logLevel, " crashIdx " + crashIdx + " minSpeedToCheck " + Util.format1(minSpeedToCheck));
		int lastFastPoint = -1;
		for (int idx = crashIdx-1; idx >= turnStart; idx--) {
			SpeedRecord r1 = speedData.speedRecords.get(idx);
			double speed = Util.speedInKnots(speedData.getSpeed(r1));
			logger.log(logLevel, " idx " + idx + " speed " + Util.format1(speed));
			if (speed >= minSpeedToCheck) {
				lastFastPoint = idx;
				break;
			}
		}
		
		if (lastFastPoint < 0) {
			logger.log(logLevel, " *** no point with speed >= " + Util.format1(minSpeedToCheck) + " found!");
		} else {
			SpeedRecord r1 = speedData.speedRecords.get(lastFastPoint);
			// we'll check the course for this run
			int centerCourseDegrees = r1.course / 100;
			int absAngleToWind = Math.abs(Util.headingIn180Degrees(windAngle - centerCourseDegrees));
			// A crash is assumed only when the last fast course lies between 75 and 105 degrees
			// off the wind.
			if (absAngleToWind >= 75 &&  absAngleToWind <= 105) {
				logger.log(logLevel, " presumed straight line crash at turnCenter " + turnCenter + " angle to wind " + absAngleToWind + " at " + lastFastPoint);
				averageSpeed.addAttribute(TYPE, CRASH);
			} else {
				logger.log(logLevel, " not a straight line crash at turnCenter " + turnCenter + " angle to wind " + absAngleToWind + " at " + lastFastPoint);
			}
		}
	}

	private int findNextTurnCenter(int lastTurnCenter, int turnHalfLen) {

		int nextRunStart = findNextRunstartInTurn(lastTurnCenter, turnHalfLen);
		if (nextRunStart < 0)
			return -1;

		// findTurnCenterNear reads courseIn, directionChange, beforeIdx and afterIdx, which
		// isNearTurn sets for the run start just returned. findNextRunstartInTurn returns right
		// after isNearTurn succeeds, so those fields still describe this turn. Calling these steps
		// in another order would mix data from different turns.
		int turnCenter = findTurnCenterNear(nextRunStart, turnHalfLen);

		logger.log(Level.FINE, "\nInitial turn center: " +turnCenter 
				+ " lastTurnCenter " + lastTurnCenter + " nextRunStart " + nextRunStart);			

		turnCenter = pointNear180Degrees(turnCenter, lastTurnCenter, turnHalfLen);

		return turnCenter;
	}

	/**
	 * Look near the specified point to find the (pseudo) center of the turn. A
	 * turn generally shows direction change near 180 degrees. In the unusual case where
	 * a turn begins right after end of previous turn, choose another point.
	 * 
	 * @param turnCenter
	 *            specified point
	 * @param lastTurnCenter turn center of previous turn 
	 * @param turnHalfLen 
	 * @return turn center near specified point
	 */
	private int pointNear180Degrees(int turnCenter, int lastTurnCenter, int turnHalfLen) {
		Level logLevel = Level.FINEST;
		int win_direction = PolarPlot.getWindDirection();
		int maxPointsToUse = numPointsToUse(2);
		int closeEnough = 3; // degrees

		int angleToWind = Math.abs(calcAngleToWind(turnCenter, win_direction));

		// get difference from 180 degrees.
		int diffFromCenterAngle = Math.min(angleToWind, 180 - angleToWind);
		if (diffFromCenterAngle <= closeEnough) {
			logger.log(logLevel, "  -> diffFromCenterAngle (" + diffFromCenterAngle + ") is closeEnough, using turn center ");
			return turnCenter;
		}
		logger.log(logLevel, "  diffFromCenterAngle = " + diffFromCenterAngle + " at turnCenter ");
		
		// Try moving in either direction from turnCenter, a fixed number of
		// points, to see if they're a better choice
		int bestAngle = diffFromCenterAngle;
		int bestIdx = turnCenter;
		// 01 is an octal literal equal to 1. The inner loop checks turnCenter-dx before
		// turnCenter+dx and returns the first point within closeEnough.
		for (int dx = 01; dx <= maxPointsToUse; dx++) {
			for (int idx = turnCenter - dx; idx <= turnCenter + dx; idx = idx + 2 * dx) {
				// A candidate must lie after the previous center, before the last record, and more
				// than turnHalfLen meters from the previous center.
				if (idx > lastTurnCenter && idx < speedData.speedRecords.size() - 1) {
					double distance = Math.abs(Util.internalDistanceToMeters(
							speedData.speedRecords.get(idx).dopplerDistance
							- speedData.speedRecords.get(lastTurnCenter).dopplerDistance));
					if (distance <= turnHalfLen) {
						logger.log(logLevel, "  too close to previous center at idx " + idx);
						continue;
					}
					angleToWind = Math.abs(calcAngleToWind(idx, win_direction));

					// Get difference from 180 degrees.
					diffFromCenterAngle = Math.min(angleToWind, 180 - angleToWind);
					logger.log(logLevel, "  diffFromCenterAngle = " + diffFromCenterAngle + " at idx " + idx);
					if (diffFromCenterAngle <= closeEnough) {
						logger.log(logLevel, "  -> better diffFromCenterAngle (" + diffFromCenterAngle + ") by moving center  to " + idx);
						return idx;
					}
					if (diffFromCenterAngle < bestAngle) {
						bestAngle = diffFromCenterAngle;
						bestIdx = idx;
					}
				}
			}
		}
		logger.log(logLevel, "  -> best diffFromCenterAngle (" + bestAngle + ") at " + bestIdx);
		return bestIdx;
	}

	private int calcAngleToWind(int idx, int win_direction) {
		int direction = speedData.speedRecords.get(idx).course / 100;
		return Util.headingIn180Degrees(win_direction - direction);
	}

	/**
	 * Look for best turn center near an index we believe is within a turn. A
	 * turn center is defined as the point that cuts the resulting course
	 * change in half.
	 * 
	 * @param nextRunStart
	 *            Presumed start of turn
	 * @param turnHalfLen 
	 * @return index of the best turn center found
	 */
	private int findTurnCenterNear(int nextRunStart, int turnHalfLen) {

		// The center is the point where the change from courseIn reaches half the total. For
		// example, a change of 15000 gives a target of 7500 and closeEnough of 150.0, which is 1%
		// of the change.
		int turnCenterChangeTarget = directionChange / 2;

		double maxDistance = turnHalfLen / 2.0;
		
		int bestIdx = nextRunStart;
		int initialCourse = courseIn.getInitialCourse();
		int bestChange = Math.abs(speedData.calcDirectionChange(initialCourse, speedData.speedRecords.get(nextRunStart).course) - turnCenterChangeTarget);
		float closeEnough = (directionChange / 100.0f);

		// try to find a point before nextRunStart with course change
		for (int i = nextRunStart - 1; i > (beforeIdx + nextRunStart) / 2; i--) {

			double distanceRunStart = Util.internalDistanceToMeters(speedData.speedRecords
					.get(nextRunStart).dopplerDistance
					- speedData.speedRecords.get(i).dopplerDistance);
			if (distanceRunStart > maxDistance)
				continue;
			int dirChange = Math.abs(speedData.calcDirectionChange(initialCourse, speedData.speedRecords.get(i).course) - turnCenterChangeTarget);
			if (dirChange < bestChange) {
				bestChange = dirChange;
				bestIdx = i;
				if (bestChange <= closeEnough) {
					return i;
				}
			}
		}

		// try to find a point after nextRunStart with course change
		for (int i = nextRunStart + 1; i < (afterIdx + nextRunStart) / 2; i++) {
			
			double distanceRunStart = Util.internalDistanceToMeters(speedData.speedRecords
					.get(i).dopplerDistance
					- speedData.speedRecords.get(nextRunStart).dopplerDistance);
			if (distanceRunStart > maxDistance)
				continue;
			int dirChange = Math.abs(speedData.calcDirectionChange(initialCourse, speedData.speedRecords.get(i).course) - turnCenterChangeTarget);
			if (dirChange < bestChange) {
				bestChange = dirChange;
				bestIdx = i;
				if (bestChange <= closeEnough) {
					return i;
				}
			}
		}
		
		return bestIdx;
	}

	/**
	 * Go up from lastStart (relative to index in turn, that is, either within
	 * turnHalfLen meters before or after a presumed turn center) until we find
	 * a new start of run that occurs with turnHalfLen of a course change turn.
	 * 
	 * @param lastStart
	 *            last index within turn
	 * @param turnHalfLen 
	 * @return index of next run start in course change turn
	 */
	private int findNextRunstartInTurn(int lastStart, int turnHalfLen) {
		Level logLevel = Level.OFF;

		SpeedRecord lastRecord = speedData.speedRecords.get(lastStart);
		int lastRun = lastRecord.runNr;
		// A run start qualifies only if it lies at least turnHalfLen meters past lastStart and
		// isNearTurn accepts it. The last record is never examined.
		for (int i = lastStart + 1; i < speedData.size()-1; i++) {
			SpeedRecord r = speedData.speedRecords.get(i);
			if (r.runNr > lastRun) {
				logger.log(logLevel, "Checking start of run " + r.runNr + " at " + i );
				lastRun = r.runNr;
				double distanceFromLast = Util.internalDistanceToMeters(r.dopplerDistance - lastRecord.dopplerDistance);
				logger.log(logLevel, "Checking start of run " + r.runNr + " at " + i + " distance: " + Util.format1(distanceFromLast));
				if (distanceFromLast >= turnHalfLen) {
					boolean nearTurn = isNearTurn(i, turnHalfLen);
					logger.log(logLevel, " nearTurn = " + nearTurn );
					if (nearTurn)
						// Start of turn detected
						return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Check if speeds stay at or below a minimum speed over the specified range 
	 * 
	 * @param fromIdx
	 *            start index for sub-list of speeds
	 * @param toIdx
	 *            end index for sub-list of speeds
	 * @return true if no speed over the indicated range exceeds the minimum speed
	 */
	private boolean speedBelowMin(int fromIdx, int toIdx) {

		// fromIdx is inclusive and toIdx exclusive, so an empty range returns true.
		for (int i = fromIdx; i < toIdx; i++) {
			if (speedData.getSpeed(speedData.speedRecords.get(i)) > minSpeedBeforeTurn) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a "typical" increase in speed corresponding to one point. This
	 * depends on the typical dt interval; for smaller dt, it's more reasonable
	 * to expect that speeds will increase more from record to record.
	 * 
	 * @return "typical" increase in speed corresponding to one point
	 */
	private double perPointIncrease() {
		return (speedData.getTypicalDt() > 250 ? .25 : .10);
	}

	/**
	 * Returns true if a given point is presumed to be at the beginning
	 * of a course change that is consistent with a typical turn.
	 * <p>
	 * Criteria for returning true are: 
	 * <ul><li> speed has been above a minimum value at some point within turnHalfLen meters before that point
	 * <li> course in degrees before and after that point differs by more than minDirectionChange;
	 * </ul>
	 * 
	 * @param runStartIdx
	 *            index in speeds at the beginning of a presumed turn
	 * @param turnHalfLen 
	 * @return true if a given point it's a typical course-change turn
	 */
	private boolean isNearTurn(int runStartIdx, int turnHalfLen) {

		// Returns false if there is no point turnHalfLen meters before, if every speed before the
		// run start is at or below minSpeedBeforeTurn, or if afterIdx reaches the last record.
		beforeIdx = speedData.findIdxNearestDistanceBefore(runStartIdx, turnHalfLen);
		if (beforeIdx < 0)
			return false;

		if (speedBelowMin(beforeIdx, runStartIdx)) {
			logger.finest("speedBelowMin => isNearTurn = false  ");
			return false;
		}

		afterIdx = speedData.findIdxNearestDistanceAfter(runStartIdx, turnHalfLen);
		if (afterIdx >= speedData.size() - 1)
			return false;
		
		// Find the course before and after the run start
		courseIn = new CourseForRun(speedData, speedData.speedRecords.get(beforeIdx));
		// Each course estimate is seeded at the end farthest from the run start and adds points
		// toward it.
		for (int i = beforeIdx + 1; i < runStartIdx; i++)
			courseIn.addPoint(speedData.speedRecords.get(i));
		
		courseOut = new CourseForRun(speedData, speedData.speedRecords.get(afterIdx));
		for (int i = afterIdx - 1; i > runStartIdx; i--)
			courseOut.addPoint(speedData.speedRecords.get(i));
		
		logger.finest("courseIn used " + courseIn.getNumPointsUsed() + " points, courseOut used " + courseOut.getNumPointsUsed());

		directionChange = speedData.calcDirectionChange(courseIn.getInitialCourse(), courseOut.getInitialCourse());
		// The change must be strictly greater than the threshold.
		boolean hasDirectionChange = (directionChange > SpeedData.minDirectionChange);
		logger.finest(" directionChange = " + directionChange 
				+ " (" + courseIn.getInitialCourse()/100 + " - " + courseOut.getInitialCourse()/100 + ")  => hasDirectionChange = " + hasDirectionChange);
		return hasDirectionChange;
	}
}
