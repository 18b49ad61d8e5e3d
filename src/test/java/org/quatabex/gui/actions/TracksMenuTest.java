/*
 * Exercises the Tracks menu actions on a 20-point 1 Hz track of 10 knots, opened through
 * GuiTestSupport with a chosen speed at row 10. select() sets the row selection on the frame's
 * AlignedSpeedsTable on the event thread, the action is performed, and waitUntil polls the speeds
 * or the row count before the remaining checks. knots() and seconds() read the AlignedSpeeds
 * returned when opening, so trims and deletes are checked on that same object.
 */
package org.quatabex.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.quatabex.GuiTestSupport.*;

import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

import org.junit.Test;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.data.Util;
import org.quatabex.gui.AlignedSpeedsTable;
import org.quatabex.gui.MainFrame;

/**
 * The Tracks menu: zero filtered speeds, delete selection, trim to selection, delete from start
 * and delete to end, run on a 20-point track of 10 knots at 1 Hz selected in the data table.
 */
public class TracksMenuTest {

	private static AlignedSpeeds openTrack(String name, double spikeAt10) throws Exception {
		double[] knots = new double[20];
		Arrays.fill(knots, 10);
		// A speed of 30 here makes a spike; 10 leaves the track flat.
		knots[10] = spikeAt10;
		return open(writeSbp(file(name), START_MS, 1, knots));
	}

	private static void select(int first, int last) {
		MainFrame frame = startGui();
		onEdt(() -> {
			find(frame, AlignedSpeedsTable.class, t -> true).setRowSelectionInterval(first, last);
			return null;
		});
	}

	private static double knots(AlignedSpeeds speeds, int row) {
		return onEdt(() -> Util.speedInKnots(speeds.getDopplerSpeed(0, row)));
	}

	private static String seconds(AlignedSpeeds speeds, int row) {
		// Characters 6 to 8 of the time string are its seconds; the checks expect row i of the
		// untrimmed track to read i as two digits, so "05" is the old row 5.
		return onEdt(() -> speeds.getDateTime(row).timeString()).substring(6, 8);
	}

	@Test
	public void zeroFilteredSpeedsZeroesTheSpikeAndSaysHowMany() throws Exception {
		AlignedSpeeds speeds = openTrack("spike.sbp", 30);
		// Filter string "A" at row 10 shows the spike is marked as filtered before anything is
		// zeroed.
		assertEquals("A", speeds.getFilterString(0, 10));
		perform(ZeroFilteredSpeeds.getAction());
		MainFrame frame = startGui();
		// The status label is searched by its exact text, so a different count of zeroed points
		// never matches and the wait times out.
		waitUntil("status message", () -> onEdt(() -> find(frame, JLabel.class,
				l -> "Zeroed 1 filtered points".equals(l.getText()))) != null);
		assertEquals(0, knots(speeds, 10), 0);
		assertEquals(10, knots(speeds, 11), 0.01);
	}

	@Test
	public void deleteSelectionZeroesTheSelectedRows() throws Exception {
		AlignedSpeeds speeds = openTrack("zero.sbp", 10);
		select(3, 5);
		perform(DeleteSelectionAction.getAction());
		// Delete selection zeroes speeds rather than removing rows: rows 3 to 5 read 0, row 6
		// keeps 10 knots and the table still has 20 rows.
		waitUntil("zeroed rows", () -> knots(speeds, 5) == 0);
		assertEquals(0, knots(speeds, 3), 0);
		assertEquals(10, knots(speeds, 6), 0.01);
		assertEquals(20, startGui().numRows());
	}

	@Test
	public void trimToSelectionKeepsOnlyTheSelectedRows() throws Exception {
		AlignedSpeeds speeds = openTrack("trim.sbp", 10);
		select(5, 14);
		perform(TrimToSelection.getAction());
		waitUntil("trimmed", () -> startGui().numRows() == 10);
		// Keeping rows 5 to 14 leaves 10 rows whose first is the old second 05 and last the old
		// second 14.
		assertEquals("05", seconds(speeds, 0));
		assertEquals("14", seconds(speeds, 9));
	}

	@Test
	public void deleteFromStartAsksBeforeDeletingMostOfTheTrack() throws Exception {
		AlignedSpeeds speeds = openTrack("fromstart.sbp", 10);
		// Deleting before row 15 removes rows 0 to 14, 15 of 20 points, and asks first; Cancel
		// must leave all 20 rows, Delete leaves 5 starting at second 15.
		select(15, 15);
		perform(DeleteFromStartAction.getAction());
		press("Really Delete?", "Cancel");
		assertEquals(20, (int) onEdt(startGui()::numRows));
		perform(DeleteFromStartAction.getAction());
		press("Really Delete?", "Delete");
		waitUntil("deleted", () -> startGui().numRows() == 5);
		assertEquals("15", seconds(speeds, 0));
	}

	@Test
	public void deleteToEndDeletesHalfTheTrackWithoutAsking() throws Exception {
		AlignedSpeeds speeds = openTrack("toend.sbp", 10);
		// Deleting after row 9 keeps rows 0 to 9, half the track, and no question is answered
		// before the row count drops to 10.
		select(9, 9);
		perform(DeleteToEndAction.getAction());
		waitUntil("deleted", () -> startGui().numRows() == 10);
		assertEquals("09", seconds(speeds, 9));
	}

	@Test
	public void withoutSelectionEachDeleteSaysNothingIsSelected() throws Exception {
		openTrack("noselection.sbp", 10);
		// With no selection each action shows a Cannot Delete dialog that must be dismissed before
		// the next one runs.
		for (AbstractAction action : new AbstractAction[] { DeleteSelectionAction.getAction(),
				TrimToSelection.getAction(), DeleteFromStartAction.getAction(), DeleteToEndAction.getAction() }) {
			perform(action);
			press("Cannot Delete", "OK");
		}
		assertEquals(20, (int) onEdt(startGui()::numRows));
	}
}
