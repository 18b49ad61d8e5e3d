/*
 * Opens a short track and records which data table columns are shown. It ticks Time in the columns
 * dialog opened by Alt+C, then checks the table's column count and that Time is now its second
 * column. Because column visibility lives in DataColumns and the settings, finally puts the
 * recorded columns back, rebuilds the main window's tables and restores the saved settings.
 */
package org.quatabex.gui;

import static org.junit.Assert.assertEquals;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.GuiPartsSupport.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBox;

import org.junit.Test;

public class SelectColumnsDialogTest {

	@Test
	public void altCChoosesTheDataTableColumns() throws Exception {
		open(writeSbp(file("columns.sbp"), START_MS, 1, twoSpeeds(20, 20, 10)));
		Map<String, String> saved = saveSettings();
		Vector<String> shown = new Vector<>();
		// The long names of the visible columns are collected before the change so finally can
		// pass exactly this list back to updateVisibleColumns.
		DataColumns.getColumnVisibleMap().forEach((column, visible) -> { if (visible) shown.add(column.longName); });
		try {
			key(startGui().getRootPane(), InputEvent.ALT_DOWN_MASK, KeyEvent.VK_C);
			Window dialog = waitForWindow("Columns to show");
			onEdt(() -> {
				find(dialog, JCheckBox.class, c -> c.getText().equals("Time")).doClick();
				return null;
			});
			press("Columns to show", "OK");
			AlignedSpeedsTable table = dataTable();
			// The expected count is the previously visible columns plus two.
			assertEquals(shown.size() + 2, (int) onEdt(table::getColumnCount));
			assertEquals("Time", onEdt(() -> table.getColumnName(1)));
		} finally {
			// Restoring the list alone is not enough. updateSettingsChange then runs on the event
			// thread so the shown tables are rebuilt from it.
			DataColumns.updateVisibleColumns(shown);
			onEdt(() -> { MainFrame.updateSettingsChange(); return null; });
			restoreSettings(saved);
		}
	}
}
