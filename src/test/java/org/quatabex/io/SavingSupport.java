package org.quatabex.io;

import static org.quatabex.GuiTestSupport.*;

import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JTextArea;


/** Helpers of the saving and export tests: an out-and-back track and the Messages window's text. */
public class SavingSupport {

	/**
	 * An SBP track with device text in its header, at 1 Hz from 52N 4E: 150 s east at 20 knots,
	 * then 150 s west at 18 knots, so it has a nautical mile and an alpha 500.
	 */
	public static File writeOutAndBack(File file) throws IOException {
		double[] knots = new double[300], courses = new double[300];
		for (int i = 0; i < 300; i++) {
			knots[i] = i < 150 ? 20 : 18;
			courses[i] = i < 150 ? 90 : 270;
		}
		byte[] header = GPSFileHeader.getSbpFileHeader(GPSFileHeader.createSbnHeader("GT-31", "SN4711", "1", "V1.3"));
		return writeSbp(file, header, START_MS, 1, 52, knots, courses);
	}

	/** The text of the Messages window, shown or not. */
	public static String messages() {
		return onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && "Messages".equals(((JFrame) w).getTitle()))
					return find((JFrame) w, JTextArea.class, t -> true).getText();
			return null;
		});
	}
}
