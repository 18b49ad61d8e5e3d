/*
 * Tests View menu items against the main frame. Turn analysis uses a track written with U-turns
 * and is checked for its shortcut, its table row count and its summary text. The data-level turn
 * analysis is checked for its reported minimum speed. The full/partial track items and the alpha
 * circles item are each checked by painting the tracks panel before and after, then switching back
 * in finally so later tests paint the default view. renderTracks paints the panel into an image on
 * the event thread and returns its pixels for comparison.
 */
package org.quatabex.gui;

import static org.junit.Assert.*;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.ViewMenuSupport.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.junit.Test;
import org.quatabex.data.AverageSpeed;
import org.quatabex.data.Util;

/** The View menu's turn analysis, full and partial tracks and alpha circles items. */
public class ViewMenuTest {

	@Test
	public void turnAnalysisListsTheTurns() throws Exception {
		// The track starts at latitude 52 and has four U-turns, so four turns are expected.
		open(writeTrack(file("turns.sbp"), 52, 4));
		JMenuItem item = menuItem("View", "Turn analysis");
		assertEquals(KeyStroke.getKeyStroke("control T"), item.getAccelerator());
		onEdt(() -> { item.doClick(); return null; });
		Window window = waitForWindow("Turn Analysis");
		try {
			// One table row per turn, four in all.
			assertEquals(4, (int) onEdt(() -> find(window, JTable.class, t -> true).getRowCount()));
			assertTrue(onEdt(() -> find(window, JTextArea.class, t -> true).getText()).startsWith("Total # of turns: 4\n"));
		} finally {
			close(window);
		}
	}

	@Test
	public void turnAnalysisMinimumSpeedCountsTheTurnCenter() throws Exception {
		// The centre point of each of the two U-turns is written at 3 knots while the rest of each
		// turn runs at 8. A reported speed of 3 within 0.05 shows each turn's minimum includes its
		// centre point.
		AverageSpeed[] turns = open(writeTrack(file("slowcenter.sbp"), 52, 2, 3)).speedData[0].analyzeTurns();
		assertEquals(2, turns.length);
		for (AverageSpeed turn : turns)
			assertEquals(3.0, Util.speedInKnots(turn.getSpeed()), 0.05);
	}

	@Test
	public void partialTracksDrawOnlyPointsNearTheSelection() throws Exception {
		open(writeSbp(file("partial.sbp"), START_MS, 10, twoSpeeds(1500, 20, 10)));
		JMenuItem full = menuItem("View", "Show full tracks"), partial = menuItem("View", "Show partial tracks");
		assertEquals(KeyStroke.getKeyStroke("control F"), full.getAccelerator());
		assertEquals(KeyStroke.getKeyStroke("control P"), partial.getAccelerator());
		// The full-track image is taken first as the reference for both comparisons.
		int[] fullTracks = renderTracks();
		try {
			onEdt(() -> { partial.doClick(); return null; });
			assertFalse(Arrays.equals(fullTracks, renderTracks()));
		} finally {
			// Full tracks are switched back even when an assertion fails. After that the painting
			// must match the first image pixel for pixel.
			onEdt(() -> { full.doClick(); return null; });
		}
		assertArrayEquals(fullTracks, renderTracks());
	}

	@Test
	public void alphaCirclesItemShowsAndHidesTheCircles() throws Exception {
		open(writeSbp(file("alpha.sbp"), START_MS, 1, twoSpeeds(120, 20, 10)));
		// A selection of rows 50 to 60 is made first, and the circles are only compared against a
		// view that has this selection.
		onEdt(() -> { MainFrame.getMainFrame().selectionChanged(50, 60, null); return null; });
		int[] noCircles = renderTracks();
		JMenuItem item = menuItem("View", "Show alpha proximity circles");
		try {
			onEdt(() -> { item.doClick(); return null; });
			// The item's text toggles between Show and Hide, so a second click switches the
			// circles off again.
			assertEquals("Hide alpha proximity circles", item.getText());
			assertFalse(Arrays.equals(noCircles, renderTracks()));
		} finally {
			onEdt(() -> { item.doClick(); return null; });
		}
		assertEquals("Show alpha proximity circles", item.getText());
		assertArrayEquals(noCircles, renderTracks());
	}

	/** The pixels of the tracks panel as it paints now. */
	private static int[] renderTracks() {
		return onEdt(() -> {
			TracksPanel panel = MainFrame.getMainFrame().getTracksPanel();
			// The image matches the panel's current size. getRGB returns its width × height pixels
			// row by row as one array.
			BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			panel.paint(image.getGraphics());
			return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		});
	}
}
