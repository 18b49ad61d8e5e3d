/*
 * Tests the speed graph panel and its zoom control on the main window. One test opens a long
 * track, drag-selects in the graph, and checks the selected rows match the panel's x-to-row
 * mapping. It then zooms with the wheel, the minus key and a click on the zoom slider, checking
 * the x scale after each, and checks the graph's popup menu type. A second test sends a plus key
 * to a ZoomScale whose panel is not shown. A third checks that opening new data after zooming fits
 * the graph to the visible width again.
 */
package org.quatabex.gui;

import static org.junit.Assert.*;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.GuiPartsSupport.*;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.MenuSelectionManager;

import org.junit.Test;
import org.quatabex.gui.actions.DefaultPopupMenu;

public class SpeedPanelTest {

	@Test
	public void speedGraphSelectsByDragAndZoomsByWheelKeysAndSlider() throws Exception {
		MainFrame frame = startGui();
		open(writeSbp(file("zoom.sbp"), START_MS, 1, twoSpeeds(600, 20, 10)));
		SpeedPanel panel = onEdt(() -> find(frame.getContentPane(), SpeedPanel.class, p -> true));
		JComponent graph = panel.speedGraph;
		drag(graph, 100, 20, 150, 20, 0);
		// rowFromX turns a graph pixel into a data row, so the drag from x 100 to 150 must select
		// from the first row to the last row.
		assertEquals(panel.rowFromX(100), frame.firstSelectedRow());
		assertEquals(panel.rowFromX(150), frame.lastSelectedRow());

		double scale = panel.getXScale();
		wheel(graph, 100, 20, -5);
		assertTrue("wheel zooms in", panel.getXScale() > scale);
		scale = panel.getXScale();
		key(panel, 0, KeyEvent.VK_MINUS);
		// The scale is read on the event thread because the key is handled there and may not have
		// taken effect when read from the test thread.
		assertTrue("minus zooms out", onEdt(panel::getXScale) < scale);
		scale = panel.getXScale();
		// A click on the zoom slider's track right of its thumb zooms in by a block
		JSlider slider = SpeedPanel.getZoomScale().getSlider();
		// width - 3 clicks near the right end of the track, to the right of the thumb as long as
		// the thumb is not already at the maximum.
		click(slider, slider.getWidth() - 3, 10);
		assertTrue("slider zooms in", panel.getXScale() > scale);

		assertTrue(rightClick(graph, 100, 20) instanceof DefaultPopupMenu);
		// Clearing the selected menu path closes the popup so it does not stay open into later
		// tests.
		onEdt(() -> { MenuSelectionManager.defaultManager().clearSelectedPath(); return null; });
	}

	@Test
	public void zoomKeysWorkBeforeTheSliderIsShown() {
		// The zoom range runs from 1 to 100 and the slider starts at its minimum, 1.
		ZoomScale zoom = new ZoomScale(1, 100);
		JPanel graph = new JPanel();
		zoom.addZoomKeyListenerTo(graph);
		// The panel is not shown, so the key goes straight to its listener
		onEdt(() -> {
			// The panel is never shown, so it cannot take focus. The KEY_PRESSED event is given
			// straight to its first key listener, on the event thread.
			graph.getKeyListeners()[0].keyPressed(new KeyEvent(graph, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_PLUS, '+'));
			return null;
		});
		// The test asserts that the slider value is still 1 after the plus key.
		assertEquals(1, zoom.getSlider().getValue());
	}

	@Test
	public void newDataAfterZoomingInFitsTheGraphToTheView() throws Exception {
		MainFrame frame = startGui();
		open(writeSbp(file("zoomed.sbp"), START_MS, 1, twoSpeeds(600, 20, 10)));
		SpeedPanel panel = onEdt(() -> find(frame.getContentPane(), SpeedPanel.class, p -> true));
		wheel(panel.speedGraph, 100, 20, -5);
		open(writeSbp(file("unzoomed.sbp"), START_MS, 1, twoSpeeds(600, 20, 10)));
		// After the second file opens, the graph's preferred width must equal the panel's visible
		// width, meaning the earlier zoom no longer applies.
		assertEquals((int) onEdt(() -> panel.getVisibleRect().width), (int) onEdt(() -> panel.speedGraph.getPreferredSize().width));
	}
}
