/*
 * Tests drive the polar plot window and a LinearSlider through the shared GUI test helpers. A
 * short two-speed SBP track is opened and the polar plot action is performed. The window, found by
 * its title, is then worked with simulated drags, a right-click and clicks run on the event
 * thread. Preferences the window writes are captured with saveSettings first and put back with
 * restoreSettings in finally, so later tests start from the same stored values. Results are read
 * from the static wind direction, the data table's Angle column and the stored preferences.
 */
package org.quatabex.gui;

import static org.junit.Assert.*;
import static org.quatabex.GuiTestSupport.*;
import static org.quatabex.gui.GuiPartsSupport.*;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;

import org.junit.Test;
import org.quatabex.data.Settings;
import org.quatabex.gui.actions.PolarPlotAction;

public class PolarPlotTest {

	@Test
	public void windSliderCheckBoxesAndPopupMenuWork() throws Exception {
		open(writeSbp(file("polar.sbp"), START_MS, 1, twoSpeeds(40, 20, 10)));
		Map<String, String> saved = saveSettings();
		perform(PolarPlotAction.getAction());
		JFrame polar = (JFrame) waitForWindow("Polar Plot");
		// The finally block hides the window and restores the settings even when an assertion
		// fails, so a failure here does not leave a polar window or changed preferences behind for
		// the next test.
		try {
			// Drag the slider's thumb to 180 degrees
			JSlider slider = onEdt(() -> find(polar.getContentPane(), JSlider.class, s -> true));
			SimpleSliderUI ui = (SimpleSliderUI) slider.getUI();
			// The drag has to start on the thumb to move it, so the start x is found from the
			// slider's current value with the same scan used for the 180 target.
			int thumbX = onEdt(() -> xForValue(ui, slider, slider.getValue()));
			int x180 = onEdt(() -> xForValue(ui, slider, 180));
			drag(slider, thumbX, 10, x180, 10, 0);
			// A tolerance of 1 allows for xForValue stopping at the first pixel whose value
			// reaches 180, which can land one degree past it.
			assertEquals(180, PolarPlot.getWindDirection(), 1);
			// The track heads east (90 degrees), so its angle to the wind is now about 90
			int angle = PolarPlot.getWindDirection() - 90;
			AlignedSpeedsTable table = dataTable();
			// The column is looked up by its header, so the check does not depend on column order.
			// The expected text comes from the measured direction, so a direction of 181 expects
			// "91".
			assertEquals("" + angle, onEdt(() -> table.getValueAt(5, table.getColumnModel().getColumnIndex("Angle"))));

			// The popup menu sets the dot size, and the check boxes are kept when the window closes
			AbstractButton dots = onEdt(() -> find(polar.getContentPane(), AbstractButton.class, b -> b.getText().equals("Dots")));
			// The state is recorded before the click so the later check holds whichever way the
			// stored preference started.
			boolean dotsShown = dots.isSelected();
			// The right-click goes to the component in the content pane's BorderLayout centre.
			JPopupMenu popup = rightClick(((BorderLayout) polar.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER), 50, 50);
			// The menu click, the check box click and the close event run in one event-thread
			// task, so both changes are made before the window closes and stores them.
			onEdt(() -> {
				find(popup, JMenuItem.class, i -> i.getText().equals("Dot size: 5")).doClick();
				dots.doClick();
				polar.dispatchEvent(new WindowEvent(polar, WindowEvent.WINDOW_CLOSING));
				return null;
			});
			assertEquals(5, Settings.getPrefs().getInt("Polar_Dot_Size", 0));
			// The default passed to getBoolean is the old state, so a missing key makes this
			// assertion fail instead of passing by chance.
			assertEquals(!dotsShown, Settings.getPrefs().getBoolean("Polar_Show_Dots", dotsShown));
			assertFalse(polar.isShowing());
		} finally {
			onEdt(() -> { polar.setVisible(false); return null; });
			restoreSettings(saved);
		}
	}

	@Test
	public void sliderAboveZeroStartsAtItsMinimumAndStepsByOne() {
		// The test expects a slider whose range starts above zero to start at that minimum, 10,
		// and to map step 5 to 10 + 5 = 15.
		LinearSlider length = onEdt(() -> new LinearSlider(10, 20, "Length: ", " m"));
		assertNotNull(onEdt(length::getSliderPanel));
		assertEquals(10, length.getSlider().getValue());
		assertEquals(15, length.getScaleFactor(5), 0);
	}

	/** The x where the slider's track gives the value. */
	private static int xForValue(SimpleSliderUI ui, JSlider slider, int value) {
		// The scan goes right one pixel at a time and returns the first x whose value reaches the
		// target. If no pixel reaches it, the slider's width is returned.
		int x = 0;
		while (x < slider.getWidth() && ui.valueForXPosition(x) < value)
			x++;
		return x;
	}
}
