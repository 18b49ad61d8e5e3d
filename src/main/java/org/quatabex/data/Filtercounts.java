/*
 * Tallies filtered points per flag character of SpeedFilters.ALL_FILTERS, keeping a hit count and
 * the highest speed seen for each flag at the flag's index in that string, and renders the flags
 * that had hits as text. clear resets all tallies so the object can be reused.
 */
package org.quatabex.data;

/**
 * Class to hold filter counts
 */
class Filtercounts {
	/**
	 * Both arrays are sized from ALL_FILTERS, so index i always pairs with ALL_FILTERS.charAt(i).
	 */
	protected int[] counts = new int[SpeedFilters.ALL_FILTERS.length()];
	protected double[] maxSpeeds= new double[SpeedFilters.ALL_FILTERS.length()];
	protected int numFiltered;
	protected int numFilterHits;

	void clear() {
		for (int i=0; i<counts.length; i++) {
			counts[i] = 0;
			maxSpeeds[i] = 0;
		}
		numFilterHits=0;
		numFiltered=0;
	}

	void add(int pos, char filterFlag, double speed) {
		// A flag outside SpeedFilters.ALL_FILTERS gives index -1, and the next line then throws
		// ArrayIndexOutOfBoundsException.
		int idx = SpeedFilters.ALL_FILTERS.indexOf(filterFlag);
		counts[idx]++;
		maxSpeeds[idx] = Math.max(speed, maxSpeeds[idx]);
		numFilterHits++;
	}
	
	String description() {
		StringBuilder sb = new StringBuilder(2048);
		sb.append(numFiltered).append(" filtered points:\n");
		for (int i=0; i<counts.length; i++) {
			// Flags with no hits print nothing; a flag with no name in filterName prints as the
			// character followed by three question marks.
			if (counts[i] > 0) {
				sb.append("  ").append(filterName(SpeedFilters.ALL_FILTERS.charAt(i)));
				sb.append(" ");
				sb.append(counts[i]);
				sb.append(" points; max speed: ");
				sb.append(Util.format1(maxSpeeds[i]));
				sb.append(" kn");
				sb.append(" \n");
			}
		}
		return sb.toString();
	}
	
	private String filterName(char c) {
		switch (c) {
		case 'A': return "Acceleration";
		case '-': return "Missing";
		case '+': return "SDOP/sAcc";
		case 'S': return "Satellites";
		case 'V': return "Low speed";
		case 'T': return "Time";
		default: return c+"???";
		}
	}
}
