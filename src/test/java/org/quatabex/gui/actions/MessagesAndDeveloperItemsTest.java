/*
 * Drives View > Messages and the two developer File menu items through the running GUI, using
 * GuiTestSupport helpers that start the main frame, perform actions and run code on the event
 * thread. fileMenuItem builds a fresh Menus with the __DEVELOPER preference set just around the
 * build and removes it afterwards, so other tests build the File menu without it. runDeveloperItem
 * hands the item's action the track directly, dismisses any dialog the run raises, and passes the
 * data held before the run to waitForNewData before the tests read the results table.
 */
package org.quatabex.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.quatabex.GuiTestSupport.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.Test;
import org.quatabex.GPS_Speedreader;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.Settings;
import org.quatabex.gui.MainFrame;
import org.quatabex.gui.Menus;

/**
 * View > Messages, and the developer items Subsample... / Smooth compare..., taken from
 * a File menu built with the __DEVELOPER preference on and run from the point after their file
 * dialog.
 */
public class MessagesAndDeveloperItemsTest {

	@Test
	public void messagesShowsTheClosedWindowAgainWithItsText() {
		startGui();
		// Performing the action first makes sure the Messages window exists and is showing, so its
		// Window object can be captured and compared later.
		perform(ViewMessageWindowAction.getAction()); // whatever earlier tests did with it
		Window window = waitForWindow("Messages");
		// The message is written and the closing event dispatched on the event thread, as Swing
		// components must be touched there.
		onEdt(() -> {
			GPS_Speedreader.message("before closing");
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertFalse(window.isShowing());
		perform(ViewMessageWindowAction.getAction());
		// assertSame proves the action shows the same window again instead of building a new one,
		// which is why text written before the close is still in it.
		assertSame(window, waitForWindow("Messages"));
		assertTrue(onEdt(() -> find(window, JTextArea.class, t -> true).getText()).contains("before closing"));
	}

	/** The File menu item with the name, from a menu bar built with the preference set. */
	private static JMenuItem fileMenuItem(boolean developer, String name) {
		startGui();
		try {
			// Set before new Menus() runs so the menu built reflects it; the finally removes the
			// key even when the search throws.
			Settings.getPrefs().putBoolean("__DEVELOPER", developer);
			// Menu 0 is searched by item text, and null comes back when no item has that text.
			JMenu fileMenu = onEdt(() -> new Menus().getMenu(0));
			for (Component c : fileMenu.getMenuComponents())
				if (c instanceof JMenuItem && name.equals(((JMenuItem) c).getText()))
					return (JMenuItem) c;
			return null;
		} finally {
			Settings.getPrefs().remove("__DEVELOPER");
		}
	}

	private static AlignedSpeeds runDeveloperItem(String name, File file) {
		// Both developer items are reached through this cast, so the cast fails with a
		// ClassCastException for any item whose action is not a SubsampleAction.
		SubsampleAction action = (SubsampleAction) fileMenuItem(true, name).getAction();
		AlignedSpeeds before = MainFrame.getMainFrame().getAlignedSpeeds();
		// openFiles is called directly with the file given twice, so no file dialog opens and the
		// track is compared with a copy of itself.
		action.openFiles(Arrays.asList(file, file));
		// Smooth compare raises a Point Comparison Results dialog whose OK must be pressed before
		// its data arrive; Subsample has nothing to press here.
		if (action == SmoothCompareAction.getAction())
			press("Point Comparison Results", "OK");
		return waitForNewData(before);
	}

	private static Object results(int row, int col) {
		return onEdt(() -> MainFrame.getMainFrame().getResultsTable().getValueAt(row, col));
	}

	@Test
	public void developerItemsShowOnlyWithTheDeveloperPreference() {
		for (String name : List.of("Subsample...", "Smooth compare...")) {
			assertNull(fileMenuItem(false, name));
			assertNotNull(fileMenuItem(true, name));
		}
	}

	@Test
	public void subsampleComparesTheFileWithEverySecondPointOfIt() throws Exception {
		File track = writeSbp(file("tenhz.sbp"), START_MS, 10, twoSpeeds(600, 20, 10));
		AlignedSpeeds speeds = runDeveloperItem("Subsample...", track);
		assertEquals("tenhz.sbp subsampled by 2", speeds.speedData[1].getFileName());
		// Keeping every second point of n points gives (n + 1) / 2 in integer division: 600 points
		// give 300, 601 give 301.
		assertEquals((speeds.speedData[0].size() + 1) / 2, speeds.speedData[1].size());
		assertEquals(8, (int) onEdt(() -> MainFrame.getMainFrame().getResultsTable().getColumnCount()));
		assertEquals(results(0, 2), results(0, 5));
	}

	@Test
	public void smoothCompareAveragesTheSpikeInTheCopy() throws Exception {
		double[] knots = new double[20];
		Arrays.fill(knots, 10);
		// One 30-knot point among nineteen 10-knot points at 1 Hz.
		knots[10] = 30;
		AlignedSpeeds speeds = runDeveloperItem("Smooth compare...", writeSbp(file("smooth.sbp"), START_MS, 1, knots));
		assertEquals("smooth.sbp smoothed over 5 points", speeds.speedData[1].getFileName());
		// The spike is filtered in the original; the copy's 2-second best is (4 * 10 + 30) / 5
		assertEquals(14.0, Double.parseDouble(results(0, 5).toString()), 0.05);
		// The columns differ because the original drops the spike while the smoothed copy keeps
		// the raised average.
		assertNotEquals(results(0, 2), results(0, 5));
	}
}
