package org.quatabex.data;

import java.util.Iterator;
import java.util.Vector;

/**
 * An ordered list of category results. Each result is found by its type constant paired with secs,
 * or with a distance in metres for distance types.
 */
public class SpeedResults implements Iterable<OneCategoryResult> {

	public static final int TIMED_SPEED = 1;
	public static final int DISTANCE_SPEED = 2;
	//distance (meters) is used as the number of secs
	public static final int ALPHA = 3;
	public static final int DISTANCE = 4;
	public static final int AVERAGE5 = 5;
	public static final int TURNS = 6;
	public static final int ALPHA60 = 7;
	public static final int ALPHA70 = 8;

	Vector<OneCategoryResult> categoryResults = new Vector<OneCategoryResult>(6);

	/**
	 * Add the Best speeds, based on the sorted averageSpeeds
	 * @param sortedSpeeds
	 * @param type
	 * @param secs
	 */
	public void add(AverageSpeed[] sortedSpeeds, int type, int secs, boolean atFront) {
		// With atFront the result goes first, so getCategoryResult(type, secs) finds it before any
		// earlier result with the same type and secs.
		if(atFront)
			categoryResults.add(0, new OneCategoryResult(sortedSpeeds, type, secs));
		else
			categoryResults.add(new OneCategoryResult(sortedSpeeds, type, secs));
	}

	/**
	 * Add a result that was already constructed
	 * @param categoryResult
	 */
	public void add(OneCategoryResult categoryResult) {
		categoryResults.add(categoryResult);
	}

	/**
	 * Returns the category result for the given secs & type.
	 * @param secs
	 * @return null if don't have a category result for that time
	 */
	public OneCategoryResult getCategoryResult(int type, int secs) {
		// The first match wins. Returns null if nothing matches, including when the list is empty.
		for(OneCategoryResult categoryResult : categoryResults) {
			if(categoryResult.getSecsOrDistance() == secs && categoryResult.getType() == type)
				return categoryResult;
		}
		return null;
	}


	String getTypeDescription(int type) {
		// Types without a case here, such as TURNS, give "?".
		switch (type) {
		case DISTANCE :
			return "distance";
		case TIMED_SPEED :
			return "secs";
		case DISTANCE_SPEED :
			return "m";
		case ALPHA :
			return "alpha";
		case ALPHA60 :
			return "alpha60";
		case ALPHA70 :
			return "alpha70";
		case AVERAGE5 :
			return "average(5)";
		}
		return "?";
	}

	/**
	 * Get the result at the given index. I.e. 0 for first result, 1 for second, etc
	 */
	public OneCategoryResult getCategoryResult(int whichResult) {
		// Throws ArrayIndexOutOfBoundsException for an index outside 0 to size - 1.
		return categoryResults.get(whichResult);
	}

	/**
	 * Get an iterator over the category results
	 */
	@Override
	public Iterator<OneCategoryResult> iterator() {
		// The Vector iterator is fail-fast: adding or clearing during iteration throws
		// ConcurrentModificationException.
		return categoryResults.iterator();
	}


	public void clear() {
		categoryResults.clear();
	}

	public void addAverageSpeeds(AverageSpeed[] sortedSpeeds, int secs) {
		categoryResults.add(OneCategoryResult.makeAverageResult(sortedSpeeds, secs));
	}


	/**
	 * List all the category results under the given header.
	 * Note doesn't do the date time.
	 */
	public String toString(String header) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n").append(header).append("\n");
		for(OneCategoryResult result : categoryResults) {
			sb.append(result.toString());
		}
		return sb.toString();
	}
}
