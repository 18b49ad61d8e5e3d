/*
 * Holds one averaged speed result: the speed with its max, two-sigma and average errors, the
 * record-index and run-number range it covers, start and end times, and optional string
 * attributes. Instances sort fastest first. Several results can be summed with add and then scaled
 * by divideBy to average them, and markAsInvalid negates the speed so the result sorts after valid
 * ones.
 */
package org.quatabex.data;

import java.util.HashMap;

public class AverageSpeed implements Comparable<AverageSpeed> {
	public static final int INVALID_RUN = -1;
	/**
	 * True until setSpeed or add is called; the copy constructor carries it over.
	 */
	private boolean empty = true;

	private double speed;
	private double maxError;
	private double twoSigmaError;
	private double averageError;
	private int fromIdx;
	private int toIdx;
	private int runNrFrom = INVALID_RUN;
	private int runNrTo = INVALID_RUN;

	private DateTime startTime;
	private DateTime endTime;
	private boolean filtered = false;

	private HashMap<String, String> attributes;

	public AverageSpeed() {
	}

	// copy constructor
	public AverageSpeed(AverageSpeed orig) {
		this.empty = orig.empty;

		this.speed = orig.speed;
		this.maxError = orig.maxError;
		this.twoSigmaError = orig.twoSigmaError;
		this.averageError = orig.averageError;
		this.fromIdx = orig.fromIdx;
		this.toIdx = orig.toIdx;
		this.runNrFrom = orig.runNrFrom;
		this.runNrTo = orig.runNrTo;

		this.startTime = orig.startTime;
		this.endTime = orig.endTime;
		this.filtered = orig.filtered;
		// The attribute map is cloned so the copy's attributes can change on their own; the
		// DateTime references are shared.
		this.attributes = orig.attributes == null ? null : (HashMap<String, String>) orig.attributes.clone();
	}

	@Override
	public int compareTo(AverageSpeed otherSpeed) {
		// Descending by speed: this 20 and other 25 give signum(5) = 1, so this sorts after. Using
		// signum instead of casting the difference keeps gaps below 1 from truncating to 0.
		return (int) Math.signum(otherSpeed.speed - this.speed);
	}

	public void markAsInvalid() {
		// Only positive speeds are negated, so a second call keeps the value negative instead of
		// flipping it back; zero stays zero.
		if (this.speed > 0)
			this.speed = -this.speed;
	}

	public String getStartTimeString() {
		if (startTime == null)
			return "";
		return startTime.timeString();
	}

	public String getEndTimeString() {
		if (endTime == null)
			return "";
		return endTime.timeString();
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.empty = false;
		this.speed = speed;
	}

	public double getMaxError() {
		return maxError;
	}

	public void setMaxError(double maxError) {
		this.maxError = maxError;
	}

	public double getTwoSigmaError() {
		return twoSigmaError;
	}

	public void setTwoSigmaError(double twoSigmaError) {
		this.twoSigmaError = twoSigmaError;
	}

	public double getAverageError() {
		return averageError;
	}

	public void setAverageError(double averageError) {
		this.averageError = averageError;
	}

	public int getFromIdx() {
		return fromIdx;
	}

	public void setFromIdx(int fromIdx) {
		this.fromIdx = fromIdx;
	}

	public int getToIdx() {
		return toIdx;
	}

	public void setToIdx(int toIdx) {
		this.toIdx = toIdx;
	}

	public int getRunNrFrom() {
		return runNrFrom;
	}

	public void setRunNrFrom(int runNrFrom) {
		this.runNrFrom = runNrFrom;
	}

	public int getRunNrTo() {
		return runNrTo;
	}

	public void setRunNrTo(int runNrTo) {
		this.runNrTo = runNrTo;
	}

	public DateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(DateTime startTime) {
		this.startTime = startTime;
	}

	public DateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(DateTime endTime) {
		this.endTime = endTime;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty() {
		this.empty = true;
	}

	/**
	 * Only the speed and the three error fields are summed; indices, runs, times and attributes
	 * stay unchanged.
	 */
	public void add(AverageSpeed other) {
		this.empty = false;
		this.speed += other.speed;
		this.maxError += other.maxError;
		this.twoSigmaError += other.twoSigmaError;
		this.averageError += other.averageError;
	}

	public void divideBy(int n) {
		// Double division does not throw, so n = 0 gives infinity or NaN.
		this.speed /= n;
		this.maxError /= n;
		this.twoSigmaError /= n;
		this.averageError /= n;
	}

	/**
	 * Returns the previous value for the key, or null if there was none.
	 */
	public String addAttribute(String key, String value) {
		if (attributes == null)
			attributes = new HashMap<String, String>();

		String oldValue = attributes.put(key, value);

		return oldValue;
	}

	public String getAttribute(String key) {
		// Gives an empty string before any attribute is set, but get returns null for a missing
		// key once the map exists.
		if (attributes == null)
			return "";

		return attributes.get(key);
	}
}
