package org.quatabex.gui;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.quatabex.GuiTestSupport;

/**
 * Helpers for the View menu tests: a track with U-turns written as SBP, the menu items of the main
 * frame and closing windows.
 */
public class ViewMenuSupport {

	/**
	 * Writes a 1 Hz SBP track from lat, 4E: legs of 40 s at 20 knots, east then west, joined by
	 * U-turns of 8 s at 8 knots.
	 */
	public static File writeTrack(File file, double lat, int turns) throws IOException {
		return writeTrack(file, lat, turns, 8);
	}

	/** As above, but each U-turn's middle point, heading north or south, at centerKnots. */
	public static File writeTrack(File file, double lat, int turns, double centerKnots) throws IOException {
		double[] knots = new double[48 * (turns + 1)], courses = new double[knots.length];
		double course = 90;
		for (int i = 0; i < knots.length; i++) {
			boolean turning = i % 48 >= 40 && i / 48 < turns;
			knots[i] = turning ? (i % 48 == 43 ? centerKnots : 8) : 20;
			courses[i] = turning ? (course += 180 / 8.0) : course;
		}
		return GuiTestSupport.writeSbp(file, new byte[64], GuiTestSupport.START_MS, 1, lat, knots, courses);
	}

	/** The main frame's menu item with the text, looked up in the menu with the name. */
	public static JMenuItem menuItem(String menu, String text) {
		return GuiTestSupport.onEdt(() -> {
			Container bar = MainFrame.getMainFrame().getJMenuBar();
			for (int i = 0; i < bar.getComponentCount(); i++) {
				JMenu m = (JMenu) bar.getComponent(i);
				for (int j = 0; m.getText().equals(menu) && j < m.getItemCount(); j++)
					if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
						return m.getItem(j);
			}
			return null;
		});
	}

	/** Closes the window as its close box does. */
	public static void close(Window window) {
		GuiTestSupport.onEdt(() -> {
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			return null;
		});
	}
}
