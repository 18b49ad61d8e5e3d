/*
 * Keeps user settings in one Java Preferences node, reached through getPrefs. String lists are
 * joined by a separator, colors are stored as packed ints and bounds as four ints under suffixed
 * keys. The boolean flags are read fresh on each call.
 */
package org.quatabex.data;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.junit.Test;

public class Settings {
	public static final int maxTypicalDtToAllowInterpolation = 500;

	/**
	 * Read once, when the class is initialized, with 5 used when the key is absent.
	 */
	public static int numTopSpeeds = Settings.getPrefs().getInt(
			"NUM_SPEED_RESULTS", 5);

	public static Preferences getPrefs() {
		return Preferences.userRoot().node("org/quatabex/GPSReader");
	}

	/**
	 * Returns defaults when the key is missing or empty, and after any exception, which is printed
	 * to standard output; otherwise a stored "a@#@*b" yields a list of a and b.
	 */
	public static List<String> getStrings(String key, List<String> defaults) {
		try {
			Preferences prefs = getPrefs();
			String concat = prefs.get(key, null);
			if (concat == null || concat.length() == 0) {
				return defaults;
			}
			// String.split drops trailing empty strings, so an empty last value is lost on
			// reading.
			String[] split = concat.split(SEPARATOR_PATTERN);
			return new Vector<String>(Arrays.asList(split));
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return defaults;
	}

	private static final String SEPARATOR = "@#@*";
	/**
	 * The separator with each character escaped, because split takes a regular expression in which
	 * * is a quantifier.
	 */
	private static final String SEPARATOR_PATTERN = "\\@\\#\\@\\*";

	/**
	 * Puts the separator between values but not after the last; an empty list stores an empty
	 * string, which getStrings reads back as its defaults.
	 */
	public static void putStrings(String key, List<String> values) {
		Preferences prefs = getPrefs();
		int numTokens = values.size();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < numTokens; i++) {
			// values must not contain the separator, or they are split on reading
			sb.append(values.get(i));
			if (i < numTokens - 1)
				sb.append(SEPARATOR);
		}
		prefs.put(key, sb.toString());
	}

	public static void putColor(String key, Color color) {
		Preferences prefs = getPrefs();
		prefs.putInt(key, color.getRGB());
	}

	public static void putBounds(String key, Rectangle rect) {
		Preferences prefs = getPrefs();
		prefs.putInt(key + "_H", rect.height);
		prefs.putInt(key + "_W", rect.width);
		prefs.putInt(key + "_X", rect.x);
		prefs.putInt(key + "_Y", rect.y);
	}

	/**
	 * Overwrites the given rectangle in place and returns it; a field whose key is absent keeps
	 * its current value.
	 */
	public static Rectangle getBounds(String key, Rectangle rect) {
		Preferences prefs = getPrefs();
		rect.height = prefs.getInt(key + "_H", rect.height);
		rect.width = prefs.getInt(key + "_W", rect.width);
		rect.x = prefs.getInt(key + "_X", rect.x);
		rect.y = prefs.getInt(key + "_Y", rect.y);
		return rect;
	}

	/**
	 * The one-argument Color constructor ignores alpha, so a stored color comes back opaque.
	 */
	public static Color getColor(String key, Color defaultColor) {

		Preferences prefs = getPrefs();
		return new Color(prefs.getInt(key, defaultColor.getRGB()));
	}

	@Test
	public void testGetSetColor() throws IOException {
		String testKey = "__testColor__";
		// The finally block removes the test key even when a check throws.
		try {
			for (int i = 0; i < 255; i += 16) {
				checkColorSaving(testKey, new Color(i, i, i));
				checkColorSaving(testKey, new Color(i, 0, 50));
				checkColorSaving(testKey, new Color(1, i, Math.min(i * 2, 255)));
			}
		} finally {
			Preferences prefs = Settings.getPrefs();
			prefs.remove(testKey);
		}
	}

	public void checkColorSaving(String testKey, Color color) {
		Settings.putColor(testKey, color);
		Color fromPrefs = Settings.getColor(testKey, Color.BLACK);
		if (!color.equals(fromPrefs)) {
			throw new AssertionError("Saved color (" + color
					+ ") differs from preferences color (" + fromPrefs + ")");
		}
	}

	/**
	 * These flags are read from the preferences on each call, so a change applies at the next
	 * call.
	 */
	public static boolean showDeveloperItems() {
		return Settings.getPrefs().getBoolean("__DEVELOPER", false);
	}

	public static boolean useLastPointForMissingInGraphs() {
		return Settings.getPrefs().getBoolean("USE_LAST_PTS_FOR_MISSING", true);
	}

	public static boolean allowTimeErrors() {
		return Settings.getPrefs().getBoolean("ALLOW_MISSING_POINTS", false);
	}

	public static boolean interpolateSdopForMissingPoints() {
		return Settings.getPrefs().getBoolean(
				"USE_AVERAGE_SDOP_FOR_MISSING_POINTS", true);
	}
}
