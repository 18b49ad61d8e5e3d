package org.quatabex.data;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

import org.quatabex.gui.actions.PreferencesAction;

public class Util {
	public  static final String TIME_OFFSET         = "TimeOffset";
	public  static final String EXPERT_OPTIONS      = "ExpertOptions";
                public  static final String DEVELOPER_OPTIONS   = "__DEVELOPER";

	/**
	 * 1 cm/s equals 10 mm/s.
	 */
	public  static final int    CM_PER_SEC_TO_STD           = 10;
	/**
	 * Multiplier from mm/s to knots.
	 */
	public  static final double STD_TO_KNOTS                = 0.00194384449;
                /**
                 * Multiplier from mm/s to km/h: 1 mm/s = 0.0036 km/h.
                 */
                public  static final double STD_TO_KMH                  = 3.5999999954800e-3;

	/**
	 * convertToUtcOffset and getTimeOffsetHours both parse these entries. Each must read "±H:MM
	 * (label)", with the space before "(" and minutes of 00, 15, 30 or 45.
	 */
	public static String[] timeOffsets = new String[] {
		"-11:00 (Pacific/Samoa)",
		"-10:00 (US/Hawaii)",
		"-9:30 (Pacific/Marquesas)",
		"-9:00 (US/Alaska)",
		"-8:00 (US/Pacific)",
		"-7:00 (US/Mountain)",
		"-6:00 (US/Central)",
		"-5:00 (US/Eastern)",
		"-4:00 (Canada/Atlantic)",
		"-3:30 (Canada/Newfoundland)",
		"-3:00 (Brazil/East)",
		"-2:00 (Brazil/DeNoronha)",
		"-1:00 (Atlantic/Cape_Verde)",
		"+0:00 (GMT; Europe/London)",
		"+1:00 (Europe/Amsterdam)",
		"+2:00 (Europe/Athens)",
		"+3:00 (Turkey)",
		"+3:30 (Iran)",
		"+4:00 (Indian/Mauritius)",
		"+5:00 (Indian/Maldives)",
		"+5:30 (Asia/Calcutta)",
		"+5:45 (Asia/Katmandu)",
		"+6:00 (Asia/Omsk)",
		"+6:30 (Asia/Rangoon)",
		"+7:00 (Asia/Bangkok)",
		"+8:00 (Australia/Perth)",
		"+8:45 (Australia/Eucla)",
		"+9:00 (Japan)",
		"+9:30 (Australia/South)",
		"+10:00 (Australia/Sydney)",
		"+10:30 (Australia/LHI)",
		"+11:00 (Pacific/Noumea)",
		"+12:00 (NZ)",
		"+12:45 (Pacific/Chatham)",
		"+13:00 (Pacific/Fakaofo)",
		"+14:00 (Pacific/Kiritimati)"
	};
	private static String timeOffsetString = "+0:00 (GMT; Europe/London)";
	private static long UTCOffset = 0;
	

	private static final String osName = System.getProperty("os.name");
	private static boolean macOS    = osName.startsWith("Mac OS");
	private static boolean windows  = osName.startsWith("Windows");
	
	private static Locale numberFormatLocale = Locale.US;
	/**
	 * Locale.US fixes '.' as the decimal separator whatever the default locale is.
	 */
	private static NumberFormat intFormat = NumberFormat.getNumberInstance(numberFormatLocale);
	private static NumberFormat nf1 = NumberFormat.getNumberInstance(numberFormatLocale);
	private static NumberFormat nf3 = NumberFormat.getNumberInstance(numberFormatLocale);
	private static NumberFormat nf4 = NumberFormat.getNumberInstance(numberFormatLocale);
	static {
		nf1.setMinimumFractionDigits(1);
		nf1.setMaximumFractionDigits(1);
		nf3.setMinimumFractionDigits(3);
		nf3.setMaximumFractionDigits(3);
		
		intFormat.setMaximumFractionDigits(0);
		intFormat.setGroupingUsed(true);
	}
	/**
	 * The fixed-digit formatters above are not used here because format() resets this formatter's
	 * digit counts on every call.
	 */
	private static NumberFormat nf = NumberFormat.getNumberInstance(numberFormatLocale);
	
	public static void initializeSettings() {
		String group = "Time zone offset";
		// The value returned here becomes the active offset and is parsed at once, so UTCOffset
		// matches it from startup.
		timeOffsetString = PreferencesAction.getAction().addString(group, TIME_OFFSET, "Time offset to GMT: ", timeOffsetString, Util.timeOffsets);
		convertToUtcOffset();
		
		group = "Expert options";
		PreferencesAction.getAction().addBoolean(group, EXPERT_OPTIONS, "Show expert menu items and columns", false);
	}
	
	public static void updateSettings() {
		String newOffsetString = Settings.getPrefs().get(TIME_OFFSET, timeOffsetString);
		// The offset is re-parsed only when the stored preference differs from the current string.
		if (!newOffsetString.equals(timeOffsetString)) {
			timeOffsetString = newOffsetString;
			convertToUtcOffset();
		}
	}

	/**
	 * Parses entries shaped like "+5:45 (Asia/Katmandu)" into milliseconds. The hour part keeps
	 * its sign; the minutes are always added to the absolute hour value and the sign is applied
	 * afterwards.
	 */
	private static void convertToUtcOffset() {
		int posCol = timeOffsetString.indexOf(":");
		String hString = timeOffsetString.substring(0,posCol);
		long h = Long.valueOf(hString);
		String minString = timeOffsetString.substring(posCol+1, timeOffsetString.indexOf("(")).trim();
		long min = Long.valueOf(minString);
		// For "+5:45" this is (5*3600 + 45*60)*1000 = 20,700,000 ms. For "-3:30" it is (3*3600 +
		// 30*60)*1000, which becomes -12,600,000 ms.
		long msToUTC = (Math.abs(h)*3600 + min*60)*1000;
		UTCOffset = h >= 0 ? msToUTC : -msToUTC;
	}

	/**
	 * @param fsSpeed Speed in mm/s
	 * @return Speed in Kn, formatted with three fraction digits.
	 */
	public static String speedAsString(int fsSpeed) {
		return nf3.format(speedInKnots(fsSpeed));
	}
	public static String speedAsString(double s) {
		return nf3.format(speedInKnots(s));
	}

	public static String speedAsString(double s, int digits) {
		return format(speedInKnots(s), digits);
	}
	public static String format3(double d) {
		return nf3.format(d);
	}
	public static String format(double d, int digits) {
		nf.setMinimumFractionDigits(digits);
		nf.setMaximumFractionDigits(digits);
		return nf.format(d);
	}
	public static double accelerationInMS2(double d) {
		return d / 1000;
	}

	public static String accelerationInMS2String(double d) {
		return nf3.format(accelerationInMS2(d));
	}

	public static String format1(double d) {
		return nf1.format(d);
	}

	public static String formatLong(long l) {
		return intFormat.format(l);
	}

	public static double speedInKnots(int s) {
		return s*STD_TO_KNOTS;
	}

	public static double speedInKnotsD(double s) {
		return s*STD_TO_KNOTS;
	}
	/**
	 * Course is in hundredths of a degree and is wrapped into 0..359. Division truncates toward
	 * zero, so -4550 gives -45, which becomes 315.
	 */
	public static int headingInDegrees(int course) {
		int heading = course /100;
		while (heading < 0) {
			heading += 360;
		}
		while (heading > 359) {
			heading -= 360;
		}
		return heading;
	}
	/**
	 * Course is in hundredths of a degree and is wrapped into tenths, 0..3599.
	 */
	public static int headingInDeciDegrees(int course) {
		int heading = course /10;
		while (heading < 0) {
			heading += 3600;
		}
		while (heading > 3599) {
			heading -= 3600;
		}
		return heading;
	}
	/**
	 * Wraps into -180..180, with both ends kept as they are.
	 */
	public static int headingIn180Degrees(int heading) {
		while (heading < -180) {
			heading += 360;
		}
		while (heading > 180) {
			heading -= 360;
		}
		return heading;
	}

	public static double speedInKnots(double s) {
		return s*STD_TO_KNOTS;
	}
	public static double speedInKmh(double s) {
		return s* (STD_TO_KMH);
	}

	/**
	 * Convert to internal speed units (mm/s)
	 * @param s - Kn
	 * @return
	 */
	public static int knotsToInternal(double s) {
		// Knots are converted to mm/s and rounded to the nearest unit, so 1 kn gives 514.
		return (int) Math.round(s/STD_TO_KNOTS);
	}

	/**
	 * Distances internally are scaled by a factor of 1e6 (i.e. units are micrometers).
	 * @param distance in meters
	 * @return
	 */
	public static long metersToInternalDistance(int distance) {
		// The cast to long happens before the multiplication. Done in int, 3000 m * 1,000,000 =
		// 3e9 would overflow.
		return (long) distance*1000000;
	}

	/**
	 * Distances internally are scaled by a factor of 1e6 (i.e. units are micrometers).
	 * @param distance in meters
	 * @return
	 */
	public static long metersToInternalDistance(double distance) {
		return (long) (distance*1.0E6);
	}

	/**
	 * Distances internally are scaled by a factor of 1e6 (i.e. units are micrometers).
	 * @param distance in meters
	 * @return
	 */
	public static double internalDistanceToMeters(long distance) {
		return distance/1.0E6;
	}

	/**
	 * Are two distances roughly equivalent (within 2%)?
	 * @param distance in meters
	 * @param actualDistance as advertised
	 * @return true if roughly equivalent
	 */
	public static boolean closeEnoughDistance(int distance, double actualDistance) {
		double diff = actualDistance - distance;
		// A distance of 0 gives an infinite or NaN ratio, so the result is false. The limit is
		// strict: 1000 vs 1019 passes (1.9%), but 1000 vs 1020 does not.
		double relativeDiff = diff/distance;
		return Math.abs(relativeDiff) < 0.02;
	}

	/**
	 * A default user home directory, correct (most of the time) under most OS combinations.
	 * @return
	 */
	public static String getUserHome() {
		String home;
		if (isMacOS()) {
			home = System.getProperty("user.home");
		}
		else {
			try {
				// System.getenv can throw a SecurityException, and USERPROFILE is usually unset
				// outside Windows. Both cases fall back to user.home.
				home = System.getenv("USERPROFILE");
			} catch (Throwable e) {
				home = System.getProperty("user.home");
			}
			if (home == null) {
				home = System.getProperty("user.home");
			}
		}
		return home;
	}
	public static long getUTCOffset() {
		return UTCOffset;
	}

	public static void setUTCOffset(long offset) {
		UTCOffset = offset;
	}
	/**
	 * Raw offset of the default time zone to UTC.
	 * @return offset in minutes
	 */
	public static int getDefaultUTCOffsetInMin() {
		// getRawOffset excludes daylight saving time.
		return TimeZone.getDefault().getRawOffset() / 60000;
	}
	/**
	 * Are we running on a Mac?
	 * @return true if running on Mac OS X
	 */
	public static boolean isMacOS() {
		return macOS;
	}
	/**
	 * Are we running on Windows?
	 * @return true if running on Windows
	 */
	public static boolean isWindows() {
		return windows;
	}
	/**
	 * Open a URL or a local file with the system's default handler.
	 * @param fileOrUrl - a browsable URL or a local file
	 */
	public static Process openInBrowser(String fileOrUrl) throws IOException {
		List<String> cmdArgList = new ArrayList<String>(8);
		String[] command;
		if (isWindows()) {
			cmdArgList.add("rundll32");
			cmdArgList.add("url.dll,FileProtocolHandler");
		}
		else if (isMacOS()) {
			cmdArgList.add("open");
		}
		else {	  // assume Unix or Linux
			cmdArgList.add("xdg-open");
		}
		cmdArgList.add(fileOrUrl);
		command = new String[cmdArgList.size()];
		command = cmdArgList.toArray(command);
		// An argument array is passed rather than a single command line, so a path containing
		// spaces stays one argument.
		return Runtime.getRuntime().exec(command);
	}
	public static void printTimeZones() {
		String[] ids = TimeZone.getAvailableIDs();
		for (String id: ids) {
			TimeZone zone = TimeZone.getTimeZone(id);
			int offset = zone.getRawOffset() / 1000;
			int hour = offset / 3600;
			int minutes = Math.abs(offset) % 3600 / 60;
			System.err.println(String.format("(GMT%s%d:%02d) %s", offset < 0 ? "-" : "+", Math.abs(hour), minutes, id));
		}
	}
                /** Run the indicated code either in this thread if already in the
		Swing event thread or else wait for the code to run in the Swing
		event thread.
		*/
	public static void runInEventThreadAndWait(Runnable doWorkRunnable) throws InvocationTargetException, InterruptedException {
		// SwingUtilities.invokeAndWait throws an Error when it is called on the event dispatch
		// thread, so on that thread the code runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			doWorkRunnable.run();
		}
		else {
			SwingUtilities.invokeAndWait(doWorkRunnable);
		}
	}

	public static Color transparentColor(Color original, int alpha) {
		return new Color(original.getRed(), original.getGreen(), original.getBlue(), alpha);
	}

	public static boolean showExpertMenuItems() {
		return Settings.getPrefs().getBoolean(EXPERT_OPTIONS, false);
	}

	/**
	 * Generate a file name with the desired extension. Typically used for output files
	 * @param originalName whose root is to be reused
	 * @param extension to append
	 * @return file name with new extension
	 */
	public static String replaceExtension(String originalName, String extension) {
		int lastDot = originalName.lastIndexOf('.');
		// Requiring lastDot > 0 keeps names that start with a dot, such as ".profile", whole. The
		// extension argument must carry its own dot.
		if (lastDot > 0) {
			originalName = originalName.substring(0, lastDot);
		}
		return originalName + extension;
	}
	/**
	 * Report the first unused file in the given file's directory based upon the file extension.
	 * @param file whose directory will be scanned
	 * @return file with unique name
	 */
	public static File getUniqueName(File file) {
		int num = 0;
		File test;
		String name             = file.getName();
		String nameRoot = Util.getFileNameWithoutExtension(name);
		String extension        = name.substring(nameRoot.length());
		// The given name itself is tried first, then nameRoot_1, nameRoot_2 and so on. The
		// extension keeps its dot, so "track.gpx" can become "track_1.gpx".
		for (test = new File(file.getParent(), file.getName());
			test.exists();
			test = new File(file.getParent(), nameRoot + "_" + num + extension)) {
			num++;
		}
		return test;
	}

	/**
	 * Strip anything after the last "."
	 * @param nameWithExtension typically a file name
	 * @return without extension
	 */
	public static String getFileNameWithoutExtension(String nameWithExtension) {
		String nameWithoutExtension;
		int startOfExtension = nameWithExtension.lastIndexOf(".");
		if (startOfExtension > 0) {
			nameWithoutExtension = nameWithExtension.substring(0, startOfExtension);
		}
		else {
			nameWithoutExtension = nameWithExtension;
		}
		return nameWithoutExtension;
	}

	/**
	 * The string ends at the first zero byte, or covers the whole array if there is none. Bytes
	 * are decoded with the platform default charset.
	 */
	public static String stringFromCString(byte[] bytes) {
		int posNull = bytes.length;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0) {
				posNull = i;
				break;
			}
		}
		if (posNull == 0) {
			return "";
		} else {
			byte[] chars = new byte[posNull];
			System.arraycopy(bytes, 0, chars, 0, posNull);
			return new String(chars);
		}
	}

	/**
	 * Turns the offset into decimal hours, so "+5:45 (...)" gives "5.75h" and "-3:30 (...)" gives
	 * "-3.5h". The leading "+" is dropped and a "-" is kept.
	 */
	public static String getTimeOffsetHours() {
				String s = timeOffsetString.trim();
		if (s.startsWith("+")) {
			s = s.substring(1);                                   // get rid of leading +
		}
		int posSpace = s.indexOf(" ");
		s = s.substring(0, posSpace);             // get rid of trailing "(...)"
		String[] parts = s.split(":");
		String fraction;
		// Only quarter hours map to a decimal fraction. Any other minute value throws a
		// RuntimeException.
		if ("00".equals(parts[1])) {
			fraction = "0";
		}
		else if ("15".equals(parts[1])) {
			fraction = "25";
		}
		else if ("30".equals(parts[1])) {
			fraction = "5";
		}
		else if ("45".equals(parts[1])) {
			fraction = "75";
		}
		else {
			throw new RuntimeException("Invalid fraction in getTimeOffsetHours from '" + s + "':  '" + parts[1] + "'");
		}
		return parts[0] + "." + fraction + "h";
	}

	public static String windDirectionString(int dir){
		// Using "> 360" leaves 360 unchanged, and the final else maps it to "N". Each sector is
		// about 22.5° wide, and "N" covers 349..11.
		while (dir > 360) {
			dir -= 360;
		}
		while (dir < 0) {
			dir += 360;
		}
		if (dir <= 11)
			return "N";
		else if (dir <= 33)
			return "NNE";
		else if (dir <= 56)
			return "NE";
		else if (dir <= 78)
			return "ENE";
		else if (dir <= 101)
			return "E";
		else if (dir <= 123)
			return "ESE";
		else if (dir <= 146)
			return "SE";
		else if (dir <= 168)
			return "SSE";
		else if (dir <= 191)
			return "S";
		else if (dir <= 213)
			return "SSW";
		else if (dir <= 236)
			return "SW";
		else if (dir <= 258)
			return "WSW";
		else if (dir <= 281)
			return "W";
		else if (dir <= 303)
			return "WNW";
		else if (dir <= 326)
			return "NW";
		else if (dir <= 348)
			return "NNW";
		else
			return "N";
	}
	
	public static double average(Iterable<Double> values) {
		int len = 0;
		double sum = 0;
		for (double v: values) {
			sum += v;
			len++;
		}
		// An empty input averages to 0 rather than NaN.
		return len == 0 ? 0 : sum/len;
	   
	}
	public static double populationStdDev(Iterable<Double> values) {
		int len = 0;
		double sum = 0;
		double sumSquared = 0;
		for (double v: values) {
			sum += v;
			sumSquared += v*v;
			len++;
		}
		// Computes sqrt(n*Σv² - (Σv)²)/n. For {1, 3} this is sqrt(2*10 - 16)/2 = 1. An empty input
		// gives 0/0, which is NaN.
		return Math.sqrt(len * sumSquared - sum*sum) / len;
	 }
	public static void waitABit(int ms) {
		try {
			// An interrupt ends the sleep early. The exception is dropped, so the interrupted
			// status stays cleared.
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			// ignore
		}
	}
}
