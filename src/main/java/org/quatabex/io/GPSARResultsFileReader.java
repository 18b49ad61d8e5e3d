/*
 * Turns an HTML speed-results page into SpeedResults. Each input line is cut at HTML tags into
 * text pieces, and one pass over the pieces picks out the total distance and each "5 best"
 * category. A category's speeds are read from the pieces that follow it, as bracketed knot values,
 * until one fails to parse; other text is ignored.
 */
package org.quatabex.io;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.quatabex.data.AverageSpeed;
import org.quatabex.data.OneCategoryResult;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;

/**
 * Reads speed results from an html results file.
 */
public class GPSARResultsFileReader extends SpeedResultFileReader {
	// for this file type, we'll make the assumption that these two
	// things can be keyed off of alone.
	private static final String TOTAL_LENGTH_TAG = "Total Distance";
	private static final String CATEGORY_START_TAG = "5 best ";
	
	private boolean lastLineWasEmpty = false;

	/**
	 * Used by the child class to define what kind of files it can
	 * parse.
	 * 
	 * @return the file extension
	 */
	@Override
	String getFileExtension() {
		return ".html";
	}

	/**
	 * Splits the contents on html tags and parses the results.
	 * 
	 * @param probablyJustOneLine the file contents
	 * @return the parsed results
	 */
	@Override
	SpeedResults parseGpsResultsFileContents(List<String> probablyJustOneLine) {
		
		List lines = new Vector(200);
		for (Iterator it=probablyJustOneLine.iterator(); it.hasNext(); ) {
			String wholeLine = (String)it.next();
			// The regex cuts at every tag, so pieces are the text between tags, including empty
			// pieces between adjacent tags, which the loop below skips.
			String splitLines[] = wholeLine.split("<[^>]+\\>");
			lines.addAll(Arrays.asList(splitLines));
		}
		System.out.println("Split "+probablyJustOneLine.size()+" into "+lines.size()+" lines");
		
		SpeedResults speedResults = new SpeedResults();
		
		String line = null;
		OneCategoryResult categoryResult = null;
		lastLineWasEmpty = false;
		for (Iterator it=lines.iterator(); it.hasNext(); ) {
			line = (String)it.next();
			if (line == null || line.length() == 0) {
				lastLineWasEmpty = true;
				continue;
			}
			
			categoryResult = null;
			if (line.contains(TOTAL_LENGTH_TAG)) {
				// The value is the piece right after the label, which this call consumes.
				categoryResult = parseTotalLength((String)it.next());
			} else if (line.startsWith(CATEGORY_START_TAG)) {
				// parseOneCategory advances the same iterator past the speed lines and also
				// consumes the piece that ended them, which this loop never examines.
				categoryResult = parseOneCategory(line, it);
			}
			if (categoryResult != null) {
				speedResults.add( categoryResult );
			}
			
			lastLineWasEmpty = false;
		}
		
		return speedResults;
	}
	
	private OneCategoryResult parseOneCategory(String firstLine, Iterator it) {
		OneCategoryResult result = null;
		int type = -1;
		int secsOrDistance = -1;
		// For example "5 best 10 second avg:" becomes "10 second avg:", selecting TIMED_SPEED over
		// 10 seconds.
		String descriptor = firstLine.replace(CATEGORY_START_TAG, "").trim();
			// now it'll look like "10 second avg:"
		if (descriptor.startsWith("2 second")) {
			secsOrDistance = 2;
			type = SpeedResults.TIMED_SPEED;
		} else if (descriptor.startsWith("10 second")) {
			secsOrDistance = 10;
			type = SpeedResults.TIMED_SPEED;
		} else if (descriptor.startsWith("3600 second")) {
			secsOrDistance = 3600;
			type = SpeedResults.TIMED_SPEED;
		} else if (descriptor.startsWith("alpha-500")) {
			secsOrDistance = 500;
			type = SpeedResults.ALPHA;
		} else if (descriptor.startsWith("1852 meter ")) {
			secsOrDistance = 1852;
			type = SpeedResults.DISTANCE_SPEED;
		} else {
			// Unrecognised descriptors return before the iterator moves, so their pieces go back
			// to the outer loop.
			return null;
		}
		
		
		Vector avgSpeedVector = new Vector();
		AverageSpeed ave = null;
		while (true) {
			ave = parseSpeedLine((String)it.next());
			if (ave == null) {
				break;
			}
			avgSpeedVector.add( ave );
			
			if (!it.hasNext()) {
				break;
			}
		}
		// A category with no parsable speed yields null and is not added.
		if (avgSpeedVector.size() > 0) {
			AverageSpeed speeds[] = new AverageSpeed[ avgSpeedVector.size() ];
			speeds = (AverageSpeed[])avgSpeedVector.toArray(speeds);
			result = new OneCategoryResult(speeds, type, secsOrDistance);
		}
		
		return result;
	}
	
	private AverageSpeed parseSpeedLine(String line) {
		if (line == null || line.trim().length() == 0) {
			return null;  // signal that we're done.
		}
		
		AverageSpeed ave = null;
		try {
			// For "[32.5 Knots]" the substring is "32.5 ", which parseDouble accepts since it
			// trims whitespace; a missing "Knots]" gives -1 and ends the category.
			int numStart = line.indexOf("[") + 1;
			int numEnd = line.indexOf("Knots]");
			if (numEnd < numStart) {
				return null;  // no speed on this line, so the category ends here
			}
			int len = numEnd - numStart - 1;
			String txtKnots = line.substring(numStart, numEnd);
			
			ave = new AverageSpeed();
			ave.setSpeed( Util.knotsToInternal( Double.parseDouble(txtKnots) ) );
		} catch (NumberFormatException x) {
			System.out.println("NumberFormatException parsing '"+line+"'");
			x.printStackTrace(System.out);
			ave = null;
		}
		
		return ave;
	}
	
	
	private OneCategoryResult parseTotalLength(String line) {
		// For example "12.5 km" gives 12.5 and 12500 metres, stored as the speed value of a
		// distance result.
		String distOnly = line.toLowerCase().replace("km", "");
		
		float km =  Float.parseFloat(distOnly);
		int meters = (int)(1000 * km);
		System.out.println("Total distance: "+distOnly+" (in km) "+meters+" (in m) ");

		AverageSpeed totalDistAve = new AverageSpeed();
		totalDistAve.setSpeed(meters);
		return OneCategoryResult.makeDistanceResult( totalDistAve );
	}
	
}
