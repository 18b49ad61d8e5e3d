package org.quatabex.io;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quatabex.data.AverageSpeed;
import org.quatabex.data.OneCategoryResult;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;

/**
 * Reads speed results from a text results file. Each category is one line: its name, a colon,
 * then the top speeds in knots (the distance in km). Names: "2 sec", "10 sec", "5x10 sec",
 * "1 hour", "1852 m" or "Nautical mile", "Alpha 500" and "Distance", in any case. Other lines and
 * tokens that are not numbers are ignored.
 */
public class GPSResultsFileReader extends SpeedResultFileReader {

	private static final Pattern SECONDS = Pattern.compile("^\\s*(\\d+)\\s*s");

	@Override
	SpeedResults parseGpsResultsFileContents(List<String> lines) {
		SpeedResults speedResults = new SpeedResults();
		for (String line : lines) {
			int colon = line.indexOf(':');
			int[] category = (colon < 0) ? null : category(line.substring(0, colon).toLowerCase());
			if (category == null) {
				continue;
			}
			List<AverageSpeed> speeds = new ArrayList<>();
			for (String token : line.substring(colon + 1).trim().split("\\s+")) {
				try {
					double value = Double.parseDouble(token);
					AverageSpeed ave = new AverageSpeed();
					// A distance is kept in metres, as GPSARResultsFileReader does.
					ave.setSpeed(category[0] == SpeedResults.DISTANCE ? (int) (1000 * value) : Util.knotsToInternal(value));
					speeds.add(ave);
				} catch (NumberFormatException e) {
					// units, times and other text
				}
			}
			if (speeds.size() == 0) {
				continue;
			}
			if (category[0] == SpeedResults.DISTANCE) {
				speedResults.add(OneCategoryResult.makeDistanceResult(speeds.get(0)));
			} else if (category[0] == SpeedResults.AVERAGE5) {
				speedResults.add(new OneCategoryResult(speeds.get(0), category[1]));
			} else {
				speedResults.add(new OneCategoryResult(speeds.toArray(new AverageSpeed[0]), category[0], category[1]));
			}
		}
		return speedResults;
	}

	/**
	 * Returns the type and seconds or metres of a category name, or null.
	 */
	private int[] category(String name) {
		if (name.contains("5x10")) {
			return new int[] { SpeedResults.AVERAGE5, 10 };
		} else if (name.contains("distance")) {
			return new int[] { SpeedResults.DISTANCE, 0 };
		} else if (name.contains("alpha")) {
			return new int[] { SpeedResults.ALPHA, 500 };
		} else if (name.contains("1852") || name.contains("nautical mile")) {
			return new int[] { SpeedResults.DISTANCE_SPEED, 1852 };
		} else if (name.contains("hour")) {
			return new int[] { SpeedResults.TIMED_SPEED, 3600 };
		}
		Matcher matcher = SECONDS.matcher(name);
		return matcher.find() ? new int[] { SpeedResults.TIMED_SPEED, Integer.parseInt(matcher.group(1)) } : null;
	}
}
