/*
 * Holds a compare method that takes an array of SpeedData entries.
 */
package org.quatabex.data;

public class Analyzer {

	public void compare(final SpeedData data[]) {
	}
}
