package org.quatabex.gui;

import static org.junit.Assert.*;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.GuiPartsSupport.paint;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.Test;
import org.quatabex.gui.actions.ShowSortedSpeedsAction;

public class SortedSpeedsWindowTest {

	@Test
	public void showSortedSpeedsDrawsSlowSpeedsLeftAndFastSpeedsRight() throws Exception {
		open(writeSbp(file("sorted.sbp"), START_MS, 1, twoSpeeds(40, 20, 10)));
		perform(ShowSortedSpeedsAction.getAction());
		JFrame window = (JFrame) waitForWindow("Sorted Speeds");
		BufferedImage image = paint((JComponent) window.getContentPane().getComponent(0));
		onEdt(() -> {
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertFalse(window.isShowing());
		// The top speed, 20 knots, is drawn at y 14 below room for a label; 10 knots halfway down
		assertEquals(14, curveY(image, image.getWidth() * 3 / 4));
		assertEquals((image.getHeight() - 1 + 14) / 2.0, curveY(image, image.getWidth() / 4), 1);
	}

	/** The y of the first file's (blue) curve at x. */
	private static int curveY(BufferedImage image, int x) {
		for (int y = 0; y < image.getHeight(); y++)
			if (image.getRGB(x, y) == Color.BLUE.getRGB())
				return y;
		return -1;
	}
}
