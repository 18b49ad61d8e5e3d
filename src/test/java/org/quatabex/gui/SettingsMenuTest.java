/*
 * Tests two Settings menu items. For Filters..., a two-speed track is opened and its distance
 * recorded. Expert items are switched on so the item is in the menu. The minimum speed in the
 * filter dialog is set to 15, and the test waits for the distance to fall. finally restores
 * default filters and the expert flag, and re-runs filtering, so the distance must return to its
 * first value. For About, two files that do not overlap in time are opened together, and the About
 * text must list each file with its colour. settingsMenuItem rebuilds the menu the way opening it
 * does before looking up an item.
 */
package org.quatabex.gui;

import static org.junit.Assert.*;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.ViewMenuSupport.menuItem;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.Settings;
import org.quatabex.data.SpeedFilters;
import org.quatabex.data.SpeedResults;
import org.quatabex.data.Util;

/** The Settings menu's Filters... (an expert item) and About. */
public class SettingsMenuTest {

	@Test
	public void filtersDialogChangeRefiltersTheData() throws Exception {
		AlignedSpeeds speeds = open(writeSbp(file("filters.sbp"), START_MS, 1, twoSpeeds(120, 20, 10)));
		double distance = distance(speeds);
		// The current expert flag is kept so finally can put back exactly what the user had.
		boolean expert = Util.showExpertMenuItems();
		Settings.getPrefs().putBoolean(Util.EXPERT_OPTIONS, true);
		try {
			JMenuItem item = settingsMenuItem("Filters...");
			assertEquals(KeyStroke.getKeyStroke("alt F"), item.getAccelerator());
			SwingUtilities.invokeLater(item::doClick);
			Window dialog = waitForWindow("Filter settings");
			onEdt(() -> {
				// The test clicks the "Use default" box before typing, expecting the dialog to use
				// the typed minimum only once that box has been toggled.
				find(dialog, JCheckBox.class, c -> c.getText().startsWith("Use default")).doClick();
				JLabel label = find(dialog, JLabel.class, l -> "Min. speed".equals(l.getText()));
				// The text field is searched for in the label's parent, so it is the field in the
				// same container as "Min. speed".
				find(label.getParent(), JTextField.class, t -> true).setText("15");
				return null;
			});
			press("Filter settings", "OK");
			// The result is polled with waitUntil, so it need not be ready when OK returns. With
			// equal halves at 20 and 10 knots, the fast half is 20/(20+10), about 0.67 of the
			// distance, which is below the 0.7 bound.
			waitUntil("the slow half filtered", () -> distance(speeds) < 0.7 * distance);
		} finally {
			Settings.getPrefs().putBoolean(SpeedFilters.USE_DEFAULTS, true);
			Settings.getPrefs().putBoolean(Util.EXPERT_OPTIONS, expert);
			// The preferences are changed directly, so updateFilterChange must run on the event
			// thread to re-filter the open data with the defaults.
			onEdt(() -> { MainFrame.updateFilterChange(); return null; });
		}
		// The distance read after the restore must match the unfiltered one within 1, which shows
		// the finally block undid the filter.
		assertEquals(distance, distance(speeds), 1);
	}

	@Test
	public void aboutListsFileNamesAndColours() throws Exception {
		AlignedSpeeds before = startGui().getAlignedSpeeds();
		// The second file starts 600000 ms, ten minutes, later, so the two sessions do not overlap
		// and the "No time overlap" message appears and must be dismissed.
		startGui().handleOpenFiles(Arrays.asList(writeSbp(file("about1.sbp"), START_MS, 1, twoSpeeds(60, 20, 10)),
				writeSbp(file("about2.sbp"), START_MS + 600000, 1, twoSpeeds(60, 20, 10))));
		press("No time overlap", "OK");
		waitForNewData(before);
		SwingUtilities.invokeLater(settingsMenuItem("About GPS Speedreader")::doClick);
		Window about = waitForWindow("About GPS Speedreader");
		String text = onEdt(() -> find(about, JOptionPane.class, p -> true).getMessage().toString());
		press("About GPS Speedreader", "OK");
		// The expected text fixes both the order of the files and the colours given to the first
		// and second dataset.
		assertTrue(text, text.contains("Files and colors:\nabout1.sbp - blue\nabout2.sbp - red"));
	}

	/** The item, with the Settings menu rebuilt as opening it does. */
	private static JMenuItem settingsMenuItem(String text) {
		onEdt(() -> {
			// The menu at index 3 is taken as Settings. Selecting and deselecting it runs the
			// rebuild that opening the menu does, so expert-only items appear before the lookup by
			// name.
			JMenu settings = MainFrame.getMainFrame().getJMenuBar().getMenu(3);
			settings.setSelected(true);
			settings.setSelected(false);
			return null;
		});
		return menuItem("Settings", text);
	}

	/** The session's distance, read on the event thread, where the results are recalculated. */
	private static double distance(AlignedSpeeds speeds) {
		// The distance is the first top speed of the DISTANCE category for dataset 0, read on the
		// event thread so a recalculation there is not seen half done.
		return onEdt(() -> speeds.speedData[0].speedResults.getCategoryResult(SpeedResults.DISTANCE, 0).topSpeed(0).getSpeed());
	}
}
