/*
 * Runs one JUnit test that checks the GW60_LG folder's results against the GPSAR expected files
 * through the inherited folder comparison.
 */
package org.quatabex.test;

import java.io.IOException;

import org.junit.Test;

/**
 * Check results against GPSAR results.
 */
public class CompareToGPSAR extends JUGpsTest {



	private static final String GPSAR_FOLDER = "GPSAR/";

	@Test
	public void testParseGPSARResults() throws IOException {

		compareFolderToGPSARResults("GW60_LG/", GPSAR_FOLDER);

	}

	
}
