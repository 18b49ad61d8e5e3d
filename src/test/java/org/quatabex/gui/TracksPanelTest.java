/*
 * Tests the track plot inside the main window's tracks panel. A Ctrl-drag must draw a measuring
 * line, and a click on a plotted point must select that point's row. A plain drag must pan, the
 * wheel must step the zoom slider, and the popup's "Show partial tracks" item must store the
 * partial-track preference. Further tests compare painted pixel counts for two line widths and
 * check that a track whose rows are all zeroed paints without errors. Settings and the panel's
 * static full-track mode are restored in finally blocks so later tests see the defaults.
 */
package org.quatabex.gui;

import static org.junit.Assert.*;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.GuiPartsSupport.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;

import org.junit.Test;
import org.quatabex.data.Settings;
import org.quatabex.gui.actions.TracksPopupMenu;

public class TracksPanelTest {

	@Test
	public void trackPlotSelectsPansZoomsMeasuresAndHasItsPopupMenu() throws Exception {
		MainFrame frame = startGui();
		open(writeSbp(file("track.sbp"), START_MS, 1, twoSpeeds(60, 20, 10)));
		TracksPanel tracks = frame.getTracksPanel();
		JComponent graph = graph(tracks);
		// Ctrl-drag measures: the line is drawn where the mouse went
		drag(graph, 20, 30, 120, 30, InputEvent.CTRL_DOWN_MASK);
		// The pixel at x 70 is midway along the drag from 20 to 120 at y 30, so it lies on the
		// drawn line rather than the white background.
		assertNotEquals(Color.WHITE.getRGB(), paint(graph).getRGB(70, 30));

		// A click on a drawn track point selects its row
		int[] point = onEdt(() -> {
			// The right half of the plot, and 5 pixels below its height, are scanned for the first
			// position whose index is above 0. If none is found, null is returned and point[0]
			// then fails.
			for (int x = graph.getWidth() / 2; x < graph.getWidth(); x++)
				for (int y = 0; y < graph.getHeight() + 5; y++)
					if (tracks.getIndexForXY(x, y) > 0)
						return new int[] { x, y, tracks.getIndexForXY(x, y) };
			return null;
		});
		click(graph, point[0], point[1]);
		assertEquals(point[2], frame.firstSelectedRow());

		// A drag pans, the wheel zooms
		double left = tracks.posFromX(0);
		drag(graph, 50, 50, 80, 50, 0);
		// Dragging to the right moves the view, so the position at the left edge becomes smaller.
		assertTrue("panned", tracks.posFromX(0) < left);
		JSlider zoom = onEdt(() -> find(tracks, JSlider.class, s -> true));
		int zoomIdx = zoom.getValue();
		wheel(graph, 50, 50, -3);
		// Three wheel notches up raise the zoom slider by exactly three steps, one per notch.
		assertEquals(zoomIdx + 3, zoom.getValue());

		// The right-click menu switches to partial tracks
		Map<String, String> saved = saveSettings();
		try {
			JPopupMenu popup = rightClick(graph, 50, 50);
			assertTrue(popup instanceof TracksPopupMenu);
			onEdt(() -> {
				find(popup, JMenuItem.class, i -> i.getText().equals("Show partial tracks")).doClick();
				return null;
			});
			assertFalse(Settings.getPrefs().getBoolean("Tracks_DrawFullTrack", true));
		} finally {
			// The static full-track mode is set back as well as the preferences, so later tests
			// draw full tracks.
			onEdt(() -> { TracksPanel.setDrawFullTracks(true); return null; });
			restoreSettings(saved);
		}
	}

	@Test
	public void lineWidthPreferenceWidensTheTrackLines() throws Exception {
		MainFrame frame = startGui();
		open(writeSbp(file("width.sbp"), START_MS, 1, twoSpeeds(60, 20, 10)));
		JComponent graph = graph(frame.getTracksPanel());
		Map<String, String> saved = saveSettings();
		try {
			// The preference is written directly, and drawnPixels paints afresh, so each count
			// uses the width in force at that moment.
			Settings.getPrefs().putInt(TracksPanel.LINE_WIDTH, 1);
			int thin = drawnPixels(graph);
			Settings.getPrefs().putInt(TracksPanel.LINE_WIDTH, 8);
			// A width of 8 must more than double the count of non-background pixels drawn at width
			// 1.
			assertTrue(drawnPixels(graph) > 2 * thin);
		} finally {
			restoreSettings(saved);
		}
	}

	@Test
	public void trackPlotPaintsATrackWithAllPointsDeleted() throws Exception {
		MainFrame frame = startGui();
		open(writeSbp(file("alldeleted.sbp"), START_MS, 1, twoSpeeds(20, 20, 10)));
		// Rows 0 to 19 cover every row of the 20-point track.
		onEdt(() -> { frame.zeroRows(0, 19); return null; }); // what Delete selection does with all rows selected
		// An empty string means painting the plot raised no errors.
		assertEquals("", paintingErrors(graph(frame.getTracksPanel())));
	}

	/** The plot inside the panel */
	private static JComponent graph(TracksPanel tracks) {
		// The plot is the first component whose class is nested in TracksPanel.
		return onEdt(() -> find(tracks, JComponent.class, c -> c.getClass().getEnclosingClass() == TracksPanel.class));
	}

	private static int drawnPixels(JComponent graph) {
		BufferedImage image = paint(graph);
		int drawn = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (image.getRGB(x, y) != image.getRGB(1, 1))
					drawn++;
		return drawn;
	}
}
