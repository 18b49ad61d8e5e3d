/*
 * Regression tests for turn detection: each test starts the test GUI, loads a recorded track file
 * from the turns folder through the GUI's own open action, waits for the GUI to publish aligned
 * speeds, then runs analyzeTurns on the first track and counts the results labelled jibe and tack.
 * getSpeedDataFromFile sets the shared testFile field that assertTurnCount names in its failure
 * messages, so each load must come before the check it belongs to.
 */
package org.quatabex.test;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.AverageSpeed;
import org.quatabex.data.SpeedData;
import org.quatabex.data.Util;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.PolarPlot;
import org.quatabex.gui.actions.OpenAction;
import org.junit.Test;

public class TurnAnalysisTests extends JUGpsTest {
    private static final String TURNS_FOLDERNAME = "turns";
    private static final String ROBIN_HOUR_FILENAME = "Robins 29 hour.gpy";
    private static final String SAM_HOUR_FILENAME = "Sams 25 hour.gpy";
    private static final String LEA_HOUR_FILENAME = "Leas_hour_2023-02-24.gpy";

    private static final String WING_LEA_0902_FILENAME= "230902_Lea_trd.gpy";
    private static final String TACKS_SAM_1003_FILENAME= "231003_Sam.gpy";
    private static final String TACKS_LEA_1003_FILENAME= "231003_Lea.gpy";
    private static final String HARD_FIT_FILENAME = "firstFlyingJibes.fit";
    private static final String CRASHES_SAM_1010_FILENAME = "231010_Sam.gpy";
    
    /**
     * Last file loaded; set by getSpeedDataFromFile and read only to name the file in assertion
     * messages.
     */
    private File testFile;

    @Test
    public void testWindsurfHourJibes() throws IOException {
        GPS_Speedreader.startTestGui();
        int tacks, jibes;
        SpeedData speedData;
        // No tacks are expected in any of these three recordings, so the count stays 0 for every
        // check below.
        tacks=0;

        speedData= getSpeedDataFromFile(TURNS_FOLDERNAME, ROBIN_HOUR_FILENAME);
        jibes=23;
        assertTurnCount(speedData.analyzeTurns(),jibes,tacks);

        speedData= getSpeedDataFromFile(TURNS_FOLDERNAME, SAM_HOUR_FILENAME);
        jibes=30;
        assertTurnCount(speedData.analyzeTurns(),jibes,tacks);

        speedData= getSpeedDataFromFile(TURNS_FOLDERNAME, LEA_HOUR_FILENAME);
        jibes=16;
        assertTurnCount(speedData.analyzeTurns(),jibes,tacks);

    }

    @Test
    public void testWingTurns() throws IOException{
        GPS_Speedreader.startTestGui();
        int tacks, jibes;
        SpeedData speedData;
        tacks=0;
        speedData= getSpeedDataFromFile(TURNS_FOLDERNAME, WING_LEA_0902_FILENAME);
        jibes=14;
        assertTurnCount(speedData.analyzeTurns(),jibes,tacks);
    }

    @Test
    public void testJibeTackMix() throws IOException {
        GPS_Speedreader.startTestGui();
        int tacks, jibes;
        SpeedData speedData;

        speedData= getSpeedDataFromFile(TURNS_FOLDERNAME, TACKS_SAM_1003_FILENAME);
        tacks=24; jibes=7;
        assertTurnCount(speedData.analyzeTurns(),jibes,tacks);

        speedData= getSpeedDataFromFile(TURNS_FOLDERNAME, TACKS_LEA_1003_FILENAME);
        tacks=8; jibes=42;
        assertTurnCount(speedData.analyzeTurns(),jibes,tacks);
    }

    @Test
    public void testCrashesAndJibes() throws IOException {
        GPS_Speedreader.startTestGui();
        int tacks, jibes;
        SpeedData speedData;


        speedData= getSpeedDataFromFile(TURNS_FOLDERNAME, CRASHES_SAM_1010_FILENAME);
        tacks=0; jibes=21;
        assertTurnCount(speedData.analyzeTurns(),jibes,tacks);
    }

    @Test
    public void testFitFileAero() throws IOException {
        GPS_Speedreader.startTestGui();
        int tacks, jibes;
        SpeedData speedData;

        speedData= getSpeedDataFromFile(TURNS_FOLDERNAME, HARD_FIT_FILENAME);
        tacks=5; jibes=100;
        assertTurnCount(speedData.analyzeTurns(),jibes,tacks);
    }

    /**
     * Counts the labelled results and compares them with the expected totals, failing once with
     * every mismatch listed.
     */
    private void assertTurnCount(AverageSpeed[] turns, int expectedJibes, int expectedTacks) {
        int j= 0;
        int t =0;

        for(AverageSpeed turn: turns) {
            // Empty results are skipped, and any type other than tack or jibe is counted in
            // neither total.
            if (turn.isEmpty()) continue;
            String type = turn.getAttribute("type");
            if ("tack".equals(type)) {
                t++;
            } else if ("jibe".equals(type)) {
                j++;
            }
        }

        StringBuilder sb = new StringBuilder();
        // All mismatches are gathered before failing; e.g. expecting 7 jibes and 24 tacks but
        // finding 8 and 24 reports the total (31 expected, 32 found) and the jibe count together.
        if (j+t != expectedJibes + expectedTacks) {
            sb.append("\nWrong number of total turns in "+testFile+" - expected "+
                    (expectedJibes + expectedTacks)+" but was "+(j+t)+"\n");
        }

        if (expectedJibes != j) {
            sb.append("Wrong number of jibes in " + testFile + " - expexted " + expectedJibes + " but was " + j + "\n");
        }
        if (expectedTacks != t) {
            sb.append("Wrong number of tacks in " + testFile + " - expexted " + expectedTacks + " but was " + t + "\n");
        }
        if (sb.length()>0) {
            throw new AssertionError(sb.toString());
        }
    }

    private SpeedData getSpeedDataFromFile(String folder, String fileName){
        testFile= getTestFile(folder, fileName);
        List<File> filesToOpen = Collections.singletonList(testFile);

        // Loading runs through the GUI's open action and finishes in the background, so the result
        // is polled from the main frame instead of being returned.
        OpenAction.getAction().openFiles(filesToOpen);
        Util.waitABit(2000);  // May need to wait for it ... 
        AlignedSpeeds alignedSpeeds= null;
        int waits=0;
        // Post-increment allows at most 10 one-second polls after the initial two-second wait.
        while (alignedSpeeds==null && waits++<10){
            Util.waitABit(1000);
            alignedSpeeds= MainFrame.getMainFrame().getAlignedSpeeds();
        }

        // Crude - wait until we have a wind direction ...
        waits=0;
        // Gives up after five polls and continues even if the direction is still 0.
        while (PolarPlot.getWindDirection()==0 && waits++<5){
            Util.waitABit(1000);
        }

        // Only the first track of the aligned set is analysed.
        return alignedSpeeds.speedData[0];
    }


}
