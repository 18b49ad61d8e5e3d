package org.quatabex.gui;

import static org.quatabex.GuiTestSupport.writeLE;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.quatabex.GuiTestSupport;
import org.quatabex.data.DateTime;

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
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(new byte[64]);
			double lon = 4.0, course = 90;
			long ms = GuiTestSupport.START_MS;
			for (int turn = 0; turn <= turns; turn++) {
				for (int i = 0; i < 48; i++, ms += 1000) {
					boolean turning = i >= 40 && turn < turns;
					double knots = turning ? 8 : 20, metresPerSecond = knots / 1.943844;
					if (turning)
						course += 180 / 8.0;
					double c = Math.toRadians(course);
					lat += metresPerSecond * Math.cos(c) / 111320;
					lon += metresPerSecond * Math.sin(c) / (111320 * Math.cos(Math.toRadians(lat)));
					out.writeByte(5);
					out.writeByte(9);
					writeLE(out, (int) (ms % 60000), 2);
					out.write(new DateTime(ms).toSbpPacked());
					writeLE(out, 0, 4);
					writeLE(out, Math.round(lat * 1e7), 4);
					writeLE(out, Math.round(lon * 1e7), 4);
					writeLE(out, 0, 4);
					writeLE(out, Math.round(metresPerSecond * 100), 2);
					writeLE(out, Math.round(course % 360 * 100), 2);
					writeLE(out, 0, 2);
					out.writeByte(15);
					out.writeByte(0);
				}
			}
		}
		return file;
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
