package org.quatabex.gui;

import static org.junit.Assert.*;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.GuiPartsSupport.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.gui.actions.DeleteToEndAction;

public class SpeedTablesTest {

	@Test
	public void selectingAResultOrRowsMovesTheGraphsAndCtrlCCopies() throws Exception {
		MainFrame frame = startGui();
		open(writeSbp(file("tables.sbp"), START_MS, 1, twoSpeeds(60, 20, 10)));
		ResultsTable results = frame.getResultsTable();
		AlignedSpeedsTable table = dataTable();

		// A click on the best 2 seconds selects its two rows in the data table
		Rectangle best = onEdt(() -> results.getCellRect(0, 0, true));
		click(results, best.x + 5, best.y + 5);
		assertEquals(1, frame.lastSelectedRow() - frame.firstSelectedRow());
		assertEquals("20.002", onEdt(() -> table.getValueAt(frame.lastSelectedRow(), 1)));
		// Ctrl-C copies the result and its rows
		key(results, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C);
		String copied = onEdt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		assertTrue(copied, copied.startsWith("2 sec\t1\t20.002"));
		assertEquals(3, copied.trim().split("\n").length);

		// Dragging over rows 40 to 44 of the data table selects them in the speed graph
		Rectangle row40 = onEdt(() -> table.getCellRect(40, 0, true));
		Rectangle row44 = onEdt(() -> table.getCellRect(44, 0, true));
		drag(table, 5, row40.y + 2, 5, row44.y + 2, 0);
		assertEquals(40, frame.firstSelectedRow());
		assertEquals(44, frame.lastSelectedRow());
		SpeedPanel speeds = onEdt(() -> find(frame.getContentPane(), SpeedPanel.class, p -> true));
		BufferedImage graph = paint(speeds.speedGraph);
		int selectionColour = 0xffffffcd;
		assertEquals(selectionColour, graph.getRGB((int) (42 * speeds.getXScale()), 2));
		assertNotEquals(selectionColour, graph.getRGB((int) (30 * speeds.getXScale()), 2));
	}

	@Test
	public void resultRowsAreColouredForTheDataLeftAfterDeletingToTheEnd() throws Exception {
		MainFrame frame = startGui();
		AlignedSpeeds before = frame.getAlignedSpeeds();
		// The best 2 seconds: 20 knots in the first file, 25 knots in the second half of the other
		frame.handleOpenFiles(List.of(writeSbp(file("rows1.sbp"), START_MS, 1, twoSpeeds(40, 20, 20)),
				writeSbp(file("rows2.sbp"), START_MS, 1, twoSpeeds(40, 20, 25))));
		press("Create 'Average' Track?", "No");
		waitForNewData(before);
		ResultsTable results = frame.getResultsTable();
		assertNotNull(onEdt(() -> rowColour(results, 0)));

		// Deleting the second half leaves both files at 20 knots, so the row is no longer coloured
		AlignedSpeedsTable table = dataTable();
		onEdt(() -> { table.setRowSelectionInterval(19, 19); return null; });
		perform(DeleteToEndAction.getAction());
		waitUntil("deleted", () -> frame.numRows() == 20);
		assertNull(onEdt(() -> rowColour(results, 0)));
	}

	/** The background of the row's first cell. */
	private static Color rowColour(ResultsTable results, int row) {
		return results.prepareRenderer(results.getCellRenderer(row, 0), row, 0).getBackground();
	}

	@Test
	public void columnWidthsAreKeptForTheNextStart() throws Exception {
		MainFrame frame = startGui();
		AlignedSpeeds speeds = open(writeSbp(file("widths.sbp"), START_MS, 1, twoSpeeds(20, 20, 10)));
		AlignedSpeedsTable table = dataTable();
		Map<String, String> saved = saveSettings();
		try {
			onEdt(() -> {
				table.getColumnModel().getColumn(1).setWidth(123);
				frame.getResultsTable().getColumnModel().getColumn(2).setWidth(77);
				// What the main window does when it is closed
				for (WindowListener listener : frame.getWindowListeners())
					if (listener.getClass().getEnclosingClass() == MainFrame.class)
						listener.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				return null;
			});
			// The tables of the next start
			assertEquals(123, (int) onEdt(() -> new AlignedSpeedsTable(speeds).getColumnModel().getColumn(1).getPreferredWidth()));
			assertEquals(77, (int) onEdt(() -> new ResultsTable(speeds).getColumnModel().getColumn(2).getPreferredWidth()));
		} finally {
			restoreSettings(saved);
		}
	}
}
