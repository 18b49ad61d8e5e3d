/*
 * Flags suspect GPS speed records with one-character codes and reports the limits used. Limits
 * live in the shared preferences node, and the rate-dependent ones are kept per rate of 1, 5 and
 * 10 Hz. checkFilters loads the active limits for a track's typical time step, then flags and
 * tallies each record in a Filtercounts. defaultOrMoreStringent and appendHtmlDescription read the
 * limits and rate left by the latest checkFilters call. initializeSettings registers each setting
 * with the filter dialog.
 */
package org.quatabex.data;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.quatabex.GPS_Speedreader;
import org.quatabex.gui.actions.FilterDialogAction;

public class SpeedFilters {
	public static final String USE_DEFAULTS = "UseDefaultFilters";
	public static final String USE_FILTERS = "UseFilters";
	public static final String MIN_SPEED = "MinSpeed";
	public static final String MIN_SATS = "MinSats";
	public static final String MAX_SDOP = "MaxSDOP";
	public static final String MAX_SACC = "MaxSACC";
	public static final String MAX_ACC = "MaxAccerlation";

	public static final String FILTER_PREF_GROUP = "Filter settings";

	/**
	 * Set on records through setFilterFlag; ALL_FILTERS joins all seven codes in this order.
	 */
	public static final char minSpeedFilter = 'V';
	public static final char minSatFilter = 'S';
	public static final char sdopFilter = '+';
	public static final char accelFilter = 'A';
	public static final char wrongTimeFilter = 'T';
	public static final char missingPtFilter = '-';
	public static final char deletedPtFilter = 'D';

	public static final String ALL_FILTERS = ""
			+ minSpeedFilter + minSatFilter + sdopFilter + accelFilter
			+ wrongTimeFilter + missingPtFilter + deletedPtFilter;

	private boolean useDefaults = true;
	private boolean useFilters = true;

	public boolean isUseFilters() {
		return useFilters;
	}

	/**
	 * Writes to the preferences only when the value changes.
	 */
	public void setUseFilters(boolean useFilters) {
		if (useFilters != this.useFilters) {
			this.useFilters = useFilters;
			Settings.getPrefs().putBoolean(USE_FILTERS, useFilters);
		}
	}

	private static final double minSpeedDefault = 0.6d; // knots
	private static final int minSatsDefault = 5;

	/**
	 * Parallel arrays indexed by indexForDt: 0 is 1000 ms, 1 is 200 ms and 2 is 100 ms. Preference
	 * keys append the millisecond value, e.g. MaxSDOP200.
	 */
	private static final int[] msBetweenPointsThresholds = { 1000, 200, 100 };
	private static final String rateLabels[] = { "1 Hz",
			"5 Hz",
			"10 Hz", };
	private static final double[] maxSAccDefaults = { 1.2, 1.2, 1.2 };
	private static final double[] maxSDOPDefaults = { 2.0d, 4d, 4d };
	private static final double[] maxAccDefaults = { 4.0, 8d, 16d };

	// initialize settings
	public static void initializeSettings() {
		SpeedFilters speedFilters = new SpeedFilters();

		speedFilters.useDefaults = FilterDialogAction.getAction().addDisablingDefaultBoolean(
				FILTER_PREF_GROUP, USE_DEFAULTS,
				"Use default settings for filters", speedFilters.useDefaults);
		// applyDefaults writes every default into the preferences before the remaining dialog
		// entries are registered.
		if (speedFilters.useDefaults) {
			speedFilters.applyDefaults();
		}
		speedFilters.useFilters = FilterDialogAction.getAction().addBoolean(FILTER_PREF_GROUP,
				USE_FILTERS,
				"Apply filters",
				speedFilters.useFilters);
		speedFilters.minSpeed = FilterDialogAction.getAction().addDouble(FILTER_PREF_GROUP, MIN_SPEED,
				"Min. speed", speedFilters.minSpeed, 0f, 10f);
		speedFilters.minSats = FilterDialogAction.getAction().addInt(FILTER_PREF_GROUP, MIN_SATS,
				"Min. satellites", speedFilters.minSats, 0, 32);

		// rate-dependent limits
		for (int i = 0; i < msBetweenPointsThresholds.length; i++) {
			String group = "For " + rateLabels[i] + ":";
			int ms = msBetweenPointsThresholds[i];
			speedFilters.maxSAccs[i] = FilterDialogAction.getAction().addDouble(group, MAX_SACC + ms,
					"Max. error (Motion/u-blox sAcc)", speedFilters.maxSAccs[i],
					0f, 10f);
			speedFilters.maxSDOPs[i] = FilterDialogAction.getAction().addDouble(group, MAX_SDOP + ms,
					"Max. error (Locosys SDOP)", speedFilters.maxSDOPs[i],
					0f, 10f);
			speedFilters.maxAccs[i] = FilterDialogAction.getAction().addDouble(group, MAX_ACC + ms,
					"Max. acceleration", speedFilters.maxAccs[i],
					0f, 500f);
		}

	}

	/**
	 * The arrays are per-instance copies, so applyDefaults can overwrite them without changing the
	 * default arrays.
	 */
	private double minSpeed = minSpeedDefault; // knots
	private int minSats = minSatsDefault; // #sats
	private double[] maxSAccs = Arrays.copyOf(maxSAccDefaults,
			maxSAccDefaults.length); // u-blox sAcc limit per rate
	private double[] maxSDOPs = Arrays.copyOf(maxSDOPDefaults,
			maxSDOPDefaults.length); // Locosys SDOP limit per rate
	private double[] maxAccs = Arrays.copyOf(maxAccDefaults,
			maxAccDefaults.length); // acceleration limit per rate

	/**
	 * Resets every setting to its default and stores each one, including all three entries of each
	 * rate-dependent array.
	 */
	private void applyDefaults() {
		useDefaults = true;
		Settings.getPrefs().putBoolean(USE_DEFAULTS, useDefaults);
		useFilters = true;
		Settings.getPrefs().putBoolean(USE_FILTERS, useFilters);
		minSpeed = minSpeedDefault;
		Settings.getPrefs().putDouble(MIN_SPEED, minSpeed);
		minSats = minSatsDefault;
		Settings.getPrefs().putInt(MIN_SATS, minSats);
		// now the rate-dependent values:
		for (int i = 0; i < msBetweenPointsThresholds.length; i++) {
			int ms = msBetweenPointsThresholds[i];
			maxSAccs[i] = maxSAccDefaults[i];
			Settings.getPrefs().putDouble(MAX_SACC
					+ msBetweenPointsThresholds[i], maxSAccs[i]);
			maxSDOPs[i] = maxSDOPDefaults[i];
			Settings.getPrefs().putDouble(MAX_SDOP
					+ msBetweenPointsThresholds[i], maxSDOPs[i]);
			maxAccs[i] = maxAccDefaults[i];
			Settings.getPrefs().putDouble(MAX_ACC
					+ msBetweenPointsThresholds[i], maxAccs[i]);
		}
	}

	/**
	 * Uses typicalDt and the active limits set by the last checkFilters call, so it must follow
	 * one. It returns false if the satellite minimum is below its default, or if the error limit
	 * for the device type or the acceleration limit is above the default for this rate.
	 */
	public boolean defaultOrMoreStringent(boolean isUblox) {
		if (isUseDefaults()) {
			return true;
		}
		if (!isUseFilters()) {
			return false; // not default and no filters
		}
		// filters are being used - need to check if non-default values (also
		// for rate)
		if (minSats < minSatsDefault) {
			return false;
		}
		int idx = indexForDt(typicalDt);
		// check accuracy - either u-blox sAcc or Locosys SDOP
		if (isUblox) {
			if (maxSAcc > maxSAccDefaults[idx]) {
				return false;
			}
		} else {
			if (maxSDOP > maxSDOPDefaults[idx]) {
				return false;
			}
		}
		// check acceleration
		if (maxAcc > maxAccDefaults[idx]) {
			return false;
		}

		return true; // good enough(!)
	}

	/**
	 * With defaults on, they are rewritten first, so the reads below return defaults. Each active
	 * limit comes from the key for the chosen rate, falling back to the array entry.
	 */
	public void updateSettingsForRate(int typicalDt) {
		useDefaults = Settings.getPrefs().getBoolean(USE_DEFAULTS, useDefaults);
		if (useDefaults) {
			this.applyDefaults();
		}
		useFilters = Settings.getPrefs().getBoolean(USE_FILTERS, useFilters);
		minSpeed = Settings.getPrefs().getDouble(MIN_SPEED, minSpeed);
		minSats = Settings.getPrefs().getInt(MIN_SATS, minSats);
		int idx = indexForDt(typicalDt);
		maxSAcc = Settings.getPrefs()
				.getDouble(MAX_SACC + msBetweenPointsThresholds[idx],
						maxSAccs[idx]);
		maxSDOP = Settings.getPrefs()
				.getDouble(MAX_SDOP + msBetweenPointsThresholds[idx],
						maxSDOPs[idx]);
		maxAcc = Settings.getPrefs()
				.getDouble(MAX_ACC + msBetweenPointsThresholds[idx],
						maxAccs[idx]);
	}

	/**
	 * An exact 200 or 100 wins; otherwise the last threshold above typicalDt is used. So 150 gives
	 * 1, 50 gives 2, and 500 stays at 0 (1 Hz).
	 */
	private int indexForDt(int typicalDt) {
		int idx = 0; // 1 Hz by default
		for (int i = 1; i < msBetweenPointsThresholds.length; i++) {
			if (typicalDt == msBetweenPointsThresholds[i]) {
				idx = i; // exact!
				break;
			}
			if (typicalDt < msBetweenPointsThresholds[i]) {
				idx = i;
			}
		}
		return idx;
	}

	/**
	 * Set by checkFilters and read later by defaultOrMoreStringent, appendHtmlDescription and
	 * rateString.
	 */
	private int typicalDt;

	private boolean isUblox;

	/**
	 * Active limits for the current rate, filled by updateSettingsForRate.
	 */
	private double maxSAcc;

	private double maxSDOP;

	private double maxAcc;

	/**
	 * Shared by all instances and reset at the start of each checkFilters call, so they hold only
	 * the latest call's results.
	 */
	public static int numFiltered = 0;
	public static int numSDOPOnly = 0;
	public static int numSDOPOnly10 = 0;

	public Filtercounts checkFilters(List<SpeedRecord> speedRecords,
			int typicalDt, boolean hasDopplerSpeeds, boolean hasSdop,
			boolean hasSats, boolean isUblox) {
		this.typicalDt = typicalDt;
		// Stored so appendHtmlDescription shows the error limit this track was checked with.
		this.isUblox = isUblox;
		// first, set actual filter values based on the rate
		// use defaults if user so selected; set user values to defaults
		this.updateSettingsForRate(typicalDt);

		Filtercounts filtercounts = new Filtercounts();
		numSDOPOnly = 0;
		numFiltered = 0;
		numSDOPOnly10 = 0;
		// Counts skipped records too, so the index given to Filtercounts.add is the record's
		// position in the list.
		int i = 0;
		for (SpeedRecord speedRecord : speedRecords) {
			// Only the satellite, acceleration and error filters increment this; the min. speed
			// filter does not.
			int filtersTriggered = 0; // reset on new record
			if (speedRecord.isMissingAndNotInterpolated()) {
				// skip this record since it is useless for analysis
				i++;
				continue;
			}
			boolean bad = false;
			// check all filters, even when one has already triggered
			double speed = Util
					.speedInKnots(hasDopplerSpeeds ? speedRecord.dopplerSpeed
							: speedRecord.posSpeed);
			// Compares Doppler speed when the track has it, otherwise position speed, both in
			// knots.
			if (speed < minSpeed) {
				speedRecord.setFilterFlag(minSpeedFilter);
				filtercounts.add(i, minSpeedFilter, speed);
				bad = true;
			}
			if (hasSats) {
				if (speedRecord.numSats < minSats) {
					speedRecord.setFilterFlag(minSatFilter);
					filtercounts.add(i, minSatFilter, speed);
					bad = true;
					filtersTriggered++;
				}
			}
			if (Util.accelerationInMS2(speedRecord.acceleration) > maxAcc) {
				speedRecord.setFilterFlag(accelFilter);
				filtercounts.add(i, accelFilter, speed);
				bad = true;
				filtersTriggered++;
			}
			if (hasSdop) {
				// this one checks error (either Locosys SDoP or u-blox sAcc)
				if (Util.speedInKnots(speedRecord.sdop) > (isUblox ? maxSAcc
						: maxSDOP)) {
					speedRecord.setFilterFlag(sdopFilter);
					filtercounts.add(i, sdopFilter, speed);
					bad = true;
					// A record flagged for low speed and error, but not satellites or
					// acceleration, still counts as error-only. numSDOPOnly10 also needs a Doppler
					// speed above 10 knots.
					if (filtersTriggered == 0) {
						// only count if no satellite or acceleration filter triggered
						numSDOPOnly++;
						if (Util.speedInKnots(speedRecord.dopplerSpeed) > 10.0d) {
							numSDOPOnly10++;
						}
					}
					filtersTriggered++;
				}
			}
			// A record with several flags adds one to numFiltered.
			if (bad) {
				numFiltered++;
				filtercounts.numFiltered++;
			}
			i++;
		}
		// Records are flagged above regardless of useFilters; the message only reports that
		// setting.
		GPS_Speedreader.message(filtercounts.description() + "\n"
				+ (this.useFilters ? "Filters were applied"
						: "Filters were NOT applied"));
		return filtercounts;
	}

	/**
	 * The error row shows sAcc for u-blox tracks and SDOP otherwise, as set by the last
	 * checkFilters.
	 */
	public void appendHtmlDescription(StringBuilder sb) {
		sb.append("<p>Recording rate: ").append(rateString()).append("</p>");
		if (useFilters) {
			sb.append("<hr>\n");
			sb.append("<h2>Filter settings:</h2>");
			sb.append("<table cellpadding=\"10\" style=\"text-align: right;\">\n");
			sb.append("<tr style=\"text-align: center;\"><th>Filter</th><th>Threshold</th></tr>\n");
			sb.append("<tr><td>Max. error (SDoP)</td><td>")
					.append(Util.format1(isUblox ? maxSAcc : maxSDOP)).append("</td></tr>\n");
			sb.append("<tr><td>Min. satellites</td><td>")
					.append(Util.format1(minSats)).append("</td></tr>\n");
			sb.append("<tr><td>Min. speed</td><td>")
					.append(Util.format1(minSpeed)).append("</td></tr>\n");
			sb.append("<tr><td>Max. acceleration</td><td>")
					.append(Util.format1(maxAcc)).append("</td></tr>\n");
			sb.append("</table>\n");
		} else {
			// add some description that filters were NOT applied
			sb.append("<p><span style='color:red'>No filters applied</span></p>");
		}
		sb.append("<hr>");
	}

	/**
	 * The three standard steps map to whole numbers; any other is converted, e.g. 250 ms gives
	 * 1000 / 250 = 4.0, formatted by Util.format1.
	 */
	private String rateString() {
		String result;
		if (typicalDt == 100) {
			result = "10";
		} else if (typicalDt == 200) {
			result = "5";
		} else if (typicalDt == 1000) {
			result = "1";
		} else {
			double hz = 1000.0d / typicalDt;

			result = Util.format1(hz);
		}
		return result + " Hz";
	}

	public boolean isUseDefaults() {
		return this.useDefaults;
	}

	/**
	 * Unlike setUseFilters, this writes to the preferences even when the value is unchanged.
	 */
	public void setUseDefaults(boolean useDefaults) {
		this.useDefaults = useDefaults;
		Settings.getPrefs().putBoolean(USE_DEFAULTS, useDefaults);
	}

	/**
	 * An exact missing-point or wrong-time code gets a grey shade; otherwise any string containing
	 * the error code is red and any other non-empty one orange, e.g. "S+" is red and "VA" orange.
	 * Null or empty gives null, meaning no background.
	 */
	public static Color getTableFilterColor(String filterString) {
		Color problemColor = null; // no background
		if (filterString != null && filterString.length() > 0) {
			if (filterString.equals(SpeedFilters.missingPtFilter + "")) {
				problemColor = Color.lightGray;
			} else if (filterString.equals(SpeedFilters.wrongTimeFilter + "")) {
				problemColor = Color.gray;
			} else if (filterString.contains(SpeedFilters.sdopFilter + "")) {
				problemColor = Color.red;
			} else {
				problemColor = Color.orange;
			}
		}
		return problemColor;
	}
}
