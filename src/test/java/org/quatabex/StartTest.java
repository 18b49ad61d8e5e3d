/*
 * Starts the program's GUI and checks that its menu bar is in place. It then opens a generated SBP
 * track and checks that the best 2-second speed shows in both the loaded data and the first row of
 * the results table.
 */
package org.quatabex;

import static org.junit.Assert.assertEquals;
import static org.quatabex.GuiTestSupport.*;

import java.io.File;

import javax.swing.JMenuBar;

import org.junit.Test;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.gui.MainFrame;

public class StartTest {

	@Test
	public void startedGuiOpensFileAndShowsItsResults() throws Exception {
		MainFrame frame = startGui();
		JMenuBar menuBar = onEdt(frame::getJMenuBar);
		assertEquals("File", menuBar.getMenu(0).getText());
		assertEquals("Settings", menuBar.getMenu(3).getText());

		// There are 120 one-second records: 60 at 20 knots, then 60 at 10. The best 2-second speed
		// is therefore 20.
		File track = writeSbp(file("start.sbp"), START_MS, 1, twoSpeeds(120, 20, 10));
		AlignedSpeeds speeds = open(track);
		assertEquals("start.sbp", speeds.speedData[0].getFileName());
		assertEquals(20.0, top2s(speeds.speedData[0]), 0.05);
		// The results table's first row is the best 2-second speed
		assertEquals("2 sec", onEdt(() -> frame.getResultsTable().getValueAt(0, 0)).toString());
		// The table is read on the event thread, where Swing expects its components to be used.
		assertEquals(20.0, Double.parseDouble(onEdt(() -> frame.getResultsTable().getValueAt(0, 2)).toString()), 0.05);
	}
}
